/*
 * Provides a Swing editor for the library's Contents, which is a set of items grouped into titled
 * screens, and for how those items are displayed, across four tabs plus an optional phone-style
 * preview. Every settings control writes back through saveSettings into the Contents, its Features
 * and the config Styles. update() and the combo refreshers set mPauseListeners while they load
 * values, so those programmatic changes are not saved back. When the viewer is enabled,
 * PreviewBesideSettings places the preview beside the tabs, and updateViewer refreshes the screen
 * and language combos before updating the ViewerPanel. The page for the navigator's current screen
 * is written in onWriteHtmlFilesForViewer. Import and export move zip packages holding
 * contents.xml and an images folder, staged in one temp directory that is cleaned before each use.
 */
package org.renvaren.app.builder.common.reader.contents;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.ColorShape;
import org.renvaren.app.builder.common.components.FontFamilyComboBox;
import org.renvaren.app.builder.common.dialog.ColorDialog;
import org.renvaren.app.builder.common.panel.PhoneColorTheme;
import org.renvaren.app.builder.common.panel.PhonePreviewNavigation;
import org.renvaren.app.builder.common.panel.PhonePreviewPanel;
import org.renvaren.app.builder.common.panel.PreviewBesideSettings;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.components.ContentsNavigationComboBox;
import org.renvaren.app.builder.common.reader.components.ContentsTitleComboBox;
import org.renvaren.app.builder.common.reader.components.ImageWidthComboBox;
import org.renvaren.app.builder.common.reader.panel.BaseCommonReaderPanel;
import org.renvaren.app.builder.common.reader.settings.AppLaunchSettings;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.writer.CommonReaderAppWriter;
import org.renvaren.app.builder.common.reader.writer.HtmlFileWriter;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.ZipUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorMapping;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.contents.Contents;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;
import org.renvaren.app.lib.scripture.contents.ContentsTitleType;
import org.renvaren.app.lib.scripture.contents.LinkLocation;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/**
 * Acts as the ContentsTablePane's listener, through onContentsItemsChanged, and as the
 * ViewerPanel's listener, through the HTML-writing and link callbacks further down.
 */
public class ContentsPanel extends BaseCommonReaderPanel implements ContentsTablePane.ContentsListener,
		ViewerPanel.ViewerPanelListener {
	
	private JTextField mTxtTitle;
	private JCheckBox chkShowTitles;
	private JCheckBox chkShowSubtitles;
	private JCheckBox chkShowTextSizeButton;
	private ImageWidthComboBox cbxImageWidth;
	private ContentsNavigationComboBox cbxNavigation;
	
	private ContentsTablePane mItemsTablePane;
	
	private ViewerPanel mContentsViewer;
	private PhonePreviewPanel mContentsPreview;
	private PhonePreviewNavigator mNavigator;
	/**
	 * Passed to HtmlFileWriter on every preview write; it stays 0 until setViewerContentsFontSize
	 * is called.
	 */
	private int mViewerContentsFontSize = 0;
	/**
	 * Set when the viewer stopped showing while the navigator had a book open and the page was
	 * cleared; the next time the viewer is shown, this flag triggers one redraw.
	 */
	private boolean mViewerPageCleared = false;
	private final JTabbedPane mTabs;
	private PreviewBesideSettings mPreview;
	private JTextComponent mViewerInfoLabel;
	private FormLayout mViewerToolbarLayout;
	
	private JComboBox<String> cbxViewerScreen;
	private JComboBox<InterfaceLanguageComboItem> cbxViewerLanguage;
	/**
	 * A null or blank value makes getViewerLanguage fall back to the library's translation
	 * language.
	 */
	private String mCurrentViewerLanguage;
	private PlanPreviewProvider mPlanPreviewProvider;
	/**
	 * Keyed by LinkLocation; a location that was never set yields null from
	 * getLinkPreviewProvider.
	 */
	private final Map<LinkLocation, LinkPreviewProvider> mLinkPreviewProviders =
									new EnumMap<LinkLocation, LinkPreviewProvider>(LinkLocation.class);
	private AsyncLinkPreviewProvider mFeedPreviewProvider;
	private BiConsumer<ViewerPanel, String> mChatLinkHandler;
	private Consumer<AppDefinition> mPreviewPagesPreparer;

	private ContentsTitleComboBox cbxTitleType;
	private FontFamilyComboBox cbxFont;
	private JCheckBox chkResizeContentsImages;
	private JSpinner spnContentsImageMaxWidth;
	private ColorShape defaultContentsItemColorShape;

	/**
	 * Builds the four tabs in a fixed order. The viewer tab and its fields (mContentsViewer,
	 * mNavigator, cbxViewerScreen, cbxViewerLanguage) exist only when the settings enable the
	 * viewer, so code outside the viewer path checks mPreview or mNavigator for null.
	 */
	public ContentsPanel(CommonReaderSettings settings) {
		super(settings);
		
		setLayout(new BorderLayout());
		
		JTabbedPane tabs = new JTabbedPane();
		tabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		
		JPanel tab1 = buildMainContentsTab();
		tabs.addTab(getString("Contents_Tab_Main"), tab1);

		JPanel tab2 = buildSettingsTab();
		tabs.addTab(getString("Contents_Tab_Settings"), tab2);
		
		JPanel tab3 = buildNavigationTab();
		tabs.addTab(getString("Contents_Tab_Navigation"), tab3);
		
		JPanel tab4 = buildMoreSettingsTab();
		tabs.addTab(getString("Contents_Tab_More_Settings"), tab4);

		add(tabs, BorderLayout.CENTER);
		mTabs = tabs;
		// Java evaluates arguments left to right, so buildViewerTab() runs and assigns
		// mContentsViewer before that field is read as the next argument; swapping those two
		// arguments would pass null.
		if (settings.isViewerEnabled()) {
			mPreview = new PreviewBesideSettings(this, tabs, buildViewerTab(), mContentsViewer,
					this::updateViewer,
					shown -> PreviewBesideSettings.showInfoAboveToolbar(
							mViewerInfoLabel, mViewerToolbarLayout, shown));
		}
	}

	/**
	 * Is always false when the viewer is disabled, because mPreview is then never created.
	 */
	private boolean isViewerShown() {
		return mPreview != null && mPreview.isPreviewShown();
	}

	/**
	 * Hands the refresh to PreviewBesideSettings rather than calling updateViewer directly, and
	 * does nothing when there is no viewer.
	 */
	private void scheduleViewerUpdate() {
		if (mPreview != null) {
			mPreview.scheduleUpdate();
		}
	}

	private JPanel buildMainContentsTab() {
		JPanel tab = new JPanel();
		tab.setLayout(new BorderLayout());
		
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		
		JPanel infoPanel = new JPanel();
		// 6dlu, 100dlu:grow, 6dlu
		// 12dlu, pref, 12dlu
		FormLayout layout = new FormLayout("6dlu, 100dlu:grow, 6dlu", "12dlu, pref, 12dlu");
		infoPanel.setLayout(layout);
		JTextComponent lbl = buildTextAreaLabel(getString("Contents_Info"));
		infoPanel.add(lbl, "2, 2, 1, 1");
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		
		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new BorderLayout());
		// Passing this as the listener routes every item edit in the table to
		// onContentsItemsChanged.
		mItemsTablePane = new ContentsTablePane(getSabSettings(), null, this);
		mItemsTablePane.setBorder(SwingUtils.createLineBorderWithPadding(0, 6, 3, 6, Color.LIGHT_GRAY));
		leftPanel.add(mItemsTablePane, BorderLayout.CENTER);

		JPanel rightPanel = new JPanel();
		// 6dlu, 80dlu, 12dlu 
		// 0dlu, 15dlu, 3dlu, 15dlu, 20dlu, 15dlu, 3dlu, 15dlu
		FormLayout formLayout = new FormLayout("6dlu, 80dlu, 12dlu",
				"0dlu, 15dlu, 3dlu, 15dlu, 20dlu, 15dlu, 3dlu, 15dlu");
		rightPanel.setLayout(formLayout);

		mainPanel.add(leftPanel, BorderLayout.CENTER);
		mainPanel.add(rightPanel, BorderLayout.EAST);
		
		JButton btnAddItem = new JButton();
		btnAddItem.setText(getString("Contents_Add_Item"));
		rightPanel.add(btnAddItem, "2, 2, 1, 1");
		btnAddItem.addActionListener(e -> mItemsTablePane.addItem());
		
		JButton btnAddScreen = new JButton();
		btnAddScreen.setText(getString("Contents_Add_Screen"));
		rightPanel.add(btnAddScreen, "2, 4, 1, 1");
		btnAddScreen.addActionListener(e -> addScreen());

		JButton btnExport = new JButton();
		btnExport.setText(getString("Button_Export"));
		rightPanel.add(btnExport, "2, 6, 1, 1");
		btnExport.addActionListener(e -> exportContents());

		JButton btnImport = new JButton();
		btnImport.setText(getString("Button_Import"));
		rightPanel.add(btnImport, "2, 8, 1, 1");
		btnImport.addActionListener(e -> importContents());

		topPanel.add(infoPanel, BorderLayout.NORTH);
		
		tab.add(topPanel, BorderLayout.NORTH);
		tab.add(mainPanel, BorderLayout.CENTER);

		return tab;
	}
	
	private JPanel buildSettingsTab() {
		JPanel tab = new JPanel();

		// 6dlu, 12dlu, 40dlu, 130dlu, 6dlu, 40dlu, 3dlu, 100dlu, 10dlu:grow, 12dlu
		// 12dlu, 12dlu, pref, 3dlu, 15dlu, 4dlu, 15dlu, 10dlu, 12dlu, 3dlu, 15dlu, 0dlu, 15dlu, 3dlu, 15dlu, 3dlu, pref, 3dlu, pref
		FormLayout layout = new FormLayout("6dlu, 12dlu, 40dlu, 130dlu, 6dlu, 40dlu, 3dlu, 100dlu, 10dlu:grow, 12dlu",
				"12dlu, 12dlu, pref, 3dlu, 15dlu, 4dlu, 15dlu, 10dlu, 12dlu, 3dlu, 15dlu, 0dlu, 15dlu, 3dlu, 15dlu, 3dlu, pref, 3dlu, pref");
		tab.setLayout(layout);

		// Both listeners call saveSettings, which rewrites every control's value each time; the
		// document listener fires on every keystroke in the title field.
		SimpleDocumentListener listener = e -> saveSettings();
		ActionListener actionListener = e -> saveSettings();
		
		JLabel lbl = buildBoldLabel(getString("Contents_Settings_Title_Heading"));
		tab.add(lbl, "2, 2, 7, 1");

		JTextComponent lblInfo = buildTextAreaLabel(getString("Contents_Settings_Title_Info"));
		tab.add(lblInfo, "2, 3, 7, 1");

		// Changing the title type also changes the title field's visibility, because saveSettings
		// ends with enableDisableControls.
		cbxTitleType = new ContentsTitleComboBox();
		tab.add(cbxTitleType, "3, 5, 2, 1");
		cbxTitleType.addActionListener(actionListener);

		mTxtTitle = new JTextField();
		tab.add(mTxtTitle, "6, 5, 3, 1");
		mTxtTitle.getDocument().addDocumentListener(listener);

		chkShowTextSizeButton = new JCheckBox(getString("Contents_Settings_Show_Text_Size_Button"));
		chkShowTextSizeButton.addActionListener(actionListener);
		tab.add(chkShowTextSizeButton, "3, 7, 5, 1");
		
		lbl = buildBoldLabel(getString("Contents_Settings_Display_Items_Heading"));
		tab.add(lbl, "2, 9, 7, 1");

		chkShowTitles = new JCheckBox(getString("Contents_Settings_Show_Item_Titles"));
		chkShowTitles.addActionListener(actionListener);
		tab.add(chkShowTitles, "3, 11, 6, 1");

		chkShowSubtitles = new JCheckBox(getString("Contents_Settings_Show_Item_Subtitles"));
		chkShowSubtitles.addActionListener(actionListener);
		tab.add(chkShowSubtitles, "3, 13, 6, 1");
		
		lbl = buildLabel(getString("Contents_Settings_Image_Width"));
		tab.add(lbl, "3, 15, 2, 1");

		cbxImageWidth = new ImageWidthComboBox(false);
		tab.add(cbxImageWidth, "6, 15, 1, 1");
		cbxImageWidth.addActionListener(actionListener);
		
		lbl = new JLabel(getString("Text_Font"));
		tab.add(lbl, "3, 17, 2, 1");

		cbxFont = new FontFamilyComboBox();
		cbxFont.addActionListener(actionListener);
		tab.add(cbxFont, "6, 17, 3, 1");

		JLabel lblBackgroundColor = buildLabel(getString("Contents_Settings_Item_Background_Color"));
		tab.add(lblBackgroundColor, "3, 19, 2, 1");
		
		// Starts white only as a placeholder until updateSettings loads the real colour through
		// updateDefaultContentsItemColorShape.
		defaultContentsItemColorShape = new ColorShape(Color.WHITE);
		tab.add(defaultContentsItemColorShape, "6, 19, 1, 1, fill, fill");
		defaultContentsItemColorShape.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Clicking the swatch does the same as the Change Color button.
		defaultContentsItemColorShape.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e){
				selectDefaultContentsItemColor();
			}
		});
		JButton btnChangeDefaultColor = new JButton(getString("Contents_Settings_Change_Color"));
		btnChangeDefaultColor.addActionListener(e -> selectDefaultContentsItemColor());
		tab.add(btnChangeDefaultColor, "8, 19, 1, 1");

		return tab;
	}

	private JPanel buildNavigationTab() {
		JPanel tab = new JPanel();

		//	6dlu, 12dlu, 40dlu, 130dlu, 6dlu, 40dlu, 100dlu, 10dlu:grow, 12dlu
		//	12dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu
		FormLayout layout = new FormLayout("6dlu, 12dlu, 40dlu, 130dlu, 6dlu, 40dlu, 100dlu, 10dlu:grow, 12dlu",
				"12dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu");
		tab.setLayout(layout);

		ActionListener actionListener = e -> saveSettings();
		
		JLabel lbl = buildBoldLabel(getString("Contents_Settings_Navigation_Title"));
		tab.add(lbl, "2, 2, 7, 1");
		
		JTextComponent lblArea = buildTextAreaLabel(getString("Contents_Settings_Navigation_Info"));
		tab.add(lblArea, "2, 4, 7, 1");
		
		cbxNavigation = new ContentsNavigationComboBox();
		tab.add(cbxNavigation, "3, 6, 5, 1");
		cbxNavigation.addActionListener(actionListener);

		return tab;
	}

	private JPanel buildMoreSettingsTab() {
		JPanel tab = new JPanel();

		// 6dlu, 12dlu, 80dlu, 6dlu, 50dlu, 6dlu, 70dlu, 10dlu:grow, 6dlu
		// 12dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu, 2dlu, 15dlu
		FormLayout layout = new FormLayout("6dlu, 12dlu, 80dlu, 6dlu, 50dlu, 6dlu, 70dlu, 10dlu:grow, 6dlu",
				"12dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu, 2dlu, 15dlu");
		tab.setLayout(layout);

		ActionListener actionListener = e -> saveSettings();
		
		JLabel lbl = buildBoldLabel(getString("Contents_Settings_Image_Resizing_Heading"));
		tab.add(lbl, "2, 2, 7, 1");
		
		JTextComponent lblInfo = buildTextAreaLabel(getString("Contents_Settings_Image_Resizing_Info"));
		tab.add(lblInfo, "2, 4, 7, 1");

		chkResizeContentsImages = new JCheckBox(getString("Images_Illustrations_Resize"));
		chkResizeContentsImages.addActionListener(actionListener);
		tab.add(chkResizeContentsImages, "2, 6, 7, 1");

		JLabel lblMaxWidth = buildLabel(getString("Images_Illustrations_Max_Width"));
		tab.add(lblMaxWidth, "3, 8, 1, 1");
		
		// Initial value 400, range 200 to 1600, step 10; the 400 matches the default that
		// updateSettings uses when the feature has no width.
		SpinnerModel modelCode = new SpinnerNumberModel(400, 200, 1600, 10);
		spnContentsImageMaxWidth = new JSpinner(modelCode);
		// Also fires when updateSettings sets the value, but saveSettings ignores that because
		// mPauseListeners is set during update().
		spnContentsImageMaxWidth.addChangeListener(e -> saveSettings());
		tab.add(spnContentsImageMaxWidth, "5, 8, 1, 1");
		
		JLabel lblPixels = buildLabel(getString("Images_Illustrations_Max_Width_Pixels"));
		tab.add(lblPixels, "7, 8, 1, 1");
		return tab;
	}

	/**
	 * Passes the library's ColorDef to the dialog. On success, it reads that same ColorDef back to
	 * repaint the swatch and marks the library modified; it redraws the viewer immediately instead
	 * of scheduling, and only when the viewer is shown.
	 */
	private void selectDefaultContentsItemColor() {
		ColorDef color = getDefaultContentsItemColorDef();
		String title = getString("Contents_Item_Background_Change_Background_Color");
		String message = getString("Contents_Settings_Default_Item_Background_Color_Info");
		ColorDialog dlg = new ColorDialog(getRootWindow(), color, getAppDefinition(),
				title, message);
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			updateDefaultContentsItemColorShape();
			getLibrary().setModified(true);
			if (isViewerShown()) {
				updateViewer();
			}
		}
	}
	
	private ColorDef getDefaultContentsItemColorDef() {
		// Looked up by the fixed name "ContentsItemBlockRefColor"; callers use the result without
		// a null check.
		return getLibrary().getConfig().getColorDefs().getFromName("ContentsItemBlockRefColor");
	}

	private void updateDefaultContentsItemColorShape() {
		ColorDef color = getDefaultContentsItemColorDef();
		ColorMapping mapping = color.getMapping("Normal");
		// Uses the "Normal" mapping's colour string, with white passed as the fallback colour.
		Color col = ColorStringUtils.getColorFromString(mapping.getColorString(), Color.WHITE);
		defaultContentsItemColorShape.setColor(col);
	}

	private void enableDisableControls() {
		// The free-text title field is visible only for CUSTOM_TITLE; for any other type, the
		// value is kept but hidden.
		boolean showTitleEdit = (getContents().getTitleType() == ContentsTitleType.CUSTOM_TITLE);
		mTxtTitle.setVisible(showTitleEdit);
	}

	@SuppressWarnings("LeakingThisInConstructor")
	private JPanel buildViewerTab() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		// Registering this as the listener sends the viewer's link clicks, page loads and HTML
		// requests back to this panel.
		mContentsViewer = new ViewerPanel(getSettings(), this);
		mContentsPreview = new PhonePreviewPanel(getSettings(), mContentsViewer);
		// The navigator receives selectViewerScreenInCombo, so navigating inside the preview moves
		// the screen combo to match.
		mNavigator = new PhonePreviewNavigator(this, mContentsViewer, mContentsPreview,
				this::selectViewerScreenInCombo);
		// Reacts only to SHOWING_CHANGED events and ignores them while the viewer reports
		// isMoving. Hiding the viewer while a book is open clears the page and leaves the book.
		// Showing it again after such a clear schedules updateViewer with invokeLater, so the
		// redraw runs after the current hierarchy event has finished.
		mContentsViewer.addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0L) {
				return;
			}
			if (mContentsViewer.isMoving()) {
				return;
			}
			if (!mContentsViewer.isShowing() && mNavigator.isShowingBloomBook()) {
				mContentsViewer.clearPage();
				mNavigator.leaveBloomBook();
				mViewerPageCleared = true;
			} else if (mContentsViewer.isShowing() && mViewerPageCleared) {
				mViewerPageCleared = false;
				SwingUtilities.invokeLater(() -> updateViewer());
			}
		});

		JPanel pnlTop = new JPanel();
		pnlTop.setLayout(new BorderLayout());
		
		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, pref, 6dlu, default, 4dlu, default, 6dlu:grow, pref, 3dlu, pref, 3dlu, pref, 6dlu",
				"12dlu, pref, 6dlu, 15dlu, 3dlu");
		infoPanel.setLayout(layout);
		// Kept so the PreviewBesideSettings callback can move the info label above the toolbar
		// when the preview is shown beside the settings.
		mViewerToolbarLayout = layout;
		infoPanel.add(mContentsPreview.getWidthButtonsForToolbar(), "2, 4, 1, 1");
		mViewerInfoLabel = buildTextAreaLabel(getString("Contents_Viewer_Info"));
		infoPanel.add(mViewerInfoLabel, "2, 2, 11, 1");

		// Skipped while mPauseListeners is set; otherwise, refilling the combo in
		// updateScreensComboForViewer would fire this listener and re-enter updateViewer.
		ActionListener screenActionListener = e -> {
			if (!mPauseListeners) {
				mNavigator.setScreenIndex(cbxViewerScreen.getSelectedIndex());
				updateViewer();
			}
		};
		cbxViewerScreen = new JComboBox<String>();
		setShrinkableWidth(cbxViewerScreen, 100, 40);
		infoPanel.add(cbxViewerScreen, "4, 4, 1, 1");
		cbxViewerScreen.addActionListener(screenActionListener);

		// A null selection, for example while the combo is being emptied, sets the language to
		// null, which getViewerLanguage turns into the library's language.
		ActionListener languageActionListener = e -> {
			if (!mPauseListeners) {
				InterfaceLanguageComboItem item = (InterfaceLanguageComboItem) cbxViewerLanguage.getSelectedItem();
				mCurrentViewerLanguage = (item != null) ? item.getCode() : null;
				updateViewer();
			}
		};
		cbxViewerLanguage = new JComboBox<InterfaceLanguageComboItem>();
		setShrinkableWidth(cbxViewerLanguage, 100, 40);
		infoPanel.add(mContentsPreview.buildLanguageChooser(cbxViewerLanguage),
				"6, 4, 1, 1");
		cbxViewerLanguage.addActionListener(languageActionListener);

		JButton btnRefresh = mContentsPreview.buildRefreshButton(() -> mContentsViewer.refreshViewer());
		infoPanel.add(btnRefresh, "8, 4, 1, 1");

		JButton btnViewInBrowser = mContentsPreview.buildViewInBrowserButton(
				() -> mContentsViewer.viewInBrowser());
		infoPanel.add(btnViewInBrowser, "10, 4, 1, 1");

		infoPanel.add(mContentsPreview.buildFullScreenButton(), "12, 4, 1, 1");

		pnlTop.add(infoPanel, BorderLayout.NORTH);
		panel.add(pnlTop, BorderLayout.NORTH);
		panel.add(mContentsPreview, BorderLayout.CENTER);
		return panel;
	}
	
	/**
	 * Refreshes the combos first, so the navigator's screen index and mCurrentViewerLanguage are
	 * settled before the viewer is updated with the current app.
	 */
	private void updateViewer() {
		updateScreensComboForViewer();
		updateLanguageComboForViewer();
		mContentsViewer.update(getAppDefinition());
	}
	
	/**
	 * Rebuilds the combo from the screen titles and keeps the navigator's index only when it is
	 * still in range. For example, with 3 screens and a saved index of 5, no explicit selection is
	 * made; onWriteHtmlFilesForViewer later resets that index to 0.
	 */
	private void updateScreensComboForViewer() {
		mPauseListeners = true;
		cbxViewerScreen.removeAllItems();
		for (ContentsScreen screen : getContents().getScreens()) {
			cbxViewerScreen.addItem(screen.getTitle().getFirstText());
		}
		int screenIndex = mNavigator.getScreenIndex();
		if (screenIndex < cbxViewerScreen.getItemCount()) {
			cbxViewerScreen.setSelectedIndex(screenIndex);
		}
		mPauseListeners = false;
	}

	/** Select the given screen index. Called by our navigator to make the
	 *  combo follow along.
	 */
	private void selectViewerScreenInCombo(int screenIndex) {
		// The pause flag keeps the screen listener from calling back into the navigator, which is
		// the caller here, and from triggering a second updateViewer.
		mPauseListeners = true;
		if (screenIndex < cbxViewerScreen.getItemCount()) {
			cbxViewerScreen.setSelectedIndex(screenIndex);
		}
		mPauseListeners = false;
	}

	/**
	 * Package-level entry point that other classes use to redraw the preview.
	 */
	void showViewerScreen() {
		updateViewer();
	}
	
	private void updateLanguageComboForViewer() {
		// Captures the language before the combo is emptied, because the pause flag blocks the
		// listener but the selection is rebuilt from this saved value.
		String selectedLang = getViewerLanguage();
		mPauseListeners = true;
		cbxViewerLanguage.removeAllItems();
		// Lists only enabled interface languages, with names shown in the builder's own interface
		// language.
		for (WritingSystem ws : getLibrary().getConfig().getInterfaceLanguages()) {
			if (ws.isEnabled()) {
				cbxViewerLanguage.addItem(new InterfaceLanguageComboItem(ws.getCode(),
					ws.getNameToDisplay(getSettings().getInterfaceLanguage())));
			}
		}
		selectViewerLanguage(selectedLang);
		mPauseListeners = false;
	}
	
	/** Select the given language code in cbxViewerLanguage,
	 * or the first available language if not found.
	 * @param selectedLang the language code to select (if available among the displayed items)
	 */
	private void selectViewerLanguage(String selectedLang) {
		// Matches codes without regard to case, so "EN" selects an item with code "en". A null or
		// unmatched code selects the first item, and an empty combo leaves both the selection and
		// mCurrentViewerLanguage unchanged.
		int selectedIndex = -1;
		for (int i = 0; i < cbxViewerLanguage.getItemCount(); i++) {
			InterfaceLanguageComboItem item = cbxViewerLanguage.getItemAt(i);
			if (item.getCode().equalsIgnoreCase(selectedLang)) {
				selectedIndex = i;
				break;
			}
		}
		if (selectedIndex < 0 && cbxViewerLanguage.getItemCount() > 0) {
			selectedIndex = 0;
		}
		if (selectedIndex >= 0) {
			cbxViewerLanguage.setSelectedIndex(selectedIndex);
			InterfaceLanguageComboItem item = cbxViewerLanguage.getItemAt(selectedIndex);
			mCurrentViewerLanguage = item.getCode();
		}
	}

	@Override
	public String onWriteHtmlFilesForViewer() {
		// Leaves any Bloom book before writing, then writes the screen at the navigator's current
		// index; an index past the end of the screens list is reset to the first screen.
		mNavigator.leaveBloomBook();
		if (mNavigator.getScreenIndex() >= getContents().getScreens().size())
			mNavigator.setScreenIndex(0);
		// Relies on at least one screen existing; update() calls addHomeScreenIfNotAlready before
		// it refreshes the viewer.
		ContentsScreen screen = getContents().getScreens().get(mNavigator.getScreenIndex());
		return writeContentsScreenPreview(screen, mContentsPreview.getContentMaxWidth(),
				mContentsPreview.getScreenHeight());
	}

	/**
	 * Writes the given contents screen as an HTML page for the preview viewer,
	 * using the viewer language.
	 *
	 * @param screen the contents screen to write
	 * @param contentMaxWidth maximum content width in pixels
	 * @param screenHeight the screen height in pixels
	 * @return a path to the HTML file
	 */
	String writeContentsScreenPreview(ContentsScreen screen, int contentMaxWidth, int screenHeight) {
		// Uses a fresh writer for each preview, with viewer launching off, because the ViewerPanel
		// displays the returned file itself.
		HtmlFileWriter writer = new HtmlFileWriter(getLibrary(), (CommonReaderSettings) getSettings());
		writer.setLaunchViewer(false);
		writer.setPreviewSize(contentMaxWidth, screenHeight);
		// The phone colour theme is passed only for a positive screen height; for example, a
		// height of 0 sends null for the theme.
		writer.setViewerContentsTextAppearance(mViewerContentsFontSize,
				(screenHeight > 0) ? PhoneColorTheme.get() : null);
		// Temporarily switches the translation language to the viewer's language so the exported
		// titles match the preview. The finally block restores the original language even if the
		// export throws.
		String originalLang = getLibrary().getConfig().getTranslationMappings().getLanguage();
		String htmlFilename;
		try {
			getLibrary().getConfig().getTranslationMappings().setLanguage(getViewerLanguage());
			htmlFilename = writer.exportContentsScreensAsHtml(getContents(), screen);
		} finally {
			getLibrary().getConfig().getTranslationMappings().setLanguage(originalLang);
		}
		return htmlFilename;
	}

	/**
	 * This class only stores this provider and returns it through getPlanPreviewProvider; it never
	 * calls export itself.
	 */
	public interface PlanPreviewProvider {
		String export(String planName, boolean showOwnScreen, int screenIndex);
	}

	/** Sets the provider used to export plan previews. */
	public void setPlanPreviewProvider(PlanPreviewProvider provider) {
		mPlanPreviewProvider = provider;
	}
	
	/** Gets the provider used to export plan previews. */
	PlanPreviewProvider getPlanPreviewProvider() {
		return mPlanPreviewProvider;
	}

	/**
	 * Writer that exports an HTML link preview.
	 */
	public interface LinkPreviewProvider {
		/**
		 * Export the page at the given link, for the given maximum content
		 * width and screen height in pixels.
		 * @return a path to the HTML file containing the preview
		 */
		String writePreview(String link, int contentMaxWidth, int screenHeight);
	}

	/**
	 * Asynchronous version of LinkPreviewProvider, which passes the path of the
	 * preview to a callback.
	 */
	public interface AsyncLinkPreviewProvider {
		/**
		 * Determine the HTML file containing the preview for the given link, for
		 * the given maximum content width and screen height in pixels, and pass
		 * the result to the callback.
		 */
		void writePreview(String link, int contentMaxWidth, int screenHeight,
				Consumer<String> callback);
	}

	/** Gets the link preview provider for the given location. */
	LinkPreviewProvider getLinkPreviewProvider(LinkLocation location) {
		// Returns null when no provider was set for the location.
		return mLinkPreviewProviders.get(location);
	}

	/** Gets the feed preview provider. */
	AsyncLinkPreviewProvider getFeedPreviewProvider() {
		return mFeedPreviewProvider;
	}

	/**
	 * Gets the handler for chat links in this panel's viewer.
	 */
	BiConsumer<ViewerPanel, String> getChatLinkHandler() {
		return mChatLinkHandler;
	}

	/**
	 * Sets the handler for chat links in this panel's viewer.
	 */
	public void setChatLinkHandler(BiConsumer<ViewerPanel, String> handler) {
		mChatLinkHandler = handler;
	}

	/**
	 * Sets the hook that prepares an app for preview pages.
	 */
	public void setPreviewPagesPreparer(Consumer<AppDefinition> preparer) {
		mPreviewPagesPreparer = preparer;
	}

	/**
	 * Runs the registered preparer for the given app. If no preparer is registered,
	 * updates this panel with the given app if it is a different one.
	 */
	void preparePreviewPages(AppDefinition app) {
		// A registered preparer takes priority. Without one, the panel reloads only for a non-null
		// app that is a different instance from the current one, compared by identity.
		if (mPreviewPagesPreparer != null) {
			mPreviewPagesPreparer.accept(app);
		} else if (app != null && (getAppDefinition() != app)) {
			update(app);
		}
	}

	/** Sets the link preview provider for the given location. */
	public void setLinkPreviewProvider(LinkLocation location, LinkPreviewProvider provider) {
		mLinkPreviewProviders.put(location, provider);
	}

	/** Sets the feed preview provider. */
	public void setFeedPreviewProvider(AsyncLinkPreviewProvider provider) {
		mFeedPreviewProvider = provider;
	}

	// Leave any Bloom book being shown when this component is removed.
	@Override
	public void removeNotify() {
		super.removeNotify();
		if (mNavigator != null) {
			mNavigator.leaveBloomBook();
		}
	}

	AppLibrary getAppLibrary() {
		return getLibrary();
	}

	String getInterfaceString(String id) {
		return getString(id);
	}

	/**
	 * For example, a null or whitespace-only selection falls back to the translation mappings'
	 * current language.
	 */
	String getViewerLanguage() {
		String result = mCurrentViewerLanguage;
		if (StringUtils.isBlank(result)) {
			result = getLibrary().getConfig().getTranslationMappings().getLanguage();
		}
		return result;
	}

	void setViewerContentsFontSize(int fontSize) {
		mViewerContentsFontSize = fontSize;
	}

	@Override
	public void onAppLinkInViewer(String link) {
		mNavigator.onAppLink(link);
	}

	@Override
	public void onLinkClickInViewer(String elementId) {
		mNavigator.onClick(elementId);
	}

	@Override
	public void onPageLoadedInViewer() {
		mNavigator.onPageLoaded();
	}

	/**
	 * Lets other viewers build their own navigator tied to this panel, using the constructor that
	 * takes explicit size and screen-type values instead of this panel's preview and combo
	 * callback.
	 */
	public PhonePreviewNavigation.Factory getPreviewNavigationFactory() {
		return (viewer, contentMaxWidth, screenHeight, ownScreenType, showOwnScreen) ->
				new PhonePreviewNavigator(this, viewer, contentMaxWidth, screenHeight,
						ownScreenType, showOwnScreen);
	}

	///////////////////////////////////////////////////////////////////////////////////////

	private static class InterfaceLanguageComboItem {
		
		private final String mCode;
		private final String mName;
		
		InterfaceLanguageComboItem(String code, String name) {
			mCode = code;
			mName = name;
		}
		
		String getCode() {
			return mCode;
		}
		
		@Override
		public String toString() {
			return mName + " [" + mCode + "]";
		}
		
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	
	private void saveSettings() {
		if ((getLibrary() != null) && !mPauseListeners) {
			Contents contents = getContents();
			Features features = contents.getFeatures();
			// The title is trimmed before it is stored, so "  Home " is saved as "Home"; a blank
			// title deletes the DEFAULT translation instead of storing an empty string.
			String title = mTxtTitle.getText().trim();
			if (StringUtils.isNotBlank(title)) {
				contents.getTitle().addOrModify(Translations.DEFAULT, title);
			} else {
				contents.getTitle().deleteTranslation(Translations.DEFAULT);
			}

			contents.setTitleType(cbxTitleType.getSelectedType());
			features.setBooleanValue("show-text-size-button", chkShowTextSizeButton.isSelected());
			features.setBooleanValue("show-titles", chkShowTitles.isSelected());
			features.setBooleanValue("show-subtitles", chkShowSubtitles.isSelected());
			String widthStr = cbxImageWidth.getSelectedImageWidth();
			// A blank width leaves the image-block style untouched. When a width is written,
			// setIsDefault(false) marks the style as changed from its default.
			if (StringUtils.isNotBlank(widthStr)) {
				Style style = getLibrary().getConfig().getStyles().getStyle("div.contents-image-block");
				if (style != null) {
					style.addOrModifyDeclaration("width", widthStr);
					style.setIsDefault(false);
				}
			}
			String fontFamily = cbxFont.getSelectedFontFamily();
			// Unlike the width, the font family is written on every save whenever the
			// body.contents style exists.
			Style style = getLibrary().getConfig().getStyles().getStyle("body.contents");
			if (style != null) {
				style.addOrModifyDeclaration("font-family", fontFamily);
				style.setIsDefault(false);
			}
			contents.setNavigationType(cbxNavigation.getSelectedType());

			if (chkResizeContentsImages != null) {
				features.setBooleanValue("contents-images-resize", chkResizeContentsImages.isSelected());
				// The cast holds because the spinner's model was built from int values.
				int maxWidth = (Integer) spnContentsImageMaxWidth.getValue();
				features.setIntegerValue("contents-images-resize-width", maxWidth);
			}

			// After saving, the title field's visibility follows the title type, and a preview
			// refresh is queued.
			enableDisableControls();
			scheduleViewerUpdate();
		}
	}
	
	protected Contents getContents() {
		return getLibrary().getContents();
	}
	
	@Override
	public void onContentsItemsChanged() {
		// Marks the library modified only when normalizing the launch settings actually changed
		// something; the preview is refreshed either way.
		if (AppLaunchSettings.normalizeForContentsMenu(getLibrary())) {
			getLibrary().setModified(true);
		}
		scheduleViewerUpdate();
	}

	private void addScreen() {
		// A null last argument opens the dialog for a new screen. On success, the table is
		// reloaded and the library marked modified, whether or not normalization changed anything.
		ContentsScreenDialog dlg = new ContentsScreenDialog(getRootWindow(), getLibrary(), getSettings(), null);
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			mItemsTablePane.updateTable();
			AppLaunchSettings.normalizeForContentsMenu(getLibrary());
			getLibrary().setModified(true);
			scheduleViewerUpdate();
		}
	}
	
	/**
	 * Update the panel from the library's Contents.
	 */
	@Override
	public void update() {
		// Pausing listeners stops the setText and setSelected calls below from writing straight
		// back through saveSettings while values are being loaded.
		mPauseListeners = true;
		// Makes sure a home screen exists before the table and viewer read the screens list.
		getLibrary().getContents().addHomeScreenIfNotAlready();
		if (AppLaunchSettings.normalizeForContentsMenu(getLibrary())) {
			getLibrary().setModified(true);
		}
		mItemsTablePane.setLibrary(getLibrary());
		mItemsTablePane.updateTable();
		updateSettings();
		if (isViewerShown()) {
			updateViewer();
		}
		mPauseListeners = false;
	}

	private void updateSettings() {
		AppLibrary library = getLibrary();
		cbxTitleType.setSelectedType(getContents().getTitleType());
		if (getContents().hasTitle()) {
			mTxtTitle.setText(getContents().getTitle().getFirstText());
		} else {
			mTxtTitle.setText("");
		}
		Features contentFeatures = getContents().getFeatures();
		chkShowTextSizeButton.setSelected(contentFeatures.getBooleanValue("show-text-size-button"));
		chkShowTitles.setSelected(contentFeatures.getBooleanValue("show-titles"));
		chkShowSubtitles.setSelected(contentFeatures.getBooleanValue("show-subtitles"));
		
		updateDefaultContentsItemColorShape();
		if (chkResizeContentsImages != null) {
			// The checkbox is ticked by the feature's presence, checked with hasFeature, while the
			// width falls back to 400 when it is missing.
			chkResizeContentsImages.setSelected(contentFeatures.hasFeature("contents-images-resize"));
			int maxWidth = contentFeatures.getIntegerValue("contents-images-resize-width", 400);
			spnContentsImageMaxWidth.setValue(maxWidth);
		}
		
		cbxNavigation.setSelectedType(getContents().getNavigationType());
		Style style = library.getConfig().getStyles().getStyle("div.contents-image-block");
		if (style != null) {
			String widthStr = style.getPropertyValue("width");
			cbxImageWidth.setSelectedImageWidth(widthStr);
		}
		cbxFont.setAppDefinition(library);
		// Falls back in order: the body.contents style's font-family, then the first book
		// collection's text font, then the first configured font. If all of these are blank or
		// absent, null is passed to the combo.
		String fontFamily = null;
		style = library.getConfig().getStyles().getStyle("body.contents");
		if (style != null) {
			fontFamily = style.getPropertyValue("font-family");
		}
		if (StringUtils.isBlank(fontFamily)) {
			if (library.hasBookCollection()) {
				fontFamily = library.getFirstBookCollection().getStylesInfo().getTextFontFamily();
			}
			if (StringUtils.isBlank(fontFamily)) {
				Font font = library.getConfig().getFonts().getFirst();
				if (font != null) {
					fontFamily = font.getFamily();
				}
			}
		}
		cbxFont.setSelectedFontFamily(fontFamily);

		enableDisableControls();
	}
	
	/**
	 * Starts in the remembered contents folder, or in the empty path if that folder no longer
	 * exists, and accepts only .zip files. The chosen folder is remembered even if the selected
	 * file turns out not to exist.
	 */
	private void importContents() {
		String startDir = getSettings().getDefaultFolder("contents");
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}
		JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setDialogTitle(getString("Contents_Import_Dialog_Title"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(
           "Contents Package (*.zip)", "zip");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(false);
        
        int returnVal = fileChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
			getSettings().setDefaultFolder("contents", fileChooser.getCurrentDirectory().getPath());
        	String srcFilename = fileChooser.getSelectedFile().getPath();
        	if (FileUtils.fileExists(srcFilename)) {
        		importContentsFromFile(srcFilename);
				getLibrary().setModified(true);
				mItemsTablePane.updateTable();
				scheduleViewerUpdate();
        	}
        }
	}

	/**
	 * Adds all the contents items and screens from srcFilename to this Contents, adding to the items
	 * and screens and copying their images if need be.
	 * @param srcFilename - full pathname to a .zip file to merge into this Contents list
	 */
	private void importContentsFromFile(String srcFilename) {
		// Unzips into a freshly cleaned temp folder and loads its contents.xml into a separate
		// Contents, so the current contents change only through the merge below.
		String tempZipDir = getCleanTempZipDir();
		ZipUtils.unZipFileToDir(srcFilename, tempZipDir);
		Contents contents = new Contents(); // load the new contents.xml
		String contentsFilename = FileUtils.fileSep(tempZipDir, "contents.xml");
		CommonReaderFileManager.loadContentsFromFile(contentsFilename, contents);

		Contents thisContents = getContents();
		String imageDestDir = CommonReaderFileManager.getDataContentsImagesDir(getLibrary());
		FileUtils.makeDirectories(imageDestDir);
		for (ContentsItem item: contents.getItems()) {			
			// Each imported item becomes a new item with a new id; writing that id back onto the
			// imported item lets the screen and link steps below find the copy through
			// getItemFromId.
			ContentsItem newItem = thisContents.getItems().add();
			copyItem(item, newItem);
			item.setId(newItem.getId());
			// copy the item's image, if any, into the contents images folder
			String srcImageFilename = FileUtils.fileSep(tempZipDir, "images", item.getImageFilename());
			String destImageFilename = FileUtils.fileSep(imageDestDir, item.getImageFilename());
			if (FileUtils.fileExists(srcImageFilename)
					&& isWithinDir(FileUtils.fileSep(tempZipDir, "images"), srcImageFilename)
					&& isWithinDir(imageDestDir, destImageFilename)) {
				FileUtils.copy(srcImageFilename, destImageFilename);
			}
		}
		// Add the screens viz. an ordered collection of items with a title.
		for (ContentsScreen screen: contents.getScreens()) {
			ContentsScreen destScreen;
			// Merge rule: if the current contents has exactly one screen, the imported first
			// screen merges into it, and every other imported screen is appended. For example, 1
			// existing screen plus 3 imported gives 3 screens, while 2 existing plus 3 imported
			// gives 5.
			if (thisContents.getScreens().size() == 1 && contents.isFirstScreen(screen)) {
				// With only a single existing screen, the first imported screen goes into it.
				destScreen = thisContents.getFirstScreen();
			} else {
				destScreen = thisContents.getScreens().add();
			}
			if (destScreen != null) {
				// It has a title and a series of links to items.
				for (Translation tr: screen.getTitle()) {
					destScreen.getTitle().addOrModify(tr.getLanguage(), tr.getText());
				}
				// Item ids were rewritten above, so the lookup finds the new copies;
				// addItemIfNotAlready keeps an item from being listed twice on a merged screen.
				for (ContentsItem item: screen.getItems()) {
					ContentsItem itemForScreen = thisContents.getItemFromId(item.getId());
					destScreen.addItemIfNotAlready(itemForScreen);
				}
				// Update any links to this screen (items linking to the screen Id) ...
				String screenId = screen.getId();
				for (ContentsItem item: contents.getItems()) {
					if (item.isLinkToScreen() && item.hasLinkTarget() && item.getLinkTarget().equals(screenId)) {
						ContentsItem newItem = thisContents.getItemFromId(item.getId());
						if (newItem != null) {
							newItem.setLinkTarget(destScreen.getId());
						}
					}
				}
			}
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." segments. The trailing separator keeps a
	 * sibling such as "/tmp/images2/a" from matching the folder "/tmp/images". Any IOException
	 * counts as outside.
	 */
	private static boolean isWithinDir(String dir, String filename) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(filename).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies titles and subtitles in every language, the image name, the link type and target, and
	 * any features, but not the id, which the new item keeps.
	 */
	private void copyItem(ContentsItem item, ContentsItem newItem) {
		for (Translation tr: item.getTitle()) {
			newItem.getTitle().addOrModify(tr.getLanguage(), tr.getText());
		}
		for (Translation tr: item.getSubtitle()) {
			newItem.getSubtitle().addOrModify(tr.getLanguage(), tr.getText());
		}
		newItem.setImageFilename(item.getImageFilename());
		newItem.setLinkType(item.getLinkType());
		newItem.setLinkTarget(item.getLinkTarget());
		if (item.hasFeatures()) {
			newItem.getFeatures().copyFrom(item.getFeatures());
		}
	}

	/**
	 * We should have the contents folder, which is sibling to the project folder.
	 * Make it if it does not exist! Also set default folder to this one.
	 */
	private void createContentsFolderIfNotAlready() {
		// Does nothing when the project folder is unknown. For example, a project folder of
		// /work/MyApp yields /work/Contents, which is created and remembered as the contents
		// folder.
		if (!FileUtils.directoryExists(getSettings().getDefaultFolder("contents"))) {
			// Make one!
			String projDir = getSettings().getDefaultFolder("app.def");
			if (FileUtils.directoryExists(projDir)) {
				String parentDir = FileUtils.getParentDir(projDir);
				String contentsDir = FileUtils.fileSep(parentDir, "Contents");
				FileUtils.makeDirectories(contentsDir);
				getSettings().setDefaultFolder("contents", contentsDir);
			}
		}
	}
	
	private void exportContents() {
		createContentsFolderIfNotAlready();
		String startDir = getSettings().getDefaultFolder("contents");
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}
		JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setDialogTitle(getString("Contents_Export_Dialog_Title"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(
           "Contents Package (*.zip)", "zip");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(false);

        int returnVal = fileChooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
			getSettings().setDefaultFolder("contents", fileChooser.getCurrentDirectory().getPath());
        	String destFilename = fileChooser.getSelectedFile().getPath();
        	String ext = FileUtils.getFilenameExt(destFilename);
        	// Appends ".zip" when the extension is not zip in any case, so "menu" becomes
        	// "menu.zip" while "menu.ZIP" is kept as it is.
        	if (!ext.equalsIgnoreCase("zip")) {
        		destFilename += ".zip";
        	}
			// Stages contents.xml and an images folder in the cleaned temp folder, then zips that
			// whole folder to the destination; a zip failure is only printed.
			String tempZipDir = getCleanTempZipDir();
			String contentsFilename = FileUtils.fileSep(tempZipDir, "contents.xml");
        	CommonReaderAppWriter.writeContentsFile(getLibrary().getContents(),
        		contentsFilename);
        	CommonReaderAppWriter.copyContentsImagesToFolder(getLibrary(),
        		FileUtils.fileSep(tempZipDir, "images"));
        	try {
				ZipUtils.zip(tempZipDir, destFilename);
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}

	/**
	 * Import and export share this one folder, and cleaning it on every call keeps leftovers from
	 * an earlier run out of a new package or import.
	 */
	private String getCleanTempZipDir() {
		String tempZipDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "zip");
		FileUtils.makeDirectories(tempZipDir);
		FileUtils.cleanDirectory(tempZipDir);
		return tempZipDir;
	}

}
