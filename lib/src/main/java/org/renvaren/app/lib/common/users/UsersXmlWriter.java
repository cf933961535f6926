/*
 * Writes the users added on one given day as XML in the layout UsersXmlHandler reads, and builds
 * the matching daily file name.
 */
package org.renvaren.app.lib.common.users;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.renvaren.app.lib.common.utils.DateUtils;
import org.renvaren.app.lib.common.writer.XmlWriter;

public class UsersXmlWriter extends XmlWriter {
	public String getXml(Users users, Date date) {
		clear();

		addLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		addLine("<users>");
		for (User user : users) {
			// Users added on other days are left out, so one file holds one day.
			if (DateUtils.isSameDay(user.getDateAdded(), date)) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				String dateAttrs = "";
				if (user.hasDateAdded()) {
					dateAttrs = " date=\"" + sdf.format(user.getDateAdded()) + "\"";
				}
				addLine(1, "<user" + dateAttrs + ">");
				for (UserDetail detail : user.getDetails()) {
					addLine(2, "<detail code=\"" + detail.getFieldCode() + "\" value=\"" + escapeXmlAttribute(detail.getValue()) + "\"/>");
				}
				addLine("</user>");
			}
		}
		addLine("</users>");

		return getXmlAsString();
	}

	// escape characters that are not allowed inside a quoted XML attribute value
	private static String escapeXmlAttribute(String value) {
		// Ampersand is replaced first so the entities added afterwards are not escaped twice.
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Gives u-, then the year, month and day of date joined by hyphens, then .xml. The US locale
	 * keeps the digits ASCII.
	 */
	public static String getFilename(Date date) {
		String FILENAME_DATE_FORMAT = "yyyy-MM-dd";

		SimpleDateFormat sdf = new SimpleDateFormat(FILENAME_DATE_FORMAT, Locale.US);
		return "u-" + sdf.format(date) + ".xml";
	}
}
