package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.reader.dialog.copyright.CopyrightWizard;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.config.Metadata;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

@SuppressWarnings({"serial","this-escape"})
public class BookCopyrightPanel extends BaseCommonReaderPanel {
    // When both are set, getMetadata uses the book's metadata and ignores the collection.
    private Book mBook;
    private BookCollection mBookCollection;
    private final JTabbedPane mTabs;
    private JTextArea txtTextCopyright;
    private JTextArea txtTextCopyShareMessage;
    private JTextArea txtAudioCopyright;
    private JTextArea txtImagesCopyright;

    public BookCopyrightPanel(CommonReaderSettings settings) {
        super(settings);

        setLayout(new BorderLayout());

        // Build top portion of panel.
        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 100dlu:grow, 6dlu",
                "12dlu, pref, 6dlu, pref, 6dlu");
        infoPanel.setLayout(layout);
        JLabel lbl = buildMultiLineLabel(getString("Book_Copyright_Info"));
        infoPanel.add(lbl, "2, 2, 1, 1");
        // Two resource strings are joined with a space into one wrapping label.
        lbl = buildMultiLineLabel(getString("Book_Copyright_Info_Copyright") + " " + getString("Book_Copyright_Info_Licensing"));
        infoPanel.add(lbl, "2, 4, 1, 1");
        add(infoPanel, BorderLayout.PAGE_START);

        mTabs = new JTabbedPane();
        mTabs.setBorder(new EmptyBorder(3, 4, 0, 0));
        addTabs();
        add(mTabs, BorderLayout.CENTER);
    }

    private void addTabs() {
        // Text tab
        JPanel tabText = buildTextCopyrightPanel();
        mTabs.add(tabText, getString("Book_Copyright_Text"));

        // Audio tab
        JPanel tabAudio = buildAudioCopyrightPanel();
        mTabs.add(tabAudio, getString("Book_Copyright_Audio"));

        // Images tab
        JPanel tabImages = buildImagesCopyrightPanel();
        mTabs.add(tabImages, getString("Book_Copyright_Images"));
    }

    private JPanel buildTextCopyrightPanel() {
        // Build text copyright tab.
        JPanel panel = new JPanel();
        FormLayout layout = new FormLayout("8dlu, 50dlu:grow, 6dlu, 50dlu, 6dlu, 50dlu, 12dlu",
              "8dlu, 12dlu, 0dlu, pref, 3dlu, 15dlu, 20dlu, 18dlu, 6dlu, 18dlu, 0dlu:grow, 10dlu, 12dlu, 0dlu, pref, 3dlu, 15dlu, 15dlu, 6dlu");
        panel.setLayout(layout);
        
        // One listener serves both areas in this tab, and each change saves all four fields, not
        // only the edited one.
        SimpleDocumentListener listener = (e) -> {
            save();
        };
        
        JLabel lbl = buildBoldLabel(getString("Book_Copyright_Text_Copyright"));
        panel.add(lbl, "2, 2, 1, 1");

        lbl = buildMultiLineLabel(getProgramSpecificString("Book_Copyright_Text_Copyright_Info"));
        panel.add(lbl, "2, 4, 5, 1");

        txtTextCopyright = buildTextArea(listener);
        JScrollPane scrollPane1 = new JScrollPane(txtTextCopyright);
        panel.add(scrollPane1, "2, 6, 1, 6");

        // The buttons go into fixed cells, so every tab that uses this helper must define at least
        // seven columns and rows up to 10, as all three builders do.
        addButtonsToTab(panel, txtTextCopyright, "copyright-text");

        lbl = buildBoldLabel(getString("Book_Copyright_Text_Copy_Share_Message"));
        panel.add(lbl, "2, 13, 1, 1");

        lbl = buildMultiLineLabel(getString("Book_Copyright_Text_Copy_Share_Message_Info"));
        panel.add(lbl, "2, 15, 1, 1");

        txtTextCopyShareMessage = buildTextArea(listener);
        JScrollPane scrollPane3 = new JScrollPane(txtTextCopyShareMessage);
        panel.add(scrollPane3, "2, 17, 1, 2");
        
        return panel;
    }
    
    // The wizard button spans columns 4 to 6 on row 6, and the four symbol buttons form a 2-by-2
    // grid on rows 8 and 10. metadataName tells the wizard which field it builds.
    private void addButtonsToTab(JPanel panel, JTextArea textArea, String metadataName) {
        // Button to build a copyright statement using the copyright wizard.
        JButton btnBuildCopyright = new JButton(getString("Copyright_Wizard_Button"));
        panel.add(btnBuildCopyright, "4, 6, 3, 1");
        btnBuildCopyright.addActionListener((ActionEvent e) -> {
            buildCopyright(metadataName);
        });

        // Copyright symbol button
        JButton btnSymbolCopyright = new JButton("\u00A9");
        // Make the symbol bigger.
        float fontSize = btnSymbolCopyright.getFont().getSize() + 5.0f;
        Font symbolFont = btnSymbolCopyright.getFont().deriveFont(fontSize);
        btnSymbolCopyright.setFont(symbolFont);
        panel.add(btnSymbolCopyright, "4, 8, 1, 1");
        btnSymbolCopyright.addActionListener((ActionEvent e) -> {
            insertSymbol(textArea, "\u00A9 ");
        });

        // Sound recording copyright symbol button
        JButton btnSymbolProduction = new JButton("\u2117");
        btnSymbolProduction.setFont(symbolFont);
        panel.add(btnSymbolProduction, "6, 8, 1, 1");
        btnSymbolProduction.addActionListener((ActionEvent e) -> {
            insertSymbol(textArea, "\u2117 ");
        });

        // Registered trademark symbol button
        JButton btnSymbolRegTrademark = new JButton("\u00AE");
        btnSymbolRegTrademark.setFont(symbolFont);
        panel.add(btnSymbolRegTrademark, "4, 10, 1, 1");
        btnSymbolRegTrademark.addActionListener((ActionEvent e) -> {
            insertSymbol(textArea, "\u00AE ");
        });

        // Trademark symbol button
        JButton btnSymbolTrademark = new JButton("\u2122");
        btnSymbolTrademark.setFont(symbolFont);
        panel.add(btnSymbolTrademark, "6, 10, 1, 1");
        btnSymbolTrademark.addActionListener((ActionEvent e) -> {
            insertSymbol(textArea, "\u2122 ");
        });
    }

    // Inserts the symbol and a trailing space at the caret; the edit fires the document listener,
    // so it is saved at once. Focus returns to the text area after the button click.
    private void insertSymbol(JTextArea textArea, String symbol) {
        textArea.insert(symbol, textArea.getCaretPosition());
        textArea.requestFocus();
    }

    // isSuccessful is read once setVisible returns; on success, update() reloads every area from
    // metadata so text from the wizard appears. The collection, not the book, is passed to the
    // wizard.
    private void buildCopyright(String metadataName) {
        CopyrightWizard dlg = new CopyrightWizard(getRootWindow(), getLibrary(), getBookCollection(), metadataName, getSettings());
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            update();
        }
    }

    private JPanel buildAudioCopyrightPanel() {
        JPanel panel = new JPanel();
        FormLayout layout = new FormLayout("8dlu, 50dlu:grow, 6dlu, 50dlu, 6dlu, 50dlu, 12dlu",
              "8dlu, 12dlu, 0dlu, pref, 3dlu, 15dlu, 20dlu, 18dlu, 6dlu, 18dlu, 0dlu:grow, 10dlu");
        panel.setLayout(layout);
        
        SimpleDocumentListener listener = (e) -> {
            save();
        };

        JLabel lbl = buildBoldLabel(getString("Book_Copyright_Audio_Copyright"));
        panel.add(lbl, "2, 2, 1, 1");

        JLabel lblCopy1 = buildMultiLineLabel(getString("Book_Copyright_Audio_Copyright_Info"));
        panel.add(lblCopy1, "2, 4, 5, 1");

        txtAudioCopyright = buildTextArea(listener);
        JScrollPane scrollPane = new JScrollPane(txtAudioCopyright);
        panel.add(scrollPane, "2, 6, 1, 6");
        
        addButtonsToTab(panel, txtAudioCopyright, "copyright-audio");

        return panel;
    }

    private JPanel buildImagesCopyrightPanel() {
        JPanel panel = new JPanel();
        FormLayout layout = new FormLayout("8dlu, 50dlu:grow, 6dlu, 50dlu, 6dlu, 50dlu, 12dlu",
              "8dlu, 12dlu, 0dlu, pref, 3dlu, 15dlu, 20dlu, 18dlu, 6dlu, 18dlu, 0dlu:grow, 10dlu");
        panel.setLayout(layout);
        
        SimpleDocumentListener listener = (e) -> {
            save();
        };

        JLabel lbl = buildBoldLabel(getString("Book_Copyright_Images_Copyright"));
        panel.add(lbl, "2, 2, 5, 1");

        JLabel lblCopy1 = buildMultiLineLabel(getString("Book_Copyright_Images_Copyright_Info"));
        panel.add(lblCopy1, "2, 4, 5, 1");

        txtImagesCopyright = buildTextArea(listener);
        JScrollPane scrollPane = new JScrollPane(txtImagesCopyright);
        panel.add(scrollPane, "2, 6, 1, 6");
        
        addButtonsToTab(panel, txtImagesCopyright, "copyright-images");

        return panel;
    }
    
    // Skipped while update() fills the areas, and does nothing when neither a book nor a
    // collection is set.
    private void save() {
        if (!mPauseListeners) {
            Metadata md = getMetadata();
            if (md != null) {
                saveMetadata(md, "copyright-text", txtTextCopyright);
                saveMetadata(md, "copy-share-message", txtTextCopyShareMessage);
                saveMetadata(md, "copyright-audio", txtAudioCopyright);
                saveMetadata(md, "copyright-images", txtImagesCopyright);
            }
        }
    }

    // Each area is set with the pause flag raised, so the document events this triggers reach
    // save() but are ignored there.
    @Override
    public void update() {
        mPauseListeners = true;

        Metadata md = getMetadata();
        if (md != null) {
            updateTextArea(md, "copyright-text", txtTextCopyright);
            updateTextArea(md, "copy-share-message", txtTextCopyShareMessage);
            updateTextArea(md, "copyright-audio", txtAudioCopyright);
            updateTextArea(md, "copyright-images", txtImagesCopyright);
        }

        mPauseListeners = false;
    }

    private void saveMetadata(Metadata md, String metadataName, JTextArea textArea) {
        String content = SwingUtils.getTextFromTextArea(textArea);
        md.addOrModifyItem(metadataName, content);
    }

    // A null or blank value becomes an empty string. If the area's current font cannot display the
    // text, a custom font of the same size is requested, and the current font is kept when none is
    // returned.
    private void updateTextArea(Metadata md, String metadataName, JTextArea textArea) {
        String content = md.getItemContent(metadataName);
        content = StringUtils.isNotBlank(content) ? content : "";
        setTextInTextArea(textArea, content);
        if (!FontUtils.canDisplay(textArea.getFont(), content)) {
            Font font = getFontFileManager().getCustomFontForText(content, textArea.getFont().getSize());
            if (font != null) {
                textArea.setFont(font);
            }
        }
    }

    // Returns the book's metadata first, the collection's otherwise, and null when neither is set.
    private Metadata getMetadata() {
        Metadata result = null;
        if (mBook != null) {
            result = mBook.getMetadata();
        } else if (mBookCollection != null) {
            result = mBookCollection.getMetadata();
        }
        return result;
    }

    public Book getBook() {
        return mBook;
    }

    // Does not reload the text areas; call update() after changing the target.
    public void setBook(Book book) {
        mBook = book;
    }

    public BookCollection getBookCollection() {
        return mBookCollection;
    }

    public void setBookCollection(BookCollection bc) {
        mBookCollection = bc;
    }
}
