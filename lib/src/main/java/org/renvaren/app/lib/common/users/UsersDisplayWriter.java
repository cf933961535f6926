/*
 * Renders the user-registration and access-code screens as complete HTML pages, and also produces
 * an HTML list and a CSV export of registered users. Each page method runs the same head sequence,
 * which inlines CSS built from the security styles. It then writes its body through the base
 * writer and returns the page from getHtml. Texts and settings come from the security
 * configuration of the app definition given to the constructor. Detail values entered by users go
 * through escapeHtmlText, while configured texts go through encodeForHtml. Share and skip actions
 * are small scripts that navigate to a fixed word.
 */
package org.renvaren.app.lib.common.users;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Security;
import org.renvaren.app.lib.common.config.SecurityMode;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.BaseWriter;

public class UsersDisplayWriter extends BaseWriter {
	private final AppDefinition mApp;
	/**
	 * Captured once at construction and used by formatDate for month names, so later changes to
	 * the default locale do not affect this writer.
	 */
	private final Locale mLocale;
	/**
	 * Read only by getHtmlForUserDetailsScreen; the default false keeps drop-down lists as normal
	 * pop-up selects.
	 */
	private boolean mSimulateListPopups = false;

	public UsersDisplayWriter(AppDefinition app) {
		mApp = app;
		mLocale = Locale.getDefault();
	}

	protected AppDefinition getAppDefinition() {
		return mApp;
	}

	/**
	 * Writes each user as a user-block div. Blank detail values are left out entirely rather than
	 * shown as empty divs, and the date line appears only when the user has a date added.
	 */
	public String getHtmlForUsers(Users users) {
		startHtml();
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		startStyle();
		writeCssForSecurityScreen();
		endStyle();
		endHead();
		startBody("user-list");

		for (User user : users) {
			addLine(startDiv("user-block"));
			for (UserDetail detail : user.getDetails()) {
				if (StringUtils.isNotBlank(detail.getValue())) {
					addLine(div("user-detail", escapeHtmlText(detail.getValue())));
				}
			}
			if (user.hasDateAdded()) {
				addLine(div("user-date", formatDate(user.getDateAdded())));
			}
			addLine(endDiv());
		}

		endBody();
		endHtml();

		return getHtml();
	}

	/**
	 * The pattern gives a two-digit day, the month abbreviation in mLocale, the four-digit year, a
	 * vertical bar, then 24-hour time. A new formatter is made on each call because
	 * SimpleDateFormat keeps mutable state.
	 */
	private String formatDate(Date date) {
		SimpleDateFormat dest = new SimpleDateFormat("dd MMM yyyy | HH:mm", mLocale);
		return dest.format(date);
	}

	/**
	 * Builds the sign-up form: optional top image, title, top message, one labelled input per
	 * configured user detail field, an optional device-id field, the bottom message, the buttons
	 * and the skip script. A missing title translation gives an empty title div rather than no
	 * div.
	 */
	public String getHtmlForAddUserScreen() {
		final AppConfig config = getAppDefinition().getAppConfig();
		final Security security = config.getSecurity();

		startHtml();
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		startStyle();
		writeCssForSecurityScreen();
		endStyle();
		endHead();
		startBody("user-add");

		// the image to display at top
		String imgFilename = security.getFeatures().getValue("top-image");
		if (StringUtils.isNotBlank(imgFilename)) {
			imgFilename = getIllustrationFullPathAndFilename(imgFilename);
			addLine("<div class=\"image-block\"><img class=\"top-image\" src=\"" + imgFilename + "\" /></div>");
		}
		// title
		Translations tr = security.getMessages().getTranslations("Access_Add_User_Title");
		String title = (tr != null) ? tr.getFirstText() : "";
		addLine(div("title", encodeForHtml(title)));

		addMessage(security, "Access_Add_User_Message_Top", "message-top");

		addLine("<div class=\"input-form\">");
		addLine("<form>");
		for (UserDetailField detail : security.getUserDetails()) {
			String fieldTitle = detail.getTitle().getFirstText();
			addLine(div("user-detail-title", encodeForHtml(fieldTitle)));
			if (detail.hasDescription()) {
				String description = detail.getDescription().getFirstText();
				addLine(div("user-detail-description", encodeForHtml(description)));
			}
			// Inputs are named and identified as input- plus the field code, so a field with code
			// email is submitted as input-email.
			String id = "input-" + detail.getFieldCode();
			String type = detail.getInputType().getText();
			addLine("<span class=\"input-field\">");
			// An input type handled by neither branch writes only the empty input-field span.
			switch (detail.getInputType()) {
			case TEXT:
			case NUMBER:
			case EMAIL_ADDRESS:
			case TELEPHONE_NUMBER:
			case URL:
				addLine("  <input type=\"" + type + "\" class=\"user-detail-input\" name=\"" + id + "\" id=\"" + id + "\" autocomplete=\"off\">");
				break;
			case DROPDOWN_LIST:
				addLine("  <select class=\"user-detail-list\" name=\"" + id + "\" id=\"" + id + "\">");
				for (UserDetailListItem item : detail.getListItems()) {
					String displayName = item.getDisplayName().getFirstText();
					// An item without its own value submits its display name instead.
					String value = (item.hasValue()) ? item.getValue() : displayName;
					addLine("    <option value=\"" + value + "\">" + displayName + "</option>");
				}
				addLine("  </select>");
				break;
			}
			addLine("</span>");
		}

		// device id input field
		if (isCodeRequired(security)) {
			addLine(div("user-detail-title", getString("Security_Device_Id")));
			addLine("<span class=\"input-field\">");
			addLine("<input type=\"text\" name=\"device-id\" id=\"input-device-id\" autocomplete=\"off\">");
			addLine("</span>");
		}

		addMessage(security, "Access_Add_User_Message_Bottom", "message-bottom");

		final String captionId = (isCodeRequired(security)) ? "Button_Submit" : "Button_Sign_Up";
		final boolean canSkip = isSkipButtonDisplayed(security);
		// With a skip button, both buttons share button2; a lone submit button uses button1.
		String btnClass = (canSkip) ? "button2" : "button1";

		addLine("");
		addLine("<div class=\"button-block-center\">");
		if (canSkip) {
			addLine("  <button type=\"button\" id=\"skip-button\" class=\"" + btnClass + "\">" + getString("Button_Skip") + "</button>");
		}
		addLine("  <button type=\"submit\" id=\"submit-button\" class=\"" + btnClass + "\">" + getString(captionId) + "</button>");
		addLine("</div>");
		addLine("</form>");
		addLine("</div>");

		addLine("<script>");
		// The script is written only when the skip button is shown. It must come after the button
		// because it looks the button up by id.
		writeJavaScriptAtEndOfRegistrationScreen(security);
		addLine("</script>");

		endBody();
		endHtml();

		return getHtml();
	}

	/**
	 * Shows drop-down lists opened out, with all their items, for previews where a list cannot
	 * pop up.
	 */
	public void setSimulateListPopups(boolean simulate) {
		mSimulateListPopups = simulate;
	}

	/**
	 * A form for the user detail fields of the security settings, filled with the given details
	 * (may be null). Submitting it sends the values as input-code=value with form-id=formId.
	 */
	public String getHtmlForUserDetailsScreen(String title, String intro, String submitCaption, String formId, UserDetails details) {
		// Unlike the sign-up form, this form fills in current values. Every text is passed through
		// encodeForHtml, and the form id, option values and field values are passed through
		// encodeForXml.
		final Security security = getAppDefinition().getAppConfig().getSecurity();

		startHtml();
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		startStyle();
		writeCssForSecurityScreen();
		endStyle();
		endHead();
		startBody("user-details");

		addLine(div("title", encodeForHtml(title)));
		if (StringUtils.isNotBlank(intro)) {
			addLine("<div class=\"message-top\">");
			// The intro is split into lines after link processing, and each line gets its own div.
			// Blank lines become a non-breaking-space div so they keep their height.
			for (String line : StringUtils.splitByNewLine(processMarkdownLinks(intro, ""))) {
				addLine(StringUtils.isBlank(line) ? "<div class=\"blank-line\">&nbsp;</div>" : "<div class=\"text-line\">" + encodeForHtml(line) + "</div>");
			}
			addLine("</div>");
		}

		addLine("<div class=\"input-form\">");
		addLine("<form>");
		addLine("<input type=\"hidden\" name=\"form-id\" value=\"" + StringUtils.encodeForXml(formId) + "\">");
		for (UserDetailField detail : security.getUserDetails()) {
			addLine(div("user-detail-title", encodeForHtml(detail.getTitle().getFirstText())));
			if (detail.hasDescription()) {
				addLine(div("user-detail-description", encodeForHtml(detail.getDescription().getFirstText())));
			}
			String id = "input-" + detail.getFieldCode();
			// A null details object, or a field with no stored value, leaves the input empty and
			// pre-selects no option unless an item value is itself empty.
			String value = (details != null) ? StringUtils.nullToEmpty(details.getDetailValue(detail.getFieldCode())) : "";
			addLine("<span class=\"input-field\">");
			if (detail.getInputType() == InputType.DROPDOWN_LIST) {
				// When simulating, a size equal to the item count makes the browser draw the
				// select as an open list box showing every item; for example, three items give
				// size="3". A field with no items keeps the normal select.
				String size = mSimulateListPopups && detail.hasListItems() ? " size=\"" + detail.getListItems().size() + "\"" : "";
				addLine("  <select class=\"user-detail-list\" name=\"" + id + "\" id=\"" + id + "\"" + size + ">");
				if (detail.hasListItems()) {
					for (UserDetailListItem item : detail.getListItems()) {
						String itemValue = item.getValueOrDisplayName();
						// Matching uses the item value, or the display name when there is no
						// value. A value stored from this form therefore re-selects the same
						// option.
						String selected = itemValue.equals(value) ? " selected" : "";
						addLine("    <option value=\"" + StringUtils.encodeForXml(itemValue) + "\"" + selected + ">"
								+ encodeForHtml(item.getDisplayName().getFirstText()) + "</option>");
					}
				}
				addLine("  </select>");
			} else {
				addLine("  <input type=\"" + detail.getInputType().getText() + "\" class=\"user-detail-input\" name=\"" + id
						+ "\" id=\"" + id + "\" value=\"" + StringUtils.encodeForXml(value) + "\" autocomplete=\"off\">");
			}
			addLine("</span>");
		}
		addLine("");
		addLine("<div class=\"button-block-center\">");
		addLine("  <button type=\"submit\" id=\"submit-button\" class=\"button1\">" + encodeForHtml(submitCaption) + "</button>");
		addLine("</div>");
		addLine("</form>");
		addLine("</div>");

		endBody();
		endHtml();

		return getHtml();
	}

	/**
	 * Skipping is offered only outside code-required mode, and only when the register-allow-skip
	 * feature is set.
	 */
	private boolean isSkipButtonDisplayed(Security security) {
		return (!isCodeRequired(security) && security.getFeatures().hasFeature("register-allow-skip"));
	}

	private boolean isCodeRequired(Security security) {
		return (security.getMode() == SecurityMode.CODE_REQUIRED);
	}

	/**
	 * Writes the translation for messageId into a div of class blockStyle, with one inner div per
	 * line. Nothing is written when the translation is missing or blank.
	 */
	private void addMessage(Security security, String messageId, String blockStyle) {
		String message;
		Translations tr = security.getMessages().getTranslations(messageId);
		message = (tr != null) ? tr.getFirstText() : "";
		if (StringUtils.isNotBlank(message)) {
			addLine("<div class=\"" + blockStyle + "\">");
			message = processMarkdownLinks(message, "");
			List<String> lines = StringUtils.splitByNewLine(message);
			for (String line : lines) {
				if (StringUtils.isBlank(line)) {
					addLine("<div class=\"blank-line\">&nbsp;</div>");
				}
				else {
					addLine("<div class=\"text-line\">" + encodeForHtml(line) + "</div>");
				}
			}
			addLine("</div>");
		}
	}

	/**
	 * Confirmation page shown after registration. %code% placeholders in the message are filled
	 * from the user's details before link processing; with a null user they stay as written.
	 */
	public String getHtmlForRegistrationCompletedScreen(User user) {
		final AppConfig config = getAppDefinition().getAppConfig();
		final Security security = config.getSecurity();

		startHtml();
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		startStyle();
		writeCssForSecurityScreen();
		endStyle();
		endHead();
		startBody("user-registered");

		// the image to display at top
		String imgFilename = security.getFeatures().getValue("top-image");
		if (StringUtils.isNotBlank(imgFilename)) {
			imgFilename = getIllustrationFullPathAndFilename(imgFilename);
			addLine("<div class=\"image-block\"><img class=\"top-image\" src=\"" + imgFilename + "\" /></div>");
		}

		// title
		Translations tr = security.getMessages().getTranslations("Access_Registration_Completed_Title");
		String title = (tr != null) ? tr.getFirstText() : "";
		if (StringUtils.isNotBlank(title)) {
			addLine("<div class=\"title\">" + encodeForHtml(title) + "</div>");
		}
		// message
		tr = security.getMessages().getTranslations("Access_Registration_Completed_Message");
		String message = (tr != null) ? tr.getFirstText() : "";
		if (user != null) {
			message = processUserVariablesInText(message, user);
		}

		message = processMarkdownLinks(message, "");
		final StringBuilder sb = new StringBuilder();
		final List<String> lines = StringUtils.splitByNewLine(message);
		for (String line : lines) {
			if (StringUtils.isBlank(line)) {
				addLine("<div class=\"blank-line\">&nbsp;</div>");
			}
			else {
				addLine("<div class=\"text-line\">" + encodeForHtml(line) + "</div>");
			}
		}

		//buttons
		addLine("<div class=\"input-form\">");
		addLine("<form>");
		addLine("<div class=\"button-block-center\"><button class=\"button1\" type=\"submit\" id=\"start-button\">" + getString("Button_Start") + "</button></div>");
		addLine("</form>");
		addLine("</div>");

		endBody();
		endHtml();

		return getHtml();
	}

	/**
	 * Replaces each %code% in text with the user's HTML-escaped detail value for that code. The
	 * non-greedy group makes "%a% and %b%" two matches rather than one spanning both. A code with
	 * no value keeps its placeholder, so "Hi %first%" stays unchanged when first has no value.
	 * quoteReplacement keeps $ and backslashes inside values from being read as group references.
	 */
	private String processUserVariablesInText(String text, User user) {
		final Pattern pattern = Pattern.compile("%(.+?)%");
		final Matcher m = pattern.matcher(text);
		final StringBuffer sb = new StringBuffer(text.length());
		while (m.find()) {
			String varName = m.group(1);
			String value = user.getDetails().getDetailValue(varName);
			String replace = (value != null) ? escapeHtmlText(value) : m.group(0);
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);

		return sb.toString();
	}

	/**
	 * Ampersand is replaced first so that the entities added by the later replacements are not
	 * escaped again; for example, <b>&</b> becomes &lt;b&gt;&amp;&lt;/b&gt;. Null passes through
	 * as null.
	 */
	private static String escapeHtmlText(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Leaves markup untouched, which lets HTML blocks spliced into messages pass through. It only
	 * binds ?, ! and : to the preceding word with a non-breaking space, so "Ready ?" becomes
	 * "Ready&nbsp;?" and the mark cannot wrap alone onto the next line. input must not be null.
	 */
	private static String encodeForHtml(String input) {
		String result = input.replace(" ?", "&nbsp;?");
		result = result.replace(" !", "&nbsp;!");
		result = result.replace(" :", "&nbsp;:");
		return result;
	}

	/**
	 * Shows the device id with a share icon and asks for the numeric access code. The device-id
	 * block replaces %device-id% in the Access_Input_Info text. Without that translation the
	 * message is just the placeholder, so the block still appears.
	 */
	public String getHtmlForEnterAccessCodeScreen(String deviceId) {
		final AppConfig config = getAppDefinition().getAppConfig();
		final Security security = config.getSecurity();

		startHtml();
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		startStyle();
		writeCssForSecurityScreen();
		endStyle();
		endHead();
		startBody("user-access");

		// the image to display at top
		String imgFilename = security.getFeatures().getValue("top-image");
		if (StringUtils.isNotBlank(imgFilename)) {
			imgFilename = getIllustrationFullPathAndFilename(imgFilename);
			addLine("<div class=\"image-block\"><img class=\"top-image\" src=\"" + imgFilename + "\" /></div>");
		}

		// title
		Translations tr = security.getMessages().getTranslations("Access_Input_Title");
		String title = (tr != null) ? tr.getFirstText() : "";
		if (StringUtils.isNotBlank(title)) {
			addLine("<div class=\"title\">" + encodeForHtml(title) + "</div>");
		}
		// message
		String spacedDeviceId = (StringUtils.isNotBlank(deviceId)) ? StringUtils.spaceOutCharacters(deviceId, 2) : "";
		tr = security.getMessages().getTranslations("Access_Input_Info");
		String message = (tr != null) ? tr.getFirstText() : "%device-id%";
		StringBuilder sb = new StringBuilder();

		// device id block with the share icon floated to the right
		sb.append(startDiv("device-id-block"));
		sb.append(startDiv("share-icon-float-right"));
		String img = "<img src=\"" + getShareIconFilename() + "\" />";
		// add click handler to this part:
		sb.append("<span onclick=\"onShareDeviceId()\">").append(img).append("</span>");
		sb.append(endDiv());
		sb.append("<span class=\"device-id\">").append(spacedDeviceId).append("</span>");
		sb.append(endDiv());
		
		// The block is spliced in before the message is split into lines, so its markup ends up
		// inside a text-line div.
		message = message.replace("%device-id%", sb.toString());

		message = processMarkdownLinks(message, "");

		List<String> lines = StringUtils.splitByNewLine(message);
		for (String line : lines) {
			if (StringUtils.isBlank(line)) {
				addLine("<div class=\"blank-line\">&nbsp;</div>");
			}
			else {
				addLine("<div class=\"text-line\">" + encodeForHtml(line) + "</div>");
			}
		}
		addLine("<div class=\"input-form\">");
		addLine("<form>");
		addLine("<div><span class=\"input-field\"><input type=\"number\" name=\"code\" id=\"input-access-code\"></span></div>");
		addLine("<div class=\"button-block-center\"><button type=\"submit\" id=\"submit-button\" class=\"button1\">" + getString("Button_Submit") + "</button></div>");
		addLine("</form>");
		addLine("</div>");

		addLine("<div class=\"app-version\">" + getAppDefinition().getVersionName() + "</div>");
		
		addLine("<script>");
		writeJavaScriptAtEndOfEnterAccessCodeScreen();
		addLine("</script>");

		endBody();
		endHtml();

		return getHtml();
	}

	private void writeJavaScriptAtEndOfEnterAccessCodeScreen() {
		addLine("function onShareDeviceId() {");
		// this URL is intercepted:
		addLine("    window.location.href = 'SHARE';");
		addLine("}");
	}

	private void writeJavaScriptAtEndOfRegistrationScreen(Security security) {
		if (isSkipButtonDisplayed(security)) {
			addLine("function onSkipRegistration() {");
			// this URL is intercepted:
			addLine("    window.location.href = 'SKIP';");
			addLine("}");
			addLine("document.getElementById(\"skip-button\").addEventListener(\"click\", onSkipRegistration);");
		}
	}

	private String getShareIconFilename() {
		return "ic_share_24_black.png";
	}

	/**
	 * Configured security styles come first, each rendered as a single-line rule against the app's
	 * colour definitions and current theme, with sb2 passed to every getCssRule call. Two fixed
	 * rules for the share-icon layout follow them.
	 */
	private void writeCssForSecurityScreen() {
		final AppConfig config = getAppDefinition().getAppConfig();
		final Security security = config.getSecurity();
		StringBuilder sb2 = new StringBuilder();
		for (Style style : security.getStyles()) {
			String cssRule = style.getCssRule(config.getColorDefs(), config.getCurrentColorTheme(), CssRuleStyle.SINGLE_LINE, sb2);
			addLine(cssRule);
		}
		addLine("div.device-id-block { }");
		addLine(".share-icon-float-right { float: right; overflow:hidden; }");
	}

	/**
	 * Produces one CSV line per user: each detail value followed by a comma, with blank values
	 * leaving an empty column, then the date in a locale-independent format if there is one.
	 * Details Jo and a,b give Jo,"a,b", followed by the date.
	 */
	public List<String> getCsvForSharingListOfUsers(Users users) {
		List<String> lines = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

		for (User user : users) {
			sb.setLength(0);
			for (UserDetail detail : user.getDetails()) {
				if (StringUtils.isNotBlank(detail.getValue())) {
					if (detail.getValue().contains(",")) {
						sb.append("\"").append(detail.getValue()).append("\"");
					}
					else {
						sb.append(detail.getValue());
					}
				}
				sb.append(",");
			}
			if (user.hasDateAdded()) {
				sb.append(sdf.format(user.getDateAdded()));
			}
			lines.add(sb.toString());
		}
		return lines;
	}

	/**
	 * Shows a generated access code with a share icon, placing the block where the message has
	 * %access-code%. Unlike the device id, accessCode goes to spaceOutCharacters without a blank
	 * check.
	 */
	public String getHtmlForShowAccessCodeScreen(String accessCode) {
		final AppConfig config = getAppDefinition().getAppConfig();
		final Security security = config.getSecurity();

		startHtml();
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		startStyle();
		writeCssForSecurityScreen();
		endStyle();
		endHead();
		startBody("user-access");

		// title
		Translations tr = security.getMessages().getTranslations("Access_Show_Code_Title");
		String title = (tr != null) ? tr.getFirstText() : "";
		addLine("<div class=\"title\">" + encodeForHtml(title) + "</div>");

		String spacedAccessCode = StringUtils.spaceOutCharacters(accessCode, 2);
		tr = security.getMessages().getTranslations("Access_Show_Code_Message");
		String message = (tr != null) ? tr.getFirstText() : "%access-code%";
		StringBuilder sb = new StringBuilder();

		// access code block with the share icon floated to the right
		sb.append(startDiv(""));
		sb.append(startDiv("share-icon-float-right"));
		String img = "<img src=\"" + getShareIconFilename() + "\" />";
		// add click handler to this part:
		sb.append("<span onclick=\"onShareAccessCode()\">").append(img).append("</span>");
		sb.append(endDiv());
		sb.append("<span class=\"access-code\">").append(spacedAccessCode).append("</span>");
		sb.append(endDiv());
		
		message = message.replace("%access-code%", sb.toString());
		message = processMarkdownLinks(message, "");
		List<String> lines = StringUtils.splitByNewLine(message);
		for (String line : lines) {
			if (StringUtils.isBlank(line)) {
				addLine("<div class=\"blank-line\">&nbsp;</div>");
			}
			else {
				addLine("<div class=\"text-line\">" + encodeForHtml(line) + "</div>");
			}
		}

		addLine("</div>");
		
		addLine("<script>");
		writeJavaScriptAtEndOfShowAccessCodeScreen();
		addLine("</script>");

		endBody();
		endHtml();

		return getHtml();
	}

	/**
	 * The function name must match the onclick written on the share icon span above.
	 */
	private void writeJavaScriptAtEndOfShowAccessCodeScreen() {
		addLine("function onShareAccessCode() {");
		// this URL is intercepted:
		addLine("    window.location.href = 'SHARE';");
		addLine("}");
	}
}
