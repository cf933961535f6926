/*
 * Drives text-to-audio synchronisation through AeroAIManager one audio file at a time, and writes
 * a timing file for each file it syncs. initialise calls startSync, which fills the queue from an
 * explicit audio list, a single book, or every book in the collection. startSync then creates the
 * manager and phrase writer, starts the elapsed-time timer and calls syncNextAudioFile. Each
 * success callback writes that item's timing file and calls syncNextAudioFile again, so only one
 * request is in flight at a time. When the queue is empty, doAfterFinishSync sets mFinished, and
 * canNext then lets the wizard move on. An error ends the chain, shows a dialog and leaves
 * mFinished false.
 */
package org.renvaren.app.builder.common.reader.dialog.phrases;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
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

public class PhraseListsSyncProgressPage extends BaseWizardPage
{
	private final PhrasesInfo mInfo;
	private final JLabel mProgressTitle;
	private final JLabel mProgressLabel;
	private final JProgressBar mProgressBar;
	private final JLabel mProgressTime;
	private Queue<AudioInfo> mQueue;
	private PhraseListWriter mPhraseListWriter;
	private AeroAIManager mAeroManager;
	private boolean mFinished;
	/**
	 * Fixed to the queue size when the run starts; mItemIndex counts items started, beginning at
	 * 1.
	 */
	private int mItemCount;
	private int mItemIndex;
	// Timer for showing the elapsed sync time
	private Timer mElapsedTimer;
	private long mStartNanoTime;

	public PhraseListsSyncProgressPage(Settings settings, PhrasesInfo info)
	{
		super(settings);

		mInfo = info;

		FormLayout layout = new FormLayout(
			"12dlu, 10dlu:grow, 12dlu",
			"30dlu, 12dlu, 2dlu, 12dlu, 6dlu, 6dlu, 24dlu, 12dlu");
		setLayout(layout);

		mProgressTitle = buildBoldLabel("");
		add(mProgressTitle, "2, 2, 1, 1");

		mProgressLabel = buildLabel("");
		add(mProgressLabel, "2, 4, 1, 1");

		// The bar stays indeterminate while syncing and jumps to its maximum of 1000 at
		// completion.
		mProgressBar = new JProgressBar(0, 1000);
		mProgressBar.setStringPainted(false);
		mProgressBar.setForeground(settings.getProgramColor());
		// Also changes the look-and-feel default, so progress bars created later share the program
		// colour.
		UIManager.put("ProgressBar.foreground", settings.getProgramColor());
		add(mProgressBar, "2, 6, fill, fill");

		mProgressTime = buildLabel("");
		add(mProgressTime, "2, 8, 1, 1");
	}

	private void startSync()
	{
		mProgressBar.setVisible(true);
		mProgressBar.setIndeterminate(true);
		mProgressLabel.setVisible(true);

		// A fresh queue on every start means re-entering the page resyncs the whole list. If none
		// of the three sources applies, the queue is empty and the run finishes at once with a
		// count of 0.
		mQueue = new ArrayDeque<>();
		List<AudioInfo> audioList = mInfo.getAudioList();
		if (audioList != null)
		{
			mQueue.addAll(audioList);
		}
		else
		{
			if (mInfo.hasBook())
			{
				addBookAudioInfoToQueue(mInfo.getBook());
			}
			else if (mInfo.hasBookCollection())
			{
				addBookCollectionAudioInfoToQueue();
			}
		}
		mItemCount = mQueue.size();
		mItemIndex = 0;

		initAeroAIManager();

		startElapsedTimer();

		// Created before the first sync because it supplies the labeled phrases for each chapter.
		mPhraseListWriter = new PhraseListWriter(mInfo.getLibrary(), mInfo.getBookCollection(), mInfo.getBook(), null);
		syncNextAudioFile();
	}

	private void addBookCollectionAudioInfoToQueue()
	{
		BookCollection bc = mInfo.getBookCollection();
		BookManager bm = new BookManager(mInfo.getLibrary());
		// All books are loaded first so each one's chapters and audio info are available.
		bm.loadAllBooksInCollection(bc);
		for (Book book : bc.getBooks())
		{
			addBookAudioInfoToQueue(book);
		}
	}

	private void addBookAudioInfoToQueue(Book book)
	{
		BookManager bm = new BookManager(mInfo.getLibrary());
		bm.loadBookIfNotAlready(mInfo.getBookCollection(), book);

		// Within each book the introduction item comes before the chapters. Items without an audio
		// file are never queued.
		if (book.hasIntroduction())
		{
			// Add item for book intro
			AudioInfo audioInfo = book.getIntroduction().getAudioInfo();

			if (audioInfo != null && audioInfo.hasAudioFile())
			{
				mQueue.add(audioInfo);
			}
		}

		for (Chapter chapter : book.getChapters())
		{
			AudioInfo audioInfo = chapter.getAudioInfo();

			if (audioInfo != null && audioInfo.hasAudioFile())
			{
				mQueue.add(audioInfo);
			}
		}
	}

	private void initAeroAIManager()
	{
		AIProvider provider = new AIProvider(AIProviderService.AERO);
		provider.setUsername(getSettings().getAeroUsername());
		provider.setPassword(getSettings().getAeroPassword());
		mAeroManager = new AeroAIManager(provider);
	}

	private void syncNextAudioFile()
	{
		if (!mQueue.isEmpty())
		{
			final AudioInfo audioInfo = mQueue.poll();
			// Incremented before the title is set, so the first item shows as 1 of mItemCount.
			mItemIndex++;

			// Get labeled phrases to sync with the audio
			Book book = mInfo.getBookCollection().getBookFromAudioInfo(audioInfo);
			Chapter chapter = book.getChapter(audioInfo.getChapterNumber());
			LabeledPhrases phrases = mPhraseListWriter.getLabeledPhrases(book, chapter);

			// Set progress status in the page
			String progressTitle = StringUtils.format(getString("Audio_Sync_Wizard_Progress_Synchronizing"), mItemIndex, mItemCount);
			mProgressTitle.setText(progressTitle);
			String bookAndChapter = book.getName() + " " + chapter.getChapterNumberAsString();
			mProgressLabel.setText(bookAndChapter);

			// define response listener (to write timing file when done syncing)
			ResponseListener listener = new ResponseListener()
			{
				@Override
				public void onResponseSuccess(String response)
				{
					// write timing file and move on to the next audio file if there is one
					List<String> timingLines = mAeroManager.getTimingFileLines();
					writeTimingFile(timingLines, audioInfo);

					// Success is the only path that moves on; an error or failure leaves the
					// remaining queue untouched.
					syncNextAudioFile();
				}

				@Override
				public void onResponseError(String error)
				{
					System.out.println(error);
					doOnSyncError(error);
				}

				@Override
				public void onFailure(String message)
				{
					System.out.println(message);
					doOnSyncError(message);
				}
			};

			String audioFilename = CommonReaderFileManager.getFullAudioFilename(audioInfo.getAudioFile().getFilename(), mInfo.getLibrary().getDataDir());
			// start the sync
			mAeroManager.syncTextAndAudio(phrases, audioFilename, mInfo.getLanguageCode(), listener);
		}
		else
		{
			// finish progress
			doAfterFinishSync();
		}
	}

	private void doAfterFinishSync()
	{
		mFinished = true;
		stopElapsedTimer(true);
		
		mProgressBar.setIndeterminate(false);
		mProgressBar.setValue(1000);

		String title, progressMessage;
		title = getString("Audio_Sync_Wizard_Progress_Completed");
		mProgressTitle.setText(title);

		// Exactly one item gets the singular message; every other count, including 0, is formatted
		// into the plural one.
		if (mItemCount == 1)
		{
			progressMessage = getString("Audio_Sync_Wizard_Progress_Synchronized_1");
		}
		else
		{
			progressMessage = StringUtils.format(getString("Audio_Sync_Wizard_Progress_Synchronized"), mItemCount);
		}
		mProgressLabel.setText(progressMessage);
		// Lets the wizard re-check canNext now that mFinished has changed.
		notifyPageContentsChanged();
	}

	private void doOnSyncError(String message)
	{
		// Keeps canNext false after a failure, so the user cannot advance past an incomplete sync.
		mFinished = false;
		stopElapsedTimer(true);

		mProgressBar.setIndeterminate(false);

		String title = getString("Audio_Sync_Wizard_Synchronization_Failed");
		mProgressTitle.setText(title);

		String msg = "<html><b>" + getString("Audio_Sync_Wizard_Synchronization_Failed") + "</b><br>" + message + "</html>";
		JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);

		notifyPageContentsChanged();
	}

	private void writeTimingFile(List<String> timingLines, AudioInfo audioInfo)
	{
		BookCollection bc = mInfo.getBookCollection();
		Book book = bc.getBookFromAudioInfo(audioInfo);
		Chapter chapter = book.getChapter(audioInfo.getChapterNumber());

		// start with the header info lines, then the timings
		List<String> lines = getInfoLines(book, chapter);
		lines.addAll(timingLines);

		// Prepare filename for timings
		int bookIndex = bc.getBooks().indexOf(book) + 1; // (start counting at 1)
		String filePrefix = bc.getId() + "-" + StringUtils.padWithInitialZeros(bookIndex, 2) + "-" + book.getBookId() + "-" + chapter.getChapterNumberAsString(2);

		String tabPrefix = "";
		// Book tabs add "-tab" plus the tab index just before "-timing.txt".
		if (book.isBookTab())
		{
			tabPrefix = "-tab" + bc.getTabIndexFromBookTab(book);
		}

		// Write to folder
		String outputDir;
		// OTHER writes into a subfolder, named after the app's package, of the chosen folder.
		// APP_DATA and any other value write to the app's audio timings data folder.
		switch (mInfo.getTimingsOutputFolderType())
		{
			case OTHER:
				outputDir = FileUtils.fileSep(mInfo.getTimingsOutputFolder(), mInfo.getLibrary().getPackageName());
				break;
			case APP_DATA:
			default:
				outputDir = CommonReaderFileManager.getDataAudioTimingsDir(mInfo.getLibrary());
				break;
		}
		
		// The output folder is created first, so writing the file does not depend on it already
		// existing.
		FileUtils.makeDirectories(outputDir);

		String timingFilename = FileUtils.fileSep(outputDir, filePrefix + tabPrefix + "-timing.txt");
		FileUtils.writeToFile(lines, timingFilename);

		// Set the timing filename to be relative to the root Data folder if it's in the Library folder.
		if (mInfo.getTimingsOutputFolderType() == TimingFolderType.APP_DATA)
		{
			timingFilename = FileUtils.filenameWithoutPath(timingFilename);
		}
		chapter.getAudioInfo().setTimingFilename(timingFilename);
	}

	/**
	 * These header lines are placed before the timing lines: book id, chapter number, timing level
	 * and the phrase separators.
	 */
	private List<String> getInfoLines(Book book, Chapter chapter)
	{
		List<String> infoLines = new ArrayList<String>();
		infoLines.add("\\id " + book.getBookId());
		infoLines.add("\\c " + chapter.getChapterNumberAsString());
		infoLines.add("\\level " + mInfo.getTimingLevel().getText());

		String phraseEndChars = mInfo.getPhraseEndingChars();
		infoLines.add("\\separators " + phraseEndChars);
		return infoLines;
	}

	@Override
	public void initialise()
	{
		startSync();
	}

	@Override
	public String getPageTitle()
	{
		return getString("Audio_Sync_Wizard_Progress_Page_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Audio_Sync_Wizard_Progress_Page_Subtitle");
	}

	@Override
	protected boolean onCancelButtonClick()
	{
		// The manager is still null if the user cancels before startSync ever ran.
		if (mAeroManager != null)
		{
			mAeroManager.cancel();
		}
		stopElapsedTimer(true);
		return true;
	}

	@Override
	public boolean canNext()
	{
		return isFinished();
	}

	private boolean isFinished()
	{
		return mFinished;
	}

	@Override
	public boolean isPageShown()
	{
		// The page takes part in the wizard only when the chosen sync tool reports isAero.
		return mInfo.getSyncTool().isAero();
	}

	private void startElapsedTimer()
	{
		mStartNanoTime = System.nanoTime();
		mProgressTime.setText("Time Elapsed: 0:00");

		// Stops a timer left over from an earlier run, so two timers never update the same label.
		if (mElapsedTimer != null && mElapsedTimer.isRunning())
		{
			mElapsedTimer.stop();
		}

		mElapsedTimer = new javax.swing.Timer(1000, (ActionEvent e) -> {
			updateTimeElapsed();
		});

		// A zero initial delay updates the label immediately, then once every 1000 ms.
		mElapsedTimer.setInitialDelay(0);
		mElapsedTimer.start();
	}
	
	private void updateTimeElapsed()
	{
		// nanoTime is monotonic, so the elapsed time is unaffected by wall-clock changes.
		long elapsedMs = (System.nanoTime() - mStartNanoTime) / 1_000_000;
		mProgressTime.setText("Time Elapsed: " + formatElapsed(elapsedMs));
	}

	private void stopElapsedTimer(boolean setFinal)
	{
		if (mElapsedTimer != null)
		{
			// One last refresh makes the label show the final elapsed time rather than the last
			// tick.
			if (setFinal)
			{
				updateTimeElapsed();
			}
			mElapsedTimer.stop();
		}
	}

	/**
	 * 125000 ms gives 125 s, which formats as "2:05". Minutes are not capped, so 3725 s gives
	 * "62:05".
	 */
	private static String formatElapsed(long millis)
	{
		long totalSeconds = millis / 1000;
		long minutes = totalSeconds / 60;
		long seconds = totalSeconds % 60;
		return String.format("%d:%02d", minutes, seconds);
	}
}
