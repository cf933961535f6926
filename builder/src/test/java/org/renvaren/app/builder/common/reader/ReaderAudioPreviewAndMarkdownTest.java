/*
 * Two end-to-end checks drive the builders through their command-line main methods inside a
 * throwaway home and temp directory. The first creates a scripture project from one USFM book and
 * loads its app definition into the audio settings panel. For every pairing of play/pause button
 * size and style, it selects both in the panel's combo boxes and counts dark pixels in the
 * preview. The second creates a reading project from a Markdown file, exports HTML and then
 * builds. It looks for one source sentence in the exported pages and in the decrypted assets whose
 * names have no dot.
 */
package org.renvaren.app.builder.common.reader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.BuildTestInputs;
import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.reader.components.PlayPauseButtonSizeComboBox;
import org.renvaren.app.builder.common.reader.components.PlayPauseButtonStyleComboBox;
import org.renvaren.app.builder.common.reader.panel.AudioPanel;
import org.renvaren.app.builder.common.utils.Encryption;
import org.renvaren.app.builder.reading.ReadingAppBuilder;
import org.renvaren.app.builder.scripture.ScriptureAppBuilder;
import org.renvaren.app.builder.scripture.ScriptureAppBuilderCore;
import org.renvaren.app.builder.scripture.settings.SabSettings;
import org.renvaren.app.lib.common.config.PlayPauseButtonSize;
import org.renvaren.app.lib.common.config.PlayPauseButtonStyle;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/**
 * Media > Audio's toolbar preview shows a picture for each button size and style, and a plain
 * Markdown book reaches the HTML export and the built app.
 */
public class ReaderAudioPreviewAndMarkdownTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Property values from before the test, put back in tearDown so later tests in the same JVM
	 * see the real directories again.
	 */
	private String mUserHome;
	private String mTmpDir;

	@Before
	public void setUp() throws Exception {
		mUserHome = System.getProperty("user.home");
		// The builders keep projects and output under user.home, so every path built below from
		// this property lands inside the test's temporary folder.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		// the books converted for export and build go there, not beside those of earlier runs
		mTmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.newFolder("tmp").getPath());
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", mUserHome);
		System.setProperty("java.io.tmpdir", mTmpDir);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Depth-first search that checks the component itself before its children and returns the
	 * first match of the type; null when nothing in the tree matches.
	 */
	private static <T> T find(Component comp, Class<T> type) {
		if (type.isInstance(comp))
			return type.cast(comp);
		if (comp instanceof Container) {
			for (Component child : ((Container) comp).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The dark pixels of the panel as it paints itself on white. */
	private static int darkPixels(ImagePanel panel) {
		// A panel that was never laid out has zero size, and BufferedImage rejects a zero width or
		// height, so the preferred size is applied first.
		panel.setSize(panel.getPreferredSize());
		BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		panel.paint(g);
		g.dispose();
		// A pixel counts as dark when its red channel is below 100; the white fill has red 255 and
		// never counts, so only what the panel painted adds to the total.
		int dark = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (new Color(img.getRGB(x, y)).getRed() < 100)
					dark++;
		return dark;
	}

	@Test
	public void audioToolbarPreviewShowsEachSizeAndStyle() throws Exception {
		File book = new File(tmp.newFolder("inputs"), "jon.usfm");
		Files.write(book.toPath(), "\\id JON\n\\h Jonah\n\\c 1\n\\p\n\\v 1 The word of the Lord came to Jonah.\n"
				.getBytes(StandardCharsets.UTF_8));
		// -new saves the project under the redirected user.home, where loadApp then finds its
		// .appDef by project name.
		ScriptureAppBuilder.main(new String[] { "-new", "-n", "Audio App", "-p", "org.test.audio", "-b", book.getPath() });
		SabSettings settings = new SabSettings();
		AppLibrary library = (AppLibrary) new ScriptureAppBuilderCore(settings, false).loadApp(new File(
				System.getProperty("user.home"), "App Builder/Scripture Apps/App Projects/Audio App/Audio App.appDef").getPath());

		AudioPanel panel = new AudioPanel(settings);
		panel.update(library);
		// Looked up once and repainted on each pass, so every selection must change what this same
		// panel draws.
		ImagePanel preview = find(panel, ImagePanel.class);
		for (PlayPauseButtonSize size : PlayPauseButtonSize.values()) {
			for (PlayPauseButtonStyle style : PlayPauseButtonStyle.values()) {
				find(panel, PlayPauseButtonSizeComboBox.class).setSelectedButtonSize(size);
				find(panel, PlayPauseButtonStyleComboBox.class).setSelectedButtonStyle(style);
				// More than 100 dark pixels shows a picture was drawn for this pairing; the
				// message names the size and style that failed.
				assertTrue(size + " " + style, darkPixels(preview) > 100);
			}
		}
	}

	@Test
	public void plainMarkdownBookReachesTheHtmlExportAndTheBuild() throws Exception {
		File inputs = tmp.newFolder("inputs");
		File md = new File(inputs, "notes.md");
		Files.write(md.toPath(), "# Field Notes\n\n![River](river.jpg)\nWe counted the herons.\n"
				.getBytes(StandardCharsets.UTF_8));
		List<String> args = new ArrayList<>(Arrays.asList("-new", "-n", "Notes", "-p", "org.test.notes", "-b", md.getPath()));
		args.addAll(BuildTestInputs.createArgs(inputs));
		ReadingAppBuilder.main(args.toArray(new String[0]));

		// A second run loads the saved project by name and exports HTML for collection C01.
		ReadingAppBuilder.main(new String[] { "-load", "Notes", "-html", "C01" });
		File html = new File(System.getProperty("user.home"), "App Builder/Reading Apps/HTML Output/org.test.notes");
		boolean exported = false;
		// Any page holding the sentence is enough; the or-assignment keeps the flag true once a
		// page matches.
		for (File page : html.listFiles((dir, name) -> name.endsWith(".html")))
			exported |= read(page).contains("We counted the herons.");
		assertTrue(exported);

		// data compression off: the native library is not on these machines
		File appDefFile = new File(System.getProperty("user.home"), "App Builder/Reading Apps/App Projects/Notes/Notes.appDef");
		// The compression element is inserted just after the closing app-name tag, so that tag
		// must be present in the saved definition for the change to take effect.
		Files.write(appDefFile.toPath(), read(appDefFile).replace("</app-name>", "</app-name><compression enabled=\"false\"/>")
				.getBytes(StandardCharsets.UTF_8));
		args = new ArrayList<>(Arrays.asList("-load", "Notes", "-build"));
		args.addAll(BuildTestInputs.buildFolderArgs(inputs));
		ReadingAppBuilder.main(args.toArray(new String[0]));
		File project = BuildTestInputs.findAndroidProject(inputs);
		assertNotNull(project);
		boolean built = false;
		// Only names without a dot are tried; a match needs the decrypted text to hold the
		// sentence right after a \m marker, so the Markdown must have been converted to that form.
		for (File asset : new File(project, "assets").listFiles((dir, name) -> !name.contains("."))) {
			try {
				// the apps read their books with this key
				built |= new Encryption("ENCRYPTION_KEY_PLACEHOLDER").decrypt(read(asset).trim())
						.contains("\\m We counted the herons.");
			} catch (RuntimeException e) {
				// not a text file of the app
			}
		}
		assertTrue(built);
	}
}
