/*
 * Provides the audio synchronization settings page. The user chooses whether the phrase-ending
 * characters for audio come from the app, the current book collection or the current book, and
 * edits them at that level. Buttons open the phrase-list dialog, run the audio synchronization
 * wizard and write a timing validation report. setBook or setBookCollection supplies the scope and
 * rebuilds the level combo, and update then loads the stored level and value into the controls.
 * The mPauseListeners flag keeps programmatic changes to the combo and text field from being
 * written back through saveChanges.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.dialog.phrases.PhraseListsDialog;
import org.renvaren.app.builder.common.reader.dialog.phrases.SyncAudioWizard;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.FeatureLevel;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;
import org.renvaren.app.lib.scripture.phrases.TimingValidator;

public class AudioSynchronizationPanel extends BaseCommonReaderPanel {
    
    /**
     * Set while the code itself changes the combo or the text field, so that the item and document
     * listeners do not save; onPhraseEndCharsLevelChanged and saveChanges both check it.
     */
    private boolean mPauseListeners = false;
    /**
     * Counters for the latest validation run: chapters that have a timing file, and those among
     * them whose timings gave warnings. validateTimingFiles resets both at its start.
     */
    private int mChapterCount;
    private int mProblemCount;

    /**
     * Current book. When it is null the panel works on the whole collection, which changes both
     * the combo items and which level can be edited.
     */
    private Book mBook;
    private BookCollection mBookCollection;
    private final SyncListener mSyncCallback;
    private final JTextField txtPhraseEndChars;
    private final JComboBox<String> cbxPhraseEndCharsLevel;

    public AudioSynchronizationPanel(CommonReaderSettings settings, SyncListener listener) {
        super(settings);
        
        mSyncCallback = listener;
        
        // Components below use JGoodies constraints of the form "column, row, column span, row
        // span". Headings and info text start at column 2 and span five columns, and controls sit
        // in column 3 or 5. The index variable is stepped past the spacer rows, so each component
        // lands on the row named in its marker comment.
        FormLayout layout = new FormLayout(
            // columns
            "6dlu, 20dlu, 130dlu, 6dlu, 160dlu, 10dlu:grow, 12dlu",
            // rows
            "12dlu, 12dlu, 0dlu, pref, 3dlu, 15dlu, 5dlu, pref, 10dlu, 12dlu, pref, 6dlu, 15dlu, 10dlu, 12dlu, pref, 6dlu, 15dlu, 10dlu, 12dlu, pref, 6dlu, 15dlu");
        setLayout(layout);
        
        // row 2--------------------------
        int index = 2;
        JLabel lbl = buildBoldLabel(getString("Audio_Synchronization"));
        add(lbl, "2, " + index + ", 5, 1");
        index += 2;

        // row 4--------------------------
        JTextComponent lblArea = buildTextAreaLabel(getString("Audio_Features_Phrase_Ending_Characters_Info_1"));
        add(lblArea, "2, " + index + ", 5, 1");
        index++;

        // row 5--------------------------
        index++;

        // row 6--------------------------
        cbxPhraseEndCharsLevel = new JComboBox<>();
        add(cbxPhraseEndCharsLevel, "3, " + index + ", 1, 1");
        // Only SELECTED events are handled, because changing the selection also fires a DESELECTED
        // event for the old item; handling both would run the level change twice.
        ItemListener itemListener = (ItemEvent event) -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                onPhraseEndCharsLevelChanged();
            }
        };
        cbxPhraseEndCharsLevel.addItemListener(itemListener);
        // Every edit in the text field saves at once. saveChanges ignores these events while
        // mPauseListeners is set, for example while updatePhraseEndChars replaces the text.
        SimpleDocumentListener docListener = (DocumentEvent e) -> {
            saveChanges();
        };
        txtPhraseEndChars = new JTextField();
        add(txtPhraseEndChars, "5, " + index + ", 1, 1");
        txtPhraseEndChars.getDocument().addDocumentListener(docListener);
        index += 2;

        // row 8--------------------------
        lblArea = buildTextAreaLabel(getString("Audio_Features_Phrase_Ending_Characters_Info_2"));
        add(lblArea, "2, " + index + ", 5, 1");
        index += 2;

        // row 10--------------------------
        lbl = buildBoldLabel(getString("Audio_Timing_Phrase_Lists"));
        add(lbl, "2, " + index + ", 5, 1");
        index++;
        
        // row 11--------------------------
        LinkLabel lblLink1 = new LinkLabel(getString("Audio_Timing_Phrase_Lists_Info"));
        lblLink1.setListener(link -> {
            FileUtils.openFile(getSabSettings().getAudacityDocFilenameWithPath());
        });
        add(lblLink1, "2, " + index + ", 5, 1");
        index++;
        
        // row 12--------------------------
        index++;
        
        // row 13--------------------------
        JButton btnHelpSheets = new JButton(getString("Audio_Timing_Phrase_Lists_Button"));
        add(btnHelpSheets, "3, " + index + ", 1, 1");
        btnHelpSheets.addActionListener((ActionEvent e) -> {
            launchPhraseListsWizard();
        });
        index += 2;
        
        // row 15--------------------------
        lbl = buildBoldLabel(getString("Audio_Timing_Synchronization_Using_Aeneas"));
        add(lbl, "2, " + index + ", 5, 1");
        index++;
        
        // row 16--------------------------
        LinkLabel lblLink2 = new LinkLabel(getString("Audio_Timing_Synchronization_Using_Aeneas_Info"));
        lblLink2.setListener(link -> {
            FileUtils.openFile(getSabSettings().getAeneasDocFilenameWithPath());
        });
        add(lblLink2, "2, " + index + ", 5, 1");
        index++;
        
        // row 17--------------------------
        index++;
        
        // row 18--------------------------
        JButton btnAeneasSync = new JButton(getString("Audio_Timing_Synchronize_Audio_And_Text"));
        add(btnAeneasSync, "3, " + index + ", 1, 1");
        btnAeneasSync.addActionListener((ActionEvent e) -> {
            // Uses the current book, which is null at collection scope, and passes no audio list.
            launchSyncAudioWizard(getLibrary(), mBookCollection, getBook(), null);
        });
        index += 2;
        
        // row 20--------------------------
        lbl = buildBoldLabel(getString("Audio_Timing_File_Validation"));
        add(lbl, "2, " + index + ", 5, 1");
        index++;
        
        // row 21--------------------------
        lblArea = buildTextAreaLabel(getString("Audio_Timing_File_Validation_Info"));
        add(lblArea, "2, " + index + ", 5, 1");
        index++;
        
        // row 22--------------------------
        index++;
        
        // row 23--------------------------
        JButton btnValidateTimings = new JButton(getString("Audio_Timing_File_Validation_Button"));
        add(btnValidateTimings, "3, " + index + ", 1, 1");
        btnValidateTimings.addActionListener((ActionEvent e) -> {
            validateTimingFiles();
        });
    }
    
    /**
     * Shows the value that the newly chosen level would use, then saves it at that level. At
     * collection level it uses the collection's own value if there is one, otherwise the app's. At
     * book level the text is replaced only when the book has no value of its own, falling back
     * through the collection to the app; otherwise the current text stays.
     */
    private void onPhraseEndCharsLevelChanged() {
        if (!mPauseListeners) {
            FeatureLevel featureLevel = getSelectedFeatureLevel();
            String appLevel = getLibrary().getConfig().getFeatures().getValue("audio-phrase-end-chars");
            String bcLevel = mBookCollection.getFeatures().getValue("audio-phrase-end-chars");
            switch (featureLevel) {
                case BOOK_COLLECTION_LEVEL:
                    if (!mBookCollection.getFeatures().featureExists("audio-phrase-end-chars")) {
                        updatePhraseEndChars(appLevel);
                    } else {
                        updatePhraseEndChars(bcLevel);
                    }
                    break;
                case BOOK_LEVEL:
                    if (!mBook.getFeatures().featureExists("audio-phrase-end-chars")) {
                        if (!mBookCollection.getFeatures().featureExists("audio-phrase-end-chars")) {
                            updatePhraseEndChars(appLevel);
                        } else {
                            updatePhraseEndChars(bcLevel);
                        }
                    }
                    break;
                case APP_LEVEL:
                default:
                    updatePhraseEndChars(appLevel);
                    break;
            }
            // Runs after the text has been set with listeners paused, so the level and the value
            // are written once, together.
            saveChanges();
            enableOrDisableControls();
        }
    }
    
    private void updatePhraseEndChars(String chars) {
        // Restores the earlier flag value rather than clearing it. When update, which has already
        // paused the listeners, calls this method, they stay paused until update finishes.
        boolean savedPauseListeners = mPauseListeners;
        mPauseListeners = true;
        txtPhraseEndChars.setText(chars);
        mPauseListeners = savedPauseListeners;
    }
    
    /**
     * With a book, index 0 is the inherited setting (the collection's if it defines the feature,
     * otherwise the app's) and index 1 is the book level. Without a book, index 0 is app level and
     * index 1 is collection level. update and enableOrDisableControls depend on this index layout.
     */
    private void fillPhraseBreakCharsCombo() {
        // Adding the first item to an empty JComboBox selects it and fires an item event, so the
        // listeners are paused while the list is rebuilt.
        mPauseListeners = true;
        cbxPhraseEndCharsLevel.removeAllItems();
        if (mBook != null) {
            if (mBookCollection.getFeatures().featureExists("audio-phrase-end-chars")) {
                cbxPhraseEndCharsLevel.addItem(getString("Features_Use_Book_Collection_Level_Setting"));
            } else {
                cbxPhraseEndCharsLevel.addItem(getString("Features_Use_App_Level_Setting"));
            }
            cbxPhraseEndCharsLevel.addItem(getString("Features_Use_Book_Level_Setting"));
        } else {
            cbxPhraseEndCharsLevel.addItem(getString("Features_Use_App_Level_Setting"));
            cbxPhraseEndCharsLevel.addItem(getString("Features_Use_Book_Collection_Level_Setting"));
        }
        mPauseListeners = false;
    }
    
    private void launchPhraseListsWizard() {
        PhraseListsDialog dlg = new PhraseListsDialog(getRootWindow(), getSabSettings(), 
                getLibrary(), mBookCollection, getBook(), null);
        dlg.setVisible(true);
    }

    /**
     * If the book, or the collection when book is null, has no audio files, this warns the user
     * and asks the listener to switch to the audio files page. Otherwise it shows the wizard.
     * After setVisible returns with a successful result, it reports either the started tasks or an
     * immediate completion. A null listener receives neither call.
     */
    public void launchSyncAudioWizard(AppLibrary library, BookCollection bc, Book book, List<AudioInfo> audioList) {
        if (!hasAudioFiles(bc, book)) {
            String msg = getString("Audio_Timing_Synchronization_Using_Aeneas_Need_Audio_Files");
            JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
            if (mSyncCallback != null) {
                mSyncCallback.onMoveToAudioFilesPage();
            }
        } else {
            SyncAudioWizard dlg = new SyncAudioWizard(getRootWindow(), getSabSettings(), library, bc, book, audioList);
            dlg.setVisible(true);
            if (dlg.isSuccessful() && mSyncCallback != null) {
                if (dlg.hasTask()) {
                    mSyncCallback.onSyncStarted(library, bc, book, dlg.getTasks());
                } else {
                    mSyncCallback.onSyncCompleted(library, bc, book);
                }
            }
        }
    }
    
    /**
     * The book takes precedence over the collection; when both are null the result is false.
     */
    private boolean hasAudioFiles(BookCollection bc, Book book) {
        boolean result = false;
        if (book != null) {
            result = book.hasAudioFiles();
        } else if (bc != null) {
            result = bc.hasAudioFiles();
        }
        return result;
    }
    
    /**
     * Builds the report as text lines: a heading, one line per chapter whose timings gave
     * warnings, a separator if there were any, and a summary of counts. It covers the current
     * book, or every book in the collection when no book is set. The result is written to a file
     * in the builder temp directory, named after the library package, and opened for viewing, with
     * the wait cursor shown meanwhile.
     */
    protected void validateTimingFiles() {
        mChapterCount = 0;
        mProblemCount = 0;

        List<String> result = new ArrayList<>();
        
        Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        setCursor(waitCursor);
        TimingValidator validator = new TimingValidator(getLibrary(), StringManager.INSTANCE.getMappings());
        
        result.add(getString("Audio_Timing_File_Validation"));
        result.add("------------------------------------------------------------------------------------");
        result.add("");

        if (hasBook()) {
            validateTimingFilesForBook(getBook(), validator, result);
        } else {
            for (Book book : mBookCollection.getBooks()) {
                validateTimingFilesForBook(book, validator, result);
    	    }
        }
        
        if (mProblemCount > 0) {
            result.add("");
            result.add("------------------------------------------------------------------------------------");
            result.add("");
        }
        
        String msg1 = getString("Audio_Timing_File_Validation_Files_With_Warnings");
        String msg2 = getString("Audio_Timing_File_Validation_Files_Without_Warnings");
        String msg3 = getString("Audio_Timing_File_Validation_Total_Files");
        // All three labels are padded with the same width, one more than the longest label, so
        // that the counts line up; label lengths 20, 25 and 11 give a width of 26 for each.
        int maxLen = Math.max(Math.max(msg1.length(), msg2.length()), msg3.length());
        msg1 = StringUtils.padWithTrailingSpaces(msg1, maxLen + 1);
        msg2 = StringUtils.padWithTrailingSpaces(msg2, maxLen + 1);
        msg3 = StringUtils.padWithTrailingSpaces(msg3, maxLen + 1);
        
        result.add(msg1 + mProblemCount);
        // Chapters without a timing file are never counted. With 12 timed chapters of which 3 have
        // warnings, the summary reads 3, 9 and 12.
        int withoutWarnings = mChapterCount - mProblemCount;
        result.add(msg2 + withoutWarnings);
        result.add("");
        result.add(msg3 + mChapterCount);
        result.add("");

        String targetDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "validate");
        // The directory is created before the write, because the report goes into a "validate"
        // subfolder of the temp directory.
        FileUtils.makeDirectories(targetDir);
        String targetFilename = FileUtils.fileSep(targetDir, getLibrary().getPackageName() + "-validate-timings.txt");
        FileUtils.writeToFile(result, targetFilename);
        FileUtils.viewTextFile(targetFilename);

        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Loads the book's content first, because its introduction and chapters are read below. The
     * introduction is checked only when it has audio. For a story book only the first chapter is
     * checked, because the loop stops after one pass.
     */
    private void validateTimingFilesForBook(Book book, TimingValidator validator, List<String> result) {
        BookManager bm = new BookManager(getLibrary(), getSettings());
        bm.loadBookIfNotAlready(mBookCollection, book);

        if (book.hasIntroduction() && book.getIntroduction().hasAudio()) {
            validateChapter(book, book.getIntroduction(), validator, result);
        }
        for (Chapter chapter : book.getChapters()) {
            validateChapter(book, chapter, validator, result);
            if (book.isStoryBook()) {
                break;
            }
	}
    }

    /**
     * Only chapters whose audio entry names a timing file have their timings loaded, counted and
     * validated. A non-blank validator result counts as a problem and adds a line of book id,
     * chapter number and message; the chapter number is left out for story books.
     */
    private void validateChapter(Book book, Chapter chapter, TimingValidator validator, List<String> result) {
        AudioInfo audioInfo = book.getAudioInfo(chapter);
        PhrasesInfo phrasesInfo = new PhrasesInfo();
        if (audioInfo != null && audioInfo.hasTimingFilename()) {
            BookManager.loadAudioTimingsForChapter(getLibrary(), chapter, audioInfo);
            mChapterCount++;
            String validationResult = validator.validateTimings(phrasesInfo, book, chapter, audioInfo.getTimings());
            if (StringUtils.isNotBlank(validationResult)) {
                String chapterNum = book.isStoryBook() ? "" : " " + chapter.getChapterNumberAsString(2);
                result.add(book.getBookId() + chapterNum + " - " + validationResult);
                mProblemCount++;
            }
        }
    }

    /**
     * Writes the trimmed text as the feature value at the level selected in the combo. It does
     * nothing without an app definition or while listeners are paused, so programmatic updates are
     * not saved.
     */
    public void saveChanges() {
        if (getAppDefinition() != null && !mPauseListeners) {
            FeatureLevel featureLevel = getSelectedFeatureLevel();
            String chars = txtPhraseEndChars.getText().trim();
            
            getLibrary().setFeatureValue(mBookCollection, mBook, featureLevel, "audio-phrase-end-chars", chars);
        }
    }
    
    /**
     * Turns the selected label back into a level by comparing it with the same localized strings
     * used to fill the combo. No selection, or a label that matches neither string, means app
     * level.
     */
    private FeatureLevel getSelectedFeatureLevel() {
        String selected = (String)cbxPhraseEndCharsLevel.getSelectedItem();
        FeatureLevel level;
        if (selected != null && selected.equals(getString("Features_Use_Book_Collection_Level_Setting"))) {
            level = FeatureLevel.BOOK_COLLECTION_LEVEL;
        }
        else if (selected != null && selected.equals(getString("Features_Use_Book_Level_Setting"))) {
            level = FeatureLevel.BOOK_LEVEL;
        }
        else {
            level = FeatureLevel.APP_LEVEL;
        }
        return level;
    }

    /**
     * The field is editable only at index 1, which is the most specific level for the scope: the
     * book when there is one, the collection when there is not. Index 0 shows an inherited value
     * read-only, and no selection (-1) is read-only as well.
     */
    private void enableOrDisableControls() {
        int selectedIndex = cbxPhraseEndCharsLevel.getSelectedIndex();
        boolean canEdit = selectedIndex > 0;
        txtPhraseEndChars.setEditable(canEdit);
    }

    /**
     * Selects the combo index for the level where the value is actually stored and shows that
     * value, keeping listeners paused throughout so nothing is saved back. A collection-level
     * value sits at index 0 when a book is present, where it is the inherited entry, and at index
     * 1 otherwise.
     */
    @Override
    public void update() {
        mPauseListeners = true;
        
        FeatureLevel level = getLibrary().getFeatureLevel(mBookCollection, mBook, "audio-phrase-end-chars");
        String chars;
        int index;
        switch (level) {
            case BOOK_COLLECTION_LEVEL:
                index = mBook != null ? 0 : 1;
                cbxPhraseEndCharsLevel.setSelectedIndex(index);
                chars = mBookCollection.getFeatures().getValue("audio-phrase-end-chars");
                break;
            case BOOK_LEVEL:
                cbxPhraseEndCharsLevel.setSelectedIndex(1);
                chars = mBook.getFeatures().getValue("audio-phrase-end-chars");
                break;
            case APP_LEVEL:
            default:
                cbxPhraseEndCharsLevel.setSelectedIndex(0);
                chars = getLibrary().getConfig().getFeatures().getValue("audio-phrase-end-chars");
                break;
        }
        
        // Shows the characters in the text font of the book or collection when one is found;
        // otherwise the field keeps its current font.
        Font customFont = getCustomFont(mBookCollection, mBook);
        if (customFont != null) {
            txtPhraseEndChars.setFont(customFont);
        }
        
        updatePhraseEndChars(chars);
        enableOrDisableControls();

        mPauseListeners = false;
    }

    public void setLibrary(AppLibrary library) {
        setAppDefinition(library);
    }

    public Book getBook() {
        return mBook;
    }

    /**
     * Sets the scope and rebuilds the level combo. Rebuilding only selects the first item with
     * listeners paused, so update should run afterwards to pick the stored level and show its
     * value.
     */
    public void setBook(BookCollection bc, Book book) {
        mBook = book;
        mBookCollection = bc;
        fillPhraseBreakCharsCombo();
    }
    
    private boolean hasBook() {
        return mBook != null;
    }

    /**
     * Changes only the collection. mBook keeps its value, so a book set earlier through setBook
     * still decides the combo layout.
     */
    public void setBookCollection(BookCollection bc) {
        mBookCollection = bc;
        fillPhraseBreakCharsCombo();
    }

}
