/*
 * Checks FieldWorksTestBackupExporter on a small project folder made of text files. exportBackup
 * must zip the project with the edited data in place of the project's .fwdata and without the
 * Backups folder, and findMatchingProjectDataFile must pick a data file by its content rather than
 * its name.
 */
package org.renvaren.app.builder.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FieldWorksTestBackupExporterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates the parent folders first, so nested paths such as WritingSystemStore/seh.ldml need
	 * one call; the file is returned so each call can also declare a variable.
	 */
	private static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void backupHoldsEditedDataInPlaceOfProjectData() throws Exception {
		File project = tmp.newFolder("Sena");
		File data = write(new File(project, "Sena.fwdata"), "original");
		write(new File(project, "WritingSystemStore/seh.ldml"), "ldml");
		write(new File(project, "Backups/old.fwbackup"), "old backup");
		File edited = write(tmp.newFile("edited.fwdata"), "edited");
		File backup = new File(tmp.getRoot(), "test.fwbackup");

		FieldWorksTestBackupExporter.exportBackup(project, data, edited, backup);

		Map<String, String> entries = new HashMap<>();
		try (ZipFile zip = new ZipFile(backup)) {
			for (ZipEntry entry : java.util.Collections.list(zip.entries()))
				entries.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
		}
		// Exactly two entries: old.fwbackup under Backups must not be carried over, and the data
		// file appears once, under the project's file name but with the edited text.
		assertEquals(2, entries.size());
		assertEquals("edited", entries.get("Sena.fwdata"));
		assertEquals("ldml", entries.get("WritingSystemStore/seh.ldml"));
	}

	@Test
	public void projectDataFileIsFoundByContent() throws Exception {
		File source = write(tmp.newFile("copy.fwdata"), "lexicon data");
		File other = write(new File(tmp.newFolder("A"), "A.fwdata"), "other data");
		File same = write(new File(tmp.newFolder("B"), "B.fwdata"), "lexicon data");

		// B.fwdata matches because its text equals copy.fwdata's, although the names differ; with
		// only A in the list nothing matches and the result is null.
		assertEquals(same, FieldWorksTestBackupExporter.findMatchingProjectDataFile(source, Arrays.asList(other, same)));
		assertNull(FieldWorksTestBackupExporter.findMatchingProjectDataFile(source, Arrays.asList(other)));
	}
}
