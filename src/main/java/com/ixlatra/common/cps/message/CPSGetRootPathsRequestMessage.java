/*
 * Request with no payload. fromObject has nothing to copy, and the remote id is its
 * serialVersionUID.
 */
package com.ixlatra.common.cps.message;

public class CPSGetRootPathsRequestMessage extends CPSRequestMessage {

    private static final long serialVersionUID = 3237840295514526086L;

    @Override
    public void fromObject(Object o) {

    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
