/*
 * Wizard page that downloads the remote story images for newly added books. Each pass runs on a
 * SwingWorker, and progress is reported back on the Swing event thread. initialise asks
 * BookManager for the pending URLs; if there are none, the page moves on at once, and otherwise it
 * starts a pass over all of them. In a pass, each book is loaded and its images are localised, and
 * a callback for each image updates the bar and collects the failures. A pass with failures shows
 * their count and a retry button that starts a new pass over only the failed URLs, and a pass
 * where every download succeeds advances the page. The worker field also marks the current pass:
 * callbacks from an older worker are ignored.
 */
package org.renvaren.app.builder.common.reader.dialog.books;

import com.jgoodies.forms.layout.FormLayout;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.Books;

public class AddBooksStoryImageDownloadPage extends BaseWizardPage {
	private final AddBooksInfo mInfo;
	private final JLabel mProgressLabel;
	private final JProgressBar mProgressBar;
	private final JLabel mResultLabel;
	private final JButton mRetryButton;

	/**
	 * Together with mComplete, this decides whether canNext lets the wizard move on.
	 */
	private boolean mInProgress;
	private boolean mComplete;
	private LinkedHashSet<String> mPendingUrls = new LinkedHashSet<>();
	private LinkedHashSet<String> mSkippedUrls = new LinkedHashSet<>();
	/**
	 * The current pass; callbacks check against it to ignore results from older workers.
	 */
	private SwingWorker<Void, Void> mWorker;

	public AddBooksStoryImageDownloadPage(Settings settings, AddBooksInfo info) {
		super(settings);
		mInfo = info;

		FormLayout layout = new FormLayout("12dlu, 10dlu:grow, 12dlu", "24dlu, 12dlu, 2dlu, 20dlu, 6dlu, 12dlu, 8dlu, 18dlu");
		setLayout(layout);

		mProgressLabel = buildLabel("");
		add(mProgressLabel, "2, 2, 1, 1");

		mProgressBar = new JProgressBar(0, 1);
		mProgressBar.setStringPainted(true);
		mProgressBar.setForeground(settings.getProgramColor());
		UIManager.put("ProgressBar.foreground", settings.getProgramColor());
		add(mProgressBar, "2, 4, 1, 1");

		mResultLabel = buildLabel("");
		add(mResultLabel, "2, 6, 1, 1");

		mRetryButton = new JButton(getString("Add_Books_Wizard_Story_Images_Retry_Button"));
		mRetryButton.addActionListener(e -> retrySkippedDownloads());
		add(mRetryButton, "2, 8, 1, 1");
	}

	@Override
	public void initialise() {
		// Stops any earlier pass before the state is reset for the new one.
		cancelWorkerIfRunning();
		mPendingUrls = getBookManager().getPendingRemoteStoryImageUrls(mInfo.getBookCollection(), mInfo.getBooksAdded());
		mSkippedUrls.clear();
		mComplete = false;
		mInProgress = false;

		// The maximum is at least 1, so an empty set never leaves the bar with a zero range.
		int total = Math.max(mPendingUrls.size(), 1);
		mProgressBar.setMaximum(total);
		mProgressBar.setValue(0);

		if (mPendingUrls.isEmpty()) {
			mComplete = true;
			mProgressLabel.setText(getString("Add_Books_Wizard_Story_Images_Progress_None"));
			mResultLabel.setText("");
			mRetryButton.setVisible(false);
			notifyPageContentsChanged();
			moveToNextPage();
			return;
		}

		runDownloadPass(new LinkedHashSet<>(mPendingUrls));
	}

	private void runDownloadPass(LinkedHashSet<String> urlsToDownload) {
		mInProgress = true;
		mComplete = false;
		mRetryButton.setVisible(false);
		mResultLabel.setText("");
		mProgressLabel.setText(getString("Add_Books_Wizard_Story_Images_Progress_Working"));
		notifyPageContentsChanged();

		mWorker = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() {
				BookManager bookManager = getBookManager();
				Books books = mInfo.getBooksAdded();
				Set<String> passSkippedUrls = new LinkedHashSet<>();
				Set<String> passDoneUrls = new LinkedHashSet<>();
				for (Book book : books) {
					if (isCancelled()) {
						break;
					}
					bookManager.loadBookIfNotAlready(mInfo.getBookCollection(), book);
					// Each result is posted to the event thread, so the bar, the label and the
					// pass sets are only changed there.
					bookManager.localiseRemoteStoryImagesForBook(mInfo.getBookCollection(), book, urlsToDownload, (imageUrl, successful) -> SwingUtilities.invokeLater(() -> {
						// Drops results from a worker replaced by a retry or a new initialise, so
						// they cannot move the current bar.
						if (mWorker != this) {
							return;
						}
						// Each URL counts once even if it is reported more than once, and the bar
						// value is held at or below its maximum.
						if (!passDoneUrls.contains(imageUrl)) {
							passDoneUrls.add(imageUrl);
							mProgressBar.setValue(Math.min(passDoneUrls.size(), mProgressBar.getMaximum()));
						}
						if (!successful) {
							passSkippedUrls.add(imageUrl);
						}
						updateProgressLabel(passDoneUrls.size(), mProgressBar.getMaximum());
					}));
				}

				// Finishes the pass only if this worker is still current and was not cancelled.
				SwingUtilities.invokeLater(() -> {
					if (mWorker == this && !isCancelled()) {
						finishDownloadPass(passSkippedUrls, urlsToDownload.size());
					}
				});
				return null;
			}
		};
		mWorker.execute();
	}

	private void updateProgressLabel(int done, int total) {
		String pattern = getString("Add_Books_Wizard_Story_Images_Progress_Count");
		mProgressLabel.setText(StringUtils.format(pattern, done, total));
	}

	/**
	 * Has three outcomes. Nothing attempted shows the "none" text and stays on the page; no
	 * failures advances the page; some failures show the skipped count and the retry button.
	 * mSkippedUrls is replaced by this pass's failures, so a retry that fixes 2 of 5 URLs leaves
	 * 3.
	 */
	private void finishDownloadPass(Set<String> passSkippedUrls, int attemptedCount) {
		mInProgress = false;
		mComplete = true;
		mSkippedUrls = new LinkedHashSet<>(passSkippedUrls);
		if (attemptedCount <= 0) {
			mProgressLabel.setText(getString("Add_Books_Wizard_Story_Images_Progress_None"));
			mResultLabel.setText("");
			mRetryButton.setVisible(false);
		} else if (mSkippedUrls.isEmpty()) {
			mProgressLabel.setText(getString("Add_Books_Wizard_Story_Images_Progress_Done"));
			mResultLabel.setText("");
			mRetryButton.setVisible(false);
			notifyPageContentsChanged();
			moveToNextPage();
			return;
		} else {
			String pattern = getString("Add_Books_Wizard_Story_Images_Progress_Skipped");
			mResultLabel.setText(StringUtils.format(pattern, mSkippedUrls.size()));
			mRetryButton.setVisible(true);
		}

		notifyPageContentsChanged();
	}

	private void retrySkippedDownloads() {
		// Ignored while a pass is running or when nothing failed.
		if (mSkippedUrls.isEmpty() || mInProgress) {
			return;
		}

		LinkedHashSet<String> retryUrls = new LinkedHashSet<>(mSkippedUrls);
		// Resets the bar to the retry count, so 3 failures give a bar of 0 out of 3.
		mProgressBar.setMaximum(Math.max(retryUrls.size(), 1));
		mProgressBar.setValue(0);
		runDownloadPass(retryUrls);
	}

	private BookManager getBookManager() {
		// Builds a new BookManager on every call, from the current library and settings.
		return new BookManager(mInfo.getLibrary(), getSettings());
	}

	private void cancelWorkerIfRunning() {
		if (mWorker != null && !mWorker.isDone()) {
			mWorker.cancel(true);
		}
	}

	@Override
	public String getPageTitle() {
		return getString("Add_Books_Wizard_Story_Images_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Add_Books_Wizard_Story_Images_Page_Subtitle");
	}

	@Override
	public boolean isPageShown() {
		// Shown only when BookManager reports pending downloads for the added books.
		return getBookManager().hasPendingRemoteStoryImageDownloads(mInfo.getBookCollection(), mInfo.getBooksAdded());
	}

	@Override
	public boolean canNext() {
		return mComplete && !mInProgress;
	}

	@Override
	protected boolean onBackButtonClick() {
		// Stops the running worker and always lets the user leave the page.
		cancelWorkerIfRunning();
		return true;
	}

	@Override
	protected boolean onCancelButtonClick() {
		cancelWorkerIfRunning();
		return true;
	}

	@Override
	protected boolean onNextButtonClick() {
		// Next is allowed only after a pass has finished.
		return canNext();
	}
}
