/*
 * Wizard page that runs the installer on a SwingWorker and shows its progress. initialise resets
 * the bar and starts a new FileDownloader, whose listener turns installer callbacks into published
 * values. On the Swing event thread, process shows the latest one as bar progress or, for the
 * UNZIPPING marker, as an indeterminate bar. done either moves to the next page once the shared
 * info reports a download, or shows the installer's error unless the user cancelled. canNext and
 * isPageShown both depend on that downloaded flag.
 */
package org.renvaren.app.builder.common.reader.dialog.aeneas;

import com.jgoodies.forms.layout.FormLayout;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AeneasDownloadProgressPage extends BaseWizardPage
{
	// Fields
	private static final int UNZIPPING = -1;

	private final AeneasInstallInfo mInfo;
	private final JLabel mProgressLabel;
	private final JLabel mProgressFileSize;
	private final JProgressBar mProgressBar;
	/**
	 * A new worker is created each time the page is initialised; Cancel uses the current one.
	 */
	private FileDownloader mDownloader;

	// Constructors

	/**
	 * Creates a new download progress page.
	 * @param settings The settings for the page
	 * @param info The install state information
	 */
	public AeneasDownloadProgressPage(Settings settings, AeneasInstallInfo info)
	{
		super(settings);
		mInfo = info;

		FormLayout layout = new FormLayout("12dlu, 10dlu:grow, 12dlu",
			"18dlu, 15dlu, 6dlu, 15dlu, 6dlu, 20dlu");
		setLayout(layout);

		mProgressLabel = buildLabel("");
		add(mProgressLabel, "2, 2, 1, 1");

		mProgressFileSize = buildLabel("");
		add(mProgressFileSize, "2, 4, 1, 1");

		// A range of 0 to 1000 matches the progressOutOf1000 values the installer reports.
		mProgressBar = new JProgressBar(0, 1000);
		mProgressBar.setStringPainted(true);
		mProgressBar.setForeground(settings.getProgramColor());
		// Sets a look-and-feel default, which applies to progress bars created after this call as
		// well.
		UIManager.put("ProgressBar.foreground", settings.getProgramColor());
		add(mProgressBar, "2, 6, 1, 1");
	}

	// Methods
	public void initialise()
	{
		// Resets the bar in case it was left indeterminate by an earlier extraction.
		mProgressBar.setIndeterminate(false);
		mProgressBar.setValue(0);

		mDownloader = new FileDownloader();
		mDownloader.execute();
	}

	public String getPageTitle()
	{
		return getString("Aeneas_Install_Wizard_Download_Progress_Page_Title");
	}

	public String getPageSubtitle()
	{
		return getString("Aeneas_Install_Wizard_Download_Progress_Page_Subtitle");
	}

	protected boolean onCancelButtonClick()
	{
		if (mDownloader != null)
		{
			// The installer's flag stops the read loop, and cancel(true) marks the worker
			// cancelled so done shows no error.
			mDownloader.cancelInstall();
			mDownloader.cancel(true);
		}
		return true;
	}

	protected boolean onNextButtonClick()
	{
		return false;
	}

	// Internal Methods, Classes and Interfaces

	/**
	 * Cannot proceed to the next page until extraction has completed.
	 * @return true if downloaded, false otherwise
	 */
	public boolean canNext()
	{
		// The flag is set by the installer only after extraction succeeds.
		return mInfo.isDownloaded();
	}

	/**
	 * Returns whether this page should be displayed in the sequence.
	 * @return true if not already downloaded, false otherwise
	 */
	public boolean isPageShown()
	{
		return !mInfo.isDownloaded();
	}

	private class FileDownloader extends SwingWorker<Void, Integer>
	{
		private AeneasDownloadInstaller mInstaller;
		/**
		 * Written from the background thread in onDownloadProgress and read in process to show the
		 * size.
		 */
		private long mTotalBytes;
		/**
		 * Set on the background thread and read in done, which runs after doInBackground has
		 * returned.
		 */
		private String mInstallerError;

		private FileDownloader()
		{
			mProgressLabel.setText(getString("Aeneas_Install_Wizard_Downloading"));

			mInstaller = new AeneasDownloadInstaller(mInfo, new AeneasDownloadInstaller.ProgressListener()
			{
				@Override
				public void onDownloadProgress(int progressOutOf1000, long totalBytes)
				{
					mTotalBytes = totalBytes;
					// Values published in quick succession may reach process together as one
					// batch.
					publish(progressOutOf1000);
				}

				@Override
				public void onExtracting()
				{
					publish(UNZIPPING);
				}

				@Override
				public void onSuccess()
				{
				}

				@Override
				public void onError(String errorMessage)
				{
					mInstallerError = errorMessage;
				}
			});
		}

		private void cancelInstall()
		{
			mInstaller.cancel();
		}

		@Override
		protected Void doInBackground()
		{
			mInstaller.run();
			return null;
		}

		@Override
		protected void process(List<Integer> chunks)
		{
			// Only the newest value of a batch is shown; for chunks [120, 130, -1] the page
			// switches to extracting.
			int value = chunks.get(chunks.size() - 1);
			if (value == UNZIPPING)
			{
				mProgressBar.setIndeterminate(true);
				// An empty string hides the percentage text while the bar is indeterminate.
				mProgressBar.setString("");
				mProgressLabel.setText(getString("Aeneas_Install_Wizard_Unzipping"));
			}
			else
			{
				mProgressBar.setIndeterminate(false);
				mProgressBar.setValue(value);
				mProgressLabel.setText(getString("Aeneas_Install_Wizard_Downloading"));

				// A size of 0 means it is unknown, so no size is shown.
				if (mTotalBytes > 0)
					mProgressFileSize.setText(getString("File_Size") + ": " +
						StringUtils.getFileSizeAsStringInKb(mTotalBytes));
			}
		}

		@Override
		protected void done()
		{
			// done runs on the event thread after the worker finishes or is cancelled.
			if (mInfo.isDownloaded())
				moveToNextPage();
			else if (!isCancelled())
			{
				showWarningMessage(mInstallerError != null ? mInstallerError :
					getString("Aeneas_Install_Wizard_Error"));
			}
		}
	}
}
