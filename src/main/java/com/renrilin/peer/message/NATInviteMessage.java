/*
 * Carries a NAT id, a target peer id and a public PeerLocation in a fixed binary layout. toBytes
 * and fromBytes write and read the same five fields in the same order with a big-endian
 * ByteBuffer, so they must change together. main is a round-trip check that writes a sample to a
 * file and prints whether each field survived.
 */
package com.renrilin.peer.message;

import com.renrilin.io.FileUtility;
import com.renrilin.io.Unsigned;
import com.renrilin.net.Inet4Address;
import com.renrilin.peer.PeerLocation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NATInviteMessage extends NATMessage
{
    private final static Logger log         = Logger.getLogger(NATInviteMessage.class.getName());
    private static final long   serialVersionUID = 4502322564233256836L;
    /**
     * 8 + 8 + 8 + 4 + 2 = 30 bytes: nat id, target peer id, public peer id, four IPv4 address
     * bytes and a two-byte port.
     */
    private static final int    MSG_LEN     = Long.SIZE / 8 + Long.SIZE / 8 + Long.SIZE / 8 + 4 + 2; 
    private PeerLocation        publicLocation;
    
    public NATInviteMessage ()
    {
        // Starts with an empty PeerLocation so publicLocation is not null before fromBytes fills
        // it.
        this.publicLocation = new PeerLocation();
    }

    public NATInviteMessage(long natId, long targetPeerId, PeerLocation ipl) {
        super(natId, targetPeerId);
        this.publicLocation = ipl;
    }
    
    public PeerLocation getPublicLocation()
    {
        return publicLocation;
    }

    public void setPublicLocation(PeerLocation location)
    {
        this.publicLocation = location;
    }

    @Override
    public void fromBytes(byte[] bytes)
    {
        // Needs at least 30 bytes; a shorter array makes ByteBuffer throw BufferUnderflowException
        // partway through, after the NAT fields may already be set.
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        super.setNatId(buf.getLong());
        super.setTargetPeerId(buf.getLong());
        
        long peerId = buf.getLong();
        byte[] addr = new byte[4];
        buf.get(addr);
        String address = Inet4Address.getAddressString(addr);
        // The port occupies two bytes on the wire; main round-trips 0xFFFF (65535) to check the
        // conversion both ways.
        int port = Unsigned.fromUnsignedShort(buf.getShort());
        
        this.publicLocation = new PeerLocation(peerId, address, port);
    }

    @Override
    public byte[] toBytes() 
    {
        try 
        {
            ByteBuffer buf = ByteBuffer.allocate(MSG_LEN);
            buf.putLong(super.getNatId());
            buf.putLong(super.getTargetPeerId());
            buf.putLong(publicLocation.getPeerId());
            // Writes whatever Inet4Address.getAddress returns; more than four bytes would overflow
            // the 30-byte buffer.
            buf.put(Inet4Address.getAddress(publicLocation.getAddress()));
            buf.putShort(Unsigned.toUnsignedShort(publicLocation.getPort()));
            return buf.array();
        }
        catch (IOException e) 
        {
            // On an address conversion failure the error is logged and null is returned, so
            // callers get no bytes at all.
            log.log(Level.WARNING, "Exception getting ip address byte[4] from string address " + e, e);
        }
        return null;
    }

    public long getRemoteId()
    {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + this.publicLocation;
    }
    
    public static void main(String[] args) {
        NATInviteMessage msg = new NATInviteMessage(1111, 1234, new PeerLocation(5678, "1.1.1.1", 0xFFFF));
        
        try
        {
            // Writes to NatInvite.raw in the working directory; every printed line should read
            // true.
            FileUtility.writeBytes("NatInvite.raw", msg.toBytes());
        
            byte[] bytes = msg.toBytes();
            NATInviteMessage msg2 = new NATInviteMessage();
            msg2.fromBytes(bytes);
            
            System.out.println(""+(msg.getNatId() == msg2.getNatId()));
            System.out.println(""+(msg.getTargetPeerId() == msg2.getTargetPeerId()));
            
            PeerLocation pl1 = msg.getPublicLocation();
            PeerLocation pl2 = msg2.getPublicLocation();
            System.out.println(""+(pl1.getPeerId() == pl2.getPeerId()));
            System.out.println(""+pl1.getAddress().equals(pl2.getAddress()));
            System.out.println(""+(pl1.getPort() == pl2.getPort()));
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
           e.printStackTrace();
        }
    }
}
