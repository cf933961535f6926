/*
 * Gathers received contribution packages from files and folders, reads each package's
 * contributions.json into ReceivedContribution items with their audio and photo files, and
 * provides filtering and entry lookup helpers. load calls findPackages, which walks folders to a
 * limited depth and collects folders holding contributions.json as well as .zip files. readPackage
 * then reads folders in place, or opens zips and copies their media into a per-zip folder under
 * mMediaRoot. Packages that yield null are listed as unreadable, contributions are deduplicated by
 * id across packages, and the result is sorted newest first.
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

/**
 * Finds, reads, flattens, and filters received contribution deliveries.
 */
public class ReceivedContributionsManager {
	/**
	 * Used by matches: NEW_WORDS keeps items where isNewWord is true, COMMENTS keeps items where
	 * isEntryComment is true, and ALL keeps every item.
	 */
	public enum TypeFilter { ALL, NEW_WORDS, COMMENTS }

	public static class LoadResult {
		private final List<ReceivedContribution> mContributions = new ArrayList<>();
		private final List<File> mUnreadableFiles = new ArrayList<>();
		/**
		 * Counts only packages that were read, so this plus the unreadable file count equals the
		 * number of packages found.
		 */
		private int mPackageCount;

		public List<ReceivedContribution> getContributions() { return mContributions; }
		public List<File> getUnreadableFiles() { return mUnreadableFiles; }
		public int getPackageCount() { return mPackageCount; }
	}

	private static final String TEMP_FOLDER = "contributions-received";
	private static final String ZIP_EXTENSION = ".zip";
	/**
	 * A source is depth 0 and folders up to depth 4 are listed, so a package can be found as deep
	 * as five levels below a source.
	 */
	private static final int MAX_FOLDER_DEPTH = 4;
	/**
	 * The check uses the entry's declared size, which is -1 when the zip does not record it, and
	 * such entries are still read.
	 */
	private static final long MAX_ENVELOPE_BYTES = 20L * 1024L * 1024L;
	private final File mMediaRoot;

	public ReceivedContributionsManager() {
		this(new File(FileUtils.fileSep(FileManager.getTempAppBuilderDir(),
			TEMP_FOLDER)));
	}

	public ReceivedContributionsManager(File mediaRoot) {
		mMediaRoot = mediaRoot;
	}

	public LoadResult load(List<File> sources) {
		LoadResult result = new LoadResult();
		Set<String> ids = new HashSet<String>();
		for (File source: findPackages(sources)) {
			List<ReceivedContribution> items = readPackage(source);
			if (items == null) {
				result.mUnreadableFiles.add(source);
				continue;
			}
			result.mPackageCount++;
			for (ReceivedContribution item: items) {
				if (ids.add(item.getContribution().getId()))
					result.mContributions.add(item);
			}
		}
		// Newest first, with null creation times last; for example, times 10, null, 30 sort as 30,
		// 10, null.
		result.mContributions.sort((a, b) -> a.getCreatedAt() == null ?
			(b.getCreatedAt() == null ? 0 : 1) : b.getCreatedAt() == null ? -1 :
			b.getCreatedAt().compareTo(a.getCreatedAt()));
		return result;
	}

	public List<File> findPackages(List<File> sources) {
		List<File> result = new ArrayList<File>();
		for (File source: sources)
			addPackages(source, 0, result);
		return result;
	}

	private void addPackages(File path, int folderDepth, List<File> sources) {
		if (path.isDirectory()) {
			// A folder holding contributions.json counts as one package and is not searched
			// further, even for nested zips.
			if (new File(path, "contributions.json")
				.isFile())
				sources.add(path);
			else if (folderDepth <= MAX_FOLDER_DEPTH) {
				File[] children = path.listFiles();
				if (children != null) {
					List<File> ordered = new ArrayList<File>();
					Collections.addAll(ordered, children);
					// Sorting makes the walk order stable, which decides which copy of a duplicate
					// id load keeps.
					Collections.sort(ordered);
					for (File child: ordered)
						addPackages(child, folderDepth + 1, sources);
				}
			}
		} else if (path.isFile() && path.getName().toLowerCase(Locale.ROOT)
			.endsWith(ZIP_EXTENSION))
			sources.add(path);
	}

	private List<ReceivedContribution> readPackage(File source) {
		// findPackages only yields folders or .zip files, so anything that is not a directory is
		// treated as a zip.
		return source.isDirectory() ? readFolder(source) : readZip(source);
	}

	private List<ReceivedContribution> readFolder(File folder) {
		List<ReceivedContribution> result = null;
		try {
			String json = new String(Files.readAllBytes(new File(folder,
				"contributions.json").toPath()),
				StandardCharsets.UTF_8);
			ContributionEnvelope envelope = ContributionJson.readEnvelope(
				json);
			// A null envelope leaves the result null, so load reports the folder as unreadable.
			if (envelope != null) {
				result = new ArrayList<ReceivedContribution>();
				for (Contribution contribution: envelope.getContributions()) {
					ReceivedContribution item = new ReceivedContribution(
						contribution, envelope, folder,
						getMediaInFolder(folder, contribution.getAudioFilename()),
						getMediaInFolder(folder, contribution.getPhotoFilename()));
					result.add(item);
				}
			}
		} catch (IOException e) {
			System.out.println("Unable to read contributions in " + folder +
				": " + e.getMessage());
		}
		return result;
	}

	private File getMediaInFolder(File folder, String filename) {
		File result = null;
		if (StringUtils.isNotBlank(filename)) {
			try {
				// Only accept files that stay inside the package folder
				File source = new File(folder, filename).getCanonicalFile();
				if (source.isFile() &&
					source.toPath().startsWith(folder.getCanonicalFile().toPath()))
					result = source;
			} catch (IOException e) {
				// An unresolvable path is treated as missing media rather than failing the
				// package.
				result = null;
			}
		}
		return result;
	}

	private List<ReceivedContribution> readZip(File source) {
		List<ReceivedContribution> result = null;
		try (ZipFile zipFile = new ZipFile(source)) {
			ZipEntry envelopeEntry = zipFile.getEntry(
				"contributions.json");
			// A missing or oversized contributions.json gives a null envelope, so the zip is
			// counted as unreadable.
			ContributionEnvelope envelope = envelopeEntry == null ||
				envelopeEntry.getSize() > MAX_ENVELOPE_BYTES ? null :
				ContributionJson.readEnvelope(readText(zipFile, envelopeEntry));
			if (envelope != null) {
				// The media folder is created only once a valid envelope has been read.
				File mediaDir = getMediaDir(source);
				result = new ArrayList<ReceivedContribution>();
				for (Contribution contribution: envelope.getContributions()) {
					ReceivedContribution item = new ReceivedContribution(
						contribution, envelope, source,
						extractMedia(zipFile, contribution.getAudioFilename(), mediaDir),
						extractMedia(zipFile, contribution.getPhotoFilename(), mediaDir));
					result.add(item);
				}
			}
		} catch (IOException e) {
			System.out.println("Unable to read contributions package " + source +
				": " + e.getMessage());
		}
		return result;
	}

	private static String readText(ZipFile zipFile, ZipEntry entry) throws IOException {
		try (InputStream is = zipFile.getInputStream(entry)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = is.read(buffer)) > 0)
				out.write(buffer, 0, count);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	private File extractMedia(ZipFile zipFile, String filepath, File mediaDir) {
		File result = null;
		ZipEntry entry = StringUtils.isNotBlank(filepath) ?
			zipFile.getEntry(filepath) : null;
		// Media is flattened to its base name inside mediaDir. A missing or directory entry gives
		// a blank name, which leaves the result null.
		String filename = entry == null || entry.isDirectory() ? "" :
			StringUtils.filenameWithoutPath(filepath);
		if (StringUtils.isNotBlank(filename)) {
			File destination = new File(mediaDir, filename);
			// Skips the copy when an identical file is already in place, so reloading the same zip
			// does not rewrite its media.
			if (isSameFile(destination, entry)) {
				result = destination;
			} else {
				try (InputStream is = zipFile.getInputStream(entry)) {
					Files.copy(is, destination.toPath(),
						StandardCopyOption.REPLACE_EXISTING);
					result = destination;
				} catch (IOException e) {
					// A failed copy drops only this media file, and the contribution is still
					// returned.
					System.out.println("Unable to take " + filepath +
						" out of " + zipFile.getName() + ": " + e.getMessage());
				}
			}
		}
		return result;
	}

	private static boolean isSameFile(File file, ZipEntry entry) {
		boolean result = false;
		// getCrc returns -1 when the zip does not record a CRC, and in that case the file is
		// always copied again.
		if (file.isFile() && entry.getSize() == file.length() &&
			entry.getCrc() >= 0) {
			try (InputStream is = Files.newInputStream(file.toPath())) {
				CRC32 crc = new CRC32();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = is.read(buffer)) > 0)
					crc.update(buffer, 0, count);
				result = crc.getValue() == entry.getCrc();
			} catch (IOException e) {
				result = false;
			}
		}
		return result;
	}
	private File getMediaDir(File source) throws IOException {
		// Appending the hex hash of the absolute path keeps two "batch.zip" files in different
		// folders from sharing one media folder, for example "batch-1a2b3c".
		String name = StringUtils.filenameWithoutPathAndExt(source.getName()) +
			"-" + Integer.toHexString(source.getAbsolutePath().hashCode());
		File result = new File(mMediaRoot, name);
		Files.createDirectories(result.toPath());
		return result;
	}

	public static boolean matches(ReceivedContribution item, TypeFilter type,
		String query) {
		Contribution contribution = item.getContribution();
		boolean result = switch (type) {
			case NEW_WORDS -> contribution.isNewWord();
			case COMMENTS -> contribution.isEntryComment();
			default -> true;
		};
		// A blank or null query becomes empty, so only the type test decides the result.
		String normalizedQuery = StringUtils.nullToEmpty(query).trim()
			.toLowerCase(Locale.ROOT);
		if (result && !normalizedQuery.isEmpty()) {
			// The search text joins the word, the contribution text and every contributor detail
			// value, so a query can also match a contributor's name.
			StringBuilder haystack = new StringBuilder();
			haystack.append(contribution.getWord()).append('\n')
				.append(contribution.getText());
			for (String name: item.getEnvelope().getContributorDetails().values())
				haystack.append('\n').append(name);
			String normalized = Contribution.normalize(haystack.toString())
				.toLowerCase(Locale.ROOT);
			// The query is normalized the same way as the search text, so the two compare on equal
			// terms.
			result = normalized.contains(Contribution.normalize(normalizedQuery));
		}
		return result;
	}

	/**
	 * Returns the id of the first entry whose guid matches ignoring case and whose id is not
	 * blank. Returns null for a null lexicon, a blank guid, a lexicon that cannot be edited, or no
	 * such entry.
	 */
	public static String findEditableEntryId(Lexicon lexicon, String guid) {
		String result = null;
		if (lexicon != null && StringUtils.isNotBlank(guid) &&
			LexiconEditManager.canEdit(lexicon)) {
			// Entries are only present once the lexicon is loaded, so it is loaded here on demand.
			if (!lexicon.isLoaded())
				new DabFileManager().loadLexicon(lexicon);
			for (Entry entry: lexicon.getEntries()) {
				if (guid.equalsIgnoreCase(entry.getGuid()) &&
					StringUtils.isNotBlank(entry.getId())) {
					result = entry.getId();
					break;
				}
			}
		}
		return result;
	}
}
