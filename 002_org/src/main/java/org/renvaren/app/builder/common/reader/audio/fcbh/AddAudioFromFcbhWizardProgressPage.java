/*
 * Runs the download step of an add-audio wizard. Each time the page is initialised it may start a
 * SwingWorker that calls FcbhAudioManager.downloadAudio with the shared AddAudioFromFcbhInfo. The
 * manager's progress callbacks are published back to the Swing event thread, where they drive the
 * bar, the status label and the elapsed and remaining time labels. The worker's done() stores the
 * downloaded count, sets the complete or failed flag and, on success, copies the chosen language
 * into the book collection's writing system. Back, Next and Cancel are gated on the worker's
 * state, and notifyPageContentsChanged makes the wizard re-read that state.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import com.jgoodies.forms.layout.FormLayout;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AddAudioFromFcbhWizardProgressPage extends BaseWizardPage {
	private final AddAudioFromFcbhInfo mInfo;
	private final AddBooksInfo mBooksInfo;
	private final JLabel mAudioBibleLabel;
	private final JLabel mProgressLabel;
	private final JProgressBar mProgressBar;
	private final JLabel mElapsedLabel;
	private final JLabel mRemainingLabel;
	/**
	 * Worker for the current run; it is null until the first download and is replaced on each
	 * restart.
	 */
	private AudioDownloader mDownloader;
	/**
	 * Key of the selection last started; initialise compares against it to decide whether a new
	 * download is needed.
	 */
	private String mDownloadKey = "";
	private boolean mDownloadComplete;
	private boolean mDownloadFailed;
	/**
	 * Latest counts reported by the manager, used only to estimate remaining time.
	 */
	private int mCompletedFiles;
	private int mTotalFiles;
	private long mStartTimeMs;

	public AddAudioFromFcbhWizardProgressPage(Settings settings, AddAudioFromFcbhInfo info) {
		// With no AddBooksInfo, isPageShown always returns true.
		this(settings, info, null);
	}

	public AddAudioFromFcbhWizardProgressPage(Settings settings, AddAudioFromFcbhInfo info, AddBooksInfo booksInfo) {
		super(settings);
		mInfo = info;
		mBooksInfo = booksInfo;

		// A 12dlu margin sits either side of a growing content column. Rows 2, 4, 6, 8 and 10 hold
		// the title, status, bar, elapsed and remaining labels, and the rows between them are
		// spacing.
		FormLayout layout = new FormLayout(
				// columns
				"12dlu, 10dlu:grow, 12dlu",
				// rows
				"30dlu, 12dlu, 4dlu, 12dlu, 2dlu, 20dlu, 16dlu, 12dlu, 2dlu, 12dlu");
		setLayout(layout);

		mAudioBibleLabel = buildBoldLabel("");
		add(mAudioBibleLabel, "2, 2, 1, 1");

		mProgressLabel = buildLabel("");
		add(mProgressLabel, "2, 4, 1, 1");

		// The range 0..1 only holds until the first progress update sets the real maximum.
		mProgressBar = new JProgressBar(0, 1);
		mProgressBar.setStringPainted(true);
		mProgressBar.setForeground(settings.getProgramColor());
		// Also changes the look-and-feel default, so progress bars created later take the program
		// colour too.
		UIManager.put("ProgressBar.foreground", settings.getProgramColor());
		add(mProgressBar, "2, 6, 1, 1");

		mElapsedLabel = buildLabel("Time Elapsed: 00:00");
		add(mElapsedLabel, "2, 8, 1, 1");

		mRemainingLabel = buildLabel("Remaining Time: Calculating...");
		add(mRemainingLabel, "2, 10, 1, 1");
	}

	@Override
	public void initialise() {
		String downloadKey = mInfo.getDownloadKey();
		// A download restarts when the selection key has changed, or when no run has completed and
		// none is running (first visit, failure, zero files or cancel). Going Back and then Next
		// after a completed run with the same key keeps its result.
		if (!downloadKey.equals(mDownloadKey) || (!mDownloadComplete && !isDownloading())) {
			mDownloadKey = downloadKey;
			mDownloadComplete = false;
			mDownloadFailed = false;
			mCompletedFiles = 0;
			mTotalFiles = 0;
			mStartTimeMs = System.currentTimeMillis();
			// Counts held in the shared info from an earlier run are cleared before the new run
			// writes them.
			mInfo.setDownloadedCount(0);
			mInfo.setDownloadedAudioCount(0);
			mInfo.setDownloadedTimingCount(0);
			startDownload();
		}
		// Called whether or not a download started, so the wizard refreshes its buttons from
		// canBack and canNext.
		notifyPageContentsChanged();
	}

	private void startDownload() {
		mAudioBibleLabel.setText(getAudioBibleLabel());
		// The bar stays indeterminate until the manager reports a total. execute() returns at once
		// and runs doInBackground on a worker thread.
		mProgressBar.setIndeterminate(true);
		mProgressBar.setMaximum(1);
		mProgressBar.setValue(0);
		mProgressLabel.setText(getString("Add_Audio_From_FCBH_Wizard_Retrieving_Audio_List"));
		updateTimeLabels();
		mDownloader = new AudioDownloader();
		mDownloader.execute();
	}

	/**
	 * A name of Name with fileset F1 gives "Name (F1)". If only one of the two is non-blank, that
	 * one is used alone, and with neither the label is empty.
	 */
	private String getAudioBibleLabel() {
		FcbhAudioLanguage language = mInfo.getLanguage();
		FcbhAudioBible audioBible = mInfo.getAudioBible();
		String languageName = (language != null ? language.getName() : "");
		String filesetId = (audioBible != null ? audioBible.getFilesetId() : "");
		String label = "";
		if (StringUtils.isNotBlank(languageName) && StringUtils.isNotBlank(filesetId)) {
			label = languageName + " (" + filesetId + ")";
		} else if (StringUtils.isNotBlank(languageName)) {
			label = languageName;
		} else if (StringUtils.isNotBlank(filesetId)) {
			label = filesetId;
		}
		return label;
	}

	@Override
	public boolean isPageShown() {
		if (mBooksInfo != null)
			return (mBooksInfo.getType() == AddBooksType.AUDIO_ONLY && mBooksInfo.isDownloadFromFcbh());
		return true;
	}

	private boolean isDownloading() {
		// False before the first run and once the worker has finished or been cancelled.
		return (mDownloader != null && !mDownloader.isDone());
	}

	@Override
	public String getPageTitle() {
		return getString("Add_Audio_From_FCBH_Wizard_Progress_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Add_Audio_From_FCBH_Wizard_Progress_Page_Subtitle");
	}

	@Override
	public boolean canBack() {
		// Back is blocked while a worker runs. Once it stops, a changed selection is detected by
		// initialise through its key.
		return !isDownloading();
	}

	@Override
	public boolean canNext() {
		// True only after done() saw at least one downloaded file.
		return mDownloadComplete;
	}

	@Override
	protected boolean onNextButtonClick() {
		return mDownloadComplete;
	}

	@Override
	protected boolean onCancelButtonClick() {
		if (mDownloader != null)
			mDownloader.cancel(true);
		return true;
	}

	/**
	 * Runs on the event thread through process(). The maximum is kept at 1 or more, so a reported
	 * total of 0 still gives a valid range.
	 */
	private void updateProgress(ProgressUpdate update) {
		mCompletedFiles = update.completedCount;
		mTotalFiles = update.totalCount;
		mProgressBar.setIndeterminate(false);
		mProgressBar.setMaximum(Math.max(update.totalCount, 1));
		mProgressBar.setValue(update.completedCount);
		mProgressLabel.setText(update.message);
		updateTimeLabels();
	}

	private void updateTimeLabels() {
		// The elapsed time is clamped at 0 in case the system clock moves backwards.
		long elapsedMs = Math.max(System.currentTimeMillis() - mStartTimeMs, 0);
		mElapsedLabel.setText("Time Elapsed: " + formatDuration(elapsedMs));

		if (mDownloadFailed) {
			mRemainingLabel.setText("Remaining Time: Not available");
			return;
		}

		// No rate can be computed before the first file completes, and this check also avoids
		// dividing by zero.
		if (mCompletedFiles <= 0) {
			mRemainingLabel.setText("Remaining Time: Calculating...");
			return;
		}

		int remainingFiles = Math.max(mTotalFiles - mCompletedFiles, 0);
		// With 30000 ms elapsed and 10 of 40 files done, the average is 3000 ms and 30 files
		// remain, giving 90000 ms, shown as 01:30. Integer division truncates the average.
		long averageMsPerFile = elapsedMs / mCompletedFiles;
		long remainingMs = averageMsPerFile * remainingFiles;
		mRemainingLabel.setText("Remaining Time: " + formatDuration(remainingMs));
	}

	/**
	 * 3725000 ms is 3725 s, giving "01:02:05". Under an hour the hours are dropped, so 90 s gives
	 * "01:30".
	 */
	private String formatDuration(long durationMs) {
		long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(Math.max(durationMs, 0));
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;

		if (hours > 0) {
			return String.format("%02d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%02d:%02d", minutes, seconds);
	}

	/**
	 * The result is the count of downloaded files, and the intermediate values are progress
	 * snapshots passed from the worker thread to the event thread.
	 */
	private class AudioDownloader extends SwingWorker<Integer, ProgressUpdate> {
		@Override
		protected Integer doInBackground() throws Exception {
			// Built inside doInBackground, so all manager work runs off the event thread.
			FcbhAudioManager manager = new FcbhAudioManager(mInfo.getLibrary(), getSettings(), mInfo.getApiKey());
			return manager.downloadAudio(mInfo, new FcbhAudioDownloadProgress() {
				@Override
				public void onProgress(String message, int completedCount, int totalCount) {
					ProgressUpdate update = new ProgressUpdate();
					update.message = message;
					update.completedCount = completedCount;
					update.totalCount = totalCount;
					publish(update);
				}

				@Override
				public boolean isCancelled() {
					// The qualified call reaches SwingWorker's own cancel state instead of
					// recursing into this method.
					return AudioDownloader.this.isCancelled();
				}
			});
		}

		@Override
		protected void process(List<ProgressUpdate> updates) {
			// publish may batch several updates. Each update carries full counts, so only the
			// newest one needs applying.
			if (!updates.isEmpty()) {
				updateProgress(updates.get(updates.size() - 1));
			}
		}

		@Override
		protected void done() {
			try {
				if (isCancelled())
					return;

				// get() rethrows a failure from doInBackground wrapped in an exception, which the
				// catch below handles.
				int downloadedCount = get();
				mInfo.setDownloadedCount(downloadedCount);
				// A count of zero counts as failure and shows a warning, so Next stays disabled.
				if (downloadedCount > 0) {
					mDownloadComplete = true;
					setBookCollectionLanguageFromFcbh();
					mProgressBar.setIndeterminate(false);
					mProgressBar.setValue(mProgressBar.getMaximum());
					mProgressLabel.setText(getDownloadCompletedMessage());
					updateTimeLabels();
				} else {
					mDownloadFailed = true;
					mProgressBar.setIndeterminate(false);
					mProgressBar.setValue(0);
					mProgressLabel.setText(getString("Add_Audio_From_FCBH_Wizard_No_Audio_Files"));
					updateTimeLabels();
					JOptionPane.showMessageDialog(AddAudioFromFcbhWizardProgressPage.this,
							getString("Add_Audio_From_FCBH_Wizard_No_Audio_Files"),
							getString("Add_Audio_From_FCBH_Wizard_Title"), JOptionPane.WARNING_MESSAGE);
				}
			} catch (Exception e) {
				if (!isCancelled()) {
					mDownloadFailed = true;
					mProgressBar.setIndeterminate(false);
					mProgressLabel.setText(getString("Add_Audio_From_FCBH_Wizard_Download_Failed"));
					updateTimeLabels();
					JOptionPane.showMessageDialog(AddAudioFromFcbhWizardProgressPage.this, e.getMessage(),
							getString("Add_Audio_From_FCBH_Wizard_Title"), JOptionPane.WARNING_MESSAGE);
				}
			} finally {
				// Runs in every outcome, cancel included, so the wizard's buttons always reflect
				// the final state.
				notifyPageContentsChanged();
			}
		}
	}

	/**
	 * The ISO code is written only when it is non-blank, and the name is added only together with
	 * a code. The library is then marked modified so the change is saved.
	 */
	private void setBookCollectionLanguageFromFcbh() {
		FcbhAudioLanguage language = mInfo.getLanguage();
		if (language != null && mInfo.getBookCollection() != null) {
			String isoCode = language.getIsoCode();
			if (StringUtils.isNotBlank(isoCode)) {
				mInfo.getBookCollection().getWritingSystem().setCode(isoCode);
				String languageName = language.getName();
				if (StringUtils.isNotBlank(languageName)) {
					mInfo.getBookCollection().getWritingSystem().getNames().addOrModifyDefault(languageName);
				}
				mInfo.getLibrary().setModified(true);
			}
		}
	}

	private String getDownloadCompletedMessage() {
		String message;
		// The message depends on which kinds of file were requested, and each format string takes
		// the matching downloaded counts.
		if (mInfo.isDownloadAudioFiles() && mInfo.isDownloadTimingFiles()) {
			message = String.format(getString("Add_Audio_From_FCBH_Wizard_Download_Completed_Audio_And_Timing"),
					mInfo.getDownloadedAudioCount(), mInfo.getDownloadedTimingCount());
		} else if (mInfo.isDownloadAudioFiles()) {
			message = String.format(getString("Add_Audio_From_FCBH_Wizard_Download_Completed_Audio"),
					mInfo.getDownloadedAudioCount());
		} else if (mInfo.isDownloadTimingFiles()) {
			message = String.format(getString("Add_Audio_From_FCBH_Wizard_Download_Completed_Timing"),
					mInfo.getDownloadedTimingCount());
		} else {
			message = getString("Add_Audio_From_FCBH_Wizard_Download_Completed");
		}
		return message;
	}

	/**
	 * An immutable-by-use snapshot of one progress callback, handed from publish to process.
	 */
	private static class ProgressUpdate {
		String message;
		int completedCount;
		int totalCount;
	}
}
