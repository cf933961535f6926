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
 * Helper class that encapsulates methods to show the current status of the
 * Android SDK installation.
 */
public class AndroidSdkStatusHelper
{
    private final Settings mSettings;
    private final String mSdkDir;

    /**
     * Initializes the helper class.
     *
     * @param settings the application settings
     * @param sdkDir the directory containing the Android SDK
     */
    public AndroidSdkStatusHelper(Settings settings, String sdkDir)
    {
        mSettings = settings;
        mSdkDir = sdkDir;
    }

    /**
     * Initializes the helper class.
     *
     * @param settings the application settings
     */
    public AndroidSdkStatusHelper(Settings settings)
    {
        mSettings = settings;
        // With no folder, the label and status methods pass null to the build environment.
        mSdkDir = null;
    }

    /**
     * Checks if the folder contains a valid Android SDK installation.  If not,
     * then a warning message dialog is displayed and <code>null</code> is
     * returned.  Otherwise the valid folder is returned to be saved in the
     * settings.
     *
     * @param parentComponent the parent component.  This is used to determine
     *          the owning frame for the message dialog and for showing a busy
     *          mouse cursor while scanning for sub-folders.
     * @param folder the folder to verify as containing an Android SDK
     * @return the valid folder or <code>null</code> if not valid
     */
    public String validateSdkFolder(Component parentComponent, String folder)
    {
        // Stays null for a blank folder, in which case no dialog is shown at all.
        String sdkDir = null;
        if (StringUtils.isNotBlank(folder))
        {
            String dir = folder;
            BuildEnvironment build = getSettings().getBuildEnv();

            // First, we see if the selected folder is valid.
            boolean isValid = build.isAndroidSdkDirValid(dir);

            if (!isValid)
            {
                // The selected folder could be wrong, so first check if the
                // folder exists.  Otherwise, it couldn't be the folder.
                if (FileUtils.directoryExists(dir))
                {
                    // Scanning sub-folders can be slow, so a busy cursor is shown; it is restored
                    // only on this branch.
                    Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
                    parentComponent.setCursor(waitCursor);

                    // See if the parent folder is the valid folder.  This would
                    // mean that the user added a sub-folder when choosing the
                    // SDK folder.
                    String parentDir = FileUtils.getParentDir(dir);
                    // The parent is tried before the children, so a valid parent wins over any
                    // valid sub-folder.
                    if (build.isAndroidSdkDirValid(parentDir))
                    {
                        dir = parentDir;
                        isValid = true;
                    }
                    else
                    {
                        // See if any of the sub-folders are the valid folder.
                        // This would mean that the user selected the top level
                        // Android folder.
                        List<String> subDirs = FileUtils.getSubDirectoryList(dir);
                        // A null list is treated the same as a folder with no sub-folders.
                        if (subDirs != null)
                        {
                            for (String subDir : subDirs)
                            {
                                String fullSubDirPath = FileUtils.fileSep(dir, subDir);
                                if (build.isAndroidSdkDirValid(fullSubDirPath))
                                {
                                    dir = fullSubDirPath;
                                    isValid = true;
                                    // The first valid sub-folder in list order is taken; others
                                    // are not checked.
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
                // Let the user know that there is no Android SDK installed in
                // that folder.
                String msg = StringUtils.format(getString("Message_Build_Android_SDK_Not_Found"), dir);
                // The message names the folder as typed, because dir is unchanged when nothing
                // valid was found.
                JOptionPane.showMessageDialog(parentComponent,
                    msg, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
            }
        }

        return sdkDir;
    }

    /**
     * Shows a message dialog indicating which packages of the Android SDK are
     * installed and not installed.
     *
     * @param parentComponent the parent component.  This is used to determine
     *          the owning frame for the message dialog.
     */
    public void checkAndroidSdkInstallation(Component parentComponent)
    {
        String msg;
        String sdkDir = mSdkDir;

        BuildEnvironment build = getBuildEnv();
        List<String> installed = new ArrayList<>();
        List<String> notInstalled = new ArrayList<>();

        // A blank or null folder also fails this check and is reported separately below.
        if (!build.isAndroidSdkDirValid(sdkDir))
        {
            // This is an invalid Android SDK directory.
            if (StringUtils.isBlank(sdkDir))
            {
                // If the directory is blank, we will tell the user that
                // the folder needs to be set.
                msg = getString("Message_Install_SDK_Packages_Need_SDK_Folder");
            }
            else
            {
                // If it is not blank and is not valid, we will tell the user.
                msg = StringUtils.format(getString("Message_Build_Android_SDK_Not_Found"), sdkDir);
            }
        }
        else
        {
            // The Android SDK root directory is valid
            String version;

            // SDK Tools:  tools  (always listed for a valid SDK)
            installed.add(getString("Settings_Tools") + " (" + build.getSdkToolsVersion(sdkDir) + ")");

            // SDK Build Tools:  build-tools
            if (build.hasAndroidBuildTools(sdkDir) && build.hasUsableBuildTools(sdkDir))
                installed.add(getString("Settings_Build_Tools") + " (" + build.getBuildToolsVersion(sdkDir) + ")");
            else
                notInstalled.add(getString("Settings_Build_Tools"));

            // SDK Platform Tools:  platform-tools
            if (build.hasAndroidPlatformTools(sdkDir))
                installed.add(getString("Settings_Platform_Tools") + " (" + build.getPlatformToolsVersion(sdkDir) + ")");
            else
                notInstalled.add(getString("Settings_Platform_Tools"));

            // SDK Platform API:  platforms;android-...
            version = build.getTargetApi(sdkDir);
            // The platform counts as installed only when a target API can also be named.
            if (build.hasAvailablePlatforms(sdkDir) && StringUtils.isNotBlank(version))
            {
                version = build.getApiVersionDisplayName(version);
                installed.add(getString("Settings_Platform_Api") + " (" + version + ")");
            }
            else
                notInstalled.add(getString("Settings_Platform_Api"));

            // Build the message to display in the message dialog.
            StringBuilder sb = new StringBuilder();
            // Trailing spaces widen each line so the dialog is not too narrow for its title.
            String spacing = "                ";
            // For a valid SDK the tools entry is always added, so this section is never empty.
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

        JOptionPane.showMessageDialog(parentComponent,
            msg, getString("Settings_Android_SDK"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows the target platform API version of the Android SDK.
     *
     * @param label the label that will display the version
     */
    public void updateAndroidSdkPlatformApiLabel(JLabel label)
    {
        BuildEnvironment build = getBuildEnv();

        // Make sure the target API has been initialized.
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
     * Shows the version of the Android SDK platform tools.
     *
     * @param label the label that will display the version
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
     * Shows the version of the Android SDK build tools, in red if they are not
     * usable.
     *
     * @param label the label that will display the version
     */
    public void updateAndroidSdkBuildToolsVersionLabel(JLabel label)
    {
        BuildEnvironment build = getBuildEnv();

        String version = build.getBuildToolsVersion(mSdkDir);
        if (StringUtils.isNotBlank(version))
        {
            label.setText(version);
            // Found but unusable build tools still show their version, only in red.
            if (build.hasUsableBuildTools(mSdkDir))
            {
                label.setForeground(getColorGreen());
            }
            else
            {
                label.setForeground(Color.RED);
            }
        }
        else
        {
            label.setText(getNotFoundString());
            label.setForeground(Color.RED);
        }
    }

    /**
     * Shows the version of the Android SDK tools.
     *
     * @param label the label that will display the version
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

    /**
     * Returns the string from the string resource manager for the given ID.
     */
    private String getString(String id)
    {
        return StringManager.INSTANCE.getString(id);
    }

    /**
     * Returns the settings instance.
     */
    private Settings getSettings()
    {
        return mSettings;
    }
}
