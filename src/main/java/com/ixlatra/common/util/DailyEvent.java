/*
 * Holds a daily time window as two millisecond offsets from midnight, parsed once from "HH:mm"
 * text in the constructor and never changed afterwards. getDuration and within both treat a start
 * after the end as a window that wraps past midnight. They treat an equal start and end as the
 * whole day. toString turns the offsets back into "HH:mm" text.
 */
package com.ixlatra.common.util;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * A span of time that happens every day, from a start time to an end time of day given as "HH:mm"
 * (24 hour clock). An end before the start means the span runs over midnight, e.g. 22:00 to 06:00.
 * Times are kept as milliseconds after the start of the day.
 */
public class DailyEvent {

    /**
     * Milliseconds in one day, 86,400,000. It fits in an int and is added to a negative duration
     * to wrap it past midnight.
     */
    private static final int DAY = 24 * 60 * 60 * 1000;

    private final int startTime;
    private final int endTime;

    /**
     * Both times are parsed before the object exists, so a bad string throws ParseException and
     * leaves no half-built event.
     */
    public DailyEvent(String startTimeOfDay, String endTimeOfDay) throws ParseException {
        this.startTime = parse(startTimeOfDay);
        this.endTime = parse(endTimeOfDay);
    }

    /**
     * "HH:mm" to milliseconds after midnight; leading zeros may be left out.
     */
    private static int parse(String time) throws ParseException {
        if (time == null) {
            throw new ParseException("No time of day", 0);
        }
        final String text = time.trim();
        final int colon = text.indexOf(':');
        // colon <= 0 covers a missing colon (-1) and a colon at the very start, and a colon at the
        // last index leaves no minutes, so both "7:" and ":30" are refused.
        if (colon <= 0 || colon >= text.length() - 1) {
            throw new ParseException("Time of day not in HH:mm form: " + time, 0);
        }
        try {
            final int hours = Integer.parseInt(text.substring(0, colon));
            final int minutes = Integer.parseInt(text.substring(colon + 1));
            // The range check throws its own ParseException, which the NumberFormatException catch
            // below lets pass through unchanged.
            if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59) {
                throw new ParseException("Time of day out of range: " + time, 0);
            }
            // Example: "22:30" gives (22 * 60 + 30) * 60 * 1000 = 81,000,000.
            return (hours * 60 + minutes) * 60 * 1000;
        } catch (NumberFormatException e) {
            throw new ParseException("Time of day not in HH:mm form: " + time, 0);
        }
    }

    /**
     * Milliseconds after midnight when the event starts.
     */
    public int getStartTime() {
        return startTime;
    }

    /**
     * Milliseconds after midnight when the event ends.
     */
    public int getEndTime() {
        return endTime;
    }

    /**
     * Length of the event in milliseconds; equal start and end times mean a whole day.
     */
    public long getDuration() {
        // Example: 22:00 to 06:00 gives 21,600,000 - 79,200,000 = -57,600,000, plus a day =
        // 28,800,000, which is eight hours; equal times give 0 and so a full day.
        final long duration = endTime - startTime;
        return duration > 0 ? duration : duration + DAY;
    }

    /**
     * Is now within the event?
     */
    public boolean within() {
        return within(new Date());
    }

    /**
     * Is the time of day of the given date within the event? The start is within, the end is not.
     */
    public boolean within(Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Offset of the date's time of day in the default time zone, down to the millisecond, so
        // it compares directly with the stored offsets.
        final int time = ((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60 + cal
                .get(Calendar.SECOND)) * 1000 + cal.get(Calendar.MILLISECOND);
        if (startTime < endTime) {
            return time >= startTime && time < endTime;
        } else if (startTime > endTime) {
            // Wrapping window: with 22:00 to 06:00, 23:00 passes the first test and 05:00 passes
            // the second, while 12:00 fails both.
            return time >= startTime || time < endTime;
        }
        // Equal start and end is a whole-day window, so every time is within.
        return true;
    }

    @Override
    public String toString() {
        return "DailyEvent[start=" + format(startTime) + ", end=" + format(endTime) + "]";
    }

    private static String format(int time) {
        // Seconds and milliseconds are dropped: 81,000,000 / 60000 = 1350 minutes, shown as 22:30.
        final int minutes = time / 60000;
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }
}
