/*
 * Immutable role and content pair that Gson serializes as the role and content fields of a chat
 * message; the ROLE constants are the role strings that other code compares against.
 */
package org.renvaren.app.lib.common.ai;

import com.google.gson.annotations.SerializedName;

public class AIMessage
{
	public static final String ROLE_USER = "user";
	public static final String ROLE_SYSTEM = "system";
	public static final String ROLE_ASSISTANT = "assistant";

	@SerializedName("role")
	private final String mRole;

	@SerializedName("content")
	private final String mContent;

	public AIMessage(String role, String content) {
		mRole = role;
		mContent = content;
	}

	public String getRole()
	{
		return mRole;
	}

	public String getContent()
	{
		return mContent;
	}
}
