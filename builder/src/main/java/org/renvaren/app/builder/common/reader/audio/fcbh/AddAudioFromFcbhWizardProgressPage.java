/*
 * Shows a wizard page that downloads the audio Bible chosen earlier in the wizard on a background
 * SwingWorker, reporting progress, elapsed time and an estimated remaining time. initialise
 * compares the selection key in the shared info object with the last one started and decides
 * whether to start again. The worker calls the download manager and publishes progress updates,
 * which process applies on the event thread. done records the downloaded count, may copy the
 * chosen language into the book collection, and sets the flag that enables Next only when at least
 * one file arrived. Back is blocked while the worker runs, and Cancel cancels it.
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

	private AudioDownloader mDownloader;
	/**
	 * Key of the last started download. The first initialise still starts a download even if the
	 * new key is empty, because nothing has completed or is running yet.
	 */
	private String mDownloadKey = "";
	/**
	 * Set only by done when at least one file was downloaded; canNext and onNextButtonClick return
	 * it.
	 */
	private boolean mDownloadComplete;
	/**
	 * Makes the remaining-time label read "Not available" instead of an estimate.
	 */
	private boolean mDownloadFailed;
	/**
	 * The two counts come from the latest progress update and feed the remaining-time estimate.
	 */
	private int mCompletedFiles;
	private int mTotalFiles;
	private long mStartTimeMs;

	public AddAudioFromFcbhWizardProgressPage(Settings settings, AddAudioFromFcbhInfo info)
	{
		// With no books info, isPageShown always returns true.
		this(settings, info, null);
	}

	public AddAudioFromFcbhWizardProgressPage(Settings settings, AddAudioFromFcbhInfo info, AddBooksInfo booksInfo)
	{
		super(settings);
		mInfo = info;
		mBooksInfo = booksInfo;

		// A growing content column sits between two fixed margins, and the widgets take the even
		// rows 2 to 10 with spacer rows between them.
		FormLayout layout = new FormLayout(
				"12dlu, 10dlu:grow, 12dlu",
				"30dlu, 12dlu, 4dlu, 12dlu, 2dlu, 20dlu, 16dlu, 12dlu, 2dlu, 12dlu");
		setLayout(layout);

		mAudioBibleLabel = buildBoldLabel("");
		add(mAudioBibleLabel, "2, 2, 1, 1");

		mProgressLabel = buildLabel("");
		add(mProgressLabel, "2, 4, 1, 1");

		// The range 0 to 1 is kept until the first progress update supplies the file total.
		mProgressBar = new JProgressBar(0, 1);
		mProgressBar.setStringPainted(true);
		mProgressBar.setForeground(settings.getProgramColor());
		// Also stores the colour in the Swing look-and-feel defaults, which affects progress bars
		// whose UI is installed after this call.
		UIManager.put("ProgressBar.foreground", settings.getProgramColor());
		add(mProgressBar, "2, 6, 1, 1");

		mElapsedLabel = buildLabel("Time Elapsed: 00:00");
		add(mElapsedLabel, "2, 8, 1, 1");

		mRemainingLabel = buildLabel("Remaining Time: Calculating...");
		add(mRemainingLabel, "2, 10, 1, 1");
	}

	@Override
	public void initialise()
	{
		String downloadKey = mInfo.getDownloadKey();
		// Start a new download if the selection has changed or the previous one did not complete
		if (!downloadKey.equals(mDownloadKey) || (!mDownloadComplete && !isDownloading()))
		{
			// Reset every counter and flag, and the downloaded counts on the info, so the estimate
			// and the completion message reflect only this download.
			mDownloadKey = downloadKey;
			mDownloadComplete = false;
			mDownloadFailed = false;
			mCompletedFiles = 0;
			mTotalFiles = 0;
			mStartTimeMs = System.currentTimeMillis();
			mInfo.setDownloadedCount(0);
			mInfo.setDownloadedAudioCount(0);
			mInfo.setDownloadedTimingCount(0);
			startDownload();
		}
		// Called on both paths so the wizard re-reads canBack and canNext. Revisiting after a
		// completed download with the same key keeps the results without downloading again.
		notifyPageContentsChanged();
	}

	private void startDownload()
	{
		mAudioBibleLabel.setText(getAudioBibleLabel());
		// The bar is indeterminate while the audio list is retrieved, because the file total is
		// not known yet.
		mProgressBar.setIndeterminate(true);
		mProgressBar.setMaximum(1);
		mProgressBar.setValue(0);
		mProgressLabel.setText(getString("Add_Audio_From_FCBH_Wizard_Retrieving_Audio_List"));
		updateTimeLabels();
		// A new worker is created for each start because a SwingWorker runs only once.
		mDownloader = new AudioDownloader();
		mDownloader.execute();
	}

	/**
	 * For example, name "English" and fileset id "X1" give "English (X1)". If only one of them is
	 * non-blank it is used alone, and if both are blank the label is empty.
	 */
	private String getAudioBibleLabel()
	{
		FcbhAudioLanguage language = mInfo.getLanguage();
		FcbhAudioBible audioBible = mInfo.getAudioBible();
		String languageName = (language != null) ? language.getName() : "";
		String filesetId = (audioBible != null) ? audioBible.getFilesetId() : "";
		String label = "";

		if (StringUtils.isNotBlank(languageName) && StringUtils.isNotBlank(filesetId))
		{
			label = languageName + " (" + filesetId + ")";
		}
		else if (StringUtils.isNotBlank(languageName))
		{
			label = languageName;
		}
		else if (StringUtils.isNotBlank(filesetId))
		{
			label = filesetId;
		}

		return label;
	}

	@Override
	public boolean isPageShown()
	{
		// Inside the books wizard the page appears only for an audio-only collection downloaded
		// from FCBH.
		if (mBooksInfo != null)
			return mBooksInfo.getType() == AddBooksType.AUDIO_ONLY && mBooksInfo.isDownloadFromFcbh();
		return true;
	}

	private boolean isDownloading()
	{
		// isDone is also true after the worker fails or is cancelled.
		return (mDownloader != null) && !mDownloader.isDone();
	}

	@Override
	public String getPageTitle()
	{
		return getString("Add_Audio_From_FCBH_Wizard_Progress_Page_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Add_Audio_From_FCBH_Wizard_Progress_Page_Subtitle");
	}

	@Override
	public boolean canBack()
	{
		// Once the worker has finished, going back and changing the selection makes initialise
		// start a fresh download.
		return !isDownloading();
	}

	@Override
	public boolean canNext()
	{
		return mDownloadComplete;
	}

	@Override
	protected boolean onNextButtonClick()
	{
		return mDownloadComplete;
	}

	@Override
	protected boolean onCancelButtonClick()
	{
		// cancel(true) may interrupt the worker thread, and the manager can also poll isCancelled
		// through the progress callback. The method returns true whether or not a worker exists.
		if (mDownloader != null)
			mDownloader.cancel(true);
		return true;
	}

	/**
	 * Runs on the event thread, called from process.
	 */
	private void updateProgress(ProgressUpdate update)
	{
		mCompletedFiles = update.completedCount;
		mTotalFiles = update.totalCount;
		mProgressBar.setIndeterminate(false);
		// A total of 0 still gives a valid maximum of 1.
		mProgressBar.setMaximum(Math.max(update.totalCount, 1));
		mProgressBar.setValue(update.completedCount);
		mProgressLabel.setText(update.message);
		updateTimeLabels();
	}

	/**
	 * Estimate example: after 60,000 ms with 4 of 10 files completed, the average is 15,000 ms per
	 * file, and 6 remaining files give 90,000 ms, shown as "01:30".
	 */
	private void updateTimeLabels()
	{
		// Clamped so a clock change can't produce a negative elapsed time.
		long elapsedMs = Math.max(System.currentTimeMillis() - mStartTimeMs, 0);
		mElapsedLabel.setText("Time Elapsed: " + formatDuration(elapsedMs));

		if (mDownloadFailed)
		{
			mRemainingLabel.setText("Remaining Time: Not available");
		}
		else if (mCompletedFiles <= 0)
		{
			mRemainingLabel.setText("Remaining Time: Calculating...");
		}
		else
		{
			// Estimate from the average time taken per completed file
			int remainingFiles = Math.max(mTotalFiles - mCompletedFiles, 0);
			long averageMsPerFile = elapsedMs / mCompletedFiles;
			long remainingMs = averageMsPerFile * remainingFiles;
			mRemainingLabel.setText("Remaining Time: " + formatDuration(remainingMs));
		}
	}

	/**
	 * For example, 3,725,000 ms gives 3725 s, which is 1 h 2 min 5 s and is shown as "01:02:05".
	 * 125,000 ms is shown as "02:05", without an hours field.
	 */
	private String formatDuration(long durationMs)
	{
		long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(Math.max(durationMs, 0));
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;
		String result;

		if (hours > 0)
			result = String.format("%02d:%02d:%02d", hours, minutes, seconds);
		else
			result = String.format("%02d:%02d", minutes, seconds);

		return result;
	}

	/**
	 * Carries one progress report from the worker thread to the event thread through publish.
	 */
	private static class ProgressUpdate
	{
		String message;
		int completedCount;
		int totalCount;
	}

	/**
	 * The Integer result is the downloaded count that done reads with get.
	 */
	private class AudioDownloader extends SwingWorker<Integer, ProgressUpdate>
	{
		@Override
		protected Integer doInBackground() throws Exception
		{
			// Runs off the event thread, so progress reaches the UI only through publish.
			FcbhAudioManager manager = new FcbhAudioManager(mInfo.getLibrary(), getSettings(), mInfo.getApiKey());
			return manager.downloadAudio(mInfo, new FcbhAudioDownloadProgress() {
				@Override
				public void onProgress(String message, int completedCount, int totalCount)
				{
					ProgressUpdate update = new ProgressUpdate();
					update.message = message;
					update.completedCount = completedCount;
					update.totalCount = totalCount;
					publish(update);
				}

				@Override
				public boolean isCancelled()
				{
					// Lets the manager stop when Cancel has cancelled this worker.
					return AudioDownloader.this.isCancelled();
				}
			});
		}

		/**
		 * Runs on the event thread, and SwingWorker may merge several publish calls into one list.
		 */
		@Override
		protected void process(List<ProgressUpdate> updates)
		{
			// Only the most recent update needs to be shown
			if (!updates.isEmpty())
				updateProgress(updates.get(updates.size() - 1));
		}

		@Override
		protected void done()
		{
			try
			{
				// A cancelled download leaves the page as it is, though the finally block still
				// notifies the wizard.
				if (isCancelled())
					return;

				// get rethrows any failure from doInBackground, which is handled in the catch
				// block below.
				int downloadedCount = get();
				mInfo.setDownloadedCount(downloadedCount);
				// A count of zero is treated as a failure, not a success.
				if (downloadedCount > 0)
				{
					mDownloadComplete = true;
					setBookCollectionLanguageFromFcbh();
					FcbhAudioManager manager = new FcbhAudioManager(mInfo.getLibrary(), getSettings(), mInfo.getApiKey());
					manager.saveFcbhLanguageInBookCollection(mInfo);
					mProgressBar.setIndeterminate(false);
					// Fill the bar, whatever the last progress update reported.
					mProgressBar.setValue(mProgressBar.getMaximum());
					mProgressLabel.setText(getDownloadCompletedMessage());
					updateTimeLabels();
				}
				else
				{
					mDownloadFailed = true;
					mProgressBar.setIndeterminate(false);
					mProgressBar.setValue(0);
					mProgressLabel.setText(getString("Add_Audio_From_FCBH_Wizard_No_Audio_Files"));
					updateTimeLabels();
					JOptionPane.showMessageDialog(AddAudioFromFcbhWizardProgressPage.this, getString("Add_Audio_From_FCBH_Wizard_No_Audio_Files"),
							getString("Add_Audio_From_FCBH_Wizard_Title"), JOptionPane.WARNING_MESSAGE);
				}
			}
			catch (Exception e)
			{
				// Exceptions after a cancel stay silent. Otherwise the page is marked as failed
				// and the exception message is shown.
				if (!isCancelled())
				{
					mDownloadFailed = true;
					mProgressBar.setIndeterminate(false);
					mProgressLabel.setText(getString("Add_Audio_From_FCBH_Wizard_Download_Failed"));
					updateTimeLabels();
					JOptionPane.showMessageDialog(AddAudioFromFcbhWizardProgressPage.this, e.getMessage(),
							getString("Add_Audio_From_FCBH_Wizard_Title"), JOptionPane.WARNING_MESSAGE);
				}
			}
			finally
			{
				// Runs on every path, including cancellation, so the wizard refreshes Back and
				// Next.
				notifyPageContentsChanged();
			}
		}
	}
	
	/**
	 * Changes the writing system only when the language has a non-blank ISO code. It then also
	 * sets the default name if one exists and marks the library as modified.
	 */
	private void setBookCollectionLanguageFromFcbh()
	{
		FcbhAudioLanguage language = mInfo.getLanguage();

		if (language != null && mInfo.getBookCollection() != null)
		{
			String isoCode = language.getIsoCode();

			if (StringUtils.isNotBlank(isoCode))
			{
				mInfo.getBookCollection().getWritingSystem().setCode(isoCode);
				String languageName = language.getName();
				if (StringUtils.isNotBlank(languageName))
					mInfo.getBookCollection().getWritingSystem().getNames().addOrModifyDefault(languageName);
				mInfo.getLibrary().setModified(true);
			}
		}
	}
	
	/**
	 * Picks the message by which file kinds were requested and fills in the per-kind counts held
	 * on the info.
	 */
	private String getDownloadCompletedMessage()
	{
		String message;

		if (mInfo.isDownloadAudioFiles() && mInfo.isDownloadTimingFiles())
			message = StringUtils.format(getString("Add_Audio_From_FCBH_Wizard_Download_Completed_Audio_And_Timing"),
					mInfo.getDownloadedAudioCount(),
					mInfo.getDownloadedTimingCount());
		else if (mInfo.isDownloadAudioFiles())
			message = StringUtils.format(getString("Add_Audio_From_FCBH_Wizard_Download_Completed_Audio"),
					mInfo.getDownloadedAudioCount());
		else if (mInfo.isDownloadTimingFiles())
			message = StringUtils.format(getString("Add_Audio_From_FCBH_Wizard_Download_Completed_Timing"),
					mInfo.getDownloadedTimingCount());
		else
			message = getString("Add_Audio_From_FCBH_Wizard_Download_Completed");

		return message;
	}
}
