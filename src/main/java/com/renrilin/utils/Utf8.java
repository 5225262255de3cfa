/*
 * Converts strings to and from UTF-8 bytes, rethrowing the checked encoding exception as a
 * RuntimeException; a null string gives the bytes of an empty string.
 */
package com.renrilin.utils;

import java.io.UnsupportedEncodingException;

public class Utf8 {
	public static final String UTF8 = "UTF-8";

	public static byte[] getBytes( String str ) {
		if ( str == null ) {
			return "".getBytes();
		}
		try {
			return str.getBytes( UTF8 );
		} catch ( UnsupportedEncodingException e ) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new RuntimeException( "UTF8 Exception!", e );
		}
	}

	public static String newString( byte[] bytes ) {
		try {
			return new String( bytes, UTF8 );
		} catch ( UnsupportedEncodingException e ) {
			throw new RuntimeException( "UTF8 Exception!", e );
		}
	}
}
