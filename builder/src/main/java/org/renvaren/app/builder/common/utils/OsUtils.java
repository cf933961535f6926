/*
 * Detects the host platform, CPU architecture and desktop theme, and builds platform-specific file
 * names and shell commands for running scripts. Platform, architecture and theme are each looked
 * up once and kept in static fields, so later calls return the first answer. getArchitecture and
 * isDarkMode depend on getOS and on FileUtils.executeCommandToStringList to query system tools.
 * Files and web pages are opened through xdg-open inside Flatpak, or through the AWT Desktop
 * browser otherwise. Script commands use cmd.exe on Windows and bash elsewhere, and quote names
 * that contain spaces.
 */
package org.renvaren.app.builder.common.utils;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystems;
import java.util.Iterator;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

public class OsUtils {

	public enum Platform {
		Windows,
		Mac,
		Linux,
		unsupported
	}

	public enum Architecture {
		amd64,
		arm64,
		unknown
	}
	
	public enum InterfaceStyle {
		Unknown,
		Light,
		Dark
	}
	
	public enum ExecutableFileFormat {
		Unknown,
		Linux_ELF,
		Mac_MachO,
		Mac_MachO_Universal,
		ShellScript
	}

	/**
	 * Null until getOS first runs; m_arch below follows the same lazy pattern in getArchitecture.
	 */
	private static Platform m_os = null;
	private static Architecture m_arch = null;
	/**
	 * Computed once at class load from whether the default file system offers POSIX attribute
	 * views.
	 */
	private static final boolean m_isPosix = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
	private static final String DOUBLE_QUOTE = "\"";
	/**
	 * Unknown means isDarkMode has not looked yet; after its first call this holds Light or Dark
	 * for the life of the process.
	 */
	private static InterfaceStyle m_interfaceStyle = InterfaceStyle.Unknown;
	
	public static Platform getOS() {
		if (m_os == null) {
			String os = System.getProperty("os.name").toLowerCase();
			// The checks run in sequence and a later match overwrites an earlier one, so a name
			// containing both "win" and "nux" ends as Linux; "nix" also maps to Linux, and a name
			// matching none stays unsupported.
			m_os = Platform.unsupported;
			if (os.contains("win")) {
				m_os = Platform.Windows;
			}
			if (os.contains("mac")) {
				m_os = Platform.Mac;
			}
			if (os.contains("nux")) {
				m_os = Platform.Linux;
			}
			if (os.contains("nix")) {
				m_os = Platform.Linux;
			}
		}
		return m_os;
	}

	public static Architecture getArchitecture() {
		if (m_arch == null) {
			String arch = System.getProperty("os.arch").toLowerCase();
			if (isMac()) {
				// on Macs, ask sysctl whether the hardware is arm64 rather than
				// relying on the os.arch value reported by Java
				String[] cmdArray = {"sysctl", "-n", "hw.optional.arm64"};
				List<String> result = FileUtils.executeCommandToStringList(cmdArray);
				// If sysctl prints nothing, the os.arch value reported by Java is kept as the
				// fallback.
				if (result != null && !result.isEmpty()) {
					if (result.get(0).trim().equals("1")) {
						arch = "aarch64";
					} else {
						arch = "x86_64";
					}
				}
			}
			// Matching is by substring, so "x86_64" and "amd64" both give amd64, and "aarch64" or
			// "arm64" give arm64; anything else, such as "x86", is unknown.
			if (arch.contains("amd64") || arch.contains("x86_64")) {
				m_arch = Architecture.amd64;
			} else if (arch.contains("aarch64") || arch.contains("arm64")) {
				m_arch = Architecture.arm64;
			} else {
				m_arch = Architecture.unknown;
			}
		}
		return m_arch;
	}

	public static ExecutableFileFormat getExecutableFileFormat(File file) {
		// The first four bytes are compared with the signatures the branches map to Mac_MachO,
		// Mac_MachO_Universal and Linux_ELF. Any exception is printed and Unknown is returned.
		ExecutableFileFormat format = ExecutableFileFormat.Unknown;
        byte[] firstBytes = new byte[4];
		try {
			FileInputStream input = new FileInputStream(file);
			input.read(firstBytes);
			if ((firstBytes[0] == (byte) 0xCF) && (firstBytes[1] == (byte) 0xFA) && (firstBytes[2] == (byte) 0xED) && (firstBytes[3] == (byte) 0xFE)) {
				format = ExecutableFileFormat.Mac_MachO;
			} else if ((firstBytes[0] == (byte) 0xCA) && (firstBytes[1] == (byte) 0xFE) && (firstBytes[2] == (byte) 0xBA) && (firstBytes[3] == (byte) 0xBE)) {
				format = ExecutableFileFormat.Mac_MachO_Universal;
			} else if ((firstBytes[0] == (byte) 0x7F) && (firstBytes[1] == (byte) 0x45) && (firstBytes[2] == (byte) 0x4C) && (firstBytes[3] == (byte) 0x46)) {
				format = ExecutableFileFormat.Linux_ELF;
			} else if ((firstBytes[0] == (byte) 0x23) && (firstBytes[1] == (byte) 0x21)) {
				format = ExecutableFileFormat.ShellScript;
			}
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return format;
	}
	public static boolean isPosix() {
		return m_isPosix;
	}

	public static boolean isWindows() {
		return getOS() == Platform.Windows;
	}

	public static boolean isMac() {
		return getOS() == Platform.Mac;
	}

	public static boolean isLinux() {
		return getOS() == Platform.Linux;
	}
	
	public static boolean isLinuxFlatpak() {
		String container = System.getenv("container");
		// True only when the environment variable "container" is exactly "flatpak"; a blank or
		// unset value gives false.
		return (StringUtils.isNotBlank(container) && container.equals("flatpak"));
	}

	public static boolean isMacBundle(String progDir) {
		// Requires a Mac and a path such as "/Applications/X.app/Contents/Java"; a trailing
		// separator after "Java" makes it false.
		return (isMac() && progDir.contains(".app/Contents/") && progDir.endsWith("/Java"));
	}
	
	public static String getVersion() {
		return System.getProperty("os.version");
	}
	
	public static void viewHtmlFile(String filename) {
		// A missing file is ignored silently, and nothing happens either when neither Flatpak nor
		// a browsing Desktop is available.
		if (FileUtils.fileExists(filename)) {
			File htmlFile = new File(filename);
			URI urlFile = htmlFile.toURI();
			try {
				if (isLinuxFlatpak()) {
					String[] command = {"xdg-open", urlFile.toString()};
		            // Inside Flatpak the file URI is handed to xdg-open instead of the AWT
		            // Desktop; the process is started and not waited on.
		            Runtime.getRuntime().exec(command);
				} else if (Desktop.isDesktopSupported()) {
					Desktop desktop = Desktop.getDesktop();
					if (desktop.isSupported(Desktop.Action.BROWSE)) {
						Desktop.getDesktop().browse(urlFile);
					}
				}
			} catch (IOException e) {
				System.out.println("Error viewing file: " + filename);
				System.out.println("File uri: " + urlFile);
				System.out.println(e.getMessage());
			}
		}
	}

	public static void viewWebsite(String webAddress) {
		try {
			// Like FileUtils.openWithDesktop: xdg-open where the desktop cannot browse.
			if (isLinuxFlatpak() || (isLinux() && !(Desktop.isDesktopSupported()
					&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)))) {
				String[] command = {"xdg-open", webAddress};
	            Runtime.getRuntime().exec(command);
			} else if (Desktop.isDesktopSupported()) {
				Desktop desktop = Desktop.getDesktop();
				if (desktop.isSupported(Desktop.Action.BROWSE)) {
					Desktop.getDesktop().browse(URI.create(webAddress));
				}
			}
		} catch (IOException e) {
			System.out.println("Error viewing website: " + webAddress);
			System.out.println(e.getMessage());
		}
	}
	
	public static boolean isDarkMode() {
		// The probe runs only once. Light is the result whenever a command fails, prints nothing
		// or reports no dark setting, and the cached value ignores later theme changes.
		if (m_interfaceStyle == InterfaceStyle.Unknown) {
			m_interfaceStyle = InterfaceStyle.Light;
			if (isMac()) {
				String[] cmd = {"defaults", "read", "-g", "AppleInterfaceStyle"};
				List<String> output = FileUtils.executeCommandToStringList(cmd);
				if ((output != null) && !output.isEmpty()) {
					// The first output line must equal "dark", ignoring case.
					if (output.get(0).compareToIgnoreCase("dark") == 0) {
						m_interfaceStyle = InterfaceStyle.Dark;
					}
				}
			} else if (isWindows()) {
				String[] cmd = {"reg", "query", "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize", "/v", "AppsUseLightTheme"};
				List<String> output = FileUtils.executeCommandToStringList(cmd);
				if ((output != null) && !output.isEmpty()) {
					for (String line : output) {
						if (line.contains("AppsUseLightTheme")) {
							// A registry line for AppsUseLightTheme ending in 0x0 means the light
							// app theme is off, so the style is Dark.
							if (line.endsWith("0x0")) {
								m_interfaceStyle = InterfaceStyle.Dark;
								break;
							}
						}
					}
				}
			} else if (isLinux()) {
				String[] cmd = {"gsettings", "get", "org.gnome.desktop.interface", "gtk-theme"};
				List<String> output = FileUtils.executeCommandToStringList(cmd);
				if ((output != null) && !output.isEmpty()) {
					// Only the GTK theme name is checked: any name containing "dark", in any case,
					// counts as dark mode.
					if (output.get(0).toLowerCase().contains("dark")) {
						m_interfaceStyle = InterfaceStyle.Dark;
					}
				}
			}
		}
		return (m_interfaceStyle == InterfaceStyle.Dark);
	}
	
	public static String getExecutableName(String baseName) {
		// Only Windows changes the name: "tool" becomes "tool.exe" there and stays "tool" on Mac,
		// Linux and unsupported systems.
		String executableName = baseName;
		switch (OsUtils.getOS()) {
			case Windows:
				executableName = baseName + ".exe";
				break;
			default:
				break;
		}
		return executableName;
	}
	
	public static String getScriptName(String baseName) {
		// Windows gets ".bat"; every other platform, including unsupported, gets ".sh", so "build"
		// becomes "build.sh".
		String scriptName;
		switch (OsUtils.getOS()) {
			case Windows:
				scriptName = baseName + ".bat";
				break;
			default:
				scriptName = baseName + ".sh";
				break;
		}
		return scriptName;
	}
	
	public static String getCommandForRunScriptInCurrentWindow(String scriptName) {
		String cmdCurrentWindow;
		switch (OsUtils.getOS()) {
			case Windows:
				cmdCurrentWindow = "cmd.exe /C ";
				break;
			default:
				cmdCurrentWindow = "bash ";
				break;
		}
		// Returns one command string, for example bash "my build.sh" on Linux or cmd.exe /C "my
		// build.bat" on Windows, with quotes added only when the name has a space.
		return cmdCurrentWindow + quotesIfNecessary(scriptName);
	}
	
	public static String[] getCommandArrayForRunScript(String scriptName) {
		return getCommandArrayForRunScript(scriptName, false);
	}
	
	public static String[] getCommandArrayForRunScript(String scriptName, boolean useLoginShell) {
		String scriptNameArg = quotesIfNecessary(scriptName);
		String[] cmd;
		switch (OsUtils.getOS()) {
			case Windows:
				cmd = new String[] {"cmd.exe", "/C", scriptNameArg};
				break;
			default:
				// bash receives the raw scriptName as its own array element, while Windows gets
				// the quoted form; -l starts bash as a login shell.
				cmd = useLoginShell ? new String[] {"bash", "-l", scriptName} : new String[] {"bash", scriptName};
				break;
		}
		return cmd;
	}
	
	private static String quotesIfNecessary(String filename) {
		// Wraps only names that contain a space and neither start nor end with a double quote: my
		// app.sh becomes "my app.sh", while a name quoted at either end is returned unchanged.
		if (filename.contains(" ")) {
			if (!filename.startsWith(DOUBLE_QUOTE) && !filename.endsWith(DOUBLE_QUOTE)) {
				return DOUBLE_QUOTE + filename + DOUBLE_QUOTE;
			}
		}
		return filename;
	}
	
	public static void main(String[] args) {
		// Prints the detected platform and then the raw os.name property, so detection can be
		// checked by hand.
		switch (OsUtils.getOS()) {
			case Windows:
				System.out.println("This is Windows");
				break;
			case Mac:
				System.out.println("This is Mac");
				break;
			case Linux:
				System.out.println("This is Linux");
				break;
			case unsupported:
				System.out.println("Your OS is not support!");
				break;
			default:
				break;
		}
		System.out.println("This is " + System.getProperty("os.name"));
	}

	public static boolean is64Bit() {
		// Tests os.name directly and case-sensitively rather than calling getOS. On Windows,
		// 64-bit is inferred from the ProgramFiles(x86) environment variable being set; elsewhere
		// it is inferred from os.arch containing "64".
		if (System.getProperty("os.name").contains("Windows")) {
			return System.getenv("ProgramFiles(x86)") != null;
		} else {
			return System.getProperty("os.arch").contains("64");
		}
	}
	
}
