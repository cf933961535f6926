/*
 * Makes each project by running a builder's main with -new and a one-book USFM file, then loads
 * its .appDef from the App Builder folder under user.home with a core. Two tests run the New App
 * font page through update, initialise and updateFontInfo, as the wizard does, and read the first
 * font of the app's config. A reading app gets Andika Compact, and a scripture app whose book is
 * in Arabic script gets Scheherazade New. The other two tests build dialogs with a null parent and
 * read their text. One checks the interface language dialog's title for adding and for editing;
 * the other checks the first item of the slideshow titles page's language combo box, found by
 * searching the component tree.
 */
package org.renvaren.app.builder.common.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

import javax.swing.JComboBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.dialog.InterfaceLanguageDialog;
import org.renvaren.app.builder.common.reader.dialog.newapp.NewAppFontPanel;
import org.renvaren.app.builder.common.reader.dialog.slideshow.SlideshowDialog;
import org.renvaren.app.builder.common.reader.dialog.slideshow.SlideshowTitlesPage;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.reading.ReadingAppBuilder;
import org.renvaren.app.builder.reading.ReadingAppBuilderCore;
import org.renvaren.app.builder.reading.settings.RabSettings;
import org.renvaren.app.builder.scripture.ScriptureAppBuilder;
import org.renvaren.app.builder.scripture.ScriptureAppBuilderCore;
import org.renvaren.app.builder.scripture.settings.SabSettings;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/**
 * The New App wizard's font page and the words of dialogs whose string ids the code composes: the
 * font page left as it comes gives the app the builder's default font group, and the
 * interface language dialog and the slideshow wizard's titles page show English, not ids.
 */
public class NewAppWizardDefaultsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String mUserHome;

	@Before
	public void setUp() throws Exception {
		mUserHome = System.getProperty("user.home");
		// user.home moves into the temporary folder so each project is made there; tearDown
		// restores it.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", mUserHome);
	}

	/** A project made by -new from one book, loaded as the window loads it. */
	private AppLibrary newProject(Consumer<String[]> program, CommonReaderAppBuilderCore core, String appsFolder,
			String usfm) throws Exception {
		// The book goes into its own new temporary folder.
		File book = new File(tmp.newFolder(), "book.usfm");
		Files.write(book.toPath(), usfm.getBytes(StandardCharsets.UTF_8));
		// The program creates the project named Wizard App, whose .appDef is then found under App
		// Builder/<appsFolder>/App Projects in the temporary home.
		program.accept(new String[] { "-new", "-n", "Wizard App", "-p", "org.test.wizard", "-b", book.getPath() });
		return (AppLibrary) core.loadApp(new File(System.getProperty("user.home"),
				"App Builder/" + appsFolder + "/App Projects/Wizard App/Wizard App.appDef").getPath());
	}

	/** The font page as the wizard shows it and leaves it with Next, the font choice untouched. */
	private static Font fontPageLeftAsItComes(CommonReaderSettings settings, AppLibrary library) {
		// Calls run in the order the wizard makes them when it shows the page and leaves it; no
		// font is chosen in between.
		NewAppFontPanel page = new NewAppFontPanel(settings);
		page.update(library);
		page.initialise();
		page.updateFontInfo();
		// The default group's first font must be in the config, and its file must exist on disk.
		Font font = library.getConfig().getFonts().getFirst();
		assertNotNull(font);
		assertTrue(new File(font.getFilename()).isFile());
		return font;
	}

	/**
	 * Depth-first search that checks the component itself, then each child in getComponents order.
	 * It returns the first match, or null when nothing matches.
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

	@Test
	public void readingAppGetsTheDefaultFontGroup() throws Exception {
		RabSettings settings = new RabSettings();
		// A reading app made from a book of Ruth in Latin script.
		AppLibrary library = newProject(ReadingAppBuilder::main, new ReadingAppBuilderCore(settings, false),
				"Reading Apps", "\\id RUT\n\\h Ruth\n\\c 1\n\\p\n\\v 1 In the days when the judges ruled.\n");
		assertEquals("Andika Compact", fontPageLeftAsItComes(settings, library).getDisplayName());
	}

	@Test
	public void arabicScriptBookGetsTheArabicDefaultFontGroup() throws Exception {
		SabSettings settings = new SabSettings();
		// This book's heading and verse are in Arabic script, while the other tests' books use
		// Latin script.
		AppLibrary library = newProject(ScriptureAppBuilder::main, new ScriptureAppBuilderCore(settings, false),
				"Scripture Apps", "\\id JON\n\\h يونان\n\\c 1\n\\p\n\\v 1 وصار قول الرب إلى يونان بن أمتاي قائلا\n");
		assertEquals("Scheherazade New", fontPageLeftAsItComes(settings, library).getDisplayName());
	}

	@Test
	public void interfaceLanguageDialogTitlesAreWords() throws Exception {
		SabSettings settings = new SabSettings();
		AppLibrary library = newProject(ScriptureAppBuilder::main, new ScriptureAppBuilderCore(settings, false),
				"Scripture Apps", "\\id JON\n\\h Jonah\n\\c 1\n\\p\n\\v 1 The word of the Lord came to Jonah.\n");
		// A null language opens the dialog for adding; the app's first interface language opens it
		// for editing, and the two titles must differ accordingly.
		InterfaceLanguageDialog add = new InterfaceLanguageDialog(null, library, null, settings);
		InterfaceLanguageDialog edit = new InterfaceLanguageDialog(null, library,
				library.getAppConfig().getInterfaceLanguages().get(0), settings);
		assertEquals("Add Interface Language", add.getTitle());
		assertEquals("Edit Interface Language", edit.getTitle());
		// Both dialogs are disposed so no window outlives the test.
		add.dispose();
		edit.dispose();
	}

	@Test
	public void slideshowTitlesPageNamesAnImageWithoutLanguage() throws Exception {
		SabSettings settings = new SabSettings();
		AppLibrary library = newProject(ScriptureAppBuilder::main, new ScriptureAppBuilderCore(settings, false),
				"Scripture Apps", "\\id JON\n\\h Jonah\n\\c 1\n\\p\n\\v 1 The word of the Lord came to Jonah.\n");
		File slideshows = tmp.newFolder("slideshows");
		// A slideshow with a single slide that has a narration range and an image, and no title
		// element.
		Files.write(new File(slideshows, "jonah.slideshow").toPath(),
				"<slideshow><slide><narration start=\"JON 1:1\" end=\"JON 1:1\"/><image>fish.jpg</image></slide></slideshow>".getBytes(StandardCharsets.UTF_8));
		// Points the slideshows default folder at the folder that holds this file.
		settings.setDefaultFolder("slideshows", slideshows.getPath());

		SlideshowDialog dialog = new SlideshowDialog(null, settings, library, library.getFirstBookCollection(), null);
		// Finds the titles page inside the content pane, then its first combo box; that box's
		// first item must read Default.
		JComboBox<?> languages = find(find(dialog.getContentPane(), SlideshowTitlesPage.class), JComboBox.class);
		assertEquals("Default", languages.getItemAt(0));
		// Disposed so the dialog does not outlive the test.
		dialog.dispose();
	}
}
