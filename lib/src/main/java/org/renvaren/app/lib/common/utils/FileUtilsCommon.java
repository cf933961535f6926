/*
 * Wraps java.io.File for small file tasks: existence checks, creating directories, listing a
 * folder's direct children, writing UTF-8 text, reading sizes and deleting. Every method is static
 * and stateless. Most report failure through false, null, an empty string or a printed stack trace
 * instead of throwing.
 */
package org.renvaren.app.lib.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

public class FileUtilsCommon {

    /**
     * File.mkdirs returns false when the directory already exists, so false alone does not mean
     * the path is unusable.
     */
    public static boolean makeDirectories(String destPath) {
        boolean result;

        File dir = new File(destPath);

        result = dir.mkdirs();
        return result;
    }

    public static boolean fileExists(String filename) {
        boolean result;
        if (StringUtils.isNotBlank(filename)) {
            File f = new File(filename);
            result = f.exists();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Uses exists() rather than isDirectory(), so an existing regular file also returns true.
     */
    public static boolean dirExists(String filename) {
        boolean result;
        if (StringUtils.isNotBlank(filename)) {
            File f = new File(filename);
            result = f.exists();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Splits only on the platform separator. Where that is "/", "a/b/c.txt" gives "a/b" and
     * "c.txt" gives "". On Windows a forward-slash path gives "" unless it is passed through
     * normalizePath first.
     */
    public static String filePath(String filename) {
        String result;
        if (StringUtils.isNotBlank(filename)) {
            int sepPos = filename.lastIndexOf(File.separator);
            if (sepPos >= 0) {
                result = filename.substring(0, sepPos);
            } else {
                result = "";
            }
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Replaces both forward and back slashes with File.separator, so "a\b/c" becomes "a/b/c" on
     * Unix. A null path throws NullPointerException.
     */
    public static String normalizePath(String path) {
        String normalizedPath = path.replace("/", File.separator);
        normalizedPath = normalizedPath.replace("\\", File.separator);
        return normalizedPath;
    }

    /**
     * Returns the bare names of the immediate subdirectories, not full paths. The result is null
     * when parentDir is not a directory or cannot be listed. The list comes from Arrays.asList and
     * is fixed-size, so add and remove on it throw.
     */
    public static List<String> getSubDirectoryList(String parentDir) {
        List<String> dirs = null;

        File dir = new File(parentDir);
        if (dir.isDirectory()) {
            String[] folders = dir.list(new FilenameFilter() {
                public boolean accept(File current, String name) {
                    return new File(current, name).isDirectory();
                }
            });

            if (folders != null) {
                dirs = Arrays.asList(folders);
            }
        }

        return dirs;
    }

    /**
     * Same contract as getSubDirectoryList, but it keeps the entries for which isFile() is true.
     */
    public static List<String> getFilenamesInFolder(String parentDir) {
        List<String> filenames = null;

        File dir = new File(parentDir);
        if (dir.isDirectory()) {
            String[] files = dir.list(new FilenameFilter() {
                public boolean accept(File current, String name) {
                    return new File(current, name).isFile();
                }
            });

            if (files != null) {
                filenames = Arrays.asList(files);
            }
        }

        return filenames;
    }

    /**
     * Creates or truncates the file and writes each string, followed by the platform line
     * separator, in UTF-8. A missing parent directory raises an IOException, which is printed and
     * not rethrown, so the caller is not told of the failure.
     */
    public static void writeToFile(List<String> strs, String filename) {
        OutputStreamWriter osWriter;
        try {
            osWriter = new OutputStreamWriter(new FileOutputStream(filename), "UTF-8");
            PrintWriter writer = new PrintWriter(osWriter);
            for (String s : strs) {
                writer.println(s);
            }
            writer.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeToFile(String str, String filename) {
        OutputStreamWriter osWriter;
        try {
            osWriter = new OutputStreamWriter(new FileOutputStream(filename), "UTF-8");
            PrintWriter writer = new PrintWriter(osWriter);
            writer.println(str);
            writer.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Integer division rounds down: 1023 bytes gives 0 and 1500 gives 1. File.length returns 0 for
     * a missing file, so that case also gives 0.
     */
    public static long getFileSizeInKb(String destFilename) {
        File file = new File(destFilename);
        return file.length() / 1024;
    }

    public static long getFileSizeInBytes(String destFilename) {
        File file = new File(destFilename);
        return file.length();
    }

    public static boolean deleteFile(String filename) {
        boolean deleted = false;
        if (StringUtils.isNotBlank(filename)) {
            File file = new File(filename);
            deleted = file.delete();
        }
        return deleted;
    }

    /**
     * Tests by actually creating the file. Missing parent directories are created and left in
     * place. createNewFile returns false for a file that already exists, so an existing file
     * reports false, and only a newly created test file is deleted again.
     */
    public static boolean canWriteFile(String filename) {
        boolean result = true;

        File file = new File(filename);

        try {
            if (file.getParentFile() != null && !file.getParentFile().exists())
                result = file.getParentFile().mkdirs();
            if (result) {
                result = file.createNewFile();
                if (result)
                    file.delete();
            }
        } catch(IOException e) {
            result = false;
        }

        return result;
    }

    /**
     * Works like canWriteFile but keeps the new empty file. If the file already exists, it returns
     * false and leaves the file untouched.
     */
    public static boolean writeEmptyFile(String filename) {
        boolean result = true;

        File file = new File(filename);

        try {
            if (file.getParentFile() != null && !file.getParentFile().exists())
                result = file.getParentFile().mkdirs();
            if (result)
                result = file.createNewFile();
        } catch(IOException e) {
            result = false;
        }

        return result;
    }
}
