/*
 * Main window for editing dictionary apps, each of which is a Lexicon. A launcher builds settings,
 * a core and this frame on the Swing event thread, gives the frame to the core as its callback,
 * then shows it. Every app gets a tree of setting nodes; selecting a node maps its node type to a
 * named card page and refreshes the shared panel for that page from the current app. Panels report
 * font, keyboard, lexicon and writing system changes back through the listener methods, which keep
 * the tree and the open pages in step. Closing the window, or closing, deleting or reloading an
 * app, first asks any open lexicon editor to close, and a refusal stops the action.
 */
package org.renvaren.app.builder.dictionary;

import java.awt.EventQueue;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JMenu;
import javax.swing.JPanel;

import org.renvaren.app.builder.common.AppBuilderFrame;
import org.renvaren.app.builder.common.components.AppBuilderTreeNode;
import org.renvaren.app.builder.common.components.FontChangeListener;
import org.renvaren.app.builder.common.components.KeyboardChangeListener;
import org.renvaren.app.builder.common.node.AnalyticsNode;
import org.renvaren.app.builder.common.node.AppNode;
import org.renvaren.app.builder.common.node.AppearanceNode;
import org.renvaren.app.builder.common.node.AudioNode;
import org.renvaren.app.builder.common.node.ChangesNode;
import org.renvaren.app.builder.common.node.ColorsNode;
import org.renvaren.app.builder.common.node.DataAnalyticsNode;
import org.renvaren.app.builder.common.node.EngagementNode;
import org.renvaren.app.builder.common.node.FirebaseNode;
import org.renvaren.app.builder.common.node.FontsNode;
import org.renvaren.app.builder.common.node.GraphicsNode;
import org.renvaren.app.builder.common.node.IconsNode;
import org.renvaren.app.builder.common.node.IllustrationsNode;
import org.renvaren.app.builder.common.node.InterfaceNode;
import org.renvaren.app.builder.common.node.MediaNode;
import org.renvaren.app.builder.common.node.NavigationDrawerNode;
import org.renvaren.app.builder.common.node.NavigationNode;
import org.renvaren.app.builder.common.node.PublishingAppStoreNode;
import org.renvaren.app.builder.common.node.PublishingNode;
import org.renvaren.app.builder.common.node.PublishingPwaNode;
import org.renvaren.app.builder.common.node.StylesNode;
import org.renvaren.app.builder.common.panel.AnalyticsPanel;
import org.renvaren.app.builder.common.panel.BaseNavigationDrawerPanel;
import org.renvaren.app.builder.common.panel.ChangesPanel;
import org.renvaren.app.builder.common.panel.FirebasePanel;
import org.renvaren.app.builder.common.panel.GraphicsPanel;
import org.renvaren.app.builder.common.panel.IconsPanel;
import org.renvaren.app.builder.common.panel.IllustrationsPanel;
import org.renvaren.app.builder.common.panel.PwaPanel;
import org.renvaren.app.builder.common.publish.PublishingAppStorePanel;
import org.renvaren.app.builder.common.settings.BuildWarnings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.dictionary.dialog.NewAppDialog;
import org.renvaren.app.builder.dictionary.editor.DabStartScreenPreview;
import org.renvaren.app.builder.dictionary.editor.LexiconEditListener;
import org.renvaren.app.builder.dictionary.editor.LexiconEditManager;
import org.renvaren.app.builder.dictionary.editor.LexiconEditorFrame;
import org.renvaren.app.builder.dictionary.node.EngagementContributionsNode;
import org.renvaren.app.builder.dictionary.node.EngagementFlashcardsNode;
import org.renvaren.app.builder.dictionary.node.EngagementSharingNode;
import org.renvaren.app.builder.dictionary.node.LexiconEntriesNode;
import org.renvaren.app.builder.dictionary.node.LexiconFeaturesNode;
import org.renvaren.app.builder.dictionary.node.LexiconFieldsNode;
import org.renvaren.app.builder.dictionary.node.LexiconIndexesNode;
import org.renvaren.app.builder.dictionary.node.LexiconNode;
import org.renvaren.app.builder.dictionary.node.LexiconSemanticDomainsNode;
import org.renvaren.app.builder.dictionary.node.LexiconSourceNode;
import org.renvaren.app.builder.dictionary.node.WritingSystemNode;
import org.renvaren.app.builder.dictionary.node.WritingSystemsNode;
import org.renvaren.app.builder.dictionary.panel.AboutPanel;
import org.renvaren.app.builder.dictionary.panel.AudioPanel;
import org.renvaren.app.builder.dictionary.panel.ColorsPanel;
import org.renvaren.app.builder.dictionary.panel.ContributionsPanel;
import org.renvaren.app.builder.dictionary.panel.DabAppSummaryPanel;
import org.renvaren.app.builder.dictionary.panel.DabFeaturesPanel;
import org.renvaren.app.builder.dictionary.panel.DabInterfacePanel;
import org.renvaren.app.builder.dictionary.panel.DabNavigationDrawerPanel;
import org.renvaren.app.builder.dictionary.panel.DabStylesPanel;
import org.renvaren.app.builder.dictionary.panel.EntriesPanel;
import org.renvaren.app.builder.dictionary.panel.FieldsPanel;
import org.renvaren.app.builder.dictionary.panel.FlashcardsPanel;
import org.renvaren.app.builder.dictionary.panel.FontsPanel;
import org.renvaren.app.builder.dictionary.panel.IndexesPanel;
import org.renvaren.app.builder.dictionary.panel.LexiconPanel;
import org.renvaren.app.builder.dictionary.panel.SemanticDomainsPanel;
import org.renvaren.app.builder.dictionary.panel.SharingPanel;
import org.renvaren.app.builder.dictionary.panel.WritingSystemChangeListener;
import org.renvaren.app.builder.dictionary.panel.WritingSystemPanel;
import org.renvaren.app.builder.dictionary.panel.WritingSystemsPanel;
import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.config.DefaultStyles;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/**
 * Dictionary-specific frame that adds lexicon, engagement and language pages to the base builder
 * and acts as the listener for the panels that edit them.
 */
public class DictionaryAppBuilderFrame extends AppBuilderFrame
	implements FontChangeListener, KeyboardChangeListener,
		LexiconEditListener, WritingSystemChangeListener {

	// Panels
	private ChangesPanel mChangesPanel;
	/**
	 * Each panel here is built once in initPanelPages and reused for every app; the show methods
	 * call update with the current app before it is seen.
	 */
	private EntriesPanel mEntriesPanel;
	private IndexesPanel mIndexesPanel;
	private DabFeaturesPanel mFeaturesPanel;
	private FieldsPanel mFieldsPanel;
	private ContributionsPanel mContributionsPanel;
	private SharingPanel mSharingPanel;
	private FlashcardsPanel mFlashcardsPanel;
	private LexiconPanel mLexiconPanel;
	private SemanticDomainsPanel mSemanticDomainsPanel;
	private ColorsPanel mColorsPanel;
	private FontsPanel mFontsPanel;
	private DabStylesPanel mStylesPanel;
	private WritingSystemPanel mWritingSystemPanel;
	private WritingSystemsPanel mWritingSystemsPanel;
	/**
	 * Kept with its concrete type so new apps can be saved through it; the same object is also
	 * handed to the base class.
	 */
	private final DictionaryAppBuilderCore mCore;

	/**
	 * Everything runs inside invokeLater because Swing components must be built and shown on the
	 * event dispatch thread; any exception during setup is only printed to standard error.
	 */
	static void launchDabWindow() {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					// Order matters: the UI is initialised before the window is shown, and the
					// tree gets focus as the last step, after the window is visible.
					DictionaryAppBuilderFrame appBuilder = createAppBuilder();
					appBuilder.initialiseUserInterface();
					appBuilder.setVisible(true);
					appBuilder.focusTree();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Creation takes two steps because the core must exist before the frame's constructor, and the
	 * core can only be given the frame as its callback once the frame exists.
	 */
	private static DictionaryAppBuilderFrame createAppBuilder() {
		DabSettings settings = new DabSettings();
		DictionaryAppBuilderCore core = new DictionaryAppBuilderCore(settings, true);
		DictionaryAppBuilderFrame frame = new DictionaryAppBuilderFrame(core);
		core.setCallBack(frame);
		return frame;
	}

	/**
	 * The two editing flags are copied from the settings into LexiconEditManager, which holds them
	 * statically rather than per frame.
	 */
	public DictionaryAppBuilderFrame(DictionaryAppBuilderCore core) {
		super(core);
		mCore = core;

		// Sync editing status from settings.
		LexiconEditManager.setFieldWorksEditingEnabled(getDabSettings().isFieldWorksEditingEnabled());
		LexiconEditManager.setLiftEditingEnabled(getDabSettings().isLiftEditingEnabled());
	}

	@Override
	protected void addIcons() {
		// Five icon sizes, from 16 to 128 pixels, are supplied so the platform can pick the best
		// fit for each place it draws the window icon.
		ArrayList<Image> imageList = new ArrayList<Image>();
		imageList.add(getImageFromResources("DAB_16.png"));
		imageList.add(getImageFromResources("DAB_32.png"));
		imageList.add(getImageFromResources("DAB_48.png"));
		imageList.add(getImageFromResources("DAB_64.png"));
		imageList.add(getImageFromResources("DAB_128.png"));
		setIconImages(imageList);
	}

	@Override
	protected void initPanelPages(JPanel pages) {
		// Builds every page panel once and registers it under a string key. The show methods later
		// switch pages by that key, so any key added here must match the one passed to showPage.
		DabSettings settings = getDabSettings();

		mAppSummaryPanel = new DabAppSummaryPanel(settings);
		configureAppSummaryPanel(mAppSummaryPanel);
		
		((DabAppSummaryPanel)mAppSummaryPanel).setWritingSystemNavigationListener(t -> { selectWritingSystem(t); });

		// The preview factory ignores its last two arguments and always builds a start-screen
		// preview from the settings, the viewer and the two size values.
		mAppSummaryPanel.setPreviewNavigation((viewer, contentMaxWidth, screenHeight, ownScreenType, showOwnScreen) -> {
			return new DabStartScreenPreview(settings, viewer, contentMaxWidth, screenHeight);});

		initAppPanels(settings);
		mAboutPanel = new AboutPanel(settings);
		mAnalyticsPanel = new AnalyticsPanel(settings);
		mAudioPanel = new AudioPanel(settings);
		mChangesPanel = new ChangesPanel(settings, true);
		mColorsPanel = new ColorsPanel(settings);
		mFirebasePanel = new FirebasePanel(settings);
		mFontsPanel = new FontsPanel(settings);
		mGraphicsPanel = new GraphicsPanel(settings);
		mLexiconPanel = new LexiconPanel(settings);
		mEntriesPanel = new EntriesPanel(settings);
		// The entries, indexes, lexicon, contributions and semantic domains panels report lexicon
		// events back through this frame's onLexiconSaved and onGoToReversalIndexes.
		mEntriesPanel.setLexiconEditListener(this);
		mIndexesPanel = new IndexesPanel(settings);
		mIndexesPanel.setLexiconEditListener(this);
		mLexiconPanel.setLexiconEditListener(this);
		mLexiconPanel.setWritingSystemNavigationListener(t -> { selectWritingSystem(t); });
		mFieldsPanel = new FieldsPanel(settings);
		mContributionsPanel = new ContributionsPanel(settings);
		mContributionsPanel.setLexiconEditListener(this);
		mSharingPanel = new SharingPanel(settings);
		mFlashcardsPanel = new FlashcardsPanel(settings);
		mSemanticDomainsPanel = new SemanticDomainsPanel(settings);
		mSemanticDomainsPanel.setLexiconEditListener(this);
		mStylesPanel = new DabStylesPanel(settings);
		mFeaturesPanel = new DabFeaturesPanel(settings);
		mIconsPanel = new IconsPanel(settings);
		mIllustrationsPanel = new IllustrationsPanel(settings);
		mInterfacePanel = new DabInterfacePanel(settings);
		// Built through the overridable factory, which in this class returns the dictionary
		// version of the drawer panel.
		mNavigationMenuPanel = createNavigationDrawerPanel(settings);
		mAppStorePanel = new PublishingAppStorePanel(settings);
		mPwaPanel = new PwaPanel(settings);

		mWritingSystemPanel = new WritingSystemPanel(settings);
		mWritingSystemsPanel = new WritingSystemsPanel(settings);

		// Every page is registered before any can be shown; the show methods depend on all these
		// keys being present.
		addPage(mAppSummaryPanel, "App_Summary");
		addAppPanelPages();
		addPage(mAboutPanel, "About");
		addPage(mAppStorePanel, "Publish");
		pages.add(mPwaPanel, "Pwa");

		addPage(mLexiconPanel, "Lexicon");
		addPage(mEntriesPanel, "Entries");
		addPage(mIndexesPanel, "Indexes");
		addPage(mSemanticDomainsPanel, "SemanticDomains");
		addPage(mAnalyticsPanel, "Analytics");
		addPage(mAudioPanel, "Audio");
		addPage(mChangesPanel, "Changes");
		addPage(mColorsPanel, "Colors");
		addPage(mFirebasePanel, "Firebase");
		addPage(mFontsPanel, "Fonts");
		addPage(mFeaturesPanel, "Features");
		addPage(mFieldsPanel, "Fields");
		addPage(mContributionsPanel, "Contributions");
		addPage(mSharingPanel, "Sharing");
		addPage(mFlashcardsPanel, "Flashcards");
		addPage(mIconsPanel, "Icons");
		addPage(mGraphicsPanel, "Graphics");
		addPage(mIllustrationsPanel, "Illustrations");
		addPage(mStylesPanel, "Styles");
		addPage(mInterfacePanel, "Interface");
		addPage(mNavigationMenuPanel, "Navigation_Drawer");

		addPage(mWritingSystemsPanel, "WritingSystems");
		addPage(mWritingSystemPanel, "WritingSystem");
	}
	
	@Override
	protected void addHelpMenuItems(JMenu mniHelp) {
		addDocumentToHelpMenu(mniHelp, "1. Installation Instructions", "Dictionary-App-Builder-01-Installation-Instructions.pdf");
		addDocumentToHelpMenu(mniHelp, "2. Building Apps", "Dictionary-App-Builder-02-Building-Apps.pdf");
		addDocumentToHelpMenu(mniHelp, "3. Installing and Building Apps on a Mac", "Dictionary-App-Builder-03-Installing-and-Building-on-Mac.pdf");
		addDocumentToHelpMenu(mniHelp, "4. Distributing Apps", "Dictionary-App-Builder-04-Distributing-Apps.pdf");
	}

	@Override
	protected void newApp(String projectGroup) {
		// The result is read after setVisible returns. On success the lexicon is added to the app
		// list, saved through the core with the dialog's image manager, put into the tree, then
		// settings are saved and its node selected. The dialog is disposed whether or not it
		// succeeded.
		NewAppDialog dlg = new NewAppDialog(this, getSettings(), projectGroup);
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			Lexicon lexicon = dlg.getLexicon();
			getApps().add(lexicon);
			mCore.saveNewApp(lexicon, dlg.getImageManager());
			addAppToTreeAndRefresh(lexicon);
			refreshDisplayFonts(lexicon);
			saveSettings();
			selectAndExpandAppNode(lexicon);
		}
		dlg.dispose();
	}

	@Override
	protected void updatePopupMenuItems() {
		super.updatePopupMenuItems();
	}

	@Override
	protected void updateRightPanelOnTreeNodeSelectionChange(AppBuilderTreeNode treeNode) {

		// The base class handles the common node types first; this chain then checks the
		// dictionary-specific ones in order, and the first match wins. Node types matched by
		// neither leave the page the base chose.
		super.updateRightPanelOnTreeNodeSelectionChange(treeNode);

		Object nodeInfo = getNodeInfo(treeNode);
		if (nodeInfo != null) {
			if (nodeInfo instanceof ChangesNode) {
				showChanges(treeNode);
			} else if (nodeInfo instanceof ColorsNode) {
				showColors(treeNode);
			} else if (nodeInfo instanceof LexiconFeaturesNode) {
				showLexiconFeatures(treeNode);
			} else if (nodeInfo instanceof EngagementContributionsNode) {
				showEngagementContributions(treeNode);
			} else if (nodeInfo instanceof EngagementSharingNode) {
				showEngagementSharing(treeNode);
			} else if (nodeInfo instanceof EngagementFlashcardsNode) {
				showEngagementFlashcards(treeNode);
			} else if (nodeInfo instanceof LexiconFieldsNode) {
				showLexiconFields(treeNode);
			} else if (nodeInfo instanceof FontsNode) {
				showFonts(treeNode);
			} else if (nodeInfo instanceof LexiconSourceNode) {
				showLexiconSource(treeNode);
			} else if (nodeInfo instanceof LexiconEntriesNode) {
				showLexiconEntries(treeNode);
			} else if (nodeInfo instanceof LexiconIndexesNode) {
				showLexiconIndexes(treeNode);
			} else if (nodeInfo instanceof LexiconSemanticDomainsNode) {
				showLexiconSemanticDomains(treeNode);
			} else if (nodeInfo instanceof StylesNode) {
				showStyles(treeNode);
			}  else if (nodeInfo instanceof WritingSystemsNode) {
				// Writing system nodes pass the node itself rather than the tree node, because
				// their pages need its writing system and build their own titles.
				WritingSystemsNode wn = (WritingSystemsNode)nodeInfo;
				showWritingSystems(wn);
			}  else if (nodeInfo instanceof WritingSystemNode) {
				WritingSystemNode wn = (WritingSystemNode)nodeInfo;
				showWritingSystem(wn);
			} else if (nodeInfo instanceof PublishingPwaNode) {
				showPublishingPwa(treeNode);
			}
		}
	}

	@Override
	protected boolean isTreeParentCardsNode(Object nodeInfo) {
		// Adds the lexicon group node and the languages group node to the base set of parent
		// nodes.
		return super.isTreeParentCardsNode(nodeInfo) || nodeInfo instanceof LexiconNode
			|| nodeInfo instanceof WritingSystemsNode;
	}

	@Override
	protected void addAppToTree(AppDefinition app, AppBuilderTreeNode root) {
		// The cast assumes every app handled here is a Lexicon; any other AppDefinition throws
		// ClassCastException. The order of the addNodeToTree calls below sets the order in which
		// the groups and their children appear.
		Lexicon lexicon = (Lexicon)app;

		// Add the app node.
		AppBuilderTreeNode appNode = addNodeToTree(root, new AppNode(lexicon));

		// Add the app settings nodes.
		addAppSettingsNodesToTree(appNode, lexicon);

		// Add the Lexicon node and its sub-nodes.
		AppBuilderTreeNode lexiconNode = addNodeToTree(appNode, new LexiconNode(lexicon));
		addNodeToTree(lexiconNode, new LexiconSourceNode(lexicon));
		addNodeToTree(lexiconNode, new LexiconEntriesNode(lexicon));
		addNodeToTree(lexiconNode, new LexiconIndexesNode(lexicon));
		addNodeToTree(lexiconNode, new LexiconSemanticDomainsNode(lexicon));
		addNodeToTree(lexiconNode, new LexiconFieldsNode(lexicon));
		addNodeToTree(lexiconNode, new LexiconFeaturesNode(lexicon));

		// Add the Engagement node and its sub-nodes.
		AppBuilderTreeNode engagementNode = addNodeToTree(appNode, new EngagementNode(lexicon));
		addNodeToTree(engagementNode, new EngagementSharingNode(lexicon));
		addNodeToTree(engagementNode, new EngagementFlashcardsNode(lexicon));
		addNodeToTree(engagementNode, new EngagementContributionsNode(lexicon));

		// Add the Appearance node and its sub-nodes.
		AppBuilderTreeNode appearanceNode = addNodeToTree(appNode, new AppearanceNode(lexicon));
		addNodeToTree(appearanceNode, new IconsNode(lexicon));
		addNodeToTree(appearanceNode, new GraphicsNode(lexicon));
		addNodeToTree(appearanceNode, new InterfaceNode(lexicon));
		addNodeToTree(appearanceNode, new ColorsNode(lexicon));
		addNodeToTree(appearanceNode, new FontsNode(lexicon));
		addNodeToTree(appearanceNode, new StylesNode(lexicon));
		addNodeToTree(appearanceNode, new ChangesNode(lexicon));

		// Add the Data & Analytics node and its sub-nodes.
		AppBuilderTreeNode dataNode = addNodeToTree(appNode, new DataAnalyticsNode(lexicon));
		addNodeToTree(dataNode, new AnalyticsNode(lexicon));
		addNodeToTree(dataNode, new FirebaseNode(lexicon));

		// Add the Publishing node and its sub-nodes.
		AppBuilderTreeNode publishingNode = addNodeToTree(appNode, new PublishingNode(lexicon));
		addNodeToTree(publishingNode, new PublishingAppStoreNode(lexicon));
		addNodeToTree(publishingNode, new PublishingPwaNode(lexicon));

		AppBuilderTreeNode navigationNode = addNodeToTree(appNode, new NavigationNode(lexicon));
		addNodeToTree(navigationNode, new NavigationDrawerNode(lexicon));

		AppBuilderTreeNode mediaNode = addNodeToTree(appNode, new MediaNode(lexicon));
		addNodeToTree(mediaNode, new AudioNode(lexicon));
		addNodeToTree(mediaNode, new IllustrationsNode(lexicon));

		// Add the Languages node and individual Language sub-nodes.
		AppBuilderTreeNode writingSystemsNode = addNodeToTree(appNode, new WritingSystemsNode(app));
		// One child per writing system, in the lexicon's list order; onWritingSystemAdded and
		// onWritingSystemReordered rely on this by inserting at the writing system's index in that
		// list.
		for (WritingSystem ws : lexicon.getWritingSystems()) {
			addNodeToTree(writingSystemsNode, new WritingSystemNode(app, ws));
		}
	}

	/**
	 * Walks the whole tree breadth-first and stops at the first node whose writing system is this
	 * exact object, compared by identity rather than equals. Returns null if none is found, so
	 * callers must check.
	 */
	private AppBuilderTreeNode getWritingSystemNode(WritingSystem ws) {
		AppBuilderTreeNode result = null;
		for (Enumeration<?> e = getTreeRoot().breadthFirstEnumeration();
				e.hasMoreElements() && result == null;) {
			AppBuilderTreeNode node = (AppBuilderTreeNode)e.nextElement();
			if (node.getUserObject() instanceof WritingSystemNode) {
				WritingSystemNode wn = (WritingSystemNode)node.getUserObject();
				if (wn.getWritingSystem() == ws) {
					result = node;
				}
			}
		}
		return result;
	}
	/**
	 * Same search as getWritingSystemNode, but it looks for the languages group node whose app
	 * definition is this lexicon, again compared by identity.
	 */
	private AppBuilderTreeNode getWritingSystemsNode(Lexicon lexicon) {
		AppBuilderTreeNode result = null;
		for (Enumeration<?> e = getTreeRoot().breadthFirstEnumeration();
				e.hasMoreElements() && result == null;) {
			AppBuilderTreeNode node = (AppBuilderTreeNode)e.nextElement();
			if (node.getUserObject() instanceof WritingSystemsNode) {
				WritingSystemsNode wn = (WritingSystemsNode)node.getUserObject();
				if (wn.getAppDefinition() == lexicon) {
					result = node;
				}
			}
		}
		return result;
	}
	
	private void refreshDisplayFonts(AppDefinition app) {
		// No display fonts to refresh.

	}

	/**
	 * The show methods below share one pattern: switch the card by key first, then refresh the
	 * shared panel from the current app, so the panel never keeps data from an app shown earlier.
	 */
	private void showChanges(AppBuilderTreeNode treeNode) {
		showPage(treeNode, "Changes");
		mChangesPanel.update(getCurrentApp());
	}

	private void showColors(AppBuilderTreeNode treeNode) {
		showPage(treeNode, "Colors");
		mColorsPanel.update(getCurrentApp());
	}

	private void showLexiconFeatures(AppBuilderTreeNode treeNode) {
		showPage(treeNode, "Features");
		mFeaturesPanel.update(getCurrentApp());
	}

	private void showLexiconSemanticDomains(AppBuilderTreeNode treeNode) {
		showPage(treeNode, "SemanticDomains");
		mSemanticDomainsPanel.update(getCurrentApp());
	}

	private void showEngagementContributions(AppBuilderTreeNode treeNode) {
		showPage(treeNode, "Contributions");
		mContributionsPanel.update(getCurrentApp());
	}

	private void showEngagementSharing(AppBuilderTreeNode treeNode) {
		showPage(treeNode, "Sharing");
		mSharingPanel.update(getCurrentApp());
	}

	private void showEngagementFlashcards(AppBuilderTreeNode treeNode) {
		showPage(treeNode, "Flashcards");
		mFlashcardsPanel.update(getCurrentApp());
	}

	private void showLexiconFields(AppBuilderTreeNode treeNode) {
		showPage(treeNode, "Fields");
		mFieldsPanel.update(getCurrentApp());
	}

	/**
	 * The listeners are set again on each show, so font and keyboard edits come back to
	 * onFontChanged and onKeyboardChanged.
	 */
	private void showFonts(AppBuilderTreeNode treeNode) {
		showPage(treeNode, "Fonts");
		mFontsPanel.setFontChangeListener(this);
		mFontsPanel.setKeyboardChangeListener(this);
		mFontsPanel.update(getCurrentApp());
	}

	@Override
	protected void showSummaryFontsPage(AppDefinition app, String tabTitleId) {
		showPage(app, "Fonts", getString("Fonts"));
		mFontsPanel.setFontChangeListener(this);
		mFontsPanel.setKeyboardChangeListener(this);
		mFontsPanel.update(getCurrentApp());
		mFontsPanel.moveToTab(tabTitleId);

		selectNodeInTree(app, FontsNode.class);
	}

	@Override
	protected boolean moveToPageOnBuildWarning(AppDefinition app, BuildWarnings warnings) {
		// The base class gets the first chance; only when it moved nowhere are the font-related
		// warning codes checked. Keyboard codes are tested first, so a warning set holding both 74
		// and 76 goes to the Keyboards tab. The result tells whether a page was shown.
		boolean moved = super.moveToPageOnBuildWarning(app, warnings);
		if (!moved) {
			if (warnings.hasWarning(74) ||
					warnings.hasWarning(75) ||
					warnings.hasWarning(79)) {
				showSummaryFontsPage(app, "Keyboards");
				moved = true;
			} else if (warnings.hasWarning(76) ||
							warnings.hasWarning(77) ||
							warnings.hasWarning(83) ||
							warnings.hasWarning(78)) {
				showSummaryFontsPage(app, "Lexical_Models");
				moved = true;
			}
		}
		return moved;
	}

	private void showLexiconSource(AppBuilderTreeNode treeNode) {
		showPage(treeNode, "Lexicon");
		mLexiconPanel.update(getCurrentApp());
	}

	private void showLexiconEntries(AppBuilderTreeNode treeNode) {
		showPage(treeNode, "Entries");
		mEntriesPanel.update(getCurrentApp());
	}

	private void showLexiconIndexes(AppBuilderTreeNode treeNode) {
		showPage(treeNode, "Indexes");
		mIndexesPanel.update(getCurrentApp());
	}
	
	@Override
	public void onLexiconSaved(Lexicon lexicon) {
		// Saves of any app other than the current one are ignored. The lexicon panel is always
		// refreshed, while entries and indexes are refreshed only when visible, since their show
		// methods update them when they are next opened.
		if (getCurrentApp() == lexicon) {
			mLexiconPanel.update(lexicon);
			if (mEntriesPanel.isShowing()) {
				mEntriesPanel.update(lexicon);
			}
			if (mIndexesPanel.isShowing()) {
				mIndexesPanel.update(lexicon);
			}
		}
	}
	
	@Override
	protected void showSettingsDialog(String tabTitle) {
		// Remember the editing status before the dialog is shown.
		boolean fieldWorksEditing = getDabSettings().isFieldWorksEditingEnabled();
		boolean liftEditing = getDabSettings().isLiftEditingEnabled();
		
		// Show the settings dialog.
		super.showSettingsDialog(tabTitle);
		
		if (fieldWorksEditing != getDabSettings().isFieldWorksEditingEnabled() ||
				liftEditing != getDabSettings().isLiftEditingEnabled()) {
			updateRightPanelOnTreeNodeSelectionChange();
		}
	}
	
	@Override
	protected void processWindowEvent(WindowEvent e) {
		// Short-circuit: events other than closing pass straight through without touching the
		// editors. On closing, closeAllEditors runs, and if it returns false the event is dropped
		// and the window stays open.
		boolean proceed = e.getID() != WindowEvent.WINDOW_CLOSING ||
				LexiconEditorFrame.closeAllEditors();
		if (proceed) {
			super.processWindowEvent(e);
		} // End if didn't cancel.
	}
	
	@Override
	protected void closeApp() {
		// The app closes only if its lexicon editor agreed to close; otherwise nothing happens.
		if (closeLexiconEditor(getCurrentApp())) {
			super.closeApp();
		} // End if lexicon editor closed successfully.
	}
	
	@Override
	protected void deleteSelectedTreeNode() {
		AppBuilderTreeNode node = getSelectedTreeNode();
		// With no node selected, or a selected node that is not an app node, app stays null;
		// closeLexiconEditor then returns true and the base deletion runs as usual.
		Object nodeInfo = node != null ? node.getUserObject() : null;
		AppDefinition app = nodeInfo instanceof AppNode ? ((AppNode)nodeInfo).getAppDefinition() : null;
		if (closeLexiconEditor(app)) {
			super.deleteSelectedTreeNode();
		} // End if lexicon editor closed successfully.
	}
	
	@Override
	protected void reloadApp() {
		if (closeLexiconEditor(getCurrentApp())) {
			super.reloadApp();
		} // End if lexicon editor closed successfully.
	}
	
	@Override
	public AppDefinition onAppProjectUpdated(AppDefinition app) {
		// The editor is asked to close and the base update then runs, whatever that request
		// returns.
		closeLexiconEditor(app);
		return super.onAppProjectUpdated(app);
	}
	
	private static boolean closeLexiconEditor(AppDefinition app) {
		// Returns true at once for null or non-Lexicon apps, so only lexicon apps can block the
		// caller.
		return !(app instanceof Lexicon) || LexiconEditorFrame.closeEditor((Lexicon)app);
	}

	private void showLexiconSourceReversalIndexes(AppDefinition app) {
		// Selects the lexicon source node, then moves to the tab whose title equals the localised
		// reversal-index string; that string must match the tab's title exactly.
		selectLexiconSourceNodeInTree(app);
		mLexiconPanel.moveToTabWithTitle(getString("Indexes_Reversal_Indexes"));
	}

	protected void selectLexiconSourceNodeInTree(AppDefinition app) {
		// A null app does nothing. The app node is expanded before the lookup so that the source
		// node can be seen once it is selected.
		if (app != null) {
			expandAppNodePartially(app);
			AppBuilderTreeNode lexiconSourceNode = getLexiconSourceNode(app);
			if (lexiconSourceNode != null) {
				selectNode(lexiconSourceNode);
			}
		}
	}

	protected AppBuilderTreeNode getLexiconSourceNode(AppDefinition app) {
		return getNode(app, LexiconSourceNode.class);
	}

	private void showStyles(AppBuilderTreeNode treeNode) {
		showPage(treeNode, "Styles");
		// The cast assumes the current app is a Lexicon. Default styles are added on every visit,
		// before the panel updates, so writing systems added since the last visit also get styles.
		Lexicon lexicon = getCurrentAppLexicon();
		
		// Make sure that there are default styles for each writing system.
		DefaultStyles.addDefaultStylesForWritingSystems(lexicon);
		
		mStylesPanel.update(getCurrentApp());
	}
	
	private void showWritingSystems(WritingSystemsNode node) {
		showPage(node, "WritingSystems",
				getString("Languages"));
		mWritingSystemsPanel.setWritingSystemChangeListener(this);
		mWritingSystemsPanel.update(getCurrentApp());

	}

	private void showWritingSystem(WritingSystemNode node) {
		// The page title comes from the writing system's first name and code; the panel is given
		// the writing system before update so that it refreshes the right one.
		String title = node.getWritingSystem().getFirstNameAndCode();
		showPage(node, "WritingSystem", title);
		mWritingSystemPanel.setWritingSystem(node.getWritingSystem());
		mWritingSystemPanel.setWritingSystemChangeListener(this);
		mWritingSystemPanel.update(getCurrentApp());
	}

	private void showPublishingPwa(AppBuilderTreeNode treeNode) {
		showPage(treeNode, "Pwa");
		mPwaPanel.update(getCurrentApp());
	}

	private void selectWritingSystem(WritingSystem ws) {
		// Does nothing if the writing system has no node in the tree.
		AppBuilderTreeNode node = getWritingSystemNode(ws);
		if (node != null) {
			selectNode(node);
		}
	}
		
	private void selectCurrentWritingSystemsPage() {
		Lexicon lexicon = getCurrentAppLexicon();
		if (lexicon != null) {
			AppBuilderTreeNode node = getWritingSystemsNode(lexicon);
			if (node != null) {
				selectNode(node);
			}
		}
	}
	
	@Override
	protected BaseNavigationDrawerPanel createNavigationDrawerPanel(Settings settings) {
		return new DabNavigationDrawerPanel(settings);
	}

	private DabSettings getDabSettings() {
		// The cast relies on the settings being a DabSettings, which createAppBuilder supplies.
		return (DabSettings)getSettings();
	}
	
	@Override
	public void onNewApp(AppDefinition appDefinition) {
		refreshDisplayFonts(appDefinition);
	}
	
	private Lexicon getCurrentAppLexicon() {
		return (Lexicon)getCurrentApp();
	}

	@Override
	public void onFontChanged(AppDefinition app) {
		refreshDisplayFonts(app);
		// The fonts panel is refreshed whether or not it is showing.
		mFontsPanel.updateOnFontChange(app);
	}
	
	@Override
	public void onKeyboardChanged(AppDefinition app) {
		// The writing system panel is refreshed too, along with the fonts panel.
		mFontsPanel.updateOnKeyboardChange(app);

		mWritingSystemPanel.update(app);
	}
	
	@Override
	public void onChangesEdited(AppDefinition app) {
		// Do nothing	
	}

	
	// Handle WritingSystemChangeListener methods.
	@Override
	public void onWritingSystemSelected(WritingSystem ws) {
		selectWritingSystem(ws);
	}

	@Override
	public void onWritingSystemNameEdited(WritingSystem ws) {
		// nodeChanged makes the tree redraw the node's label from its renamed writing system, and
		// the page title is set to the new name and code.
		AppBuilderTreeNode node = getWritingSystemNode(ws);
		if (node != null) {
			getTreeModel().nodeChanged(node);
			updateTitle(ws.getFirstNameAndCode());
		}
	}

	@Override
	public void onWritingSystemReordered(WritingSystem ws, Lexicon lexicon) {
		// Move the node in the tree model
		AppBuilderTreeNode wsNode = getWritingSystemNode(ws);
		if (wsNode != null) {
			getTreeModel().removeNodeFromParent(wsNode);
			
			AppBuilderTreeNode node = getWritingSystemsNode(lexicon);
			if (node != null) {
				int index = lexicon.getWritingSystems().indexOf(ws);
				// The new node is tied to the current app, so this assumes the reordered lexicon
				// is the one being shown.
				node.insert(new AppBuilderTreeNode(new WritingSystemNode(getCurrentApp(), ws)), index);

				int[] indices = new int[1];
				indices[0] = index;
				// The insert is made directly on the node, so the model must be told afterwards
				// for the tree view to redraw.
				getTreeModel().nodesWereInserted(node, indices);
			}
		}
	}

	@Override
	public void onWritingSystemAdded(WritingSystem ws, Lexicon lexicon) {
		AppBuilderTreeNode node = getWritingSystemsNode(lexicon);
		if (node != null) {
			// The lexicon's list must already hold the new writing system so that indexOf gives
			// its place among the children.
			int index = lexicon.getWritingSystems().indexOf(ws);
			node.insert(new AppBuilderTreeNode(new WritingSystemNode(getCurrentApp(), ws)), index);
			
			getTreeModel().nodesWereInserted(node, new int[] {index});
		}
		// Open lexicon editors are told to refresh their languages even when no tree node was
		// found.
		LexiconEditorFrame.refreshLanguages(lexicon);
	}

	@Override
	public void onWritingSystemRemoved(WritingSystem ws, Lexicon lexicon) {
		AppBuilderTreeNode node = getWritingSystemNode(ws);
		if (node != null) {
			// removeNodeFromParent goes through the model, so the tree view updates without a
			// separate notification.
			getTreeModel().removeNodeFromParent(node);
		}
		LexiconEditorFrame.refreshLanguages(lexicon);
	}

	@Override
	public void onGoToReversalIndexes(Lexicon lexicon) {
		// Selects the lexicon source node and opens its reversal indexes tab.
		showLexiconSourceReversalIndexes(lexicon);
	}

	@Override
	protected String getCommunitySiteUrl() {
		return "https://community.example/c/dab";
	}

}
