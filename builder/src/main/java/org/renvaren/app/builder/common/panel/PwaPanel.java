/*
 * Builds a four-tab Swing form for a progressive web app's settings and keeps it in step with the
 * PwaSettings of the current app definition. Each text field, radio button, checkbox and the combo
 * box sends its change events to save(), which rewrites every setting from the current state of
 * the controls. update() does the reverse, copying stored settings into the controls with
 * mPauseListeners raised so those same events cannot write half-loaded values back.
 * enableOrDisableControls() keeps the fork and store-link fields editable only while their radio
 * button or checkbox is selected, and moveToTab() switches tabs by a panel's component name.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.components.TextDirectionComboBox;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.config.PwaSettings;
import org.renvaren.app.lib.common.utils.StringUtils;

public class PwaPanel extends BasePanel {
	/**
	 * Repository saved when the "latest" option is chosen; update() recognises that option only
	 * when both the stored URL and the stored branch equal this constant and PWA_REPO_BRANCH.
	 */
	private static final String PWA_REPO_URL = "https://github.com/example-org/example-pwa";
	private static final String PWA_REPO_BRANCH = "main";
	private JRadioButton radDefault;
	private JRadioButton radLatest;
	private JRadioButton radFork;
	private JTextField txtForkUrl;
	private JTextField txtForkBranch;
	private JTextField txtPwaName;
	private JTextField txtPwaShortName;
	private JTextArea taDescription;
	private JTextField txtLanguageCode;
	private JTextField txtSubDirectory;
	private TextDirectionComboBox cboTextDirection;
	private JCheckBox chkIncludePlayLink;
	private JTextField txtPlayLink;
	private JCheckBox chkIncludeAppStoreLink;
	private JTextField txtAppStoreLink;
	private JTabbedPane mTabs;
	/**
	 * True while update() copies stored settings into the controls; save() does nothing while it
	 * is set.
	 */
	private boolean mPauseListeners = false;

	public PwaPanel(Settings settings) {
		super(settings);

		setLayout(new BorderLayout());
		
		JPanel panelPwaAppName = buildPwaAppNamePanel();
		JPanel panelSubDirectory = buildSubDirectoryPanel();
		JPanel panelAppLinks = buildAppLinksPanel();
		JPanel panelRepo = buildRepoPanel();
		
		mTabs = new JTabbedPane();
		mTabs.setBorder(new EmptyBorder(3,  0,  0,  0));
		mTabs.addTab(getString("Pwa_App_Name"), panelPwaAppName);
		mTabs.addTab(getString("Pwa_Sub_Directory"), panelSubDirectory);
		mTabs.addTab(getString("Pwa_App_Links"), panelAppLinks);
		mTabs.addTab(getString("Pwa_Repository"), panelRepo);
		
		add(mTabs,BorderLayout.CENTER);
		
		// Must run after all four build methods because it reads controls from the repository and
		// links tabs. With radDefault starting selected and both checkboxes clear, the fork and
		// link fields start read-only.
		enableOrDisableControls();
	}
	
	private JPanel buildRepoPanel() {
		JPanel panel = new JPanel();
		
		// JGoodies constraint strings in panel.add read "column, row, column span, row span"; for
		// example "2, 2, 6, 1" puts the link in column 2, row 2, spanning six columns.
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 11dlu, 60dlu, 70dlu, 150dlu, 10dlu:grow, 20dlu", // columns
				"12dlu, pref, 5dlu, 15dlu, 1dlu, 15dlu, 1dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 6dlu"); // rows	
		panel.setLayout(layout);
		
		SimpleDocumentListener listener = e -> {
			save();
		};
		
		// A radio change both stores the chosen repository source and refreshes whether the fork
		// URL and branch fields can be edited.
		ActionListener radListener = e -> {
			save();
			enableOrDisableControls();
		};
		
		LinkLabel link = new LinkLabel(getString("Pwa_Repository_Info"));
		link.setListener(l -> {
			FileUtils.viewWebsite(PWA_REPO_URL);
		});
		panel.add(link, "2, 2, 6, 1");
		
		// The group makes selecting one repository option clear the other two, which save() relies
		// on when it tests radDefault, then radLatest, and falls through to the fork fields.
		ButtonGroup repoGroup = new ButtonGroup();
		radDefault = new JRadioButton(getString("Pwa_Default_Repository"), true);
		radDefault.addActionListener(radListener);
		repoGroup.add(radDefault);
		panel.add(radDefault, "3, 4, 5, 1");
		
		radLatest = new JRadioButton(getString("Pwa_Latest_Repository"), false);
		radLatest.addActionListener(radListener);
		repoGroup.add(radLatest);
		panel.add(radLatest, "3, 6, 5, 1");
		
		radFork = new JRadioButton(getString("Pwa_Fork_Repository"), false);
		radFork.addActionListener(radListener);
		repoGroup.add(radFork);
		panel.add(radFork, "3, 8, 5, 1");
		
		JLabel lbl = buildLabel(getString("Pwa_Fork_Url"));
		panel.add(lbl, "4, 10, 1, 1");
		txtForkUrl = new JTextField();
		panel.add(txtForkUrl, "5, 10, 2, 1");
		txtForkUrl.getDocument().addDocumentListener(listener);

		lbl = buildLabel(getString("Pwa_Fork_Branch"));
		panel.add(lbl, "4, 12, 1, 1");
		txtForkBranch = new JTextField();
		panel.add(txtForkBranch, "5, 12, 1, 1");
		txtForkBranch.getDocument().addDocumentListener(listener);

		return panel;
	}

	private JPanel buildPwaAppNamePanel() {
		JPanel panel = new JPanel();
		
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 20dlu, 60dlu, 70dlu, 150dlu, 10dlu:grow, 20dlu", // columns
				"12dlu, 12dlu, pref, 3dlu, 15dlu, 5dlu, 15dlu, pref, 3dlu, 15dlu, 5dlu, 15dlu, pref, 3dlu, 15dlu, 15dlu, "
				+ "5dlu, 15dlu, pref,  3dlu, 15dlu, 1dlu, 15dlu"); // rows	
		panel.setLayout(layout);
		
		SimpleDocumentListener listener = e -> {
			save();
		};
		
		ActionListener actionListener = e -> {
			save();
		};
		
		JLabel lbl = buildBoldLabel(getString("Export_Html_Settings_Pwa_Name"));
		panel.add(lbl, "2, 2, 6, 1");
		JTextComponent lblArea = buildTextAreaLabel(getString("Export_Html_Settings_Pwa_Name_Info"));
		panel.add(lblArea, "2, 3, 6, 1");
		lbl = buildLabel(getString("Export_Html_Settings_Pwa_Name"));
		panel.add(lbl, "3, 5, 2, 1");
		txtPwaName = new JTextField();
		panel.add(txtPwaName, "5, 5, 2, 1");
		txtPwaName.getDocument().addDocumentListener(listener);
		
		lbl = buildBoldLabel(getString("Export_Html_Settings_Pwa_Short_Name"));
		panel.add(lbl, "2, 7, 6, 1");
		lblArea = buildTextAreaLabel(getString("Export_Html_Settings_Pwa_Short_Name_Info"));
		panel.add(lblArea, "2, 8, 6, 1");
		lbl = buildLabel(getString("Export_Html_Settings_Pwa_Short_Name"));
		panel.add(lbl, "3, 10, 2, 1");
		txtPwaShortName = new JTextField();
		panel.add(txtPwaShortName, "5, 10, 1, 1");
		txtPwaShortName.getDocument().addDocumentListener(listener);
		
		lbl = buildBoldLabel(getString("Pwa_Description"));
		panel.add(lbl, "2, 12, 6, 1");
		lblArea = buildTextAreaLabel(getString("Pwa_Description_Info"));
		panel.add(lblArea, "2, 13, 6, 1");
		lbl = buildLabel(getString("Pwa_Description"));
		panel.add(lbl, "3, 15, 2, 1");
		
		taDescription = buildTextArea(listener);
		JScrollPane scrollPane = new JScrollPane(taDescription);
		panel.add(scrollPane, "5, 15, 3, 2");
		
		lbl = buildBoldLabel(getString("Language"));
		panel.add(lbl, "2, 18, 3, 1");
		
		lbl = buildMultiLineLabel(getString("Pwa_Language_Info"));
		panel.add(lbl, "2, 19, 6, 1");

		lbl = buildLabel(getString("Language_Code"));
		panel.add(lbl, "3, 21, 2, 1");
		txtLanguageCode = new JTextField();
		panel.add(txtLanguageCode, "5, 21, 1, 1");
		txtLanguageCode.getDocument().addDocumentListener(listener);

		lbl = buildLabel(getString("Text_Direction"));
		panel.add(lbl, "3, 23, 2, 1");
		cboTextDirection = new TextDirectionComboBox();
		panel.add(cboTextDirection, "5, 23, 1, 1");
		// The combo box reports changes as action events rather than document edits, so it needs
		// its own listener that only saves.
		cboTextDirection.addActionListener(actionListener);
	
		return panel;
	}
	
	private JPanel buildSubDirectoryPanel() {
		JPanel panel = new JPanel();
		panel.setName("SubDirectory");
		
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 20dlu, 60dlu, 70dlu, 150dlu, 10dlu:grow, 20dlu", // columns
				"12dlu, 12dlu, pref, 3dlu, 15dlu"); // rows	
		panel.setLayout(layout);
		
		SimpleDocumentListener listener = e -> {
			save();
		};
		
		JLabel lbl = buildBoldLabel(getString("Pwa_Sub_Directory"));
		panel.add(lbl, "2, 2, 6, 1");
		JTextComponent lblArea = buildTextAreaLabel(getString("Pwa_Sub_Directory_Info"));
		panel.add(lblArea, "2, 3, 6, 1");
		lbl = buildLabel(getString("Pwa_Sub_Directory"));
		panel.add(lbl, "3, 5, 2, 1");
		txtSubDirectory = new JTextField();
		panel.add(txtSubDirectory, "5, 5, 2, 1");
		txtSubDirectory.getDocument().addDocumentListener(listener);
		
		return panel;
	}
	
	private JPanel buildAppLinksPanel() {
		JPanel panel = new JPanel();
		
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 20dlu, 60dlu, 70dlu, 50dlu, 10dlu:grow, 20dlu", // columns
				"12dlu, 12dlu, pref, 5dlu, 15dlu, 3dlu, 15dlu, 12dlu, 15dlu, 3dlu, 15dlu, 3dlu, pref"); // rows	
		panel.setLayout(layout);
		
		JLabel lbl = buildBoldLabel(getString("Pwa_Links_To_Native_Apps"));
		panel.add(lbl, "2, 2, 6, 1");
		JTextComponent lblArea = buildTextAreaLabel(getString("Pwa_Links_To_Native_Apps_Info"));
		panel.add(lblArea, "2, 3, 6, 1");
		
		chkIncludePlayLink = new JCheckBox(getString("Pwa_Include_Play_Link"));
		panel.add(chkIncludePlayLink, "3, 5, 5, 1");
		// The checkboxes call dedicated methods rather than save() directly, because ticking one
		// can first fill its link field with a suggested URL.
		chkIncludePlayLink.addActionListener(e -> includePlayLink());

		SimpleDocumentListener listener = e -> {
			save();
		};

		txtPlayLink = new JTextField();
		panel.add(txtPlayLink, "4, 7, 4, 1");
		txtPlayLink.getDocument().addDocumentListener(listener);
		
		chkIncludeAppStoreLink = new JCheckBox(getString("Pwa_Include_App_Store_Link"));
		panel.add(chkIncludeAppStoreLink, "3, 9, 5, 1");
		chkIncludeAppStoreLink.addActionListener(e -> includeAppStoreLink());

		txtAppStoreLink = new JTextField();
		panel.add(txtAppStoreLink, "4, 11, 4, 1");
		txtAppStoreLink.getDocument().addDocumentListener(listener);

		LinkLabel appleStoreLinkInfo = new LinkLabel(getString("Pwa_Apple_Store_Link_Info"));
		// Clicks and tooltips resolve through the same method, so the tooltip shows exactly the
		// address that a click opens.
		appleStoreLinkInfo.setListener(new LinkClickListener() {
			@Override
			public void onLinkClicked(String link) {
				FileUtils.viewWebsite(getWebsiteUrl(link));
			}

			@Override
			public String onGetLinkToolTip(String link) {
				return getWebsiteUrl(link);
			}
		});
		panel.add(appleStoreLinkInfo, "4, 13, 4, 1");
		
		return panel;
	}

	/**
	 * Chooses the target by a substring of the clicked link's text. For "App Store Connect" with
	 * an Apple ID of 12345, the result is the apps URL plus "/12345/appstore/info"; with a blank
	 * ID it stays at the apps list. Text matching neither phrase returns an empty string.
	 */
	private String getWebsiteUrl(String link) {
		String webUrl = "";
		if (link.contains("App Store Connect")) {

			String appleId = getAppleId();
			webUrl = "https://appstoreconnect.apple.com/apps";
			if (StringUtils.isNotBlank(appleId)) {
				webUrl = webUrl + "/" + appleId + "/appstore/info";
			}

		} else if (link.contains("Apple documentation")) {
			webUrl = "https://developer.apple.com/library/archive/qa/qa1633/_index.html";
		}
		return webUrl;
	}

	private void includePlayLink() {
		// Ticking replaces whatever was typed with a store URL built from the package name.
		// Unticking leaves the text in place, but save() then stores an empty link.
		if (chkIncludePlayLink.isSelected()) {
			txtPlayLink.setText("https://play.google.com/store/apps/details?id=" + 
					getAppDefinition().getPackageName());
		}
		enableOrDisableControls();
		save();
	}

	/**
	 * Reads the "share-apple-id" feature value from the app config; callers treat a blank result
	 * as "no ID known".
	 */
	private String getAppleId() {
		return getAppDefinition().getAppConfig().getFeatures().getValue("share-apple-id");
	}
	
	private void includeAppStoreLink() {
		if (chkIncludeAppStoreLink.isSelected()) {
			String appleId = getAppleId();
			// A blank Apple ID leaves the "<appleid>" placeholder, while "<appname>" is always
			// written, so the user must edit the field afterwards. For example, ID 12345 ends the
			// URL with "/id12345".
			txtAppStoreLink.setText("https://apps.apple.com/app/<appname>/id" +
					(StringUtils.isNotBlank(appleId) ? appleId : "<appleid>"));
		}
		enableOrDisableControls();
		save();
	}
	
	/**
	 * Uses setEditable rather than setEnabled, so inactive fields stay visible with their text but
	 * cannot be typed into.
	 */
	private void enableOrDisableControls() {
		txtForkBranch.setEditable(radFork.isSelected());
		txtForkUrl.setEditable(radFork.isSelected());
		txtPlayLink.setEditable(chkIncludePlayLink.isSelected());
		txtAppStoreLink.setEditable(chkIncludeAppStoreLink.isSelected());
	}
	
	private void save() {
		// Skips the write when no app definition is loaded and while update() is loading values.
		if (getAppDefinition() != null && !mPauseListeners) {
			PwaSettings pwaSettings = getAppDefinition().getPwaSettings();
			pwaSettings.setUseDefaultRepository(radDefault.isSelected());
			// The chosen radio button sets both URL and branch: default stores empty strings,
			// latest stores the two constants, and fork stores the trimmed text of the fork
			// fields.
			pwaSettings.setRepositoryUrl(radDefault.isSelected() ? "" :
				radLatest.isSelected() ? PWA_REPO_URL : txtForkUrl.getText().trim());
			pwaSettings.setRepositoryBranch(radDefault.isSelected() ? "" :
				radLatest.isSelected() ? PWA_REPO_BRANCH : txtForkBranch.getText().trim());
			pwaSettings.setName(txtPwaName.getText().trim());
			pwaSettings.setShortName(txtPwaShortName.getText().trim());
			pwaSettings.setDescription(taDescription.getText().trim());
			pwaSettings.setLanguageCode(txtLanguageCode.getText().trim());
			pwaSettings.setTextDirection(cboTextDirection.getSelectedTextDirection());
			pwaSettings.setSubDirectory(txtSubDirectory.getText().trim());
			// An unticked checkbox stores an empty link whatever the field holds; update() later
			// reads that blank value as "checkbox clear".
			pwaSettings.setPlayLink(chkIncludePlayLink.isSelected() ? txtPlayLink.getText().trim() : "");
			pwaSettings.setAppStoreLink(chkIncludeAppStoreLink.isSelected() ? txtAppStoreLink.getText().trim() : "");
		}
	}
	
	@Override
	public void update() {
		// Each setText below fires document listeners that call save(); without this flag, the
		// first field loaded would overwrite every stored setting with values from controls not
		// yet loaded.
		mPauseListeners = true;
		PwaSettings pwaSettings = getAppDefinition().getPwaSettings();
		radDefault.setSelected(pwaSettings.isUseDefaultRepository());
		// Both values must match. A stored URL equal to PWA_REPO_URL with a different branch
		// therefore loads as a fork, with those values shown in the fork fields.
		boolean latest = PWA_REPO_URL.equals(pwaSettings.getRepositoryUrl()) && 
				PWA_REPO_BRANCH.equals(pwaSettings.getRepositoryBranch());
		// When the default-repository flag is stored, only radDefault ends up selected, because
		// both of these expressions are false.
		radLatest.setSelected(!pwaSettings.isUseDefaultRepository() && latest);
		radFork.setSelected(!pwaSettings.isUseDefaultRepository() && !latest);
		// When the latest repository matches, the fork fields are cleared so they do not repeat
		// the constants.
		txtForkUrl.setText(latest ? "" : pwaSettings.getRepositoryUrl());
		txtForkBranch.setText(latest ? "" : pwaSettings.getRepositoryBranch());
		txtPwaName.setText(pwaSettings.getName());
		txtPwaShortName.setText(pwaSettings.getShortName());
		taDescription.setText(pwaSettings.getDescription());
		txtLanguageCode.setText(pwaSettings.getLanguageCode());
		cboTextDirection.setSelectedTextDirection(pwaSettings.getTextDirection());
		txtSubDirectory.setText(pwaSettings.getSubDirectory());
		txtPlayLink.setText(pwaSettings.getPlayLink());
		// The checkbox state is derived from whether the stored link is blank, which matches
		// save() writing an empty link whenever the box is clear.
		chkIncludePlayLink.setSelected(StringUtils.isNotBlank(pwaSettings.getPlayLink()));
		txtAppStoreLink.setText(pwaSettings.getAppStoreLink());
		chkIncludeAppStoreLink.setSelected(StringUtils.isNotBlank(pwaSettings.getAppStoreLink()));
		// setSelected on the radio buttons and checkboxes does not fire their action listeners, so
		// editability is refreshed here explicitly.
		enableOrDisableControls();
		mPauseListeners = false;
	}
	
	/**
	 * Scans the tabs for a component whose name equals panelName. Only the sub-directory panel
	 * sets a name ("SubDirectory"), so it is the only tab that can be reached this way. A null or
	 * unmatched name leaves the selected tab unchanged.
	 */
	public void moveToTab(String panelName) {
		for (int i = 0; i < mTabs.getTabCount(); i++) {
			Component comp = mTabs.getComponentAt(i);
			if (comp != null) {
				String compName = comp.getName();
				if (compName != null) {
					if (compName.equals(panelName)) {
						mTabs.setSelectedIndex(i);
						return;
					}
				}
			}
		}
	}
}
