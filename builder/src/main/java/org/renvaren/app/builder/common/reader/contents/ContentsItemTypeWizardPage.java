/*
 * Provides a wizard page that offers a choice of contents item types as one radio group:
 * single-item-on-row types (default, heading), multiple-items-on-row types (grid, carousel), and
 * optionally verse of the day and feed. The constructor builds the whole layout, creating the
 * optional buttons only when their feature is available, so those two fields may stay null. The
 * page never reads the item's current type; "default" starts selected. On Next, save maps the
 * selected button to a ContentsItemType on the item.
 */
package org.renvaren.app.builder.common.reader.contents;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsItemType;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class ContentsItemTypeWizardPage extends BaseWizardPage {
	private final ContentsItem mContentsItem;
	private final JRadioButton radDefault;
	private final JRadioButton radHeading;
	private final JRadioButton radGrid;
	private final JRadioButton radCarousel;
	private JRadioButton radFeed;
	private JRadioButton radVerseOfTheDay;
	
	public ContentsItemTypeWizardPage(AppLibrary library, Settings settings, ContentsItem contentsItem) {
		super(settings);
		setAppDefinition(library);
		mContentsItem = contentsItem;

		// The last three rows (16, 18, 20) hold the "Other" heading and the optional buttons and
		// are still reserved when neither is created.
		FormLayout layout = new FormLayout("12dlu, 12dlu, 12dlu, 150dlu, 10dlu:grow, 12dlu, ",
				"12dlu, pref, 6dlu, 12dlu, 2dlu, 15dlu, 2dlu, 15dlu, 10dlu, 12dlu, 2dlu, 15dlu, 2dlu, 15dlu, 10dlu, 12dlu, 2dlu, 15dlu, 2dlu, 15dlu");
		setLayout(layout);
		
		JLabel lbl = buildLabel(getString("Contents_Item_Type_Info"));
		add(lbl, "2, 2, 4, 1");
		
		// One group spans all sections, so at most one type can be selected across single-row,
		// multi-row and other choices.
		ButtonGroup btnGroup = new ButtonGroup();
		
		lbl = buildLabel(getString("Contents_Item_Type_Single_Item_On_Row"));
		add(lbl, "3, 4, 4, 1");
		
		radDefault = buildRadioButton("Contents_Item_Type_Default", true);
		add(radDefault, "4, 6, 2, 1");
		btnGroup.add(radDefault);
		radHeading = buildRadioButton("Contents_Item_Type_Heading", false);
		add(radHeading, "4, 8, 2, 1");
		btnGroup.add(radHeading);

		lbl = buildLabel(getString("Contents_Item_Type_Multiple_Items_On_Row"));
		add(lbl, "3, 10, 4, 1");
		
		radGrid = buildRadioButton("Contents_Item_Type_Grid", false);
		add(radGrid, "4, 12, 2, 1");
		btnGroup.add(radGrid);
		
		radCarousel = buildRadioButton("Contents_Item_Type_Carousel", false);
		add(radCarousel, "4, 14, 2, 1");
		btnGroup.add(radCarousel);
		
		// Computed once so the heading, the buttons created and the feed's row all follow the same
		// answers.
		boolean isVerseOfTheDayAvailable = isVerseOfTheDayAvailable();
		boolean isFeedAvailable = isFeedAvailable();
		
		if (isVerseOfTheDayAvailable || isFeedAvailable) {
			lbl = buildLabel(getString("Contents_Item_Type_Other"));
			add(lbl, "3, 16, 4, 1");
			if (isVerseOfTheDayAvailable) {
				radVerseOfTheDay = buildRadioButton("Contents_Item_Type_Verse_Of_The_Day", false);
				add(radVerseOfTheDay, "4, 18, 2, 1");
				btnGroup.add(radVerseOfTheDay);
			}
			if (isFeedAvailable) {
				radFeed = buildRadioButton("Contents_Item_Type_Feed", false);
				// The feed takes the verse-of-the-day row when that button is absent, leaving no
				// gap: with only the feed available it goes in row 18; with both it goes in row
				// 20.
				String row = isVerseOfTheDayAvailable ? "20" : "18";
				add(radFeed, "4, " + row + ", 2, 1");
				btnGroup.add(radFeed);
			}
		}
	}
	
	private boolean isVerseOfTheDayAvailable() {
		// Needs both SAB settings and the "verse-of-the-day" feature in the app config.
		return getSettings().isSab() && getAppDefinition().getAppConfig().hasFeature("verse-of-the-day");
	}

	private boolean isFeedAvailable() {
		return getAppDefinition().hasFeed();
	}

	/**
	 * Wrapping in html makes Swing render the label as HTML, so markup in the translated string is
	 * interpreted.
	 */
	private JRadioButton buildRadioButton(String stringId, boolean isSelected) {
		return new JRadioButton("<html>" + getString(stringId) + "</html>", isSelected);		
	}
		
	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}

	@Override
	public String getPageTitle() {
		return getString("Contents_Item_Type_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Contents_Item_Type_Page_Subtitle");
	}

	@Override
	public void save() {
		// The button group allows only one selection, so the order of checks does not matter; the
		// final branch falls back to DEFAULT when no button is selected.
		if (radHeading.isSelected()) {
			mContentsItem.setItemType(ContentsItemType.HEADING);
		} else if (radDefault.isSelected()) {
			mContentsItem.setItemType(ContentsItemType.DEFAULT);
		} else if (radGrid.isSelected()) {
			mContentsItem.setItemType(ContentsItemType.GRID);
		} else if (radCarousel.isSelected()) {
			mContentsItem.setItemType(ContentsItemType.CAROUSEL);
		} else if (radFeed != null && radFeed.isSelected()) {
			mContentsItem.setItemType(ContentsItemType.FEED);
		} else if (radVerseOfTheDay != null && radVerseOfTheDay.isSelected()) {
			mContentsItem.setItemType(ContentsItemType.VERSE_OF_THE_DAY);
		} else {
			mContentsItem.setItemType(ContentsItemType.DEFAULT);
		}
	}
}
