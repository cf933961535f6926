/*
 * Parses users XML into the collection given to setUsers; each handler it creates fills that same
 * collection, which getUsers then returns.
 */
package org.renvaren.app.lib.common.users;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class UsersXmlParser extends XmlParser {
	private Users mUsers;

	@Override
	protected XmlHandler createHandler() {
		UsersXmlHandler handler = new UsersXmlHandler();
		handler.setUsers(mUsers);
		return handler;
	}

	public Users getUsers() {
		return mUsers;
	}

	public void setUsers(Users annotations) {
		mUsers = annotations;
	}
}
