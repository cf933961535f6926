package org.renvaren.app.builder.common.reader.audio;

import com.jgoodies.forms.layout.FormLayout;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This class is the progress page for the Add Audio From FCBH wizard.
 */
class AddAudioFromFcbhWizardProgressPage extends BaseWizardPage {
	
	private final AddAudioFromFcbhInfo mInfo;
	private final JLabel mAudioBibleLabel;
	private final JLabel mProgressLabel;
	private final JProgressBar mProgressBar;
	private final JLabel mElapsedLabel;
	private final JLabel mRemainingLabel;
	
	private AudioDownloader mDownloader;
	private String mDownloadKey = "";
	private boolean mDownloadComplete;
	private boolean mDownloadFailed;
	private int mCompletedFiles;
	private int mTotalFiles;
	private long mStartTimeMs;
	
/**
 * Creates a new Add Audio From FCBH progress page.
 * 
 * @param settings The settings.
 * @param info The Add Audio From FCBH information.
 */
public AddAudioFromFcbhWizardProgressPage(Settings settings, AddAudioFromFcbhInfo info) {
	super(settings);
	
	mInfo = info;
	
	FormLayout layout = new FormLayout("12dlu, 10dlu:grow, 12dlu", "30dlu, 12dlu, 4dlu, 12dlu, 2dlu, 20dlu, 16dlu, 12dlu, 2dlu, 12dlu");
	setLayout(layout);
	
	mAudioBibleLabel = buildBoldLabel("");
	this.add(mAudioBibleLabel, "2, 2, 1, 1");
	
	mProgressLabel = buildLabel("");
	this.add(mProgressLabel, "2, 4, 1, 1");
	
	mProgressBar = new JProgressBar(0, 1);
	mProgressBar.setStringPainted(true);
	mProgressBar.setForeground(settings.getProgramColor());
	UIManager.put("ProgressBar.foreground", settings.getProgramColor());
	this.add(mProgressBar, "2, 6, 1, 1");
	
	mElapsedLabel = buildLabel("Time Elapsed: 00:00");
	this.add(mElapsedLabel, "2, 8, 1, 1");
	
	mRemainingLabel = buildLabel("Remaining Time: Calculating...");
	this.add(mRemainingLabel, "2, 10, 1, 1");
}

/*----------------------------------------------------------------------------------------------
 * Overriding methods
 *--------------------------------------------------------------------------------------------*/

/**
 * Initializes the progress page.
 */
@Override
public void initialise() {
	String downloadKey = mInfo.getDownloadKey();
	
	// A new download starts when the selection key has changed, or when the earlier one neither
	// finished nor is still running (failed, cancelled or never started). Returning to the page
	// while a download runs or after it succeeded keeps that result.
	if (!downloadKey.equals(mDownloadKey) || (!mDownloadComplete && !isDownloading())) {
		mDownloadKey = downloadKey;
		mDownloadComplete = false;
		mDownloadFailed = false;
		mCompletedFiles = 0;
		mTotalFiles = 0;
		// The start time is reset here so the elapsed and remaining estimates cover only this
		// download.
		mStartTimeMs = System.currentTimeMillis();
		mInfo.setDownloadedCount(0);
		mInfo.setDownloadedAudioCount(0);
		mInfo.setDownloadedTimingCount(0);
		
		startDownload();
	}
	notifyPageContentsChanged();
}

/*----------------------------------------------------------------------------------------------
 * Other Methods
 *--------------------------------------------------------------------------------------------*/
/**
 * Starts downloading the requested audio files.
 */
private void startDownload() {
	mAudioBibleLabel.setText(getAudioBibleLabel());
	// Indeterminate until the first progress update arrives, because the total file count is not
	// known while the audio list is retrieved.
	mProgressBar.setIndeterminate(true);
	mProgressBar.setMaximum(1);
	mProgressBar.setValue(0);
	mProgressLabel.setText(getString("Add_Audio_From_FCBH_Wizard_Retrieving_Audio_List"));
	updateTimeLabels();
	
	mDownloader = new AudioDownloader();
	mDownloader.execute();
}

/**
 * Gets the selected Audio Bible label shown on the progress page.
 * 
 * @return The selected Audio Bible label shown on the progress page.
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

/**
 * Tells whether the audio is being downloaded.
 */
private boolean isDownloading() {
	// A null downloader means none has been started, which counts as not downloading.
	return (mDownloader != null && !mDownloader.isDone());
}

/**
 * Gets the page title.
 * 
 * @return The page title.
 */
@Override
public String getPageTitle() {
	return getString("Add_Audio_From_FCBH_Wizard_Progress_Page_Title");
}

/**
 * Gets the page subtitle.
 * 
 * @return The page subtitle.
 */
@Override
public String getPageSubtitle() {
	return getString("Add_Audio_From_FCBH_Wizard_Progress_Page_Subtitle");
}

/**
 * Page can go back.
 * 
 * @return True if can go back, else false.
 */
@Override
public boolean canBack() {
	// Going back is blocked while the worker runs, so the selection cannot change under a running
	// download.
	return !isDownloading();
}

/**
 * Page can go next.
 * 
 * @return True if can go next, else false.
 */
@Override
public boolean canNext() {
	return mDownloadComplete;
}

/**
 * Processes a click on the Next button.
 * 
 * @return True if the click did not result in an error, else false.
 */
@Override
protected boolean onNextButtonClick() {
	return mDownloadComplete;
}

/**
 * When a click occurs on the cancel button, this message is sent.
 * 
 * @return True if the click did not result in an error, else false.
 */
@Override
protected boolean onCancelButtonClick() {
	// cancel(true) may interrupt the worker; done() then returns early, so no failure state or
	// dialog is shown.
	if (mDownloader != null) {
		mDownloader.cancel(true);
	}
	return true;
}

/**
 * Updates the displayed progress information.
 * 
 * @param update The progress update.
 */
private void updateProgress(ProgressUpdate update) {
	mCompletedFiles = update.completedCount;
	mTotalFiles = update.totalCount;
	mProgressBar.setIndeterminate(false);
	// The maximum is kept at least 1 so a total of zero does not give the bar an empty range.
	mProgressBar.setMaximum(Math.max(update.totalCount, 1));
	mProgressBar.setValue(update.completedCount);
	mProgressLabel.setText(update.message);
	updateTimeLabels();
}

/**
 * Updates the elapsed and remaining time labels.
 */
private void updateTimeLabels() {
	// Clamped at zero in case the system clock moves backwards.
	long elapsedMs = Math.max(System.currentTimeMillis() - mStartTimeMs, 0);
	mElapsedLabel.setText("Time Elapsed: " + formatDuration(elapsedMs));
	
	if (mDownloadFailed) {
		mRemainingLabel.setText("Remaining Time: Not available");
	} else if (mCompletedFiles <= 0) {
		mRemainingLabel.setText("Remaining Time: Calculating...");
	} else {
		// Remaining time is the average time per finished file times the files left. For example,
		// 60000 ms for 3 of 10 files gives 20000 ms each, so 140000 ms, shown as 02:20.
		int remainingFiles = Math.max(mTotalFiles - mCompletedFiles, 0);
		long averageMsPerFile = elapsedMs / mCompletedFiles;
		long remainingMs = averageMsPerFile * remainingFiles;
		mRemainingLabel.setText("Remaining Time: " + formatDuration(remainingMs));
	}
}

/**
 * Formats a duration.
 * 
 * @param durationMs The duration in milliseconds.
 * 
 * @return The formatted duration.
 */
private String formatDuration(long durationMs) {
	long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(Math.max(durationMs, 0));
	long hours = totalSeconds / 3600;
	long minutes = (totalSeconds % 3600) / 60;
	long seconds = totalSeconds % 60;
	
	// Hours are shown only when needed: 3725 s gives 01:02:05, while 125 s gives 02:05.
	if (hours > 0) {
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	} else {
		return String.format("%02d:%02d", minutes, seconds);
	}
}

/*----------------------------------------------------------------------------------------------
 * Subclasses
 *--------------------------------------------------------------------------------------------*/
/**
 * This class downloads the audio files on a background thread.
 */
private class AudioDownloader extends SwingWorker<Integer, ProgressUpdate> {
	
	/**
	 * Downloads the audio files.
	 * 
	 * @returns The number of downloaded files.
	 * 
	 * @throws Exception
	 */
	@Override
	protected Integer doInBackground() throws Exception {
		FcbhAudioManager manager = new FcbhAudioManager(mInfo.getLibrary(),
				getSettings(), mInfo.getApiKey());
		
		// This adapter runs on the worker thread. publish() hands each update to process() on the
		// event dispatch thread, and cancellation of the worker is passed on to the manager.
		FcbhAudioDownloadProgress progress = new FcbhAudioDownloadProgress() {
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
				return AudioDownloader.this.isCancelled();
			}
		};
		
		return manager.downloadAudio(mInfo, progress);
	}
	
	/**
	 * Processes the most recent download progress update.
	 * 
	 * @param updates The download progress updates.
	 */
	@Override
	protected void process(List<ProgressUpdate> updates) {
		// Swing may merge several published updates into one call. Only the latest matters,
		// because each update carries the running totals.
		if (!updates.isEmpty()) {
			updateProgress(updates.get(updates.size() - 1));
		}
	}
	
	/**
	 * Processes the download completion.
	 */
	@Override
	protected void done() {
		try {
			// After a cancel, get() would throw CancellationException, so return before calling
			// it. The finally block still refreshes the wizard buttons.
			if (isCancelled()) {
				return;
			}
			int downloadedCount = get();
			mInfo.setDownloadedCount(downloadedCount);
			
			// A count of zero is treated as a failure, so Next stays disabled and the page can
			// restart the download when shown again.
			if (downloadedCount > 0) {
				mDownloadComplete = true;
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
						getString("Add_Audio_From_FCBH_Wizard_Title"),
						JOptionPane.WARNING_MESSAGE);
			}
		} catch (Exception e) {
			// Covers ExecutionException from the worker and interruption. The dialog shows the
			// exception's message as it is.
			if (!isCancelled()) {
				mDownloadFailed = true;
				mProgressBar.setIndeterminate(false);
				mProgressLabel.setText(getString("Add_Audio_From_FCBH_Wizard_Download_Failed"));
				updateTimeLabels();
				JOptionPane.showMessageDialog(AddAudioFromFcbhWizardProgressPage.this, e.getMessage(),
						getString("Add_Audio_From_FCBH_Wizard_Title"),
						JOptionPane.WARNING_MESSAGE);
			}
		} finally {
			// Always runs, so the wizard can re-check canNext and canBack whatever the outcome.
			notifyPageContentsChanged();
		}
	}
}

/**
 * This class holds progress update information.
 */
private static class ProgressUpdate {
	String message;
	int completedCount;
	int totalCount;
}

/**
 * Gets the message to show when the audio download completes.
 *
 * @return The message to show when the audio download completes.
 */
private String getDownloadCompletedMessage() {
	String message;

	// Each message format expects the counts for the file kinds that were selected, in this order:
	// audio count, then timing count.
	if (mInfo.isDownloadAudioFiles() && mInfo.isDownloadTimingFiles()) {
		message = String.format(getString("Add_Audio_From_FCBH_Wizard_Download_Completed_Audio_And_Timing"), mInfo.getDownloadedAudioCount(), mInfo.getDownloadedTimingCount());
	} else if (mInfo.isDownloadAudioFiles()) {
		message = String.format(getString("Add_Audio_From_FCBH_Wizard_Download_Completed_Audio"), mInfo.getDownloadedAudioCount());
	} else if(mInfo.isDownloadTimingFiles()) {
		message = String.format(getString("Add_Audio_From_FCBH_Wizard_Download_Completed_Timing"), mInfo.getDownloadedTimingCount());
	} else {
		message = getString("Add_Audio_From_FCBH_Wizard_Download_Completed");
	}

	return message;
}
}
