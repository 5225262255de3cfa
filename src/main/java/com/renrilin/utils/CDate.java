package com.renrilin.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class is a wrapper around the java.util.calendar class. It provides a Date interface to the client.
 */
public class CDate extends Date {
    
    private static final long serialVersionUID = 7007689768827494925L;
    /**
     * All time state lives in cal. Every override below reads or writes cal, not the Date state
     * inherited from the superclass.
     */
    private Calendar cal = null;
    
    /**
     * Default constructor, constructs a Date object representing the current point in time.
     */
    public CDate() {
        // Starts at the current instant in the default time zone and locale.
        cal = Calendar.getInstance();
    }
    
    /**
     * To construct an object with the specified year, month, and day.
     * @param year
     * @param month
     * @param date
     */
    public CDate(int year, int month, int date) {
        // Month is zero-based as in Calendar. Out-of-range values roll over while the calendar is
        // lenient, so month 12 gives January of year + 1. Hour, minute, second and millisecond
        // keep the current time's values.
        cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, date);
    }
    
    /**
     * To construct an object with the specified year, month, date, hour, and minute.
     * 
     * @param year
     * @param month
     * @param date
     * @param hrs
     * @param min
     */
    public CDate(int year, int month, int date, int hrs, int min) {
        // Second and millisecond keep the current time's values.
        cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, date);
        cal.set(Calendar.HOUR_OF_DAY, hrs);
        cal.set(Calendar.MINUTE, min);
    }
	
    /**
     * To construct an object with the specified year, month, date, hour, minute and second.
     * @param year
     * @param month
     * @param date
     * @param hrs
     * @param min
     * @param sec
     */
	public CDate(int year, int month, int date, int hrs, int min, int sec) {
		// Millisecond keeps the current time's value, so two instances built with the same
		// arguments rarely compare equal.
		cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DATE, date);
		cal.set(Calendar.HOUR_OF_DAY, hrs);
		cal.set(Calendar.MINUTE, min);
		cal.set(Calendar.SECOND, sec);
	}

    public CDate(Date date) {
        cal = Calendar.getInstance();
        cal.setTime(date);
    }

    public CDate(long date) {
        cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
    }
    
    /**
     * @return The cal field.
     */
    public Calendar getCalendar () {
        // Returns the live calendar, not a copy, so changes made through it change this CDate.
        return cal;
    }

    public boolean after(Date when) {
        return cal.getTime().after(when);
    }

    public boolean before(Date when) {
        return cal.getTime().before(when);
    }

    public Object clone() {
        // The copy is a CDate holding its own copy of cal, so callers may cast the result to
        // CDate or Date.
        CDate copy = (CDate) super.clone();
        copy.cal = (Calendar) cal.clone();
        return copy;
    }

    public int compareTo(Date anotherDate) {
        return cal.getTime().compareTo(anotherDate);
    }
    
    public int compareTo(Calendar o) {
        return cal.getTime().compareTo(o.getTime());
    }
    
    public boolean equals(Object obj) {
        // Date arguments, CDate included, compare by millisecond instant. A Calendar argument
        // compares by its instant; any other argument gives false.
        if ( this == obj )
    	  return true;
        if (obj instanceof Date)
            return cal.getTime().equals(obj);

        return obj instanceof Calendar && cal.getTime().equals(((Calendar)obj).getTime());
    }

    public long getTime() {
        return cal.getTime().getTime();
    }

    public int hashCode() {
        return cal.getTime().hashCode();
    }

    public void setTime(long time) {
        Date newDate = new Date(time);
        cal.setTime(newDate);
    }

    /**
     * @see Object#toString()
     */
    public String toString () {
        return cal.getTime().toString();
    }
    
    public void add(int field, int amount) {
        cal.add(field, amount);
    }

    /**
     * Picked when the argument's static type is Object. Calendar.after is true only for a Calendar
     * argument, so a Date passed this way gives false; before below behaves the same.
     */
    public boolean after(Object when) {
        return cal.after(when);
    }

    public boolean before(Object when) {
        return cal.before(when);
    }

    public int get(int field) {
        return cal.get (field);
    }

    public int getActualMaximum(int field) {
        return cal.getActualMaximum(field);
    }

    public int getActualMinimum(int field) {
        return cal.getActualMinimum(field);
    }

    public int getFirstDayOfWeek() {
        return cal.getFirstDayOfWeek();
    }

    public int getGreatestMinimum(int field) {
        return cal.getGreatestMinimum(field);
    }

    public int getLeastMaximum(int field) {
        return cal.getLeastMaximum(field);
    }

    public int getMaximum(int field) {
        return cal.getMaximum(field);
    }

    public int getMinimalDaysInFirstWeek() {
        return cal.getMinimalDaysInFirstWeek();
    }

    public int getMinimum(int field) {
        return cal.getMinimum(field);
    }

    public long getTimeInMillis() {
        return cal.getTimeInMillis();
    }

    public TimeZone getTimeZone() {
        return cal.getTimeZone();
    }

    public boolean isLenient() {
        return cal.isLenient();
    }

    public void roll(int field, boolean up) {
        cal.roll(field, up);
    }

    public void roll(int field, int amount) {
        cal.roll(field, amount);
    }

    public void set(int field, int value) {
        cal.set(field, value);
    }

    public void setFirstDayOfWeek(int value) {
        cal.setFirstDayOfWeek(value);
    }

    public void setLenient(boolean lenient) {
        cal.setLenient(lenient);
    }

    public void setMinimalDaysInFirstWeek(int value) {
        cal.setMinimalDaysInFirstWeek(value);
    }

    public void setTimeInMillis(long millis) {
        cal.setTimeInMillis(millis);
    }

    public void setTimeZone(TimeZone value) {
        cal.setTimeZone(value);
    }

    public boolean isSunday() {
        boolean Sunday=false;
        // Read in cal's time zone, so the same instant can report a different day after
        // setTimeZone.
        int dayOfWeek = cal.get(java.util.Calendar.DAY_OF_WEEK);
        if(dayOfWeek==java.util.Calendar.SUNDAY)
            Sunday=true;
        return Sunday;
    }

    public boolean isMonday() {
        boolean Monday=false;
        int dayOfWeek  = cal.get(java.util.Calendar.DAY_OF_WEEK);
        if(dayOfWeek==java.util.Calendar.MONDAY)
            Monday=true;
        return Monday;
    }

    public boolean isTuesday() {
        boolean Tuesday=false;
        int dayOfWeek  = cal.get(java.util.Calendar.DAY_OF_WEEK);
        if(dayOfWeek==java.util.Calendar.TUESDAY)
            Tuesday=true;
        return Tuesday;
    }

    public boolean isWednesday() {
        boolean Wednesday=false;
        int dayOfWeek  = cal.get(java.util.Calendar.DAY_OF_WEEK);
        if(dayOfWeek==java.util.Calendar.WEDNESDAY)
            Wednesday=true;
        return Wednesday;
    }

    public boolean isThursday() {
        boolean Thursday=false;
        int dayOfWeek  = cal.get(java.util.Calendar.DAY_OF_WEEK);
        if(dayOfWeek==java.util.Calendar.THURSDAY)
            Thursday=true;
        return Thursday;
    }

    public boolean isFriday() {
        boolean Friday=false;
        int dayOfWeek  =cal.get(java.util.Calendar.DAY_OF_WEEK);
        if(dayOfWeek==java.util.Calendar.FRIDAY)
            Friday=true;
        return Friday;
    }

    public boolean isSaturday() {
        boolean Saturday=false;
        int dayOfWeek  = cal.get(java.util.Calendar.DAY_OF_WEEK);
        if(dayOfWeek==java.util.Calendar.SATURDAY)
            Saturday=true;
        return Saturday;
    }
}
