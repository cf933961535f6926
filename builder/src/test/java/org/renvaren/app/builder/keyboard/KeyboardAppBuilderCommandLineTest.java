/*
 * Exercises KeyboardAppBuilderCommandLine.run in its two modes: -new makes a project under the
 * temporary user.home from the basic_abc.kmp resource, and -load -build writes an Android project
 * that BuildTestInputs.findAndroidProject locates. Each build test creates first and builds
 * second, sometimes changing the project in between. Assertions read the generated build.gradle,
 * manifest, resources and assets, decrypting the Config asset with the same Encryption key the
 * apps use. setUp redirects user.home and resolves the package path; tearDown restores user.home.
 */
package org.renvaren.app.builder.keyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.BuildTestInputs;
import org.renvaren.app.builder.common.KeyboardPackageManager;
import org.renvaren.app.builder.common.utils.Encryption;
import org.renvaren.app.builder.keyboard.settings.KabSettings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;

/**
 * The keyboard builder's command line: a new project from a Keyman package (-new -keyboard), and
 * the Android project written for it (-load -build, through the stand-in Gradle of
 * stubs/android-sdk).
 */
public class KeyboardAppBuilderCommandLineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String mUserHome;
	/**
	 * File path of the basic_abc.kmp test resource, resolved through a URI so escaped characters
	 * such as spaces come out as real path characters.
	 */
	private String mKmpFilename;

	@Before
	public void setUp() throws Exception {
		mUserHome = System.getProperty("user.home");
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		mKmpFilename = new File(getClass().getResource("basic_abc.kmp").toURI()).getPath();
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", mUserHome);
	}

	/**
	 * Project folder the keyboard builder uses under user.home; the property is read at call time,
	 * so it follows the home redirected in setUp.
	 */
	private File getProjectDir(String name) {
		return new File(System.getProperty("user.home"), "App Builder/Keyboard Apps/App Projects/" + name);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void newProjectHoldsTheKeyboard() throws Exception {
		KeyboardAppBuilderCommandLine.run(new String[] { "-new", "-n", "Test Keys", "-p", "org.example.keys",
				"-keyboard", mKmpFilename });

		File project = getProjectDir("Test Keys");
		String appDef = read(new File(project, "Test Keys.appDef"));
		assertTrue(appDef.contains("<package>org.example.keys</package>"));
		assertTrue(appDef.contains("basic_abc"));
		// -new keeps the package in the project's _data/keyboard folder together with the
		// keyboard's .js and its docs folder.
		assertTrue(new File(project, "Test Keys_data/keyboard/basic_abc.kmp").isFile());
		assertTrue(new File(project, "Test Keys_data/keyboard/basic_abc.js").isFile());
		assertTrue(new File(project, "Test Keys_data/keyboard/docs/basic_abc/welcome.htm").isFile());
	}

	@Test
	public void buildWritesTheAndroidProject() throws Exception {
		File inputs = tmp.newFolder("inputs");
		List<String> args = new ArrayList<>(Arrays.asList("-new", "-n", "Build Keys", "-p", "org.example.buildkeys",
				"-keyboard", mKmpFilename));
		args.addAll(BuildTestInputs.createArgs(inputs));
		KeyboardAppBuilderCommandLine.run(args.toArray(new String[0]));

		args = new ArrayList<>(Arrays.asList("-load", "Build Keys", "-build"));
		args.addAll(BuildTestInputs.buildFolderArgs(inputs));
		KeyboardAppBuilderCommandLine.run(args.toArray(new String[0]));

		File project = BuildTestInputs.findAndroidProject(inputs);
		assertNotNull(project);
		assertTrue(read(new File(project, "build.gradle")).contains("namespace 'org.example.buildkeys'"));
		assertTrue(read(new File(project, "AndroidManifest.xml")).contains("android:name=\".AppKeyboard\""));
		File assets = new File(project, "assets");
		// the apps read their config with this key
		assertTrue(new Encryption("ENCRYPTION_KEY_PLACEHOLDER").decrypt(read(new File(assets, "Config")).trim())
				.contains("basic_abc"));
		// The cloud script's file name joins the keyboard id and its version, 1.0 here; its
		// content must define Keyboard_basic_abc.
		assertTrue(read(new File(assets, "cloud/basic_abc-1.0.js")).contains("Keyboard_basic_abc"));
		assertTrue(new File(assets, "keyboard/docs/basic_abc/welcome.htm").isFile());
	}

	@Test
	public void buildCarriesTheFontColourSchemeAndIcons() throws Exception {
		File inputs = tmp.newFolder("inputs");
		File font = new File(inputs, "Test-Bold.ttf");
		// The font comes from the test classpath; Files.copy fails if the target exists, which
		// cannot happen in the fresh inputs folder.
		Files.copy(getClass().getResourceAsStream("/fonts/DejaVuSansCondensed.ttf"), font.toPath());
		List<String> args = new ArrayList<>(Arrays.asList("-new", "-n", "Style Keys", "-p", "org.example.stylekeys",
				"-keyboard", mKmpFilename, "-f", font.getPath(), "-cs", "Teal"));
		args.addAll(BuildTestInputs.createArgs(inputs));
		KeyboardAppBuilderCommandLine.run(args.toArray(new String[0]));

		args = new ArrayList<>(Arrays.asList("-load", "Style Keys", "-build"));
		args.addAll(BuildTestInputs.buildFolderArgs(inputs));
		KeyboardAppBuilderCommandLine.run(args.toArray(new String[0]));

		File project = BuildTestInputs.findAndroidProject(inputs);
		String config = new Encryption("ENCRYPTION_KEY_PLACEHOLDER").decrypt(read(new File(project, "assets/Config")).trim());
		// the font replaces the default one, bold by its file name, and is copied under the name the config gives
		Matcher m = Pattern.compile("<f format=\"truetype\">([^<]+)</f><sd property=\"font-weight\" value=\"bold\"/>")
				.matcher(config);
		// group(1) is the asset name the config gives the font; the copy there must equal the
		// input font byte for byte.
		assertTrue(m.find());
		assertArrayEquals(Files.readAllBytes(font.toPath()), Files.readAllBytes(new File(project, "assets/" + m.group(1)).toPath()));
		// the scheme's primary colour (Teal 500) in the Normal colour theme
		assertTrue(config.contains("<color-scheme name=\"Teal\"/>"));
		assertTrue(config.contains("<color name=\"PrimaryColor\"><cm theme=\"Normal\" value=\"#009688\"/>"));
		assertTrue(new File(project, "res/mipmap-hdpi/ic_launcher.png").isFile());
		assertTrue(new File(project, "res/mipmap-xxhdpi/ic_launcher.png").isFile());
	}

	@Test
	public void buildCarriesTheVersionsAndSigning() throws Exception {
		File inputs = tmp.newFolder("inputs");
		List<String> args = new ArrayList<>(Arrays.asList("-new", "-n", "Versioned Keys", "-p", "org.example.versionkeys",
				"-keyboard", mKmpFilename));
		args.addAll(BuildTestInputs.createArgs(inputs));
		KeyboardAppBuilderCommandLine.run(args.toArray(new String[0]));
		// the passwords are kept encrypted in the project
		String appDef = read(new File(getProjectDir("Versioned Keys"), "Versioned Keys.appDef"));
		// The keystore settings come from createArgs; the alias is stored as plain text, while the
		// password must not appear as written.
		assertTrue(appDef.contains("<alias>test</alias>"));
		assertFalse(appDef.contains("testpass"));

		// an SDK whose Gradle keeps a copy of the gradle.properties it is given (the build script removes it)
		File sdk = new File(inputs, "sdk");
		// The stubs SDK is copied so its tools/gradle can be replaced without touching the shared
		// stubs; ../stubs is relative to the working directory, which must be the builder module
		// for it to resolve.
		new ProcessBuilder("cp", "-r", new File("../stubs/android-sdk").getAbsolutePath(), sdk.getPath()).start().waitFor();
		File gradle = new File(sdk, "tools/gradle");
		// The wrapper copies gradle.properties to given.properties in its working directory, then
		// execs the original stub gradle with the same arguments, so the test can still read what
		// the build passed after the file is removed.
		Files.write(gradle.toPath(), ("#!/bin/sh\ncp gradle.properties given.properties\nexec \""
				+ new File("../stubs/android-sdk/tools/gradle").getAbsolutePath() + "\" \"$@\"\n").getBytes(StandardCharsets.UTF_8));
		args = new ArrayList<>(Arrays.asList("-load", "Versioned Keys", "-vc", "7", "-vn", "2.3.1", "-build"));
		args.addAll(BuildTestInputs.buildFolderArgs(inputs));
		// The value following -fp from buildFolderArgs becomes an android.sdk property naming the
		// copied SDK; buildFolderArgs must contain -fp, since indexOf would return -1 and set(0,
		// …) would overwrite the first argument.
		args.set(args.indexOf("-fp") + 1, "android.sdk=" + sdk.getPath());
		KeyboardAppBuilderCommandLine.run(args.toArray(new String[0]));

		File project = BuildTestInputs.findAndroidProject(inputs);
		String manifest = read(new File(project, "AndroidManifest.xml"));
		assertTrue(manifest.contains("android:versionCode=\"7\""));
		assertTrue(manifest.contains("android:versionName=\"2.3.1\""));
		assertTrue(read(new File(project, "res/values/strings.xml")).contains("<string name=\"app_name\">Versioned Keys</string>"));
		// Gradle signs with a copy of the keystore and the alias given; the properties are gone after the build
		File keystore = new File(project, "ks.jks");
		// ks.jks in the project must be a byte copy of test.keystore from the inputs folder.
		assertArrayEquals(Files.readAllBytes(new File(inputs, "test.keystore").toPath()), Files.readAllBytes(keystore.toPath()));
		String props = read(new File(project, "given.properties"));
		// storeFile must be the absolute path of that copy, and keyAlias must end its line, so an
		// alias with extra characters fails.
		assertTrue(props.contains("storeFile=" + keystore.getPath()));
		assertTrue(props.contains("keyAlias=test\n"));
		assertFalse(new File(project, "gradle.properties").exists());
	}

	@Test
	public void secondKeyboardAddedToAProjectIsBuilt() throws Exception {
		File inputs = tmp.newFolder("inputs");
		List<String> args = new ArrayList<>(Arrays.asList("-new", "-n", "Two Keys", "-p", "org.example.twokeys",
				"-keyboard", mKmpFilename));
		args.addAll(BuildTestInputs.createArgs(inputs));
		KeyboardAppBuilderCommandLine.run(args.toArray(new String[0]));

		// a second package, added as the Keyboards panel's Add dialog does on OK, then saved
		File kmp = new File(inputs, "second_xyz.kmp");
		// A minimal Keyman package: kmp.json lists one .js file and one keyboard, id second_xyz,
		// version 2.0, and the .js defines Keyboard_second_xyz; putNextEntry and close end each
		// entry, so closeEntry is not needed.
		try (ZipOutputStream zip = new ZipOutputStream(new java.io.FileOutputStream(kmp))) {
			zip.putNextEntry(new ZipEntry("kmp.json"));
			zip.write(("{ \"files\": [ { \"name\": \"second_xyz.js\" } ], \"keyboards\": [ { \"name\": \"Second Xyz\","
					+ " \"id\": \"second_xyz\", \"version\": \"2.0\", \"languages\": [ { \"name\": \"Xyz\", \"id\": \"xyz\" } ] } ] }")
					.getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("second_xyz.js"));
			zip.write("function Keyboard_second_xyz() { this.KI=\"Keyboard_second_xyz\"; }".getBytes(StandardCharsets.UTF_8));
		}
		// Works through KeyboardAppBuilderCore rather than the command line: load the saved app,
		// read the package's info into a new Keyboard, add it to the config, copy the Keyman files
		// into the app's data folder, then save, so the next -load sees both keyboards.
		KeyboardAppBuilderCore core = new KeyboardAppBuilderCore(new KabSettings(), false);
		AppDefinition app = core.loadApp(new File(getProjectDir("Two Keys"), "Two Keys.appDef").getPath());
		KeyboardPackageManager kbMgr = new KeyboardPackageManager(app, core.getSettings());
		Keyboard keyboard = new Keyboard();
		keyboard.setPackageFilename(kmp.getName());
		kbMgr.readKeyboardInfo(kmp.getPath(), keyboard);
		app.getAppConfig().getKeyboards().add(keyboard);
		// The .js path is built from the unzip folder and the keyboard's JS filename, so
		// readKeyboardInfo must have run first to set that filename.
		kbMgr.copyKeymanFilesToAppDataDir(kmp.getPath(), new File(kbMgr.getUnzipDir(), keyboard.getJsFilename()).getPath());
		core.saveApp(app);

		args = new ArrayList<>(Arrays.asList("-load", "Two Keys", "-build"));
		args.addAll(BuildTestInputs.buildFolderArgs(inputs));
		KeyboardAppBuilderCommandLine.run(args.toArray(new String[0]));

		File assets = new File(BuildTestInputs.findAndroidProject(inputs), "assets");
		String config = new Encryption("ENCRYPTION_KEY_PLACEHOLDER").decrypt(read(new File(assets, "Config")).trim());
		assertTrue(config.contains("basic_abc"));
		assertTrue(config.contains("second_xyz"));
		assertTrue(read(new File(assets, "cloud/basic_abc-1.0.js")).contains("Keyboard_basic_abc"));
		// The second keyboard's script takes version 2.0 from kmp.json into its file name.
		assertTrue(read(new File(assets, "cloud/second_xyz-2.0.js")).contains("Keyboard_second_xyz"));
	}
}
