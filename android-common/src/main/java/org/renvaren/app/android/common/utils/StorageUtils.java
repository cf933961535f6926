package org.renvaren.app.android.common.utils;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the device's storage volumes and the folders on them holding audio or video files.
 */
public class StorageUtils {

    private static final int MAX_SEARCH_DEPTH = 8;

    /**
     * The primary shared storage first, then every other readable volume under /storage
     * (SD cards, USB drives).
     */
    public static List<StorageInfo> getStorageList() {
        List<StorageInfo> list = new ArrayList<>();
        List<String> paths = new ArrayList<>();

        File primary = Environment.getExternalStorageDirectory();
        String state = Environment.getExternalStorageState();
        if (primary != null && (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
            String path = primary.getAbsolutePath();
            paths.add(path);
            list.add(new StorageInfo(path, Environment.MEDIA_MOUNTED_READ_ONLY.equals(state),
                    Environment.isExternalStorageRemovable()));
        }

        File[] volumes = new File("/storage").listFiles();
        if (volumes != null) {
            for (File volume : volumes) {
                String name = volume.getName();
                if (name.equals("emulated") || name.equals("self")) {
                    continue;
                }
                String path = volume.getAbsolutePath();
                if (volume.isDirectory() && volume.canRead() && !paths.contains(path)) {
                    paths.add(path);
                    list.add(new StorageInfo(path, !volume.canWrite(), true));
                }
            }
        }
        return list;
    }

    public static List<String> getFoldersContainingMp3Audio() {
        return getFoldersContainingFilesWithExtension(".mp3");
    }

    public static List<String> getFoldersContainingMp4Video() {
        return getFoldersContainingFilesWithExtension(".mp4");
    }

    private static List<String> getFoldersContainingFilesWithExtension(String ext) {
        List<String> result = new ArrayList<>();
        for (StorageInfo storage : getStorageList()) {
            addFoldersContaining(new File(storage.getPath()), ext, result, 0);
        }
        return result;
    }

    private static void addFoldersContaining(File dir, String ext, List<String> result, int depth) {
        File[] files = dir.listFiles();
        if (files == null || depth > MAX_SEARCH_DEPTH) {
            return;
        }
        boolean added = false;
        for (File file : files) {
            if (file.isDirectory()) {
                // Hidden folders and app data are not searched.
                if (!file.getName().startsWith(".") && !file.getName().equals("Android")) {
                    addFoldersContaining(file, ext, result, depth + 1);
                }
            } else if (!added && file.getName().toLowerCase(Locale.ROOT).endsWith(ext)) {
                result.add(dir.getAbsolutePath());
                added = true;
            }
        }
    }
}
