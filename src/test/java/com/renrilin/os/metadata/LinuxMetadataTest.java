/*
 * Runs on Linux only. Checks FileStat against files set up with java.nio, then carries permissions
 * and owner from one file to another through the metadata bytes, and checks that applying them to
 * a symlink leaves its target alone.
 */
package com.renrilin.os.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.os.file.FileStat;
import com.renrilin.os.linux.metadata.LinuxMetadataHandler;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

/**
 * A file's stat and its metadata as the backup saves them (MetadataServices.getMetadataBytes) and
 * the restore applies them (buildMetadata, then the handler's applyMetadata).
 */
@EnabledOnOs(OS.LINUX)
class LinuxMetadataTest {

	@TempDir
	File tmp;

	private static String perms(File f) throws Exception {
		// NOFOLLOW_LINKS reads the permissions of the path itself, not of what a link points to.
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS));
	}

	@Test
	void statTellsTypesLengthsAndTimes() throws Exception {
		File file = new File(tmp, "a.txt");
		Files.write(file.toPath(), new byte[] { 1, 2, 3, 4, 5 });
		// A whole number of seconds, so file systems that keep no milliseconds still return it
		// exactly.
		long mtime = 1_600_000_000_000L;
		Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(mtime));
		File link = new File(tmp, "link");
		Files.createSymbolicLink(link.toPath(), file.toPath());

		FileStat stat = FileStat.getFileStat(file);
		assertTrue(stat.exists());
		assertEquals(FileStat.Type.FILE, stat.getFileType());
		assertEquals(5, stat.length());
		assertEquals(mtime, stat.lastModified());
		FileStat dir = FileStat.getFileStat(tmp);
		assertEquals(FileStat.Type.DIR, dir.getFileType());
		// A directory reports length 0 here, whatever size the file system gives it.
		assertEquals(0, dir.length());
		// getFileStat does not follow the link, since it reports SYMLINK rather than FILE.
		assertEquals(FileStat.Type.SYMLINK, FileStat.getFileStat(link).getFileType());
		assertTrue(FileStat.isSymlink(link));
		// A missing file gives a stat with exists false rather than an exception.
		assertFalse(FileStat.getFileStat(new File(tmp, "none")).exists());
	}

	@Test
	void modeAndOwnerSurviveTheTripThroughTheArchive() throws Exception {
		File source = new File(tmp, "source");
		Files.write(source.toPath(), new byte[] { 1 });
		Files.setPosixFilePermissions(source.toPath(), PosixFilePermissions.fromString("rw-r-----"));
		File restored = new File(tmp, "restored");
		Files.write(restored.toPath(), new byte[] { 1 });
		// restored starts at rw------- so that applying source's rw-r----- shows as a change.
		Files.setPosixFilePermissions(restored.toPath(), PosixFilePermissions.fromString("rw-------"));

		MetadataServices services = MetadataServices.getInstance();
		assertTrue(services.getHandler() instanceof LinuxMetadataHandler);
		byte[] bytes = services.getMetadataBytes(source);
		assertNotNull(bytes);
		AMetadata metadata = services.buildMetadata(ByteBuffer.wrap(bytes));
		assertTrue(services.getHandler().applyMetadata(restored, FileStat.Type.FILE, metadata, false));
		assertEquals("rw-r-----", perms(restored));
		// Both files are made by the test's user, so this checks the applied owner is still that
		// user.
		assertEquals(Files.getOwner(source.toPath()), Files.getOwner(restored.toPath()));

		// A symlink keeps its own mode; its target is not changed.
		File link = new File(tmp, "link");
		Files.createSymbolicLink(link.toPath(), restored.toPath());
		// Reset to rw------- before applying to the link, so a change reaching the target would
		// show as rw-r-----.
		Files.setPosixFilePermissions(restored.toPath(), PosixFilePermissions.fromString("rw-------"));
		assertTrue(services.getHandler().applyMetadata(link, FileStat.Type.SYMLINK, metadata, false));
		assertEquals("rw-------", perms(restored));
	}
}
