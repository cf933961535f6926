/*
 * Wizard page for editing a navigation menu item's link. It shows one of three control sets,
 * chosen by the item's type: a free-text link (plus a page id for Facebook), a WhatsApp phone
 * number, or a Telegram username-or-phone choice. update() reads the stored default-language link
 * back into the visible controls and hides the rest. Each text edit or radio click then calls
 * savePage(), which rebuilds the link and writes it into the menu item. The mPauseListeners flag
 * stays set while update() fills the fields, so those programmatic changes don't write
 * half-refreshed values back.
 */
package org.renvaren.app.builder.common.dialog.menuitem;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;
import java.util.EnumSet;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.TranslationsDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.utils.StringUtils;

public class MenuItemLinkPage extends BaseWizardPage {
	/**
	 * For raw links the info label sits in row 6, under the link field; for WhatsApp and Telegram
	 * it moves up to row 2, which the hidden question label would otherwise occupy.
	 */
	private static final CellConstraints INFO_LABEL_RAW_LINK_POSITION = new CellConstraints("2, 6, 5, 1");
	private static final CellConstraints INFO_LABEL_STRUCTURED_POSITION = new CellConstraints("2, 2, 5, 1");
	
	private final FormLayout mLayout;
	private final NavigationMenuItem mMenuItem;
	private final JLabel mQuestionLabel;
	private final JLabel mInfoLabel;
	private final JTextField txtLink;
	private final JButton btnTranslations;
	private final JLabel lblFacebookInfo;
	private final JLabel lblFacebookId;
	private final JTextField txtFacebookPageId;
	private final JLabel lblWhatsAppPhone;
	private final JTextField txtWhatsAppPhone;
	private final JRadioButton rdoTelegramUsername;
	private final JTextField txtTelegramUsername;
	private final JRadioButton rdoTelegramPhone;
	private final JTextField txtTelegramPhone;
	/**
	 * True only while update() copies stored values into the controls; savePage() does nothing
	 * while it is set.
	 */
	private boolean mPauseListeners = false;

	public MenuItemLinkPage(Settings settings, AppDefinition app, NavigationMenuItem menuItem) {
		super(settings);
		
		setAppDefinition(app);

		mMenuItem = menuItem;
		
		mLayout = new FormLayout(
				"12dlu, 6dlu, 80dlu, 30dlu:grow, 6dlu, 70dlu, 20dlu",
				"18dlu, pref, 6dlu, 15dlu, 6dlu, pref, 16dlu, pref, 6dlu, 15dlu");
		// Several controls share cell 3,4 (link field, WhatsApp label, Telegram username radio),
		// and only one type's set is visible at a time. Honoring visibility lets the hidden ones
		// take no space, so rows with nothing visible collapse.
		mLayout.setHonorsVisibility(true);
		setLayout(mLayout);

		// One listener is shared by every text field, so each keystroke re-saves the whole page
		// rather than only the edited field.
		SimpleDocumentListener listener = e -> savePage();
		
		mQuestionLabel = buildMultiLineLabel(getString("Menu_Item_Link_Info"));
		add(mQuestionLabel, "2, 2, 5, 1");

		txtLink = new JTextField();
		add(txtLink, "3, 4, 2, 1");
		txtLink.getDocument().addDocumentListener(listener);
		
		btnTranslations = new JButton(getString("Button_Translations"));
		add(btnTranslations, "6, 4, 1, 1");
		btnTranslations.addActionListener(e -> showTranslations());
		
		mInfoLabel = buildMultiLineLabel("");
		add(mInfoLabel, INFO_LABEL_RAW_LINK_POSITION);
		
		lblFacebookInfo = buildMultiLineLabel(getString("Menu_Item_Link_Facebook_Info"));
		add(lblFacebookInfo, "2, 8, 5, 1");
		
		lblFacebookId = buildMultiLineLabel(getString("Menu_Item_Link_Facebook_Id"));
		add(lblFacebookId, "3, 10, 1, 1");
		
		txtFacebookPageId = new JTextField();
		add(txtFacebookPageId, "4, 10, 1, 1");
		txtFacebookPageId.getDocument().addDocumentListener(listener);
		
		lblWhatsAppPhone = buildLabel(getString("Menu_Item_Link_Phone_Number"));
		add(lblWhatsAppPhone, "3, 4, 1, 1");
		
		txtWhatsAppPhone = new JTextField();
		add(txtWhatsAppPhone, "4, 4, 3, 1");
		txtWhatsAppPhone.getDocument().addDocumentListener(listener);
		
		ButtonGroup telegramGroup = new ButtonGroup();
		// Enables the field of the newly selected option before saving, so savePage() reads the
		// field that matches the radio choice.
		ActionListener telegramRadioListener = e -> {
			updateTelegramFieldsEnabled();
			savePage();
		};
		rdoTelegramUsername = new JRadioButton(getString("Menu_Item_Link_Username"));
		add(rdoTelegramUsername, "3, 4, 1, 1");
		telegramGroup.add(rdoTelegramUsername);
		rdoTelegramUsername.addActionListener(telegramRadioListener);
		
		txtTelegramUsername = new JTextField();
		add(txtTelegramUsername, "4, 4, 3, 1");
		txtTelegramUsername.getDocument().addDocumentListener(listener);
		
		rdoTelegramPhone = new JRadioButton(getString("Menu_Item_Link_Phone_Number"));
		add(rdoTelegramPhone, "3, 6, 1, 1");
		telegramGroup.add(rdoTelegramPhone);
		rdoTelegramPhone.addActionListener(telegramRadioListener);
		
		txtTelegramPhone = new JTextField();
		add(txtTelegramPhone, "4, 6, 3, 1");
		txtTelegramPhone.getDocument().addDocumentListener(listener);
		
		// Runs after mMenuItem is assigned, so the controls start out showing the item's current
		// link and visibility.
		update();
	}
	
	@Override
	public String getPageTitle() {
		return getString("Menu_Item_Link_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Menu_Item_Link_Page_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick() {
		savePage();
		
		return true;
	}

	@Override
	public boolean isNextButtonDefault() {
		return true;
	}
	
	@Override
	public boolean isPageShown() {
		// Document, feed and image items are not in this set; those types are edited on their own
		// pages.
		Set<NavigationMenuItemType> showTypes = EnumSet.of(
				NavigationMenuItemType.DEFAULT,
				NavigationMenuItemType.FACEBOOK,
				NavigationMenuItemType.PHONE,
				NavigationMenuItemType.EMAIL,
				NavigationMenuItemType.WEBSITE,
				NavigationMenuItemType.WHATSAPP,
				NavigationMenuItemType.TELEGRAM);
		return showTypes.contains(mMenuItem.getType());
	}

	private void showTranslations() {
		// Takes a snapshot because the dialog edits the item's link translations in place. On
		// cancel, the link is cleared and restored from this copy; on success, update() refreshes
		// txtLink with the possibly changed default.
		Translations saved = new Translations(mMenuItem.getLink());
		TranslationsDialog dlg = new TranslationsDialog(getRootWindow(),
				mMenuItem.getLink(), "Menu_Item_Link", getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			update();
		} else {
			mMenuItem.getLink().clear();
			mMenuItem.getLink().copyFrom(saved);
		}
	}
	
	public void savePage() {
		if (!mPauseListeners) {
			NavigationMenuItemType type = mMenuItem.getType();
			if (type == NavigationMenuItemType.WHATSAPP) {
				String phone = getDigitsOnly(txtWhatsAppPhone.getText());
				mMenuItem.getLink().addOrModify(Translations.DEFAULT, "https://wa.me/" + phone);
			} else if (type == NavigationMenuItemType.TELEGRAM) {
				// Phone links keep a "+" before the digits. update() relies on that "+" to tell a
				// phone from a username when reloading.
				String value = rdoTelegramPhone.isSelected() ?
						"+" + getDigitsOnly(txtTelegramPhone.getText()) : getTelegramUsername(txtTelegramUsername.getText());
				mMenuItem.getLink().addOrModify(Translations.DEFAULT, "https://t.me/" + value);
			} else {
				String link = txtLink.getText().trim();
				mMenuItem.getLink().addOrModify(Translations.DEFAULT, link);
			}
			// Facebook items also use the raw link above; the page id is stored separately in the
			// link id.
			if (type == NavigationMenuItemType.FACEBOOK) {
				String linkId = txtFacebookPageId.getText().trim();
				mMenuItem.getLinkId().addOrModify(Translations.DEFAULT, linkId);
			}
		}
	}
	
	private String getDigitsOnly(String text) {
		// Strips every non-digit character, including a leading "+"; for example "+44 20-7" gives
		// "44207".
		return text.replaceAll("[^0-9]", "");
	}
	
	private String getTelegramUsername(String text) {
		// Trims first and then drops a single leading "@", so " @chan" gives "chan".
		String result = text.trim();
		if (result.startsWith("@"))
			result = result.substring(1);
		return result;
	}
	
	@Override
	public void update() {

		if (mMenuItem != null) {
			mPauseListeners = true;

			NavigationMenuItemType type = mMenuItem.getType();
			boolean isFacebook = (type == NavigationMenuItemType.FACEBOOK);
			boolean isWhatsApp = (type == NavigationMenuItemType.WHATSAPP);
			boolean isTelegram = (type == NavigationMenuItemType.TELEGRAM);
			// Every type other than WhatsApp and Telegram is edited as a free-text link.
			boolean usesRawLink = (!isWhatsApp && !isTelegram);
			// Translations only make sense when more than one interface language is enabled, so
			// the button is hidden otherwise.
			boolean canHaveLinkTranslations = (usesRawLink &&
					getAppConfig().getInterfaceLanguages().getEnabledCount() > 1);
			
			String storedLink = mMenuItem.getLink(Translations.DEFAULT);

			mQuestionLabel.setVisible(usesRawLink);
			txtLink.setVisible(usesRawLink);
			btnTranslations.setVisible(canHaveLinkTranslations);
			if (usesRawLink)
				txtLink.setText(storedLink);

			mLayout.setConstraints(mInfoLabel,
					(usesRawLink ? INFO_LABEL_RAW_LINK_POSITION : INFO_LABEL_STRUCTURED_POSITION));
			mInfoLabel.setText(getInfoString());
			
			lblFacebookInfo.setVisible(isFacebook);
			lblFacebookId.setVisible(isFacebook);
			txtFacebookPageId.setVisible(isFacebook);
			if (isFacebook) {
				txtFacebookPageId.setText(mMenuItem.getLinkId(Translations.DEFAULT));
			}
			
			lblWhatsAppPhone.setVisible(isWhatsApp);
			txtWhatsAppPhone.setVisible(isWhatsApp);
			if (isWhatsApp)
				txtWhatsAppPhone.setText(StringUtils.filenameWithoutPath(storedLink));
			
			rdoTelegramUsername.setVisible(isTelegram);
			txtTelegramUsername.setVisible(isTelegram);
			rdoTelegramPhone.setVisible(isTelegram);
			txtTelegramPhone.setVisible(isTelegram);
			if (isTelegram) {
				String value = StringUtils.filenameWithoutPath(storedLink);
				boolean isPhone = value.startsWith("+");
				rdoTelegramPhone.setSelected(isPhone);
				rdoTelegramUsername.setSelected(!isPhone);
				txtTelegramPhone.setText((isPhone ? value.substring(1) : ""));
				txtTelegramUsername.setText((isPhone ? "" : value));
				updateTelegramFieldsEnabled();
			}

			// Cleared only after every field is set, so later user edits save normally.
			mPauseListeners = false;

			// Visibility and the info label's constraints have changed, so the layout must be
			// recomputed.
			revalidate();
			repaint();
		}
	}
	
	private void updateTelegramFieldsEnabled() {
		txtTelegramUsername.setEnabled(rdoTelegramUsername.isSelected());
		txtTelegramPhone.setEnabled(rdoTelegramPhone.isSelected());
	}
	
	private String getInfoString() {
		String typeStr = mMenuItem.getType().getText();
		// The resource key is built from the type's text with '-' turned into '_'; for example, a
		// type text "a-b" gives "Menu_Item_Link_Info_a_b".
		String stringId = "Menu_Item_Link_Info_" + typeStr.replace('-', '_');
		// The HTML wrapper lets the label's text wrap across lines.
		return ("<html>" + getString(stringId) + "</html>");
	}
	
	/**
	 * Puts focus on the field that matters for the type; for Telegram, that is the field of
	 * whichever radio option is selected.
	 */
	public void focusTextField() {
		NavigationMenuItemType type = mMenuItem.getType();
		if (type == NavigationMenuItemType.WHATSAPP) {
			txtWhatsAppPhone.requestFocus();
		} else if (type == NavigationMenuItemType.TELEGRAM) {
			(rdoTelegramPhone.isSelected() ? txtTelegramPhone : txtTelegramUsername).requestFocus();
		} else {
			txtLink.requestFocus();
		}
	}
}
