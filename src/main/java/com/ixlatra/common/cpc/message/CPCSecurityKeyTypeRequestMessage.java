/*
 * Request marked as secure that carries one public key. The no-argument constructor leaves the key
 * null, and fromObject copies the key reference from another instance of this class.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.PublicKey;
import com.renrilin.messaging.security.ISecureMessage;

public class CPCSecurityKeyTypeRequestMessage extends CPCRequestMessage implements ISecureMessage {
    private static final long serialVersionUID = -2379474900524605747L;

    private PublicKey publicKey;

    public CPCSecurityKeyTypeRequestMessage() {
        super();
    }

    public CPCSecurityKeyTypeRequestMessage(PublicKey lPublicKey) {
        this.publicKey = lPublicKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public void fromObject(Object o) {
        CPCSecurityKeyTypeRequestMessage msg = (CPCSecurityKeyTypeRequestMessage) o;
        this.publicKey = msg.publicKey;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
