/*
 * Edits a TestArchive's properties to say manifest version 6 and runs MigrationUtility over the
 * parent folder. It then checks that the version reads 7 again and that a cpmigrated6to7 marker
 * file sits next to the properties.
 */
package com.renrilin.backup.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The migration tool brings each archive under a partition folder to the current manifest version.
 */
class MigrationUtilityTest {

	@TempDir
	File tmp;

	@Test
	void migratesAVersion6Archive() throws Exception {
		File props = new File(TestArchive.make(tmp), "cp.properties");
		Files.writeString(props.toPath(), Files.readString(props.toPath()).replace("manifestVersion=7", "manifestVersion=6"));

		// The tool gets the parent folder and finds the archive inside it.
		new MigrationUtility().migrateRepository(tmp);

		assertTrue(Files.readString(props.toPath()).contains("manifestVersion=7"));
		assertTrue(new File(props.getParentFile(), "cpmigrated6to7").exists());
	}
}
