/*
 * Provides a Swing panel for editing the Firebase settings of the current app definition, spread
 * over feature check boxes, per-platform config text (Android and iOS loaded through a file
 * chooser, PWA pasted from the clipboard, web API key typed) and buttons that open the Firebase or
 * Google Cloud consoles in a browser. Every user edit leads into saveChanges, which rewrites the
 * config files in the app's data folder, copies the check boxes and key into FirebaseConfig, keeps
 * a Firebase analytics provider in step, marks the app modified and refreshes button states.
 * update runs the opposite way, filling the controls from disk and config while mPauseListeners
 * blocks saving. Console buttons take the project ID from the Android config file on disk, so they
 * act only after that file has been saved.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.GoogleAccountDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AnalyticsProvider;
import org.renvaren.app.lib.common.config.AnalyticsProviderType;
import org.renvaren.app.lib.common.config.AnalyticsProviders;
import org.renvaren.app.lib.common.config.FirebaseConfig;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Relies on inherited helpers such as getString, getAppDefinition, getAppConfig, getSettings and
 * the dialog-unit converters; update is the hook through which the panel is refreshed for the
 * current app.
 */
public class FirebasePanel extends BasePanel {
	
	/**
	 * Every tab is built before anything else runs, so all control fields exist by the time update
	 * or saveChanges dereference them.
	 */
	public FirebasePanel(Settings settings) {
		super(settings);
		setLayout(new BorderLayout());
		javax.swing.JTabbedPane tabbedPane = new javax.swing.JTabbedPane();
		// The outer tab border uses a raw 3-pixel top inset, unlike the nested config tabs, which
		// convert 3 dialog units to pixels.
		tabbedPane.setBorder(new EmptyBorder(3, 0, 0, 0));
		// createTabs must run before addTabs, because addTabs reads the tab fields that createTabs
		// assigns; the other order would add null tabs.
		createTabs();
		addTabs(tabbedPane);
		add(tabbedPane, BorderLayout.CENTER);
	}

	private void createTabs() {
		mFirebaseFeaturesTab = buildFirebaseFeaturesTab();
		mFirebaseConfigTab = buildFirebaseConfigTab();
		mFirebasePushNotificationsTab = buildFirebasePushNotificationsTab();
		mFirebaseInAppMessagingTab = buildFirebaseInAppMessagingTab();
	}

	private void addTabs(javax.swing.JTabbedPane tabbedPane) {
		tabbedPane.addTab(getString("Firebase_Features"), mFirebaseFeaturesTab);
		tabbedPane.addTab(getString("Firebase_Configuration"), mFirebaseConfigTab);
		tabbedPane.addTab(getString("Firebase_Push_Notifications"), mFirebasePushNotificationsTab);
		tabbedPane.addTab(getString("Firebase_In_App_Messaging"), mFirebaseInAppMessagingTab);
	}

	private JPanel buildFirebaseFeaturesTab() {
		JPanel panel = new JPanel();
		// FormLayout constraints below read "column, row, column span, row span", 1-based; for
		// example "3, 8, 5, 1" puts a check box at column 3, row 8, spanning columns 3 to 7.
		String columnSpec = "6dlu, 12dlu, 100dlu:grow, 6dlu, 70dlu, 6dlu, 80dlu, 12dlu";
		// Rows 8, 10, 12, 14 and 16 are the 15dlu check-box rows, separated by 1dlu gaps.
		String rowSpec = "12dlu, 12dlu, 1dlu, pref, 12dlu, pref, 6dlu, 15dlu, 1dlu, 15dlu, 1dlu, 15dlu, 1dlu, 15dlu, 1dlu, 15dlu";
		FormLayout layout = new FormLayout(columnSpec, rowSpec);
		panel.setLayout(layout);
		
		// One listener is shared by all five check boxes, so any toggle saves at once and, through
		// enableDisableButtons, re-evaluates the messaging buttons.
		ActionListener actionListener = e -> { saveChanges(); };

		// Main Label
		JLabel lbl = buildBoldLabel(getString("Firebase_Features"));
		panel.add(lbl, "2, 2, 6, 1");

		LinkLabel lblLink = new LinkLabel(getString("Firebase_Info"));
		panel.add(lblLink, "2, 4, 6, 1");
		// The link label opens the fixed Firebase website rather than a project console, so it
		// needs no project ID.
		lblLink.setWebsiteLink(URL_FIREBASE_WEBSITE);

		JTextComponent lblArea = buildTextAreaLabel(getString("Firebase_Features_Info"));
		panel.add(lblArea, "2, 6, 6, 1");
		
		// Feature check boxes
		chkAnalytics = new JCheckBox(getString("Firebase_Features_Analytics")); 
		panel.add(chkAnalytics, "3, 8, 5, 1");
		chkAnalytics.addActionListener(actionListener);
		
		chkCrashlytics = new JCheckBox(getString("Firebase_Features_Crashlytics")); 
		panel.add(chkCrashlytics, "3, 10, 5, 1");
		chkCrashlytics.addActionListener(actionListener);

		chkMessaging = new JCheckBox(getString("Firebase_Features_Messaging")); 
		panel.add(chkMessaging, "3, 12, 5, 1");
		chkMessaging.addActionListener(actionListener);

		chkInAppMessaging = new JCheckBox(getString("Firebase_Features_In_App_Messaging")); 
		panel.add(chkInAppMessaging, "3, 14, 5, 1");
		chkInAppMessaging.addActionListener(actionListener);

		chkDatabase = new JCheckBox(getString("Firebase_Features_Database")); 
		panel.add(chkDatabase, "3, 16, 5, 1");
		chkDatabase.addActionListener(actionListener);

		return panel;
	}

	private JPanel buildFirebaseConfigTab() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		JPanel infoPanel = new JPanel();
		String columnSpec = "6dlu, 12dlu, 50dlu:grow, 12dlu";
		String rowSpec = "12dlu, 12dlu";
		FormLayout layout = new FormLayout(columnSpec, rowSpec);
		infoPanel.setLayout(layout);

		// Main Label
		JLabel lbl = buildBoldLabel(getString("Firebase_Configuration"));
		infoPanel.add(lbl, "2, 2, 2, 1");
		
		panel.add(infoPanel, BorderLayout.NORTH);

		JTabbedPane tabs = new JTabbedPane();
		// The inset is converted from dialog units so spacing scales with the font.
		tabs.setBorder(new EmptyBorder(dialogUnitYToPixels(3), 0, 0, 0));

		JPanel androidTab = buildAndroidTab();
		// Platform tab titles are literal strings and are not localized like the other captions.
		tabs.addTab("Android", androidTab);

		JPanel iosTab = buildIOSTab();
		tabs.addTab("iOS", iosTab);

		JPanel pwaTab = buildPWATab();
		tabs.addTab("PWA", pwaTab);

		JPanel webTab = buildWebTab();
		tabs.addTab("Web", webTab);

		panel.add(tabs, BorderLayout.CENTER);
		
		return panel;
	}
	
	private JPanel buildAndroidTab() {
		JPanel panel = new JPanel();
		String columnSpec = "6dlu, 12dlu, 50dlu:grow, 6dlu, 70dlu, 6dlu, 80dlu, 12dlu";
		// Rows 4, 6, 8 and 10 hold the buttons; row 11 is "0dlu:grow" and absorbs extra height,
		// and because the text area spans rows 4 to 11 it is the part that grows.
		String rowSpec = "12dlu, pref, 6dlu, 15dlu, 1dlu, 15dlu, 1dlu, 15dlu, 1dlu, 15dlu, 0dlu:grow, 6dlu";
		FormLayout layout = new FormLayout(columnSpec, rowSpec);
		panel.setLayout(layout);

		JTextComponent lbl = buildTextAreaLabel(getString("Firebase_Config_Android_Info"));
		panel.add(lbl, "2, 2, 6, 1");

		txaAndroidConfig = new JTextArea();
		// Enabled but not editable, so the text can be selected and copied while the content
		// changes only through Browse or Clear, both of which save.
		txaAndroidConfig.setEnabled(true);
		txaAndroidConfig.setEditable(false);
		txaAndroidConfig.setLineWrap(true);
		txaAndroidConfig.setWrapStyleWord(true);

		JScrollPane scpAndroidConfig = new JScrollPane(txaAndroidConfig);
		scpAndroidConfig.setBorder(SwingUtils.createLineBorderWithPadding(0, dialogUnitXToPixels(3), 0, dialogUnitXToPixels(3), Color.LIGHT_GRAY));
		scpAndroidConfig.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		panel.add(scpAndroidConfig, "2, 4, 4, 8");

		JButton btnBrowseAndroidConfig = new JButton(getString("Button_Browse"));
		// The Browse button stays a local because it is always enabled; Clear and Open Console are
		// fields because enableDisableButtons toggles them.
		btnBrowseAndroidConfig.addActionListener(e -> addAndroidConfigFile());
		panel.add(btnBrowseAndroidConfig, "7, 4, 1, 1");

		btnClearAndroidConfig = new JButton(getString("Button_Clear"));
		btnClearAndroidConfig.addActionListener(e -> clearAndroidConfigFile());
		panel.add(btnClearAndroidConfig, "7, 6, 1, 1");

		btnAndroidOpenConsole = new JButton(getString("Firebase_Open_Console"));
		// An empty path opens the project's console root.
		btnAndroidOpenConsole.addActionListener(e -> openFirebaseConsole(""));
		panel.add(btnAndroidOpenConsole, "7, 10, 1, 1");

		return panel;
	}
	
	private JPanel buildIOSTab() {
		JPanel panel = new JPanel();
		String columnSpec = "6dlu, 12dlu, 50dlu:grow, 6dlu, 70dlu, 6dlu, 80dlu, 12dlu";
		String rowSpec = "12dlu, pref, 6dlu, 15dlu, 1dlu, 15dlu, 1dlu, 15dlu, 1dlu, 15dlu, 0dlu:grow, 6dlu";
		FormLayout layout = new FormLayout(columnSpec, rowSpec);
		panel.setLayout(layout);

		JTextComponent lbl = buildTextAreaLabel(getString("Firebase_Config_IOS_Info"));
		panel.add(lbl, "2, 2, 6, 1");

		txaIOSConfig = new JTextArea();
		txaIOSConfig.setEnabled(true);
		txaIOSConfig.setEditable(false);
		txaIOSConfig.setLineWrap(true);
		txaIOSConfig.setWrapStyleWord(true);

		JScrollPane scpAndroidConfig = new JScrollPane(txaIOSConfig);
		scpAndroidConfig.setBorder(SwingUtils.createLineBorderWithPadding(0, dialogUnitXToPixels(3), 0, dialogUnitXToPixels(3), Color.LIGHT_GRAY));
		scpAndroidConfig.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		panel.add(scpAndroidConfig, "2, 4, 4, 8");

		JButton btnBrowseIOSConfig = new JButton(getString("Button_Browse"));
		btnBrowseIOSConfig.addActionListener(e -> addIOSConfigFile());
		panel.add(btnBrowseIOSConfig, "7, 4, 1, 1");

		btnClearIOSConfig = new JButton(getString("Button_Clear"));
		btnClearIOSConfig.addActionListener(e -> clearIOSConfigFile());
		panel.add(btnClearIOSConfig, "7, 6, 1, 1");

		btnIOSOpenConsole = new JButton(getString("Firebase_Open_Console"));
		btnIOSOpenConsole.addActionListener(e -> openFirebaseConsole(""));
		panel.add(btnIOSOpenConsole, "7, 10, 1, 1");

		return panel;
	}
	
	private JPanel buildWebTab() {
		JPanel panel = new JPanel();
		String columnSpec = "6dlu, 12dlu, 60dlu, 200dlu, 10dlu:grow, 12dlu";
		String rowSpec = "12dlu, pref, 10dlu, 15dlu";
		FormLayout layout = new FormLayout(columnSpec, rowSpec);
		panel.setLayout(layout);

		// Each document change in the key field triggers saveChanges, so the key is stored as it
		// is typed.
		SimpleDocumentListener docListener = e -> { saveChanges(); };

		LinkLabel lblLink = new LinkLabel(getString("Firebase_Config_Web_Info"));
		panel.add(lblLink, "2, 2, 4, 1");
		// The link routes through openFirebaseConsole, so clicking it does nothing without a
		// project ID or when the account dialog does not succeed.
		lblLink.setListener(link -> openFirebaseConsole("/settings/general/android"));

		JLabel lbl = buildLabel(getString("Firebase_Config_Web_Api_Key"));
		panel.add(lbl, "3, 4, 1, 1");

		txtApiKey = new JTextField();
		panel.add(txtApiKey, "4, 4, 2, 1");
		txtApiKey.getDocument().addDocumentListener(docListener);

		return panel;
	}
	
	private JPanel buildPWATab() {
		JPanel panel = new JPanel();
		String columnSpec = "6dlu, 12dlu, 50dlu:grow, 6dlu, 70dlu, 6dlu, 80dlu, 12dlu";
		String rowSpec = "12dlu, pref, 6dlu, 15dlu, 1dlu, 15dlu, 1dlu, 15dlu, 1dlu, 15dlu, 0dlu:grow, 6dlu";
		FormLayout layout = new FormLayout(columnSpec, rowSpec);
		panel.setLayout(layout);

		JTextComponent lbl = buildTextAreaLabel(getString("Firebase_Config_PWA_Info"));
		panel.add(lbl, "2, 2, 6, 1");

		
		txaPWAConfig = new JTextArea();
		txaPWAConfig.setEnabled(true);
		txaPWAConfig.setEditable(false);
		txaPWAConfig.setLineWrap(true);
		txaPWAConfig.setWrapStyleWord(true);
		
		// Bind Control+V (Windows/Linux) / Command+V (Mac) to the clipboard paste handler
		final int pasteKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		// Binding in the focused input map replaces the text area's own handling of that
		// keystroke; since the area is read-only, the shortcut instead runs the same clipboard
		// read as the Paste button.
		txaPWAConfig.getInputMap().put(
			KeyStroke.getKeyStroke(KeyEvent.VK_V, pasteKey),
			"paste-config"
		);
		txaPWAConfig.getActionMap().put(
			"paste-config",
			new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Keyboard paste shortcut → read config from the clipboard
					addPWAConfigFile();
				}
			}
		);

		JScrollPane scpAndroidConfig = new JScrollPane(txaPWAConfig);
		scpAndroidConfig.setBorder(SwingUtils.createLineBorderWithPadding(0, dialogUnitXToPixels(3), 0, dialogUnitXToPixels(3), Color.LIGHT_GRAY));
		scpAndroidConfig.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		panel.add(scpAndroidConfig, "2, 4, 4, 8");

		// The PWA config arrives from the clipboard, so this tab offers Paste where the other
		// platforms offer Browse.
		JButton btnPastePWAConfig = new JButton(getString("Button_Paste"));
		btnPastePWAConfig.addActionListener(e -> addPWAConfigFile());
		panel.add(btnPastePWAConfig, "7, 4, 1, 1");

		btnClearPWAConfig = new JButton(getString("Button_Clear"));
		btnClearPWAConfig.addActionListener(e -> clearPWAConfigFile());
		panel.add(btnClearPWAConfig, "7, 6, 1, 1");

		btnPWAOpenConsole = new JButton(getString("Firebase_Open_Console"));
		btnPWAOpenConsole.addActionListener(e -> openFirebaseConsole(""));
		panel.add(btnPWAOpenConsole, "7, 10, 1, 1");
		
		return panel;
	}

	private JPanel buildFirebasePushNotificationsTab() {
		JPanel panel = new JPanel();
		String columnSpec = "6dlu, 12dlu, 120dlu, 10dlu:grow, 12dlu";
		String rowSpec = "12dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu";
		FormLayout layout = new FormLayout(columnSpec, rowSpec);
		panel.setLayout(layout);

		// Main Label
		JLabel lbl = buildBoldLabel(getString("Firebase_Push_Notifications_Send_Notifications"));
		panel.add(lbl, "2, 2, 3, 1");

		JTextComponent lblArea = buildTextAreaLabel(getString("Firebase_Push_Notifications_Send_Notifications_Info"));
		panel.add(lblArea, "2, 4, 3, 1");
		
		// Send Message Button
		btnPushNotificationsSend = new JButton();
		btnPushNotificationsSend.setText(getString("Firebase_Push_Notifications_Send_Notification"));
		// This button and the in-app Send button both open the console's messaging section.
		btnPushNotificationsSend.addActionListener(e -> openFirebaseConsoleMessaging());
		panel.add(btnPushNotificationsSend, "3, 6, 1, 1");

		return panel;
	}

	private JPanel buildFirebaseInAppMessagingTab() {
		JPanel panel = new JPanel();
		String columnSpec = "6dlu, 12dlu, 120dlu, 10dlu:grow, 12dlu";
		// Two stacked sections, each with a bold heading row, a wrapped info row and a 15dlu
		// button row; the 16dlu row separates them.
		String rowSpec = "12dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu, 16dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu";
		FormLayout layout = new FormLayout(columnSpec, rowSpec);
		panel.setLayout(layout);

		// Main Label
		JLabel lbl = buildBoldLabel(getString("Firebase_In_App_Messaging_Configuration"));
		panel.add(lbl, "2, 2, 3, 1");

		JTextComponent lblArea = buildTextAreaLabel(getString("Firebase_In_App_Messaging_Configuration_Info"));
		panel.add(lblArea, "2, 4, 3, 1");
		
		// Google Cloud Console Button
		btnInAppMessagingEnableAPI = new JButton();
		btnInAppMessagingEnableAPI.setText(getString("Firebase_In_App_Messaging_Enable_API"));
		btnInAppMessagingEnableAPI.addActionListener(e -> openGoogleCloudConsoleForInAppMessaging());
		panel.add(btnInAppMessagingEnableAPI, "3, 6, 1, 1");
		
		// Sending Messages
		lbl = buildBoldLabel(getString("Firebase_In_App_Messaging_Sending_Messages"));
		panel.add(lbl, "2, 8, 3, 1");

		lblArea = buildTextAreaLabel(getString("Firebase_In_App_Messaging_Sending_Messages_Info"));
		panel.add(lblArea, "2, 10, 3, 1");
		
		// Send Message Button
		btnInAppMessagingSend = new JButton();
		btnInAppMessagingSend.setText(getString("Firebase_In_App_Messaging_Send_Message"));
		btnInAppMessagingSend.addActionListener(e -> openFirebaseConsoleMessaging());
		panel.add(btnInAppMessagingSend, "3, 12, 1, 1");

		return panel;
	}

	/**
	 * Called at the end of both saveChanges and update, so button states always reflect the state
	 * just saved or loaded.
	 */
	private void enableDisableButtons() {
		// Clear and Open Console on each platform tab are enabled only when that tab's text area
		// holds non-blank text.
		boolean hasAndroidConfigFile = StringUtils.isNotBlank(txaAndroidConfig.getText());
		btnClearAndroidConfig.setEnabled(hasAndroidConfigFile);
		btnAndroidOpenConsole.setEnabled(hasAndroidConfigFile);
		
		boolean hasIOSConfigFile = StringUtils.isNotBlank(txaIOSConfig.getText());
		btnClearIOSConfig.setEnabled(hasIOSConfigFile);
		btnIOSOpenConsole.setEnabled(hasIOSConfigFile);

		if (txaPWAConfig != null) {
			boolean hasPWAConfigFile = StringUtils.isNotBlank(txaPWAConfig.getText());
			btnClearPWAConfig.setEnabled(hasPWAConfigFile);
			btnPWAOpenConsole.setEnabled(hasPWAConfigFile);
		}
		
		// Messaging buttons need both the feature box and a project ID; hasFirebaseProjectId reads
		// the Android file from disk on each call, so this method reads it twice.
		boolean isMessagingEnabled = hasFirebaseProjectId() && chkMessaging.isSelected();
		btnPushNotificationsSend.setEnabled(isMessagingEnabled);
		
		boolean inAppEnabled = hasFirebaseProjectId() && chkInAppMessaging.isSelected();
		btnInAppMessagingEnableAPI.setEnabled(inAppEnabled);
		btnInAppMessagingSend.setEnabled(inAppEnabled);
	}
	
	/**
	 * The project ID always comes from the Android config file, whichever platform tab's button
	 * called this. The path is appended after the ID, so ID "demo-app" with "/messaging" targets
	 * the project's messaging page; "?authuser=" plus the email is added only when the dialog
	 * returned a non-blank address.
	 */
	private void openFirebaseConsole(String path) {
		String projectId = getFirebaseProjectId();
		// if we have a project ID, open the firebase console for it in a browser
		if (StringUtils.isNotBlank(projectId)) {
			// The browser opens only when the account dialog reports success; cancelling it leaves
			// nothing launched.
			GoogleAccountDialog dlg = new GoogleAccountDialog(getRootWindow(), getSettings());
			dlg.setVisible(true);
			if (dlg.isSuccessful()) {
				String email = dlg.getEmailAddress();
				String url = "https://console.firebase.google.com/project/" + projectId + path;
				if (StringUtils.isNotBlank(email)) {
					url += "?authuser=" + email;
				}
				launchWebsite(url);
			}
		}
	}
	
	private void openFirebaseConsoleMessaging() {
		openFirebaseConsole("/messaging");
	}
		
	private void openGoogleCloudConsoleForInAppMessaging() {
		String projectId = getFirebaseProjectId();
		// if we have a project ID, open the Google Cloud console for it in a browser
		if (StringUtils.isNotBlank(projectId)) {
			GoogleAccountDialog dlg = new GoogleAccountDialog(getRootWindow(), getSettings());
			dlg.setVisible(true);
			if (dlg.isSuccessful()) {
				String email = dlg.getEmailAddress();
				// The project goes in a query parameter here, so the email is joined with "&"
				// instead of "?".
				String url = "https://console.cloud.google.com/apis/library/firebaseinappmessaging.googleapis.com?project=" + projectId;
				if (StringUtils.isNotBlank(email)) {
					url += "&authuser=" + email;
				}
				launchWebsite(url);
			}
		}
	}
	
	/**
	 * Returns null when no Android config file exists; otherwise it returns whatever
	 * FirebaseConfig extracts from that file's JSON. It reads disk, not the text area, and that
	 * works because each change to the area is saved at once.
	 */
	private String getFirebaseProjectId() {
		String projectId = null;
		String configFilename = FileManager.getFirebaseAndroidConfigFilename(getAppDefinition().getDataDir());
		if (FileUtils.fileExists(configFilename)) {
			String json = FileUtils.readFileToString(configFilename);
			projectId = FirebaseConfig.getFirebaseProjectId(json);
		}
		return projectId;
	}
	
	private boolean hasFirebaseProjectId() {
		return StringUtils.isNotBlank(getFirebaseProjectId());
	}
	
	private void addAndroidConfigFile() {
		// The "analytics" folder key is shared with the iOS chooser, so the last folder used by
		// either one is reused by both.
		String startDir = getSettings().getDefaultFolder("analytics");
		if (!FileUtils.directoryExists(startDir)) {
			// A stored folder that no longer exists is replaced with an empty path before it is
			// handed to the chooser.
			startDir = "";
		}
		
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogTitle(getString("Analytics_Firebase_Add_Config_File"));

		FileNameExtensionFilter filter = new FileNameExtensionFilter("Config File (*.json)", "json");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		// The JSON filter is preselected, but the all-files filter stays available, so any file
		// can be loaded; its content is not checked before being saved.
		fileChooser.setAcceptAllFileFilterUsed(true);
		
		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// The folder is remembered only when a file is approved; cancelling leaves the setting
			// and the text unchanged.
			getSettings().setDefaultFolder("analytics", fileChooser.getCurrentDirectory().getPath());
			File file = fileChooser.getSelectedFile();			
			txaAndroidConfig.setText(FileUtils.readFileToString(file.getPath()));
			// Moving the caret to the start makes the scroll pane show the top of the loaded text
			// instead of its end.
			txaAndroidConfig.setCaretPosition(0);
			saveChanges();
		}
	}

	private void addIOSConfigFile() {
		String startDir = getSettings().getDefaultFolder("analytics");
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}
		
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogTitle(getString("Analytics_Firebase_Add_Config_File"));

		FileNameExtensionFilter filter = new FileNameExtensionFilter("Config File (*.plist)", "plist");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(true);
		
		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			getSettings().setDefaultFolder("analytics", fileChooser.getCurrentDirectory().getPath());
			File file = fileChooser.getSelectedFile();			
			txaIOSConfig.setText(FileUtils.readFileToString(file.getPath()));
			txaIOSConfig.setCaretPosition(0);
			saveChanges();
		}
	}

	private void addPWAConfigFile() {
		try {
			// stringFlavor data is returned as a String; a clipboard without text, or one that is
			// unavailable, throws and is swallowed below, leaving the current config untouched.
			String clipboardText = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			// Blank clipboard text is ignored, so pasting cannot clear an existing config; Clear
			// is the only way to do that.
			if (StringUtils.isNotBlank(clipboardText)) {
				txaPWAConfig.setText(clipboardText);
				txaPWAConfig.setCaretPosition(0);
				saveChanges();
			}
		} catch (Exception e) {
			// Ignore clipboard errors
		}
	}

	/**
	 * Blank text makes saveChanges leave the Android file marked for deletion without rewriting
	 * it, which also disables the messaging buttons because the project ID disappears.
	 */
	private void clearAndroidConfigFile() {
		txaAndroidConfig.setText("");
		saveChanges();
	}

	private void clearIOSConfigFile() {
		txaIOSConfig.setText("");
		saveChanges();
	}

	private void clearPWAConfigFile() {
		txaPWAConfig.setText("");
		saveChanges();
	}

	private void saveChanges() {
		AppDefinition app = getAppDefinition();

		// only save the application's data if currently displaying an application
		if (app != null && !mPauseListeners)
		{
			String androidConfigText = txaAndroidConfig.getText();
			String androidConfigfilePath = FileManager.getFirebaseAndroidConfigFilename(getAppDefinition().getDataDir());
			
			// The file is marked for deletion first and rewritten only when there is text, so
			// blank text leaves the path marked instead of written.
			FileManager.markFileForDeletion(androidConfigfilePath);
			if (StringUtils.isNotBlank(androidConfigText)) {
				FileUtils.writeToFile(androidConfigText, androidConfigfilePath);
			}

			if (txaIOSConfig != null) {
				String iosConfigText = txaIOSConfig.getText();
				String iosConfigfilePath = FileManager.getFirebaseIOSConfigFilename(getAppDefinition().getDataDir());
				
				FileManager.markFileForDeletion(iosConfigfilePath);
				if (StringUtils.isNotBlank(iosConfigText)) {
					FileUtils.writeToFile(iosConfigText, iosConfigfilePath);
				}
			}

			if (txaPWAConfig != null) {
				String pwaConfigText = txaPWAConfig.getText();
				String pwaConfigfilePath = FileManager.getFirebasePWAConfigFilename(getAppDefinition().getDataDir());
				
				FileManager.markFileForDeletion(pwaConfigfilePath);
				if (StringUtils.isNotBlank(pwaConfigText)) {
					FileUtils.writeToFile(pwaConfigText, pwaConfigfilePath);
				}
			}
			
			// Feature flags and key are written to the FirebaseConfig from getAppConfig, while
			// update reads them back through the isUsing getters and getWebApiKey.
			FirebaseConfig fbConfig = getAppConfig().getFirebaseConfig();
			
			fbConfig.getFeatures().setBooleanValue("firebase-analytics", chkAnalytics.isSelected());
			fbConfig.getFeatures().setBooleanValue("firebase-crashlytics", chkCrashlytics.isSelected());
			fbConfig.getFeatures().setBooleanValue("firebase-messaging", chkMessaging.isSelected());
			fbConfig.getFeatures().setBooleanValue("firebase-in-app-messaging", chkInAppMessaging.isSelected());
			fbConfig.getFeatures().setBooleanValue("firebase-database", chkDatabase.isSelected());
			
			// The key is stored trimmed even though the field keeps whatever whitespace was typed.
			fbConfig.setWebApiKey(txtApiKey.getText().trim());
			
			// Add or remove the corresponding ANALYTICS service for Firebase
			AnalyticsProviders providers = getAppConfig().getAnalytics().getProviders();
			// A provider is added only when no Firebase one exists yet, so repeated saves with the
			// box checked do not create duplicates.
			if (chkAnalytics.isSelected() && !providers.isTypeUsed(AnalyticsProviderType.FIREBASE)) {
				AnalyticsProvider provider = providers.add(AnalyticsProviderType.FIREBASE);
				
				// The count is taken after adding, so with two existing providers the new one is
				// named with 3 by the format in "Analytics_Default_Name".
				int count = getAppConfig().getAnalytics().getProviders().size();
				String defaultName = StringUtils.format(getString("Analytics_Default_Name"), count);
				provider.setName(defaultName);
			} else if (!chkAnalytics.isSelected() && providers.isTypeUsed(AnalyticsProviderType.FIREBASE)) {
				// Unchecking removes only the first Firebase-type provider found.
				AnalyticsProvider provider = providers.getFirstByType(AnalyticsProviderType.FIREBASE);
				if (provider != null) {
					providers.remove(provider);
				}
			}
			
			// The app is marked modified on every save, even when the values did not change.
			getAppDefinition().setModified();
			enableDisableButtons();
		}
	}

	@Override
	public void update() {
		// Without an app definition the controls keep their previous contents.
		if (getAppDefinition() != null) {
			// setText on the key field fires document events, first removing the old text; without
			// this flag that removal would save an empty key mid-update and rewrite the config
			// files from half-filled areas.
			mPauseListeners = true;
			FirebaseConfig fbConfig = getAppDefinition().getAppConfig().getFirebaseConfig();

			String androidConfigFilepath = FileManager.getFirebaseAndroidConfigFilename(getAppDefinition().getDataDir());
			// A missing file clears the area, so stale text from a previously shown app does not
			// remain.
			if (FileUtils.fileExists(androidConfigFilepath)) {
				String configText = FileUtils.readFileToString(androidConfigFilepath);
				txaAndroidConfig.setText(configText);
				txaAndroidConfig.setCaretPosition(0);
			} else {
				txaAndroidConfig.setText("");
			}

			if (txaIOSConfig != null) {
				String iosConfigFilepath = FileManager.getFirebaseIOSConfigFilename(getAppDefinition().getDataDir());
				if (FileUtils.fileExists(iosConfigFilepath)) {
					String configText = FileUtils.readFileToString(iosConfigFilepath);
					txaIOSConfig.setText(configText);
					txaIOSConfig.setCaretPosition(0);
				} else {
					txaIOSConfig.setText("");
				}
			}

			if (txaPWAConfig != null) {
				String pwaConfigFilepath = FileManager.getFirebasePWAConfigFilename(getAppDefinition().getDataDir());
				if (FileUtils.fileExists(pwaConfigFilepath)) {
					String configText = FileUtils.readFileToString(pwaConfigFilepath);
					txaPWAConfig.setText(configText);
					txaPWAConfig.setCaretPosition(0);
				} else {
					txaPWAConfig.setText("");
				}
			}
			
			chkAnalytics.setSelected(fbConfig.isUsingFirebaseAnalytics());
			chkCrashlytics.setSelected(fbConfig.isUsingFirebaseCrashlytics());
			chkMessaging.setSelected(fbConfig.isUsingFirebaseMessaging());
			chkInAppMessaging.setSelected(fbConfig.isUsingFirebaseInAppMessaging());
			chkDatabase.setSelected(fbConfig.isUsingFirebaseDatabase());
			
			txtApiKey.setText(fbConfig.getWebApiKey());

			// Buttons are refreshed before listeners resume, so they match the loaded app.
			enableDisableButtons();
			mPauseListeners = false;
		}
	}

	
	/**
	 * Tab panels are kept as fields only so createTabs can build them before addTabs attaches
	 * them.
	 */
	private JPanel mFirebaseFeaturesTab;
	private JPanel mFirebaseConfigTab;
	private JPanel mFirebasePushNotificationsTab;
	private JPanel mFirebaseInAppMessagingTab;

	/**
	 * These areas mirror the config files in the app's data folder and are the source saveChanges
	 * writes back.
	 */
	private javax.swing.JTextArea txaAndroidConfig;
	private javax.swing.JTextArea txaIOSConfig;
	private javax.swing.JTextArea txaPWAConfig;
	private javax.swing.JCheckBox chkAnalytics;
	private javax.swing.JCheckBox chkCrashlytics;
	private javax.swing.JCheckBox chkMessaging;
	private javax.swing.JCheckBox chkInAppMessaging;
	private javax.swing.JCheckBox chkDatabase;
	/**
	 * Buttons whose enabled state enableDisableButtons recomputes.
	 */
	private javax.swing.JButton btnClearAndroidConfig;
	private javax.swing.JButton btnClearIOSConfig;
	private javax.swing.JButton btnClearPWAConfig;
	private javax.swing.JButton btnAndroidOpenConsole;
	private javax.swing.JButton btnIOSOpenConsole;
	private javax.swing.JButton btnPWAOpenConsole;
	private JButton btnInAppMessagingEnableAPI;
	private JButton btnInAppMessagingSend;
	private JButton btnPushNotificationsSend;

	private javax.swing.JTextField txtApiKey;

	/**
	 * True only during update; saveChanges does nothing while it is set.
	 */
	private boolean mPauseListeners = false;
	
	/**
	 * Opened by the features-tab link label.
	 */
	private static final String URL_FIREBASE_WEBSITE = "https://firebase.google.com";
}
