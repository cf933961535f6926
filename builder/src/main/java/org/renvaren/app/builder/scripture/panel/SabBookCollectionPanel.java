/*
 * Builds and refreshes the scripture-specific tabs of the book collection editor on top of the
 * shared BookCollectionPanel. addProgramSpecificTabs creates each tab panel and adds only the tabs
 * that the simple-view setting, the audio-only state and the library's resource collections allow.
 * isTabRebuildNeededInProgramSpecificTabs checks the same conditions against the tabs currently
 * present. update and updateAdditionalTabs then give every created tab panel the current book
 * collection and library.
 */
package org.renvaren.app.builder.scripture.panel;

import javax.swing.JTabbedPane;

import org.renvaren.app.builder.common.reader.panel.BookCollectionPanel;
import org.renvaren.app.builder.common.reader.panel.BookResourceConfigPanel;
import org.renvaren.app.builder.common.reader.panel.VersificationPanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;

@SuppressWarnings("unused")
public class SabBookCollectionPanel extends BookCollectionPanel {
	public SabBookCollectionPanel(CommonReaderSettings s) {
		super(s);
	}

	/**
	 * Except for the resources panel, tab panels are created on the first call to
	 * addProgramSpecificTabs and reused on later rebuilds. They stay null until then, so every
	 * update helper skips a null panel.
	 */
	private SabBookCollectionBookOrderPanel mTabBookOrder;
	private SabBookCollectionLinksPanel mTabLinks;
	private SabBookCollectionReferencesPanel mTabReferences;
	private SabBookCollectionStudyBiblePanel mTabStudyBible;
	private BookResourceConfigPanel mTabResourcesPanel;
	private VersificationPanel mTabVersification;

	@Override
	protected void addProgramSpecificTabs() {
		JTabbedPane tabs = getTabs();
		CommonReaderSettings settings = getSabSettings();
		if (mTabBookOrder == null) {
			mTabBookOrder = new SabBookCollectionBookOrderPanel(settings);
		}
		if (mTabReferences == null) {
			mTabReferences = new SabBookCollectionReferencesPanel(settings);
		}
		if (mTabLinks == null) {
			mTabLinks = new SabBookCollectionLinksPanel(settings);
		}
		// Unlike the other tabs, the resources panel is replaced by a new instance on every call,
		// so settings held only by an earlier instance are dropped.
		mTabResourcesPanel = new BookResourceConfigPanel(settings);
		if (mTabStudyBible == null) {
			mTabStudyBible = new SabBookCollectionStudyBiblePanel(settings);
		}
		if (mTabVersification == null) {
			mTabVersification = new VersificationPanel(settings);
		}

		// These four tabs are added only when hasAllAudioOnlyBooks is false. The resources and
		// study bible tabs also need their own extra condition.
		if (!hasAllAudioOnlyBooks()) {
			tabs.addTab(getString("Features_Scripture_References"), mTabReferences);
			tabs.addTab(getString("Features_Links"), mTabLinks);
			if (hasResourcesTab()) {
				tabs.addTab(getString("Book_Collection_Resources"), mTabResourcesPanel);
			}
			if (!isSimpleView()) {
				tabs.addTab(getString("Study_Bible"), mTabStudyBible);
			}
		}
		if (!isSimpleView()) {
			tabs.addTab(getString("Features_Book_Order"), mTabBookOrder);
		}
		if (!isSimpleView() && !hasAllAudioOnlyBooks()) {
			tabs.addTab(getString("Book_Versification"), mTabVersification);
		}
	}

	@Override
	protected boolean isTabRebuildNeededInProgramSpecificTabs() {
		JTabbedPane tabs = getTabs();
		// Each flag repeats the condition under which addProgramSpecificTabs adds that tab. For
		// example, the study bible and versification tabs need both a non-simple view and
		// hasAllAudioOnlyBooks false. If a condition is changed in one method but not the other,
		// the rebuild check no longer matches the tabs that are built.
		boolean tabStudyBible = !isSimpleView() && !hasAllAudioOnlyBooks();
		boolean tabVersification = !isSimpleView() && !hasAllAudioOnlyBooks();
		boolean tabLinks = !hasAllAudioOnlyBooks();
		boolean tabResources = hasResourcesTab() && !hasAllAudioOnlyBooks();
		boolean tabBookOrder = !isSimpleView();
		// Short-circuit evaluation stops at the first tab whose presence differs from its flag.
		return isTabRebuildNeeded(tabLinks, tabs, "Features_Links") || isTabRebuildNeeded(tabResources, tabs, "Book_Collection_Resources")
				|| isTabRebuildNeeded(tabStudyBible, tabs, "Study_Bible")
				|| isTabRebuildNeeded(tabBookOrder, tabs, "Features_Book_Order")
				|| isTabRebuildNeeded(tabVersification, tabs, "Book_Versification");
	}

	private boolean hasResourcesTab() {
		// hasLibrary is checked first, so getLibrary is only used when a library exists.
		return hasLibrary() && getLibrary().hasResourceCollections();
	}

	@Override
	public void update() {
		super.update();
		// Refreshes the program-specific tab panels after the base panel has updated its own
		// state.
		updateAdditionalTabs();
	}

	@Override
	protected void updateAdditionalTabs() {
		super.updateAdditionalTabs();
		updateBookOrderTab();
		updateReferencesTab();
		updateResourceConfigTab();
		updateLinksTab();
		updateStudyBibleTab();
		updateVersificationTab();
	}

	private void updateBookOrderTab() {
		if (mTabBookOrder != null) {
			mTabBookOrder.setBookCollection(getBookCollection());
			// The book order tab is the only one that also receives the book change listener.
			mTabBookOrder.setBookChangeListener(getBookChangeListener());
			mTabBookOrder.update(getLibrary());
		}
	}

	private void updateLinksTab() {
		if (mTabLinks != null) {
			mTabLinks.setBookCollection(getBookCollection());
			mTabLinks.update(getLibrary());
		}
	}

	private void updateReferencesTab() {
		if (mTabReferences != null) {
			mTabReferences.setBookCollection(getBookCollection());
			mTabReferences.update(getLibrary());
		}
	}

	private void updateResourceConfigTab() {
		// The resources tab is refreshed only when a book collection is set and the library has
		// resource collections. Otherwise it keeps its previous contents.
		if (mTabResourcesPanel != null && hasBookCollection() && getLibrary().hasResourceCollections()) {
			mTabResourcesPanel.setAppDefinition(getLibrary());
			mTabResourcesPanel.setResourceConfig(getBookCollection().getResourceConfig());
			mTabResourcesPanel.setGoToPageListener(getGoToPageListener());
			mTabResourcesPanel.update();
		}
	}

	private void updateStudyBibleTab() {
		if (mTabStudyBible != null) {
			mTabStudyBible.setBookCollection(getBookCollection());
			mTabStudyBible.update(getLibrary());
		}
	}

	private void updateVersificationTab() {
		if (mTabVersification != null) {
			mTabVersification.setBookCollection(getBookCollection());
			mTabVersification.update(getLibrary());
		}
	}
}
