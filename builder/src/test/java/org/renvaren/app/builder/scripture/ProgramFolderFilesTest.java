package org.renvaren.app.builder.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.BuildTestInputs;
import org.renvaren.app.builder.scripture.panel.SabBookCollectionBookOrderPanel;
import org.renvaren.app.builder.scripture.settings.SabSettings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/**
 * Jobs that read the scripture builder's program folder (info/, fonts/): a new project without -f
 * gets the default font group, -build with verse of the day fills the app DB's verses table,
 * -data-safety-csv writes the whole template and a collection's book order shows the default
 * canon; -pwa writes pages whose scripts and styles are all there, with the PWA files.
 */
public class ProgramFolderFilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String mUserHome;
	private File mInputs;

	@Before
	public void setUp() throws Exception {
		mUserHome = System.getProperty("user.home");
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		mInputs = tmp.newFolder("inputs");
		// The book holds only John 3:16, so every verse-of-the-day row built from it can only
		// refer to that verse.
		Files.write(new File(mInputs, "jhn.usfm").toPath(), ("\\id JHN\n\\h John\n\\c 3\n\\p\n"
				+ "\\v 16 For God so loved the world.\n").getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", mUserHome);
	}

	private File newProject(String... extraArgs) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList("-new", "-n", "Files App", "-p", "org.test.files",
				"-b", new File(mInputs, "jhn.usfm").getPath()));
		// The extra arguments follow -b, so they belong to the -new run.
		args.addAll(Arrays.asList(extraArgs));
		ScriptureAppBuilderCommandLine.run(args.toArray(new String[0]));
		File appDefFile = new File(System.getProperty("user.home"),
				"App Builder/Scripture Apps/App Projects/Files App/Files App.appDef");
		// data compression off: the native library is not on these machines
		String appDef = new String(Files.readAllBytes(appDefFile.toPath()), StandardCharsets.UTF_8);
		// The element goes in after </app-name>. If that tag is missing, replace leaves the file
		// unchanged.
		Files.write(appDefFile.toPath(), appDef.replace("</app-name>", "</app-name><compression enabled=\"false\"/>")
				.getBytes(StandardCharsets.UTF_8));
		return appDefFile;
	}

	@Test
	public void defaultFontAndVersesOfTheDayReachTheBuild() throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList("-ft", "verse-of-the-day=true"));
		args.addAll(BuildTestInputs.createArgs(mInputs));
		File appDefFile = newProject(args.toArray(new String[0]));
		assertTrue(new File(appDefFile.getParentFile(), "Files App_data/fonts/CharisSILCompact-R.ttf").isFile());

		args = new ArrayList<>(Arrays.asList("-load", "Files App", "-build"));
		args.addAll(BuildTestInputs.buildFolderArgs(mInputs));
		ScriptureAppBuilderCommandLine.run(args.toArray(new String[0]));
		File project = BuildTestInputs.findAndroidProject(mInputs);
		assertNotNull(project);
		int verses = 0;
		// listFiles gives null if assets is not a directory, and the loop then throws.
		for (File asset : new File(project, "assets").listFiles()) {
			// Every asset is tried as SQLite. A file that is not a database, or has no verses
			// table, throws SQLException and adds nothing to the count.
			try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + asset.getPath());
					ResultSet rs = conn.createStatement().executeQuery("SELECT reference FROM verses")) {
				while (rs.next()) {
					assertEquals("JHN.3.16", rs.getString(1));
					verses++;
				}
			} catch (java.sql.SQLException e) {
				// not the app database
			}
		}
		// More than 300 rows, all JHN.3.16: the list repeats the one verse available.
		assertTrue(verses > 300);
	}

	@Test
	public void dataSafetyCsvHoldsTheWholeTemplate() throws Exception {
		newProject();
		ScriptureAppBuilderCommandLine.run(new String[] { "-load", "Files App", "-data-safety-csv" });
		List<String> lines = Files.readAllLines(new File(System.getProperty("user.home"),
				"App Builder/Scripture Apps/Apk Output/Files_App_data_safety.csv").toPath());
		assertTrue(lines.get(0).startsWith("Question ID"));
		assertTrue(lines.contains("PSL_DATA_TYPES_LOCATION,PSL_PRECISE_LOCATION,false,MULTIPLE_CHOICE,Data types: Location (Precise location)"));
		assertTrue(lines.contains("PSL_DATA_COLLECTION_COLLECTS_PERSONAL_DATA,,false,REQUIRED,Does your app collect or share any of the required user data types?"));
	}

	@Test
	public void pwaExportHasEveryScriptAndStyle() throws Exception {
		List<String> args = new ArrayList<>(BuildTestInputs.createArgs(mInputs));
		newProject(args.toArray(new String[0]));
		ScriptureAppBuilderCommandLine.run(new String[] { "-load", "Files App", "-pwa", "C01" });

		File out = new File(System.getProperty("user.home"), "App Builder/Scripture Apps/HTML Output/org.test.files");
		String page = new String(Files.readAllBytes(new File(out, "01-JHN-003.html").toPath()), StandardCharsets.UTF_8);
		// This collects quoted src and href values that end in .js, .css or .webmanifest, resolved
		// against the output folder.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:src|href)=[\"']([^\"']+\\.(?:js|css|webmanifest))[\"']").matcher(page);
		int files = 0;
		while (m.find()) {
			// length is 0 for a missing file as well as an empty one, so both fail, with the path
			// as the message.
			assertTrue(m.group(1), new File(out, m.group(1)).length() > 0);
			files++;
		}
		// At least 11 references must be found, so a page that loses its script tags fails even
		// though every remaining file exists.
		assertTrue(files >= 11);
		assertTrue(new String(Files.readAllBytes(new File(out, "manifest.webmanifest").toPath()), StandardCharsets.UTF_8)
				.contains("\"name\": \"Files App\""));
	}

	/** The core, with its project loading open to the test. */
	private static class Core extends ScriptureAppBuilderCore {
		Core() {
			super(new SabSettings(), false);
		}

		@Override
		public AppDefinition loadApp(String appDefFilename) {
			return super.loadApp(appDefFilename);
		}
	}

	@Test
	public void bookOrderShowsTheDefaultCanon() throws Exception {
		File appDefFile = newProject();
		Core core = new Core();
		AppLibrary library = (AppLibrary)core.loadApp(appDefFile.getPath());
		SabBookCollectionBookOrderPanel panel = new SabBookCollectionBookOrderPanel(core.getSabSettings());
		panel.setBookCollection(library.getFirstBookCollection());
		// update only has to complete. The assertion reads the settings, not the panel.
		panel.update();
		assertEquals("Protestant", core.getSabSettings().getCanons().get(0).getName());
	}
}
