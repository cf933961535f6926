package org.renvaren.app.lib.common.ai.openai;

import com.google.gson.annotations.SerializedName;

/**
 * The body of a text-to-speech request: the speech model, the text and the voice.
 */
public class OpenAISpeechRequest {
	@SerializedName("model")
	private final String mModel;
	@SerializedName("input")
	private final String mInput;
	@SerializedName("voice")
	private final String mVoice;

	public OpenAISpeechRequest(String model, String input, String voice) {
		mModel = model;
		mInput = input;
		mVoice = voice;
	}
}
