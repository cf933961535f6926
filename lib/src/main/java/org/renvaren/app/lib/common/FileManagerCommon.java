/*
 * Reads and writes text stored as gzip data passed through the byte transform in c, and loads
 * plain UTF-8 files either as lines or as one buffer. Writing joins the lines with "\n",
 * compresses them, transforms the result in 1024-byte chunks and writes it to the file; reading
 * runs the same steps in reverse. Subclasses supply how asset and compressed files are found.
 * getTextFromAssetsFile chooses between the transformed path and the plain path from the file
 * name.
 */
package org.renvaren.app.lib.common;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.renvaren.app.lib.common.c.c;
import org.renvaren.app.lib.common.utils.StringUtils;

public abstract class FileManagerCommon {
	/**
	 * Subclasses implement this. getTextFromAssetsFile calls it with the flag from isEncryptedFile
	 * and passes a null return on as null.
	 */
	public abstract StringBuilder loadAssetsFileToStringBuilder(final String file, final boolean isEncrypted);
	public abstract String loadStringFromCompressedFile(final String filepathname);
	public abstract List<String> loadAssetsFileToStringList(final String file, final boolean isEncrypted);

	/**
	 * Gives null when the subclass loader returns null; otherwise it gives the text split into
	 * lines by StringUtils.splitByNewLine.
	 */
	public List<String> loadStringsFromCompressedFile(final String filename) {
		List<String> strs = null;
		String str = loadStringFromCompressedFile(filename);
		if (str != null) {
			strs = StringUtils.splitByNewLine(str);
		}
		return strs;
	}

	public static List<String> loadStringListFromInputStream(final InputStream is) {
		List<String> strs = null;
		String str = loadStringFromInputStream(is);
		if (str != null) {
			strs = StringUtils.splitByNewLine(str);
		}
		return strs;
	}

	/**
	 * Works in two passes. First, each chunk that is read goes through the call into c with its
	 * actual length len before it is buffered. Then the whole buffer is gunzipped and decoded as
	 * UTF-8. Any IOException, including a ZipException when the bytes are not gzip data, is
	 * printed and gives null.
	 */
	public static String loadStringFromInputStream(final InputStream is) {
		String str = null;
		try {
			// Read and deobfuscate the data into a byte array
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				c.deobfuscate(buffer, len);
				baos.write(buffer, 0, len);
			}
			is.close();
			byte[] decrypted = baos.toByteArray();
			// Decompress the data
			ByteArrayInputStream bais = new ByteArrayInputStream(decrypted);
			GZIPInputStream zis = new GZIPInputStream(bais);
			ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
			while ((len = zis.read(buffer)) != -1) {
				baos2.write(buffer, 0, len);
			}
			byte[] decompressed = baos2.toByteArray();
			str = new String(decompressed, "UTF-8");
			zis.close();
			baos.close();
			baos2.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * The UTF-8 text compressed and obfuscated as readable by loadStringFromInputStream; null on
	 * failure.
	 */
	public static byte[] compressAndEncryptStringToByteArray(final String input) {
		byte[] result = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream zos = new GZIPOutputStream(baos);
			// A null input throws a NullPointerException here, and the IOException handler does
			// not catch it.
			zos.write(input.getBytes("UTF-8"));
			// finish() writes the gzip trailer before the bytes are taken out; without it the
			// array would be incomplete and reading it back would fail.
			zos.finish();
			byte[] compressed = baos.toByteArray();
			zos.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
			byte[] buffer = new byte[1024];
			int len;
			// The compressed bytes go through c in 1024-byte chunks, and the last chunk is passed
			// its shorter length.
			while ((len = bais.read(buffer)) != -1) {
				c.obfuscate(buffer, len);
				out.write(buffer, 0, len);
			}
			result = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns true only when the bytes were produced and fully written; the destination file is
	 * created or overwritten.
	 */
	public static boolean compressAndEncryptStringToFile(final String input, final String destFilename) {
		boolean result = false;
		byte[] bytes = compressAndEncryptStringToByteArray(input);
		if (bytes != null) {
			try (FileOutputStream fos = new FileOutputStream(destFilename)) {
				fos.write(bytes);
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static boolean compressAndEncryptStringListToFile(final List<String> lines, final String destFilename) {
		// The lines are joined with "\n", so loadStringsFromCompressedFile or
		// loadStringListFromInputStream splits them again when reading back.
		return compressAndEncryptStringToFile(StringUtils.joinStrings(lines, "\n"), destFilename);
	}

	/**
	 * Reverses compressAndEncryptStringToByteArray and gives null on any failure.
	 */
	public static String decryptAndDecompressByteArray(final byte[] bytes) {
		ByteArrayInputStream is = new ByteArrayInputStream(bytes);
		return loadStringFromInputStream(is);
	}

	/**
	 * A missing or unreadable file prints the error and returns the lines read so far, or an empty
	 * list if there are none; the result is never null.
	 */
	public static List<String> loadExternalFileToStringList(final String filepathname) {
		List<String> lines = new ArrayList<>();
		try {
			InputStream is = new FileInputStream(filepathname);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF8"));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lines;
	}

	/**
	 * Every line gets a trailing "\n", so a file holding "a\nb" and one holding "a\nb\n" both come
	 * back as "a\nb\n". On an error it returns the text read so far.
	 */
	public static StringBuilder loadExternalFileToStringBuilder(final String filepathname) {
		StringBuilder sb = new StringBuilder();
		try {
			InputStream is = new FileInputStream(filepathname);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF8"));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb;
	}

	/**
	 * For example, "index.html" gives false, "chapter1" gives true, and null gives false.
	 */
	public static boolean isEncryptedFile(final String file) {
		// files with an extension are not encrypted; all others are
		// this assumes there are no weird filenames in the assets folder, like ending
		// with a period.
		return file != null && !file.contains(".");
	}

	/**
	 * A null or blank name gives null without calling the loader. Otherwise the extension check
	 * picks the flag, so "about" is loaded with true and "about.html" with false.
	 */
	protected String getTextFromAssetsFile(final String file) {
		String result = null;
		if (StringUtils.isNotBlank(file)) {
			boolean isEncryptedHtml = isEncryptedFile(file);
			StringBuilder sb = loadAssetsFileToStringBuilder(file, isEncryptedHtml);
			if (sb != null) {
				result = sb.toString();
			}
		}
		return result;
	}

}
