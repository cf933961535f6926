/*
 * Downloads and installs the latest published release of the selected program into the install
 * folder held by the shared AeneasInstallInfo. run queries the GitHub releases API for the
 * repository chosen by the mode, picks the first non-draft, non-prerelease release with an asset
 * for the current OS, streams it to the temp folder and unpacks it with the zip helper or the
 * system tar. run blocks, so it is called from a worker thread, while cancel may come from another
 * thread. Helpers record failure text in mErrorMessage and return a failure value; run then
 * reports through the listener, and calls neither onSuccess nor onError once a download has been
 * cancelled.
 */
package org.renvaren.app.builder.common.reader.dialog.aeneas;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.renvaren.app.builder.common.settings.AeneasProgramMode;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.HttpUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.ZipUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Downloads the latest Aeneas or Dido GitHub release asset and installs it to the target folder.
 */
public class AeneasDownloadInstaller
{
	// Fields
	private final AeneasInstallInfo mInfo;
	private final ProgressListener mListener;
	/**
	 * Volatile so that a cancel() on another thread is seen by the read loop in downloadFile
	 * without other synchronisation.
	 */
	private volatile boolean mCancelled;
	/**
	 * Set only when the server reports a positive length; it stays 0 otherwise, so every progress
	 * report is then 0.
	 */
	private long mFileSize;
	/**
	 * Failure text from the most recent helper that set it; run shows it in place of its generic
	 * messages.
	 */
	private String mErrorMessage;

	/**
	 * The response lists releases in the order GitHub returns them, newest first, and the first
	 * matching one is taken.
	 */
	private static final String API_AENEAS_RELEASES = "https://api.github.com/repos/sillsdev/aeneas/releases";
	private static final String API_DIDO_RELEASES = "https://api.github.com/repos/sillsdev/dido/releases";
	/**
	 * The three names below are compared with the real asset name ignoring case, so only an exact
	 * name match is accepted.
	 */
	private static final String ASSET_AENEAS_WINDOWS = "aeneas-cli.win.zip";
	private static final String ASSET_AENEAS_MAC = "aeneas-cli.mac.zip";
	private static final String ASSET_AENEAS_LINUX = "aeneas-cli.linux.zip";

	// Constructors

	/**
	 * Creates a new download/install worker.
	 * @param info Install state information
	 * @param listener Progress callback listener
	 */
	public AeneasDownloadInstaller(AeneasInstallInfo info, ProgressListener listener)
	{
		mInfo = info;
		mListener = listener;
	}

	// Methods

	/**
	 * Downloads and extracts the latest release.
	 */
	public void run()
	{
		// A null result means lookup failed with mErrorMessage set; this is reported even if
		// cancel was already called.
		ReleaseAsset asset = findLatestReleaseAsset();
		if (asset == null)
		{
			mListener.onError(mErrorMessage != null ? mErrorMessage :
				"Unable to find a download for this platform.");
			return;
		}

		// The archive keeps the asset's own name, which later decides between tar and zip
		// extraction.
		String targetFilename = FileUtils.fileSep(FileUtils.getTempDir(), asset.name);
		boolean success = downloadFile(asset.downloadUrl, targetFilename);
		// A cancel that arrives after the download loop ends is still caught here, so nothing is
		// extracted.
		if (success && !mCancelled)
		{
			mListener.onExtracting();
			// The folder is created first because both the tar call and the zip extraction write
			// into it.
			FileUtils.makeDirectories(mInfo.getInstallFolder());
			// Only the DIDO assets for Mac and Linux end in .tar.gz; every other matching asset is
			// a zip.
			if (asset.name.endsWith(".tar.gz"))
				success = extractTarGzToDir(targetFilename, String.valueOf(mInfo.getInstallFolder()));
			else
				success = ZipUtils.extractFileToDir(targetFilename, mInfo.getInstallFolder());
			// The temporary archive is deleted whether or not extraction succeeded.
			FileUtils.deleteFile(targetFilename);
		}

		if (success && !mCancelled)
		{
			// Version and the downloaded flag are set only on this path; the progress page reads
			// the flag to decide whether to move on.
			mInfo.setVersion(asset.tagName);
			mInfo.setDownloaded(true);
			mListener.onSuccess();
		}
		else if (!mCancelled)
			mListener.onError(StringUtils.isNotBlank(mErrorMessage) ? mErrorMessage : "Installation failed.");
	}

	/**
	 * Sets the worker to be cancelled. The actual cancellation will be detected during downloading
	 * and will result in the method exiting as soon as possible.
	 */
	public void cancel()
	{
		// Only sets the flag: the download loop checks it before each read, while a running
		// extraction is not stopped.
		mCancelled = true;
	}

	private ReleaseAsset findLatestReleaseAsset()
	{
		String apiUrl = (mInfo.getMode() == AeneasProgramMode.DIDO) ? API_DIDO_RELEASES : API_AENEAS_RELEASES;
		// Returns the JSON text, and a blank result is treated as a failed request.
		String json = HttpUtils.downloadContent(apiUrl, "application/vnd.github+json");
		if (StringUtils.isBlank(json))
		{
			mErrorMessage = "Unable to read releases from GitHub.";
			return null;
		}

		Gson gson = new Gson();
		// Gson maps the JSON names to the fields through the SerializedName annotations and
		// ignores any other keys.
		Release[] releases = gson.fromJson(json, Release[].class);
		if (releases == null || releases.length == 0)
		{
			mErrorMessage = "No releases found on GitHub.";
			return null;
		}

		for (Release release : releases)
		{
			// Drafts, prereleases and releases with no asset list are passed over, so the tag
			// stored as version is from a published stable release.
			if (release == null || release.draft || release.preRelease || release.assets == null)
				continue;

			for (Asset asset : release.assets)
			{
				if (asset == null || !isMatchingAsset(asset.name))
					continue;

				// A matching asset with a blank URL is skipped and the search continues with the
				// next asset and release.
				if (StringUtils.isNotBlank(asset.browserDownloadUrl))
					return new ReleaseAsset(asset.name, asset.browserDownloadUrl, release.tagName);
			}
		}

		mErrorMessage = "Unable to find a release asset for this platform.";
		return null;
	}

	private boolean isMatchingAsset(String assetName)
	{
		if (assetName == null)
			return false;

		// DIDO assets are matched by pattern rather than exact name, for example
		// dido_<version>_linux_amd64.tar.gz on Linux; other Linux architectures never match.
		if (mInfo.getMode() == AeneasProgramMode.DIDO)
		{
			if (OsUtils.isWindows())
				return assetName.startsWith("dido_") && assetName.contains("_windows_") && assetName.endsWith(".zip");
			if (OsUtils.isMac())
				return assetName.startsWith("dido_") && assetName.contains("_darwin_") && assetName.endsWith(".tar.gz");
			if (OsUtils.isLinux())
				return assetName.startsWith("dido_") && assetName.contains("_linux_amd64") && assetName.endsWith(".tar.gz");
			return false;
		}

		String expectedName = getExpectedAssetName();
		// On an OS that is neither Windows, Mac nor Linux the expected name is null, so nothing
		// matches.
		return StringUtils.isNotBlank(expectedName) && expectedName.equalsIgnoreCase(assetName);
	}

	private String getExpectedAssetName()
	{
		if (OsUtils.isWindows())
			return ASSET_AENEAS_WINDOWS;
		else if (OsUtils.isMac())
			return ASSET_AENEAS_MAC;
		else if (OsUtils.isLinux())
			return ASSET_AENEAS_LINUX;
		else
			return null;
	}

	private boolean extractTarGzToDir(String archiveFilename, String targetFolder)
	{
		try
		{
			// Runs tar -xzf <archive> -C <folder>; tar's error output is merged into its normal
			// output, which goes to this process's console.
			Process process = new ProcessBuilder("tar", "-xzf", archiveFilename, "-C", targetFolder)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
			// waitFor blocks until tar exits; a non-zero exit code gives a generic error.
			if (process.waitFor() == 0)
				return true;
			mErrorMessage = "Error extracting file.";
		}
		catch (IOException ex)
		{
			mErrorMessage = "Error extracting file: " + ex.getMessage();
		}
		catch (InterruptedException ex)
		{
			// Restores the interrupt flag; mErrorMessage is left as it was, so run falls back to
			// "Installation failed." if nothing set it earlier.
			Thread.currentThread().interrupt();
		}
		return false;
	}

	private boolean downloadFile(String downloadUrl, String targetFilenameFullPath)
	{
		InputStream in;
		FileOutputStream fos;
		BufferedOutputStream bout;
		boolean success = false;
		byte data[] = new byte[1024];
		int bytesRead, currentProgress;
		long downloadedFileSize = 0;

		try
		{
			URL url = new URL(downloadUrl);
			HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
			httpConnection.setRequestProperty("Accept", "application/octet-stream");

			// getContentLength gives -1 when the length is unknown or does not fit in an int, and
			// then mFileSize stays unchanged.
			long completeFileSize = httpConnection.getContentLength();
			if (completeFileSize > 0)
				mFileSize = completeFileSize;

			in = httpConnection.getInputStream();
			fos = new FileOutputStream(targetFilenameFullPath);
			bout = new BufferedOutputStream(fos, 1024);

			// Cancellation is checked before each read of up to 1024 bytes; read returns -1 at end
			// of stream, which ends the loop.
			while (!mCancelled && (bytesRead = in.read(data, 0, 1024)) >= 0)
			{
				downloadedFileSize += bytesRead;
				// Progress in thousandths: 512000 bytes read of 2048000 gives 0.25 * 1000 = 250.
				currentProgress = mFileSize > 0 ? (int)(((double)downloadedFileSize / mFileSize) * 1000) : 0;
				mListener.onDownloadProgress(currentProgress, mFileSize);
				bout.write(data, 0, bytesRead);
			}

			// Closing the buffered stream flushes it and closes the underlying file stream.
			bout.close();
			in.close();

			// A cancelled download returns false, which keeps run from extracting.
			success = !mCancelled;
		}
		catch (FileNotFoundException ex)
		{
			// HttpURLConnection raises FileNotFoundException when the server answers 404 or 410.
			mErrorMessage = "Release file not found on GitHub.";
		}
		catch (UnknownHostException ex)
		{
			mErrorMessage = "Unable to connect to GitHub. Please check your internet connection.";
		}
		catch (IOException ex)
		{
			mErrorMessage = "Error downloading file: " + ex.getMessage();
		}

		return success;
	}

	/**
	 * Gson target for one entry of the releases array; only these keys are read.
	 */
	private static class Release
	{
		@SerializedName("tag_name")
		private String tagName;
		private boolean draft;
		@SerializedName("prerelease")
		private boolean preRelease;
		private Asset[] assets;
	}

	private static class Asset
	{
		private String name;
		@SerializedName("browser_download_url")
		private String browserDownloadUrl;
	}

	/**
	 * Holds the chosen asset's name, download URL and release tag, passed from the lookup to run.
	 */
	private static class ReleaseAsset
	{
		private final String name;
		private final String downloadUrl;
		private final String tagName;

		private ReleaseAsset(String name, String downloadUrl, String tagName)
		{
			this.name = name;
			this.downloadUrl = downloadUrl;
			this.tagName = tagName;
		}
	}

	/**
	 * Listener for download/install progress updates.
	 */
	public interface ProgressListener
	{
		/**
		 * Called with download progress (0-1000) and total file size.
		 *
		 * @param progressOutOf1000 The progress value out of 1000
		 * @param totalBytes The total file size in bytes (0 if unknown)
		 */
		void onDownloadProgress(int progressOutOf1000, long totalBytes);

		/**
		 * Called when extraction begins.
		 */
		void onExtracting();

		/**
		 * Called when the install completes successfully.
		 */
		void onSuccess();

		/**
		 * Called when an error occurs.
		 *
		 * @param errorMessage The error message
		 */
		void onError(String errorMessage);
	}
}
