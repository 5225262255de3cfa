package com.renrilin.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Helper and encoder class for Base64 encoding.
 */
public class Base64 implements Pool.Poolable {

	/**
	 * The regex pattern matching characters that are not valid base-64 characters.
	 */
	private static final Pattern SCRUB_INVALID_BASE_64_CHARACTERS = Pattern.compile("[^a-z^A-Z^0-9^\\+^\\=^/]");

	/**
	 * Checks the character set only, not padding placement or length, so "a=b" passes.
	 */
	private static final Pattern VALID_BASE64 = Pattern.compile("[a-zA-Z0-9+=/]+");

	private static final Pattern NEWLINE_PATTERN = Pattern.compile("[\n\r]+");

	private final java.util.Base64.Encoder encoder = java.util.Base64.getMimeEncoder(76, new byte[] { '\n' });
	private final java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();


	/**
	 * Base64 encode the given bytes.
	 * 
	 * @param bytes
	 * @return encoded bytes
	 */
	public String encode(byte[] bytes) {
		// encodeBuffer splits the output into lines with line terminators; use
		// encodeWithoutNewlines for a single-line string.
		String encoded = encoder.encodeToString(bytes);
		return encoded.length() > 0 ? encoded + "\n" : encoded;
	}


	/**
	 * Base64 encode the given bytes as one line, with no whitespace at all.
	 */
	public static String encodeWithoutWhitespace(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public String encodeWithoutNewlines(byte[] bytes) {
		String result = this.encode(bytes);
		if (result != null) {
			result = NEWLINE_PATTERN.matcher(result).replaceAll("");
		}
		return result;
	}

	/**
	 * Base64 decode the given character string.
	 * 
	 * @param str
	 * @return decoded bytes
	 */
	public byte[] decode(String str) {
		try {
			return this.decoder.decode(str);
		}
		catch (IllegalArgumentException ioe) {
			// The checked IOException is rethrown unchecked, so callers see a RuntimeException.
			throw new RuntimeException("Exception base64 decoding!", ioe);
		}
	}

	public Object getCopy() {
		// Each copy gets its own encoder and decoder instead of sharing this instance's.
		return new Base64();
	}

	/**
	 * Replace all invalid base 64 characters and return the result.
	 * 
	 * @param src
	 * @return the scrubbed string
	 */
	public static String scrubString(String src) {
		if (src == null) {
			return null;
		}

		String result = SCRUB_INVALID_BASE_64_CHARACTERS.matcher(src).replaceAll("");

		return result;
	}

	/**
	 * Tests if str is a valid Base64 string.
	 * 
	 * @param str
	 * @return true if valid
	 */
	public static boolean isValid(String str) {
		if (!LangUtils.hasValue(str)) {
			return false;
		}

		boolean matches = VALID_BASE64.matcher(str).matches();
		return matches;
	}

	/**
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		long guid = UniqueId.generateId();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		// write(int) keeps only the low eight bits, so just one byte of the id is encoded.
		dos.write((int)guid);
		dos.flush();

		String result = new Base64().encode(bos.toByteArray());

		System.out.println(result);
	}
}
