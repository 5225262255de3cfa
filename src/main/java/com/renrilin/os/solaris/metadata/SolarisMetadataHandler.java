/*
 * Captures and restores POSIX ownership and permission bits for files. getMetadata reads uid, gid
 * and mode with lstat into a SolarisMetadataV1, and applyMetadata writes them back with lchown and
 * chmod. Mac metadata passed to applyMetadata is written as Finder info into an AppleDouble file,
 * and any other type is only logged.
 */
package com.renrilin.os.solaris.metadata;

import com.renrilin.os.mac.metadata.MacMetadataHandler;
import com.renrilin.os.mac.metadata.MacMetadataV1;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.posix.PosixFileCommands;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Logger;

import jtux.UFile;

public class SolarisMetadataHandler implements IMetadataHandler {
	private static final Logger log = Logger.getLogger(SolarisMetadataHandler.class.getName());

	public SolarisMetadataHandler() {
	}

	public ResourceFile[] getResourceFiles(File file) {
		return null;
	}

	public AMetadata getMetadata(File file) throws Exception {
		SolarisMetadataV1 meta = new SolarisMetadataV1();

		// lstat describes a symlink itself rather than its target, which matches the lchown used
		// when applying; a null stat yields null metadata.
		UFile.s_stat stat = PosixFileCommands.lstat(file);
		if (stat == null) {
			return null;
		}

		meta.setUid(stat.st_uid);
		meta.setGid(stat.st_gid);
		meta.setMode(stat.st_mode);

		return meta;
	}

	public boolean applyMetadata(File file, byte fileType, AMetadata metadata, boolean originalLocation)
			throws Exception {
		boolean applied = false;

		if (metadata instanceof SolarisMetadataV1) {
			applied = true;
			SolarisMetadataV1 solarisMetadata = (SolarisMetadataV1) metadata;
			PosixFileCommands.lchown(file, solarisMetadata.getUid(), solarisMetadata.getGid());
			// Symlinks get their ownership restored but never have a mode set.
			if (!Files.isSymbolicLink(file.toPath())) {
				PosixFileCommands.chmod(file, solarisMetadata.getMode());
			}
		} else if (metadata instanceof MacMetadataV1) {
			MacMetadataV1 macMetadata = (MacMetadataV1) metadata;
			MacMetadataHandler.addFinderInfoToAppleDouble(file, macMetadata);
		} else {
			log.finer("Unsupported metadata type for file=" + file + ", metadata=" + metadata);
		}

		return applied;
	}
}
