/*
 * Adds iOS signing checks for a keyboard app's extension to the base checker's readiness result.
 * For iOS it requires an extension provisioning profile. It then tests that profile against the
 * signing organizational unit, the extension bundle id, the app id type and the shared app group.
 * It also tests the main profile's app group when that profile exists. Each failure sets the
 * result to false and adds a localized warning, and checking continues so every problem is
 * reported in one pass. Other platforms get the base result unchanged.
 */
package org.renvaren.app.builder.keyboard;

import org.renvaren.app.builder.common.AppChecker;
import org.renvaren.app.builder.common.AppCheckerOptions;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.BuildWarnings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Resigning;
import org.renvaren.app.lib.common.utils.AppPlatform;

public class KabAppChecker extends AppChecker {
	
	public KabAppChecker(Settings settings) { 
		super(settings);
	}
	
	@Override
	public boolean buildActionsRequiredList(AppPlatform platform, BuildWarnings warnings) {
		return super.buildActionsRequiredList(platform, warnings);
	}

	@Override
	public boolean addBuildSpecificActionsRequired(AppPlatform platform, BuildWarnings warnings, AppCheckerOptions options,
			boolean readyToBuild) {
		
		// The base result is the starting value, and the checks below can only turn it to false,
		// never back to true.
		boolean isReady = super.addBuildSpecificActionsRequired(platform, warnings, options, readyToBuild);
		if (platform == AppPlatform.IOS) {
			// extension app checks
			AppDefinition app = getAppDefinition();
			Resigning resigning = app.getResigning();
			// Without an extension profile the four profile tests below are skipped, and only the
			// one missing-profile warning is added for the extension.
			if (!resigning.hasExtensionAppProvisioningProfile()) {
				isReady = false;
				warnings.add(21, getString("Message_Build_Specify_Provisioning_Profile"));
			} else {
				// extension app provisioning profile checks
				if (!isProvisioningProfileMatchSigningIdentity(resigning.getSigningOrganizationalUnit(), resigning.getExtensionAppProvisioningProfile())) {
					isReady = false;
					warnings.add(21, getString("Message_Build_Specify_Provisioning_Profile_Matches_Signing_Identity"));
				}
				// The extension's bundle id is the main bundle id plus a fixed suffix, e.g.
				// "org.sample.kbd" becomes "org.sample.kbd.swkeyboard".
				String extPackageName = app.getIpaBundleId() + ".swkeyboard";
				if (!isProvisioningProfileMatchBundleId(extPackageName, resigning.getExtensionAppProvisioningProfile())) {
					isReady = false;
					warnings.add(21, getString("Message_Build_Specify_Provisioning_Profile_Matches_Bundle_Id"));
				}
				if (!isProvisioningProfileAppIdCorrectForType(resigning.getExtensionAppProvisioningProfile())) {
					isReady = false;
					warnings.add(21, getString("Message_Build_Specify_Provisioning_Profile_Explicit_App_Id"));
				}
				if (!isProvisioningFileMatchAppGroup(resigning.getExtensionAppProvisioningProfile())) {
					isReady = false;
					warnings.add(21, getString("Message_Build_Specify_Provisioning_Profile_Matches_App_Group"));
				}
			}
			
			// keyboard provisioning checks for app group
			if (resigning.hasProvisioningProfile()) {
				if (!isProvisioningFileMatchAppGroup(resigning.getProvisioningProfile())) {
					isReady = false;
					warnings.add(21, getString("Message_Build_Specify_Provisioning_Profile_Matches_App_Group"));
				}
			}
		}

		return isReady;
	}
	
	/**
	 * Determine if the provisioning profile is valid for app group access
	 */
	private boolean isProvisioningFileMatchAppGroup(String provisioningProfile) {
		BuildEnvironment build = getSettings().getBuildEnv();
		AppDefinition app = getAppDefinition();
		String group = "group." + app.getIpaBundleId();
		String profileGroup = build.getProvisioningProfileGroup(provisioningProfile);
		return profileGroup.compareTo(group) == 0;
	}
}
