/*
 * Holds one ad's image frames, text, link and display duration, plus a start timestamp that drives
 * expiry. start sets the timestamp only while it is zero, stop resets it to zero, and zero means
 * not started. isExpired compares the start time plus the duration with the current time plus one
 * second, so an ad counts as expired up to a second early. An ad that has not started never
 * expires.
 */
package com.ixlatra.desktop.ads;

import com.renrilin.utils.Formatter;
import com.renrilin.utils.Time;

import java.util.logging.Logger;

import org.eclipse.swt.graphics.ImageData;

public class Ad {

    public static final Logger log = Logger.getLogger(Ad.class.getName());
    private final ImageData[] image;
    private final String text;
    private final String url;
    private final long duration;

    private long startTime = 0;

    public Ad(final ImageData[] image, final String text, final String url, final long duration) {
        this.image = image;
        this.text = text;
        this.duration = duration;
        this.url = url;
    }

    public boolean isExpired() {
        if (startTime > 0) {
            // Example: a start of 10000 with a duration of 5000 gives an expiry of 15000. At a
            // current time of 14001 the adjusted 15001 is already past it, so the ad is expired.
            long now = Time.getNowInMillis() + 1000;
            long expire = startTime + duration;
            boolean expired = (expire < now);
            return expired;
        } else {
            return false;
        }
    }

    /**
     * Before start is called, this returns only the duration, because startTime is zero.
     */
    public long getExpireTime() {
        return startTime + duration;
    }

    public ImageData[] getImageData() {
        return image;
    }

    public String getText() {
        return this.text;
    }

    public String getUrl() {
        return this.url;
    }

    public void click() {
        log.info("AD CLICKED / " + url);
    }

    public void start() {
        if (startTime == 0) {
            startTime = Time.getNowInMillis();
        }
    }

    public boolean isStarted() {
        return (startTime > 0);
    }

    public void stop() {
        startTime = 0;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("[ ");
        buffer.append(url);
        buffer.append(", duration=").append(Formatter.getDurationString(duration));
        buffer.append(" ]");
        return buffer.toString();
    }

}
