package org.renvaren.app.builder.common.reader.dialog.books;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.reader.books.BookClipboard;
import org.renvaren.app.builder.common.reader.books.BookCollectionClipboard;

/**
 * Progress dialog for asynchronously copying book files into a live Book
 * Collection's directory structure during a paste operation.  Copies run on a
 * {@link SwingWorker} background thread and publish progress updates to the
 * EDT via {@link SwingWorker#publish}.  The user may cancel the operation at
 * any point.
 */
@SuppressWarnings("serial")
public class PasteBooksProgressDialog extends BaseDialog {

    /**
     * Progress update record published from the worker thread to the EDT.
     */
    private static class ProgressUpdate {
        /**
         * The book number is 1-based; process() subtracts one so the bar shows books that are
         * already finished.
         */
        private final int mBookNumber;
        private final int mBookCount;
        private final String mBookDescription;

        private ProgressUpdate(int bookNumber, int bookCount, String bookDescription) {
            mBookNumber = bookNumber;
            mBookCount = bookCount;
            mBookDescription = bookDescription;
        }
    }

    /**
     * Exactly one of the two plans is non-null, depending on which constructor ran; copyFiles()
     * branches on that.
     */
    private final BookClipboard.PastePlan mPlan;
    private final BookCollectionClipboard.PastePlan mCollectionPlan;

    private JLabel lblProgress;
    private JProgressBar mProgressBar;
    /**
     * Volatile because cancel() writes it on the EDT while the worker thread reads it through the
     * listener's isCancelled().
     */
    private volatile boolean mCancelled = false;
    /**
     * Error thrown by the background copy, if any; written and read on the EDT.
     */
    private Throwable mCopyError;

    /**
     * Constructor for the single-book paste operation.
     *
     * @param parentWindow Parent window
     * @param plan         The completed paste plan
     */
    @SuppressWarnings("java:S3776")
    public PasteBooksProgressDialog(Window parentWindow, BookClipboard.PastePlan plan) {
        super(parentWindow, getString("Book_Collection_Paste_Book")); //$NON-NLS-1$
        mPlan = plan;
        mCollectionPlan = null;
        initialise(parentWindow);
    }

    /**
     * Constructor for the collection paste operation.
     *
     * @param parentWindow Parent window
     * @param plan         The completed paste plan
     */
    @SuppressWarnings("java:S3776")
    public PasteBooksProgressDialog(Window parentWindow, BookCollectionClipboard.PastePlan plan) {
        super(parentWindow, getString("Book_Collection_Paste_Collection")); //$NON-NLS-1$
        mPlan = null;
        mCollectionPlan = plan;
        initialise(parentWindow);
    }

    /**
     * Shared UI initialisation for both constructors.
     *
     * @param parentWindow Parent window
     */
    private void initialise(Window parentWindow) {
        // Set dialog size (240x85 dialog units) and location
        DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
        // The size is fixed in dialog units instead of using pack(), so the dialog keeps the same
        // size while the label text changes length.
        int usedWidth = unitConverter.dialogUnitXAsPixel(240, this);
        int usedHeight = unitConverter.dialogUnitYAsPixel(85, this);
        setSize(usedWidth, usedHeight);

        setLocationRelativeTo(parentWindow);

        // Prevent closing by the window X button; use Cancel instead
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        JPanel panelContent = new JPanel();
        panelContent.setLayout(new BorderLayout());
        setContentPane(panelContent);

        JPanel panelForm = new JPanel();

        // Middle column uses 'grow' so the progress bar expands to fill
        // the dialog interior
        FormLayout formLayout = new FormLayout(
            "12dlu, 10dlu:grow, 12dlu",   //$NON-NLS-1$  // Columns...
            "12dlu, pref, 6dlu, pref, 6dlu" //$NON-NLS-1$  // Rows...
        );

        panelForm.setLayout(formLayout);

        // A single space gives the label a text line's height before any update arrives, so the
        // layout does not jump.
        lblProgress = buildLabel(" "); //$NON-NLS-1$
        panelForm.add(lblProgress, "2, 2, 1, 1"); //$NON-NLS-1$

        mProgressBar = new JProgressBar();
        panelForm.add(mProgressBar, "2, 4, 1, 1"); //$NON-NLS-1$

        panelContent.add(panelForm, BorderLayout.CENTER);
        panelContent.add(buildCancelButtonPanel(), BorderLayout.PAGE_END);
    }

    /**
     * Starts the file-copy operation on a background {@link SwingWorker} and
     * shows the dialog; the dialog hides itself when the copy has finished.
     */
    public void copyFiles() {
        // Void result: errors thrown by the copy end up in the worker's future, which done()
        // reads.
        SwingWorker<Void, ProgressUpdate> worker = new SwingWorker<Void, ProgressUpdate>() {

            @Override
            protected Void doInBackground() {
                BookClipboard.ProgressListener listener = new BookClipboard.ProgressListener() {
                    @Override
                    public void onCopying(int bookNumber, int bookCount, String bookDescription) {
                        // publish may combine several updates into one process() call on the EDT.
                        publish(new ProgressUpdate(bookNumber, bookCount, bookDescription));
                    }

                    @Override
                    public boolean isCancelled() {
                        // Cancellation is cooperative: stopping depends on the copy routine
                        // polling this between books.
                        return mCancelled;
                    }
                };
                if (mCollectionPlan != null) {
                    BookCollectionClipboard.copyFiles(mCollectionPlan, listener);
                } else {
                    BookClipboard.copyFiles(mPlan, listener);
                }
                return null;
            }

            @Override
            protected void process(List<ProgressUpdate> chunks) {
                // Display only the most recent update in the batch
                ProgressUpdate update = chunks.get(chunks.size() - 1);

                // Update progress bar and label on the EDT
                mProgressBar.setMaximum(update.mBookCount);
                // Book 1 of 5 shows 0 of 5, because the book named in the label is still being
                // copied.
                mProgressBar.setValue(update.mBookNumber - 1);
                lblProgress.setText(getStringFormat(
                    "Book_Collection_Paste_Book_Copying", //$NON-NLS-1$
                    update.mBookDescription,
                    update.mBookNumber,
                    update.mBookCount
                ));
            }

            @Override
            protected void done() {
                // done() runs on the EDT after success, an exception or a cancel, so the modal
                // dialog always closes.
                try {
                    get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    mCopyError = e.getCause();
                }
                setVisible(false);
            }
        };
        // The worker starts before setVisible(true) because, for a modal dialog, that call blocks
        // until done() hides it.
        worker.execute();
        setVisible(true);
        if (mCopyError != null) {
            throw new IllegalStateException(mCopyError);
        }
    }

    /**
     * Signals the background worker that the user has requested cancellation.
     * Disables the cancel button.
     */
    @Override
    protected void cancel() {
        mCancelled = true;
        // The button is disabled because the copy only stops once the worker next checks the flag;
        // the dialog stays open until done().
        getCancelButton().setEnabled(false);
    }
}
