/*
 * Wizard page that offers three opt-in features for a new app (daily verse notifications, text on
 * images, and adding Bibles in the app), each behind a checkbox that starts unchecked. The page is
 * shown only when the settings report isSab and the library's first book collection exists,
 * contains a Bible book and is not entirely audio-only. When Next is clicked, save writes the
 * choices into three places: the app config's features, the first book collection's features, and
 * the features returned by getYouVersionConfig. It also rebuilds the image manager's queue of
 * sample background images.
 */
package org.renvaren.app.builder.common.reader.dialog.newapp;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * Wizard page to choose features for a new application.
 */
public class NewAppFeaturesPanel extends BaseWizardPage {
    private final JCheckBox chkVerseInclude;
    private final JCheckBox chkTextOnImage;
    private final JCheckBox chkAddYouVersionBibles;
    /**
     * Supplied by the caller; save clears its queue of background images and may refill it.
     */
    private final ImageManager mImageManager;

    /**
     * Plain file names, joined to the settings' background images directory in save.
     */
    private final String SAMPLE_BACKGROUND_1 = "gabriel-garcia-marengo-kOqBCFsGTs8-unsplash-1080.jpg";
    private final String SAMPLE_BACKGROUND_2 = "aaron-burden-BxmJUeJrlp4-unsplash-1080.jpg";
    private final String SAMPLE_BACKGROUND_3 =  "sam-ueGaQiHV86o-unsplash-1080.jpg";

    public NewAppFeaturesPanel(Settings settings, ImageManager imgManager) {
        super(settings);
        mImageManager = imgManager;

        // Constraint strings below read "column, row, column span, row span". The three feature
        // groups start at rows 2, 7 and 12, with their checkboxes at rows 5, 10 and 15 in column
        // 3.
        FormLayout layout = new FormLayout(
                "12dlu, 6dlu, 70dlu, 100dlu, 50dlu:grow, 20dlu",
                "12dlu, 12dlu, pref, 3dlu, 15dlu, 12dlu, 12dlu, pref, 3dlu, 15dlu, 12dlu, 12dlu, pref, 3dlu, 15dlu");
        setLayout(layout);

        JLabel lbl = buildBoldLabel(getString("Notifications_Verse_Of_The_Day"));
        add(lbl, "2, 2, 3, 1");
        lbl = buildMultiLineLabel(getString("Notifications_Verse_Of_The_Day_New_App_Info"));
        add(lbl, "2, 3, 4, 1");
        chkVerseInclude = new JCheckBox(getString("Notifications_Verse_Of_The_Day_Include"), false);
        add(chkVerseInclude, "3, 5, 3, 1");

        lbl = buildBoldLabel(getString("Text_On_Image"));
        add(lbl, "2, 7, 4, 1");
        lbl = buildMultiLineLabel(getString("Text_On_Image_New_App_Info"));
        add(lbl, "2, 8, 4, 1");
        chkTextOnImage = new JCheckBox(getString("Text_On_Image_Enabled"), false);
        add(chkTextOnImage, "3, 10, 3, 1");

        lbl = buildBoldLabel(getString("App_New_App_Features_Page_Add_YouVersion_Bibles"));
        add(lbl, "2, 12, 4, 1");
        lbl = buildMultiLineLabel(getString("App_New_App_Features_Page_Add_YouVersion_Bibles_Info"));
        add(lbl, "2, 13, 4, 1");
        chkAddYouVersionBibles = new JCheckBox(getString("App_New_App_Features_Page_Add_YouVersion_Bibles_Checkbox"), false);
        add(chkAddYouVersionBibles, "3, 15, 3, 1");
    }

    @Override
    public String getPageTitle() {
        return getString("App_New_App_Features_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("App_New_App_Features_Page_Subtitle");
    }

    @Override
    public boolean isPageShown() {
        BookCollection bc = getLibrary().getFirstBookCollection();

        // The null check must come before hasBibleBook, because && stops evaluating as soon as bc
        // is null.
        return getSettings().isSab() &&
                bc != null && bc.hasBibleBook() && !bc.hasAllAudioOnlyBooks();
    }

    @Override
    protected boolean onNextButtonClick() {
        // Always returns true once the selections have been written.
        save();
        return true;
    }

    @Override
    public void save() {
        Config config = getLibrary().getConfig();
        Features features = config.getFeatures();


        // One checkbox drives all four verse-of-the-day keys, so they are always set to the same
        // value.
        features.setBooleanValue("verse-of-the-day", chkVerseInclude.isSelected());
        features.setBooleanValue("verse-of-the-day-default", chkVerseInclude.isSelected());
        features.setBooleanValue("settings-verse-of-the-day", chkVerseInclude.isSelected());
        features.setBooleanValue("settings-verse-of-the-day-time", chkVerseInclude.isSelected());


        features.setBooleanValue("text-on-image", chkTextOnImage.isSelected());
        // Clearing first means that saving again, for example after going back, does not queue the
        // samples twice, and unchecking drops any images queued earlier.
        mImageManager.clearQueuedBackgroundImages();

        if (chkTextOnImage.isSelected()) {
            String galleryDir = getSettings().getBackgroundImagesDir();
            mImageManager.queueBackgroundImageToAdd(fileSep(galleryDir, SAMPLE_BACKGROUND_1));
            mImageManager.queueBackgroundImageToAdd(fileSep(galleryDir, SAMPLE_BACKGROUND_2));
            mImageManager.queueBackgroundImageToAdd(fileSep(galleryDir, SAMPLE_BACKGROUND_3));
        }

        // No null check is made here; save relies on the condition in isPageShown, which needs a
        // first book collection for the page to appear.
        BookCollection bc = getLibrary().getFirstBookCollection();

        Features bcFeatures = bc.getFeatures();
        // These three values are set to true whatever the checkboxes say.
        bcFeatures.addOrModify("bc-allow-share-audio", true);
        bcFeatures.addOrModify("bc-allow-share-video", true);
        features.setBooleanValue("text-on-image-video", true);

        getLibrary().getYouVersionConfig().getFeatures().setBooleanValue("add-bibles-in-app", chkAddYouVersionBibles.isSelected());
    }

    private AppLibrary getLibrary() {
        // The cast throws ClassCastException if the wizard's app definition is not an AppLibrary.
        return (AppLibrary)getAppDefinition();
    }
}
