package com.renrilin.os.mac.acl;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Format42;
import com.renrilin.os.mac.io.AMacFileUtility;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Utf8;
import com.jniwrapper.AnsiString;
import com.jniwrapper.Function;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt32;

import java.io.File;
import java.util.logging.Level;

/**
 * Utility methods to deal with Mac ACL's.
 */
public class ACLUtil extends AMacFileUtility {

    private static final ACLUtil instance = new ACLUtil();

    private static final int ACL_TYPE_EXTENDED = 0x00000100;

    /**
     * Opaque pointer to a native acl_t.
     */
    public static class ACLRef extends Pointer.Void {
    }

    private ACLUtil() {
        super();
    }

    public static ACLUtil getInstance() {
        return instance;
    }

    /**
     * Null when the file has no extended ACL; the native acl is freed even if the text conversion
     * throws.
     */
    public String getACLAsText(File file) {
        ACLRef ref = getACLRef(file);
        try {
            return getACLAsText(ref);
        } finally {
            free(ref);
        }
    }

    /**
     * Calls acl_t acl_get_file(const char *path, acl_type_t aclType) with ACL_TYPE_EXTENDED.
     */
    private ACLRef getACLRef(File file) {
        Function f = library.getFunction("acl_get_file");
        ACLRef aclRef = new ACLRef();
        // Queries only the extended ACL type, by absolute path.
        f.invoke(aclRef, new Parameter[] { new AnsiString(file.getAbsolutePath()), new UInt32(ACL_TYPE_EXTENDED) });
        return aclRef;
    }

    /**
     * Retrieves the ACL text from the reference passed in.
     * @param aclRef
     * @return Mac acl text or null if aclRef is null (and so no acl exists). Starts with a 1024 byte buffer and retries
     *         once with a larger buffer if the reported length does not fit.
     */
    private String getACLAsText(ACLRef aclRef) {
        if (aclRef.isNull()) {
            return null;
        }
        Function f = library.getFunction("acl_to_text");

        AnsiString utf8 = null;
        // acl_to_text is called at most twice: once at 1024 bytes, and once more at the reported
        // size if that did not fit.
        int lengthOfAclBuffer = 1024;
        boolean retry = false;
        boolean retried = false;
        do {
            if (retry) {
                retried = true;
            }
            retry = false;
            utf8 = new AnsiString(lengthOfAclBuffer);
            UInt32 len = new UInt32();
            f.invoke(utf8, new Parameter[] { aclRef, new Pointer(len) });
            // The reported length leaves out the terminating NUL, so 1 is added: a reported 1500
            // needs 1501 bytes, so the buffer is regrown to 1501.
            int actualLen = (int) len.getValue() + 1;
            if (actualLen > lengthOfAclBuffer) {
                lengthOfAclBuffer = actualLen;
                retry = true;
            }
        } while (retry && !retried);
        String str = null;
        try {
            // The bytes are copied into a Java String before the native text buffer is released
            // with acl_free.
            byte[] bytes = Parameter.toByteArray(utf8);
            str = Utf8.newString(bytes);
        } finally {
            free(utf8);
        }

        return str;
    }

    /**
     * A null text does nothing; text that acl_from_text cannot parse gives a null ref, and setACL
     * then skips the call.
     */
    public void setACLFromText(File file, String aclText) {
        if (aclText == null) {
            return;
        }
        ACLRef ref = getACLFromText(aclText);
        setACL(file, ref);
        free(ref);
    }

    /**
     * Calls acl_t acl_from_text(const char *buf) with the UTF8 bytes of the text.
     * 
     * @param aclText
     * @return the native acl reference
     */
    private ACLRef getACLFromText(String aclText) {
        Function f = library.getFunction("acl_from_text");
        ACLRef aclRef = new ACLRef();
        f.invoke(aclRef, new Parameter[] { new AnsiString(Utf8.getBytes(aclText)) });
        return aclRef;
    }

    /**
     * A null ref means nothing is written to the file.
     */
    private void setACL(File file, ACLRef aclRef) {
        if (aclRef.isNull()) {
            return;
        }
        Function f = library.getFunction("acl_set_file");
        UInt32 ret = new UInt32();
        f.invoke(ret, new Parameter[] { new AnsiString(file.getAbsolutePath()), new UInt32(ACL_TYPE_EXTENDED), aclRef });
    }

    /**
     * Look at man acl;<p> acl_free (acl_t acl)<p> THIS IS REQUIRED OR A MEMORY LEAK WILL OCCUR for acl_get_file, acl_to_text. <p>
     * 
     * @param ptr
     */
    private void free(Parameter ptr) {
        Function f = library.getFunction("acl_free");
        UInt32 ret = new UInt32();
        f.invoke(ret, new Parameter[] { ptr });
    }

    // ===============================================
    // Testing
    // ===============================================

    public static void main(String[] args) throws Exception {
        Format42.start(Level.FINE);
        System.out.println("arch64bit=" + SystemProperties.isArch64bit());
        TestLibPath.addTestDir();
        ACLUtil aclUtil = ACLUtil.getInstance();

        test(aclUtil);
        setAcl(aclUtil);
    }

    static void test(ACLUtil aclUtil) throws Exception {
        File file = new File("/testacls/file1");
        String aclText = aclUtil.getACLAsText(file);
        System.out.println("aclText: " + aclText);
        FileUtility.writeBytes("/testacls/aclAsText", Utf8.getBytes(aclText));

        // Let's test setting the acl
        File copy = new File(file.getAbsolutePath() + ".copy");
        copy.delete();
        FileUtility.copyFile(file, copy);
        String copyAclText = aclUtil.getACLAsText(copy);
        System.out.println("copy BEFORE: copyAclText: " + copyAclText);

        aclUtil.setACLFromText(copy, aclText);
        copyAclText = aclUtil.getACLAsText(copy);
        System.out.println("copy AFTER: copyAclText: " + copyAclText);

    }

    static void setAcl(ACLUtil aclUtil) throws Exception {
        byte[] bytes = FileUtility.readBytes("/testacls/aclAsText");
        String aclText = Utf8.newString(bytes);

        File file = new File("/Volumes/NO NAME/testacls/file1");
        System.out.println("Setting ACL text-\nfile: " + file + "\naclText: " + aclText);
        aclUtil.setACLFromText(file, aclText);
    }

}
