package org.renvaren.app.android.common;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.renvaren.app.android.common.utils.Encryption;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.common.utils.StorageInfo;
import org.renvaren.app.android.common.utils.StorageUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.FileManagerCommon;
import org.renvaren.app.lib.common.config.About;
import org.renvaren.app.lib.common.config.AudioVideoType;
import org.renvaren.app.lib.common.config.Expiry;
import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * The FileManager object handles application specific file management tasks.
 */

public class FileManager extends FileManagerCommon {
    private final AppDefinition mApp;
    private final Context mContext;
    private String mErrorMessage;
    private List<StorageInfo> mStorageList;

    private int mNumUsedAudioFoldersSaved = 0;
    private final List<String> mUsedAudioFolders;
    private List<String> mAllAudioFolders;
    private boolean mLoadedUsedAudioFolders = false;
    private int mNumUsedVideoFoldersSaved = 0;
    private final List<String> mUsedVideoFolders;
    private List<String> mAllVideoFolders;
    private boolean mLoadedUsedVideoFolders = false;

    protected static final String LOG_TAG_FILE_MANAGER = "AB-FileManager";

    private static final String AUDIO_FOLDERS_FILENAME = "audio-folders";
    private static final String VIDEO_FOLDERS_FILENAME = "video-folders";


    public FileManager(Context context, AppDefinition app) {
        super();
        mContext = context;
        mApp = app;
        mStorageList = null;

        mUsedAudioFolders = new ArrayList<>();
        mAllAudioFolders = null;
        mUsedVideoFolders = new ArrayList<>();
        mAllVideoFolders = null;
    }

    public List<StorageInfo> getStorageList() {
        // The storage list is fetched once and cached for the life of this object.
        if (mStorageList == null)
            mStorageList = StorageUtils.getStorageList();
        return mStorageList;
    }

    /**
     * Check to see if phone is connected to the internet
     * @param context app context
     * @return boolean - true if connected
     */
    @SuppressLint("MissingPermission")
    public static boolean isConnectedToInternet(Context context) {
        // On API 23 and above, any Wi-Fi, cellular, Ethernet or Bluetooth transport on the active
        // network counts as connected. Older versions use the deprecated isConnected check.
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network nw = cm.getActiveNetwork();
                if (nw != null) {
                    NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
                    result = actNw != null && (
                            actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                    || actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                    || actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                                    || actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                    );
                }
            } else {
                @SuppressWarnings("Deprecated")
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                result = activeNetwork != null && activeNetwork.isConnected();
            }
        }
        return result;
    }

    /**
     * Check to see if phone is connected to the internet using Wifi
     * @param context app context
     * @return boolean - true if connected using Wifi
     */
    @SuppressLint("MissingPermission")
    public static boolean isConnectedToInternetUsingWifi(Context context) {
        // Returns true only if some network is a Wi-Fi network that is both available and
        // connected.
        boolean isWifiConnected = false;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // To check all connected network availability.
        Network[] networks = connectivityManager.getAllNetworks();
        if (networks != null) {
            for (Network network : networks) {
                @SuppressWarnings("Deprecated")
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                            networkInfo.isAvailable() && networkInfo.isConnected()){
                        isWifiConnected = true;
                        break;
                    }
                }

            }
        }
        return isWifiConnected;
    }

    /**
     * Check if a permission has been granted.
     * @param context the context in which this method is called
     * @param permission the permission to check.<br>
     * Example: <font color="blue">Manifest.permission.WRITE_EXTERNAL_STORAGE</font>
     * @return boolean - true if permission is granted
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean result = false;
        if (context != null) {
            int status = ContextCompat.checkSelfPermission(context, permission);
            result = (status == PackageManager.PERMISSION_GRANTED);
            Log.d(LOG_TAG_FILE_MANAGER, permission + " = " + StringUtils.booleanToString(result));
        } else {
            Log.d(LOG_TAG_FILE_MANAGER, permission + " = Context not available");
        }
        return result;
    }

    /**
     * Get a Uri for a file.
     * This is here mainly to provide compatibility with Android versions below API 24.
     * @param file the file for which you want the Uri path.
     * @return URi pointing to the given file.
     */
    public Uri getUriForFile(File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String packageName = (mContext != null) ? mContext.getPackageName() : mApp.getPackageName();
            String authority = mApp.getFileProviderAuthority(packageName);
            uri = FileProvider.getUriForFile(mContext, authority, file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    public void loadAbout() {
        About about = mApp.getAbout();
        if (about.isEnabled()) {
            String text = getTextFromAssetsFile(about.getFilename());
            about.setText(text);
        }
    }

    public void loadExpiryMessage() {
        Expiry expiry = mApp.getAppConfig().getExpiry();
        if (expiry.canExpire()) {
            String text = getTextFromAssetsFile(expiry.getFilename());
            expiry.setMessage(text);
        }
    }

    /**
     * Decrypts the key and PIN found in the configuration file
     * and sets the corresponding values in the given app's configuration.
     */
    public void decryptConfig(AppDefinition app) {
        String keyStr;
        String pinStr;

        Encryption encrypter = new Encryption("ENCRYPTION_KEY_PLACEHOLDER");
        keyStr = encrypter.decrypt(app.getAppConfig().getSecurity().getKeyEncrypted());
        app.getAppConfig().getSecurity().setKey(keyStr);

        pinStr = encrypter.decrypt(app.getAppConfig().getSecurity().getPinEncrypted());
        app.getAppConfig().getSecurity().setPin(pinStr);
    }

    /**
     * Picks the writable storage with the most free space. Read-only storages are skipped. On a
     * tie the earlier entry in the list wins. Returns null when no writable storage reports more
     * than 0 KB.
     */
    private StorageInfo getWritableStorageWithMostAvailableSpace() {
        StorageInfo result = null;
        long mostSpace = 0;
        List<StorageInfo> storageList = getStorageList();
        for (Iterator<StorageInfo> iterator = storageList.iterator();iterator.hasNext();) {
            StorageInfo storage = iterator.next();
            if (!storage.isReadOnly()) {
                if (storage.getAvailableMemoryInKb() > mostSpace) {
                    mostSpace = storage.getAvailableMemoryInKb();
                    result = storage;
                }
            }
        }
        return result;
    }

    /**
     * Return the app specific folder in external storage, or the app's internal
     * files folder if external storage is not available.
     *
     * @return The path to the app specific data folder.
     */
    public String getAppSpecificDataFolder() {
        return getAppSpecificDataFolder(null);
    }

    /**
     * Same as getAppSpecificDataFolder() but you can specify the type of directory
     * Allowable values are null, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_PICTURES,
     * Environment.DIRECTORY_MOVIES, and others.
     *
     * @param type  Null will use the base directory
     * @return  The path to the folder, or null if none is available
     */
    public String getAppSpecificDataFolder(String type) {
        // Falls back to internal storage when external storage is unavailable.
        File path = mContext.getExternalFilesDir(type);
        if (path == null)
            path = mContext.getFilesDir();
        return (path != null) ? path.getAbsolutePath() : null;
    }

    /**
     * Get a writable folder in the external storage. The folderName should have
     * already been customized for the app before calling this.
     *
     * @param folderName    Name/path of the folder within the storage.
     * @return  Full path of writeable folder
     */
    public String getWritableFolderInExternalStorage(String folderName) {
        // Without scoped storage, the steps run in this order: reuse an existing folder on any
        // storage, else pick the writable storage with the most space, then check with a test file
        // that it can be written, and finally fall back to the top of the default external
        // storage. With scoped storage, only the app-specific folder is used.
        String result = null;
        if (!FileManager.isUsingScopedStorage()) {
            // First try to find the folder on any of the storages
            List<StorageInfo> storageList = getStorageList();
            for (Iterator<StorageInfo> iterator = storageList.iterator(); iterator.hasNext(); ) {
                StorageInfo storage = iterator.next();
                String dir = FileUtils.fileSep(storage.getPath(), folderName);
                if (FileUtils.dirExists(dir)) {
                    result = dir;
                    break;
                }
            }

            // If didn't find the folder, then try to find a suitable location...
            if (result == null) {
                StorageInfo storage = getWritableStorageWithMostAvailableSpace();
                if (storage != null) {
                    result = FileUtils.fileSep(storage.getPath(), folderName);
                }
            }

            // If we found a folder, test to see if it can be written to
            if (result != null) {
                // A folder that exists or was chosen is still rejected if the test file cannot be
                // written, so a read-only mount falls through to the last fallback.
                String testFilename = FileUtils.fileSep(result, "test.tmp");
                boolean canWrite = FileUtils.canWriteFile(testFilename);
                if (!canWrite)
                    result = null;  // we found a folder, but it's read only
            }

            // Last ditch attempt; if we still don't have a folder, get the top
            // level of the default storage
            if (result == null) {
                result = FileUtils.fileSep(Environment.getExternalStorageDirectory().getPath(), folderName);
            }
        } else {
            result = FileUtils.fileSep(getAppSpecificDataFolder(), folderName);
        }
        return result;
    }

    /**
     * Load a text file in assets folder into a list of lines.
     *
     * @param filename filename as String
     *
     * @return List of strings, null if fails
     */
    public List<String> loadAssetsFileToStringList(String filename, boolean decrypt) {
        List<String> strs = null;
        String line;
        String lineToDecrypt = null;

        Encryption encrypter = new Encryption("ENCRYPTION_KEY_PLACEHOLDER");

        try {
            InputStream is = mContext.getAssets().open(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            // The list is created here only for plain text. In the decrypt case it is built later
            // by the split.
            if (!decrypt)
                strs = new ArrayList<>();
            while ((line = reader.readLine()) != null) {
                if (decrypt)
                    lineToDecrypt = line;
                else
                    strs.add(line);
            }
            is.close();

            if (decrypt) {
                String decLine = encrypter.decrypt(lineToDecrypt);
                strs = StringUtils.split(decLine, '\n');
            }
        } catch (IOException e) {
            mErrorMessage = "Could not open file: " + filename;
            Log.e(LOG_TAG_FILE_MANAGER, mErrorMessage);
        }

        return strs;
    }

    /**
     * Load a text file in assets folder into a StringBuilder.
     *
     * @param filename filename as String
     *
     * @return StringBuilder if fails return null
     */
    public StringBuilder loadAssetsFileToStringBuilder(String filename, boolean decrypt) {
        StringBuilder sb = null;
        String line;
        String lineToDecrypt = null;

        Encryption encrypter = new Encryption("ENCRYPTION_KEY_PLACEHOLDER");

        try {
            InputStream is = mContext.getAssets().open(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                if (decrypt)
                    lineToDecrypt = line;
                else {
                    sb.append(line);
                    sb.append("\n");
                }
            }
            is.close();

            if (decrypt)
                sb.append(encrypter.decrypt(lineToDecrypt));
        } catch (IOException e) {
            mErrorMessage = "Could not open file: " + filename;
            Log.e(LOG_TAG_FILE_MANAGER, mErrorMessage);
        }

        return sb;
    }

    /**
     * Load the lines in a compressed text file into a List of strings
     *
     * @param filename the name of the file to load
     *
     * @return List of strings
     */
    public List<String> loadStringListFromCompressedFile(String filename) {
        List<String> strs = null;

        try {
            //Open the file
            InputStream is = mContext.getAssets().open(filename);
            strs = loadStringListFromInputStream(is);
        } catch (IOException e) {
            mErrorMessage = "Could not open file: " + filename;
            Log.e(LOG_TAG_FILE_MANAGER, mErrorMessage);
        }

        return strs;
    }

    /**
     * Load the contents of a compressed text file into a string.
     *
     * @param filename the name of the file to load
     *
     * @return String
     */
    public String loadStringFromCompressedFile(String filename) {
        String text = null;

        try {
            //Open the file
            InputStream is = mContext.getAssets().open(filename);
            text = loadStringFromInputStream(is);
        } catch (IOException e) {
            mErrorMessage = "Could not open file: " + filename;
            Log.e(LOG_TAG_FILE_MANAGER, mErrorMessage);
        }

        return text;
    }

    /**
     * Create a file and write a String of text to it.
     *
     * @param filename File to be created
     * @param content  String of text to write
     *
     * @return true if okay, false on error
     */
    public boolean saveToExternalFile(String filename, String content) {
        boolean success = false;

        try {
            FileOutputStream os = new FileOutputStream(new File(filename));
            os.write(content.getBytes());
            os.close();
            success = true;
        } catch (Exception e) {
            mErrorMessage = "Could not write to file: " + filename + ". " + e.getMessage();
            Log.e(LOG_TAG_FILE_MANAGER, mErrorMessage);
        }

        return success;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Given a file name, look for it in any of the folders in any of the storage sources
     *
     * @param filename File to look for
     *
     * @return filepath if it exists, null if not found
     */
    private String lookForFileInAllStorageFolders(String filename) {
        String result = null;

        List<StorageInfo> storageList = getStorageList();
        for (Iterator<StorageInfo> iterator = storageList.iterator();iterator.hasNext();) {
            StorageInfo storage = iterator.next();
            result = lookForFileInFolders(storage.getPath(), filename);
            if (result != null)
                break;
        }

        return result;
    }

    /**
     * Recursively look for a file under the given folder and all its subfolders
     *
     * @param path      Folder to start searching in
     * @param filename  File to look for
     *
     * @return filepath if found, null if not found
     */
    private String lookForFileInFolders(String path, String filename) {
        String result = null;

        String destFilename = FileUtils.fileSep(path, filename);
        if (FileUtils.fileExists(destFilename))
            result = destFilename;

        // If we were unable to find the file, search the subfolders too
        if (result == null) {
            List<String> subFolders = FileUtils.getSubDirectoryList(path);
            if (subFolders != null) {
                for (String subFolder : subFolders) {
                    String subfolderPath = FileUtils.fileSep(path, subFolder);
                    result = lookForFileInFolders(subfolderPath, filename);
                    if (result != null)
                        break;
                }
            }
        }

        return result;
    }

    /**
     * Given a set of folders, look for the filename in each one
     *
     * @param filename  File to look for
     * @param folders   Folders to look in
     *
     * @return filepath if found, null if not found
     */
    public String lookInFolders(String filename, Collection<String> folders) {
        String result = null;
        for (String folder : folders) {
            if (!FileUtils.dirExists(folder))
                continue;
            Log.i(LOG_TAG_FILE_MANAGER, "Looking in folder: " + folder);
            String destFilename = FileUtils.fileSep(folder, filename);
            if (FileUtils.fileExists(destFilename))
                result = destFilename;
            else
                result = null;
            if (result != null)
                break;
        }
        return result;
    }

    /**
     * Try to find the audio file in some of the other audio folders, if available
     *
     * @param filename  File to look for
     *
     * @return filepath if found, null if not found
     */
    public String lookInOtherAudioFolders(String filename) {
        // Searches only the list from findAllAudioFolders once it exists. Otherwise it falls back
        // to a full recursive search of every storage.
        String result;
        if (mAllAudioFolders != null) {
            Log.i(LOG_TAG_FILE_MANAGER, "Looking in all audio folders");
            result = lookInFolders(filename, mAllAudioFolders);
        }
        else {
            Log.i(LOG_TAG_FILE_MANAGER, "Looking in all folders");
            result = lookForFileInAllStorageFolders(filename);
        }
        return result;
    }

    public List<String> getUsedFolders(AudioVideoType avType) {
        return (avType == AudioVideoType.VIDEO) ? mUsedVideoFolders : mUsedAudioFolders;
    }

    public boolean hasUsedFolders(AudioVideoType avType) {
        List<String> folders = getUsedFolders(avType);
        return (folders != null && !folders.isEmpty());
    }

    public void saveUsedAudioFoldersToFile() {
        // Writes only when the list has grown since the last load or save. A reorder that keeps
        // the same size (for example, moving an existing folder to the top) is not written by this
        // check.
        if (mUsedAudioFolders.size() > mNumUsedAudioFoldersSaved) {
            saveUsedFoldersToFile(mUsedAudioFolders, AUDIO_FOLDERS_FILENAME);
            mNumUsedAudioFoldersSaved = mUsedAudioFolders.size();
        }
    }

    /**
     * Saved counts are set from the list size after loading, so an immediate save call writes
     * nothing until a new folder is added.
     */
    public void loadUsedFoldersFromFile(AudioVideoType avType) {
        List<String> usedFolders = getUsedFolders(avType);
        switch (avType) {
            case AUDIO:
                String filename = getUsedAudioFoldersFilename();
                loadUsedFoldersFromFile(usedFolders, filename);
                mNumUsedAudioFoldersSaved = usedFolders.size();
                break;
            case VIDEO:
                filename = getUsedVideoFoldersFilename();
                loadUsedFoldersFromFile(usedFolders, filename);
                mNumUsedVideoFoldersSaved = usedFolders.size();
                break;
        }
        setLoadedUsedFolders(avType, true);
    }

    public boolean isLoadedUsedFolders(AudioVideoType avType) {
        return (avType == AudioVideoType.VIDEO) ? mLoadedUsedVideoFolders : mLoadedUsedAudioFolders;
    }

    public void setLoadedUsedFolders(AudioVideoType avType, boolean value) {
        switch (avType) {
            case AUDIO:
                mLoadedUsedAudioFolders = value;
                break;
            case VIDEO:
                mLoadedUsedVideoFolders = value;
                break;
        }
    }

    private String getUsedAudioFoldersFilename() {
        String appFilesFolder = getAppFilesFolder();
        return appFilesFolder != null ? FileUtils.fileSep(appFilesFolder, AUDIO_FOLDERS_FILENAME) : "";
    }

    public List<String> getUsedVideoFolders() {
        return mUsedVideoFolders;
    }

    public void saveUsedVideoFoldersToFile() {
        if (mUsedVideoFolders.size() > mNumUsedVideoFoldersSaved) {
            saveUsedFoldersToFile(mUsedVideoFolders, VIDEO_FOLDERS_FILENAME);
            mNumUsedVideoFoldersSaved = mUsedVideoFolders.size();
        }
    }

    private String getUsedVideoFoldersFilename() {
        String appFilesFolder = getAppFilesFolder();
        return appFilesFolder != null ? FileUtils.fileSep(appFilesFolder, VIDEO_FOLDERS_FILENAME) : "";
    }

    /**
     * openFileOutput takes a bare name inside the app's files folder. This is the same file that
     * getUsedAudioFoldersFilename and getUsedVideoFoldersFilename build as a full path for
     * loading. The file is rewritten with one folder per line, and write failures are ignored.
     */
    private void saveUsedFoldersToFile(List<String> usedFolders, String filename) {
        try {
            FileOutputStream os = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
            for (String folder : usedFolders) {
                String line = folder + "\n";
                os.write(line.getBytes());
            }
            os.close();
            Log.i(LOG_TAG_FILE_MANAGER, "Saved used folders: " + usedFolders.size());
        } catch (Exception ignored) {
        }
    }

    /**
     * Lines are added to whatever the list already holds, and blank lines are skipped. A missing
     * file leaves the list unchanged.
     */
    private void loadUsedFoldersFromFile(List<String> usedFolders, String filename) {
        if (FileUtils.fileExists(filename)) {
            try {
                InputStream is = new FileInputStream(filename);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (StringUtils.isNotBlank(line))
                        usedFolders.add(line);
                }
                is.close();
            } catch (IOException ignored) {
            }
            Log.i(LOG_TAG_FILE_MANAGER, "Loaded used folders: " + usedFolders.size());
        }
    }

    public String getAppFilesFolder() {
        String dirPath = null;
        File dir = mContext.getFilesDir();
        if (dir != null)
            dirPath = dir.getPath();
        return dirPath;
    }

    /**
     * Most-recent-first ordering with no duplicates. For example, [A, B, C] plus C gives [C, A,
     * B]. Adding A leaves the list unchanged, and a new D gives [D, A, B, C].
     */
    public void addFolderToTopOfUsedFolderList(List<String> usedFolders, String folderPath) {
        if (usedFolders.isEmpty()) {
            usedFolders.add(folderPath);
        } else {
            if (!usedFolders.get(0).equals(folderPath)) {
                usedFolders.remove(folderPath);
                usedFolders.add(0, folderPath);
            }
        }
    }

    public List<String> getAllAudioFolders() {
        return mAllAudioFolders;
    }

    public void findAllAudioFolders() {
        if (mApp.getAppConfig().getFeatures().hasFeature("audio-search-all") && mAllAudioFolders == null) {
            mAllAudioFolders = StorageUtils.getFoldersContainingMp3Audio();
            Log.i(LOG_TAG_FILE_MANAGER, "Found folders containing audio: " + mAllAudioFolders.size());
        }
    }

    public List<String> getAllVideoFolders() {
        return mAllVideoFolders;
    }

    public void findAllVideoFolders() {
        // Video folder search is enabled by the same "audio-search-all" feature as audio.
        if (mApp.getAppConfig().getFeatures().hasFeature("audio-search-all") && mAllVideoFolders == null) {
            mAllVideoFolders = StorageUtils.getFoldersContainingMp4Video();
            Log.i(LOG_TAG_FILE_MANAGER, "Found folders containing video: " + mAllVideoFolders.size());
        }
    }

    /**
     * Get a file based on it's content URI and copy it to the app specific cache folder
     * @param contentUri    URI for the file
     * @return  Filename (with path) of the file in the cache folder
     */
    public String copyFileToCacheFolder(Uri contentUri) {
        // On API 30 and above, the file is copied to the external cache through the content
        // resolver. Below that, the name is taken from the resolved file path and the file is
        // copied into the internal cache. Returns "" when the descriptor cannot be opened.
        String cacheFilename = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Uri fileUriInCache = FileManager.copyFileFromMediaStoreToCache(getContext(), contentUri);
            cacheFilename = FileUtils.getFilePathFromUri(getContext(), fileUriInCache);
        } else {
            String fullFilename = FileUtils.getFilePathFromUri(getContext(), contentUri);
            String imgFilename = StringUtils.filenameWithoutPath(fullFilename);
            try {
                ParcelFileDescriptor descriptor = getContext().getContentResolver().openFileDescriptor(contentUri, "r", null);
                if (descriptor != null) {
                    FileInputStream inputStream = new FileInputStream(descriptor.getFileDescriptor());
                    File cacheFile = new File(getContext().getCacheDir(), imgFilename);
                    FileUtils.copyFile(inputStream, cacheFile);
                    cacheFilename = cacheFile.getAbsolutePath();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return cacheFilename;
    }

    /**
     * Copy a file specified with a URI to the app specific cache folder
     * @param context   App context
     * @param uri       URI of file
     * @return  URI of the copied file, null on failure
     */
    public static Uri copyFileFromMediaStoreToCache(Context context, Uri uri) {
        Uri result = null;

        try {
            // The copy overwrites any earlier cached file with the same name. Returns null on any
            // I/O failure.
            String fileName = getFileNameWithoutPathFromUri(context, uri);
            File file = new File(context.getExternalCacheDir(), fileName);
            file.createNewFile();

            try (OutputStream outputStream = new FileOutputStream(file);
                 InputStream inputStream = context.getContentResolver().openInputStream(uri)) {

                // Simple read/write loop.
                final int bufferSize = 8 * 1024; // 8 KB
                final byte[] buffer = new byte[bufferSize];
                for (int len; (len = inputStream.read(buffer)) != -1; ) {
                    outputStream.write(buffer, 0, len);
                }
                outputStream.flush();
            }

            result = Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * getName drops any directory parts of the display name, so the copy stays inside the cache
     * folder. For example, "a/b.mp3" becomes "b.mp3". Empty, "." and ".." names are replaced with
     * "temp_file". A name without a dot gets the extension derived from the content's MIME type,
     * so "song" with audio/mpeg becomes "song.mp3". If no extension is known, the name is left
     * bare.
     */
    private static String getFileNameWithoutPathFromUri(Context context, Uri uri) {
        String fileName = getFileNameFromCursor(context, uri);
        if (fileName != null) {
            fileName = new File(fileName).getName();
            if (fileName.isEmpty() || fileName.equals(".") || fileName.equals(".."))
                fileName = null;
        }
        if (fileName == null) {
            String fileExtension = getFileExtension(context, uri);
            fileName = "temp_file" + ((fileExtension != null) ? "." + fileExtension : "");
        } else if (!fileName.contains(".")) {
            String fileExtension = getFileExtension(context, uri);
            fileName = fileName + ((fileExtension != null) ? "." + fileExtension : "");
        }
        return fileName;
    }

    /**
     * Returns null when the resolver has no type or the MIME type has no known extension.
     */
    private static String getFileExtension(Context context, Uri uri) {
        String fileType = context.getContentResolver().getType(uri);
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(fileType);
    }

    private static String getFileNameFromCursor(Context context, Uri uri) {
        Cursor fileCursor = context.getContentResolver().query(uri, new String[]{
                MediaStore.MediaColumns.DISPLAY_NAME
        }, null, null, null);
        String fileName = null;
        // Returns null when the query yields no row or no DISPLAY_NAME column. The cursor is
        // closed in both cases.
        if (fileCursor != null && fileCursor.moveToFirst()) {
            int cIndex = fileCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            if (cIndex != -1) {
                fileName = fileCursor.getString(cIndex);
            }
        }
        if (fileCursor != null) {
            fileCursor.close();
        }
        return fileName;
    }

    public void clearCacheFolder() {
        FileUtils.cleanDirectory(mContext.getCacheDir());
    }

    public String getCacheFolder() {
        return getContext().getCacheDir().getAbsolutePath();
    }
    /**
     * Falls back to the internal cache when external storage is unavailable.
     */
    public String getExternalCacheFolder() {
        File dir = getContext().getExternalCacheDir();
        if (dir == null)
            dir = getContext().getCacheDir();
        return dir.getAbsolutePath();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Figure out if scoped storage is being used
     *
     * @return  This is Android 10 (SDK 29) or greater
     */
    public static boolean isUsingScopedStorage() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    }

    /**
     * Move a file to media store. This should be used only if the file is no longer needed
     * in its original location.
     * @param filePath      Path/file to move
     * @param subFolder     Folder within the appropriate media store dir
     * @return  Returns URI of the new file in media store, null otherwise
     */
    public Uri moveFileToMediaStore(String filePath, String subFolder) {
        String destFilename = StringUtils.filenameWithoutPath(filePath);
        String parentFolder = getMediaStoreFolderFromFilename(destFilename);
        String destFolder = FileUtils.fileSep(parentFolder, subFolder);
        Uri uri = copyFileToMediaStore(filePath, destFolder, destFilename);
        // The source is deleted only after a URI was returned, so a failed copy keeps the original
        // file.
        if (uri != null) {
            FileUtils.deleteFile(filePath);
            Log.i(LOG_TAG_FILE_MANAGER, "Moved to MediaStore: " + FileUtils.fileSep(destFolder, destFilename));
            Log.i(LOG_TAG_FILE_MANAGER, "MediaStore URI: " + uri);
        }
        return uri;
    }

    /**
     * Copy a file to media store.
     * @param srcFilename   Path/file to copy
     * @param destFolder    Folder within media store
     * @param destFilename  Name to give the file in media store
     * @return  Returns URI of the new file in media store, null otherwise
     */
    public Uri copyFileToMediaStore(String srcFilename, String destFolder, String destFilename) {
        Uri fileUri = null;

        if (!FileUtils.fileExists(srcFilename)) {
            Log.e(LOG_TAG_FILE_MANAGER, "File not found: " + srcFilename);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = getContext().getContentResolver();
            Uri externalContentUri = getExternalContentUriFromFileType(srcFilename);
            String mimeType = getMimeTypeFromFilename(destFilename);
            String mediaStoreFolder = destFolder;


            // See if this is actually an audio or video file (only for webm)
            if (mimeType != null && mimeType.equalsIgnoreCase("audio/webm")) {
                String mimeExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (StringUtils.isBlank(mimeExt)) {
                    // audio/webm is unknown, so treat it as a video file
                    mimeType = "video/webm";
                    externalContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    mediaStoreFolder = destFolder.replaceFirst(Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_MOVIES);
                }
            }

            ContentValues contentValues = new ContentValues();
            // set the content values
            String displayName = new File(destFilename).getName();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // RELATIVE_PATH places the file under the media collection's folder, for example
            // "Music/sub".
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, mediaStoreFolder);

            try {
                fileUri = resolver.insert(externalContentUri, contentValues);

                // The null URI is turned into an exception so the shared catch below logs it and
                // returns null.
                if (fileUri == null) {
                    Log.e(LOG_TAG_FILE_MANAGER, "resolver.insert() returned null. Potential issues:");
                    Log.e(LOG_TAG_FILE_MANAGER, "  - Is the externalContentUri valid? " + externalContentUri);
                    Log.e(LOG_TAG_FILE_MANAGER, "  - Are the ContentValues complete and valid?");
                    Log.e(LOG_TAG_FILE_MANAGER, "  - Is there sufficient storage space?");
                    throw new IOException("Failed to insert file into MediaStore. Uri is null.");
                } else {
                    Log.d(LOG_TAG_FILE_MANAGER, "File inserted successfully into MediaStore: " + fileUri);
                }

                try (FileInputStream input = new FileInputStream(srcFilename);
                     OutputStream output = resolver.openOutputStream(fileUri)) {
                    if (output == null) {
                        throw new IOException("Failed to open output stream for: " + fileUri);
                    }

                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = input.read(buf)) > 0) {
                        output.write(buf, 0, len);
                    }
                    Log.d(LOG_TAG_FILE_MANAGER, "File copied successfully to MediaStore.");
                }
            } catch (Exception e) {
                Log.e(LOG_TAG_FILE_MANAGER, "Error occurred during file copy to MediaStore.", e);
                fileUri = null; // Ensure fileUri is null in case of failure
            }
        }
        return fileUri;
    }

    /**
     * Returns null for types other than image, audio or mp4.
     */
    private Uri getExternalContentUriFromFileType(String filename) {
        Uri uri = null;

        FileType fileType = FileType.getFromFileExt(filename);
        if (FileType.isImage(fileType))
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        else if (FileType.isAudio(fileType))
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        else if (fileType == FileType.MEDIA_MP4) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        return uri;
    }

    /**
     * Returns "" for types other than image, audio or mp4. The extension is lowercased, so "a.PNG"
     * gives "image/png".
     */
    public String getMimeTypeFromFilename(String filename) {
        String mimeType = "";

        FileType fileType = FileType.getFromFileExt(filename);
        String ext = StringUtils.getFilenameExt(filename);
        if (FileType.isImage(fileType))
            mimeType = "image/" + ext.toLowerCase();
        else if (FileType.isAudio(fileType))
            mimeType = "audio/" + ext.toLowerCase();
        else if (fileType == FileType.MEDIA_MP4)
            mimeType = "video/mp4";

        return mimeType;
    }

    /**
     * Returns "" for unsupported types, which makes the destination folder in moveFileToMediaStore
     * just the subfolder.
     */
    public String getMediaStoreFolderFromFilename(String filename) {
        String folder = "";
        FileType fileType = FileType.getFromFileExt(filename);
        if (FileType.isImage(fileType))
            folder = Environment.DIRECTORY_PICTURES;
        else if (FileType.isAudio(fileType))
            folder = Environment.DIRECTORY_MUSIC;
        else if (fileType == FileType.MEDIA_MP4)
            folder = Environment.DIRECTORY_MOVIES;
        return folder;
    }

    /**
     * Copy the given fonts in the app's assets folder to the given device folder
     *
     * @param fonts The fonts to copy
     * @param destFolder    The folder to copy the fonts to
     */
    public void copyFontsToDeviceFolder(Fonts fonts, String destFolder) {
        for (Font font : fonts) {
            copyFileFromAssets(getContext(), font.getFilename(), destFolder);
        }
    }

    /**
     * Copy the image (png) files in the app's assets folder to the given device folder
     *
     * @param destFolder    The folder to copy the images to
     */

    public void copyImagesToDeviceFolder(String destFolder) {
        Context context = getContext();
        copyFileFromAssets(context, "ic_arrow_drop_down_24_black.png", destFolder);
        copyFileFromAssets(context, "ic_arrow_drop_down_24_white.png", destFolder);
        copyFileFromAssets(context, "ic_bookmark_24_black.png", destFolder);
        copyFileFromAssets(context, "ic_bookmark_24_red.png", destFolder);
        copyFileFromAssets(context, "ic_checkbox_24_black.png", destFolder);
        copyFileFromAssets(context, "ic_checkbox_24_white.png", destFolder);
        copyFileFromAssets(context, "ic_checkbox_outline_24_black.png", destFolder);
        copyFileFromAssets(context, "ic_checkbox_outline_24_white.png", destFolder);
        copyFileFromAssets(context, "ic_dots_vertical_24_black.png", destFolder);
        copyFileFromAssets(context, "ic_dots_vertical_24_white.png", destFolder);
        copyFileFromAssets(context, "ic_edit_24_black.png", destFolder);
        copyFileFromAssets(context, "ic_edit_24_white.png", destFolder);
        copyFileFromAssets(context, "ic_launch_24_black.png", destFolder);
        copyFileFromAssets(context, "ic_launch_24_white.png", destFolder);
        copyFileFromAssets(context, "ic_note_24_black.png", destFolder);
        copyFileFromAssets(context, "ic_note_24_white.png", destFolder);
        copyFileFromAssets(context, "ic_radio_button_checked_24_black.png", destFolder);
        copyFileFromAssets(context, "ic_radio_button_checked_24_white.png", destFolder);
        copyFileFromAssets(context, "ic_radio_button_unchecked_24_black.png", destFolder);
        copyFileFromAssets(context, "ic_radio_button_unchecked_24_white.png", destFolder);
        copyFileFromAssets(context, "ic_share_24_black.png", destFolder);
        copyFileFromAssets(context, "ic_share_24_white.png", destFolder);
        copyFileFromAssets(context, "video_play_01.png", destFolder);

        // Progress bar files
        for (int i = 0; i <= 100; i += 5) {
            copyFileFromAssets(context, "progress_" + StringUtils.padWithInitialZeros(i, 3) + ".png", destFolder);
        }
        // Copies 34 files, progress_i000.png to progress_i165.png, in steps of 5.
        for (int i = 0; i <=165; i += 5) {
            copyFileFromAssets(context, "progress_i" + StringUtils.padWithInitialZeros(i, 3) + ".png", destFolder);
        }
    }

    /**
     * Only the file name of srcFilename is kept in the destination. Parent folders are created
     * first. Failures are logged and not rethrown.
     */
    public static void copyFileFromAssets(Context context, String srcFilename, String destFolder) {
        try {
            InputStream input = context.getAssets().open(srcFilename);
            String destFilename = FileUtils.fileSep(destFolder, StringUtils.filenameWithoutPath(srcFilename));

            FileUtils.makeDirectories(FileUtils.filePath(destFilename));
            OutputStream output = new FileOutputStream(destFilename);
            byte[] mBuffer = new byte[1024];
            int mLength;
            while ((mLength = input.read(mBuffer)) > 0) {
                output.write(mBuffer, 0, mLength);
            }
            output.flush();
            output.close();
            input.close();
        } catch (IOException e) {
            Log.e(LOG_TAG_FILE_MANAGER, "Failed to copy file: " + srcFilename);
        }
    }

    /**
     * Compressed data is read from the compressed file; otherwise the asset is read and decrypted
     * when its filename marks it as encrypted.
     */
    public String loadStringAndDecrypt(String filename) {
        String str;
        if (mApp.isDataCompressed()) {
            str = loadStringFromCompressedFile(filename);
        }
        else {
            boolean isEncrypted = FileManager.isEncryptedFile(filename);
            StringBuilder sb = loadAssetsFileToStringBuilder(filename, isEncrypted);
            str = (sb != null) ? sb.toString() : null;
        }
        return str;
    }

    /**
     * Returns null for a blank filename, which callers treat as a failed load.
     */
    public List<String> loadStringsAndDecrypt(String filename) {
        List<String> strs = null;
        if (StringUtils.isNotBlank(filename)) {
            if (mApp.isDataCompressed()) {
                strs = loadStringsFromCompressedFile(filename);
            }
            else {
                boolean isEncrypted = FileManager.isEncryptedFile(filename);
                strs = loadAssetsFileToStringList(filename, isEncrypted);
            }
        }
        return strs;
    }
}
