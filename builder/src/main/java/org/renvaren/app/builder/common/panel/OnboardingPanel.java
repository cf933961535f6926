/*
 * Swing panel for editing an app definition's onboarding screens. It has a screens tab (a table
 * plus an add button), a settings tab (navigation-drawer entry and caption, background and
 * next-button colors, image resizing) and, when the viewer is enabled, a phone preview that can be
 * placed beside the settings. update() copies the definition's state into the controls while
 * mPauseListeners is set, so listener-driven saves do not write the values back. User edits flow
 * through saveSettings, which marks the definition modified only when a feature or the caption
 * actually changed. The zero-based mCurrentScreenIndex is shared by the index combo, the prev/next
 * buttons and the in-viewer next link, and it picks the screen that onWriteHtmlFilesForViewer
 * exports.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.components.ColorShape;
import org.renvaren.app.builder.common.dialog.ColorDialog;
import org.renvaren.app.builder.common.dialog.TranslationsDialog;
import org.renvaren.app.builder.common.dialog.onboarding.AddOnboardingScreenWizard;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.OnboardingTablePane;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.writer.BaseHtmlFileWriter;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.TranslationMapping;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorMapping;
import org.renvaren.app.lib.common.onboarding.OnboardingScreen;
import org.renvaren.app.lib.common.onboarding.OnboardingScreens;
import org.renvaren.app.lib.common.utils.StringUtils;

public class OnboardingPanel extends BasePanel implements ViewerPanel.ViewerPanelListener {

	/**
	 * Color definition name for the onboarding screens next button color.
	 */
	private static final String BUTTON_COLOR_NAME = "OnboardingButtonColor";

	/**
	 * Color definition name for the next button's text color; when its Normal mapping cannot be
	 * read, the swatch falls back to white.
	 */
	private static final String BUTTON_TEXT_COLOR_NAME = "OnboardingButtonTextColor";
	private final JTabbedPane mTabs;
	private OnboardingTablePane mOnboardingTable;
	private ViewerPanel mViewer;
	private PhonePreviewPanel mPreview;
	/**
	 * Zero-based index of the screen shown in the preview, clamped against the current screen
	 * count wherever it is used.
	 */
	private int mCurrentScreenIndex = 0;
	private ColorShape defaultColorShape;
	private ColorShape buttonColorShape;
	private ColorShape buttonTextColorShape;
	/**
	 * Null when the viewer is disabled in settings, so every viewer-related helper checks for null
	 * before using it.
	 */
	private PreviewBesideSettings mPreviewPlacement;
	private JLabel mViewerInfoLabel;
	private FormLayout mViewerToolbarLayout;
	private JComboBox<String> cbxScreenIndex;
	private JCheckBox chkShowOnboardingInNavigationDrawer;
	private JTextField txtOnboardingMenuCaption;
	private JCheckBox chkOnboardingResize;
	private JSpinner spnOnboardingMaxWidth;
	/**
	 * Set while controls are filled programmatically, so saveSettings and the screen-index combo
	 * listener ignore the events this fires.
	 */
	private boolean mPauseListeners = false;

	public OnboardingPanel(Settings settings) {
		super(settings);
		setLayout(new BorderLayout());

		mTabs = new JTabbedPane();
		mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		JPanel tabScreens = buildScreensTab();
		mTabs.addTab(getString("Onboarding_Screens"), tabScreens);
		JPanel tabSettings = buildSettingsTab();
		mTabs.addTab(getString("Onboarding_Settings"), tabSettings);
		add(mTabs, BorderLayout.CENTER);

		if (settings.isViewerEnabled()) {
			// Java evaluates arguments left to right, so buildViewerTab() assigns mViewer before
			// it is read as the next argument. updateViewer serves as the refresh callback, and
			// the second callback shows the info label above the toolbar when asked.
			mPreviewPlacement = new PreviewBesideSettings(this, mTabs, buildViewerTab(), mViewer,
					this::updateViewer,
					shown -> PreviewBesideSettings.showInfoAboveToolbar(mViewerInfoLabel,
							mViewerToolbarLayout, shown));
			// Starts unavailable; updatePreviewAvailability enables it once a definition with at
			// least one screen is loaded.
			mPreviewPlacement.setPreviewAvailable(false);
		}
	}

	/**
	 * Makes the viewer preview available only when an app definition exists and it has
	 * at least one onboarding screen.
	 */
	private void updatePreviewAvailability() {
		if (mPreviewPlacement != null) {
			mPreviewPlacement.setPreviewAvailable(
					getAppDefinition() != null && !getScreens().isEmpty());
		}
	}

	/**
	 * Handles screen edits. Availability is updated because adding the first screen must
	 * enable the preview, then a viewer update is scheduled.
	 */
	private void onScreensChanged() {
		updatePreviewAvailability();
		scheduleViewerUpdate();
	}

	/**
	 * Preview content is always current while shown, but there is no work to do while hidden.
	 */
	private void updateViewerIfViewerTabSelected() {
		if (mPreviewPlacement != null && mPreviewPlacement.isPreviewShown()) {
			updateViewer();
		}
	}

	/**
	 * Asks the preview placement to schedule a viewer update.
	 */
	private void scheduleViewerUpdate() {
		if (mPreviewPlacement != null) {
			mPreviewPlacement.scheduleUpdate();
		}
	}

	/**
	 * The table receives onScreensChanged as its change callback, so edits made in the table
	 * refresh preview availability and schedule a viewer update.
	 */
	private JPanel buildScreensTab() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		//Top Panel
		JPanel topPanel = new JPanel(new BorderLayout());

		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 100dlu:grow, 12dlu",
				"12dlu, pref, 3dlu");
		infoPanel.setLayout(layout);
		JTextComponent lbl = buildTextAreaLabel(getString("Onboarding_Info"));
		infoPanel.add(lbl, "2, 2, 1, 1");
		topPanel.add(infoPanel, BorderLayout.CENTER);

		JPanel buttonsPanel = buildButtonPanel();
		addButtons(buttonsPanel);
		topPanel.add(buttonsPanel, BorderLayout.SOUTH);

		panel.add(topPanel, BorderLayout.PAGE_START);

		// Center Panel
		mOnboardingTable = new OnboardingTablePane(getSettings(), this::onScreensChanged);
		panel.add(mOnboardingTable, BorderLayout.CENTER);

		return panel;
	}

	private void addButtons(JPanel buttonsPanel) {
		JButton btnAddDocuments = new JButton();
		btnAddDocuments.setName("addScreenButton");
		btnAddDocuments.setText(getString("Onboarding_Add_Screen"));
		btnAddDocuments.addActionListener(e -> addScreen());
		buttonsPanel.add(btnAddDocuments);
	}

	/**
	 * The wizard is shown and checked right after setVisible returns. Only on success are the
	 * table (which also recomputes preview availability) and a visible preview refreshed.
	 */
	private void addScreen() {
		AddOnboardingScreenWizard wiz = new AddOnboardingScreenWizard(getRootWindow(),
				getAppDefinition(), getSettings());
		wiz.setVisible(true);
		if (wiz.isSuccessful()) {
			updateOnboardingScreensTable();
			updateViewerIfViewerTabSelected();
		}
	}

	/**
	 * Column and row numbers in the constraint strings index this FormLayout, with gaps on the odd
	 * columns. Adding a row means shifting every later constraint. All three listeners below route
	 * to saveSettings.
	 */
	private JPanel buildSettingsTab() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 80dlu, 6dlu, 80dlu, 6dlu, 80dlu, 10dlu:grow, 6dlu",
				"12dlu, pref, 3dlu, pref, 6dlu, pref, 6dlu, pref, 12dlu, pref, 3dlu, pref, 6dlu, 18dlu, 12dlu, pref, 3dlu, pref, 6dlu, 18dlu, 6dlu, 18dlu, 12dlu, pref, 3dlu, pref, 6dlu, pref");
		panel.setLayout(layout);

		ActionListener actionListener = (e) -> {
			saveSettings();
		};
		ChangeListener changeListener = (e) -> {
			saveSettings();
		};
		SimpleDocumentListener documentListener = (e) -> {
			saveSettings();
		};

		JLabel lbl = buildBoldLabel(getString("Onboarding_Settings_Navigation_Drawer"));
		panel.add(lbl, "2, 2, 7, 1");
		JTextComponent lblArea = buildTextAreaLabel(getString("Onboarding_Settings_Navigation_Drawer_Info"));
		panel.add(lblArea, "2, 4, 7, 1");
		chkShowOnboardingInNavigationDrawer = new JCheckBox(getString("Onboarding_Settings_Show_In_Navigation_Drawer"));
		chkShowOnboardingInNavigationDrawer.addActionListener(actionListener);
		panel.add(chkShowOnboardingInNavigationDrawer, "2, 6, 7, 1");
		JLabel lblMenuCaption = buildLabel(getString("Onboarding_Settings_Menu_Item_Caption"));
		panel.add(lblMenuCaption, "3, 8, 1, 1");
		txtOnboardingMenuCaption = new JTextField(20);
		// A document listener fires on every keystroke, so each typed character rewrites the
		// English caption through saveSettings.
		txtOnboardingMenuCaption.getDocument().addDocumentListener(documentListener);
		panel.add(txtOnboardingMenuCaption, "5, 8, 1, 1");
		JButton btnMenuCaptionTranslations = new JButton(getString("Button_Translations"));
		btnMenuCaptionTranslations.addActionListener(e -> showOnboardingMenuCaptionTranslations());
		panel.add(btnMenuCaptionTranslations, "7, 8, 1, 1");

		lbl = buildBoldLabel(getString("Onboarding_Settings_Background_Color"));
		panel.add(lbl, "2, 10, 7, 1");
		lblArea = buildTextAreaLabel(getString("Onboarding_Settings_Background_Color_Info"));
		panel.add(lblArea, "2, 12, 7, 1");

		defaultColorShape = new ColorShape(Color.WHITE);
		panel.add(defaultColorShape, "3, 14, 1, 1, fill, fill");
		defaultColorShape.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		defaultColorShape.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				selectDefaultColor();
			}
		});
		JButton btnChangeDefaultColor = new JButton(getString("Onboarding_Screen_Background_Change_Default_Color"));
		panel.add(btnChangeDefaultColor, "5, 14, 3, 1");
		btnChangeDefaultColor.addActionListener(e -> selectDefaultColor());

		lbl = buildBoldLabel(getString("Onboarding_Settings_Next_Button"));
		panel.add(lbl, "2, 16, 7, 1");
		lblArea = buildTextAreaLabel(getString("Onboarding_Settings_Next_Button_Info"));
		panel.add(lblArea, "2, 18, 7, 1");
		buttonColorShape = addColorRow(panel, 20,
				getString("Onboarding_Settings_Next_Button_Color_Change"),
				this::selectButtonColor);
		buttonTextColorShape = addColorRow(panel, 22,
				getString("Onboarding_Settings_Next_Button_Text_Color_Change"),
				this::selectButtonTextColor);

		// Image Resizing section
		lbl = buildBoldLabel("Image Resizing");
		panel.add(lbl, "2, 24, 7, 1");

		// The checked default and the spinner's initial 1080 are replaced by updateResizeSettings
		// on the next update().
		chkOnboardingResize = new JCheckBox(getString("Images_Illustrations_Resize"), true);
		chkOnboardingResize.addActionListener(actionListener);
		panel.add(chkOnboardingResize, "2, 26, 7, 1");

		JLabel lblMaxWidth = buildLabel(
				removeTrailingColon(getString("Images_Illustrations_Max_Width")));
		panel.add(lblMaxWidth, "3, 28, 1, 1");
		// Range 200 to 1600 pixels in steps of 10; the initial 1080 matches the fallback used when
		// the width feature is missing.
		SpinnerModel modelCode = new SpinnerNumberModel(1080, 200, 1600, 10);
		spnOnboardingMaxWidth = new JSpinner(modelCode);
		panel.add(spnOnboardingMaxWidth, "5, 28, 1, 1");
		spnOnboardingMaxWidth.addChangeListener(changeListener);

		JLabel lblPixels = buildLabel(getString("Images_Illustrations_Max_Width_Pixels"));
		panel.add(lblPixels, "7, 28, 1, 1");

		return panel;
	}

	/**
	 * Drops one trailing ASCII or full-width colon, so "Max width:" becomes "Max width". Null,
	 * blank and colon-free text are returned unchanged.
	 */
	private String removeTrailingColon(String text) {
		String result = text;
		if (StringUtils.isNotBlank(result)) {
			if (result.endsWith(":") || result.endsWith("\uff1a")) {
				result = result.substring(0, result.length() - 1);
			}
		}
		return result;
	}

	/**
	 * Clicking the swatch and pressing the button both run the same action. The swatch is returned
	 * so the caller can keep it and refresh its color later.
	 */
	private ColorShape addColorRow(JPanel panel, int row, String buttonText,
			Runnable action) {
		ColorShape shape = new ColorShape(Color.WHITE);
		panel.add(shape, "3, " + row + ", 1, 1, fill, fill");
		shape.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		shape.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				action.run();
			}
		});
		JButton button = new JButton(buttonText);
		panel.add(button, "5, " + row + ", 3, 1, left, default");
		button.addActionListener((e) -> action.run());
		return shape;
	}

	private void selectButtonColor() {
		selectColor(BUTTON_COLOR_NAME, getString("Onboarding_Settings_Next_Button_Color"));
	}

	private void selectButtonTextColor() {
		selectColor(BUTTON_TEXT_COLOR_NAME,
				getString("Onboarding_Settings_Next_Button_Text_Color"));
	}

	/**
	 * No dialog opens when the named color definition is absent. After a successful edit both
	 * next-button swatches are refreshed, not just the edited one, and a visible preview is
	 * re-rendered.
	 */
	private void selectColor(String colorName, String title) {
		ColorDef color = getAppDefinition().getAppConfig().getColorDefs()
				.getFromName(colorName);
		if (color != null) {
			String msg = getString("Onboarding_Settings_Next_Button_Info");
			ColorDialog dlg = new ColorDialog(getRootWindow(), color, getAppDefinition(),
					title, msg);
			dlg.setVisible(true);
			if (dlg.isSuccessful()) {
				updateButtonColorShapes();
				updateViewerIfViewerTabSelected();
			}
		}
	}

	private void updateButtonColorShapes() {
		updateColorShape(buttonColorShape, BUTTON_COLOR_NAME, Color.GRAY);
		updateColorShape(buttonTextColorShape, BUTTON_TEXT_COLOR_NAME, Color.WHITE);
	}

	/**
	 * Reads the definition's Normal mapping string and passes defaultColor as the fallback for
	 * parsing. A null shape is skipped, so this can run before the settings tab exists.
	 */
	private void updateColorShape(ColorShape shape, String colorName, Color defaultColor) {
		if (shape != null) {
			AppConfig config = getAppDefinition().getAppConfig();
			String colorStr = config.getColorDefs().getColorStringFromName(colorName,
					"Normal");
			shape.setColor(ColorStringUtils.getColorFromString(colorStr, defaultColor));
		}
	}

	/**
	 * The dialog edits the OnboardingBackgroundColor definition; the swatch is re-read from it
	 * only when the dialog reports success.
	 */
	private void selectDefaultColor() {
		ColorDef color = getDefaultColorDef();
		String title = getString("Onboarding_Settings_Change_Background_Color");
		String msg = getString("Onboarding_Settings_Background_Color_Info");
		ColorDialog dlg = new ColorDialog(getRootWindow(), color, getAppDefinition(), title,
				msg);
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			updateDefaultColorShape();
		}
	}

	/**
	 * The dialog edits the live Translations object. The copy taken first is used to restore it on
	 * cancel and to call setModified only when a confirmed edit really changed something.
	 */
	private void showOnboardingMenuCaptionTranslations() {
		Translations translations = getOnboardingMenuCaptionTranslations();
		Translations saved = new Translations(translations);
		TranslationsDialog dlg = new TranslationsDialog(getRootWindow(), translations,
				"Onboarding_Menu_Item_Caption", getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			updateOnboardingMenuCaptionText();
			if (!translations.equals(saved)) {
				getAppDefinition().setModified();
			}
		} else {
			translations.clear();
			translations.copyFrom(saved);
			updateOnboardingMenuCaptionText();
		}
	}

	/**
	 * getOrAdd creates the Menu_Onboarding mapping if it is missing, and a blank English entry is
	 * seeded with "App Tour". Calling this getter can therefore change the config.
	 */
	private Translations getOnboardingMenuCaptionTranslations() {
		TranslationMapping mapping = getAppConfig().getTranslationMappings()
				.getOrAdd("Menu_Onboarding");
		Translations translations = mapping.getTranslations();
		if (StringUtils.isBlank(translations.getString("en"))) {
			translations.addOrModify("en", "App Tour");
		}
		return translations;
	}

	/**
	 * The text field always shows the English caption, or "App Tour" when that is blank.
	 */
	private void updateOnboardingMenuCaptionText() {
		if (txtOnboardingMenuCaption != null) {
			String caption = getOnboardingMenuCaptionTranslations().getString("en");
			txtOnboardingMenuCaption.setText(
					StringUtils.isNotBlank(caption)
							? caption : "App Tour");
		}
	}

	/**
	 * Expects both the OnboardingBackgroundColor definition and its Normal mapping to exist; an
	 * unparsable color string shows as white.
	 */
	private void updateDefaultColorShape() {
		ColorDef color = getDefaultColorDef();
		ColorMapping mapping = color.getMapping("Normal");
		Color col = ColorStringUtils.getColorFromString(mapping.getColorString(), Color.WHITE);
		defaultColorShape.setColor(col);
	}

	private ColorDef getDefaultColorDef() {
		ColorDef color = getAppDefinition().getAppConfig().getColorDefs()
				.getFromName("OnboardingBackgroundColor");
		return color;
	}

	/**
	 * Creates mViewer and mPreview and stores mViewerToolbarLayout and mViewerInfoLabel, which the
	 * constructor's placement callback relies on.
	 */
	private JPanel buildViewerTab() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		mViewer = new ViewerPanel(getSettings(), this);
		mPreview = new PhonePreviewPanel(getSettings(), mViewer);

		JPanel pnlTop = new JPanel();
		pnlTop.setLayout(new BorderLayout());
		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, pref, 6dlu, 16dlu, 3dlu, 30dlu, 3dlu, 16dlu, 6dlu, 6dlu:grow, pref, 3dlu, pref, 3dlu, pref, 6dlu",
				"12dlu, pref, 6dlu, 15dlu, 3dlu");
		infoPanel.setLayout(layout);
		// Kept so the placement callback can change this toolbar layout when the info label is
		// shown or hidden.
		mViewerToolbarLayout = layout;

		infoPanel.add(mPreview.getWidthButtonsForToolbar(), "2, 4, 1, 1");

		ActionListener actionListener = (e) -> {
			onScreenIndexComboChanged();
		};
		mViewerInfoLabel = buildMultiLineLabel(getString("Onboarding_Viewer_Info"));
		// The label spans 14 columns (2 to 15), the full toolbar width, in the row above the
		// controls.
		infoPanel.add(mViewerInfoLabel, "2, 2, 14, 1");

		JButton btnPrev = new JButton();
		btnPrev.setText("<");
		btnPrev.addActionListener(e -> prevScreen());
		infoPanel.add(btnPrev, "4, 4, 1, 1");

		cbxScreenIndex = new JComboBox<>();
		infoPanel.add(cbxScreenIndex, "6, 4, 1, 1");
		cbxScreenIndex.addActionListener(actionListener);

		JButton btnNext = new JButton();
		btnNext.setText(">");
		btnNext.addActionListener(e -> nextScreen());
		infoPanel.add(btnNext, "8, 4, 1, 1");

		JButton btnRefresh = mPreview.buildRefreshButton(() -> mViewer.refreshViewer());
		infoPanel.add(btnRefresh, "11, 4, 1, 1");

		JButton btnViewInBrowser = mPreview.buildViewInBrowserButton(() -> mViewer.viewInBrowser());
		infoPanel.add(btnViewInBrowser, "13, 4, 1, 1");

		infoPanel.add(mPreview.buildFullScreenButton(), "15, 4, 1, 1");

		pnlTop.add(infoPanel, BorderLayout.NORTH);
		panel.add(pnlTop, BorderLayout.NORTH);
		panel.add(mPreview, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Ignores the events that updateViewer fires while rebuilding the combo. The selection is
	 * clamped: with an empty combo getSelectedIndex is -1 and the screen count is 0, so max(0,
	 * min(-1, -1)) gives 0.
	 */
	private void onScreenIndexComboChanged() {
		if (!mPauseListeners) {
			int index = cbxScreenIndex.getSelectedIndex();
			mCurrentScreenIndex = Math.max(0, Math.min(index, getScreens().size() - 1));
			updateViewer();
		}
	}

	/**
	 * Stops at the last screen: with 3 screens at index 2, min(3, 2) keeps 2. With no screens
	 * maxIndex is -1, and updateViewer leaves that value as it is because the combo stays empty.
	 */
	private void nextScreen() {
		int maxIndex = getScreens().size() - 1;
		mCurrentScreenIndex = Math.min(mCurrentScreenIndex + 1, maxIndex);
		updateViewer();
	}

	/**
	 * Stops at the first screen; the combo is brought back in line by updateViewer.
	 */
	private void prevScreen() {
		mCurrentScreenIndex = Math.max(0, mCurrentScreenIndex - 1);
		updateViewer();

	}

	/**
	 * Renders the preview first, then rebuilds the combo with 1-based labels while listeners are
	 * paused. For example, index 4 after the screens shrink to 3 is clamped to 2, and "3" is
	 * selected.
	 */
	private void updateViewer() {
		mViewer.update(getAppDefinition());
		mPauseListeners = true;
		cbxScreenIndex.removeAllItems();
		for (int i = 0; i < getScreens().size(); i++) {
			cbxScreenIndex.addItem(Integer.toString(i + 1));
		}
		if (cbxScreenIndex.getItemCount() > 0) {
			mCurrentScreenIndex = Math.max(0,
					Math.min(mCurrentScreenIndex, getScreens().size() - 1));
			cbxScreenIndex.setSelectedIndex(mCurrentScreenIndex);
		}
		mPauseListeners = false;
	}

	@Override
	public String onWriteHtmlFilesForViewer() {
		String htmlFilename = "";
		OnboardingScreens screens = getScreens();
		if (!screens.isEmpty()) {
			mCurrentScreenIndex = Math.max(0, Math.min(mCurrentScreenIndex, screens.size() - 1));
			OnboardingScreen screen = getScreens().get(mCurrentScreenIndex);
			// The preview size tracks the toolbar width controls.
			BaseHtmlFileWriter writer = new BaseHtmlFileWriter(getAppDefinition(), getSettings());
			// Only the file name is wanted here; the viewer panel shows the file itself.
			writer.setLaunchViewer(false);
			writer.setPreviewSize(mPreview.getContentMaxWidth(), mPreview.getScreenHeight());
			htmlFilename = writer.exportOnboardingScreenAsHtml(screen);
		}
		return htmlFilename;
	}

	@Override
	public void onAppLinkInViewer(String link) {
		if ("ONBOARDING-NEXT".equals(link)) {
			nextScreen();
		}
	}

	private OnboardingScreens getScreens() {
		return getAppDefinition().getOnboardingScreens();
	}

	@Override
	public void update() {
		updateOnboardingScreensTable();
		mPauseListeners = true;
		updateDefaultColorShape();
		updateButtonColorShapes();
		updateNavigationDrawerSettings();
		updateResizeSettings();
		mPauseListeners = false;
		updateViewerIfViewerTabSelected();
	}

	/**
	 * Skipped during programmatic updates and before a definition is set. Features are edited in
	 * place and compared with a copy taken first, so setModified is called only on a real change.
	 */
	private void saveSettings() {
		if (mPauseListeners || getAppDefinition() == null)
			return;

		Features features = getAppDefinition().getOnboardingScreens().getFeatures();
		Features savedFeatures = new Features(features);
		boolean captionChanged = false;

		if (chkShowOnboardingInNavigationDrawer != null) {
			features.setBooleanValue("onboarding-show-in-navigation-drawer",
					chkShowOnboardingInNavigationDrawer.isSelected());
			Translations captionTranslations = getOnboardingMenuCaptionTranslations();
			String savedCaption = captionTranslations.getString("en");
			// A blank caption is stored as "App Tour". captionChanged compares against the English
			// value read before the write, so retyping the same text marks nothing.
			String caption = txtOnboardingMenuCaption.getText().trim();
			caption = StringUtils.isNotBlank(caption)
					? caption
					: "App Tour";
			captionTranslations.addOrModify("en", caption);
			captionChanged = !caption.equals(savedCaption);
		}

		if (chkOnboardingResize != null) {
			features.setBooleanValue("onboarding-images-resize", chkOnboardingResize.isSelected());
			// The spinner uses a SpinnerNumberModel built from int values, so its value is an
			// Integer.
			int maxWidth = (Integer) spnOnboardingMaxWidth.getValue();
			features.setIntegerValue("onboarding-images-resize-width", maxWidth);
		}

		if (!features.equals(savedFeatures) || captionChanged) {
			getAppDefinition().setModified();
		}
	}

	private void updateNavigationDrawerSettings() {
		if (chkShowOnboardingInNavigationDrawer == null) {
			return;
		}

		Features features = getAppDefinition().getOnboardingScreens().getFeatures();
		// Shown by default when the feature has never been set
		boolean showInNavigationDrawer = !features.featureExists("onboarding-show-in-navigation-drawer")
				|| features.hasFeature("onboarding-show-in-navigation-drawer");
		chkShowOnboardingInNavigationDrawer.setSelected(showInNavigationDrawer);
		// The caption field is filled from the English translation, which also seeds "App Tour"
		// when blank.
		updateOnboardingMenuCaptionText();
	}

	private void updateResizeSettings() {
		if (chkOnboardingResize == null) {
			return;
		}

		Features features = getAppDefinition().getOnboardingScreens().getFeatures();
		// An absent resize feature leaves the box unchecked; an absent width falls back to 1080.
		chkOnboardingResize.setSelected(features.hasFeature("onboarding-images-resize"));
		int maxWidth = features.getIntegerValue("onboarding-images-resize-width", 1080);
		spnOnboardingMaxWidth.setValue(maxWidth);
	}

	/**
	 * The table is given the current definition before it is redrawn, and preview availability
	 * then follows the new screen count.
	 */
	private void updateOnboardingScreensTable() {
		mOnboardingTable.setAppDefinition(getAppDefinition());
		mOnboardingTable.updateTable();
		updatePreviewAvailability();
	}
}
