/*
 * Lets the user choose which book collection receives film-clip videos. The constructor lays out
 * an explanation label and a book collection combo on a grid. The combo is filled in initialise
 * from the library that the shared AddVideoInfo holds. Both the Next button and save write the
 * chosen collection id back into that same AddVideoInfo. The page appears only for Jesus film or
 * gospel film clip types, and only when the library has more than one collection.
 */
package org.renvaren.app.builder.common.reader.video;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.video.AddVideoInfo;
import org.renvaren.app.builder.common.dialog.video.AddVideoType;
import org.renvaren.app.builder.common.reader.components.BookCollectionComboBox;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class AddVideoWizardPlacementPage extends BaseWizardPage {
    private final AddVideoInfo mInfo;

    private final BookCollectionComboBox cbxBookCollection;

    public AddVideoWizardPlacementPage(Settings settings, AddVideoInfo info) {
        super(settings);
        mInfo = info;

        // The intro label spans columns 2 to 5. The caption sits in the 70dlu column 3 and the
        // combo in the 150dlu column 4, both on row 4.
        FormLayout layout = new FormLayout(
                //columns
                "12dlu, 6dlu, 70dlu, 150dlu, 20dlu:grow, 20dlu",
                //rows
                "18dlu, pref, 12dlu, 15dlu");
        setLayout(layout);

        JLabel lbl = buildMultiLineLabel(getString("Add_Video_Wizard_Placement_Page_Info"));
        add(lbl, "2, 2, 4, 1");

        lbl = buildLabel(getString("Book_Collection"));
        add(lbl, "3, 4, 1, 1");

        cbxBookCollection = new BookCollectionComboBox();
        add(cbxBookCollection, "4, 4, 1, 1");
    }

    @Override
    public void initialise() {
        // The combo is filled here and not in the constructor, so it has no entries until the
        // wizard calls initialise.
        cbxBookCollection.setLibrary(getLibrary());
    }

    @Override
    public String getPageTitle() {
        return getString("Add_Video_Wizard_Placement_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Add_Video_Wizard_Placement_Page_Subtitle");
    }

    @Override
    protected boolean onNextButtonClick() {
        save();
        return true;
    }

    @Override
    public boolean isPageShown() {
        // With zero or one book collection the page is skipped, so this page never sets a
        // collection id in that case.
        return (mInfo.getType() == AddVideoType.JESUS_FILM_CLIPS || mInfo.getType() == AddVideoType.GOSPEL_FILM_CLIPS) && getLibrary().getBookCollections().size() > 1;
    }

    @Override
    public void save() {
        // Only the id is stored, in the AddVideoInfo shared with the other wizard pages.
        mInfo.setBookCollectionId(cbxBookCollection.getSelectedBookCollectionId());
    }

    private AppLibrary getLibrary() {
        // The cast throws ClassCastException if the app definition is not an AppLibrary.
        return (AppLibrary)mInfo.getAppDefinition();
    }

}
