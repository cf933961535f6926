/*
 * Edits where a BOOK menu item points: either the current book, saved as an empty link, or one
 * chosen book. A chosen book is saved as "collectionId|bookId" when the book collection combo
 * exists (settings.isSab()) and as just "bookId" otherwise. update() loads the link into the
 * controls with listeners paused, and each control change calls savePage, which writes the link
 * back and refreshes which controls are enabled.
 */
package org.renvaren.app.builder.common.reader.dialog.menuitem;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.components.BookCollectionComboBox;
import org.renvaren.app.builder.common.reader.panel.BaseCommonReaderPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Reference;

public class MenuItemBookPage extends BaseWizardPage {

    private final NavigationMenuItem mMenuItem;

    private final JRadioButton radCurrent;
    private final JRadioButton radSpecificBook;
    /**
     * This field is not final because it is only created when settings.isSab() is true; otherwise
     * it stays null, and every use checks for null first.
     */
    private BookCollectionComboBox cbxBookCollection;
    private final JComboBox<String> cbxBook;

    /**
     * Set while update() fills the controls, so the events fired by those programmatic changes do
     * not save a half-loaded link.
     */
    private boolean mPauseListeners = false;

    public MenuItemBookPage(Settings settings, AppDefinition app, NavigationMenuItem menuItem) {
        super(settings);
        setAppDefinition(app);
        mMenuItem = menuItem;

        SimpleDocumentListener listener = e -> savePage();

        String rows = "18dlu, pref, 8dlu, 15dlu, 8dlu, 15dlu, 4dlu, 15dlu, 2dlu, 15dlu";
        // Without SAB settings, the collection row and its gap have zero height because no
        // collection combo is added, so the book row follows the radio buttons directly.
        if (!settings.isSab())
            rows = "18dlu, pref, 8dlu, 15dlu, 8dlu, 15dlu, 4dlu, 0dlu, 0dlu, 15dlu";
        FormLayout layout = new FormLayout(
                "12dlu, 6dlu, 20dlu, 70dlu, 100dlu:grow, 20dlu",
                rows);
        setLayout(layout);

        ActionListener radActionListener = e -> savePage();

        JLabel lbl = buildMultiLineLabel(getString("Bottom_Navigation_Book_Info"));
        add(lbl, "2, 2, 4, 1");

        ButtonGroup buttonGroup = new ButtonGroup();
        // Both radio buttons are created selected, but adding a selected button to a group that
        // already has a selection clears it, so radCurrent starts selected until update() applies
        // the real choice.
        radCurrent = new JRadioButton(getString("Bottom_Navigation_Book_Current"), true);
        radCurrent.addActionListener(radActionListener);
        buttonGroup.add(radCurrent);
        add(radCurrent, "3, 4, 3, 1");
        radSpecificBook = new JRadioButton(getString("Bottom_Navigation_Book_Specific"), true);
        radSpecificBook.addActionListener(radActionListener);
        buttonGroup.add(radSpecificBook);
        add(radSpecificBook, "3, 6, 3, 1");

        if (settings.isSab()) {
            lbl = buildMultiLineLabel(getString("Book_Collection"));
            add(lbl, "4, 8, 1, 1");
            cbxBookCollection = new BookCollectionComboBox();
            add(cbxBookCollection, "5, 8, 1, 1");
            cbxBookCollection.addActionListener(e -> onBookCollectionChanged());
        }
        lbl = buildMultiLineLabel(getString("Book"));
        add(lbl, "4, 10, 3, 1");
        cbxBook = new JComboBox<>();
        add(cbxBook, "5, 10, 1, 1");
        cbxBook.addActionListener(e -> onBookChanged());

        update();
    }

    private void onBookChanged() {
        if (!mPauseListeners)
            savePage();
    }

    private void onBookCollectionChanged() {
        if (!mPauseListeners) {
            BookCollection bc = cbxBookCollection.getSelectedBookCollection();
            // The book list is refilled from the newly chosen collection before saving, so the
            // saved book id comes from that collection's list.
            BaseCommonReaderPanel.updateBookIdsInCombo(bc, cbxBook, true);
            savePage();
        }
    }
    private AppLibrary getLibrary() {
        return (AppLibrary)getAppDefinition();
    }

    @Override
    public String getPageTitle() {
        return getString("Bottom_Navigation_Book_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Bottom_Navigation_Book_Page_Subtitle");
    }

    @Override
    protected boolean onNextButtonClick() {
        savePage();
        return true;
    }

    @Override
    public boolean isNextButtonDefault() {
        return true;
    }

    @Override
    public boolean isPageShown() {
        return (mMenuItem.getType() == NavigationMenuItemType.BOOK);
    }

    private void enableDisableControls() {
        boolean enable = radSpecificBook.isSelected();
        if (cbxBookCollection != null)
            cbxBookCollection.setEnabled(enable);
        cbxBook.setEnabled(enable);
    }

    public void savePage() {
        if (!mPauseListeners) {
            // Choosing the current book clears the link; otherwise the link is rebuilt from the
            // selected collection id and book id.
            if (radCurrent.isSelected()) {
                mMenuItem.setLink("");
            } else {
                String bookId = StringUtils.nullToEmpty(getSelectedBookId());
                if (cbxBookCollection != null) {
                    String bcId = cbxBookCollection.getSelectedBookCollectionId();
                    mMenuItem.setLink(bcId + "|" + bookId);
                } else
                    mMenuItem.setLink(bookId);
            }
            // Enabling is refreshed after every save, so the combos are active only while the
            // specific-book option is selected.
            enableDisableControls();
        }
    }

    @Override
    public void update() {
        if (mMenuItem != null) {
            mPauseListeners = true;
            if (cbxBookCollection != null) {
                cbxBookCollection.setLibrary(getLibrary());
            }
            // A non-empty link is parsed as a Reference. If it carries a collection id and the
            // collection combo exists, that collection is selected and its books are loaded. If
            // the id matches no collection, the books of the library's first collection are loaded
            // instead.
            if (mMenuItem.getLink().hasText()) {
                radSpecificBook.setSelected(true);
                Reference ref = new Reference(mMenuItem.getLink().getFirstText());
                if (ref.hasBookCollectionId() && (cbxBookCollection != null)) {
                    cbxBookCollection.setSelectedBookCollection(ref.getBookCollectionId());
                    BookCollection bc = cbxBookCollection.getSelectedBookCollection();
                    if (bc == null)
                        bc = getLibrary().getFirstBookCollection();
                    BaseCommonReaderPanel.updateBookIdsInCombo(bc, cbxBook, true);
                }
                if (ref.hasBookId()) {
                    // The book list can still be empty at this point, when the link has no
                    // collection id or there is no collection combo, so it is filled from the
                    // first collection before the book is selected.
                    if (cbxBook.getItemCount() == 0)
                        BaseCommonReaderPanel.updateBookIdsInCombo(getLibrary().getFirstBookCollection(), cbxBook, true);
                    setSelectedBookId(ref.getBookId());
                }
            } else {
                radCurrent.setSelected(true);
            }
            // The book list is filled even when the current book is chosen, so switching to a
            // specific book immediately offers choices.
            if (cbxBook.getItemCount() == 0)
                BaseCommonReaderPanel.updateBookIdsInCombo(getLibrary().getFirstBookCollection(), cbxBook, true);
            enableDisableControls();
            mPauseListeners = false;
        }
    }

    /**
     * Book items have the form "ID - Name", and the text before the first '-' is trimmed, so "MAT
     * - Matthew" gives "MAT". Without a selection, the result is null.
     */
    private String getSelectedBookId() {
        String bookId = null;
        String selectedBook = (String)cbxBook.getSelectedItem();
        if ((selectedBook != null) && StringUtils.isNotBlank(selectedBook)) {
            int pos = selectedBook.indexOf("-");
            bookId = selectedBook.substring(0, pos).trim();
        }
        return bookId;
    }

    private void setSelectedBookId(String bookId) {
        // Selects the first item that starts with the id followed by " - ". If no item matches,
        // the selection is left unchanged.
        for (int i = 0; i < cbxBook.getItemCount(); i++) {
            String itemStr = cbxBook.getItemAt(i);
            if (itemStr.startsWith(bookId + " - ")) {
                cbxBook.setSelectedIndex(i);
                break;
            }
        }
    }
}
