/*
 * Runs a wizard that cuts clips out of one chapter's audio file, either at verse ranges typed by
 * the user or at the chapter's section boundaries. The dialog creates a single ExtractAudioInfo
 * and hands it to every page, and each page writes its fields into that object. When the final
 * page moves on, goNext builds one MediaProcessingTask per clip from the chapter's loaded timings.
 * It then writes those tasks into a script in the output folder, runs the script and opens the
 * folder.
 */
package org.renvaren.app.builder.common.reader.audio.extract;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;
import java.util.List;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.dialog.WizardPageChangeListener;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.audio.convert.ConvertAudioOptionsPage;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.AudioTableItem;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.builder.common.writer.ScriptWriter;
import org.renvaren.app.lib.common.media.MediaProcessingTask;
import org.renvaren.app.lib.common.media.MediaProcessingTasks;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Section;
import org.renvaren.app.lib.scripture.library.Sections;
import org.renvaren.app.lib.scripture.library.Timings;

public class ExtractAudioDialog extends BaseWizardDialog implements WizardPageChangeListener {

    /**
     * Keys under which the four pages are registered, in the order they are shown: verses, prefix,
     * media options, output folder.
     */
    private static final String PANEL_VERSES = "Verses";
    private static final String PANEL_PREFIX = "Prefix";
    private static final String PANEL_OPTIONS = "Options";
    private static final String PANEL_OUTPUT = "Output";

    private final AppLibrary mApp;
    private final Book mBook;
    private final BookCollection mBookCollection;
    /**
     * Shared wizard state: the pages read and write this object, and buildTasks reads it after the
     * last page.
     */
    private final ExtractAudioInfo mInfo;


    /**
     * The item supplies the book, its collection and the chapter's AudioInfo; mInfo must be filled
     * before addPages, since every page is built around it.
     */
    public ExtractAudioDialog(Window parent, Settings settings, AppLibrary app, AudioTableItem item) {
        super(parent, getDialogTitle(), settings);
        mApp = app;
        mBook = item.getBook();
        mBookCollection = item.getBookCollection();
        // The default prefix joins the collection id, book id and padded chapter number with
        // hyphens and ends in an underscore. A verse range such as "3-5" is later appended after
        // that underscore to form each clip's file name.
        String prefix = item.getBookCollection().getId() + "-" +
                item.getBook().getBookId() + "-" +
                StringUtils.padWithInitialZeros(item.getAudioInfo().getChapterNumber(), 3) +
                "_";
        mInfo = new ExtractAudioInfo();
        mInfo.setAudioInfo(item.getAudioInfo());
        mInfo.setOutputFilePrefix(prefix);
        // The output folder is filled here, before the pages exist, so the output page has a
        // folder to show when it is initialised.
        initOutputFolderIfBlank();
        loadPreferences();

        DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
        // Dialog units are converted to pixels for this window, with a floor of 600 by 400 pixels.
        int height = Math.max(400, unitConverter.dialogUnitYAsPixel(260, this));
        int width   = Math.max(600, unitConverter.dialogUnitXAsPixel(320, this));
        setSize(width, height);
        setLocationRelativeTo(parent);
        addPages();
        showFirstPage();
    }

    private static String getDialogTitle() {
        return StringManager.INSTANCE.getString("Extract_Audio_Wizard");
    }

    // -----------------------------------------------------------
    // Protected Methods
    // -----------------------------------------------------------

    protected void addPages()
    {
        ExtractAudioVersesPage pageVerses = new ExtractAudioVersesPage(getSettings(), mInfo);
        addPage(pageVerses, PANEL_VERSES);

        ExtractAudioFilePrefixPage pagePrefix = new ExtractAudioFilePrefixPage(getSettings(), mInfo);
        addPage(pagePrefix, PANEL_PREFIX);

        // The options page edits the MediaOptions object that mInfo owns, so its choices reach
        // every task without a separate copy step.
        ConvertAudioOptionsPage pageOptions = new ConvertAudioOptionsPage(getSettings(), mInfo.getMediaOptions());
        addPage(pageOptions, PANEL_OPTIONS);

        ExtractAudioOutputPage pageOutput = new ExtractAudioOutputPage(getSettings(), mInfo);
        addPage(pageOutput, PANEL_OUTPUT);
    }

    @Override
    protected void goNext() {
        // On the last page, Next runs the whole extraction before the dialog is marked successful
        // and hidden. On any other page it only advances.
        if (isFinalPage()) {
            extractFiles();
            setSuccessful(true);
            setVisible(false);
        } else {
            showNextPage();
        }
    }

    // -----------------------------------------------------------
    // Private Methods
    // -----------------------------------------------------------

    private void initOutputFolderIfBlank() {
        // First fallback: the folder last remembered under "convert.audio".
        if (StringUtils.isBlank(mInfo.getOutputFolder()))
        {
            mInfo.setOutputFolder(getSettings().getDefaultFolder("convert.audio"));
        }

        // Checked again because that remembered setting can itself be blank.
        if (StringUtils.isBlank(mInfo.getOutputFolder()))
        {
            String outputDir = getDefaultOutputFolder();
            mInfo.setOutputFolder(outputDir);
        }
    }

    private String getDefaultOutputFolder()
    {
        // Final fallback: an "Audio" folder inside the parent of the "app.def" default folder.
        return FileUtils.fileSep(FileUtils.getParentDir(getSettings().getDefaultFolder("app.def")), "Audio");
    }

    private void extractFiles() {
        savePreferences();
        // Run again because the output page saves whatever text was in its field, which may be
        // blank.
        initOutputFolderIfBlank();
        String outputDir = mInfo.getOutputFolder();

        // This writer is used only to build the script file name; ExtractAudioScriptWriter makes
        // its own writer for the script body.
        ScriptWriter s = AppWriter.createScriptWriter();
        String scriptFilename = s.getScriptFileName("extract-audio");

        MediaProcessingTasks tasks = buildTasks();
        ExtractAudioScriptWriter extractWriter = new ExtractAudioScriptWriter(getSettings());
        // The script is written into outputDir first and then run from that same folder, so this
        // order must be kept.
        extractWriter.writeScript(tasks, scriptFilename, outputDir, getDialogTitle());
        extractWriter.runScript(scriptFilename, outputDir);
        FileUtils.viewFolder(outputDir);
    }

    private MediaProcessingTasks buildTasks() {
        MediaProcessingTasks tasks = new MediaProcessingTasks();

        // Create tasks for each part of the original audio file
        AudioInfo info = mInfo.getAudioInfo();
        // Only the chapter's first audio file is cut; its name is resolved against the library
        // data folder.
        String inputFilename = CommonReaderFileManager.getFullAudioFilename(info.getFirstAudioFile(), getLibrary().getDataDir());

        BookManager bm = new BookManager(getLibrary(), getSettings());
        // The book must be loaded so that addTasksForSections can find the chapter and its
        // sections.
        bm.loadBookIfNotAlready(mBookCollection, mBook);

        // Timings must be loaded before any task is built, because every verse lookup in
        // addTaskForVerseRange reads them.
        BookManager.loadAudioTimingsForChapter(getLibrary(), null, info);

        switch (mInfo.getType()) {
            case VERSES:
                addTasksForVerses(tasks, inputFilename, info);
                break;
            case SECTIONS:
                addTasksForSections(tasks, inputFilename, info);
                break;
            // Any other type leaves the task list empty, and the script then holds no clip
            // commands.
            default:
                break;
        }
        return tasks;
    }

    private void addTasksForVerses(MediaProcessingTasks tasks, String inputFilename, AudioInfo info) {
        String outputExt = getOutputExt(inputFilename);
        // A comma-separated list such as "1-3, 5" gives the ranges "1-3" and "5", each trimmed and
        // turned into its own task.
        List<String> ranges = StringUtils.split(mInfo.getVersesToExtract(), ',');
        for (String range : ranges) {
            addTaskForVerseRange(tasks, inputFilename, info, outputExt, range.trim());
        }
    }

    private String getOutputExt(String inputFilename) {
        String inputExt = FileUtils.getFilenameExt(inputFilename).toLowerCase();
        // A format chosen in the media options wins. Otherwise the input's extension is used in
        // lower case, so "ch05.MP3" gives "mp3".
        return mInfo.getMediaOptions().hasFileFormat() ?
                mInfo.getMediaOptions().getFileFormat() :
                inputExt;
    }

    private void addTaskForVerseRange(MediaProcessingTasks tasks, String inputFilename, AudioInfo info, String ext, String verseRange) {
        MediaProcessingTask task = new MediaProcessingTask();

        Timings timings = info.getTimings();
        Timings startTimings = null;
        Timings endTimings = null;
        List<String> vs = StringUtils.split(verseRange, '-');
        // A single verse uses the same timings for start and end, so the clip covers just that
        // verse.
        if (vs.size() == 1) {
            String verse = vs.get(0).trim();
            startTimings = timings.getTimingsForVerse(verse);
            endTimings = startTimings;
        } else if (vs.size() == 2) {
            String verseStart = vs.get(0).trim();
            String verseEnd = vs.get(1).trim();
            startTimings = timings.getTimingsForVerse(verseStart);
            endTimings = timings.getTimingsForVerse(verseEnd);
        }

        // A verse missing from the timings silently drops this range rather than failing the whole
        // run.
        if (startTimings != null && endTimings != null && !startTimings.isEmpty() && !endTimings.isEmpty()) {
            task.setDescription(info.getChapterNumber() + ":" + verseRange);
            // The clip runs from the start of the first timing of the start verse to the end of
            // the last timing of the end verse. For "1-3" that is verse 1's first start to verse
            // 3's last end.
            task.setStartTimeMs(startTimings.getFirstTiming().getStart());
            task.setEndTimeMs(endTimings.getLastTiming().getEnd());
            task.setInputFilename(inputFilename);
            // For example, prefix "C-B-005_", range "1-3" and extension "mp3" give
            // "C-B-005_1-3.mp3". The range text is used exactly as entered.
            String outputFilename = mInfo.getOutputFilePrefix() + verseRange + "." + ext;
            task.setOutputFilename(outputFilename);
            // Every task gets the same MediaOptions instance held by mInfo.
            task.setMediaOptions(mInfo.getMediaOptions());
            tasks.add(task);
        }
    }

    private void addTasksForSections(MediaProcessingTasks tasks, String inputFilename, AudioInfo info) {
        String outputExt = getOutputExt(inputFilename);

        // A chapter number with no matching chapter in the book produces no tasks.
        Chapter chapter = mBook.getChapter(mInfo.getAudioInfo().getChapterNumber());

        if (chapter != null) {
            Sections sections = new Sections();
            // Each section's reference supplies its verse range, which then goes through the same
            // timing lookup as a typed range.
            mBook.addSectionsFromChapter(sections, chapter, true);

            for (Section section : sections) {
                String verseRange = section.getReference().getVerseRange();
                addTaskForVerseRange(tasks, inputFilename, info, outputExt, verseRange);
            }
        }
    }

    private AppLibrary getLibrary()
    {
        return mApp;
    }

    private void savePreferences() {
    }

    private void loadPreferences() {
    }

    protected CommonReaderSettings getSabSettings() {
        return (CommonReaderSettings)getSettings();
    }
}
