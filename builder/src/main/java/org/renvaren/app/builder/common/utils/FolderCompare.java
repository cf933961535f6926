/*
 * Mirrors one folder tree onto another by content. listFiles maps each non-hidden regular file's
 * relative path to its size and lowercase MD5, and compareFiles diffs a source map against a
 * destination map into files to copy and files to delete. copyFiles and deleteFiles apply those
 * lists under the given roots, and deleteEmptyFolders then prunes directories left empty. Each
 * decision is printed to standard output with a prefix: "==" equal, "-!" missing in destination,
 * "<>" different, "!-" missing in source, "-0" empty folder removed.
 */
package org.renvaren.app.builder.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Stream;

public class FolderCompare {
    /**
     * Keys come from relativize, so they use the platform separator, and the TreeMap keeps them
     * sorted. An IOException from the walk is rethrown wrapped in a RuntimeException.
     */
    public static SortedMap<String, FolderCompareInfo> listFiles(String dir) {

        SortedMap<String, FolderCompareInfo> results = new TreeMap<String, FolderCompareInfo>();
        Path root = Paths.get(dir);

        try {
            Files.walk(root).filter(file -> Files.isRegularFile(file))
                    .filter(path -> isNotHiddenFile(root, path))
                    .forEach((leaf) -> {
                        FolderCompareInfo put = getFolderCompareInfo(root, leaf);
                        results.put(put.getKey(), put);
                    });
            return results;
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A file is skipped when its first relative path segment starts with "." (such as
     * ".git/config") or when its own name starts with "."; dotted directories deeper in the path
     * are not checked.
     */
    public static boolean isNotHiddenFile(Path root, Path path) {
        String key = root.relativize(path).toString();
        return !key.startsWith(".") && !path.getFileName().toString().startsWith(".");
    }

    private static FolderCompareInfo getFolderCompareInfo(Path root, Path leaf) {
        File file = leaf.toFile();
        long size = file.length();
        String key = root.relativize(leaf).toString();
        // The checksum is lowercased; FolderCompareInfo also compares tags without regard to case.
        String eTag = FileUtils.generateMD5ChecksumForFile(leaf.toString()).toLowerCase();

        return new FolderCompareInfo(key, size, eTag);
    }

    private static void log(String message) {
        System.out.println(message);
    }


    /**
     * A source file is copied when the destination lacks its key or differs in size or checksum. A
     * destination file is deleted only when the source lacks its key, so changed files appear only
     * in the copy list.
     */
    public static FolderCompareResult compareFiles(SortedMap<String, FolderCompareInfo> srcFiles,
                                                   SortedMap<String, FolderCompareInfo> destFiles) {
        List<FolderCompareInfo> shouldCopy = new ArrayList<>();
        List<FolderCompareInfo> shouldDelete = new ArrayList<>();

        // Phase 1 --- processing files which changed or do not exist in the destination
        for (Map.Entry<String, FolderCompareInfo> entry : srcFiles.entrySet()) {
            FolderCompareInfo srcFile = entry.getValue();
            FolderCompareInfo destFile = destFiles.getOrDefault(entry.getKey(), null);

            if (destFile != null && srcFile.equals(destFile)) {
                // skip, since it is equal
                log(String.format("== %s size=%d,tag=%s", srcFile.getKey(), srcFile.getSize(), srcFile.getETag()));
            } else {
                // destination file is not found or different
                shouldCopy.add(srcFile);
                if (destFile == null) {
                    log(String.format("-! %s: src:size=%d,tag=%s", srcFile.getKey(), srcFile.getSize(), srcFile.getETag()));
                } else {
                    log(String.format("<> %s src:size=%d,tag=%s dst:size=%d,tag=%s",
                            srcFile.getKey(), srcFile.getSize(), srcFile.getETag(),
                            destFile.getSize(), destFile.getETag()));
                }
            }
        }

        // Phase 2 --- processing files which do not exist in the source
        for (Map.Entry<String, FolderCompareInfo> entry : destFiles.entrySet()) {
            FolderCompareInfo destFile = entry.getValue();
            FolderCompareInfo srcFile = srcFiles.getOrDefault(entry.getKey(), null);
            if (srcFile == null) {
                // source file is not found
                shouldDelete.add(destFile);
                log(String.format("!- %s: dst:size=%d,tag=%s", destFile.getKey(), destFile.getSize(), destFile.getETag()));
            }
        }

        return new FolderCompareResult(shouldCopy, shouldDelete);
    }


    /**
     * Each file's parent directories under destDir are created before the copy, because a new key
     * may sit in a folder that does not exist yet.
     */
    public static void copyFiles(String srcDir, String destDir, List<FolderCompareInfo> files) {
        if (files.isEmpty()) {
            return;
        }
        for (FolderCompareInfo fileInfo : files) {
            String srcFile = FileUtils.fileSep(srcDir, fileInfo.getKey());
            String destFile = FileUtils.fileSep(destDir, fileInfo.getKey());
            String parentDir = FileUtils.filePath(destFile);
            FileUtils.makeDirectories(parentDir);
            FileUtils.copy(srcFile, destFile);
        }
    }

    public static void deleteFiles(String destDir, List<FolderCompareInfo> files) {
        if (files.isEmpty()) {
            return;
        }
        for (FolderCompareInfo fileInfo : files) {
            String destFile = FileUtils.fileSep(destDir, fileInfo.getKey());
            FileUtils.deleteFile(destFile);
        }
    }

    /**
     * postVisitDirectory runs after a directory's children, so removal cascades upward: if a/b is
     * empty, b is deleted first and then a, now empty, is deleted too. The root itself is removed
     * if it ends up empty. An IOException stops the walk and is only printed.
     */
    public static void deleteEmptyFolders(String path)
    {
        Path root = Paths.get(path);

        try
        {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>()
            {
                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException
                {
                    if (Files.isDirectory(dir)) {
                        boolean empty;
                        try (Stream<Path> entries = Files.list(dir)) {
                            empty = !entries.findAny().isPresent();
                        }
                        if (empty) {
                            Files.delete(dir);
                            log(String.format("-0 %s: empty folder", dir));
                        }
                    }

                    return FileVisitResult.CONTINUE;
                }
            });
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
