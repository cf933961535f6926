/*
 * SAX callbacks that fill a Users collection from user elements with nested detail elements.
 * setUsers must be called before parsing because each user element adds to that collection. When
 * the document ends, users with no date and no details are dropped.
 */
package org.renvaren.app.lib.common.users;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

public class UsersXmlHandler extends XmlHandler {
	private Users mUsers;
	private User mCurrentUser;

	@Override
	protected void onStartElement(String tag, Attributes attributes) {
		// A date attribute that is blank or fails the yyyy-MM-dd HH:mm:ss parse leaves the user
		// without a date. The user is still kept if it has details.
		if (tag.equals("user")) {
			mCurrentUser = mUsers.add();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			String dateAttr = attributes.getValue("date");			
			if (StringUtils.isNotBlank(dateAttr)) {
				try {
					Date modifiedDate = sdf.parse(dateAttr);
					if (modifiedDate != null) {
						mCurrentUser.setDateAdded(modifiedDate);
					}
				}
				catch (ParseException e) {
					// skip
				}
			}
		}
		else if (tag.equals("detail")) {
			String code = attributes.getValue("code");
			String value = attributes.getValue("value");
			// Details that sit outside a user element, or lack a code or value, are ignored.
			if (code != null && value != null && mCurrentUser != null) {
				mCurrentUser.addOrModifyDetail(code, value);
			}
		}
	}

	@Override
	protected void onEndElement(String tag, String elementValue) {
		String currentTag = tag;
		if (currentTag.equals("user")) {
			mCurrentUser = null;
		}
	}

	public void setUsers(Users users) {
		mUsers = users;
	}

	@Override
	public void endDocument() {
		super.endDocument();
		// remove users that have neither a date nor any details
		Users toRemove = new Users();
		// Users are collected first so the collection is not changed while it is being iterated.
		for (User user : mUsers) {
			if (!user.hasDateAdded() && !user.hasDetails()) {
				toRemove.add(user);
			}
		}
		mUsers.removeAll(toRemove);
	}
}
