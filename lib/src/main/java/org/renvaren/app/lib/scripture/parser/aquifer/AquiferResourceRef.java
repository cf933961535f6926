/*
 * Plain mutable holder for one resource reference: an integer reference id and four strings. Each
 * string setter turns null into "", so the string getters never return null.
 */
package org.renvaren.app.lib.scripture.parser.aquifer;

/**
 * AQuifer content resource reference class
 */
public class AquiferResourceRef {
	
	private int mReferenceId;
	private String mContentId;
	private String mResourceCode;
	private String mLabel;
	private String mLanguage;
	
	/**
	 * mReferenceId is not assigned here, so it keeps Java's default of 0 until setReferenceId is
	 * called.
	 */
	public AquiferResourceRef() {
		mContentId = "";
		mResourceCode = "";
		mLabel = "";
		mLanguage = "";
	}

	public int getReferenceId() {
		return mReferenceId;
	}

	public void setReferenceId(int referenceId) {
		mReferenceId = referenceId;
	}

	public String getContentId() {
		return mContentId;
	}

	public void setContentId(String contentId) {
		mContentId = (contentId != null ? contentId : "");
	}

	public String getResourceCode() {
		return mResourceCode;
	}

	public void setResourceCode(String resourceCode) {
		mResourceCode = (resourceCode != null ? resourceCode : "");
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		mLabel = (label != null ? label : "");
	}

	public String getLanguage() {
		return mLanguage;
	}

	public void setLanguage(String language) {
		mLanguage = (language != null ? language : "");
	}

}
