/*
 * Edits the footer text of a book or book collection and the CSS used to style it. Every control
 * change calls save. save rebuilds the Footer from the text area and writes direction, alignment,
 * font family and size into the collection's div.footer and span.footer styles. update does the
 * reverse: it fills the controls from the stored footer and styles, with fallbacks from the
 * collection's text settings, while mPauseListeners keeps those control changes from saving.
 * setBookCollection, and setBook when a single book is edited, must be called before update.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

import org.renvaren.app.builder.common.components.FontFamilyComboBox;
import org.renvaren.app.builder.common.components.TextDirectionComboBox;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.config.TextDirection;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Footer;

public class BookFooterPanel extends BaseCommonReaderPanel {

    private JTextArea txtFooter;
    private TextDirectionComboBox cbxFooterTextDirection;
    private JSpinner spnFooterTextSize;
    private FontFamilyComboBox cbxFooterTextFont;
    /**
     * Always needed, because styles are read from and written to the collection even when a book
     * is set.
     */
    private BookCollection mBookCollection;
    private Book mBook;

    public BookFooterPanel(CommonReaderSettings settings) {
        super(settings);
        buildPanel();
    }

    private void buildPanel() {
        FormLayout layout = new FormLayout("6dlu, 12dlu, 80dlu, 40dlu, 90dlu, 10dlu:grow, 12dlu",
                "12dlu, 12dlu, pref, 6dlu, pref, 9dlu, 15dlu, 15dlu, 15dlu, 10dlu, 12dlu," +
                    "12dlu, pref, 8dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu");
        setLayout(layout);

        // Three listener types all route to save, one each for the combo boxes, the spinner and
        // the text area.
        ActionListener actionListener = e -> save();
        ChangeListener changeListener = e -> save();
        SimpleDocumentListener listener = e -> save();

        JLabel lbl = buildBoldLabel(getString("Book_Collection_Footer_Title"));
        add(lbl, "2, 2, 5, 1");
        lbl = buildMultiLineLabel(getString("Book_Collection_Footer_Info"));
        add(lbl, "2, 3, 5, 1");

        lbl = buildMultiLineLabel(getString("About_Info_2"));
        add(lbl, "2, 5, 5, 1");
        txtFooter = buildTextArea(listener);
        JScrollPane scrollPane = new JScrollPane(txtFooter);
        add(scrollPane, "3, 7, 4, 4");

        lbl = buildBoldLabel(getString("Book_Collection_Footer_Styles_Title"));
        add(lbl, "2, 12, 5, 1");
        lbl = buildMultiLineLabel(getString("Book_Collection_Footer_Styles_Info"));
        add(lbl, "2, 13, 5, 1");

        // Footer Text Font
        lbl = new JLabel(getString("Text_Font"));
        add(lbl, "3, 15, 1, 1");
        cbxFooterTextFont = new FontFamilyComboBox();
        cbxFooterTextFont.addActionListener(actionListener);
        add(cbxFooterTextFont, "4, 15, 2, 1");

        // Footer Text Size
        lbl = new JLabel(getString("Book_Collection_Footer_Text_Size"));
        add(lbl, "3, 17, 1, 1");
        // Starts at 80 percent and ranges from 5 to 200 in steps of 1. The model holds Integers,
        // which save casts the value back to.
        SpinnerModel modelCode = new SpinnerNumberModel(80, 5, 200, 1);
        spnFooterTextSize = new JSpinner(modelCode);
        add(spnFooterTextSize, "4, 17, 1, 1");
        spnFooterTextSize.addChangeListener(changeListener);
        lbl = new JLabel(" %");
        add(lbl, "5, 17, 1, 1");

        // Footer Text Direction
        lbl = new JLabel(getString("Text_Direction"));
        add(lbl, "3, 19, 1, 1");
        cbxFooterTextDirection = new TextDirectionComboBox();
        cbxFooterTextDirection.addActionListener(actionListener);
        add(cbxFooterTextDirection, "4, 19, 2, 1");
    }

    private void save() {
        if (!this.mPauseListeners) {
            // footer
            String footer = getTextFromTextArea(txtFooter);
            // The footer is cleared first, so it ends with at most one entry; blank text leaves it
            // empty.
            getFooter().clear();
            if (StringUtils.isNotBlank(footer)) {
                String[] allowableTags = new String[] { "a", "b", "i", "u", "div", "span" };
                String[] emptyTags = new String[] { "br", "hr", "img" };
                // The text is converted with the listed tag names and the empty tags br, hr and
                // img, then stored as the footer's single entry.
                footer = StringUtils.convertAngleBracketsForXml(footer, allowableTags, emptyTags);
                getFooter().add("", footer);
            }

            // style info
            Styles styles = mBookCollection.getStylesInfo().getStyles();
            // getOrAddStyle creates either rule if it is missing, so save always leaves both rules
            // in the collection's styles.
            Style divStyle = styles.getOrAddStyle("div.footer");
            Style spanStyle = styles.getOrAddStyle("span.footer");

            // direction
            TextDirection footerDirection = cbxFooterTextDirection.getSelectedTextDirection();
            divStyle.addOrModifyDeclaration("direction", footerDirection.getText());
            // Right-to-left text is right-aligned, and every other direction is left-aligned.
            if (footerDirection == TextDirection.RIGHT_TO_LEFT) {
                divStyle.addOrModifyDeclaration("text-align", "right");
            } else {
                divStyle.addOrModifyDeclaration("text-align", "left");
            }

            // font family
            String footerFontfamily = cbxFooterTextFont.getSelectedFontFamily();
            spanStyle.addOrModifyDeclaration("font-family", footerFontfamily);

            // size
            int footerFontSize = (Integer)spnFooterTextSize.getValue();
            // The spinner value becomes a percentage, so 80 is written as 80%.
            spanStyle.addOrModifyDeclaration("font-size", footerFontSize + "%");
        }
    }

    @Override
    public void update() {
        // Paused because setting the text area, spinner and combo boxes below fires their
        // listeners, which would otherwise call save with half-loaded values.
        this.mPauseListeners = true;

        // footer stuff
        updateTextFont(txtFooter);
        // Only the footer's first entry is shown, which matches save writing at most one.
        String footer = StringUtils.convertLtGtToAngleBrackets(getFooter().getFirstText());
        setTextInTextArea(txtFooter, footer);

        // style info
        Styles styles = mBookCollection.getStylesInfo().getStyles();
        // Unlike save, these lookups are null-checked below, since either style may not exist yet.
        Style divStyle = styles.getStyle("div.footer");
        Style spanStyle = styles.getStyle("span.footer");

        // font family
        String fontFamily = spanStyle != null ? spanStyle.getPropertyValue("font-family") : null;
        if (StringUtils.isBlank(fontFamily)) {
            // A missing font family falls back to the collection's own text font.
            fontFamily = mBookCollection.getStylesInfo().getTextFontFamily();
        }

        // size
        int fontSize = spanStyle != null ? spanStyle.getPropertyIntegerValue("font-size") : 0;
        // A missing or non-positive size falls back to 80, the same as the spinner's starting
        // value.
        if (fontSize <= 0) {
            fontSize = 80;
        }

        // direction
        String dir = divStyle != null ? divStyle.getPropertyValue("direction") : null;
        if (StringUtils.isBlank(dir)) {
            // A missing direction falls back to the collection's text direction.
            dir = mBookCollection.getStylesInfo().getTextDirection().getText();
        }

        // set controls
        this.cbxFooterTextFont.setAppDefinition(getLibrary());
        this.cbxFooterTextFont.setSelectedFontFamily(fontFamily);
        this.spnFooterTextSize.setValue(fontSize);
        this.cbxFooterTextDirection.setSelectedTextDirection(TextDirection.fromString(dir));

        this.mPauseListeners = false;
    }

    public void setBookCollection(BookCollection bc) {
        this.mBookCollection = bc;
    }

    public void setBook(Book book) {
        this.mBook = book;
    }

    public Footer getFooter() {
        // A set book's footer is edited instead of the collection's, although the styles always
        // come from the collection.
        return this.mBook != null ? this.mBook.getFooter() : this.mBookCollection.getFooter();
    }

}
