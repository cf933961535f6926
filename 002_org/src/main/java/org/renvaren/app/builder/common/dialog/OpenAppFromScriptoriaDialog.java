/*
 * Lets the user enter a Scriptoria project URL, log in to get a token, and receive that project
 * into a temporary folder. One AppPublishingWorker, built from the settings, holds the token and
 * parses URLs, and the field, both buttons and the user label all work through it.
 * enableOrDisableControls links the steps: login stays enabled until a valid, unexpired token
 * exists, and receive needs both that token and a non-blank URL. After a successful receive,
 * callers read getProjectLocation and getProjectName.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.publish.AppPublishingWorker;
import org.renvaren.app.builder.common.publish.PublishSendReceiveDialog;
import org.renvaren.app.builder.common.publish.ScriptoriaToken;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This dialog receives an app project from a Scriptoria project url entered by the user.
 */
public class OpenAppFromScriptoriaDialog extends BaseDialog {
	/**
	 * Blank placeholder for the logged-in user label, shown before login and whenever the worker
	 * returns no token.
	 */
	private static final String EMPTY_EMAIL_STRING = "\u00a0\u00a0\u00a0\u00a0";
	private final JTextField txtProjectUrl;
	private final JButton btnLogin;
	private final JButton btnReceive;
	private final LinkLabel lblLoggedinUser;
	/**
	 * Shared by every step, so login, the enablement checks, the receive call and getToken all
	 * read the same token.
	 */
	private final AppPublishingWorker mWorker;
	/**
	 * Set only when a receive succeeds; otherwise it stays null, and getProjectName hands that
	 * null to the worker.
	 */
	private String projectLocation = null;

	public OpenAppFromScriptoriaDialog(Window window, Settings settings) {
		super(window, StringManager.INSTANCE.getString("Open_App_From_Scriptoria"));
		setSettings(settings);
		mWorker = new AppPublishingWorker(settings);
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		JPanel formPanel = new JPanel();
		// Only the fourth column grows. The constraints below read column, row, column span, row
		// span, so "2, 6, 3, 1" puts the URL field across columns 2 to 4.
		FormLayout layout = new FormLayout(
				"12dlu, 60dlu, 20dlu, 60dlu:grow, 12dlu",
				"14dlu, pref, 6dlu, pref, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu");
		formPanel.setLayout(layout);
		formPanel.setBorder(new EmptyBorder(0, 12, 0, 12));

		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		int usedHeight = unitConverter.dialogUnitYAsPixel(160, this);
		int width = unitConverter.dialogUnitYAsPixel(500, this);

		setSize(width, usedHeight);
		setLocationRelativeTo(window);

		JLabel lblOpenFromScriptoria = buildMultiLineLabel(getString("Publish_Open_From_Scriptoria_Info"));
		formPanel.add(lblOpenFromScriptoria, "2, 2, 4, 1");

		JLabel lblProjectUrl = buildMultiLineLabel(getString("Publish_Scriptoria_URL_Info"));
		formPanel.add(lblProjectUrl, "2, 4, 4, 1");

		SimpleDocumentListener docListener = e -> 
			enableOrDisableControls();
		txtProjectUrl = new JTextField();
		// The field is prefilled with the configured website plus a sample project path, and the
		// last two characters are selected so typing replaces only them. For a 20-character
		// website the text is 32 long and the selection runs from 30 to 32.
		final String projectUrl = settings.getAppPublishing().getScriptoriaWebsite() + "/projects/42";
		// Deferred to the event queue, so text, selection and focus are applied after the
		// constructor has returned.
		EventQueue.invokeLater(() -> {
			txtProjectUrl.setText(projectUrl);
			txtProjectUrl.setSelectionStart(projectUrl.length() - 2);
			txtProjectUrl.setSelectionEnd(projectUrl.length());
			txtProjectUrl.requestFocus();
		});
		// Each edit re-runs enableOrDisableControls, so receive follows whether the field is
		// blank.
		txtProjectUrl.getDocument().addDocumentListener(docListener);
		formPanel.add(txtProjectUrl, "2, 6, 3, 1");

		btnLogin = new JButton(getString("Publish_App_Publishing_Service_Login_Button"));
		formPanel.add(btnLogin, "2, 8, 1, 1");
		btnLogin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				requestToken();
			}
		});

		btnReceive = new JButton(getString("Publish_App_Publishing_Service_Receive_Button"));
		formPanel.add(btnReceive, "2, 10, 1, 1");
		btnReceive.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				receiveApp();
			}
		});

		lblLoggedinUser = new LinkLabel(EMPTY_EMAIL_STRING);
		// Shows all token values joined with no separator; does nothing when there is no token.
		lblLoggedinUser.setListener(new LinkClickListener() {

			@Override
			public void onLinkClicked(String link) {
				ScriptoriaToken token = mWorker.getToken();
				if (token != null) {
					StringBuilder msg = new StringBuilder();
					for (String value : token.getTokenValues()) {
						msg.append(value);
					}
					String title = getString("Publish_App_Publishing");
					JOptionPane.showMessageDialog(mainPanel, msg.toString(), title, JOptionPane.PLAIN_MESSAGE);
				}
			}
			
		});
		formPanel.add(lblLoggedinUser, "4, 8, 1, 1");

		mainPanel.add(formPanel, BorderLayout.PAGE_START);
		enableOrDisableControls();
	}

	/**
	 * The URL is checked before logging in; on a bad URL the warning has already been shown and no
	 * token is requested. When the worker finishes, the callback shows the email in brackets, or
	 * the placeholder if no token came back, and re-evaluates the buttons.
	 */
	private void requestToken() {
		String projectNumber = verifyUrlAndGetProjectNumber(getProjectUrlToOpen());
		if (StringUtils.isBlank(projectNumber)) {
			return;
		}
		mWorker.requestToken(new Runnable() {

			@Override
			public void run() {
				ScriptoriaToken token = mWorker.getToken();
				String emailText = token != null ?  "[" + token.getTokenValue("email") + "]" : EMPTY_EMAIL_STRING;
				lblLoggedinUser.setText(emailText);
				enableOrDisableControls();
			}});
	}

	/**
	 * Returns the worker's project number, or null after a warning that includes the expected URL
	 * prefix.
	 */
	private String verifyUrlAndGetProjectNumber(String projectUrl) {
		String projectNumber = mWorker.verifyUrlAndGetProjectNumber(projectUrl);
		if (StringUtils.isNotBlank(projectNumber)) {
			return projectNumber;
		}
		String message = String.format(getString("Publish_App_Publishing_Invalid_Project_Url"), mWorker.getProjectUrlPrefix());
		JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.WARNING_MESSAGE);
		return null;
	}

	/**
	 * The target is a per-project temp folder built from the temp dir, scriptoria, receive and the
	 * project number, so project 123 goes to its own 123 folder. Reading IdToken depends on the
	 * receive button being enabled only while a non-null, unexpired token exists.
	 */
	private void receiveApp() {
		String projectUrlToOpen = getProjectUrlToOpen();
		String projectNumber = verifyUrlAndGetProjectNumber(projectUrlToOpen);
		if (StringUtils.isBlank(projectNumber)) {
			return;
		}
		String tmpDir = FileUtils.fileSep(FileUtils.getTempDir(), "scriptoria", "receive", projectNumber);
		PublishSendReceiveDialog dlgGet = new PublishSendReceiveDialog(this, PublishSendReceiveDialog.Mode.GET, getSettings(), mWorker.getToken().IdToken);
		dlgGet.setGetLocation(projectUrlToOpen, tmpDir);
		dlgGet.setVisible(true);
		// isSuccessful is read as soon as setVisible returns, and projectLocation is left
		// unchanged on failure.
		if (dlgGet.isSuccessful()) {
			projectLocation = tmpDir;
		}
	}

	/**
	 * The null checks allow a call before both buttons have been created.
	 */
	protected void enableOrDisableControls() {
		boolean hasProjectUrl = StringUtils.isNotBlank(getProjectUrlToOpen());
		ScriptoriaToken token = mWorker.getToken();
		boolean hasValidToken = token != null && !token.isExpired();
		if (btnLogin != null) {
			btnLogin.setEnabled(!hasValidToken);
		}
		if (btnReceive != null) {
			btnReceive.setEnabled(hasProjectUrl && hasValidToken);
		}
	}
	
	protected void confirm() {
		mSuccess = true;
		setVisible(false);
	}

	public String getProjectUrlToOpen() {
		// Trimming means a URL made only of spaces counts as blank.
		return (txtProjectUrl == null) ? null : txtProjectUrl.getText().trim();
	}
	
	public String getProjectLocation() {
		return projectLocation;
	}
	
	public String getProjectName() {
		return mWorker.getProjectName(projectLocation);
	}

	public ScriptoriaToken getToken() {
		return mWorker.getToken();
	}
}
