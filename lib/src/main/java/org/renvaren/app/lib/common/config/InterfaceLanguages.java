package org.renvaren.app.lib.common.config;

import org.renvaren.app.lib.common.writingsystem.WritingSystems;

/**
 * A WritingSystems collection with one extra stored flag, mUseSystemLanguageAsDefault, which
 * starts true and is only read and written here through its getter and setter.
 */
public class InterfaceLanguages extends WritingSystems {
	
	private boolean mUseSystemLanguageAsDefault = true;
	
	public InterfaceLanguages() {
	}
	
	// -------------------------------------
	// Public methods
	// -------------------------------------

	public boolean isUseSystemLanguageAsDefault() {
		return mUseSystemLanguageAsDefault;
	}
	
	public void setUseSystemLanguageAsDefault(boolean value) {
		mUseSystemLanguageAsDefault = value;
	}
}
