/*
 * Reads and restores macOS file metadata for backup and restore, using a native metadata library,
 * the Darwin platform layer, an ACL helper and an offline-file check. getMetadata builds a
 * MacMetadataV4 from native catalog data, lstat flags and extended attributes, and applyMetadata
 * writes that data back in a fixed order. Restore works in two passes driven by the item's
 * deferred flag: the first pass skips locked or read-only items, and the second applies them.
 * Exclusion checks combine a native exclusion query with the offline-file test, and the remaining
 * methods recognise resource forks and create device nodes and FIFOs.
 */
package com.renrilin.os.mac.metadata;

import com.renrilin.jna.DarwinPlatform;
import com.renrilin.jna.PlatformException;
import com.renrilin.jna.mac.MacMetadataLibrary;
import com.renrilin.jna.types.DarwinStat;
import com.renrilin.jna.types.XAttrs;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.mac.acl.ACLUtil;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.AMetadataHandler;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.os.posix.PosixProcessCommands;

import java.io.File;
import java.util.Objects;

public class MacMetadataHandler extends AMetadataHandler {
	private static final Logger log = LoggerFactory.getLogger(MacMetadataHandler.class);

	private final DarwinPlatform darwinPlatform;
	private final ACLUtil aclUtil;
	private final MacMetadataConversionUtility conversionUtility;
	private final MacMetadataLibrary metadataLibrary;
	private final MacOfflineFileUtility macOfflineFileUtility;

	public MacMetadataHandler(
		final DarwinPlatform darwinPlatform,
		final ACLUtil aclUtil,
		final MacMetadataConversionUtility conversionUtility,
		final MacMetadataLibrary metadataLibrary,
		final MacOfflineFileUtility macOfflineFileUtility
	) {
		this.darwinPlatform = Objects.requireNonNull(darwinPlatform);
		this.aclUtil = Objects.requireNonNull(aclUtil);
		this.conversionUtility = Objects.requireNonNull(conversionUtility);
		this.metadataLibrary = Objects.requireNonNull(metadataLibrary);
		this.macOfflineFileUtility = Objects.requireNonNull(macOfflineFileUtility);
	}

	// File types 0 through 7 are supported
	@Override
	public boolean isSupported(final FileStat stat) {
		final byte fileType = stat.getFileType();
		return (fileType >= 0 && fileType <= 7);
	}

	/**
	 * Delegates with the whole path, so it gives the same answer as isExcludedForBackup(path) and
	 * does no separate walk over parent components.
	 */
	@Override
	public boolean isAnyPathComponentExcludedForBackup(final String path) {
		return isExcludedForBackup(path);
	}

	@Override
	public boolean isExcludedForBackup(final FileStat stat) {
		return isExcludedForBackup(stat.getSafePath());
	}

	@Override
	public boolean isExcludedForBackup(final String path) {
		// Only a return value of exactly 1 counts as excluded; any other byte falls through to the
		// offline-file check.
		final byte wasExcluded = metadataLibrary.c42_is_metadata_excluded(path);
		if (wasExcluded == 1) {
			return true;
		}

		// Offline files are excluded too
		final File file = new File(path);
		if (this.macOfflineFileUtility.isOfflineFile(file, file.isDirectory())) {
			return true;
		}

		return false;
	}

	@Override
	public ResourceFile[] getResourceFiles(final File file) {
		// Returns null rather than an empty array both for directories and for regular files whose
		// resource fork is empty.
		ResourceFile[] metadataFiles = null;
		if (!file.isDirectory()) {
			final ResourceForkFile resourceForkFile = ResourceForkFile.getInstance(file);
			if (resourceForkFile.length() > 0) {
				metadataFiles = new ResourceFile[]{resourceForkFile};
			}
		}
		return metadataFiles;
	}

	/**
	 * Returns the File for the parent resource fork. This method checks the path for /..namedfork/rsrc. If so, it
	 * returns the parent part of the path. Otherwise, it returns null.
	 *
	 * @return null if this file is not a resource fork.
	 */
	@Override
	public File getResourceFileParent(final String path) {
		// Example: "/a/b.txt/..namedfork/rsrc" yields a File for "/a/b.txt", while "/a/b.txt"
		// yields null.
		if (path.endsWith("/..namedfork/rsrc")) {
			final File parentFile = new File(path.substring(0, path.length() - "/..namedfork/rsrc".length()));
			return parentFile;
		}
		return null;
	}

	@Override
	public AMetadata getMetadata(final File file) throws Exception {
		final MacMetadataV4 metadata = new MacMetadataV4();

		final String path = file.getPath();

		// Don't try to fetch catalog info for the resource fork.
		if (path.endsWith("/..namedfork/rsrc")) {
			log.debug("Not attempting to fetch metadata for resource fork={}", path);
		} else {
			MacMetadataLibrary.c42_metadata_v4 nativeMetadata =
					metadataLibrary.c42_read_metadata(path, file.isDirectory());
			// The native struct is freed right after its fields are copied into metadata; a null
			// result leaves the native-derived fields at their defaults, and the stat and xattr
			// steps below still run.
			if (nativeMetadata != null) {
				metadata.populateFieldsFromNativeMetadata(nativeMetadata);
				metadataLibrary.c42_metadata_v4_free(nativeMetadata);
			} else {
				log.info("Unable to fetch native metadata for file={}", file);
			}
		}

		// lstat describes a symlink itself rather than its target; if it returns null, the BSD
		// flags and device id are left unset.
		final DarwinStat stat = darwinPlatform.lstat(path);
		if (stat != null) {
			metadata.setBsdFlags(stat.getStFlags());
			metadata.setSpecialDeviceId(stat.getSpecialDeviceId());
		}
		metadata.setXattrs(darwinPlatform.getXattrs(path));

		return metadata;
	}

	@Override
	public void applyMetadata(final MetadataItem item) throws Exception {
		final File file = item.getOutputFile();
		AMetadata metadata = item.getMetadata();

		log.trace("applyMetadata: start processing file={}", file);
		// Older V1 objects are converted first, so the V4 branch below handles both formats.
		if (metadata instanceof MacMetadataV1) {
			log.debug("Converting previous metadata object to V4: {}", metadata);
			metadata = conversionUtility.convertToV4((MacMetadataV1) metadata);
		}
		if (metadata instanceof MacMetadataV4) {
			// The item is marked applied up front; the deferral branch resets this to false when
			// the item is postponed.
			item.setApplied(true);
			final MacMetadataV4 macMetadata = (MacMetadataV4) metadata;
			int mode = macMetadata.getNativeMetadata().mode.intValue();
			// Locked files, and files that are not user writable (or have mode 0) when not running as root,
			// are deferred on the first pass.
			if (!item.isDeferred()) {
				// Deferral happens only as a non-root user, except for locked items, which are
				// deferred for every user. Example: mode 0444 has no user-write bit, so for a
				// non-root user the item is set aside; on the second pass isDeferred() is true and
				// the else branch clears the flag and applies everything.
				if (isLocked(macMetadata.getBsdFlags())
						|| ((mode == 0 || !PosixFileCommands.isUserWritable(mode)) && PosixProcessCommands.getuid() != 0)) {
					log.debug("Deferring metadata={} for file={}", metadata, file);

					item.setApplied(false);
					item.setDeferred(true);
					log.trace("applyMetadata: deferring file={}", file);
					return;
				}
			} else {
				log.trace("applyMetadata: not deferring file={}", file);
				item.setDeferred(false);
			}

			log.trace("Setting metadata={} on file={}", metadata, file);

			final String aclText = macMetadata.getAclText();
			if (aclText != null) {
				aclUtil.setACLFromText(file, aclText);
				log.trace("applyMetadata: set ACL for file={}", file);
			}

			if (darwinPlatform != null) {
				final byte[] xattrsBytes = macMetadata.getXattrs();
				if (xattrsBytes != null) {
					final XAttrs xattrs = new XAttrs(xattrsBytes);
					darwinPlatform.setXAttrs(file.getPath(), xattrs);
					log.trace("applyMetadata: set xattrs for file={}", file);
				}
			}

			MacMetadataLibrary.c42_metadata_v4 nativeMetadata = macMetadata.getNativeMetadata();
			// With mode 0, the native permission and ownership write is skipped, but catalog info
			// and flags are still written.
			if (mode != 0) {
				metadataLibrary.c42_write_permissions(file.getPath(), nativeMetadata);
			} else {
				log.debug("Permission mode is 0, not setting ownership for {}", file);
			}

			log.trace("applyMetadata: setting catalog info for file={}", file);
			metadataLibrary.c42_write_metadata(file.getPath(), nativeMetadata);

			// BSD flags are set last because an immutable flag set earlier would block the ACL,
			// xattr, permission and catalog writes on the same file.
			if (darwinPlatform != null) {
				int bsdFlags = macMetadata.getBsdFlags();
				if (bsdFlags > 0) {
					darwinPlatform.lchflags(file.getPath(), bsdFlags);
					log.trace("applyMetadata: set bsdflags for file={}", file);
				}
			}
		} else {
			log.trace("Unsupported metadata type for file=" + file + ", metadata=" + metadata);
		}
	}

	/**
	 * @param itemToCreate the item with a v3 metadata associated
	 * @return true if the device was created
	 */
	@Override
	public boolean createDevice(final MetadataItem itemToCreate) {
		// Creating a device node here requires root; any other uid returns false without trying.
		if (PosixProcessCommands.getuid() != 0L) {
			return false;
		}

		AMetadata metadata = itemToCreate.getMetadata();
		if (metadata != null && metadata instanceof MacMetadataV3 && darwinPlatform != null) {
				final MacMetadataV3 meta3 = (MacMetadataV3) metadata;
				try {
					// Mode is narrowed to short and the device id to int before the native mknod
					// call.
					darwinPlatform.mknod(itemToCreate.getOutputFile().getPath(), (short) meta3.getMode(),
							(int) meta3.getSpecialDeviceId());
					return true;
				} catch (PlatformException e) {
					log.warn("Problem creating device! {}", e.toString());
				}
			}
		return false;
	}

	/**
	 * @param itemToCreate the item with a v1 metadata associated
	 * @return true if the FIFO was created
	 */
	@Override
	public boolean createFIFO(final MetadataItem itemToCreate) {
		AMetadata metadata = itemToCreate.getMetadata();
		// FIFO creation has no root check and only accepts V1 metadata; any other type returns
		// false.
		if (metadata != null && metadata instanceof MacMetadataV1 && darwinPlatform != null) {
			MacMetadataV1 meta1 = (MacMetadataV1) metadata;
			try {
				darwinPlatform.mkfifo(itemToCreate.getOutputFile().getPath(), (short) meta1.getMode());
				return true;
			} catch (PlatformException e) {
				log.warn("Problem creating FIFO! {}", e.toString());
			}
		}
		return false;
	}

	static final int UF_IMMUTABLE = 0x00000002;
	static final int SF_IMMUTABLE = 0x00020000;

	/**
	 * Example: flags 0x00000002 or 0x00020000 each give true, and 0x00000004 gives false, since
	 * only the two immutable bits are tested.
	 */
	boolean isLocked(int bsd_flags) {
		boolean isUserImmutable=((bsd_flags & UF_IMMUTABLE) == UF_IMMUTABLE);
		boolean isSuperUserImmutable=((bsd_flags & SF_IMMUTABLE) == SF_IMMUTABLE);
		return isUserImmutable || isSuperUserImmutable;
	}
}
