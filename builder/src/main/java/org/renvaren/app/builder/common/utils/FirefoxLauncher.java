package org.renvaren.app.builder.common.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Manages auto-detection of a Firefox instance for opening web address and
 * files.
 * <p>
 * The search for Firefox is done once and its result is cached.
 */
public class FirefoxLauncher {

	private static final String WINDOWS_APP_PATHS_KEY = "\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\firefox.exe";

	/**
	 * sSearched caches a failed search too, so a browser installed later is not seen until
	 * restart.
	 */
	private static String sFirefoxPath = null;
	private static boolean sSearched = false;

	private FirefoxLauncher() {
	}

	/**
	 * Checks whether a Firefox instance appears to be installed.
	 *
	 * @return true when a Firefox executable is available
	 */
	public synchronized static boolean isFirefoxInstalled() {
		return StringUtils.isNotBlank(getFirefoxPath());
	}

	/**
	 * Opens a web address or local file in Firefox.
	 * <p>
	 * Local files are converted to file URIs before launch. Calling this method
	 * causes an external browser process to be started. Failures are reported to
	 * standard output and the method returns false.
	 *
	 * @param fileOrAddress web address or local file path to open
	 * @return true when the browser process was started
	 */
	public static boolean open(String fileOrAddress) {
		boolean result = false;
		String firefox = getFirefoxPath();
		if (StringUtils.isNotBlank(firefox) && StringUtils.isNotBlank(fileOrAddress)) {
			// Only http and https addresses pass through unchanged; anything else, including other
			// schemes, is treated as a file path.
			String target = isWebAddress(fileOrAddress) ? fileOrAddress : new File(fileOrAddress).toURI().toString();
			// On macOS the path is an .app bundle, so it is launched through open -a rather than
			// executed directly.
			String[] command = OsUtils.isMac()
					? new String[] { "open", "-a", firefox, target }
					: new String[] { firefox, target };
			try {
				// The process is started without waiting, so true means only that it was launched.
				new ProcessBuilder(command).start();
				result = true;
			} catch (IOException io) {
				System.out.println("Error opening Firefox: " + io.getMessage());
			}
		}
		return result;
	}

	private static boolean isWebAddress(String text) {
		return text.startsWith("http://") || text.startsWith("https://");
	}

	private synchronized static String getFirefoxPath() {
		if (!sSearched) {
			sSearched = true;
			sFirefoxPath = findFirefox();
		}
		return sFirefoxPath;
	}

	private static String findFirefox() {
		String result = null;
		if (OsUtils.isWindows()) {
			result = findFirefoxOnWindows();
		} else if (OsUtils.isMac()) {
			result = findFirstExisting(Arrays.asList(
					"/Applications/Firefox.app",
					FileUtils.fileSep(System.getProperty("user.home"), "Applications", "Firefox.app")));
		} else if (OsUtils.isLinux() && !OsUtils.isLinuxFlatpak()) {
			result = findOnPath("firefox");
		}
		return result;
	}

	private static String findFirefoxOnWindows() {
		List<String> candidates = new ArrayList<>();
		// HKCU comes before HKLM so a per-user install takes precedence; either may be null and is
		// skipped later.
		candidates.add(findInWindowsRegistry("HKCU"));
		candidates.add(findInWindowsRegistry("HKLM"));

		for (String envVar : new String[] { "ProgramFiles", "ProgramFiles(x86)", "ProgramW6432", "LOCALAPPDATA" }) {
			String dir = System.getenv(envVar);
			if (StringUtils.isNotBlank(dir)) {
				candidates.add(FileUtils.fileSep(dir, "Mozilla Firefox", "firefox.exe"));
			}
		}
		return findFirstExisting(candidates);
	}

	private static String findInWindowsRegistry(String hive) {
		String result = null;
		String[] command = {
				"reg", "query",
				hive + WINDOWS_APP_PATHS_KEY,
				"/ve"
		};
		List<String> output = FileUtils.executeCommandToStringList(command);
		if (output != null) {
			for (String line : output) {
				int index = line.indexOf("REG_SZ");
				if (result == null && index >= 0) {
					// Takes the text after REG_SZ on the first matching line, with quotes removed.
					result = line.substring(index + "REG_SZ".length()).trim().replace("\"", "");
				}
			}
		}
		return result;
	}

	private static String findOnPath(String program) {
		List<String> candidates = new ArrayList<>();
		String path = System.getenv("PATH");
		if (StringUtils.isNotBlank(path)) {
			for (String dir : path.split(File.pathSeparator)) {
				candidates.add(FileUtils.fileSep(dir, program));
			}
		}
		return findFirstExisting(candidates);
	}

	private static String findFirstExisting(List<String> candidates) {
		String result = null;
		for (String candidate : candidates) {
			// The first existing candidate in list order wins; blank or null entries are ignored.
			if (result == null && StringUtils.isNotBlank(candidate) && new File(candidate).exists()) {
				result = candidate;
			}
		}
		return result;
	}
}
