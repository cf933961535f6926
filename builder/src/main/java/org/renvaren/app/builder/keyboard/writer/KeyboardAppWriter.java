/*
 * Specialises the shared app writer for keyboard apps: it picks the config writer, the assets to
 * write, the Android source files, the manifest activities, the build dependencies and the
 * template app file names. The app config is always written encrypted here, since isEncrypted
 * returns true, while the app definition file is written as plain XML. Whether the app has an
 * Android splash screen decides which activity classes are written, how the manifest declares
 * activities and which activity starts first. Those three methods have to agree with one another.
 */
package org.renvaren.app.builder.keyboard.writer;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.builder.common.settings.BuildDependencies;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.Encryption;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.writer.ConfigWriter;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;
import org.renvaren.app.lib.keyboard.writer.KeyboardConfigWriter;

public class KeyboardAppWriter extends AppWriter {

	public KeyboardAppWriter(KeyboardAppDefinition app, Settings settings) {
		super(app, settings);
	}

	@Override
	protected ConfigWriter createConfigWriter() {
		// Gives the config writer the program version and this writer itself.
		return new KeyboardConfigWriter(getKeyboardApp(), getSettings().getVersion(), this);
	}

	@Override
	protected String getHtmlForAbout(String aboutText, ExportType exportType) {
		// the about text is used without conversion
		return aboutText;
	}
	
	@Override
	protected void writeAssets() {
		// Runs the base class's asset writing first, then the keyboard-specific items in order,
		// ending with the keyboards.
		super.writeAssets();
		writeFonts();
		writeIllustrations();
		writeImagesForUseInWritingHtml();
		writeMenuItemImages(getAppConfig().getMenuItems());
		writeAbout();
		writeExpiry();
		writeKeyboards();
	}
	
	@Override
	protected boolean needsProgressBar() {
		return false;
	}
	
	@Override
	protected void writeConfigFileForApp() {
		ConfigWriter writer = createConfigWriter();
		
		// Because isEncrypted in this class always returns true, only the encrypted branch runs
		// unless a subclass overrides it.
		if (isEncrypted()) {
			// write Config
			String xml = writer.getConfigXml(true, 1);
			Encryption encrypter = new Encryption(getKey());
	      String encrypted = encrypter.encrypt(xml);
	      // The encrypted file is named "Config" with no extension, while the plain one is
	      // "Config.xml".
	      writeToFile(encrypted, fileSep(getAssetsDir(), "Config"));
		} else {
			// write Config.xml
			String xml = writer.getConfigXml(false, 1);
			writeToFile(xml, fileSep(getAssetsDir(), "Config.xml"));
		}
	}
	
	@Override
	protected boolean isEncrypted() {
		return true;
	}
	
	@Override
	public void writeAppDefinition() {
		KeyboardAppDefinition app = (KeyboardAppDefinition)getAppDefinition();
		
		// Both steps run before the XML is generated, so whatever they change on the app
		// definition is what gets written.
		saveMessages(app);
		encryptSigningPasswords(app);
		
		KeyboardConfigWriter writer = new KeyboardConfigWriter(app, getSettings().getVersion(), this);
		// Written as plain XML to the definition's own filename, never encrypted.
		String xml = writer.getConfigXml(false, 0);
		writeToFile(xml, app.getFilename());
	}

	@Override
	protected void writeActivityJavaCode() {
		String rootSrcDir = fileSep(getProjectDir(), "src");
		FileUtils.makeDirectories(rootSrcDir);
		
		// Dots in the package name become folders, so "com.example.kb" gives src/com/example/kb.
		String srcDir = fileSep(rootSrcDir, getAppDefinition().getPackageName().replaceAll("\\.", "/"));
		FileUtils.makeDirectories(srcDir);
		
		if (hasSplash(AppPlatform.ANDROID)) {
			// The intro activity is written only with an Android splash screen; the main activity,
			// keyboard class and application class are always written.
			writeActivityJavaFile(srcDir, "IntroActivity", "org.renvaren.app.android.keyboard.IntroActivity");
		}
		writeActivityJavaFile(srcDir, "MainActivity", "org.renvaren.app.android.keyboard.MainActivity");
		writeKeyboardJavaFile(srcDir);
		writeApplicationJavaFile(srcDir, "KeyboardApplication", "org.renvaren.app.android.keyboard.KeyboardApplication");
	}
	
	@Override
	protected boolean hasSystemKeyboard() {
		return true;
	}
	
	@Override
	protected BuildDependencies getBuildDependencies() {
		BuildDependencies dependencies = new BuildDependencies();
		addSupportLibraryDependencies(dependencies);
		// These four libraries are pinned at 1.0, placed after the support libraries and before
		// the program-independent ones.
		dependencies.add("org.renvaren.app.android:app-android-keyboard:1.0@aar");
		dependencies.add("org.renvaren.app.android:app-android-common:1.0@aar");
		dependencies.add("org.renvaren.app.lib:app-lib-keyboard:1.0@jar");
		dependencies.add("org.renvaren.app.lib:app-lib-common:1.0@jar");
		addProgramIndependentBuildDependencies(dependencies);
		return dependencies;
	}

	@Override
	protected void addActivitiesToManifest(List<String> strs) {
		List<String> intents = new ArrayList<>();
		// The launcher filter goes on whichever activity is declared first: with a splash it goes
		// to the splash activity and the list is cleared, so the main activity gets none; without
		// a splash the main activity gets it.
		addLauncherIntentFilter(intents);
		
		if (hasSplash(AppPlatform.ANDROID)) {
			addActivityToManifest(strs, "Splash Screen Activity", ".AppIntroActivity", "@style/AppTheme.Splash", intents);
			intents.clear();
		}
		
		addActivityToManifest(strs, "Main Activity", ".AppMainActivity", null, intents);
	}

	@Override
	protected String getStartActivityName() {
		// Must name the same activity that received the launcher filter in
		// addActivitiesToManifest.
		return hasSplash(AppPlatform.ANDROID) ? ".AppIntroActivity" : ".AppMainActivity";
	}
	
	@Override
	protected String getKey() {
	   return "ENCRYPTION_KEY_PLACEHOLDER";
	}
	
	private KeyboardAppDefinition getKeyboardApp() {
		return (KeyboardAppDefinition)getAppDefinition();
	}
	
	@Override
	protected String getSimulatorTemplateFilename() {
		return "KeyboardTemplateApp.app.bz2";
	}
	
	@Override
	protected String getTemplateAppBundleName() {
		return "KeyboardTemplateApp.app";
	}
	
	@Override
	protected String getTemplateAppFilename() {
		return "KeyboardTemplateApp.ipa";
	}
	
	@Override
	protected String getTemplateAppAssetFilename() {
		return "KeyboardTemplateApp.assets.zip";
	}
	
	@Override
	protected String getTemplateAppBaseName() {
		return "KeyboardTemplateApp";
	}
	
	@Override
	protected String getTemplateAppSymbolFilename() {
	   return "KeyboardTemplateApp.app.dSYM";
	}
	
	@Override
	protected boolean needsSettingsIcons() {
		// Settings icons, like keyboard icons below, are needed only for Android and iOS builds.
		return (getPlatform() == AppPlatform.ANDROID || getPlatform() == AppPlatform.IOS);
	}
	
	@Override
	protected boolean needsKeyboardIcons() {
		return (getPlatform() == AppPlatform.ANDROID || getPlatform() == AppPlatform.IOS);
	}
}
