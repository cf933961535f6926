/*
 * Builds the semantic-domains settings page: a settings tab that reads and writes the lexicon's
 * feature flags, a tab for editing domain display names, and a preview tab with a domain tree, an
 * entry list and an optional phone-style viewer. update() loads the lexicon, fills every control
 * from the saved features and a fresh domain scan, then calls updateDomains(); while it runs,
 * mPauseListeners stops the control listeners from saving or rescanning. Changing the trait or
 * names language saves the features and rescans. The preview tree is rebuilt lazily:
 * mPreviewNeedsUpdate is set whenever the domain data changes, and the tree is rebuilt only when
 * the preview tab is shown. Tree selection fills the entry table, and table selection or viewer
 * links set mPreviewEntryId, which the viewer renders.
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.renvaren.app.builder.common.panel.PhonePreviewPanel;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.dictionary.LexiconSourceManager;
import org.renvaren.app.builder.dictionary.SemanticDomainManager;
import org.renvaren.app.builder.dictionary.editor.EntryBrowseManager;
import org.renvaren.app.builder.dictionary.editor.EntryPreviewManager;
import org.renvaren.app.builder.dictionary.editor.LexiconEditListener;
import org.renvaren.app.builder.dictionary.editor.LexiconEditManager;
import org.renvaren.app.builder.dictionary.editor.LexiconEditorFrame;
import org.renvaren.app.builder.dictionary.editor.LexiconEntryTablePane;
import org.renvaren.app.builder.dictionary.editor.WritingSystemFonts;
import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.builder.dictionary.table.SemanticDomainNamesTablePane;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEntrySummary;
import org.renvaren.app.lib.dictionary.semanticdomain.SemanticDomain;
import org.renvaren.app.lib.dictionary.semanticdomain.SemanticDomains;

/**
 * Dictionary App Builder panel for sense-level semantic domains. This provides:
 * 	(1) if semantic domain data is available in the project, options for setting
 * 		up links to semantic domains in the dictionary and for browsing semantic
 * 		domains, and (2) information about semantic domain data available in the
 * 		project.
 * 
 * This panel has three main tabs: the semantic domain settings described above,
 * ability to edit semantic domain names (if indicated by the project data), and
 * browsing of the data.
 */
public class SemanticDomainsPanel extends BaseDabPanel {
	/**
	 * Column spec shared by all settings sub-panels so their rows line up; a constraint such as
	 * "2, 2, 11, 1" spans columns 2 through 12, stopping before the last 6dlu margin.
	 */
	private static final String COLUMNS = "6dlu, 12dlu, 30dlu, 40dlu, 6dlu, 20dlu, 20dlu, 20dlu, 20dlu, 20dlu, 60dlu, 20dlu:grow, 6dlu";
	private static final String PREVIEW_FOLDER = "semantic-domains-page";

	private static final int PADDING = 8;
	private static final int TREE_DIVIDER = 300;
	
	private static final int PREVIEW_EXTRA_DLU = 20;
	private static final int PREVIEW_MIN_DLU = 120;

	private final JTabbedPane mTabs;
	private final JPanel mPreviewPanel;
	private final JPanel mNamesPanel;

	private SemanticDomainNamesTablePane mNamesTable;
	private JPanel mLanguageRow;
    private JCheckBox chkLanguageNames;
    private JComboBox<LanguageItem> cbxNamesLanguage;
    private JLabel lblStatus;
	private JPanel mTraitPanel;
    private JComboBox<String> cbxTrait;
	private JPanel mOptionsPanel;
	private JPanel mNamesLangPanel;
    private JCheckBox chkBrowse;
    private JCheckBox chkCounts;
    private JCheckBox chkSearch;
    private JCheckBox chkDescriptions;
    private JComboBox<String> cbxNamesLang;
    /**
     * True while update() fills controls from saved data, so the action events those setters fire
     * neither save nor rescan.
     */
    private boolean mPauseListeners = false;

	private JTree mTree;
	private JButton btnEdit;
	private JPanel mListArea;
	private ViewerPanel mPreview;
	private PhonePreviewPanel mPhonePreview;

	private LexiconEditListener mLexiconEditListener;

	private Lexicon mLexicon;
	private SemanticDomainManager.DomainScan mScan;
	private SemanticDomains mDomains;

	private EntryBrowseManager mBrowseManager;
	private EntryPreviewManager mPreviewManager;
	private LexiconEntryTablePane mEntryTable;
	/**
	 * Entry ids behind the viewer's previous/next arrows, in arrow order; a "DAB-ENTRY-n" link is
	 * resolved by index n into this list, so it is rebuilt each time the preview HTML is written.
	 */
	private List<String> mArrowEntryIds = new ArrayList<String>();

	private String mPreviewEntryId;
	/**
	 * Marks the domain tree as stale; it is cleared only when updatePreviewTab actually rebuilds
	 * the tree.
	 */
	private boolean mPreviewNeedsUpdate = true;

    /**
     * Constructor for initializing components
     * @param settings
     */
    public SemanticDomainsPanel(DabSettings settings) {
        super(settings);
        setLayout(new BorderLayout());

		JPanel top = new JPanel();
		top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
		top.add(buildInfoPanel());
		top.add(mTraitPanel = buildTraitPanel());
		top.add(buildStatusPanel());
		top.add(mOptionsPanel = buildOptionsPanel());
		top.add(mNamesLangPanel = buildNamesLangPanel());

		JPanel settingsPanel = new JPanel(new BorderLayout());
		settingsPanel.add(top, BorderLayout.NORTH);

		mNamesPanel = buildNamesPanel(settings);
		mPreviewPanel = buildPreviewPanel(settings);

		mTabs = new JTabbedPane();
		mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		mTabs.addTab(getString("Features_Semantic_Domains"), settingsPanel);
		mTabs.addTab(getString("Semantic_Domains_Names_Tab"), mNamesPanel);
		mTabs.addTab(getString("Semantic_Domains_Preview_Tab"), mPreviewPanel);
		// The tree is rebuilt on tab selection rather than on every data change, so hidden edits
		// cost no rebuild.
		mTabs.addChangeListener(e -> {
			if (isPreviewTabSelected())
				updatePreviewTab();
		});
		add(mTabs, BorderLayout.CENTER);
    }

	public void setLexiconEditListener(LexiconEditListener listener) {
		mLexiconEditListener = listener;
	}

    private JPanel buildInfoPanel() {
		JPanel panel = new JPanel(new FormLayout(COLUMNS, "12dlu, pref, 2dlu"));
		JLabel lbl = buildMultiLineLabel(getString("Features_Semantic_Domains_Info"));
		panel.add(lbl, "2, 2, 11, 1");
		return panel;
    }

    private JPanel buildStatusPanel() {
		JPanel panel = new JPanel(new FormLayout(COLUMNS, "6dlu, pref, 6dlu"));
		lblStatus = buildMultiLineLabel(" ");
		panel.add(lblStatus, "2, 2, 11, 1");
		return panel;
    }

    private JPanel buildTraitPanel() {
		JPanel panel = new JPanel(new FormLayout(COLUMNS, "6dlu, 12dlu, 2dlu, 15dlu, 6dlu"));
		JLabel lbl = buildLabel(getString("Features_Semantic_Domains_Trait"));
		panel.add(lbl, "2, 2, 11, 1");
		cbxTrait = new JComboBox<String>();
		// Editable so a trait name can be typed that the scan did not find among the sense traits.
		cbxTrait.setEditable(true);
		cbxTrait.addActionListener(e -> {
			// save() ignores the call on its own while listeners are paused, but the rescan must
			// be guarded here.
			save();
			if (!mPauseListeners)
				scanAndUpdateDomains();
		});
		panel.add(cbxTrait, "3, 4, 6, 1");
		return panel;
    }

    private JPanel buildOptionsPanel() {
		JPanel panel = new JPanel(new FormLayout(COLUMNS, "6dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 4dlu"));
		ActionListener saveListener = e -> save();

		chkBrowse = new JCheckBox(getString("Features_Semantic_Domains_Browse"));
		chkBrowse.addActionListener(saveListener);
		panel.add(chkBrowse, "2, 2, 11, 1");
		chkCounts = new JCheckBox(getString("Features_Semantic_Domains_Show_Counts"));
		chkCounts.addActionListener(saveListener);
		panel.add(chkCounts, "3, 4, 10, 1");
		chkSearch = new JCheckBox(getString("Features_Semantic_Domains_Search"));
		chkSearch.addActionListener(saveListener);
		panel.add(chkSearch, "3, 6, 10, 1");
		chkDescriptions = new JCheckBox(getString("Features_Semantic_Domains_Descriptions"));
		chkDescriptions.addActionListener(saveListener);
		panel.add(chkDescriptions, "3, 8, 10, 1");
		return panel;
    }

    private JPanel buildNamesLangPanel() {
		JPanel panel = new JPanel(new FormLayout(COLUMNS, "6dlu, 12dlu, 2dlu, 15dlu, 6dlu"));
		JLabel lbl = buildLabel(getString("Features_Semantic_Domains_Names_Language"));
		panel.add(lbl, "2, 2, 11, 1");
		cbxNamesLang = new JComboBox<String>();
		cbxNamesLang.setMaximumRowCount(20);
		// Items stay raw language codes, so save() stores the code; only the rendered text is
		// turned into a display name, and null renders as an empty string.
		cbxNamesLang.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				String text = (value != null)
					? SemanticDomainManager.getStandardNameLanguageDisplayName(value.toString(), getSettings().getLangCodes())
					: "";
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		cbxNamesLang.addActionListener(e -> {
			save();
			if (!mPauseListeners)
				scanAndUpdateDomains();
		});
		panel.add(cbxNamesLang, "3, 4, 3, 1");
		return panel;
    }

	private JPanel buildNamesPanel(DabSettings settings) {
		JPanel panel = new JPanel(new BorderLayout());

		JLabel lbl = buildMultiLineLabel(getString("Semantic_Domains_Names_Info"));
		lbl.setBorder(new EmptyBorder(16, 8, 8, 8));
		panel.add(lbl, BorderLayout.NORTH);

		mNamesTable = new SemanticDomainNamesTablePane(settings);
		mNamesTable.setChangeListener(this::onDisplayNameChanged);

		chkLanguageNames = new JCheckBox(getString("Semantic_Domains_Show_Language_Names"));
		// The checkbox and the combo share one handler, so toggling either re-applies both the
		// combo's enabled state and the table's language column.
		chkLanguageNames.addActionListener(e -> updateLanguageColumn());
		cbxNamesLanguage = new JComboBox<LanguageItem>();
		cbxNamesLanguage.addActionListener(e -> updateLanguageColumn());

		mLanguageRow = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		mLanguageRow.setBorder(new EmptyBorder(0, 0, 8, 0));
		mLanguageRow.add(chkLanguageNames);
		mLanguageRow.add(Box.createHorizontalStrut(8));
		mLanguageRow.add(cbxNamesLanguage);

		JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.setBorder(new EmptyBorder(0, PADDING, PADDING, PADDING));
		tablePanel.add(mLanguageRow, BorderLayout.NORTH);
		tablePanel.add(mNamesTable, BorderLayout.CENTER);

		panel.add(tablePanel, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Rebuilds the preview domains when a display name changes, and repaints
	 * the language combo box so that its name counts are current.
	 */
	private void onDisplayNameChanged() {
		// Display names feed the preview domains, so they are rebuilt; DomainItem labels are fixed
		// when built, hence the tree is marked stale instead of edited in place.
		if (mScan != null)
			mDomains = mScan.buildPreviewDomains(getLexicon());
		mPreviewNeedsUpdate = true;
		// LanguageItem.toString recounts names on every call, so a repaint is enough to refresh
		// the counts shown in the combo.
		cbxNamesLanguage.repaint();
	}

	/**
	 * Updates the language column visibility and display language.
	 */
	private void updateLanguageColumn() {
		LanguageItem item = (LanguageItem)cbxNamesLanguage.getSelectedItem();
		// The column is shown only when the checkbox is ticked and a language exists; otherwise
		// null is passed to the table. The combo's enabled state follows the checkbox alone, even
		// when the combo is empty.
		boolean show = chkLanguageNames.isSelected() && (item != null);
		cbxNamesLanguage.setEnabled(chkLanguageNames.isSelected());
		mNamesTable.setLanguage(show ? item.language : null);
	}

	/**
	 * Populates the language combo box with the interface languages displayed
	 * in the names table.
	 */
	private void updateNamesLanguages() {
		List<WritingSystem> languages = SemanticDomainManager.getInterfaceLanguages(getLexicon());
		LanguageItem selected = null;
		// Repopulating fires the combo's action listener, re-running updateLanguageColumn along
		// the way; updateDomains calls it again once the checkbox is set.
		cbxNamesLanguage.removeAllItems();
		for (WritingSystem language : languages) {
			LanguageItem item = new LanguageItem(language);
			cbxNamesLanguage.addItem(item);
			// Preselects the first language that already has names; if none has any, the combo
			// keeps the first item, which a default combo model selects on its first add.
			if ((selected == null) && (item.getCount() > 0))
				selected = item;
		}
		if (selected != null)
			cbxNamesLanguage.setSelectedItem(selected);
	}

	private JPanel buildPreviewPanel(final DabSettings settings) {
		JPanel panel = new JPanel(new BorderLayout());

		JPanel top = new JPanel(new BorderLayout(PADDING, 0));
		top.setBorder(new EmptyBorder(16, 8, 8, 8));
		top.add(buildMultiLineLabel(getString("Semantic_Domains_Browse_Info")), BorderLayout.CENTER);
		btnEdit = new JButton(getString("Lexicon_Entries_Edit_Entry"));
		btnEdit.addActionListener(e -> editEntry());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
		buttons.add(btnEdit);
		top.add(buttons, BorderLayout.EAST);
		panel.add(top, BorderLayout.NORTH);

		mTree = new JTree(new DefaultMutableTreeNode());
		mTree.setRootVisible(false);
		mTree.setShowsRootHandles(true);
		mTree.setEditable(false);
		mTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		mTree.addTreeSelectionListener(e -> showSelectedDomainEntries());
		JScrollPane treeScrollPane = new JScrollPane(mTree);
		treeScrollPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

		JPanel left = new JPanel(new BorderLayout());
		left.setBorder(new EmptyBorder(0, PADDING, PADDING, 0));
		left.add(treeScrollPane, BorderLayout.CENTER);

		mListArea = new JPanel(new BorderLayout());
		JPanel listPanel = new JPanel(new BorderLayout());
		listPanel.setBorder(new EmptyBorder(0, PADDING, PADDING, PADDING));
		listPanel.add(mListArea, BorderLayout.CENTER);

		JComponent right;
		if (settings.isViewerEnabled()) {
			mPreview = new ViewerPanel(settings, new ViewerPanel.ViewerPanelListener() {
				@Override
				public String onWriteHtmlFilesForViewer() {
					return writePreviewHtml();
				}

				@Override
				public void onAppLinkInViewer(String link) {
					// "DAB-ENTRY-" is 10 characters, so "DAB-ENTRY-3" yields index 3; a
					// non-numeric tail parses to -1, which goToArrowEntry rejects. Any other link
					// is resolved through the browse manager.
					if (link.startsWith("DAB-ENTRY-"))
						goToArrowEntry(StringUtils.parseToInt(link.substring(10), -1));
					else
						goToLinkedEntry(link);
				}
			});
			// App links accepted by the viewer: E or S, a hyphen and digits, or # followed by word
			// characters or hyphens.
			mPreview.setAppLinkPattern("^([ES]-\\d+|#[\\w-]+)$");
			mPhonePreview = new PhonePreviewPanel(settings, mPreview);
			// Preferred width is the phone frame's landscape height plus PREVIEW_EXTRA_DLU
			// converted to pixels; the zero heights leave the height to the split pane.
			int phoneWidth = PhonePreviewHtml.getLandscapeFrameHeight(360)
				+ dialogUnitXToPixels(PREVIEW_EXTRA_DLU);
			mPhonePreview.setPreferredSize(new Dimension(phoneWidth, 0));
			mPhonePreview.setMinimumSize(new Dimension(dialogUnitXToPixels(PREVIEW_MIN_DLU), 0));

			JSplitPane listAndPreview = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listPanel, mPhonePreview);
			// A weight of 1.0 gives all extra width to the entry list, so the phone preview keeps
			// its preferred width when the window grows.
			listAndPreview.setResizeWeight(1.0);
			listAndPreview.setBorder(null);
			right = listAndPreview;
		} else {
			// Without the viewer, mPreview and mPhonePreview stay null; refreshPreview and
			// writePreviewHtml check for this.
			mPreview = null;
			right = listPanel;
		}

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
		splitPane.setDividerLocation(TREE_DIVIDER);
		splitPane.setBorder(new EmptyBorder(0, 0, 0, PADDING));
		panel.add(splitPane, BorderLayout.CENTER);
		return panel;
	}

    @Override
    public void update() {
        if (hasLexicon()) {
			mPauseListeners = true;
			Lexicon lexicon = getLexicon();
			LexiconSourceManager.ensureLexiconLoaded(lexicon);
			Features features = lexicon.getConfig().getFeatures();

			// Managers and the entry table are recreated only when a different Lexicon object is
			// loaded; for the same one only the preview settings are refreshed, so table state is
			// kept.
			if (lexicon != mLexicon) {
				mLexicon = lexicon;
				mBrowseManager = new EntryBrowseManager(lexicon);
				mPreviewManager = new EntryPreviewManager(lexicon, getSettings(), PREVIEW_FOLDER);
				if (mPreview != null)
					mPreview.setAppDefinition(lexicon);
				createEntryTable(lexicon);
			} else
				mPreviewManager.refreshSettings();

			// update() always rescans from scratch, unlike scanAndUpdateDomains, which may reuse
			// the previous scan.
			mScan = SemanticDomainManager.scanDomains(lexicon);

			// XHTML lexicons take no trait setting, so the trait row is hidden and save() never
			// writes one for them.
			mTraitPanel.setVisible(!lexicon.isXhtml());
			cbxTrait.removeAllItems();
			for (String name : mScan.getSenseTraitNames())
				cbxTrait.addItem(name);
			// The selected trait comes from the scan, not directly from the features, so the combo
			// shows the trait the scan actually used.
			cbxTrait.setSelectedItem(mScan.getTraitName());

			cbxNamesLang.removeAllItems();
			for (String lang : SemanticDomainManager.getStandardNameLanguages())
				cbxNamesLang.addItem(lang);
			// If the saved code is not in the standard list, setSelectedItem leaves the selection
			// as it was.
			cbxNamesLang.setSelectedItem(features.getValue("semantic-domain-names-lang"));

			chkBrowse.setSelected(features.hasFeature("browse-semantic-domains"));
			chkCounts.setSelected(features.hasFeature("semantic-domain-show-counts"));
			chkSearch.setSelected(features.hasFeature("semantic-domain-search"));
			chkDescriptions.setSelected(features.hasFeature("semantic-domain-descriptions"));
			btnEdit.setVisible(LexiconEditManager.canEdit(lexicon));

			updateDomains();
			enableOrDisableControls();
			// Listeners are re-enabled only after updateDomains and the control states are
			// settled, so none of the refills above saves or rescans.
			mPauseListeners = false;
        }
    }

    /**
     * Save the semantic domain options.
     */
    private void save() {
    	if (hasLexicon() && !mPauseListeners) {
			Features features = getLexicon().getConfig().getFeatures();
			// A copy taken before the writes lets the equality check below mark the project
			// modified only when a value actually changed.
			Features savedFeatures = new Features(features);
			features.setBooleanValue("browse-semantic-domains", chkBrowse.isSelected());
			features.setBooleanValue("semantic-domain-show-counts", chkCounts.isSelected());
			features.setBooleanValue("semantic-domain-search", chkSearch.isSelected());
			features.setBooleanValue("semantic-domain-descriptions", chkDescriptions.isSelected());

			Object trait = cbxTrait.getSelectedItem();
			// Blank or null trait text is not saved, which keeps the previous trait; a typed value
			// is trimmed first, so " sd " is stored as "sd".
			if ((trait != null) && StringUtils.isNotBlank(trait.toString()) && !getLexicon().isXhtml())
				features.setValue("semantic-domain-trait", trait.toString().trim());

			Object lang = cbxNamesLang.getSelectedItem();
			if (lang != null)
				features.setValue("semantic-domain-names-lang", lang.toString());

			if (!features.equals(savedFeatures))
				getAppDefinition().setModified();
			// Re-run on every save so the sub-options follow the browse checkbox at once.
			enableOrDisableControls();
    	}
    }

    /**
     * Scans and updates the display scanned information.
     */
    private void scanAndUpdateDomains() {
    	// The previous scan is passed only when it belongs to the same lexicon object, so data
    	// from another lexicon is never reused.
    	SemanticDomainManager.DomainScan previous = (getLexicon() == mLexicon)
    		? mScan : null;
		mScan = SemanticDomainManager.scanDomains(getLexicon(), previous);
    	updateDomains();
    }

	/**
	 * Updates the display of semantic domain information for the currently
	 * configured domain data.
	 */
	private void updateDomains() {
		// Rebuilt from the current scan on every call; an empty result drives both the status text
		// and the tab states below.
		mDomains = mScan.buildPreviewDomains(getLexicon());
		boolean found = !mDomains.isEmpty();
		if (found) {
			updateMultiLineLabel(lblStatus, getStringFormat(
				"Features_Semantic_Domains_Found",
				LexiconEditManager.formatCount(mScan.getDomainCount()),
				LexiconEditManager.formatCount(mScan.getSenseCount())));
		} else if (getLexicon().isXhtml())
			updateMultiLineLabel(lblStatus, getString("Features_Semantic_Domains_None_Xhtml"));
		else
			updateMultiLineLabel(lblStatus, getString("Features_Semantic_Domains_None"));
		mOptionsPanel.setVisible(found);
		// The names-language row and the descriptions option appear only for data the scan reports
		// as DDP4.
		mNamesLangPanel.setVisible(found && mScan.isDdp4());
		chkDescriptions.setVisible(mScan.isDdp4());
		mTabs.setEnabledAt(mTabs.indexOfComponent(mPreviewPanel),  found);
		mTabs.setEnabledAt(mTabs.indexOfComponent(mNamesPanel), found);
		// Leaves the names tab when it is about to be disabled, so no disabled tab stays selected.
		if (!found && (mTabs.getSelectedComponent() == mNamesPanel))
			mTabs.setSelectedIndex(0);

		mNamesTable.setDomains(getLexicon(), mScan.getDataDomains().getDomainsInOrder());
		// The language row appears only when more than one interface language exists; with a
		// single language the checkbox is also forced off below.
		boolean hasLanguages = SemanticDomainManager.getInterfaceLanguages(getLexicon()).size() > 1;
		mLanguageRow.setVisible(hasLanguages);
		updateNamesLanguages();
		chkLanguageNames.setSelected(hasLanguages && SemanticDomainManager.hasLanguageNames(getLexicon()));
		updateLanguageColumn();

		if (!found && isPreviewTabSelected())
			mTabs.setSelectedIndex(0);
		mPreviewNeedsUpdate = true;
		// Rebuilds at once only if the preview is on screen; otherwise the tab listener rebuilds
		// it when it is next selected.
		if (isPreviewTabSelected())
			updatePreviewTab();
		revalidate();
		repaint();
	}

	private boolean isPreviewTabSelected() {
		return (mTabs.getSelectedComponent() == mPreviewPanel);
	}

	/**
	 * Populates the semantic domain tree when the browse preview is selected.
	 */
	private void updatePreviewTab() {
		// Both guards cover calls made before update() has loaded a lexicon; the flag is cleared
		// before the rebuild so this work runs once per change.
		if (mPreviewNeedsUpdate && (mDomains != null) && (mBrowseManager != null)) {
			mPreviewNeedsUpdate = false;
			mBrowseManager.loadEntrySummaries();
			DefaultMutableTreeNode root = new DefaultMutableTreeNode();
			addTreeNodes(root, mDomains.getRootDomains());
			mTree.setModel(new DefaultTreeModel(root));
			// Selecting the first top-level domain fires the tree listener, which fills the entry
			// list; an empty tree has no selection to fire it, so the list is cleared directly.
			if (root.getChildCount() > 0)
				mTree.setSelectionPath(new TreePath(((DefaultMutableTreeNode)root.getChildAt(0)).getPath()));
			else
				showSelectedDomainEntries();
		}
	}

	/**
	 * Adds nodes for the given domains and their children to the domain tree.
	 */
	private void addTreeNodes(DefaultMutableTreeNode parent, List<SemanticDomain> domains) {
		// Recurses depth-first, so each domain's children sit beneath its node in the same order
		// as the domain list.
		for (SemanticDomain domain : domains) {
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(new DomainItem(domain));
			parent.add(node);
			if (domain.hasChildren())
				addTreeNodes(node, domain.getChildren());
		}
	}

	/**
	 * Tree node payload; the label joins the display name and the total item count, for example
	 * "Sky (12)", and is fixed at construction.
	 */
	private static class DomainItem {
		final SemanticDomain domain;

		private final String mLabel;

		DomainItem(SemanticDomain domain) {
			this.domain = domain;
			mLabel = domain.getDisplayName() + " (" + LexiconEditManager.formatCount(domain.getTotalItemCount()) + ")";
		}

		@Override
		public String toString() {
			return mLabel;
		}
	}

	/**
	 * Shows summaries of the entries associated with the currently selected
	 * semantic domain.
	 */
	private void showSelectedDomainEntries() {
		// The table exists only after update() has seen a lexicon, so earlier tree events do
		// nothing.
		if (mEntryTable != null) {
			SemanticDomain domain = getSelectedDomain();
			// With no domain selected the list is emptied; getSelectedEntryId may then be null,
			// which disables the Edit button.
			List<LiftEntrySummary> summaries = List.of();
			if (domain != null) {
				List<Entry> entries = SemanticDomainManager.getEntriesInPreviewDomain(getLexicon(), domain);
				summaries = mBrowseManager.getSummariesForEntries(entries);
			}
			mEntryTable.setEntries(summaries);
			mEntryTable.selectFirstEntry();
			mPreviewEntryId = mEntryTable.getSelectedEntryId();
			updateControls();
			refreshPreview();
		}
	}

	/**
	 * Returns the selected semantic domain in the tree.
	 */
	private SemanticDomain getSelectedDomain() {
		SemanticDomain result = null;
		Object node = mTree.getLastSelectedPathComponent();
		// Null or non-domain nodes, such as the invisible root, give null.
		if (node instanceof DefaultMutableTreeNode) {
			Object item = ((DefaultMutableTreeNode)node).getUserObject();
			if (item instanceof DomainItem)
				result = ((DomainItem)item).domain;
		}
		return result;
	}

	/**
	 * Creates the summary table for the selected domain list area.
	 */
	private void createEntryTable(Lexicon lexicon) {
		LexiconEditManager manager = new LexiconEditManager(lexicon);
		WritingSystemFonts fonts = new WritingSystemFonts(lexicon, getSettings());
		mEntryTable = new LexiconEntryTablePane(getSettings(), fonts,
			manager.getHeadwordLanguage(), manager.getGlossLanguage());
		mEntryTable.hideMarkerColumn();
		mEntryTable.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		// Null ids are ignored, so clearing the table selection keeps the entry being previewed.
		mEntryTable.addSelectionListener(id -> {
			if (id != null) {
				mPreviewEntryId = id;
				updateControls();
				refreshPreview();
			}
		});

		// Replaces any table built for an earlier lexicon.
		mListArea.removeAll();
		mListArea.add(mEntryTable, BorderLayout.CENTER);
		mListArea.revalidate();
	}

	private void goToLinkedEntry(String link) {
		showEntry((mBrowseManager != null) ? mBrowseManager.getEntryIdForLink(link) : null);
	}

	private void goToArrowEntry(int position) {
		if ((position >= 0) && (position < mArrowEntryIds.size()))
			showEntry(mArrowEntryIds.get(position));
	}

	private void showEntry(String id) {
		if (id != null) {
			// Selecting a listed entry lets the table's selection listener update the preview; an
			// entry not in the list is previewed without changing the list.
			if (mEntryTable.isEntryShown(id))
				mEntryTable.selectEntry(id);
			else {
				mPreviewEntryId = id;
				updateControls();
				refreshPreview();
			}
		}
	}

	private void refreshPreview() {
		// A hidden viewer is retried once on the event thread, since it may become visible during
		// the current layout pass; if it is still hidden then, no update is made.
		if ((mPreview != null) && mPreview.isShowing())
			mPreview.update();
		else if (mPreview != null)
			SwingUtilities.invokeLater(() -> {
				if (mPreview.isShowing())
					mPreview.update();
			});
	}

	private String writePreviewHtml() {
		String result = null;
		Entry entry = (mBrowseManager != null) ? mBrowseManager.getEntry(mPreviewEntryId) : null;
		// Phone size and arrow links must be set before the HTML is written; the arrow list also
		// rebuilds mArrowEntryIds, which later "DAB-ENTRY-n" links index into.
		if ((mPreviewManager != null) && (mPhonePreview != null)) {
			mPreviewManager.setPhoneSize(mPhonePreview.getContentMaxWidth(),
				mPhonePreview.getScreenHeight());
			mPreviewManager.setPhoneArrowLinks(getArrowEntries(), "DAB-ENTRY-", null);
		}
		// A non-null entry implies the browse manager exists, and update() creates it together
		// with the preview manager.
		if (entry != null)
			result = mPreviewManager.writePreviewHtml(entry);
		return result;
	}

	private List<Entry> getArrowEntries() {
		List<Entry> result = new ArrayList<Entry>();
		mArrowEntryIds = new ArrayList<String>();
		if ((mBrowseManager != null) && (mEntryTable != null)) {
			// Arrows step through the visible table rows when the previewed entry is listed there;
			// otherwise, as after following a link elsewhere, they step through the browse
			// manager's listed entries.
			if (mEntryTable.isEntryShown(mPreviewEntryId)) {
				mArrowEntryIds.addAll(mEntryTable.getVisibleEntryIds());
				for (String id : mArrowEntryIds)
					result.add(mBrowseManager.getEntry(id));
			} else {
				for (Entry entry : mBrowseManager.getListedEntries()) {
					result.add(entry);
					mArrowEntryIds.add(mBrowseManager.getEntryId(entry));
				}
			}
		}
		return result;
	}

	private void editEntry() {
		if (hasLexicon()) {
			// With no editable id the editor is still opened, given a null entry id.
			String entryId = (mBrowseManager != null)
				? mBrowseManager.getEditableEntryId(mPreviewEntryId) : null;
			LexiconEditorFrame.open(SwingUtilities.getWindowAncestor(this),
				getLexicon(), getSettings(), mLexiconEditListener, entryId);
		}
	}

	private void updateControls() {
		btnEdit.setEnabled(mPreviewEntryId != null);
	}

    /**
     * Enables or disables the semantic domain options.
     */
    private void enableOrDisableControls() {
		// Counts, search and descriptions only apply to browsing, so they are enabled only while
		// browsing is ticked.
		chkCounts.setEnabled(chkBrowse.isSelected());
		chkSearch.setEnabled(chkBrowse.isSelected());
		chkDescriptions.setEnabled(chkBrowse.isSelected());
    }

	/**
	 * Non-static so getCount can read the current lexicon; the count is recomputed on each call,
	 * so labels stay current without rebuilding the items.
	 */
	private class LanguageItem {
		final WritingSystem language;

		LanguageItem(WritingSystem language) {
			this.language = language;
		}

		int getCount() {
			return SemanticDomainManager.countLanguageNames(
				getLexicon(), language.getCode());
		}

		@Override
		public String toString() {
			int count = getCount();
			String name = language.getFirstNameAndCode();
			// The count is appended only when names exist, for example a name with its code
			// followed by " (40)"; with zero names just the name is shown.
			return (count > 0)
				? name + " (" + LexiconEditManager.formatCount(count) + ")"
				: name;
		}
	}
}
