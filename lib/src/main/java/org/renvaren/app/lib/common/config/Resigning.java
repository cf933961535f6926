/*
 * Stores the code-signing identity, its hash and two provisioning profile paths, and every setter
 * turns null into an empty string. The identity and hash count as present when non-blank, while
 * each profile counts as present only when its file exists.
 */
package org.renvaren.app.lib.common.config;

import org.renvaren.app.lib.common.utils.FileUtilsCommon;
import org.renvaren.app.lib.common.utils.StringUtils;

public class Resigning {

	public String getSigningIdentity() {
		return mSigningIdentity;
	}

	public void setSigningIdentity(String value) {
		mSigningIdentity = (value != null ? value : "");
	}

	public boolean hasSigningIdentity() { return StringUtils.isNotBlank(mSigningIdentity); }

	private String mSigningIdentity = "";

	public String getSigningIdentityHash() {
		return mSigningIdentityHash;
	}

	public void setSigningIdentityHash(String value) {
		mSigningIdentityHash = (value != null ? value : "");
	}

	public boolean hasSigningIdentityHash() { return StringUtils.isNotBlank(mSigningIdentityHash); }

	private String mSigningIdentityHash = "";

	/**
	 * Takes the ten characters before the last one; for "Name (ABCDEFGHIJ)" that is "ABCDEFGHIJ".
	 * A non-blank identity shorter than eleven characters makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public String getSigningOrganizationalUnit() {
		String ou = "";
		if (hasSigningIdentity()) {
			int len = mSigningIdentity.length();
			ou = mSigningIdentity.substring(len - 11, len - 1);
		}
		return ou;
	}

	public String getProvisioningProfile() {
		return mProvisioningProfile;
	}

	public void setProvisioningProfile(String value) {
		mProvisioningProfile = (value != null ? value : "");
	}

	/**
	 * Checks the path on disk rather than the string, so a path that is set but points to a
	 * missing file reports false.
	 */
	public boolean hasProvisioningProfile() {
		return FileUtilsCommon.fileExists(mProvisioningProfile);
	}

	private String mProvisioningProfile = "";

	public String getExtensionAppProvisioningProfile() {
		return mExtensionAppProvisioningProfile;
	}

	public void setExtensionAppProvisioningProfile(String value) {
		mExtensionAppProvisioningProfile = (value != null ? value : "");
	}

	public boolean hasExtensionAppProvisioningProfile() {
		return FileUtilsCommon.fileExists(mExtensionAppProvisioningProfile);
	}

	private String mExtensionAppProvisioningProfile = "";
}
