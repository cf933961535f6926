/*
 * Locates media files on the device and returns either a file path or a MediaStore content URI
 * string. Both public find methods go through findFileInExternalStorage. Under scoped storage it
 * checks the app-specific folder and then MediaStore. Otherwise it walks a longer chain: the app
 * folder, the remembered used folders, the source's named folder on each storage root, MediaStore
 * resolved to a path, and finally a wide audio-folder scan. The mLookInNamedFolders flag carries
 * state between searches: it is cleared when no storage root has the source's folder and set again
 * by the download-folder getters or the setter.
 */
package org.renvaren.app.android.common.media;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.List;

import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.PermissionManager;
import org.renvaren.app.android.common.components.ProgressCallback;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.common.utils.StorageInfo;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioVideoType;
import org.renvaren.app.lib.common.utils.AndroidPermission;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Video;

public abstract class MediaFileFinder
{
	protected static final String LOG_TAG_MEDIA = "AB-Media";
	private final Context mContext;
	private final FileManager mAndroidFileManager;
	private final AppDefinition mApp;
	/**
	 * Starts true. lookInNamedFolders clears it when no storage root contains the source's folder,
	 * and later legacy searches then skip that step until the setter or a download-folder getter
	 * turns it back on.
	 */
	private boolean mLookInNamedFolders = true;

	public MediaFileFinder(Context context, AppDefinition app, FileManager androidFileManager)
	{
		mApp = app;
		mContext = context;
		mAndroidFileManager = androidFileManager;
	}

	protected AppDefinition getAppDefinition()
	{
		return mApp;
	}

	/**
	 * A null location gives false. A "content:" location is checked against the MediaStore audio
	 * collection first and then the video collection. Any other location is treated as a plain
	 * file path.
	 */
	public boolean fileExists(String filename, String locationUri)
	{
		boolean exists = false;
		if (locationUri != null)
		{
			if (locationUri.startsWith("content:"))
			{
				exists = existsInMediaStore(filename, locationUri, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
				if (!exists)
					exists = existsInMediaStore(filename, locationUri, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			} else
				exists = FileUtils.fileExists(locationUri);
		}
		return exists;
	}

	public String findAudioFileInExternalStorage(FileToFind fileToFind, @Nullable ProgressCallback callback)
	{
		return findFileInExternalStorage(fileToFind, callback);
	}

	public String findAudioFileInExternalStorage(FileToFind fileToFind)
	{
		return findFileInExternalStorage(fileToFind, null);
	}

	/**
	 * Returns the stored path at once for a video already marked found. Otherwise it searches only
	 * when the video's source, looked up by source id, exists and needs read storage permission.
	 * On success it marks the video found and stores the path, so the next call skips the search.
	 * A null video gives null.
	 */
	public String findVideoFileInExternalStorage(FileToFind fileToFind, @Nullable ProgressCallback callback)
	{
		String externalFilename = null;
		Video video = fileToFind.getVideo();
		if (video != null)
		{
			if (video.isFound())
			{
				externalFilename = video.getExternalFilePath();
			}
			else
			{
				AudioSource source = getAppDefinition().getAppConfig().getAudioSources().getFromId(video.getSourceId());
				if (source != null && source.needsReadStoragePermission())
				{
					externalFilename = findFileInExternalStorage(fileToFind, callback);
					if (StringUtils.isNotBlank(externalFilename))
					{
						video.setFound(true);
						video.setExternalFilePath(externalFilename);
					}
				}
			}
		}
		return externalFilename;
	}

	/**
	 * Find file in External Storage
	 *
	 * @return Path of the file if found; otherwise null
	 */
	private String findFileInExternalStorage(FileToFind fileToFind, @Nullable ProgressCallback callback)
	{
		String foundFilename = null;
		String filename = fileToFind.getFilename();
		// A blank filename returns null without searching or logging anything.
		if (StringUtils.isNotBlank(filename))
		{
			Log.i(LOG_TAG_MEDIA, "Looking for file: " + filename);

			if (FileManager.isUsingScopedStorage())
				foundFilename = findFileUsingScopedStorage(fileToFind);
			else
				foundFilename = findFileUsingLegacyExternalStorage(fileToFind, callback);

			if (foundFilename != null)
				Log.i(LOG_TAG_MEDIA, "File found: " + foundFilename);
			else
				Log.i(LOG_TAG_MEDIA, "File not found: " + filename);
		}
		return foundFilename;
	}

	/**
	 * Unlike the legacy chain, a MediaStore hit here is returned as a content URI string and is
	 * not converted to a file path.
	 */
	private String findFileUsingScopedStorage(FileToFind fileToFind)
	{
		String foundFilename = lookInAppSpecificDataFolder(fileToFind);

		if (foundFilename == null)
			foundFilename = lookInMediaStore(fileToFind);

		return foundFilename;
	}

	/**
	 * Each step runs only while nothing has been found yet, in this order: app-specific folder,
	 * used folders, named folders, MediaStore, then the wide scan.
	 */
	private String findFileUsingLegacyExternalStorage(FileToFind fileToFind, @Nullable ProgressCallback callback)
	{
		boolean fileFound = false;
		String foundFilename = null;
		AudioVideoType avType = fileToFind.getType();
		AudioSource source = fileToFind.getSource();
		String filename = fileToFind.getFilename();
		List<String> usedFolders = null;

		foundFilename = lookInAppSpecificDataFolder(fileToFind);
		if (foundFilename != null)
			fileFound = true;

		if (!fileFound && isSearchAllFoldersEnabled())
		{
			usedFolders = getUsedFolders(avType);
			// The used-folder list is loaded from file only when the manager reports it as not yet
			// loaded and the current list is empty.
			if (!mAndroidFileManager.isLoadedUsedFolders(avType) && usedFolders.isEmpty())
			{
				mAndroidFileManager.loadUsedFoldersFromFile(avType);
			}
			foundFilename = mAndroidFileManager.lookInFolders(filename, usedFolders);
			fileFound = foundFilename != null;
		}

		// Named folders are skipped when the file has no source or when an earlier search found no
		// named folder on any root.
		if (!fileFound && source != null && mLookInNamedFolders)
		{
			foundFilename = lookInNamedFolders(fileToFind);
			fileFound = foundFilename != null;
		}

		if (!fileFound)
		{
			foundFilename = lookInMediaStore(fileToFind);
			if (foundFilename != null)
			{
				fileFound = true;
				// MediaStore returns a content URI, which is converted to a file path here. If the
				// converted path does not exist, the hit is thrown away so the wide scan can still
				// run.
				foundFilename = FileUtils.getFilePathFromUri(mContext, Uri.parse(foundFilename));
				if (!FileUtils.fileExists(foundFilename))
				{
					Log.i(LOG_TAG_MEDIA, "File not found: " + foundFilename);
					foundFilename = null;
					fileFound = false;
				}
			}
		}

		// The progress callback fires only here, just before the wide scan, which is the step that
		// can take long.
		if (!fileFound && isSearchAllFoldersEnabled())
		{
			if (callback != null)
				callback.onStartProgress();
			foundFilename = mAndroidFileManager.lookInOtherAudioFolders(filename);
			fileFound = foundFilename != null;
		}

		// usedFolders is non-null only when search-all is enabled. A file found in the
		// app-specific folder leaves it null, so only hits from the used-folder step onward
		// promote their folder to the top.
		if (fileFound && usedFolders != null)
		{
			// Move the folder of the found file to the top of the used folder list
			String folderPath = FileUtils.filePath(foundFilename);
			mAndroidFileManager.addFolderToTopOfUsedFolderList(usedFolders, folderPath);
		}

		return foundFilename;
	}

	private String lookInMediaStore(FileToFind fileToFind)
	{
		String foundFilename = null;
		AudioVideoType avType = fileToFind.getType();
		String filename = fileToFind.getFilename();
		if (hasPermissionToLookInMediaStore(avType))
		{
			Log.i(LOG_TAG_MEDIA, "Looking for file in MediaStore: " + filename);
			// Video files are searched only in the video collection. Audio files are searched in
			// the audio collection and then also in the video collection.
			Uri externalContentUri = avType.isVideo() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			foundFilename = runMediaStoreQuery(filename, externalContentUri);
			if (foundFilename == null && avType.isAudio()) // Also look for audio files under external video content
				foundFilename = runMediaStoreQuery(filename, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			if (foundFilename == null)
				Log.i(LOG_TAG_MEDIA, "File not found in MediaStore: " + filename);
		}
		else
			Log.i(LOG_TAG_MEDIA, "Not looking in MediaStore: read permission not granted yet");
		return foundFilename;
	}

	/**
	 * Selects rows whose display name equals the filename, then checks each row again with a
	 * case-insensitive comparison. The first match's id is appended to the collection URI, so id
	 * 42 gives "<collection URI>/42". A null cursor or no matching row gives null.
	 */
	private String runMediaStoreQuery(String filename, Uri externalContentUri)
	{
		String foundFilename = null;
		String[] projection = {
				MediaStore.MediaColumns._ID,
				MediaStore.Video.Media.DISPLAY_NAME,
		};

		// Show only audios that match the filename
		String selection = MediaStore.Video.Media.DISPLAY_NAME + " = ?";
		String[] selectionArgs = {
				filename
		};

		// Display audios alphabetically based on their name.
		String sortOrder = MediaStore.Video.Media.DISPLAY_NAME + " ASC";

		try (Cursor cursor = getContext().getContentResolver().query(
				externalContentUri,
				projection,
				selection,
				selectionArgs,
				sortOrder
		))
		{
			// Cache column indices.
			if (cursor != null)
			{
				// Column indices are resolved once before the loop; getColumnIndexOrThrow throws
				// if a column is missing from the result.
				int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
				int nameColumn =
						cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);

				while (cursor.moveToNext())
				{
					// Get values of columns for a given audio.
					long id = cursor.getLong(idColumn);
					String name = cursor.getString(nameColumn);

					if (filename.equalsIgnoreCase(name))
					{
						Uri contentUri = ContentUris.withAppendedId(
								externalContentUri, id);
						foundFilename = contentUri.toString();
						Log.i(LOG_TAG_MEDIA, "Found in MediaStore: " + name + ", " + contentUri);
						break;
					}
				}
			}
		}
		return foundFilename;
	}

	/**
	 * Takes the id from the trailing digits of the location, so ".../media/57" selects row 57. It
	 * returns true only if that row's display name equals the filename ignoring case, so a
	 * matching id with a different name gives false.
	 */
	private boolean existsInMediaStore(String filename, String uriLocation, Uri externalContentUri)
	{
		boolean exists = false;
		String[] projection = {
				MediaStore.MediaColumns._ID,
				MediaStore.Images.Media.DISPLAY_NAME
		};
		long id = StringUtils.getLastDigitsAsInt(uriLocation);

		// Show only the entry with the id taken from the uri
		String selection = MediaStore.Images.Media._ID + " = ?";
		String[] selectionArgs = {
				Long.toString(id)
		};

		// Sort by id.
		String sortOrder = MediaStore.Images.Media._ID + " ASC";

		try (Cursor cursor = getContext().getContentResolver().query(
				externalContentUri,
				projection,
				selection,
				selectionArgs,
				sortOrder
		))
		{
			// Cache column indices.
			if (cursor != null)
			{
				int nameColumn =
						cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);

				while (cursor.moveToNext())
				{
					// Get values of columns for a given entry.
					String name = cursor.getString(nameColumn);

					if (filename.equalsIgnoreCase(name))
					{
						exists = true;
						break;
					}
				}
			}
		}
		return exists;
	}

	private boolean hasPermissionToLookInMediaStore(AudioVideoType avType)
	{
		boolean permitted;

		// From Android 10 (Q) onward, audio is always searched, and video only when the configured
		// video storage location is MediaStore. Earlier versions require READ_EXTERNAL_STORAGE to
		// be granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			permitted = avType.isAudio() || (avType.isVideo() && getAppDefinition().getAppConfig().getVideoStorageLocation().isMediaStore());
		else
			permitted = PermissionManager.checkPermissionGranted(getContext(), AndroidPermission.READ_EXTERNAL_STORAGE);

		return permitted;
	}

	protected Context getContext()
	{
		return mContext;
	}

	/**
	 * Tries "<app data folder>/<source folder>/<filename>" when a source is set, then falls back
	 * to "<app data folder>/<filename>". It returns null when neither file exists.
	 */
	private String lookInAppSpecificDataFolder(FileToFind fileToFind)
	{
		String fullFilename = null;

		// Look for <app data folder>/<folder name>/<filename>
		AudioSource audioSource = fileToFind.getSource();
		if (audioSource != null)
			fullFilename = FileUtils.fileSep(mAndroidFileManager.getAppSpecificDataFolder(), audioSource.getFolderName(), fileToFind.getFilename());
		if (!FileUtils.fileExists(fullFilename))
		{
			// Look for <app data folder>/<filename>
			fullFilename = FileUtils.fileSep(mAndroidFileManager.getAppSpecificDataFolder(), fileToFind.getFilename());
		}
		return (FileUtils.fileExists(fullFilename)) ? fullFilename : null;
	}

	private List<String> getUsedFolders(AudioVideoType avType)
	{
		return mAndroidFileManager.getUsedFolders(avType);
	}

	private boolean isSearchAllFoldersEnabled()
	{
		// Because this also requires that scoped storage is not in use, it is always false under
		// scoped storage, whatever the feature setting.
		return getAppDefinition().getAppConfig().hasFeature("audio-search-all") && !FileManager.isUsingScopedStorage();
	}

	/**
	 * For each storage root it checks "<root>/<source folder>". In that folder it looks for the
	 * file directly, then, when search-all is enabled, in its subfolders, and it stops at the
	 * first hit. A null storage list, or no root having the folder, clears mLookInNamedFolders.
	 * The caller must ensure the source is non-null.
	 */
	private String lookInNamedFolders(FileToFind fileToFind)
	{
		boolean dirFound = false;
		String foundFilename = null;
		AudioSource source = fileToFind.getSource();
		List<StorageInfo> storageList = mAndroidFileManager.getStorageList();
		if (storageList != null)
		{
			for(StorageInfo storageInfo : storageList)
			{
				String dir = FileUtils.fileSep(storageInfo.getPath(), source.getFolderName());
				boolean exists = FileUtils.dirExists(dir);
				if (exists)
				{
					Log.i(LOG_TAG_MEDIA, "Looking in folder: " + dir);
					dirFound = true;
					String fullFilename = FileUtils.fileSep(dir, fileToFind.getFilename());
					foundFilename = (FileUtils.fileExists(fullFilename)) ? fullFilename : null;
					if (foundFilename == null && isSearchAllFoldersEnabled())
					{
						foundFilename = lookForFileInSubDirs(fileToFind, dir);
					}
				}
				else
					Log.i(LOG_TAG_MEDIA, "Folder not found: " + dir);
				if (foundFilename != null)
					break;
			}
		}
		if (!dirFound)
			mLookInNamedFolders = false;
		return foundFilename;
	}

	public void setLookInNamedFolders(boolean value)
	{
		mLookInNamedFolders = value;
	}

	/**
	 * Returns the writable folder in external storage for the given audio source
	 * and turns on looking in named folders.
	 * @param audioSource The audio source
	 * @return File path
	 */
	public String getAudioDownloadFolder(AudioSource audioSource)
	{
		// Looking up the writable folder for the source also turns named-folder searching back on
		// for later searches.
		String path = mAndroidFileManager.getWritableFolderInExternalStorage(audioSource.getFolderName());
		mLookInNamedFolders = true;

		return path;
	}

	public String getDownloadFolder(AudioSource audioSource)
	{
		// Behaves exactly like getAudioDownloadFolder.
		String path = mAndroidFileManager.getWritableFolderInExternalStorage(audioSource.getFolderName());
		mLookInNamedFolders = true;

		return path;
	}

	/**
	 * The second parameter is a directory. The method first checks every direct subfolder for the
	 * file, then recurses into each subfolder in list order. For a folder D with subfolders A and
	 * B, it checks D/A/f and D/B/f before anything under A, and everything under A before anything
	 * under B.
	 */
	protected String lookForFileInSubDirs(FileToFind fileToFind, String fullFilename)
	{
		String foundFilename = null;
		String filename = fileToFind.getFilename();
		List<String> folders = FileUtils.getSubDirectoryList(fullFilename);
		if (folders != null)
		{
			for (String folder : folders)
			{
				String checkFilename = FileUtils.fileSep(fullFilename, folder, filename);
				foundFilename = (FileUtils.fileExists(checkFilename)) ? checkFilename : null;
				if (foundFilename != null)
				{
					break;
				}
			}
			if (foundFilename == null)
			{
				for (String folder : folders)
				{
					String checkFilename = FileUtils.fileSep(fullFilename, folder);
					foundFilename = lookForFileInSubDirs(fileToFind, checkFilename);
					if (foundFilename != null)
					{
						break;
					}
				}
			}
		}
		return foundFilename;
	}

	public void findAllAudioFolders()
	{
		mAndroidFileManager.findAllAudioFolders();
	}

	public void saveUsedAudioFoldersToFile()
	{
		mAndroidFileManager.saveUsedAudioFoldersToFile();
	}
}
