/*
 * Builds and runs a Swing panel that edits the publishing section of an app definition. In manual
 * mode it shows a single information tab. In service mode it adds tabs for a Scriptoria project, a
 * store listing, ScriptureEarth (only when isSab is true) and publishing properties. Controls are
 * filled from the model by update and updateAppServiceTabs and written back by listeners such as
 * saveScriptoriaChanges and saveScriptureEarthChanges, while the mPauseListeners flag stops those
 * listeners from echoing loaded values back into the model. Scriptoria actions go through an
 * AppPublishingWorker that holds the login token, and each send, receive or status action checks
 * that token before it opens a PublishSendReceiveDialog. For service imports, a background thread
 * watches an output directory and schedules a listing refresh on the event dispatch thread.
 */
package org.renvaren.app.builder.common.publish;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.AppCheckerCallback;
import org.renvaren.app.builder.common.AppCheckerOptions;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.AppChangeListener;
import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.components.PublishMediaComboBox;
import org.renvaren.app.builder.common.dialog.publish.ImportGooglePlayListingDialog;
import org.renvaren.app.builder.common.panel.BasePanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.PublishPropertiesTablePane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.Publishing;
import org.renvaren.app.lib.common.config.PublishingMediaSyncMode;
import org.renvaren.app.lib.common.config.PublishingMode;
import org.renvaren.app.lib.common.config.ScriptureEarthRecord;
import org.renvaren.app.lib.common.config.ScriptureEarthRecords;
import org.renvaren.app.lib.common.config.StoreListing;
import org.renvaren.app.lib.common.config.StoreListings;
import org.renvaren.app.lib.common.utils.GooglePlayLanguages;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * In service mode the main tabs sit in a fixed order set by addScriptoriaTabs: info at 0,
 * Scriptoria at 1, store listing at 2, then ScriptureEarth only when isSab is true, and properties
 * last. updateAppPublishingTabs and moveToTab both rely on these positions.
 */
public class PublishingAppStorePanel extends BasePanel {
	/**
	 * Text for the logged-in user label whenever no token is held: at start, after logout and
	 * after checkToken finds an expired or missing token.
	 */
	private static final String EMPTY_EMAIL_STRING = "\u00a0\u00a0\u00a0\u00a0";
	/**
	 * Filled by updateLanguageCombo with the display names of languages that have a listing;
	 * changeLanguage maps the selected name back to a language code.
	 */
	private JComboBox<String> cbxLanguage;		// Store Listing
	/**
	 * These five listing panels are created by addTabs only when the store listing tab is built,
	 * so they stay null until service mode is first selected.
	 */
	private PublishDetailsPanel mDetailsPanel;
	private PublishWhatsNewPanel mWhatsNewPanel;
	private PublishScreenshotsPanel mScreenshotsPanel;
	private PublishIconPanel mIconPanel;
	private PublishFeatureGraphicPanel mFeatureGraphicPanel;
	/**
	 * Main tab strip; the info tab added in the constructor is always at index 0.
	 */
	private final JTabbedPane mMainTabs;
	/**
	 * Inner tab strip of the store listing tab, which moveToTab searches by panel class name.
	 */
	private JTabbedPane mTabs;
	private JRadioButton radManual;
	private JRadioButton radScriptoria;
	private JTextField txtProjectUrl;
	private JTextField txtScriptureEarthProjectIndex;
	private JTextField txtScriptureEarthProjectDescription;
	private JTextArea txtScriptureEarthLanguageName;
	private JTextArea txtScriptureEarthLanguageAlternateNames;
	private JTextField txtScriptureEarthLanguageCountry;
	private JTextField txtScriptureEarthLanguageCode;
	private JTextField txtScriptureEarthRodCode;
	private JTextField txtScriptureEarthVariant;
	private JCheckBox chkVerifyGooglePlayListing;
	private JCheckBox chkNotifyScriptureEarth;
	private PublishMediaComboBox cbxPublishAudio;
	private PublishMediaComboBox cbxPublishVideo;
	private JButton btnLogin;
	private LinkLabel lblLoggedinUser;
	private JButton btnSend;
	private JButton btnReceive;
	private JButton btnStatus;
	private JButton btnSendAndRebuild;
	/**
	 * Raised while controls are filled from the model so that document and action listeners do not
	 * write those values back or mark the app as modified.
	 */
	private boolean mPauseListeners = false;
	/**
	 * Set from outside through setCheckerCallback; login, send and import call it to save the app,
	 * and send also calls it to check the app.
	 */
	private AppCheckerCallback mCheckerCallback;
	/**
	 * Holds the Scriptoria login token that every service action and enableOrDisableControls read.
	 */
	private final AppPublishingWorker mWorker;
	private PublishPropertiesTablePane mPublishProperties = null;
	/**
	 * Thread started by the most recent service import; it watches for the import result files.
	 */
	private WatchPlayListingThread mSyncThread;
	/**
	 * Decides whether the Send and Rebuild button is visible. It is set after a login and cleared
	 * on logout.
	 */
	private boolean mCanRebuild = false;

	public PublishingAppStorePanel(Settings settings) {
		super(settings);
		mWorker = new AppPublishingWorker(settings);
		setLayout(new BorderLayout());
		// Only the info tab is created here; the service tabs are built later by
		// addScriptoriaTabs, the first time service mode is selected.
		mMainTabs = new JTabbedPane();
		mMainTabs.setBorder(new EmptyBorder(3, 0, 0, 0));

		// Info Tab
		JPanel panelInfo = buildInfoTab();
		mMainTabs.addTab(getString("Publish_App_Publishing"), panelInfo);

		// Service Tabs added when option selected

		add(mMainTabs, BorderLayout.CENTER);
	}

	private JPanel buildInfoTab() {
		JPanel panel = new JPanel();
		// Cell strings passed to add below follow the FormLayout order column, row, column span,
		// row span; for example "2, 2, 3, 1" places a label at column 2, row 2, spanning three
		// columns.
		FormLayout layout = new FormLayout(
			"6dlu, 12dlu, 150dlu, 10dlu:grow, 12dlu",						// columns
			"12dlu, 12dlu, 1dlu, pref, 5dlu, pref, 4dlu, pref, 4dlu, " +
			"pref, 4dlu, pref, 4dlu, pref, 10dlu, 12dlu, 14dlu, 12dlu, " +
			"1dlu, pref, 8dlu, 12dlu, 4dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu");	// rows
		panel.setLayout(layout);
		JLabel lbl;
		JTextComponent lblInfo;

		// Listeners
		ActionListener actionListener = e -> {
			// The Scriptoria radio maps to PublishingMode.SERVICE. The tabs are rebuilt before
			// updateAppServiceTabs runs because that method fills controls that exist only once
			// the service tabs are built.
			PublishingMode mode = radManual.isSelected() ? PublishingMode.MANUAL : PublishingMode.SERVICE;
			getAppDefinition().getPublishing().setMode(mode);
			updateAppPublishingTabs();
			updateAppServiceTabs();
		};

		lbl = buildBoldLabel(getString("Publish_Publishing_Google_Play"));
		panel.add(lbl, "2, 2, 3, 1");
		lblInfo = buildTextAreaLabel(getString("Publish_Publishing_Google_Play_Info_1a"));
		panel.add(lblInfo, "2, 4, 3, 1");
		lblInfo = buildTextAreaLabel(getString("Publish_Publishing_Google_Play_Info_1b"));
		panel.add(lblInfo, "3, 6, 3, 1");
		LinkLabel lblLink = new LinkLabel(getString("Publish_Publishing_Google_Play_Info_1c"));
		lblLink.setWebsiteLink(getSettings().getGoogleDeveloperConsoleWebsiteUrl());
		panel.add(lblLink, "3, 8, 2, 1");
		lblLink = new LinkLabel(getString("Publish_Publishing_Google_Play_Info_1d"));
		lblLink.setWebsiteLink(getSettings().getGoogleDeveloperConsoleWebsiteUrl());
		panel.add(lblLink, "3, 10, 2, 1");
		lblInfo = buildTextAreaLabel(getString("Publish_Publishing_Google_Play_Info_1e"));
		panel.add(lblInfo, "3, 12, 2, 1");
		lblInfo = buildTextAreaLabel(getString("Publish_Publishing_Google_Play_Info_1f"));
		panel.add(lblInfo, "3, 14, 2, 1");
		lblLink = new LinkLabel(getString("Publish_Publishing_Google_Play_Info_1g"));
		// Opens a local file named in the settings, not a website.
		lblLink.setListener(link -> FileUtils.openFile(getSettings().getDistributingAppsFilenameWithPath()));
		panel.add(lblLink, "2, 16, 3, 1");

		lbl = buildBoldLabel(getString("Publish_App_Publishing_Service"));
		panel.add(lbl, "2, 18, 3, 1");
		lblLink = new LinkLabel(getString("Publish_Publishing_Google_Play_Info_2"));
		// The link text can hold several links. The one named Scriptoria goes to the publishing
		// website and any other link goes to the organization signup page; the tooltip shows the
		// same URL that a click opens.
		lblLink.setListener(new LinkClickListener() {
			@Override
			public void onLinkClicked(String link) {
				if (link.equalsIgnoreCase("Scriptoria")) {
					FileUtils.viewWebsite(getSettings().getPublishingWebsiteUrl());
				} else {
					AppPublishing appPublishing = getSettings().getAppPublishing();
					FileUtils.viewWebsite(appPublishing.getScriptoriaOrganizationSignup());
				}
			}
			@Override
			public String onGetLinkToolTip(String link) {
				if (link.equalsIgnoreCase("Scriptoria")) {
					return getSettings().getPublishingWebsiteUrl();
				} else {
					AppPublishing appPublishing = getSettings().getAppPublishing();
					return appPublishing.getScriptoriaOrganizationSignup();
				}
			}
		});
		panel.add(lblLink, "2, 20, 3, 1");
		lblInfo = buildTextAreaLabel(getString("Publish_Publishing_Google_Play_Info_3"));
		panel.add(lblInfo, "2, 22, 3, 1");

		ButtonGroup usersGroup = new ButtonGroup();
		// Manual is selected at construction; update later sets both radios from the mode stored
		// in the model.
		radManual = new JRadioButton(getString("Publish_Publishing_Manual"), true);
		radManual.addActionListener(actionListener);
		usersGroup.add(radManual);
		panel.add(radManual, "3, 24, 2, 1");
		radScriptoria = new JRadioButton(getString("Publish_Publishing_Scriptoria"));
		radScriptoria.addActionListener(actionListener);
		usersGroup.add(radScriptoria);
		panel.add(radScriptoria, "3, 26, 2, 1");

		return panel;
	}

	private JPanel buildScriptoriaTab() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 40dlu, 90dlu, 20dlu, 70dlu, 10dlu, 50dlu, 20dlu, 130dlu, 20dlu:grow, 12dlu",				// columns
				"12dlu, 12dlu, pref, 5dlu, 15dlu, 10dlu, pref, 5dlu, 15dlu, 12dlu, " +
						"12dlu, pref, 6dlu, 15dlu, 12dlu, 12dlu, pref, 8dlu, 15dlu, 3dlu, " +
						"15dlu, 8dlu, 15dlu, 8dlu, 15dlu, 8dlu, 15dlu");	// rows
		panel.setLayout(layout);
		JLabel lbl;
		JTextComponent lblInfo;
		JButton btnRequestScriptoria;

		// Every Scriptoria control goes through saveScriptoriaChanges, which also refreshes the
		// button states, so Send, Receive and Status become enabled once the URL is non-blank and
		// a valid token is held.
		ActionListener actionListener = e -> saveScriptoriaChanges();
		SimpleDocumentListener docListener = e -> saveScriptoriaChanges();

		lbl = buildBoldLabel(getString("Publish_Scriptoria_Request_Title"));
		panel.add(lbl, "2, 2, 5, 1");
		lblInfo = buildTextAreaLabel(getString("Publish_Scriptoria_Request_Info_1"));
		panel.add(lblInfo, "2, 3, 10, 1");
		btnRequestScriptoria = new JButton(getString("Publish_Scriptoria_Button"));
		panel.add(btnRequestScriptoria, "3, 5, 2, 1");
		btnRequestScriptoria.addActionListener(e -> requestScriptoria());
		lblInfo = buildTextAreaLabel(getString("Publish_Scriptoria_Request_Info_2"));
		panel.add(lblInfo, "2, 7, 10, 1");
		chkVerifyGooglePlayListing = new JCheckBox(getString("Publish_Scriptoria_Enable_Google_Play_Store_Listing_Verification"));
		chkVerifyGooglePlayListing.addActionListener(actionListener);
		panel.add(chkVerifyGooglePlayListing, "3, 9, 4, 1");

		lbl = buildBoldLabel(getString("Publish_Scriptoria_URL_Title"));
		panel.add(lbl, "2, 11, 10, 1");
		lblInfo = buildTextAreaLabel(getString("Publish_Scriptoria_URL_Info"));
		panel.add(lblInfo, "2, 12, 10, 1");
		txtProjectUrl = new JTextField();
		panel.add(txtProjectUrl, "3, 14, 4, 1");
		txtProjectUrl.getDocument().addDocumentListener(docListener);
		JButton btnOpenProjectUrl = new JButton(getString("Button_Open"));
		panel.add(btnOpenProjectUrl, "8, 14, 1, 1");
		btnOpenProjectUrl.addActionListener(e -> {
				// Blank or whitespace-only URLs are ignored instead of being opened.
				String url = txtProjectUrl.getText().trim();
				if (StringUtils.isNotBlank(url)) {
					FileUtils.viewWebsite(url);
				}
		});

		lbl = buildBoldLabel(getString("Publish_App_Publishing_Service_Send_Receive_Title"));
		panel.add(lbl, "2, 16, 10, 1");
		lblInfo = buildTextAreaLabel(getString("Publish_Scriptoria_Send_Receive_Info"));
		panel.add(lblInfo, "2, 17, 10, 1");

		lbl = buildLabel(getString("Publish_App_Publishing_Service_Audio"));
		panel.add(lbl, "3, 19, 2, 1");
		cbxPublishAudio = new PublishMediaComboBox();
		panel.add(cbxPublishAudio, "4, 19, 1, 1");
		cbxPublishAudio.addActionListener(actionListener);
		lbl = buildLabel(getString("Publish_App_Publishing_Service_Video"));
		panel.add(lbl, "3, 21, 2, 1");
		cbxPublishVideo = new PublishMediaComboBox();
		panel.add(cbxPublishVideo, "4, 21, 1, 1");
		cbxPublishVideo.addActionListener(actionListener);

		btnLogin = new JButton(getString("Publish_App_Publishing_Service_Login_Button"));
		panel.add(btnLogin, "3, 23, 2, 1");
		btnLogin.addActionListener(e -> loginIntoOrLogoutOfScriptoria());

		lblLoggedinUser = new LinkLabel(EMPTY_EMAIL_STRING);
		lblLoggedinUser.setListener(new LinkClickListener() {
			@Override
			public void onLinkClicked(String linkLabel) {
				// Clicking does nothing while logged out; otherwise it shows all token values
				// appended with no separator.
				ScriptoriaToken token = mWorker.getToken();
				if (token != null) {
					StringBuilder msg = new StringBuilder();
					String[] tokenValues = token.getTokenValues();
					for (String value : tokenValues) {
						msg.append(value);
					}
					String title = getString("Publish_App_Publishing");
					JOptionPane.showMessageDialog(panel, msg.toString(), title, JOptionPane.PLAIN_MESSAGE);
				}
			}
		});
		panel.add(lblLoggedinUser, "6, 23, 5, 1");

		btnSend = new JButton(getString("Publish_App_Publishing_Service_Send_Button"));
		panel.add(btnSend, "3, 25, 2, 1");
		btnSend.addActionListener(e -> pushToScriptoria(false));
		btnReceive = new JButton(getString("Publish_App_Publishing_Service_Receive_Button"));
		panel.add(btnReceive, "6, 25, 3, 1");
		btnReceive.addActionListener(e -> receiveFromScriptoria());
		btnStatus = new JButton(getString("Publish_App_Publishing_Service_Status_Button"));
		panel.add(btnStatus, "10, 25, 1, 1");
		btnStatus.addActionListener(e -> getStatusFromScriptoria());

		btnSendAndRebuild = new JButton(getString("Publish_App_Publishing_Service_Send_and_Rebuild_Button"));
		panel.add(btnSendAndRebuild, "3, 27, 2, 1");
		btnSendAndRebuild.addActionListener(e -> pushToScriptoria(true));

		// Runs after every button exists. With the URL field still empty, Send, Receive, Status
		// and Send and Rebuild all start disabled.
		enableOrDisableControls();
		return panel;
	}

	private JPanel buildScriptureEarthTab() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 70dlu, 70dlu, 70dlu, 70dlu, 20dlu:grow, 70dlu, 12dlu",				// columns
				"12dlu, pref, 5dlu, 15dlu, 10dlu, 12dlu, pref, 5dlu, 15dlu, 10dlu, " +
						"12dlu, pref, 5dlu, 15dlu, 10dlu, 12dlu, 5dlu, 15dlu, 5dlu, 15dlu, " +
						"15dlu, 5dlu, 15dlu, 15dlu, 5dlu, 15dlu, 5dlu, 15dlu, 5dlu, 15dlu, " +
						"5dlu, 15dlu");
		panel.setLayout(layout);
		JLabel lbl;
		JTextComponent lblInfo;

		// Only the description field writes back to the model; the other ScriptureEarth fields are
		// read-only and are filled from the stored records by updateScriptureEarth.
		SimpleDocumentListener docListener = e -> saveScriptureEarthChanges();

		LinkLabel lblLink = new LinkLabel(getString("Publish_ScriptureEarth_Info_1"));
		lblLink.setWebsiteLink("https://scriptureearth.org");
		panel.add(lblLink, "2, 2, 7, 1");

		chkNotifyScriptureEarth = new JCheckBox(getString("Publish_ScriptureEarth_Notify"));
		chkNotifyScriptureEarth.addActionListener(e -> {
			// Auto-filling runs only when the box is ticked, and it runs after the save so the
			// fields it refreshes from the model reflect the new state.
			saveScriptureEarthChanges();
			if (chkNotifyScriptureEarth.isSelected()) {
				enableNotifyScriptureEarth();
			}
		});
		panel.add(chkNotifyScriptureEarth, "3, 4, 7, 1");
		lbl = buildBoldLabel(getString("Publish_ScriptureEarth_Resource_Description"));
		panel.add(lbl, "2, 6, 6, 1");
		lblInfo = buildTextAreaLabel(getString("Publish_ScriptureEarth_Resource_Description_Info"));
		panel.add(lblInfo, "2, 7, 7, 1");

		lbl = buildLabel(getString("Publish_ScriptureEarth_Description"));
		panel.add(lbl, "3, 9, 1, 1");
		txtScriptureEarthProjectDescription = new JTextField();
		txtScriptureEarthProjectDescription.setEditable(true);
		txtScriptureEarthProjectDescription.getDocument().addDocumentListener(docListener);
		panel.add(txtScriptureEarthProjectDescription, "4, 9, 3, 1");

		lbl = buildBoldLabel(getString("Publish_ScriptureEarth_Language_Page"));
		panel.add(lbl, "2, 11, 6, 1");
		lblInfo = buildTextAreaLabel(getString("Publish_ScriptureEarth_Language_Index_Info"));
		panel.add(lblInfo, "2, 12, 7, 1");

		lbl = buildLabel(getString("Publish_ScriptureEarth_Language_Index"));
		panel.add(lbl, "3, 14, 1, 1");
		txtScriptureEarthProjectIndex = new JTextField();
		// Read-only: the index changes only through search, auto-fill from the ISO code, refresh
		// or remove.
		txtScriptureEarthProjectIndex.setEditable(false);
		panel.add(txtScriptureEarthProjectIndex, "4, 14, 1, 1");
		JButton btnSearch = new JButton(getString("Publish_ScriptureEarth_Search"));
		btnSearch.addActionListener(e -> searchScriptureEarth());
		panel.add(btnSearch, "8, 14, 1, 1");

		lbl = buildBoldLabel(getString("Publish_ScriptureEarth_Language_Properties"));
		panel.add(lbl, "2, 16, 7, 1");
		lbl = buildLabel(getString("Publish_ScriptureEarth_ISO_Code"));
		panel.add(lbl, "3, 18, 1, 1");
		txtScriptureEarthLanguageCode = new JTextField();
		txtScriptureEarthLanguageCode.setEditable(false);
		panel.add(txtScriptureEarthLanguageCode, "4, 18, 3, 1");
		JButton btnRefresh = new JButton(getString("Button_Refresh"));
		btnRefresh.addActionListener(e -> refreshScriptureEarth());
		panel.add(btnRefresh, "8, 18, 1, 1");

		lbl = buildLabel(getString("Publish_ScriptureEarth_Language_Name"));
		panel.add(lbl, "3, 20, 1, 1");
		txtScriptureEarthLanguageName = buildTextArea(null);
		txtScriptureEarthLanguageName.setEditable(false);
		JScrollPane paneName = new JScrollPane(txtScriptureEarthLanguageName);
		panel.add(paneName, "4, 20, 3, 2");
		JButton btnRemove = new JButton(getString("Button_Remove"));
		btnRemove.addActionListener(e -> removeScriptureEarth());
		panel.add(btnRemove, "8, 20, 1, 1");

		lbl = buildLabel(getString("Publish_ScriptureEarth_Alternate_Names"));
		panel.add(lbl, "3, 23, 1, 1");
		txtScriptureEarthLanguageAlternateNames = buildTextArea(null);
		txtScriptureEarthLanguageAlternateNames.setEditable(false);
		JScrollPane paneNames = new JScrollPane(txtScriptureEarthLanguageAlternateNames);
		panel.add(paneNames, "4, 23, 3, 2");

		lbl = buildLabel(getString("Publish_ScriptureEarth_ROD_Code"));
		panel.add(lbl, "3, 26, 1, 1");
		txtScriptureEarthRodCode = new JTextField();
		txtScriptureEarthRodCode.setEditable(false);
		panel.add(txtScriptureEarthRodCode, "4, 26, 3, 1");

		lbl = buildLabel(getString("Publish_ScriptureEarth_Variant"));
		panel.add(lbl, "3, 28, 1, 1");
		txtScriptureEarthVariant = new JTextField();
		txtScriptureEarthVariant.setEditable(false);
		panel.add(txtScriptureEarthVariant, "4, 28, 3, 1");

		lbl = buildLabel(getString("Publish_ScriptureEarth_Country"));
		panel.add(lbl, "3, 30, 1, 1");
		txtScriptureEarthLanguageCountry = new JTextField();
		txtScriptureEarthLanguageCountry.setEditable(false);
		panel.add(txtScriptureEarthLanguageCountry, "4, 30, 3, 1");

		return panel;
	}

	/**
	 * This method should only be used when there is a single language ISO code. It is
	 * used here to set the values for Notify ScriptureEarth.
	 * @return the ISO code of the app definition
	 */
	private String getUniqueIsoCode() {
		return getAppDefinition().getIsoCode();
	}

	void enableNotifyScriptureEarth() {
		// Auto-fill runs only while no index is set, so an index the user already chose is never
		// replaced. It needs a non-blank ISO code and exactly one matching record; zero or several
		// matches leave the field empty for a manual search.
		boolean isProjectIndexSet = StringUtils.isNotBlank(txtScriptureEarthProjectIndex.getText().trim());
		if (!isProjectIndexSet) {
			// Try to set the language if only one record matches the iso code.
			String isoCode = getUniqueIsoCode();
			if (StringUtils.isNotBlank(isoCode)) {
				ScriptureEarthEndpoint endpoint = new ScriptureEarthEndpoint();
				ScriptureEarthRecords records = endpoint.searchByIsoCode(isoCode);
				if (records.size() == 1) {
					ScriptureEarthSearchResults results = ScriptureEarthSearchResults.fromRecords(records);
					if (results != null && !results.isEmpty()) {
						int languageIndex = results.get(0).LanguageIndex;
						txtScriptureEarthProjectIndex.setText(Integer.toString(languageIndex));
						// Fetches the full records for the index found, stores them in the model
						// and refreshes the tab.
						updateScriptureEarthFromIndex(Integer.toString(languageIndex));
					}
				}
			}
		}
	}

	void searchScriptureEarth() {
		ScriptureEarthSearchDialog dlg = new ScriptureEarthSearchDialog(getRootWindow(), getAppDefinition(), getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			int languageIndex = dlg.getLanguageIndex();
			// An index of 0 returned by the dialog counts as no selection and changes nothing.
			if (languageIndex != 0) {
				txtScriptureEarthProjectIndex.setText(Integer.toString(languageIndex));
				updateScriptureEarthFromIndex(Integer.toString(languageIndex));
			}
		}
	}

	/**
	 * Request the ScriptureEarth records for the given language index and
	 * store them in the model.
	 * @param languageIndex	ScriptureEarth language index
	 */
	void updateScriptureEarthFromIndex(String languageIndex) {
		// The query is the index with an "idx=" prefix; for index 123 it is "idx=123". A null
		// result leaves the stored records and the controls unchanged.
		ScriptureEarthRecords records = PublishFilesManager.requestScriptureEarthRecords("idx="+languageIndex);
		if (records != null) {
			getPublishing().setScriptueEarthRecords(records);
			// Paused so that refilling the description text does not call
			// saveScriptureEarthChanges while the fields are half updated.
			mPauseListeners = true;
			updateScriptureEarth();
			mPauseListeners = false;
			getAppDefinition().setModified();
		}
	}

	/**
	 * Refresh the record from the ScriptureEarth website.
	 */
	void refreshScriptureEarth() {
		// Re-fetches using the index already shown; a blank index skips the request.
		String languageIndex = txtScriptureEarthProjectIndex.getText().trim();
		if (StringUtils.isNotBlank(languageIndex)) {
			updateScriptureEarthFromIndex(languageIndex);
		}
	}

	/**
	 * Remove the stored record from the App Definition.
	 */
	void removeScriptureEarth() {
		Publishing publishing = getPublishing();
		// Does nothing when no records are stored; otherwise it clears the records and the
		// description together, then the refresh empties every ScriptureEarth field.
		if (publishing.getScriptueEarthRecords() != null) {
			publishing.setScriptueEarthRecords(null);
			publishing.setNotifyScriptureEarthDescription("");
			mPauseListeners = true;
			updateScriptureEarth();
			mPauseListeners = false;
			getAppDefinition().setModified();
		}
	}

	/**
	 * Build the panel with the product properties info in a table for the current AppDefinition project.
	 * @return the table panel with controls
	 */
	private JPanel buildProductPropertiesTab() {
		JPanel tab = new JPanel();
		tab.setLayout(new BorderLayout());
		JLabel lbl;
		LinkLabel lblLink;

		JPanel topPanel = new JPanel(new BorderLayout());
		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 60dlu, 70dlu, 10dlu:grow, 12dlu",						// columns
				"12dlu, pref, 3dlu, pref");	// rows
		infoPanel.setLayout(layout);

		lbl = buildBoldLabel(getString("Publish_Properties"));
		infoPanel.add(lbl, "2, 2, 3, 1");

		lblLink = new LinkLabel(getString("Publish_App_Publishing_Service_Product_Properties_Info"));
		lblLink.setListener(link -> FileUtils.viewWebsite("https://scriptoria.io/docs/Publishing+Properties.pdf"));
		infoPanel.add(lblLink, "2, 4, 3, 1");
		topPanel.add(infoPanel, BorderLayout.CENTER);

		// Add button for adding properties
		JPanel buttonsPanel = buildButtonPanel();
		JButton btnAddEnv = new JButton(getString("Button_Add_Property"));
		// The lambda reads mPublishProperties at click time, and by then it has been assigned a
		// few lines below.
		btnAddEnv.addActionListener(e -> mPublishProperties.addProperty());

		buttonsPanel.add(btnAddEnv);
		topPanel.add(buttonsPanel, BorderLayout.SOUTH);

		tab.add(topPanel, BorderLayout.PAGE_START);

		// Add the table that lists all the properties.
		mPublishProperties = new PublishPropertiesTablePane(getSettings());
		// The table is bound to the app definition here; updateAppServiceTabs calls its update
		// again on later refreshes.
		mPublishProperties.setAppDefinition(getAppDefinition());
		mPublishProperties.updateTable();
		tab.add(mPublishProperties, BorderLayout.CENTER);

		return tab;
	}


	/**
	 * Open a website to sign up at Scriptoria and request a project.
	 */
	private void requestScriptoria() {
		AppPublishing appPublishing = getSettings().getAppPublishing();
		FileUtils.viewWebsite(appPublishing.getScriptoriaProjects());
	}

	private String verifyUrlAndGetProjectNumber(String projectUrl) {
		// The worker decides whether the URL is valid. A blank result shows a warning naming the
		// expected URL prefix, and null tells callers to stop.
		String projectNumber = mWorker.verifyUrlAndGetProjectNumber(projectUrl);
		if (StringUtils.isNotBlank(projectNumber)) {
			return projectNumber;
		}
		String message = StringUtils.format(getString("Publish_App_Publishing_Invalid_Project_Url"), mWorker.getProjectUrlPrefix());
		JOptionPane.showMessageDialog(this, message,
				getString("Publish_Scriptoria"), JOptionPane.WARNING_MESSAGE);
		return null;
	}

	public String getProjectUrl() {
		return (txtProjectUrl == null ? null : txtProjectUrl.getText().trim());
	}

	/**
	 * Login into Scriptoria if not currently logged in; otherwise, log out of Scriptoria.
	 * After a successful login or logout, update the label text with the login description and
	 * update the Login button text to indicate an action to take if the button is clicked again.
	 */
	private void loginIntoOrLogoutOfScriptoria() {
		// Login and logout both need a valid project URL first; an invalid URL stops here after
		// the warning.
		String projectNumber = verifyUrlAndGetProjectNumber(getProjectUrl());
		if (StringUtils.isBlank(projectNumber)) {
			return;
		}

		// The app is saved through the callback before the token is dropped or requested.
		mCheckerCallback.onSaveBeforePublish(getAppDefinition());

		ScriptoriaToken curToken = mWorker.getToken();
		boolean hasValidToken = (curToken != null && !curToken.isExpired());
		// A valid token means the button currently reads Logout, so this branch logs out: it
		// clears the label, hides rebuild and drops the token. Otherwise a token is requested and
		// the callback runs when the request finishes.
		if (hasValidToken) {
			lblLoggedinUser.setText(EMPTY_EMAIL_STRING);
			mCanRebuild = false;
			mWorker.resetToken();
			enableOrDisableControls();
		} else {
			mWorker.requestToken(() -> {
				ScriptoriaToken newToken = mWorker.getToken();
				// Shows the token's email value in square brackets, or the empty label text if no
				// token came back.
				String emailText = (newToken != null ? "[" + newToken.getTokenValue("email") + "]" : EMPTY_EMAIL_STRING);
				lblLoggedinUser.setText(emailText);
				// A V1 token never allows rebuild; for other versions the worker decides from the
				// app definition.
				mCanRebuild = (newToken != null && newToken.Version == ScriptoriaToken.TokenVersion.V1 ?
						false : mWorker.getCanRebuild(getAppDefinition()));
				enableOrDisableControls();
			});
		}
	}

	/**
	 * Push the changes to Scriptoria.
	 *
	 * @param rebuildAfter true if the project should be rebuilt; false if not
	 */
	private void pushToScriptoria(boolean rebuildAfter) {
		// Steps run in this order: save, run the app checks, then check the token. Any failure
		// stops before the dialog opens.
		mCheckerCallback.onSaveBeforePublish(getAppDefinition());

		AppCheckerOptions options = new AppCheckerOptions();
		// Google Play listing verification takes part in the checks only when its checkbox is
		// ticked.
		options.GooglePlayListing = chkVerifyGooglePlayListing.isSelected();
		boolean readyToPublish = mCheckerCallback.onCheckBeforePublish(getAppDefinition(), options);

		if (readyToPublish) {
			readyToPublish = checkToken();
		}
		if (readyToPublish) {
			PublishSendReceiveDialog.Mode mode = rebuildAfter ?
					PublishSendReceiveDialog.Mode.SEND_REBUILD : PublishSendReceiveDialog.Mode.SEND;
			// The token is not null here, because checkToken returned true just before.
			PublishSendReceiveDialog dlg = new PublishSendReceiveDialog(getRootWindow(), mode, getSettings(), mWorker.getToken().IdToken);
			dlg.setAppDefintion(getAppDefinition());
			dlg.setVisible(true);
		}
	}

	private boolean checkToken() {
		ScriptoriaToken token = mWorker.getToken();
		// A missing or expired token is reported, dropped and cleared from the label, and the
		// buttons are disabled so the user has to log in again.
		if (token == null || token.isExpired()) {
			String msg = getString("Publish_App_Publishing_Token_Expired");
			String title = getString("Publish_App_Publishing");
			JOptionPane.showMessageDialog(this, msg, title, JOptionPane.INFORMATION_MESSAGE);
			mWorker.resetToken();
			lblLoggedinUser.setText(EMPTY_EMAIL_STRING);
			enableOrDisableControls();
			return false;
		}
		return true;
	}

	private void receiveFromScriptoria() {
		if (checkToken()) {
			PublishSendReceiveDialog dlg = new PublishSendReceiveDialog(getRootWindow(), PublishSendReceiveDialog.Mode.RECEIVE, getSettings(), mWorker.getToken().IdToken);
			dlg.setAppDefintion(getAppDefinition());
			dlg.setVisible(true);
			if (dlg.isSuccessful()) {
				// Reload the updated app definition
				AppChangeListener appChangeListener = getAppChangeListener();
				if (appChangeListener != null) {
					// The listener returns the reloaded app definition, which replaces the panel's
					// own. If no listener is registered, no reload happens.
					AppDefinition updatedApp = appChangeListener.onAppProjectUpdated(getAppDefinition());
					setAppDefinition(updatedApp);
				}
			}
		}
	}

	private void getStatusFromScriptoria() {
		if (checkToken()) {
			PublishSendReceiveDialog dlg = new PublishSendReceiveDialog(getRootWindow(), PublishSendReceiveDialog.Mode.STATUS, getSettings(), mWorker.getToken().IdToken);
			dlg.setAppDefintion(getAppDefinition());
			dlg.setVisible(true);
		}
	}

	/**
	 * Update the visible tabs for the publishing subtabs
	 */
	private void updateAppPublishingTabs() {
		if (radManual.isSelected()) {
			// A count above 1 means the service tabs are present. Each removal at index 1 shifts
			// later tabs down, so three removals take the Scriptoria, listing and properties tabs,
			// and a fourth takes the ScriptureEarth tab when isSab is true, matching what
			// addScriptoriaTabs adds.
			if (mMainTabs.getTabCount() > 1) {
				mMainTabs.removeTabAt(1);
				mMainTabs.removeTabAt(1);
				mMainTabs.removeTabAt(1);
				if (getSettings().isSab()) {
					mMainTabs.removeTabAt(1);
				}
			}
		} else {
			// Service mode makes sure at least one store listing exists before the listing tab is
			// built or refreshed.
			if (!getAppDefinition().getPublishing().hasStoreListing()) {
				addDefaultStoreListing();
			}

			// A count of exactly 1 means only the info tab is present, so switching modes back and
			// forth never adds the service tabs twice.
			if (mMainTabs.getTabCount() == 1 && radScriptoria.isSelected()) {
				addScriptoriaTabs();
			}
		}
	}

	private void addScriptoriaTabs() {
		// The order of these addTab calls fixes the tab indices that updateAppPublishingTabs and
		// moveToTab rely on.
		JPanel panelScriptoria = buildScriptoriaTab();
		mMainTabs.addTab(getString("Publish_Scriptoria"), panelScriptoria);
		JPanel panelListing = buildListingTab();	// has sub tabs
		mMainTabs.addTab(getString("Publish_Store_Listing"), panelListing);

		// Add Scripture Earth Tab
		if (getSettings().isSab()) {
			JPanel panelScriptureEarth = buildScriptureEarthTab();
			mMainTabs.addTab(getString("Publish_ScriptureEarth"), panelScriptureEarth);
		}

		// Add Product Properties Tab
		JPanel panelProductProperties = buildProductPropertiesTab();
		mMainTabs.addTab(getString("Publish_Properties"), panelProductProperties);
	}

	/**
	 * Add a default store listing if none exist.
	 */
	private void addDefaultStoreListing() {
		// Add the store listing for the default store listing language from the settings.
		StoreListings listings = getAppDefinition().getPublishing().getStoreListings();
		// The language comes from the program settings, not from the app's own publishing default.
		String lang = getSettings().getDefaultStoreListingLanguage();
		StoreListing sl = listings.addForLanguage(lang);

		// Add the title if found, i.e, it should exist.
		String title = getAppDefinition().getAppNames().getString(lang);
		// If the app has no name for that language, any available name is used as the title.
		if (StringUtils.isBlank(title)) {
			title = getAppDefinition().getAppNames().getFirstText();	// Use any name
		}
		sl.setTitle(title);

		// Add the default icon
		Images icons = getAppDefinition().getAppConfig().getImageCollections().getImages("launcher");
		// Only a 512 by 512 launcher image is taken, and only if its file exists on disk;
		// otherwise the listing starts with no icon.
		Image icon = icons.getMatchingImage(512, 512);
		if (icon != null) {
			String fullFilename = FileManager.getFullImageFilename(icon, getAppDefinition().getDataDir());
			if (FileUtils.fileExists(fullFilename)) {
				sl.setIconFilename(fullFilename);
			}
		}
	}

	/**
	 * Provide supported language list.
	 * Mark default language
	 * Select current language
	 */
	private void updateLanguageCombo() {
		StoreListings listings = getAppDefinition().getPublishing().getStoreListings();
		String currentLang = getAppDefinition().getPublishing().getCurrentStoreListingLanguage();
		String defaultLang = getAppDefinition().getPublishing().getDefaultStoreListingLanguage();
		// Removing and adding items fires action events that reach changeLanguage, which ignores
		// them because callers raise mPauseListeners first.
		cbxLanguage.removeAllItems();
		int index = -1;
		// The loop walks the whole Google Play language table, so the combo keeps the table's
		// order but lists only languages that have a listing. The default language gets a marker
		// appended to its name.
		for (int r=0; r<GooglePlayLanguages.LANGUAGES.length; r++) {
			String langCode = GooglePlayLanguages.LANGUAGES[r][0];
			String displayName = GooglePlayLanguages.LANGUAGES[r][1];
			boolean isProvided = listings.hasForLanguage(langCode);
			if (isProvided) {
				String displayStr = displayName;
				if (langCode.equalsIgnoreCase(defaultLang)) {
					displayStr += " " + getString("Publish_App_Publishing_Default");
				}
				cbxLanguage.addItem(displayStr);
			}
			if (langCode.equalsIgnoreCase(currentLang)) {
				// The index is the position of the last item added so far. For example, if three
				// table languages have listings and the current one is the second of them, two
				// items exist when it is reached, so index is 1. While index stays -1, the combo
				// keeps whatever selection adding the items gave it.
				index = cbxLanguage.getItemCount()-1;	// set to last value
			}
		}
		if (index >= 0) {
			cbxLanguage.setSelectedIndex(index);
		}
	}

	/**
	 *  Enable or disable the controls based on whether a project URL is set and the token is valid
	 */
	private void enableOrDisableControls() {
		// txtProjectUrl is null until the Scriptoria tab is built; until then there are no buttons
		// to update.
		if (txtProjectUrl != null) {
			boolean hasProjectUrl = StringUtils.isNotBlank(getProjectUrl());
			ScriptoriaToken token = mWorker.getToken();
			boolean hasValidToken = (token != null && !token.isExpired());

			if (btnLogin != null) {
				btnLogin.setText(getString(hasValidToken ?
						"Publish_App_Publishing_Service_Logout_Button" :
						"Publish_App_Publishing_Service_Login_Button"));
			}
			if (btnSend != null) {
				// Send, Receive and Status each need both a non-blank project URL and an unexpired
				// token.
				btnSend.setEnabled(hasProjectUrl && hasValidToken);
			}
			if (btnReceive != null) {
				btnReceive.setEnabled(hasProjectUrl && hasValidToken);
			}
			if (btnStatus != null) {
				btnStatus.setEnabled(hasProjectUrl && hasValidToken);
			}
			if (btnSendAndRebuild != null) {
				// Visibility follows mCanRebuild, while enabling follows the same URL and token
				// rule as the other buttons.
				btnSendAndRebuild.setVisible(mCanRebuild);
				btnSendAndRebuild.setEnabled(hasProjectUrl && hasValidToken);
			}
		}
	}
	private void saveScriptoriaChanges() {
		// Button states refresh on every change, even while listeners are paused, because
		// enableOrDisableControls never writes to the model.
		enableOrDisableControls();
		// Each control is compared with the model before writing, so setModified fires only on a
		// real change. A document listener fires on every keystroke, so typing a new URL marks the
		// app modified with each character.
		if (getAppDefinition() != null && !mPauseListeners) {
			String url = getProjectUrl();
			if (!url.equals(getPublishing().getProjectUrl())) {
				getPublishing().setProjectUrl(url);
				getAppDefinition().setModified(true);
			}

			boolean verify = chkVerifyGooglePlayListing.isSelected();
			if (verify != getPublishing().getVerifyPlayListing()) {
				getPublishing().setVerifyPlayListing(verify);
				getAppDefinition().setModified(true);
			}

			// Sync modes are compared by their text form and converted with fromString only when
			// they differ.
			String audioSyncMode = cbxPublishAudio.getSelectedType();
			if (!audioSyncMode.equals(getPublishing().getAudioSyncMode().getText())) {
				PublishingMediaSyncMode mode = PublishingMediaSyncMode.fromString(audioSyncMode);
				getPublishing().setAudioSyncMode(mode);
				getAppDefinition().setModified(true);
			}

			String videoSyncMode = cbxPublishVideo.getSelectedType();
			if (!videoSyncMode.equals(getPublishing().getVideoSyncMode().getText())) {
				PublishingMediaSyncMode mode = PublishingMediaSyncMode.fromString(videoSyncMode);
				getPublishing().setVideoSyncMode(mode);
				getAppDefinition().setModified(true);
			}
		}
	}

	private void saveScriptureEarthChanges() {
		if (getAppDefinition() != null && !mPauseListeners) {
			boolean notify = chkNotifyScriptureEarth.isSelected();
			if (notify != getPublishing().getNotifyScriptureEarth()) {
				getPublishing().setNotifyScriptureEarth(notify);
				getAppDefinition().setModified(true);
			}

			// The description is trimmed before the comparison. If the model holds "abc" and the
			// field shows "abc ", nothing is written or marked modified.
			String description = txtScriptureEarthProjectDescription.getText().trim();
			if (!description.equals(getPublishing().getNotifyScriptureEarthDescription())) {
				getPublishing().setNotifyScriptureEarthDescription(description);
				getAppDefinition().setModified(true);
			}
		}
	}

	/**
	 * Build the Listing tab by adding the Google Play Store items, like icons, listing, screenshots.
	 * @return	the panel containing the Listing tab
	 */
	private JPanel buildListingTab() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 100dlu:grow, 6dlu, 110dlu, 6dlu, 110dlu, 12dlu",				// columns
				"12dlu, 15dlu, 10dlu, pref, 6dlu");		// rows
		infoPanel.setLayout(layout);
		JLabel lbl;

		// Add Language selector, buttons, and instructions
		
		ActionListener actionListener = e -> changeLanguage();

		cbxLanguage = new JComboBox<>();
		// Selecting a language calls changeLanguage, which reloads every listing panel for that
		// language.
		infoPanel.add(cbxLanguage, "2, 2, 1, 1");
		cbxLanguage.addActionListener(actionListener);
		
		JButton btnManageTranslations = new JButton(getString("Publish_App_Publishing_Manage_Translations_Button"));
		infoPanel.add(btnManageTranslations, "4, 2, 1, 1");
		btnManageTranslations.addActionListener(e -> manageTranslations());
		
		JButton btnImportFromGooglePlay = new JButton(getString("Publish_App_Publishing_Import_From_Google_Play"));
		infoPanel.add(btnImportFromGooglePlay, "6, 2, 1, 1");
		btnImportFromGooglePlay.addActionListener(e -> importFromGooglePlay());

		lbl = buildMultiLineLabel(getString("Publish_App_Publishing_Store_Listing_Info"));
		infoPanel.add(lbl, "2, 4, 5, 1");

		panel.add(infoPanel, BorderLayout.NORTH);
		
		JTabbedPane listingTabs = new JTabbedPane();
		listingTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		// addTabs creates the five listing panels that updateAppServiceTabs fills later.
		addTabs(listingTabs, getSettings());
		panel.add(listingTabs, BorderLayout.CENTER);

		// Kept so that moveToTab can select a listing sub-tab.
		mTabs = listingTabs;
		
		return panel;
	}

	private void changeLanguage() {
		if (!mPauseListeners) {
			// Undoes the naming in updateLanguageCombo: the default marker is removed and the
			// result trimmed to get back the plain display name. A name with no matching code
			// changes nothing.
			String selectedLang = (String)cbxLanguage.getSelectedItem();
			if (selectedLang != null) {
				selectedLang = selectedLang.replace(getString("Publish_App_Publishing_Default"), "");
				selectedLang = selectedLang.trim();
			}
			String langCode = GooglePlayLanguages.getCodeFromDisplayName(selectedLang);
			if (langCode != null) {
				getAppDefinition().getPublishing().setCurrentStoreListingLanguage(langCode);
				// update reloads all controls, including text direction, for the newly selected
				// language.
				update();
			}
		}
	}
	
	private void manageTranslations() {
		// Only a successful dialog refreshes the panel and marks the app as modified.
		PublishLanguagesDialog dlg = new PublishLanguagesDialog(getRootWindow(), getAppDefinition(), getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			update();
			getAppDefinition().setModified(true);
		}
	}

	/**
	 * Listener for when the import button is clicked.
	 */
	private void importFromGooglePlay() {
		// The app is saved through the callback before the import dialog opens.
		mCheckerCallback.onSaveBeforePublish(getAppDefinition());
		ImportGooglePlayListingDialog dlg = new ImportGooglePlayListingDialog(getRootWindow(), getAppDefinition(), getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			// A service import delivers its files later into the output directory, so a watcher
			// thread is started. Any other source has already written its files, which are read
			// right away.
			if (dlg.getImportGooglePlayListing().getSource() == ImportGooglePlayListing.Source.SERVICE) {
				watchForPlayListing(dlg.getImportGooglePlayListing().getOutputDir());
			} else {
				updateGooglePlayListing();
			}
		}
	}

	/**
	 * Start watching for files in the output directory.
	 * If the import.txt file is detected, then read the updated Google Play Listings from the files.
	 * @param outputDir	directory to watch
	 */
	private void watchForPlayListing(String outputDir) {
		// Each call starts a new thread and replaces the reference.
		mSyncThread = new WatchPlayListingThread(outputDir);
		mSyncThread.start();
	}

	private class WatchPlayListingThread extends Thread {
		final String outputDir;

		WatchPlayListingThread(String outputDir) {
			this.outputDir = outputDir;
		}

		@Override
		public void run() {
			Path path = Paths.get(outputDir);
			try {
				// Polls every 100 ms until the directory exists, since a path can be registered
				// with a WatchService only once it exists.
				while (!FileUtils.directoryExists(outputDir)) {
					sleep(100);
				}
				WatchService service = path.getFileSystem().newWatchService();
				path.register(service, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);

				while (true) {
					if (isInterrupted()) {
						return;
					}
					// take blocks until events arrive. An interrupt while it waits throws
					// InterruptedException, which ends the thread through the catch below.
					WatchKey key = service.take();
					for (WatchEvent<?> event: key.pollEvents()) {
						WatchEvent<Path> ev = (WatchEvent<Path>)event;
						Path filenamePath = ev.context();
						// The event context is a path relative to the watched directory, so the
						// full name is rebuilt before checking that the file exists.
						String filename = FileUtils.filenameWithoutPath(filenamePath.getFileName().toString());
						String fullFilename = FileUtils.fileSep(outputDir, filename);
						System.out.println(ev.kind().toString() + ": " + filename);
						// Only update once the import.txt file exists.
						if (FileUtils.fileExists(fullFilename) && filename.endsWith("import.txt")) {
							// Read the data and update the data.
							System.out.println("UPDATE: " + filename);
							// The refresh is posted to the event dispatch thread because this code
							// runs on the watcher thread. Create and modify events for the same
							// file can each post a refresh.
							SwingUtilities.invokeLater(() -> updateGooglePlayListing());
						}
					}
					// Return false if the directory is no longer valid.
					boolean valid = key.reset();
					// reset returns false once the directory can no longer be watched, which ends
					// the loop and the thread.
					if (!valid) {
						break;
					}
				}
			} catch (IOException | InterruptedException e) {
				// I/O errors and interrupts are printed and end the watcher without any notice in
				// the UI.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Move to the tab using the class name.
	 * @param panelClassName	name of panel class
	 */
	public void moveToTab(String panelClassName) {
		// Index 2 holds the Store Listing tab. The count check keeps the call from
		// failing in manual mode, when only the info tab exists.
		if (mMainTabs.getTabCount() > 3) {
			mMainTabs.setSelectedIndex(2);
			for (int i=0; i<mTabs.getTabCount(); i++) {
				Component comp = mTabs.getComponentAt(i);
				// Compares fully qualified class names; for example, the class name of
				// PublishScreenshotsPanel selects the third listing tab. With no match, the
				// listing tab stays selected and its inner selection is unchanged.
				if (comp != null && comp.getClass().getName().equals(panelClassName)){
					mTabs.setSelectedIndex(i);
					return;
				}
			}
		}
	}
	/**
	 * Add the panes to display the store listing information
	 * @param tabbedPane	pane to add the tabs
	 * @param settings		program settings including language
	 */
	private void addTabs(JTabbedPane tabbedPane, Settings settings) {
		// Fresh panels are created on every call, and the fields point to the newest ones, which
		// updateAppServiceTabs fills.
		mDetailsPanel = new PublishDetailsPanel(settings);
		mWhatsNewPanel = new PublishWhatsNewPanel(settings);
		mScreenshotsPanel = new PublishScreenshotsPanel(settings);
		mIconPanel = new PublishIconPanel(settings);
		mFeatureGraphicPanel = new PublishFeatureGraphicPanel(settings);
		tabbedPane.addTab(getString("Publish_Product_Details"), mDetailsPanel);
		tabbedPane.addTab(getString("Publish_Whats_New"), mWhatsNewPanel);
		tabbedPane.addTab(getString("Publish_Screenshots"), mScreenshotsPanel);
		tabbedPane.addTab(getString("Publish_High_Res_Icon"), mIconPanel);
		tabbedPane.addTab(getString("Publish_Feature_Graphic"), mFeatureGraphicPanel);
	}

	@Override
	public void update() {
		AppDefinition app = getAppDefinition();
		if (app != null) {
			// Paused while the radios and tabs are set from the model. updateAppServiceTabs also
			// raises and clears the flag itself, so in service mode the flag is already false
			// before the last line here runs.
			mPauseListeners = true;
			Publishing publishing = app.getPublishing();
			
			radManual.setSelected(publishing.getMode() == PublishingMode.MANUAL);
			radScriptoria.setSelected(publishing.getMode() == PublishingMode.SERVICE);
			
			// The tabs are built first so that the controls updateAppServiceTabs fills already
			// exist.
			updateAppPublishingTabs();
			updateAppServiceTabs();
			
			mPauseListeners = false;
		}
	}

	private void updateAppServiceTabs() {
		AppDefinition app = getAppDefinition();
		Publishing publishing = app.getPublishing();
		// In manual mode the service controls are left alone, since they may never have been
		// built.
		if (publishing.getMode() != PublishingMode.MANUAL) {
			mPauseListeners = true;
			
			updateLanguageCombo();
			
			// Set the text alignment and orientation of the text for the current language.
			boolean isRightToLeft = GooglePlayLanguages.isRightToLeft(publishing.getCurrentStoreListingLanguage());
			mDetailsPanel.setTextDirection(isRightToLeft);
			mWhatsNewPanel.setTextDirection(isRightToLeft);

			mDetailsPanel.update(app);
			mWhatsNewPanel.update(app);
			mScreenshotsPanel.update(app);
			mIconPanel.update(app);
			mFeatureGraphicPanel.update(app);

			// Scriptoria
			txtProjectUrl.setText(getPublishing().getProjectUrl());
			chkVerifyGooglePlayListing.setSelected(publishing.getVerifyPlayListing());
			mPublishProperties.update(app);

			cbxPublishAudio.setSelectedType(publishing.getAudioSyncMode().getText());
			cbxPublishVideo.setSelectedType(publishing.getVideoSyncMode().getText());

			// Has no effect unless isSab is true, which matches when the ScriptureEarth tab
			// exists.
			updateScriptureEarth();

			mPauseListeners = false;
		}
	}

	/**
	 * Update the ScriptureEarth controls from the records stored in the publishing settings.
	 */
	private void updateScriptureEarth() {
		// The ScriptureEarth controls exist only when isSab is true, so every access to them sits
		// inside this check.
		if (getSettings().isSab()) {
			Publishing publishing = getPublishing();
			chkNotifyScriptureEarth.setSelected(publishing.getNotifyScriptureEarth());
			txtScriptureEarthProjectDescription.setText(publishing.getNotifyScriptureEarthDescription());
			ScriptureEarthRecords records = publishing.getScriptueEarthRecords();
			// A null or empty record set clears every ScriptureEarth field, including the index.
			if (records == null || records.isEmpty()) {
				txtScriptureEarthProjectIndex.setText("");
				txtScriptureEarthLanguageName.setText("");
				txtScriptureEarthLanguageAlternateNames.setText("");
				txtScriptureEarthLanguageCountry.setText("");
				txtScriptureEarthLanguageCode.setText("");
				txtScriptureEarthRodCode.setText("");
				txtScriptureEarthVariant.setText("");
			} else {
				// Only the record stored under the key "0" is shown.
				ScriptureEarthRecord record = records.get("0");
				txtScriptureEarthProjectIndex.setText(record.relationships.idx);
				txtScriptureEarthLanguageName.setText(record.relationships.getLanguageNames());
				txtScriptureEarthLanguageAlternateNames.setText(record.relationships.getAlternateLanguageNames());
				txtScriptureEarthLanguageCountry.setText(record.relationships.getCountriesNames());
				txtScriptureEarthLanguageCode.setText(record.attributes.iso);
				txtScriptureEarthRodCode.setText(record.relationships.rod);
				txtScriptureEarthVariant.setText(record.relationships.var_name);
			}
		}
	}

	private void updateGooglePlayListing() {
		AppDefinition app = getAppDefinition();
		// Reads the publishing files into the app definition, then refreshes all service controls
		// from it.
		PublishFilesManager pm = new PublishFilesManager(app);
		pm.readAppPublishingFiles();
		updateAppServiceTabs();
	}

	private Publishing getPublishing() {
		// Needs a non-null app definition; every caller reaches it only after one is set.
		return getAppDefinition().getPublishing();
	}

	public AppCheckerCallback getCheckerCallback() { return mCheckerCallback; }
	/**
	 * Must be set before any login, send or import action, since those methods call it to save or
	 * check the app.
	 */
	public void setCheckerCallback(AppCheckerCallback callback) { mCheckerCallback = callback; }
}
