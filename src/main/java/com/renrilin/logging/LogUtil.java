/*
 * Loads logging settings from a named properties source, re-serializes them in memory in standard
 * properties format and applies them to the java.util.logging LogManager. Load and store failures
 * surface as IOException.
 */
package com.renrilin.logging;

import com.renrilin.utils.PropertiesUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.LogManager;

public class LogUtil {

    public static void readConfig(String filename) throws IOException {
        // Read the properties.
        Properties logProps = new Properties();
        PropertiesUtil.load(filename, logProps);

        // LogManager.readConfiguration requires an InputStream whose contents
        // are in the normal Java properties format. So, write the properties
        // to a buffer, and pass that to the LogManager
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null comment still makes store write its timestamp header line, which is read back as
        // a comment.
        logProps.store(out, null);
        // readConfiguration resets the current logging configuration before applying these
        // properties.
        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(
                out.toByteArray()));

        // Read the property configuration
        LogManager.getLogManager().readConfiguration(in);
    }

}
