/*
 * List of AIMessage built by copying the role and content of each entry in a Messages collection.
 * getSystemMessage returns the first system-role message, or null when there is none.
 */
package org.renvaren.app.lib.common.ai;

import java.util.ArrayList;

public class AIMessages extends ArrayList<AIMessage>
{
	public AIMessages(Messages messages)
	{
		for(Message message : messages)
		{
			add(message.getRole(), message.getContent());
		}
	}
	public void add(String role, String content)
	{
		AIMessage aiMessage = new AIMessage(role, content);
		this.add(aiMessage);
	}
	public AIMessage getSystemMessage()
	{
		AIMessage result = null;
		// find the first system message
		for(AIMessage message : this)
		{
			if (message.getRole().equals(AIMessage.ROLE_SYSTEM))
			{
				result = message;
				break;
			}
		}
		return result;
	}
}
