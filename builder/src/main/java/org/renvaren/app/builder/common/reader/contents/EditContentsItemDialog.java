/*
 * A dialog that edits one contents item through a set of tabbed pages chosen by the item's type.
 * The constructor sizes the window, registers page slots with a DynamicTabManager through
 * buildOrUpdateTabController, refreshes the tabs and picks the starting tab. Each slot's factory
 * stores the page it creates in a field, which saveAllPages later uses to save every page that
 * isTabPresent reports in the tabs. The layout page gets refreshTabs as a callback, which saves
 * all pages and refreshes the tabs again; confirm saves all pages and hides the dialog.
 */
package org.renvaren.app.builder.common.reader.contents;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.components.DynamicTabManager;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class EditContentsItemDialog extends BaseDialog {
	private final AppLibrary mLibrary;
	private final ContentsItem mItem;
	private final ContentsItem mParentItem;
	private final JTabbedPane mTabs;
	/**
	 * Created on the first buildOrUpdateTabController call; once it is non-null, later calls add
	 * no slots again.
	 */
	private DynamicTabManager mTabManager;
	/**
	 * Page fields stay null until the matching slot factory runs, and each factory call replaces
	 * the field with a new page.
	 */
	private ContentsItemAudioWizardPage mPageAudio;
	private ContentsItemBackgroundWizardPage mPageBackground;
	private ContentsCarouselSettingsWizardPage mPageCarouselSettings;
	private ContentsFeedWizardPage mPageFeed;
	private ContentsHeadingWizardPage mPageCarouselHeading;
	private ContentsItemImageWizardPage mPageImage;
	private ContentsItemInterfaceLanguagesWizardPage mPageInterfaceLanguages;
	private ContentsItemLayoutWizardPage mPageLayout;
	private ContentsItemPaddingWizardPage mPagePadding;
	private ContentsItemTargetWizardPage mPageTarget;
	private ContentsItemTitleWizardPage mPageTitles;

	public EditContentsItemDialog(Window window, AppLibrary library, Settings settings,
			ContentsItem parentItem, ContentsItem item) {
		super(window, getTitle(item));
		setSettings(settings);
		mLibrary = library;
		mItem = item;
		mParentItem = parentItem;
		
		// Minimum pixel size, taller and narrower on Windows; the dialog-unit size below is used
		// when it converts to more pixels.
		Dimension min = OsUtils.isWindows() ? new Dimension(600, 450) : new Dimension(700, 400);

		// Dimension for FormLayout specified in "dialog units" - map to pixels;
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Each dimension takes the larger of the minimum and the converted value, e.g. if 380
		// horizontal units make 570 pixels, the width on Windows is 600.
		int height = Math.max(min.height, unitConverter.dialogUnitYAsPixel(300, this));
		int width = Math.max(min.width, unitConverter.dialogUnitXAsPixel(380, this));
		//Set the frame size
        setSize(width, height);
        setLocationRelativeTo(window);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(6, 3, 6, 3));
		setContentPane(mainPanel);

		// Tabs
		mTabs = new JTabbedPane();
		buildOrUpdateTabController();
		mTabManager.refreshTabs();
		// Determine active tab to show
		if (!item.getItemType().isFeed()) {
			if (mTabs.getTabCount() > 1) {
				mTabs.setSelectedIndex(1);
			}
		}
		mainPanel.add(mTabs, BorderLayout.CENTER);

		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
	}

	/**
	 * Type checks run in order, so a type that is both multiple-items-per-row and feed gets only
	 * the first branch's pages.
	 */
	@SuppressWarnings("unchecked")
	private void buildOrUpdateTabController() {
		if (mTabManager == null) {
			mTabManager = new DynamicTabManager(mTabs);
			if (mItem.getItemType().isMultipleItemsPerRow()) {
				mTabManager.addSlot(ContentsHeadingWizardPage.class, () -> {
					mPageCarouselHeading = new ContentsHeadingWizardPage(mLibrary, getSettings(), mItem);
					return mPageCarouselHeading;
				}, () -> true);
				
				mTabManager.addSlot(ContentsItemSubItemsWizardPage.class, () -> {
					ContentsItemSubItemsWizardPage page = new ContentsItemSubItemsWizardPage(mLibrary, getSettings(), mItem);
					return page;
				}, () -> true);

				// This slot's condition requires a carousel item type, unlike the two before it,
				// whose conditions are always true.
				mTabManager.addSlot(ContentsCarouselSettingsWizardPage.class, () -> {
					mPageCarouselSettings = new ContentsCarouselSettingsWizardPage(mLibrary, getSettings(), mItem);
					return mPageCarouselSettings;
				}, () -> mItem.getItemType().isCarousel());

			} else if (mItem.getItemType().isFeed()) {
				mTabManager.addSlot(ContentsFeedWizardPage.class, () -> {
					mPageFeed = new ContentsFeedWizardPage(mLibrary, getSettings(), mItem);
					return mPageFeed;
				}, () -> true);
				
				mTabManager.addSlot(ContentsHeadingWizardPage.class, () -> {
					mPageCarouselHeading = new ContentsHeadingWizardPage(mLibrary, getSettings(), mItem);
					return mPageCarouselHeading;
				}, () -> true);

			} else if (mItem.getItemType().isVerseOfTheDay()) {
				mTabManager.addSlot(ContentsHeadingWizardPage.class, () -> {
					mPageCarouselHeading = new ContentsHeadingWizardPage(mLibrary, getSettings(), mItem);
					return mPageCarouselHeading;
				}, () -> true);
				mTabManager.addSlot(ContentsItemBackgroundWizardPage.class, () -> {
					mPageBackground = new ContentsItemBackgroundWizardPage(mLibrary, getSettings(), mItem);
					return mPageBackground;
				}, () -> true);

				mTabManager.addSlot(ContentsItemPaddingWizardPage.class, () -> {
					mPagePadding = new ContentsItemPaddingWizardPage(mLibrary, getSettings(), mItem);
					return mPagePadding;
				}, () -> true);
				
			} else {
				mTabManager.addSlot(ContentsItemLayoutWizardPage.class, () -> {
					// The layout page receives refreshTabs as a callback; the image and title
					// slots below have conditions that read mItem's layout type.
					mPageLayout = new ContentsItemLayoutWizardPage(mLibrary, getSettings(), mParentItem, mItem, this::refreshTabs);
					return mPageLayout;
				}, () -> true);

				mTabManager.addSlot(ContentsItemImageWizardPage.class, () -> {
					mPageImage = new ContentsItemImageWizardPage(mLibrary, getSettings(), mItem);
					return mPageImage;
				}, () -> mItem.getLayoutType().hasImage());
				
				mTabManager.addSlot(ContentsItemTitleWizardPage.class, () -> {
					mPageTitles = new ContentsItemTitleWizardPage(mLibrary, getSettings(), mItem);
					return mPageTitles;
				}, () -> mItem.getLayoutType().hasText());
				
				mTabManager.addSlot(ContentsItemBackgroundWizardPage.class, () -> {
					mPageBackground = new ContentsItemBackgroundWizardPage(mLibrary, getSettings(), mItem);
					return mPageBackground;
				}, () -> true);

				mTabManager.addSlot(ContentsItemPaddingWizardPage.class, () -> {
					mPagePadding = new ContentsItemPaddingWizardPage(mLibrary, getSettings(), mItem);
					return mPagePadding;
				}, () -> true);

				// Heading items get a false condition for the target slot.
				mTabManager.addSlot(ContentsItemTargetWizardPage.class, () -> {
					mPageTarget = new ContentsItemTargetWizardPage(mLibrary, getSettings(), mItem);
					return mPageTarget;
				}, () -> !mItem.isHeading());

				mTabManager.addSlot(ContentsItemAudioWizardPage.class, () -> {
					mPageAudio = new ContentsItemAudioWizardPage(mLibrary, getSettings(), mItem);
					return mPageAudio;
				}, () -> true);
			}
			// Added for every item type, after the type-specific slots.
			addInterfaceLanguagesSlot();
		}
	}

	private void addInterfaceLanguagesSlot() {
		mTabManager.addSlot(ContentsItemInterfaceLanguagesWizardPage.class, () -> {
			mPageInterfaceLanguages = new ContentsItemInterfaceLanguagesWizardPage(mLibrary, getSettings(), mItem);
			return mPageInterfaceLanguages;
		}, () -> true);
	}

	/**
	 * Pages are saved before the refresh; on this call buildOrUpdateTabController adds nothing
	 * because mTabManager already exists.
	 */
	private void refreshTabs() {
		saveAllPages();
		buildOrUpdateTabController();
		mTabManager.refreshTabs();
	}

	/**
	 * The item argument is not read, so every item gets the same edit title; static because it is
	 * called inside the super call.
	 */
	private static String getTitle(ContentsItem item) {
		return StringManager.INSTANCE.getString("Contents_Item_Dialog_Title_Edit");
	}

	@Override
	protected void confirm() {
		mSuccess = true;
		saveAllPages();
		setVisible(false);
	}

	/**
	 * Saves each page whose field isTabPresent finds in mTabs, in a fixed order that ignores tab
	 * order; pages never created keep null fields.
	 */
	private void saveAllPages() {
		if (isTabPresent(mTabs, mPageLayout)) {
			mPageLayout.save();
		}
		if (isTabPresent(mTabs, mPageImage)) {
			mPageImage.save();
		}
		if (isTabPresent(mTabs, mPageTitles)) {
			mPageTitles.save();
		}
		if (isTabPresent(mTabs, mPageBackground)) {
			mPageBackground.save();
		}
		if (isTabPresent(mTabs, mPagePadding)) {
			mPagePadding.save();
		}
		if (isTabPresent(mTabs, mPageTarget)) {
			mPageTarget.save();
		}
		if (isTabPresent(mTabs, mPageAudio)) {
			mPageAudio.save();
		}
		if (isTabPresent(mTabs, mPageInterfaceLanguages)) {
			mPageInterfaceLanguages.save();
		}
		if (isTabPresent(mTabs, mPageCarouselHeading)) {
			mPageCarouselHeading.save();
		}
		if (isTabPresent(mTabs, mPageCarouselSettings)) {
			mPageCarouselSettings.save();
		}
		if (isTabPresent(mTabs, mPageFeed)) {
			mPageFeed.save();
		}
	}

}
