/*
 * Edits the security settings of an app definition in a tabbed Swing dialog, writing each change
 * straight into the live Security object. The constructor reads the security mode (code required,
 * register or restricted devices) and builds only the tabs for that mode; each tab builder creates
 * its own controls, so controls from other modes stay null. initialiseDialogContents then fills
 * whichever controls exist, with mPauseListeners set so that filling does not write back.
 * Afterwards every document, action, change and item listener calls saveDialogContents, which
 * copies the controls of the current mode into Security. A snapshot taken in the constructor is
 * copied back by cancel, and the test buttons save first and then open HTML previews built from
 * the updated settings.
 */
package org.renvaren.app.builder.common.dialog.security;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.security.SecureRandom;
import java.util.Random;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.components.WritingSystemComboBox;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.dialog.DatabaseRulesDialog;
import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.SecurityDevicesTablePane;
import org.renvaren.app.builder.common.table.SecurityUserDetailsTablePane;
import org.renvaren.app.builder.common.table.StylesTablePane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.writer.UsersDatabaseHtmlWriter;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.Security;
import org.renvaren.app.lib.common.config.SecurityDatabasePath;
import org.renvaren.app.lib.common.config.SecurityMode;
import org.renvaren.app.lib.common.config.SkipAction;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.users.UsersDisplayWriter;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

/**
 * Dialog whose controls mirror the Security object returned by mApp's app config; every
 * getSecurity call reads that same live object, so an edit here changes the app definition at
 * once.
 */
public class SecurityConfigDialog extends BaseDialog {
	/**
	 * App definition whose config holds the Security being edited; tables, writers and image paths
	 * are all resolved through it.
	 */
	private final AppDefinition mApp;
	/**
	 * Deep snapshot of Security taken before any control writes to it; cancel copies it back to
	 * discard every change made while the dialog was open.
	 */
	private final Security mSavedSecurity;
	/**
	 * Created only by buildDevicesTab, so it is null in REGISTER mode; initialiseDialogContents
	 * checks for null before refreshing it.
	 */
	private SecurityDevicesTablePane mDevicesTable;
	/**
	 * Edit and remove buttons for the devices table; the table's row listener enables them only
	 * while a row (index 0 or more) is selected.
	 */
	private JButton btnEdit;
	private JButton btnRemove;
	/**
	 * Edit and remove buttons for the user details table, enabled by that table's row listener in
	 * the same way.
	 */
	private JButton btnEditDetail;
	private JButton btnRemoveDetail;
	
	/**
	 * Like the other control fields below, stays null unless the tab that owns it was built for
	 * the current mode; each reader checks for null or runs only in a mode where the control
	 * exists.
	 */
	private JTextField txtKey;
	private JComboBox<String> cbxAlgorithm;
	private JTextField txtPin;
	private JSpinner spnNumDigits;
	/**
	 * Source of the characters in a generated access code key; a SecureRandom is assigned in the
	 * constructor.
	 */
	private final Random mRandom;
	private JTextArea txtInputMessage;
	private JTextField txtInputTitle;
	private JTextArea txtAddUserScreenMessageTop;
	private JTextArea txtAddUserScreenMessageBottom;
	private JTextArea txtExplainPermissionMessage;
	private JTextField txtAddUserScreenTitle;
	/**
	 * True while controls are filled from code; saveDialogContents does nothing while it is set,
	 * so setText and setSelected calls do not write half-loaded control values back into Security.
	 */
	private boolean mPauseListeners;
	private ImagePanel mImagePicture;
	private JButton mImageAddButton;
	private JLabel mImageFilenameTitle;
	private JLabel mImageFilenameLabel;
	private JLabel mImageDimensionsTitle;
	private JLabel mImageDimensionsLabel;
	private StylesTablePane mStylesTable;
	private SecurityUserDetailsTablePane mUserDetailsTable;
	private JTextField txtShowAccessCodeScreenTitle;
	private JTextArea txtShowAccessCodeScreenMessage;
	private JTextArea txtCodeIncorrectMessage;
	private JTextArea txtPermissionDeniedMessage;
	private JCheckBox chkRequireInternet;
	private JTextArea txtRegistrationCompletedMessage;
	private JTextField txtRegistrationCompletedTitle;
	private WritingSystemComboBox cbxMessageLanguage;
	private JCheckBox chkAllowSkipRegistration;
	private JLabel lblSkipAction;
	private JSpinner spnSkipNumDays;
	private JRadioButton radEveryTime;
	private JRadioButton radAfterDays;
	private JRadioButton radNeverAgain;
	private JRadioButton radPathAppSpecific;
	private JRadioButton radPathTopLevel;

	public SecurityConfigDialog(Window win, AppDefinition app, Settings settings) {
		// The title comes from a static helper that is given the mode read from the app argument,
		// because instance methods cannot run before the super constructor call.
		super(win, getDialogTitle(app.getAppConfig().getSecurity().getMode()));
		
		mApp = app;
		// Taken before initialiseDialogContents runs, so changes made during loading, such as
		// default styles added by updateStylesPage, are also undone by cancel.
		mSavedSecurity = new Security(getSecurity());
		setSettings(settings);
		
		// used to generate the access code key, so it must be unpredictable
		mRandom = new SecureRandom();

		// Size is given in dialog units (500 by 300) and converted to pixels, so the dialog scales
		// with the font metrics behind those units.
		int usedWidth = dialogUnitXToPixels(500);
		int usedHeight = dialogUnitYToPixels(300);
		JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);
		
		// add tabs
		JTabbedPane tabs = new JTabbedPane();
		tabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		// Each case adds its own tab list; a mode outside these three adds no tabs. Tab builders
		// that two modes share, such as the add-user, user details, image and styles tabs, read
		// the mode themselves where their contents differ.
		switch(getSecurityMode()) {
			case CODE_REQUIRED:
			{
				// Access Code Settings
				JPanel codeTab = buildAccessCodeTab();
				tabs.addTab(getString("App_Security_Access_Code_Settings"), codeTab);
	
				// Input Screen
				JPanel inputTab = buildInputScreenTab();
				tabs.addTab(getString("App_Security_Input_Screen"), inputTab);
	
				// Administrators
				JPanel devicesTab = buildDevicesTab();
				// In this branch the mode is CODE_REQUIRED, so isCodeRequired is true and the
				// administrators title is used.
				String strId = (isCodeRequired() ? "App_Security_Administrators" : "Devices");
				tabs.addTab(getString(strId), devicesTab);
	
				// Add User Screen
				JPanel addUserTab = buildAddUserScreenTab();
				tabs.addTab(getString("App_Security_Add_User_Screen"), addUserTab);
	
				// User Details
				JPanel crUserDetailsTab = buildUserDetailsTab();
				tabs.addTab(getString("App_Security_User_Details"), crUserDetailsTab);
	
				// Show Access Code Screen
				JPanel showAccessCodeTab = buildShowAccessCodeScreenTab();
				tabs.addTab(getString("App_Security_Show_Access_Code_Screen"), showAccessCodeTab);
	
				// Image
				JPanel crImageTab = buildImageTab();
				tabs.addTab(getString("App_Security_Image"), crImageTab);
	
				// Styles
				JPanel crStylesTab = buildStylesTab();
				tabs.addTab(getString("Styles"), crStylesTab);
	
				// Messages
				JPanel messagesTab = buildMessagesTab();
				tabs.addTab(getString("Messages"), messagesTab);
				break;
			}
			case REGISTER:
			{
				// Registration Screen
				JPanel regScreenTab = buildAddUserScreenTab();
				tabs.addTab(getString("App_Security_Registration_Screen"), regScreenTab);
	
				// User Details
				JPanel userDetailsTab = buildUserDetailsTab();
				tabs.addTab(getString("App_Security_User_Details"), userDetailsTab);
	
				// Skip Registration
				JPanel skipTab = buildSkipRegistrationTab();
				tabs.addTab(getString("App_Security_Skip_Registration"), skipTab);
	
				// Registration Completed Screen
				JPanel afterRegTab = buildRegistrationCompletedScreenTab();
				tabs.addTab(getString("App_Security_Registration_Completed_Screen"), afterRegTab);
	
				// Image
				JPanel imageTab = buildImageTab();
				tabs.addTab(getString("App_Security_Image"), imageTab);
	
				// Database
				JPanel databaseTab = buildDatabaseTab();
				tabs.addTab(getString("App_Security_Database"), databaseTab);
	
				// Styles
				JPanel stylesTab = buildStylesTab();
				tabs.addTab(getString("Styles"), stylesTab);
				break;
			}
			case RESTRICTED_DEVICES:
			{
				// Devices
				JPanel rdDevicesTab = buildDevicesTab();
				// In this branch the mode is RESTRICTED_DEVICES, so isCodeRequired is false and
				// the tab is titled with the devices string.
				String rdStrId = (isCodeRequired() ? "App_Security_Administrators" : "Devices");
				tabs.addTab(getString(rdStrId), rdDevicesTab);

				// Messages
				JPanel rdMessagesTab = buildMessagesTab();
				tabs.addTab(getString("Messages"), rdMessagesTab);
				break;
			}
		}
		
		this.add(tabs);
        mainPanel.add(tabs, BorderLayout.CENTER);
        
		// add buttons

		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		// set display attributes

		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(win);		// centers the dialog on the window
		
		// Runs only after every tab is built, because it fills controls through the fields those
		// builders assign, and it must run before the dialog is shown so the user sees the stored
		// values.
		initialiseDialogContents();
	}
 
	/**
	 * Fills every control that exists from the current Security, using localized defaults where
	 * nothing is stored. Listeners are paused for the whole method: without that, the first
	 * setText would trigger saveDialogContents, which would write the still-empty text areas of
	 * the same mode back into the messages and overwrite stored translations with empty text.
	 */
	private void initialiseDialogContents() {
		Security security = getSecurity();
		SecurityMode mode = security.getMode();
		
		mPauseListeners = true;
		
		if (mDevicesTable != null)
			mDevicesTable.updateTable();

		// A blank stored key is replaced in the text field by a new 10-character key. Because
		// listeners are paused, the generated key reaches Security only at the next save, from any
		// later edit or from confirm.
		if (txtKey != null) {
			String key = security.getKey();
			if (StringUtils.isBlank(key))
				key = generateRandomKey(10);
			txtKey.setText(key);
		}
		
		if (cbxAlgorithm != null) {
			// Called here, with listeners paused, because changing the combo's selection fires an
			// action event that would otherwise trigger a save.
			updateAlgorithmComboBox();
		}
		
		if (txtPin != null)
			txtPin.setText(security.getPin());

		if (spnNumDigits != null) {
			spnNumDigits.setValue(security.getAccessCodeLength());
		}
		
		if (chkRequireInternet != null) {
			// Shows whether the stored features include the flag; an absent flag leaves the box
			// clear.
			chkRequireInternet.setSelected(
					security.getFeatures().hasFeature("require-internet"));
		}
		
		if (txtInputTitle != null) {
			Translations tr = security.getMessages().getTranslations("Access_Input_Title");
			// A missing translation falls back to the localized default title; stored text then
			// goes through convertLtGtToAngleBrackets, and saveMessage reverses this for the
			// multi-line messages with convertAngleBracketsForXml.
			String text = (tr != null ? tr.getFirstString() : getString("App_Security_Input_Screen_Title_Default"));
			text = StringUtils.convertLtGtToAngleBrackets(text);
			txtInputTitle.setText(text);
		}

		if (txtInputMessage != null) {
			Translations tr = security.getMessages().getTranslations("Access_Input_Info");
			String text = (tr != null ? tr.getFirstString() : getString("App_Security_Input_Screen_Message_Default"));
			text = StringUtils.convertLtGtToAngleBrackets(text);
			setTextInTextArea(txtInputMessage, text);
		}
		
		if (txtAddUserScreenTitle != null) {
			String defaultAddUser = getString("App_Security_Add_User_Screen_Title_Default");
			String defaultRegistration = getString("App_Security_Registration_Screen_Title_Default");
			Translations tr = security.getMessages().getTranslations("Access_Add_User_Title");
			// A missing translation is treated as an empty title here, so the blank check below
			// supplies the default for the current mode.
			String text = (tr != null ? tr.getFirstString() : "");
			// Discard a default title that belongs to the other mode, or the title "Generate Access Code",
			// so that the default for the current mode is shown instead.
			if ((mode == SecurityMode.CODE_REQUIRED && text.equals(defaultRegistration)) ||
				(mode == SecurityMode.REGISTER && (text.equals(defaultAddUser) || text.equals("Generate Access Code"))))
				text = "";
			// Worked case: in REGISTER mode a stored title equal to the add-user default is
			// cleared above, is now blank, and is replaced by the registration default; in
			// CODE_REQUIRED mode a blank title becomes the add-user default.
			if (StringUtils.isBlank(text))
				text = (mode == SecurityMode.CODE_REQUIRED ? defaultAddUser : defaultRegistration);
			text = StringUtils.convertLtGtToAngleBrackets(text);
			txtAddUserScreenTitle.setText(text);
		}
		
		if (txtAddUserScreenMessageTop != null) {
			String defaultAddUser = getString("App_Security_Add_User_Screen_Message_Default");
			String defaultRegistration = getString("App_Security_Registration_Screen_Message_Default");
			Translations tr = security.getMessages().getTranslations("Access_Add_User_Message_Top");
			String text = (tr != null ? tr.getFirstString() : "");
			// Discard a default message that belongs to the other mode
			if ((mode == SecurityMode.CODE_REQUIRED && text.equals(defaultRegistration)) ||
				(mode == SecurityMode.REGISTER && text.equals(defaultAddUser)))
				text = "";
			// Same rule as the title: a blank or discarded message is replaced by the default for
			// the current mode.
			if (StringUtils.isBlank(text))
				text = (mode == SecurityMode.CODE_REQUIRED ? defaultAddUser : defaultRegistration);
			text = StringUtils.convertLtGtToAngleBrackets(text);
			setTextInTextArea(txtAddUserScreenMessageTop, text);
		}

		if (txtAddUserScreenMessageBottom != null) {
			// The bottom message has no default text, so a missing translation shows an empty
			// area.
			Translations tr = security.getMessages().getTranslations("Access_Add_User_Message_Bottom");
			String text = (tr != null ? tr.getFirstString() : "");
			text = StringUtils.convertLtGtToAngleBrackets(text);
			setTextInTextArea(txtAddUserScreenMessageBottom, text);
		}
		
		if (chkAllowSkipRegistration != null) {
			// When skipping is not allowed, the radio buttons keep their construction state (Every
			// Time selected) and the spinner keeps its initial value of 3.
			boolean skipAllowed = security.getFeatures().hasFeature("register-allow-skip");
			chkAllowSkipRegistration.setSelected(skipAllowed);
			if (skipAllowed) {
				SkipAction action = security.getRegistrationSkipAction();
				switch (action) {
					case EVERY_TIME:
						radEveryTime.setSelected(true);
						break;
					case NEVER_AGAIN:
						radNeverAgain.setSelected(true);
						break;
					case AFTER_DAYS:
						radAfterDays.setSelected(true);
						// A missing day count falls back to 3, the same value the spinner starts
						// with.
						int numDays = security.getFeatures().getIntegerValue("register-skip-days", 3);
						spnSkipNumDays.setValue(numDays);
						break;
				}
			}	
		}
		
		if (radPathAppSpecific != null) {
			// Selects the radio button matching the stored database path; this replaces the App
			// Specific default set when the tab was built.
			SecurityDatabasePath path = security.getUsersDatabasePath();
			switch (path) {
				case APP_SPECIFIC:
					radPathAppSpecific.setSelected(true);
					break;
				case TOP_LEVEL:
					radPathTopLevel.setSelected(true);
					break;
			}
		}
		
		if (txtShowAccessCodeScreenTitle != null) {
			Translations tr = security.getMessages().getTranslations("Access_Show_Code_Title");
			String text = (tr != null ? tr.getFirstString() : getString("App_Security_Show_Access_Code_Screen_Title_Default"));
			text = StringUtils.convertLtGtToAngleBrackets(text);
			txtShowAccessCodeScreenTitle.setText(text);
		}

		if (txtShowAccessCodeScreenMessage != null) {
			Translations tr = security.getMessages().getTranslations("Access_Show_Code_Message");
			String text = (tr != null ? tr.getFirstString() : getString("App_Security_Show_Access_Code_Screen_Message_Default"));
			text = StringUtils.convertLtGtToAngleBrackets(text);
			setTextInTextArea(txtShowAccessCodeScreenMessage, text);
		}
		
		if (mUserDetailsTable != null) {
			// The app definition is set again before the refresh, so the table reads the details
			// from the same definition whose Security is being edited.
			mUserDetailsTable.setAppDefinition(getAppDefinition());
			mUserDetailsTable.updateTable();
		}
		
		if (txtRegistrationCompletedTitle != null) {
			Translations tr = security.getMessages().getTranslations("Access_Registration_Completed_Title");
			String text = (tr != null ? tr.getFirstString() : getString("App_Security_Registration_Completed_Screen_Title_Default"));
			text = StringUtils.convertLtGtToAngleBrackets(text);
			txtRegistrationCompletedTitle.setText(text);
		}

		if (txtRegistrationCompletedMessage != null) {
			Translations tr = security.getMessages().getTranslations("Access_Registration_Completed_Message");
			String text = (tr != null ? tr.getFirstString() : getString("App_Security_Registration_Completed_Screen_Message_Default"));
			text = StringUtils.convertLtGtToAngleBrackets(text);
			setTextInTextArea(txtRegistrationCompletedMessage, text);
		}
		
		if (cbxMessageLanguage != null) {
			// Filled with the app's interface languages; any action event this fires calls
			// updateMessages, and updateMessages also runs explicitly below once the combo holds
			// its items.
			cbxMessageLanguage.setWritingSystems(getAppDefinition().getAppConfig().getInterfaceLanguages());
		}
		
		// Order matters: messages are loaded after the language combo is filled so they follow its
		// selection, and enableDisableControls runs last so the skip controls match the checkbox
		// and radio state just restored.
		updateMessages();
		updateImagePage();
		updateStylesPage();
		
		enableDisableControls();
		
		mPauseListeners = false;
	}

	/**
	 * Selects the first combo item whose first letter matches the stored algorithm. For example, a
	 * stored "BB" uses "B" and selects "B - Bravo"; a blank value uses "D". If no item matches,
	 * the selection stays on the item the combo selected when it was filled.
	 */
	private void updateAlgorithmComboBox() {
		String algorithm = getSecurity().getFeatures().getValue("access-code-algorithm");
		if (StringUtils.isBlank(algorithm))
			algorithm = "D";
		
		for (int i = 0; i < cbxAlgorithm.getItemCount(); i++) {
			String itemName = cbxAlgorithm.getItemAt(i);
			if (itemName.startsWith(algorithm.substring(0, 1))) {
				cbxAlgorithm.setSelectedIndex(i);
				break;	// exit for loop
			}
		}
	}

	/*-----------------------------------------------------------------------
	 * Purpose: Shows the messages in the language selected in the message language
	 *              combo box, falling back to the default text for that language
	 *              when no translation has been stored.
	 -----------------------------------------------------------------------*/
	private void updateMessages() {
		// The previous pause state is restored, not cleared, because this runs both from
		// initialiseDialogContents (already paused, which must stay paused) and from the language
		// combo listener (not paused).
		boolean savedListenerState = mPauseListeners;
		mPauseListeners = true;
		
		Security security = getSecurity();
		
		// Language code chosen in the combo, or Translations.DEFAULT when the combo is absent or
		// has no selection.
		String messageLang = getCurrentMessageLanguage();
		
		if (txtExplainPermissionMessage != null) {
			// A null result means no translation is stored for this language, so the localized
			// default text for that language is shown instead.
			String text = security.getMessages().getTranslatedString("Access_Explain_Permission", messageLang);
			if (text == null)
				text = getString("App_Security_Explain_Permission_Message_Default", messageLang);
			text = StringUtils.convertLtGtToAngleBrackets(text);
			setTextInTextArea(txtExplainPermissionMessage, text);
		}

		if (txtCodeIncorrectMessage != null) {
			String text = security.getMessages().getTranslatedString("Access_Code_Incorrect", messageLang);
			if (text == null)
				text = getString("App_Security_Code_Incorrect_Message_Default", messageLang);
			text = StringUtils.convertLtGtToAngleBrackets(text);
			setTextInTextArea(txtCodeIncorrectMessage, text);
		}
		
		if (txtPermissionDeniedMessage != null) {
			String text = security.getMessages().getTranslatedString("Access_Permission_Denied", messageLang);
			if (text == null)
				text = getString("App_Security_Permission_Denied_Message_Default", messageLang);
			text = StringUtils.convertLtGtToAngleBrackets(text);
			setTextInTextArea(txtPermissionDeniedMessage, text);
		}
		
		mPauseListeners = savedListenerState;
	}
	
	/**
	 * Writes the controls of the current mode into Security on every edit. Each case touches only
	 * the controls that its mode's tabs create, which is why no null checks are needed here; a
	 * control from another mode is never read. Nothing is written while mPauseListeners is set.
	 */
	private void saveDialogContents() {
		if (!mPauseListeners) {
			Security security = getSecurity();
			TranslationMappings messages = security.getMessages();
			
			// Save stuff
			switch(getSecurityMode()) {
				case CODE_REQUIRED:
					// Key and PIN are trimmed, so surrounding spaces typed by the user are never
					// stored.
					security.setKey(txtKey.getText().trim());
					saveAlgorithm(security);
					security.setPin(txtPin.getText().trim());
					security.setAccessCodeLength((Integer)spnNumDigits.getValue());
					security.getFeatures().setBooleanValue("require-internet", chkRequireInternet.isSelected());
					
					// The titles use the one-argument addTranslation, which passes no language,
					// while saveMessage passes the language selected in the message language
					// combo.
					security.getMessages().getOrAdd("Access_Input_Title").addTranslation(txtInputTitle.getText().trim());
					saveMessage("Access_Input_Info", txtInputMessage, messages);
					
					messages.getOrAdd("Access_Add_User_Title").addTranslation(txtAddUserScreenTitle.getText().trim());
					saveMessage("Access_Add_User_Message_Top", txtAddUserScreenMessageTop, messages);
					saveMessage("Access_Add_User_Message_Bottom", txtAddUserScreenMessageBottom, messages);
					
					messages.getOrAdd("Access_Show_Code_Title").addTranslation(txtShowAccessCodeScreenTitle.getText().trim());
					saveMessage("Access_Show_Code_Message", txtShowAccessCodeScreenMessage, messages);
					
					saveMessage("Access_Explain_Permission", txtExplainPermissionMessage, messages);
					saveMessage("Access_Code_Incorrect", txtCodeIncorrectMessage, messages);
					break;
				case REGISTER:
					messages.getOrAdd("Access_Add_User_Title").addTranslation(txtAddUserScreenTitle.getText().trim());
					saveMessage("Access_Add_User_Message_Top", txtAddUserScreenMessageTop, messages);
					saveMessage("Access_Add_User_Message_Bottom", txtAddUserScreenMessageBottom, messages);
					
					// When the box is clear only the flag is written; any stored skip action and
					// day count are left as they were.
					security.getFeatures().setBooleanValue("register-allow-skip", chkAllowSkipRegistration.isSelected());
					if (chkAllowSkipRegistration.isSelected()) {
						security.getFeatures().setValue("register-skip-action", getSkipAction().getText());
						// The day count is written only for the After Days action, so the
						// spinner's value is ignored for the other two choices.
						if (getSkipAction() == SkipAction.AFTER_DAYS)
							security.getFeatures().setIntegerValue("register-skip-days", (Integer)spnSkipNumDays.getValue());
					}
					
					messages.getOrAdd("Access_Registration_Completed_Title").addTranslation(txtRegistrationCompletedTitle.getText().trim());
					saveMessage("Access_Registration_Completed_Message", txtRegistrationCompletedMessage, messages);
					
					// Stores the text form of whichever path radio button is selected;
					// getUsersDatabasePath treats anything other than Top Level as App Specific.
					security.getFeatures().setValue("users-database-path", getUsersDatabasePath().getText());
					break;
				case RESTRICTED_DEVICES:
					saveMessage("Access_Explain_Permission", txtExplainPermissionMessage, messages);
					saveMessage("Access_Permission_Denied", txtPermissionDeniedMessage, messages);
					break;
			}
			
			// Runs after each save so the skip controls follow the checkbox and radio buttons
			// immediately.
			enableDisableControls();
		}
	}

	/**
	 * Parses out the single letter in the item name selected (the rest is something like " - Delta").
	 */
	private void saveAlgorithm(Security security) {
		// A null or blank selection saves "D". For example, "C - Charlie" saves "C", and "B -
		// Bravo" saves "BB", the same value initAlgorithmComboBox checks to add the Bravo item.
		String algorithm = (String)cbxAlgorithm.getSelectedItem();
		algorithm = (StringUtils.isNotBlank(algorithm) ? algorithm.substring(0, 1) : "D");
		if (algorithm.equals("B"))
			algorithm = "BB";
		security.getFeatures().setValue("access-code-algorithm", algorithm);
	}
	
	/**
	 * Stores one text area as the translation for the selected message language. A null area means
	 * its tab was not built and nothing is written. Non-blank text is converted so that only the
	 * a, b, i and u tags are kept as markup; blank text is stored as an empty translation instead
	 * of being skipped.
	 */
	private void saveMessage(String messageId, JTextArea txtArea, TranslationMappings messages) {
		if (txtArea != null) {
			String[] allowableTags = { "a", "b", "i", "u" };
			String text = getTextFromTextArea(txtArea);
			String translationLang = getCurrentMessageLanguage();
			if (StringUtils.isNotBlank(text)) {
				text = StringUtils.convertAngleBracketsForXml(text, allowableTags, null);
				messages.getOrAdd(messageId).addTranslation(translationLang, text);
			}
			else
				messages.getOrAdd(messageId).addTranslation(translationLang, "");
		}
	}

	/**
	 * Only the skip-registration controls depend on other controls. The day spinner needs both the
	 * checkbox and After Days; for example, with the box checked and Never Again selected, the
	 * radio buttons are enabled but the spinner is not.
	 */
	private void enableDisableControls() {
		// Skip Registration
		if (chkAllowSkipRegistration != null) {
			boolean skip = chkAllowSkipRegistration.isSelected();
			lblSkipAction.setEnabled(skip);
			radNeverAgain.setEnabled(skip);
			radEveryTime.setEnabled(skip);
			radAfterDays.setEnabled(skip);
			spnSkipNumDays.setEnabled(skip && radAfterDays.isSelected());
		}
	}
	
	private String getCurrentMessageLanguage() {
		// The combo exists only where the messages tab was built, so in REGISTER mode this always
		// returns Translations.DEFAULT.
		WritingSystem messageLang = (cbxMessageLanguage != null ? cbxMessageLanguage.getSelectedWritingSystem() : null);
		return (messageLang != null ? messageLang.getCode() : Translations.DEFAULT);
	}

	/**
	 * Builds a key by picking len characters independently from a 62-character alphanumeric
	 * alphabet with nextInt(62). For len 10 there are 62^10, about 8.4 × 10^17, possible keys; a
	 * len of 0 returns an empty string.
	 */
	private String generateRandomKey(int len) {
		char[] charsAlphaNumeric = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray(); 
		StringBuilder sb = new StringBuilder(); 
		for (int i = 0; i < len; i++) { 
			char c = charsAlphaNumeric[mRandom.nextInt(charsAlphaNumeric.length)]; 
			sb.append(c); 
		} 
		return sb.toString(); 
	}

	/**
	 * Builds the code length, key, algorithm, PIN and internet controls; the three listener kinds
	 * all call saveDialogContents, so every edit is written to Security at once.
	 */
	private JPanel buildAccessCodeTab() {
		SimpleDocumentListener docListener;
		ActionListener actionListener;
		ChangeListener changeListener;

		JPanel panel = new JPanel();
		// Column and row specs in dialog units; each component constraint below reads "column,
		// row, column span, row span".
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 60dlu, 40dlu, 60dlu, 30dlu, 50dlu, 60dlu, 10dlu:grow, 12dlu",
				"12dlu, pref, 4dlu, 15dlu, 16dlu, pref, 4dlu, 15dlu, 16dlu, pref, 4dlu, 15dlu, 12dlu, 15dlu");
		panel.setLayout(layout);

		docListener = (DocumentEvent e) -> {
			saveDialogContents();
		};
		actionListener = (ActionEvent e) -> {
			saveDialogContents();
		};
		changeListener = (ChangeEvent e) -> {
			saveDialogContents();
		};

		JLabel lbl = buildMultiLineLabel(getString("App_Security_Access_Code_Length_Info"));
		panel.add(lbl, "2, 2, 8, 1");
		
		lbl = buildLabel(getString("Code Length"));
		panel.add(lbl, "3, 4, 1, 1");

		// Starts at 8 digits and allows 2 to 20 in steps of 1; initialiseDialogContents then sets
		// the stored length.
		SpinnerModel sm = new SpinnerNumberModel(8, 2, 20, 1);
		spnNumDigits = new JSpinner(sm);
		spnNumDigits.addChangeListener(changeListener);
		panel.add(spnNumDigits, "4, 4, 1, 1");

		lbl = buildMultiLineLabel(getString("App_Security_Access_Code_Key_Info"));
		panel.add(lbl, "2, 6, 8, 1");

		lbl = buildLabel(getString("Key"));
		panel.add(lbl, "3, 8, 1, 1");

		txtKey = new JTextField();
		txtKey.getDocument().addDocumentListener(docListener);
		panel.add(txtKey, "4, 8, 2, 1");

		lbl = buildLabel(getString("Algorithm"));
		panel.add(lbl, "7, 8, 1, 1");

		cbxAlgorithm = new JComboBox<String>();
		// Items are added before the action listener is attached: adding the first item selects it
		// and fires an action event, which would otherwise run saveDialogContents while txtPin and
		// later controls are still null.
		initAlgorithmComboBox();
		cbxAlgorithm.addActionListener(actionListener);
		panel.add(cbxAlgorithm, "8, 8, 1, 1");
		
		lbl = buildMultiLineLabel(getString("App_Security_PIN_Info"));
		panel.add(lbl, "2, 10, 8, 1");

		lbl = buildLabel(getString("App_Security_PIN"));
		panel.add(lbl, "3, 12, 1, 1");
		txtPin = new JTextField();
		txtPin.getDocument().addDocumentListener(docListener);
		panel.add(txtPin, "4, 12, 1, 1");
		
		// This checkbox has no listener of its own; its state is written by the next save,
		// triggered by another control or by confirm.
		chkRequireInternet = new JCheckBox(getString("App_Security_Require_Internet"));
		panel.add(chkRequireInternet, "2, 14, 8, 1");

		return panel;
	}

	/**
	 * Fills the algorithm menu: the algorithm stored in the features is added if it is
	 * Alpha, Bravo or Charlie, and Delta is always added last. The items look like:
	 *    A - Alpha
	 *    B - Bravo
	 *    C - Charlie
	 *    D - Delta
	 */
	private void initAlgorithmComboBox() {
		// For example, a stored "BB" yields "B - Bravo" then "D - Delta", while the default "D"
		// yields only Delta. The first item added becomes the selection, which
		// updateAlgorithmComboBox later adjusts.
		String algorithm = getSecurity().getFeatures().getValueOrDefault("access-code-algorithm", "D");
		if (algorithm.equals("A")) {
			cbxAlgorithm.addItem("A - Alpha");
		}
		if (algorithm.equals("BB")) {
			cbxAlgorithm.addItem("B - Bravo");
		}
		if (algorithm.equals("C")) {
			cbxAlgorithm.addItem("C - Charlie");
		}
		cbxAlgorithm.addItem("D - Delta");
	}

	/**
	 * Builds the title field, preview button and message area for the screen where the access code
	 * is entered.
	 */
	private JPanel buildInputScreenTab() {
		SimpleDocumentListener docListener;
		
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 60dlu, 30dlu, 80dlu, 20dlu:grow, 60dlu, 12dlu",
				"12dlu, pref, 8dlu, pref, 2dlu, 15dlu, 12dlu, pref, 2dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu");
		panel.setLayout(layout);

		docListener = (DocumentEvent e) -> {
			saveDialogContents();
		};

		JLabel lbl = buildMultiLineLabel(getString("App_Security_Input_Screen_Info"));
		panel.add(lbl, "2, 2, 6, 1");

		lbl = buildLabel(getString("App_Security_Screen_Title"));
		panel.add(lbl, "2, 4, 6, 1");

		txtInputTitle = new JTextField();
		txtInputTitle.getDocument().addDocumentListener(docListener);
		panel.add(txtInputTitle, "3, 6, 3, 1");

		JButton btnTestAddScreen = new JButton(getString("App_Security_Button_Test"));
		panel.add(btnTestAddScreen, "7, 6, 1, 1");
		// The preview saves first, so the generated page reflects what is currently typed.
		btnTestAddScreen.addActionListener((ActionEvent e) -> {
			testInputScreen();
        });

		lbl = buildLabel(getString("App_Security_Screen_Message_Info"));
		panel.add(lbl, "2, 8, 6, 1");

		txtInputMessage = buildTextArea(docListener);
		JScrollPane scrollPane = new JScrollPane(txtInputMessage);
		panel.add(scrollPane, "3, 10, 4, 7");

		return panel;
	}
	
	/**
	 * Shared by CODE_REQUIRED and REGISTER; only the info text depends on the mode, and
	 * initialiseDialogContents picks the mode's default title and message.
	 */
	private JPanel buildAddUserScreenTab() {
		SimpleDocumentListener docListener;
		
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		// =================================================================================================================
		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 60dlu, 30dlu, 80dlu, 20dlu:grow, 12dlu, 60dlu, 12dlu",
				"12dlu, pref, 8dlu, pref, 2dlu, 15dlu, 8dlu, pref, 3dlu, 15dlu, 15dlu, 15dlu, 8dlu, pref, 3dlu, 15dlu, 15dlu, 15dlu");
		infoPanel.setLayout(layout);

		docListener = (DocumentEvent e) -> {
			saveDialogContents();
		};

		// Picks the explanation for the add-user screen in CODE_REQUIRED mode and for the
		// registration screen in any other mode.
		String infoId = (getSecurityMode() == SecurityMode.CODE_REQUIRED ?
				"App_Security_Add_User_Screen_Info" :
				"App_Security_Registration_Screen_Info");
		JLabel lbl = buildMultiLineLabel(getString(infoId));
		infoPanel.add(lbl, "2, 2, 6, 1");
		
		lbl = buildLabel(getString("App_Security_Screen_Title"));
		infoPanel.add(lbl, "2, 4, 6, 1");

		txtAddUserScreenTitle = new JTextField();
		txtAddUserScreenTitle.getDocument().addDocumentListener(docListener);
		infoPanel.add(txtAddUserScreenTitle, "3, 6, 3, 1");
		
		JButton btnTestAddScreen = new JButton(getString("App_Security_Button_Test"));
		infoPanel.add(btnTestAddScreen, "8, 6, 1, 1");
		btnTestAddScreen.addActionListener((ActionEvent e) -> {
			testAddScreen();
        });
		
		lbl = buildLabel(getString("App_Security_Add_User_Message_Top"));
		infoPanel.add(lbl, "2, 8, 6, 1");

		txtAddUserScreenMessageTop = buildTextArea(docListener);
		JScrollPane scrollPane1 = new JScrollPane(txtAddUserScreenMessageTop);
		infoPanel.add(scrollPane1, "3, 10, 4, 3");

		lbl = buildLabel(getString("App_Security_Add_User_Message_Bottom"));
		infoPanel.add(lbl, "2, 14, 6, 1");

		txtAddUserScreenMessageBottom = buildTextArea(docListener);
		JScrollPane scrollPane2 = new JScrollPane(txtAddUserScreenMessageBottom);
		infoPanel.add(scrollPane2, "3, 16, 4, 3");

		// Placed at PAGE_START so the form keeps its preferred height instead of stretching with
		// the dialog.
		panel.add(infoPanel, BorderLayout.PAGE_START);
 
		return panel;
	}

	/**
	 * Builds the allow-skip checkbox, the three skip-action radio buttons in one group, and the
	 * day spinner; each of them calls saveDialogContents when it changes.
	 */
	private JPanel buildSkipRegistrationTab() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		// =================================================================================================================
		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 40dlu, 50dlu, 20dlu:grow, 12dlu, 60dlu, 12dlu",
				"12dlu, pref, 6dlu, 15dlu, 16dlu, pref, 6dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 4dlu, 15dlu");
		infoPanel.setLayout(layout);

		ActionListener actionListener = (ActionEvent e) -> {
			saveDialogContents();
		};
		ChangeListener changeListener = (ChangeEvent e) -> {
			saveDialogContents();
		};

		JLabel lbl = buildMultiLineLabel(getString("App_Security_Skip_Registration_Info"));
		infoPanel.add(lbl, "2, 2, 6, 1");
		
		chkAllowSkipRegistration = new JCheckBox(getString("App_Security_Allow_Skip_Registration"));
		infoPanel.add(chkAllowSkipRegistration, "3, 4, 5, 1");
		chkAllowSkipRegistration.addActionListener(actionListener);

		lblSkipAction = buildMultiLineLabel(getString("App_Security_Skip_Registration_Action"));
		infoPanel.add(lblSkipAction, "2, 6, 6, 1");
		
		ButtonGroup buttonGroup = new ButtonGroup();
		// Item events fire for both the button being deselected and the one being selected, so one
		// click runs saveDialogContents twice; each run writes the same final state.
		ItemListener itemListener = (ItemEvent e) -> {
			saveDialogContents();
		};
		
		// Every Time starts selected, matching the action used when nothing else is chosen.
		radEveryTime = new JRadioButton(getString("App_Security_Skip_Registration_Action_Every_Time"), true);
		infoPanel.add(radEveryTime, "3, 8, 5, 1");
		buttonGroup.add(radEveryTime);
		radEveryTime.addItemListener(itemListener);
		
		radNeverAgain = new JRadioButton(getString("App_Security_Skip_Registration_Action_Never_Again"), false);
		infoPanel.add(radNeverAgain, "3, 10, 5, 1");
		buttonGroup.add(radNeverAgain);
		radNeverAgain.addItemListener(itemListener);
		
		radAfterDays = new JRadioButton(getString("App_Security_Skip_Registration_Action_After_Days"), false);
		infoPanel.add(radAfterDays, "3, 12, 5, 1");
		buttonGroup.add(radAfterDays);
		radAfterDays.addItemListener(itemListener);
		
		// Starts at 3 days and allows 1 to 365.
		SpinnerModel modelCode = new SpinnerNumberModel(3, 1, 365, 1);
	    spnSkipNumDays = new JSpinner(modelCode);
		infoPanel.add(spnSkipNumDays, "4, 14, 1, 1");
	    spnSkipNumDays.addChangeListener(changeListener);

		panel.add(infoPanel, BorderLayout.PAGE_START);
 
		return panel;
	}

	/**
	 * Never Again is checked first, then After Days; with neither selected the result is Every
	 * Time.
	 */
	private SkipAction getSkipAction() {
		SkipAction action;
		if (radNeverAgain.isSelected())
			action = SkipAction.NEVER_AGAIN;
		else if (radAfterDays.isSelected())
			action = SkipAction.AFTER_DAYS;
		else
			action = SkipAction.EVERY_TIME;
		return action;
	}

	/**
	 * Only an explicit Top Level selection gives TOP_LEVEL; any other state gives APP_SPECIFIC.
	 */
	private SecurityDatabasePath getUsersDatabasePath() {
		SecurityDatabasePath action;
		if (radPathTopLevel.isSelected())
			action = SecurityDatabasePath.TOP_LEVEL;
		else
			action = SecurityDatabasePath.APP_SPECIFIC;
		return action;
	}

	/**
	 * Builds the explanation, the user details table and its add, edit, remove and view-data
	 * buttons.
	 */
	private JPanel buildUserDetailsTab() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		// =================================================================================================================
		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 10dlu:grow, 12dlu",
				"12dlu, pref, 4dlu");
		infoPanel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("App_Security_Add_User_Screen_User_Details_Info"));
		infoPanel.add(lbl, "2, 2, 1, 1");
		
		// =================================================================================================================
		JPanel middlePanel = new JPanel();
		middlePanel.setLayout(new BorderLayout());
		
		JPanel tablePanel = new JPanel();
		tablePanel.setLayout(new BorderLayout());

		SecurityUserDetailsTablePane.UserDetailChangeListener detailListener =
				(int row) -> {
					btnEditDetail.setEnabled(row >= 0);
					btnRemoveDetail.setEnabled(row >= 0);
        };
        mUserDetailsTable = new SecurityUserDetailsTablePane(getSettings(), detailListener);
		mUserDetailsTable.setAppDefinition(mApp);
		mUserDetailsTable.setBorder(SwingUtils.createLineBorderWithPadding(
					dialogUnitYToPixels(2), dialogUnitXToPixels(12),
					dialogUnitYToPixels(2), 0, Color.LIGHT_GRAY));
		tablePanel.add(mUserDetailsTable, BorderLayout.CENTER);
		
		middlePanel.add(tablePanel, BorderLayout.CENTER);

		// right-side button panel
		JPanel rightPanel = new JPanel();
		middlePanel.add(rightPanel, BorderLayout.EAST);
		
		FormLayout rightLayout = new FormLayout(
				"12dlu, 70dlu, 12dlu",
				"3dlu, 15dlu, 6dlu, 15dlu, 12dlu, 15dlu, 24dlu, 15dlu");
		rightPanel.setLayout(rightLayout);

		JButton btnAddDetail = new JButton(getString("Button_Add"));
		rightPanel.add(btnAddDetail, "2, 2, 1, 1");
		btnAddDetail.addActionListener((ActionEvent e) -> {
			mUserDetailsTable.addDetail();
        });

		btnEditDetail = new JButton(getString("Button_Edit"));
		rightPanel.add(btnEditDetail, "2, 4, 1, 1");
		btnEditDetail.addActionListener((ActionEvent e) -> {
			mUserDetailsTable.editSelectedDetail();
        });

		btnRemoveDetail = new JButton(getString("Button_Remove"));
		rightPanel.add(btnRemoveDetail, "2, 6, 1, 1");
		btnRemoveDetail.addActionListener((ActionEvent e) -> {
			mUserDetailsTable.deleteSelectedDetails();
        });

		// Opens an HTML viewer for the users database, written by launchDatabaseViewer.
		JButton btnDbViewer = new JButton(getString("App_Security_Button_View_Data"));
		rightPanel.add(btnDbViewer, "2, 8, 1, 1");
		btnDbViewer.addActionListener((ActionEvent e) -> {
			launchDatabaseViewer();
        });
        
		// =================================================================================================================
		panel.add(infoPanel, BorderLayout.PAGE_START);
		panel.add(middlePanel, BorderLayout.CENTER);

		return panel;
	}
	
	/**
	 * Creates the UsersViewer.html database viewer, and launches it.
	 */
	private void launchDatabaseViewer() {
		// Writes UsersViewer.html into a folder named after the app's package under the HTML
		// output directory, replacing any earlier copy, then opens it.
		UsersDatabaseHtmlWriter writer = new UsersDatabaseHtmlWriter(getAppDefinition());
		String html = writer.getHtmlForDatabaseViewer();
		String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(), getAppDefinition().getPackageName());
		String filename = FileUtils.fileSep(destDir, "UsersViewer.html");
		FileUtils.writeToFile(html, filename);
		FileUtils.viewHtmlFile(filename);
	}

	/**
	 * Builds the title, preview button and message area for the screen shown after registration.
	 */
	private JPanel buildRegistrationCompletedScreenTab() {
		SimpleDocumentListener docListener;
		
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 60dlu, 30dlu, 80dlu, 20dlu:grow, 60dlu, 12dlu",
				"12dlu, pref, 8dlu, pref, 2dlu, 15dlu, 12dlu, pref, 2dlu, pref, 4dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu");
		panel.setLayout(layout);

		docListener = (DocumentEvent e) -> {
			saveDialogContents();
		};

		JLabel lbl = buildMultiLineLabel(getString("App_Security_Registration_Completed_Screen_Info"));
		panel.add(lbl, "2, 2, 6, 1");

		lbl = buildLabel(getString("App_Security_Screen_Title"));
		panel.add(lbl, "2, 4, 6, 1");

		txtRegistrationCompletedTitle = new JTextField();
		txtRegistrationCompletedTitle.getDocument().addDocumentListener(docListener);
		panel.add(txtRegistrationCompletedTitle, "3, 6, 3, 1");

		JButton btnTestAddScreen = new JButton(getString("App_Security_Button_Test"));
		panel.add(btnTestAddScreen, "7, 6, 1, 1");
		btnTestAddScreen.addActionListener((ActionEvent e) -> {
			testRegistrationCompletedScreen();
        });

		lbl = buildLabel(getString("App_Security_Screen_Message_Info"));
		panel.add(lbl, "2, 8, 6, 1");

		lbl = buildMultiLineLabel(getString("App_Security_Registration_Completed_Screen_Message_Info"));
		panel.add(lbl, "2, 10, 6, 1");

		txtRegistrationCompletedMessage = buildTextArea(docListener);
		JScrollPane scrollPane = new JScrollPane(txtRegistrationCompletedMessage);
		panel.add(scrollPane, "3, 12, 4, 7");

		return panel;
	}
	
	/**
	 * Builds the title and message fields for the screen that shows a generated access code; this
	 * tab has no preview button.
	 */
	private JPanel buildShowAccessCodeScreenTab() {
		SimpleDocumentListener docListener;
		
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		// =================================================================================================================
		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 60dlu, 30dlu, 80dlu, 20dlu:grow, 60dlu, 12dlu",
				"12dlu, pref, 8dlu, pref, 2dlu, 15dlu, 8dlu, pref, 2dlu, 15dlu, 15dlu, 15dlu, 15dlu");
		infoPanel.setLayout(layout);

		docListener = (DocumentEvent e) -> {
			saveDialogContents();
		};

		JLabel lbl = buildMultiLineLabel(getString("App_Security_Show_Access_Code_Screen_Info"));
		infoPanel.add(lbl, "2, 2, 6, 1");

		lbl = buildLabel(getString("App_Security_Screen_Title"));
		infoPanel.add(lbl, "2, 4, 6, 1");

		txtShowAccessCodeScreenTitle = new JTextField();
		txtShowAccessCodeScreenTitle.getDocument().addDocumentListener(docListener);
		infoPanel.add(txtShowAccessCodeScreenTitle, "3, 6, 3, 1");

		lbl = buildLabel(getString("App_Security_Screen_Message_Info"));
		infoPanel.add(lbl, "2, 8, 6, 1");

		txtShowAccessCodeScreenMessage = buildTextArea(docListener);
		JScrollPane scrollPane = new JScrollPane(txtShowAccessCodeScreenMessage);
		infoPanel.add(scrollPane, "3, 10, 4, 4");

		// =================================================================================================================
		panel.add(infoPanel, BorderLayout.PAGE_START);

		return panel;
	}
	
	/**
	 * Builds the language selector and the message areas. The explain-permission area is always
	 * created; the second area is the code-incorrect message in CODE_REQUIRED mode or the
	 * permission-denied message in RESTRICTED_DEVICES mode.
	 */
	private JPanel buildMessagesTab() {
		SimpleDocumentListener docListener;
		ActionListener languageChangeListener;
		
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		// =================================================================================================================
		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 60dlu, 30dlu, 100dlu, 20dlu:grow, 60dlu, 12dlu",
				"12dlu, 15dlu, 8dlu, pref, 4dlu, 15dlu, 15dlu, 12dlu, pref, 4dlu, 15dlu, 15dlu, 15dlu, 15dlu");
		infoPanel.setLayout(layout);

		docListener = (DocumentEvent e) -> {
			saveDialogContents();
		};
		// Changing the language only reloads the text areas for the new language; it does not
		// save, so text already typed was written by the document listener under the language
		// selected at the time.
		languageChangeListener = (ActionEvent e) -> {
				updateMessages();
			};

		JLabel lbl = buildLabel(getString("Language"));
		infoPanel.add(lbl, "2, 2, 2, 1");

		cbxMessageLanguage = new WritingSystemComboBox();
		// Adds a default item to the selector; when it is chosen, getCurrentMessageLanguage
		// returns that language's code or Translations.DEFAULT.
		cbxMessageLanguage.setIncludeDefaultItem(true);
		infoPanel.add(cbxMessageLanguage, "4, 2, 2, 1");
		cbxMessageLanguage.addActionListener(languageChangeListener);

		lbl = buildMultiLineLabel(getString("App_Security_Explain_Permission_Message_Info"));
		infoPanel.add(lbl, "2, 4, 6, 1");

		txtExplainPermissionMessage = buildTextArea(docListener);
		JScrollPane scrollPane = new JScrollPane(txtExplainPermissionMessage);
		infoPanel.add(scrollPane, "3, 6, 4, 2");
		
		if (isCodeRequired()) {
			lbl = buildMultiLineLabel(getString("App_Security_Code_Incorrect_Message_Info"));
			infoPanel.add(lbl, "2, 9, 6, 1");
	
			txtCodeIncorrectMessage = buildTextArea(docListener);
			scrollPane = new JScrollPane(txtCodeIncorrectMessage);
			infoPanel.add(scrollPane, "3, 11, 4, 2");
		} else if (getSecurity().getMode() == SecurityMode.RESTRICTED_DEVICES) {
			lbl = buildMultiLineLabel(getString("App_Security_Permission_Denied_Message_Info"));
			infoPanel.add(lbl, "2, 9, 6, 1");
	
			txtPermissionDeniedMessage = buildTextArea(docListener);
			scrollPane = new JScrollPane(txtPermissionDeniedMessage);
			infoPanel.add(scrollPane, "3, 11, 4, 3");
		}

		// =================================================================================================================
		panel.add(infoPanel, BorderLayout.PAGE_START);

		return panel;
	}
	
	private void testInputScreen() {
		// Saving first lets the writer, built from the same app definition, read the text
		// currently in the dialog.
		saveDialogContents();
		UsersDisplayWriter writer = new UsersDisplayWriter(getAppDefinition());
		writer.setExportType(ExportType.HTML);
		// Renders the code-entry screen with a fixed sample value and opens it as
		// input-screen.html.
		String html = writer.getHtmlForEnterAccessCodeScreen("1234567890123");
		writeTestHtmlToTempFolder(html, "input-screen.html");
	}
	
	private void testAddScreen() {
		saveDialogContents();
		UsersDisplayWriter writer = new UsersDisplayWriter(getAppDefinition());
		writer.setExportType(ExportType.HTML);
		String html = writer.getHtmlForAddUserScreen();
		writeTestHtmlToTempFolder(html, "add-user-screen.html");
	}
	
	private void testRegistrationCompletedScreen() {
		saveDialogContents();
		UsersDisplayWriter writer = new UsersDisplayWriter(getAppDefinition());
		writer.setExportType(ExportType.HTML);
		// Renders the registration-completed screen with a null argument and opens it as
		// reg-completed-screen.html.
		String html = writer.getHtmlForRegistrationCompletedScreen(null);
		writeTestHtmlToTempFolder(html, "reg-completed-screen.html");
	}

	/**
	 * For the test functions, write out to a temporary folder which consists of:
	 * 		filename.html
	 * 		illustrations/top_xyz.png, if there is one (top-image)
	 */
	private void writeTestHtmlToTempFolder(String html, String filename) {
		// The security folder under the builder's temp directory is created if missing, and each
		// preview file in it is overwritten.
		String tempDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "security");
		FileUtils.makeDirectories(tempDir);
		String tempFilename = FileUtils.fileSep(tempDir, filename);
		FileUtils.writeToFile(html, tempFilename);
		
		String illusFolder = FileManager.getIllustrationsFolder(getAppDefinition().getDataDir());
		// The top image is copied only when this path exists, so without an image file the preview
		// opens without it.
		String imgFilename = FileUtils.fileSep(illusFolder, getSecurity().getFeatures().getValue("top-image"));
		if (FileUtils.fileExists(imgFilename)) {
			String destFolder = FileUtils.fileSep(tempDir, "illustrations");
			String destFilename = FileUtils.fileSep(destFolder, FileUtils.filenameWithoutPath(imgFilename));
			FileUtils.makeDirectories(destFolder);
			FileUtils.copy(imgFilename, destFilename);
		}
		FileUtils.viewHtmlFile(tempFilename);
	}
	
	/**
	 * Builds the explanation text, the devices table and its add, edit and remove buttons; the
	 * info text depends on whether a code is required.
	 */
	private JPanel buildDevicesTab() {
		JPanel devicesTab = new JPanel();
		devicesTab.setLayout(new BorderLayout());

		JPanel topPanel = new JPanel(new BorderLayout());
		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 60dlu, 70dlu, 10dlu:grow, 12dlu",
				"12dlu, pref, 0dlu");
		infoPanel.setLayout(layout);
		
		// Administrators text in CODE_REQUIRED mode, devices text otherwise.
		String strId = (isCodeRequired() ? "App_Security_Administrators_Info" : "App_Security_Devices_Info");
		JLabel lblInfo = buildMultiLineLabel(getString(strId));
		infoPanel.add(lblInfo, "2, 2, 3, 1");

		topPanel.add(infoPanel, BorderLayout.CENTER);
		
		JPanel middlePanel = new JPanel();
		middlePanel.setLayout(new BorderLayout());
		
		JPanel tablePanel = new JPanel();
		tablePanel.setLayout(new BorderLayout());

		SecurityDevicesTablePane.DeviceChangeListener deviceListener =
				(int row) -> {
					btnEdit.setEnabled(row >= 0);
					btnRemove.setEnabled(row >= 0);
        };
        // The table is given the row listener defined above and the same app definition as the
        // dialog; initialiseDialogContents refreshes its rows.
        mDevicesTable = new SecurityDevicesTablePane(getSettings(), deviceListener);
		mDevicesTable.setAppDefinition(mApp);
		tablePanel.add(mDevicesTable, BorderLayout.CENTER);

		middlePanel.add(tablePanel, BorderLayout.CENTER);

		// right-side button panel
		JPanel rightPanel = new JPanel();
		middlePanel.add(rightPanel, BorderLayout.EAST);
		
		FormLayout rightLayout = new FormLayout(
				"12dlu, 60dlu, 12dlu",
				"28dlu, 15dlu, 6dlu, 15dlu, 12dlu, 15dlu");
		rightPanel.setLayout(rightLayout);

		JButton btnAdd = new JButton(getString("Button_Add"));
		rightPanel.add(btnAdd, "2, 2, 1, 1");
		btnAdd.addActionListener((ActionEvent e) -> {
			mDevicesTable.addDevice();
        });

		btnEdit = new JButton(getString("Button_Edit"));
		rightPanel.add(btnEdit, "2, 4, 1, 1");
		btnEdit.addActionListener((ActionEvent e) -> {
			mDevicesTable.editSelectedDevice();
        });

		btnRemove = new JButton(getString("Button_Remove"));
		rightPanel.add(btnRemove, "2, 6, 1, 1");
		btnRemove.addActionListener((ActionEvent e) -> {
			mDevicesTable.deleteSelectedDevices();
        });

		// add the panels
		devicesTab.add(topPanel, BorderLayout.PAGE_START);
		devicesTab.add(middlePanel, BorderLayout.CENTER);

		return devicesTab;
	}
	
	/**
	 * Builds the image preview on the left and the select button with filename and dimension
	 * labels on the right; updateImagePage fills them.
	 */
	private JPanel buildImageTab() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		// =================================================================================================================
		JPanel topPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 10dlu:grow, 12dlu",
				"12dlu, pref, 12dlu");
		topPanel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("App_Security_Image_Info"));
		topPanel.add(lbl, "2, 2, 1, 1");

		// =================================================================================================================

		panel.add(topPanel, BorderLayout.PAGE_START);
		
		// =================================================================================================================
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		
		Box leftPanel = Box.createVerticalBox();
		leftPanel.setBorder(new EmptyBorder(0, 48, 0, 12));
		
		mImagePicture = new ImagePanel(getSettings());
		// A 120 by 120 size is used when no image is shown.
		mImagePicture.setDefaultImageWidth(120);
		mImagePicture.setDefaultImageHeight(120);
		mImagePicture.setAlignmentX(Component.LEFT_ALIGNMENT);
		leftPanel.add(mImagePicture);
		mImagePicture.addMouseListener(new MouseAdapter() {
			    @Override
			    public void mouseClicked(MouseEvent e) {
			        // Only a double click with the left button opens the viewer.
			        if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
			        	viewImageInViewer();
			        }
			    }
			});
		
		bottomPanel.add(leftPanel, BorderLayout.WEST);
		
		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout());
		JPanel formPanel = new JPanel();
		layout = new FormLayout(
				"6dlu, 90dlu, 10dlu:grow, 6dlu",
				"0dlu, 15dlu, 12dlu, 12dlu, 0dlu, 12dlu, 6dlu, 12dlu, 0dlu, 12dlu");
		formPanel.setLayout(layout);
		mImageAddButton = new JButton();
		mImageAddButton.setText(getString("Button_Select_Image"));
		mImageAddButton.addActionListener((ActionEvent e) -> {
			selectImage();
		});
		formPanel.add(mImageAddButton, "2, 2, 1, 1");

		mImageFilenameTitle = buildBoldLabel(getString("Book_Story_Pages_Filename"));
		formPanel.add(mImageFilenameTitle, "2, 4, 2, 1");

		mImageFilenameLabel = buildLabel("");
		formPanel.add(mImageFilenameLabel, "2, 6, 2, 1");
		
		mImageDimensionsTitle = buildBoldLabel(getString("Book_Story_Pages_Dimensions"));
		formPanel.add(mImageDimensionsTitle, "2, 8, 2, 1");

		mImageDimensionsLabel = buildLabel("");
		formPanel.add(mImageDimensionsLabel, "2, 10, 2, 1");
		
		rightPanel.add(formPanel, BorderLayout.PAGE_START);
		
		bottomPanel.add(rightPanel, BorderLayout.CENTER);
		
		panel.add(bottomPanel, BorderLayout.CENTER);
		
		return panel;
	}

	private void viewImageInViewer() {
		// Resolves the top-image feature against the app's illustrations folder and opens the
		// viewer only when that file exists.
		String imgFilename = getSecurity().getFeatures().getValue("top-image");
		String fullFilename = FileUtils.fileSep(FileManager.getIllustrationsFolder(mApp.getDataDir()),
										   imgFilename);
		if (FileUtils.fileExists(fullFilename)) {
			ImageViewerDialog dlg = new ImageViewerDialog(getRootWindow(), getAppDefinition(),
														  fullFilename, getSettings());
			dlg.setVisible(true);
		}
	}
	
	private void selectImage() {
		// The chooser starts in the last image folder remembered in settings, or in the chooser's
		// default folder when that folder no longer exists.
		String startDir = getSettings().getDefaultFolder("images");
		if (!FileUtils.directoryExists(startDir))
			startDir = "";

		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		fileChooser.setDialogTitle(getString("Images_Select_Image"));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);

		// Only jpg, jpeg and png files can be picked; the accept-all filter is removed.
		FileNameExtensionFilter filter = new FileNameExtensionFilter(getString("Images") + " (*.jpg, *.png)", "jpg", "jpeg", "png");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(false);

		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			// Remembers the folder of the chosen file for the next time the chooser opens.
			getSettings().setDefaultFolder("images", FileUtils.filePath(fileChooser.getSelectedFile().getPath()));

			String imgFilename = fileChooser.getSelectedFile().getPath();
			ImageManager imgManager = new ImageManager(getAppDefinition());
			Images images = getAppDefinition().getAppConfig().getIllustrations();
			// Adds the file to the app's illustrations; the top-image feature is then set to the
			// bare filename whatever the result, and a warning is shown only when the add fails
			// and the manager has a message.
			boolean success = imgManager.addImage(images, imgFilename);
			getSecurity().getFeatures().setValue("top-image", FileUtils.filenameWithoutPath(imgFilename));
			if (!success && imgManager.hasErrorMessage()) {
				JOptionPane.showMessageDialog(this, imgManager.getErrorMessage(),
											  getSettings().getProgramName(),
											  JOptionPane.WARNING_MESSAGE);
			}
			
			// This method writes to Security directly rather than through saveDialogContents, so
			// the page is refreshed here; cancel's restore of the snapshot also undoes the
			// top-image feature.
			updateImagePage();
		}
	}
	
	private AppDefinition getAppDefinition() {
		return mApp;
	}
	
	/**
	 * Switches between the Add Image and Change Image states: with a top image set, the filename
	 * and its dimensions are shown; otherwise the labels are cleared and their titles hidden.
	 */
	private void updateImagePage() {
		if (mImagePicture != null) {
			String imgFilename = getSecurity().getFeatures().getValue("top-image");
			if (StringUtils.isNotBlank(imgFilename)) {
				mImageAddButton.setText(getString("Button_Change_Image"));
				mImageFilenameTitle.setVisible(true);
				mImageFilenameLabel.setText(imgFilename);
				mImageDimensionsTitle.setVisible(true);
				String fullFilename = FileUtils.fileSep(FileManager.getIllustrationsFolder(mApp.getDataDir()),
												   imgFilename);
				String dims = ImageUtils.getImageDimensionsAsString(fullFilename);
				mImageDimensionsLabel.setText(dims);
			} else {
				mImageAddButton.setText(getString("Button_Add_Image"));
				mImageFilenameTitle.setVisible(false);
				mImageFilenameLabel.setText("");
				mImageDimensionsTitle.setVisible(false);
				mImageDimensionsLabel.setText("");
			}
			updateImage();
		}
	}
	
	/**
	 * Loads the image from the illustrations folder, or blanks the preview when no top image is
	 * set.
	 */
	private void updateImage() {
		String imgFilename = getSecurity().getFeatures().getValue("top-image");
		if (StringUtils.isNotBlank(imgFilename)) {
			String fullFilename = FileUtils.fileSep(FileManager.getIllustrationsFolder(mApp.getDataDir()),
											   imgFilename);
			mImagePicture.updateImage(fullFilename, mApp);
		} else
			mImagePicture.blankImage();
	}

	/**
	 * Builds the database explanation, a documentation link, the path radio buttons and the rules
	 * button.
	 */
	private JPanel buildDatabaseTab() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 100dlu, 10dlu:grow, 12dlu",
				"12dlu, pref, 8dlu, pref, 20dlu, pref, 4dlu, 15dlu, 2dlu, 15dlu, 20dlu, pref, 6dlu, 15dlu");
		panel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("App_Security_Database_Info_1"));
		panel.add(lbl, "2, 2, 3, 1");

		LinkLabel lblLink = new LinkLabel(getString("App_Security_Database_Info_2"));
		panel.add(lblLink, "2, 4, 3, 1");
		lblLink.setListener(new LinkClickListener() {
		    @Override
		    public void onLinkClicked(String link) {
				FileUtils.openFile(getSettings().getBuildingAppsDocFilenameWithPath());
		    }
		    @Override
		    public String onGetLinkToolTip(String link) {
		        return getString("View_Documentation_Building_Apps");
		    }
		});
		
		lbl = buildMultiLineLabel(getString("App_Security_Database_Path"));
		panel.add(lbl, "2, 6, 3, 1");
		
		ButtonGroup group = new ButtonGroup();
		// The app-specific path shows the package name with dots replaced by hyphens; for example,
		// a package "org.example.app" shows " /apps/org-example-app/users/".
		String path = " /apps/" + getAppDefinition().getPackageName().replace('.', '-') + "/users/";
		// App Specific starts selected; initialiseDialogContents then selects the stored path.
		// These buttons have no listener, so the choice is written by the next save, triggered by
		// another control or by confirm.
		radPathAppSpecific = new JRadioButton(getString("App_Security_Database_Path_App_Specific") + path, true);
		panel.add(radPathAppSpecific, "3, 8, 2, 1");
		group.add(radPathAppSpecific);
		
		radPathTopLevel = new JRadioButton(getString("App_Security_Database_Path_Top_Level") + " /users/");
		panel.add(radPathTopLevel, "3, 10, 2, 1");
		group.add(radPathTopLevel);
		
		lbl = buildMultiLineLabel(getString("App_Security_Database_Rules_Info"));
		panel.add(lbl, "2, 12, 3, 1");

		JButton btnRules = new JButton(getString("Firebase_Database_Rules_Button"));
		panel.add(btnRules, "3, 14, 1, 1");
		btnRules.addActionListener((ActionEvent e) -> {
			showDatabaseRules();
        });

		return panel;
	}
	
	/**
	 * Shows the database rules in the Database Rules dialog box,
	 * using the database path currently selected in this dialog.
	 */
	private void showDatabaseRules() {
		// Temporarily store the selection in security.
		Security security = getAppDefinition().getAppConfig().getSecurity();
		// The stored path is saved so that it can be put back once setVisible returns; the path
		// chosen here reaches Security only through saveDialogContents.
		String savedPath = security.getFeatures().getValue("users-database-path");
		security.getFeatures().setValue("users-database-path", getUsersDatabasePath().getText());
		
		DatabaseRulesDialog dlg = new DatabaseRulesDialog(getRootWindow(), getSettings(), getAppDefinition());
		dlg.setVisible(true);
		
		// Restore original value.
		security.getFeatures().setValue("users-database-path", savedPath);
	}
	
	/**
	 * The table is created here, but its styles are loaded later by updateStylesPage.
	 */
	private JPanel buildStylesTab() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		mStylesTable = new StylesTablePane(getSettings(), true);

		panel.add(mStylesTable, BorderLayout.CENTER);

		return panel;
	}

	private void updateStylesPage() {
		if (mStylesTable != null) {
			// Adjusts the default styles in Security before they are shown; this runs after the
			// constructor's snapshot, so cancel reverts it.
			getSecurity().addRemoveDefaultStyles();
			mStylesTable.setAppDefinition(getAppDefinition());
			mStylesTable.setStyles(getSecurity().getStyles());
			mStylesTable.updateTable();
		}
	}
	
	private boolean isCodeRequired() {
		return (getSecurity().getMode() == SecurityMode.CODE_REQUIRED);
	}
	
	/**
	 * Static so it can be used in the super constructor call. Any "..." in the button label is
	 * removed; for example, "Register..." becomes "Register". A mode outside the three cases gives
	 * an empty title.
	 */
	private static String getDialogTitle(SecurityMode mode) {
		String title = "";
		switch (mode) {
			case RESTRICTED_DEVICES:
				title = StringManager.INSTANCE.getString("App_Security_Restricted_Users_Button_Devices");
				break;
			case CODE_REQUIRED:
				title = StringManager.INSTANCE.getString("App_Security_Restricted_Users_Button_Code");
				break;
			case REGISTER:
				title = StringManager.INSTANCE.getString("App_Security_Restricted_Users_Button_Register");
				break;
		}
		title = title.replace("...", "");
		return title;
	}

	private Security getSecurity() {
    	return mApp.getAppConfig().getSecurity();
    }
	
	private SecurityMode getSecurityMode() {
    	return getSecurity().getMode();
    }
    
    /**
     * Every edit was already written into the live Security, so cancel discards them by copying
     * the snapshot back over it after the base cancel has run.
     */
    @Override
	protected void cancel() {
		super.cancel();
		getSecurity().copyFrom(mSavedSecurity);
	}
    
	@Override
	protected void confirm() {
		// Saves once more before hiding, which writes controls that have no listener (the internet
		// checkbox and the path radio buttons) and a key generated during loading.
		mSuccess = true;
		saveDialogContents();
		setVisible(false);
	}
}
