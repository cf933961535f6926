/*
 * Pairs a field code with a string value; the code is fixed at construction, while setValue can
 * replace the value in place.
 */
package org.renvaren.app.lib.common.users;

public class UserDetail {

	private String mFieldCode;
	private String mValue;

	public UserDetail(String fieldCode, String value) {

		mFieldCode = fieldCode;
		mValue = value;
	}

	public String getFieldCode() {
		return mFieldCode;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}
}
