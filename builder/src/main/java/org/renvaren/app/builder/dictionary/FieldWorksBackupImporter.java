/*
 * Unpacks a FieldWorks backup archive into a new temporary folder: exactly one .fwdata entry is
 * copied to the folder root under its bare file name, then Settings.xml and any .fwdictconfig
 * files under ConfigurationSettings/ are copied with their relative paths. The returned data
 * file's parent is that temporary folder, and deleteTemporaryProject deletes that parent, so
 * callers pass the same File back to clean up. An IOException during extraction deletes the folder
 * before it is rethrown.
 */
package org.renvaren.app.builder.dictionary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

/** Extracts editable FLEx data from a FieldWorks backup. */
public final class FieldWorksBackupImporter {
	private static final String FWDATA_EXTENSION = ".fwdata";
	private static final String SETTINGS_PREFIX = "ConfigurationSettings/";

	private FieldWorksBackupImporter() {
	}

	/** Extracts the single .fwdata file and the dictionary settings into a new temporary folder. */
	public static File extractDataFile(File backupFile) throws IOException {
		// The folder is created before the archive is opened, so a backup that cannot be opened
		// still has its empty folder removed by the catch below.
		Path outputFolder = Files.createTempDirectory("dab-fieldworks-backup-");
		try (ZipFile zipFile = new ZipFile(backupFile)) {
			List<ZipEntry> dataEntries = getDataEntries(zipFile);
			// Zero entries and several entries both fail; a backup holding two projects is
			// rejected rather than one being picked.
			if (dataEntries.size() != 1) {
				throw new IOException("The FLEx backup must contain exactly one .fwdata project file.");
			}
			ZipEntry dataEntry = dataEntries.get(0);
			// Dropping the directory part puts the data file directly in the output folder, which
			// deleteTemporaryProject relies on when it deletes the file's parent.
			String dataFilename = StringUtils.filenameWithoutPath(dataEntry.getName());
			Path dataPath = outputFolder.resolve(dataFilename).normalize();
			copyEntry(zipFile, dataEntry, dataPath);
			extractDictionarySettings(zipFile, outputFolder);
			return dataPath.toFile();
		} catch (IOException e) {
			FileUtils.deleteFolder(outputFolder.toString());
			throw e;
		}
	}

	/** Removes the temporary folder that holds an extracted project. */
	public static void deleteTemporaryProject(File dataFile) {
		if (dataFile != null && dataFile.getParentFile() != null) {
			FileUtils.deleteFolder(dataFile.getParentFile().getAbsolutePath());
		}
	}

	private static List<ZipEntry> getDataEntries(ZipFile zipFile) {
		List<ZipEntry> result = new ArrayList<>();
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			// The extension test is case-insensitive, so a name ending in .FWDATA also counts.
			if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(FWDATA_EXTENSION)) {
				result.add(entry);
			}
		}
		return result;
	}

	private static void extractDictionarySettings(ZipFile zipFile, Path outputFolder) throws IOException {
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (!isRelevantConfiguration(entry)) {
				continue;
			}
			// Backslashes become slashes so Windows-style names resolve as subfolders; the
			// normalized destination must still lie under the output folder, so a name whose ..
			// segments climb out of it is rejected.
			String normalizedName = entry.getName().replace('\\', '/');
			Path destination = outputFolder.resolve(normalizedName).normalize();
			if (!destination.startsWith(outputFolder)) {
				throw new IOException("The FLEx backup contains an invalid configuration path.");
			}
			copyEntry(zipFile, entry, destination);
		}
	}

	private static boolean isRelevantConfiguration(ZipEntry entry) {
		String name = entry.getName().replace('\\', '/');
		// Unlike the .fwdata test, these name checks are case-sensitive.
		return !entry.isDirectory()
				&& name.startsWith(SETTINGS_PREFIX)
				&& (name.equals(SETTINGS_PREFIX + "Settings.xml")
						|| name.endsWith(".fwdictconfig"));
	}

	private static void copyEntry(ZipFile zipFile, ZipEntry entry, Path destination) throws IOException {
		Files.createDirectories(destination.getParent());
		try (InputStream input = zipFile.getInputStream(entry)) {
			// Files.copy with no options throws if the destination exists, so two entries that map
			// to the same path end the extraction.
			Files.copy(input, destination);
		}
	}
}
