package org.renvaren.app.lib.common.ai;

import com.google.gson.annotations.SerializedName;

/**
 * This class represents a request for the chat endpoint.
 */
public abstract class AIChatRequest {
	/**
	 * Field names are set by SerializedName, so renaming the Java fields does not change the JSON
	 * keys sent.
	 */
	@SerializedName("messages")
	private final AIMessages mMessages;
	@SerializedName("stream")
	private final boolean mStream;

	/**
	 * Protected so only concrete request types for a given provider can be created.
	 */
	protected AIChatRequest(AIMessages messages, boolean stream) {
		mMessages = messages;
		mStream = stream;
	}
}
