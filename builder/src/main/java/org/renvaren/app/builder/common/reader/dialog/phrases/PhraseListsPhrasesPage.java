/*
 * A wizard page that asks for the characters that end a phrase and is shown only at phrase timing
 * level. When the page is shown, initialise sets the app definition and picks a font from the
 * book's or the collection's styles for the text field, then loads the current characters. save
 * trims the text and stores it in the shared PhrasesInfo on Next.
 */
package org.renvaren.app.builder.common.reader.dialog.phrases;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.TimingLevel;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;

public class PhraseListsPhrasesPage extends BaseWizardPage {

    //region Members
    private final PhrasesInfo mInfo;
    private final JTextField txtPhraseEndChars;
    //endregion

    //region Constructor and initialisation
    public PhraseListsPhrasesPage(Settings settings, PhrasesInfo info) {
        super(settings);
        mInfo = info;

        // Column 4 is a fixed 140dlu, so the field spanning columns 3 and 4 stays a constant width
        // while column 5 grows.
        FormLayout layout = new FormLayout("12dlu, 12dlu, 20dlu, 140dlu, 20dlu:grow, 20dlu",
                "18dlu, pref, 8dlu, 15dlu, 8dlu, pref");
        setLayout(layout);

        String questions = getString("Audio_Phrase_Lists_Wizard_Phrases_Info");
        JLabel lbl = buildMultiLineLabel(questions);
        add(lbl, "2, 2, 4, 1");

        txtPhraseEndChars = new JTextField();
        add(txtPhraseEndChars, "3, 4, 2, 1");

        questions = getString("Audio_Features_Phrase_Ending_Characters_Info_2");
        lbl = buildMultiLineLabel(questions);
        add(lbl, "3, 6, 3, 1");
    }
    //endregion

    //region Initialise the data
    @Override
    public void initialise() {
        setAppDefinition(mInfo.getLibrary());
        Font customFont = getCustomFont(mInfo.getLibrary(), mInfo.getBookCollection(), mInfo.getBook());
        // A null result keeps the field's existing font. This happens when there is no library, or
        // when neither a usable book nor a collection is given.
        if (customFont != null)
            txtPhraseEndChars.setFont(customFont);
        txtPhraseEndChars.setText(mInfo.getPhraseEndingChars());
        updateControls();
    }

    /**
     * The book's own font family wins when the book is present and does not use default styles.
     * Otherwise the collection's family is used. A family that is not found in the config fonts
     * falls back to the no-argument getCustomFont(). A book that uses defaults defers to the
     * collection, and with no collection the result is null.
     */
    private Font getCustomFont(AppLibrary library, BookCollection bc, Book book) {
        Font javaFont = null;
        if (library != null) {
            if (book != null && !book.getStylesInfo().isUseDefaults()) {

                // The book uses custom fonts, not the defaults
                String fontFamily = book.getStylesInfo().getTextFontFamily();
                org.renvaren.app.lib.common.config.font.Font bookFont = library.getConfig().getFonts().getFirstFontVariantForFamily(fontFamily);
                javaFont = (bookFont != null) ? getCustomFont(bookFont) : getCustomFont();
            } else if (bc != null) {

                // Use the defaults for the given book collection
                String fontFamily = bc.getStylesInfo().getTextFontFamily();
                org.renvaren.app.lib.common.config.font.Font bcFont = library.getConfig().getFonts().getFirstFontVariantForFamily(fontFamily);
                javaFont = (bcFont != null) ? getCustomFont(bcFont) : getCustomFont();
            }
        }
        return javaFont;
    }
    //endregion

    //region Save the data
    @Override
    public void save() {
        // Trimming drops whitespace at both ends, so " .?! " is stored as ".?!".
        mInfo.setPhraseEndingChars(txtPhraseEndChars.getText().trim());
    }
    //endregion

    //region Methods to control the contents of the page

    private void updateControls() {
    }

    @Override
    public boolean isPageShown() {
        // The page is skipped for any timing level other than PHRASE_LEVEL.
        return mInfo.getTimingLevel() == TimingLevel.PHRASE_LEVEL;
    }

    @Override
    public String getPageTitle() {
        return getString("Audio_Phrase_Lists_Wizard_Phrases_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Audio_Phrase_Lists_Wizard_Phrases_Subtitle");
    }

    @Override
    protected boolean onNextButtonClick() {
        save();
        return true;
    }
    //endregion
}
