/*
 * A list of chat messages, with an add that builds each Message.
 */
package org.renvaren.app.lib.common.ai;

import java.util.ArrayList;

public class Messages extends ArrayList<Message> {
	public void add(String role, String content) {
		Message message = new Message(role, content);
		add(message);
	}
}
