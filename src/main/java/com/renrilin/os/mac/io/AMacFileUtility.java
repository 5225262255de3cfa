/*
 * Bridges Java to the Carbon framework through JNIWrapper. It converts between Java Dates,
 * CoreFoundation absolute time (seconds counted from 2001-01-01 UTC) and the UTCDateTime struct,
 * and maps Files to FSRef handles and back. Date conversions always pass through absolute time,
 * measured against the absDate reference built in the constructor. The nested Structure subclasses
 * mirror native struct layouts, and their init field lists fix the byte order.
 */
package com.renrilin.os.mac.io;

import com.renrilin.os.mac.util.MacStringUtility;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Time;
import com.jniwrapper.AnsiString;
import com.jniwrapper.DoubleFloat;
import com.jniwrapper.Function;
import com.jniwrapper.Int32;
import com.jniwrapper.Library;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;
import com.jniwrapper.UInt64;
import com.jniwrapper.UInt8;
import com.jniwrapper.UnicodeChar;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.logging.Logger;

public abstract class AMacFileUtility {

	private final static Logger log = Logger.getLogger(AMacFileUtility.class.getName());

	protected Library library = new Library("/System/Library/Frameworks/Carbon.framework/Carbon"); //$NON-NLS-1$

	private Date absDate;

	protected AMacFileUtility() {
		try {
			// If parsing throws, the trace is printed and absDate stays null, which every Date
			// conversion below reads.
			absDate = Time.parseDateFromString("yyyy-MM-dd Z", "2001-01-01 -0000");
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	

	public double getAbsoluteTimeFromUTCDateTime(UTCDateTime utcDateTime) {
		Function f = library.getFunction("UCConvertUTCDateTimeToCFAbsoluteTime");
		Int32 osStatus = new Int32();
		DoubleFloat absTime = new DoubleFloat();
		// The native call writes the result into absTime through the pointer. osStatus is filled
		// but not inspected, so the returned value does not reflect failure.
		f.invoke(osStatus, new Parameter[]{new Pointer(utcDateTime), new Pointer(absTime)});
		return absTime.getValue();
	}

	public UTCDateTime getUTCDateTimeFromAbsoluteTime(double absTime) {
		Function f = library.getFunction("UCConvertCFAbsoluteTimeToUTCDateTime");
		Int32 osStatus = new Int32();
		UTCDateTime utcDateTime = new UTCDateTime();
		// The double is passed by value and the struct by pointer, so utcDateTime is filled in
		// place.
		f.invoke(osStatus, new Parameter[]{new DoubleFloat(absTime), new Pointer(utcDateTime)});
		log.finer("osStatus=" + osStatus);
		return utcDateTime;
	}

	public Date getDateFromAbsoluteTime(double absoluteTime){
		// Seconds become milliseconds and the fraction is truncated, e.g. 1.5 becomes 1500 ms and
		// 0.0004 becomes 0 ms.
		long ms = (long)(absoluteTime * 1000);
		return new Date(absDate.getTime()+ms);
	}
	
	public Date getDateFromUTCDateTime(UTCDateTime utcDateTime){
		double absTime = getAbsoluteTimeFromUTCDateTime(utcDateTime);
		return getDateFromAbsoluteTime(absTime);
	}

	public double getAbsoluteTimeFromDate(Date date){
		// Millisecond distance from the 2001 reference date, negative for earlier dates.
		long ms = date.getTime()-absDate.getTime();
		return MathUtils.getRatio(ms, 1000.0);
	}
	
	public UTCDateTime getUTCDateTimeFromDate(Date date){
		double absTime = getAbsoluteTimeFromDate(date);
		return getUTCDateTimeFromAbsoluteTime(absTime);
	}
	
	public FSRef getFSRef(File file) {
		Function fsPathMakeRef = library.getFunction("FSPathMakeRef");
		Int32 osStatus = new Int32();
		FSRef fsRef = new FSRef();
		// The trailing null pointer is the optional is-directory out-parameter of FSPathMakeRef,
		// which is not requested here.
		fsPathMakeRef.invoke(osStatus, new Parameter[]{new AnsiString(file.getAbsolutePath()), new Pointer(fsRef), new Pointer(null, true)});
		log.finer("osStatus=" + osStatus);
		// Any nonzero status, such as a path that does not exist, yields null instead of a partly
		// filled FSRef.
		if (osStatus.getValue() != 0)
			return null;
		return fsRef;
	}

	public String getPathFromFSRef(FSRef fsRef) {
		if (fsRef == null)
			return null;
		Function fsPathMakeRef = library.getFunction("FSRefMakePath");
		Int32 osStatus = new Int32();
		// The same length is passed to FSRefMakePath as the buffer capacity, so the native path is
		// limited to these 1024 bytes.
		int len = 1024;
		AnsiString pathBuffer = new AnsiString(len);
		fsPathMakeRef.invoke(osStatus, new Parameter[]{new Pointer(fsRef), pathBuffer, new UInt32(len)});
		log.finer("osStatus=" + osStatus);
		String path = pathBuffer.getValue();
		return path;
	}

	/**
	 * Mac OS X only struct msg
	 */
	public static class FSRef extends Structure {

		/**
		 * An opaque 80-byte block that only Carbon interprets; Java code never reads its contents.
		 */
		private final PrimitiveArray hidden = new PrimitiveArray(new UInt8(), 80);

		public FSRef() {
			super.init(new Parameter[]{hidden});
		}
	}

	/**
	 * Mac OS X only struct msg
	 */
	public class UTCDateTime extends Structure {

		/**
		 * The whole 8-byte struct is held as one unsigned 64-bit value.
		 */
		private final UInt64 dateTime = new UInt64();

		public UTCDateTime() {
			super.init(new Parameter[]{dateTime});
		}

		public long get64BitValue() {
			return dateTime.getValue();
		}

		public void set64BitValue(long value) {
			dateTime.setValue(value);
		}

		public String toString() {
			return "" + dateTime;
		}
	}

	/**
	 * A unicode string see HFS.h
	 */
	public static class HFSUniStr255 extends Structure {

		private final UInt16 length = new UInt16();

		/** unicode characters as an array of 255 chars */
		private final PrimitiveArray unicode = new PrimitiveArray(UnicodeChar.class, 255);

		public HFSUniStr255() {
			// The init order, the length first and then the 255 UTF-16 units, must match the
			// native layout.
			super.init(new Parameter[]{length, unicode});
		}

		/**
		 * Reconstruct the unicode string
		 */
		public String getUnicodeString() {
			byte[] bytes = unicode.getBytes();
			// The length counts characters rather than bytes, so only the first charLen characters
			// of the buffer form the string.
			int charLen = (int) length.getValue();
			return MacStringUtility.getUnicodeString(bytes, charLen);
		}

		/**
		 * @return The length of the unicode character array that is valid.
		 */
		public UInt16 length() {
			return length;
		}

		public String toString() {
			return getUnicodeString();
		}
	}
}
