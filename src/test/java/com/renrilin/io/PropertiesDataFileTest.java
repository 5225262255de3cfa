/*
 * Two threads each set their own key and store the file 300 times on one shared
 * PropertiesDataFile, while a handler on its logger collects every record at WARNING or above. The
 * test passes if no such record appeared and the file read back equals the object in memory.
 */
package com.renrilin.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An archive's properties (cp.properties) are one object that several threads store, as a user's
 * maintenance request and the backup do at the same time; every store reaches the file.
 */
class PropertiesDataFileTest {

    @TempDir
    File tmp;

    @Test
    void storesFromTwoThreadsAllReachTheFile() throws Exception {
        final File file = new File(tmp, "cp.properties");
        final PropertiesDataFile props = new PropertiesDataFile(file, false);
        // publish may run on both threads at once, hence a copy-on-write list.
        final List<String> failures = new CopyOnWriteArrayList<String>();
        final Handler handler = new Handler() {
            public void publish(LogRecord record) {
                if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
                    failures.add(record.getMessage());
                }
            }
            public void flush() { }
            public void close() { }
        };
        final Logger log = Logger.getLogger(PropertiesDataFile.class.getName());
        log.addHandler(handler);
        try {
            final Thread[] threads = new Thread[2];
            for (int t = 0; t < threads.length; t++) {
                final String key = "thread" + t;
                threads[t] = new Thread(() -> {
                    for (int i = 0; i < 300; i++) {
                        props.setProperty(key, String.valueOf(i));
                        props.store();
                    }
                });
                threads[t].start();
            }
            for (Thread thread : threads) {
                thread.join();
            }
        } finally {
            // Removed in finally, since the logger is global and would otherwise keep the handler
            // for later tests.
            log.removeHandler(handler);
        }
        assertEquals(List.of(), failures);
        // In memory both keys end at "299"; the reread copy must hold the same, so the file's last
        // store kept both threads' keys.
        assertEquals(props, new PropertiesDataFile(file, true));
    }
}
