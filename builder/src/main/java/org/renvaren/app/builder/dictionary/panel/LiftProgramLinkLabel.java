package org.renvaren.app.builder.dictionary.panel;

import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.HtmlUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Label with links to LIFT-compatible applications.
 */
public class LiftProgramLinkLabel extends LinkLabel {

	/**
	 * Each name is both the displayed link text and the key looked up on click, so changing it
	 * changes both.
	 */
	private static final String PROGRAM_FIELDWORKS = "FieldWorks Language Explorer (FLEx)";
	private static final String PROGRAM_WESAY = "WeSay";
	private static final String PROGRAM_LEXIQUE_PRO = "Lexique Pro";
	private static final String URL_FIELDWORKS = "https://software.renvaren.org/fieldworks/";
	private static final String URL_WESAY = "https://software.renvaren.org/wesay/";
	private static final String URL_LEXIQUE_PRO = "https://software.renvaren.org/lexiquepro/";

	/**
	 * Constructor
	 * @param intro Introductory sentence fragment.
	 * @param or Word to use in place of "or".
	 * @param moreText Text to add after the list of applications.
	 */
	public LiftProgramLinkLabel(String intro, String or, String moreText) {
		super(getText(intro, or, moreText));

		// Create a map of application names to web addresses.
		Map<String, String> programUrls = new HashMap<>();
		programUrls.put(PROGRAM_FIELDWORKS, URL_FIELDWORKS);
		programUrls.put(PROGRAM_WESAY, URL_WESAY);
		programUrls.put(PROGRAM_LEXIQUE_PRO, URL_LEXIQUE_PRO);
		
		setListener(new LinkClickListener() {
			@Override public void onLinkClicked(String link) {
				// A link text not in the map looks up null.
				FileUtils.viewWebsite(programUrls.get(link));
			}

			@Override public String onGetLinkToolTip(String link) {
				return programUrls.get(link);
			}
		});
	}

	private static String getText(String intro, String or, String moreText) {

		// Enclose each application name in brackets, with commas between and "or" before the last one.
		String result = HtmlUtils.escapeHtml(intro) + " [" + PROGRAM_FIELDWORKS + "], [" + PROGRAM_WESAY + "] " +
			HtmlUtils.escapeHtml(or) + " [" + PROGRAM_LEXIQUE_PRO + "].";
		// A blank moreText adds nothing, so the text ends with the period after the last name.
		if (StringUtils.isNotBlank(moreText))
			result += " " + HtmlUtils.escapeHtml(moreText);

		return result;
	}
}
