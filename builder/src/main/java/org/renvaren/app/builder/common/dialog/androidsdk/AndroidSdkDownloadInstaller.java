/*
 * Installs an Android SDK in two phases and reports progress, success or failure to a
 * ProgressListener. runToolsDownloadOnly fetches and parses the repository XML, stores it in the
 * shared AndroidSdkInfo, then downloads and unpacks the command-line tools zip. runPackagesOnly
 * reads that stored repository and installs build-tools, platform-tools and the API 36 platform,
 * but only those the SDK folder lacks. The steps check mCancelled, so cancel() stops work at the
 * next check and suppresses both the success and the error callbacks.
 */
package org.renvaren.app.builder.common.dialog.androidsdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.ZipUtils;
import org.renvaren.app.lib.common.parser.androidsdk.AndroidArchive;
import org.renvaren.app.lib.common.parser.androidsdk.AndroidPackage;
import org.renvaren.app.lib.common.parser.androidsdk.AndroidPackages;
import org.renvaren.app.lib.common.parser.androidsdk.AndroidRepository;
import org.renvaren.app.lib.common.parser.androidsdk.AndroidRepositoryParser;

public class AndroidSdkDownloadInstaller
{
	private static final String ANDROID_REPOSITORY_BASE_URL = "https://dl.google.com/android/repository/";
	private static final String ANDROID_BUILD_TOOLS_VERSION = "36.1.0";
	private static final int ANDROID_API_LEVEL = 36;
	private static final String ANDROID_PLATFORM_LATEST = "android-36";
	/**
	 * Used both as the read chunk size and as the output buffer size. The listener gets one
	 * progress call per chunk read.
	 */
	private static final int BUFFER_SIZE = 1024;

	private final AndroidSdkInfo mAndroidSdkInfo;
	private final ProgressListener mListener;
	/**
	 * It is volatile so that a cancel() from another thread is seen by the download loop.
	 */
	private volatile boolean mCancelled = false;
	/**
	 * The failing step sets this and onError reports it. A generic text is used while it is still
	 * null.
	 */
	private String mErrorMessage;
	/**
	 * The byte size the server reported for a download. It carries over to the next download when
	 * that one's length is unknown.
	 */
	private long mFileSize = 0;

	public interface ProgressListener
	{
		void onDownloadProgress(String packageName, int progress, long fileSize);
		void onInstalling(String packageName);
		void onSuccess();
		void onError(String message);
	}

	public AndroidSdkDownloadInstaller(AndroidSdkInfo androidSdkInfo, ProgressListener listener)
	{
		mAndroidSdkInfo = androidSdkInfo;
		mListener = listener;
	}

	public void run()
	{
		// The packages phase runs only if the tools phase marked the SDK as downloaded. On full
		// success the listener therefore gets onSuccess twice, once per phase.
		runToolsDownloadOnly();
		if (mAndroidSdkInfo.isDownloaded() && !mCancelled)
		{
			runPackagesOnly();
		}
	}

	public void runToolsDownloadOnly()
	{
		String sdkDir = mAndroidSdkInfo.getAndroidSdkFolder();

		boolean toolsOk = downloadAndInstallCommandLineTools(sdkDir);

		if (toolsOk && !mCancelled)
		{
			mAndroidSdkInfo.setDownloaded(true);
			mAndroidSdkInfo.setUnzipped(false);
			mListener.onSuccess();
		}
		else if (!mCancelled)
		{
			mListener.onError(mErrorMessage != null ? mErrorMessage : "Failed to download command-line tools.");
		}
	}

	public void runPackagesOnly()
	{
		String sdkDir = mAndroidSdkInfo.getAndroidSdkFolder();

		boolean packagesOk = downloadAndInstallPackages(sdkDir);

		if (packagesOk && !mCancelled)
		{
			mListener.onSuccess();
		}
		else if (!mCancelled)
		{
			mListener.onError(mErrorMessage != null ? mErrorMessage : "Failed to download Android SDK packages.");
		}
	}

	public void cancel()
	{
		mCancelled = true;
	}

	public boolean isCancelled()
	{
		return mCancelled;
	}

	public long getFileSize()
	{
		return mFileSize;
	}

	private boolean downloadAndInstallCommandLineTools(String sdkDir)
	{
		String downloadFilename = BuildEnvironment.getAndroidCommandLineToolsFilename();
		String tempDir = FileUtils.getTempDir();
		String targetFilenameFullPath = FileUtils.fileSep(tempDir, downloadFilename);
		String downloadUrl = getRepositoryBaseUrl() + downloadFilename;

		// The repository is read here, in the tools phase, so that runPackagesOnly can use it
		// later. A null result is only reported by downloadAndInstallPackages.
		AndroidRepository repository = readRepositoryXml();
		mAndroidSdkInfo.setRepository(repository);

		boolean success = downloadFile("Android Command Line Tools", downloadUrl, targetFilenameFullPath);

		if (success && !mCancelled)
		{
			mAndroidSdkInfo.setToolsZipFilename(targetFilenameFullPath);
			// With no SDK folder, the zip is only downloaded and its path recorded in
			// AndroidSdkInfo.
			if (sdkDir != null && !sdkDir.isEmpty())
			{
				success = unzipFileToFolder("Android Command Line Tools", targetFilenameFullPath, sdkDir);
			}
		}

		return success && !mCancelled;
	}

	private boolean downloadAndInstallPackages(String sdkDir)
	{
		AndroidRepository repository = mAndroidSdkInfo.getRepository();
		if (repository == null)
		{
			mErrorMessage = "Could not read Android repository XML. Please check your internet connection.";
			return false;
		}

		// Each of the three installs is skipped when the SDK already has it. The first failure or
		// cancel stops the remaining ones.
		if (!hasBuildTools(sdkDir))
		{
			boolean success = downloadAndInstallPackage(repository, "build-tools;36.1.0", FileUtils.fileSep(sdkDir, "build-tools"));
			if (!success || mCancelled)
			{
				return false;
			}
			// The archive's top folder is renamed so the build-tools directory carries the exact
			// version name.
			renameBuildToolsSubDir(sdkDir);
		}

		if (!hasPlatformTools(sdkDir))
		{
			boolean success = downloadAndInstallPackage(repository, "platform-tools", sdkDir);
			if (!success || mCancelled)
			{
				return false;
			}
		}

		if (!hasPlatform(sdkDir))
		{
			boolean success = downloadAndInstallPlatform(repository, sdkDir);
			if (!success || mCancelled)
			{
				return false;
			}
		}

		return true;
	}

	private boolean downloadAndInstallPackage(AndroidRepository repository, String packageId, String unzipDir)
	{
		AndroidPackage pkg = repository.getPackage(packageId);
		if (pkg == null)
		{
			mErrorMessage = "Package not found in repository: " + packageId;
			return false;
		}

		String hostOs = getHostOsForPlatform();
		AndroidArchive archive = pkg.getArchive(hostOs);
		if (archive == null)
		{
			mErrorMessage = "No archive for host OS '" + hostOs + "' in package: " + packageId;
			return false;
		}

		String downloadUrl = getRepositoryBaseUrl() + archive.getUrl();
		String tempDir = FileUtils.getTempDir();
		// The archive URL is a path relative to the base URL, and the same path is reused as the
		// temp file name.
		String targetFilename = FileUtils.fileSep(tempDir, archive.getUrl());

		boolean success = downloadFile(pkg.getDisplayName(), downloadUrl, targetFilename);
		if (success && !mCancelled)
		{
			success = unzipFileToFolder(pkg.getDisplayName(), targetFilename, unzipDir);
		}

		return success && !mCancelled;
	}

	private boolean downloadAndInstallPlatform(AndroidRepository repository, String sdkDir)
	{
		// Several packages can share this id, so a list is returned and one entry is chosen below.
		AndroidPackages packages = repository.getPackages("platforms;android-36");
		if (packages.isEmpty())
		{
			mErrorMessage = "Platform package not found in repository: platforms;android-36";
			return false;
		}

		// Prefer a platform package that is not an extension
		AndroidPackage pkg = packages.get(0);
		for (AndroidPackage candidate : packages)
		{
			if (!candidate.getDisplayName().contains("ext"))
			{
				pkg = candidate;
				break;
			}
		}

		String platformsDir = FileUtils.fileSep(sdkDir, "platforms");
		// The first attempt looks the package up by the id with the display name appended. If that
		// lookup or its download fails, the block below downloads the chosen package's archive
		// directly.
		boolean success = downloadAndInstallPackage(repository, "platforms;android-36/" + pkg.getDisplayName(), platformsDir);

		if (!success)
		{
			String hostOs = getHostOsForPlatform();
			AndroidArchive archive = pkg.getArchive(hostOs);
			if (archive == null)
			{
				mErrorMessage = "No archive for platform package: " + pkg.getDisplayName();
				return false;
			}

			String downloadUrl = getRepositoryBaseUrl() + archive.getUrl();
			String tempDir = FileUtils.getTempDir();
			String targetFilename = FileUtils.fileSep(tempDir, archive.getUrl());

			success = downloadFile(pkg.getDisplayName(), downloadUrl, targetFilename);
			if (success && !mCancelled)
			{
				success = unzipFileToFolder(pkg.getDisplayName(), targetFilename, platformsDir);
			}
		}

		if (success && !mCancelled)
		{
			renamePlatformSubDir(sdkDir);
		}

		return success && !mCancelled;
	}

	private void renameBuildToolsSubDir(String sdkDir)
	{
		String buildToolsDir = FileUtils.fileSep(sdkDir, "build-tools");
		List<String> subDirs = FileUtils.getSubDirectoryList(buildToolsDir);
		// If nothing was unpacked, there is nothing to rename.
		if (subDirs == null || subDirs.isEmpty())
			return;

		String target = null;
		// A single subfolder is renamed whatever its name. With several, the one whose reported
		// version equals ANDROID_BUILD_TOOLS_VERSION is picked, and if none matches nothing is
		// renamed.
		if (subDirs.size() == 1)
		{
			target = subDirs.get(0);
		}
		else
		{
			BuildEnvironment build = new BuildEnvironment();
			for (String subDir : subDirs)
			{
				String version = build.getVersionFromBuildToolsSubDir(buildToolsDir, subDir);
				if (ANDROID_BUILD_TOOLS_VERSION.equals(version))
				{
					target = subDir;
					break;
				}
			}
		}

		if (target != null)
		{
			FileUtils.renameDirectory(FileUtils.fileSep(buildToolsDir, target), ANDROID_BUILD_TOOLS_VERSION);
		}
	}

	private void renamePlatformSubDir(String sdkDir)
	{
		String platformsDir = FileUtils.fileSep(sdkDir, "platforms");
		List<String> subDirs = FileUtils.getSubDirectoryList(platformsDir);
		if (subDirs == null || subDirs.isEmpty())
			return;

		String target = null;
		// This uses the same rule as renameBuildToolsSubDir, matching on API level 36 instead of a
		// version string.
		if (subDirs.size() == 1)
		{
			target = subDirs.get(0);
		}
		else
		{
			BuildEnvironment build = new BuildEnvironment();
			for (String subDir : subDirs)
			{
				int apiLevel = build.getApiLevelFromPlatformsSubDir(platformsDir, subDir);
				if (apiLevel == ANDROID_API_LEVEL)
				{
					target = subDir;
					break;
				}
			}
		}

		if (target != null)
		{
			FileUtils.renameDirectory(FileUtils.fileSep(platformsDir, target), ANDROID_PLATFORM_LATEST);
		}
	}

	private boolean hasBuildTools(String sdkDir)
	{
		BuildEnvironment build = new BuildEnvironment();
		// Build tools count as present only if they are both found and usable.
		return build.hasAndroidBuildTools(sdkDir) && build.hasUsableBuildTools(sdkDir);
	}

	private boolean hasPlatformTools(String sdkDir)
	{
		return new BuildEnvironment().hasAndroidPlatformTools(sdkDir);
	}

	private boolean hasPlatform(String sdkDir)
	{
		return new BuildEnvironment().hasAvailablePlatforms(sdkDir);
	}

	private boolean downloadFile(String packageName, String downloadUrl, String targetFilenameFullPath)
	{
		boolean success = false;

		try
		{
			URL url = new URL(downloadUrl);
			HttpURLConnection httpConnection = (HttpURLConnection)(url.openConnection());
			// getContentLength returns -1 when the length is unknown or larger than
			// Integer.MAX_VALUE. In that case mFileSize keeps its earlier value, or 0 if there was
			// none, and progress stays 0.
			long completeFileSize = httpConnection.getContentLength();
			if (completeFileSize > 0)
				mFileSize = completeFileSize;

			BufferedInputStream in = new BufferedInputStream(httpConnection.getInputStream());
			FileOutputStream fos = new FileOutputStream(targetFilenameFullPath);
			BufferedOutputStream bout = new BufferedOutputStream(fos, BUFFER_SIZE);
			byte[] data = new byte[BUFFER_SIZE];
			long downloadedFileSize = 0;
			int currentProgress = 0;
			int x = 0;

			// The loop ends when read returns -1 at end of stream, or on cancel. A cancelled
			// download leaves a partial file and returns false.
			while (!mCancelled && ((x = in.read(data, 0, BUFFER_SIZE)) >= 0))
			{
				// For example, 512 of 2048 bytes gives 512 / 2048 * 1000 = 250, which is 25%.
				downloadedFileSize += x;
				// Progress is reported in tenths of a percent (0 to 1000)
				currentProgress = ((mFileSize > 0) ?
					(int)((double)downloadedFileSize / (double)mFileSize * 1000) : 0);

				mListener.onDownloadProgress(packageName, currentProgress, mFileSize);
				bout.write(data, 0, x);
			}
			bout.close();
			in.close();

			success = !mCancelled;
		}
		catch (FileNotFoundException e)
		{
			// HttpURLConnection throws FileNotFoundException for a missing remote file, such as on
			// an HTTP 404.
			mErrorMessage = "Android SDK file not found on Android Developer server. You will need to download it yourself from https://developer.android.com.";
		}
		catch (UnknownHostException e)
		{
			mErrorMessage = "Unable to connect to the Android Developer server. Please check your internet connection.";
		}
		catch (IOException e)
		{
			mErrorMessage = "Error downloading Android SDK: " + e.getMessage();
		}

		return success;
	}

	private boolean unzipFileToFolder(String packageName, String targetFilename, String unzipDir)
	{
		// The listener is told before the folder is created and the zip extracted. The result is
		// whatever ZipUtils returns.
		mListener.onInstalling(packageName);
		FileUtils.makeDirectories(unzipDir);
		return ZipUtils.unZipFileToDir(targetFilename, unzipDir);
	}

	private AndroidRepository readRepositoryXml()
	{
		AndroidRepository repository = null;

		// The index file name is appended to the base URL, so the property override applies here
		// too.
		String repositoryXmlUrl = getRepositoryBaseUrl() + "repository2-1.xml";
		String content = readUrl(repositoryXmlUrl);

		if (content != null)
		{
			AndroidRepositoryParser parser = new AndroidRepositoryParser();
			repository = new AndroidRepository();
			parser.setRepository(repository);
			parser.parseString(content);
		}

		return repository;
	}

	private String readUrl(String urlPath)
	{
		String content = null;
		try
		{
			URL url = new URL(urlPath);
			BufferedReader read = new BufferedReader(new InputStreamReader(url.openStream()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = read.readLine()) != null)
			{
				// Lines are joined with "\n" and no trailing newline, so any original line endings
				// are normalized.
				if (sb.length() > 0)
					sb.append("\n");
				sb.append(line);
			}
			read.close();
			content = sb.toString();
		}
		catch (UnknownHostException e)
		{
			mErrorMessage = "Unable to connect to the Android Developer server. Please check your internet connection.";
		}
		catch (IOException e)
		{
			mErrorMessage = "Error reading repository: " + e.getMessage();
		}
		// This is null on any failure, with mErrorMessage already set.
		return content;
	}

	/**
	 * The repository address, which can be set with the system property "android.repository.url".
	 */
	private static String getRepositoryBaseUrl()
	{
		return System.getProperty("android.repository.url", ANDROID_REPOSITORY_BASE_URL);
	}

	private static String getHostOsForPlatform()
	{
		// Maps the running OS to the host-os name used for archive lookup. Any other OS gets an
		// empty name.
		switch (OsUtils.getOS())
		{
			case Windows:
				return "windows";
			case Mac:
				return "macosx";
			case Linux:
				return "linux";
			default:
				return "";
		}
	}
}
