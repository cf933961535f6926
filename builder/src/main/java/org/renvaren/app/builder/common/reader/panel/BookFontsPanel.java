/*
 * Edits which fonts a book collection or a single book may use, held as a FontChoice on the book
 * when one is set and otherwise on the collection. The StyleLevel given at construction fixes the
 * radio buttons. Collection level offers all fonts or selected fonts, and book level offers the
 * collection's fonts or selected fonts; only the selected-fonts choice shows the font table.
 * update must run before any user input, since it supplies the collection, book and app definition
 * that every handler reads. Switching to selected fonts with an empty list seeds the list with the
 * default text font plus each font that passes a check against the character inventory.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.components.FontChooserListener;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.table.FontChooserTablePane;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.config.CharacterInventory;
import org.renvaren.app.lib.common.config.style.StyleLevel;
import org.renvaren.app.lib.scripture.config.FontChoice;
import org.renvaren.app.lib.scripture.config.FontChoiceType;
import org.renvaren.app.lib.scripture.config.StylesInfo;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class BookFontsPanel extends BaseCommonReaderPanel {

    private BookCollection mBookCollection;
    private Book mBook;
    /**
     * Only the buttons for the current level are created and the others stay null, which is why
     * each use is null-checked. radSelectedFonts is built at both levels.
     */
    private JRadioButton radAllFonts;
    private JRadioButton radSelectedFonts;
    private JRadioButton radCollectionFonts;
    private FontChooserTablePane mFontChooserTable;
    /**
     * Fixed in the constructor; both the radio buttons that are built and the character inventory
     * that is used depend on it.
     */
    private final StyleLevel mLevel;

    public BookFontsPanel(CommonReaderSettings settings, StyleLevel level) {
        super(settings);
        this.mLevel = level;
        buildPanel();
    }

    private void buildPanel() {
        setLayout(new BorderLayout());

        JPanel formPanel = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 6dlu, 20dlu:grow, 6dlu",
            "12dlu, pref, 6dlu, 15dlu, 2dlu, 15dlu");
        formPanel.setLayout(layout);

        ActionListener radActionListener = e -> {
            onChangedRadioButtonSetting();
        };

        String info;
        JLabel lbl;
        ButtonGroup radGroup = new ButtonGroup();
        switch(mLevel) {
            case BOOK_COLLECTION_LEVEL: {
                info = getString("Book_Fonts_Collection_Info") + " " +
                        getString("Book_Fonts_More_Info_" +
                                getSettings().getProgramAbbrev());
                lbl = buildMultiLineLabel(info);
                formPanel.add(lbl, "2, 2, 2, 1");

                radAllFonts = new JRadioButton(getString("Book_Fonts_All"), true);
                radAllFonts.addActionListener(radActionListener);
                formPanel.add(radAllFonts, "3, 4, 1, 1");
                radGroup.add(radAllFonts);

                radSelectedFonts = new JRadioButton(getString("Book_Fonts_Selected"), false);
                radSelectedFonts.addActionListener(radActionListener);
                formPanel.add(radSelectedFonts, "3, 6, 1, 1");
                radGroup.add(radSelectedFonts);
            } break;

            case BOOK_LEVEL: {
                info = getString("Book_Fonts_Info") + " " + getString("Book_Fonts_More_Info_" +
                                getSettings().getProgramAbbrev());
                lbl = buildMultiLineLabel(info);
                formPanel.add(lbl, "2, 2, 2, 1");

                radCollectionFonts = new JRadioButton(getString("Book_Fonts_Collection"), true);
                radCollectionFonts.addActionListener(radActionListener);
                formPanel.add(radCollectionFonts, "3, 4, 1, 1");
                radGroup.add(radCollectionFonts);

                radSelectedFonts = new JRadioButton(getString("Book_Fonts_Selected"), false);
                radSelectedFonts.addActionListener(radActionListener);
                formPanel.add(radSelectedFonts, "3, 6, 1, 1");
                radGroup.add(radSelectedFonts);
            } break;
        }
        // "First" and "Center" are the BorderLayout names for the top and middle areas, so the
        // radio form sits above the font table.
        add(formPanel, "First");

        mFontChooserTable = new FontChooserTablePane(getSettings());
        mFontChooserTable.setBorder(SwingUtils.createLineBorderWithPadding(this.dialogUnitYToPixels(6),
            this.dialogUnitXToPixels(28), this.dialogUnitYToPixels(2),
            this.dialogUnitXToPixels(6), Color.LIGHT_GRAY));
        add(mFontChooserTable, "Center");
    }

    private void onChangedRadioButtonSetting() {
        // The new type is stored first so that getFontChoice().getType() below sees the button
        // just clicked.
        saveFontChoice();

        if (getFontChoice().getType() == FontChoiceType.SELECTED_FONTS) {
            // Seeding happens only when the list is empty, so families the user has already picked
            // are kept across later switches.
            if (getFontChoice().getFontFamilies().isEmpty()) {
                StylesInfo stylesInfo = mBookCollection.getStylesInfo(mBook);
                String defaultFontFamily = stylesInfo.getTextFontFamily();
                List<String> fontFamilies = this.getAppConfig().getFonts().getTextFamilyNames();
                for (String fontFamily : fontFamilies) {
                    // The default text font family from the book's styles is added without
                    // checking it against the characters.
                    if (fontFamily.equals(defaultFontFamily)) {
                        getFontChoice().getFontFamilies().add(fontFamily);
                    } else {
                        CharacterInventory chars = getCharacterInventory();
                        Font javaFont = this.getCustomFont(fontFamily);
                        // Validation runs without showing a message. This code treats a result of
                        // 0 as a pass, and any other result leaves the font out.
                        int results = this.validateFontForCharacterInventory(chars, javaFont, false);
                        if (results == 0) {
                            getFontChoice().getFontFamilies().add(fontFamily);
                        }
                    }
                }
            }
            mFontChooserTable.updateTable();
        }

        // enable/disable controls
        enableOrDisableControls();
    }

    private void enableOrDisableControls() {
        // The table is shown only while the selected-fonts button is on. revalidate lays the panel
        // out again so the centre area appears or disappears to match.
        boolean isCustom = (radSelectedFonts != null && radSelectedFonts.isSelected());
        mFontChooserTable.setVisible(isCustom);
        revalidate();
    }

    private void saveFontChoice() {
        // Skipped while update is loading stored values, so filling the controls never writes back
        // into the FontChoice.
        if (!this.mPauseListeners) {
            FontChoice fontChoice = getFontChoice();

            if (radAllFonts != null && radAllFonts.isSelected()) {
                fontChoice.setType(FontChoiceType.ALL_FONTS);
            } else if (radCollectionFonts != null && radCollectionFonts.isSelected()) {
                fontChoice.setType(FontChoiceType.BOOK_COLLECTION_FONTS);
            } else if (radSelectedFonts.isSelected()) {
                fontChoice.setType(FontChoiceType.SELECTED_FONTS);
            }

            // enable/disable controls
            enableOrDisableControls();
        }
    }

    public void update(AppLibrary app, BookCollection bc, Book book) {
        // Listeners are paused while loading and are re-enabled only at the end, once the table
        // and its visibility reflect the stored choice.
        this.mPauseListeners = true;
        setAppDefinition(app);
        this.mBookCollection = bc;
        this.mBook = book;

        FontChoice fontChoice = getFontChoice();
        // A stored type that has no button at this level, such as ALL_FONTS at book level, leaves
        // the buttons as they are.
        switch (fontChoice.getType()) {
            case ALL_FONTS: if (radAllFonts != null) radAllFonts.setSelected(true); break;
            case BOOK_COLLECTION_FONTS: if (radCollectionFonts != null) radCollectionFonts.setSelected(true); break;
            case SELECTED_FONTS: radSelectedFonts.setSelected(true); break;
        }

        mFontChooserTable.setAppDefinition(app);
        // The table shows the families held by the current FontChoice. The listener below lets it
        // validate each family against this panel's character inventory.
        mFontChooserTable.setSelectedFontFamilies(fontChoice.getFontFamilies());
        mFontChooserTable.setFontChooserListener(new FontChooserListener() {
            @Override
            public int onValidateFont(String fontFamily, boolean showMessage) {
                return validateFont(fontFamily, showMessage);
            }
        });
        mFontChooserTable.updateTable();

        enableOrDisableControls();
        this.mPauseListeners = false;
    }

    private int validateFont(String fontFamily, boolean showMessage) {
        // With no character inventory the result stays 0, so every font passes.
        int result = 0;
        CharacterInventory chars = getCharacterInventory();
        if (chars != null) {
            Font javaFont = this.getCustomFont(fontFamily);
            result = this.validateFontForCharacterInventory(chars, javaFont, showMessage);
        }
        return result;
    }

    private CharacterInventory getCharacterInventory() {
        CharacterInventory chars = null;

        switch (this.mLevel) {
            case BOOK_COLLECTION_LEVEL: {
                // At collection level every book in the collection is loaded first, so the
                // inventory covers all of them. At book level only the current book is loaded, and
                // only if it is not loaded already.
                BookManager bm = new BookManager(getLibrary());
                bm.loadAllBooksInCollection(mBookCollection);
                chars = mBookCollection.getCharacterInventory();
            } break;

            case BOOK_LEVEL:  {
                BookManager bm = new BookManager(getLibrary());
                bm.loadBookIfNotAlready(mBookCollection, mBook);
                chars = mBook.getCharacterInventory();
            } break;
        }

        // Stays null for any level other than the two handled above.
        return chars;
    }

    private FontChoice getFontChoice() {
        // The book's choice wins whenever a book is set, whatever the level; otherwise the
        // collection's choice is used.
        return mBook != null ? mBook.getFontChoice() : mBookCollection.getFontChoice();
    }

}
