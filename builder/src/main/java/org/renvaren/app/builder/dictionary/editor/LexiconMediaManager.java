package org.renvaren.app.builder.dictionary.editor;

import java.io.File;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.dictionary.DabFileManager;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSources;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/**
 * Implements the media input rules of the lexicon:
 *
 * <ul>
 *   <li>pictures are copied into the illustration folder under a unique
 *       name (never overwriting an existing file with different content)
 *       and registered as illustrations;</li>
 *   <li>audio clips are copied into the 'audio' folder under a unique name
 *       and registered as audio clips with the default audio source;</li>
 *   <li>media of the current references are resolved from the following
 *       locations, in order:
 *       <ol>
 *         <li>the data media folder (images: illustration folder,
 *             audio: 'audio' folder);</li>
 *         <li>the 'pictures' or 'audio' folder inside
 *             the LIFT folder;</li>
 *         <li>the href relative to the LIFT folder.</li>
 *       </ol>
 *       No other location is searched.</li>
 * </ul>
 */
public class LexiconMediaManager
{
    private static final String FOLDER_AUDIO = "audio";
    private static final String FOLDER_PICTURES = "pictures";

    private final Lexicon mLexicon;

    public LexiconMediaManager(Lexicon lexicon)
    {
        mLexicon = lexicon;
    }

    /**
     * Copies a picture into the illustrations folder and registers it as an
     * illustration.
     *
     * @param picture The source picture file.
     * @return The filename of the stored illustration, or null if the
     *         picture could not be stored.
     */
    public String addPicture(File picture)
    {
        String illustrationsFolder = FileManager.getIllustrationsFolder(mLexicon.getDataDir());
        String uniqueName = getUniqueFilename(illustrationsFolder, picture);
        Images illustrations = mLexicon.getConfig().getImageCollections().
            getImages("illustration");
        boolean success = new ImageManager(mLexicon).
            addImage(illustrations, picture.getPath(), uniqueName);
        String result = null;
        if (success)
        {
            // Success from addImage alone is not taken as proof; the file must exist on disk.
            if (FileUtils.fileExists(FileUtils.fileSep(illustrationsFolder, uniqueName)))
            {
                result = uniqueName;
            }
            else
            {
                // the picture was not stored - undo the registration so the
                // illustration list stays consistent.
                illustrations.removeByFilename(uniqueName);
            }
        }
        return result;
    }

    /**
     * @return The file of a picture reference, searching for it according
     *         to the media input rules, or null if it cannot be found.
     */
    public File getPictureFile(String href)
    {
        // Steps 1 and 2 use only the last path part of the href, while step 3 keeps the full href.
        String fileName = FileUtils.filenameWithoutPath(StringUtils.nullToEmpty(href));
        String liftFolder = FileUtils.filePath(DabFileManager.getFullLexiconDbFilename(mLexicon));
        String[] candidates = new String[] {
            // 1. the illustrations folder
            FileUtils.fileSep(FileManager.getIllustrationsFolder(mLexicon.getDataDir()), fileName),
            // 2. the 'pictures' folder inside the LIFT folder
            FileUtils.fileSep(liftFolder, FOLDER_PICTURES, fileName),
            // 3. the href relative to the LIFT folder
            FileUtils.fileSep(liftFolder, StringUtils.nullToEmpty(href)) };
        return findFile(fileName, candidates);
    }

    /**
     * Copies an audio clip into the audio folder and registers it as an
     * audio clip with the default audio source.
     *
     * @param audioClip The source audio file.
     * @return The filename of the stored audio clip, or null if the audio
     *         clip could not be stored.
     */
    public String addAudio(File audioClip)
    {
        // The audio folder is built directly under the data folder, unlike pictures, which use
        // FileManager.
        String audioFolder = FileUtils.fileSep(mLexicon.getDataDir(), FOLDER_AUDIO);
        String uniqueName = getUniqueFilename(audioFolder, audioClip);
        String targetFileName = FileUtils.fileSep(audioFolder, uniqueName);
        String result = null;
        FileUtils.makeDirectories(audioFolder);
        // An existing target is reused only because getUniqueFilename returns an existing name
        // only when its checksum matches.
        if (FileUtils.fileExists(targetFileName) ||
            FileUtils.copy(audioClip.getPath(), targetFileName))
        {
            // Registration happens once per file name, so adding the same clip twice does not
            // duplicate it.
            if (!mLexicon.getAudioClips().hasAudioClipFilename(uniqueName))
            {
                // register the audio clip with the default audio source.
                AudioSources audioSources = mLexicon.getAppConfig().getAudioSources();
                // Ensures a default source id exists before the new clip is tied to it.
                audioSources.ensureAtLeastOneAudioSource();
                AudioFileInfo audioClipInfo = mLexicon.getAudioClips().
                    addAudioClip(uniqueName);
                audioClipInfo.setAudioSourceId(audioSources.getDefaultId());
                mLexicon.setModified(true);
            }
            result = uniqueName;
        }
        return result;
    }

    /**
     * @return The file of an audio clip reference, searching for it
     *         according to the media input rules, or null if it cannot be
     *         found.
     */
    public File getAudioFile(String href)
    {
        String fileName = FileUtils.filenameWithoutPath(StringUtils.nullToEmpty(href));
        String liftFolder = FileUtils.filePath(DabFileManager.getFullLexiconDbFilename(mLexicon));
        String[] candidates = new String[] {
            // 1. the 'audio' data folder
            FileUtils.fileSep(mLexicon.getDataDir(), FOLDER_AUDIO, fileName),
            // 2. the 'audio' folder inside the LIFT folder
            FileUtils.fileSep(liftFolder, FOLDER_AUDIO, fileName),
            // 3. the href relative to the LIFT folder
            FileUtils.fileSep(liftFolder, StringUtils.nullToEmpty(href)) };
        return findFile(fileName, candidates);
    }

    /**
     * Finds an existing file among a list of candidate files.
     *
     * @param fileName The file name (part of the candidate files).
     * @param candidates The candidate files - searched in the given order.
     * @return The first existing candidate file, or null if none exists.
     */
    private static File findFile(String fileName, String[] candidates)
    {
        File result = null;
        // A blank href always gives null, even if a candidate such as the LIFT folder itself
        // exists.
        if (StringUtils.isNotBlank(fileName))
        {
            for (String candidate : candidates)
            {
                if (FileUtils.fileExists(candidate))
                {
                    result = new File(candidate);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Generates a file name which does not exist in the target folder or
     * which is already a copy of the given file (same MD5 checksum) - so an
     * existing file is never overwritten with different content.
     *
     * @param targetFolder The folder the file will be copied to.
     * @param file The source file.
     * @return A unique file name (the original name, if it is usable).
     */
    static String getUniqueFilename(String targetFolder, File file)
    {
        String fileName = file.getName();
        String fileNameOnly = FileUtils.filenameWithoutExt(fileName);
        String fileExt = StringUtils.getFilenameExt(fileName);
        String checksum = FileUtils.generateMD5ChecksumForFile(file.getPath());
        String result = fileName;
        // Numbering starts at 2, so photo.jpg becomes photo-2.jpg, then photo-3.jpg, and so on.
        int count = 2;
        // The loop stops at the first name that is free or already holds identical content.
        while (isDifferentFile(FileUtils.fileSep(targetFolder, result), checksum))
        {
            result = fileNameOnly + "-" + count +
                (StringUtils.isNotBlank(fileExt) ? "." + fileExt: "");
            count++;
        }
        return result;
    }

    /**
     * @return true, if a file with the given name exists in the target
     *         folder and is not the same file (by checksum) as the file
     *         with the given checksum.
     */
    private static boolean isDifferentFile(String targetFileName, String checksum)
    {
        return (FileUtils.fileExists(targetFileName) &&
            (checksum == null || !checksum.equals(
                FileUtils.generateMD5ChecksumForFile(targetFileName))));
    }
}
