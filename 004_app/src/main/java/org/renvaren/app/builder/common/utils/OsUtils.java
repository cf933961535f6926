/*
 * Detects the host platform, CPU architecture and desktop theme, classifies executables by their
 * leading bytes, and builds platform-specific file names and shell command lines. Platform,
 * architecture and theme are each worked out on first request and cached in static fields, so
 * later calls do not re-read properties or re-run the probing commands. The is* helpers, the name
 * builders and the script command builders all branch on getOS(), and getArchitecture() calls
 * isMac() before deciding whether to run sysctl. Opening files and web pages goes through xdg-open
 * inside a flatpak container and through java.awt.Desktop elsewhere.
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
	public static enum Platform {
		Windows,
		Mac,
		Linux,
		unsupported }

	public static enum Architecture {
		amd64,
		arm64,
		unknown }

	public static enum InterfaceStyle {
		Unknown,
		Light,
		Dark }

	public static enum ExecutableFileFormat
	{ Unknown,
	  Linux_ELF,
	  Mac_MachO,
	  Mac_MachO_Universal,
	  ShellScript }

	/**
	 * The checks run in order with no else, so a later match overrides an earlier one, and a name
	 * that matches none stays unsupported. For example, os.name "Linux" lowercases to "linux",
	 * which contains "nux" and yields Linux.
	 */
	public static Platform getOS() {
		if (m_os == null) {
			String os = System.getProperty("os.name").toLowerCase();
			m_os = Platform.unsupported;
			if (os.contains("win")) m_os = Platform.Windows; //$NON-NLS-1$
			if (os.contains("mac")) m_os = Platform.Mac; //$NON-NLS-1$
			if (os.contains("nux")) m_os = Platform.Linux; //$NON-NLS-1$
			if (os.contains("nix")) m_os = Platform.Linux; //$NON-NLS-1$
		}
		return m_os;
	}

	/**
	 * The sysctl answer replaces os.arch only on Mac and only when the command returns output. A
	 * first line of "1" becomes "aarch64" and anything else becomes "x86_64"; with no output the
	 * JVM's own os.arch is kept. The result is then matched by substring, so "aarch64" gives
	 * arm64.
	 */
	public static Architecture getArchitecture() {
		if (m_arch == null) {
			String arch = System.getProperty("os.arch").toLowerCase();
			if (isMac()) {
				// On Mac, ask sysctl whether the hardware is arm64 and override "os.arch" accordingly
				String[] cmdArray = {"sysctl", "-n", "hw.optional.arm64"};
				List<String> result = FileUtils.executeCommandToStringList(cmdArray);
				if (result != null && !result.isEmpty()) {
					if (result.get(0).trim().equals("1"))
						arch = "aarch64";
					else
						arch = "x86_64";
				}
			}

			if (arch.contains("amd64") || arch.contains("x86_64")) //$NON-NLS-1$ //$NON-NLS-2$
				m_arch = Architecture.amd64;
			else if (arch.contains("aarch64") || arch.contains("arm64")) //$NON-NLS-1$ //$NON-NLS-2$
				m_arch = Architecture.arm64;
			else
				m_arch = Architecture.unknown;
		}
		return m_arch;
	}

	/**
	 * Reads up to four leading bytes and compares them with fixed signatures for the two Mac
	 * formats and Linux_ELF, while ShellScript needs only the first two bytes to match. A file
	 * shorter than four bytes leaves the rest of the buffer zero. Any exception, such as a missing
	 * file, is printed and leaves the result Unknown.
	 */
	public static ExecutableFileFormat getExecutableFileFormat(File file) {
		ExecutableFileFormat format = ExecutableFileFormat.Unknown;

		byte[] firstBytes = new byte[4];
		try {
			FileInputStream input = new FileInputStream(file);
			input.read(firstBytes);

			if ((firstBytes[0] == (byte)0xCF) && (firstBytes[1] == (byte)0xFA) &&
					(firstBytes[2] == (byte)0xED) && (firstBytes[3] == (byte)0xFE))
				format = ExecutableFileFormat.Mac_MachO;
			else if ((firstBytes[0] == (byte)0xCA) && (firstBytes[1] == (byte)0xFE) &&
					(firstBytes[2] == (byte)0xBA) && (firstBytes[3] == (byte)0xBE))
				format = ExecutableFileFormat.Mac_MachO_Universal;
			else if ((firstBytes[0] == 0x7F) && (firstBytes[1] == (byte)0x45) &&
					(firstBytes[2] == (byte)0x4C) && (firstBytes[3] == (byte)0x46))
				format = ExecutableFileFormat.Linux_ELF;
			else if ((firstBytes[0] == (byte)0x23) && (firstBytes[1] == (byte)0x21))
				format = ExecutableFileFormat.ShellScript;

			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return format;
	}

	/**
	 * Returns the value computed once at class load from the default file system's attribute
	 * views, not from getOS().
	 */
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

	/**
	 * True only when the environment variable container is exactly "flatpak"; viewHtmlFile and
	 * viewWebsite use this to choose xdg-open over Desktop.
	 */
	public static boolean isLinuxFlatpak() {
		final String container = System.getenv("container");
		return (StringUtils.isNotBlank(container) && container.equals("flatpak"));
	}

	/**
	 * Expects a Mac bundle layout, so "/Applications/Foo.app/Contents/Java" gives true on Mac. On
	 * other platforms progDir is not examined.
	 */
	public static boolean isMacBundle(String progDir) {
		return isMac() && progDir.contains(".app/Contents/") && progDir.endsWith("/Java");
	}

	public static String getVersion() {
		return System.getProperty("os.version");
	}

	/**
	 * Does nothing when the file does not exist, or when Desktop has no BROWSE support. The
	 * xdg-open process is started but not waited for. Only an IOException from starting it or from
	 * browse is caught, and it is printed together with the file URI.
	 */
	public static void viewHtmlFile(String filename) {
		if (FileUtils.fileExists(filename)) {
			File htmlFile = new File(filename);
			URI urlFile = htmlFile.toURI();
			try {
				if (isLinuxFlatpak()) {
					// Under flatpak, open with xdg-open instead of Desktop
					final String[] command = {"xdg-open", urlFile.toString()};
					Runtime.getRuntime().exec(command);
				}
				else if (Desktop.isDesktopSupported()) {
					Desktop desktop = Desktop.getDesktop();
					if (desktop.isSupported(Desktop.Action.BROWSE))
						Desktop.getDesktop().browse(urlFile);
				}
			} catch (IOException e) {
				System.out.println("Error viewing file: " + filename);
				System.out.println("File uri: " + urlFile);
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * Uses the same dispatch as viewHtmlFile, with the address passed as given. URI.create throws
	 * IllegalArgumentException for an address it cannot parse, and that exception is not caught
	 * here.
	 */
	public static void viewWebsite(String webAddress) {
		try {
			if (isLinuxFlatpak()) {
				// Under flatpak, open with xdg-open instead of Desktop
				final String[] command = {"xdg-open", webAddress};
				Runtime.getRuntime().exec(command);
			}
			else if (Desktop.isDesktopSupported()) {
				Desktop desktop = Desktop.getDesktop();
				if (desktop.isSupported(Desktop.Action.BROWSE))
					Desktop.getDesktop().browse(URI.create(webAddress));
			}
		} catch (IOException e) {
			System.out.println("Error viewing website: " + webAddress);
			System.out.println(e.getMessage());
		}
	}

	/**
	 * The style is set to Light before probing, so the commands run at most once per process and a
	 * failed probe stays cached as Light. Mac compares the first output line with "dark" ignoring
	 * case, Windows looks for an AppsUseLightTheme line ending in "0x0", and Linux checks whether
	 * the GTK theme name contains "dark". For example, gsettings printing 'Adwaita-dark' gives
	 * Dark.
	 */
	public static boolean isDarkMode() {
		if (m_interfaceStyle == InterfaceStyle.Unknown) {
			m_interfaceStyle = InterfaceStyle.Light;
			if (isMac()) {
				String[] cmd = {"defaults","read","-g","AppleInterfaceStyle"};
				List<String> output = FileUtils.executeCommandToStringList(cmd);
				if (output != null && !output.isEmpty() && output.get(0).compareToIgnoreCase("dark") == 0)
					m_interfaceStyle = InterfaceStyle.Dark;
			}
			else if (isWindows()) {
				String[] cmd = {"reg","query","HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
						"/v","AppsUseLightTheme"};
				List<String> output = FileUtils.executeCommandToStringList(cmd);
				if (output != null && !output.isEmpty()) {
					for (String line : output) {
						if (line.contains("AppsUseLightTheme") && line.endsWith("0x0")) {
							m_interfaceStyle = InterfaceStyle.Dark;
							break;
						}
					}
				}
			}
			else if (isLinux()) {
				String[] cmd = {"gsettings","get","org.gnome.desktop.interface","gtk-theme"};
				List<String> output = FileUtils.executeCommandToStringList(cmd);
				if (output != null && !output.isEmpty() && output.get(0).toLowerCase().contains("dark"))
					m_interfaceStyle = InterfaceStyle.Dark;
			}
		}
		return m_interfaceStyle == InterfaceStyle.Dark;
	}

	/**
	 * Only Windows gets a suffix: "tool" becomes "tool.exe" there and stays "tool" elsewhere.
	 */
	public static String getExecutableName(String baseName) {
		String executableName = baseName;
		switch (getOS()) {
			case Windows: executableName = baseName + ".exe";
				break;
			default: // do nothing
		}
		return executableName;
	}

	public static String getScriptName(String baseName) {
		String scriptName;
		switch (getOS()) {
			case Windows: scriptName = baseName + ".bat"; //$NON-NLS-1$
				break;
			default: scriptName = baseName + ".sh";  //$NON-NLS-1$
		}
		return scriptName;
	}

	/**
	 * Returns one command string; on Windows, for example, my script.bat becomes cmd.exe /C "my
	 * script.bat".
	 */
	public static String getCommandForRunScriptInCurrentWindow(String scriptName) {
		String cmdCurrentWindow;
		switch (getOS()) {
			case Windows: cmdCurrentWindow = "cmd.exe /C "; //$NON-NLS-1$
				break;
			default: cmdCurrentWindow = "bash ";  //$NON-NLS-1$
		}
		return cmdCurrentWindow + quotesIfNecessary(scriptName);
	}

	public static String[] getCommandArrayForRunScript(String scriptName) {
		return getCommandArrayForRunScript(scriptName, false);
	}

	/**
	 * Only the Windows array uses the quoted name; the bash arrays carry scriptName as given.
	 * useLoginShell adds -l so that bash starts as a login shell.
	 */
	public static String[] getCommandArrayForRunScript(String scriptName, boolean useLoginShell) {
		String scriptNameArg = quotesIfNecessary(scriptName);
		String[] cmd;
		switch (getOS()) {
			case Windows: cmd = new String[] {"cmd.exe", "/C", scriptNameArg}; //$NON-NLS-1$
				break;
			default: cmd = useLoginShell ?
				new String[] {"bash", "-l", scriptName}  //$NON-NLS-1$  //$NON-NLS-2$
				: new String[] {"bash", scriptName};  //$NON-NLS-1$
		}
		return cmd;
	}

	private final static String DOUBLE_QUOTE = "\"";
	/**
	 * Wraps the name in double quotes only when it contains a space and neither begins nor ends
	 * with a quote. For example, a b.sh becomes "a b.sh", while a name that already starts with a
	 * quote is left as is.
	 */
	private static String quotesIfNecessary(String filename) {
		if (filename.contains(" ") && !filename.startsWith(DOUBLE_QUOTE) && !filename.endsWith(DOUBLE_QUOTE))
			return DOUBLE_QUOTE + filename + DOUBLE_QUOTE;
		return filename;
	}

	/**
	 * Prints the detected platform and then the raw os.name, so detection can be checked by hand.
	 */
	public static void main(String[] args) {
		switch (getOS()) {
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
			default: // do nothing
				break;
		}

		System.out.println("This is " + System.getProperty("os.name"));
	}

	/**
	 * Unlike getOS(), this re-reads the properties on each call. On Windows it is true when
	 * ProgramFiles(x86) is set; elsewhere it is true when os.arch contains "64".
	 */
	public static boolean is64Bit() {
		boolean result;
		if (System.getProperty("os.name").contains("Windows"))
			result = (System.getenv("ProgramFiles(x86)") != null);
		else
			result = (System.getProperty("os.arch").contains("64"));
		return result;
	}

	/**
	 * Stays null until the first getOS() call; m_arch below follows the same lazy pattern with
	 * getArchitecture().
	 */
	private static Platform m_os = null;
	private static Architecture m_arch = null;
	/**
	 * Evaluated once, during class initialization.
	 */
	private static final boolean m_isPosix =
			FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
	/**
	 * Unknown means isDarkMode() has not probed yet.
	 */
	private static InterfaceStyle m_interfaceStyle = InterfaceStyle.Unknown;

}
