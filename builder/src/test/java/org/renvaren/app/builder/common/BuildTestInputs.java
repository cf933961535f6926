package org.renvaren.app.builder.common;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * What a command-line build asks for besides the project's own content: launcher icons, an about
 * text, a keystore, and the stand-in Android SDK (stubs/android-sdk).
 */
public class BuildTestInputs {

	/**
	 * The -a, -ic, -ks/-ksp/-ka/-kap arguments of a project that passes the build checks: the about
	 * text and launcher icons of the test resources, and a keystore made in dir.
	 */
	public static List<String> createArgs(File dir) throws Exception {
		File keystore = new File(dir, "test.keystore");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keystore", keystore.getPath(), "-storepass", "testpass", "-keypass", "testpass",
				"-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-validity", "1000", "-dname", "CN=Test")
				.redirectErrorStream(true).start();
		// The output is read fully before waitFor so keytool cannot block on a full output pipe.
		keytool.getInputStream().readAllBytes();
		keytool.waitFor();
		return Arrays.asList("-a", getResource("about.txt"), "-ic", getResource("icon72.png"),
				"-ic", getResource("icon144.png"),
				"-ks", keystore.getPath(), "-ksp", "testpass", "-ka", "test", "-kap", "testpass");
	}

	private static String getResource(String name) throws Exception {
		// toURI turns the resource URL into a file path, decoding escapes such as %20.
		return new File(BuildTestInputs.class.getResource("/org/renvaren/app/builder/" + name).toURI()).getPath();
	}

	/**
	 * -fp arguments pointing the build at the stand-in Android SDK and at a build folder in dir.
	 */
	public static List<String> buildFolderArgs(File dir) {
		// Resolved against the working directory, so the tests expect to run from the builder
		// module folder.
		File sdk = new File("../stubs/android-sdk").getAbsoluteFile();
		return Arrays.asList("-fp", "android.sdk=" + sdk.getPath(), "-fp", "build=" + new File(dir, "build").getPath());
	}

	/**
	 * The Android project written by the build: the folder in the build folder holding build.gradle.
	 */
	public static File findAndroidProject(File dir) {
		File[] apps = new File(dir, "build").listFiles();
		if (apps != null) {
			for (File app : apps) {
				// The Android project sits in folder "a" of an app folder. The first one with a
				// build.gradle is returned; null if the build folder is missing or has none.
				File project = new File(app, "a");
				if (new File(project, "build.gradle").isFile()) {
					return project;
				}
			}
		}
		return null;
	}
}
