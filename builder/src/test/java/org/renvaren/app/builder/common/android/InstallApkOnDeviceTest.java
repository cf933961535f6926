/*
 * Builds a keyboard app through KeyboardAppBuilder.main in two runs, first -new and then -load
 * with -build and -install, with user.home inside a temporary folder. It then asks the adb at
 * ../stubs/android-sdk for its devices and its log. The test passes once a logcat line naming this
 * run's package as installed parses with the PackageManager tag.
 */
package org.renvaren.app.builder.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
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
import org.renvaren.app.builder.keyboard.KeyboardAppBuilder;

/**
 * An app built with -install is installed on the attached device (the adb stand-in of
 * stubs/android-sdk), which the device list shows and whose log, read as the Logcat view reads it,
 * tells of the install.
 */
public class InstallApkOnDeviceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String mUserHome;

	@Before
	public void setUp() throws Exception {
		// user.home moves to a temporary folder so the project is written there; tearDown restores
		// it.
		mUserHome = System.getProperty("user.home");
		System.setProperty("user.home", tmp.newFolder("home").getPath());
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", mUserHome);
	}

	@Test
	public void builtAppIsInstalledAndLogged() throws Exception {
		File inputs = tmp.newFolder("inputs");
		String kmp = new File(getClass().getResource("/org/renvaren/app/builder/keyboard/basic_abc.kmp").toURI()).getPath();
		// The nanoTime suffix makes the package name new on each run, so only this run's install
		// line can match.
		String packageName = "org.example.installed" + System.nanoTime();
		List<String> args = new ArrayList<>(Arrays.asList("-new", "-n", "Device Keys", "-p", packageName, "-keyboard", kmp));
		args.addAll(BuildTestInputs.createArgs(inputs));
		KeyboardAppBuilder.main(args.toArray(new String[0]));
		File appDef = new File(System.getProperty("user.home"), "App Builder/Keyboard Apps/App Projects/Device Keys/Device Keys.appDef");
		// Turns compression off in the saved project by inserting the element just after the app
		// name, before the build.
		Files.write(appDef.toPath(), new String(Files.readAllBytes(appDef.toPath()), StandardCharsets.UTF_8)
				.replace("</app-name>", "</app-name><compression enabled=\"false\"/>").getBytes(StandardCharsets.UTF_8));

		args = new ArrayList<>(Arrays.asList("-load", "Device Keys", "-build", "-install"));
		args.addAll(BuildTestInputs.buildFolderArgs(inputs));
		KeyboardAppBuilder.main(args.toArray(new String[0]));

		AndroidDebugBridge adb = new AndroidDebugBridge(new File("../stubs/android-sdk/platform-tools/adb").getAbsolutePath());
		List<AndroidDevice> devices = adb.getDevices();
		// Exactly one device must be listed, and it must be connected.
		assertEquals(1, devices.size());
		assertTrue(devices.get(0).isConnected());
		Process logcat = adb.startLogcat(devices.get(0).getSerial());
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream(), StandardCharsets.UTF_8))) {
			LogcatLine installed = null;
			// Reads until the install line is found or the stream ends; if it ends first,
			// installed stays null and the next check fails.
			for (String line; installed == null && (line = reader.readLine()) != null; ) {
				if (line.contains("Package " + packageName + " installed")) {
					installed = LogcatLine.parse(line);
				}
			}
			assertNotNull(installed);
			assertTrue(installed.isParsed());
			assertEquals("PackageManager", installed.getTag());
		} finally {
			// The logcat process is destroyed even when a check fails, so it does not outlive the
			// test.
			logcat.destroy();
		}
	}
}
