/*
 * Base Swing panel with tabs for menu items, setting features and app sharing, which shows and
 * edits the feature flags of the current app definition. update() loads the features into the
 * controls, and each control's listener calls save(), which writes the controls back into the
 * features. mPauseListeners ties the two together: it is true while update() fills the controls,
 * so those changes are not written back. Subclasses supply program-specific features through the
 * abstract save/update hooks and list their setting features through initSettingFeatures.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.dialog.menuitem.MenuItemWizardDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.MenuItemsTablePane;
import org.renvaren.app.builder.common.table.SettingFeaturesTablePane;
import org.renvaren.app.builder.common.utils.FinderItems;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.SettingFeature;
import org.renvaren.app.lib.common.config.SettingFeatures;

public abstract class BaseNavigationDrawerPanel extends BasePanel {
	private MenuItemsTablePane mMenuItemsTable;
	protected DocumentListener mListener;
	protected ActionListener mActionListener;
	protected ChangeListener mChangeListener;
	private SettingFeaturesTablePane mSettingFeaturesTable;
	private JCheckBox chkSharingAppLink;
	private JCheckBox chkSharingDownloadAppLink;
	private JCheckBox chkSharingApkFile;
	private JCheckBox chkSharingAppleAppLink;
	private JTextField txtSharingDownloadAppLinkUrl;
	private JLabel lblSharingDownloadAppLinkUrl;
	private final JTabbedPane mTabs;
	/**
	 * True only while update() fills the controls; setText on the URL field fires document events
	 * that would otherwise call save() with half-loaded values.
	 */
	private boolean mPauseListeners = false;

	public BaseNavigationDrawerPanel(Settings settings) {
		super(settings);
		setLayout(new BorderLayout());
		// The cast gives the lambda a functional target type, since DocumentListener itself
		// declares three abstract methods.
		this.mListener = (SimpleDocumentListener) (e -> save());
		this.mActionListener = (e -> save());
		this.mChangeListener = (e -> save());
		this.mTabs = new JTabbedPane();
		this.mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		add(this.mTabs, "Center");
		// Runs addTabs during construction, so a subclass override executes before that subclass's
		// own field initializers have run.
		updateTabs();
	}

	private void updateTabs() {
		// True on first call because the tab count starts at 0; a rebuild creates new tables and
		// checkboxes and reassigns the fields that point at them.
		if (isTabRebuildNeeded()) {
			this.mTabs.removeAll();
			addTabs(this.mTabs);
		}
	}

	protected JTabbedPane getTabs() {
		return this.mTabs;
	}

	protected boolean isTabRebuildNeeded() {
		return this.mTabs.getTabCount() == 0;
	}

	protected void addTabs(JTabbedPane tabs) {
		JPanel tabMenuItems = buildMenuItemsPanel();
		tabs.addTab(getString("Menu_Items"), tabMenuItems);
		JPanel tabSettings = buildSettingsPanel();
		tabs.addTab(getString("Menu_Settings"), tabSettings);
		JPanel tabSharing = buildSharingPanel();
		tabs.addTab(getString("Menu_Share_App"), tabSharing);
	}

	protected JPanel buildMenuItemsPanel() {
		JPanel panel = new JPanel(new BorderLayout());

		JPanel topPanel = new JPanel(new BorderLayout());
		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout("6dlu, 18dlu, 40dlu, 20dlu:grow, 12dlu",
				"12dlu, 0dlu, pref, 4dlu, pref, 4dlu");
		formPanel.setLayout(layout);
		topPanel.add(formPanel, "Center");
		JTextComponent lbl = buildTextAreaLabel(getString("Menu_Items_Info_1"));
		// JGoodies constraints read column, row, column span, row span: here column 2, row 3,
		// spanning columns 2 to 4.
		formPanel.add(lbl, "2, 3, 3, 1");
		lbl = buildTextAreaLabel(getString("Menu_Items_Info_2"));
		formPanel.add(lbl, "2, 5, 3, 1");
		JPanel buttonsPanel = buildButtonPanel();
		JButton btnAdd = new JButton(getString("Menu_Items_Add_Button"));
		btnAdd.addActionListener(e -> addMenuItem());
		buttonsPanel.add(btnAdd);
		topPanel.add(buttonsPanel, "South");
		panel.add(topPanel, "First");

		this.mMenuItemsTable = getSettings().getObjectBuilder().buildMenuItemsTablePane(getSettings(), true);
		panel.add(this.mMenuItemsTable, "Center");

		return panel;
	}

	private void addMenuItem() {
		MenuItemWizardDialog dlg = new MenuItemWizardDialog(getRootWindow(), getSettings(), getAppDefinition(), true);
		dlg.setVisible(true);
		// On success update() reloads every tab from the definition, so the table lists the new
		// item.
		if (dlg.isSuccessful()) {
			update();
		}
	}

	protected JPanel buildSettingsPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout("6dlu, 18dlu, 40dlu, 20dlu:grow, 12dlu", "12dlu, 12dlu, pref, 3dlu");
		formPanel.setLayout(layout);

		JLabel lbl = buildBoldLabel(getString("Features_Settings_Screen"));
		formPanel.add(lbl, "2, 2, 3, 1");
		JTextComponent lblArea = buildTextAreaLabel(getString("Features_Settings_Info"));
		formPanel.add(lblArea, "2, 3, 3, 1");
		panel.add(formPanel, "First");

		this.mSettingFeaturesTable = new SettingFeaturesTablePane(getSettings());
		panel.add(this.mSettingFeaturesTable, "Center");

		return panel;
	}

	protected JPanel buildSharingPanel() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 18dlu, 40dlu, 50dlu, 70dlu, 20dlu:grow, 12dlu",
				"12dlu, 12dlu, pref, 6dlu, 15dlu, 0dlu, pref, 10dlu, 15dlu, 0dlu, pref, 3dlu, 15dlu, 10dlu, 15dlu, 0dlu, pref, 10dlu, 15dlu, 0dlu, 12dlu, 10dlu");
		panel.setLayout(layout);

		JLabel lbl = buildBoldLabel(getString("Menu_Share_App"));
		panel.add(lbl, "2, 2, 6, 1");
		JTextComponent lblArea = buildTextAreaLabel(getString("Features_Sharing_Info"));
		panel.add(lblArea, "2, 3, 6, 1");

		this.chkSharingAppLink = new JCheckBox(getString("Features_Sharing_App_Link"));
		this.chkSharingAppLink.addActionListener(this.mActionListener);
		// Checkboxes start at column 3 and their info text at column 4, so each description sits
		// indented under its checkbox.
		panel.add(this.chkSharingAppLink, "3, 5, 5, 1");
		lblArea = buildTextAreaLabel(getString("Features_Sharing_App_Link_Info"));
		panel.add(lblArea, "4, 7, 4, 1");

		this.chkSharingDownloadAppLink = new JCheckBox(getString("Features_Sharing_Download_App_Link"));
		this.chkSharingDownloadAppLink.addActionListener(this.mActionListener);
		panel.add(this.chkSharingDownloadAppLink, "3, 9, 5, 1");
		lblArea = buildTextAreaLabel(getString("Features_Sharing_Download_App_Link_Info"));
		panel.add(lblArea, "4, 11, 4, 1");

		this.lblSharingDownloadAppLinkUrl = new JLabel(getString("Features_Sharing_Download_App_Link_Url"));
		panel.add(this.lblSharingDownloadAppLinkUrl, "4, 13, 2, 1");
		this.txtSharingDownloadAppLinkUrl = new JTextField();
		this.txtSharingDownloadAppLinkUrl.getDocument().addDocumentListener(this.mListener);
		panel.add(this.txtSharingDownloadAppLinkUrl, "6, 13, 2, 1");

		this.chkSharingApkFile = new JCheckBox(getString("Features_Sharing_Apk_File"));
		this.chkSharingApkFile.addActionListener(this.mActionListener);
		panel.add(this.chkSharingApkFile, "3, 15, 5, 1");
		lblArea = buildTextAreaLabel(getString("Features_Sharing_Apk_File_Info"));
		panel.add(lblArea, "4, 17, 4, 1");

		// On other systems the field stays null, which save() and update() check before touching
		// it.
		if (OsUtils.isMac()) {
			this.chkSharingAppleAppLink = new JCheckBox(getString("Features_Sharing_Apple_App_Link"));
			this.chkSharingAppleAppLink.addActionListener(this.mActionListener);
			panel.add(this.chkSharingAppleAppLink, "3, 19, 5, 1");
			lbl = buildLabel(getString("Features_Sharing_Apple_App_Link_Info"));
			panel.add(lbl, "4, 21, 4, 1");
		}

		return panel;
	}

	protected void enableOrDisableControls() {
		// Example: ticking the download checkbox enables the URL field and its label; unticking
		// disables both.
		if (this.chkSharingDownloadAppLink != null) {
			boolean downloadEnabled = this.chkSharingDownloadAppLink.isSelected();
			this.txtSharingDownloadAppLinkUrl.setEnabled(downloadEnabled);
			this.lblSharingDownloadAppLinkUrl.setEnabled(downloadEnabled);
		}
	}

	protected void save() {
		// Returns early with no definition loaded, and while update() is filling the controls.
		if ((getAppDefinition() == null) || (this.mPauseListeners)) {
			return;
		}
		AppConfig config = getAppDefinition().getAppConfig();
		Features features = config.getFeatures();
		// Built before any write and compared with equals at the end, so setModified is called
		// only when a value really changed, e.g. not when the same URL is retyped.
		Features savedFeatures = new Features(features);
		// Runs before the sharing keys are written, so if a subclass sets one of those keys the
		// checkbox value wins.
		saveProgramSpecificFeatures(features);
		features.setBooleanValue("share-app-link", this.chkSharingAppLink.isSelected());
		features.setBooleanValue("share-apk-file", this.chkSharingApkFile.isSelected());
		features.setBooleanValue("share-download-app-link", this.chkSharingDownloadAppLink.isSelected());
		// Trimmed so surrounding spaces are never stored, and " x" and "x" give equal features.
		features.setValue("share-download-app-link-url", this.txtSharingDownloadAppLinkUrl.getText().trim());
		if (this.chkSharingAppleAppLink != null) {
			features.setBooleanValue("share-apple-app-link", this.chkSharingAppleAppLink.isSelected());
		}
		if (!features.equals(savedFeatures)) {
			getAppDefinition().setModified();
		}
		// Called after each save so toggling the download checkbox updates the URL field at once.
		enableOrDisableControls();
	}

	@Override
	public void update() {
		this.mPauseListeners = true;
		updateTabs();

		AppConfig config = getAppDefinition().getAppConfig();
		Features features = config.getFeatures();
		updateProgramSpecificFeatures(features);
		if (this.mMenuItemsTable != null) {
			this.mMenuItemsTable.setAppDefinition(getAppDefinition());
			this.mMenuItemsTable.updateTable();
		}
		updateSettingsFeatureRows();
		// setSelected does not fire action events, so these lines cannot reach save(); the pause
		// flag matters mainly for the URL text.
		this.chkSharingAppLink.setSelected(features.hasFeature("share-app-link"));
		this.chkSharingApkFile.setSelected(features.hasFeature("share-apk-file"));
		this.chkSharingDownloadAppLink.setSelected(features.hasFeature("share-download-app-link"));
		// A missing URL key shows as an empty field.
		this.txtSharingDownloadAppLinkUrl.setText(features.getValueOrDefault("share-download-app-link-url", ""));
		if (this.chkSharingAppleAppLink != null) {
			this.chkSharingAppleAppLink.setSelected(features.hasFeature("share-apple-app-link"));
		}
		enableOrDisableControls();
		this.mPauseListeners = false;
	}

	@Override
	public void addFinderItems(AppDefinition app, FinderItems finderItems, String pageId, String tabTitle) {
		// Builds a fresh feature list through the subclass hook; each feature adds two search
		// entries, its name and its description, under the Settings heading.
		SettingFeatures sfs = new SettingFeatures();
		initSettingFeatures(sfs);
		Iterator<SettingFeature> enumerator = sfs.iterator();
		while (enumerator.hasNext()) {
			SettingFeature sf = enumerator.next();
			finderItems.add(pageId, getString("Settings"), null, getString(sf.getNameStringId()));
			finderItems.add(pageId, getString("Settings"), null, getString(sf.getDescriptionStringId()));
		}
	}

	protected void updateSettingsFeatureRows() {
		SettingFeatures sfs = new SettingFeatures();
		initSettingFeatures(sfs);
		this.mSettingFeaturesTable.setAppDefinition(getAppDefinition());
		this.mSettingFeaturesTable.setSettingFeatures(sfs);
		this.mSettingFeaturesTable.updateTable();
	}

	/**
	 * Subclasses add their setting features here; without an override the table and the finder
	 * both get an empty list.
	 */
	protected void initSettingFeatures(SettingFeatures sfs) {
	}

	protected abstract void saveProgramSpecificFeatures(Features paramFeatures);

	/**
	 * Called from update() after the tabs exist and before the tables and sharing controls are
	 * refreshed.
	 */
	protected abstract void updateProgramSpecificFeatures(Features paramFeatures);
}
