/*
 * First page of the add-books wizard, where the user picks how books will be added; the choice is
 * written as an AddBooksType into the shared AddBooksInfo. The constructor always builds the
 * default and audio-only options and builds the Paratext projects, common Bibles and YouVersion
 * platform options only when their conditions hold, leaving those fields null otherwise.
 * initialise restores the last used type from preferences and selects the matching button, falling
 * back to the default one when that option is absent. Moving on calls save, which records the
 * type, drops books added under a different type and may seed an audio book, and then stores the
 * type as a preference.
 */
package org.renvaren.app.builder.common.reader.dialog.books;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Font;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.audio.AudioBookType;
import org.renvaren.app.builder.common.reader.importing.ParatextDataManager;
import org.renvaren.app.builder.common.settings.Settings;

public class AddBooksTypePage extends BaseWizardPage {

    /**
     * Shared wizard state; this page reads and writes its type and its list of added books.
     */
    private final AddBooksInfo mInfo;
    private final JRadioButton radDefault;
    private JRadioButton radParatextProjects;
    private final JRadioButton radAudioOnly;
    private JRadioButton radBibles;
    private JRadioButton radPlatform;
    /**
     * Preference key under which the type's text form is kept between runs.
     */
    private static final String PREF_ADD_BOOKS_TYPE = "add-books-type";

    public AddBooksTypePage(Settings settings, AddBooksInfo info) {
        super(settings);
        mInfo = info;

        // Each option uses four rows: a 15dlu radio row, a 0dlu gap, a pref row for its
        // description and a 9dlu spacer. With all five options the radios sit on rows 4, 8, 12, 16
        // and 20 and their descriptions on rows 6, 10, 14, 18 and 22.
        FormLayout layout = new FormLayout("12dlu, 12dlu, 18dlu, 30dlu:grow, 12dlu", // columns
                "20dlu, 12dlu, 6dlu, 15dlu,  0dlu, pref, 9dlu, 15dlu,  0dlu, pref, 9dlu, 15dlu,  0dlu, pref, 9dlu, 15dlu,  0dlu, pref, 9dlu, 15dlu,  0dlu, pref"); // rows
        setLayout(layout);
        JLabel lbl = buildLabel(getString("Add_Books_Wizard_Type_Info"));
        add(lbl, "2, 2, 3, 1");

        ButtonGroup btnGroup = new ButtonGroup();

        // row advances by 2 after each component, so options that are left out leave no empty gap
        // between the ones shown.
        int row = 4;

        // The label key ends with the program abbreviation, so each program shows its own wording
        // for the default option.
        radDefault = new JRadioButton(getString("Add_Books_Wizard_Type_Text_" + getSettings().getProgramAbbrev()), true);
        radDefault.setFont(radDefault.getFont().deriveFont(Font.BOLD));
        btnGroup.add(radDefault);
        // Radio buttons span columns 3 and 4 while descriptions sit in column 4 only, which
        // indents them by the 18dlu of column 3.
        this.add(radDefault, "3, " + row + ", 2, 1");
        row = row + 2;

        this.add(buildOptionInfoLabel(getString("Add_Books_Wizard_Type_Text_Info")), "4, " + row + ", 1, 1");
        row = row + 2;

        if (includeParatextProjectsOption()) {
            radParatextProjects = new JRadioButton(getString("Add_Books_Wizard_Type_Paratext_Projects"), false);
            radParatextProjects.setFont(radParatextProjects.getFont().deriveFont(Font.BOLD));
            btnGroup.add(radParatextProjects);
            this.add(radParatextProjects, "3, " + row + ", 2, 1");
            row = row + 2;

            this.add(buildOptionInfoLabel(getString("Add_Books_Wizard_Type_Paratext_Projects_Info")), "4, " + row + ", 1, 1");
            row = row + 2;            
        }        

        // SAB uses the plural wording; other programs use the singular key.
        String stringId = getSettings().isSab() ? "Add_Books_Wizard_Type_Audio_Only_Books" : "Add_Books_Wizard_Type_Audio_Only_Book";
        radAudioOnly = new JRadioButton(getString(stringId), false);
        radAudioOnly.setFont(radAudioOnly.getFont().deriveFont(Font.BOLD));
        btnGroup.add(radAudioOnly);
        this.add(radAudioOnly, "3, " + row + ", 2, 1");
        row = row + 2;

        this.add(buildOptionInfoLabel(getString("Add_Books_Wizard_Type_Audio_Only_Books_Info")), "4, " + row + ", 1, 1");
        row = row + 2;

        if (includeCommonBiblesOption()) {
            radBibles = new JRadioButton(getString("Add_Books_Wizard_Type_Bibles"), false);
            radBibles.setFont(radBibles.getFont().deriveFont(Font.BOLD));
            btnGroup.add(radBibles);
            this.add(radBibles, "3, " + row + ", 2, 1");
            row = row + 2;

            this.add(buildOptionInfoLabel(getString("Add_Books_Wizard_Type_Bibles_Info")), "4, " + row + ", 1, 1");
            row = row + 2;
        }

        // only offered when the book collection has no books yet
        boolean includeYouVersion = getSettings().isSab() && !info.getBookCollection().hasBooks();
        if (includeYouVersion) {
            radPlatform = new JRadioButton(getString("Add_Books_Wizard_Type_YouVersion_Platform"), false);
            radPlatform.setFont(radPlatform.getFont().deriveFont(Font.BOLD));
            btnGroup.add(radPlatform);
            this.add(radPlatform, "3, " + row + ", 2, 1");
            row = row + 2;

            this.add(buildOptionInfoLabel(getString("Add_Books_Wizard_Type_YouVersion_Platform_Info")), "4, " + row + ", 1, 1");
        }
    }

    private JTextComponent buildOptionInfoLabel(String text)
    {
        JTextComponent label = buildTextAreaLabel(text);
        Font font = label.getFont();
        if (font != null) {
            // Descriptions are drawn at 90% of the label font size, so 12pt becomes 10.8pt; a null
            // font leaves the label unchanged.
            label.setFont(font.deriveFont(font.getSize2D() * 0.9f));
        }
        return label;
    }

    private boolean includeCommonBiblesOption() {
        // Common Bibles are offered only in SAB and only when the wizard is adding a whole book
        // collection.
        return getSettings().isSab() && mInfo.isAddBookCollectionWizard();
    }

    private boolean includeParatextProjectsOption() {
        // Paratext projects are offered only in SAB and only when a Paratext projects folder is
        // found in the default folders.
        return getSettings().isSab() && ParatextDataManager.hasParatextProjectsFolderInDefaultFolders();
    }

    private void updateControls() {
    }
    
    @Override
    public void save() {
        // The previous type is kept so a change can be detected after the selection is applied.
        AddBooksType previousType = mInfo.getType();
        // The null checks skip options that were never built; since all buttons share one
        // ButtonGroup, at most one branch sets the type.
        if (radDefault != null && radDefault.isSelected()) {
            mInfo.setType(AddBooksType.DEFAULT);
        }
        if (radAudioOnly != null && radAudioOnly.isSelected()) {
            mInfo.setType(AddBooksType.AUDIO_ONLY);
        }
        if (radParatextProjects != null && radParatextProjects.isSelected()) {
            mInfo.setType(AddBooksType.PARATEXT_PROJECT);
        }
        if (radBibles != null && radBibles.isSelected()) {
            mInfo.setType(AddBooksType.COMMON_BIBLES);
        }
        if (radPlatform != null && radPlatform.isSelected()) {
            mInfo.setType(AddBooksType.YOUVERSION_PLATFORM);
        }

        // Switching type discards the books added under the old type; keeping the same type keeps
        // them when the user returns to this page.
        if (mInfo.getType() != previousType) {
            mInfo.removeBooksAdded();
        }

        // for an audio-only book with no books added yet, start with a single audio book
        if ((mInfo.getBooksAdded().isEmpty()) && 
            (mInfo.getType() == AddBooksType.AUDIO_ONLY) && (getSettings().isRab())) {
            // The seeding happens only when isRab is true, and the new book is typed
            // OTHER_AUDIO_BOOK.
            mInfo.addAudioBook();
            mInfo.setAudioBookType(AudioBookType.OTHER_AUDIO_BOOK);
        }
    }

    /**
     * loadPreferences runs first, so a type saved on an earlier run replaces the one in mInfo
     * before the buttons are set.
     */
    @Override
    public void initialise() {
        // remember what the user used last
        loadPreferences();
        
        // set up the UI
        switch (mInfo.getType()) {
            // Each case selects the default button when the matching option was not built, for
            // example a saved YouVersion type once the collection has books.
            case AUDIO_ONLY:
                if (radAudioOnly != null) {
                    radAudioOnly.setSelected(true);
                } else {
                    radDefault.setSelected(true);
                }
                break;
                
            case PARATEXT_PROJECT:
                if (radParatextProjects != null) {
                    radParatextProjects.setSelected(true);
                } else {
                    radDefault.setSelected(true);
                }
                break;
                
            case COMMON_BIBLES:
                if (radBibles != null) {
                    radBibles.setSelected(true);
                } else {
                    radDefault.setSelected(true);
                }
                break;
                
            case YOUVERSION_PLATFORM:
                if (radPlatform != null){
                    radPlatform.setSelected(true);
                } else {
                    radDefault.setSelected(true);
                }
                break;

            default:
                radDefault.setSelected(true);
                break;
        }

        updateControls();
    }

    @Override
    public String getPageTitle() {
        return getString("Add_Books_Wizard_Type_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Add_Books_Wizard_Type_Page_Subtitle");
    }

    @Override
    protected boolean onNextButtonClick() {
        // save must run before savePreferences, which stores the type save just wrote; returning
        // true lets the wizard move on.
        save();
        savePreferences();
        return true;
    }

    private void savePreferences() {
        // Stores the type's getText form, which loadPreferences turns back into a type with
        // AddBooksType.fromString.
        getSettings().setPreference(PREF_ADD_BOOKS_TYPE, mInfo.getType().getText());
    }

    private void loadPreferences() {
        String booksType = getSettings().getPreference(PREF_ADD_BOOKS_TYPE);
        // With no saved preference the type already in mInfo is left unchanged.
        if (booksType != null) {
            AddBooksType type = AddBooksType.fromString(booksType);
            // A saved string that no type matches falls back to DEFAULT.
            if (type == null) {
                type = AddBooksType.DEFAULT;
            }
            // Saved types whose option is not offered now fall back to DEFAULT;
            // YOUVERSION_PLATFORM is not checked here, but initialise selects the default button
            // when that option is missing.
            if (type == AddBooksType.COMMON_BIBLES && !includeCommonBiblesOption()) {
                type = AddBooksType.DEFAULT;
            }
            if (type == AddBooksType.PARATEXT_PROJECT && !includeParatextProjectsOption()) {
                type = AddBooksType.DEFAULT;
            }
            mInfo.setType(type);
        }
    }
}
