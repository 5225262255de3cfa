/*
 * Identifies the kind of key that secures backup data by a one-byte id; id() gives the byte and
 * fromId maps it back.
 */
package com.renrilin.backup;

// Enum has two criteria: Not reordered/renumbered and 255 or fewer values
public enum SecurityKeyType {
    AccountPassword(1),
    PrivatePassword(2),
    CustomKey(3);

    private final byte id;

    SecurityKeyType(int id) {
        this.id = (byte) id;
    }

    public byte id() {
        return id;
    }

    /**
     * Checks each constant's id in turn; any other byte, such as 0, throws a RuntimeException
     * rather than returning null.
     */
    public static SecurityKeyType fromId(byte id) {
        if (id == AccountPassword.id) {
            return AccountPassword;
        }
        if (id == PrivatePassword.id) {
            return PrivatePassword;
        }
        if (id == CustomKey.id) {
            return CustomKey;
        }
        throw new RuntimeException("Invalid SecurityKeyType id=" + id);
    }
}
