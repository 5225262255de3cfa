package com.ixlatra.common;

import com.renrilin.backup.identity.Identity;

import java.util.Properties;

public interface IComputer extends ICPCApi, Identity {

    /**
     * Guid of the initial CPC.
     */
    public static final long INITIAL_CPC_GUID = 42L;

    public static enum DisconnectedCode {

        /**
         * Codes are stored by name, so renaming or removing one makes Computer.getDisconnectedCode
         * throw on values already stored.
         */
        NONE, CONNECTED, OLD_VERSION, NEW_VERSION, UNREACHABLE, NOT_AUTHORIZED

    }

    /**
     * Known unique property keys for a computer/cpc/peer.
     */
    public interface Property {
        String PUBLIC_ADDRESS = "PA";
        String SELF = "ME";
        String CPC = "CPC";
        String OWN = "OWN";
        String DISCONNECTED_CODE = "DCODE";
        String RECONNECT_TIME = "RTIME";
        String RESTORE_SERVER = "RSERVER";
        String SLAVE_SERVER = "SSERVER";
    }

    public long getGuid();

    public int getUserId();

    public String getName();

    public String getAddress();

    public int getPort();

    /**
     * Is this the computer that the software is running on?
     */
    public boolean isSelf();

    /**
     * Does the one logged in to this software own (or control) this computer?
     */
    public boolean isOwn();

    /**
     * Is this one of the CPC software instances?
     */
    public boolean isCpc();

    /**
     * Can the backup archives on this computer be backed up? (ie: the source)
     */
    public boolean isSource();

    /**
     * Are the backup archives (from other computers) stored on this one?
     */
    public boolean isTarget();

    /**
     * Is this computer currently connected?
     */
    public boolean isConnected();

    public boolean isAvailableTarget();

    public boolean isDeleted();

    public Properties getProperties();
}
