/*
 * Classifies files by filename extension into web, image, font and media types, and groups those
 * types for audio, image and font checks. getFromFileExt is the only mapping from names to types.
 * The string overloads of isAudio and isImage pass through it, so an extension it does not list
 * becomes NONE and belongs to no group.
 */
package org.renvaren.app.lib.common.config;

import org.renvaren.app.lib.common.utils.StringUtils;

public enum FileType {
    NONE,
    HTML,
    JAVASCRIPT,
    CSS,

    IMAGE_GIF,
    IMAGE_PNG,
    IMAGE_JPEG,
    IMAGE_TIFF,
    IMAGE_SVG,

    FONT_TTF,

    MEDIA_MP3,
    MEDIA_MP4,
    MEDIA_3GP,
    MEDIA_WEBM,
    MEDIA_WAV;

    public static FileType getFromFileExt(String filename) {
        // Null, blank or unrecognised names all yield NONE rather than null.
        FileType result = NONE;
        if (StringUtils.isNotBlank(filename))
        {
            String ext = StringUtils.getFilenameExt(filename);
            // Comparisons ignore case, so "PHOTO.JPG" is IMAGE_JPEG.
            if (ext.equalsIgnoreCase("png")) {
                result = IMAGE_PNG;
            }
            else if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
                result = IMAGE_JPEG;
            }
            else if (ext.equalsIgnoreCase("svg")) {
                result = IMAGE_SVG;
            }
            else if (ext.equalsIgnoreCase("gif")) {
                result = IMAGE_GIF;
            }
            else if (ext.equalsIgnoreCase("css")) {
                result = CSS;
            }
            else if (ext.equalsIgnoreCase("js")) {
                result = JAVASCRIPT;
            }
            else if (ext.equalsIgnoreCase("html") || ext.equalsIgnoreCase("htm") || ext.equalsIgnoreCase("xhtml")) {
                result = HTML;
            }
            else if (ext.equalsIgnoreCase("tif")) {
                result = IMAGE_TIFF;
            }
            else if (ext.equalsIgnoreCase("ttf")) {
                result = FONT_TTF;
            }
            else if (ext.equalsIgnoreCase("mp3")) {
                result = MEDIA_MP3;
            }
            else if (ext.equalsIgnoreCase("mp4")) {
                result = MEDIA_MP4;
            }
            else if (ext.equalsIgnoreCase("3gp")) {
                result = MEDIA_3GP;
            }
            else if (ext.equalsIgnoreCase("webm")) {
                result = MEDIA_WEBM;
            } else if (ext.equalsIgnoreCase("wav")) {
                result = MEDIA_WAV;
            }
        }
        return result;
    }

	public static boolean isAudio(FileType type) {
        // MP4 is not in this set, while 3GP and WEBM are, so a ".3gp" file counts as audio and a
        // ".mp4" file does not.
        return (type == FileType.MEDIA_MP3 || type == FileType.MEDIA_WAV || type == FileType.MEDIA_3GP || type == FileType.MEDIA_WEBM);
    }
    public static boolean isAudio(String filename) {
        FileType type = FileType.getFromFileExt(filename);
        return FileType.isAudio(type);
    }

    public static boolean isImage(FileType type) {
        return (type == FileType.IMAGE_PNG || type == FileType.IMAGE_JPEG
                || type == FileType.IMAGE_TIFF || type == FileType.IMAGE_SVG
                || type == FileType.IMAGE_GIF);
    }
    public static boolean isImage(String filename) {
        FileType type = FileType.getFromFileExt(filename);
        return FileType.isImage(type);
    }

    /**
     * Only TTF is recognised as a font.
     */
    public static boolean isFont(FileType type) {
        return (type == FileType.FONT_TTF);
    }
}
