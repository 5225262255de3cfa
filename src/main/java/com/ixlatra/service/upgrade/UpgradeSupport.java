package com.ixlatra.service.upgrade;

import com.renrilin.io.FileUtility;
import com.renrilin.io.PatternFileFilter;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Prepares ./upgrade/UpgradeUI/ with the jars, native wrapper, properties and scripts the upgrade
 * UI needs. All paths are relative to the process working directory.
 */
public class UpgradeSupport {
	private static final Logger log = Logger.getLogger(UpgradeSupport.class.getName());

	/**
	 * Copy the dependencies of UpgradeUI to the UpgradeUI folder.
	 * 
	 * @return true if copy was successful, false if unsuccessful.
	 */
	public static boolean copyDependencies() {
		// Every step shares one try, so the first failure skips the remaining copies and returns
		// false. Files copied up to that point stay in place.
		try {
			log.info("Copying upgrade ui files...");
			// upgrade/UpgradeUI/
			File upgradeUiDir = new File("./upgrade/UpgradeUI/");

			// If upgrade directory already exists, clean out its contents (files only, no recursive delete)
			if (upgradeUiDir.exists()) {
				// listFiles returns null when the path is not a readable directory. Deletion
				// results are ignored, and a non-empty subdirectory survives because File.delete
				// does not recurse.
				File[] oldFiles = upgradeUiDir.listFiles();

				if (oldFiles != null && oldFiles.length > 0) {
					for (File oldFile : oldFiles) {
						oldFile.delete();
					}
				}
			}

			// Within the dev env the dependencies are pulled from different locations than in a packaged build.
			if (SystemProperties.isDevEnv()) {
				// dependencies
				FileUtility.copyFiles(upgradeUiDir, new File("./lib").listFiles(new PatternFileFilter("org\\.eclipse\\..*\\.jar").nameOnly().filesOnly()));
				// copyFile takes (source, destination directory), while copyFiles takes
				// (destination directory, files). The argument order differs between the two.
				FileUtility.copyFile(new File("../com.ixlatra.desktop/com.ixlatra.desktop.jar"), upgradeUiDir);

				FileUtility.copyFiles(upgradeUiDir, new File("../com.renrilin.lib/").listFiles(new PatternFileFilter(".*jniwrap.*").nameOnly().filesOnly()));
				// The OS-specific subfolder is named by the running OS's code, so only that
				// platform's native wrapper files are copied.
				FileUtility.copyFiles(upgradeUiDir, new File("../com.renrilin.lib/" + SystemProperties.getOs().getCode()).listFiles(new PatternFileFilter(".*jniwrap.*").nameOnly().filesOnly()));

				// localization
				FileUtility.copyFile(new File("../com.ixlatra.desktop/lang/txt.properties"), upgradeUiDir);
			} else {
				// dependencies
				FileUtility.copyFiles(upgradeUiDir, new File("./lib/").listFiles());

				// native library (Jniwrap's Java wrapper and native library)
				FileUtility.copyFiles(upgradeUiDir, new File("./").listFiles(new PatternFileFilter(".*jniwrap.*").nameOnly().filesOnly()));

				// localization
				FileUtility.copyFile(new File("./lang/txt.properties"), upgradeUiDir);
			}

			// These are common to dev and packaged:
			// conf
			FileUtility.copyFile(new File("./conf/upgradeui.properties"), upgradeUiDir);
			FileUtility.copyFile(new File("./conf/upgradeui.log.properties"), upgradeUiDir);

			// upgrade scripts
			FileUtility.copyFiles(upgradeUiDir, new File("./upgrade").listFiles(new PatternFileFilter(".*\\.sh").nameOnly().filesOnly()));

			// upgrade batch files
			FileUtility.copyFiles(upgradeUiDir, new File("./upgrade").listFiles(new PatternFileFilter(".*\\.bat").nameOnly().filesOnly()));

			// chmod directory on mac and unix to make sure we have rwx
			chmod(upgradeUiDir);
			// Reached only after every copy and the chmod step complete without throwing.
			return true;
		} catch (Exception e) {
			log.log(Level.WARNING, "UpgradeUI was not able to setup dependencies correctly.", e);
			return false;
		}
	}

	private static void chmod(File upgradeUiDir) {
		if (!SystemProperties.isOs(Os.Windows)) {
			log.info("Setting permissions for UpgradeUI directory...");
			// 0755 is octal: the owner gets rwx, and group and others get r-x, so the directory
			// stays listable and enterable.
			PosixFileCommands.chmod(upgradeUiDir, 0755);

			log.info("Setting execute permissions for upgrade scripts...");
			// Only the .sh scripts get the execute bit. The whole method does nothing on Windows.
			File[] scripts = upgradeUiDir.listFiles(new PatternFileFilter(".*\\.sh").nameOnly().filesOnly());

			if (scripts != null && scripts.length > 0) {
				for (File script : scripts) {
					log.info("Script: " + script);
					PosixFileCommands.chmod(script, 0755);
				}
			}
		}
	}

	/**
	 * Manual entry point that applies chmod alone to the UpgradeUI directory, relative to the
	 * current working directory.
	 */
	public static void main(String[] args) {
		File upgradeUiDir = new File(".");
		log.info("exists=" + upgradeUiDir.exists());

		UpgradeSupport.chmod(new File("./upgrade/UpgradeUI/"));
	}

}
