package org.renvaren.app.builder.common.reader.books;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.AudioSources;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;

/**
 * Copies audio files (and timings files) for books from a source project's
 * data folder into the target project's data folder, mapping the audio source
 * definitions by equivalence rather than by the per-project Id.
 *
 *   - Audio sources are matched by equivalence. A source equivalent to one
 *     already in the target is reused (no duplicate source). A source with
 *     no equivalent is added to the target as a new source, unless this is
 *     turned off (see setAddNewSources).
 *   - Audio files: only files that live in the source data folder are copied
 *     to the target data folder; other files are referenced in place.
 *   - If a target audio file already exists with different content, the copy
 *     reports a conflict.
 */
public class BookAudioCopier
{

	public enum FileCopyResult
	{
		COPIED,
		CONFLICT, // existing target file has different content
		FAILED // unexpected error copying the file
	}

	private final AppLibrary mSourceLibrary;
	private final AppLibrary mTargetLibrary;

	// Source audio source id -> target audio source id, for matched sources.
	private final Map<String, String> mMatchedIds = new LinkedHashMap<String, String>();
	// Source audio source id -> the source-side AudioSource has no equivalent in the
	// target; it will be added as a new source when importing.
	private final Map<String, AudioSource> mNewSources = new LinkedHashMap<String, AudioSource>();
	// Whether audio sources with no equivalent in the target should be added as
	// new sources. Defaults to true.
	private boolean mAddNewSources = true;

	public BookAudioCopier(AppLibrary sourceLibrary, AppLibrary targetLibrary)
	{
		mSourceLibrary = sourceLibrary;
		mTargetLibrary = targetLibrary;
	}

	public boolean isSameProject()
	{
		return mSourceLibrary == mTargetLibrary;
	}

	/**
	 * Examines the audio sources used by the given (selected) books in the source
	 * project and maps each to an equivalent target audio source (or marks it as
	 * requiring a new source).
	 */
	public void mapAudioSources(List<Book> books)
	{
		mMatchedIds.clear();
		mNewSources.clear();
		// Within one project the ids already refer to the right sources, so no mapping is needed
		// and both maps stay empty.
		if (isSameProject())
			return;
		AudioSources sourceSources = mSourceLibrary.getConfig().getAudioSources();
		for (Book book : books)
		{
			for (AudioFileInfo afi : getAudioFiles(book))
			{
				String id = afi.getAudioSourceId();
				// Blank ids have no source to map, and an id already seen in either map is skipped
				// so each source is examined only once across all books.
				if (!StringUtils.isNotBlank(id) || mMatchedIds.containsKey(id) || mNewSources.containsKey(id))
					continue;
				AudioSource sourceSource = sourceSources.getFromId(id);
				if (sourceSource == null)
					continue;
				AudioSource targetSource = findEquivalentSource(sourceSource);
				if (targetSource != null)
					mMatchedIds.put(id, targetSource.getId());
				else
					mNewSources.put(id, sourceSource);
			}
		}
	}

	/**
	 * Returns the audio sources (from the source-project definitions) that have no
	 * equivalent in the target and so would be added as new sources when importing.
	 * The caller may prompt the user to choose whether to add them.
	 */
	public List<AudioSource> getNewAudioSources()
	{
		return new ArrayList<AudioSource>(mNewSources.values());
	}

	/**
	 * Controls whether audio sources with no equivalent in the target are added as
	 * new sources during import. When false, new sources are not added and the
	 * audio files that use them are treated as having no audio.
	 */
	public void setAddNewSources(boolean addNewSources)
	{
		mAddNewSources = addNewSources;
	}

	/**
	 * Removes audio files that use audio sources we were not able to map (e.g.
	 * sources with no equivalent in the target when new sources are not being
	 * added). Call after mapAudioSources. Returns true if anything was removed.
	 */
	public boolean removeUnmappedAudio(Book book)
	{
		boolean removed = false;
		if (isSameProject())
			return false;
		for (AudioInfo info : book.getAudioInfoList())
		{
			if (info.hasAudioFiles())
			{
				List<AudioFileInfo> toRemove = new ArrayList<AudioFileInfo>();
				for (AudioFileInfo afi : info.getAudioFiles())
				{
					if (!isMappable(afi))
						toRemove.add(afi);
				}
				removed |= info.getAudioFiles().removeAll(toRemove);
			}
			if (info.hasAudioFile() && !isMappable(info.getAudioFile()))
			{
				// Clear rather than remove, leaving an audio file with no
				// filename and no audio source
				info.getAudioFile().setFilename(null);
				info.getAudioFile().setAudioSourceId("");
				removed = true;
			}
			if (info.hasBackgroundAudioFile() && !isMappable(info.getBackgroundAudioFile()))
			{
				info.removeBackgroundAudioFile();
				removed = true;
			}
		}
		return removed;
	}

	/**
	 * Copies the audio and timing files referenced by the given book from the
	 * source project data folder to the target project data folder, and strips
	 * the path from the references to the copied files.
	 */
	public FileCopyResult copyAudioFiles(Book book, List<String> createdFiles)
	{
		FileCopyResult result = FileCopyResult.COPIED;
		if (isSameProject())
			return result;
		String sourceDataDir = mSourceLibrary.getDataDir();
		String targetAudioDir = FileUtils.fileSep(mTargetLibrary.getDataDir(), "audio");
		String targetTimingsDir = FileUtils.fileSep(mTargetLibrary.getDataDir(), "timings");
		for (AudioFileInfo afi : getAudioFiles(book))
		{
			// Copying stops at the first CONFLICT or FAILED, leaving the remaining files and
			// timings uncopied and their filenames unchanged; createdFiles still lists what was
			// made so the caller can undo it.
			if (result != FileCopyResult.COPIED)
				break;
			// Resolve the full filename relative to the source data folder
			String sourceFilename = FileManager.getFullAudioFilename(afi, sourceDataDir);
			result = copyIntoTarget(sourceFilename, targetAudioDir, createdFiles);
			// If the file was copied, make the filename relative to the data folder
			if (result == FileCopyResult.COPIED && isFileInFolder(sourceFilename, sourceDataDir))
				afi.setFilename(StringUtils.filenameWithoutPath(afi.getFilename()));
		}
		for (AudioInfo info : book.getAudioInfoList())
		{
			if (result != FileCopyResult.COPIED)
				break;
			if (info.hasTimingFilename())
			{
				String sourceFilename = CommonReaderFileManager.getFullTimingFilename(info, sourceDataDir);
				result = copyIntoTarget(sourceFilename, targetTimingsDir, createdFiles);
				if (result == FileCopyResult.COPIED && isFileInFolder(sourceFilename, sourceDataDir))
					info.setTimingFilename(StringUtils.filenameWithoutPath(info.getTimingFilename()));
			}
		}
		return result;
	}

	/**
	 * Rewrites the books' audio source references to point at the target project
	 * audio sources that were matched to, adding copies of the source-side
	 * definitions where no equivalent existed.
	 */
	public void applyAudioSources(List<Book> books)
	{
		if (isSameProject())
			return;
		AudioSources targetSources = mTargetLibrary.getConfig().getAudioSources();
		// Start with the matches, then add a copy of each referenced new source,
		// recording the resulting id so references can be rewritten
		Map<String, String> idMap = new LinkedHashMap<String, String>(mMatchedIds);
		Set<String> usedIds = getUsedAudioSourceIds(books);
		// Only new sources that the books still reference are added; removeUnmappedAudio may have
		// dropped every file that used one.
		if (mAddNewSources)
		{
			for (Map.Entry<String, AudioSource> entry : mNewSources.entrySet())
			{
				if (usedIds.contains(entry.getKey()))
				{
					AudioSource added = addCopyOfSource(targetSources, entry.getValue());
					idMap.put(entry.getKey(), added.getId());
				}
			}
		}
		// Make the first source the default if there is no default
		if (!targetSources.isEmpty())
			targetSources.setFirstSourceToDefaultIfNoDefault();
		for (Book book : books)
		{
			for (AudioFileInfo afi : getAudioFiles(book))
			{
				// Ids that are neither matched nor added get no entry and are left unchanged.
				String targetId = idMap.get(afi.getAudioSourceId());
				if (targetId != null)
					afi.setAudioSourceId(targetId);
			}
		}
	}

	/**
	 * True if the audio file's audio source can be carried into the target: either
	 * there is no source, or the source was matched to a target source, or a new
	 * source is being added.
	 */
	private boolean isMappable(AudioFileInfo afi)
	{
		String id = afi.getAudioSourceId();
		// A blank id always counts as mappable because there is no source to carry over.
		return !StringUtils.isNotBlank(id) || mMatchedIds.containsKey(id)
				|| (mAddNewSources && mNewSources.containsKey(id));
	}

	private AudioSource findEquivalentSource(AudioSource sourceSource)
	{
		// An assets source matches the target's assets source
		AudioSource result = null;
		AudioSources targetSources = mTargetLibrary.getConfig().getAudioSources();
		// Only one assets source is looked up in the target, so every ASSETS source maps to it
		// whatever its other settings, or to nothing if the target has none.
		if (sourceSource.getType() == AudioSourceType.ASSETS)
		{
			result = targetSources.getAssetsAudioSource();
		}
		else
		{
			for (AudioSource targetSource : targetSources)
			{
				// The first equivalent target source of the same type wins; later equivalents are
				// ignored.
				if (result == null && targetSource.getType() == sourceSource.getType()
						&& isEquivalentSource(sourceSource, targetSource))
					result = targetSource;
			}
		}
		return result;
	}

	private static boolean isEquivalentSource(AudioSource a, AudioSource b)
	{
		boolean result = true;
		switch (a.getType())
		{
			case FOLDER:
				result = StringUtils.nullToEmpty(a.getFolderName())
						.equalsIgnoreCase(StringUtils.nullToEmpty(b.getFolderName()));
				break;
			case DOWNLOAD:
				result = trimTrailingSlash(a.getHttpAddress())
						.equalsIgnoreCase(trimTrailingSlash(b.getHttpAddress()));
				break;
			// A damId on either side decides the match, so a source with a damId never matches one
			// without, even when the dbtKeys are equal. The damId comparison ignores case, but the
			// dbtKey comparison is case sensitive.
			case FCBH:
			{
				// If either has a damId, compare by damId. Otherwise compare by dbtKey.
				String damIdA = StringUtils.nullToEmpty(a.getDamId());
				String damIdB = StringUtils.nullToEmpty(b.getDamId());
				if (StringUtils.isNotBlank(damIdA) || StringUtils.isNotBlank(damIdB))
					result = damIdA.equalsIgnoreCase(damIdB);
				else
					result = StringUtils.nullToEmpty(a.getDbtKey()).equals(StringUtils.nullToEmpty(b.getDbtKey()));
				break;
			}
			// Types with no comparison rule here count as equivalent whenever the types are the
			// same.
			default:
				result = true;
		}
		return result;
	}

	private static String trimTrailingSlash(String address)
	{
		String result = StringUtils.nullToEmpty(address).trim();
		while (result.endsWith("/"))
			result = result.substring(0, result.length() - 1);
		return result;
	}

	/**
	 * Adds a copy of a source-side audio source definition into the target project
	 * and returns the new target audio source.
	 */
	private static AudioSource addCopyOfSource(AudioSources targetSources, AudioSource sourceSource)
	{
		// The target assigns its own id to the new source; the source-side id is never reused, and
		// the caller maps the old id to the one returned here.
		AudioSource added = targetSources.add(sourceSource.getType());
		added.setName(sourceSource.getName());
		added.setDefault(false);
		// The access methods go into a new set so that later edits to the target source do not
		// change the source-side definition.
		added.setAccessMethods(new HashSet<>(sourceSource.getAccessMethods()));
		added.setFolderName(sourceSource.getFolderName());
		added.setHttpAddress(sourceSource.getHttpAddress());
		added.setDbtKey(sourceSource.getDbtKey());
		added.setDamId(sourceSource.getDamId());
		return added;
	}

	private Set<String> getUsedAudioSourceIds(List<Book> books)
	{
		Set<String> result = new HashSet<String>();
		for (Book book : books)
		{
			for (AudioFileInfo afi : getAudioFiles(book))
			{
				if (StringUtils.isNotBlank(afi.getAudioSourceId()))
					result.add(afi.getAudioSourceId());
			}
		}
		return result;
	}

	private FileCopyResult copyIntoTarget(String sourceFilename, String targetDir, List<String> createdFiles)
	{
		FileCopyResult result = FileCopyResult.COPIED;
		// A blank name or a file outside the source data folder counts as success without copying,
		// so the caller carries on with the next file.
		if (!StringUtils.isNotBlank(sourceFilename) || !isFileInFolder(sourceFilename, mSourceLibrary.getDataDir()))
			return result;
		String targetFilename = FileUtils.fileSep(targetDir, StringUtils.filenameWithoutPath(sourceFilename));
		// An existing target file with the same bytes is reused and reported as COPIED, but is not
		// added to createdFiles because this call did not create it.
		if (FileUtils.fileExists(targetFilename))
		{
			if (!haveSameContent(sourceFilename, targetFilename))
				result = FileCopyResult.CONFLICT;
		}
		else
		{
			FileUtils.makeDirectories(targetDir);
			if (FileUtils.copy(sourceFilename, targetFilename))
				createdFiles.add(targetFilename);
			else
				result = FileCopyResult.FAILED;
		}
		return result;
	}

	private static List<AudioFileInfo> getAudioFiles(Book book)
	{
		// Collect unique audio files, compared by identity
		Set<AudioFileInfo> result = Collections.newSetFromMap(new IdentityHashMap<AudioFileInfo, Boolean>());
		for (AudioInfo info : book.getAudioInfoList())
		{
			if (info.hasAudioFiles())
				result.addAll(info.getAudioFiles());
			if (info.hasAudioFile())
				result.add(info.getAudioFile());
			if (info.hasBackgroundAudioFile() && info.getBackgroundAudioFile().hasFilename())
				result.add(info.getBackgroundAudioFile());
		}
		return new ArrayList<AudioFileInfo>(result);
	}

	static boolean isFileInFolder(String filename, String folder)
	{
		// True if filename is within (or equal to) folder
		boolean result = false;
		// Both paths are made absolute and normalized so that relative paths and ".." segments are
		// resolved before comparing. Path.startsWith compares whole name elements, so "/data2/x"
		// is not inside "/data".
		Path filePath = Paths.get(filename).toAbsolutePath().normalize();
		Path folderPath = Paths.get(folder).toAbsolutePath().normalize();
		result = filePath.startsWith(folderPath);
		return result;
	}

	private static boolean haveSameContent(String filename1, String filename2)
	{
		boolean result = false;
		// Different sizes mean different content, so the byte comparison is skipped. On a read
		// error the result stays false, which the caller reports as a conflict.
		if (FileUtils.getFileSize(filename1) == FileUtils.getFileSize(filename2))
		{
			try (InputStream is1 = new BufferedInputStream(new FileInputStream(filename1)))
			{
				try (InputStream is2 = new BufferedInputStream(new FileInputStream(filename2)))
				{
					int b1, b2;
					do
					{
						b1 = is1.read();
						b2 = is2.read();
					} while (b1 == b2 && b1 != -1);
					result = (b1 == b2);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
}
