package org.renvaren.app.lib.common.ai;

/**
 * One chat message: its role (user, system or assistant, see AIMessage) and its text.
 */
public class Message {
	private final String mRole;
	private final String mContent;

	public Message(String role, String content) {
		mRole = role;
		mContent = content;
	}

	public String getRole() {
		return mRole;
	}

	public String getContent() {
		return mContent;
	}
}
