package com.renrilin.utils;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Stack;
import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * The few methods on this class that need to format or parse date strings use an internal pool of 
 * SimpleDateFormat instances to alleviate contention.
 * Use getTimeString(Date) or getTimeString(long) to format dates into strings using the default format, which 
 * is "yyyy-MM-dd'T'HH:mm:ss:SSS".
 * Use format constants defined in this class for common use date formats.  Currently, they are:
 * FORMAT_ISO_8601_ONE_FIELD = "yyyy-MM-dd'T'HH:mm:ss:SSS" (this is the default format used by the getTimeString methods above)
 * FORMAT_ISO_8601_ONE_FIELD_W_TZ = "yyyy-MM-dd'T'HH:mm:ss:SSSZ"
 * FORMAT_ISO_8601_LONG = "yyyy-MM-dd HH:mm:ss:SSS"
 * FORMAT_ISO_8601_DATETIME = "yyyy-MM-dd HH:mm"
 * FORMAT_ISO_8601_DATE = "yyyy-MM-dd"
 * Note that you must format date fragments with the same pattern/format with which they were parsed to retrieve the
 * same date value. For example, a call to getDayOfMonth(parseDateFromString(FORMAT_ISO_8601_DATETIME, "2005-11-08 05:47"))
 * will return 8, whereas getHourOfDay(parseDateFromString(FORMAT_ISO_8601_DATETIME, "2005-11-08 05:47")) will return 5,
 * NOT 17.
 * In most cases, use Time.getLengthInDays(start,end) instead of performing the date subtraction yourself. This method 
 * ultimately calculates the length of period in days between two dates.
 */
public class Time {

	private static final Logger log = Logger.getLogger( Time.class.getName() );
	public static final String FORMAT_ISO_8601_DATE = "yyyy-MM-dd";
	public static final String FORMAT_ISO_8601_DATETIME = "yyyy-MM-dd HH:mm";
	public static final String FORMAT_ISO_8601_LONG = "yyyy-MM-dd HH:mm:ss:SSS";
	public static final String FORMAT_ISO_8601_ONE_FIELD = "yyyy-MM-dd'T'HH:mm:ss:SSS";
	public static final String FORMAT_ISO_8601_ONE_FIELD_W_TZ = "yyyy-MM-dd'T'HH:mm:ss:SSSZ";
	public static final long SECOND = 1000;
	public static final long MINUTE = SECOND * 60;
	public static final long HOUR = MINUTE * 60;
	public static final long DAY = HOUR * 24;
	public static final long WEEK = DAY * 7;
	public static final long YEAR = DAY * 365;

	/**
	 * Pool of SimpleDateFormat instances.
	 */
	private final Stack sdfPool;
	/**
	 * Instance initializers run before the constructor body, so the first init() fills the pool
	 * with 10 instances.
	 */
	private int maxPoolSize = 10;
	/**
	 * Field order matters here. self is built before defaultTz is assigned, so the constructor and
	 * init() must not read defaultTz, which is still null at that point.
	 */
	private static final Time self = new Time();
	private static final TimeZone defaultTz = TimeZone.getDefault();

	private Time() {
		sdfPool = new Stack();
		init();
	}

	/**
	 * Rebuilds the pool at the new size. Instances that callers hold while this runs are pushed
	 * back only if the pool is still below the new maximum.
	 */
	public static void setMaxPoolSize( int size ) {
		if ( size < 1 ) {
			throw new RuntimeException( "Time SDF pool must be at least 1!" );
		}
		self.setPoolSize( size );
	}

	private void setPoolSize( int size ) {
		synchronized ( sdfPool ) {
			// Drops the idle instances so that the refill in init() yields exactly size entries.
			sdfPool.clear();
			maxPoolSize = size;
			init();
		}
	}

	private void init() {
		synchronized ( sdfPool ) {
			for ( int i = 0; i < maxPoolSize; i++ ) {
				sdfPool.push( new SimpleDateFormat() );
			}
		}
	}

	/**
	 * Given a period of time in milliseconds that evenly divides 24 hrs, e.g., Time.HOUR or Time.DAY,
	 * this method will calculate the time in milliseconds until the time of day next aligns on that period.
	 */
	public static long calculateDelay( long frequency ) {
		// Uses the system clock through Calendar, not getNow(), so a 'now' set by setNow() has no
		// effect here.
		return calculateDelay( frequency, Calendar.getInstance().getTime() );
	}

	/**
	 * Works from wall-clock fields in the default zone, so on a daylight-saving change day the
	 * delay follows the clock face, not elapsed time. A frequency of zero throws
	 * ArithmeticException.
	 */
	public static long calculateDelay( long frequency, Date d ) {
		Calendar c = Calendar.getInstance();
		c.setTime( d );

		// Millis since local midnight. The largest value, 86,399,999, fits in int arithmetic
		// before it is widened.
		long ticksToday = ( c.get( Calendar.HOUR_OF_DAY ) * 60 * 60 * 1000 ) + ( c
				.get( Calendar.MINUTE ) * 60 * 1000 ) + ( c.get( Calendar.SECOND ) * 1000 ) + c
				.get( Calendar.MILLISECOND );

		// Example: 14:25:00.000 with frequency HOUR gives ticksToday 51,900,000, remainder
		// 1,500,000 and a delay of 2,100,000 (35 min). Exactly on a boundary the delay is one full
		// frequency, never zero.
		long ticksToSleep = frequency - ( ticksToday % frequency );

		return ticksToSleep;
	}

	/**
	 * Returns a string representation of the current timestamp formatted by the specified format.
	 */
	public static String getCurrentTimeString( String format ) {
		return getTimeString( getNow(), format );
	}

	/**
	 * Returns a string representation of the specified timestamp formatted by the specified format using the default TZ.
	 */
	public static String getTimeString( Date date, String format ) {
		return getTimeString( date, format, defaultTz );
	}

	/**
	 * Returns a string representation of the specified timestamp formatted by the specified format and timezone.
	 */
	public static String getTimeString( Date date, String format, TimeZone timeZone ) {
		String timeString = null;
		// A borrowed instance is used by one thread only until returnSdf, because SimpleDateFormat
		// must not be shared across threads. If format throws, the instance is not returned, and
		// later borrows create new instances that returnSdf keeps while below the maximum.
		SimpleDateFormat sdf = getSdfInstance();
		if ( timeZone == null ) {
			timeZone = defaultTz;
		}
		sdf.setTimeZone( timeZone );
		// The pattern is reapplied on every borrow because pooled instances keep whatever pattern
		// the previous caller set.
		sdf.applyPattern( format );
		timeString = sdf.format( date ).toString();
		// Restores the default zone before the instance goes back, because parseDateFromString
		// sets no zone and relies on pooled instances being in the default zone.
		sdf.setTimeZone( defaultTz );
		returnSdf( sdf );
		return timeString;
	}

	/**
	 * Returns a string representation of the number of millis since Jan 1, 1970, formatted according to
	 * the default date format string ("yyyy-MM-dd'T'HH:mm:ss:SSS").
	 * @param timestamp Number of millis since Jan 1, 1970 represented by this date. 
	 * Note - if zero or a negative value is passed in, the string value of the number is returned instead of a date.
	 */
	public static String getTimeString( long timestamp ) {
		return ( timestamp > 0 ? getTimeString( new Date( timestamp ) ) : "" + timestamp );
	}

	/**
	 * Returns a string representation of the specified timestamp formatted by the default format using the default TZ
	 */
	public static String getTimeString( Date date ) {
		return getTimeString( date, FORMAT_ISO_8601_ONE_FIELD );
	}

	/**
	 * Returns a java Date by parsing a time string in the format of the default format 'yyyy-MM-dd'T'HH:mm:ss:SSS'.
	 * <p/>
	 * For example, <br/>
	 * Time.parseDateFromString("2005-09-03T14:15:00:123") returns September 3, 2005 14:15:00.123
	 * <p/>
	 * If the string does not conform to the default format, a ParseException is thrown.
	 * <p/>
	 * @param dateAsString a parsable date string in the format 'yyyy-MM-dd'T'HH:mm:ss:SSS'
	 */
	public static Date parseDateFromString( String dateAsString ) throws ParseException {
		return parseDateFromString( FORMAT_ISO_8601_ONE_FIELD, dateAsString );
	}

	/**
	 * Returns a java Date by parsing a time string in the specified format.
	 * '<br/>
	 * For example, <br/>
	 * Time.parseDateFromString("yyyy\-MM\-dd", "2005-09-03") returns September 3, 2005
	 * <br/>
	 * Time.parseDateFromString("EEE MMM d HH:mm:ss zzz yyyy", "Tue Feb 01 10:01:24 EST 2005") returns February 1, 2005
	 * See java.text.SimpleDateFormat for a list of valid format characters.
	 * <p/>
	 * If the string does not conform to the specified format, a ParseException is thrown.
	 * <p/>
	 * @param format valid format describing the dateAsString given.
	 * @param dateAsString the time string to be parsed.
	 */
	public static Date parseDateFromString( String format, String dateAsString ) throws ParseException {
		Date date = null;
		SimpleDateFormat sdf = getSdfInstance();
		// Parses in the default zone and leniently, since SimpleDateFormat is lenient unless told
		// otherwise. For example, "2005-02-30" with FORMAT_ISO_8601_DATE yields March 2.
		// parse(String) also ignores text after the matched prefix. A ParseException skips
		// returnSdf.
		sdf.applyPattern( format );
		date = sdf.parse( dateAsString );
		returnSdf( sdf );
		return date;
	}

	/**
	 * Returns yesterdays date without time complements.  For example, if the current day was Sept 3, 2004 15:15:00.000, yesterday would return Sept 2, 2004 0:00:00.000.
	 */
	public static Date getYesterday() {
		Calendar cal = Calendar.getInstance();
		// Built on getToday(), which reads new Date(), so a 'now' set through setNow() does not
		// move this. Adding a calendar day keeps midnight across daylight-saving changes.
		cal.setTime( getToday() );
		cal.add( Calendar.DATE, -1 );
		return cal.getTime();
	}

	/**
	 * Returns tomorrows date without time complements.  For example, if the current day was Sept 3, 2004 15:15:00.000, tomorrow would return Sept 4, 2004 0:00:00.000.
	 */
	public static Date getTomorrow() {
		Calendar cal = Calendar.getInstance();
		cal.setTime( getToday() );
		cal.add( Calendar.DATE, 1 );
		return cal.getTime();
	}

	/**
	 * Takes a time of day in the format "HH:mm" and returns today's date at this time of day, moved forward by
	 * whole days when the other date provided is after it.
	 */
	public static Date getFutureDate( String timeOfDay, Date otherDate ) throws ParseException {
		Date futureDate = getTodayAtTimeOfDay( timeOfDay );

		if ( otherDate.after( futureDate ) ) {
			// Example: with timeOfDay "10:00" and otherDate today at 12:00, getLengthInDays
			// returns 1, so the result is tomorrow at 10:00. The shift is made in fixed 24-hour
			// steps.
			futureDate.setTime( futureDate.getTime() + Time.DAY * getLengthInDays( futureDate.getTime(), otherDate
					.getTime() ) );
		}
		return futureDate;
	}

	/**
	 * Returns a date with the current date and the given time of day complements.
	 * If current date is November 8, 2005, and timeOfDay is "15:35", 
	 * getTodayAtTimeOfDay(timeOfDay) would return November 8, 2005 @ 3:35PM.
	 */
	public static Date getTodayAtTimeOfDay( String timeOfDay ) throws ParseException {
		// timeOfDay becomes part of the pattern. Digits and ':' are copied literally, so "15:35"
		// formats as e.g. "2005-11-08 15:35", which is parsed back with FORMAT_ISO_8601_DATETIME.
		// A letter in timeOfDay would be read as a pattern letter. Today's date comes from
		// getNow().
		return parseDateFromString( FORMAT_ISO_8601_DATETIME, getCurrentTimeString( FORMAT_ISO_8601_DATE
				+ " " + timeOfDay.trim() ) );
	}

	/**
	 * Returns a date with date and the given time of day complements.
	 * If date is November 8, 2005, and timeOfDay is "15:35", 
	 * getDateAtTimeOfDay(timeOfDay, date) would return November 8, 2005 @ 3:35PM.
	 */
	public static Date getDateAtTimeOfDay( String timeOfDay, Date date ) throws ParseException {
		// Uses the same pattern approach as getTodayAtTimeOfDay, with the day taken from date in
		// the default zone.
		return parseDateFromString( FORMAT_ISO_8601_DATETIME, getTimeString( date, FORMAT_ISO_8601_DATE
				+ " " + timeOfDay.trim() ) );
	}

	/**
	 * Returns 'now' as a date object.  Use this in place of new Date(), as this method is compatible with 
	 * setting specific 'now' dates during testing.
	 */
	public static Date getNow() {
		return new Date( getNowInMillis() );
	}

	/**
	 * Returns 'now' in milliseconds.  Use this in place of System.currentTimeMillis(), as this method is compatible 
	 * with setting specific 'now' dates during testing.
	 */
	public static long getNowInMillis() {
		long now = System.currentTimeMillis();
		// The override applies only outside production. A value equal to the key itself is the
		// marker that setNow(null) writes and means no override.
		if ( !SystemProperties.isPrdEnv() ) {
			String nowValue = SystemProperties.getOptional( "c42.system.now" );

			if ( LangUtils.hasValue( nowValue ) && !"c42.system.now".equals( nowValue ) ) {
				try {
					// Creates a fresh instance per call rather than using the pool. A value that
					// fails to parse is logged, and the system clock is used instead.
					now = ( new SimpleDateFormat( FORMAT_ISO_8601_LONG ) ).parse( nowValue )
							.getTime();
				} catch ( ParseException e ) {
					log.warning( "Invalid date/time format for NOW; format=" + FORMAT_ISO_8601_LONG
							+ ", now=" + nowValue );
				}
			}
		}
		return now;
	}

	/**
	 * Sets 'now' to be the given time.  This method does not work in a production environment.
	 * @param now timestamp to set as 'now' 
	 */
	public static void setNow( Date now ) {
		if ( !SystemProperties.isPrdEnv() ) {
			if ( now != null ) {
				// Written with FORMAT_ISO_8601_LONG so that getNowInMillis parses it back with the
				// same pattern, keeping millisecond precision in the default zone.
				System.setProperty(
						"c42.system.now",
						( new java.text.SimpleDateFormat( FORMAT_ISO_8601_LONG ) )
								.format( now ) );
				log.info( "CURRENT TIME changed to " + now.toString() );
			} else {
				// The key used as its own value stands for "no override"; getNowInMillis treats it
				// like an unset property.
				System.setProperty( "c42.system.now", "c42.system.now" );
				log.info( "CURRENT TIME changed to NOW" );
			}
		}
	}

	/**
	 * Clears a set 'now'.  Does not work in production.
	 */
	public static void resetNow() {
		setNow( null );
	}

	/**
	 * Returns todays date without time complements.  For example, of the actual system date and time is Sept 3, 2004 15:15:00.000, this method will return Sept 3, 2004 0:00:00.000.
	 */
	public static Date getToday() {
		// Uses the system clock, not getNow().
		return getDatePart( new Date() );
	}

	/**
	 * Returns the year as an int.  For example, of the current year was 2005, this method will return 2005.
	 */
	public static int getCurrentYear() {
		return getYear( getToday() );
	}

	/**
	 * Returns the time one millisecond before the start of today.
	 */
	public static Date getTodayExclusive() {
		// Example: on 2005-11-08 this returns 2005-11-07 23:59:59.999.
		return getDatePart( new Date(), true, false, null );
	}

	/**
	 * Method that allows inclusive quering with timestamps that just specify the date.
	 * It handles this by returning that same date minus one day.
	 */
	public static Timestamp getInclusiveStartDate( Timestamp startDate ) {
		Calendar tmpCal = Calendar.getInstance();
		tmpCal.setTime( startDate );
		// Adds a calendar day in the default zone, so the time of day is kept across
		// daylight-saving changes.
		tmpCal.add( Calendar.DAY_OF_MONTH, -1 );
		return new Timestamp( tmpCal.getTime().getTime() );
	}

	/**
	 * Method that allows inclusive quering with timestamps that just specify the date.
	 * It handles this by returning that same date plus one day.
	 */
	public static Timestamp getInclusiveEndDate( Timestamp endDate ) {
		Calendar tmpCal = Calendar.getInstance();
		tmpCal.setTime( endDate );
		tmpCal.add( Calendar.DAY_OF_MONTH, 1 );
		return new Timestamp( tmpCal.getTime().getTime() );
	}

	/**
	 * Returns a new Date representing the date value of the given date with zeros
	 * for the time values.
	 * For example, 1/1/03 1:00PM would return 1/1/03 12:00:00:000 AM.
	 */
	public static Date getDatePart( Date date ) {
		return getDatePart( date, true, true, null );
	}

	/**
	 * Returns a new Date representing the date value of the given date with zeros
	 * for the time values based on the specified timeZone.
	 * For example, 1/1/03 1:00PM would return 1/1/03 12:00:00:000 AM.
	 */
	public static Date getDatePart( Date date, TimeZone timeZone ) {
		return getDatePart( date, true, true, timeZone );
	}

	/**
	 * Returns a new Date representing the start of the day of the given date.
	 * For example, 1/1/03 1:00 PM would return 1/1/03 12:00:00:000 AM if inclusive is true,
	 * 12/31/02 11:59:59:999 PM if inclusive is false.
	 */
	public static Date getStartOfDayDatePart( Date date, boolean inclusive ) {
		return getDatePart( date, true, inclusive, null );
	}

	/**
	 * Returns a new Date representing the start of the day of the given date based on the specified timeZone.
	 * For example, 1/1/03 1:00 PM would return 1/1/03 12:00:00:000 AM if inclusive is true,
	 * 12/31/02 11:59:59:999 PM if inclusive is false.
	 */
	public static Date getStartOfDayDatePart( Date date, boolean inclusive, TimeZone timeZone ) {
		return getDatePart( date, true, inclusive, timeZone );
	}

	/**
	 * Returns a new Date representing the end of the day of the given date.
	 * If inclusive, the result is one millisecond before the start of the next day;
	 * otherwise it is the start of the next day.
	 */
	public static Date getEndOfDayDatePart( Date date, boolean inclusive ) {
		return getDatePart( date, false, inclusive, null );
	}

	/**
	 * Returns a new Date representing the end of the day of the given date based on the specified timeZone.
	 * If inclusive, the result is one millisecond before the start of the next day;
	 * otherwise it is the start of the next day.
	 */
	public static Date getEndOfDayDatePart( Date date, boolean inclusive, TimeZone timeZone ) {
		return getDatePart( date, false, inclusive, timeZone );
	}

	/**
	 * Returns the length of the period in days between the two dates.
	 * 
	 * @return length of the period between the two dates, in days (24 hour periods). The length is inclusive of the days in 
	 * the period. For example, if you pass in Date1=the 1st of the month and Date2=the 3rd of the month, this method 
	 * would return 3.
	 */
	public static int getLengthInDays( long start, long end ) {
		// Days are counted in the default zone and only day-of-year values are compared, so end is
		// taken to be less than a year after start. When end's day-of-year is smaller, end is read
		// as falling in the following year.
		GregorianCalendar gCal = new GregorianCalendar();

		gCal.setTimeInMillis( end );
		int endDay = gCal.get( Calendar.DAY_OF_YEAR );

		gCal.setTimeInMillis( start );
		int startDay = gCal.get( Calendar.DAY_OF_YEAR );

		if ( endDay < startDay ) {
			// Wraps by the length of start's year, since gCal now holds start. Example: start Dec
			// 30, 2023 (day 364) and end Jan 2, 2024 (day 2) give 2 + 365 - 364 + 1 = 4.
			endDay += 365 + ( gCal.isLeapYear( gCal.get( Calendar.YEAR ) ) ? 1 : 0 );
		}

		return endDay - startDay + 1;
	}

	public static Date getFirstOfTheWeek( Date date ) {
		return getFirstOfTheWeek( date, false );
	}

	/**
	 * Returns the first day of the week given a date within the week.
	 * 
	 * @return date for the first day of the week in which the given date falls,
	 *         starting with Sunday/1st as per the US calendar/system.
	 */
	public static Date getFirstOfTheWeek( Date currentDisplayDate, boolean eliminateThePast ) {
		Calendar displayCalendar = Calendar.getInstance();
		displayCalendar.setTime( currentDisplayDate );

		// Calendar numbers Sunday 1 through Saturday 7, so this always lands on Sunday whatever
		// the locale. For example, Wednesday (4) moves back 3 days. The time of day is kept.
		int offset = 1 - displayCalendar.get( Calendar.DAY_OF_WEEK );
		displayCalendar.add( Calendar.DAY_OF_WEEK, offset );

		Calendar currentCal = Calendar.getInstance();
		if ( eliminateThePast ) {
			// Clamps to the current system time, including its time of day, not to getNow().
			if ( displayCalendar.getTime().compareTo( currentCal.getTime() ) < 0 ) {
				displayCalendar.setTime( currentCal.getTime() );
			}
		}

		return ( displayCalendar.getTime() );
	}

	public static Date getFirstOfTheMonth( Date date ) {
		return getFirstOfTheMonth( date, false );
	}

	/**
	 * Returns the first day of the month given a date within the month.
	 * 
	 * @return date for the first day of the month in which the given date falls
	 */
	public static Date getFirstOfTheMonth( Date currentDisplayDate, boolean eliminateThePast ) {
		Calendar displayCalendar = Calendar.getInstance();
		displayCalendar.setTime( currentDisplayDate );

		// The time of day is kept; only the day moves.
		int offset = 1 - displayCalendar.get( Calendar.DAY_OF_MONTH );
		displayCalendar.add( Calendar.DAY_OF_MONTH, offset );

		Calendar currentCal = Calendar.getInstance();
		if ( eliminateThePast ) {
			if ( displayCalendar.getTime().compareTo( currentCal.getTime() ) < 0 ) {
				displayCalendar.setTime( currentCal.getTime() );
			}
		}

		return ( displayCalendar.getTime() );
	}

	public static Date getFirstOfTheYear( Date date ) {
		return getFirstOfTheYear( date, false );
	}

	/**
	 * Returns the first day of the year given a date within the year.
	 * 
	 * @return date for the first day of the year in which the given date falls
	 */
	public static Date getFirstOfTheYear( Date currentDisplayDate, boolean eliminateThePast ) {
		Calendar displayCalendar = Calendar.getInstance();
		displayCalendar.setTime( currentDisplayDate );

		int offset = 1 - displayCalendar.get( Calendar.DAY_OF_YEAR );
		displayCalendar.add( Calendar.DAY_OF_YEAR, offset );

		Calendar currentCal = Calendar.getInstance();
		if ( eliminateThePast ) {
			if ( displayCalendar.getTime().compareTo( currentCal.getTime() ) < 0 ) {
				displayCalendar.setTime( currentCal.getTime() );
			}
		}

		return ( displayCalendar.getTime() );
	}

	/**
	 * Returns the last day of the month given a date within the month.
	 * 
	 * @return the last day of the month in which the given date falls
	 */
	public static Date getLastOfTheMonth( Date currentDisplayDate ) {
		Calendar displayCalendar = Calendar.getInstance();
		displayCalendar.setTime( currentDisplayDate );

		int dayOfMonth = displayCalendar.get( Calendar.DAY_OF_MONTH );
		// getActualMaximum respects leap years. For Feb 10, 2024 this adds 29 - 10 = 19 days,
		// giving Feb 29 at the same time of day.
		int daysInMonth = displayCalendar.getActualMaximum( Calendar.DAY_OF_MONTH );
		displayCalendar.add( Calendar.DAY_OF_MONTH, daysInMonth - dayOfMonth );
		return ( displayCalendar.getTime() );
	}

	private static Date getDatePart( Date date, boolean startOfDay, boolean inclusive,
		TimeZone timeZone ) {
		Calendar cal = timeZone != null ? Calendar.getInstance( timeZone ) : Calendar.getInstance();
		cal.setTime( date );
		// This constructor builds a calendar at midnight of those fields in the default zone.
		Calendar dateOnly = new GregorianCalendar( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ),
				cal.get( Calendar.DAY_OF_MONTH ) );
		if ( timeZone != null ) {
			// The zone is set before the first add or getTimeInMillis, which is when the fields
			// become an instant, so midnight is taken in timeZone.
			dateOnly.setTimeZone( timeZone );
		}
		if ( startOfDay ) {
			if ( !inclusive ) {
				// Example: 1/1/03 00:00:00.000 minus 1 ms gives 12/31/02 23:59:59.999.
				dateOnly.add( Calendar.MILLISECOND, -1 );
			}
		} else {
			if ( inclusive ) {
				// Adding a calendar day rather than DAY keeps this correct on 23- and 25-hour
				// days.
				dateOnly.add( Calendar.DATE, 1 );
				dateOnly.add( Calendar.MILLISECOND, -1 );
			} else {
				dateOnly.add( Calendar.DATE, 1 );
			}
		}
		// A Timestamp argument gives a Timestamp result; nanos beyond the millisecond are not
		// carried over.
		return date instanceof Timestamp ? new Timestamp( dateOnly.getTimeInMillis() ) : new Date(
				dateOnly.getTimeInMillis() );
	}

	/**
	 * Returns true if the two dates are on the same calendar day.
	 */
	public static boolean isSameDay( Date d1, Date d2 ) {
		// Compares midnights in the default zone. A null argument throws NullPointerException from
		// Calendar.setTime.
		return getDatePart( d1 ).equals( getDatePart( d2 ) );
	}

	public static boolean isLastDayOfMonth( Date d1 ) {
		Calendar cal = Calendar.getInstance();
		cal.setTime( d1 );
		return ( cal.getActualMaximum( Calendar.DAY_OF_MONTH ) == cal.get( Calendar.DAY_OF_MONTH ) );
	}

	/**
	 * Returns the date with the specified "dayOfWeekValue" (using Calendar's
	 * "1 thru 7 = Sunday thru Saturday" day-of-week value) within the Sunday-to-Saturday week of the specified date,
	 * keeping the time of day of the specified date.
	 * @param date date from which to calculate the day of week; if this date is within the day of week in
	 * question, then that date is returned. This method does not roll a specific date/time to it's zero value.
	 * For example, if you pass in 3:28PM on January 7, 2005 as the date
	 * and "1" as the dayOfWeekValue, this method will return "January 2, 2005" at 3:28PM.
	 * @param dayOfWeekValue the day of week for which this method will return the date (using Calendar's
	 * "1 thru 7 = Sunday thru Saturday" day-of-week value).
	 */
	public static Date getDayOfWeekDate( Date date, int dayOfWeekValue ) {
		return getDayOfWeekDate( date, dayOfWeekValue, false );
	}

	/**
	 * Returns the date on or before the specified date with the specified "dayOfWeekValue" (using Calendar's
	 * "1 thru 7 = Sunday thru Saturday" day-of-week value), keeping the time of day of the specified date.
	 * @param date date from which to calculate the prev day of week.  This method does not roll a specific date/time
	 * to it's zero value. For example, if you pass in 
	 * 3:28PM on January 7, 2005 as the date and "2" as the dayOfWeekValue, this method will return 3:28PM on January 3, 2005.
	 * @param dayOfWeekValue the day of week for which this method will return the prev date (using Calendar's
	 * "1 thru 7 = Sunday thru Saturday" day-of-week value) on or before the specified date/time.
	 */
	public static Date getPreviousDayOfWeekDate( Date date, int dayOfWeekValue ) {
		return getDayOfWeekDate( date, dayOfWeekValue, true );
	}

	/**
	 * @param previous flag to indicate if this method should calculate a date for the given "dayOfWeekValue" 
	 * within the same week as the date given or on or before the date given.
	 */
	private static Date getDayOfWeekDate( Date date, int dayOfWeekValue, boolean previous ) {
		Calendar cal = Calendar.getInstance();
		cal.setTime( date );
		int dayOfWeek = cal.get( Calendar.DAY_OF_WEEK );
		// Example: Friday Jan 7, 2005 (6) with value 2 gives diff -4, which is Monday Jan 3. With
		// value 7 the diff is +1, giving Saturday Jan 8 in the same week; when previous is set it
		// becomes 1 - 7 = -6, giving Saturday Jan 1. Values outside 1 to 7 are not checked.
		int diff = -( dayOfWeek - dayOfWeekValue );
		cal.add( Calendar.DATE, previous && diff > 0 ? diff - 7 : diff );
		return cal.getTime();
	}

	/**
	 * Adds the specified (signed) amount of months to the given date.
	 * @param date the date, returns null if null
	 * @param amount the amount to add (may be negative)
	 * @return the new date
	 */
	public static Date addMonth( Date date, int amount ) {
		return add( date, Calendar.MONTH, amount );
	}

	/**
	 * Adds the specified (signed) amount of time to the given calendar field.
	 * @param date the date, returns null if null
	 * @param field the calendar field
	 * @param amount the amount to add (may be negative)
	 * @return the new date
	 */
	public static Date add( Date date, int field, int amount ) {
		if ( date == null ) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime( date );
		cal.add( field, amount );
		return cal.getTime();
	}

	/**
	 * Sets the given calendar field to the given value.
	 * @param date the date, returns null if null
	 * @param field the calendar field
	 */
	public static Date set( Date date, int field, int amount ) {
		if ( date == null ) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime( date );
		// Calendar is lenient by default, so an out-of-range value rolls over. For example,
		// setting DAY_OF_MONTH to 32 in January gives February 1.
		cal.set( field, amount );
		return cal.getTime();
	}

	/**
	 * Returns the year with four digits.
	 * @param date the date, returns -1 if null
	 */
	public static int getYear( Date date ) {
		return getCalendarField( date, Calendar.YEAR );
	}

	/**
	 * Returns the month, beginning at zero.
	 * @param date the date, returns -1 if null
	 */
	public static int getMonth( Date date ) {
		return getCalendarField( date, Calendar.MONTH );
	}

	/**
	 * Returns the day of month.
	 * @param date the date, returns -1 if null
	 */
	public static int getDayOfMonth( Date date ) {
		return getCalendarField( date, Calendar.DAY_OF_MONTH );
	}

	/**
	 * Returns the day of week with Sunday being first.
	 * @param date the date, returns -1 if null
	 */
	public static int getDayOfWeek( Date date ) {
		return getCalendarField( date, Calendar.DAY_OF_WEEK );
	}

	/**
	 * Returns the hour in 12-hour clock, 0-11.
	 * @param date the date, returns -1 if null
	 */
	public static int getHour( Date date ) {
		return getCalendarField( date, Calendar.HOUR );
	}

	/**
	 * Returns the hour in 24-hour clock, 0-23.
	 * @param date the date, returns -1 if null
	 */
	public static int getHourOfDay( Date date ) {
		return getCalendarField( date, Calendar.HOUR_OF_DAY );
	}

	/**
	 * Returns the minute of the hour.
	 * @param date the date, returns -1 if null
	 */
	public static int getMinute( Date date ) {
		return getCalendarField( date, Calendar.MINUTE );
	}

	/**
	 * Returns Calendar.AM or Calendar.PM based on the date.
	 * @param date the date, returns -1 if null
	 */
	public static int getAmPm( Date date ) {
		return getCalendarField( date, Calendar.AM_PM );
	}

	/**
	 * Returns the calendar field or -1 if date is null
	 * @param date the date
	 * @param field the calendar field
	 */
	public static int getCalendarField( Date date, int field ) {
		if ( date == null ) {
			return -1;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime( date );
		return cal.get( field );
	}

	public static String getDateRangeString( Date startDate, Date endDate, String dateFormat, String timeOnlyFormat ) {
		if ( startDate == null ) {
			return null;
		}

		String dateString = getTimeString( startDate, dateFormat );

		if ( endDate != null ) {
			// Both ends are compared and formatted in the default zone. On the same day only the
			// time is repeated, e.g. "2005-11-08 09:00 - 17:00".
			if ( getDatePart( startDate ).equals( getDatePart( endDate ) ) ) {
				dateString += " - " + getTimeString( endDate, timeOnlyFormat );
			} else {
				dateString += " - " + getTimeString( endDate, dateFormat );
			}
		}
		return dateString;
	}

	/**
	 * Given a date this method will return a string representation of the elapsed time until now.  For example a date one day before now would be represented as 1 day.
	 */
	public static String getElapsedTimeString( Date date ) {
		if ( date == null ) {
			return null;
		}
		// Uses getNowInMillis so that a test 'now' applies. A future date gives a negative value,
		// which reports as less than a minute.
		long elapsedTime = getNowInMillis() - date.getTime();
		return getElapsedTimeString( elapsedTime );
	}

	/**
	 * Given a number of milliseconds this method will return a string representation of that duration.  For example an hour would be represented as 1 hour.
	 */
	public static String getElapsedTimeString( long millis ) {
		return getElapsedTimeString( millis, false );
	}

	/**
	 * Given a number of milliseconds this method will return a string representation of that duration.  For example an hour would be represented as 1 hour.
	 */
	public static String getElapsedTimeString( long millis, boolean round ) {
		return getElapsedTimeString( millis, round, new Properties() );
	}

	/**
	 * Given a number of milliseconds this method will return a string representation of that duration.  For example an hour would be represented as 1 hour.
	 */
	public static String getElapsedTimeString( long millis, boolean round, Properties labels ) {

		String resultTerm = null;
		String resultNumber;
		double resultValue;

		// Prints at most one decimal, with grouping and no trailing zero. So 90 minutes in hours
		// prints "1.5", and an exact one prints "1", which the singular checks compare against.
		DecimalFormat df = new DecimalFormat( "###,##0.#" );

		// Negative durations also land here.
		if ( getElapsedTimeValue( millis, Time.MINUTE, round ) < 1 ) {

			resultTerm = labels.getProperty( DurationLabelProperty.LESS_THAN_ONE_MINUTE,
					"less than a minute" );
			return resultTerm;
		}

		// minutes
		if ( getElapsedTimeValue( millis, Time.MINUTE, round ) < 60 ) {

			// Minutes are printed as whole numbers with half-even rounding. An unrounded 59.6
			// minutes passes the < 60 test and prints "60 minutes".
			resultValue = getElapsedTimeValue( millis, Time.MINUTE, round );
			resultNumber = NumberFormat.getIntegerInstance().format( resultValue );

			// Singular or plural is chosen from the printed number, so 1.4 minutes prints "1
			// minute".
			if ( resultNumber.equals( "1" ) ) {
				resultTerm = labels.getProperty( DurationLabelProperty.MINUTE, "minute" );
			} else {
				resultTerm = labels.getProperty( DurationLabelProperty.MINUTES, "minutes" );
			}
		}

		//hours
		else if ( getElapsedTimeValue( millis, Time.HOUR, round ) < 24 ) {

			resultValue = getElapsedTimeValue( millis, Time.HOUR, round );
			resultNumber = df.format( resultValue );

			if ( resultNumber.equals( "1" ) ) {
				resultTerm = labels.getProperty( DurationLabelProperty.HOUR, "hour" );
			} else {
				resultTerm = labels.getProperty( DurationLabelProperty.HOURS, "hours" );
			}
		}

		//days
		else if ( getElapsedTimeValue( millis, Time.DAY, round ) < 90 ) {

			resultValue = getElapsedTimeValue( millis, Time.DAY, round );
			resultNumber = df.format( resultValue );

			if ( resultNumber.equals( "1" ) ) {
				resultTerm = labels.getProperty( DurationLabelProperty.DAY, "day" );
			} else {
				resultTerm = labels.getProperty( DurationLabelProperty.DAYS, "days" );
			}
		}

		//months
		else if ( getElapsedTimeValue( millis, Time.DAY, round ) < 360 ) {

			// Months are counted as 30 days and never rounded; 100 days gives 3.3 months. Since
			// durations under 90 days are caught above, this band runs from 3 to just under 12
			// months.
			resultValue = getElapsedTimeValue( millis, Time.DAY * 30, false );
			resultNumber = df.format( resultValue );

			if ( resultNumber.equals( "1" ) ) {
				resultTerm = labels.getProperty( DurationLabelProperty.MONTH, "month" );
			} else {
				resultTerm = labels.getProperty( DurationLabelProperty.MONTHS, "months" );
			}
		}

		//years
		else {

			// YEAR is 365 days and is never rounded, so 360 days gives 0.986, printed as "1 year".
			resultValue = getElapsedTimeValue( millis, Time.YEAR, false );
			resultNumber = df.format( resultValue );

			if ( resultNumber.equals( "1" ) ) {
				resultTerm = labels.getProperty( DurationLabelProperty.YEAR, "year" );
			} else {
				resultTerm = labels.getProperty( DurationLabelProperty.YEARS, "years" );
			}
		}

		resultTerm = resultNumber + " " + resultTerm;
		return resultTerm;
	}

	private static double getElapsedTimeValue( long elapsedTime, long timeTerm, boolean round ) {
		double resultValue = (double) elapsedTime / (double) timeTerm;

		// Values under one are left alone so that rounding cannot lift 0.6 minutes to 1 and skip
		// "less than a minute". With round on, 59.6 minutes rounds to 60 and falls through to "1
		// hour".
		if ( round && resultValue >= 1 ) {
			resultValue = Math.round( resultValue );
		}
		return resultValue;
	}

	public static String getLoggingElapsedTimeShortString( long millis ) {
		if ( millis < 1000 ) // less than 1 second
		{
			// Anything under a second, including zero and negative values, reports "1sec".
			return "1sec";
		} else if ( millis < 60000 ) //less than 1 minute
		{
			return ( millis / 1000 ) + "sec";
		} else if ( millis < 3600000 ) //less than 1 hour
		{
			long seconds = millis / 1000;
			// Example: 125,000 ms is 125 s, printed as "2min 5sec".
			return ( seconds / 60 ) + "min " + ( seconds % 60 ) + "sec";
		} else //1 hour and above
		{
			long minutes = millis / 60000;
			// Example: 5,400,000 ms is 90 min, printed as "1hr 30min". Hours are not capped at 24.
			return ( minutes / 60 ) + "hr " + ( minutes % 60 ) + "min";
		}

	}

	public static String getLoggingElapsedTimeLongString( long millis ) {

		if ( millis < 1000 ) // less than one second
		{
			return "" + millis + " ms";
		} else if ( millis < 10000 ) // less than ten seconds
		{
			DecimalFormat format = new DecimalFormat( "0.0" );
			// Uses float division; e.g. 2,340 ms prints "2.3 sec".
			double seconds = ( millis ) / 1000.0f;
			return format.format( seconds ) + " sec";
		} else if ( millis < 60000 ) // less than one minute
		{
			int seconds = (int) ( millis / 1000 );
			return "" + seconds + " sec";
		} else if ( millis < 3600000 ) // less than one hour
		{
			DecimalFormat format = new DecimalFormat( "0.0" );
			// Example: 150,000 ms prints "2.5 min".
			double minutes = ( millis ) / 60000.0f;
			return format.format( minutes ) + " min";
		} else // greater than one hour
		{
			long minutes = millis / 60000;
			return ( minutes / 60 ) + " hr " + ( minutes % 60 ) + " min";
		}
	}

	/**
	 * Returns a Date truncated to the given field, zeroing all other fields lower.
	 * Currently always truncates to the return date's minimum value.
	 * 
	 * @param date the date to truncate
	 * @param field the field to truncate to, one of:
	 * Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE or Calendar.SECOND
	 * @return a copy of the truncated date
	 */
	public static Date truncateTo( Date date, int field ) {
		Calendar cal = Calendar.getInstance();
		cal.setTime( date );
		boolean validField = false;
		// The cases fall through on purpose. Each one zeroes the next smaller field and continues
		// down to MILLISECOND, so the order must stay largest to smallest. For example, MONTH sets
		// day 1 and zeroes hour, minute, second and millis. DATE shares DAY_OF_MONTH's value and
		// is accepted too.
		switch ( field ) {
			case Calendar.YEAR: {
				cal.set( Calendar.MONTH, 0 );
			}
			case Calendar.MONTH: {
				cal.set( Calendar.DAY_OF_MONTH, 1 );
			}
			case Calendar.DAY_OF_MONTH: {
				cal.set( Calendar.HOUR_OF_DAY, 0 );
			}
			case Calendar.HOUR_OF_DAY: {
				cal.set( Calendar.MINUTE, 0 );
			}
			case Calendar.MINUTE: {
				cal.set( Calendar.SECOND, 0 );
			}
			case Calendar.SECOND: {
				cal.set( Calendar.MILLISECOND, 0 );
				// Every listed field reaches this line through fall-through; any other field
				// leaves the flag false.
				validField = true;
				break;
			}
		}
		if ( !validField ) {
			throw new IllegalArgumentException( "Time.truncateTo did not understand field argument: "
					+ field );
		}
		return cal.getTime();
	}

	private static SimpleDateFormat getSdfInstance() {
		synchronized ( self.sdfPool ) {
			// An empty pool hands out a new instance, which returnSdf keeps afterwards if there is
			// room.
			if ( self.sdfPool.isEmpty() ) {
				return new SimpleDateFormat();
			} else {
				return (SimpleDateFormat) self.sdfPool.pop();
			}
		}
	}

	private static void returnSdf( SimpleDateFormat sdf ) {
		synchronized ( self.sdfPool ) {
			// Surplus instances are dropped, such as those created while the pool was empty or
			// held across a shrink by setMaxPoolSize.
			if ( self.sdfPool.size() < self.maxPoolSize ) {
				self.sdfPool.push( sdf );
			}
		}
	}

	/**
	 * These are the keys looked up in the labels passed to getElapsedTimeString. A missing key
	 * falls back to the English default given at each call site.
	 */
	public interface DurationLabelProperty {
		String LESS_THAN_ONE_MINUTE = "<1min";
		String MINUTE = "min";
		String HOUR = "hr";
		String DAY = "day";
		String MONTH = "mon";
		String YEAR = "yr";
		String MINUTES = "mins";
		String HOURS = "hrs";
		String DAYS = "days";
		String MONTHS = "mons";
		String YEARS = "yrs";
	}
}
