package org.renvaren.app.builder.common.writer;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.About;
import org.renvaren.app.lib.common.config.AudioClips;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.EncryptMode;
import org.renvaren.app.lib.common.config.Expiry;
import org.renvaren.app.lib.common.utils.AppBuildType;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ConfigWriterCallback;
import org.renvaren.app.lib.common.writer.ExportType;

/**
 * This class is used to write an app.
 */
public abstract class AppWriter implements ConfigWriterCallback
{
	private AppDefinition mApp;
	private AppPlatform mPlatform;
	private final BuildEnvironment mBuild;
	protected Settings mSettings;
	private String mBuildDir;
	private String mProjectDir;
	private String mAssetsDir;
	private String mResDir;
	private final Random mRandom;
	private String mScriptFilename;

	protected void writeAbout()
	{
		if (getAppDefinition().getAbout().isEnabled())
		{
			About about = getAppDefinition().getAbout();
			String srcFilename = FileManager.getFullAboutFilename(about, getDataDir());
			if (isObfuscated())
			{
				about.setFilename(newRandomFilename(), true);
				EncryptMode encryptMode = isEncrypted() ? EncryptMode.SIMPLE : EncryptMode.NONE;
				saveToAssetsDir(srcFilename, about.getFilename(true), encryptMode);
			}
			else if (isPWA())
			{
				String aboutText = getAppDefinition().getAboutText();
				String aboutHtml = getHtmlForAbout(aboutText, ExportType.PARTIAL_HTML);
				String destFilename = fileSep(getAssetsDir(), "about.partial.html");
				writeToFile(aboutHtml, destFilename);
			}
			else
			{
				saveToAssetsDir(srcFilename, about.getFilename(), EncryptMode.NONE);
			}
		}
	}

	protected void writeAudioClips()
	{
		writeAudioClips(getAppDefinition().getAudioClips());
	}

	protected void writeAudioClips(AudioClips audioClips)
	{
		if (!audioClips.isEmpty())
			updateProgress(getString("Build_Progress_Writing_Audio_Clips"));
		for (AudioFileInfo audioInfo : audioClips)
		{
			AudioSource audioSource = getAppDefinition().getAudioSource(audioInfo);
			audioInfo.clearObfuscatedFilename();

			String srcFilename = FileManager.getFullAudioFilename(audioInfo, getDataDir());
			// Only clips bundled as assets must exist locally. requireAppSourceFile is used to
			// resolve or demand the file from the data folder.
			if (!FileUtils.fileExists(srcFilename) && audioSource != null &&
				audioSource.getType() == AudioSourceType.ASSETS)
			{
				// Fall back to the audio folder under the data folder
				if (StringUtils.isBlank(srcFilename))
					srcFilename = fileSep(getDataDir(), "audio", audioInfo.getFilename());
				srcFilename = requireAppSourceFile(srcFilename);
			}
			if (FileUtils.fileExists(srcFilename))
			{
				// A size already stored in the definition is kept. The size is only measured from
				// the file when none is set.
				if (!audioInfo.hasAudioFileSize())
				{
					long fileSize = FileUtils.getFileSize(srcFilename);
					audioInfo.setAudioFileSize(fileSize);
				}

				if (audioSource != null && audioSource.getType() == AudioSourceType.ASSETS)
				{
					if (!isPWA())
					{
						if (getAppDefinition().isDataCompressed())
						{
							// A compressed data build stores each clip under a random name with a
							// ".png" extension. The new name is recorded only if the copy
							// succeeded.
							String obfAudioFilename = newRandomFilename() + ".png";
							if (saveToAssetsDir(srcFilename, obfAudioFilename, EncryptMode.NONE))
								audioInfo.setFilename(obfAudioFilename, true);
						}
						else
						{
							String destFilename = FileUtils.filenameWithoutPath(srcFilename);
							saveToAssetsDir(srcFilename, destFilename, EncryptMode.NONE);
						}
					}
					else
					{
						// PWA clips keep their own names in a "clips" subfolder of the assets.
						saveToAssetsSubDir(srcFilename, "clips", EncryptMode.NONE);
					}
				}
			}
		}
	}

	protected void writeExpiry()
	{
		Expiry expiry = getAppDefinition().getAppConfig().getExpiry();
		if (expiry.canExpire())
		{
			String srcFilename = FileManager.getFullExpiryFilename(expiry, getDataDir());
			if (isEncrypted())
			{
				// Encrypted builds give the expiry file a random name and store it with SIMPLE
				// encryption.
				expiry.setFilename(newRandomFilename(), true);
				saveToAssetsDir(srcFilename, expiry.getFilename(true), EncryptMode.SIMPLE);
			}
			else
			{
				saveToAssetsDir(srcFilename, expiry.getFilename(), EncryptMode.NONE);
			}
		}
	}

	protected boolean isPWA()
	{
		return mPlatform == AppPlatform.PWA;
	}

	protected boolean isEncrypted()
	{
		return !isPWA();
	}

	protected boolean isObfuscated()
	{
		boolean obfuscated = true;
		if (mPlatform == AppPlatform.PWA)
			obfuscated = false;
		return obfuscated;
	}

	public String createBuildDir()
	{
		String buildDir = mSettings.getBuildEnv().getBuildDir();
		if (StringUtils.isBlank(buildDir))
			buildDir = FileManager.getDefaultBuildDir();
		if (OsUtils.isWindows())
		{
			if (!validateWindowsBuildDir(buildDir))
			{
				buildDir = "C:\\temp\\SIL\\build";
				// The fallback folder is written back to the settings, so later builds use it
				// directly.
				mSettings.getBuildEnv().getFolders().setValue("build", buildDir);
			}
		}
		FileUtils.makeDirectories(buildDir);
		mBuildDir = buildDir;
		return buildDir;
	}

	public String createAndClearBuildDir()
	{
		String buildDir = createBuildDir();
		return buildDir;
	}

	/**
	 * Checks that every character in the path is alphanumeric, a space, a backslash, a colon,
	 * a dash or an underscore.
	 */
	private boolean validateWindowsBuildDir(String buildDir)
	{
		boolean result = true;
		// The match covers the whole string. Paths with dots, parentheses or non-ASCII letters
		// fail, for example "C:\Program Files (x86)\build".
		if (!buildDir.matches("\\A[ A-Za-z0-9\\\\:_-]+\\z"))
		{
			result = false;
		}
		return result;
	}

	private void createProjectDir(int index)
	{
		String projectSubFolder = getProjectSubFolder(index);

		if (!hasBuildFolder())
			createBuildDir();
		String platformDir = getPlatformFolderName();
		mProjectDir = fileSep(getBuildFolder(), projectSubFolder, platformDir);

		if (isFastAndroidApkRebuild())
		{
			FileUtils.makeDirectories(mProjectDir);
			cleanProjectDirForFastAndroidApkRebuild();
		}
		else
		{
			replaceProjectDirWithEmptyDirectory();
		}

		mResDir = fileSep(mProjectDir, "res");
		FileUtils.makeDirectories(getResDir());
		FileUtils.makeDirectories(fileSep(getResDir(), "drawable"));
		String resValuesDir = fileSep(getResDir(), "values");
		FileUtils.makeDirectories(resValuesDir);

		mAssetsDir = fileSep(mProjectDir, "assets");
		FileUtils.makeDirectories(getAssetsDir());
	}

	private String getProjectSubFolder(int index)
	{
		// By default the folder is numbered from the index, so index 0 gives "001". A fast APK
		// rebuild uses a stable hash instead, so the same app reuses the same folder and its
		// Gradle state.
		String folderId = StringUtils.padWithInitialZeros(index+1, 3);
		if (isFastAndroidApkRebuild())
		{
			String identity = getProjectFolderIdentity();
			if (StringUtils.isNotBlank(identity))
				folderId = getProjectFolderHash(identity);
		}
		return getSettings().getProgramAbbrev() + "." + folderId;
	}

	private String getProjectFolderIdentity()
	{
		AppDefinition app = getAppDefinition();
		String result = "";
		if (app != null && app.hasFilename())
			result = app.getFilename();
		else if (app != null && app.hasPackageName())
			result = app.getPackageName();
		if (StringUtils.isNotBlank(result))
			result = result.replace("\\", "/").trim().toLowerCase(Locale.ROOT);
		return result;
	}

	private String getProjectFolderHash(String identity)
	{
		String result = "";
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// SHA-256 gives 32 bytes, which is 64 hex characters. Only the first 12 are kept (48
			// bits) to keep the path short.
			byte[] hash = digest.digest(identity.getBytes(StandardCharsets.UTF_8));
			result = StringUtils.bytesToHex(hash).toLowerCase(Locale.ROOT)
				.substring(0, 12);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		// If SHA-256 is unavailable, an empty string is returned. The folder name then ends in "."
		// with no id.
		return result;
	}

	private void cleanProjectDirForFastAndroidApkRebuild()
	{
		File projectDir = new File(mProjectDir);
		File[] files = projectDir.listFiles();
		if (files == null)
			return;

		File trashDir = createTrashDir(projectDir);
		boolean hasTrash = false;

		for (File file : files)
		{
			String name = file.getName();
			// Gradle's "build" and ".gradle" folders are kept, so the fast rebuild can reuse
			// incremental state. That is why its compile command has no "clean".
			if (name.equals("build") || name.equals(".gradle"))
				continue;

			try
			{
				FileUtils.makeDirectories(trashDir.getAbsolutePath());
				// Each entry is moved into the trash folder rather than deleted, so the project
				// folder is free for rewriting straight away.
				java.nio.file.Files.move(file.toPath(), new File(trashDir, name).toPath());
				hasTrash = true;
			}
			catch (IOException e)
			{
				// If an entry cannot be moved, it is deleted here before the build continues.
				deleteSynchronously(file);
			}
		}

		// The trash folder is created lazily inside the loop. If nothing was moved, any empty
		// trash folder is simply removed.
		if (hasTrash)
			deleteFolderInBackground(trashDir);
		else
			FileUtils.deleteFile(trashDir.getAbsolutePath());
	}

	private void replaceProjectDirWithEmptyDirectory()
	{
		File projectDir = new File(mProjectDir);
		if (projectDir.exists())
		{
			File trashDir = createTrashDir(projectDir);
			try
			{
				java.nio.file.Files.createDirectories(projectDir.getParentFile().toPath());
				// The trash folder is a sibling of the project folder, so this move is a rename on
				// the same volume and finishes at once. The slow recursive delete then runs in the
				// background.
				java.nio.file.Files.move(projectDir.toPath(), trashDir.toPath());
				FileUtils.makeDirectories(mProjectDir);
				deleteFolderInBackground(trashDir);
			}
			catch (IOException e)
			{
				// If the move fails (for example because a file is held open), the folder is
				// emptied in place instead, which is slower but leaves the same empty folder.
				FileUtils.makeDirectories(mProjectDir);
				FileUtils.cleanDirectory(mProjectDir);
			}
		}
		else
		{
			FileUtils.makeDirectories(mProjectDir);
		}
	}

	private File createTrashDir(File projectDir)
	{
		File parentDir = projectDir.getParentFile();
		// The trash name has a millisecond timestamp and a random number, so repeated builds into
		// the same parent do not collide with a trash folder that is still being deleted.
		// Files.move fails if the target already exists.
		String trashName = projectDir.getName() + ".delete-" +
			System.currentTimeMillis() + "-" +
			Math.abs(mRandom.nextInt());
		return new File(parentDir, trashName);
	}

	private void deleteFolderInBackground(File folder)
	{
		Thread thread = new Thread(() -> FileUtils.deleteFolder(folder.getAbsolutePath()),
			"Delete-" + folder.getName());
		// This is a daemon thread, so the JVM does not wait for it on exit. A ".delete-" folder
		// may be left behind if the program ends first.
		thread.setDaemon(true);
		thread.start();
	}

	private void deleteSynchronously(File file)
	{
		if (file.isDirectory())
			FileUtils.deleteFolder(file.getAbsolutePath());
		else
			FileUtils.deleteFile(file.getAbsolutePath());
	}

	private String getPlatformFolderName()
	{
		String folderName;
		switch (mPlatform)
		{
			case IOS:
				folderName = "i";
				break;
			case PWA:
				folderName = "p";
				break;
			default:
				folderName = "a";
				break;
		}
		return folderName;
	}

	public ScriptWriter getScriptWriter()
	{
		return createScriptWriter();
	}

	public static ScriptWriter createScriptWriter()
	{
		ScriptWriter writer;
		OsUtils.Platform platform = OsUtils.getOS();
		if (platform == OsUtils.Platform.Windows)
			writer = new BatchFileWriter();
		else
			writer = new BashScriptWriter();
		return writer;
	}

	private void addPaths(ScriptWriter s, boolean includeGradle)
	{
		s.addBlankMessage();
		s.addHeaderMessage("Setting paths");
		s.add(s.hideCommands());
		s.add("");
		s.add(s.setEnvironment("JAVA_HOME", mBuild.getFolder("jdk")));
		s.add(s.setEnvironment("ANDROID_HOME", mBuild.getFolder("android.sdk")));
		if (includeGradle)
		{
			s.add(s.setEnvironment("GRADLE_HOME", mBuild.getGradleDir()));
			s.add(s.setEnvironment("MAVEN_HOME", mBuild.getMavenDir()));
		}
		s.add("");
		s.add(s.hideCommands());
		s.add(s.prependEnvironment("PATH", fileSep(s.variableReference("JAVA_HOME"), "bin")));
		s.add(s.prependEnvironment("PATH", fileSep(s.variableReference("ANDROID_HOME"), "tools")));
		if (includeGradle)
		{
			s.add(s.prependEnvironment("PATH", fileSep(s.variableReference("GRADLE_HOME"), "bin")));
			s.add(s.prependEnvironment("PATH", fileSep(s.variableReference("MAVEN_HOME"), "bin")));
		}
		s.add(s.getBlankMessage());
		s.add(s.printEnvironment("JAVA_HOME"));
		s.add(s.printEnvironment("ANDROID_HOME"));
		if (includeGradle)
		{
			s.add(s.printEnvironment("GRADLE_HOME"));
			s.add(s.printEnvironment("MAVEN_HOME"));
			s.addBlankMessage();
			s.add(s.printEnvironment("PATH"));
		}
		s.add(s.showCommands());
		s.add("");
	}

	/*----------------------------------------------------------------------------------------------
	 * Android build script
	----------------------------------------------------------------------------------------------*/

	private void writeAndroidBuildScript(String scriptName)
	{
		ScriptWriter s = getScriptWriter();

		List<String> abiList = null;
		String logFile = fileSep(mProjectDir, "output.log");

		// Main script
		s.add(s.tee(logFile));
		// ERROR_CODE is set before the script body, so the final exit returns 0 unless something
		// later changes it.
		s.add(s.setLocalVariable("ERROR_CODE", 0));
		s.beginScript();
		s.add(s.hideCommands());
		s.addUtf8CodePage();
		s.addBlankMessage();
		s.addHeaderMessage(mSettings.getProgramName().toUpperCase());
		s.addHeaderMessage(mSettings.getVersion());
		s.addBlankMessage();
		s.addHeaderMessage(getBuildType() == AppBuildType.ANDROID_APP_ASSETS ?
			"Copying Android app assets" : "Building Android app");
		s.addBlankMessage();
		addAppInformation(s);
		s.add(s.beginLocalEnvironment());
		addPaths(s, true);
		s.add(s.hideCommands());
		s.addBlankMessage();
		s.addHeaderMessage("JDK");
		s.addBlankMessage();
		String javaExe = FileUtils.fileSep(mBuild.getJdkBinDir(), OsUtils.getExecutableName("java"));
		s.add(s.call(s.quote(javaExe) + " -version"));
		s.addBlankMessage();
		s.addHeaderMessage("Android SDK");
		s.add(s.chdir(mProjectDir));
		s.addBlankMessage();
		s.addMessage("Target Android Platform:    " + mBuild.getApiVersionDisplayName(mBuild.getTargetApi()));
		s.addMessage("Minimum Android Platform:   " + mBuild.getApiVersionDisplayName(Integer.toString(mApp.getMinSdkVersion())));
		s.addMessage("SDK Tools Version:          " + mBuild.getSdkToolsVersion());
		s.addMessage("SDK Build Tools Version:    " + mBuild.getBuildToolsVersion());
		s.addMessage("SDK Platform Tools Version: " + mBuild.getPlatformToolsVersion());
		if (hasAssetPacks())
			addAssetPackInformation(s);
		s.addBlankMessage();
		String compileCommand;
		boolean isApk;
		switch (getBuildType())
		{
			case ANDROID_APP_BUNDLE:
				s.addHeaderMessage("Compiling Android App Bundle");
				// Without asset packs, the bundle build also assembles a release APK in the same
				// Gradle run.
				compileCommand = hasAssetPacks() ? "gradle clean bundleRelease" :
					"gradle clean assembleRelease bundleRelease";
				isApk = false;
				break;
			case ANDROID_APP_ASSETS:
				compileCommand = null;
				isApk = false;
				break;
			default:
				s.addHeaderMessage("Compiling Android APK");
				if (isFastAndroidApkRebuild())
				{
					compileCommand = "gradle assembleRelease";
					s.addBlankMessage();
					s.addMessage("Using fast APK rebuild: preserving Gradle build state and skipping clean.");
				}
				else
				{
					compileCommand = "gradle clean assembleRelease";
				}
				isApk = true;
				break;
		}
		if (compileCommand != null)
		{
			if (mBuild.isOffline())
			{
				compileCommand += " --offline";
				s.addBlankMessage();
				s.addMessage("Using compiler in offline mode, as specified in build settings.");
			}
			else
			{
				// If maven.org cannot be reached while the script is being written, Gradle is run
				// offline. This relies on the dependencies already being cached.
				boolean isConnected = FileUtils.testInternetConnection("maven.org");
				if (!isConnected)
				{
					compileCommand += " --offline";
					s.addBlankMessage();
					s.addMessage("No internet connection found. Using compiler in offline mode.");
				}
			}
			String gradleCacheDir = mBuild.getGradleCacheDir();
			if (StringUtils.isNotBlank(gradleCacheDir))
				compileCommand += " -g \"" + gradleCacheDir + "\"";
			compileCommand += " --warning-mode=none";

			s.add(s.showCommands());
			s.add(s.call(compileCommand));
			// The Gradle exit code is saved straight away, so removing gradle.properties cannot
			// mask a failed build.
			s.add(s.captureExitCode("BUILD_EXIT_CODE"));
			s.add(s.hideCommands());
			// Remove the gradle.properties file unless the settings have the key
			String grProps = fileSep(mProjectDir, "gradle.properties");
			if (!getSettings().hasKey("BD51-5D10-49B2-B2BE"))
				s.add(s.rm(grProps));
			s.add(s.exitIfSavedErrorCode("BUILD_EXIT_CODE"));
			if (isApk)
			{
				s.add("");
				s.add(s.dir(getApkBuildDir()));

				if (StringUtils.isBlank(mBuild.getApkOutputDir()))
					mBuild.setFolder("apk.output", fileSep(mSettings.getAppDataDir(), "apk"));

				abiList = getAbiListForSplittingApks();
				if (!abiList.isEmpty())
				{
					for (String abi : abiList)
					{
						String targetApkFilename = getTargetApkFilename(abi);
						// Old output files are removed first, so an APK from a previous build is
						// never mistaken for a new one.
						s.add(s.rmIfExists(targetApkFilename));
					}
				}
				else
				{
					String targetApkFilename = getTargetApkFilename();
					s.add(s.rmIfExists(targetApkFilename));
				}
				String testApk;
				if (abiList.isEmpty())
				{
					testApk = getReleaseApkFilename("");
				}
				else
				{
					// The APK checked for success is the one for the configured device
					// architecture, or otherwise the first ABI in the list.
					String arch = getSettings().getBuildEnv().getFeatures().getValue("after-build-device-architecture");
					if (StringUtils.isBlank(arch))
						arch = abiList.get(0);
					testApk = getReleaseApkFilename(arch);
				}
				s.add(s.ifConditionDoElse(s.conditionFileExists(testApk), "DO_APK_EXISTS",
					"DO_NO_APK_EXISTS"));
			}
			else
			{
				s.add("");
				s.add(s.dir(getAndroidAppBundleBuildDir()));

				if (StringUtils.isBlank(mBuild.getApkOutputDir()))
					mBuild.setFolder("apk.output", fileSep(mSettings.getAppDataDir(), "apk"));

				String targetBundleFilename = getTargetAndroidAppBundleFilename();
				s.add(s.rmIfExists(targetBundleFilename));
				String releaseBundleFilename = getReleaseAppBundleFilename();
				s.add(s.ifConditionDoElse(s.conditionFileExists(releaseBundleFilename),
					"DO_APP_BUNDLE_EXISTS", "DO_NO_APP_BUNDLE_EXISTS"));
			}
		}
		if (getBuildType() == AppBuildType.ANDROID_APP_ASSETS)
		{
			String assetsDir = getAndroidAppAssetsDir();
			s.addMessage("Copying assets to app project folder...");
			s.add(s.rmdirIfExists(assetsDir));
			s.add(s.mkdir(assetsDir));
			s.add(s.copydir(getAssetsDir(), assetsDir));
		}
		s.add(s.ifConditionDo(s.conditionFileExists(logFile), "DO_LOG_EXISTS"));
		s.add("");
		s.add(s.endLocalEnvironment());
		s.add(s.exit(s.localVariableReference("ERROR_CODE")));
		// The subroutines below are written after the end of the main script. The main body only
		// reaches them by the labels used in the conditions above.
		s.endScript(false);

		// Copy output.log to final location
		s.add("");
		s.add(s.beginSub("DO_LOG_EXISTS"));
		s.addBlankMessage();
		s.addMessage("Copying log to output folder");
		s.addBlankMessage();
		s.add(s.copy(logFile, getTargetApkLogFilename()));
		s.add(s.endSub("DO_LOG_EXISTS"));

		// APK exists
		if (getBuildType() != AppBuildType.ANDROID_APP_ASSETS)
		{
			if (isApk)
				addDoApkExistsSub(s, abiList);
			else
				addDoAppBundleExistsSub(s);
		}

		// APK does not exist
		if (getBuildType() != AppBuildType.ANDROID_APP_ASSETS)
		{
			if (isApk)
				addDoNoApkExistsSub(s);
			else
				addDoNoAppBundleExistsSub(s);
		}

		// Make sure the output folder and subfolders exist
		FileUtils.makeDirectories(mBuild.getFolder("apk.output"));
		// These folders are created now, while the script is generated, so its copy commands have
		// a destination.
		FileUtils.makeDirectories(getTargetProGuardMappingDir());

		// Write the script to a file
		String scriptFilename = fileSep(mProjectDir, s.getScriptFileName(scriptName));
		s.writeToFile(scriptFilename);
		mScriptFilename = scriptFilename;
	}

}
