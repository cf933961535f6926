/*
 * Finds a media file described by a FileToFind on device storage and returns either a filesystem
 * path or a content URI string. getFilenameFromExternalStorage picks one of two searches. Under
 * scoped storage it checks the app-specific data folder, then the MediaStore. Otherwise it tries
 * the app-specific folder, the remembered used folders, the source's named folder on each storage
 * volume, the MediaStore, and finally every other audio folder. The mLookInNamedFolders flag is
 * shared across lookups: a named-folder search that finds no folder switches it off, and
 * getDownloadFolder, getAudioDownloadFolder or setLookInNamedFolders switch it back on.
 */
package org.renvaren.app.android.common.audio;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.util.List;

import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.PermissionManager;
import org.renvaren.app.android.common.components.ProgressCallback;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.common.utils.StorageInfo;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioVideoType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Video;

public abstract class MediaFileFinder {

    private final AppDefinition mApp;
    private final Context mContext;
    private final FileManager mAndroidFileManager;
    /**
     * Starts true. lookInNamedFolders clears it when no storage volume has the source's folder, so
     * later legacy searches skip that step until something resets it.
     */
    private boolean mLookInNamedFolders = true;
    protected static final String LOG_TAG_MEDIA = "AB-Media";

    public MediaFileFinder(Context context, AppDefinition app, FileManager fileManager) {
        mApp = app;
        mContext = context;
        mAndroidFileManager = fileManager;
    }

    // ---------- Find Audio Resource ----------

    public String getAudioFilenameFromExternalStorage(FileToFind fileToFind, ProgressCallback callback) {
        // Unlike the video variant, nothing is cached between calls, so every call repeats the
        // full search.
        return getFilenameFromExternalStorage(fileToFind, callback);
    }

    public String getAudioFilenameFromExternalStorage(FileToFind fileToFind) {
        // With no callback, the legacy search cannot signal the start of its all-folders scan.
        return getAudioFilenameFromExternalStorage(fileToFind, null);
    }

    /**
     * Returns null when fileToFind has no Video, when its source is unknown or does not need
     * read-storage permission, or when nothing is found. A hit is stored on the Video, so later
     * calls for the same object return it without searching.
     */
    public String getVideoFilenameFromExternalStorage(FileToFind fileToFind, ProgressCallback callback) {
        String result = null;

        Video video = fileToFind.getVideo();
        if (video != null) {
            // cache in Video object the fact that the file is in external storage
            if (video.isFound()) {
                // we already found it
                result = video.getExternalFilePath();
            } else {
                // The video's source id is resolved against the configured audio sources. Only
                // sources flagged as needing read-storage permission are searched externally.
                AudioSource fileSource = getAppDefinition().getAppConfig().getAudioSources().getFromId(video.getSourceId());
                if (fileSource != null && fileSource.needsReadStoragePermission()) {
                    String externalFilename = getFilenameFromExternalStorage(fileToFind, callback);
                    if (StringUtils.isNotBlank(externalFilename)) {
                        video.setFound(true);
                        video.setExternalFilePath(externalFilename);
                        result = externalFilename;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns null without searching or logging when the filename is blank. Otherwise the result
     * is a path, or under scoped storage possibly a content URI string.
     */
    private String getFilenameFromExternalStorage(FileToFind fileToFind, ProgressCallback callback) {
        String result = null;
        String filename = fileToFind.getFilename();
        if (StringUtils.isNotBlank(filename)) {
            Log.i(LOG_TAG_MEDIA, "Looking for file: " + filename);
            // Scoped storage does not allow walking arbitrary folders, so only app-owned files and
            // the MediaStore are consulted in that branch.
            if (FileManager.isUsingScopedStorage()) {
                result = findFileUsingScopedStorage(fileToFind);
            } else {
                result = findFileUsingLegacyExternalStorage(fileToFind, callback);
            }
            if (result != null) {
                Log.i(LOG_TAG_MEDIA, "File found: " + result);
            } else {
                Log.i(LOG_TAG_MEDIA, "File not found: " + filename);
            }
        }
        return result;
    }

    private String findFileUsingScopedStorage(FileToFind fileToFind) {
        String result = lookInAppSpecificDataFolder(fileToFind);
        if (result == null) {
            result = lookInMediaStorage(fileToFind);
        }
        return result;
    }

    /**
     * Each step runs only if every earlier step returned null, in a fixed order that ends with the
     * all-folders scan, the only step that reports progress. Unlike the scoped search, a
     * MediaStore hit here is converted to a real file path.
     */
    private String findFileUsingLegacyExternalStorage(FileToFind fileToFind, ProgressCallback callback) {
        // Stays null unless the used-folder step ran, and that decides at the end whether a hit is
        // recorded in the used-folder list.
        List<String> usedFolders = null;
        AudioVideoType avType = fileToFind.getType();
        AudioSource source = fileToFind.getSource();
        String filename = fileToFind.getFilename();

        // look in the app-specific data folder first
        String result = lookInAppSpecificDataFolder(fileToFind);

        // look in the folders already used on this device
        if (result == null && isSearchAllFoldersEnabled()) {
            usedFolders = getUsedFolders(avType);
            // The saved list is read only when nothing is in memory and it has not been loaded
            // before, so an in-memory list is not replaced.
            if (!mAndroidFileManager.isLoadedUsedFolders(avType) && usedFolders.isEmpty()) {
                // if the used folders haven't been loaded yet, read them from file
                mAndroidFileManager.loadUsedFoldersFromFile(avType);
            }
            result = mAndroidFileManager.lookInFolders(filename, usedFolders);
        }

        // look in named folder
        if (result == null) {
            // Skipped for files without a source, and after an earlier named-folder search found
            // the folder on no volume.
            if (source != null && mLookInNamedFolders) {
                result = lookInNamedFolders(fileToFind);
            }
        }

        if (result == null) {
            result = lookInMediaStorage(fileToFind);
            if (result != null) {
                // The MediaStore gives a content URI, but this path must return real file paths.
                // The URI is converted, and the result is dropped if that path does not exist.
                result = FileUtils.getFilePathFromUri(mContext, Uri.parse(result));
                if (!FileUtils.fileExists(result)) {
                    Log.i(LOG_TAG_MEDIA, "File not found: " + result);
                    result = null;
                }
            }
        }

        // if search-all is enabled, look in all other audio folders
        if (result == null && isSearchAllFoldersEnabled()) {
            // Lets the caller show progress before the scan of all other audio folders starts.
            if (callback != null) {
                callback.onStartProgress();
            }
            result = mAndroidFileManager.lookInOtherAudioFolders(filename);
        }

        if (result != null) {
            // Moves the hit's folder to the front of the used-folder list, so the next lookup of
            // this type checks it first. This is skipped when the used-folder step never ran.
            if (usedFolders != null) {
                String folderPath = FileUtils.filePath(result);
                mAndroidFileManager.addFolderToTopOfUsedFolderList(usedFolders, folderPath);
            }
        }

        return result;
    }

    /**
     * A VIDEO file is queried only in the video collection. An AUDIO file is queried in the audio
     * collection, then in the video collection as a fallback. Returns a content URI string, or
     * null when nothing matches or permission is missing.
     */
    private String lookInMediaStorage(FileToFind fileToFind) {
        String result = null;
        AudioVideoType avType = fileToFind.getType();
        String filename = fileToFind.getFilename();

        if (hasPermissionToLookInMediaStorage()) {
            Log.i(LOG_TAG_MEDIA, "Looking for file in media store");
            Uri externalContentUri = (avType == AudioVideoType.VIDEO ?
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            result = runMediaStoreQuery(filename, externalContentUri);
            if (result == null) {
                if (avType == AudioVideoType.AUDIO) {
                    result = runMediaStoreQuery(filename, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                }
            }
            if (result == null) {
                Log.i(LOG_TAG_MEDIA, "File not found in media store");
            }
        } else {
            Log.i(LOG_TAG_MEDIA, "Not looking in media store: read permission not granted yet");
        }

        return result;
    }

    /**
     * Selects rows whose DISPLAY_NAME equals filename through a bound argument, then rechecks each
     * row with equalsIgnoreCase and builds the URI from the first match's _ID. Example: a row with
     * _ID 42 in the audio collection yields the audio external content URI with "/42" appended.
     * The Audio column constants are the shared MediaColumns names, so they also work on the video
     * collection.
     */
    private String runMediaStoreQuery(String filename, Uri externalContentUri) {
        String result = null;
        String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME
        };
        String selection = MediaStore.Audio.Media.DISPLAY_NAME + " = ?";
        String[] selectionArgs = new String[]{
                filename
        };

        String sortOrder = MediaStore.Audio.Media.DISPLAY_NAME + " ASC";

        // try-with-resources closes the cursor even if a column lookup throws. A null cursor
        // leaves the result null.
        try (Cursor cursor = getContext().getContentResolver().query(
                externalContentUri,
                projection,
                selection,
                selectionArgs,
                sortOrder
        )) {
            if (cursor != null) {
                // Cache column indices.
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                int nameColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);

                while (cursor.moveToNext()) {
                    // Get values of columns for a given audio.
                    long id = cursor.getLong(idColumn);
                    String name = cursor.getString(nameColumn);

                    if (filename.equalsIgnoreCase(name)) {
                        Uri contentUri = ContentUris.withAppendedId(
                                externalContentUri, id);
                        result = contentUri.toString();
                        Log.i(LOG_TAG_MEDIA, "Found in media store: " + name + ", " + contentUri);
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Looks up the row whose _ID is the number StringUtils.getLastDigitsAsInt reads from
     * uriLocation. Returns true only if that row still exists in the given collection with a name
     * equal to filename, ignoring case. Example: if that number is 42, the query selects _ID = 42,
     * and a row named "A.MP3" matches filename "a.mp3". A null cursor or no matching row gives
     * false.
     */
    private boolean existsInMediaStore(String filename, String uriLocation, Uri externalContentUri) {
        boolean result = false;
        String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME
        };
        long id = StringUtils.getLastDigitsAsInt(uriLocation);
        String selection = MediaStore.Audio.Media._ID + " = ?";
        String[] selectionArgs = new String[]{
                Long.toString(id)
        };

        String sortOrder = MediaStore.Audio.Media._ID + " ASC";

        try (Cursor cursor = getContext().getContentResolver().query(
                externalContentUri,
                projection,
                selection,
                selectionArgs,
                sortOrder
        )) {
            if (cursor != null) {
                // Cache column indices.
                int nameColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);

                while (cursor.moveToNext()) {
                    // Get values of columns for a given audio.
                    String name = cursor.getString(nameColumn);
                    if (filename.equalsIgnoreCase(name)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;

    }

    /**
     * Only checks the current grant and never asks for it, so before Android 10 the MediaStore
     * step is skipped until the permission is granted elsewhere.
     */
    private boolean hasPermissionToLookInMediaStorage() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // no permission check needed from Android 10
            result = true;
        } else {
            // earlier versions need read storage permission
            result = PermissionManager.checkPermissionGranted(getContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return result;
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Tries <data folder>/<source folder>/<filename> first, then <data folder>/<filename>.
     * Example: source folder "X" and file "a.mp3" checks data/X/a.mp3, then data/a.mp3. With no
     * source, only the second form can be returned.
     */
    private String lookInAppSpecificDataFolder(FileToFind fileToFind) {
        String fullFilename = null;

        AudioSource audioSource = fileToFind.getSource();
        if (audioSource != null) {
            fullFilename = FileUtils.fileSep(mAndroidFileManager.getAppSpecificDataFolder(), audioSource.getFolderName(), fileToFind.getFilename());
        }
        if (!FileUtils.fileExists(fullFilename)) {
            fullFilename = FileUtils.fileSep(mAndroidFileManager.getAppSpecificDataFolder(), fileToFind.getFilename());
        }

        return FileUtils.fileExists(fullFilename) ? fullFilename : null;
    }

    private List<String> getUsedFolders(AudioVideoType avType) {
        return mAndroidFileManager.getUsedFolders(avType);
    }

    /**
     * The audio-search-all flag has no effect under scoped storage, so the used-folder, subfolder
     * and all-folder steps never run there.
     */
    private boolean isSearchAllFoldersEnabled() {
        return getAppDefinition().getAppConfig().hasFeature("audio-search-all") && !FileManager.isUsingScopedStorage();
    }

    /**
     * For each storage volume in order, checks <volume>/<source folder>/<filename>; when
     * search-all is enabled, it then checks the subfolders. It stops at the first hit. Needs a
     * non-null source, which its only caller checks first.
     */
    private String lookInNamedFolders(FileToFind fileToFind) {
        String destFilename;
        boolean isNamedFolderFound = false;
        String result = null;

        AudioSource source = fileToFind.getSource();
        // find folder for the source specified
        List<StorageInfo> storageList = mAndroidFileManager.getStorageList();
        if (storageList != null) {
            for (StorageInfo storage : storageList) {
                String dir = FileUtils.fileSep(storage.getPath(), source.getFolderName());
                if (FileUtils.dirExists(dir)) {
                    Log.i(LOG_TAG_MEDIA, "Looking in folder: " + dir);
                    isNamedFolderFound = true;
                    // look for audio file inside that folder
                    destFilename = FileUtils.fileSep(dir, fileToFind.getFilename());
                    result = FileUtils.fileExists(destFilename) ? destFilename : null;

                    // look in sub folders if allowed
                    if (result == null) {
                        if (isSearchAllFoldersEnabled()) {
                            result = lookForFileInSubDirs(fileToFind, dir);
                        }
                    }
                } else {
                    Log.i(LOG_TAG_MEDIA, "Folder not found: " + dir);
                }

                if (result != null) {
                    break;
                }
            }
        }

        // Cleared only when no volume has the folder at all. A folder that exists but lacks the
        // file keeps later named-folder searches enabled.
        if (!isNamedFolderFound) {
            // if we didn't find the named folder at all, don't continue to look
            // for it for other filenames from this app
            mLookInNamedFolders = false;
        }

        return result;
    }

    public void setLookInNamedFolders(boolean value) {
        mLookInNamedFolders = value;
    }

    /**
     * Returns a writable folder for the source's folder name and re-enables the named-folder
     * search, so files placed there can be found by later lookups.
     */
    public String getDownloadFolder(AudioSource audioSource) {
        String folder = mAndroidFileManager.getWritableFolderInExternalStorage(audioSource.getFolderName());
        // start fresh looking for named folders again if still needed
        mLookInNamedFolders = true;
        return folder;
    }

    /**
     * Writes an empty .nomedia file, the Android marker that keeps media scanners out of a folder.
     * An existing one is left untouched.
     */
    public void writeNoMediaFile(String destPath) {
        String noMediaFilename = FileUtils.fileSep(destPath, ".nomedia");
        if (!FileUtils.fileExists(noMediaFilename)) {
            FileUtils.writeEmptyFile(noMediaFilename);
        }
    }

    /**
     * At each level, every direct subfolder is checked for the file before any recursion, so a
     * shallower match in a later branch wins. Example: with dir/A/B/f and dir/C/f, dir/C/f is
     * returned without entering A. Returns null if the subfolder list is null.
     */
    protected String lookForFileInSubDirs(FileToFind fileToFind, String dir) {
        String result = null;
        String destFilename;
        String filename = fileToFind.getFilename();
        List<String> subFolders = FileUtils.getSubDirectoryList(dir);
        if (subFolders != null) {
            for (String subFolder : subFolders) {
                destFilename = FileUtils.fileSep(dir, subFolder, filename);
                result = FileUtils.fileExists(destFilename) ? destFilename : null;
                if (result != null) {
                    break;
                }
            }
            if (result == null) {
                for (String subFolder : subFolders) {
                    String subDir = FileUtils.fileSep(dir, subFolder);
                    // recurse
                    result = lookForFileInSubDirs(fileToFind, subDir);
                    if (result != null) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    public void findAllAudioFolders() {
        mAndroidFileManager.findAllAudioFolders();
    }

    /**
     * Delegates to FileManager, which holds the used-folder lists that successful legacy searches
     * reorder.
     */
    public void saveUsedAudioFoldersToFile() {
        mAndroidFileManager.saveUsedAudioFoldersToFile();
    }

    protected AppDefinition getAppDefinition() {
        return mApp;
    }

    /**
     * Does the same as getDownloadFolder: returns the writable folder and re-enables the
     * named-folder search.
     */
    public String getAudioDownloadFolder(AudioSource audioSource) {
        String folder = mAndroidFileManager.getWritableFolderInExternalStorage(audioSource.getFolderName());
        // start fresh looking for named folders again if still needed
        mLookInNamedFolders = true;
        return folder;
    }

    /**
     * A locationUri starting with "content:" is checked in the audio collection, then the video
     * collection, against filename. Any other value is treated as a file path, and filename is
     * ignored. A null locationUri gives false.
     */
    public boolean fileExists(String filename, String locationUri) {
        boolean result = false;

        if (locationUri != null) {
            if (locationUri.startsWith("content:")) {
                result = existsInMediaStore(filename, locationUri, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                if (!result) {
                    result = existsInMediaStore(filename, locationUri, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                }
            } else {
                result = FileUtils.fileExists(locationUri);
            }
        }

        return result;
    }
}
