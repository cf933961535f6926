/*
 * Runs the Aero sync for each queued audio file and shows its progress. initialise calls
 * startSync, which fills a queue of AudioInfo from an explicit audio list, a single book or a
 * whole book collection. syncNextAudioFile then takes one item at a time and asks the manager to
 * sync its labeled phrases with the audio. The success callback writes a timing file and calls
 * syncNextAudioFile again, so the files are handled strictly one after another until the queue is
 * empty. Only a finished run enables Next; an error stops the chain and shows a dialog, and cancel
 * asks the manager to stop. A Swing timer updates the elapsed-time label once a second while the
 * sync runs.
 */
package org.renvaren.app.builder.common.reader.dialog.phrases;

import com.jgoodies.forms.layout.FormLayout;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.renvaren.app.lib.common.ai.ResponseListener;
import org.renvaren.app.lib.common.ai.aero.AeroAIManager;
import org.renvaren.app.lib.common.media.LabeledPhrases;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.phrases.PhraseListWriter;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;
import org.renvaren.app.lib.scripture.phrases.TimingFolderType;

/**
 * Wizard page for showing progress while aligning text and audio.
 */
@SuppressWarnings("serial")
public class PhraseListsSyncProgressPage extends BaseWizardPage {

    private final PhrasesInfo mInfo;

    private final JLabel mProgressTitle;
    private final JLabel mProgressLabel;
    private final JProgressBar mProgressBar;
    private final JLabel mProgressTime;

    /**
     * Rebuilt on each startSync; items are removed as they are synced.
     */
    private Queue<AudioInfo> mQueue;
    private PhraseListWriter mPhraseListWriter;
	private AeroAIManager mAeroManager;

    /**
     * Set true only when the queue has been emptied without error, and read by canNext.
     */
    private boolean mFinished;

	/**
	 * Total number of queued files, fixed before syncing starts and used in the "n of m" title.
	 */
	private int mItemCount;
    /**
     * One-based position of the file currently being synced.
     */
    private int mItemIndex;

    private Timer mElapsedTimer;
    /**
     * Taken from System.nanoTime, so the elapsed time is not affected by changes to the wall
     * clock.
     */
    private long mStartNanoTime;

    public PhraseListsSyncProgressPage(Settings settings, PhrasesInfo info) {
        super(settings);

        mInfo = info;

        FormLayout layout = new FormLayout(
                "12dlu, 10dlu:grow, 12dlu",
                "30dlu, 12dlu, 2dlu, 12dlu, 6dlu, 6dlu, 24dlu, 12dlu");  // rows

        setLayout(layout);

        mProgressTitle = buildBoldLabel("");
        add(mProgressTitle, "2, 2, 1, 1");

        mProgressLabel = buildLabel("");
        add(mProgressLabel, "2, 4, 1, 1");

        // The bar runs from 0 to 1000; it stays indeterminate while syncing and is set to 1000
        // only when every file is done.
        mProgressBar = new JProgressBar(0, 1000);
        mProgressBar.setStringPainted(false);
        mProgressBar.setForeground(settings.getProgramColor());
        // Also sets the Swing default foreground for progress bars created after this point.
        UIManager.put("ProgressBar.foreground", settings.getProgramColor());
        add(mProgressBar, "2, 6, fill, fill");

        mProgressTime = buildLabel("");
        add(mProgressTime, "2, 8, 1, 1");
    }

    private void startSync() {
        mFinished = false;
        mProgressBar.setVisible(true);
        mProgressBar.setIndeterminate(true);
        mProgressLabel.setVisible(true);

        mQueue = new ArrayDeque<>();

        // Sources are tried in order: explicit audio list, then single book, then whole
        // collection. If none is present the queue stays empty and the sync finishes at once with
        // a count of zero.
        List<AudioInfo> audioList = mInfo.getAudioList();
        if (audioList != null) {
            mQueue.addAll(audioList);
        }
        else if (mInfo.hasBook()) {
            addBookAudioInfoToQueue(mInfo.getBook());
        }
        else if (mInfo.hasBookCollection()) {
            addBookCollectionAudioInfoToQueue();
        }
		
        mItemCount = mQueue.size();
        mItemIndex = 0;

        initAeroAIManager();

        startElapsedTimer();

        // Used by syncNextAudioFile to build the labeled phrases for each chapter.
        mPhraseListWriter = new PhraseListWriter(mInfo.getLibrary(), mInfo.getBookCollection(), mInfo.getBook(), null);
        syncNextAudioFile();
    }

    private void addBookCollectionAudioInfoToQueue() {
        BookCollection bc = mInfo.getBookCollection();

        BookManager bm = new BookManager(mInfo.getLibrary());
        // All books are loaded first so their introductions and chapters can be read below.
        bm.loadAllBooksInCollection(bc);

        // The book collection may be a tabbed book collection, indicated
        // by the book tab settings. However, because the book collection
        // classes are being used, we can iterate books only and don't
        // need to construct book tab objects for this purpose.

        for (Book book : bc.getBooks()) {
            addBookAudioInfoToQueue(book);
        }
    }

    private void addBookAudioInfoToQueue(Book book) {
        BookManager bm = new BookManager(mInfo.getLibrary());
        bm.loadBookIfNotAlready(mInfo.getBookCollection(), book);

        // The introduction's audio is queued before the chapters, and only entries that have an
        // audio file are added.
        if (book.hasIntroduction()) {
            AudioInfo audioInfo = book.getIntroduction().getAudioInfo();
            if (audioInfo != null && audioInfo.hasAudioFile()) {
                mQueue.add(audioInfo);
            }
        }

        for (Chapter chapter : book.getChapters()) {
            AudioInfo audioInfo = chapter.getAudioInfo();
            if (audioInfo != null && audioInfo.hasAudioFile()) {
                mQueue.add(audioInfo);
            }
        }
    }

    private void initAeroAIManager() {
        AIProvider provider = new AIProvider(AIProviderService.AERO);
        provider.setUsername(getSettings().getAeroUsername());
        provider.setPassword(getSettings().getAeroPassword());
        mAeroManager = new AeroAIManager(provider);
    }

    private void syncNextAudioFile() {
        if (!mQueue.isEmpty()) {
            AudioInfo audioInfo = mQueue.poll();
            // Incremented before the title is set, so the first file shows as 1 of the total.
            mItemIndex++;

            // Get the labeled phrases for the chapter.
            Book book = mInfo.getBookCollection().getBookFromAudioInfo(audioInfo);
            Chapter chapter = book.getChapter(audioInfo.getChapterNumber());
            LabeledPhrases phrases = mPhraseListWriter.getLabeledPhrases(book, chapter);

            // Update the display to show which chapter has been set up for syncing.
            String progressTitle = String.format(getString("Audio_Sync_Wizard_Progress_Synchronizing"), mItemIndex, mItemCount);
            mProgressTitle.setText(progressTitle);
            String bookAndChapter = book.getName() + " " + chapter.getChapterNumberAsString();
            mProgressLabel.setText(bookAndChapter);

            ResponseListener listener = new ResponseListener() {
                public void onResponseSuccess(String response) {
                    // Aero finished successfully.
                    List<String> timingLines = mAeroManager.getTimingFileLines();
                    // Writing the timing file before calling syncNextAudioFile keeps files written
                    // in queue order; the next request starts only after this one succeeded.
                    writeTimingFile(timingLines, audioInfo);

                    // Do the next part.
                    syncNextAudioFile();
                }

                public void onResponseError(String error) {
                    System.out.println(error);
                    doOnSyncError(error);
                }

                public void onFailure(String message) {
                    System.out.println(message);
                    doOnSyncError(message);
                }
            };

            // Sync the timings.
            String audioFilename = CommonReaderFileManager.getFullAudioFilename(audioInfo.getAudioFile().getFilename(), 
                    mInfo.getLibrary().getDataDir());
			
			// Returns before the sync completes; the next step happens only in one of the
			// listener's callbacks.
			mAeroManager.syncTextAndAudio(phrases, audioFilename, mInfo.getLanguageCode(), listener);

        }
        else {
            // Reached once the queue is empty, including when it started empty.
            doAfterFinishSync();
        }
    }

    private void doAfterFinishSync() {
        mFinished = true;
        stopElapsedTimer(true);
        mProgressBar.setIndeterminate(false);
        mProgressBar.setValue(1000);

        String title = getString("Audio_Sync_Wizard_Progress_Completed");
        mProgressTitle.setText(title);
        String progressMessage;
        // Uses a separate singular message when exactly one file was synced.
        if (mItemCount == 1) {
            progressMessage = getString("Audio_Sync_Wizard_Progress_Synchronized_1");
        }
        else {
            progressMessage = String.format(getString("Audio_Sync_Wizard_Progress_Synchronized"), mItemCount);
        }
        mProgressLabel.setText(progressMessage);

        notifyPageContentsChanged();
    }

    private void doOnSyncError(String message) {
        // Keeps Next disabled after an error; the remaining queued files are not processed.
        mFinished = false;
        stopElapsedTimer(true);
        mProgressBar.setIndeterminate(false);

        String title = getString("Audio_Sync_Wizard_Synchronization_Failed");
        mProgressTitle.setText(title);

        // The HTML wrapper makes the option pane show the heading in bold above the error text,
        // which is inserted as given.
        String msg = "<html><b>" + getString("Audio_Sync_Wizard_Synchronization_Failed")
                + "</b><br>" + message + "</html>";
        JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
        notifyPageContentsChanged();
    }

    private void writeTimingFile(List<String> timingLines, AudioInfo audioInfo) {
        BookCollection bc = mInfo.getBookCollection();

        Book book = bc.getBookFromAudioInfo(audioInfo);
        Chapter chapter = book.getChapter(audioInfo.getChapterNumber());
        
        List<String> lines = getInfoLines(book, chapter);
        // The header lines come first, followed by the timing lines from Aero.
        lines.addAll(timingLines);

        // The book's position in the collection is made one-based, so the third book gives 3, and
        // padWithInitialZeros pads it to width 2 before it goes into the name as collection id,
        // book index, book id and chapter number joined by hyphens.
        int bookIndex = bc.getBooks().indexOf(book) + 1;
        String filePrefix = bc.getId() 
                + '-' + StringUtils.padWithInitialZeros(bookIndex, 2)
                + '-' + book.getBookId()
                + '-' + chapter.getChapterNumberAsString(2);

        // A book tab adds "-tab" and the tab index, so the name ends, for example,
        // "-tab2-timing.txt"; other books get no suffix.
        String tabPrefix = "";
        // Tests the book taken from the audio info when deciding whether to add the tab suffix.
        if (book.isBookTab()) {
            // Add a suffix for the tab number.
            tabPrefix = "-tab" + bc.getTabIndexFromBookTab(book);
        }

        String outputDir;
        // OTHER writes into a subfolder named after the library's package inside the user's chosen
        // folder; every other folder type uses the library's data audio timings folder.
        switch (mInfo.getTimingsOutputFolderType()) {
            case OTHER:  outputDir = FileUtils.fileSep(mInfo.getTimingsOutputFolder(), mInfo.getLibrary().getPackageName());  break;
            default:  outputDir = CommonReaderFileManager.getDataAudioTimingsDir(mInfo.getLibrary());  break;
        }
        // The folder is created before the file is written into it.
        FileUtils.makeDirectories(outputDir);

        String timingFilename = FileUtils.fileSep(outputDir, filePrefix + tabPrefix + "-timing.txt");
        FileUtils.writeToFile(lines, timingFilename);

        // For the app data folder only the bare file name is stored on the audio info; other
        // folder types keep the full path.
        if (mInfo.getTimingsOutputFolderType() == TimingFolderType.APP_DATA) {
            timingFilename = FileUtils.filenameWithoutPath(timingFilename);
        }

        // Records the timing file on the audio info of the chapter found in the collection.
        chapter.getAudioInfo().setTimingFilename(timingFilename);
    }

    /**
     * Builds the header lines at the top of each timing file: book id, chapter number, timing
     * level and phrase separators, in that order.
     */
    private List<String> getInfoLines(Book book, Chapter chapter) {
        List<String> infoLines = new ArrayList<>();

        // Example: \id NMQ
        infoLines.add("\\id " + book.getBookId());
        // Example: \c 2
        infoLines.add("\\c " + chapter.getChapterNumberAsString());
        // Example: \level phrase
        infoLines.add("\\level " + mInfo.getTimingLevel().getText());
		
        // Example: \separators .!?
        String phraseEndChars = mInfo.getPhraseEndingChars();
        infoLines.add("\\separators " + phraseEndChars);

        return infoLines;
    }


    /*----------------------------------------------------------------------------------------------
     * Getters and setters
     *--------------------------------------------------------------------------------------------*/

    @Override
    public void initialise() {
        // Each time the page is initialised a new sync run starts with a fresh queue, manager and
        // timer.
        startSync();
    }

    @Override
    public String getPageTitle() {
        return getString("Audio_Sync_Wizard_Progress_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Audio_Sync_Wizard_Progress_Page_Subtitle");
    }

    @Override
    protected boolean onCancelButtonClick() {
        // The manager is null if no sync has been started, so cancel is skipped then.
        if (mAeroManager != null) {
            mAeroManager.cancel();
        }
        stopElapsedTimer(true);
        return true;
    }

    @Override
    public boolean canNext() {
        return isFinished();
    }

    private boolean isFinished() {
        return mFinished;
    }

    @Override
    public boolean isPageShown() {
        return mInfo.getSyncTool().isAero();
    }

    /*----------------------------------------------------------------------------------------------
     * Timer methods
     *--------------------------------------------------------------------------------------------*/

    private void startElapsedTimer() {
        mStartNanoTime = System.nanoTime();
        mProgressTime.setText("Time Elapsed: 0:00");

        // Stops any earlier timer so only one is updating the label after a restart.
        if (mElapsedTimer != null && mElapsedTimer.isRunning()) {
            mElapsedTimer.stop();
        }
        mElapsedTimer = new javax.swing.Timer(1000, e -> updateTimeElapsed());

        // An initial delay of zero makes the first tick fire at once instead of after one second.
        mElapsedTimer.setInitialDelay(0);
        mElapsedTimer.start();
    }

    private void updateTimeElapsed() {
        // Divides by one million to turn nanoseconds into milliseconds.
        long elapsedMs = (System.nanoTime() - mStartNanoTime) / 1_000_000;
        mProgressTime.setText("Time Elapsed: " + formatElapsed(elapsedMs));
    }

    private void stopElapsedTimer(boolean setFinal) {
        if (mElapsedTimer != null) {
            if (setFinal) {
                // A last update when stopping makes the label show the exact final time, not the
                // value from the previous tick.
                updateTimeElapsed();
            }
            mElapsedTimer.stop();
        }
    }

    private static String formatElapsed(long millis) {
        // For example, 125,400 ms gives 125 seconds, shown as "2:05"; minutes are not capped, so
        // 3,700 seconds shows as "61:40".
        long totalSeconds = millis / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return String.format("%d:%02d", minutes, seconds);
    }

}
