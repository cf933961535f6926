package org.renvaren.app.builder.common.reader.dialog.bookcollection;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Footer;

public class AddBookCollectionFooterPage extends BaseWizardPage {

    private final JTextArea txtCustomFooter;
    private final JRadioButton radCopyright;
    private final JRadioButton radCustom;

    /**
     * May be null; in that case isPageShown always shows the page.
     */
    private final AddBooksInfo mAddBooksInfo;
    private final BookCollection mBookCollection;

    /**
     * Create the panel.
     * @param settings the current Settings object
     * @param addBooksInfo controls what pages are shown of the Add Book Collection wizard
     * @param bc a book collection
     */
    public AddBookCollectionFooterPage(Settings settings, AddBooksInfo addBooksInfo, BookCollection bc) {
        super(settings);
        mAddBooksInfo = addBooksInfo;
        mBookCollection = bc;
        FormLayout layout = new FormLayout(
                "12dlu, 6dlu, 20dlu, 100dlu:grow, 12dlu",
                "20dlu, pref, 6dlu, 15dlu, 4dlu, 15dlu, 4dlu, 15dlu, 6dlu, 12dlu, 12dlu:grow, 6dlu");
        setLayout(layout);

        JLabel lbl = buildMultiLineLabel(getString("Book_Collection_Footer_Info"));
        add(lbl, "2, 2, 3, 1");


        JRadioButton radNone = new JRadioButton(getString("Book_Collection_Wizard_Footer_None"), true);
        add(radNone, "3, 4, 2, 1");
        radNone.addActionListener(e -> enableDisableControls());

        radCopyright = new JRadioButton(getString("Book_Collection_Wizard_Footer_Copyright"));
        add(radCopyright, "3, 6, 2, 1");
        radCopyright.addActionListener(e -> enableDisableControls());

        radCustom = new JRadioButton(getString("Book_Collection_Wizard_Footer_Custom"));
        add(radCustom, "3, 8, 2, 1");
        radCustom.addActionListener(e -> enableDisableControls());

        // Grouping makes the three choices mutually exclusive, so save sees at most one of the two
        // buttons it tests as selected.
        ButtonGroup radGroup = new ButtonGroup();
        radGroup.add(radNone);
        radGroup.add(radCopyright);
        radGroup.add(radCustom);

        txtCustomFooter = buildTextArea(null);
        JScrollPane scrollPane = new JScrollPane(txtCustomFooter);
        add(scrollPane,"4, 10, 1, 2");

        // Run once at construction so the text area starts disabled, matching the initial None
        // selection.
        enableDisableControls();
    }

    private void enableDisableControls() {
        // Text typed earlier stays in the area while it is disabled, but save reads it only when
        // Custom is selected.
        txtCustomFooter.setEnabled(radCustom.isSelected());
    }

    @Override
    public String getPageTitle() {
        return getString("Book_Collection_Wizard_Footer_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Book_Collection_Wizard_Footer_Page_Subtitle");
    }

    @Override
    public boolean isPageShown() {
        // Shown when there is no add info, or when the type is neither COMMON_BIBLES nor
        // AUDIO_ONLY.
        return (mAddBooksInfo == null ||
                (mAddBooksInfo.getType() != AddBooksType.COMMON_BIBLES &&
                        mAddBooksInfo.getType() != AddBooksType.AUDIO_ONLY));
    }

    @Override
    protected boolean onNextButtonClick() {
        save();
        return true;
    }

    @Override
    public void save() {
        Footer footer = mBookCollection.getFooter();
        // Clearing first means repeated saves replace the footer rather than append to it, and the
        // None choice leaves the footer empty.
        footer.clear();
        if (radCopyright.isSelected()) {
            footer.add(Translations.DEFAULT, "%copyright-text:" + mBookCollection.getId() + "%");
        } else if (radCustom.isSelected()) {
            String customFooter = getTextFromTextArea(txtCustomFooter);
            // Blank custom text leaves the footer empty, which has the same result as choosing
            // None.
            if (StringUtils.isNotBlank(customFooter)) {
                // HTML it up
                String[] allowableTags = new String[] {"a", "b", "i", "u"};
                String[] emptyTags = new String[] {"br", "hr"};
                // Runs the text through the XML angle-bracket conversion, with a, b, i and u given
                // as the allowed paired tags and br and hr as the allowed empty tags.
                customFooter = StringUtils.convertAngleBracketsForXml(customFooter, allowableTags, emptyTags);
                footer.add(Translations.DEFAULT, customFooter);
            }
        }
    }
}
