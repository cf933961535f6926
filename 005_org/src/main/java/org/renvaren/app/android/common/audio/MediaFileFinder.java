package org.renvaren.app.android.common.audio;

import static android.provider.MediaStore.MediaColumns.DISPLAY_NAME;
import static android.provider.MediaStore.MediaColumns._ID;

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
import org.renvaren.app.lib.common.utils.AndroidPermission;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Video;

/**
 * Locates audio and video files on the device, returning a file path or a MediaStore content URI
 * string. Holds mutable state (mLookInNamedFolders), so one instance is not meant to be shared
 * across threads without care.
 */
public abstract class MediaFileFinder {
    private final Context mContext;
    private final AppDefinition mApp;
    private final FileManager mAndroidFileManager;
    /**
     * Starts true and is cleared by lookInNamedFolders when no storage location has the source's
     * named folder; getDownloadFolder, getAudioDownloadFolder and setLookInNamedFolders turn it
     * back on.
     */
    private boolean mLookInNamedFolders = true;
    protected static final String LOG_TAG_MEDIA = "AB-Media";

    public MediaFileFinder(Context context, AppDefinition app, FileManager fileManager) {
        mApp = app;
        mContext = context;
        mAndroidFileManager = fileManager;
    }

    public String findAudioFileInExternalStorage(FileToFind fileToFind, ProgressCallback callback) {
        return findFileInExternalStorage(fileToFind, callback);
    }

    public String findAudioFileInExternalStorage(FileToFind fileToFind) {
        return findFileInExternalStorage(fileToFind, null);
    }

    /**
     * If the video file needs to have read storage permission, this will attempt to find the file.
     * @param fileToFind (contains the Video information)
     * @param callback for progress
     * @return The video file path (also marking the Video as found and setting its external file path) if found,
     * otherwise null.
     */
    public String findVideoFileInExternalStorage(FileToFind fileToFind, ProgressCallback callback) {
        // Stays null when the FileToFind has no Video, when the video's source id has no
        // AudioSource, or when that source does not need read storage permission.
        String result = null;
        Video video = fileToFind.getVideo();
        if (video != null) {
            // A video already marked found returns its stored path without touching storage, so a
            // stale path is returned as is.
            if (video.isFound()) {
                result = video.getExternalFilePath();
            } else {
                AudioSource fileSource = getAppDefinition().getAppConfig().getAudioSources().getFromId(video.getSourceId());
                if (fileSource != null && fileSource.needsReadStoragePermission()) {
                    String externalFilename = findFileInExternalStorage(fileToFind, callback);
                    // A blank result is treated as not found, and the Video is left unmarked so
                    // the next call searches again.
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
     * This tries to find a file in external storage.  If Android Scoped Storage is in effect,
     * it looks in the app-specific data folder, then the MediaStore.
     * If Android Legacy External Storage is in effect:<br>
     * First it looks in the app-specific data folder and the remembered used folders.<p>
     * If that fails, it tries each external storage location looking in named folders based
     * on the source of the audio file as defined in the config.  Next it looks in the
     * Android Media Store and, as a last resort, in the other audio folders.<p>
     * @param fileToFind be sought.
     * @param callback for progress
     * @return the full path of the file if found, otherwise null.
     */
    private String findFileInExternalStorage(FileToFind fileToFind, ProgressCallback callback) {
        String result = null;
        String filename = fileToFind.getFilename();
        // A blank or null filename skips every search and returns null.
        if (StringUtils.isNotBlank(filename)) {
            Log.i(LOG_TAG_MEDIA, "Looking for file: " + filename);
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
        // The app-specific folder is checked first because it needs no permission; the MediaStore
        // result here is a content URI string, not a file path.
        String result = lookInAppSpecificDataFolder(fileToFind);

        if (result == null) {
            result = lookInMediaStore(fileToFind);
        }
        return result;
    }

    /**
     * Try to find the audio file on this device.
     */
    private String findFileUsingLegacyExternalStorage(FileToFind fileToFind, ProgressCallback callback) {
        List<String> usedFolders = null;
        AudioVideoType avType = fileToFind.getType();
        AudioSource source = fileToFind.getSource();
        String filename = fileToFind.getFilename();
        String result = lookInAppSpecificDataFolder(fileToFind);
        // Search-all is only ever true under legacy storage, so this branch runs only on that
        // path. It runs only when the app-specific folder did not hold the file.
        if (result == null && isSearchAllFoldersEnabled()) {
            usedFolders = getUsedFolders(avType);

            // Only loads from file when nothing is in memory and no load was done yet, so an empty
            // list after a load does not trigger reloading.
            if (!mAndroidFileManager.isLoadedUsedFolders(avType) && usedFolders.isEmpty()) {
                // lazy load of usedFolders
                mAndroidFileManager.loadUsedFoldersFromFile(avType);
            }
            result = mAndroidFileManager.lookInFolders(filename, usedFolders);
        }
        // Named folders need the source to build the folder name; a null source skips this step.
        if (result == null && source != null && mLookInNamedFolders) {
            result = lookInNamedFolders(fileToFind);
        }
        if (result == null) {
            // if you can't find the file in existing folders, try to find via the media store
            result = lookInMediaStore(fileToFind);
            if (result != null) {
                // Under legacy storage callers expect a file path, so the content URI is turned
                // back into a path and dropped if no file exists there.
                result = FileUtils.getFilePathFromUri(mContext, Uri.parse(result));
                if (!FileUtils.fileExists(result)) {
                    Log.i(LOG_TAG_MEDIA, "File not found: " + result);
                    result = null;
                }
            }
        }
        // The broad scan of other audio folders is the slowest step, so it runs last and is the
        // only point that starts progress reporting.
        if (result == null && isSearchAllFoldersEnabled()) {
            if (callback != null) {
                callback.onStartProgress();
            }
            result = mAndroidFileManager.lookInOtherAudioFolders(filename);
        }

        // usedFolders is non-null only when search-all was enabled, so found folders are only
        // remembered in that mode; the folder goes to the top so it is tried first next time.
        if (result != null && usedFolders != null) {
            String folderPath = FileUtils.filePath(result);
            mAndroidFileManager.addFolderToTopOfUsedFolderList(usedFolders, folderPath);
        }

        return result;
    }

    /**
     * Check whether the file is on this device.  Checks the MediaStore for the
     * file name and returns the URI if found.
     *
     * @return URI if found otherwise null.
     */
    private String lookInMediaStore(FileToFind fileToFind) {
        String result = null;
        AudioVideoType avType = fileToFind.getType();
        String filename = fileToFind.getFilename();

        if (hasPermissionToLookInMediaStore()) {
            Log.i(LOG_TAG_MEDIA, "Looking for file in MediaStore: " + filename);
            // Audio queries the audio collection first; any type other than VIDEO is treated as
            // audio here.
            Uri externalContentUri = (avType == AudioVideoType.VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            result = runMediaStoreQuery(filename, externalContentUri);

            // if we're looking for audio but didn't find it, look in the video section in case it's embedded there
            if (result == null && avType == AudioVideoType.AUDIO) {
                result = runMediaStoreQuery(filename, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            }
            if (result == null) {
                Log.i(LOG_TAG_MEDIA, "File not found in MediaStore: " + filename);
            }
        } else {
            Log.i(LOG_TAG_MEDIA, "Not looking in MediaStore: read permission not granted yet");
        }
        return result;
    }

    /**
     * Run a MediaStore query to find a file to play.
     * @return URI of the file as a string if found, otherwise null
     */
    private String runMediaStoreQuery(String filename, Uri externalContentUri) {
        String result = null;
        // Projection: which columns do we want?
        final String[] projection = {
                _ID,
                DISPLAY_NAME
        };

        // Selection: which rows do we want?
        String selection = DISPLAY_NAME + " = ?";

        // Selection Arguments: this needs to match the placeholder "?" in selection
        String[] selectionArgs = {filename};

        // Sort Order: in what order do we want the rows?
        String sortOrder = DISPLAY_NAME + " ASC";

        // any permission checking should be in the callers
        try (Cursor cursor = getContext().getContentResolver().query(
                externalContentUri,
                projection,
                selection,
                selectionArgs,
                sortOrder)) {
            if (cursor != null) {
                int idColumn = cursor.getColumnIndexOrThrow(_ID);
                int nameColumn = cursor.getColumnIndexOrThrow(DISPLAY_NAME);

                // The query already selects DISPLAY_NAME equal to filename, but the match is
                // checked again case-insensitively; the first matching row in ascending name order
                // wins.
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idColumn);
                    String name = cursor.getString(nameColumn);
                    // make sure the filename matches as well
                    if (filename.equalsIgnoreCase(name)) {
                        Uri contentUri = ContentUris.withAppendedId(
                                externalContentUri, id);
                        // Returns the content URI string, for example the collection URI with
                        // "/42" appended for row id 42.
                        result = contentUri.toString();
                        Log.i(LOG_TAG_MEDIA, "Found in MediaStore: " + name + ", " + contentUri);
                        break;
                    }
                }
            }
        }
        return result;
    }

    private boolean existsInMediaStore(String filename, String uriLocation, Uri externalContentUri) {
        boolean result = false;
        // Projection: which columns do we want?
        final String[] projection = {
                _ID,
                DISPLAY_NAME
        };

        // The row id is taken from the trailing digits of the location URI, so a URI like
        // ".../media/42" is looked up as id 42; the name must still match the filename.
        long id = StringUtils.getLastDigitsAsInt(uriLocation);

        // Selection: which rows do we want?
        String selection = _ID + " = ?";

        // Selection Arguments: this needs to match the placeholder "?" in selection
        String[] selectionArgs = {Long.toString(id)};

        // Sort Order: in what order do we want the rows?
        String sortOrder = _ID + " ASC";

        // any permission checking should be in the callers
        try (Cursor cursor = getContext().getContentResolver().query(
                externalContentUri,
                projection,
                selection,
                selectionArgs,
                sortOrder)) {
            if (cursor != null) {
                int nameColumn = cursor.getColumnIndexOrThrow(DISPLAY_NAME);

                while (cursor.moveToNext()) {
                    String name = cursor.getString(nameColumn);
                    // make sure the filename matches as well
                    if (filename.equalsIgnoreCase(name)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    private boolean hasPermissionToLookInMediaStore() {
        boolean result;
        // From Android Q (API 29) on, the MediaStore is queried without the read permission check;
        // below it, READ_EXTERNAL_STORAGE must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result = true;
        } else {
            result = PermissionManager.checkPermissionGranted(getContext(), AndroidPermission.READ_EXTERNAL_STORAGE);
        }
        return result;
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Look for the audio file in the app-specific data folder.
     *
     * @return The filepath of the file if a file is found otherwise null.
     */
    private String lookInAppSpecificDataFolder(FileToFind fileToFind) {
        String fullFilename = null;
        AudioSource audioSource = fileToFind.getSource();
        if (audioSource != null) {
            // Tries <app data folder>/<source folder>/<filename> first when a source is known.
            fullFilename = FileUtils.fileSep(mAndroidFileManager.getAppSpecificDataFolder(), audioSource.getFolderName(), fileToFind.getFilename());
        }
        // Falls back to <app data folder>/<filename>; this also covers a null source, where
        // fullFilename is still null.
        if (!FileUtils.fileExists(fullFilename)) {
            fullFilename = FileUtils.fileSep(mAndroidFileManager.getAppSpecificDataFolder(), fileToFind.getFilename());
        }
        return (FileUtils.fileExists(fullFilename) ? fullFilename : null);
    }

    private List<String> getUsedFolders(AudioVideoType avType) {
        return mAndroidFileManager.getUsedFolders(avType);
    }

    private boolean isSearchAllFoldersEnabled() {
        // Requires both the "audio-search-all" feature and legacy storage; scoped storage always
        // disables it.
        return (getAppDefinition().getAppConfig().hasFeature("audio-search-all")
                && !FileManager.isUsingScopedStorage());
    }

    /**
     * Look for the audio file in the named folders determined by the audio source.
     *
     * @return The file path if the file is found otherwise null.
     */
    private String lookInNamedFolders(FileToFind fileToFind) {
        String result = null;
        boolean isNamedFolderFound = false;
        AudioSource source = fileToFind.getSource();
        List<StorageInfo> storageList = mAndroidFileManager.getStorageList();
        if (storageList != null) {
            for (StorageInfo storage : storageList) {
                // Each storage root is checked for the source's folder name, for example
                // <root>/<folderName>/<filename>.
                String dir = FileUtils.fileSep(storage.getPath(), source.getFolderName());
                if (FileUtils.dirExists(dir)) {
                    Log.i(LOG_TAG_MEDIA, "Looking in folder: " + dir);
                    isNamedFolderFound = true;
                    String destFilename = FileUtils.fileSep(dir, fileToFind.getFilename());
                    // Assigned on every folder found, so a miss in one root does not carry a stale
                    // result into the next.
                    result = (FileUtils.fileExists(destFilename) ? destFilename : null);
                    if (result == null && isSearchAllFoldersEnabled()) {
                        // try to find in sub-directories
                        result = lookForFileInSubDirs(fileToFind, dir);
                    }
                    if (result != null) {
                        break;
                    }
                } else {
                    Log.i(LOG_TAG_MEDIA, "Folder not found: " + dir);
                }
            }
        }
        // remember that we didn't find a named folder to save ourselves a search next time
        if (!isNamedFolderFound) {
            mLookInNamedFolders = false;
        }

        return result;
    }

    public void setLookInNamedFolders(boolean value) {
        mLookInNamedFolders = value;
    }

    public String getDownloadFolder(AudioSource audioSource) {
        // Creating the download folder means a named folder may now exist, so the skip flag is
        // reset for the next search.
        String folder = mAndroidFileManager.getWritableFolderInExternalStorage(audioSource.getFolderName());
        // now that we've created another directory, reset the flag so that we check again on next findAudioFile
        mLookInNamedFolders = true;
        return folder;

    }

    /**
     * look in sub-directories for file
     * @param fileToFind is the file we're looking for
     * @param dir is the directory we're starting from
     * @return the file path if found, otherwise null
     */
    protected String lookForFileInSubDirs(FileToFind fileToFind, String dir) {
        String result = null;
        String filename = fileToFind.getFilename();
        List<String> subFolders = FileUtils.getSubDirectoryList(dir);
        if (subFolders != null) {
            for (String subFolder : subFolders) {
                String destFilename = FileUtils.fileSep(dir, subFolder, filename);
                result = (FileUtils.fileExists(destFilename) ? destFilename : null);
                if (result != null) {
                    break;
                }
            }
            // if still not found, look in this folders sub-directories
            if (result == null) {
                for (String subFolder : subFolders) {
                    String subDir = FileUtils.fileSep(dir, subFolder);
                    result = lookForFileInSubDirs(fileToFind, subDir);
                    if (result != null) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * This asks the file manager to find all audio folders.
     */
    public void findAllAudioFolders() {
        mAndroidFileManager.findAllAudioFolders();
    }

    /**
     * This saves the used audio folders to a file
     */
    public void saveUsedAudioFoldersToFile() {
        mAndroidFileManager.saveUsedAudioFoldersToFile();
    }

    protected AppDefinition getAppDefinition() {
        return mApp;
    }

    public String getAudioDownloadFolder(AudioSource audioSource) {
        // Same behaviour as getDownloadFolder: resets the named-folder flag after the folder is
        // obtained.
        String folder = mAndroidFileManager.getWritableFolderInExternalStorage(audioSource.getFolderName());
        // now that we've created another directory, reset the flag so that we check again on next findAudioFile
        mLookInNamedFolders = true;
        return folder;
    }

    /**
     * A "content:" location is checked in the audio collection then the video collection by id and
     * name; anything else is treated as a file path. A null location is never found.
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
