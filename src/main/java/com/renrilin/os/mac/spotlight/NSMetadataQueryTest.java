/*
 * Runs an interactive metadata-query loop. Each round finds items whose attribute change date
 * falls within the seconds elapsed since the previous round. It prints each result as a UTF-8
 * string, then blocks until a line is read from standard input. The first round spans about zero
 * seconds, because last starts at launch time. Any exception ends the loop once its stack trace is
 * printed.
 */
package com.renrilin.os.mac.spotlight;

import com.renrilin.logging.Format42;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.macosx.cocoa.Id;
import com.jniwrapper.macosx.cocoa.nsarray.NSArray;
import com.jniwrapper.macosx.cocoa.nsautoreleasepool.NSAutoreleasePool;
import com.jniwrapper.macosx.cocoa.nsenumerator.NSEnumerator;
import com.jniwrapper.macosx.cocoa.nsstring.NSString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;

public class NSMetadataQueryTest {

    public static void main(String[] args) {
        try {
            Format42.start(Level.FINE);
            SystemProperties.dumpProperties();
            TestLibPath.addTestDir();

            long last = System.currentTimeMillis();

            // The pool is created before any Cocoa object and is never referenced again.
            new NSAutoreleasePool(false);
            NSMetadataQuery query = new NSMetadataQuery();

            while (true) {
                long now = System.currentTimeMillis();

                String exp = getModDateExpression(now - last);

                NSPredicate predicate = NSPredicate.predicateWithFormat(exp);
                query.setPredicate(predicate);
                query.disableUpdates();
                query.startQuery();

                NSArray results = new NSArray(query.results());
                NSEnumerator iter = new NSEnumerator(results.objectEnumerator());
                Id id = null;
                // Stops at a Java null or at an Id wrapping a null pointer, whichever comes first.
                while ((id = iter.nextObject()) != null && !id.isNull()) {

                    NSString s = new NSString(id);
                    System.out.println("s: " + s.UTF8String());
                }

                // Taken after the results are printed but before the wait, so the time spent
                // waiting for input counts toward the next round's window.
                last = now;
                waitForInput();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getModDateExpression(long durationMs) {
        // Rounded up with Math.ceil. If the ratio is 2.5, the window is 3 seconds, giving
        // "$time.now(-3)".
        long seconds = (long) Math.ceil(MathUtils.getRatio(durationMs, 1000.0));
        String time = "$time.now(" + (-seconds) + ")";
        // On Tiger only the date test is used. Other versions also require the backup-exclude
        // attribute not to equal "com.apple.backupd".
        if (SystemProperties.isOsVersion(OsVersion.MacTiger)) {
            return QE.gt("kMDItemAttributeChangeDate", time);
        }
        return QE.and(QE.gt("kMDItemAttributeChangeDate", time), QE.notEq("com_apple_backup_excludeItem", "com.apple.backupd"));
    }

    private static void waitForInput() throws IOException {
        // Each call wraps System.in in a new reader; readLine blocks until a line or end of input
        // arrives.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        in.readLine();
    }
}
