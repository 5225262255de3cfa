/*
 * Command-line demo that prints a file's attributes first through Cocoa's NSFileManager and then
 * through NSFileWrapper. main sets logging to FINE, dumps system properties and adds the test
 * library directory before calling test, so native lookup is prepared before any Cocoa call. test
 * queries existence, volume attributes and file attributes for one fixed path, then prints each
 * key of the attribute dictionary. It repeats the attribute and key listing for a file wrapper
 * built on the same path.
 */
package com.renrilin.os.mac.io;

import com.renrilin.logging.Format42;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.Bool;
import com.jniwrapper.Pointer;
import com.jniwrapper.macosx.cocoa.Id;
import com.jniwrapper.macosx.cocoa.nsautoreleasepool.NSAutoreleasePool;
import com.jniwrapper.macosx.cocoa.nsdictionary.NSDictionary;
import com.jniwrapper.macosx.cocoa.nsenumerator.NSEnumerator;
import com.jniwrapper.macosx.cocoa.nsfilemanager.NSFileManager;
import com.jniwrapper.macosx.cocoa.nsfilewrapper.NSFileWrapper;
import com.jniwrapper.macosx.cocoa.nsstring.NSString;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * NSFileManager usage example
 * 
 */
public class NSFileManagerUtil extends AMacFileUtility {
    private static final Logger log = Logger.getLogger(NSFileManagerUtil.class.getName());

    public static void main(String[] args) throws Exception {
        Format42.start(Level.FINE);
        SystemProperties.dumpProperties();

        TestLibPath.addTestDir();

        test();
    }

    private static void test() {
        String filename = "/FileManager-test/test.pdf";

        // Created before any Cocoa call so that objects those calls autorelease have a pool; the
        // reference is not kept.
        new NSAutoreleasePool(false);
        NSFileManager f = new NSFileManager();

        Bool fileExistsAtPath = f.fileExistsAtPath("/FileManager-test/test.pdf");
        System.out.println("fileExistsAtPath: " + fileExistsAtPath);

        // Returns attributes of the volume holding the path rather than of the file, so only the
        // entry count is printed.
        Pointer.Void ptr = f.fileSystemAttributesAtPath("/FileManager-test/test.pdf");
        NSDictionary fsAttr = new NSDictionary(ptr);
        System.out.println("fsAttr.count(): " + fsAttr.count());

        // Passing false describes a symbolic link at the path itself instead of its target.
        ptr = f.fileAttributesAtPath_traverseLink("/FileManager-test/test.pdf", false);
        NSDictionary attr = new NSDictionary(ptr);
        System.out.println("attr.count: " + attr.count());
        System.out.println("attr.fileSize: " + attr.fileSize());
        System.out.println("attr.fileHFSCreatorCode: " + attr.fileHFSCreatorCode());
        System.out.println("attr.filePosixPermissions: " + attr.filePosixPermissions());

        ptr = attr.keyEnumerator();
        NSEnumerator keys = new NSEnumerator(ptr);
        Id id = null;
        // The loop stops on a Java null or on an Id wrapping a nil pointer, which is how the
        // enumerator reports its end.
        while ((id = keys.nextObject()) != null) {
            if (id.isNull()) {
                break;
            }
            NSString s = new NSString(id);
            System.out.println("s: " + s.UTF8String());
        }

        System.out.println("---------------------- NSFileWrapper -------------------------");

        NSFileWrapper w = new NSFileWrapper();
        // Uses the same path as the file-manager calls, so the two attribute listings can be
        // compared.
        w.initWithPath(filename);
        System.out.println("regularFile: " + w.isRegularFile());
        System.out.println("directory: " + w.isDirectory());
        ptr = w.fileAttributes();
        NSDictionary attr1 = new NSDictionary(ptr);
        System.out.println("attr.count: " + attr1.count());
        System.out.println("attr.fileSize: " + attr1.fileSize());
        System.out.println("attr.fileHFSCreatorCode: " + attr1.fileHFSCreatorCode());
        System.out.println("attr.filePosixPermissions: " + attr1.filePosixPermissions());

        ptr = attr1.keyEnumerator();
        NSEnumerator keys1 = new NSEnumerator(ptr);
        Id id2 = null;
        // Same end test as the first key loop: null or a nil Id.
        while ((id2 = keys1.nextObject()) != null) {
            if (id2.isNull()) {
                break;
            }
            NSString s = new NSString(id2);
            System.out.println("s: " + s.UTF8String());
        }

    }
}
