package com.renrilin.utils;

import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;

/**
 * Wrapper for byte array.
 * 
 * 
 * 
 */
public class ByteArray implements Serializable, Comparable<ByteArray> {
	static final long serialVersionUID = -342098482349047984L;

	public static final ByteArray EMPTY = new ByteArray(new byte[0]);

	private final byte[] array;

	public ByteArray(byte[] array) {
		// The array is kept, not copied; later changes through the caller's reference change
		// equals and hashCode.
		this.array = array;
	}

	public ByteArray(String s) {
		byte[] tmp = null;
		try {
			// Every Java platform must support UTF-8, so the catch does not run; a null s throws
			// NullPointerException.
			tmp = s.getBytes("UTF-8");// check encoding...
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		this.array = tmp;
	}

	public ByteArray(ByteArray[] otherArrays) {
		int total = 0;
		for (ByteArray element : otherArrays) {
			total += element.array.length;
		}
		array = new byte[total];

		int destPos = 0;
		for (ByteArray element : otherArrays) {
			byte[] other = element.array;
			System.arraycopy(other, 0, array, destPos, other.length);
			destPos += other.length;
		}
	}

	public ByteArray(ByteArray b1, ByteArray b2) {
		int b1l = b1.array.length;
		int b2l = b2.array.length;
		array = new byte[b1l + b2l];
		System.arraycopy(b1.array, 0, array, 0, b1l);
		System.arraycopy(b2.array, 0, array, b1l, b2l);
	}

	public byte[] array() {
		// Returns the backing array itself, so writes to it change this ByteArray.
		return this.array;
	}

	public int length() {
		return this.array.length;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		int h = 1;
		// Runs from the last byte to the first, so the value differs from Arrays.hashCode. {1, 2}
		// gives 31*(31+2)+1 = 1024, while Arrays.hashCode gives 994.
		for (int i = this.array.length - 1; i >= 0; i--) {
			h = 31 * h + this.array[i];
		}
		return h;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof ByteArray && equals((ByteArray)obj);
	}

	public boolean equals(ByteArray ba) {
		return ByteArray.equals(this.array, ba.array);
	}

	public boolean equals(byte[] bytes) {
		return ByteArray.equals(this.array, bytes);
	}

	/**
	 * 
	 * @see ByteArray#compare(byte[], byte[])
	 */
	public int compareTo(ByteArray other) {
		return compare(this.array, other.array);
	}

	/**
	 * 
	 * @see ByteArray#startsWith(byte[], byte[])
	 */
	public boolean startsWith(ByteArray other) {
		return startsWith(this.array, other.array);
	}

	public byte[] subArray(int pos, int len) {
		// Only len is checked; a range running past the end from pos fails in System.arraycopy
		// with IndexOutOfBoundsException.
		if (array.length < len) {
			throw new BufferUnderflowException();
		}
		byte[] newArray = new byte[len];
		System.arraycopy(array, pos, newArray, 0, len);
		return newArray;
	}

	/**
	 * @return an MD5Value for this ByteArray.
	 */
	public MD5Value getChecksum() {
		byte[] bytes = MD5.generateChecksum(this.array());
		MD5Value md5 = MD5Value.newMD5Value(bytes);
		return md5;
	}

	/**
	 * @return this array as a hex string
	 */
	public String asHex() {
		return ByteArray.asHex(this.array);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return asHex();
	}

	public static final ByteArray wrap(byte[] array) {
		return new ByteArray(array);
	}

	/**
	 * 
	 * @param array
	 * @return null if array is null; otherwise, hex string
	 * @see #asHex(byte[])
	 */
	public static final String toString(byte[] array) {
		return asHex(array);
	}

	/**
	 * 
	 * @param array
	 * @return printed byte array
	 */
	public static final String print(byte[] array) {
		StringBuffer buf = new StringBuffer("[");
		for (int i = 0; i < array.length; i++) {
			buf.append(array[i]);
			if (i < array.length - 1)
				buf.append(", ");
		}
		buf.append("]");
		return buf.toString();
	}

	/**
	 * 
	 * @param ba
	 * @return byte array or null if param ba is null
	 */
	public static final byte[] toBytes(ByteArray ba) {
		return ba != null ? ba.array() : null;
	}

	/**
	 * 
	 * @param a
	 * @param b
	 * @return true if both arrays are the same length and every element of array A == array B
	 */
	public static boolean equals(byte[] a, byte[] b) {
		// Null on either side gives false, even when both are null.
		boolean same = (a != null && b != null && a.length == b.length);
		if (same) {
			for (int i = 0; i < a.length; i++) {
				if (a[i] != b[i])
					return false;
			}
		}
		return same;
	}


	/**
	 * Check the first length bytes of a and b for equality.
	 * 
	 * @param a
	 * @param b
	 * @param length
	 * @return true if both arrays have at least length bytes and those bytes are equal
	 */
	public static boolean equalsToLength(byte[] a, byte[] b, int length) {
		boolean same = (a != null && b != null && a.length >= length && b.length >= length);
		if (same) {
			for (int i = 0; i < length; i++) {
				if (a[i] != b[i])
					return false;
			}
		}
		return same;
	}


	/**
	 * Compare arrays a with b.
	 * 
	 * @param a
	 * @param b
	 * @return length difference or position difference
	 */
	public static int compare(byte[] a, byte[] b) {
		// Length decides first, so any shorter array sorts before a longer one. Bytes compare
		// signed, so {(byte)0x80} sorts before {0x01} (-128 - 1 = -129).
		int val = a.length - b.length;
		if (val == 0) {
			for (int i = 0; i < a.length; i++) {
				if ((val = a[i] - b[i]) != 0)
					break;
			}
		}
		return val;
	}

	/**
	 * Does byte array a begin with byte array b. b may be a shorter length.
	 */
	public static boolean startsWith(byte[] a, byte[] b) {
		if (a.length >= b.length) {
			for (int i = 0; i < b.length; i++) {
				if (a[i] != b[i]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}


	/**
	 * 
	 * @param array
	 * @return hex string
	 */
	public static String asHex(byte[] array) {
		if (array == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer(array.length * 2);
		for (int i = 0; i < array.length; i++) {
			// Pads values below 0x10, e.g. 10 becomes "0a", so every byte takes exactly two
			// characters.
			if ( (array[i] & 0xFF) < 0x10 )
				buf.append("0");
			// Masking with 0xFF prints negative bytes as two hex digits, e.g. -1 as "ff"; output
			// is lowercase.
			buf.append(Long.toString(array[i] & 0xFF, 16));
		}
		return buf.toString();
	}

	/**
	 * Parse the given hex string into a byte array. These are 2 hex digits to 1 byte.
	 * 
	 * @param hex
	 * @return the parsed bytes
	 */
	public static byte[] fromHex(String hex) {
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("Hex string must be divisible by 2! - hex=" + hex);
		int numBytes = hex.length() / 2;
		byte[] bytes = new byte[numBytes];
		for (int i = 0; i < numBytes; i++) {
			int start = 2 * i;
			String h = hex.substring(start, start + 2);
			// A pair that is not two hex digits throws NumberFormatException.
			long l = Long.parseLong(h, 16);
			bytes[i] = (byte)(l & 0xFF);
		}
		return bytes;
	}

	/**
	 * Move a subarray within an array to the beginning of the array and leave 'len' bytes
	 * 
	 * @param buf
	 * @param offset
	 * @param len
	 */
	public static void compact(byte[] buf, int offset, int len) {
		// arraycopy handles the overlap; bytes from len onward are left unchanged.
		System.arraycopy(buf, offset, buf, 0, len);
	}
}
