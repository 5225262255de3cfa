// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.com.types;

import com.jniwrapper.Parameter;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;

/** A 16-byte GUID, written as {XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}. */
public class GUID extends Structure {

    public static final GUID GUID_NULL = new GUID();

    private final UInt32 data1 = new UInt32();
    private final UInt16 data2 = new UInt16();
    private final UInt16 data3 = new UInt16();
    private final PrimitiveArray data4 = new PrimitiveArray(new byte[8]);

    public GUID() {
        init(new Parameter[] { data1, data2, data3, data4 });
    }

    public GUID(String value) {
        this();
        String hex = value.trim();
        if (hex.startsWith("{") && hex.endsWith("}")) {
            hex = hex.substring(1, hex.length() - 1);
        }
        String[] parts = hex.split("-");
        if (parts.length != 5 || parts[0].length() != 8 || parts[1].length() != 4 || parts[2].length() != 4
                || parts[3].length() != 4 || parts[4].length() != 12) {
            throw new IllegalArgumentException("Not a GUID: " + value);
        }
        data1.setValue(Long.parseLong(parts[0], 16));
        data2.setValue(Integer.parseInt(parts[1], 16));
        data3.setValue(Integer.parseInt(parts[2], 16));
        String rest = parts[3] + parts[4];
        byte[] bytes = data4.getBytes();
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) Integer.parseInt(rest.substring(i * 2, i * 2 + 2), 16);
        }
    }

    public static GUID string2GUID(String value) {
        return new GUID(value);
    }

    public boolean equals(Object o) {
        return o instanceof GUID && toString().equals(o.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        byte[] b = data4.getBytes();
        StringBuilder sb = new StringBuilder("{");
        sb.append(String.format("%08X-%04X-%04X-", data1.getValue(), data2.getValue(), data3.getValue()));
        for (int i = 0; i < 8; i++) {
            if (i == 2) {
                sb.append('-');
            }
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.append('}').toString();
    }
}
