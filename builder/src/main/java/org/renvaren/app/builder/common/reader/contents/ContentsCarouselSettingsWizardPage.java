/*
 * A wizard page that sets how many entries a carousel item shows at once, stored in the item's
 * features under visible-items. The slider is loaded from the item when the page is built and
 * again on initialise. It is written back by save, which runs whenever Next is clicked, and the
 * page applies only to items whose type is carousel.
 */
package org.renvaren.app.builder.common.reader.contents;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JSlider;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsItemType;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class ContentsCarouselSettingsWizardPage extends BaseWizardPage {
    
    // Data
    private final AppLibrary mLibrary;
    private final ContentsItem mContentsItem;
    
    // Components
    private final JSlider mNumItemsSlider;

    
    public ContentsCarouselSettingsWizardPage(AppLibrary library, Settings settings, ContentsItem item) {
        super(settings);
        mLibrary = library;
        mContentsItem = item;
        FormLayout layout = new FormLayout(
                "12dlu, 12dlu, 30dlu, 150dlu, 10dlu:grow, 12dlu, ",
                "12dlu, 12dlu, 6dlu, pref, 20dlu, pref");
        setLayout(layout);
        JLabel lbl;

        lbl = buildLabel(getString("Contents_Carousel_Settings_Number_Of_Items_Info_1"));
        // The form constraints give column, row, column span and row span, so this label covers
        // columns 2 to 4 of row 2.
        add(lbl,               "2, 2, 3, 1");

        // The slider runs from 1 to 5 with one labelled tick per value and starts at 3, which
        // matches the default used when the feature is unset.
        mNumItemsSlider = new JSlider(JSlider.HORIZONTAL, 1, 5, 3);
        mNumItemsSlider.setMajorTickSpacing(1);
        mNumItemsSlider.setPaintTicks(true);
        mNumItemsSlider.setPaintLabels(true);
        add(mNumItemsSlider,  "3, 4, 2, 1");

        lbl = buildMultiLineLabel(getString("Contents_Carousel_Settings_Number_Of_Items_Info_2"));
        add(lbl,               "2, 6, 4, 1");

        updatePage();
    }
    
    // BaseWizardPage methods

    @Override
    public void initialise() {
        updatePage();
    }

    private void updatePage() {
        // An item without a visible-items value shows 3, and the slider clamps a stored value
        // outside 1 to 5 to that range.
        int num = mContentsItem.getFeatures().getIntegerValue("visible-items", 3);
        mNumItemsSlider.setValue(num);
    }

    @Override
    public void save() {
        int num = mNumItemsSlider.getValue();
        mContentsItem.getFeatures().setIntegerValue("visible-items", num);
    }
    
    /**
     * Saves before moving on and always lets the wizard advance.
     */
    @Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}
    
    @Override
	public String getPageTitle() {
		return getString("Contents_Carousel_Settings_Page_Title");
	}

    @Override
    public String getPageSubtitle() {
        return getString("Contents_Carousel_Settings_Page_Subtitle");
    }
    
    @Override
    public boolean isPageShown() {
        // True only for carousel items, so other item types never get this setting.
        return (mContentsItem.getItemType() == ContentsItemType.CAROUSEL);
    }
    
    
}
