/*
 * Gson wrapper holding one content tree under the "tiptap" key; hasContent is false when that key
 * is missing.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class AquiferTiptapContent {
	@SerializedName("tiptap") private AquiferContent mContent;

	public AquiferContent getContent() {
		return mContent;
	}

	public boolean hasContent() {
		return mContent != null;
	}
}
