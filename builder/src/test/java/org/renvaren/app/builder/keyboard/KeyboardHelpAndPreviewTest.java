/*
 * Creates a keyboard project with the command line, checks the French help title in the saved
 * .appDef, then builds KeyboardDialog for the first keyboard on the Swing event thread and sets
 * its space bar combo box to LANGUAGE_NAME. The assertions read preview.html and keyboard.js from
 * keyboard-preview-engine under the builder's temp folder, so they depend on the dialog writing
 * them during that selection change. user.home is redirected for the test and restored after it.
 */
package org.renvaren.app.builder.keyboard;

import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.KeyboardSpaceBarTextComboBox;
import org.renvaren.app.builder.common.dialog.KeyboardDialog;
import org.renvaren.app.builder.keyboard.settings.KabSettings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.keyboard.KeyboardSpaceBarType;

/**
 * A keyboard project made from a Keyman package gets the keyboard's help menu item with its
 * titles in the languages of /res/keyboard_help_titles.properties, and the keyboard's dialog
 * writes the live preview page beside the preview engine's files and the keyboard's .js.
 */
public class KeyboardHelpAndPreviewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String mUserHome;

	@Before
	public void setUp() throws Exception {
		mUserHome = System.getProperty("user.home");
		System.setProperty("user.home", tmp.newFolder("home").getPath());
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", mUserHome);
	}

	@Test
	public void helpTitlesAndLivePreview() throws Exception {
		String kmp = new File(getClass().getResource("basic_abc.kmp").toURI()).getPath();
		KeyboardAppBuilderCommandLine.run(new String[] { "-new", "-n", "Help Keys", "-p", "org.example.helpkeys",
				"-keyboard", kmp });
		String appDefFilename = new File(System.getProperty("user.home"),
				"App Builder/Keyboard Apps/App Projects/Help Keys/Help Keys.appDef").getPath();
		String appDef = new String(Files.readAllBytes(new File(appDefFilename).toPath()), StandardCharsets.UTF_8);
		// The whole .appDef is the message, so a failure shows every translation it holds.
		assertTrue(appDef, appDef.contains("<translation lang=\"fr\">Aide du clavier Basic Abc</translation>"));

		KeyboardAppBuilderCore core = new KeyboardAppBuilderCore(new KabSettings(), false);
		AppDefinition app = core.loadApp(appDefFilename);
		// Edit Keyboard, its space bar showing the language name: the live preview is rebuilt
		EventQueue.invokeAndWait(() -> {
			// Swing components are made and changed on the event dispatch thread; invokeAndWait
			// blocks until the block ends, so the preview files are read only after the dialog is
			// done.
			KeyboardDialog dialog = new KeyboardDialog(null, app, app.getAppConfig().getKeyboards().get(0),
					core.getSettings());
			try {
				// The combo box is a private field of KeyboardDialog, reached by reflection; if
				// the field is renamed, this becomes an AssertionError.
				Field field = KeyboardDialog.class.getDeclaredField("cbxKeyboardSpacebarDisplay");
				field.setAccessible(true);
				((KeyboardSpaceBarTextComboBox) field.get(dialog)).setSelectedType(KeyboardSpaceBarType.LANGUAGE_NAME);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			// The dialog is never shown; it is disposed right after the selection change, by which
			// time the preview files must be written.
			dialog.dispose();
		});
		File engine = new File(FileManager.getTempAppBuilderDir(), "keyboard-preview-engine");
		String html = new String(Files.readAllBytes(new File(engine, "preview.html").toPath()), StandardCharsets.UTF_8);
		// The page must load keyboard.js and use the language space bar mode, the one set through
		// the combo box above.
		assertTrue(html, html.contains("var KMW_KBD_SRC = \"keyboard.js\";") && html.contains("var KMW_SPACEBAR_MODE = \"language\";"));
		assertTrue(new String(Files.readAllBytes(new File(engine, "keyboard.js").toPath()),
				StandardCharsets.UTF_8).contains("KeymanWeb.KR(new Keyboard_basic_abc())"));
		assertTrue(new File(engine, "desktop-host.js").isFile());
	}
}
