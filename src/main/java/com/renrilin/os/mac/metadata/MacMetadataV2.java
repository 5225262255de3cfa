/*
 * Extends MacMetadataV1 with ACL text and returns its own id from getMetadataId.
 */
package com.renrilin.os.mac.metadata;

/**
 * v2 adds ACLs
 */
public class MacMetadataV2 extends MacMetadataV1 {
    private static final long serialVersionUID = 3399779053890495699L;

    /**
     * Null when no ACL was read; applyMetadata then leaves the file's ACL unchanged.
     */
    private String aclText;

    public short getMetadataId() {
        return -6957;
    }

    public String getAclText() {
        return aclText;
    }

    public void setAclText(String aclText) {
        this.aclText = aclText;
    }
}
