/*
 * Packs a backup query, a search pattern and a private key into the parent's value array and reads
 * them back by position. The query comes first, and the pattern and the key are read through the
 * two index constants here.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.messaging.security.ISecureMessage;

/**
 * Searches the backup of the query for the file versions whose path matches the regular
 * expression; the private key opens the file names. The answer is a
 * SearchFileVersionsResultMessage.
 */
public class SearchFileVersionsMessage extends ABackupQueryMessage implements ISecureMessage {

    private static final long serialVersionUID = -1525693411758437131L;

    private static final int SEARCH_REGEX_INDEX = 1;
    private static final int PRIVATE_KEY_INDEX = 2;

    public SearchFileVersionsMessage() {
    }

    public SearchFileVersionsMessage(BackupQueryData backupQueryData, String searchRegex, byte[] privateKey) {
        // The array order must match the index constants: swapping entries would make the casts in
        // the getters throw ClassCastException or return the wrong value.
        super(new Object[] { backupQueryData, searchRegex, privateKey });
    }

    public String getSearchRegex() {
        return (String) get(SEARCH_REGEX_INDEX);
    }

    public byte[] getPrivateKey() {
        return (byte[]) get(PRIVATE_KEY_INDEX);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Never prints the key.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + hashCode() + "[ " + getBackupQueryData() + ", searchRegex="
                + getSearchRegex() + " ]";
    }
}
