package org.renvaren.app.builder.common.reader.audio;

/**
 * This class implements an FCBH Audio Language.
 */
class FcbhAudioLanguage {
	private String mName;
	private String mIsoCode;
	private String mLanguageId;
	private String mCountryCode;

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
	 * Gets the ISO code.
	 * 
	 * @return The ISO code.
	 */
	public String getIsoCode() {
		return mIsoCode;
	}

	/**
	 * Sets the ISO code.
	 * 
	 * @param isoCode The ISO code.
	 */
	public void setIsoCode(String isoCode) {
		mIsoCode = isoCode;
	}

	/**
	 * Gets the language ID.
	 * 
	 * @return The language ID.
	 */
	public String getLanguageId() {
		return mLanguageId;
	}

	/**
	 * Sets the language ID.
	 * 
	 * @param languageId The language ID.
	 */
	public void setLanguageId(String languageId) {
		mLanguageId = languageId;
	}

	/**
	 * Gets the country code.
	 * 
	 * @return The country code.
	 */
	public String getCountryCode() {
		return mCountryCode;
	}

	/**
	 * Sets the country code.
	 * 
	 * @param countryCode The country code.
	 */
	public void setCountryCode(String countryCode) {
		mCountryCode = countryCode;
	}
}
