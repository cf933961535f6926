/*
 * Lets the user add or edit a font entry of an app definition: the family, a font file, the style,
 * and Graphite language and feature settings. The constructor lays out a JGoodies form and fills
 * it from the font, or sets the family to "font1" for a new one. The Browse button picks a file,
 * remembers its folder in the settings, and presets the style combo from the file's bold and
 * italic flags. confirm writes everything back. It creates or renames the font, copies a newly
 * chosen file into the data folder, turns the combo index into font-weight and font-style
 * declarations, and adds or removes the language and feature declarations. It then re-sorts the
 * family's variants and hides the dialog.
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
    private Font mFont;

    private final JTextField txtFilename;
    private final JTextField txtFamily;
    private final JComboBox<String> cbxFontStyle;
    private final JTextField txtFeatures;
    private final JTextComponent txtLanguage;

    /**
     * These indexes must match the order in which the style items are added to cbxFontStyle. The
     * constructor, the Browse handler and the switch in confirm all rely on that order.
     */
    private final int FONTSTYLE_NORMAL = 0;
    private final int FONTSTYLE_BOLD = 1;
    private final int FONTSTYLE_ITALIC = 2;
    private final int FONTSTYLE_BOLD_ITALIC = 3;

    public FontDialog(Window window, AppDefinition app, Font font, Settings settings) {
        super(window, getTitle(font));

        mApp = app;
        mFont = font;
        this.setSettings(settings);

        // Main Panel
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        this.setContentPane(mainPanel);

        // OK, Cancel buttons
        JPanel buttonPanel = buildOkCancelButtonPanel();
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

        // Form panel
        JPanel formPanel = new JPanel();
        // Column 4 is the only growable column, so extra width goes between the filename field and
        // the Browse button.
        FormLayout layout = new FormLayout(
                "12dlu, 60dlu, 120dlu, 10dlu:grow, 6dlu, 60dlu, 6dlu",
                "20dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 16dlu, 15dlu, 15dlu, 3dlu, 15dlu, 6dlu");
        formPanel.setLayout(layout);

        DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
        // The size is set from fixed dlu numbers, not from the specs, which total 274 by 141 dlu.
        // Editing the row or column specs therefore does not resize the dialog.
        int usedHeight = unitConverter.dialogUnitYAsPixel(156, this) + unitConverter.dialogUnitYAsPixel(50, this);
        int usedWidth = unitConverter.dialogUnitXAsPixel(350, this);
        this.setSize(usedWidth, usedHeight);
        setLocationRelativeTo(window);

        JLabel lbl1 = buildLabel(getString("Fonts_Font_Family"));
        formPanel.add(lbl1, "2, 2, 1, 1");

        txtFamily = new JTextField();
        txtFamily.setColumns(10);
        formPanel.add(txtFamily, "3, 2, 1, 1");

        // Font File
        JLabel lbl2 = buildLabel(getString("Font_Filename"));
        formPanel.add(lbl2, "2, 4, 1, 1");

        txtFilename = new JTextField();
        // Read-only, so the path can only come from the existing font or from the file chooser.
        txtFilename.setEditable(false);
        formPanel.add(txtFilename, "3, 4, 2, 1");

        JButton btnBrowse = new JButton();
        btnBrowse.setText(getString("Button_Browse"));
        btnBrowse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String startDir = getSettings().getDefaultFolder("fonts");
                // A remembered folder that no longer exists is replaced by an empty path before it
                // is passed to the chooser.
                if (!FileUtils.directoryExists(startDir)) {
                    startDir = "";
                }

                JFileChooser fileChooser = new JFileChooser();
                fileChooser.setCurrentDirectory(new File(startDir));
                fileChooser.setDialogTitle(BaseDialog.getString("Fonts_Select_Font_File"));
                fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

                FileNameExtensionFilter filter = new FileNameExtensionFilter(
                        "TrueType Fonts (*.ttf)", "ttf");
                fileChooser.addChoosableFileFilter(filter);
                fileChooser.setFileFilter(filter);

                // The TrueType filter is preselected, but the all-files filter stays available, so
                // a non-.ttf file can still be chosen.
                fileChooser.setAcceptAllFileFilterUsed(true);

                int returnVal = fileChooser.showOpenDialog(FontDialog.this);

                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    // Stores the folder the user ended in, so the next browse for fonts starts
                    // there.
                    getSettings().setDefaultFolder("fonts", fileChooser.getCurrentDirectory().getPath());
                    String fontFilename = fileChooser.getSelectedFile().getPath();
                    txtFilename.setText(fontFilename);

                    boolean isBold = FontUtils.isFontBold(fontFilename);
                    boolean isItalic = FontUtils.isFontItalic(fontFilename);

                    // Both flags are tested first, so a bold italic file selects index 3 rather
                    // than just italic or bold.
                    if (isBold && isItalic) {
                        cbxFontStyle.setSelectedIndex(FONTSTYLE_BOLD_ITALIC);
                    } else if (isItalic) {
                        cbxFontStyle.setSelectedIndex(FONTSTYLE_ITALIC);
                    } else if (isBold) {
                        cbxFontStyle.setSelectedIndex(FONTSTYLE_BOLD);
                    } else {
                        cbxFontStyle.setSelectedIndex(FONTSTYLE_NORMAL);
                    }
                }
            }
        });
        formPanel.add(btnBrowse, "6, 4, 1, 1");

        JLabel lbl3 = buildLabel(getString("Fonts_Font_Style"));
        formPanel.add(lbl3, "2, 6, 1, 1");

        // The Browse listener above reads this field only when clicked, by which time this
        // assignment has run.
        cbxFontStyle = new JComboBox<>();
        formPanel.add(cbxFontStyle, "3, 6, 1, 1");

        // The add order defines indexes 0 to 3 and must stay in line with the FONTSTYLE constants.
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

        // Features
        lbl5 = buildLabel(getString("Fonts_Font_Features"));
        formPanel.add(lbl5, "2, 11, 1, 1");

        txtFeatures = new JTextField();
        txtFeatures.setEditable(true);
        formPanel.add(txtFeatures, "3, 11, 2, 1");

        // Put content into the main panel
        mainPanel.add(formPanel, BorderLayout.CENTER);

        if (mFont != null) {
            txtFamily.setText(mFont.getFamily());
            txtFilename.setText(mFont.getFilename());

            // The checks run from most to least specific, matching the order used for a newly
            // browsed file.
            if (mFont.isBoldItalic()) {
                cbxFontStyle.setSelectedIndex(FONTSTYLE_BOLD_ITALIC);
            } else if (mFont.isItalic()) {
                cbxFontStyle.setSelectedIndex(FONTSTYLE_ITALIC);
            } else if (mFont.isBold()) {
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

    @Override
    protected void confirm() {

        // Set before any work, because confirm performs no validation and always succeeds.
        mSuccess = true;
        if (mFont == null) {
            mFont = mApp.getAppConfig().getFonts().add(txtFamily.getText());
        } else {
            String oldFamily = mFont.getFamily();
            String newFamily = txtFamily.getText();
            mFont.setFamily(newFamily);

            // Renaming counts only when both names are non-blank and differ. If the fonts list
            // still reports the old family, for example for another style variant of it, the
            // references to it are left alone.
            if (StringUtils.isNotBlank(oldFamily)
                    && StringUtils.isNotBlank(newFamily)
                    && !oldFamily.equals(newFamily)) {
                if (!mApp.getAppConfig().getFonts().hasFontFamily(oldFamily)) {
                    // Family name itself changed; update references to it.
                    mApp.replaceFontFamilyReferences(oldFamily, newFamily);
                }
            }
        }

        // If the field still holds the font's data-folder path (compared ignoring case), or the
        // file does not exist, the filename is kept and nothing is copied.
        String dataFilename = FileManager.getFullFontFilename(mFont, mApp.getDataDir());
        String srcFilename = txtFilename.getText();
        if (!srcFilename.equalsIgnoreCase(dataFilename)
                && FileUtils.fileExists(srcFilename)) {
            // The filename is set before the copy because copyFontIntoAppDefDir takes the font
            // object, not the path.
            mFont.setFilename(srcFilename);

            // Copy font file into the app definition data folder
            FileManager.copyFontIntoAppDefDir(mFont, mApp.getDataDir());
        }

        // Each style writes both declarations, so switching from bold italic to regular resets
        // both weight and style to normal.
        switch (cbxFontStyle.getSelectedIndex()) {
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

        // An empty or whitespace-only field removes the declaration instead of storing a blank
        // value.
        String lang = txtLanguage.getText().trim();
        if (StringUtils.isNotBlank(lang)) {
            mFont.addOrModifyDeclaration("font-language", lang);
        } else {
            mFont.removeDeclaration("font-language");
        }

        String features = txtFeatures.getText().trim();
        if (StringUtils.isNotBlank(features)) {
            mFont.addOrModifyDeclaration("font-features", features);
        } else {
            mFont.removeDeclaration("font-features");
        }

        // Runs last, after the family and style declarations are final, so that the variants are
        // ordered by their new values.
        mApp.getAppConfig().getFonts().sortVariantsForFamily(mFont.getFamily());

        setVisible(false);
    }
}
