/*
 * Extends the generic video dialog with a Placement tab where the user picks a position and a
 * scripture reference (book collection, book, chapter, verse) for the video. The reference combo
 * boxes cascade. A new collection refills the books, a new book refills the chapters and clears
 * the verses, and a new chapter refills the verses. The mCurrent fields record what each combo was
 * last filled for, so updateCombos refills only the levels that changed, and mUpdatingCombos mutes
 * the shared listener while the code itself fills or selects items. initialiseDialog loads the
 * video's first placement into the combos, and saveVideo replaces the placements with one built
 * from the current selection.
 */
package org.renvaren.app.builder.scripture.dialog;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.renvaren.app.builder.common.components.PlacementPositionComboBox;
import org.renvaren.app.builder.common.dialog.video.VideoDialog;
import org.renvaren.app.builder.common.reader.components.BookCollectionComboBox;
import org.renvaren.app.builder.common.reader.panel.BaseCommonReaderPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Placement;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Reference;

public class SabVideoDialog extends VideoDialog
{
    /**
     * Constructor
     * @param parent Parent window
     * @param app Application definition
     * @param settings Settings
     * @param video video data
     */
    public SabVideoDialog(Window parent, AppDefinition app, Settings settings, Video video)
    {
        super(parent, app, settings, video);
    }

    @Override
    protected void addTabs(JTabbedPane tabs)
    {
        // The base tabs are added first, so Placement appears after them.
        super.addTabs(tabs);

        // Setup Placement tab.
        JPanel tabPlacement = buildPlacementTab();
        tabs.addTab(getString("Placement"), tabPlacement);
    }

    private AppLibrary getLibrary()
    {
        // The cast requires the application definition given to the constructor to be an
        // AppLibrary; any other type throws ClassCastException here.
        return (AppLibrary)getAppDefinition();
    }

    private JPanel buildPlacementTab()
    {
        JPanel panel = new JPanel();
        // Empty strings make the first updateCombos call treat whatever book or chapter is
        // selected as a change, so the dependent combos get filled.
        mCurrentBookId = "";
        mCurrentChapterNum = "";
        mCurrentBookCollection = getLibrary().getFirstBookCollection();
        // Keeps the shared listener inert while the combos are created, because updateCombos
        // touches cbxChapter and cbxVerse, which are still null until the end of this method.
        mUpdatingCombos = true;

        // Constraint strings below are "column, row, column span, row span", so "4, 8, 2, 1" puts
        // a combo in row 8 across columns 4 and 5.
        FormLayout layout = new FormLayout("12dlu, 12dlu, 70dlu, 40dlu, 120dlu, 10dlu:grow, 16dlu",
            "12dlu, pref, 8dlu, 15dlu, 12dlu, 12dlu, 6dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu");

        panel.setLayout(layout);

        ActionListener actionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Events fired by programmatic refills arrive while the flag is true and are
                // ignored, which stops refills from recursing into further refills.
                if (!mUpdatingCombos)
                    updateCombos();
            }
        };

        JLabel lbl = buildMultiLineLabel(getString("Placement_Info"));
        panel.add(lbl, "2, 2, 5, 1");

        // Add the Position
        lbl = buildLabel(getString("Placement_Position"));
        panel.add(lbl, "3, 4, 1, 1");
        cbxPosition = new PlacementPositionComboBox();
        panel.add(cbxPosition, "4, 4, 2, 1");

        // Add the Book Reference
        lbl = buildLabel(getString("Placement_Reference"));
        panel.add(lbl, "2, 6, 5, 1");

        // Add the Book-Collection
        lbl = buildLabel(getString("Book_Collection"));
        panel.add(lbl, "3, 8, 1, 1");
        cbxBc = new BookCollectionComboBox();
        cbxBc.setLibrary(getLibrary());
        // Preselects the same collection that mCurrentBookCollection holds, so the combo and the
        // field start in agreement.
        cbxBc.setSelectedBookCollection(mCurrentBookCollection.getId());
        panel.add(cbxBc, "4, 8, 2, 1");
        cbxBc.addActionListener(actionListener);

        // Add the Book id
        lbl = buildLabel(getString("Book"));
        panel.add(lbl, "3, 10, 1, 1");
        cbxBook = new JComboBox<>();
        panel.add(cbxBook, "4, 10, 2, 1");
        // Books are filled before the listener is attached, so filling does not trigger
        // updateCombos.
        updateBookCombo(mCurrentBookCollection.getId());
        cbxBook.addActionListener(actionListener);

        // Add the Chapter
        lbl = buildLabel(getString("Chapter"));
        panel.add(lbl, "3, 12, 1, 1");
        cbxChapter = new JComboBox<>();
        panel.add(cbxChapter, "4, 12, 1, 1");
        cbxChapter.addActionListener(actionListener);

        // Add the Verse
        lbl = buildLabel(getString("Verse"));
        panel.add(lbl, "3, 14, 1, 1");
        cbxVerse = new JComboBox<>();
        // The verse combo gets no listener because nothing depends on it; it is only read when
        // saving.
        panel.add(cbxVerse, "4, 14, 1, 1");

        mUpdatingCombos = false;
        return panel;
    }

    private void updateCombos()
    {
        // Levels are checked top-down, because each refill changes the selection that the next
        // level compares.
        mUpdatingCombos = true;

        BookCollection bc = getSelectedBookCollection();
        if (bc != mCurrentBookCollection)
        {
            updateBookCombo(bc.getId());
            // Must be assigned before the chapter and verse refills below, since those read
            // mCurrentBookCollection rather than the combo.
            mCurrentBookCollection = bc;
        }

        String bookId = getSelectedBookId();
        if (!bookId.equals(mCurrentBookId))
        {
            // Verses of the old book are dropped, and mCurrentChapterNum is reset so the chapter
            // check below refills verses even when the number is unchanged, e.g. chapter "1" of
            // one book followed by chapter "1" of another.
            cbxVerse.removeAllItems();
            updateChapterCombo(bookId);
            mCurrentBookId = bookId;
            mCurrentChapterNum = "";
        }

        String chapterNum = getSelectedChapterNumber();
        if (!chapterNum.equals(mCurrentChapterNum))
        {
            updateVerseCombo(bookId, chapterNum);
            mCurrentChapterNum = chapterNum;
        }

        mUpdatingCombos = false;
    }

    private void updateBookCombo(String bcId)
    {
        BookCollection bc = getLibrary().getBookCollectionFromId(bcId);
        BaseCommonReaderPanel.updateBookIdsInCombo(bc, cbxBook, true);
    }

    private void updateChapterCombo(String bookId)
    {
        cbxChapter.removeAllItems();
        // A blank book id leaves the chapter combo empty.
        if (StringUtils.isNotBlank(bookId))
            BaseCommonReaderPanel.updateChapterNumbersInCombo(getLibrary(), mCurrentBookCollection, cbxChapter, bookId, false);
    }

    private void updateVerseCombo(String bookId, String chapterNum)
    {
        cbxVerse.removeAllItems();
        // A blank chapter leaves the verse combo empty.
        if (StringUtils.isNotBlank(chapterNum))
            BaseCommonReaderPanel.updateVerseNumbersInCombo(getLibrary(), mCurrentBookCollection, cbxVerse, bookId, chapterNum);
    }

    private BookCollection getSelectedBookCollection()
    {
        return cbxBc.getSelectedBookCollection();
    }

    private String getSelectedBookId()
    {
        String bookId = "";
        // Book items have the form "<id> - <name>", and the text before the first hyphen is
        // returned trimmed, e.g. "GEN - Genesis" gives "GEN"; no selection or a blank item gives
        // "".
        String selectedBook = (String)cbxBook.getSelectedItem();
        if (selectedBook != null && StringUtils.isNotBlank(selectedBook))
        {
            int pos = selectedBook.indexOf("-");
            bookId = selectedBook.substring(0, pos).trim();
        }
        return bookId;
    }

    private String getSelectedChapterNumber()
    {
        // Returns "" instead of null when nothing is selected, so the equals checks in
        // updateCombos and the Reference built in saveVideo always get a string.
        return cbxChapter.getSelectedIndex() >= 0 ? (String)cbxChapter.getSelectedItem() : "";
    }

    private String getSelectedVerseNumber()
    {
        return cbxVerse.getSelectedIndex() >= 0 ? (String)cbxVerse.getSelectedItem() : "";
    }

    @Override
    protected void initialiseDialog(Video video)
    {
        super.initialiseDialog(video);

        // Set so that the selections made below do not trigger cascading refills that would clear
        // the combos just filled.
        mUpdatingCombos = true;

        if (video != null && video.hasPlacements())
        {
            // Only the first placement is loaded into the form.
            Placement placement = video.getPlacements().get(0);
            cbxPosition.setSelectedPosition(placement.getPosition());
            Reference ref = new Reference(placement.getReference());

            // A reference with no collection id falls back to the library's first collection.
            String bcId = (StringUtils.isNotBlank(ref.getBookCollectionId())) ? ref.getBookCollectionId() :
                getLibrary().getFirstBookCollection().getId();
            mCurrentBookCollection = getLibrary().getBookCollectionFromId(bcId);
            cbxBc.setSelectedBookCollection(bcId);
            updateBookCombo(bcId);
            // Cleared so that items left from construction do not remain when the reference has no
            // book or chapter.
            cbxChapter.removeAllItems();
            cbxVerse.removeAllItems();

            if (ref.hasBookId())
            {
                // Try to select the correct bookid in menu.
                for (int i = 0; i < cbxBook.getItemCount(); i++)
                {
                    String itemStr = cbxBook.getItemAt(i);
                    // Matching on the id plus " - " avoids prefix clashes, e.g. "JO" does not
                    // match "JOB - Job".
                    if (itemStr.startsWith(ref.getBookId() + " - "))
                    {
                        cbxBook.setSelectedIndex(i);
                        mCurrentBookId = ref.getBookId();
                        break;
                    }
                }

                // Repopulate chapter combo.
                updateChapterCombo(mCurrentBookId);
            }

            // When no book matched, mCurrentBookId keeps its earlier value and the chapter combo
            // was refilled for that value.
            if (ref.getChapterNumber() > 0)
            {
                // Select the chapter number in combo.
                cbxChapter.setSelectedItem(ref.getChapterNumberAsString());
                // Recording the chapter means a later updateCombos sees no change and does not
                // refill verses, which would lose the selection below.
                mCurrentChapterNum = ref.getChapterNumberAsString();

                // Fill verse combo.
                updateVerseCombo(mCurrentBookId, mCurrentChapterNum);
            }

            // A non-editable combo ignores setSelectedItem for a value not in its list, so a verse
            // range that is not an item leaves the verse combo without a new selection.
            if (ref.hasVerse() && cbxVerse != null)
                cbxVerse.setSelectedItem(ref.getVerseRange());
        }

        mUpdatingCombos = false;
    }

    @Override
    protected void saveVideo(Video video)
    {
        super.saveVideo(video);

        String bookId = getSelectedBookId();
        String chapterNum = getSelectedChapterNumber();
        // mCurrentBookCollection matches the collection combo because updateCombos syncs it on
        // every collection change; book, chapter and verse may be "" when nothing is selected.
        Reference ref = new Reference(mCurrentBookCollection.getId(), bookId, chapterNum, getSelectedVerseNumber());

        // Any existing placements are discarded and replaced by the single one built here.
        video.getPlacements().clear();
        video.getPlacements().add(cbxPosition.getSelectedPosition(), ref.getUsfmReferenceString());
    }

    /**
     * True while code is filling or selecting combos, so that the action listener ignores the
     * events this causes.
     */
    private boolean mUpdatingCombos = false;

    /**
     * Collection, book id and chapter that the dependent combos were last filled for, compared
     * against the live selections in updateCombos.
     */
    private BookCollection mCurrentBookCollection;
    private String mCurrentBookId;
    private String mCurrentChapterNum;

    private PlacementPositionComboBox cbxPosition;
    private BookCollectionComboBox cbxBc;
    private JComboBox<String> cbxBook;
    private JComboBox<String> cbxChapter;
    private JComboBox<String> cbxVerse;
}
