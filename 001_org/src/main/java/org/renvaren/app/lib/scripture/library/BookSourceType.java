/*
 * Maps a book file name to the source format it is read as, judged by its extension, with any
 * non-blank name that matches nothing treated as SFM and a blank name as NONE.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.Locale;

import org.renvaren.app.lib.common.utils.StringUtils;

public enum BookSourceType {
    NONE,
    SFM,
    USX,
    DOCX,
    HTML,
    EPUB,
    YOUVERSION;

    public static final String ENCRYPTED_USX_EXTENSION = ".usx.enc";
    public static final String ENCRYPTED_USFM_EXTENSION = ".usfm.enc";

    public static BookSourceType getFromFilename(String filename) {
        BookSourceType type;
        if (StringUtils.isNotBlank(filename)) {
            String ext = StringUtils.getFilenameExt(filename);
            String lwrFilename = filename.toLowerCase(Locale.ROOT);
            // The encrypted suffixes span two dots, so they are matched against the whole
            // lower-cased name. Checks run in order, so the USX test is tried first; for example
            // Book.USX.ENC lower-cases to book.usx.enc and gives USX.
            if (ext.equalsIgnoreCase("usx") || lwrFilename.endsWith(ENCRYPTED_USX_EXTENSION)) {
                type = USX;
            } else if (ext.equalsIgnoreCase("usfm") || lwrFilename.endsWith(ENCRYPTED_USFM_EXTENSION)) {
                type = SFM;
            } else if (ext.equalsIgnoreCase("docx")) {
                type = DOCX;
            } else if (ext.equalsIgnoreCase("htm") || ext.equalsIgnoreCase("html") ||
                    ext.equalsIgnoreCase("xhtml")) {
                type = HTML;
            } else if (ext.equalsIgnoreCase("epub")) {
                type = EPUB;
            } else if (ext.equalsIgnoreCase("yvr")) {
                type = YOUVERSION;
            } else {
                // Any other extension, or none at all, falls back to SFM, so a plain .sfm or .txt
                // file is read as SFM.
                type = SFM;
            }
        } else {
            type = NONE;
        }
        return type;
    }
}
