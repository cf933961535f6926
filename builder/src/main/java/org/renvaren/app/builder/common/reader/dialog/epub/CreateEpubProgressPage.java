package org.renvaren.app.builder.common.reader.dialog.epub;

import com.jgoodies.forms.layout.FormLayout;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.writer.EpubFileWriter;
import org.renvaren.app.builder.common.settings.Settings;

/**
 * Wizard page class for displaying a progress gauge as eBook documents are
 * being created.
 */
class CreateEpubProgressPage extends BaseWizardPage {
	private final CreateEpubInfo mInfo;
	private final JLabel mProgressLabel;
	private final JProgressBar mProgressBar;

	/**
	 * Created once per page instance; mStarted prevents a second export if the page is initialised
	 * again.
	 */
	private EpubCreator mWorker;
	private boolean mStarted;
	private boolean mComplete;

	/**
	 * Creates the page.
	 * @param settings The settings
	 * @param info Information being obtained
	 */
	CreateEpubProgressPage(Settings settings, CreateEpubInfo info) {
		super(settings);
		mInfo = info;

		FormLayout layout = new FormLayout(
				"12dlu, " +
				"10dlu:grow, " +
				"12dlu",
				"36dlu, " +
				"12dlu, " +
				"6dlu, " +
				"20dlu, " +
				"12dlu");
		setLayout(layout);

		mProgressLabel = buildLabel("");
		add(mProgressLabel, "2, 2, 1, 1");

		// Maximum 1 with indeterminate mode until the writer reports real totals.
		mProgressBar = new JProgressBar(0, 1);
		mProgressBar.setStringPainted(true);
		mProgressBar.setForeground(settings.getProgramColor());

		// Also set the progress bar colour in the UI defaults
		UIManager.put("ProgressBar.foreground", settings.getProgramColor());

		add(mProgressBar, "2, 4, 1, 1");
	}

	/**
	 * Initialises the page before it is displayed.
	 */
	@Override
	public void initialise() {
		if (!mStarted) {
			mStarted = true;
			mComplete = false;

			mInfo.setCompleted(false);
			mInfo.setException(null);

			startCreatingEpubs();
		}

		// Enables Back and Cancel buttons based on current settings
		notifyPageContentsChanged();
	}

	/**
	 * Starts creating the eBook documents.
	 */
	private void startCreatingEpubs() {
		mProgressBar.setIndeterminate(true);
		mProgressBar.setMaximum(1);
		mProgressBar.setValue(0);

		mProgressLabel.setText(getString("Epub_Wizard_Progress_Preparing"));

		mWorker = new EpubCreator();
		mWorker.execute();
	}

	/**
	 * Holds information about progress updates.
	 */
	private static class ProgressUpdate {
		String message;
		int completedCount;
		int totalCount;
	}

	/**
	 * Background process for creating the eBook documents.
	 */
	private class EpubCreator extends SwingWorker<Void, ProgressUpdate> {
		@Override
		protected Void doInBackground() {
			EpubFileWriter writer = new EpubFileWriter(mInfo.getLibrary(), getSettings());

			// Recorded before writing starts, so the results page has the folder even when the
			// export fails.
			mInfo.setOutputDir(writer.getOutputDir());

			writer.setProgressListener((message, completedCount, totalCount) -> {
				ProgressUpdate update = new ProgressUpdate();
				update.message = message;
				update.completedCount = completedCount;
				update.totalCount = totalCount;
				publish(update);
			});

			if (mInfo.isSeparateBooks()) {
				writer.writeSeparateEpubDocuments(mInfo.getBookCollection(), mInfo.getBooks());
			} else {
				writer.writeCombinedEpubDocument(mInfo.getBookCollection(), mInfo.getBooks());
			}

			return null;
		}

		@Override
		protected void process(List<ProgressUpdate> updates) {
			// Several updates can be merged into one call; only the latest is shown, since earlier
			// ones are already out of date.
			if (!updates.isEmpty()) {
				updateProgress(updates.get(updates.size() - 1));
			}
		}

		@Override
		protected void done() {
			try {
				get();

				mInfo.setCompleted(true);

				mProgressBar.setIndeterminate(false);
				mProgressBar.setValue(mProgressBar.getMaximum());
				mProgressLabel.setText(getString("Epub_Wizard_Progress_Completed"));
			} catch (Exception e) {
				mInfo.setException(e);

				mProgressBar.setIndeterminate(false);
				mProgressLabel.setText(getString("Epub_Wizard_Progress_Failed"));
			} finally {
				// Runs on both success and failure so the wizard always advances to the results
				// page.
				mComplete = true;
				notifyPageContentsChanged();

				moveToNextPage();
			}
		}
	}

	/**
	 * Updates the progress status.
	 * @param update The progress update
	 */
	private void updateProgress(ProgressUpdate update) {
		// Keeps the maximum at least 1 so a total of 0 does not give an empty range.
		mProgressBar.setMaximum(Math.max(update.totalCount, 1));

		// A single-item task stays indeterminate until it finishes; e.g. 0 of 1 spins, while 1 of
		// 1 or 2 of 5 show a real value.
		if (update.totalCount > 1 || update.completedCount >= update.totalCount) {
			mProgressBar.setIndeterminate(false);
			mProgressBar.setValue(update.completedCount);
		} else {
			mProgressBar.setIndeterminate(true);
			mProgressBar.setValue(0);
		}

		mProgressLabel.setText(update.message);
	}

	@Override
	public String getPageTitle() {
		return getString("Epub_Wizard_Progress_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Epub_Wizard_Progress_Page_Subtitle");
	}

	@Override
	public boolean canBack() {
		// No going back during the export
		return false;
	}

	@Override
	public boolean canCancel() {
		// No cancelling until export is finished
		return false;
	}

	@Override
	public boolean canNext() {
		// Next is only allowed once the export has finished
		return mComplete;
	}
}
