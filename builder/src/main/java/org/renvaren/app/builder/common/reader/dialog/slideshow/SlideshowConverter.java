/*
 * Converts slideshow files found under one or more input folders into a new output tree, merging
 * in data from each slideshow's PhotoStage project. convert stores the folders and then must run
 * readRulesFile, buildListOfSlideshows and addPhotoStageDataToSlideshows in that order. The rules
 * come from the output folder, and the slideshow list and resolved input folders must exist before
 * conversion uses them. For each slideshow, images and project files are copied below the output
 * folder. Slides then receive durations, images, motion rectangles and background audio from the
 * project, and the updated slideshow XML is written next to the copies.
 */
package org.renvaren.app.builder.common.reader.dialog.slideshow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.builder.common.writer.ScriptWriter;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.ImageRect;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.parser.slideshow.PhotoStageField;
import org.renvaren.app.lib.scripture.parser.slideshow.PhotoStageFieldItem;
import org.renvaren.app.lib.scripture.parser.slideshow.PhotoStageProject;
import org.renvaren.app.lib.scripture.parser.slideshow.Slide;
import org.renvaren.app.lib.scripture.parser.slideshow.Slideshow;
import org.renvaren.app.lib.scripture.parser.slideshow.SlideshowParser;
import org.renvaren.app.lib.scripture.parser.slideshow.SlideshowWriter;

public class SlideshowConverter {
    private final Settings mSettings;
    /**
     * Set by convert and replaced with the default slideshow folders in getInputFolders when null
     * or empty; getInputFolder later matches slideshow paths against this list by prefix.
     */
    private List<String> mInputFolders;
    private String mOutputFolder;
    private SlideshowWizardInfo mInfo;
    /**
     * Substring patterns read from convert-rules.json; a project file whose path contains any of
     * them is not copied.
     */
    private List<String> mNoCopyFiles;
    private List<String> mCopyRelativeFiles;

    public SlideshowConverter(Settings settings) {
        mSettings = settings;
        mInfo = new SlideshowWizardInfo();
        mNoCopyFiles = new ArrayList<>();
        mCopyRelativeFiles = new ArrayList<>();
    }

    private Settings getSettings() {
        return mSettings;
    }

    /**
     * Wraps the single folder in a list so both overloads share one conversion path.
     */
    public void convert(String inputFolder, String outputFolder) {
        ArrayList<String> inputFolders = new ArrayList<>();
        inputFolders.add(inputFolder);
        convert(inputFolders, outputFolder);
    }

    public void convert(List<String> inputFolders, String outputFolder) {
        mInputFolders = inputFolders;
        mOutputFolder = outputFolder;
        readRulesFile();
        buildListOfSlideshows();
        addPhotoStageDataToSlideshows();
    }

    /**
     * The optional convert-rules.json is read from the output folder, not the input folders.
     * Gson's getAsJsonArray returns null for a missing member, so "no-copy" and "copy-relative"
     * are each optional, and their entries are appended to the lists. A top-level value that is
     * not a JSON object makes getAsJsonObject throw IllegalStateException.
     */
    private void readRulesFile() {
        String rulesFilename = FileUtils.fileSep(mOutputFolder, "convert-rules.json");
        if (FileUtils.fileExists(rulesFilename)) {
            String rulesJson = FileUtils.readFileToString(rulesFilename);
            JsonElement rules = JsonParser.parseString(rulesJson);
            if (rules != null) {
                JsonObject rulesObj = rules.getAsJsonObject();

                JsonArray noCopy = rulesObj.getAsJsonArray("no-copy");
                if (noCopy != null) {
                    for (int i = 0; i < noCopy.size(); i++) {
                        mNoCopyFiles.add(noCopy.get(i).getAsString());
                    }
                }

                JsonArray copyRelative = rulesObj.getAsJsonArray("copy-relative");
                if (copyRelative != null) {
                    for (int i = 0; i < copyRelative.size(); i++) {
                        mCopyRelativeFiles.add(copyRelative.get(i).getAsString());
                    }
                }
            }
        }
    }

    /**
     * Matching is by substring, so a pattern "music" matches "media/music/a.mp3" as well as
     * "music.png".
     */
    private boolean shouldNotCopy(String filename) {
        for (String noCopy: mNoCopyFiles) {
            if (filename.contains(noCopy)) {
                return true;
            }
        }
        return false;
    }

    private boolean shouldCopyRelative(String filename) {
        for (String copyRelative: mCopyRelativeFiles) {
            if (filename.contains(copyRelative)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no folders given, the "slideshows" default folder setting is split on ';', so "a;b"
     * yields two input folders.
     */
    private List<String> getInputFolders() {
        if (mInputFolders == null || mInputFolders.isEmpty()) {
            String dir = getSettings().getDefaultFolder("slideshows");
            mInputFolders = StringUtils.split(dir, ';');
        }
        return mInputFolders;
    }

    /**
     * The slideshow list is cleared and refilled on each run, and one parser is reused with a
     * fresh Slideshow set before each file.
     */
    private void buildListOfSlideshows() {
        SlideshowParser parser = new SlideshowParser();
        List<String> parentFolders = getInputFolders();
        mInfo.getSlideshows().clear();
        for (String parentFolder : parentFolders) {
            addSlideshowsFromFolder(parentFolder, parser);
        }
    }

    /**
     * Walks the folder tree depth first: each file whose extension is "slideshow" in any letter
     * case is parsed into a new Slideshow, then each subfolder is searched the same way. A null
     * file or folder list skips that step.
     */
    private void addSlideshowsFromFolder(String parentFolder, SlideshowParser parser) {
        List<String> filenames = FileUtils.getFilenameList(parentFolder);
        if (filenames != null) {
            for (String filename : filenames) {
                String ext = FileUtils.getFilenameExt(filename);
                if (ext.equalsIgnoreCase("slideshow")) {
                    Slideshow slideshow = new Slideshow();
                    parser.setSlideshow(slideshow);
                    String fullFilename = FileUtils.fileSep(parentFolder, filename);
                    FileManager.parseFile(parser, fullFilename);
                    mInfo.getSlideshows().add(slideshow);
                    slideshow.setFilename(fullFilename);
                }
            }
        }

        List<String> folders = FileUtils.getSubDirectoryList(parentFolder);
        if (folders != null) {
            for (String folder : folders) {
                addSlideshowsFromFolder(FileUtils.fileSep(parentFolder, folder), parser);
            }
        }
    }

    /**
     * The template folder is the first path component below the matching input folder. With input
     * "/in" and file "/in/tpl/show/a.slideshow", the remainder "tpl/show/a.slideshow" gives "tpl".
     * A file directly in the input folder, or under no input folder, falls back to "templates".
     */
    private String getTemplateFolderName(String filename) {
        String templateFolderName = "templates";
        String inputFolder = getInputFolder(filename);
        if (inputFolder != null) {
            // The +1 skips the separator after the input folder, which assumes the file path
            // continues past that folder.
            String templateFolderAndFile = filename.substring(inputFolder.length() + 1);
            int pos = templateFolderAndFile.indexOf(File.separator);
            if (pos > 0) {
                templateFolderName = templateFolderAndFile.substring(0, pos);
            }
        }
        return templateFolderName;
    }

    /**
     * Returns the first listed folder whose path is a string prefix of the file name, or null when
     * none is.
     */
    private String getInputFolder(String filename) {
        for (String inputFolder: mInputFolders) {
            if (filename.startsWith(inputFolder)) {
                return inputFolder;
            }
        }

        return null;
    }

    /**
     * For each slideshow, prepares its destination folder and, when its PhotoStage project exists,
     * copies files and fills its slides from the project before writing it. When the project is
     * missing, a log naming the missing project is written instead.
     */
    private void addPhotoStageDataToSlideshows() {
        ScriptWriter s = AppWriter.createScriptWriter();
        s.beginScript();
        for (Slideshow slideshow : mInfo.getSlideshows()) {
            List<String> log = new ArrayList<>();
            s.addHeaderMessage("Coverting Slideshow");
            s.addHeaderMessage(FileUtils.filenameWithoutPathAndExt(slideshow.getFilename()));
            s.add("");
            // Example: output "/out" and slideshow "/in/tpl/show/a.slideshow" give sourceFolder
            // "/in/tpl/show", sourceFolderName "show" and destFolder "/out/tpl/show".
            String sourceFolder = FileUtils.filePath(slideshow.getFilename());
            String sourceFolderName = FileUtils.getDirectoryName(sourceFolder);
            String destTemplateFolderName = getTemplateFolderName(slideshow.getFilename());
            String destFolder = FileUtils.fileSep(mOutputFolder, destTemplateFolderName, sourceFolderName);
            FileUtils.makeDirectories(destFolder);
            // The project file name stored in the slideshow is resolved relative to the
            // slideshow's own folder.
            String psProjectFilename = FileUtils.fileSep(FileUtils.filePath(slideshow.getFilename()), slideshow.getPhotostageProjectFilename());
            if (FileUtils.fileExists(psProjectFilename)) {
                List<String> psProjectLines = FileUtils.readFileToStringList(psProjectFilename);
                PhotoStageProject psProject = new PhotoStageProject();
                psProject.readFromStringList(psProjectLines);
                log.add("Photostage: " + psProjectFilename);
                for (Slide slide : slideshow.getSlides()) {
                    // Images already listed on the slides are copied first, each only if its
                    // destination resolves inside the output folder.
                    if (slide.hasImage()) {
                        for (Translation image : slide.getImage()) {
                            String filename = image.getText();
                            String destImageFilename = FileUtils.fileSep(destFolder, filename);
                            if (isInsideOutputFolder(destImageFilename)) {
                                FileUtils.copy(FileUtils.fileSep(sourceFolder, filename), destImageFilename);
                            }
                        }
                    }
                }
                // Maps each project file's "h" id to its normalized path. Ids are recorded before
                // the no-copy check, so clips can still name files that are not copied.
                HashMap<Integer, String> filesById = new HashMap<>();
                PhotoStageField files = psProject.getField("files");
                if (files != null && files.hasItems()) {
                    for (PhotoStageFieldItem item : files.getItems()) {
                        String refSrcFilename = item.getFeatures().getValue("path");
                        String srcFilename = FileUtils.normalizePath(refSrcFilename);
                        // An "h" value that is not a decimal integer throws NumberFormatException,
                        // which is not caught here and ends the whole conversion.
                        Integer fileId = Integer.valueOf(item.getFeatures().getValue("h"));
                        filesById.put(fileId, srcFilename);
                        if (shouldNotCopy(srcFilename)) {
                            continue;
                        }
                        // The destination is normalized so ".." parts are resolved before the
                        // inside-output-folder check.
                        String destFullFilename = Paths.get(destFolder, srcFilename).normalize().toAbsolutePath().toString();
                        if (!isInsideOutputFolder(destFullFilename)) {
                            continue;
                        }
                        String destFullFolder = Paths.get(destFullFilename).getParent().toString();
                        String srcFullFilename = Paths.get(sourceFolder, srcFilename).normalize().toAbsolutePath().toString();
                        // Parent folders are created because project paths can include subfolders
                        // below destFolder.
                        FileUtils.makeDirectories(destFullFolder);
                        FileUtils.copy(srcFullFilename, destFullFilename);
                    }
                }
                HashMap<Integer, Slide> slidesByClipId = new HashMap<>();
                PhotoStageField sequenceClips = psProject.getField("sequenceclips");
                if (sequenceClips != null && sequenceClips.hasItems()) {
                    // Sequence clips are matched to slides by position, so clip i is read for
                    // slide i; slides past the last clip are left as they are.
                    for (int slideIndex = 0; slideIndex < slideshow.getSlides().size()
                            && slideIndex < sequenceClips.getItems().size(); slideIndex++) {
                        Slide slide = slideshow.getSlides().get(slideIndex);
                        PhotoStageFieldItem item = sequenceClips.getItems().get(slideIndex);
                        // Duration comes from the clip's "out" value only for slides with a
                        // localized image. Every matched slide gets the default image from the
                        // clip's "hfile" id and is registered under the clip's "h" id for the
                        // effects below.
                        if (slide.hasLocalizedImage()) {
                            Integer duration = Integer.valueOf(item.getFeatures().getValue("out"));
                            slide.setDuration(duration);
                        }
                        Integer clipId = Integer.valueOf(item.getFeatures().getValue("h"));
                        Integer fileId = Integer.valueOf(item.getFeatures().getValue("hfile"));
                        // An "hfile" id absent from the files field yields null here, and that
                        // null is what is added as the image.
                        String name = filesById.get(fileId);
                        slide.getImage().add(Translations.DEFAULT, name);
                        slidesByClipId.put(clipId, slide);
                    }
                }
                PhotoStageField effects = psProject.getField("effects");
                if (effects != null && effects.hasItems()) {
                    for (PhotoStageFieldItem effect : effects.getItems()) {
                        Integer clipId = Integer.valueOf(effect.getFeatures().getValue("hclip"));
                        String data = effect.getFeatures().getValue("data0");
                        Slide slide = slidesByClipId.get(clipId);
                        // Effects refer to clips by "hclip", which links them back to the slide
                        // built from that clip. An effect on a clip that made no slide is skipped.
                        if (slide != null) {
                            setMotion(slide, data);
                        }
                    }
                }
                PhotoStageField soundclips = psProject.getField("soundclips");
                // Used only when there is exactly one sound clip: its "cutlistaudio" value is
                // parsed as a query string, and "path0" becomes the first slide's background
                // audio, set to play.
                if (soundclips != null && soundclips.hasItems() && (soundclips.getItems().size() == 1)) {
                    Slide titleSlide = slideshow.getSlides().get(0);
                    PhotoStageFieldItem soundclip = soundclips.getItems().get(0);
                    String audiolist = soundclip.getFeatures().getValue("cutlistaudio");
                    Features audioFeatures = new Features();
                    audioFeatures.addFromQueryString(audiolist);
                    String filename = audioFeatures.getValue("path0");
                    titleSlide.setBackgroundAudioFilename(filename);
                    titleSlide.setBackgroundAudioAction(Slide.PLAY);
                }
                // The project file name is set to null before serializing. The XML is then written
                // into destFolder under the slideshow's original file name.
                slideshow.setPhotostageProjectFilename(null);
                SlideshowWriter writer = new SlideshowWriter(slideshow);
                writer.write();
                String slideshowFilename = FileUtils.filenameWithoutPath(slideshow.getFilename());
                String destSlideshowFilename = FileUtils.fileSep(destFolder, slideshowFilename);
                String xml = writer.getXmlString();
                FileUtils.writeToFile(xml, destSlideshowFilename);
            } else {
                // In this branch the log holds just the missing project path and a blank line, and
                // it is written as sab.log inside destFolder, which was created above.
                log.add("Photostage project not found: " + psProjectFilename);
                log.add("");
                s.addBlankMessage();
                s.add("");
                writeLogFile(log, destFolder);
            }
        }
    }

    /**
     * The first four values of the query string build the start rectangle and the next four the
     * end rectangle. For start values 0.1, 0.2, 0.9, 0.8, the call is ImageRect(0.2, 0.1, 0.8 -
     * 0.2, 0.9 - 0.1), that is (0.2, 0.1, 0.6, 0.8). A non-numeric value makes parseFloat throw
     * NumberFormatException.
     */
    private void setMotion(Slide slide, String data) {
        Features motionFeatures = new Features();
        motionFeatures.addFromQueryString(data);
        float st = Float.parseFloat(motionFeatures.get(0).getValue());
        float sl = Float.parseFloat(motionFeatures.get(1).getValue());
        float sb = Float.parseFloat(motionFeatures.get(2).getValue());
        float sr = Float.parseFloat(motionFeatures.get(3).getValue());
        ImageRect start = new ImageRect(sl, st, sr - sl, sb - st);
        slide.setMotionStart(start);
        float et = Float.parseFloat(motionFeatures.get(4).getValue());
        float el = Float.parseFloat(motionFeatures.get(5).getValue());
        float eb = Float.parseFloat(motionFeatures.get(6).getValue());
        float er = Float.parseFloat(motionFeatures.get(7).getValue());
        ImageRect end = new ImageRect(el, et, er - el, eb - et);
        slide.setMotionEnd(end);
    }

    /**
     * Paths are compared component by component after normalizing. With output "/out",
     * "/out/a/../../etc" becomes "/etc" and is rejected, "/out2/x" is rejected, and "/out" itself
     * is rejected because only paths below it count.
     */
    private boolean isInsideOutputFolder(String filename) {
        Path base = Paths.get(mOutputFolder).toAbsolutePath().normalize();
        Path target = Paths.get(filename).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    private void writeLogFile(List<String> log, String destFolder) {
        // The log is written as sab.log in the slideshow's destination folder.
        String logFilename = FileUtils.fileSep(destFolder, "sab.log");
        FileUtils.writeToFile(log, logFilename);
    }
}
