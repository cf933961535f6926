/*
 * Edits the contribution settings of an app definition in a tabbed Swing panel: which contribution
 * kinds are on, the message texts and their translations, the user-detail fields, how
 * contributions are sent, and a view of received contributions. update() copies values from the
 * definition's Features into the controls with listeners paused. Each later control change calls
 * save(), which writes every control back into Features and marks the definition modified only
 * when something differs. enableOrDisableControls() runs after both to keep dependent controls in
 * step with the checkboxes and send-method radio buttons. The Firebase path lets the user export
 * setup files, open the guide and a terminal, and test the function URL on a background
 * SwingWorker whose outcome is shown in a colored status label.
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentListener;

import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.TranslationsDialog;
import org.renvaren.app.builder.common.panel.PhonePreviewPanel;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.common.table.SecurityUserDetailsTablePane;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.dictionary.ContributorDetailsPreviewWriter;
import org.renvaren.app.builder.dictionary.FirebaseContributionsTemplateManager;
import org.renvaren.app.builder.dictionary.FirebaseFunctionTester;
import org.renvaren.app.builder.dictionary.editor.LexiconEditListener;
import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Needs a loaded app definition before update() is called, because update() and save() read its
 * Features and translation mappings directly.
 */
public class ContributionsPanel extends BaseDabPanel {
	/**
	 * Prefix handed to TranslationsDialog when editing the translations of the three contribution
	 * messages.
	 */
	private static final String MESSAGE_TRANSLATIONS_PREFIX = "Features_Contribute_Message";
	private static final String FIREBASE_PRICING_URL = "https://firebase.google.com/pricing";
	/**
	 * Success and error colors come in light and dark pairs; getThemeColor picks the second color
	 * of a pair when the panel background is dark.
	 */
	private static final Color SUCCESS_COLOR = new Color(0x2E7D32);
	private static final Color SUCCESS_COLOR_DARK = new Color(0x81C784);
	private static final Color ERROR_COLOR = new Color(0xC62828);
	private static final Color ERROR_COLOR_DARK = new Color(0xEF9A9A);
	private JCheckBox chkCommentEntry;
	private JCheckBox chkProposeWord;
	private JCheckBox chkContributeText;
	private JCheckBox chkContributeAudio;
	private JCheckBox chkContributePhoto;
	private JTextArea txtPrivacyNotice;
	private JTextArea txtCommentIntro;
	private JTextArea txtProposeIntro;
	private JButton btnPrivacyTranslations;
	private JButton btnCommentTranslations;
	private JButton btnProposeTranslations;
	private JRadioButton rdoSharePackage;
	private JRadioButton rdoFirebaseUpload;
	private JTextField txtFirebaseUrl;
	private JButton btnCreateFirebaseFiles;
	private LinkLabel lblFirebaseStep2;
	private JButton btnOpenTerminal;
	private LinkLabel lblFirebaseSetUp;
	private JPanel mFirebaseStepsPanel;
	private JLabel lblFirebaseTestStatus;
	private LinkLabel lblViewContributions;
	/**
	 * Set by setFirebaseFilesFolder from update() or after an export; until then it is null, and
	 * the guide, terminal and tooltip code all check for null before resolving the guide file in
	 * it.
	 */
	private Path mFirebaseFilesFolder;
	private JButton btnTestFirebaseFunction;
	/**
	 * True while a URL test runs on the worker thread; it keeps URL edits from replacing the
	 * "testing" status and disables the test button.
	 */
	private boolean mTestingFirebase;
	private SecurityUserDetailsTablePane mUserDetailsTable;
	private JButton btnEditDetail;
	private JButton btnRemoveDetail;
	private final JTabbedPane mTabs;
	/**
	 * Stays null when the viewer is disabled, so every use checks it first.
	 */
	private PhonePreviewPanel mPreview;
	private final ReceivedContributionsPanel mReceivedPanel;
	/**
	 * Raised while this class fills controls itself (update, showTranslations), so save() and the
	 * URL status logic ignore those programmatic changes.
	 */
	private boolean mPauseListeners = false;
	private final ActionListener mActionListener;
	private final DocumentListener mDocumentListener;

	public ContributionsPanel(DabSettings settings) {
		super(settings);
		setLayout(new BorderLayout());
		// Both shared listeners must exist before the tabs are built, because the build methods
		// attach them to the controls.
		mActionListener = e -> save();
		mDocumentListener = (SimpleDocumentListener)e -> save();

		mTabs = new JTabbedPane();
		mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		JPanel panelContributions = buildContributionsTab();
		mTabs.addTab(getString("Features_Contributions"), panelContributions);
		JPanel panelMessages = buildMessagesTab();
		mTabs.addTab(getString("Features_Contribute_Messages"), panelMessages);
		JPanel panelUserDetails = buildUserDetailsTab();
		mTabs.addTab(getString("App_Security_User_Details"), panelUserDetails);
		// The preview tab and its change listener are added only when the viewer is enabled;
		// otherwise the later tabs move up one index.
		if (settings.isViewerEnabled()) {
			ViewerPanel viewer = new ViewerPanel(settings, new ViewerPanel.ViewerPanelListener() {
				@Override
				public String onWriteHtmlFilesForViewer() {
					return writePreviewHtml();
				}
			});
			mPreview = new PhonePreviewPanel(settings, viewer);
			mTabs.addTab(getString("Features_Contribute_Preview"), mPreview);
			// Fires on every tab switch; updatePreviewIfSelected acts only when the preview tab is
			// the one now selected.
			mTabs.addChangeListener(e -> updatePreviewIfSelected());
		}
		JPanel panelSending = buildSendingTab();
		mTabs.addTab(getString("Features_Contribute_Sending"), panelSending);
		mReceivedPanel = new ReceivedContributionsPanel(settings);
		mTabs.addTab(getString("Features_Contribute_Received"), mReceivedPanel);

		add(mTabs, BorderLayout.CENTER);
	}

	/**
	 * Forwards the listener to the received-contributions tab, which is where lexicon edits
	 * originate.
	 */
	public void setLexiconEditListener(LexiconEditListener listener) {
		mReceivedPanel.setLexiconEditListener(listener);
	}

	/**
	 * Pushes the current app definition into the viewer and redraws it; skipped when there is no
	 * preview, it is not showing, or no definition is loaded.
	 */
	private void updatePreviewIfSelected() {
		if (mPreview != null && mTabs.getSelectedComponent() == mPreview &&
			getAppDefinition() != null) {
			mPreview.getViewer().setAppDefinition(getAppDefinition());
			mPreview.getViewer().update();
		}
	}

	/**
	 * Builds preview HTML for the contributor-details screen from the standard title and submit
	 * caption plus the privacy notice, sized to the phone preview. A blank notice falls back to
	 * the standard notice, matching what save() treats as the default.
	 */
	private String writePreviewHtml() {
		String title = getStandardMessage("Contributor_Title");
		String intro = SwingUtils.getTextFromTextArea(txtPrivacyNotice).trim();
		if (intro.isEmpty())
			intro = getStandardNotice();
		String submitCaption = getStandardMessage("Contribute_Save");
		return new ContributorDetailsPreviewWriter(getAppDefinition()).writePreviewHtml(
			title, intro, submitCaption, mPreview.getContentMaxWidth(), mPreview.getScreenHeight());
	}

	private JPanel buildContributionsTab() {
		JPanel panel = new JPanel();
		// FormLayout cell constraints below read "column, row, column span, row span"; the odd
		// columns and rows are gaps.
		FormLayout layout = new FormLayout(
			"6dlu, 12dlu, 30dlu:grow, 6dlu",
			"12dlu, pref, 6dlu, pref, 8dlu, 15dlu, 2dlu, 15dlu, 12dlu, pref, 3dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu");
		panel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Features_Contributions_Info"));
		panel.add(lbl, "2, 2, 2, 1");

		lbl = buildMultiLineLabel(getString("Features_Contributions_Info_Sending"));
		panel.add(lbl, "2, 4, 2, 1");

		chkCommentEntry = new JCheckBox(getString("Features_Comment_Entry_Enable"));
		chkCommentEntry.addActionListener(mActionListener);
		panel.add(chkCommentEntry, "3, 6, 1, 1");

		chkProposeWord = new JCheckBox(getString("Features_Propose_Word_Enable"));
		chkProposeWord.addActionListener(mActionListener);
		panel.add(chkProposeWord, "3, 8, 1, 1");

		lbl = buildMultiLineLabel(getString("Features_Contribute_How"));
		panel.add(lbl, "2, 10, 2, 1");

		chkContributeText = new JCheckBox(getString("Features_Contribute_Text"));
		// The three type checkboxes go through onContributionTypeChanged rather than the shared
		// listener, so the at-least-one rule runs before saving.
		chkContributeText.addActionListener(e -> onContributionTypeChanged(chkContributeText));
		panel.add(chkContributeText, "3, 12, 1, 1");

		chkContributeAudio = new JCheckBox(getString("Features_Contribute_Audio"));
		chkContributeAudio.addActionListener(e -> onContributionTypeChanged(chkContributeAudio));
		panel.add(chkContributeAudio, "3, 14, 1, 1");

		chkContributePhoto = new JCheckBox(getString("Features_Contribute_Photo"));
		chkContributePhoto.addActionListener(e -> onContributionTypeChanged(chkContributePhoto));
		panel.add(chkContributePhoto, "3, 16, 1, 1");

		return panel;
	}

	private JPanel buildUserDetailsTab() {
		JPanel panel = new JPanel(new BorderLayout());

		JPanel infoPanel = new JPanel();
		FormLayout infoLayout = new FormLayout(
			"6dlu, 12dlu, 12dlu, 88dlu:grow, 6dlu",
			"12dlu, pref, 6dlu");
		infoPanel.setLayout(infoLayout);
		JLabel lbl = buildMultiLineLabel(getString("App_Security_Add_User_Screen_User_Details_Info"));
		infoPanel.add(lbl, "2, 2, 3, 1");

		JPanel middlePanel = new JPanel(new BorderLayout());
		// The table reports the selected row, or a negative value when nothing is selected, and
		// Edit and Remove are enabled only for a real row.
		SecurityUserDetailsTablePane.UserDetailChangeListener detailListener = row -> {
			btnEditDetail.setEnabled(row >= 0);
			btnRemoveDetail.setEnabled(row >= 0);
		};
		mUserDetailsTable = new SecurityUserDetailsTablePane(getSettings(), detailListener);
		mUserDetailsTable.setBorder(SwingUtils.createLineBorderWithPadding(dialogUnitYToPixels(2), dialogUnitXToPixels(12), dialogUnitYToPixels(2), 0, Color.LIGHT_GRAY));
		middlePanel.add(mUserDetailsTable, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel();
		FormLayout buttonLayout = new FormLayout(
			"12dlu, 70dlu, 12dlu",
			"3dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 12dlu");
		buttonPanel.setLayout(buttonLayout);
		middlePanel.add(buttonPanel, BorderLayout.EAST);

		JButton btnAddDetail = new JButton(getString("Button_Add"));
		buttonPanel.add(btnAddDetail, "2, 2");
		btnAddDetail.addActionListener(e -> mUserDetailsTable.addDetail());
		btnEditDetail = new JButton(getString("Button_Edit"));
		buttonPanel.add(btnEditDetail, "2, 4");
		btnEditDetail.addActionListener(e -> mUserDetailsTable.editSelectedDetail());
		btnRemoveDetail = new JButton(getString("Button_Remove"));
		buttonPanel.add(btnRemoveDetail, "2, 6");
		btnRemoveDetail.addActionListener(e -> mUserDetailsTable.deleteSelectedDetails());

		panel.add(infoPanel, BorderLayout.PAGE_START);
		panel.add(middlePanel, BorderLayout.CENTER);

		return panel;
	}

	private JPanel buildSendingTab() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
			"6dlu, 12dlu, 12dlu, 12dlu, 76dlu:grow, 6dlu, 92dlu, 6dlu",
			"12dlu, pref, 8dlu, pref, 2dlu, pref, 8dlu, pref, 2dlu, pref, 4dlu, pref, 6dlu, pref, pref, 4dlu, 15dlu, 4dlu, pref, 4dlu, pref, 6dlu");
		panel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Features_Contribute_Sending_Info"));
		panel.add(lbl, "2, 2, 6, 1");

		// The group makes the two send methods mutually exclusive; update() selects exactly one of
		// them.
		ButtonGroup group = new ButtonGroup();
		rdoSharePackage = new JRadioButton(getString("Features_Contribute_Send_Share"));
		rdoSharePackage.addActionListener(mActionListener);
		group.add(rdoSharePackage);
		panel.add(rdoSharePackage, "3, 4, 5, 1");

		lbl = buildMultiLineLabel(getString("Features_Contribute_Send_Share_Info"));
		panel.add(lbl, "4, 6, 4, 1");

		rdoFirebaseUpload = new JRadioButton(getString("Features_Contribute_Send_Firebase"));
		rdoFirebaseUpload.addActionListener(mActionListener);
		group.add(rdoFirebaseUpload);
		panel.add(rdoFirebaseUpload, "3, 8, 5, 1");

		lbl = buildMultiLineLabel(getString("Features_Contribute_Send_Firebase_Info"));
		panel.add(lbl, "4, 10, 4, 1");

		LinkLabel lblRequirements = new LinkLabel(getString("Features_Contribute_Firebase_Requirements"));
		lblRequirements.setWebsiteLink(FIREBASE_PRICING_URL);
		panel.add(lblRequirements, "4, 12, 4, 1");

		lblFirebaseSetUp = new LinkLabel(getString("Features_Contribute_Firebase_Set_Up"));
		// Clicking the set-up link hides the link itself and reveals the steps panel in its place.
		lblFirebaseSetUp.setListener(link -> showFirebaseSetupSteps(true));
		panel.add(lblFirebaseSetUp, "4, 14, 4, 1");

		mFirebaseStepsPanel = buildFirebaseStepsPanel();
		panel.add(mFirebaseStepsPanel, "4, 15, 4, 1");

		txtFirebaseUrl = new JTextField();
		// Two document listeners: the shared one saves, the second refreshes the URL problem
		// status and the visibility of the view-contributions link.
		txtFirebaseUrl.getDocument().addDocumentListener(mDocumentListener);
		txtFirebaseUrl.getDocument().addDocumentListener((SimpleDocumentListener)e -> onFirebaseUrlChanged());
		// Normalizes the URL when focus leaves; any resulting setText fires the document listeners
		// again, so the normalized text is saved and rechecked.
		txtFirebaseUrl.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				tidyFirebaseUrl();
			}
		});
		panel.add(txtFirebaseUrl, "5, 17");

		btnTestFirebaseFunction = new JButton(getString("Features_Contribute_Firebase_Test_Function"));
		btnTestFirebaseFunction.addActionListener(e -> testFirebaseFunction());
		panel.add(btnTestFirebaseFunction, "7, 17");

		// A single space rather than an empty string keeps the label's height while there is no
		// message.
		lblFirebaseTestStatus = buildMultiLineLabel(" ");
		panel.add(lblFirebaseTestStatus, "5, 19, 3, 1");

		lblViewContributions = new LinkLabel(getString("Features_Contribute_Firebase_View_Contributions"));
		lblViewContributions.setListener(new LinkClickListener() {
			@Override
			public void onLinkClicked(String link) {
				FileUtils.viewWebsite(getContributionsConsoleUrl());
			}

			@Override
			public String onGetLinkToolTip(String link) {
				return getContributionsConsoleUrl();
			}
		});
		panel.add(lblViewContributions, "5, 21, 3, 1");

		return panel;
	}

	/**
	 * Holds the three Firebase setup steps: create the files, open the guide (with a terminal
	 * button under it), then a final instruction label.
	 */
	private JPanel buildFirebaseStepsPanel() {
		JPanel panel = new JPanel(new FormLayout(
			"12dlu, 20dlu:grow", "pref, 2dlu, 15dlu, 6dlu, pref, 2dlu, pref, 6dlu, pref"));
		panel.setOpaque(false);

		JLabel lbl = buildMultiLineLabel(getString("Features_Contribute_Firebase_Step_1"));
		panel.add(lbl, "1, 1, 2, 1");

		btnCreateFirebaseFiles = new JButton(getString("Features_Contribute_Firebase_Create_Files"));
		btnCreateFirebaseFiles.addActionListener(e -> createFirebaseUploadFiles());
		JPanel firebaseFilesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		firebaseFilesPanel.setOpaque(false);
		firebaseFilesPanel.add(btnCreateFirebaseFiles);
		panel.add(firebaseFilesPanel, "2, 3");

		lblFirebaseStep2 = new LinkLabel(getString("Features_Contribute_Firebase_Step_2"));
		lblFirebaseStep2.setListener(new LinkClickListener() {
			@Override
			public void onLinkClicked(String link) {
				openFirebaseSetupGuide();
			}

			@Override
			public String onGetLinkToolTip(String link) {
				// No tooltip until the files folder is known, since getFirebaseSetupGuide needs a
				// non-null folder.
				return mFirebaseFilesFolder != null ? getFirebaseSetupGuide().toString() : null;
			}
		});
		panel.add(lblFirebaseStep2, "1, 5, 2, 1");

		btnOpenTerminal = new JButton(getString("Features_Contribute_Firebase_Open_Terminal"));
		btnOpenTerminal.addActionListener(e -> openFirebaseTerminal());
		JPanel terminalPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		terminalPanel.setOpaque(false);
		terminalPanel.add(btnOpenTerminal);
		panel.add(terminalPanel, "2, 7");

		lbl = buildMultiLineLabel(getString("Features_Contribute_Firebase_Step_3"));
		panel.add(lbl, "1, 9, 2, 1");

		return panel;
	}

	/**
	 * Exports the template files into the folder derived from the app definition, in the interface
	 * language, then refreshes the step-2 label and opens both the folder and the guide. On
	 * IOException only an error dialog with the exception message is shown, and the folder field
	 * is left unchanged.
	 */
	private void createFirebaseUploadFiles() {
		Path folder = FirebaseContributionsTemplateManager.getFolder(getAppDefinition());
		try {
			new FirebaseContributionsTemplateManager().export(folder, getSettings().getInterfaceLanguage());
			setFirebaseFilesFolder(folder);
			FileUtils.viewFolder(folder.toString());
			openFirebaseSetupGuide();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, getStringFormat("Features_Contribute_Firebase_Files_Error", e.getMessage()), getSettings().getProgramName(), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Records the folder and checks whether the guide file exists there. If it does, the file name
	 * in the step-2 text is replaced by its bracketed base name, so "START-HERE.html" becomes
	 * "[START-HERE]", and the terminal button is shown; otherwise the plain text is used and the
	 * button is hidden.
	 */
	private void setFirebaseFilesFolder(Path folder) {
		String text = getString("Features_Contribute_Firebase_Step_2");
		String filename = "START-HERE.html";
		mFirebaseFilesFolder = folder;
		boolean created = getFirebaseSetupGuide().toFile().isFile();
		if (created)
			text = text.replace(filename, "[" + FileUtils.filenameWithoutExt(filename) + "]");
		lblFirebaseStep2.setText(text);
		btnOpenTerminal.setVisible(created);
	}

	/**
	 * Precondition: mFirebaseFilesFolder is not null.
	 */
	private Path getFirebaseSetupGuide() {
		return mFirebaseFilesFolder.resolve("START-HERE.html");
	}

	/**
	 * Acts only when a folder is known and Firebase upload is the chosen send method.
	 */
	private void openFirebaseSetupGuide() {
		if (mFirebaseFilesFolder != null && rdoFirebaseUpload.isSelected())
			FileUtils.viewHtmlFile(getFirebaseSetupGuide().toString());
	}

	private void openFirebaseTerminal() {
		if (mFirebaseFilesFolder != null && rdoFirebaseUpload.isSelected()) {
			try {
				FirebaseContributionsTemplateManager.openTerminal(mFirebaseFilesFolder);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(this, getStringFormat("Features_Contribute_Firebase_Terminal_Error", e.getMessage()), getSettings().getProgramName(), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Passing true shows the steps and hides the link; false does the reverse. revalidate is
	 * needed because visibility changes alter the layout.
	 */
	private void showFirebaseSetupSteps(boolean show) {
		lblFirebaseSetUp.setVisible(!show);
		mFirebaseStepsPanel.setVisible(show);
		revalidate();
		repaint();
	}

	/**
	 * Writes the field only when normalization changed the text, so an already tidy URL triggers
	 * no document events and no extra save.
	 */
	private void tidyFirebaseUrl() {
		String text = txtFirebaseUrl.getText();
		String url = FirebaseFunctionTester.normalizeUrl(text);
		if (!url.equals(text))
			txtFirebaseUrl.setText(url);
	}

	/**
	 * While a test runs, the "testing" message is kept, but the view-contributions link still
	 * tracks whether the current text is a valid URL.
	 */
	private void onFirebaseUrlChanged() {
		if (!mPauseListeners && !mTestingFirebase)
			showFirebaseTestStatus(getFirebaseUrlProblem(txtFirebaseUrl.getText()), false);
		lblViewContributions.setVisible(FirebaseFunctionTester.isValidUrl(txtFirebaseUrl.getText()));
	}

	/**
	 * Returns an empty string when there is no problem; showFirebaseTestStatus then shows a blank
	 * line.
	 */
	private String getFirebaseUrlProblem(String url) {
		return FirebaseFunctionTester.isConsoleUrl(url)
			? getString("Features_Contribute_Firebase_Test_Console_Url") : "";
	}

	private String getContributionsConsoleUrl() {
		return FirebaseFunctionTester.getContributionsConsoleUrl(txtFirebaseUrl.getText());
	}

	/**
	 * Tidies the URL first, so the checks and the request use the normalized text. Console URLs
	 * and invalid URLs are reported at once without any network call. Otherwise the testing flag
	 * is set and controls are disabled before the worker starts, so the button cannot launch a
	 * second test.
	 */
	private void testFirebaseFunction() {
		tidyFirebaseUrl();
		final String url = txtFirebaseUrl.getText();
		if (FirebaseFunctionTester.isConsoleUrl(url)) {
			showFirebaseTestStatus(getFirebaseUrlProblem(url), false);
		} else if (!FirebaseFunctionTester.isValidUrl(url)) {
			showFirebaseTestStatus(getString("Features_Contribute_Firebase_Test_Invalid_Url"), false);
		} else {
			mTestingFirebase = true;
			enableOrDisableControls();
			showFirebaseTestStatus(getString("Features_Contribute_Firebase_Testing"), false);
			// Replaces the error color that showFirebaseTestStatus just applied, so the neutral
			// "testing" message uses the ordinary label color.
			lblFirebaseTestStatus.setForeground(UIManager.getColor("Label.foreground"));
			SwingWorker<FirebaseFunctionTester.Result, Void> worker = new SwingWorker<FirebaseFunctionTester.Result, Void>() {
				@Override
				protected FirebaseFunctionTester.Result doInBackground() {
					// Runs off the event thread with the final copy of the URL, so edits made
					// during the test do not affect it.
					return FirebaseFunctionTester.test(url);
				}

				@Override
				protected void done() {
					mTestingFirebase = false;
					try {
						showFirebaseTestResult(get());
					} catch (Exception e) {
						showFirebaseTestStatus(getStringFormat("Features_Contribute_Firebase_Test_Failed", e.getMessage()), false);
					}
					enableOrDisableControls();
				}
			};
			worker.execute();
		}
	}

	/**
	 * Maps each outcome to its own message; any outcome not listed uses the generic failure text
	 * with the result's detail. Only a working result is colored as success, and it also collapses
	 * the setup steps back to the link.
	 */
	private void showFirebaseTestResult(FirebaseFunctionTester.Result result) {
		String message;
		switch (result.getOutcome()) {
		case WORKING:
			message = getString("Features_Contribute_Firebase_Test_Success");
			break;
		case INVALID_URL:
			message = getString("Features_Contribute_Firebase_Test_Invalid_Url");
			break;
		case HOST_NOT_FOUND:
			message = getString("Features_Contribute_Firebase_Test_Host_Not_Found");
			break;
		case NO_RESPONSE:
			message = getString("Features_Contribute_Firebase_Test_No_Response");
			break;
		case NOT_FOUND:
			message = getString("Features_Contribute_Firebase_Test_Not_Found");
			break;
		case REFUSED:
			message = getString("Features_Contribute_Firebase_Test_Refused");
			break;
		case STORAGE_MISSING:
			message = getString("Features_Contribute_Firebase_Test_Storage_Missing");
			break;
		default:
			message = getStringFormat("Features_Contribute_Firebase_Test_Failed", result.getDetail());
			break;
		}
		showFirebaseTestStatus(message, result.isWorking());
		if (result.isWorking())
			showFirebaseSetupSteps(false);
	}

	/**
	 * A blank or null message becomes a single space; the color is success green or error red,
	 * adjusted for the theme.
	 */
	private void showFirebaseTestStatus(String message, boolean success) {
		updateMultiLineLabel(lblFirebaseTestStatus, StringUtils.isNotBlank(message) ? message : " ");
		lblFirebaseTestStatus.setForeground(success
			? getThemeColor(SUCCESS_COLOR, SUCCESS_COLOR_DARK)
			: getThemeColor(ERROR_COLOR, ERROR_COLOR_DARK));
	}

	/**
	 * If the look and feel gives no panel background, the light-theme color is used.
	 */
	private static Color getThemeColor(Color lightColor, Color darkColor) {
		Color background = UIManager.getColor("Panel.background");
		return background != null && ColorStringUtils.isDark(background) ? darkColor : lightColor;
	}

	private JPanel buildMessagesTab() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
			"6dlu, 12dlu, 100dlu:grow, 6dlu, pref, 6dlu",
			"12dlu, 12dlu, 1dlu, pref, 2dlu, 36dlu, 12dlu, 12dlu, 1dlu, pref, 2dlu, 36dlu, 12dlu, 12dlu, 1dlu, pref, 2dlu, 36dlu, 6dlu");
		panel.setLayout(layout);

		JLabel lbl = buildBoldLabel(getString("Features_Comment_Entry_Message"));
		panel.add(lbl, "2, 2, 2, 1");

		lbl = buildMultiLineLabel(getString("Features_Comment_Entry_Message_Info"));
		panel.add(lbl, "2, 4, 2, 1");

		// Each message area saves on every edit, and its Translations button edits the mapping
		// under the same string id that save() keeps in sync.
		txtCommentIntro = buildTextArea(mDocumentListener);
		JScrollPane scrollPane = new JScrollPane(txtCommentIntro);
		panel.add(scrollPane, "3, 6, 1, 1, fill, fill");
		btnCommentTranslations = buildTranslationsButton(txtCommentIntro, "contribute-comment-intro");
		panel.add(btnCommentTranslations, "5, 6, 1, 1, default, top");

		lbl = buildBoldLabel(getString("Features_Propose_Word_Message"));
		panel.add(lbl, "2, 8, 2, 1");

		lbl = buildMultiLineLabel(getString("Features_Propose_Word_Message_Info"));
		panel.add(lbl, "2, 10, 2, 1");

		txtProposeIntro = buildTextArea(mDocumentListener);
		scrollPane = new JScrollPane(txtProposeIntro);
		panel.add(scrollPane, "3, 12, 1, 1, fill, fill");
		btnProposeTranslations = buildTranslationsButton(txtProposeIntro, "contribute-propose-intro");
		panel.add(btnProposeTranslations, "5, 12, 1, 1, default, top");

		lbl = buildBoldLabel(getString("Features_Contribute_Privacy_Notice"));
		panel.add(lbl, "2, 14, 2, 1");

		lbl = buildMultiLineLabel(getString("Features_Contribute_Privacy"));
		panel.add(lbl, "2, 16, 2, 1");

		txtPrivacyNotice = buildTextArea(mDocumentListener);
		scrollPane = new JScrollPane(txtPrivacyNotice);
		panel.add(scrollPane, "3, 18, 1, 1, fill, fill");
		btnPrivacyTranslations = buildTranslationsButton(txtPrivacyNotice, "contribute-privacy-notice");
		panel.add(btnPrivacyTranslations, "5, 18, 1, 1, default, top");

		return panel;
	}

	private JButton buildTranslationsButton(JTextArea textArea, String stringId) {
		JButton button = new JButton(getString("Button_Translations"));
		button.addActionListener(e -> showTranslations(textArea, stringId));
		return button;
	}

	/**
	 * Snapshots existing translations so a cancel can restore them; if none existed, a mapping is
	 * created for the dialog and removed again on cancel. Before the dialog opens, the default
	 * entry is set to the current trimmed text, so the dialog starts from what is on screen.
	 */
	private void showTranslations(JTextArea textArea, String stringId) {
		TranslationMappings mappings = getAppDefinition().getAppConfig().getTranslationMappings();
		Translations translations = mappings.getTranslations(stringId);
		boolean hasExistingTranslations = translations != null;
		Translations saved = hasExistingTranslations ? new Translations(translations) : null;
		if (translations == null)
			translations = mappings.getOrAdd(stringId).getTranslations();
		translations.addOrModifyDefault(SwingUtils.getTextFromTextArea(textArea).trim());
		TranslationsDialog dialog = new TranslationsDialog(getRootWindow(), translations,
			MESSAGE_TRANSLATIONS_PREFIX, getSettings(), true);
		dialog.setVisible(true);
		if (dialog.isSuccessful()) {
			// Listeners are paused while the area is refilled, so save() runs once, with the final
			// text, instead of on each document event.
			mPauseListeners = true;
			setTextInTextArea(textArea, translations.getString(Translations.DEFAULT));
			mPauseListeners = false;
			save();
			// Marked modified explicitly because save() detects only Features changes and
			// default-text changes, not edits to other languages made in the dialog.
			getAppDefinition().setModified();
		} else if (hasExistingTranslations) {
			translations.copyFrom(saved);
		} else {
			mappings.removeMapping(stringId);
		}
	}

	/**
	 * For example, unchecking Photo while Text and Audio are both already off re-checks Photo, so
	 * save() never stores all three contribution types as false.
	 */
	private void onContributionTypeChanged(JCheckBox checkBox) {
		// At least one contribution type must remain selected
		if (!chkContributeText.isSelected() && !chkContributeAudio.isSelected() && !chkContributePhoto.isSelected())
			checkBox.setSelected(true);
		save();
	}

	/**
	 * Does nothing without an app definition or while listeners are paused. A copy of Features
	 * taken first lets the end compare old and new values, so an unchanged state does not mark the
	 * definition modified.
	 */
	private void save() {
		if (getAppDefinition() != null && !mPauseListeners) {
			Features features = getAppDefinition().getAppConfig().getFeatures();
			Features savedFeatures = new Features(features);
			features.setBooleanValue("comment-entry", chkCommentEntry.isSelected());
			features.setBooleanValue("propose-word", chkProposeWord.isSelected());
			features.setBooleanValue("contribute-text", chkContributeText.isSelected());
			features.setBooleanValue("contribute-audio", chkContributeAudio.isSelected());
			features.setBooleanValue("contribute-photo", chkContributePhoto.isSelected());
			features.setValue("contribute-send-method",
				rdoFirebaseUpload.isSelected() ? "firebase" : "share");
			// The stored URL is always normalized, even while the field still shows the raw typed
			// text.
			features.setValue("contribute-firebase-url",
				FirebaseFunctionTester.normalizeUrl(txtFirebaseUrl.getText()));
			// An empty message, or one equal to the standard text, removes the key so the app uses
			// its standard message. For example, leaving the notice as update() filled it stores
			// nothing.
			String privacyNotice = SwingUtils.getTextFromTextArea(txtPrivacyNotice).trim();
			if (!privacyNotice.isEmpty() && !privacyNotice.equals(getStandardNotice()))
				features.setValue("contribute-privacy-notice", privacyNotice);
			else
				features.removeFeature("contribute-privacy-notice");
			String commentIntro = SwingUtils.getTextFromTextArea(txtCommentIntro).trim();
			if (!commentIntro.isEmpty() && !commentIntro.equals(getStandardCommentIntro()))
				features.setValue("contribute-comment-intro", commentIntro);
			else
				features.removeFeature("contribute-comment-intro");
			String proposeIntro = SwingUtils.getTextFromTextArea(txtProposeIntro).trim();
			if (!proposeIntro.isEmpty() && !proposeIntro.equals(getStandardProposeIntro()))
				features.setValue("contribute-propose-intro", proposeIntro);
			else
				features.removeFeature("contribute-propose-intro");
			// Keeps the default entry of any existing translation mapping equal to the edited
			// text. The non-short-circuit |= makes sure all three mappings are updated even after
			// the first one reports a change.
			boolean translationsChanged = updateDefaultMessageTranslation(
				"contribute-privacy-notice", privacyNotice);
			translationsChanged |= updateDefaultMessageTranslation(
				"contribute-comment-intro", commentIntro);
			translationsChanged |= updateDefaultMessageTranslation(
				"contribute-propose-intro", proposeIntro);
			if (!features.equals(savedFeatures) || translationsChanged)
				getAppDefinition().setModified();
			enableOrDisableControls();
		}
	}

	@Override
	public void update() {
		mPauseListeners = true;
		mReceivedPanel.update(getAppDefinition());
		mUserDetailsTable.setAppDefinition(getAppDefinition());
		mUserDetailsTable.updateTable();
		Features features = getAppDefinition().getAppConfig().getFeatures();
		chkCommentEntry.setSelected(features.hasFeature("comment-entry"));
		chkProposeWord.setSelected(features.hasFeature("propose-word"));
		chkContributeText.setSelected(features.hasFeature("contribute-text"));
		chkContributeAudio.setSelected(features.hasFeature("contribute-audio"));
		chkContributePhoto.setSelected(features.hasFeature("contribute-photo"));
		rdoFirebaseUpload.setSelected("firebase".equals(
			features.getValue("contribute-send-method")));
		// Any send-method value other than "firebase", including a missing one, selects share
		// upload, so exactly one button ends up selected.
		rdoSharePackage.setSelected(!rdoFirebaseUpload.isSelected());
		txtFirebaseUrl.setText(features.getValue("contribute-firebase-url"));
		// The folder is recomputed on each update, so the step-2 text and terminal button reflect
		// whether the guide file already exists.
		setFirebaseFilesFolder(FirebaseContributionsTemplateManager.getFolder(getAppDefinition()));
		showFirebaseTestStatus(getFirebaseUrlProblem(txtFirebaseUrl.getText()), false);
		lblViewContributions.setVisible(FirebaseFunctionTester.isValidUrl(txtFirebaseUrl.getText()));
		// The setup steps open automatically only while the stored URL is not valid; a working
		// configuration shows just the link.
		showFirebaseSetupSteps(!FirebaseFunctionTester.isValidUrl(txtFirebaseUrl.getText()));
		String privacyNotice = features.getValue("contribute-privacy-notice");
		// A blank stored message shows the standard text; save() treats that text as unchanged and
		// removes the key again instead of storing a copy.
		boolean isStandardNotice = StringUtils.isBlank(privacyNotice);
		setTextInTextArea(txtPrivacyNotice, isStandardNotice ? getStandardNotice() : privacyNotice);
		String commentIntro = features.getValue("contribute-comment-intro");
		setTextInTextArea(txtCommentIntro, StringUtils.isBlank(commentIntro)
			? getStandardCommentIntro() : commentIntro);
		String proposeIntro = features.getValue("contribute-propose-intro");
		setTextInTextArea(txtProposeIntro, StringUtils.isBlank(proposeIntro)
			? getStandardProposeIntro() : proposeIntro);
		enableOrDisableControls();
		// Listeners resume before the preview refresh, which reads the controls but does not
		// change them.
		mPauseListeners = false;
		updatePreviewIfSelected();
	}

	private String getStandardNotice() {
		return getStandardMessage("Contributor_Intro");
	}

	private String getStandardCommentIntro() {
		return getStandardMessage("Comment_Entry_Intro");
	}

	private String getStandardProposeIntro() {
		return getStandardMessage("Propose_Word_Intro");
	}

	/**
	 * Touches only mappings that already exist and returns true only when their default text
	 * changed; null and empty count as equal, so clearing an already empty default reports no
	 * change.
	 */
	private boolean updateDefaultMessageTranslation(String stringId, String text) {
		boolean result = false;
		Translations translations = getAppDefinition().getAppConfig()
			.getTranslationMappings().getTranslations(stringId);
		if (translations != null) {
			String previous = translations.getString(Translations.DEFAULT);
			if (!StringUtils.nullToEmpty(text).equals(StringUtils.nullToEmpty(previous))) {
				translations.addOrModifyDefault(text);
				result = true;
			}
		}
		return result;
	}

	// Tries the interface language, then its base language, then English
	private String getStandardMessage(String id) {
		String lang = getSettings().getInterfaceLanguage();
		String result = getAppString(id, lang);
		// The base language is the part before the first hyphen, so "pt-BR" tries "pt-BR", then
		// "pt", then "en"; a language with no hyphen skips the middle step.
		if (StringUtils.isBlank(result) && lang != null && lang.contains("-"))
			result = getAppString(id, lang.substring(0, lang.indexOf('-')));
		if (StringUtils.isBlank(result))
			result = getAppString(id, "en");
		// Returns an empty string rather than null when no language has the message.
		return StringUtils.nullToEmpty(result);
	}

	/**
	 * The app definition's own mappings win; the settings' mappings are used only when the app's
	 * string is blank.
	 */
	private String getAppString(String id, String lang) {
		TranslationMappings appMappings = getAppDefinition().getAppConfig().getTranslationMappings();
		String result = appMappings.getTranslatedString(id, lang);
		if (StringUtils.isBlank(result))
			result = getSettings().getTranslationMappings().getTranslatedString(id, lang);
		return result;
	}

	/**
	 * Contributions count as on when either comment entry or word proposal is checked, and that
	 * gates the type boxes, the privacy notice and the send methods. Each intro message follows
	 * only its own checkbox. Firebase controls also need Firebase upload selected, and the test
	 * button additionally needs no test running and a non-blank URL.
	 */
	private void enableOrDisableControls() {
		boolean contributions = chkProposeWord.isSelected() || chkCommentEntry.isSelected();
		chkContributeText.setEnabled(contributions);
		chkContributeAudio.setEnabled(contributions);
		chkContributePhoto.setEnabled(contributions);
		txtPrivacyNotice.setEnabled(contributions);
		txtPrivacyNotice.setEditable(contributions);
		btnPrivacyTranslations.setEnabled(contributions);
		txtCommentIntro.setEnabled(chkCommentEntry.isSelected());
		txtCommentIntro.setEditable(chkCommentEntry.isSelected());
		btnCommentTranslations.setEnabled(chkCommentEntry.isSelected());
		txtProposeIntro.setEnabled(chkProposeWord.isSelected());
		txtProposeIntro.setEditable(chkProposeWord.isSelected());
		btnProposeTranslations.setEnabled(chkProposeWord.isSelected());
		rdoSharePackage.setEnabled(contributions);
		rdoFirebaseUpload.setEnabled(contributions);
		boolean firebase = contributions && rdoFirebaseUpload.isSelected();
		txtFirebaseUrl.setEnabled(firebase);
		txtFirebaseUrl.setEditable(firebase);
		btnCreateFirebaseFiles.setEnabled(firebase);
		lblFirebaseStep2.setEnabled(firebase);
		btnOpenTerminal.setEnabled(firebase);
		lblFirebaseSetUp.setEnabled(firebase);
		lblViewContributions.setEnabled(firebase);
		btnTestFirebaseFunction.setEnabled(firebase && !mTestingFirebase
			&& StringUtils.isNotBlank(txtFirebaseUrl.getText()));
	}
}
