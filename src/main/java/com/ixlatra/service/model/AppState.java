/*
 * Serializable holder of the service's authorization timing and awake/sleep bookkeeping; every
 * accessor is synchronized on the instance. clear returns all fields to their starting values and
 * the interval to its default.
 */
package com.ixlatra.service.model;

import java.io.Serializable;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Persisted runtime state of the service: when it was last authorized, how often to reauthorize, and the awake/sleep
 * bookkeeping of SystemSleepCheck.
 */
public class AppState implements Serializable {
    private static final long serialVersionUID = 7794531650419386216L;
    private static final Logger log = Logger.getLogger(AppState.class.getName());

    /** Reauthorize interval until the authority sends one: 1 hour. */
    public static final long DEFAULT_REAUTHORIZE_INTERVAL = 60 * 60 * 1000L;

    private long lastAuthorizedTime;
    private long reauthorizeInterval = DEFAULT_REAUTHORIZE_INTERVAL;
    private long awakeTime;
    private int sleepMinutes;

    public synchronized long getLastAuthorizedTime() {
        return lastAuthorizedTime;
    }

    public synchronized void setLastAuthorizedTime(long lastAuthorizedTime) {
        this.lastAuthorizedTime = lastAuthorizedTime;
    }

    public synchronized long getReauthorizeInterval() {
        // Deserialization fills the field straight from the stream, bypassing the setter's check,
        // so a value of 0 or less is mapped to the default here too.
        return reauthorizeInterval > 0 ? reauthorizeInterval : DEFAULT_REAUTHORIZE_INTERVAL;
    }

    /**
     * A value of 0 or less restores the default.
     */
    public synchronized void setReauthorizeInterval(long reauthorizeInterval) {
        this.reauthorizeInterval = reauthorizeInterval > 0 ? reauthorizeInterval : DEFAULT_REAUTHORIZE_INTERVAL;
    }

    public synchronized long getAwakeTime() {
        return awakeTime;
    }

    public synchronized int getSleepMinutes() {
        return sleepMinutes;
    }

    /**
     * Records the last time the system was seen awake and the minutes it has slept so far.
     */
    public synchronized void markAwakeTime(long awakeTime, int sleepMinutes) {
        // Both fields change under one lock, so a single synchronized call such as toString or log
        // never sees one updated without the other.
        this.awakeTime = awakeTime;
        this.sleepMinutes = sleepMinutes;
    }

    public synchronized void clear() {
        lastAuthorizedTime = 0;
        reauthorizeInterval = DEFAULT_REAUTHORIZE_INTERVAL;
        awakeTime = 0;
        sleepMinutes = 0;
    }

    public synchronized void log() {
        log.config("AppState.lastAuthorizedTime=" + (lastAuthorizedTime > 0 ? new Date(lastAuthorizedTime) : "never"));
        // Prints the raw field, which can differ from getReauthorizeInterval when it is 0 or less.
        log.config("AppState.reauthorizeInterval=" + reauthorizeInterval);
        log.config("AppState.awakeTime=" + (awakeTime > 0 ? new Date(awakeTime) : "unknown"));
        log.config("AppState.sleepMinutes=" + sleepMinutes);
    }

    @Override
    public synchronized String toString() {
        return "AppState[lastAuthorizedTime=" + lastAuthorizedTime + ", reauthorizeInterval=" + reauthorizeInterval
                + ", awakeTime=" + awakeTime + ", sleepMinutes=" + sleepMinutes + "]";
    }
}
