/*
 * Shows a dialog for trying out an eSpeak voice on sample text before it is used for audio phrase
 * lists. The constructor builds the form and fills the voice list from the eSpeak data folder when
 * that folder exists. It preselects the wizard's language code and fills the text area with up to
 * five phrases from the first chapter of the chosen book. A document listener keeps the Speak
 * button enabled only while the text is not blank. Clicking Speak runs the espeak program on the
 * current text with the selected voice.
 */
package org.renvaren.app.builder.common.reader.dialog.phrases;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.EspeakVoiceComboBox;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.espeak.EspeakVoices;
import org.renvaren.app.lib.common.media.LabeledPhrases;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.phrases.PhraseListWriter;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;

public class TestEspeakVoiceDialog extends BaseDialog {
    private final EspeakVoiceComboBox cbxVoiceCode;
    private final JTextArea txtMessage;
    private final JButton btnSpeak;

    public TestEspeakVoiceDialog(Window window, PhrasesInfo info) {
        super(window, StringManager.INSTANCE.getString("Audio_Phrase_Lists_Wizard_Test_Voice_Title"));

        JLabel lbl;

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        setContentPane(mainPanel);

        JPanel buttonPanel = buildCloseButtonPanel();
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

        JPanel formPanel = new JPanel();
        // Cell constraints below follow JGoodies' "column, row, column span, row span" form, so
        // "2, 2, 6, 1" lays the info label across columns 2 through 7 of this column spec.
        FormLayout layout = new FormLayout("12dlu, 12dlu, 60dlu, 40dlu, 40dlu:grow, 6dlu, 60dlu, 6dlu",
                "20dlu, pref, 3dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 8dlu");
        formPanel.setLayout(layout);

        // The listener calls updateButtons, which reads btnSpeak, so no text may be put into the
        // area before btnSpeak is assigned further down; the sample text is only set after that.
        SimpleDocumentListener listener = e -> { updateButtons(); };

        DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
        // Height is 150 plus 50 vertical dialog units converted to pixels for this window's font;
        // width is the larger of 500 pixels and 350 horizontal dialog units.
        int usedHeight = unitConverter.dialogUnitYAsPixel(150, this);
        usedHeight += unitConverter.dialogUnitYAsPixel(50, this);
        int usedWidth = Math.max(500, unitConverter.dialogUnitXAsPixel(350, this));
        this.setSize(usedWidth, usedHeight);

        this.setLocationRelativeTo(window);

        lbl = buildMultiLineLabel(getString("Audio_Phrase_Lists_Wizard_Test_Voice_Info"));
        formPanel.add(lbl, "2, 2, 6, 1");
        lbl = buildLabel(getString("Audio_Phrase_Lists_Wizard_Aeneas_Language_Code"));
        formPanel.add(lbl, "3, 4, 1, 1");

        cbxVoiceCode = new EspeakVoiceComboBox();
        formPanel.add(cbxVoiceCode, "4, 4, 2, 1");
        // Voices are loaded only when the eSpeak data folder exists; without it the combo box
        // keeps the list it starts with, and the language code is still passed for selection.
        String eSpeakFolder = info.getEspeakDataFolder();
        if (FileUtils.directoryExists(eSpeakFolder)) {
            EspeakVoices voices = FileManager.getAvailableEspeakVoices(eSpeakFolder);
            cbxVoiceCode.setVoices(voices);
        }
        cbxVoiceCode.setSelectedVoice(info.getLanguageCode());

        txtMessage = buildTextArea(listener);
        JScrollPane scrollPane = new JScrollPane(txtMessage);
        formPanel.add(scrollPane, "3, 6, 3, 4");

        btnSpeak = new JButton();
        btnSpeak.setText(getString("Audio_Phrase_Lists_Wizard_Aeneas_Voice_Speak"));
        btnSpeak.addActionListener((ActionEvent e) -> { speak(); });
        formPanel.add(btnSpeak, "7, 6, 1, 1");

        mainPanel.add(formPanel, BorderLayout.CENTER);

        // Sample text comes from the wizard's chosen book, or else the collection's first book,
        // and the book is loaded through BookManager before its first chapter is read.
        Book book = (info.getBook() != null) ? info.getBook() : info.getBookCollection().getFirstBook();
        if (book != null) {
            BookManager bm = new BookManager(info.getLibrary());
            bm.loadBookIfNotAlready(info.getBookCollection(), book);

            Chapter chapter = book.getFirstChapter();
            if (chapter != null) {
                Config config = info.getLibrary().getConfig();
                PhraseListWriter writer = new PhraseListWriter(info, config.getMarkers());
                LabeledPhrases phrases = writer.getLabeledPhrases(book, chapter);
                if (phrases != null && !phrases.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    // At most five phrases are joined with single spaces: a chapter with eight
                    // phrases gives the first five, one with three gives all three.
                    for (int i = 0; i < phrases.size() && i < 5; i++) {
                        if (i > 0) {
                            sb.append(" ");
                        }
                        sb.append(phrases.get(i).getPhrase());
                    }
                    String testMessage = sb.toString();
                    testMessage = testMessage.replace("*", "");
                    setTextInTextArea(txtMessage, testMessage);
                    // Moving the caret to the start makes the scroll pane show the beginning of
                    // the sample rather than its end.
                    txtMessage.setCaretPosition(0);
                }
            }
        }

        // Sets the button state explicitly, so with no sample phrases the area stays empty and
        // Speak starts disabled.
        updateButtons();
    }

    /**
     * Starts espeak as a separate process with the selected voice code and speed 130; the null
     * environment and directory make the child inherit this process's environment and working
     * directory. The process is not waited on and its output is not read, and an IOException, such
     * as when espeak cannot be started, is only printed.
     */
    protected void speak() {
        Runtime runtime = Runtime.getRuntime();
        String lang = cbxVoiceCode.getSelectedVoice().getCode();

        String text = txtMessage.getText();
        // Pass the text as a single argument so it is neither split on spaces nor read as options
        String[] cmd = { "espeak", "-v", lang, "-s", "130", text };
        try {
            runtime.exec(cmd, null, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void updateButtons() {
        String text = txtMessage.getText().trim();
        // Speak is enabled only when the text has at least one non-whitespace character.
        btnSpeak.setEnabled(!text.isEmpty());
    }
}
