package org.renvaren.app.builder.common.reader.books;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;

/**
 * Helper for the audio cover images stored in the app's audio-covers folder.
 */
public final class AudioCoverGallery
{
    /** Optional image that is always placed first in the list of covers. */
    public static final String DEFAULT_COVER_FILENAME = "audio-cover-listen.jpg";

    private AudioCoverGallery()
    {
    }

    private static boolean isImageFile(String filename)
    {
        String ext = FileUtils.getFilenameExt(filename);
        return ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") ||
            ext.equalsIgnoreCase("png");
    }

    /**
     * Full paths of the jpg, jpeg and png images in the audio-covers folder, sorted by
     * name, with the default cover (if present) moved to the front.
     * Returns an empty list when there are no covers.
     */
    public static List<String> getCoverFilenames(Settings settings)
    {
        List<String> result = new ArrayList<String>();
        String coversDir = settings.getAudioCoversDir();
        List<String> names = new ArrayList<String>(
            FileUtils.getFilenameListUsingFilter(coversDir,
                (File dir, String name) -> isImageFile(name)));
        // Sorting before the loop keeps the non-default covers in name order; only the default
        // cover jumps ahead.
        Collections.sort(names);
        for (String name : names)
        {
            String filename = FileUtils.fileSep(coversDir, name);
            // The match ignores case, so a differently cased default cover still goes first; if
            // two such names exist, the later one in sort order ends up first.
            if (name.equalsIgnoreCase(DEFAULT_COVER_FILENAME))
                result.add(0, filename);
            else
                result.add(filename);
        }
        return result;
    }

    /**
     * True iff any cover images are found in the audio-covers folder.
     */
    public static boolean hasCovers(Settings settings)
    {
        // This lists and sorts the whole folder just to test for emptiness.
        return !getCoverFilenames(settings).isEmpty();
    }

    /** The optional default cover image, or null if absent. */
    public static String getDefaultCoverFilename(Settings settings)
    {
        String coversDir = settings.getAudioCoversDir();
        String filename = coversDir != null ?
            FileUtils.fileSep(coversDir, DEFAULT_COVER_FILENAME) : null;
        // A null coversDir gives a null filename here, so this relies on fileExists returning
        // false for null.
        return FileUtils.fileExists(filename) ? filename : null;
    }
}
