package org.renvaren.app.builder.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.BuildWarnings;
import org.renvaren.app.builder.keyboard.settings.KabSettings;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;

/**
 * The checks made before an Android build: a project with mistakes in it gets the warnings that
 * name them and is not ready; once mended, those warnings go.
 */
public class AppCheckerTest {

	private AppChecker mChecker;
	private KeyboardAppDefinition mApp;

	@Before
	public void setUp() {
		mChecker = new AppChecker(new KabSettings());
		mApp = new KeyboardAppDefinition();
		mApp.setAppName("Test Keyboard");
		mChecker.setAppDefinition(mApp);
	}

	@Test
	public void mistakesInProjectAreReported() {
		// Each value breaks one rule, and the warning numbers checked below match them.
		mApp.setPackageName("1org.example.keyboard");
		mApp.setApkFilename("Test Keyboard.apk");
		mApp.getAbout().setText("Short");

		BuildWarnings warnings = new BuildWarnings();
		// False means the project is not ready to build.
		assertFalse(mChecker.buildActionsRequiredList(AppPlatform.ANDROID, warnings));
		assertTrue(warnings.hasWarning(2));   // package name part starting with a digit
		assertTrue(warnings.hasWarning(3));   // space in the APK file name
		assertTrue(warnings.hasWarning(68));  // about text too short
	}

	@Test
	public void mendedProjectHasNoSuchWarnings() {
		mApp.setPackageName("org.example.keyboard");
		mApp.setApkFilename("Test_Keyboard.apk");
		mApp.getAbout().setText("A keyboard app made for testing.");

		BuildWarnings warnings = new BuildWarnings();
		// The return value is not checked; only these three warnings must be gone.
		mChecker.buildActionsRequiredList(AppPlatform.ANDROID, warnings);
		assertFalse(warnings.hasWarning(2));
		assertFalse(warnings.hasWarning(3));
		assertFalse(warnings.hasWarning(68));
	}

	@Test
	public void packageNameRules() {
		// The package name rules are checked directly on the build environment, without a project.
		BuildEnvironment build = new KabSettings().getBuildEnv();
		assertTrue(build.isPackageNameValid("org.example.app_1"));
		assertFalse(build.isPackageNameValid("example"));          // one part only
		assertFalse(build.isPackageNameValid("org..example"));     // empty part
		assertFalse(build.isPackageNameValid("org.example.new"));  // Java keyword
		assertFalse(build.isPackageNameValid("org.exa-mple"));     // hyphen
	}
}
