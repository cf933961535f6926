/*
 * Lets the user enter a Scriptoria project URL, log in for a token and download the project into a
 * temporary folder. The URL field is prefilled on the event queue, and every edit re-runs
 * enableOrDisableControls. Login and Receive both validate the URL through the shared
 * AppPublishingWorker, which also holds the token that enables or disables the two buttons. A
 * successful download stores its folder in projectLocation, which callers read after the dialog
 * closes, together with the project name and token.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Window;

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

public class OpenAppFromScriptoriaDialog extends BaseDialog
{
	private final JTextField txtProjectUrl;
	private final JButton btnLogin;
	private final JButton btnReceive;
	private final LinkLabel lblLoggedinUser;

	/**
	 * Shown in the user label whenever no token is held.
	 */
	private static final String EMPTY_EMAIL_STRING = "\u00A0\u00A0\u00A0\u00A0";
	/**
	 * Shared by login, URL checks, download and project-name lookup, and the owner of the token
	 * state.
	 */
	private final AppPublishingWorker mWorker;
	/**
	 * Stays null until a download through receiveApp succeeds.
	 */
	private String projectLocation = null;

	public OpenAppFromScriptoriaDialog(Window frame, Settings settings)
	{
		super(frame, StringManager.INSTANCE.getString("Open_App_From_Scriptoria"));
		setSettings(settings);
		mWorker = new AppPublishingWorker(settings);

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		setContentPane(panel);

		JPanel panelButtons = buildOkCancelButtonPanel();
		panel.add(panelButtons, BorderLayout.PAGE_END);

		JPanel panelMiddle = new JPanel();
		FormLayout formLayout = new FormLayout(
				"12dlu, 60dlu, 20dlu, 60dlu:grow, 12dlu",
				"14dlu, pref, 6dlu, pref, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu");
		panelMiddle.setLayout(formLayout);
		panelMiddle.setBorder(new EmptyBorder(0, 12, 0, 12));

		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Both width and height are converted with the vertical dialog unit.
		int usedHeight = unitConverter.dialogUnitYAsPixel(160, this);
		int width = unitConverter.dialogUnitYAsPixel(500, this);
		setSize(width, usedHeight);
		setLocationRelativeTo(frame);

		final JLabel lblOpenFromScriptoria = buildMultiLineLabel(getString("Publish_Open_From_Scriptoria_Info"));
		panelMiddle.add(lblOpenFromScriptoria, "2, 2, 4, 1");
		JLabel lblProjectUrl = buildMultiLineLabel(getString("Publish_Scriptoria_URL_Info"));
		panelMiddle.add(lblProjectUrl, "2, 4, 4, 1");
		SimpleDocumentListener docListener = e -> {
			enableOrDisableControls();
		};
		txtProjectUrl = new JTextField();
		String projectUrl = settings.getAppPublishing().getScriptoriaWebsite() + "/projects/42";
		// Deferred to the event queue so the text is set and focused after the dialog is built.
		// For a prefix of length 30, the URL is 42 characters long and the selection runs from 40
		// to 42, covering just the sample project number.
		EventQueue.invokeLater(() -> {
			txtProjectUrl.setText(projectUrl);
			txtProjectUrl.setSelectionStart(projectUrl.length() - 2); // Leave only "42" selected
			txtProjectUrl.setSelectionEnd(projectUrl.length());
			txtProjectUrl.requestFocus();
		});

		txtProjectUrl.getDocument().addDocumentListener(docListener);
		panelMiddle.add(txtProjectUrl, "2, 6, 3, 1");

		btnLogin = new JButton(getString("Publish_App_Publishing_Service_Login_Button"));
		panelMiddle.add(btnLogin, "2, 8, 1, 1");
		btnLogin.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				requestToken();
			}
		});

		btnReceive = new JButton(getString("Publish_App_Publishing_Service_Receive_Button"));
		panelMiddle.add(btnReceive, "2, 10, 1, 1");
		btnReceive.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				receiveApp();
			}
		});

		lblLoggedinUser = new LinkLabel(EMPTY_EMAIL_STRING);
		lblLoggedinUser.setListener(new LinkClickListener()
		{
			@Override
			public void onLinkClicked(String link)
			{
				// Clicking the user label shows every token value joined without separators in a
				// plain message box; nothing happens when there is no token.
				ScriptoriaToken token = mWorker.getToken();
				if (token != null)
				{
					StringBuilder msg = new StringBuilder();
					String[] tokenValues = token.getTokenValues();
					for (String value : tokenValues)
					{
						msg.append(value);
					}

					String title = BaseDialog.getString("Publish_App_Publishing");
					JOptionPane.showMessageDialog(panel, msg.toString(), title, JOptionPane.PLAIN_MESSAGE);
				}
			} // onLinkClicked
		}); // lblLoggedinUser.setListener

		panelMiddle.add(lblLoggedinUser, "4, 8, 1, 1");

		panel.add(panelMiddle, BorderLayout.PAGE_START);

		enableOrDisableControls();
	}

	private void requestToken()
	{
		String projectNumber = verifyUrlAndGetProjectNumber(getProjectUrlToOpen());
		// An invalid URL has already produced a warning in verifyUrlAndGetProjectNumber, so this
		// just stops.
		if (StringUtils.isBlank(projectNumber))
			return;

		// The callback shows the token's email in brackets, or the placeholder if no token came
		// back, and then updates the buttons.
		mWorker.requestToken(new Runnable()
		{
			@Override
			public void run()
			{
				String emailText;
				ScriptoriaToken token = mWorker.getToken();
				if (token != null)
					emailText = "[" + token.getTokenValue("email") + "]";
				else
					emailText = EMPTY_EMAIL_STRING;

				lblLoggedinUser.setText(emailText);
				enableOrDisableControls();
			}
		});
	}

	/**
	 * Returns the project number the worker extracts from the URL, or warns the user with the
	 * expected prefix and returns null.
	 */
	private String verifyUrlAndGetProjectNumber(String url)
	{
		String projectNumber = mWorker.verifyUrlAndGetProjectNumber(url);
		if (StringUtils.isNotBlank(projectNumber))
			return projectNumber;

		String message = StringUtils.format(
				getString("Publish_App_Publishing_Invalid_Project_Url"), mWorker.getProjectUrlPrefix());
		JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.WARNING_MESSAGE);

		return null;
	}

	private void receiveApp()
	{
		String url = getProjectUrlToOpen();
		String projectNumber = verifyUrlAndGetProjectNumber(url);
		if (StringUtils.isBlank(projectNumber))
			return;

		// Each project number gets its own folder under the temp directory's scriptoria/receive
		// path.
		String tmpDir = FileUtils.fileSep(FileUtils.getTempDir(), "scriptoria", "receive", projectNumber);
		PublishSendReceiveDialog dlgGet = new PublishSendReceiveDialog(this, PublishSendReceiveDialog.Mode.GET, getSettings(),
				mWorker.getToken().IdToken);
		dlgGet.setGetLocation(url, tmpDir);
		dlgGet.setVisible(true);

		// A cancelled or failed download leaves projectLocation unchanged.
		if (dlgGet.isSuccessful())
			projectLocation = tmpDir;
	}

	protected void enableOrDisableControls()
	{
		// Called from the constructor, on each URL edit and after login, so the buttons follow the
		// text and token state.
		boolean projectUrlSpecified = StringUtils.isNotBlank(getProjectUrlToOpen());
		boolean isTokenAvailable = false;
		ScriptoriaToken token = mWorker.getToken();
		// An expired token counts as absent, so Login becomes available again.
		if (token != null && !token.isExpired())
		{
			isTokenAvailable = true;
		}

		// The null checks allow this to run before the buttons have been assigned.
		if (btnLogin != null)
			btnLogin.setEnabled(!isTokenAvailable);
		if (btnReceive != null)
			btnReceive.setEnabled(projectUrlSpecified && isTokenAvailable);
	}

	@Override
	protected void confirm()
	{
		// Closes as successful without checking whether a project was received; callers rely on
		// getProjectLocation for that.
		mSuccess = true;
		this.setVisible(false);
	}

	public String getProjectUrlToOpen()
	{
		return txtProjectUrl == null ? null : txtProjectUrl.getText().trim();
	}

	public String getProjectLocation()
	{
		return projectLocation;
	}

	public String getProjectName()
	{
		// Passes projectLocation as is, including null when nothing was received.
		return mWorker.getProjectName(projectLocation);
	}

	public ScriptoriaToken getToken()
	{
		return mWorker.getToken();
	}

}
