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

import javax.swing.SwingWorker;

import org.renvaren.app.lib.common.parser.androidsdk.AndroidRepository;
import org.renvaren.app.lib.common.parser.androidsdk.AndroidRepositoryParser;
import org.renvaren.app.lib.common.utils.StringManager;

/**
 * Downloads a file in a background thread using the SwingWorker class.
 * Subclasses call the downloadFile() function to perform the download.
 */
public abstract class BaseFileDownloader extends SwingWorker<Void, Integer> {

	/**
	 * Set only on failure; it keeps the last error, because a later successful call does not clear
	 * it.
	 */
	private String mErrorMessage;
	private long mFileSize = 0;
	
	/**
	 * This function will download a file with the given URL to the path/filename given by the
	 * targetFilenameFullPath.
	 * @param downloadUrl The URL of the file to be downloaded.
	 * @param targetFilenameFullPath The local path/filename of the target file.
	 * @param fileSizeEstimateMB The estimated file size in megabytes
	 * @return true if the download completed without being cancelled
	 */
	protected boolean downloadFile(String downloadUrl, String targetFilenameFullPath, int fileSizeEstimateMB) {
		// Megabytes are converted with long factors, so a large estimate cannot overflow int; for
		// example 150 MB gives 157286400 bytes. This estimate is used only when the server reports
		// no content length.
		mFileSize = fileSizeEstimateMB * 1024L * 1024L;
		return downloadFile(downloadUrl, targetFilenameFullPath);
	}
	
	/**
	 * This function will download a file with the given URL to the path/filename given by the
	 * targetFilenameFullPath.
	 * @param downloadUrl The URL of the file to be downloaded.
	 * @param targetFilenameFullPath The local path/filename of the target file.
	 * @return true if the download completed without being cancelled
	 */
	protected boolean downloadFile(String downloadUrl, String targetFilenameFullPath) {
		boolean success = false;
		try {
			URL url = new URL(downloadUrl);
			HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
			// getContentLength() returns -1 when the length is unknown, and the estimate is kept
			// in that case.
			long completeFileSize = httpConnection.getContentLength();
			if (completeFileSize > 0) {
				mFileSize = completeFileSize;
			}

			BufferedInputStream in = new BufferedInputStream(httpConnection.getInputStream());
			FileOutputStream fos = new FileOutputStream(targetFilenameFullPath);
			BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
			byte[] data = new byte[1024];
			long downloadedFileSize = 0;
			int x = 0;
			// Cancellation is checked before each 1 KB read, so a cancel stops the loop after at
			// most one more block.
			while (!isCancelled() && ((x = in.read(data, 0, 1024)) >= 0)) {
				downloadedFileSize += x;

				// calculate progress
				int currentProgress = (int)((double)downloadedFileSize / (double)mFileSize * 1000);

				// update progress and send message to the caller
				publish(currentProgress);

				bout.write(data, 0, x);
			}
			bout.close();
			in.close();
			// A download that was cancelled part-way reports false, even though the partial file
			// stays on disk.
			success = !isCancelled();
		}
		catch (FileNotFoundException e) {
			mErrorMessage = getFileNotFoundErrorMessage(e);
		}
		catch (UnknownHostException e) {
			mErrorMessage = getUnknownHostErrorMessage(e);
		}
		catch (IOException e) {
			mErrorMessage = getIOErrorMesssage(e);
		}
		return success;
	}

	protected String getFileNotFoundErrorMessage(FileNotFoundException e) {
		return getString("Android_SDK_Install_Wizard_Downloading_File_Not_Found");
	}

	protected String getUnknownHostErrorMessage(UnknownHostException e) {
		return getString("Android_SDK_Install_Wizard_Downloading_Unable_To_Connect");
	}

	protected String getIOErrorMesssage(IOException e) {
		// The exception text is appended after a blank line so the detail shows on its own
		// paragraph.
		return getString("Android_SDK_Install_Wizard_Downloading_Error") + "\n\n" + e.getMessage();
	}

	protected String readFile(String urlPath) {
		String content = null;
		try {
			URL url = new URL(urlPath); 
			BufferedReader read = new BufferedReader(new InputStreamReader(url.openStream())); 
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = read.readLine()) != null) {
				// Lines are rejoined with "\n" and no trailing newline, whatever line endings the
				// server used.
				if (sb.length() > 0) sb.append("\n");
				sb.append(line);
			}
			read.close();
			content = sb.toString();
		} catch (UnknownHostException e) {
			mErrorMessage = getString("Android_SDK_Install_Wizard_Downloading_Unable_To_Connect");
		} catch (IOException e) {
			e.printStackTrace(); 
		}
		
		// Returns null on any failure; only an unknown host sets an error message.
		return content;
	}
	
	protected String getErrorMessage() {
		return mErrorMessage;
	}
	
	protected String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}
	
	/**
	 * Returns the file size in bytes.
	 * @return the file size in bytes
	 */
	public long getFileSize() {
		return mFileSize;
	}
	
	/**
	 * Returns null when the repository XML could not be read, so callers must check for that
	 * before use.
	 */
	protected AndroidRepository readRepositoryXml() {
		AndroidRepository repository = null;
		String repositoryXmlUrl = System.getProperty("android.repository.url",
				"https://dl.google.com/android/repository/") + "repository2-1.xml";
		
		String repositoryXml = readFile(repositoryXmlUrl);
		
		if (repositoryXml != null) {
			AndroidRepositoryParser parser = new AndroidRepositoryParser();
			repository = new AndroidRepository();
			parser.setRepository(repository);
			parser.parseString(repositoryXml);
		}
		
		return repository;
	}
}
