package org.renvaren.app.builder.dictionary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a FieldWorks backup (.fwbackup, a zip of the project folder) of a project in which the
 * project's data file is replaced by the edited copy, so the edits can be tried in FieldWorks
 * by restoring the backup.
 */
public final class FieldWorksTestBackupExporter {
	// FieldWorks keeps its own backups here; they are not part of a backup.
	private static final String BACKUPS_FOLDER = "Backups";

	private FieldWorksTestBackupExporter() {
	}

	/**
	 * Zips every file of projectDir (paths relative to it) into destination, writing the content
	 * of editedData in place of projectData.
	 */
	public static void exportBackup(File projectDir, File projectData, File editedData, File destination)
			throws IOException {
		Path root = projectDir.toPath().toAbsolutePath().normalize();
		Path dataPath = projectData.toPath().toAbsolutePath().normalize();
		Path destPath = destination.toPath().toAbsolutePath().normalize();
		// Only the Backups folder at the top of the project is left out.
		Path backupsPath = root.resolve(BACKUPS_FOLDER);
		try (OutputStream out = Files.newOutputStream(destPath);
				ZipOutputStream zip = new ZipOutputStream(out);
				Stream<Path> paths = Files.walk(root)) {
			// Sorted so the entries come in path order and repeated exports list them the same
			// way.
			for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
				// Skipping the destination stops a backup written inside the project from zipping
				// itself. Folders get no entries of their own.
				if (!Files.isRegularFile(path) || path.equals(destPath) || path.startsWith(backupsPath))
					continue;
				// The entry keeps the data file's path but takes the edited file's content.
				Path source = path.equals(dataPath) ? editedData.toPath() : path;
				// Zip entry names use '/', so Windows separators are replaced.
				zip.putNextEntry(new ZipEntry(root.relativize(path).toString().replace('\\', '/')));
				try (InputStream in = Files.newInputStream(source)) {
					in.transferTo(zip);
				}
				zip.closeEntry();
			}
		} catch (IOException e) {
			// The streams are already closed when this runs, so the partial zip can be deleted
			// before the error is rethrown.
			Files.deleteIfExists(destPath);
			throw e;
		}
	}

	/**
	 * Returns the data file among candidates that is the source itself or has exactly the same
	 * content, or null when there is none.
	 */
	public static File findMatchingProjectDataFile(File source, List<File> candidates) throws IOException {
		Path sourcePath = source.toPath().toAbsolutePath().normalize();
		for (File candidate : candidates) {
			// A path match is checked over all candidates first, so it wins over an earlier
			// candidate with the same content.
			if (candidate.toPath().toAbsolutePath().normalize().equals(sourcePath))
				return candidate;
		}
		for (File candidate : candidates) {
			// mismatch gives -1 only for identical content; candidates that are not files are
			// skipped.
			if (candidate.isFile() && Files.mismatch(sourcePath, candidate.toPath()) == -1L)
				return candidate;
		}
		return null;
	}
}
