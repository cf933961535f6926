/*
 * Runs the dictionary builder's command-line entry point end to end inside a temporary home
 * folder, then inspects what it wrote to disk. setUp points the JVM-wide user.home property at a
 * fresh folder and tearDown puts it back, so every project these tests create or load lands under
 * that folder, where getProjectDir looks for it. One test creates a project, another creates and
 * then builds one and opens its encrypted config, word index and SQLite asset, and a third calls
 * SearchWordBuilder directly on a prepared database. The last test edits the imported LIFT source
 * and presses the lexicon panel's update button, answering the Swing dialogs it opens from this
 * thread.
 */
package org.renvaren.app.builder.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.BuildTestInputs;
import org.renvaren.app.builder.common.utils.Encryption;
import org.renvaren.app.builder.dictionary.LexiconSourceManager.SourceStatus;
import org.renvaren.app.builder.dictionary.components.LexiconDetailsPanel;
import org.renvaren.app.builder.dictionary.search.SearchWordBuilder;
import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/**
 * The dictionary builder's command line: a new project from a LIFT lexicon (-new -lexicon), and the
 * Android project written for it (-load -build, through the stand-in Gradle of stubs/android-sdk).
 */
public class DictionaryAppBuilderCommandLineTest {
	/**
	 * TemporaryFolder makes a new root before each test and deletes it afterwards, so projects and
	 * inputs from one test never reach the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The real user.home, kept so tearDown can restore it; system properties are shared by the
	 * whole JVM and would otherwise stay redirected for later test classes.
	 */
	private String mUserHome;
	/**
	 * Absolute path of the small.lift resource that sits in this class's package.
	 */
	private String mLiftFilename;

	@Before
	public void setUp() throws Exception {
		mUserHome = System.getProperty("user.home");
		// getProjectDir reads user.home each time it is called, so it follows this redirect.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		// getResource resolves the name against this class's package, and the URI is turned into a
		// plain file path for the -lexicon option.
		mLiftFilename = new File(getClass().getResource("small.lift").toURI()).getPath();
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", mUserHome);
	}

	/**
	 * Where the tests expect a project named name to be; e.g. "Test Dict" gives <home>/App
	 * Builder/Dictionary Apps/App Projects/Test Dict.
	 */
	private File getProjectDir(String name) {
		return new File(System.getProperty("user.home"), "App Builder/Dictionary Apps/App Projects/" + name);
	}

	private static String read(File file) throws Exception {
		// Reads the whole file and decodes it as UTF-8, so the appDef, gradle and asset checks
		// compare text.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void newProjectHoldsTheLexicon() throws Exception {
		// -new creates a project, -n gives its name, -p its package and -lexicon the LIFT file it
		// imports.
		DictionaryAppBuilderCommandLine.run(new String[] { "-new", "-n", "Test Dict", "-p", "org.example.dict",
				"-lexicon", mLiftFilename });

		File project = getProjectDir("Test Dict");
		String appDef = read(new File(project, "Test Dict.appDef"));
		assertTrue(appDef.contains("<package>org.example.dict</package>"));
		// The appDef records only the file name; the LIFT itself is expected inside the project's
		// _data/lexicon folder, as the next assertion checks.
		assertTrue(appDef.contains("<lexicon-db type=\"lift\">small.lift</lexicon-db>"));
		assertTrue(new File(project, "Test Dict_data/lexicon/small.lift").isFile());
	}

	@Test
	public void buildWritesTheAndroidProject() throws Exception {
		File inputs = tmp.newFolder("inputs");
		// A mutable list, because the build input options are appended to it next.
		List<String> args = new ArrayList<>(Arrays.asList("-new", "-n", "Build Dict", "-p", "org.example.builddict",
				"-lexicon", mLiftFilename));
		// BuildTestInputs adds its own options rooted at the inputs folder, and the later -build
		// run reads from the same folder.
		args.addAll(BuildTestInputs.createArgs(inputs));
		DictionaryAppBuilderCommandLine.run(args.toArray(new String[0]));

		// The native library that compresses app data is not on these machines: the project keeps
		// its data uncompressed (App Settings > Security).
		File appDefFile = new File(getProjectDir("Build Dict"), "Build Dict.appDef");
		// The compression element is placed just before the about element; replace changes every
		// "<about " occurrence, not only the first.
		String appDef = read(appDefFile).replace("<about ", "<compression enabled=\"false\"/>\n    <about ");
		Files.write(appDefFile.toPath(), appDef.getBytes(StandardCharsets.UTF_8));

		// The second run opens the saved project by name with -load instead of creating one, then
		// builds it.
		args = new ArrayList<>(Arrays.asList("-load", "Build Dict", "-build"));
		args.addAll(BuildTestInputs.buildFolderArgs(inputs));
		DictionaryAppBuilderCommandLine.run(args.toArray(new String[0]));

		// findAndroidProject gives null when the build wrote no project, which the next assertion
		// reports.
		File project = BuildTestInputs.findAndroidProject(inputs);
		assertNotNull(project);
		// The package chosen with -p shows up as the gradle namespace and as the source folder of
		// the generated main activity.
		assertTrue(read(new File(project, "build.gradle")).contains("namespace 'org.example.builddict'"));
		assertTrue(read(new File(project, "src/org/example/builddict/AppMainActivity.java"))
				.contains("extends MainActivity"));
		File assets = new File(project, "assets");
		// the apps read their config with this key
		assertTrue(new Encryption("ENCRYPTION_KEY_PLACEHOLDER").decrypt(read(new File(assets, "Config")).trim())
				.contains("org.example.builddict"));
		// \R matches any line break, so the first line is compared the same whether the file uses
		// LF or CRLF; it holds a word, a tab and a number.
		assertEquals("house\t0", read(new File(assets, "lexicon-en.idx")).split("\\R")[0]);
		assertEquals("kama", readFirstEntryName(assets));
	}

	/** A search words table that cannot be written stops the build rather than passing as written. */
	@Test(expected = RuntimeException.class)
	public void searchWordsTableThatCannotBeWrittenStopsTheBuild() throws Exception {
		// A database that already holds a one-column search_words table before the builder is
		// asked to add its own.
		String db = new File(tmp.getRoot(), "data.sqlite").getPath();
		// try-with-resources closes this connection before the builder opens the same file.
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db)) {
			conn.createStatement().execute("CREATE TABLE search_words (word TEXT)");
		}
		// An empty lexicon is enough here; the expected RuntimeException must come out of
		// addSearchWordsTableToDatabase.
		new SearchWordBuilder(new Lexicon(), null, AppPlatform.ANDROID).addSearchWordsTableToDatabase(db);
	}

	@Test
	public void updateFromSourceReimportsTheChangedLiftFile() throws Exception {
		// A copy of the resource, so editing it later never touches the shared test file.
		File source = new File(tmp.newFolder("source"), "words.lift");
		Files.copy(new File(mLiftFilename).toPath(), source.toPath());
		DictionaryAppBuilderCommandLine.run(new String[] { "-new", "-n", "Sync Dict", "-p", "org.example.sync",
				"-lexicon", source.getPath() });
		// Appends one entry just before the closing tag; the final count of 3 means small.lift
		// holds two main entries.
		String lift = read(source).replace("</lift>", "<entry id=\"pilo_3\" guid=\"0f1e2d3c-0000-4000-8000-000000000003\">"
				+ "<lexical-unit><form lang=\"abc\"><text>pilo</text></form></lexical-unit>"
				+ "<sense id=\"s-pilo-1\"><gloss lang=\"en\"><text>fire</text></gloss></sense></entry>\n</lift>");
		Files.write(source.toPath(), lift.getBytes(StandardCharsets.UTF_8));

		DictionaryAppBuilderCore core = new DictionaryAppBuilderCore(new DabSettings(), false);
		Lexicon lexicon = (Lexicon) core.loadApp(new File(getProjectDir("Sync Dict"), "Sync Dict.appDef").getPath());
		// The source now differs from the copy imported when the project was created, so the
		// status must read as changed.
		assertEquals(SourceStatus.SOURCE_CHANGED, LexiconSourceManager.getSourceStatus(lexicon, null));

		// Lexicon > Source: "Update from source", answered Yes, then OK to the report.
		LexiconDetailsPanel panel = new LexiconDetailsPanel(core.getSettings(), false);
		panel.update(lexicon);
		// The button field is private, so reflection is the only way this test can reach it.
		java.lang.reflect.Field button = LexiconDetailsPanel.class.getDeclaredField("btnUpdateFromSource");
		button.setAccessible(true);
		// invokeLater clicks on the event thread without waiting, because the click opens modal
		// dialogs that block until this thread answers them.
		EventQueue.invokeLater(((JButton) button.get(panel))::doClick);
		// Polls every 100 ms, at most 300 times (about 30 seconds), and stops once two dialogs are
		// answered: the confirmation and the report.
		for (int answered = 0, i = 0; answered < 2 && i < 300; i++) {
			Thread.sleep(100);
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					// Assumes the JOptionPane is the first component of the dialog's content pane.
					JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					// YES_OPTION and OK_OPTION share the value 0, so the same answer suits both
					// the Yes question and the OK report; setting it closes the dialog.
					EventQueue.invokeAndWait(() -> pane.setValue(JOptionPane.YES_OPTION));
					answered++;
				}
			}
		}
		// An empty task returns only after every event already queued on the event thread has run,
		// so work started by the click is finished before the checks.
		EventQueue.invokeAndWait(() -> { });

		// The project's own copy of the LIFT now holds the added gloss.
		assertTrue(read(new File(getProjectDir("Sync Dict"), "Sync Dict_data/lexicon/words.lift")).contains("<text>fire</text>"));
		assertEquals(SourceStatus.UP_TO_DATE, LexiconSourceManager.getSourceStatus(lexicon, null));
		// Loaded before counting, since the entries are counted from the lexicon object held in
		// memory.
		LexiconSourceManager.ensureLexiconLoaded(lexicon);
		assertEquals(3, lexicon.getMainEntries().size());
	}

	/**
	 * Finds the SQLite database among the assets by its file header instead of by name, and
	 * returns the second column of its first entry.
	 */
	private static String readFirstEntryName(File assets) throws Exception {
		for (File file : assets.listFiles()) {
			byte[] bytes = Files.readAllBytes(file.toPath());
			// ISO_8859_1 maps each byte to one char, and Math.min keeps files shorter than 15
			// bytes from throwing.
			if (new String(bytes, 0, Math.min(15, bytes.length), StandardCharsets.ISO_8859_1).equals("SQLite format 3")) {
				try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
						ResultSet rs = db.createStatement().executeQuery("SELECT * FROM entries ORDER BY 1")) {
					return rs.next() ? rs.getString(2) : null;
				}
			}
		}
		// No asset starts with the SQLite header.
		return null;
	}
}
