/*
 * Asks whether video titles should be added, and if so in which language, then stores a language
 * code in the shared AddVideoInfo. Two combos share one grid cell. The Arclight language combo is
 * shown for Jesus film clips and the interface language combo for gospel film clips. initialise
 * switches their visibility when the video type has changed. The No/Yes radio pair enables or
 * disables both combos. save turns the choice into a language code, where an empty string means no
 * titles. This is the last page, so its Next button is labelled Finish.
 */
package org.renvaren.app.builder.common.reader.video;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.video.AddVideoInfo;
import org.renvaren.app.builder.common.dialog.video.AddVideoType;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.video.ArclightLanguage;
import org.renvaren.app.lib.common.video.ArclightLanguages;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class AddVideoWizardTitlesPage extends BaseWizardPage {
    private final AddVideoInfo mInfo;

    private final JRadioButton radYes;
    private final ArclightLanguageComboBox cbxLanguage;
    private final JComboBox<String> cbxTitleLanguage;
    /**
     * Kept index-aligned with the items of cbxTitleLanguage, so a selected index in the combo maps
     * straight to a language code.
     */
    private final List<String> mTitleLanguageCodes = new ArrayList<>();
    /**
     * Starts null, so the first initialise with a non-null type always applies combo visibility.
     */
    private AddVideoType mCurrentVideoType;

    public AddVideoWizardTitlesPage(Settings settings, AddVideoInfo info) {
        super(settings);
        mInfo = info;

        FormLayout layout = new FormLayout(
                //columns
                "12dlu, 6dlu, 24dlu, 70dlu, 150dlu, 20dlu:grow, 20dlu",
                //rows
                "18dlu, pref, 8dlu, 15dlu, 8dlu, 15dlu, 6dlu, 15dlu");
        setLayout(layout);

        // Shared by both radio buttons, so either click re-syncs the enabled state of the combos.
        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                enableDisableControls();
            }
        };

        JLabel lbl = buildMultiLineLabel(getString("Add_Video_Wizard_Titles_Page_Info"));
        add(lbl, "2, 2, 5, 1");

        ButtonGroup btnGroup = new ButtonGroup();
        // No starts selected, so both combos start disabled.
        JRadioButton radNo = new JRadioButton(getString("Add_Video_Wizard_Titles_No"), true);
        add(radNo, "3, 4, 4, 1");
        btnGroup.add(radNo);
        radNo.addActionListener(actionListener);

        radYes = new JRadioButton(getString("Add_Video_Wizard_Titles_Yes"), false);
        add(radYes, "3, 6, 4, 1");
        btnGroup.add(radYes);
        radYes.addActionListener(actionListener);

        lbl = buildLabel(getString("Language"));
        add(lbl, "4, 8, 1, 1");

        cbxLanguage = new ArclightLanguageComboBox();
        add(cbxLanguage, "5, 8, 1, 1");

        initLanguages();

        // Shares the cell with cbxLanguage; only one is visible depending on the video type
        cbxTitleLanguage = new JComboBox<>();
        add(cbxTitleLanguage, "5, 8, 1, 1");
        initTitleLanguages();

        enableDisableControls();
    }

    private void enableDisableControls() {
        cbxLanguage.setEnabled(radYes.isSelected());
        cbxTitleLanguage.setEnabled(radYes.isSelected());
    }

    /**
     * Saved metadata languages take priority; the manager is asked for its metadata languages only
     * when the saved list is empty.
     */
    private void initLanguages() {
        ArclightVideoManager vm = new ArclightVideoManager(getLibrary(), (CommonReaderSettings)getSettings());
        ArclightLanguages langs = vm.getSavedMetadataLanguages();
        if (langs.isEmpty()) {
            langs = vm.getMetadataLanguages();
        }
        cbxLanguage.updateLanguages(langs);
    }

    private void initTitleLanguages() {
        mTitleLanguageCodes.clear();
        cbxTitleLanguage.removeAllItems();
        // Each code and its display name are added at the same position. For example, two
        // interface languages give items 0 and 1 matching codes 0 and 1.
        for (String langCode : getSettings().getAppBuilderInterfaceLanguages()) {
            mTitleLanguageCodes.add(langCode);
            cbxTitleLanguage.addItem(getSettings().getInterfaceLanguageItemName(langCode));
        }
    }

    private void updateLanguageComboForType() {
        boolean isGospelFilm = mInfo.getType() == AddVideoType.GOSPEL_FILM_CLIPS;

        // Exactly one of the two combos in the shared cell is visible at a time.
        cbxLanguage.setVisible(!isGospelFilm);
        cbxTitleLanguage.setVisible(isGospelFilm);
    }

    @Override
    public void initialise() {
        super.initialise();

        // Visibility is reapplied only when the type differs from the one last seen.
        if (mCurrentVideoType != mInfo.getType()) {
            mCurrentVideoType = mInfo.getType();
            updateLanguageComboForType();
        }
    }

    @Override
    public String getPageTitle() {
        return getString("Add_Video_Wizard_Titles_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Add_Video_Wizard_Titles_Page_Subtitle");
    }

    @Override
    protected boolean onNextButtonClick() {
        save();
        return true;
    }

    @Override
    public String getNextCaption() {
        return getString("Button_Finish");
    }

    @Override
    public boolean isPageShown() {
        // Jesus film clips always show the page. Gospel film clips show it when no book ids are
        // recorded (null) or when any selected id is a covenant film book. Every other type hides
        // it.
        boolean shown = mInfo.getType() == AddVideoType.JESUS_FILM_CLIPS;
        if (mInfo.getType() == AddVideoType.GOSPEL_FILM_CLIPS) {
            Set<String> selectedBookIds = mInfo.getSelectedGospelFilmBookIds();
            shown = selectedBookIds == null || selectedBookIds.stream()
                    .anyMatch(GospelFilmsVideoManager::isCovenantFilmBookId);
        }
        return shown;
    }

    @Override
    public void save() {
        if (radYes.isSelected()) {
            String langCode;
            if (mInfo.getType() == AddVideoType.GOSPEL_FILM_CLIPS) {
                // getSelectedIndex returns -1 when nothing is selected, which falls through to an
                // empty code.
                int index = cbxTitleLanguage.getSelectedIndex();
                langCode = (index >= 0 && index < mTitleLanguageCodes.size()) ? mTitleLanguageCodes.get(index) : "";
            } else {
                ArclightLanguage lang = cbxLanguage.getSelectedLanguage();
                // A null selection, for example after the combo shows its fetching placeholder,
                // also yields an empty code.
                langCode = (lang != null) ? lang.getIsoCode() : "";
            }
            mInfo.setLangCodeForTitles(langCode);
        } else {
            // An empty code tells later steps that no titles are wanted.
            mInfo.setLangCodeForTitles("");
        }
    }

    private AppLibrary getLibrary() {
        return (AppLibrary)mInfo.getAppDefinition();
    }

}
