/*
 * Adds Android file helpers to the shared FileUtilsCommon. These cover path joining through
 * fileSep, which the asset and URI lookups build on, and a per-folder cache of asset listings for
 * locating built-in files. They also cover recursive folder cleaning, stream and asset copies that
 * return true or false instead of throwing, a media scan request, and the resolution of file and
 * content URIs to file paths through the MediaStore DATA column.
 */
package org.renvaren.app.android.common.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.renvaren.app.lib.common.utils.FileUtilsCommon;

/**
 * File helpers for the Android apps: those of FileUtilsCommon plus paths, copies, assets and
 * content URIs.
 */
public class FileUtils extends FileUtilsCommon {

    /**
     * Joins with exactly one separator where two non-empty parts meet. With "/" as the separator,
     * ("a/", "/b"), ("a/", "b"), ("a", "/b") and ("a", "b") all give "a/b". A null or empty side
     * returns the other side unchanged.
     */
    public static String fileSep(String dir, String str) {
        if (dir == null || dir.isEmpty()) {
            return str;
        }
        if (str == null || str.isEmpty()) {
            return dir;
        }
        boolean dirEnds = dir.endsWith(File.separator);
        boolean strStarts = str.startsWith(File.separator);
        if (dirEnds && strStarts) {
            return dir + str.substring(1);
        }
        if (dirEnds || strStarts) {
            return dir + str;
        }
        return dir + File.separator + str;
    }

    /**
     * Joins from left to right, so fileSep("a", "b", "c") gives "a/b/c".
     */
    public static String fileSep(String dir, String str1, String str2) {
        return fileSep(fileSep(dir, str1), str2);
    }

    public static String fileSep(String dir, String str1, String str2, String str3) {
        return fileSep(fileSep(dir, str1, str2), str3);
    }

    /**
     * Holds asset listings per folder. Each is filled the first time its folder is asked for and
     * kept for the life of the process. A folder that could not be listed gets an empty set, so it
     * is not listed again.
     */
    private static final Map<String, Set<String>> sAssetsFolderFiles = new HashMap<>();

    /**
     * Path in the app's assets of a file the builder put in the given folder: plain files stand
     * in the folder (e.g. "fonts/x.ttf"), encrypted ones at the top of the assets ("x.ttf").
     */
    public static String getAssetsFilename(Context context, String filename, String folder) {
        Set<String> files;
        // The lock covers both the lookup and the fill, so two threads never list the same folder
        // at the same time.
        synchronized (sAssetsFolderFiles) {
            files = sAssetsFolderFiles.get(folder);
            if (files == null) {
                files = new HashSet<>();
                try {
                    String[] list = context.getAssets().list(folder);
                    if (list != null) {
                        files.addAll(Arrays.asList(list));
                    }
                } catch (IOException e) {
                    // no such folder: the files are at the top of the assets
                }
                sAssetsFolderFiles.put(folder, files);
            }
        }
        // For the folder "fonts", a "x.ttf" found in the listing gives "fonts/x.ttf", and
        // otherwise the result is plain "x.ttf".
        return files.contains(filename) ? fileSep(folder, filename) : filename;
    }

    /**
     * Deletes the files and folders inside the folder, leaving the folder itself.
     */
    public static void cleanDirectory(String dirName) {
        if (dirName != null) {
            cleanDirectory(new File(dirName));
        }
    }

    public static void cleanDirectory(File dir) {
        // A null, missing or non-folder dir gives no list, and nothing is deleted.
        File[] files = (dir != null) ? dir.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                // Subfolders are emptied first, because File.delete fails on a folder that still
                // has entries; failed deletes are ignored.
                if (file.isDirectory()) {
                    cleanDirectory(file);
                }
                file.delete();
            }
        }
    }

    /**
     * Returns false if src cannot be opened or the copy fails, and the error is only printed.
     */
    public static boolean copyFile(File src, File dest) {
        try (InputStream in = new FileInputStream(src)) {
            return copyFile(in, dest);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the stream into the file and closes the stream.
     */
    public static boolean copyFile(InputStream in, File dest) {
        boolean result = false;
        // The destination is created or truncated, and on failure a partly written file may stay
        // behind.
        try (OutputStream out = new FileOutputStream(dest)) {
            copyStream(in, out);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whatever happened, so the caller hands ownership of it to this
            // method.
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }
        }
        return result;
    }

    public static boolean copyAssetsFileToDevice(Context context, String assetsFilename, String destFilename) {
        boolean result = false;
        try {
            InputStream in = context.getAssets().open(assetsFilename);
            File dest = new File(destFilename);
            // Missing parent folders are created first. If that fails, opening the destination
            // fails and false is returned.
            if (dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }
            result = copyFile(in, dest);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        // Copies 8 KB at a time until read returns -1 at the end of the stream.
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Makes a new file (e.g. a saved image or video) show in galleries and media apps.
     */
    public static void notifyMediaScanner(Context context, String filename) {
        // No MIME type or callback is given: the scanner infers the type, and the call returns
        // without waiting.
        MediaScannerConnection.scanFile(context, new String[] { filename }, null, null);
    }

    /**
     * The file path for a file: or content: URI, or null if it cannot be resolved.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // The URI is checked in this order: plain file URIs, then document-provider URIs by
        // authority, then other content URIs. Anything else gives null.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String authority = uri.getAuthority();
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.externalstorage.documents".equals(authority)) {
                String[] split = docId.split(":");
                // For example, the doc id "primary:Download/a.pdf" gives the external storage root
                // joined with "Download/a.pdf". Other volumes fall through to null.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return fileSep(Environment.getExternalStorageDirectory().getAbsolutePath(), split[1]);
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                if (docId.startsWith("raw:")) {
                    return docId.substring(4);
                }
                try {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                String[] split = docId.split(":");
                Uri contentUri = null;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // For example, "image:17" queries the images table for _id 17. Other types, or an
                // id with nothing after the colon, give null.
                if (contentUri != null && split.length > 1) {
                    return getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
                }
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String result = null;
        String column = MediaStore.MediaColumns.DATA;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, selection, selectionArgs, null)) {
            // Only the first row is read. A missing cursor, no rows or no DATA column leave the
            // result null, and any query exception is printed and also gives null.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    result = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
