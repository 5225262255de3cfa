package com.renrilin.io.path;

import com.renrilin.io.FileUtility;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * <p>
 * Supported relative path variables; they are substituted with the appropriate absolute leading path values when
 * resolving the PathSets. Replaced paths that do not exist are dropped. The following variables are supported:
 * <br/>
 * <ul>
 * <li>main: On Windows the OSROOT directory (e.g. C:/), otherwise the / directory.</li>
 * <li>applications: The application folder. For OS X, this is /Applications. On Windows OSROOT/Program Files, and
 * on other OS' this feature is not supported (and will be ignored).</li>
 * <li>user: The user home directory.</li>
 * <li>desktop: The Desktop folder under the user home.</li>
 * <li>documents: On Windows, <home>/My Documents (XP) or <home>/Documents (Vista), otherwise <home>/Documents.
 * <li>music: On Windows, <home>/My Documents/My Music (XP) or <home>/Music (Vista), otherwise <home>/Music.
 * <li>pictures: On Windows, <home>/My Documents/My Pictures (XP) or <home>/Pictures (Vista), otherwise
 * <home>/Pictures.
 * <li>movies: On Windows Vista <home>/Videos, otherwise <home>/Movies.
 * <li>allusers: Replaced with every known user home directory.
 * <li>alldesktops: Selects the desktop folder under all user homes.
 * <li>alldocuments: Selects the documents folder under all user homes.
 * <li>allmusic: Selects the music folder under all user homes.
 * <li>allpictures: Selects the pictures folder under all user homes.
 * <li>allmovies: Selects the movies folder under all user homes.
 * </ul>
 * </p>
 *
 */
public class PathSetVariables {

	private static final Logger log = Logger.getLogger(PathSetVariables.class.getName());

	public static final String INDICATOR = ":";
	/**
	 * Prefixed to the variable regex so that ":Desktop" also matches. The contains() checks rely
	 * instead on lowercasing the path against the lowercase constants.
	 */
	private static final String CI = "(?i)"; 				// case-insensitive compare flag

	/**
	 * Evaluated once, when the class is loaded.
	 */
	private static boolean win = SystemProperties.isOs(Os.Windows);
	private static boolean winVista = SystemProperties.isOsVersion(OsVersion.WindowsVista);
	private static boolean mac = SystemProperties.isOs(Os.Macintosh);

	/**
	 * Each name includes the leading ":", so ":user" does not match inside ":allusers", nor
	 * ":desktop" inside ":alldesktops". OS has no case in replace(), so a path using it is removed
	 * and never re-added.
	 */
	public interface Variables {
		String MAIN = ":main";
		String OS = ":os";
		String APPLICATIONS = ":applications";
		String USER = ":user";
		String DESKTOP = ":desktop";
		String DOCUMENTS = ":documents";
		String MUSIC = ":music";
		String PICTURES = ":pictures";
		String MOVIES = ":movies";
		String ALL_USERS = ":allusers";
		String ALL_DESKTOPS = ":alldesktops";
		String ALL_DOCUMENTS = ":alldocuments";
		String ALL_MUSIC = ":allmusic";
		String ALL_PICTURES = ":allpictures";
		String ALL_MOVIES = ":allmovies";
	}

	public static void replaceVariables(PathSet pathSet) {
		String userHome = SystemProperties.getUserHome();
		replaceVariables(pathSet, userHome);
	}

	public static void replaceVariables(PathSet pathSet, String userHome) {
		if (LangUtils.hasValue(userHome)) {
			// Separators are normalised because the value may come from outside the store.
			userHome = FileUtility.fixSeparators(userHome); // can come from outside or inside store, don't assume compare
		}
		List<String> userHomes = SystemProperties.getUserHomes();
		// The comparator collapses duplicates produced by different variables; the first one added
		// is kept.
		Collection<Path> replacedPaths = new TreeSet<Path>(new PathSet.ReversePathComparator());
		Collection<Path> paths = pathSet.getAllPaths(); // make a copy
		for(Path path : paths) {
			String comparePath = path.getComparePath();
			if(comparePath.startsWith(":")) { // optimization - don't check in replace()
				// Removed before replacement, so a variable path that resolves to no existing path
				// is dropped. Selection is copied onto each replacement.
				pathSet.removeEntry(path); // don't call removePath() - we're just removing, not selecting, and want selection state to remain unchanged
				List<String> newPaths = replace(comparePath, userHome, userHomes); // replace with OS-specific safe paths
				if(newPaths != null && newPaths.size() > 0) {
					for (Iterator<String> iter = newPaths.iterator(); iter.hasNext(); ) {
						String newPath = iter.next();
						// A trailing "/" marks a directory.
						Path replacedPath = new Path(newPath, newPath.endsWith("/"));
						replacedPath.setSelected(path.isSelected());
						replacedPaths.add(replacedPath);
					}
				}
			}
		}
		List<Path> reversed = new ArrayList<Path>(replacedPaths);
		// Parents must be added before children. addPath() removes entries under a newly added
		// path, so adding a parent after its child would erase the child.
		Collections.reverse(reversed);  // since we sorted backwards for "bottom-up" order, must re-reverse
		for(Path replacedPath : reversed) {
			pathSet.addPath(replacedPath);
		}
		// Marks the set cleared when nothing selected is left after substitution.
		if (pathSet.isEmpty()) {
			pathSet.setCleared(true);
		}
	}

	/**
	 * The first matching variable wins, and only that variable is substituted. Returns null when
	 * no variable matches or nothing exists.
	 */
	private static List<String> replace(String path, String userHome, List<String> userHomes) {
		List<String> newPaths = null;
		if ((newPaths = replace(path, Variables.MAIN, getMainDir())) != null) {
			// the main dir ends with a slash, so collapse any doubled slashes
			List<String> newPathsFixed = new ArrayList<String>(newPaths.size());
			for(Iterator<String> iter = newPaths.iterator(); iter.hasNext(); ) {
				String newPath = iter.next();
				// For example, with "/" as the main dir, ":main/Users/" becomes "//Users/", which
				// collapses to "/Users/". Every doubled slash in the result is collapsed, not only
				// the one at the join.
				newPath = newPath.replaceAll("//", "/");
				newPathsFixed.add(newPath);
			}
			newPaths = newPathsFixed;
			return newPaths;
		}
		if ((newPaths = replace(path, Variables.APPLICATIONS, getApplicationsDir())) != null) {
			return newPaths;
		}
		if ((newPaths = replace(path, Variables.USER, userHome)) != null) {
			return newPaths;
		}
		if ((newPaths = replace(path, Variables.DESKTOP, getDesktopDir(userHome))) != null) {
			return newPaths;
		}
		if ((newPaths = replace(path, Variables.DOCUMENTS, getDocumentsDir(userHome))) != null) {
			return newPaths;
		}
		if ((newPaths = replace(path, Variables.MUSIC, getMusicDir(userHome))) != null) {
			return newPaths;
		}
		if ((newPaths = replace(path, Variables.PICTURES, getPicturesDir(userHome))) != null) {
			return newPaths;
		}
		if ((newPaths = replace(path, Variables.MOVIES, getMoviesDir(userHome))) != null) {
			return newPaths;
		}
		if ((newPaths = replaceWithAll(path, Variables.ALL_USERS, userHomes)) != null) {
			return newPaths;
		}
		if ((newPaths = replaceWithAll(path, Variables.ALL_DESKTOPS, getDesktopDirs(userHomes))) != null) {
			return newPaths;
		}
		if ((newPaths = replaceWithAll(path, Variables.ALL_DOCUMENTS, getDocumentsDirs(userHomes))) != null) {
			return newPaths;
		}
		if ((newPaths = replaceWithAll(path, Variables.ALL_MUSIC, getMusicDirs(userHomes))) != null) {
			return newPaths;
		}
		if ((newPaths = replaceWithAll(path, Variables.ALL_PICTURES, getPicturesDirs(userHomes))) != null) {
			return newPaths;
		}
		if ((newPaths = replaceWithAll(path, Variables.ALL_MOVIES, getMoviesDirs(userHomes))) != null) {
			return newPaths;
		}
		return newPaths; // must be null
	}

	/**
	 * Returns null when the variable is absent, when there is no replacement, or when the result
	 * does not exist. quoteReplacement keeps "$" and "\" in paths from being read as group
	 * references.
	 */
	private static List<String> replace(String path, String variable, String replacement) {
		// cheap contains check...
		if (path.toLowerCase().contains(variable)) {
			if(replacement != null) {
				String result = path.replaceAll(CI + variable, Matcher.quoteReplacement(replacement));
				if(exists(result)) { // some paths might not exist
					log.finer("Found PathSet variable for path=" + path + ", result=" + result);
					return Arrays.asList(new String[]{result});
				} else {
					log.finer("Found PathSet variable but path does not exists for " + result);
					return null; // not found
				}
			}
			log.finer("PathSet variable found but no replacement - variable=" + variable + ", path=" + path);
			return null; // not found
		}
		return null; // not found
	}

	/**
	 * When the variable is present but no result exists, this returns an empty list rather than
	 * null. That ends the search in replace(), and nothing is added.
	 */
	private static List<String> replaceWithAll(String path, String variable, List<String> replacements) {
		// cheap contains check...
		if (path.toLowerCase().contains(variable)) {
			if(replacements != null && replacements.size() > 0) {
				List<String> results = new ArrayList<String>();
				for(Iterator<String> iter = replacements.iterator(); iter.hasNext(); ) {
					String replacement = iter.next();
					String result = path.replaceAll(CI + variable, Matcher.quoteReplacement(replacement));
					if(exists(result)) {
						log.finer("Found PathSet variable for path=" + path + ", result=" + result);
						results.add(result);
					} else {
						log.finer("Found PathSet variable but path does not exists for " + result);
					}
				}
				return results;
			}
			log.finer("PathSet variable found but no replacement - variable=" + variable + ", path=" + path);
			return null; // not found
		}
		return null; // not found
	}

	/**
	 * Null or empty strings never exist.
	 */
	private static boolean exists(String s) {
		return LangUtils.hasValue(s) ? new File(s).exists() : false;
	}

	public static String getMainDir() {
		// Always ends with "/", which is why replace() collapses doubled slashes.
		return win ? SystemProperties.getWinOSRoot() + "/" : "/";
	}

	public static String getApplicationsDir() {
		if (win) {
			return SystemProperties.getWinOSRoot() + "/Program Files";
		} else if(mac) {
			return "/Applications";
		}
		// Null on other systems, so ":applications" paths are dropped there.
		return null;
	}

	/*
	 * Unlike Documents, Pictures, etc..., which change across WinXP -> Vista, this does not change.
	 */
	public static String getDesktopDir(String userHome) {
		if(!isValidHome(userHome)) return null;
		if (win) {
			return userHome + "/Desktop";
		} else if(mac) {
			return userHome + "/Desktop";
		}
		return userHome + "/Desktop"; // may not exist on Unix
	}

	public static String getDocumentsDir(String userHome) {
		if(!isValidHome(userHome)) return null;
		if (win) {
			return userHome + (winVista ? "/Documents" : "/My Documents");
		} else if(mac) {
			return userHome + "/Documents";
		}
		return userHome + "/Documents"; // may not exist on Unix
	}

	public static String getMusicDir(String userHome) {
		if(!isValidHome(userHome)) return null;
		if (win) {
			return userHome + (winVista ? "/Music" : "/My Documents/My Music");
		} else if(mac) {
			return userHome + "/Music";
		}
		return userHome + "/Music"; // assume
	}

	public static String getPicturesDir(String userHome) {
		if(!isValidHome(userHome)) return null;
		if (win) {
			return userHome + (winVista ? "/Pictures" : "/My Documents/My Pictures");
		} else if(mac) {
			return userHome + "/Pictures";
		}
		return userHome + "/Pictures"; // assume
	}

	public static String getMoviesDir(String userHome) {
		if(!isValidHome(userHome)) return null;
		if (win) {
			return userHome + (winVista ? "/Videos" : null);
		} else if(mac) {
			return userHome + "/Movies";
		}
		return userHome + "/Movies"; // assume
	}

	/**
	 * Null input gives null; homes without a value are skipped.
	 */
	public static List<String> getDesktopDirs(List<String> userHomes) {
		if(userHomes == null) return null;
		List<String> results = new ArrayList<String>(userHomes.size());
		for(Iterator<String> iter = userHomes.iterator(); iter.hasNext(); ) {
			String userHome = iter.next();
			String result = getDesktopDir(userHome);
			if(result != null) results.add(result);
		}
		return results;
	}

	public static List<String> getDocumentsDirs(List<String> userHomes) {
		if(userHomes == null) return null;
		List<String> results = new ArrayList<String>(userHomes.size());
		for(Iterator<String> iter = userHomes.iterator(); iter.hasNext(); ) {
			String userHome = iter.next();
			String result = getDocumentsDir(userHome);
			if(result != null) results.add(result);
		}
		return results;
	}

	public static List<String> getMusicDirs(List<String> userHomes) {
		if(userHomes == null) return null;
		List<String> results = new ArrayList<String>(userHomes.size());
		for(Iterator<String> iter = userHomes.iterator(); iter.hasNext(); ) {
			String userHome = iter.next();
			String result = getMusicDir(userHome);
			if(result != null) results.add(result);
		}
		return results;
	}

	public static List<String> getPicturesDirs(List<String> userHomes) {
		if(userHomes == null) return null;
		List<String> results = new ArrayList<String>(userHomes.size());
		for(Iterator<String> iter = userHomes.iterator(); iter.hasNext(); ) {
			String userHome = iter.next();
			String result = getPicturesDir(userHome);
			if(result != null) results.add(result);
		}
		return results;
	}

	public static List<String> getMoviesDirs(List<String> userHomes) {
		if(userHomes == null) return null;
		List<String> results = new ArrayList<String>(userHomes.size());
		for(Iterator<String> iter = userHomes.iterator(); iter.hasNext(); ) {
			String userHome = iter.next();
			String result = getMoviesDir(userHome);
			if(result != null) results.add(result);
		}
		return results;
	}

	private static boolean isValidHome(String userHome) {
		return LangUtils.hasValue(userHome);
	}
}
