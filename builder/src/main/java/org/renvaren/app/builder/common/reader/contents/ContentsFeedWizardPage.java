/*
 * A wizard page for a feed item: it picks which feed the item links to and how many feed entries
 * it shows. The feed's id is stored as the item's link target, and the count is stored in its
 * features under max-items. The controls are loaded from the item when the page is built and on
 * initialise, and written back by save, which Next triggers. The page applies only to items of
 * feed type.
 */
package org.renvaren.app.builder.common.reader.contents;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JSlider;

import org.renvaren.app.builder.common.components.FeedComboBox;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsItemType;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class ContentsFeedWizardPage extends BaseWizardPage {
    
    // Data
    private final AppLibrary mLibrary;
    private final ContentsItem mContentsItem;
    
    // Components
    private final FeedComboBox cbxFeed;
    private final JSlider mMaxItemsSlider;

    
    public ContentsFeedWizardPage(AppLibrary library, Settings settings, ContentsItem item) {
        super(settings);
        mLibrary = library;
        mContentsItem = item;
        FormLayout formLayout = new FormLayout(
                "12dlu, 12dlu, 30dlu, 150dlu, 10dlu:grow, 12dlu, ",
                "12dlu, 12dlu, 3dlu, pref, 20dlu, pref, 6dlu, pref");
        setLayout(formLayout);
        JLabel lbl;

        lbl = buildLabel(getString("Contents_Feed_Info"));
        add(lbl,               "2, 2, 3, 1");

        cbxFeed = new FeedComboBox();
        add(cbxFeed,           "3, 4, 2, 1");

        lbl = buildLabel(getString("Contents_Feed_Max_Items_Info"));
        add(lbl,               "2, 6, 4, 1");
        
        // The slider runs from 1 to 8 and starts at 2, which matches the default read back when
        // max-items is unset.
        mMaxItemsSlider = new JSlider(JSlider.HORIZONTAL, 1, 8, 2);
        mMaxItemsSlider.setMajorTickSpacing(1);
        mMaxItemsSlider.setPaintTicks(true);
        mMaxItemsSlider.setPaintLabels(true);
        add(mMaxItemsSlider,   "3, 8, 2, 1");

        updatePage();
    }
    
    // BaseWizardPage methods

    @Override
    public void initialise() {
        updatePage();
    }

    private void updatePage() {
        // The combo is given the library before the item's current link target is selected in it.
        cbxFeed.setAppDefinition(mLibrary);
        cbxFeed.setSelectedFeed(mContentsItem.getLinkTarget());

        // The slider clamps a stored value below 1 or above 8 to its range when it is set.
        int maxItems = mContentsItem.getFeatures().getIntegerValue("max-items", 2);
        mMaxItemsSlider.setValue(maxItems);
    }

    @Override
    public void save() {
        // Overwrites the item's link target with the selected feed id, replacing whatever target
        // it held before.
        mContentsItem.setLinkTarget(cbxFeed.getSelectedFeedId());
        int maxItems = mMaxItemsSlider.getValue();
        mContentsItem.getFeatures().setIntegerValue("max-items", maxItems);
    }
    
    /**
     * Saves first and always returns true, so the wizard can advance.
     */
    @Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}
    
    @Override
	public String getPageTitle() {
		return getString("Contents_Feed_Page_Title");
	}

    @Override
    public String getPageSubtitle() {
        return getString("Contents_Feed_Page_Subtitle");
    }
    
    @Override
    public boolean isPageShown() {
        // Only feed items get this page.
        return (mContentsItem.getItemType() == ContentsItemType.FEED);
    }
    
    
}
