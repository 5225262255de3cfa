/*
 * Round-trips non-ASCII text through Utf8 and checks that null gives no bytes.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class Utf8Test {
	@Test
	void roundTripsNonAsciiTextAndTreatsNullAsEmpty() {
		String text = "Grüße, 日本";
		byte[] bytes = Utf8.getBytes( text );
		// 5 ASCII bytes, 2 each for ü and ß, 3 each for 日 and 本.
		assertEquals( 15, bytes.length );
		assertEquals( text, Utf8.newString( bytes ) );
		assertArrayEquals( new byte[0], Utf8.getBytes( null ) );
	}
}
