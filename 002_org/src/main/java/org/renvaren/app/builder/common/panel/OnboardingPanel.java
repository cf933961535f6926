/*
 * Builds a Swing panel with tabs for onboarding screens: a table of screens with an add button, a
 * settings form, and an optional viewer tab. Every settings control writes straight into the
 * onboarding Features and the "Menu_Onboarding" caption translations through saveSettings, which
 * marks the app definition modified only when something actually changed. update() loads the model
 * back into the controls with mPauseListeners set, so that filling them in is not taken as an
 * edit. The viewer tab steps through screens by a clamped index, and onWriteHtmlFilesForViewer
 * exports the current screen as HTML for the ViewerPanel that is given this panel as its listener.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionListener;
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
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.TranslationMapping;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorMapping;
import org.renvaren.app.lib.common.onboarding.OnboardingScreen;
import org.renvaren.app.lib.common.onboarding.OnboardingScreens;
import org.renvaren.app.lib.common.utils.StringUtils;

public class OnboardingPanel extends BasePanel implements ViewerPanel.ViewerPanelListener {
	
	private final JTabbedPane mTabs;
	private OnboardingTablePane mOnboardingTable;
	private ViewerPanel mViewer;
	/**
	 * Zero-based index of the screen shown in the viewer; several methods clamp it against the
	 * current screen count because screens can be added or removed between refreshes.
	 */
	private int mCurrentScreenIndex = 0;
	private ColorShape defaultColorShape;
	/**
	 * Stays -1 when the viewer tab is not built, so the tab-change check matches none of the added
	 * tabs.
	 */
	private int mViewerTabIndex;
	private JComboBox<String> cbxScreenIndex;
	private JCheckBox chkShowOnboardingInNavigationDrawer;
	private JTextField txtOnboardingMenuCaption;
	private JCheckBox chkOnboardingResize;
	private JSpinner spnOnboardingMaxWidth;
	/**
	 * Set while code fills controls, so saveSettings and the screen combo handler ignore the
	 * events this fires; without it, loading values would write them straight back and could mark
	 * the definition modified.
	 */
	private boolean mPauseListeners = false;

	public OnboardingPanel(final Settings settings) {
		super(settings);
		
		setLayout(new BorderLayout());
		
		// Counts the tabs added so far so the viewer tab's position can be recorded; when present
		// it lands at index 2.
		int tabIndex = 0;
		mTabs = new JTabbedPane();
		mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		mViewerTabIndex = -1;
		
		JPanel tabScreens = buildScreensTab();
		mTabs.addTab(getString("Onboarding_Screens"), tabScreens);
		tabIndex++;
		
		JPanel tabSettings = buildSettingsTab();
		mTabs.addTab(getString("Onboarding_Settings"), tabSettings);
		tabIndex++;
		
		if (settings.isViewerEnabled()) {
			JPanel tabViewer = buildViewerTab();
			mTabs.addTab(getString("Contents_Tab_Viewer"), tabViewer);
			mViewerTabIndex = tabIndex;
		}
		
		add(mTabs, BorderLayout.CENTER);

		// Registered after all tabs are added, so selection changes made while the tabs are
		// inserted are not handled.
		mTabs.addChangeListener(e -> updateViewerIfViewerTabSelected());
	}

	/**
	 * Serves both tab switches and update(); the viewer is refreshed only while its tab is the
	 * selected one.
	 */
	private void updateViewerIfViewerTabSelected() {
		final int index = mTabs.getSelectedIndex();
		if (index == getViewerTabIndex())
			updateViewer();
	}

	private int getViewerTabIndex() {
		return mViewerTabIndex;
	}

	private JPanel buildScreensTab() {
		final JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		// --- TOP PANEL ---
		
		final JPanel topPanel = new JPanel(new BorderLayout());
		
		final JPanel infoPanel = new JPanel();
		final FormLayout layout = new FormLayout(
				"6dlu, 100dlu:grow, 12dlu",	// columns
				"12dlu, pref, 3dlu");	// rows
		infoPanel.setLayout(layout);
		
		JTextComponent lbl = buildTextAreaLabel(getString("Onboarding_Info"));
		infoPanel.add(lbl, "2, 2, 1, 1");
		topPanel.add(infoPanel, BorderLayout.CENTER);
		
		final JPanel buttonsPanel = buildButtonPanel();
		addButtons(buttonsPanel);
		topPanel.add(buttonsPanel, BorderLayout.SOUTH);
		
		panel.add(topPanel, BorderLayout.PAGE_START);
		
		// --- BOTTOM PANEL ---
		
		mOnboardingTable = new OnboardingTablePane(getSettings(), null);
		panel.add(mOnboardingTable, BorderLayout.CENTER);
		
		return panel;
	}

	private void addButtons(final JPanel buttonsPanel) {
		final JButton btnAddDocuments = new JButton();
		btnAddDocuments.setName("addScreenButton");
		btnAddDocuments.setText(getString("Onboarding_Add_Screen"));
		btnAddDocuments.addActionListener(e -> addScreen());
		buttonsPanel.add(btnAddDocuments);
	}

	/**
	 * The wizard's result is read right after setVisible, and the table is reloaded only when it
	 * reports success.
	 */
	private void addScreen() {
		final AddOnboardingScreenWizard wiz = new AddOnboardingScreenWizard(getRootWindow(), getAppDefinition(), getSettings());
		wiz.setVisible(true);
		if (wiz.isSuccessful()) {
			updateOnboardingScreensTable();
		}
	}

	private JPanel buildSettingsTab() {
		final JPanel panel = new JPanel();
		// Three sections, each a bold heading, an info row and controls; a constraint such as "2,
		// 2, 7, 1" means column 2, row 2, spanning 7 columns (2 through 8) and 1 row.
		final FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 80dlu, 6dlu, 80dlu, 6dlu, 80dlu, 10dlu:grow, 6dlu",	// columns
				"12dlu, pref, 3dlu, pref, 6dlu, pref, 6dlu, pref, "
						+ "12dlu, pref, 3dlu, pref, 6dlu, 18dlu, "
						+ "12dlu, pref, 3dlu, pref, 6dlu, pref");	// rows
		panel.setLayout(layout);
		// All three listener kinds route to saveSettings, so every checkbox click, keystroke in
		// the caption and spinner step is written to the model immediately.
		ActionListener actionListener = (e) -> saveSettings();
		ChangeListener changeListener = (e) -> saveSettings();
		SimpleDocumentListener documentListener = (e) -> saveSettings();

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
		txtOnboardingMenuCaption.getDocument().addDocumentListener(documentListener);
		panel.add(txtOnboardingMenuCaption, "5, 8, 1, 1");

		final JButton btnMenuCaptionTranslations = new JButton(getString("Button_Translations"));
		btnMenuCaptionTranslations.addActionListener(e -> showOnboardingMenuCaptionTranslations());
		panel.add(btnMenuCaptionTranslations, "7, 8, 1, 1");

		lbl = buildBoldLabel(getString("Onboarding_Settings_Background_Color"));
		panel.add(lbl, "2, 10, 7, 1");

		lblArea = buildTextAreaLabel(getString("Onboarding_Settings_Background_Color_Info"));
		panel.add(lblArea, "2, 12, 7, 1");
		
		// Starts white; the real colour is set from the colour definition by
		// updateDefaultColorShape during update().
		defaultColorShape = new ColorShape(Color.WHITE);
		panel.add(defaultColorShape, "3, 14, 1, 1, fill, fill");

		defaultColorShape.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		defaultColorShape.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				selectDefaultColor();
			}
		});

		final JButton btnChangeDefaultColor = new JButton(getString("Onboarding_Screen_Background_Change_Default_Color"));
		panel.add(btnChangeDefaultColor, "5, 14, 3, 1");
		btnChangeDefaultColor.addActionListener(e -> selectDefaultColor());

		lbl = buildBoldLabel("Image Resizing");
		panel.add(lbl, "2, 16, 7, 1");

		chkOnboardingResize = new JCheckBox(getString("Images_Illustrations_Resize"), true);
		chkOnboardingResize.addActionListener(actionListener);
		panel.add(chkOnboardingResize, "2, 18, 7, 1");

		JLabel lblMaxWidth = buildLabel(removeTrailingColon(getString("Images_Illustrations_Max_Width")));
		panel.add(lblMaxWidth, "3, 20, 1, 1");

		// Initial 1080, range 200 to 1600 in steps of 10; 1080 is also the fallback
		// updateResizeSettings uses when the width feature is missing.
		SpinnerModel modelCode = new SpinnerNumberModel(1080, 200, 1600, 10);
		spnOnboardingMaxWidth = new JSpinner(modelCode);
		panel.add(spnOnboardingMaxWidth, "5, 20, 1, 1");
		spnOnboardingMaxWidth.addChangeListener(changeListener);

		JLabel lblPixels = buildLabel(getString("Images_Illustrations_Max_Width_Pixels"));
		panel.add(lblPixels, "7, 20, 1, 1");

		return panel;
	}

	/**
	 * Drops one trailing ASCII or full-width colon, e.g. "Max width:" becomes "Max width"; blank
	 * input is returned as is.
	 */
	private String removeTrailingColon(final String text) {
		String result = text;
		if (StringUtils.isNotBlank(result) && (result.endsWith(":") || result.endsWith("：")))
			result = result.substring(0, result.length() - 1);
		return result;
	}

	/**
	 * Both the swatch click and the button land here; after a successful dialog the swatch is
	 * re-read from the colour definition.
	 */
	private void selectDefaultColor() {
		ColorDef color = getDefaultColorDef();
		final String title = getString("Onboarding_Settings_Change_Background_Color");
		final String msg = getString("Onboarding_Settings_Background_Color_Info");
		ColorDialog dlg = new ColorDialog(getRootWindow(), color, getAppDefinition(), title, msg);
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			updateDefaultColorShape();
		}
	}

	/**
	 * The dialog is given the live Translations object, so a copy is taken first: on cancel the
	 * object is cleared and refilled from the copy, and on success the definition is marked
	 * modified only if the content differs from the copy.
	 */
	private void showOnboardingMenuCaptionTranslations() {
		final Translations translations = getOnboardingMenuCaptionTranslations();
		final Translations saved = new Translations(translations);

		TranslationsDialog dlg = new TranslationsDialog(getRootWindow(), translations, "Onboarding_Menu_Item_Caption", getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			updateOnboardingMenuCaptionText();
			if (!translations.equals(saved)) {
				getAppDefinition().setModified();
			}
		}
		else {
			translations.clear();
			translations.copyFrom(saved);
			updateOnboardingMenuCaptionText();
		}
	}

	/**
	 * getOrAdd creates the mapping when it is absent, and a blank English entry is seeded with
	 * "App Tour", so this getter can change the config as a side effect.
	 */
	private Translations getOnboardingMenuCaptionTranslations() {
		TranslationMapping mapping = getAppConfig().getTranslationMappings().getOrAdd("Menu_Onboarding");
		Translations translations = mapping.getTranslations();
		if (StringUtils.isBlank(translations.getString("en")))
			translations.addOrModify("en", "App Tour");
		return translations;
	}

	/**
	 * Shows the English caption, falling back to "App Tour" when it is blank.
	 */
	private void updateOnboardingMenuCaptionText() {
		if (txtOnboardingMenuCaption != null) {
			String caption = getOnboardingMenuCaptionTranslations().getString("en");
			txtOnboardingMenuCaption.setText(StringUtils.isNotBlank(caption) ? caption : "App Tour");
		}
	}

	/**
	 * Reads the colour string of the "Normal" mapping; if it cannot be turned into a colour, white
	 * is used as the default.
	 */
	private void updateDefaultColorShape() {
		ColorDef color = getDefaultColorDef();
		ColorMapping mapping = color.getMapping("Normal");
		Color col = ColorStringUtils.getColorFromString(mapping.getColorString(), Color.WHITE);
		defaultColorShape.setColor(col);
	}

	private ColorDef getDefaultColorDef() {
		return getAppDefinition().getAppConfig().getColorDefs().getFromName("OnboardingBackgroundColor");
	}

	private JPanel buildViewerTab() {
		final JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
	
		// --- TOP PANEL ---
		
		final JPanel pnlTop = new JPanel();
		pnlTop.setLayout(new BorderLayout());
		
		final JPanel infoPanel = new JPanel();
		// Columns hold, left to right, the previous button, the screen combo, the next button, a
		// growing gap, the refresh button and the view-in-browser button.
		final FormLayout layout = new FormLayout(
				"6dlu, 16dlu, 3dlu, 30dlu, 3dlu, 16dlu, 10dlu, 10dlu:grow, 60dlu, 3dlu, 110dlu, 6dlu",	// columns
				"12dlu, pref, 6dlu, 15dlu, 3dlu");	// rows
		infoPanel.setLayout(layout);
		
		ActionListener actionListener = (e) -> onScreenIndexComboChanged();
	
		JLabel lbl = buildMultiLineLabel(getString("Onboarding_Viewer_Info"));
		infoPanel.add(lbl, "2, 2, 10, 1");
	
		JButton btnPrev = new JButton();
		btnPrev.setText("<");
		btnPrev.addActionListener(e -> prevScreen());
		infoPanel.add(btnPrev, "2, 4, 1, 1");
	
		cbxScreenIndex = new JComboBox<>();
		infoPanel.add(cbxScreenIndex, "4, 4, 1, 1");
		cbxScreenIndex.addActionListener(actionListener);
	
		JButton btnNext = new JButton();
		btnNext.setText(">");
		btnNext.addActionListener(e -> nextScreen());
		infoPanel.add(btnNext, "6, 4, 1, 1");
	
		JButton btnRefresh = new JButton();
		btnRefresh.setText(getString("Button_Refresh"));
		// Refresh and browser viewing are delegated entirely to the ViewerPanel.
		btnRefresh.addActionListener(e -> mViewer.refreshViewer());
		infoPanel.add(btnRefresh, "9, 4, 1, 1");
	
		JButton btnViewInBrowser = new JButton();
		btnViewInBrowser.setText(getString("Button_View_In_Browser"));
		btnViewInBrowser.addActionListener(e -> mViewer.viewInBrowser());
		infoPanel.add(btnViewInBrowser, "11, 4, 1, 1");
	
		pnlTop.add(infoPanel, BorderLayout.NORTH);
		panel.add(pnlTop, BorderLayout.NORTH);
		
		// --- BOTTOM PANEL ---
	
		mViewer = new ViewerPanel(getSettings(), this);
		panel.add(mViewer, BorderLayout.CENTER);
		
		return panel;
	}

	/**
	 * Clamps the combo's selection to the screen range: selection 4 with 3 screens gives 2, and
	 * with no screens min(index, -1) is -1, which max turns into 0.
	 */
	private void onScreenIndexComboChanged() {
		if (!mPauseListeners) {
			final int index = cbxScreenIndex.getSelectedIndex();
			mCurrentScreenIndex = Math.max(0, Math.min(index, getScreens().size() - 1));
			updateViewer();
		}
	}

	/**
	 * Stops at the last screen: at index 2 of 3 it stays 2. With no screens maxIndex is -1, so the
	 * index becomes -1 until a later clamp runs with screens present.
	 */
	private void nextScreen() {
		final int maxIndex = getScreens().size() - 1;
		mCurrentScreenIndex = Math.min(mCurrentScreenIndex + 1, maxIndex);
		updateViewer();
	}

	private void prevScreen() {
		// Stops at the first screen; from index 0 it stays 0.
		mCurrentScreenIndex = Math.max(0, mCurrentScreenIndex - 1);
		updateViewer();
	}

	/**
	 * The combo is rebuilt with 1-based labels ("1", "2", ...) to match the screen count;
	 * removing, adding and selecting items fire its action listener, so listeners are paused to
	 * keep onScreenIndexComboChanged from re-entering this method.
	 */
	private void updateViewer() {
		mViewer.update(getAppDefinition());
		
		mPauseListeners = true;
		cbxScreenIndex.removeAllItems();
		for (int i = 0; i < getScreens().size(); i++) {
			cbxScreenIndex.addItem(Integer.toString(i + 1));
		}
		// The index is clamped and selected only when the combo has items; with no screens it
		// keeps its previous value.
		if (cbxScreenIndex.getItemCount() > 0) {
			mCurrentScreenIndex = Math.max(0, Math.min(mCurrentScreenIndex, getScreens().size() - 1));
			cbxScreenIndex.setSelectedIndex(mCurrentScreenIndex);
		}
		mPauseListeners = false;
	}

	/**
	 * Returns an empty string when there are no screens; otherwise it clamps the index and exports
	 * that screen with a BaseHtmlFileWriter whose viewer launching is turned off, returning the
	 * written file name.
	 */
	@Override
	public String onWriteHtmlFilesForViewer() {
		String htmlFilename = "";
		final OnboardingScreens screens = getScreens();
		if (!screens.isEmpty()) {
			mCurrentScreenIndex = Math.max(0, Math.min(mCurrentScreenIndex, screens.size() - 1));
			final OnboardingScreen screen = getScreens().get(mCurrentScreenIndex);
			BaseHtmlFileWriter writer = new BaseHtmlFileWriter(getAppDefinition(), getSettings());
			writer.setLaunchViewer(false);
			htmlFilename = writer.exportOnboardingScreenAsHtml(screen);
		}
		return htmlFilename;
	}

	private OnboardingScreens getScreens() {
		return getAppDefinition().getOnboardingScreens();
	}

	/**
	 * The table is refreshed first, then the settings controls are loaded with listeners paused,
	 * and the viewer is refreshed last, after the pause is cleared, if its tab is showing.
	 */
	@Override
	public void update() {
		updateOnboardingScreensTable();
		mPauseListeners = true;
		updateDefaultColorShape();
		updateNavigationDrawerSettings();
		updateResizeSettings();
		mPauseListeners = false;
		updateViewerIfViewerTabSelected();
	}

	/**
	 * Ignored while controls are being filled or when no app definition is set; a copy of the
	 * features is taken so the result can be compared afterwards.
	 */
	private void saveSettings() {
		if (mPauseListeners || getAppDefinition() == null)
			return;

		boolean captionChanged = false;
		final Features features = getAppDefinition().getOnboardingScreens().getFeatures();
		final Features savedFeatures = new Features(features);

		if (chkShowOnboardingInNavigationDrawer != null) {
			features.setBooleanValue("onboarding-show-in-navigation-drawer", chkShowOnboardingInNavigationDrawer.isSelected());

			Translations captionTranslations = getOnboardingMenuCaptionTranslations();
			String savedCaption = captionTranslations.getString("en");
			// A blank caption is stored as "App Tour"; captionChanged compares the stored English
			// string with the one held before this call.
			String caption = txtOnboardingMenuCaption.getText().trim();
			caption = StringUtils.isNotBlank(caption) ? caption : "App Tour";
			captionTranslations.addOrModify("en", caption);
			captionChanged = !caption.equals(savedCaption);
		}

		if (chkOnboardingResize != null) {
			features.setBooleanValue("onboarding-images-resize", chkOnboardingResize.isSelected());
			// The spinner model was built from int arguments, so its value is an Integer.
			int maxWidth = (Integer)spnOnboardingMaxWidth.getValue();
			features.setIntegerValue("onboarding-images-resize-width", maxWidth);
		}

		// The definition is marked modified only when a feature value or the caption actually
		// differs, so repeated identical events do not set it.
		if (!features.equals(savedFeatures) || captionChanged) {
			getAppDefinition().setModified();
		}
	}

	/**
	 * A missing feature counts as shown, so the drawer option defaults to checked; it is unchecked
	 * only when the feature exists but is not set.
	 */
	private void updateNavigationDrawerSettings() {
		if (chkShowOnboardingInNavigationDrawer != null) {
			final Features features = getAppDefinition().getOnboardingScreens().getFeatures();
			boolean showInNavigationDrawer = !features.featureExists("onboarding-show-in-navigation-drawer") ||
					features.hasFeature("onboarding-show-in-navigation-drawer");
			chkShowOnboardingInNavigationDrawer.setSelected(showInNavigationDrawer);
			updateOnboardingMenuCaptionText();
		}
	}

	/**
	 * Unlike the drawer option, a missing resize feature leaves the checkbox unchecked; a missing
	 * width falls back to 1080.
	 */
	private void updateResizeSettings() {
		if (chkOnboardingResize != null) {
			final Features features = getAppDefinition().getOnboardingScreens().getFeatures();
			chkOnboardingResize.setSelected(features.hasFeature("onboarding-images-resize"));
			int maxWidth = features.getIntegerValue("onboarding-images-resize-width", 1080);
			spnOnboardingMaxWidth.setValue(maxWidth);
		}
	}

	/**
	 * Passes the current app definition before reloading, since the table was created without one
	 * and the definition can change between updates.
	 */
	private void updateOnboardingScreensTable() {
		mOnboardingTable.setAppDefinition(getAppDefinition());
		mOnboardingTable.updateTable();
	}

}
