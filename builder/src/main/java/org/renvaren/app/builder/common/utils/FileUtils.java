/*
 * Gathers the static helpers the builder uses for paths and files. Name splitting works on strings
 * and accepts both '/' and '\\' separators, and existence and size checks treat blank names as
 * absent. Other helpers read and write text, copy, move, sync and delete folder trees, hash files,
 * run external commands and open files on the desktop. Most helpers report failure with a false,
 * empty or null result and print a message rather than throwing. The folder helpers build on one
 * another: moveFolders falls back to copyFolders then deleteFolder, syncFolders uses isDifferent
 * and deleteFolder, and deleteFolder empties the tree with cleanDirectory before removing the
 * folder itself.
 */
package org.renvaren.app.builder.common.utils;

import java.awt.Desktop;
import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * File and folder helpers of the desktop builders.
 */
public class FileUtils {

	/**
	 * Result of a file lookup that ignores letter case: exists, and the name as found on disk.
	 */
	public static class FileCheckResult {
		/**
		 * Set to true only when a file was found, either under the given name or after the
		 * case-insensitive lookup.
		 */
		public boolean exists;
		/**
		 * Starts as the name passed in and is replaced by the on-disk spelling only when the
		 * lookup found a match.
		 */
		public String filename;
	}

	/**
	 * executeCommand calls this from two threads at once: the caller's thread for standard output
	 * and a helper thread for standard error. Implementations that gather lines must therefore
	 * tolerate concurrent calls.
	 */
	public interface ExecuteCommandCallback {
		void commandOutput(String line);
		void commandErrorOutput(String line);
		void commandError(Exception exception);
		/**
		 * Called once after both streams have been read, with the process exit value; not called
		 * when starting or waiting fails.
		 */
		void commandExit(int result);
	}

	/**
	 * File.mkdirs reports only folders it created, so this gives false both on failure and when
	 * the folder already exists; a blank name gives false without touching the disk.
	 */
	public static boolean makeDirectories(String dir) {
		return StringUtils.isNotBlank(dir) && new File(dir).mkdirs();
	}

	public static boolean fileExists(String filename) {
		return StringUtils.isNotBlank(filename) && new File(filename).isFile();
	}

	/**
	 * The folder part of a file name ("" when there is none).
	 */
	public static String filePath(String filename) {
		if (StringUtils.isBlank(filename)) {
			return "";
		}
		// Taking the later of the two separators lets mixed names work, e.g. "a\\b/c.png" gives
		// "a\\b".
		int pos = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		return (pos >= 0) ? filename.substring(0, pos) : "";
	}

	public static String normalizePath(String path) {
		// Both separator kinds become the platform one; a null path throws NullPointerException.
		return path.replace("/", File.separator).replace("\\", File.separator);
	}

	public static boolean deleteFile(String filename) {
		return StringUtils.isNotBlank(filename) && new File(filename).delete();
	}

	/**
	 * Writes the lines in UTF-8, each ending with the platform line ending.
	 */
	public static boolean writeToFile(List<String> lines, String filename) {
		// Parent folders are created first so writing into a new folder works; a bare name has no
		// parent and is written in the current folder.
		File parent = new File(filename).getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(Files.newOutputStream(Paths.get(filename)), StandardCharsets.UTF_8))) {
			for (String line : lines) {
				writer.println(line);
			}
			// PrintWriter keeps write errors to itself instead of throwing, so the result comes
			// from checkError, which also flushes the writer.
			return !writer.checkError();
		} catch (IOException | RuntimeException e) {
			System.out.println("Error writing " + filename + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Replaces any existing file with the text's UTF-8 bytes and creates missing parent folders;
	 * unlike the list variant, no line endings are added.
	 */
	public static boolean writeToFile(String text, String filename) {
		File parent = new File(filename).getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try {
			Files.write(Paths.get(filename), text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException | RuntimeException e) {
			System.out.println("Error writing " + filename + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Joins parts with the platform separator, skipping null or empty parts and adding a separator
	 * only when neither side already has one. On Linux, fileSep("out", "img/", "a.png") gives
	 * "out/img/a.png", and a null dir starts from an empty string, so fileSep(null, "a") gives
	 * "a".
	 */
	public static String fileSep(String dir, String... names) {
		StringBuilder sb = new StringBuilder(dir != null ? dir : "");
		for (String name : names) {
			if (name == null || name.isEmpty()) {
				continue;
			}
			if (sb.length() > 0 && !endsWithSeparator(sb) && !name.startsWith(File.separator) && !name.startsWith("/")) {
				sb.append(File.separator);
			}
			sb.append(name);
		}
		return sb.toString();
	}

	private static boolean endsWithSeparator(StringBuilder sb) {
		// Only called when the builder is non-empty, so the last index is valid.
		char c = sb.charAt(sb.length() - 1);
		return c == File.separatorChar || c == '/';
	}

	public static boolean directoryExists(String dir) {
		return StringUtils.isNotBlank(dir) && new File(dir).isDirectory();
	}

	public static boolean folderExists(String dir) {
		return directoryExists(dir);
	}

	/**
	 * A folder that cannot be listed counts as empty.
	 */
	public static boolean isNonEmptyDirectory(String dir) {
		if (!directoryExists(dir)) {
			return false;
		}
		String[] names = new File(dir).list();
		return names != null && names.length > 0;
	}

	public static boolean hasPathDelimiter(String filename) {
		return filename != null && (filename.contains("/") || filename.contains("\\"));
	}

	/**
	 * Only these four schemes count as remote, compared without case; any other non-blank name,
	 * including other schemes, is treated as a local file.
	 */
	public static boolean isLocalFilename(String filename) {
		if (StringUtils.isBlank(filename)) {
			return false;
		}
		String lower = filename.toLowerCase();
		return !(lower.startsWith("http:") || lower.startsWith("https:") || lower.startsWith("ftp:") || lower.startsWith("data:"));
	}

	public static boolean pathStartsWith(String path, String folder) {
		if (path == null || folder == null) {
			return false;
		}
		// Both paths are made absolute and normalized, so ".." steps and relative forms compare
		// correctly. Path.startsWith matches whole name elements, so "/a/bc" does not start with
		// "/a/b".
		Path p = Paths.get(path).toAbsolutePath().normalize();
		Path f = Paths.get(folder).toAbsolutePath().normalize();
		return p.startsWith(f);
	}

	public static String filenameWithoutPath(String filename) {
		if (filename == null) {
			return null;
		}
		// "dir/pic.png" gives "pic.png"; a name without a separator comes back unchanged.
		int pos = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		return pos >= 0 ? filename.substring(pos + 1) : filename;
	}

	public static String filenameWithoutExt(String filename) {
		if (filename == null) {
			return null;
		}
		int sep = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		int dot = filename.lastIndexOf('.');
		// The dot must come after the last separator so a dot in a folder name is kept:
		// "my.dir/file" stays whole, while "my.dir/file.txt" gives "my.dir/file".
		return dot > sep ? filename.substring(0, dot) : filename;
	}

	public static String filenameWithoutPathAndExt(String filename) {
		return filenameWithoutExt(filenameWithoutPath(filename));
	}

	/**
	 * The extension without the dot, or "" when there is none.
	 */
	public static String getFilenameExt(String filename) {
		if (filename == null) {
			return "";
		}
		// The path is cut first so a dot in a folder name is not taken: "a.b/c" gives "", and
		// "x.tar.gz" gives "gz".
		String name = filenameWithoutPath(filename);
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot + 1) : "";
	}

	public static String getParentDir(String dir) {
		if (StringUtils.isBlank(dir)) {
			return "";
		}
		// File.getParentFile works on the name only, so "out" alone gives "" and "out/img" gives
		// "out", whether or not they exist.
		File parent = new File(dir).getParentFile();
		return parent != null ? parent.getPath() : "";
	}

	public static String getParentDirOfFile(String filename) {
		return getParentDir(filename);
	}

	public static String getDirectoryName(String dir) {
		return dir != null ? new File(dir).getName() : "";
	}

	public static String getTempDir() {
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * File.lastModified gives 0 for a missing file, the same value returned here for a blank name;
	 * getFileSize below does the same with File.length.
	 */
	public static long getFileLastModified(String filename) {
		return StringUtils.isNotBlank(filename) ? new File(filename).lastModified() : 0;
	}

	public static long getFileSize(String filename) {
		return StringUtils.isNotBlank(filename) ? new File(filename).length() : 0;
	}

	public static String getFileSizeAsString(String filename) {
		long size = getFileSize(filename);
		// Units step by 1024 with one decimal in the default locale's number format: 1023 bytes
		// gives "1023 B" and 1536 gives "1.5 KB".
		if (size < 1024) {
			return size + " B";
		} else if (size < 1024 * 1024) {
			return String.format("%.1f KB", size / 1024.0);
		} else if (size < 1024L * 1024 * 1024) {
			return String.format("%.1f MB", size / (1024.0 * 1024));
		}
		return String.format("%.1f GB", size / (1024.0 * 1024 * 1024));
	}

	/**
	 * Asks the first ImageIO reader for the width and height of image index 0 without calling
	 * read; returns null when no reader handles the file or the header cannot be read.
	 */
	public static Dimension getImageDimension(String filename) {
		Dimension result = null;
		File file = new File(filename);
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			if (in != null) {
				Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
				if (readers.hasNext()) {
					ImageReader reader = readers.next();
					try {
						reader.setInput(in);
						result = new Dimension(reader.getWidth(0), reader.getHeight(0));
					} finally {
						// The reader is disposed whether or not the size could be read, before the
						// stream is closed.
						reader.dispose();
					}
				}
			}
		} catch (IOException e) {
			result = null;
		}
		return result;
	}

	/**
	 * True when the thumbnail exists and is not older than its source (or, with
	 * checkSourceDate false, when it merely exists).
	 */
	public static boolean isThumbnailUpToDate(String srcFilename, String thumbFilename, boolean checkSourceDate) {
		if (!fileExists(thumbFilename)) {
			return false;
		}
		if (!checkSourceDate) {
			return true;
		}
		// Equal times count as up to date; a missing source has time 0, so any existing thumbnail
		// passes.
		return getFileLastModified(thumbFilename) >= getFileLastModified(srcFilename);
	}

	/**
	 * Tries the exact name first and only then the slower folder-by-folder lookup; a blank name
	 * gives exists false with the name unchanged.
	 */
	public static FileCheckResult fileExistsCaseInsensitive(String filename) {
		FileCheckResult result = new FileCheckResult();
		result.filename = filename;
		if (StringUtils.isBlank(filename)) {
			return result;
		}
		if (fileExists(filename)) {
			result.exists = true;
			return result;
		}
		String resolved = resolveCaseInsensitiveFilename(filename);
		if (resolved != null && fileExists(resolved)) {
			result.exists = true;
			result.filename = resolved;
		}
		return result;
	}

	/**
	 * Finds the file whose name matches ignoring letter case, folder by folder. Returns the name
	 * as found on disk, or the given name when nothing matches.
	 */
	public static String resolveCaseInsensitiveFilename(String filename) {
		if (StringUtils.isBlank(filename) || fileExists(filename)) {
			return filename;
		}
		File file = new File(filename);
		File parent = file.getParentFile();
		// A name without a folder part is searched in the current folder.
		String parentPath = parent != null ? parent.getPath() : ".";
		// Only a missing parent is resolved, recursively up the path, so "Img/Logo.PNG" can match
		// "img/logo.png" when both parts differ in case.
		if (parent != null && !parent.exists()) {
			parentPath = resolveCaseInsensitiveFilename(parent.getPath());
		}
		File dir = new File(parentPath);
		String[] names = dir.list();
		if (names != null) {
			for (String name : names) {
				if (name.equalsIgnoreCase(file.getName())) {
					// The first listed match wins when several names differ only in case. With no
					// folder part, the bare matched name is returned, keeping the result relative
					// as given.
					return parent != null ? new File(dir, name).getPath() : name;
				}
			}
		}
		// Returning the input rather than null lets callers use the result directly;
		// fileExistsCaseInsensitive checks existence again to tell the cases apart.
		return filename;
	}

	public static List<String> getFilenameList(String dir) {
		return getFilenameListUsingFilter(dir, (d, name) -> new File(d, name).isFile());
	}

	public static List<String> getFilenameListUsingFilter(String dir, FilenameFilter filter) {
		List<String> result = new ArrayList<>();
		File folder = new File(dir);
		// A missing folder or a failed listing gives an empty list, never null. Names are sorted
		// so the order does not depend on the file system.
		String[] names = folder.isDirectory() ? folder.list(filter) : null;
		if (names != null) {
			result.addAll(Arrays.asList(names));
			Collections.sort(result);
		}
		return result;
	}

	public static List<String> getFilenameListWithExt(String dir, String ext) {
		// The extension may be given with or without its dot and matches without case, so "PNG"
		// and ".png" both find "a.Png".
		String dotExt = ext.startsWith(".") ? ext.toLowerCase() : "." + ext.toLowerCase();
		return getFilenameListUsingFilter(dir, (d, name) -> name.toLowerCase().endsWith(dotExt) && new File(d, name).isFile());
	}

	public static List<String> getSubDirectoryList(String parentDir) {
		if (StringUtils.isBlank(parentDir)) {
			// Unlike the file listings, this returns null for a blank name, a missing folder or a
			// failed listing, and leaves the names unsorted.
			return null;
		}
		File dir = new File(parentDir);
		String[] names = dir.isDirectory() ? dir.list((d, name) -> new File(d, name).isDirectory()) : null;
		return (names != null) ? new ArrayList<>(Arrays.asList(names)) : null;
	}

	public static boolean copy(String srcFilename, String destFilename) {
		try {
			File dest = new File(destFilename);
			if (dest.getParentFile() != null) {
				dest.getParentFile().mkdirs();
			}
			// REPLACE_EXISTING overwrites the target; parent folders are created first so the copy
			// can go into a new folder.
			Files.copy(Paths.get(srcFilename), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException | RuntimeException e) {
			System.out.println("Error copying " + srcFilename + " to " + destFilename + ": " + e.getMessage());
			return false;
		}
	}

	public static boolean copy(String srcFilename, OutputStream out) {
		try {
			// The stream is written to but not closed; the caller keeps ownership of it.
			Files.copy(Paths.get(srcFilename), out);
			return true;
		} catch (IOException e) {
			System.out.println("Error copying " + srcFilename + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Copies only when the destination is missing or differs in size or content; a failed copy is
	 * tried again up to the given number of times, waiting between attempts.
	 */
	public static boolean copyFileWithRetryIfDifferent(String srcFilename, String destFilename, int retries, long waitMillis) {
		// An existing destination with equal content counts as success without copying.
		if (fileExists(destFilename) && !isDifferent(srcFilename, destFilename)) {
			return true;
		}
		// The loop makes retries + 1 attempts and sleeps after each failure, including the last.
		// With retries 2 and waitMillis 500, that is three copies and up to 1.5 s of waiting. An
		// interrupt stops the retries and leaves the interrupt flag set.
		for (int attempt = 0; attempt <= retries; attempt++) {
			if (copy(srcFilename, destFilename)) {
				return true;
			}
			try {
				Thread.sleep(waitMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return false;
	}

	private static boolean isDifferent(String file1, String file2) {
		try {
			// Sizes are compared first as a cheap test; Files.mismatch returns -1 when the
			// contents match and the first differing byte position otherwise. Any read error
			// counts as different, so callers copy again.
			return Files.size(Paths.get(file1)) != Files.size(Paths.get(file2)) || Files.mismatch(Paths.get(file1), Paths.get(file2)) >= 0;
		} catch (IOException e) {
			return true;
		}
	}

	public static boolean copyFolders(String srcDir, String destDir) {
		File src = new File(srcDir);
		if (!src.isDirectory()) {
			return false;
		}
		// Every entry is tried even after a failure; &= keeps the result false once any copy
		// fails.
		boolean ok = true;
		new File(destDir).mkdirs();
		String[] names = src.list();
		if (names != null) {
			for (String name : names) {
				File f = new File(src, name);
				String dest = fileSep(destDir, name);
				ok &= f.isDirectory() ? copyFolders(f.getPath(), dest) : copy(f.getPath(), dest);
			}
		}
		return ok;
	}

	/**
	 * Makes destDir hold the same files as srcDir: copies new and changed files and removes files
	 * and folders that srcDir does not have.
	 */
	public static void syncFolders(String srcDir, String destDir) {
		File src = new File(srcDir);
		if (!src.isDirectory()) {
			return;
		}
		new File(destDir).mkdirs();
		String[] names = src.list();
		// Source names are kept to decide afterwards which destination entries to delete.
		List<String> srcNames = names != null ? Arrays.asList(names) : new ArrayList<>();
		for (String name : srcNames) {
			File f = new File(src, name);
			String dest = fileSep(destDir, name);
			if (f.isDirectory()) {
				syncFolders(f.getPath(), dest);
			} else if (!fileExists(dest) || isDifferent(f.getPath(), dest)) {
				copy(f.getPath(), dest);
			}
		}
		// The removal pass runs after copying and compares names exactly, with case. Destination
		// entries without a source entry of the same name are removed, folders with all their
		// contents.
		String[] destNames = new File(destDir).list();
		if (destNames != null) {
			for (String name : destNames) {
				if (!srcNames.contains(name)) {
					File f = new File(destDir, name);
					if (f.isDirectory()) {
						deleteFolder(f.getPath());
					} else {
						f.delete();
					}
				}
			}
		}
	}

	public static boolean move(String srcFilename, String destFilename) {
		try {
			File dest = new File(destFilename);
			if (dest.getParentFile() != null) {
				dest.getParentFile().mkdirs();
			}
			Files.move(Paths.get(srcFilename), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			System.out.println("Error moving " + srcFilename + " to " + destFilename + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Moves the contents of srcDir into destDir (merging with what is there) and removes srcDir.
	 */
	public static boolean moveFolders(String srcDir, String destDir) {
		File src = new File(srcDir);
		if (!src.isDirectory()) {
			return false;
		}
		// A plain rename is tried first when the target does not exist. If it fails, as it can
		// across file systems, the contents are copied and the source is deleted only when every
		// copy succeeded.
		if (!new File(destDir).exists()) {
			if (new File(srcDir).renameTo(new File(destDir))) {
				return true;
			}
		}
		boolean ok = copyFolders(srcDir, destDir);
		if (ok) {
			deleteFolder(srcDir);
		}
		return ok;
	}

	public static boolean renameDirectory(String dir, String newName) {
		File src = new File(dir);
		// The new name is placed in the same parent folder, so this renames in place rather than
		// moving.
		File dest = new File(src.getParentFile(), newName);
		return src.renameTo(dest);
	}

	public static boolean deleteFolder(String dir) {
		if (StringUtils.isBlank(dir)) {
			return false;
		}
		File folder = new File(dir);
		if (!folder.exists()) {
			return false;
		}
		// File.delete removes only empty folders, so the contents go first.
		cleanDirectory(dir);
		return folder.delete();
	}

	/**
	 * Deletes everything inside the folder, keeping the folder itself.
	 */
	public static void cleanDirectory(String dir) {
		if (StringUtils.isBlank(dir)) {
			return;
		}
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				// Symbolic links to folders are not followed: the link itself is deleted and its
				// target's contents stay in place.
				if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
					cleanDirectory(f.getPath());
				}
				// Files and the emptied subfolders are deleted; a failure here is not reported,
				// but a folder left non-empty makes deleteFolder return false.
				f.delete();
			}
		}
	}

	public static boolean deleteEmptyFolder(String dir) {
		File folder = new File(dir);
		String[] names = folder.list();
		// A missing or unlistable folder gives null names and so false; the folder is deleted only
		// when it has no entries.
		return names != null && names.length == 0 && folder.delete();
	}

	/**
	 * Deletes the folder when it holds nothing but the named files and folders (which are deleted
	 * with it).
	 */
	public static boolean deleteEmptyFolder(String dir, List<String> ignoreFiles, List<String> ignoreFolders) {
		File folder = new File(dir);
		File[] files = folder.listFiles();
		if (files == null) {
			return false;
		}
		for (File f : files) {
			// Names are matched exactly; a null list ignores nothing of that kind, so any entry of
			// that kind keeps the folder.
			boolean ignored = f.isDirectory() ? ignoreFolders != null && ignoreFolders.contains(f.getName())
					: ignoreFiles != null && ignoreFiles.contains(f.getName());
			if (!ignored) {
				return false;
			}
		}
		return deleteFolder(dir);
	}

	public static void deleteFilesStartingWith(String dir, String prefix) {
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				// Only files directly in this folder are matched, not subfolders or their
				// contents.
				if (f.isFile() && f.getName().startsWith(prefix)) {
					f.delete();
				}
			}
		}
	}

	public static boolean setFileExecutable(String filename, boolean executable) {
		// Passing ownerOnly false asks to set the permission for everyone, not only the owner.
		return new File(filename).setExecutable(executable, false);
	}

	public static String readFileToString(String filename) {
		try {
			// Any read failure gives null rather than an exception. A leading UTF-8 byte order
			// mark stays in the text here, unlike in readFileToStringList.
			return new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	public static StringBuilder readFileToStringBuilder(String filename) {
		String s = readFileToString(filename);
		return s != null ? new StringBuilder(s) : null;
	}

	public static List<String> readFileToStringList(String filename) {
		List<String> lines = new ArrayList<>();
		// A leading UTF-8 byte order mark is dropped before decoding, so the first line does not
		// start with it. A read error is printed, and the lines read so far are returned.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				checkForUtf8BOMAndDiscardIfAny(new FileInputStream(filename)), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			System.out.println("Error reading " + filename + ": " + e.getMessage());
		}
		return lines;
	}

	public static void writeToFileWithEncoding(List<String> lines, String filename, String charsetName) {
		writeToFileWithEncoding(lines, filename, charsetName, false);
	}

	/**
	 * Writes the lines in the given character set; with unixLineEndings each line ends with LF,
	 * otherwise with the platform line ending.
	 */
	public static void writeToFileWithEncoding(List<String> lines, String filename, String charsetName, boolean unixLineEndings) {
		// The line ending is written explicitly instead of with println so LF can be forced on any
		// platform.
		String eol = unixLineEndings ? "\n" : System.lineSeparator();
		// An unknown charset name makes the OutputStreamWriter constructor throw
		// UnsupportedEncodingException, an IOException that is printed below.
		try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(Files.newOutputStream(Paths.get(filename)), charsetName))) {
			for (String line : lines) {
				writer.print(line);
				writer.print(eol);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static InputStream checkForUtf8BOMAndDiscardIfAny(InputStream in) throws IOException {
		// A pushback buffer of three bytes is enough to put back any partial read.
		PushbackInputStream pushback = new PushbackInputStream(new BufferedInputStream(in), 3);
		byte[] bom = new byte[3];
		// A single read may return fewer than three bytes; those bytes are pushed back, as is any
		// three-byte start other than EF BB BF.
		int n = pushback.read(bom);
		if (n > 0 && !(n == 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF)) {
			pushback.unread(bom, 0, n);
		}
		return pushback;
	}

	public static String generateMD5ChecksumForFile(String filename) {
		return digestFile(filename, "MD5");
	}

	public static String getSha256Hex(String filename) {
		return digestFile(filename, "SHA-256");
	}

	private static String digestFile(String filename, String algorithm) {
		try (InputStream in = new FileInputStream(filename)) {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				md.update(buffer, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			// Each byte becomes two upper-case hex digits, so MD5 gives 32 characters and SHA-256
			// gives 64; any failure gives "".
			for (byte b : md.digest()) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean testInternetConnection(String host) {
		try {
			// Only resolves the host name; no connection is opened, so a name that resolves
			// locally succeeds even without a network.
			InetAddress.getByName(host);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Runs the command, waiting for it to end, and gives its standard output and error lines.
	 */
	public static List<String> executeCommandToStringList(String[] cmd) {
		// Synchronized because output and error lines are added from two threads. Lines from the
		// two streams interleave in arrival order, and start failures and the exit value are
		// dropped.
		List<String> lines = Collections.synchronizedList(new ArrayList<>());
		executeCommand(cmd, null, new ExecuteCommandCallback() {
			@Override
			public void commandOutput(String line) {
				lines.add(line);
			}

			@Override
			public void commandErrorOutput(String line) {
				lines.add(line);
			}

			@Override
			public void commandError(Exception exception) {
			}

			@Override
			public void commandExit(int result) {
			}
		});
		return lines;
	}

	/**
	 * Runs the command in the given folder (or the current one) and waits for it, passing each
	 * output line, a start failure and the exit value to the callback.
	 */
	public static void executeCommand(String[] cmd, String workingDir, ExecuteCommandCallback callback) {
		try {
			ProcessBuilder pb = new ProcessBuilder(cmd);
			if (StringUtils.isNotBlank(workingDir)) {
				pb.directory(new File(workingDir));
			}
			Process process = pb.start();
			// Standard error is drained on its own thread while this thread reads standard output,
			// so a process filling either pipe is not left waiting for a reader.
			Thread errThread = new Thread(() -> readLines(process.getErrorStream(), callback, true));
			errThread.start();
			readLines(process.getInputStream(), callback, false);
			// Joining before waitFor means commandExit comes after every output line has been
			// delivered.
			errThread.join();
			callback.commandExit(process.waitFor());
		} catch (IOException e) {
			callback.commandError(e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared, then reports
			// the interruption like a failure.
			Thread.currentThread().interrupt();
			callback.commandError(e);
		}
	}

	private static void readLines(InputStream in, ExecuteCommandCallback callback, boolean isError) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (isError) {
					callback.commandErrorOutput(line);
				} else {
					callback.commandOutput(line);
				}
			}
		} catch (IOException e) {
			// A stream error is reported through commandError but does not stop the other stream
			// or the exit report.
			callback.commandError(e);
		}
	}

	public static void viewFolder(String folder) {
		if (directoryExists(folder)) {
			openWithDesktop(new File(folder), Desktop.Action.OPEN);
		}
	}

	public static void openFile(String filename) {
		if (fileExists(filename)) {
			openWithDesktop(new File(filename), Desktop.Action.OPEN);
		}
	}

	public static void editFile(String filename) {
		if (fileExists(filename)) {
			openWithDesktop(new File(filename), Desktop.Action.EDIT);
		}
	}

	public static void viewTextFile(String filename) {
		openFile(filename);
	}

	public static void viewHtmlFile(String filename) {
		OsUtils.viewHtmlFile(filename);
	}

	public static void viewWebsite(String url) {
		OsUtils.viewWebsite(url);
	}

	private static void openWithDesktop(File file, Desktop.Action action) {
		try {
			// Falls back to a system opener under OsUtils.isLinuxFlatpak, without desktop support,
			// or when the action is unsupported. The fallback opens the file even for EDIT and
			// does not wait for the started process.
			if (OsUtils.isLinuxFlatpak() || !Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(action)) {
				String opener = OsUtils.isMac() ? "open" : (OsUtils.isWindows() ? "explorer" : "xdg-open");
				new ProcessBuilder(opener, file.getPath()).start();
			} else if (action == Desktop.Action.EDIT) {
				Desktop.getDesktop().edit(file);
			} else {
				Desktop.getDesktop().open(file);
			}
		} catch (IOException | RuntimeException e) {
			System.out.println("Error opening " + file + ": " + e.getMessage());
		}
	}
}
