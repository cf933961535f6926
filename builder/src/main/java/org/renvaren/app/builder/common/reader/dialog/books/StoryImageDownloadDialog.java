package org.renvaren.app.builder.common.reader.dialog.books;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Books;

/**
 * Progress dialog that downloads any remote story images referenced by the
 * new books, in a background thread so as to keep the UI responsive.
 *
 * <p>Download failures are surfaced with a dedicated retry button that
 * re-attempts the skipped downloads.
 */
@SuppressWarnings("serial")
public class StoryImageDownloadDialog extends BaseDialog {

    private final AppLibrary mLibrary;
    private final BookCollection mBookCollection;
    private final Books mNewBooks;
    private final JLabel mProgressLabel;
    private final JProgressBar mProgressBar;
    private final JLabel mResultLabel;
    private final JButton mRetryButton;
    private final JButton mCloseButton;

    private boolean mInProgress;
    /**
     * Insertion order is kept so a retry pass tries the URLs in the same order as the first pass.
     */
    private LinkedHashSet<String> mSkippedUrls = new LinkedHashSet<>();
    private SwingWorker<Void, Void> mWorker;

    /**
     * Constructs the dialog.
     *
     * @param parentWindow The owning window.
     * @param library      The app library.
     * @param bc           The book collection.
     * @param newBooks     The books whose remote story images should be
     *                     downloaded.
     * @param settings     Settings used for program colour and the book manager.
     */
    public StoryImageDownloadDialog(Window parentWindow, AppLibrary library, BookCollection bc, Books newBooks,
            Settings settings) {
        super(parentWindow, getString("Add_Books_Wizard_Story_Images_Page_Title")); //$NON-NLS-1$
        mLibrary = library;
        mBookCollection = bc;
        mNewBooks = newBooks;
        setSettings(settings);

        FormLayout layout = new FormLayout("12dlu, 240dlu, 12dlu", "12dlu, pref, 6dlu, pref, 6dlu, pref, 8dlu, pref, 12dlu"); //$NON-NLS-1$ //$NON-NLS-2$
        JPanel panel = new JPanel(layout);

        JLabel subtitle = buildLabel(getString("Add_Books_Wizard_Story_Images_Page_Subtitle")); //$NON-NLS-1$
        panel.add(subtitle, "2, 2, 1, 1"); //$NON-NLS-1$

        mProgressBar = new JProgressBar(0, 1);
        mProgressBar.setStringPainted(true);
        mProgressBar.setForeground(settings.getProgramColor());
        panel.add(mProgressBar, "2, 4, 1, 1"); //$NON-NLS-1$

        mProgressLabel = buildLabel(""); //$NON-NLS-1$
        panel.add(mProgressLabel, "2, 6, 1, 1"); //$NON-NLS-1$

        mResultLabel = buildLabel(""); //$NON-NLS-1$
        panel.add(mResultLabel, "2, 8, 1, 1"); //$NON-NLS-1$

        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));

        mRetryButton = new JButton(getString("Add_Books_Wizard_Story_Images_Retry_Button")); //$NON-NLS-1$
        mRetryButton.addActionListener(e -> retrySkippedDownloads());
        mRetryButton.setVisible(false);
        buttonsPanel.add(mRetryButton);

        mCloseButton = new JButton(getString("Button_Close")); //$NON-NLS-1$
        mCloseButton.addActionListener(e -> cancel());
        mCloseButton.setEnabled(false);
        buttonsPanel.add(mCloseButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(parentWindow);
    }

    @Override
    public void setVisible(boolean visible) {
        // Every time the dialog is shown a new download pass starts before the modal call blocks.
        if (visible) {
            startDownload();
        }
        super.setVisible(visible);
    }

    /**
     * Starts the first download pass over the new books' remote images.
     */
    private void startDownload() {
        // A new BookManager is built on every call; see getBookManager().
        LinkedHashSet<String> pendingUrls = getBookManager().getPendingRemoteStoryImageUrls(mBookCollection, mNewBooks);
        mSkippedUrls.clear();

        // With nothing pending, only Close is enabled and the dialog stays open for the user to
        // dismiss.
        if (pendingUrls.isEmpty()) {
            mProgressLabel.setText(getString("Add_Books_Wizard_Story_Images_Progress_None")); //$NON-NLS-1$
            mCloseButton.setEnabled(true);
            return;
        }

        int total = pendingUrls.size();
        mProgressBar.setMaximum(total);
        mProgressBar.setValue(0);
        mProgressLabel.setText(getString("Add_Books_Wizard_Story_Images_Progress_Working")); //$NON-NLS-1$
        runDownloadPass(pendingUrls);
    }

    /**
     * Runs a download pass asynchronously over the supplied URL set.
     *
     * @param urlsToDownload The remote image URLs to download (a retry pass
     *                       supplies only the previously skipped ones).
     */
    private void runDownloadPass(LinkedHashSet<String> urlsToDownload) {
        // Set on the EDT and cleared in finishDownloadPass; it stops Retry from starting a second
        // pass at the same time.
        mInProgress = true;
        mRetryButton.setVisible(false);
        mResultLabel.setText(""); //$NON-NLS-1$
        mCloseButton.setEnabled(false);

        mWorker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                BookManager bookManager = getBookManager();
                // These sets are touched only inside invokeLater callbacks, so only the EDT reads
                // or changes them.
                Set<String> passSkippedUrls = new LinkedHashSet<>();
                Set<String> passDoneUrls = new LinkedHashSet<>();

                // The worker walks every new book even on a retry; urlsToDownload only sets the
                // attempted count and the progress maximum.
                try {
                for (Book book : mNewBooks) {
                    // Cancel is checked only between books, so a book that is already downloading
                    // runs to the end.
                    if (isCancelled()) {
                        break;
                    }
                    bookManager.loadBookIfNotAlready(mBookCollection, book);
                    bookManager.localiseRemoteStoryImagesForBook(mBookCollection, book, null, (imageUrl, successful) -> {
                        SwingUtilities.invokeLater(() -> {
                            // A URL reported more than once, across books or by repeated
                            // callbacks, counts only once toward the progress.
                            if (!passDoneUrls.contains(imageUrl)) {
                                passDoneUrls.add(imageUrl);
                                // Clamped so that URLs outside the planned set cannot push the
                                // value past the maximum.
                                mProgressBar.setValue(Math.min(passDoneUrls.size(), mProgressBar.getMaximum()));
                            }
                            if (!successful) {
                                passSkippedUrls.add(imageUrl);
                            }
                            updateProgressLabel(passDoneUrls.size(), mProgressBar.getMaximum());
                        });
                    });
                }
                } catch (RuntimeException e) {
                    // URLs not reached in this pass are reported as skipped so they can be retried.
                    SwingUtilities.invokeLater(() -> {
                        for (String url : urlsToDownload) {
                            if (!passDoneUrls.contains(url)) {
                                passSkippedUrls.add(url);
                            }
                        }
                    });
                    throw e;
                } finally {
                    // Queued after the per-image callbacks already posted, so the skipped set is
                    // complete by the time it is read on the EDT.
                    SwingUtilities.invokeLater(() -> finishDownloadPass(passSkippedUrls, urlsToDownload.size()));
                }
                return null;
            }
        };

        mWorker.execute();
    }

    /**
     * Updates the progress label with an "x of y" figure.
     *
     * @param done  Images processed so far.
     * @param total Total images to process.
     */
    private void updateProgressLabel(int done, int total) {
        String pattern = getString("Add_Books_Wizard_Story_Images_Progress_Count"); //$NON-NLS-1$
        mProgressLabel.setText(StringUtils.format(pattern, done, total));
    }

    /**
     * Called when a download pass has completed.
     *
     * @param passSkippedUrls The URLs skipped during this pass.
     * @param attemptedCount  The number of URLs attempted during this pass.
     */
    private void finishDownloadPass(Set<String> passSkippedUrls, int attemptedCount) {
        mInProgress = false;
        // Only this pass's failures are kept; URLs that succeed on a retry drop out of the set.
        mSkippedUrls = new LinkedHashSet<>(passSkippedUrls);

        if (mSkippedUrls.isEmpty()) {
            mProgressLabel.setText(getString("Add_Books_Wizard_Story_Images_Progress_Done")); //$NON-NLS-1$
            mCloseButton.setEnabled(true);
            // A fully successful pass closes the dialog straight away; the messages set just
            // before are never seen.
            dispose();
            return;
        }

        mProgressLabel.setText(getString("Add_Books_Wizard_Story_Images_Progress_Done")); //$NON-NLS-1$
        String pattern = getString("Add_Books_Wizard_Story_Images_Progress_Skipped"); //$NON-NLS-1$
        mResultLabel.setText(StringUtils.format(pattern, mSkippedUrls.size()));
        mRetryButton.setVisible(true);
        mCloseButton.setEnabled(true);
    }

    /**
     * Re-attempts the skipped image downloads.
     */
    private void retrySkippedDownloads() {
        if (mSkippedUrls.isEmpty() || mInProgress) {
            return;
        }
        LinkedHashSet<String> retryUrls = new LinkedHashSet<>(mSkippedUrls);
        // The maximum is kept at 1 or more so the bar never has a zero range.
        mProgressBar.setMaximum(Math.max(retryUrls.size(), 1));
        mProgressBar.setValue(0);
        runDownloadPass(retryUrls);
    }

    /**
     * Gets a {@link BookManager} built from the dialog's library and settings.
     *
     * @return The created book manager.
     */
    private BookManager getBookManager() {
        // Each call makes a fresh instance, so nothing is shared between the EDT and the worker.
        return new BookManager(mLibrary, getSettings());
    }

    @Override
    protected void confirm() {
        dispose();
    }

    /**
     * Cancels any in-flight download and closes the dialog.
     */
    @Override
    protected void cancel() {
        if (mWorker != null && !mWorker.isDone()) {
            // Passing true interrupts the worker thread; the dialog is disposed anyway, and
            // callbacks already queued may still update its components.
            mWorker.cancel(true);
        }
        dispose();
    }
}
