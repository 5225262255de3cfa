/*
 * Converts the raw parts of a Windows access control entry (the type byte, the flag byte and the
 * 32-bit access mask) into java.nio.file.attribute types. Together with WindowsPrincipal, these
 * let an ACL read from native code be expressed as AclEntry parts. Each method depends only on its
 * argument: types map one-to-one, flags keep only the four inheritance bits, and masks expand
 * generic rights before each file right is tested.
 */
package com.renrilin.os.win.metadata;

import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.Set;

/**
 * Maps Windows ACE types, flags and access masks to their java.nio.file.attribute counterparts.
 */
public class ACLMappingUtil {

    // ACE flags
    private static final int OBJECT_INHERIT_ACE = 0x1;
    private static final int CONTAINER_INHERIT_ACE = 0x2;
    private static final int NO_PROPAGATE_INHERIT_ACE = 0x4;
    private static final int INHERIT_ONLY_ACE = 0x8;

    // file access rights
    private static final int FILE_READ_DATA = 0x1;
    private static final int FILE_WRITE_DATA = 0x2;
    private static final int FILE_APPEND_DATA = 0x4;
    private static final int FILE_READ_EA = 0x8;
    private static final int FILE_WRITE_EA = 0x10;
    private static final int FILE_EXECUTE = 0x20;
    private static final int FILE_DELETE_CHILD = 0x40;
    private static final int FILE_READ_ATTRIBUTES = 0x80;
    private static final int FILE_WRITE_ATTRIBUTES = 0x100;
    private static final int DELETE = 0x10000;
    private static final int READ_CONTROL = 0x20000;
    private static final int WRITE_DAC = 0x40000;
    private static final int WRITE_OWNER = 0x80000;
    private static final int SYNCHRONIZE = 0x100000;

    // generic rights, as they map to file rights
    private static final int GENERIC_ALL = 0x10000000;
    private static final int GENERIC_EXECUTE = 0x20000000;
    private static final int GENERIC_WRITE = 0x40000000;
    /**
     * 0x80000000 does not fit a positive int, so this constant is negative; the bit test still
     * works because it only checks for a non-zero AND.
     */
    private static final int GENERIC_READ = 0x80000000;
    /**
     * Each FILE_GENERIC_* is the set of specific rights its generic bit grants on a file, e.g.
     * FILE_GENERIC_READ is 0x1 | 0x8 | 0x80 | 0x20000 | 0x100000 = 0x120089.
     */
    private static final int FILE_GENERIC_READ = FILE_READ_DATA | FILE_READ_EA | FILE_READ_ATTRIBUTES | READ_CONTROL | SYNCHRONIZE;
    private static final int FILE_GENERIC_WRITE = FILE_WRITE_DATA | FILE_APPEND_DATA | FILE_WRITE_EA | FILE_WRITE_ATTRIBUTES
        | READ_CONTROL | SYNCHRONIZE;
    private static final int FILE_GENERIC_EXECUTE = FILE_EXECUTE | FILE_READ_ATTRIBUTES | READ_CONTROL | SYNCHRONIZE;
    /**
     * All nine specific file rights (0x1FF) plus DELETE, READ_CONTROL, WRITE_DAC, WRITE_OWNER and
     * SYNCHRONIZE (0x1F0000).
     */
    private static final int FILE_ALL_ACCESS = 0x1F01FF;

    private ACLMappingUtil() {
    }

    /**
     * 0 allowed, 1 denied, 2 audit, 3 alarm.
     *
     * @throws IllegalArgumentException for another type
     */
    public static AclEntryType windowsAceTypeToJavaAclEntryType(byte aceType) {
        // The byte is promoted to int for the switch, so only 0 to 3 match; a byte of 0x80 arrives
        // as -128 and is rejected.
        switch (aceType) {
            case 0:
                return AclEntryType.ALLOW;
            case 1:
                return AclEntryType.DENY;
            case 2:
                return AclEntryType.AUDIT;
            case 3:
                return AclEntryType.ALARM;
            default:
                throw new IllegalArgumentException("Unsupported ACE type " + aceType);
        }
    }

    /** The inheritance flags; other ACE flags have no counterpart and are dropped. */
    public static Set<AclEntryFlag> windowsAceFlagsToJavaAclEntryFlag(byte aceFlags) {
        Set<AclEntryFlag> flags = EnumSet.noneOf(AclEntryFlag.class);
        // Each bit is tested on its own, e.g. flags 0x13 give FILE_INHERIT and DIRECTORY_INHERIT,
        // and the 0x10 bit is ignored.
        if ((aceFlags & OBJECT_INHERIT_ACE) != 0) flags.add(AclEntryFlag.FILE_INHERIT);
        if ((aceFlags & CONTAINER_INHERIT_ACE) != 0) flags.add(AclEntryFlag.DIRECTORY_INHERIT);
        if ((aceFlags & NO_PROPAGATE_INHERIT_ACE) != 0) flags.add(AclEntryFlag.NO_PROPAGATE_INHERIT);
        if ((aceFlags & INHERIT_ONLY_ACE) != 0) flags.add(AclEntryFlag.INHERIT_ONLY);
        return flags;
    }

    /** The permissions of an access mask, generic rights expanded to the file rights they stand for. */
    public static Set<AclEntryPermission> windowsAclMaskToJavaAclEntryPermissions(int mask) {
        // Generic bits are folded into the mask before the tests. For example, GENERIC_READ alone
        // yields READ_DATA, READ_NAMED_ATTRS, READ_ATTRIBUTES, READ_ACL and SYNCHRONIZE, and
        // GENERIC_ALL yields every permission tested below.
        if ((mask & GENERIC_ALL) != 0) mask |= FILE_ALL_ACCESS;
        if ((mask & GENERIC_READ) != 0) mask |= FILE_GENERIC_READ;
        if ((mask & GENERIC_WRITE) != 0) mask |= FILE_GENERIC_WRITE;
        if ((mask & GENERIC_EXECUTE) != 0) mask |= FILE_GENERIC_EXECUTE;

        // Bits with no counterpart, including the generic bits themselves, add nothing to the set.
        Set<AclEntryPermission> perms = EnumSet.noneOf(AclEntryPermission.class);
        if ((mask & FILE_READ_DATA) != 0) perms.add(AclEntryPermission.READ_DATA);
        if ((mask & FILE_WRITE_DATA) != 0) perms.add(AclEntryPermission.WRITE_DATA);
        if ((mask & FILE_APPEND_DATA) != 0) perms.add(AclEntryPermission.APPEND_DATA);
        if ((mask & FILE_READ_EA) != 0) perms.add(AclEntryPermission.READ_NAMED_ATTRS);
        if ((mask & FILE_WRITE_EA) != 0) perms.add(AclEntryPermission.WRITE_NAMED_ATTRS);
        if ((mask & FILE_EXECUTE) != 0) perms.add(AclEntryPermission.EXECUTE);
        if ((mask & FILE_DELETE_CHILD) != 0) perms.add(AclEntryPermission.DELETE_CHILD);
        if ((mask & FILE_READ_ATTRIBUTES) != 0) perms.add(AclEntryPermission.READ_ATTRIBUTES);
        if ((mask & FILE_WRITE_ATTRIBUTES) != 0) perms.add(AclEntryPermission.WRITE_ATTRIBUTES);
        if ((mask & DELETE) != 0) perms.add(AclEntryPermission.DELETE);
        if ((mask & READ_CONTROL) != 0) perms.add(AclEntryPermission.READ_ACL);
        if ((mask & WRITE_DAC) != 0) perms.add(AclEntryPermission.WRITE_ACL);
        if ((mask & WRITE_OWNER) != 0) perms.add(AclEntryPermission.WRITE_OWNER);
        if ((mask & SYNCHRONIZE) != 0) perms.add(AclEntryPermission.SYNCHRONIZE);
        return perms;
    }

    /**
     * A trustee named as domain and user name (or by SID string when it could not be resolved).
     */
    public static class WindowsPrincipal implements UserPrincipal {

        private final String name;

        public WindowsPrincipal(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            // Comparing through String.valueOf lets null names compare without throwing, and two
            // principals with null names are equal.
            return o instanceof WindowsPrincipal && String.valueOf(name).equals(String.valueOf(((WindowsPrincipal) o).name));
        }

        @Override
        public int hashCode() {
            return name == null ? 0 : name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
