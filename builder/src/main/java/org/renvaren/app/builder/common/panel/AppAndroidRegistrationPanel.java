/*
 * Builds a Swing panel that walks the user through registering the current app's package. It shows
 * the package name, app name and signing-certificate SHA-256 as read-only fields with copy
 * buttons. A combo box picks one of two instruction cards, and one editable developer identifier
 * field is written back to the AppDefinition. update() fills every field from the app definition
 * while mPauseListeners keeps saveAppInfo from firing. Copy buttons briefly show a check icon or
 * "Copied" text. The reset timer and the original icon or text for each button are kept as client
 * properties on that button.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Image;
import java.net.URL;
import java.security.KeyStore;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.KeyStoreUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Signing;

/**
 * Shows Android app registration guidance for the current app definition.
 */
public class AppAndroidRegistrationPanel extends BasePanel {
	/**
	 * Targets for the links: the step-one label opens the second constant for its link index 1 and
	 * the first for any other index, and the intro info label opens the third.
	 */
	private static final String ANDROID_DEVELOPER_CONSOLE_URL = "https://android.google.com/developerconsole";
	private static final String GOOGLE_PLAY_CONSOLE_URL = "https://play.google.com/console/developers/android-developer-verification";
	private static final String GOOGLE_BLOG_POST_URL = "https://android-developers.googleblog.com/2026/03/android-developer-verification-rolling-out-to-all-developers.html";
	/**
	 * Client property keys stored on each copy button, so repeated clicks on the same button share
	 * one timer and one saved original look.
	 */
	private static final String COPY_RESET_TIMER_PROPERTY = "copyResetTimer";
	private static final String COPY_ORIGINAL_ICON_PROPERTY = "copyOriginalIcon";
	private static final String COPY_ORIGINAL_TEXT_PROPERTY = "copyOriginalText";

	/**
	 * The only editable field; every document change on it calls saveAppInfo through the listener
	 * created in the constructor.
	 */
	private final JTextField txtAndroidDeveloperIdentifier;
	private final JTextField txtPackageName;
	private final JTextField txtAppName;
	private final JTextField txtSha256;
	private final LinkLabel lblShaHelp;
	private final JPanel pnlShaHelp;
	/**
	 * Item 0 is a prompt, and items 1 and 2 are also used as the card names in
	 * pnlRegistrationPathCards.
	 */
	private final JComboBox<String> cbxPackageNameStatus;
	/**
	 * Assigned inside buildBottomSectionPanel rather than at declaration, so it is null until that
	 * builder runs; showSelectedRegistrationPath checks for this.
	 */
	private JPanel pnlRegistrationPathCards;
	/**
	 * True only while update() writes field values, so those writes are not treated as user edits.
	 */
	private boolean mPauseListeners = false;

	public AppAndroidRegistrationPanel(Settings settings) {
		super(settings);

		setLayout(new BorderLayout());

		// Fires on each insert and each remove, so typing one character or pasting text each
		// triggers a save check.
		SimpleDocumentListener listener = e -> saveAppInfo();

		// Input fields
		txtAndroidDeveloperIdentifier = new JTextField();
		txtAndroidDeveloperIdentifier.setColumns(40);
		txtAndroidDeveloperIdentifier.setName("androidDeveloperIdentifierField");
		txtAndroidDeveloperIdentifier.getDocument().addDocumentListener(listener);
		txtPackageName = new JTextField();
		txtPackageName.setEditable(false);
		txtAppName = new JTextField();
		txtAppName.setEditable(false);
		txtSha256 = new JTextField();
		txtSha256.setEditable(false);

		// Created before buildShaHelpPanel runs, because that method adds this label to the panel
		// it returns.
		lblShaHelp = new LinkLabel(getString("Message_Build_Specify_Keystore") + " [" + getString("App_Signing") + "]");
		styleWarningLinkLabel(lblShaHelp);
		lblShaHelp.setListener(link -> moveToTabWithTitle(getAppSigningTabTitleId()));
		pnlShaHelp = buildShaHelpPanel();

		cbxPackageNameStatus = new JComboBox<>();
		cbxPackageNameStatus.addItem(getString("App_Registration_Select_Package_Status"));
		cbxPackageNameStatus.addItem(getString("App_Registration_Available_Title"));
		cbxPackageNameStatus.addItem(getString("App_Registration_Already_In_Use_Title"));
		// The listener is added after the items, so selecting the first item as items are added
		// raises no action event.
		cbxPackageNameStatus.addActionListener(e -> showSelectedRegistrationPath());

		JPanel content = new JPanel();
		final FormLayout SHELL_LAYOUT = new FormLayout(
				"6dlu, 1dlu:grow, 12dlu, 1dlu:grow, 12dlu",
				"12dlu, pref, 8dlu, pref, 8dlu, pref, 8dlu, pref, 12dlu"
		);
		content.setLayout(SHELL_LAYOUT);
		final CellConstraints CC = new CellConstraints();

		LinkLabel linkInfo = new LinkLabel(getString("App_Registration_Info"));
		linkInfo.setWebsiteLink(GOOGLE_BLOG_POST_URL);
		content.add(linkInfo, CC.xywh(2, 2, 3, 1));

		JLabel lblIntro = buildLabel(getString("App_Registration_Instructions_Intro"));
		content.add(lblIntro, CC.xywh(2, 4, 3, 1));

		// Both section builders need the text fields and combo box above, so they must run after
		// those are created.
		JPanel topSection = buildTopSectionPanel();
		JPanel bottomSection = buildBottomSectionPanel();
		content.add(topSection, CC.xywh(2, 6, 3, 1, CellConstraints.FILL, CellConstraints.TOP));
		content.add(bottomSection, CC.xywh(2, 8, 3, 1, CellConstraints.FILL, CellConstraints.TOP));

		add(content, BorderLayout.CENTER);
	}

	private JPanel buildTopSectionPanel() {
		JPanel panel = new JPanel();
		final FormLayout LAYOUT = new FormLayout(
				"12dlu, 12dlu, 58dlu, 6dlu, 1dlu:grow, 12dlu",
				"pref, 8dlu, pref, 8dlu, pref, 4dlu, 15dlu, 3dlu, 15dlu, 3dlu"
		);
		panel.setLayout(LAYOUT);
		CellConstraints cc = new CellConstraints();

		LinkLabel lblStep1 = new LinkLabel(getString("App_Registration_Instructions_1"));
		lblStep1.setListener(new LinkClickListener() {
			@Override
			public void onLinkClicked(String link) {
				// getLinkIndex decides the target, and the tooltip below uses the same test, so
				// the hover text always matches the site that opens.
				if (lblStep1.getLinkIndex(link) == 1) {
					launchWebsite(GOOGLE_PLAY_CONSOLE_URL);
				} else {
					launchWebsite(ANDROID_DEVELOPER_CONSOLE_URL);
				}
			}

			@Override
			public String onGetLinkToolTip(String link) {
				if (lblStep1.getLinkIndex(link) == 1) {
					return GOOGLE_PLAY_CONSOLE_URL;
				}
				return ANDROID_DEVELOPER_CONSOLE_URL;
			}
		});
		panel.add(lblStep1, cc.xywh(2, 1, 4, 1));

		JTextComponent lblStep2 = buildTextAreaLabel(getString("App_Registration_Instructions_2"));
		panel.add(lblStep2, cc.xywh(2, 3, 4, 1));

		JTextComponent lblStep3 = buildTextAreaLabel(getString("App_Registration_Instructions_3"));
		panel.add(lblStep3, cc.xywh(2, 5, 4, 1));

		JLabel lblPackage = buildLabel(getString("App_Package"));
		panel.add(lblPackage, cc.xy(3, 7));
		JPanel pnlPackage = buildReadOnlyFieldWithCopy(txtPackageName);
		panel.add(pnlPackage, cc.xy(5, 7, CellConstraints.FILL, CellConstraints.DEFAULT));

		JLabel lblAppName = buildLabel(getString("App_Name"));
		panel.add(lblAppName, cc.xy(3, 9));
		JPanel pnlAppName = buildReadOnlyFieldWithCopy(txtAppName);
		panel.add(pnlAppName, cc.xy(5, 9, CellConstraints.FILL, CellConstraints.DEFAULT));

		return panel;
	}

	private JPanel buildBottomSectionPanel() {
		JPanel panel = new JPanel();
		final FormLayout LAYOUT = new FormLayout(
				"12dlu, 12dlu, 58dlu, 6dlu, 1dlu:grow, 12dlu",
				"pref, 4dlu, 15dlu, 10dlu, pref"
		);
		panel.setLayout(LAYOUT);
		CellConstraints cc = new CellConstraints();

		JTextComponent lblStep4 = buildTextAreaLabel(getString("App_Registration_Instructions_Branch"));
		panel.add(lblStep4, cc.xywh(2, 1, 4, 1));
		panel.add(cbxPackageNameStatus, cc.xywh(3, 3, 3, 1, CellConstraints.FILL, CellConstraints.DEFAULT));

		// The cards are named with the same localized strings as combo items 1 and 2, so showing
		// the card named by the selected item text picks the matching path.
		pnlRegistrationPathCards = new JPanel(new CardLayout());
		pnlRegistrationPathCards.add(buildAvailablePathPanel(), getString("App_Registration_Available_Title"));
		pnlRegistrationPathCards.add(buildAlreadyInUsePathPanel(), getString("App_Registration_Already_In_Use_Title"));
		// Stays hidden until the user picks a real status in the combo box.
		pnlRegistrationPathCards.setVisible(false);
		panel.add(pnlRegistrationPathCards, cc.xywh(2, 5, 4, 1, CellConstraints.FILL, CellConstraints.TOP));

		return panel;
	}

	private void showSelectedRegistrationPath() {
		if (pnlRegistrationPathCards != null) {
			// Index 0 is the prompt, so choosing it hides the cards again instead of showing one.
			boolean hasSelectedPath = (cbxPackageNameStatus.getSelectedIndex() > 0);
			pnlRegistrationPathCards.setVisible(hasSelectedPath);
			if (hasSelectedPath) {
				CardLayout layout = (CardLayout) pnlRegistrationPathCards.getLayout();
				layout.show(pnlRegistrationPathCards, (String) cbxPackageNameStatus.getSelectedItem());
			}
		}
	}

	private JPanel buildAvailablePathPanel() {
		JPanel panel = new JPanel();
		final FormLayout LAYOUT = new FormLayout(
				"12dlu, 58dlu, 6dlu, 1dlu:grow",
				"pref, 8dlu, pref, 6dlu, pref, 8dlu, pref, 8dlu, pref, 8dlu, pref"
		);
		panel.setLayout(LAYOUT);
		CellConstraints cc = new CellConstraints();

		JTextComponent lblAvailable = buildTextAreaLabel(getString("App_Registration_Available_4"));
		panel.add(lblAvailable, cc.xywh(1, 1, 4, 1));

		JLabel lblSha = buildLabel(getString("Signing_SHA_256"));
		panel.add(lblSha, cc.xy(2, 3));

		// Built by hand instead of with buildReadOnlyFieldWithCopy, with the same layout and copy
		// behaviour.
		JPanel pnlShaField = new JPanel(new BorderLayout(4, 0));
		pnlShaField.add(txtSha256, BorderLayout.CENTER);
		JButton btnCopySha = buildIconButton("/res/images/ic_copy_72px.png", getString("Copy"));
		btnCopySha.addActionListener(e -> copyToClipboardAndShowFeedback(txtSha256.getText(), btnCopySha, true));
		pnlShaField.add(btnCopySha, BorderLayout.EAST);
		panel.add(pnlShaField, cc.xy(4, 3, CellConstraints.FILL, CellConstraints.DEFAULT));
		// Shown below the hash only when update() found no fingerprint.
		panel.add(pnlShaHelp, cc.xy(4, 5, CellConstraints.FILL, CellConstraints.DEFAULT));

		JTextComponent lblAvailableStep5 = buildTextAreaLabel(getString("App_Registration_Available_5"));
		panel.add(lblAvailableStep5, cc.xywh(1, 7, 4, 1));

		JTextComponent lblAvailableStep6 = buildTextAreaLabel(getString("App_Registration_Available_6"));
		panel.add(lblAvailableStep6, cc.xywh(1, 9, 4, 1));

		return panel;
	}

	private JPanel buildAlreadyInUsePathPanel() {
		JPanel panel = new JPanel();
		final FormLayout LAYOUT = new FormLayout(
				"12dlu, 58dlu, 6dlu, 1dlu:grow",
				"pref, 8dlu, pref, 4dlu, pref, 12dlu, pref"
		);
		panel.setLayout(LAYOUT);
		CellConstraints cc = new CellConstraints();

		JTextComponent lblInUse = buildTextAreaLabel(getString("App_Registration_Already_In_Use_4"));
		panel.add(lblInUse, cc.xywh(1, 1, 4, 1));

		JTextComponent lblStep5 = buildTextAreaLabel(getString("App_Registration_5"));
		panel.add(lblStep5, cc.xywh(1, 3, 4, 1));

		JLabel lblIdentifier = buildLabel(getString("App_Registration_Android_Developer_Identifier"));
		lblIdentifier.setLabelFor(txtAndroidDeveloperIdentifier);
		panel.add(lblIdentifier, cc.xy(2, 5));
		panel.add(txtAndroidDeveloperIdentifier, cc.xy(4, 5, CellConstraints.FILL, CellConstraints.DEFAULT));

		JTextComponent lblStep6 = buildTextAreaLabel(getString("App_Registration_6"));
		panel.add(lblStep6, cc.xywh(1, 7, 4, 1));

		return panel;
	}

	private JPanel buildReadOnlyFieldWithCopy(JTextField field) {
		JPanel panel = new JPanel(new BorderLayout(4, 0));
		panel.add(field, BorderLayout.CENTER);

		JButton btnCopy = buildIconButton("/res/images/ic_copy_72px.png", getString("Copy"));
		// Reads the field text when the button is clicked, so it copies whatever update() last
		// set.
		btnCopy.addActionListener(e -> copyToClipboardAndShowFeedback(field.getText(), btnCopy, true));
		panel.add(btnCopy, BorderLayout.EAST);

		return panel;
	}

	private JPanel buildShaHelpPanel() {
		// The horizontal gap is 2 dialog units converted to pixels, which keeps the spacing in
		// step with the dlu-based layouts.
		JPanel panel = new JPanel(new BorderLayout(dialogUnitXToPixels(2), 0));
		panel.setOpaque(false);

		JLabel lblIcon = new JLabel(getWarningIcon());
		panel.add(lblIcon, BorderLayout.WEST);
		panel.add(lblShaHelp, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Returns the warning icon from the active Look and Feel, scaled to 10x10.
	 */
	private Icon getWarningIcon() {
		Icon icon = UIManager.getIcon("OptionPane.warningIcon");
		// Icons that are not ImageIcon instances, including a null lookup result, are returned
		// unscaled.
		if (icon instanceof ImageIcon) {
			Image image = ((ImageIcon) icon).getImage();
			Image scaledImage = image.getScaledInstance(10, 10, Image.SCALE_SMOOTH);
			icon = new ImageIcon(scaledImage);
		}
		return icon;
	}

	private void styleWarningLinkLabel(LinkLabel linkLabel) {
		// The size drops by one point but never below 10: size 13 gives 12, size 11 gives 10, and
		// size 10 stays 10.
		int warningFontSize = Math.max(linkLabel.getFont().getSize() - 1, 10);
		// LinkLabel styles its text from its font (it holds no HTML style sheet)
		linkLabel.setFont(linkLabel.getFont().deriveFont((float) warningFontSize));
		// Sets the label's own caption again after the font change.
		linkLabel.setText(linkLabel.getCaption());
	}

	private void copyToClipboardAndShowFeedback(String text, JButton button, boolean isIconButton) {
		copyToClipboard(text);
		// Stops a pending reset from an earlier click, so that timer cannot restore the button
		// partway through the new feedback.
		stopExistingCopyResetTimer(button);

		if (isIconButton) {
			URL checkImageResource = getClass().getResource("/res/images/ic_check_72px.png");
			// If the check image resource is missing, the text is still copied, but the button
			// shows no change and no timer starts.
			if (checkImageResource != null) {
				ImageIcon checkIcon = new ImageIcon(checkImageResource);
				Image image = checkIcon.getImage();
				Image scaledImage = image.getScaledInstance(16, 16, Image.SCALE_SMOOTH);
				ImageIcon scaledIcon = new ImageIcon(scaledImage);
				// Read before setIcon, and cached on the first click, so a second click while the
				// check is showing still restores the real copy icon.
				Icon originalIcon = getOriginalCopyButtonIcon(button);
				button.setIcon(scaledIcon);
				// A 2000 ms single-shot timer (startCopyResetTimer turns off repeats) that
				// restores the icon and clears the stored timer.
				Timer timer = new Timer(2000, e -> {
					button.setIcon(originalIcon);
					button.putClientProperty(COPY_RESET_TIMER_PROPERTY, null);
				});
				startCopyResetTimer(button, timer);
			}
		} else {
			// The original text is cached the same way as the icon, so a quick second click does
			// not store "Copied" as the text to restore.
			String originalText = getOriginalCopyButtonText(button);
			button.setText(getString("Copied"));
			Timer timer = new Timer(2000, e -> {
				button.setText(originalText);
				button.putClientProperty(COPY_RESET_TIMER_PROPERTY, null);
			});
			startCopyResetTimer(button, timer);
		}
	}

	/**
	 * Only stops the timer; the property is overwritten later by startCopyResetTimer or cleared by
	 * a timer's own action.
	 */
	private void stopExistingCopyResetTimer(JButton button) {
		Object timer = button.getClientProperty(COPY_RESET_TIMER_PROPERTY);
		if (timer instanceof Timer) {
			((Timer) timer).stop();
		}
	}

	/**
	 * Returns the icon saved on the first call for this button, storing the current icon if
	 * nothing has been saved yet.
	 */
	private Icon getOriginalCopyButtonIcon(JButton button) {
		Icon icon = (Icon) button.getClientProperty(COPY_ORIGINAL_ICON_PROPERTY);
		if (icon == null) {
			icon = button.getIcon();
			button.putClientProperty(COPY_ORIGINAL_ICON_PROPERTY, icon);
		}
		return icon;
	}

	private String getOriginalCopyButtonText(JButton button) {
		String text = (String) button.getClientProperty(COPY_ORIGINAL_TEXT_PROPERTY);
		if (text == null) {
			text = button.getText();
			button.putClientProperty(COPY_ORIGINAL_TEXT_PROPERTY, text);
		}
		return text;
	}

	/**
	 * The timer is stored before it starts, so a later click can always find and stop it.
	 */
	private void startCopyResetTimer(JButton button, Timer timer) {
		timer.setRepeats(false);
		button.putClientProperty(COPY_RESET_TIMER_PROPERTY, timer);
		timer.start();
	}

	/**
	 * Does nothing when there is no app or while update() is running. A null stored identifier
	 * counts as empty: with null stored and "  " typed, the trimmed "" matches, so the modified
	 * flag stays unset.
	 */
	public void saveAppInfo() {
		AppDefinition app = getAppDefinition();
		if (app != null && !mPauseListeners) {
			String identifier = txtAndroidDeveloperIdentifier.getText().trim();
			String currentIdentifier = app.getAndroidDeveloperIdentifier() != null ? app.getAndroidDeveloperIdentifier() : "";
			// Writing and flagging only on a real change keeps a no-op edit from marking the app
			// modified.
			if (!identifier.equals(currentIdentifier)) {
				app.setAndroidDeveloperIdentifier(identifier);
				app.setModified(true);
			}
		}
	}

	@Override
	public void update() {
		AppDefinition app = getAppDefinition();
		if (app != null) {
			// Set before the setText calls because setText on the identifier field raises document
			// events that would otherwise reach saveAppInfo.
			mPauseListeners = true;
			txtAndroidDeveloperIdentifier.setText(app.getAndroidDeveloperIdentifier());
			txtPackageName.setText(app.getPackageName());
			txtAppName.setText(app.getAppName());

			txtSha256.setText(getSigningSha256(app));
			// Moves the caret to the start so the beginning of the long hash is visible in the
			// field.
			txtSha256.setCaretPosition(0);

			// The keystore warning link is shown exactly when no fingerprint was produced.
			pnlShaHelp.setVisible(txtSha256.getText().trim().isEmpty());

			mPauseListeners = false;
		}
	}

	/**
	 * Returns "" unless signing settings exist, the keystore filename and password are both
	 * non-blank, the file exists, and the keystore loads.
	 */
	private String getSigningSha256(AppDefinition app) {
		String result = "";
		if (app != null) {
			Signing signing = app.getSigning();
			if ((signing != null) &&
				!signing.getKeystoreFilename().trim().isEmpty() &&
				!signing.getKeystorePassword().trim().isEmpty() &&
				FileUtils.fileExists(signing.getKeystoreFilename())) {
				KeyStore keyStore = KeyStoreUtils.loadKeyStore(signing.getKeystoreFilename(), signing.getKeystorePassword());
				if (keyStore != null) {
					String alias = signing.getAlias();
					// With no alias configured, the first alias listed in the keystore is used; if
					// the keystore lists none, the alias stays as it was.
					if ((alias == null) || alias.trim().isEmpty()) {
						List<String> aliases = KeyStoreUtils.getAliasList(keyStore);
						if (!aliases.isEmpty()) {
							alias = aliases.get(0);
						}
					}
					result = KeyStoreUtils.getCertificateSha256(keyStore, alias);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the localized title that the warning link passes to moveToTabWithTitle to switch to
	 * the signing tab.
	 */
	private String getAppSigningTabTitleId() {
		return getString("App_Signing");
	}
}
