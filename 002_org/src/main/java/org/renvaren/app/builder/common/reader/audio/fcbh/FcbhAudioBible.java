/*
 * Holds one audio Bible choice: the combo box shows VName when it is not blank and otherwise the
 * name, and the fileset id is shown in brackets and also in the progress page title.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

class FcbhAudioBible {
	private String m_sName;
	private String m_sVName;
	private String m_sFilesetId;
	private String m_sType;

	public String getName() {
		return m_sName;
	}

	public void setName(String sName) {
		m_sName = sName;
	}

	public String getVName() {
		return m_sVName;
	}

	public void setVName(String sVName) {
		m_sVName = sVName;
	}

	public String getFilesetId() {
		return m_sFilesetId;
	}

	public void setFilesetId(String sFilesetId) {
		m_sFilesetId = sFilesetId;
	}

	public String getType() {
		return m_sType;
	}

	public void setType(String sType) {
		m_sType = sType;
	}
}
