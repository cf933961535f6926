/*
 * Round-trips one set of keyboard settings through the settings file. Every value set before
 * SettingsWriter.write must come back equal after SettingsParser reads the file into a second,
 * freshly made settings object. newSettings overrides getAppDataDir so the writer and the parser
 * use the same temporary data folder, where the file exists once write has run.
 */
package org.renvaren.app.builder.common.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.publish.AppPublishingServer;
import org.renvaren.app.builder.keyboard.settings.KabSettings;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;

/**
 * The settings file: what SettingsWriter writes, SettingsParser reads back into new settings.
 */
public class SettingsRoundTripTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/**
	 * Anonymous KabSettings whose data folder is the given one, so getSettingsFilename points
	 * inside the temporary folder.
	 */
	private KabSettings newSettings(File dataDir) {
		return new KabSettings() {
			@Override
			public String getAppDataDir() {
				return dataDir.getPath();
			}
		};
	}

	@Test
	public void settingsWrittenAreReadBack() throws Exception {
		File dataDir = mTemp.newFolder("data");
		KabSettings settings = newSettings(dataDir);
		settings.setDefaultFolder(Folder.APP_PROJECTS, "/work/projects");
		settings.setDefaultFolder(Folder.FONTS, "/work/fonts");
		settings.getBuildEnv().setFolder(Folder.JDK, "/opt/jdk-17");
		// The APK output folder set here is read back through getApkOutputDir rather than
		// getFolder.
		settings.getBuildEnv().setFolder(Folder.APK_OUTPUT, "/work/apk");
		settings.getBuildEnv().setOffline(true);
		settings.getBuildEnv().setGradleHeapSize("3072M");
		settings.setDefaultStartOfPackageName("org.example.test");
		settings.getProgramWindowPosition().setBounds(10, 20, 900, 700);
		settings.getFileOpenWindowDimension().setSize(640, 480);
		settings.getAppPublishing().setServer(AppPublishingServer.STAGING);
		settings.setAudioFileIncludeMode(FileIncludeMode.LINK_TO_EXISTING_FILE);
		// The translation mappings language is read back as the interface language.
		settings.getTranslationMappings().setLanguage("fr");
		settings.setTheme("FlatDarkLaf");
		settings.setDarkTheme("FlatDarculaLaf");
		// The "left-pane-width" preference comes back through getLeftPaneWidth as the int 321.
		settings.setPreference("left-pane-width", 321);
		// The value holds <, & and double quotes, so it survives only if the writer escapes them
		// and the parser restores them.
		settings.setPreference("note", "a < b & \"c\"");
		KeyboardAppDefinition app = new KeyboardAppDefinition();
		app.setAppName("Test Keyboard");
		// Only the app's filename is expected back, as the single entry of getAppFilenames.
		app.setFilename("/work/projects/Test Keyboard/Test Keyboard.appDef");

		SettingsWriter writer = new SettingsWriter(settings);
		writer.setApps(Collections.singletonList(app));
		writer.write();
		assertTrue(new File(settings.getSettingsFilename()).exists());

		// A second settings object, so every checked value can only have come from the file.
		KabSettings read = newSettings(dataDir);
		new SettingsParser(read).readFromFile(read.getSettingsFilename());

		assertEquals("/work/projects", read.getDefaultFolder(Folder.APP_PROJECTS));
		assertEquals("/work/fonts", read.getDefaultFolder(Folder.FONTS));
		assertEquals("/opt/jdk-17", read.getBuildEnv().getFolder(Folder.JDK));
		assertEquals("/work/apk", read.getBuildEnv().getApkOutputDir());
		assertTrue(read.getBuildEnv().isOffline());
		assertEquals("3072M", read.getBuildEnv().getGradleHeapSize());
		assertEquals("org.example.test", read.getDefaultStartOfPackageName());
		assertEquals(new Rectangle(10, 20, 900, 700), read.getProgramWindowPosition());
		assertEquals(640, read.getFileOpenWindowDimension().width);
		assertEquals(480, read.getFileOpenWindowDimension().height);
		assertEquals(AppPublishingServer.STAGING, read.getAppPublishing().getServer());
		assertEquals(FileIncludeMode.LINK_TO_EXISTING_FILE, read.getAudioFileIncludeMode());
		assertEquals("fr", read.getInterfaceLanguage());
		assertEquals("FlatDarkLaf", read.getTheme());
		assertEquals("FlatDarculaLaf", read.getDarkTheme());
		assertEquals(321, read.getLeftPaneWidth());
		assertEquals("a < b & \"c\"", read.getPreference("note"));
		assertEquals(Collections.singletonList(app.getFilename()), read.getAppFilenames());
	}
}
