/*
 * Debugging helpers for pausing, waiting for console input and listing live threads. dumpThreads
 * takes one snapshot from Thread.getAllStackTraces and renders each thread, optionally with its
 * stack, into a builder. The log methods send that text at CONFIG level, so it appears only where
 * the logger allows CONFIG.
 */
package com.renrilin.lang;

import com.renrilin.logging.Format42;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadUtils {
    private static final Logger log = Logger.getLogger(ThreadUtils.class.getName());

    public static void delay(long ms, String msg) {
        log.info("Delaying " + ms + " ms: " + msg);
        delay(ms);
    }

    public static void delay(long ms) {
        try {
            // An interrupt ends the sleep early; the trace is printed and the method returns
            // normally.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void logThreads() {
        log.config(" ** THREADS ** " + dumpThreads(false));
    }

    public static void logThreadsAndStackTraces() {
        log.config(" ** THREADS AND STACK TRACES ** " + dumpThreads(true));
    }

    public static StringBuilder dumpThreads(boolean includeStack) {
        StringBuilder b = new StringBuilder();

        // One snapshot supplies both the threads and their stacks, so every listed thread has a
        // matching, possibly empty, stack. Iteration order is unspecified.
        Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
        Set<Thread> threads = stacks.keySet();

        for (Thread t : threads) {
            StackTraceElement[] stack = stacks.get(t);

            // Each thread gives a line such as " + Thread[...], t.isDaemon = true".
            b.append("\n + " + t + ", t.isDaemon = " + t.isDaemon());

            if (includeStack) {
                b.append("\n     Stack:");
                for (StackTraceElement trace : stack) {
                    b.append("\n       " + trace);
                }
            }
        }

        return (b);
    }

    public static void waitForInput(String s) {
        BufferedReader in;
        try {
            log.info("Waiting for input: " + s);
            in = new BufferedReader(new InputStreamReader(System.in));
            // Blocks until a line end or end of input; the line itself is discarded. The reader is
            // left open, so System.in is not closed.
            in.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Set<Thread> getThreads() {
        // The set comes from a fresh snapshot and does not follow threads that start or end later.
        return (Thread.getAllStackTraces().keySet());
    }

    public static void main(String[] args) {
        // Demo that starts Format42 at FINE and logs the thread list in all three forms.
        Format42.start(Level.FINE);
        log.config("threads=" + getThreads());
        ThreadUtils.logThreads();
        ThreadUtils.logThreadsAndStackTraces();
    }
}
