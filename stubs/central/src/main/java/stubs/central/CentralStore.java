package stubs.central;

import com.renrilin.utils.ByteArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * What the central stand-in keeps, in one plain properties file (central.properties) in its data
 * folder. Keys:
 * <ul>
 * <li>secret: random text the password salts are made from</li>
 * <li>user.next; user.ID.username, firstName, lastName, password (the salted hash the client sent),
 * privateKey, publicKey (the account's data keys), twitter, email, saltName (the username the password
 * salt is made from, once the username changed), webLoginKey</li>
 * <li>computer.GUID.user, name, address, port, parent (a folder archive's computer), code (backup
 * code), loginKey</li>
 * <li>config.GUID.date, config.GUID.xml: the config a computer stored</li>
 * <li>usage.SOURCE.TARGET: the source computer backs up to the target computer</li>
 * <li>friend.A.B: users A and B are friends (kept both ways)</li>
 * <li>offer.user.A.B: user A offers all its computers to user B; offer.computer.GUID.B: one
 * computer offered to user B</li>
 * </ul>
 */
final class CentralStore {

    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final File file;
    private final Properties props = new Properties();
    private final SecureRandom random = new SecureRandom();

    CentralStore(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create data folder " + dir);
        }
        file = new File(dir, "central.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        if (get("secret") == null) {
            final byte[] b = new byte[16];
            random.nextBytes(b);
            set("secret", ByteArray.asHex(b));
            save();
        }
    }

    /** Writes the file through a temporary file, so a crash never leaves half a file. */
    void save() {
        final File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            props.store(out, "central stand-in data");
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write " + tmp, e);
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) {
                throw new IllegalStateException("Unable to replace " + file);
            }
        }
    }

    String get(String key) {
        return props.getProperty(key);
    }

    /** A null value removes the key. */
    void set(String key, Object value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, String.valueOf(value));
        }
    }

    boolean flag(String key) {
        return "true".equals(get(key));
    }

    void flag(String key, boolean on) {
        set(key, on ? "true" : null);
    }

    /** The distinct middle parts of the keys "prefix.X.suffix". */
    private List<String> ids(String prefix, String suffix) {
        final TreeSet<String> ids = new TreeSet<String>();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(prefix) && key.endsWith(suffix) && key.length() > prefix.length() + suffix.length()) {
                ids.add(key.substring(prefix.length(), key.length() - suffix.length()));
            }
        }
        return new ArrayList<String>(ids);
    }

    // users

    List<Integer> users() {
        final List<Integer> list = new ArrayList<Integer>();
        for (String id : ids("user.", ".username")) {
            list.add(Integer.valueOf(id));
        }
        return list;
    }

    String user(int userId, String field) {
        return get("user." + userId + "." + field);
    }

    void user(int userId, String field, Object value) {
        set("user." + userId + "." + field, value);
    }

    /** The user with this username or email, in any case, or null. */
    Integer findUser(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        for (int id : users()) {
            if (name.trim().equalsIgnoreCase(user(id, "username"))) {
                return id;
            }
        }
        return null;
    }

    int addUser(String username) {
        final String next = get("user.next");
        final int id = next != null ? Integer.parseInt(next) : 1;
        set("user.next", id + 1);
        user(id, "username", username.trim());
        return id;
    }

    /**
     * The salt of a username's password hash: always the same for one name (for a user, the first
     * username it had), so the hash the client makes can be compared with the one kept.
     */
    byte[] salt(String username) {
        final Integer userId = findUser(username);
        final String name = userId != null && user(userId, "saltName") != null ? user(userId, "saltName") : username;
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update((get("secret") + ":" + name.trim().toLowerCase()).getBytes(StandardCharsets.UTF_8));
            return Arrays.copyOf(md.digest(), 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // computers

    List<Long> computers() {
        final List<Long> list = new ArrayList<Long>();
        for (String guid : ids("computer.", ".user")) {
            list.add(Long.valueOf(guid));
        }
        return list;
    }

    String computer(long guid, String field) {
        return get("computer." + guid + "." + field);
    }

    void computer(long guid, String field, Object value) {
        set("computer." + guid + "." + field, value);
    }

    /** The user the computer belongs to, or null for an unknown computer. */
    Integer owner(long guid) {
        final String u = computer(guid, "user");
        return u != null ? Integer.valueOf(u) : null;
    }

    Long parent(long guid) {
        final String p = computer(guid, "parent");
        return p != null ? Long.valueOf(p) : null;
    }

    List<Long> userComputers(int userId) {
        final List<Long> list = new ArrayList<Long>();
        for (long guid : computers()) {
            if (owner(guid) == userId) {
                list.add(guid);
            }
        }
        return list;
    }

    void removeComputer(long guid) {
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("computer." + guid + ".") || key.startsWith("config." + guid + ".")
                    || key.startsWith("offer.computer." + guid + ".") || key.startsWith("usage." + guid + ".")
                    || key.endsWith("." + guid) && key.startsWith("usage.")) {
                props.remove(key);
            }
        }
    }

    /** A new backup code, the code friends enter to back up to a computer. */
    String newBackupCode() {
        final StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            b.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        return b.toString();
    }

    /** The computer with this backup code, in any case, or null. */
    Long findComputerByCode(String code) {
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        for (long guid : computers()) {
            if (code.trim().equalsIgnoreCase(computer(guid, "code"))) {
                return guid;
            }
        }
        return null;
    }

    // relations

    boolean usage(long source, long target) {
        return flag("usage." + source + "." + target);
    }

    void usage(long source, long target, boolean on) {
        flag("usage." + source + "." + target, on);
    }

    boolean friends(int a, int b) {
        return flag("friend." + a + "." + b);
    }

    List<Integer> friendsOf(int userId) {
        final List<Integer> list = new ArrayList<Integer>();
        for (String id : ids("friend." + userId + ".", "")) {
            if (friends(userId, Integer.parseInt(id))) {
                list.add(Integer.valueOf(id));
            }
        }
        return list;
    }

    void friends(int a, int b, boolean on) {
        flag("friend." + a + "." + b, on);
        flag("friend." + b + "." + a, on);
    }

    /** May user B back up to this computer: offered alone, or all computers of its user offered. */
    boolean offered(long guid, int toUser) {
        final Integer owner = owner(guid);
        return owner != null && (flag("offer.computer." + guid + "." + toUser) || flag("offer.user." + owner + "." + toUser));
    }

    /** Ends a friendship: the offers and the usages between the two users' computers go too. */
    void unfriend(int a, int b) {
        friends(a, b, false);
        flag("offer.user." + a + "." + b, false);
        flag("offer.user." + b + "." + a, false);
        for (long ca : userComputers(a)) {
            flag("offer.computer." + ca + "." + b, false);
            for (long cb : userComputers(b)) {
                flag("offer.computer." + cb + "." + a, false);
                usage(ca, cb, false);
                usage(cb, ca, false);
            }
        }
    }
}
