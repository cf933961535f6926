/*
 * Decides whether a font file carries a 'Silf' table by reading only its header and table
 * directory, handling plain sfnt files, collections (first font only), WOFF and WOFF2.
 * isGraphiteFont caches each answer in a shared concurrent map, and readHasSilfTable picks a
 * directory scanner from the file's 4-byte signature. Any IOException during reading yields false.
 */
package org.renvaren.app.lib.common.config.font;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Detects if a font file contains Graphite glyph processing data ('Silf' table).
 */
public class GraphiteFontChecker {

	private static final int TAG_TRUE_TYPE = 0x00010000;
	private static final int TAG_TRUE = tag("true");
	private static final int TAG_OTTO = tag("OTTO");
	private static final int TAG_TTCF = tag("ttcf");
	private static final int TAG_WOFF = tag("wOFF");
	private static final int TAG_WOFF2 = tag("wOF2");
	private static final int TAG_SILF = tag("Silf");
	private static final int WOFF2_GLYF_INDEX = 10;
	private static final int WOFF2_LOCA_INDEX = 11;
	private static final int WOFF2_SILF_INDEX = 58;
	private static final int WOFF2_ARBITRARY_TAG = 63;
	private static final Map<String, Boolean> CHECKED_FILES = new ConcurrentHashMap<>();

	private GraphiteFontChecker() {
		// Static helper only.
	}

	/**
	 * Has this font file "Silf"?
	 * @param fontFilename the font filename to check
	 * @return True if the file contains the 'Silf' table, otherwise false.
	 */
	public static boolean isGraphiteFont(String fontFilename) {
		boolean isGraphiteFont = false;
		File fontFile = fontFilename == null ? null : new File(fontFilename);
		if (fontFile != null && fontFile.isFile()) {
			// Size and modification time are part of the key, so a file changed in place gets a
			// new key and is read again.
			String cacheKey = fontFile.getAbsolutePath() + "|" + fontFile.length() + "|" + fontFile.lastModified();
			Boolean cachedResult = CHECKED_FILES.get(cacheKey);
			// Two threads can both miss and both read the same file; each puts the same result, so
			// the race is harmless.
			if (cachedResult == null) {
				cachedResult = readHasSilfTable(fontFile);
				CHECKED_FILES.put(cacheKey, cachedResult);
			}
			isGraphiteFont = cachedResult;
		}
		return isGraphiteFont;
	}

	private static boolean readHasSilfTable(File fontFile) {
		boolean hasSilf = false;
		try (RandomAccessFile rafFont = new RandomAccessFile(fontFile, "r")) {
			int signature = rafFont.readInt();
			if (signature == TAG_TRUE_TYPE || signature == TAG_TRUE || signature == TAG_OTTO) {
				hasSilf = hasSilfInSfnt(rafFont, 0L);
			} else if (signature == TAG_TTCF) {
				// Offset 12 of a collection header holds the first font's offset, read as unsigned
				// by masking to a long.
				rafFont.seek(12L);
				long firstFontOffset = rafFont.readInt() & 0xFFFFFFFFL;
				hasSilf = hasSilfInSfnt(rafFont, firstFontOffset);
			} else if (signature == TAG_WOFF) {
				hasSilf = hasSilfInWoff(rafFont);
			} else if (signature == TAG_WOFF2) {
				hasSilf = hasSilfInWoff2(rafFont);
			}
		} catch (IOException e) {
			// A non-font/unreadable file is not a Graphite font for selection purposes.
		}
		return hasSilf;
	}

	private static boolean hasSilfInSfnt(RandomAccessFile rafFont, long sfntStart) throws IOException {
		// numTables sits at offset 4 of an sfnt header; 16-byte directory entries start at offset
		// 12, each beginning with its tag.
		rafFont.seek(sfntStart + 4L);
		int tableCount = rafFont.readUnsignedShort();
		long tableDirectoryOffset = sfntStart + 12L;
		return hasTagInDirectory(rafFont, tableDirectoryOffset, tableCount, 16);
	}

	private static boolean hasSilfInWoff(RandomAccessFile rafFont) throws IOException {
		// WOFF keeps numTables at offset 12 after a 44-byte header; each 20-byte directory entry
		// begins with its tag.
		rafFont.seek(12L);
		int tableCount = rafFont.readUnsignedShort();
		long tableDirectoryOffset = 44L;
		return hasTagInDirectory(rafFont, tableDirectoryOffset, tableCount, 20);
	}

	private static boolean hasTagInDirectory(RandomAccessFile rafFont, long tableDirectoryOffset,
			int tableCount, int tableEntrySize) throws IOException {
		boolean hasSilf = false;
		for (int i = 0; i < tableCount && !hasSilf; i++) {
			// The long cast keeps the entry offset from overflowing int arithmetic.
			rafFont.seek(tableDirectoryOffset + (long) i * tableEntrySize);
			hasSilf = rafFont.readInt() == TAG_SILF;
		}
		return hasSilf;
	}

	/**
	 * The WOFF2 table directory has variable-sized records and stores table lengths
	 * in a variable-length format, so we must parse it sequentially.
	 */
	private static boolean hasSilfInWoff2(RandomAccessFile rafFont) throws IOException {
		boolean hasSilf = false;
		rafFont.seek(12L);
		int tableCount = rafFont.readUnsignedShort();
		// Skips the 48-byte WOFF2 header to the first directory record.
		rafFont.seek(11L * 4 + 4);
		for (int i = 0; i < tableCount && !hasSilf; i++) {
			int flags = rafFont.readUnsignedByte();
			// The low 6 bits are a known-tag index and the top 2 bits a transform version; index
			// 63 means a literal 4-byte tag follows.
			int tagIndex = flags & 0x3f;
			int transformVersion = (flags >> 6) & 0x3;
			if (tagIndex == WOFF2_ARBITRARY_TAG) {
				hasSilf = rafFont.readInt() == TAG_SILF;
			} else if (tagIndex == WOFF2_SILF_INDEX) {
				hasSilf = true;
			}
			// Skips the original table length, which this check does not need.
			readUIntBase128(rafFont);
			// A transform length follows when the table is transformed
			boolean hasDefaultTransform = tagIndex == WOFF2_GLYF_INDEX ||
					tagIndex == WOFF2_LOCA_INDEX ? transformVersion == 0 : transformVersion != 0;
			if (hasDefaultTransform) {
				readUIntBase128(rafFont);
			}
		}
		return hasSilf;
	}

	private static void readUIntBase128(RandomAccessFile rafFont) throws IOException {
		boolean hasContinuation = true;
		// Consumes up to 5 bytes, stopping after a byte whose high bit is clear; the value is
		// discarded and only the read position advances.
		for (int i = 0; hasContinuation && i < 5; i++) {
			int b = rafFont.readUnsignedByte();
			hasContinuation = (b & 0x80) != 0;
		}
	}

	/**
	 * Packs four characters big-endian into an int, matching the byte order readInt uses.
	 */
	private static int tag(String value) {
		return (value.charAt(0) << 24) | (value.charAt(1) << 16) |
				(value.charAt(2) << 8) | value.charAt(3);
	}
}
