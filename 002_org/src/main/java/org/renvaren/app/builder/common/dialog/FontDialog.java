/*
 * Edits or creates one font entry of an app definition through a form. The constructor lays out
 * fields for family, file, style, language and features, and fills them from the given font or
 * with defaults. The Browse handler picks a font file and preselects the style read from it.
 * confirm() writes the fields back: it adds a new font when none was passed, copies a newly chosen
 * file into the data directory, stores style, language and features as named declarations, and
 * re-sorts the family's variants.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class FontDialog extends BaseDialog {
    private final AppDefinition mApp;
    /**
     * Null when the dialog was opened to add a font, until confirm() creates the entry; after that
     * it holds the added or edited font.
     */
    private Font mFont;
    private final JTextField txtFilename;
    private final JTextField txtFamily;
    private final JComboBox<String> cbxFontStyle;
    private final JTextField txtFeatures;
    private final JTextComponent txtLanguage;
    /**
     * Indexes into cbxFontStyle that must follow the order in which the items are added below.
     * Being final ints with constant values, they can serve as switch case labels in confirm().
     */
    private final int FONTSTYLE_NORMAL = 0;
    private final int FONTSTYLE_BOLD = 1;
    private final int FONTSTYLE_ITALIC = 2;
    private final int FONTSTYLE_BOLD_ITALIC = 3;

    public FontDialog(Window window, AppDefinition app, Font font, Settings settings) {
        // The title comes from a static helper because no instance method may run before the super
        // call; a null font gives the add title and any other font gives the edit title.
        super(window, FontDialog.getTitle(font));
        mApp = app;
        mFont = font;
        setSettings(settings);

        // Build the dialog box
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        setContentPane(mainPanel);

        JPanel buttonPanel = buildOkCancelButtonPanel();
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

        JPanel formPanel = new JPanel();
        // The string constraints used below read as column, row, column span, row span, so "3, 4,
        // 2, 1" puts the filename field in column 3 and stretches it across the growing column 4.
        FormLayout layout = new FormLayout(
            "12dlu, 60dlu, 120dlu, 10dlu:grow, 6dlu, 60dlu, 6dlu",
            "20dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 16dlu, 15dlu, 15dlu, 3dlu, 15dlu, 6dlu");
        formPanel.setLayout(layout);
        DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
        // The fixed size is 350 dialog units wide and 156 plus 50 tall, converted to pixels for
        // this dialog so it scales with the font.
        int usedHeight = unitConverter.dialogUnitYAsPixel(156, this) + unitConverter.dialogUnitYAsPixel(50, this);
        int usedWidth = unitConverter.dialogUnitXAsPixel(350, this);
        setSize(usedWidth, usedHeight);
        setLocationRelativeTo(window);

        JLabel lbl = buildLabel(getString("Fonts_Font_Family"));
        formPanel.add(lbl, "2, 2, 1, 1");

        txtFamily = new JTextField();
        txtFamily.setColumns(10);
        formPanel.add(txtFamily, "3, 2, 1, 1");

        lbl = buildLabel(getString("Font_Filename"));
        formPanel.add(lbl, "2, 4, 1, 1");

        txtFilename = new JTextField();
        // Read-only, so the filename changes only through Browse or the initial value taken from
        // the font.
        txtFilename.setEditable(false);
        formPanel.add(txtFilename, "3, 4, 2, 1");

        JButton btnBrowse = new JButton();
        btnBrowse.setText(getString("Button_Browse"));
        btnBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Starts in the fonts folder last saved in settings, and falls back to an empty
                // path when that folder no longer exists.
                String startDir = getSettings().getDefaultFolder("fonts");
                if (!FileUtils.directoryExists(startDir))
                    startDir = "";
                JFileChooser fileChooser = new JFileChooser();
                fileChooser.setCurrentDirectory(new File(startDir));
                fileChooser.setDialogTitle(BaseDialog.getString("Fonts_Select_Font_File"));
                fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                FileNameExtensionFilter filter = new FileNameExtensionFilter("TrueType Fonts (*.ttf)", new String[] { "ttf" });
                fileChooser.addChoosableFileFilter(filter);
                fileChooser.setFileFilter(filter);
                // The .ttf filter is preselected, but the all-files filter stays available, so
                // other files can still be chosen.
                fileChooser.setAcceptAllFileFilterUsed(true);

                int returnVal = fileChooser.showOpenDialog(FontDialog.this);
                if(returnVal == JFileChooser.APPROVE_OPTION) {
                    getSettings().setDefaultFolder("fonts", fileChooser.getCurrentDirectory().getPath());
                    String fontFilename = fileChooser.getSelectedFile().getPath();
                    txtFilename.setText(fontFilename);
                    // The style is read from the chosen file. Italic is tested before bold, so
                    // each of the four flag combinations maps to one index. The combo is assigned
                    // only later in the constructor, which works because this handler runs on a
                    // click after construction.
                    boolean isBold = FontUtils.isFontBold(fontFilename);
                    boolean isItalic = FontUtils.isFontItalic(fontFilename);
                    if(isBold && isItalic) {
                        cbxFontStyle.setSelectedIndex(FONTSTYLE_BOLD_ITALIC);
                    } else if(isItalic) {
                        cbxFontStyle.setSelectedIndex(FONTSTYLE_ITALIC);
                    } else if(isBold) {
                        cbxFontStyle.setSelectedIndex(FONTSTYLE_BOLD);
                    } else {
                        cbxFontStyle.setSelectedIndex(FONTSTYLE_NORMAL);
                    }
                }
            }
        });
        formPanel.add(btnBrowse, "6, 4, 1, 1");

        lbl = buildLabel(getString("Fonts_Font_Style"));
        formPanel.add(lbl, "2, 6, 1, 1");

        cbxFontStyle = new JComboBox<String>();
        formPanel.add(cbxFontStyle, "3, 6, 1, 1");
        // The item order fixes the indexes as Regular 0, Bold 1, Italic 2 and Bold Italic 3,
        // matching the FONTSTYLE constants.
        cbxFontStyle.addItem(getString("Font_Regular"));
        cbxFontStyle.addItem(getString("Font_Bold"));
        cbxFontStyle.addItem(getString("Font_Italic"));
        cbxFontStyle.addItem(getString("Font_Bold_Italic"));

        JLabel lbl5 = buildLabel(getString("Fonts_Graphite_Settings"));
        formPanel.add(lbl5, "2, 8, 3, 1");

        lbl5 = buildLabel(getString("Fonts_Font_Language"));
        formPanel.add(lbl5, "2, 9, 1, 1");

        txtLanguage = new JTextField();
        txtLanguage.setEditable(true);
        formPanel.add(txtLanguage, "3, 9, 1, 1");

        lbl5 = buildLabel(getString("Fonts_Font_Features"));
        formPanel.add(lbl5, "2, 11, 1, 1");

        txtFeatures = new JTextField();
        txtFeatures.setEditable(true);
        formPanel.add(txtFeatures, "3, 11, 2, 1");

        mainPanel.add(formPanel, BorderLayout.CENTER);

        // This runs after the combo items exist, so setSelectedIndex has a valid range. A new font
        // gets only the placeholder family "font1", and the first style stays selected.
        if(mFont != null) {
            txtFamily.setText(mFont.getFamily());
            txtFilename.setText(mFont.getFilename());
            if(mFont.isBoldItalic()) {
                cbxFontStyle.setSelectedIndex(FONTSTYLE_BOLD_ITALIC);
            } else if(mFont.isItalic()) {
                cbxFontStyle.setSelectedIndex(FONTSTYLE_ITALIC);
            } else if(mFont.isBold()) {
                cbxFontStyle.setSelectedIndex(FONTSTYLE_BOLD);
            } else {
                cbxFontStyle.setSelectedIndex(FONTSTYLE_NORMAL);
            }
            txtLanguage.setText(mFont.getLanguage());
            txtFeatures.setText(mFont.getFeatures());
        } else {
            txtFamily.setText("font1");
        }
    }

    private static String getTitle(Font font) {
        String stringId = (font == null) ? "Fonts_Add_Font" : "Fonts_Edit_Font";
        return StringManager.INSTANCE.getString(stringId);
    }

    protected void confirm() {
        mSuccess = true;

        // A new font is created in the app config's font list from the family text; an existing
        // font is renamed in place.
        if(mFont == null) {
            mFont = mApp.getAppConfig().getFonts().add(txtFamily.getText());
        } else {
            mFont.setFamily(txtFamily.getText());
        }

        // If the filename has changed, save the new font file
        String dataFilename = FileManager.getFullFontFilename(mFont, mApp.getDataDir());
        String srcFilename = txtFilename.getText();
        // The file is copied only when the field names a different path, compared ignoring case,
        // and that file exists; otherwise the stored filename is left as it was.
        if(!srcFilename.equalsIgnoreCase(dataFilename) && FileUtils.fileExists(srcFilename)) {
            mFont.setFilename(srcFilename);
            FileManager.copyFontIntoAppDefDir(mFont, mApp.getDataDir());
        }

        // Each style writes both font-weight and font-style. Switching from Bold Italic to Italic
        // therefore resets the weight to normal rather than leaving bold behind.
        switch(cbxFontStyle.getSelectedIndex()) {
        case FONTSTYLE_NORMAL:
            mFont.addOrModifyDeclaration("font-weight", "normal");
            mFont.addOrModifyDeclaration("font-style", "normal");
            break;
        case FONTSTYLE_BOLD:
            mFont.addOrModifyDeclaration("font-weight", "bold");
            mFont.addOrModifyDeclaration("font-style", "normal");
            break;
        case FONTSTYLE_ITALIC:
            mFont.addOrModifyDeclaration("font-weight", "normal");
            mFont.addOrModifyDeclaration("font-style", "italic");
            break;
        case FONTSTYLE_BOLD_ITALIC:
            mFont.addOrModifyDeclaration("font-weight", "bold");
            mFont.addOrModifyDeclaration("font-style", "italic");
            break;
        }

        // Trimmed text that is not blank becomes the font-language declaration; blank text removes
        // it, so clearing the field erases the setting.
        String lang = txtLanguage.getText().trim();
        if(StringUtils.isNotBlank(lang)) {
            mFont.addOrModifyDeclaration("font-language", lang);
        } else {
            mFont.removeDeclaration("font-language");
        }

        String features = txtFeatures.getText().trim();
        if(StringUtils.isNotBlank(features)) {
            mFont.addOrModifyDeclaration("font-features", features);
        } else {
            mFont.removeDeclaration("font-features");
        }

        // Re-sorting runs last, after the family and the style declarations are final, since both
        // can change how the family's variants order.
        mApp.getAppConfig().getFonts().sortVariantsForFamily(mFont.getFamily());

        this.setVisible(false);
    }
}
