package org.renvaren.app.builder.dictionary;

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
import org.renvaren.app.builder.common.utils.Encryption;

/**
 * The dictionary builder's command line: a new project from a LIFT lexicon (-new -lexicon), and the
 * Android project written for it (-load -build, through the stand-in Gradle of stubs/android-sdk).
 */
public class DictionaryAppBuilderCommandLineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String mUserHome;
	private String mLiftFilename;

	@Before
	public void setUp() throws Exception {
		mUserHome = System.getProperty("user.home");
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		mLiftFilename = new File(getClass().getResource("small.lift").toURI()).getPath();
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", mUserHome);
	}

	private File getProjectDir(String name) {
		return new File(System.getProperty("user.home"), "App Builder/Dictionary Apps/App Projects/" + name);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void newProjectHoldsTheLexicon() throws Exception {
		DictionaryAppBuilderCommandLine.run(new String[] { "-new", "-n", "Test Dict", "-p", "org.example.dict",
				"-lexicon", mLiftFilename });

		File project = getProjectDir("Test Dict");
		String appDef = read(new File(project, "Test Dict.appDef"));
		assertTrue(appDef.contains("<package>org.example.dict</package>"));
		assertTrue(appDef.contains("<lexicon-db type=\"lift\">small.lift</lexicon-db>"));
		assertTrue(new File(project, "Test Dict_data/lexicon/small.lift").isFile());
	}

	@Test
	public void buildWritesTheAndroidProject() throws Exception {
		File inputs = tmp.newFolder("inputs");
		List<String> args = new ArrayList<>(Arrays.asList("-new", "-n", "Build Dict", "-p", "org.example.builddict",
				"-lexicon", mLiftFilename));
		args.addAll(BuildTestInputs.createArgs(inputs));
		DictionaryAppBuilderCommandLine.run(args.toArray(new String[0]));

		// The native library that compresses app data is not on these machines: the project keeps
		// its data uncompressed (App Settings > Security).
		File appDefFile = new File(getProjectDir("Build Dict"), "Build Dict.appDef");
		String appDef = read(appDefFile).replace("<about ", "<compression enabled=\"false\"/>\n    <about ");
		Files.write(appDefFile.toPath(), appDef.getBytes(StandardCharsets.UTF_8));

		args = new ArrayList<>(Arrays.asList("-load", "Build Dict", "-build"));
		args.addAll(BuildTestInputs.buildFolderArgs(inputs));
		DictionaryAppBuilderCommandLine.run(args.toArray(new String[0]));

		File project = BuildTestInputs.findAndroidProject(inputs);
		assertNotNull(project);
		assertTrue(read(new File(project, "build.gradle")).contains("namespace 'org.example.builddict'"));
		assertTrue(read(new File(project, "src/org/example/builddict/AppMainActivity.java"))
				.contains("extends MainActivity"));
		File assets = new File(project, "assets");
		// the apps read their config with this key
		assertTrue(new Encryption("ENCRYPTION_KEY_PLACEHOLDER").decrypt(read(new File(assets, "Config")).trim())
				.contains("org.example.builddict"));
		assertEquals("house\t0", read(new File(assets, "lexicon-en.idx")).split("\\R")[0]);
		assertEquals("kama", readFirstEntryName(assets));
	}

	private static String readFirstEntryName(File assets) throws Exception {
		for (File file : assets.listFiles()) {
			byte[] bytes = Files.readAllBytes(file.toPath());
			if (new String(bytes, 0, Math.min(15, bytes.length), StandardCharsets.ISO_8859_1).equals("SQLite format 3")) {
				try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
						ResultSet rs = db.createStatement().executeQuery("SELECT * FROM entries ORDER BY 1")) {
					return rs.next() ? rs.getString(2) : null;
				}
			}
		}
		return null;
	}
}
