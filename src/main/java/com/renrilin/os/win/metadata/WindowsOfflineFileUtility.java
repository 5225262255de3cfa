package com.renrilin.os.win.metadata;

import com.renrilin.io.FileUtilityService;
import com.renrilin.jna.win32.Win32JnaUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Utility class for detecting Windows offline file stub files.
 * 
 * Provided an input file, will return true if the file is an Windows offline file stub, false otherwise.
 * 
 * Detection method:
 * 
 * 1. Using the File Attributes. If offline file flags are set, file is detected as an offline stub. Not all file systems
 * or providers use this method.
 * 
 * 2. Using Alternate Data Streams (user installs only). If the ADS file exists and contains a specified value, the file
 * is detected as an offline stub.
 * 
 * Usage:
 * 
 * <code>
 *    boolean isOfflineStub = new WindowsOfflineFileUtility().isOfflineFile(file, false);
 * </code>
 */
public class WindowsOfflineFileUtility {

    private static final Logger log = LoggerFactory.getLogger(WindowsOfflineFileUtility.class);

    private final Win32JnaUtility jna;

    private final FileUtilityService fileUtilityService;

    private final boolean isUserInstall;

    /**
     * Maps each ADS name to its expected content. An empty Optional means the stream merely
     * existing marks a stub. The map is unmodifiable after the static block. Because it is a
     * HashMap, the order in which names are tried is not fixed.
     */
    private static Map<String, Optional<String>> OFFLINE_ADS;

    /*
     * ADS names and the value that marks a file as an offline stub.
     */
    static {
        Map<String, Optional<String>> map = new HashMap<String, Optional<String>>();
        map.put("user.drive.pinned", Optional.of("0"));
        map.put("user.drive.gdoc", Optional.of("1"));

        // Add new ADS names+values here and remember to supply unit tests cases.

        OFFLINE_ADS = Collections.unmodifiableMap(map);
    }

    public WindowsOfflineFileUtility() {
        // A non-root install counts as a user install, and only a user install enables the ADS
        // check.
        this(new Win32JnaUtility(), new FileUtilityService(), !SystemProperties.isRootInstall());
    }

    WindowsOfflineFileUtility(Win32JnaUtility jna, FileUtilityService fileUtilityService, boolean isUserInstall) {
        this.jna = jna;
        this.fileUtilityService = fileUtilityService;
        this.isUserInstall = isUserInstall;
    }

    /**
     * Directories and non-Windows hosts always return false. Attributes are checked first. ADS is
     * consulted only when the attributes do not mark the file offline, and only on a user install.
     */
    public boolean isOfflineFile(final File file, final boolean isDir) {
        if (!isDir && SystemProperties.isOs(Os.Windows)) {

            boolean detectedOfflineFileAttributes = isOfflineViaFileAttributes(file);
            if (detectedOfflineFileAttributes) {
                // the file is offline
                return true;
            } else if (isUserInstall) {
                // The attributes didn't indicate the file was offline and we are a User install.
                // Use the ADS method.
                boolean detectedOfflineADS = isOfflineViaADS(file);
                return detectedOfflineADS;
            }
        }
        // Offline ADS only exists on files.
        // will fail on the first offline attribute or valid ADS.
        log.trace("Offline file stub not detected for path={} isDir={}", file, isDir);
        return false;
    }

    boolean isOfflineViaFileAttributes(File file) {
        final String filePath = jna.getPrefixedFilePath(file);
        final int fileAttributes = jna.GetFileAttributes(filePath);
        // -1 is the invalid-attributes result and logs as 0xFFFFFFFF. It is treated as not offline
        // rather than as an error.
        if (fileAttributes == -1) {
            // Encrypted Folder comes back as an invalid file
            if (log.isTraceEnabled()) {
                log.trace("File returned invalid file attributes. detectedAsOffline=false (fileAttributes={}) for path={}",
                          String.format("0x%08X", fileAttributes), filePath);
            }
            return false;
        }

        // constants: 0x400000 = FILE_ATTRIBUTE_RECALL_ON_DATA_ACCESS
        // 0x1000 = FILE_ATTRIBUTE_OFFLINE
        final boolean detectedOfflineFileAttributes = (fileAttributes & 0x400000) != 0 || (fileAttributes & 0x1000) != 0;
        if (log.isTraceEnabled()) {
            log.trace("Evaluating offline file status detectedOfflineFileAttributes={} (fileAttributes={}) for path={}",
                      detectedOfflineFileAttributes, String.format("0x%08X", fileAttributes), filePath);
        }

        if (detectedOfflineFileAttributes && log.isDebugEnabled()) {
            log.debug("Detected offline file (fileAttributes={}), path={}", String.format("0x%08X", fileAttributes),
                      filePath);
        }

        return detectedOfflineFileAttributes;
    }

    /**
     * Returns true on the first name whose stream passes. A name whose stream is missing or holds
     * another value moves on to the next name.
     */
    boolean isOfflineViaADS(File file) {
        for (Map.Entry<String, Optional<String>> entry : OFFLINE_ADS.entrySet()) {
            final String adsName = entry.getKey();
            final Optional<String> adsExpectedValue = entry.getValue();

            // Windows uses aarbitrary streams to provide informaiton for files. These appear when running
            // the /R switch on DIR, and also via sysinternal's strings.exe utility.
            File afp = new File(file.getPath() + ":" + adsName);
            if (fileUtilityService.fileExists(afp) == false) {
                log.trace("Failed to detect ADS for path={}", afp);
                continue;
            }

            // File exists for the path+offlineName.
            // if the offlineValue is empty, we just assume path+offlineName indicates this is offline.
            if (!adsExpectedValue.isPresent()) {
                log.debug("Detect ADS for path={}", afp);
                return true;
            } else {
                // A length mismatch skips the read. For example, expected "0" needs a stream of
                // exactly 1 byte, so a 3-byte stream is skipped.
                final String expectedValue = adsExpectedValue.get();

                // We have optional values, so check if the length matches before attempting to read
                // the first line.
                if (fileUtilityService.length(afp) != expectedValue.length()) {
                    log.info("Unexpected ADS length={}, expected string value={} for path={}", afp.length(),
                             expectedValue, afp);
                    // the file has a different value than expected
                    continue;
                }

                try {
                    // readLine drops the line terminator, so with the length check the stream must
                    // hold exactly the expected characters.
                    String firstLine = readFirstLine(afp);
                    if (!expectedValue.equals(firstLine)) {
                        log.trace("Unable to detect ADS with expected value={} (actual value={}) for path={}",
                                  expectedValue, firstLine, afp);
                        // the file has a different value than expected
                        continue;
                    }

                    log.debug("Detect ADS with expected value={} for path={}", expectedValue, afp);
                    return true;
                } catch (IOException e) {
                    // A read failure ends the whole check with false, and the remaining names are
                    // not tried.
                    log.infoWithDebugStack("Unable to read first line of ADS for path={}", e, afp);
                    // we unable to check the content, which means we had an error at the opething stages. Lets bail.
                    return false;
                }
            }
        }

        log.debug("Detected offlineFile=false for path={}", file);
        return false;
    }

    /**
     * Returns null for an empty file, and the reader is closed in every case. FileReader decodes
     * with the platform default charset.
     */
    String readFirstLine(File file) throws IOException {
        // we found a file, and are at the point where we need to verify the contents.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            String firstLine = bufferedReader.readLine();
            return firstLine;
        }
    }

}
