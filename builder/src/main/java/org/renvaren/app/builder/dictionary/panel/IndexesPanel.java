package org.renvaren.app.builder.dictionary.panel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.renvaren.app.builder.common.panel.PhonePreviewPanel;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.dictionary.editor.EntryBrowseManager;
import org.renvaren.app.builder.dictionary.editor.EntryPreviewManager;
import org.renvaren.app.builder.dictionary.editor.IndexBrowseManager;
import org.renvaren.app.builder.dictionary.editor.IndexItemTablePane;
import org.renvaren.app.builder.dictionary.editor.LexiconEditListener;
import org.renvaren.app.builder.dictionary.editor.LexiconEditManager;
import org.renvaren.app.builder.dictionary.editor.LexiconEditorFrame;
import org.renvaren.app.builder.dictionary.editor.SearchField;
import org.renvaren.app.builder.dictionary.editor.WritingSystemFonts;
import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.IndexItem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/**
 * Displays the source indexes with a preview.
 */
public class IndexesPanel extends BaseDabPanel {

	/**
	 * Folder name handed to every EntryPreviewManager this panel creates.
	 */
	private static final String PREVIEW_FOLDER = "indexes-page";
	private static final int DEFAULT_DIVIDER = 380;	// Initial divider location of the split pane.
	private static final int PADDING = 8;	// Unscaled padding between and around components.
	private static final int VIEWER_PADDING_DLU = 3;	// Small padding above table/viewer when viewer is enabled.

	private final JLabel mLblMessage;
	private final JButton mBtnEdit;
	private final JPanel mContent;
	private final JTabbedPane mTabs;
	private final JPanel mListCards;
	private final List<IndexTab> mIndexTabs = new ArrayList<>();
	private final ViewerPanel mPreview;
	private PhonePreviewPanel mPhonePreview;
	private final int mPreviewTopPadding;
	private LexiconEditListener mLexiconEditListener;
	private Lexicon mLexicon;
	private IndexBrowseManager mIndexManager;
	private EntryBrowseManager mBrowseManager;
	private EntryPreviewManager mPreviewManager;
	private boolean mEntriesListed;
	private boolean mPauseListeners;
	private Entry mLinkedEntry;

	/**
	 * Constructor
	 */
	public IndexesPanel(DabSettings settings) {
		super(settings);
		setLayout(new BorderLayout());
		// Both this padding and mPreview are fixed when the panel is built. A later change to the
		// viewer setting has no effect on this instance.
		mPreviewTopPadding = settings.isViewerEnabled() ? dialogUnitYToPixels(VIEWER_PADDING_DLU) : 0;

		// Create the top panel with an information label and edit button.
		JPanel top = new JPanel(new BorderLayout(PADDING, 0));
		top.setBorder(new EmptyBorder(16, PADDING, PADDING, PADDING));
		top.add(buildMultiLineLabel(getString("Lexicon_Indexes_Info")), BorderLayout.CENTER);
		mBtnEdit = new JButton(getString("Lexicon_Entries_Edit_Entry"));
		// Edits directly when one entry applies, and shows a menu when there are several.
		mBtnEdit.addActionListener(e -> editEntry());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
		buttons.add(mBtnEdit);
		top.add(buttons, BorderLayout.EAST);
		mLblMessage = buildMultiLineLabel("");
		mLblMessage.setBorder(new EmptyBorder(PADDING, 0, 0, 0));
		// Hidden until update() finds no indexes.
		mLblMessage.setVisible(false);
		top.add(mLblMessage, BorderLayout.SOUTH);
		add(top, BorderLayout.NORTH);

		// Create the split pane with a tabbed pane and a card of index lists on the left, preview on the right.
		mTabs = new JTabbedPane();
		// The card switch runs even while listeners are paused, so the visible list always matches
		// the tab. Only the preview refresh is suppressed during a rebuild.
		mTabs.addChangeListener(e -> {
			showSelectedTabList();

			// The selected index changed, so preview its selected item.
			if (!mPauseListeners)
				showSelectedItem();
		});

		// Cards are named by tab position ("0", "1", ...), in the same order as mIndexTabs.
		// showSelectedTabList relies on this.
		mListCards = new JPanel(new CardLayout());

		JComponent preview;
		if (settings.isViewerEnabled()) {
			// "DAB-ITEM-5" selects item 5 of the current index, and "DAB-ENTRY-3" previews main
			// entry 3. A number that can't be parsed becomes -1, which both go-to methods ignore.
			// Any other link is resolved as an entry link.
			mPreview = new ViewerPanel(settings, new ViewerPanel.ViewerPanelListener() {
				@Override public String onWriteHtmlFilesForViewer() {
					return writePreviewHtml();
				}

				@Override public void onAppLinkInViewer(String link) {
					if (link.startsWith("DAB-ITEM-"))
						goToIndexItem(StringUtils.parseToInt(link.substring("DAB-ITEM-".length()), -1));
					else if (link.startsWith("DAB-ENTRY-"))
						goToMainEntry(StringUtils.parseToInt(link.substring("DAB-ENTRY-".length()), -1));
					else
						goToLinkedEntry(link);
				}
			});
			mPreview.setAppLinkPattern("^([ES]-\\d+|#[\\w-]+|DAB-ITEM-\\d+|DAB-ENTRY-\\d+)$");
			mPhonePreview = new PhonePreviewPanel(settings, mPreview);
			preview = mPhonePreview;
		} else {
			// A null mPreview means there is no viewer. mPhonePreview also stays null, so phone
			// sizing is skipped.
			mPreview = null;
			JLabel lbl = new JLabel(getString("Lexicon_Entries_No_Viewer"), SwingConstants.CENTER);
			lbl.setForeground(Color.GRAY);
			preview = lbl;
		}

		// The tab row sits above this split pane and holds only empty placeholders. The real lists
		// live in mListCards.
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mListCards, preview);
		splitPane.setDividerLocation(DEFAULT_DIVIDER);
		splitPane.setBorder(new EmptyBorder(PADDING, 0, 0, 0));
		mContent = new JPanel(new BorderLayout());
		mContent.setBorder(new EmptyBorder(0, PADDING, PADDING, PADDING));
		mContent.add(mTabs, BorderLayout.NORTH);
		mContent.add(splitPane, BorderLayout.CENTER);
		add(mContent, BorderLayout.CENTER);
	}

	/**
	 * Sets a listener for events related to editing the lexicon.
	 * @param listener Lexicon edit listener.
	 */
	public void setLexiconEditListener(LexiconEditListener listener) {
		mLexiconEditListener = listener;
	}

	@Override public void update() {
		if (hasLexicon()) {
			// Remember the selected tab and index item so they are shown the next time Lexicon Indexes is viewed.
			// An equal lexicon instance means the lexicon has not been reloaded.
			Lexicon lexicon = getLexicon();
			// Identity is compared, so a reloaded lexicon with equal content still counts as new.
			// In that case no selection is restored and the first tab is shown.
			boolean isSameLexicon = (lexicon == mLexicon);
			IndexTab selectedTab = isSameLexicon ? getSelectedTab() : null;
			String selectedCode = (selectedTab != null) ? selectedTab.getLanguageCode() : null;
			IndexItem selectedItem = (selectedTab != null) ? selectedTab.getSelectedItem() : null;
			String selectedName = (selectedItem != null) ? selectedItem.getName() : null;

			// If this is a different lexicon, create a new manager for it and update the preview information.
			// Else re-initialize the preview manager in case the settings changed.
			if (!isSameLexicon) {
				mLexicon = lexicon;
				// These managers are bound to one lexicon, so they are only replaced when the
				// instance changes.
				mIndexManager =  new IndexBrowseManager(lexicon);
				mBrowseManager = new EntryBrowseManager(lexicon);
				mPreviewManager = new EntryPreviewManager(lexicon, getSettings(), PREVIEW_FOLDER);
				if (mPreview != null)
					mPreview.setAppDefinition(lexicon);
			} else
				mPreviewManager.refreshSettings();

			// Load the indexes and create a list and tab for each.
			mEntriesListed = false;
			// Returns the preview to the index item after a reload. The entries flag reset forces
			// entry summaries to reload on the next link click.
			mLinkedEntry = null;
			// The finally block restores the cursor even if loading throws.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			List<Index> indexes;
			try {
				indexes = mIndexManager.loadIndexes();
			} finally {
				setCursor(Cursor.getDefaultCursor());
			}
			// Must run before updateControls(), which reads the selected tab and item.
			buildTabs(lexicon, indexes, selectedCode, selectedName);

			// Remove the content and show "no indexes" message when no indexes are found.
			String message = indexes.isEmpty() ? getString("Lexicon_Indexes_None") : "";
			updateMultiLineLabel(mLblMessage, message);
			mLblMessage.setVisible(!message.isEmpty());
			// With no indexes, the tabs, lists and preview are hidden together.
			mContent.setVisible(!indexes.isEmpty());

			// The edit button is only shown when editing is allowed.
			mBtnEdit.setVisible(LexiconEditManager.canEdit(lexicon) && !indexes.isEmpty());

			// Initialize the current selection and refresh the preview after the panel is shown.
			updateControls();
			// Deferred because refreshPreview() skips a viewer that is not yet showing.
			SwingUtilities.invokeLater(this::refreshPreview);
		}
	}

	/**
	 * Rebuilds every tab from scratch. If selectedCode is null or no longer present, the first tab
	 * and its first item are selected. Listeners are paused so rebuild selections trigger no
	 * previews, and the caller refreshes afterwards.
	 */
	private void buildTabs(Lexicon lexicon, List<Index> indexes, String selectedCode, String selectedName) {
		// Create a scrollable list and tab for each index, skipping updates until lists are created.
		mPauseListeners = true;
		WritingSystemFonts fonts = new WritingSystemFonts(lexicon, getSettings());
		WritingSystem mainWs = lexicon.getMainWritingSystem();
		// An empty code is used when the lexicon has no main writing system.
		String entriesLang = (mainWs != null) ? mainWs.getCode() : "";

		mTabs.removeAll();
		mListCards.removeAll();
		mIndexTabs.clear();
		int selectedTab = 0;

		for (Index index : indexes) {
			IndexTab tab = new IndexTab(index, fonts, entriesLang);
			String code = tab.getLanguageCode();
			String name = fonts.getLanguageName(code);
			// The size is read before adding, so the card name equals this tab's position.
			mListCards.add(tab, String.valueOf(mIndexTabs.size()));
			mIndexTabs.add(tab);

			// Use a zero-size placeholder for each tab so the table below the tab row does not move between indexes.
			JPanel placeholder = new JPanel();
			placeholder.setPreferredSize(new Dimension(0, 0));
			// The language code is shown when no language name is known.
			mTabs.addTab(StringUtils.isNotBlank(name) ? name : code, placeholder);

			// Remember the tab for the previously selected index language and try to reselect its last selected item.
			if (code.equals(selectedCode)) {
				selectedTab = mIndexTabs.size() - 1;
				// Falls back to the first item when there was no previous item or it no longer
				// exists.
				if (selectedName == null || !tab.selectItem(selectedName))
					tab.selectFirstItem();
			} else
				tab.selectFirstItem();
		}

		// Select the tab for the previously selected index language when it still exists.
		if (mTabs.getTabCount() > 0)
			mTabs.setSelectedIndex(selectedTab);
		// Called directly because setSelectedIndex fires no change event when that index is
		// already selected.
		showSelectedTabList();
		// All cards were replaced, so the layout must be recomputed.
		mListCards.revalidate();
		mListCards.repaint();
		mPauseListeners = false;
	}

	private void showSelectedTabList() {
		int index = mTabs.getSelectedIndex();
		// Also rejects -1, which JTabbedPane returns when there are no tabs.
		if (index >= 0 && index < mIndexTabs.size())
			((CardLayout)mListCards.getLayout()).show(mListCards, String.valueOf(index));
	}

	private IndexTab getSelectedTab() {
		int index = mTabs.getSelectedIndex();
		return (index >= 0 && index < mIndexTabs.size()) ? mIndexTabs.get(index) : null;
	}

	/**
	 * Any change of tab or item discards an entry opened by a link.
	 */
	private void showSelectedItem() {
		// Remove the linked entry and preview the selected index item.
		mLinkedEntry = null;
		updateControls();
		refreshPreview();
	}

	private void updateControls() {
		mBtnEdit.setEnabled(!getEntriesToEdit().isEmpty());
	}

	/**
	 * A linked entry takes precedence over the selected index item. Returns an empty list when
	 * neither exists.
	 */
	private List<Entry> getEntriesToEdit() {
		List<Entry> result = List.of();

		// Use the entry opened by an internal link, or the entries referenced by the selected index item.
		if (mLinkedEntry != null)
			result = List.of(mLinkedEntry);
		else {
			IndexTab tab = getSelectedTab();
			IndexItem item = (tab != null) ? tab.getSelectedItem() : null;
			if (item != null)
				result = mIndexManager.getEntries(tab.getIndex(), item);
		}

		return result;
	}

	/**
	 * With no entries nothing happens; the button is disabled in that case anyway.
	 */
	private void editEntry() {
		List<Entry> entries = getEntriesToEdit();

		if (entries.size() == 1)
			editEntry(entries.get(0));
		else if (entries.size() > 1) {
			JPopupMenu menu = new JPopupMenu();
			for (Entry entry : entries) {
				// The homonym text is empty when the entry has no homonym index.
				var homonym = entry.hasHomonymIndex() ? String.valueOf(entry.getHomonymIndex()) : "";
				JMenuItem item = new JMenuItem(LexiconEditManager.formatHeadword(entry.getName(), homonym));
				item.addActionListener(e -> editEntry(entry));
				menu.add(item);
			}

			// The menu opens just below the button's left edge.
			menu.show(mBtnEdit, 0, mBtnEdit.getHeight());
		}
	}

	private void editEntry(Entry entry) {
		if (hasLexicon()) {
			// The entry id is mapped through the browse manager, and is null when no manager
			// exists yet.
			String entryId = (mBrowseManager != null) ? mBrowseManager.getEditableEntryId(entry.getId()) : null;
			LexiconEditorFrame.open(SwingUtilities.getWindowAncestor(this), getLexicon(), getSettings(),
				mLexiconEditListener, entryId);
		}
	}

	private void refreshPreview() {

		// Only update the web viewer if it is visible.
		if (mPreview != null && mPreview.isShowing())
			mPreview.update();
	}

	/**
	 * Returns null when there is nothing to preview: no selected item, or an item with no entries.
	 */
	private String writePreviewHtml() {
		String result = null;

		// Update the viewer's phone screen size and navigation links, then write HTML for the linked entry
		// or write all entries matching the selected index item when no link is open.
		if (mPreviewManager != null && mPhonePreview != null) {
			mPreviewManager.setPhoneSize(mPhonePreview.getContentMaxWidth(), mPhonePreview.getScreenHeight());
			// These prefixes must match the ones parsed in onAppLinkInViewer.
			mPreviewManager.setPhoneArrowLinks(null, "DAB-ENTRY-", "DAB-ITEM-");
		}

		// Uses the same precedence as getEntriesToEdit, so the preview and the edit button refer
		// to the same entries.
		if (mLinkedEntry != null)
			result = mPreviewManager.writePreviewHtml(mLinkedEntry);
		else {
			IndexTab tab = getSelectedTab();
			IndexItem item = (tab != null) ? tab.getSelectedItem() : null;
			if (item != null) {
				List<Entry> entries = mIndexManager.getEntries(tab.getIndex(), item);
				if (!entries.isEmpty())
					result = mPreviewManager.writePreviewHtml(tab.getIndex(), item, entries);
			}
		}

		return result;
	}

	private void goToLinkedEntry(String link) {

		// Resolve the clicked entry link and show its entry preview without changing the selected index tab.
		if (mBrowseManager != null) {
			// Entry summaries load lazily on the first link click, once per update().
			if (!mEntriesListed) {
				mBrowseManager.loadEntrySummaries();
				mEntriesListed = true;
			}

			Entry entry = mBrowseManager.getEntry(mBrowseManager.getEntryIdForLink(link));
			// An unresolved link leaves the selection and preview unchanged.
			if (entry != null) {
				mLinkedEntry = entry;
				updateControls();
				refreshPreview();
			}
		}
	}

	/**
	 * Position comes from a "DAB-ITEM-" link. Values out of range, including -1, are ignored.
	 */
	private void goToIndexItem(int position) {
		IndexTab tab = getSelectedTab();

		// Select the item at the linked position in the current index.
		if (tab != null && position >= 0 && position < tab.getIndex().size())
			tab.selectItem(tab.getIndex().getItems().get(position));
	}

	/**
	 * Without a lexicon the list is empty, so every position is ignored.
	 */
	private void goToMainEntry(int position) {
		List<Entry> entries = (mLexicon != null) ? mLexicon.getMainEntries() : List.of();

		// Preview the main entry at the linked position.
		if (position >= 0 && position < entries.size()) {
			mLinkedEntry = entries.get(position);
			updateControls();
			refreshPreview();
		}
	}

	/** Defines one source index list and tab. */
	private class IndexTab extends JPanel {
		private final Index mIndex;
		private final JTextField mTxtSearch;
		private final IndexItemTablePane mItemTable;
		private final JLabel mLblCount;

		/**
		 * Constructor
		 * @param index Index.
		 * @param fonts Writing system fonts.
		 * @param entriesLang Source entries' main language.
		 */
		IndexTab(Index index, WritingSystemFonts fonts, String entriesLang) {
			super(new BorderLayout());
			mIndex = index;
			setBorder(new EmptyBorder(mPreviewTopPadding, 0, 0, 0));

			// Create a live search field.
			SearchField searchField = new SearchField(getString("Lexicon_Editor_Search_Placeholder"),
				getString("Lexicon_Editor_Clear_Search"));
			mTxtSearch = searchField.getTextField();
			// Font and direction follow the index language, so typed search text renders like the
			// items.
			mTxtSearch.setFont(fonts.getFont(getLanguageCode()));
			mTxtSearch.setComponentOrientation(fonts.getOrientation(getLanguageCode()));
			mTxtSearch.getDocument().addDocumentListener(new DocumentListener() {
				@Override public void insertUpdate(DocumentEvent e) { applySearch(); }
				@Override public void removeUpdate(DocumentEvent e) { applySearch(); }
				@Override public void changedUpdate(DocumentEvent e) { applySearch(); }
			});

			JPanel searchPanel = new JPanel(new BorderLayout());
			searchPanel.setBorder(new EmptyBorder(0, 0, PADDING, 0));
			searchPanel.add(searchField, BorderLayout.CENTER);
			add(searchPanel, BorderLayout.NORTH);

			// Create the table of index items.
			mItemTable = new IndexItemTablePane(getSettings(), index, mIndexManager, fonts, entriesLang);
			mItemTable.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
			mItemTable.setItems(index.getItems());
			mItemTable.addSelectionListener(item -> {
				// Ignores selections made during a rebuild and in tabs not currently shown, since
				// buildTabs selects an item in every tab.
				if (!mPauseListeners && getSelectedTab() == this)
					showSelectedItem();
			});
			add(mItemTable, BorderLayout.CENTER);

			// Add the single-line visible/total status at the bottom of the tab content.
			mLblCount = new JLabel(" ");
			// Half the padding, 4 pixels unscaled.
			mLblCount.setBorder(new EmptyBorder(PADDING / 2, 0, 0, 0));
			add(mLblCount, BorderLayout.SOUTH);
			updateCount();
		}

		Index getIndex() {
			return mIndex;
		}

		String getLanguageCode() {
			return mIndex.getWritingSystem().getCode();
		}

		IndexItem getSelectedItem() {
			return mItemTable.getSelectedItem();
		}

		/**
		 * Selects an item by name.
		 * @param name Item name.
		 * @return True when the item was selected.
		 */
		boolean selectItem(String name) {
			return mItemTable.selectItem(name);
		}

		/**
		 * Selects an item object and clears the filter when necessary to show it.
		 * @param item Index item.
		 */
		void selectItem(IndexItem item) {
			if (!mItemTable.selectItem(item)) {
				// Clearing the text fires applySearch(), which removes the filter before the
				// retry.
				mTxtSearch.setText("");
				mItemTable.selectItem(item);
			}
		}

		void selectFirstItem() {
			mItemTable.selectFirstItem();
		}

		private void applySearch() {
			// Re-filter the table when the search field changes, keep selection when possible, then update the status.
			String search = mTxtSearch.getText();
			// A search of only whitespace means no filter. The untrimmed text is what gets
			// matched.
			mItemTable.setFilter((search.trim().isEmpty()) ? null :
				item -> IndexBrowseManager.matchesSearch(mIndex, item, search));

			// If the filter hid the selected item, the first visible item is selected instead.
			if (mItemTable.getSelectedItem() == null)
				mItemTable.selectFirstItem();
			updateCount();
		}

		private void updateCount() {
			// Shows the visible count followed by the total count.
			mLblCount.setText(getStringFormat("Lexicon_Indexes_Status", LexiconEditManager.formatCount(
				mItemTable.getVisibleCount()), LexiconEditManager.formatCount(mItemTable.getItemCount())));
		}
	}
}
