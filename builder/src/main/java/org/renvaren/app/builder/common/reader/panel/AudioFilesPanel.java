/*
 * Manages the audio files of one book collection through an AudioTablePane, with buttons for
 * adding audio, timing and image files and for an import wizard. The caller sets the book
 * collection and listeners, then calls update(). update() passes them to the table and shows it
 * only when a collection is set and its books do not mix books that have an audio section with
 * books that do not; otherwise it hides and clears the table and shows an explanation instead. A
 * status label under the table is refreshed from the table's status line on row selection, on
 * table-update callbacks and at the end of each update().
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionListener;

import org.renvaren.app.builder.common.components.AppNeedsLoadingListener;
import org.renvaren.app.builder.common.components.AudioChangeListener;
import org.renvaren.app.builder.common.reader.audio.fcbh.AddAudioFromFcbhWizard;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.AudioTablePane;
import org.renvaren.app.builder.common.reader.table.BookChangeListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.phrases.SyncTasks;

public class AudioFilesPanel extends BaseCommonReaderPanel implements AudioChangeListener {

    /**
     * Built once in the constructor and reused; update() only re-binds it to the current library,
     * listeners and collection.
     */
    private final AudioTablePane mAudioTablePane;
    private BookCollection mBookCollection;
    private AppNeedsLoadingListener mAppNeedsLoadingListener;
    private BookChangeListener mBookChangeListener;
    private final JLabel mInfoLabel;
    private final JLabel mStatusLabel;
    private final JPanel mButtonPanel;
    /**
     * Kept as a field so its visibility can be changed later through setAddFromFcbhButtonVisible.
     */
    private final JButton mAddFromFcbhButton;

    public AudioFilesPanel(CommonReaderSettings settings) {
        super(settings);
        setLayout(new BorderLayout());
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 100dlu:grow, 6dlu",
                "12dlu, pref, 3dlu");
        infoPanel.setLayout(layout);
        mInfoLabel = buildMultiLineLabel(getString("Audio_Add_Audio_Info"));
        infoPanel.add(mInfoLabel, "2, 2, 1, 1");

        final JPanel btnPanel = buildButtonPanel();
        mButtonPanel = btnPanel;
        // The panel passes itself, which implements AudioChangeListener, to the table.
        mAudioTablePane = new AudioTablePane(getSabSettings(), this);
        JButton btnAdd = new JButton(getString("Audio_Add_Audio_Files"));
        btnPanel.add(btnAdd);
        btnAdd.addActionListener(e -> {
            mAudioTablePane.selectAudioFilesToAdd();
        });
        JButton btnAddTimings = new JButton(getString("Audio_Add_Timing_Files"));
        btnPanel.add(btnAddTimings);
        btnAddTimings.addActionListener(e -> {
            mAudioTablePane.selectAudioTimingFilesToAdd();
        });
        mAddFromFcbhButton = new JButton(getString("Audio_Add_From_FCBH"));
        btnPanel.add(mAddFromFcbhButton);
        mAddFromFcbhButton.setVisible(isFcbhAudioImportAvailable());
        mAddFromFcbhButton.addActionListener(e -> {
            addAudioFromFcbh();
        });
        JButton btnAddImages = new JButton(getString("Audio_Add_Images"));
        btnPanel.add(btnAddImages);
        btnAddImages.setVisible(false);
        btnAddImages.addActionListener(e -> {
            mAudioTablePane.selectImageFilesToAdd();
        });

        topPanel.add(infoPanel, BorderLayout.CENTER);
        topPanel.add(btnPanel, BorderLayout.SOUTH);
        add(topPanel, BorderLayout.NORTH);
        add(mAudioTablePane, BorderLayout.CENTER);

        // Selecting rows in the table refreshes the status label.
        final ListSelectionListener listener = e -> updateStatusLabel();
        mAudioTablePane.setListSelectionListener(listener);

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        bottomPanel.setBorder(new EmptyBorder(2, 10, 2, 6));
        mStatusLabel = buildLabel("");
        bottomPanel.add(mStatusLabel, BorderLayout.BEFORE_LINE_BEGINS);
        add(bottomPanel, BorderLayout.PAGE_END);
    }

    private void updateStatusLabel() {
        String status = mAudioTablePane.getStatusLine();
        mStatusLabel.setText(status);
    }

    /**
     * Only a successful import changes the panel. It reveals the timing column when chapter audio
     * is used, reloads the table and notifies the book change listener, if one is set, with null
     * as the second argument.
     */
    private void addAudioFromFcbh() {
        final AddAudioFromFcbhWizard wizard = new AddAudioFromFcbhWizard(getRootWindow(), getLibrary(),
                getBookCollection(), null, getSettings());
        wizard.setVisible(true);
        if (wizard.isSuccessful()) {
            mAudioTablePane.showTimingFileColumnIfUsingChapterAudio();
            mAudioTablePane.updateTable();
            if (mBookChangeListener != null) {
                mBookChangeListener.onAudioFilesChanged(getLibrary(), null);
            }
        }
    }

    @Override
    public void update() {
        // A missing collection and mixed audio modes both take the hidden branch. The two cases
        // differ only in the info text shown.
        if (this.hasBookCollection() && !hasMixedAudioModes()) {
            mAudioTablePane.setVisible(true);
            // Everything the table needs is re-bound on each update, because the library or
            // collection may have changed since the last one.
            mAudioTablePane.setAppDefinition(getLibrary());
            mAudioTablePane.setAppNeedsLoadingListener(getAppNeedsLoadingListener());
            mAudioTablePane.setBookChangeListener(getBookChangeListener());
            mAudioTablePane.setBookCollection(getBookCollection());
            mAudioTablePane.updateTable();
            mButtonPanel.setVisible(true);
            mStatusLabel.setVisible(true);
            updateMultiLineLabel(mInfoLabel, getString("Audio_Add_Audio_Info"));
        } else {
            mAudioTablePane.setVisible(false);
            mAudioTablePane.clearTable();
            mButtonPanel.setVisible(false);
            mStatusLabel.setVisible(false);
            if (this.hasMixedAudioModes()) {
                updateMultiLineLabel(mInfoLabel, getString("Audio_Add_Audio_Select_Book"));
            } else {
                updateMultiLineLabel(mInfoLabel, getString("Audio_Add_Audio_Elsewhere"));
            }
        }
        // Runs in both branches, so the status follows either the refreshed table or the cleared
        // one.
        updateStatusLabel();
    }

    public BookCollection getBookCollection() {
        return mBookCollection;
    }

    /**
     * Only stores the collection; the table does not reflect it until update() is called.
     */
    public void setBookCollection(BookCollection bc) {
        mBookCollection = bc;
    }

    private boolean hasBookCollection() {
        return mBookCollection != null;
    }

    /**
     * Books with an audio section count on one side and all other books on the other, and the loop
     * stops once both sides have been seen. For example, one book with a section plus one without
     * gives true, while a null or empty collection gives false.
     */
    private boolean hasMixedAudioModes() {
        boolean hasAudioSections = false;
        boolean hasChapterAudio = false;
        if (hasBookCollection()) {
            for (Book book : getBookCollection().getBooks()) {
                if (book.hasAudioSection()) {
                    hasAudioSections = true;
                } else {
                    hasChapterAudio = true;
                }
                if (hasAudioSections && hasChapterAudio) {
                    break;
                }
            }
        }
        return hasAudioSections && hasChapterAudio;
    }

    public AppNeedsLoadingListener getAppNeedsLoadingListener() {
        return mAppNeedsLoadingListener;
    }

    /**
     * Stored for the next update() and also pushed straight to the table, so it takes effect
     * without waiting for one.
     */
    public void setAppNeedsLoadingListener(AppNeedsLoadingListener listener) {
        mAppNeedsLoadingListener = listener;
        mAudioTablePane.setAppNeedsLoadingListener(listener);
    }

    /**
     * Forwarded unchanged to the table; the panel keeps no state for it.
     */
    public void watchForTimingFiles(AppLibrary library, BookCollection bc, Book book, SyncTasks tasks) {
        mAudioTablePane.watchForTimingFiles(library, bc, book, tasks);
    }

    public BookChangeListener getBookChangeListener() {
        return mBookChangeListener;
    }

    /**
     * Like the loading listener, this is kept for update() and applied to the table immediately.
     * addAudioFromFcbh also calls it directly after a successful import.
     */
    public void setBookChangeListener(BookChangeListener listener) {
        mBookChangeListener = listener;
        mAudioTablePane.setBookChangeListener(listener);
    }

    public void updateTimingFileInTable(AudioInfo info) {
        mAudioTablePane.updateTimingFileInTable(info);
    }

    /**
     * The table reports updates through this callback, and only the status label needs refreshing
     * here.
     */
    @Override // AudioChangeListener
    public void onAudioTableUpdated(AppDefinition app) {
        updateStatusLabel();
    }

    // region Feature flags
    private boolean isFcbhAudioImportAvailable() {
        // The import button's visibility at construction depends only on whether the settings are
        // SAB; setAddFromFcbhButtonVisible can override it afterwards.
        return getSettings().isSab();
    }

    public void setAddFromFcbhButtonVisible(boolean value) {
        mAddFromFcbhButton.setVisible(value);
    }
    // endregion
}
