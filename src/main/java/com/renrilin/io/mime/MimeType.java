/*
 * Maps a file name's extension to a MIME type through a case-insensitive lookup in a fixed static
 * table of image and plain-text suffixes.
 */
package com.renrilin.io.mime;

import java.io.File;
import java.util.HashMap;

public class MimeType implements Types {
    static HashMap cache = new HashMap();
    static {
        cache.put("jpeg", IMAGE_JPEG);
        cache.put("jpg", IMAGE_JPEG);
        cache.put("jpe", IMAGE_JPEG);
        cache.put("gif", IMAGE_GIF);
        cache.put("png", IMAGE_PNG);
        cache.put("txt", TEXT_PLAIN);
        cache.put("text", TEXT_PLAIN);
    }

    public static String getType(File file) {
        String name = file.getName();
        int pos = name.lastIndexOf('.');
        // For "photo.JPG" the suffix "JPG" is lowercased to "jpg" and gives image/jpeg. A name
        // ending in "." fails this test and returns null, as does any suffix not in the table.
        if (pos < name.length() - 1) {
        	String suffix = name.substring(pos + 1);
            return (String) cache.get(suffix.toLowerCase());
        }
        return null;
    }

}
