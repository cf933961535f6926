/*
 * Gathers contribution packages from the files and folders the user picks, reads each package's
 * contributions.json envelope, and wraps every contribution in a ReceivedContribution tied to its
 * package and media files. load drives the flow: findPackages walks the inputs, readPackage
 * chooses folder or zip reading, and the results are de-duplicated by contribution id and sorted
 * newest first. Media in a zip is extracted into a folder for that zip under the media root, while
 * media in a folder package is used in place. The static matches and findEditableEntryId helpers
 * filter the loaded list and map a guid to an editable lexicon entry id.
 */
package org.renvaren.app.builder.dictionary.contribution;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.dictionary.DabFileManager;
import org.renvaren.app.builder.dictionary.editor.LexiconEditManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.contribution.Contribution;
import org.renvaren.app.lib.dictionary.contribution.ContributionEnvelope;
import org.renvaren.app.lib.dictionary.contribution.ContributionJson;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class ReceivedContributionsManager {
	private static final String TEMP_FOLDER = "contributions-received";
	private static final String ZIP_EXTENSION = ".zip";
	/**
	 * Input folders count as depth 0. A folder's children are listed only while its depth is at
	 * most 4, so items at depth 5 are still checked as packages or zips, but a plain folder at
	 * depth 5 is not opened.
	 */
	private static final int MAX_FOLDER_DEPTH = 4;
	/**
	 * A zip whose contributions.json entry declares more than 20 MiB (20,971,520 bytes) is not
	 * parsed, so readZip returns null and the zip is reported as unreadable.
	 */
	private static final long MAX_ENVELOPE_BYTES = 20 * 1024 * 1024;

	public enum TypeFilter {
		ALL, NEW_WORDS, COMMENTS
	}

	/**
	 * Outcome of one load call, filled in directly by load: the accepted contributions, the
	 * packages that could not be read, and how many packages were read.
	 */
	public static class LoadResult {
		private final List<ReceivedContribution> mContributions = new ArrayList<>();
		private final List<File> mUnreadableFiles = new ArrayList<>();
		/**
		 * Counts every readable package, including one whose contributions were all dropped as
		 * duplicates.
		 */
		private int mPackageCount = 0;

		public List<ReceivedContribution> getContributions() {
			return mContributions;
		}

		public List<File> getUnreadableFiles() {
			return mUnreadableFiles;
		}

		public int getPackageCount() {
			return mPackageCount;
		}
	}

	/**
	 * Parent of the per-zip extraction folders; folder packages never write here.
	 */
	private final File mMediaRoot;

	public ReceivedContributionsManager() {
		this(new File(FileUtils.fileSep(FileManager.getTempAppBuilderDir(), TEMP_FOLDER)));
	}

	public ReceivedContributionsManager(File mediaRoot) {
		mMediaRoot = mediaRoot;
	}

	/**
	 * Packages are read in the order findPackages returns them, so when two packages carry the
	 * same contribution id, the first one found wins. Only a null from readPackage marks a file
	 * unreadable; a package with an empty contribution list still counts as read.
	 */
	public LoadResult load(List<File> files) {
		LoadResult result = new LoadResult();
		Set<String> ids = new HashSet<>();
		for (File packageFile : findPackages(files)) {
			List<ReceivedContribution> contributions = readPackage(packageFile);
			if (contributions == null) {
				result.mUnreadableFiles.add(packageFile);
				continue;
			}
			result.mPackageCount++;
			for (ReceivedContribution item : contributions) {
				if (ids.add(item.getContribution().getId())) {
					result.mContributions.add(item);
				}
			}
		}
		// Descending string comparison of creation times, so newest first holds only when all
		// timestamps share one sortable text format.
		result.mContributions.sort((a, b) -> b.getCreatedAt().compareTo(a.getCreatedAt()));
		return result;
	}

	public List<File> findPackages(List<File> files) {
		List<File> result = new ArrayList<>();
		for (File file : files) {
			addPackages(file, 0, result);
		}
		return result;
	}

	/**
	 * A folder that holds contributions.json is itself a package, and its contents are not
	 * searched further. Other folders have their children visited in sorted order, so results are
	 * stable across runs. A file counts only by its extension, compared case-insensitively, so
	 * "Pack.ZIP" is accepted.
	 */
	private void addPackages(File file, int depth, List<File> result) {
		if (file.isDirectory()) {
			if (new File(file, "contributions.json").isFile()) {
				result.add(file);
			} else if (depth <= MAX_FOLDER_DEPTH) {
				File[] children = file.listFiles();
				// listFiles gives null on an I/O error, and such a folder is skipped without a
				// report.
				if (children != null) {
					List<File> sorted = new ArrayList<>();
					Collections.addAll(sorted, children);
					Collections.sort(sorted);
					for (File child : sorted) {
						addPackages(child, depth + 1, result);
					}
				}
			}
		} else if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(ZIP_EXTENSION)) {
			result.add(file);
		}
	}

	private List<ReceivedContribution> readPackage(File packageFile) {
		return packageFile.isDirectory() ? readFolder(packageFile) : readZip(packageFile);
	}

	/**
	 * Returns null when the JSON cannot be read or readEnvelope returns null; load records that
	 * null as an unreadable package.
	 */
	private List<ReceivedContribution> readFolder(File folder) {
		List<ReceivedContribution> result = null;
		try {
			String json = new String(Files.readAllBytes(new File(folder, "contributions.json").toPath()), StandardCharsets.UTF_8);
			ContributionEnvelope envelope = ContributionJson.readEnvelope(json);
			if (envelope != null) {
				result = new ArrayList<>();
				for (Contribution contribution : envelope.getContributions()) {
					result.add(new ReceivedContribution(contribution, envelope, folder, getMediaInFolder(folder, contribution.getAudioFilename()), getMediaInFolder(folder, contribution.getPhotoFilename())));
				}
			}
		} catch (IOException e) {
			System.out.println("Unable to read contributions in " + folder + ": " + e.getMessage());
		}
		return result;
	}

	private File getMediaInFolder(File folder, String path) {
		File result = null;
		if (StringUtils.isNotBlank(path)) {
			try {
				// Only accept files that lie inside the package folder
				File file = new File(folder, path).getCanonicalFile();
				// Both paths are canonical, so ".." segments and links are resolved before the
				// prefix check, and "../x.mp3" yields null. Blank names and missing files also
				// yield null.
				if (file.isFile() && file.toPath().startsWith(folder.getCanonicalFile().toPath())) {
					result = file;
				}
			} catch (IOException e) {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Follows the same null-on-failure contract as readFolder, and a missing contributions.json
	 * entry also gives null. Media for every contribution is extracted while the zip is still
	 * open.
	 */
	private List<ReceivedContribution> readZip(File zipFile) {
		List<ReceivedContribution> result = null;
		try (ZipFile zip = new ZipFile(zipFile)) {
			ZipEntry envelopeEntry = zip.getEntry("contributions.json");
			ContributionEnvelope envelope = null;
			if (envelopeEntry != null && envelopeEntry.getSize() <= MAX_ENVELOPE_BYTES) {
				envelope = ContributionJson.readEnvelope(readText(zip, envelopeEntry));
			}
			if (envelope != null) {
				File mediaDir = getMediaDir(zipFile);
				result = new ArrayList<>();
				for (Contribution contribution : envelope.getContributions()) {
					result.add(new ReceivedContribution(contribution, envelope, zipFile, extractMedia(zip, contribution.getAudioFilename(), mediaDir), extractMedia(zip, contribution.getPhotoFilename(), mediaDir)));
				}
			}
		} catch (IOException e) {
			System.out.println("Unable to read contributions package " + zipFile + ": " + e.getMessage());
		}
		return result;
	}

	/**
	 * Reads the whole entry into memory until read reports no more bytes, then decodes it as
	 * UTF-8.
	 */
	private static String readText(ZipFile zip, ZipEntry entry) throws IOException {
		try (InputStream is = zip.getInputStream(entry)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = is.read(buffer)) > 0) {
				bytes.write(buffer, 0, count);
			}
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The entry is looked up by its exact path, but only the last path segment names the output,
	 * so "media/a.mp3" becomes mediaDir/a.mp3. Returns null for a blank path, a missing or
	 * directory entry, or a failed copy.
	 */
	private File extractMedia(ZipFile zip, String path, File mediaDir) {
		File result = null;
		ZipEntry entry = StringUtils.isNotBlank(path) ? zip.getEntry(path) : null;
		String filename = entry != null && !entry.isDirectory() ? StringUtils.filenameWithoutPath(path) : "";
		if (StringUtils.isNotBlank(filename)) {
			File file = new File(mediaDir, filename);
			// Skip extraction if an identical copy is already present
			if (isSameFile(file, entry)) {
				result = file;
			} else {
				try (InputStream is = zip.getInputStream(entry)) {
					// REPLACE_EXISTING lets a changed entry overwrite an earlier extraction of the
					// same name.
					Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					result = file;
				} catch (IOException e) {
					System.out.println("Unable to take " + path + " out of " + zip.getName() + ": " + e.getMessage());
				}
			}
		}
		return result;
	}

	/**
	 * Sizes are compared first, and the file is read for a CRC-32 only when they match and the
	 * entry's CRC is known (getCrc is -1 when unknown). A mismatch or a read error means the entry
	 * is extracted again.
	 */
	private static boolean isSameFile(File file, ZipEntry entry) {
		boolean result = false;
		if (file.isFile() && entry.getSize() == file.length() && entry.getCrc() >= 0) {
			try (InputStream is = Files.newInputStream(file.toPath())) {
				CRC32 crc = new CRC32();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = is.read(buffer)) > 0) {
					crc.update(buffer, 0, count);
				}
				result = crc.getValue() == entry.getCrc();
			} catch (IOException e) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * The folder name is the zip's base name plus the hex hash of its absolute path, for example
	 * "batch-1a2b3c". Same-named zips in different folders therefore extract apart, and rereading
	 * one zip reuses its folder. The folder is created when absent.
	 */
	private File getMediaDir(File zipFile) throws IOException {
		String name = StringUtils.filenameWithoutPathAndExt(zipFile.getName()) + "-" + Integer.toHexString(zipFile.getAbsolutePath().hashCode());
		File dir = new File(mMediaRoot, name);
		Files.createDirectories(dir.toPath());
		return dir;
	}

	/**
	 * The type filter decides first, and the search can only narrow that result; a blank search
	 * keeps everything that passes the type. The search text is trimmed, lowercased and
	 * normalized, then looked for in the word, the text and every contributor detail value, joined
	 * by newlines.
	 */
	public static boolean matches(ReceivedContribution item, TypeFilter type, String search) {
		Contribution contribution = item.getContribution();
		boolean result;
		switch (type) {
		case NEW_WORDS:
			result = contribution.isNewWord();
			break;
		case COMMENTS:
			result = contribution.isEntryComment();
			break;
		case ALL:
		default:
			result = true;
			break;
		}
		String text = StringUtils.nullToEmpty(search).trim().toLowerCase(Locale.ROOT);
		if (result && !text.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append(contribution.getWord()).append('\n').append(contribution.getText());
			for (String value : item.getEnvelope().getContributorDetails().values()) {
				sb.append('\n').append(value);
			}
			String all = Contribution.normalize(sb.toString()).toLowerCase(Locale.ROOT);
			result = all.contains(Contribution.normalize(text));
		}
		return result;
	}

	/**
	 * Returns null unless the lexicon is given, the guid is not blank and the lexicon is editable.
	 * Entries are loaded on demand, and the id returned is that of the first entry whose guid
	 * matches case-insensitively and whose id is not blank.
	 */
	public static String findEditableEntryId(Lexicon lexicon, String guid) {
		String result = null;
		if (lexicon != null && StringUtils.isNotBlank(guid) && LexiconEditManager.canEdit(lexicon)) {
			if (!lexicon.isLoaded()) {
				new DabFileManager().loadLexicon(lexicon);
			}
			for (Entry entry : lexicon.getEntries()) {
				if (guid.equalsIgnoreCase(entry.getGuid()) && StringUtils.isNotBlank(entry.getId())) {
					result = entry.getId();
					break;
				}
			}
		}
		return result;
	}
}
