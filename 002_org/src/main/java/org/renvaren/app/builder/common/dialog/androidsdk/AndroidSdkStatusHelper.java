/*
 * Decides whether a folder holds a usable Android SDK and reports on it, through modal dialogs and
 * by filling in status labels. Every check is delegated to the BuildEnvironment taken from the
 * settings, so this class keeps only the settings and one fixed folder. validateSdkFolder works on
 * the folder it is given, and can repair a near miss by moving to the parent or into a subfolder.
 * The report and label methods instead read the folder passed to the two-argument constructor, and
 * colour a found package green and a missing or unusable one red.
 */
package org.renvaren.app.builder.common.dialog.androidsdk;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Helper for checking and reporting the Android SDK installation
 */
public class AndroidSdkStatusHelper
{
	private final Settings mSettings;
	/**
	 * Folder read by the report and label methods; the one-argument constructor leaves it null, so
	 * callers of those methods build the helper with the two-argument constructor.
	 */
	private final String mSdkDir;


	/**
	 * Constructor
	 * 
	 * @param settings Application settings
	 * @param sdkDir Android SDK folder
	 */
	public AndroidSdkStatusHelper(Settings settings, String sdkDir)
	{
		mSettings = settings;
		mSdkDir = sdkDir;
	}


	/**
	 * Constructor
	 * 
	 * @param settings Application settings
	 */
	public AndroidSdkStatusHelper(Settings settings)
	{
		mSettings = settings;
		mSdkDir = null;
	}


	/**
	 * Test the SDK folder for validity.
	 */
	public String validateSdkFolder(Component parentComponent, String folder)
	{
		// Stays null for a blank folder, so blank input returns null without showing any dialog.
		String sdkDir = null;
		if (StringUtils.isNotBlank(folder))
		{
			String dir = folder;
			BuildEnvironment build = getSettings().getBuildEnv();
			boolean isValid = build.isAndroidSdkDirValid(dir);

			// An invalid folder that exists gets two repairs: first its parent, then each
			// immediate subfolder in list order, stopping at the first valid one. For example,
			// choosing <sdk>/tools yields <sdk> when <sdk> is valid, and choosing a download
			// folder whose child android-sdk is valid yields that child.
			if (!isValid)
			{
				if (FileUtils.directoryExists(dir))
				{
					// The parent and subfolder checks can touch many folders, so a wait cursor is
					// shown until the default is restored after the search.
					Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
					parentComponent.setCursor(waitCursor);

					String parentDir = FileUtils.getParentDir(dir);
					if (build.isAndroidSdkDirValid(parentDir))
					{
						dir = parentDir;
						isValid = true;
					}
					else
					{
						// search subdirs for a valid one
						List<String> subDirs = FileUtils.getSubDirectoryList(dir);
						// A null list is treated as having no subfolders.
						if (subDirs != null)
						{
							for (String subDir : subDirs)
							{
								String fullSubDirPath = FileUtils.fileSep(dir, subDir);
								if (build.isAndroidSdkDirValid(fullSubDirPath))
								{
									dir = fullSubDirPath;
									isValid = true;
									break;
								}
							}
						}
					}

					parentComponent.setCursor(Cursor.getDefaultCursor());
				}
			}

			if (isValid)
			{
				sdkDir = dir;
			}
			else
			{
				// On this path dir still equals the folder passed in, so the warning names the
				// user's own choice, and null is returned.
				String msg = String.format(getString("Message_Build_Android_SDK_Not_Found"), dir);
				JOptionPane.showMessageDialog(parentComponent, msg, getSettings()
						.getProgramName(), JOptionPane.WARNING_MESSAGE);
			}
		}

		return sdkDir;
	}


	/**
	 * Check the Android SDK installation setup and report.
	 */
	public void checkAndroidSdkInstallation(Component parentComponent)
	{
		// Uses the constructor's folder rather than a parameter, so the helper must come from the
		// two-argument constructor to report on a real folder.
		String sdkDir = mSdkDir;
		BuildEnvironment build = getBuildEnv();
		String msg;

		List<String> installed = new ArrayList<String>();
		List<String> notInstalled = new ArrayList<String>();

		if (!build.isAndroidSdkDirValid(sdkDir))
		{
			// An invalid folder gives a single-line message: a request to set the folder when none
			// is set, otherwise the not-found message naming it.
			if (StringUtils.isBlank(sdkDir))
				msg = getString("Message_Install_SDK_Packages_Need_SDK_Folder");
			else
				msg = String.format(getString("Message_Build_Android_SDK_Not_Found"), sdkDir);
		}
		else
		{
			// Once the folder is valid, the tools line is always listed as installed, with
			// whatever version BuildEnvironment reports.
			installed.add(getString("Settings_Tools") + " (" + build.getSdkToolsVersion(sdkDir)
					+ ")");
			// Build tools count only when they are both present and usable; otherwise they go to
			// the not-installed list with no version.
			if (build.hasAndroidBuildTools(sdkDir) && build.hasUsableBuildTools(sdkDir))
			{
				installed.add(getString("Settings_Build_Tools") + " ("
						+ build.getBuildToolsVersion(sdkDir) + ")");
			}
			else
				notInstalled.add(getString("Settings_Build_Tools"));

			if (build.hasAndroidPlatformTools(sdkDir))
			{
				installed.add(getString("Settings_Platform_Tools") + " ("
						+ build.getPlatformToolsVersion(sdkDir) + ")");
			}
			else
				notInstalled.add(getString("Settings_Platform_Tools"));

			String version = build.getTargetApi(sdkDir);
			// The platform API needs an available platform and a non-blank target API; the raw API
			// value is turned into its display name before it is listed.
			if (build.hasAvailablePlatforms(sdkDir) && StringUtils.isNotBlank(version))
			{
				version = build.getApiVersionDisplayName(version);
				installed.add(getString("Settings_Platform_Api") + " (" + version + ")");
			}
			else
				notInstalled.add(getString("Settings_Platform_Api"));

			StringBuilder sb = new StringBuilder();
			final String spacing = "                ";
			// Each group is printed only when non-empty, so a complete install shows just the
			// installed heading and its bullet lines.
			if (!installed.isEmpty())
			{
				sb.append(getString("Settings_Android_SDK_Installed")).append("\n");
				for (String str : installed)
					sb.append(" \u2022 ").append(str).append(spacing).append("\n");
				sb.append("\n");
			}
			if (!notInstalled.isEmpty())
			{
				sb.append(getString("Settings_Android_SDK_Not_Installed")).append("\n");
				for (String str : notInstalled)
					sb.append(" \u2022 ").append(str).append(spacing).append("\n");
			}

			msg = sb.toString();
		}
		JOptionPane.showMessageDialog(parentComponent, msg, getString("Settings_Android_SDK"),
				JOptionPane.INFORMATION_MESSAGE);
	}


	/**
	 * Update the UI for the Android SDK Platform version
	 */
	public void updateAndroidSdkPlatformApiLabel(JLabel label)
	{
		BuildEnvironment build = getBuildEnv();
		// isValidTargetApi takes no folder, so it reads what updateTargetApi has just worked out;
		// this call has to come first.
		build.updateTargetApi(mSdkDir);
		if (build.isValidTargetApi())
		{
			String version = build.getTargetApi(mSdkDir);
			version = build.getApiVersionDisplayName(version);

			label.setText(version);
			label.setForeground(getColorGreen());
		}
		else
		{
			label.setText(getNotFoundString());
			label.setForeground(Color.RED);
		}
	}


	/**
	 * Update the UI for the Android SDK Platform Tools version
	 */
	public void updateAndroidSdkPlatformToolsVersionLabel(JLabel label)
	{
		String version = getBuildEnv().getPlatformToolsVersion(mSdkDir);
		if (StringUtils.isNotBlank(version))
		{
			label.setText(version);
			label.setForeground(getColorGreen());
		}
		else
		{
			label.setText(getNotFoundString());
			label.setForeground(Color.RED);
		}
	}


	/**
	 * Update the UI for the Android SDK Build Tools version
	 */
	public void updateAndroidSdkBuildToolsVersionLabel(JLabel label)
	{
		BuildEnvironment build = getBuildEnv();

		String version = build.getBuildToolsVersion(mSdkDir);
		if (StringUtils.isNotBlank(version))
		{
			label.setText(version);
			// The version text is shown even when the build tools are unusable; only the colour
			// turns red in that case.
			if (build.hasUsableBuildTools(mSdkDir))
				label.setForeground(getColorGreen());
			else
				label.setForeground(Color.RED);
		}
		else
		{
			label.setText(getNotFoundString());
			label.setForeground(Color.RED);
		}
	}


	/**
	 * Update the UI for the Android SDK Tools version
	 */
	public void updateAndroidSdkToolsVersionLabel(JLabel label)
	{
		String version = getBuildEnv().getSdkToolsVersion(mSdkDir);
		if (StringUtils.isNotBlank(version))
		{
			label.setText(version);
			label.setForeground(getColorGreen());
		}
		else
		{
			label.setText(getNotFoundString());
			label.setForeground(Color.RED);
		}
	}


	private BuildEnvironment getBuildEnv()
	{
		return mSettings.getBuildEnv();
	}


	private Color getColorGreen()
	{
		return Color.decode("#007b38");
	}


	private String getNotFoundString()
	{
		return getString("Settings_Package_Not_Found");
	}


	private String getString(String id)
	{
		return StringManager.INSTANCE.getString(id);
	}


	private Settings getSettings()
	{
		return mSettings;
	}
}
