/*
 * Base for peer replies that report success as an empty set of Integer error codes. The remote
 * peer and its guid are looked up through PeerMessageUtil, and toString includes them only when a
 * session is attached.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.peer.RemotePeer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * PeerResponseMessage is a base class to return errors or the actual response object.
 * Clients must read over the errors that could possibly be returned
 */
public abstract class PeerResponseMessage extends ResponseMessage implements IPeerMessage
{
    private static final long serialVersionUID = 1687245234235646141L;
    private Set<Integer> errors = new HashSet<Integer>();

    public RemotePeer getRemotePeer()
    {
        return PeerMessageUtil.getRemotePeer(this);
    }

    public long getRemoteGuid()
    {
        return PeerMessageUtil.getRemoteGuid(getRemotePeer());
    }
    
    @Override
    public void fromObject(Object o)
    {
        PeerResponseMessage msg = (PeerResponseMessage)o;
        // Shares the source's set rather than copying it, so later addError calls on either
        // message affect both.
        errors = msg.errors;
    }
    
    public boolean isSuccess()
    {
        return errors.isEmpty();
    }

    /**
     * Return a set containing any errors.
     */
    public Set errorSet()
    {
        // Returns the live set; changes made through it alter isSuccess and firstError.
        return errors;
    }
    
    public void addError(Integer error)
    {
        errors.add(error);
    }

    public Integer firstError()
    {
        // HashSet has no defined order, so with several errors the one returned is not
        // predictable; null means there are no errors.
        Integer result = null;
        Iterator iter = errors.iterator();
        if (iter.hasNext())
        {
            result = (Integer) iter.next();
        }
        return result;
    }

    public boolean contains(Integer error)
    {
        return errors.contains(error);
    }
    
    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[");
        buffer.append("remoteId=").append( getRemoteId() );
        if (getSession() != null) 
        {
            buffer.append(", session=").append(getSession().getSessionId());
            // The remote guid is added only when a remote peer is resolved for the session.
            if (getRemotePeer() != null) {
                buffer.append(", remoteGuid=").append(getRemoteGuid());
            }
        }
        // Errors are listed only on failure, so a successful reply prints none.
        if( !isSuccess() )
        {
            buffer.append(", errors=").append(errors);
        }
        buffer.append("] ");
        return buffer.toString();        
    }
}
