/*
 * Builds a download tree in a temporary folder, serves it over HTTP on a local port and points the
 * builder's download URLs at it through system properties. It then runs the install command into
 * two empty folders and checks the result with BuildEnvironment. The JDK part holds shell scripts
 * that run the current JVM's java and javac, plus a release file. The Android part is a copy of
 * stubs/android-sdk. tearDown stops the server and clears or restores every property setUp
 * changed.
 */
package org.renvaren.app.builder.common;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.scripture.ScriptureAppBuilder;

import com.sun.net.httpserver.HttpServer;

import standin.server.StandInServer;

/**
 * -install-sdks-if-needed into empty folders downloads and unpacks a JDK and the Android SDK
 * packages (command-line tools, build tools, platform tools, platform) from the download servers
 * (the stand-in server of stubs/, serving a small JDK and a copy of stubs/android-sdk).
 */
public class InstallSdksTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String mUserHome;
	private HttpServer mServer;

	@Before
	public void setUp() throws Exception {
		mUserHome = System.getProperty("user.home");
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		File data = tmp.newFolder("standin");
		File jdkBin = new File(data, "downloads/jdk/bin");
		jdkBin.mkdirs();
		for (String tool : new String[] { "java", "javac" }) {
			// Each script passes its arguments on to the same tool of the JVM running the test, so
			// the installed JDK can actually run.
			Files.write(new File(jdkBin, tool).toPath(), ("#!/bin/sh\nexec " + System.getProperty("java.home")
					+ "/bin/" + tool + " \"$@\"\n").getBytes(StandardCharsets.UTF_8));
		}
		// A release file with a JAVA_VERSION line, as a JDK folder has.
		Files.write(new File(data, "downloads/jdk/release").toPath(), "JAVA_VERSION=\"17.0.9\"\n".getBytes(StandardCharsets.UTF_8));
		Path sdk = new File("../stubs/android-sdk").toPath();
		try (Stream<Path> files = Files.walk(sdk)) {
			// Files.walk lists each folder before its contents, so folders are created before the
			// files inside them. The first path is sdk itself, copied to downloads/android-sdk,
			// whose parent already exists from the mkdirs above.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, new File(data, "downloads/android-sdk").toPath().resolve(sdk.relativize(file).toString()));
			}
		}
		// Port 0 lets the system choose a free port, which is read back from the server address on
		// the next line.
		mServer = StandInServer.start(0, data, false);
		String address = "http://127.0.0.1:" + mServer.getAddress().getPort();
		System.setProperty("jdk.download.url", address);
		System.setProperty("android.repository.url", address + "/android/repository/");
	}

	@After
	public void tearDown() {
		mServer.stop(0);
		System.clearProperty("jdk.download.url");
		System.clearProperty("android.repository.url");
		System.setProperty("user.home", mUserHome);
	}

	@Test
	public void jdkAndAndroidSdkAreInstalled() throws Exception {
		File jdks = new File(tmp.getRoot(), "jdks");
		File sdk = new File(tmp.getRoot(), "sdk");
		ScriptureAppBuilder.main(new String[] { "-install-sdks-if-needed", "-jdk-install-folder", jdks.getPath(),
				"-android-sdk-install-folder", sdk.getPath() });

		BuildEnvironment build = new BuildEnvironment();
		String jdk = build.findValidJdkInFolder(jdks.getPath());
		// The chosen folder is the assertion message, so a failure shows which folder was found.
		assertTrue(jdk, build.isJdkDirValid(jdk) && build.isJdkVersionValid(jdk));
		assertTrue(new File(jdk, "bin/java").canExecute());
		assertTrue(build.hasUsableBuildTools(sdk.getPath()));
		assertTrue(build.hasAndroidPlatformTools(sdk.getPath()) && new File(sdk, "platform-tools/adb").canExecute());
		assertTrue(build.hasAvailablePlatforms(sdk.getPath()));
		assertTrue(new File(sdk, "tools/gradle").canExecute());
	}
}
