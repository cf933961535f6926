/*
 * Packs files and folders into zip archives, and extracts zip or gzip-compressed tar archives into
 * a directory. Zipping walks the file tree recursively. It writes one entry per file at
 * compression level 9 and one slash-terminated entry per folder, naming each from its parent's
 * path inside the archive. Extraction picks the format by file suffix and resolves each entry
 * against the canonical target path, rejecting any entry that lands outside it. It then creates
 * the needed folders, copies the bytes and, on Mac or Linux, marks detected executables as
 * runnable. Extraction failures are reported through a boolean result rather than thrown.
 */
package org.renvaren.app.builder.common.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class ZipUtils {

    /**
     * One MiB (2^20 bytes), used by both extract paths as the copy buffer size; zipping uses its
     * own 1024-byte buffer instead.
     */
    static final int BUFFER_SIZE = 1048576;

    /**
     * Example: if out/build holds a.txt and res/x.png, the archive gets the entries "a.txt",
     * "res/" and "res/x.png". A path that is neither a file nor a directory yields an empty zip.
     */
    public static void zip(String inputFolder, String targetZippedFolder) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(targetZippedFolder);
        ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
        File inputF = new File(inputFolder);
        if (inputF.isFile()) {
            zipFile(inputF, "", zipOutputStream, 9);
        } else if (inputF.isDirectory()) {
            // For a folder, only its contents are zipped, so no parent folder is created in the zip.
            File[] contents = inputF.listFiles();
            if (contents != null) {
                for (File f: contents) {
                    if (f.isFile()) {
                        zipFile(f, "", zipOutputStream, 9);
                    } else if (f.isDirectory()) {
                        zipFolder(zipOutputStream, f);
                    }
                }
            }
        }
        // Closing writes the zip's central directory and also closes the file stream; an exception
        // thrown before this point leaves the target file without one.
        zipOutputStream.close();
    }

    // In the folder methods, parentName is the path within the zip under which the
    // folder is placed; "" puts the folder at the root of the zip.
    public static void zipFolder(String inputFolder, ZipOutputStream zipOutputStream) throws IOException {
        File folder = new File(inputFolder);
        zipFolder(zipOutputStream, folder, "");
    }

    public static void zipFolder(ZipOutputStream zipOutputStream, File inputFolder) throws IOException {
        zipFolder(zipOutputStream, inputFolder, "");
    }

    /**
     * Writes the folder's own entry first, then its children under "parentName + name/", recursing
     * into subfolders. For example, parentName "res/" and folder "img" give the entry "res/img/"
     * and children such as "res/img/a.png". If listFiles returns null, only the folder entry is
     * written.
     */
    public static void zipFolder(ZipOutputStream zipOutputStream, File inputFolder, String parentName) throws IOException {
        String myname = parentName + inputFolder.getName() + "/";
        ZipEntry folderZipEntry = createZipEntry(myname);
        zipOutputStream.putNextEntry(folderZipEntry);

        File[] contents = inputFolder.listFiles();
        if (contents != null) {
            for (File f: contents) {
                if (f.isFile()) {
                    zipFile(f, myname, zipOutputStream, 9);
                } else if (f.isDirectory()) {
                    zipFolder(zipOutputStream, f, myname);
                }
            }
        }
        // Each putNextEntry already closes the previous entry, so this only has an entry to close
        // when the folder had no file or subfolder children.
        zipOutputStream.closeEntry();
    }

    public static void zipFile(String filename, ZipOutputStream zipOutputStream) throws IOException {
        File f = new File(filename);
        zipFile(f, "", zipOutputStream, 9);
    }

    public static void zipFile(File inputFile, String parentName, ZipOutputStream zipOutputStream, int compressionLevel)
            throws IOException {
        ZipEntry zipEntry = createZipEntry(parentName + inputFile.getName());
        zipOutputStream.setLevel(compressionLevel);
        zipOutputStream.putNextEntry(zipEntry);

        FileInputStream fileInputStream = new FileInputStream(inputFile);
        byte[] buf = new byte[1024];
        int bytesRead;
        while ((bytesRead = fileInputStream.read(buf)) > 0) {
            zipOutputStream.write(buf, 0, bytesRead);
        }
        zipOutputStream.closeEntry();
        fileInputStream.close();
    }

    /**
     * The methods below extract archives, rejecting entries that would be written
     * outside of the target directory.
     */

    public static boolean extractFileToDir(String archiveFilename, String targetDir) {
        boolean unzipped = false;
        if (archiveFilename.endsWith(".tar.gz")) {
            unzipped = unGZipFileToDor(archiveFilename, targetDir);
        } else {
            unzipped = unZipFileToDir(archiveFilename, targetDir);
        }
        return unzipped;
    }

    private static String unzipDetermineDestFilename(String canonicalTargetDirPath, String entryName)
            throws ZipException {
        // The target path is canonical, so the prefix test compares against a fully resolved
        // directory. Adding File.separator to the prefix stops a sibling such as /out2/x from
        // matching the target /out.
        String destFilename = FileUtils.fileSep(canonicalTargetDirPath, entryName);

        // If there is a spoof path included, the destination directory path will be missing from the result.
        if (!destFilename.startsWith(canonicalTargetDirPath + File.separator)) {
            throw new ZipException("Entry is outside of the target dir: " + entryName);
        }
        return destFilename;
    }

    /**
     * Directory entries get only their last level created here, while file entries get every
     * missing parent. Extraction therefore does not depend on the archive listing a directory
     * before its files.
     */
    private static void unzipMakeDirectories(String destFilename, boolean isDir) {
            File file = new File(destFilename);
            if (isDir) {
                file.mkdir(); // Probably superfluous, but it does work.
            } else {
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs(); // This actually handles missing directories for files.
                }
            }
    }

    public static boolean unGZipFileToDor(String gzipFilename, String targetDir) {
        boolean success = false;
        // The streams are chained as file, gzip decompressor, tar reader; try-with-resources
        // closes them in reverse order, even when an entry is rejected.
        try (InputStream in = new FileInputStream(gzipFilename);
             GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(in);
             TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn)) {
            String canonicalTargetDirPath = new File(targetDir).getCanonicalPath();
            TarArchiveEntry entry;
            while ((entry = tarIn.getNextEntry()) != null) {
                String destFilename = unzipDetermineDestFilename(canonicalTargetDirPath, entry.getName());

                boolean isDir = entry.isDirectory();
                unzipMakeDirectories(destFilename, isDir);

                if (isDir) {
                    continue; // Just finish making the directory, then on to the next.
                }

                // tarIn.read returns -1 at the end of the current entry's data, not the end of the
                // archive, so this loop copies exactly one entry before getNextEntry moves on.
                byte[] data = new byte[BUFFER_SIZE];
                try (FileOutputStream fos = new FileOutputStream(destFilename);
                     BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER_SIZE)) {
                    int count;
                    while ((count = tarIn.read(data, 0, BUFFER_SIZE )) != -1) {
                        dest.write(data, 0, count);
                    }
                }
                chmodIfExecutable(destFilename);
            }

            success = true;
        } catch (ZipException e) {
            JOptionPane.showMessageDialog(null,
                    "Failed to open gzip file \"" + gzipFilename + "\"", "App Builder", JOptionPane.WARNING_MESSAGE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    public static boolean unZipFileToDir(String zipFilename, String targetDir) {
        boolean success = false;
        try (ZipFile zipFile = new ZipFile(zipFilename)) {
            String canonicalTargetDirPath = new File(targetDir).getCanonicalPath();
            Enumeration <?> enu = zipFile.entries();
            while (enu.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) enu.nextElement();
                String destFilename = unzipDetermineDestFilename(canonicalTargetDirPath, zipEntry.getName());

                // A directory is recognised by the joined destination path ending in "/", which
                // comes from the zip entry name.
                boolean isDir = destFilename.endsWith("/");
                unzipMakeDirectories(destFilename, isDir);

                if (isDir) {
                    continue; // Just finish making the directory, then on to the next.
                }

                try (InputStream is = zipFile.getInputStream(zipEntry);
                     FileOutputStream fos = new FileOutputStream(destFilename)) {
                    byte[] bytes = new byte[BUFFER_SIZE];
                    int length;
                    while ((length = is.read(bytes)) >= 0) {
                        fos.write(bytes, 0, length);
                    }
                    chmodIfExecutable(destFilename);
                }
            }
            success = true;
        } catch (ZipException e) {
            JOptionPane.showMessageDialog(null,
                    "Failed to open zip file \"" + zipFilename + "\"", "App Builder", JOptionPane.WARNING_MESSAGE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Only Mac and Linux get the change, and only for files OsUtils detects as a known executable
     * format. setExecutable(true, false) grants execute permission to all users, not just the
     * owner. Any exception is printed and swallowed, so extraction carries on.
     */
    private static void chmodIfExecutable(String filename) {
        OsUtils.Platform platform = OsUtils.getOS();
        try {
            File file = new File(filename);
            if ((platform == OsUtils.Platform.Mac || platform == OsUtils.Platform.Linux)
                    && OsUtils.getExecutableFileFormat(file) != OsUtils.ExecutableFileFormat.Unknown) {
                file.setExecutable(true, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static ZipEntry createZipEntry(String name) {
        // Zip entry names always use forward slashes, whatever the OS path separator is.
        return new ZipEntry(name.replace('\\', '/'));

    }
}
