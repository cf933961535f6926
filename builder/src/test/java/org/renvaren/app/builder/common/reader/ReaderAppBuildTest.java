package org.renvaren.app.builder.common.reader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.BuildTestInputs;
import org.renvaren.app.builder.reading.ReadingAppBuilder;
import org.renvaren.app.builder.scripture.ScriptureAppBuilder;

/**
 * -build from the reading and scripture builders' command lines: the Android project written for a
 * new project with one book, then the build script run through the stand-in Gradle (stubs/android-sdk).
 */
public class ReaderAppBuildTest {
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

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Makes a project with one book of two chapters, builds it and returns the Android project.
	 */
	private File newProjectBuilt(String appsFolder, String packageName, Consumer<String[]> program) throws Exception {
		// newFolder("inputs") fails if the name already exists, so this can run only once per
		// test.
		File inputs = tmp.newFolder("inputs");
		File book = new File(inputs, "jhn.usfm");
		Files.write(book.toPath(), ("\\id JHN\n\\h John\n\\mt John\n\\c 1\n\\p\n\\v 1 In the beginning was the Word.\n"
				+ "\\c 2\n\\p\n\\v 1 On the third day there was a wedding.\n").getBytes(StandardCharsets.UTF_8));
		List<String> args = new ArrayList<>(Arrays.asList("-new", "-n", "Build App", "-p", packageName,
				"-b", book.getPath(), "-f", "DejaVu Sans Condensed"));
		args.addAll(BuildTestInputs.createArgs(inputs));
		program.accept(args.toArray(new String[0]));

		// The native library that compresses app data is not on these machines: the project keeps
		// its data uncompressed (App Settings > Security).
		File appDefFile = new File(System.getProperty("user.home"),
				"App Builder/" + appsFolder + "/App Projects/Build App/Build App.appDef");
		// Compression is turned off by inserting its element before each "<about ". The load that
		// follows sees the change because the file is rewritten before -load.
		String appDef = read(appDefFile).replace("<about ", "<compression enabled=\"false\"/>\n    <about ");
		Files.write(appDefFile.toPath(), appDef.getBytes(StandardCharsets.UTF_8));

		args = new ArrayList<>(Arrays.asList("-load", "Build App", "-build"));
		args.addAll(BuildTestInputs.buildFolderArgs(inputs));
		program.accept(args.toArray(new String[0]));
		// The build writes the Android project under the inputs folder; null here means no project
		// was written.
		File project = BuildTestInputs.findAndroidProject(inputs);
		assertNotNull(project);
		return project;
	}

	/**
	 * The package, the start activity, the config named by the string resource "cf" (reversed) and
	 * one file per chapter of the book (chapter 0 holds its headings), all named after the book.
	 */
	private static void assertAndroidProject(File project, String packageName) throws Exception {
		assertTrue(read(new File(project, "build.gradle")).contains("namespace '" + packageName + "'"));
		assertTrue(read(new File(project, "AndroidManifest.xml")).contains("android:name=\".AppApplication\""));
		assertTrue(new File(project, "src/" + packageName.replace('.', '/') + "/AppMainActivity.java").isFile());
		// The value of "cf", reversed, is the name of a config asset that must be non-empty.
		Matcher cf = Pattern.compile("<string name=\"cf\">([^<]+)</string>").matcher(read(new File(project, "res/values/strings.xml")));
		assertTrue(cf.find());
		File assets = new File(project, "assets");
		assertTrue(new File(assets, new StringBuilder(cf.group(1)).reverse().toString()).length() > 0);
		List<String> chapters = new ArrayList<>();
		for (String name : assets.list()) {
			// Asset names longer than three characters, other than images, have their first three
			// characters dropped.
			if (name.length() > 3 && !name.endsWith(".png")) {
				chapters.add(name.substring(3));
			}
		}
		// One book of two chapters gives three files with the same remainder (chapter 0 for
		// headings, chapters 1 and 2). A remainder seen exactly three times is the book's.
		String book = chapters.stream().filter(n -> chapters.stream().filter(n::equals).count() == 3).findFirst().orElse(null);
		assertNotNull(book);
		// output.log holds the Gradle run's output, which must report success.
		assertTrue(read(new File(project, "output.log")).contains("BUILD SUCCESSFUL"));
	}

	@Test
	public void readingAppBuild() throws Exception {
		assertAndroidProject(newProjectBuilt("Reading Apps", "org.test.rabbuild", ReadingAppBuilder::main), "org.test.rabbuild");
	}

	@Test
	public void scriptureAppBuild() throws Exception {
		assertAndroidProject(newProjectBuilt("Scripture Apps", "org.test.sabbuild", ScriptureAppBuilder::main), "org.test.sabbuild");
	}
}
