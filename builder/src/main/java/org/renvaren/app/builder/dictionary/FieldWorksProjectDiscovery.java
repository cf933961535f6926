/*
 * Finds candidate FLEx project data files by walking per-user and machine-wide project folders up
 * to four levels deep, keeping regular files whose extension is fwdata in any letter case. Results
 * are de-duplicated by lower-cased absolute path and sorted by file name, ignoring case.
 */
package org.renvaren.app.builder.dictionary;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.renvaren.app.lib.common.utils.StringUtils;

/** Finds FieldWorks .fwdata project files in common locations. */
public final class FieldWorksProjectDiscovery {
	private static final int MAX_SEARCH_DEPTH = 4;

	private FieldWorksProjectDiscovery() {
	}

	/** Returns .fwdata files found in FLEx's normal project locations. */
	public static List<File> findKnownDataFiles() {
		List<File> roots = new ArrayList<>();
		// Home-relative roots are added only when user.home is set and not blank; the ProgramData
		// root likewise needs that environment variable.
		String userHome = System.getProperty("user.home", "");
		if (StringUtils.isNotBlank(userHome)) {
			roots.add(Paths.get(userHome, "Documents", "FieldWorks", "Projects").toFile());
			roots.add(Paths.get(userHome, "OneDrive", "Documents", "FieldWorks", "Projects").toFile());
		}
		String programData = System.getenv("ProgramData");
		if (StringUtils.isNotBlank(programData)) {
			roots.add(Paths.get(programData, "SIL", "FieldWorks", "Projects").toFile());
		}
		// These fixed paths are added every time; when ProgramData names the same folder,
		// de-duplication in findDataFiles drops the repeated files.
		roots.add(new File("C:/ProgramData/SIL/FieldWorks/Projects"));
		roots.add(new File("C:/Users/Public/Documents/FieldWorks/Projects"));
		return findDataFiles(roots);
	}

	static List<File> findDataFiles(List<File> roots) {
		Map<String, File> filesByPath = new LinkedHashMap<>();
		for (File root : roots) {
			if (!root.isDirectory()) {
				continue;
			}
			// Depth counts from the root, so root/Project/Project.fwdata at depth 2 is found,
			// while files more than four levels below the root are not.
			try (Stream<Path> paths = Files.walk(root.toPath(), MAX_SEARCH_DEPTH)) {
				// The walk is lazy, so files found before a read error stay in the map and only
				// the rest of that root is skipped; putIfAbsent keeps the first File seen when
				// paths differ only in case.
				paths.filter(candidate -> Files.isRegularFile(candidate))
				.filter(path -> "fwdata".equalsIgnoreCase(StringUtils.getFilenameExt(path.toString())))
				.map(Path::toFile)
				.forEach(file -> filesByPath.putIfAbsent(file.getAbsolutePath().toLowerCase(Locale.ROOT), file));
			} catch (IOException | UncheckedIOException | SecurityException ignore) {
				// Skip folders that cannot be read by the current user.
			}
		}
		List<File> result = new ArrayList<>(filesByPath.values());
		// Sorting by name alone orders results the same whichever root each file came from.
		result.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
		return result;
	}
}
