/*
 * Copies the audio and picture files referenced in a source file into the given folders. copyMedia
 * reads each line, and copyMediaForLine looks up the line's marker in the options' marker-field
 * map to choose the audio folder, the pictures folder or nothing. copyMediaFile then resolves the
 * path and copies the file. Markers mapped to other fields, or missing from the map, are ignored.
 */
package org.renvaren.app.lib.dictionary.parser.toolbox;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.renvaren.app.lib.common.utils.StringUtils;

public class ToolboxMediaImporter {
	public void copyMedia(File sourceFile, ToolboxImportOptions options, File audioFolder, File picturesFolder)
			throws IOException {
		try (ToolboxLineReader reader = new ToolboxLineReader(sourceFile, options.getCharset())) {
			String line;
			while ((line = reader.readLine()) != null) {
				copyMediaForLine(sourceFile, options, audioFolder, picturesFolder, line);
			}
		}
	}

	private void copyMediaForLine(File sourceFile, ToolboxImportOptions options, File audioFolder, File picturesFolder, String line)
			throws IOException {
		ToolboxLine field = ToolboxLine.fromText(line);
		if (field != null) {
			String value = field.getText();
			ToolboxImportField importField = options.getMarkerFields().get(field.getMarker());
			if (importField == ToolboxImportField.PRONUNCIATION_AUDIO) {
				copyMediaFile(sourceFile, value, audioFolder);
			} else if (importField == ToolboxImportField.PICTURE) {
				copyMediaFile(sourceFile, value, picturesFolder);
			}
		}
	}

	private void copyMediaFile(File sourceFile, String value, File destinationFolder) throws IOException {
		if (StringUtils.isNotBlank(value)) {
			File mediaFile = new File(value.trim());
			// A relative value is resolved against the source file's folder: "media/a.wav" in
			// /data/dict.txt becomes /data/media/a.wav.
			if (!mediaFile.isAbsolute()) {
				mediaFile = new File(sourceFile.getParentFile(), value.trim());
			}
			// References to missing files or to directories are skipped without error.
			if (mediaFile.isFile()) {
				Files.createDirectories(destinationFolder.toPath());
				// Only the file name is kept, so same-named files from different folders land on
				// one destination, and the last one copied replaces the others.
				File destination = new File(destinationFolder, mediaFile.getName());
				// This skips copying a file onto itself, which happens when the referenced file
				// already sits in the destination folder.
				if (!mediaFile.getCanonicalFile().equals(destination.getCanonicalFile())) {
					// The read-only flag is cleared before the copy so REPLACE_EXISTING can
					// overwrite the target, and cleared again afterwards so the copy is left
					// writable.
					makeWritable(destination);
					Files.copy(mediaFile.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
					makeWritable(destination);
				}
			}
		}
	}

	/**
	 * Non-files are left alone. Where the file system has no DOS attribute view, the exception is
	 * ignored and only setWritable applies.
	 */
	private void makeWritable(File file) throws IOException {
		if (file.isFile()) {
			file.setWritable(true);
			try {
				Files.setAttribute(file.toPath(), "dos:readonly", false);
			} catch (UnsupportedOperationException e) {
			}
		}
	}
}
