/*
 * Holds one audio language: its name and ISO code form the combo box text and fill the book
 * collection's writing system, and its language id identifies it when it is reselected.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

class FcbhAudioLanguage {
	private String m_sName;
	private String m_sIsoCode;
	private String m_sLanguageId;
	private String m_sCountryCode;

	public String getName() {
		return m_sName;
	}

	public void setName(String sName) {
		m_sName = sName;
	}

	public String getIsoCode() {
		return m_sIsoCode;
	}

	public void setIsoCode(String sIsoCode) {
		m_sIsoCode = sIsoCode;
	}

	public String getLanguageId() {
		return m_sLanguageId;
	}

	public void setLanguageId(String sLanguageId) {
		m_sLanguageId = sLanguageId;
	}

	public String getCountryCode() {
		return m_sCountryCode;
	}

	public void setCountryCode(String sCountryCode) {
		m_sCountryCode = sCountryCode;
	}
}
