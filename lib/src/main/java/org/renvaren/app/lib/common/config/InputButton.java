package org.renvaren.app.lib.common.config;

import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

public class InputButton {
	
	private String mStringValue;
	private String mDisplayForm;
	
	/**
	 * A null text throws. Given "a|b", the value is a and the display form is b; "a|" may leave
	 * the display form null.
	 */
	public InputButton(String text) {
		// A button can have a display form that differs from the string value it represents,
		// given as "value|display"
		if (text.contains("|") && !text.startsWith("|")) { // text starting with a pipe is taken as it is
			List<String> strs = StringUtils.split(text, '|');
			this.mStringValue = strs.get(0).trim();
			if (strs.size() > 1) {
				this.mDisplayForm = strs.get(1).trim();
			}
		}
		else { // just a single string so set both forms to the same value
			this.mStringValue = text;
			this.mDisplayForm = text;
		}
	}
	
	// -------------------------------------
	// Public methods
	// -------------------------------------

	public String getStringValue() {
		return mStringValue;
	}
	
	public void setStringValue(String value) {
		this.mStringValue = value;
	}

	public String getDisplayForm() {
		return mDisplayForm;
	}
	
	public void setDisplayForm(String value) {
		this.mDisplayForm = value;
	}
}
