package org.renvaren.app.lib.common.writer.docx;

/**
 * A style of styles.xml: its type, id, name and formatting.
 */
public class DocxStyle {
	private final DocxStyleType mType;
	private final String mStyleId;
	private String mName = "";
	private boolean mDefault;
	private boolean mCustom;
	private boolean mNoProof;
	private final DocxRunProperties mRunProperties = new DocxRunProperties();
	private final DocxParaProperties mParaProperties = new DocxParaProperties();

	public DocxStyle(DocxStyleType type, String styleId) {
		mType = type;
		mStyleId = styleId;
	}

	public DocxStyleType getType() {
		return mType;
	}

	public String getStyleId() {
		return mStyleId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = (name != null) ? name : "";
	}

	public boolean hasName() {
		return !mName.isEmpty();
	}

	public boolean isDefault() {
		return mDefault;
	}

	public void setDefault(boolean isDefault) {
		mDefault = isDefault;
	}

	public boolean isCustom() {
		return mCustom;
	}

	public void setCustom(boolean custom) {
		mCustom = custom;
	}

	/** True turns spelling and grammar checking off for text in this style. */
	public boolean isNoProof() {
		return mNoProof;
	}

	public void setNoProof(boolean noProof) {
		mNoProof = noProof;
	}

	public DocxRunProperties getRunProperties() {
		return mRunProperties;
	}

	public DocxParaProperties getParaProperties() {
		return mParaProperties;
	}
}
