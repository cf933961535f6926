/*
 * Wizard page that offers up to nine extra font families, each as a checkbox, chosen because they
 * can display the characters used in the library's first book. isPageShown calls
 * initChoiceOfFonts, which reads the config's first font and the first book's character inventory.
 * When either has changed, it refills mFontGroups and sets mNeedsRebuild; the page is shown only
 * if at least one candidate was found. initialise then recreates the checkboxes from mFontGroups
 * when that flag is set, which keeps checkbox i paired with group i. save maps the ticked boxes
 * back to their groups, removes every font whose family is not font1, and adds the chosen groups
 * as font2, font3 and so on, in list order.
 */
package org.renvaren.app.builder.common.reader.dialog.newapp;

import com.jgoodies.forms.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.FontFileManager;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.CharacterInventory;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.FontGroup;
import org.renvaren.app.lib.common.config.font.FontGroups;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * Panel to display a choice of additional fonts to use within a new app.
 */
public class NewAppFontChoicePanel extends BaseWizardPage {
    /**
     * Parallel to mFontGroups: the checkbox at index i stands for the group at index i, and save
     * depends on this pairing.
     */
    private final List<JCheckBox> mCheckboxes;
    private final List<FontGroup> mFontGroups;
    /**
     * Matches the nine 15dlu rows (rows 4 to 12) in the layout.
     */
    private static final int MAX_CHECKBOXES = 9; // number of checkboxes available on the form

    private final JLabel lblInfo;
    /**
     * The config's first font as of the last check; it is never offered as a candidate, and a
     * change of its name forces a rebuild.
     */
    private Font mFont;
    /**
     * Only this inventory's size is compared on later checks.
     */
    private CharacterInventory mCharacterInventory;

    /**
     * Starts true so the first initialise builds the checkboxes.
     */
    private boolean mNeedsRebuild = true;

    public NewAppFontChoicePanel(Settings settings) {
        super(settings);

        mCheckboxes = new ArrayList<>();
        mFontGroups = new ArrayList<>();

        FormLayout layout = new FormLayout(
                "12dlu, 6dlu, 70dlu, 100dlu, 50dlu:grow, 20dlu",
                "20dlu, pref, 6dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu");
        setLayout(layout);

        lblInfo = buildMultiLineLabel( "");
        add(lblInfo, "2, 2, 4, 1");
    }

    @Override
    public String getPageTitle() {
        return getString("App_New_App_Font_Choice_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("App_New_App_Font_Choice_Page_Subtitle");
    }

    @Override
    public void initialise() {
        String fontName = mFont != null ? mFont.getDisplayName() : "";
        // Replacing spaces with non-breaking spaces keeps a multi-word font name together inside
        // the HTML label.
        fontName = fontName.replace(" ", "&nbsp;");

        lblInfo.setText("<html>" + String.format(getString("App_New_App_Font_Choice_Info"), fontName) + "</html>");

        if (mNeedsRebuild) {
            // Old checkboxes are taken off the panel before new ones are added, so stale options
            // do not stay visible.
            for (JCheckBox checkBox : mCheckboxes) {
                remove(checkBox);
            }
            mCheckboxes.clear();

            for (FontGroup fontGroup : mFontGroups) {
                JCheckBox checkBox = new JCheckBox(fontGroup.getFamilyName(), false);
                // The first checkbox goes on row 4 and the ninth on row 12.
                int row = 4 + mCheckboxes.size();
                add(checkBox, "3, "+row+", 3, 1");

                mCheckboxes.add(checkBox);
            }

            mNeedsRebuild = false;
        }
    }

    /**
     * Initialise the list of fonts based on the characters found.
     * If the first book is rebuilt with different content then we must rebuild the list of options.
     */
    private void initChoiceOfFonts() {
        // With no fonts configured, nothing is recomputed and mFontGroups keeps its previous
        // contents.
        if (getLibrary().getConfig().hasFonts()) {
            BookManager bm = new BookManager(getLibrary(), getSettings());

            BookCollection bc = getLibrary().getFirstBookCollection();
            Font font = getLibrary().getConfig().getFonts().getFirst();
            if (mFont != null && !mFont.getName().equalsIgnoreCase(font.getName())) {
                mNeedsRebuild = true;
            }
            mFont = font;

            CharacterInventory chars = bm.getCharacterInventoryForFirstBook(bc);
            if (chars != null &&
                    (mCharacterInventory == null || chars.size() != mCharacterInventory.size() || mNeedsRebuild)) {
                mFontGroups.clear();
                mCharacterInventory = chars;
                mNeedsRebuild = true;

                Character.UnicodeScript script = bm.getMainScriptForFirstBook(bc);
                // Latin text is checked against a fixed list of names, and any other script
                // against the settings' font groups for that script.
                if (script == Character.UnicodeScript.LATIN) {
                    addFontsForLatinScript(chars);
                } else {
                    addFontsForScript(chars, script);
                }
            }
        }
    }

    private void addFontsForLatinScript(CharacterInventory chars) {
        // Nine fixed names are tried in order, and each is kept only if it shows every character.
        addFontIfDisplaysAllCharacters(chars, "Charis SIL Compact");
        addFontIfDisplaysAllCharacters(chars, "DejaVu Sans Condensed");
        addFontIfDisplaysAllCharacters(chars, "Gentium Plus");
        addFontIfDisplaysAllCharacters(chars, "Noto Sans");
        addFontIfDisplaysAllCharacters(chars, "Noto Serif");
        addFontIfDisplaysAllCharacters(chars, "Nunito Sans");
        addFontIfDisplaysAllCharacters(chars, "Roboto");
        addFontIfDisplaysAllCharacters(chars, "Roboto Serif");
        addFontIfDisplaysAllCharacters(chars, "Source Sans Pro");
    }

    private void addFontsForScript(CharacterInventory chars, Character.UnicodeScript script) {
        FontGroups fontGroups = getSettings().getFontGroupsForScript(script.name());
        for (FontGroup group : fontGroups) {
            // Display names containing "subset" are skipped in both passes.
            if (!group.getDisplayName().contains("subset")) {
                addFontIfDisplaysAllCharacters(chars, group.getDisplayName());
            }
        }

        // The fallback pass runs only if the strict pass found nothing. It accepts a font that
        // lacks at most two characters; for example, a font missing one character is added here
        // but not in the first pass.
        if (mFontGroups.isEmpty()) {
            for (FontGroup group : fontGroups) {
                if (!group.getDisplayName().contains("subset")) {
                    addFontIfDisplaysAllCharacters(chars, group.getDisplayName(), 2);
                }
            }
        }
    }

    private void addFontIfDisplaysAllCharacters(CharacterInventory chars, String fontName) {
        addFontIfDisplaysAllCharacters(chars, fontName, 0);
    }

    private void addFontIfDisplaysAllCharacters(CharacterInventory chars, String fontName, int maxMissingChars) {
        // A font is skipped when there is no main font yet, when its name matches the main font's
        // display name (ignoring case), or when the list already holds nine groups.
        if (mFont != null
                && !fontName.equalsIgnoreCase(mFont.getDisplayName())
                && mFontGroups.size() < MAX_CHECKBOXES) {

            FontGroup group = getSettings().getFontGroups().getFromName(fontName);
            if (group != null) {
                // Only the group's first font file, looked up in the font source directory, is
                // tested.
                String fontFilename = group.getFonts().getFirst().getFilename();

                fontFilename = FileUtils.fileSep(getSettings().getFontSourceDir(), fontFilename);
                java.awt.Font font = FileManager.createFontFromFilename(fontFilename);

                if (font != null) {
                    int missingChars = validateFontForCharacterInventory(chars, font, false);
                    if (missingChars <= maxMissingChars) {
                        mFontGroups.add(group);
                    }
                }
            }
        }
    }

    @Override
    public boolean isPageShown() {
        // Beyond answering the question, this call refreshes the candidate list, so it must run
        // before initialise and save.
        initChoiceOfFonts();
        return !mFontGroups.isEmpty();
    }

    @Override
    protected boolean onNextButtonClick() {
        save();
        return true;
    }

    @Override
    public void save() {
        Fonts fonts = getLibrary().getConfig().getFonts();
        FontFileManager ffMgr = new FontFileManager(getLibrary(), getSettings());
        List<FontGroup> groupsToAdd = new ArrayList<>();
        int index = 0;
        // The index advances for every checkbox, ticked or not, so it stays aligned with
        // mFontGroups.
        for (JCheckBox checkBox : mCheckboxes) {
            if (checkBox.isSelected()) {
                FontGroup group = mFontGroups.get(index);
                groupsToAdd.add(group);
            }
            index++;
        }

        List<Font> fontsToRemove = new ArrayList<>();
        // Fonts are collected into a separate list first, so the loop is not still walking fonts
        // while removeFont is handed that same collection.
        for (Font font : fonts) {
            // keep the main font (font1)
            if (!font.getFamily().equals("font1")) {
                fontsToRemove.add(font);
            }
        }

        for (Font font : fontsToRemove) {
            ffMgr.removeFont(font, fonts);
        }

        // Numbering restarts at font2 on every save because earlier extras were just removed; two
        // ticked groups become font2 and font3.
        int familyIndex = 2;
        for (FontGroup fontGroup : groupsToAdd) {
            String familyName = "font" + familyIndex;
            ffMgr.addKnownFontGroup(fonts, fontGroup, familyName);
            familyIndex++;
        }
    }

    private AppLibrary getLibrary() {
        // The cast throws ClassCastException if the wizard's app definition is not an AppLibrary.
        return (AppLibrary)getAppDefinition();
    }
}
