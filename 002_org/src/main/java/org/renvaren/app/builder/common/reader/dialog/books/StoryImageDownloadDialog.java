/*
 * Downloads the remote story images of newly added books in a background pass while showing
 * progress, and lets the user retry images that failed. Showing the dialog calls startDownload,
 * which asks a BookManager for the pending URLs to size the progress bar and then calls
 * runDownloadPass. The SwingWorker walks every new book and reports each image back on the event
 * thread, where distinct URLs advance the bar and failures are collected. finishDownloadPass then
 * closes the dialog when nothing failed, or shows the failure count and a Retry button that starts
 * another pass.
 */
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
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Books;

/**
 * Dialog shown while story images are downloaded in bulk.
 * Displays a progress bar and, after completion, offers a Retry button to re-attempt
 * any downloads that were skipped.
 */
public class StoryImageDownloadDialog extends BaseDialog {

    private final AppLibrary mLibrary;
    private final BookCollection mBookCollection;
    private final Books mNewBooks;

    private final JLabel mProgressLabel;
    private final JProgressBar mProgressBar;
    private final JLabel mResultLabel;
    private final JButton mRetryButton;
    private final JButton mCloseButton;

    /**
     * Set at the start of a pass and cleared in finishDownloadPass; retrySkippedDownloads refuses
     * to start while it is true.
     */
    private boolean mInProgress;
    /**
     * URLs that failed in the last finished pass, in report order; finishDownloadPass replaces it
     * wholesale and a retry reads from it.
     */
    private LinkedHashSet<String> mSkippedUrls = new LinkedHashSet<>();
    /**
     * Worker of the latest pass, kept so cancel can stop it; null until the first pass starts.
     */
    private SwingWorker<Void, Void> mWorker;

    public StoryImageDownloadDialog(Window window, AppLibrary library, BookCollection bc, Books newBooks, Settings settings)
    {
        super(window, getString("Add_Books_Wizard_Story_Images_Page_Title"));
        mLibrary = library;
        mBookCollection = bc;
        mNewBooks = newBooks;
        setSettings(settings);

        FormLayout layout = new FormLayout("12dlu, 240dlu, 12dlu", //cols
                "12dlu, pref, 6dlu, pref, 6dlu, pref, 8dlu, pref, 12dlu"); //rows
        JPanel panel = new JPanel(layout);

        JLabel subtitle = buildLabel(getString("Add_Books_Wizard_Story_Images_Page_Subtitle"));
        panel.add(subtitle, "2, 2, 1, 1");

        // A maximum of 1 is only the initial value; startDownload or retrySkippedDownloads set the
        // real total before a pass runs.
        mProgressBar = new JProgressBar(0, 1);
        mProgressBar.setStringPainted(true);
        mProgressBar.setForeground(settings.getProgramColor());
        panel.add(mProgressBar, "2, 4, 1, 1");

        mProgressLabel = buildLabel("");
        panel.add(mProgressLabel, "2, 6, 1, 1");

        mResultLabel = buildLabel("");
        panel.add(mResultLabel, "2, 8, 1, 1");

        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        mRetryButton = new JButton(getString("Add_Books_Wizard_Story_Images_Retry_Button"));
        mRetryButton.addActionListener(e -> retrySkippedDownloads());
        mRetryButton.setVisible(false);
        buttonsPanel.add(mRetryButton);
        mCloseButton = new JButton(getString("Button_Close"));
        mCloseButton.addActionListener(e -> cancel());
        // Close stays disabled while a pass runs and is enabled again when the pass ends or when
        // nothing is pending.
        mCloseButton.setEnabled(false);
        buttonsPanel.add(mCloseButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(window);
    }

    @Override
    public void setVisible(boolean visible)
    {
        // The pass starts before super.setVisible because, for a modal dialog, setVisible(true)
        // blocks until the dialog closes.
        if (visible)
            startDownload();

        super.setVisible(visible);
    }

    private void startDownload()
    {
        LinkedHashSet<String> pendingUrls = getBookManager().getPendingRemoteStoryImageUrls(mBookCollection, mNewBooks);
        mSkippedUrls.clear();

        // With nothing pending no pass runs, so Retry stays hidden and the user closes the dialog
        // by hand.
        if (pendingUrls.isEmpty()) {
            mProgressLabel.setText(getString("Add_Books_Wizard_Story_Images_Progress_None"));
            mCloseButton.setEnabled(true);
            return;
        }

        // The bar counts distinct URLs: with 5 pending URLs the maximum is 5 and the first report
        // of each URL moves it by one.
        int total = pendingUrls.size();
        mProgressBar.setMaximum(total);
        mProgressBar.setValue(0);
        mProgressLabel.setText(getString("Add_Books_Wizard_Story_Images_Progress_Working"));

        runDownloadPass(pendingUrls);
    }

    private void runDownloadPass(LinkedHashSet<String> urlsToDownload)
    {
        mInProgress = true;
        mRetryButton.setVisible(false);
        mResultLabel.setText("");
        mCloseButton.setEnabled(false);

        // Book loading and downloads run off the event thread; every UI and set update inside the
        // callback is posted back with invokeLater.
        mWorker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground()
            {
                BookManager bookManager = getBookManager();
                // Both sets are local to this pass, so results of an earlier pass never mix in,
                // and they are only touched inside the invokeLater blocks.
                Set<String> passSkippedUrls = new LinkedHashSet<>();
                // Distinct image URLs reported so far in this pass.
                Set<String> passDoneUrls = new LinkedHashSet<>();

                for (Book book : mNewBooks) {
                    // Cancellation is checked only between books, so a book already being
                    // processed finishes its calls.
                    if (isCancelled())
                        break;
                    bookManager.loadBookIfNotAlready(mBookCollection, book);
                    bookManager.localiseRemoteStoryImagesForBook(mBookCollection, book, null,
                        (imageUrl, successful) -> SwingUtilities.invokeLater(() -> {
                            // A URL reported more than once, for example an image shared by two
                            // books, counts once toward the bar.
                            if (!passDoneUrls.contains(imageUrl)) {
                                passDoneUrls.add(imageUrl);
                                // Math.min clamps to the maximum: with a maximum of 3 and a fourth
                                // distinct URL reported, the bar stays at 3 while the label reads
                                // 4 of 3.
                                mProgressBar.setValue(Math.min(passDoneUrls.size(), mProgressBar.getMaximum()));
                            }
                            // A URL that fails on any report is kept as skipped even if another
                            // report for it succeeded.
                            if (!successful)
                                passSkippedUrls.add(imageUrl);
                            updateProgressLabel(passDoneUrls.size(), mProgressBar.getMaximum());
                        }));
                }

                // invokeLater queues the finish step behind the progress updates already posted,
                // so the skipped set it reads includes them.
                SwingUtilities.invokeLater(() -> finishDownloadPass(passSkippedUrls, urlsToDownload.size()));
                return null;
            }
        };
        mWorker.execute();
    }

    private void updateProgressLabel(int done, int total)
    {
        String pattern = getString("Add_Books_Wizard_Story_Images_Progress_Count");
        mProgressLabel.setText(String.format(pattern, done, total));
    }

    private void finishDownloadPass(Set<String> passSkippedUrls, int attemptedCount)
    {
        mInProgress = false;
        // A copy is kept so the set a retry reads is separate from the set the pass filled.
        mSkippedUrls = new LinkedHashSet<>(passSkippedUrls);

        // With no failures the dialog disposes itself; with failures it stays open showing the
        // count and Retry.
        if (mSkippedUrls.isEmpty()) {
            mProgressLabel.setText(getString("Add_Books_Wizard_Story_Images_Progress_Done"));
            mCloseButton.setEnabled(true);
            dispose();
            return;
        }

        mProgressLabel.setText(getString("Add_Books_Wizard_Story_Images_Progress_Done"));
        String pattern = getString("Add_Books_Wizard_Story_Images_Progress_Skipped");
        mResultLabel.setText(String.format(pattern, mSkippedUrls.size()));
        mRetryButton.setVisible(true);
        mCloseButton.setEnabled(true);
    }

    private void retrySkippedDownloads()
    {
        // Blocks a retry with nothing to do and a second click starting a pass while one runs.
        if (mSkippedUrls.isEmpty() || mInProgress)
            return;

        LinkedHashSet<String> retryUrls = new LinkedHashSet<>(mSkippedUrls);
        // The new pass walks all new books again, so the bar counts every distinct URL reported
        // during it against this smaller maximum.
        mProgressBar.setMaximum(Math.max(retryUrls.size(), 1));
        mProgressBar.setValue(0);
        runDownloadPass(retryUrls);
    }

    private BookManager getBookManager()
    {
        // Builds a new BookManager from the library and current settings on each call; the worker
        // takes one for its whole pass.
        return new BookManager(mLibrary, getSettings());
    }

    @Override
    protected void confirm()
    {
        dispose();
    }

    @Override
    protected void cancel()
    {
        // cancel(true) also interrupts the worker thread; the dialog is disposed whether or not a
        // pass was running.
        if (mWorker != null && !mWorker.isDone())
            mWorker.cancel(true);
        dispose();
    }
}
