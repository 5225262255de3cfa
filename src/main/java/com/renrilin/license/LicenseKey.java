/*
 * Turns a numeric license id into a Base16 text key and back. encrypt packs three random bytes and
 * the four id bytes into seven bytes, encrypts them with Triple-DES and Base16-encodes the result.
 * decrypt runs the same steps in reverse and reads the id from bytes 3 to 6. makePretty and
 * toEncrypt convert between the raw key and an upper-case, dashed display form. Each call checks
 * an engine out of a per-instance pool and checks it back in after use.
 */
package com.renrilin.license;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.TripleDES;
import com.renrilin.utils.Base16;
import com.renrilin.utils.Pool;

import java.util.Random;
import java.util.logging.Logger;

/**
 * Encrypts license ids into Base16 license keys and decrypts them back. The Triple-DES and Base16 engines are pooled;
 * failures are logged rather than thrown.
 */
public class LicenseKey {
    private static final Logger log = Logger.getLogger(LicenseKey.class.getName());

    // Triple DES.
    private static final byte KEY[] = "<license-key-placeholder>".getBytes();
    /**
     * The sixteen symbols handed to Base16, all lower case, which is why toEncrypt lowercases keys
     * before decoding.
     */
    private final static String TABLE[] = {"t", "m", "s", "p", "c", "r", "w", "8", "k", "j", "9", "7", "u", "h", "4", "2"};

    // Engines are checked out of these pools for each call.
    private final Pool desPool = new Pool(new TripleDES(KEY));
    private final Pool b16Pool = new Pool(new Base16(TABLE));

    public String encrypt(int licenseId) {
        try {
            // The random prefix makes repeated calls for the same id give different keys; only its
            // low three bytes are used.
            int rand = new Random().nextInt();
            byte toEnc[] = new byte[7];

            for (int i = 0; i < 3; i++) {
                toEnc[i] = (byte) ((rand >> (i * 8)) & 0xFF);
            }
            for (int i = 0; i < 4; i++) {
                // The id is stored little-endian: 100 (0x64) gives bytes 3 to 6 of 0x64, 0, 0, 0.
                toEnc[3 + i] = (byte) ((licenseId >> (i * 8)) & 0xFF);
            }

            TripleDES tDES = (TripleDES) desPool.checkout();
            byte encrypted[] = tDES.encrypt(toEnc);
            desPool.checkin(tDES);

            Base16 base16 = (Base16) b16Pool.checkout();
            String key = base16.encode(encrypted);
            b16Pool.checkin(base16);
            return (key);
        } catch (CryptoException ce) {
            // Failures are logged only; the result will be null
            log.info("Problem decrypting data - licenseId=" + licenseId);
        }
        // Reached only when encryption or encoding throws CryptoException.
        return (null);
    }

    public String makePretty(String src) {
        // Null, and strings shorter than five characters, come back unchanged.
        if (src == null || src.length() < 5) {
            return (src);
        }

        // For a length that is a multiple of four, the result is dash-separated groups of four:
        // "abcdefgh" becomes "ABCD-EFGH".
        String uSrc = src.toUpperCase();
        StringBuffer sbKey = new StringBuffer(25);
        int i = 0;

        // The last group is appended after the loop so it gets no trailing dash
        while (i < uSrc.length() - 4) {
            sbKey.append(uSrc.substring(i, i + 4));
            sbKey.append("-");
            i += 4;
        }
        sbKey.append(uSrc.substring(uSrc.length() - 4, uSrc.length()));

        return (sbKey.toString());
    }

    public String toEncrypt(String src) {
        // Turns the display form back into decrypt's input: "ABCD-EFGH" becomes "abcdefgh". A null
        // src throws NullPointerException.
        return (src.toLowerCase().replace("-", ""));
    }

    public int decrypt(String key) {
        // A little validation for the easy stuff...
        if (key == null) {
            // -1 is also the result of any decoding or decryption failure below.
            return (-1);
        }

        // Decode the Base16 text to binary.
        try {
            Base16 base16 = (Base16) b16Pool.checkout();
            byte decoded[] = base16.decode(key);
            b16Pool.checkin(base16);

            TripleDES tDES = (TripleDES) desPool.checkout();
            byte decrypted[] = tDES.decrypt(decoded);
            desPool.checkin(tDES);

            // Copy bytes 3-6, which hold the original number, into a separate array.
            byte idInt[] = new byte[4];

            System.arraycopy(decrypted, 3, idInt, 0, 4);

            // Bit shift the bits for this to be the actual license id...
            int id = 0;
            for (int i = 0; i < 4; i++) {
                // The 0xFF mask stops a negative byte from sign-extending. Reassembling 0x64, 0,
                // 0, 0 gives 100.
                id += (((long) idInt[i] & 0xFF) << (i * 8));
            }

            return (id);
        } catch (Exception e) {
            // Getting rid of exceptions here. Logging should be sufficient
            // for weird failures as the result will be -1
            log.info("Problem decrypting data - key=" + key);
            return (-1);
        }
    }

    /**
     * Round-trip check: encrypts 100, decrypts the key and throws unless 100 comes back.
     */
    public static void main(String args[]) {
        int id = 100;

        LicenseKey ku = new LicenseKey();

        System.out.println("---main(): id=100");
        String key = ku.encrypt(100);
        System.out.println("---main(): key=" + key);

        int afterId = ku.decrypt(key);
        System.out.println("---main(): afterId=" + afterId);

        if (100 == afterId) {
            System.out.println("** SUCCESS!! ** The ids match!");
        } else {
            throw new RuntimeException("Uh-oh!");
        }
    }
}
