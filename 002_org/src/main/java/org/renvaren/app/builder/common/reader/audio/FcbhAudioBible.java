package org.renvaren.app.builder.common.reader.audio;

/**
 * This class implements an FCBH Audio Bible.
 */
class FcbhAudioBible {
	private String mName;
	private String mVName;
	private String mFilesetId;
	private String mType;

	/**
	 * Gets the name.
	 * 
	 * @return The name.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Sets the name.
	 * 
	 * @param name The name.
	 */
	public void setName(String name) {
		mName = name;
	}

	/**
	 * Gets the vernacular name.
	 * 
	 * @return The vernacular name.
	 */
	public String getVName() {
		return mVName;
	}

	/**
	 * Sets the vernacular name.
	 * 
	 * @param vName The vernacular name.
	 */
	public void setVName(String vName) {
		mVName = vName;
	}

	/**
	 * Gets the fileset ID.
	 * 
	 * @return The fileset ID.
	 */
	public String getFilesetId() {
		return mFilesetId;
	}

	/**
	 * Sets the fileset ID.
	 * 
	 * @param filesetId The fileset ID.
	 */
	public void setFilesetId(String filesetId) {
		mFilesetId = filesetId;
	}

	/**
	 * Gets the type.
	 * 
	 * @return The type.
	 */
	public String getType() {
		return mType;
	}

	/**
	 * Sets the type.
	 * 
	 * @param type The type.
	 */
	public void setType(String type) {
		mType = type;
	}
}
