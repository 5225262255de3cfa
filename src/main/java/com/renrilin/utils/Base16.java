/*
 * Encodes bytes to text and back using a caller-supplied table of 16 digits. Each byte maps to two
 * table entries: its high nibble first, then its low nibble. Decoding looks each character up in
 * the same table, so encode and decode round-trip only with the same table.
 */
package com.renrilin.utils;

/**
 * Writes bytes as text of two digits each, high half first, with a digit table of 16 strings of
 * one character each; reads such text back.
 */
public class Base16 implements Pool.Poolable {

    private final String[] table;

    public Base16(String[] table) {
        if (table == null || table.length != 16) {
            throw new IllegalArgumentException("Base16 needs a table of 16 digits");
        }
        // The copy keeps later changes to the caller's array out of this encoder, and it lets
        // getCopy give an independent instance.
        this.table = table.clone();
    }

    public Object getCopy() {
        return new Base16(table);
    }

    public String encode(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking after the shift undoes sign extension. E.g. byte -1 (0xFF) shifts to -1, and
            // & 0x0F turns it into 15.
            sb.append(table[(b >> 4) & 0x0F]).append(table[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * @throws IllegalArgumentException for text of odd length or with a character not in the
     *             table.
     */
    public byte[] decode(String text) {
        if (text.length() % 2 != 0) {
            throw new IllegalArgumentException("Base16 text of odd length");
        }
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((digit(text.charAt(2 * i)) << 4) | digit(text.charAt(2 * i + 1)));
        }
        return data;
    }

    private int digit(char c) {
        String s = String.valueOf(c);
        // A linear search in which the first matching entry wins.
        for (int i = 0; i < table.length; i++) {
            if (table[i].equals(s)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Not a Base16 digit: " + c);
    }
}
