package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson fills these fields from the JSON keys in each SerializedName, so renaming a field is safe
 * but changing a key string breaks parsing.
 */
public class AquiferResourceTiptapResponse {
	
	//region Member Variables
	
	/**
	 * Unique identifier
	 */
	@SerializedName("id")
	private int mId;
	
	/**
	 * Name of this resource
	 */
	@SerializedName("name")
	private String mName;
	
	/**
	 * Name of the resource, localized to the language requested
	 */
	@SerializedName("localizedName")
	private String mLocalizedName;
	
	/**
	 * List specific contents (e.g., chapter, paragraph, etc). It may include sub-contents.
	 */
	@SerializedName("content")
	private List<AquiferTiptapContent> mContent;
	
	/**
	 * Information about how the content is grouped (e.g. chapter, paragraph)
	 */
	@SerializedName("grouping")
	private AquiferGrouping mGrouping;
	
	/**
	 * The language of the resource
	 */
	@SerializedName("language")
	private AquiferLanguage mLanguage;
	
	//endregion
}
