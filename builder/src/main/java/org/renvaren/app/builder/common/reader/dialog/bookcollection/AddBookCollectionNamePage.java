/*
 * Edits the name, short name and description of a book collection. Document listeners save into
 * the collection on every edit, and the app is marked modified only when a value has actually
 * changed. While the user has not typed a short name of their own, edits copy the name into the
 * short name, as long as the name is 10 characters or fewer. The mPauseListeners flag stops
 * listeners and save from reacting while code itself sets field text, both in update and during
 * that copy.
 */
package org.renvaren.app.builder.common.reader.dialog.bookcollection;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class AddBookCollectionNamePage extends BaseWizardPage {

    private final BookCollection mBookCollection;
    private final AddBooksInfo mAddBooksInfo;

    private final JTextField txtName;
    private final JTextField txtDescription;
    private final JTextField txtAbbrev;

    /**
     * True only while code sets field text; listeners and save return early so that these
     * programmatic changes are not treated as user edits.
     */
    private boolean mPauseListeners = false;
    /**
     * True once the short name holds non-blank text the user chose; while it is true, name edits
     * no longer overwrite the short name.
     */
    private boolean mShortNameEdited = false;

    /**
     * Create the panel.
     * @param settings the current Settings object
     * @param addBooksInfo controls what pages are shown of the Add Book Collection wizard
     * @param bc a book collection
     */
    public AddBookCollectionNamePage(Settings settings, AddBooksInfo addBooksInfo, BookCollection bc) {
        super(settings);
        mAddBooksInfo = addBooksInfo;
        mBookCollection = bc;
        FormLayout layout = new FormLayout(
                "12dlu, 6dlu, 60dlu, 50dlu, 100dlu, 6dlu, 70dlu, 10dlu:grow, 20dlu",
                "20dlu, 0dlu, pref, 4dlu, 15dlu, 15dlu, pref, 4dlu, 15dlu, 15dlu, pref, 4dlu, 15dlu");
        setLayout(layout);

        // Shared by the name and description fields, so a description edit also runs the
        // name-to-short-name copy check.
        SimpleDocumentListener nameListener = e -> updateOnNameChange();
        SimpleDocumentListener shortNameListener = e -> updateOnShortNameChange();

        JLabel lbl = buildMultiLineLabel(getString("Book_Collection_Wizard_Name_Page_Name_Info"));
        add(lbl, "2, 3, 7, 1");

        lbl = buildLabel(getString("Name"));
        add(lbl, "3, 5, 1, 1");

        txtName = new JTextField();
        add(txtName, "4, 5, 2, 1");
        txtName.getDocument().addDocumentListener(nameListener);

        lbl = buildMultiLineLabel(getString("Book_Collection_Wizard_Name_Page_Short_Name_Info"));
        add(lbl, "2, 7, 7, 1");

        lbl = buildLabel(getString("Book_Collection_Short_Name"));
        add(lbl, "3, 9, 1, 1");

        txtAbbrev = new JTextField();
        add(txtAbbrev, "4, 9, 1, 1");
        txtAbbrev.getDocument().addDocumentListener(shortNameListener);

        lbl = buildMultiLineLabel(getString("Book_Collection_Wizard_Name_Page_Description_Info"));
        add(lbl, "2, 11, 7, 1");

        lbl = buildLabel(getString("Description"));
        add(lbl, "3, 13, 1, 1");

        txtDescription = new JTextField();
        add(txtDescription, "4, 13, 4, 1");
        txtDescription.getDocument().addDocumentListener(nameListener);
    }

    private void updateOnNameChange() {
        if (mPauseListeners)
            return;
        String bcName = txtName.getText();
        // The length test uses the untrimmed name. For example, "Genesis" (7 characters) is
        // copied, but once the name grows to "Genesis Study" (13) copying stops and the short name
        // keeps "Genesis".
        if (!mShortNameEdited && bcName.length() <= 10) {
            // Pausing keeps the short-name listener from running. Otherwise it would see non-blank
            // text, set mShortNameEdited, and block all later copies.
            mPauseListeners = true;
            txtAbbrev.setText(bcName);
            mPauseListeners = false;
        }
        notifyPageContentsChanged();
        save();
    }

    private void updateOnShortNameChange() {
        if (mPauseListeners)
            return;
        // Clearing the short name resets the flag to false, so the next name edit copies the name
        // across again.
        mShortNameEdited = StringUtils.isNotBlank(txtAbbrev.getText().trim());
        notifyPageContentsChanged();
        save();
    }

    @Override
    public String getPageTitle() {
        return getString("Book_Collection_Wizard_Name_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Book_Collection_Wizard_Name_Page_Subtitle");
    }

    @Override
    public boolean isPageShown() {
        // Unlike the footer and restrictions pages, this page is hidden only for COMMON_BIBLES and
        // is still shown for AUDIO_ONLY.
        return (mAddBooksInfo == null || mAddBooksInfo.getType() != AddBooksType.COMMON_BIBLES);
    }

    @Override
    protected boolean onNextButtonClick() {
        save();
        return true;
    }

    @Override
    public boolean isNextButtonDefault() {
        return true;
    }

    @Override
    public boolean canNext() {
        String bcName = txtName.getText().trim();
        String bcAbbrev = txtAbbrev.getText().trim();
        // The description is optional; only the name and short name must be non-blank.
        return (StringUtils.isNotBlank(bcName) &&
                 StringUtils.isNotBlank(bcAbbrev));
    }

    @Override
    public void save() {
        AppDefinition app = getAppDefinition();
        // Returning while paused stops the setText calls in update from writing the same values
        // back.
        if (app == null || mPauseListeners)
            return;

        String bcName = txtName.getText().trim();
        String bcDescription = txtDescription.getText().trim();
        String bcAbbrev = txtAbbrev.getText().trim();
        // Compares the trimmed field values with the first text of each collection value. All
        // three are written, and the app is marked modified, only if at least one differs, so a
        // save from Next with nothing changed leaves the modified flag alone.
        if (!mBookCollection.getName().getFirstText().equals(bcName) ||
                !mBookCollection.getDescription().getFirstText().equals(bcDescription) ||
                !mBookCollection.getAbbrev().getFirstText().equals(bcAbbrev)) {
            mBookCollection.setName(bcName);
            mBookCollection.setDescription(bcDescription);
            mBookCollection.setAbbrev(bcAbbrev);
            app.setModified(true);
        }
    }

    @Override
    public void update() {
        if (hasAppDefinition()) {
            // Loading is paused, so none of the three setText calls triggers the copy logic or a
            // save.
            mPauseListeners = true;
            txtName.setText(mBookCollection.getName().getFirstText());
            txtDescription.setText(mBookCollection.getDescription().getFirstText());
            txtAbbrev.setText(mBookCollection.getAbbrev().getFirstText());
            mPauseListeners = false;
            // After loading, the short name counts as user-edited only if it is non-blank and
            // differs from the name. For example, name "John" with short name "John" gives false,
            // so copying continues, while short name "Jn" gives true.
            mShortNameEdited = StringUtils.isNotBlank(txtAbbrev.getText().trim()) &&
                    !txtAbbrev.getText().trim().equals(txtName.getText().trim());
        }
    }

    public void focusTextField() {
        txtName.requestFocus();
    }
}
