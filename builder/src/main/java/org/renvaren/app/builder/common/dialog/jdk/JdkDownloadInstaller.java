package org.renvaren.app.builder.common.dialog.jdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.ZipUtils;

/**
 * Handles the JDK download and installation.
 */
public class JdkDownloadInstaller {

    private final JdkInstallInfo mJdkInstallInfo;
	private final ProgressListener mListener;
	/**
	 * Volatile because cancel() is called from the UI thread while run() executes on the
	 * SwingWorker thread and polls this flag.
	 */
	private volatile boolean mCancelled = false;
	private String mErrorMessage;
	/**
	 * Holds the last positive Content-Length; 0 means the size is unknown and progress is reported
	 * as 0.
	 */
	private long mFileSize = 0;
	
	/**
	 * Interface to inform the client of the download progress.
	 */
    public interface ProgressListener {
        /**
         * progressOutOf1000 runs from 0 to 1000, and is always 0 when totalBytes is not known.
         */
        void onDownloadProgress(int progressOutOf1000, long totalBytes);
        void onUnzipping();
        void onSuccess();
        void onError(String errorMessage);
    }
	
    public JdkDownloadInstaller(JdkInstallInfo jdkInstallInfo, ProgressListener listener) {
    	mJdkInstallInfo = jdkInstallInfo;
    	mListener = listener;
   }
    
    /**
     * Perform the JDK download and installation.
     */
    public void run() {
        String downloadUrl = BuildEnvironment.getJdkDownloadZipFileUrl();
        String tempDir = FileUtils.getTempDir();
        String targetFilenameFullPath = FileUtils.fileSep(tempDir, FileUtils.filenameWithoutPath(downloadUrl));
        
    	// Cancellation is checked after each step, so a cancelled run calls neither onSuccess nor
    	// onError and the listener stays silent.
    	boolean success = downloadFile(downloadUrl, targetFilenameFullPath); 
    	if (success && !mCancelled) {
    		success = unzipFileToFolder(targetFilenameFullPath, mJdkInstallInfo.getJdkFolder());
    	}
    	
    	if (success && ! mCancelled) {
    		// The folder is resolved before setDownloaded(true), so anything that sees the flag
    		// also sees the final JDK folder.
    		resolveJdkFolder();
     		mJdkInstallInfo.setDownloaded(true); // indicates that the process worked            		
     		mListener.onSuccess();
    	}
    	else if (! mCancelled) {
    		// The fallback covers failures that set no message, such as the unzip step returning
    		// false.
    		mListener.onError(mErrorMessage != null ? mErrorMessage : "Unknown error"); //$NON-NLS-1$  // TODO: Should translate
    	}
    	
    }
    
    public void cancel() {
    	mCancelled = true;
    }
    
    public boolean isCancelled() {
    	return mCancelled;
    }
    
    public long getFileSize() {
    	return mFileSize;
    }

    /**
     * Download the JDK as a zip file.
     * @param downloadUrl The download URL.
     * @param targetFilenameFullPath The full path of the file to download to.
     * @return True if the JDK was downloaded successfully; False otherwise.
     */
    private boolean downloadFile(String downloadUrl, String targetFilenameFullPath) {
        boolean success = false;
        try {
            URL url = new URL(downloadUrl);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            
            // getContentLength returns -1 when the length is unknown or exceeds Integer.MAX_VALUE,
            // which the check below filters out.
            long completeFileSize = httpConnection.getContentLength();
            if (completeFileSize > 0) {
            	// only change the file size if the new value is not zero
            	mFileSize = completeFileSize;
            }
            
            BufferedInputStream in = new BufferedInputStream(httpConnection.getInputStream());
            FileOutputStream fos = new FileOutputStream(targetFilenameFullPath);
            BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
            byte[] data = new byte[1024];
            long downloadedFileSize = 0;
            int bytesRead;
            // The flag is tested before every read, so cancelling stops the loop within one
            // 1024-byte block.
            while (! mCancelled && (bytesRead = in.read(data, 0, 1024)) >= 0) {
                downloadedFileSize += bytesRead;
              
                // Example: 5,000,000 of 20,000,000 bytes gives 0.25 * 1000 = 250.
                int currentProgress = mFileSize > 0 ?
                            (int) ((double) downloadedFileSize / (double) mFileSize * 1000)
                        :
                            0;
                mListener.onDownloadProgress(currentProgress, mFileSize);
                
                bout.write(data, 0, bytesRead);
            }
            bout.close();
            in.close();
            
            // A cancel during the loop yields false, which run() treats as a cancel rather than an
            // error.
            success = ! mCancelled;
        } catch (FileNotFoundException e) { 
            mErrorMessage = "JDK file not found on Azul server. You will need to download it yourself from https://azul.com/downloads.";  //TODO: Should translate
        } catch (UnknownHostException e) {
        	mErrorMessage = "Unable to connect to the Azul server. Please check your internet connection.";  // TODO: Should translate
        }  catch (IOException e) {
        	mErrorMessage = "Error downloading JDK: " + e.getMessage();  // TODO: Should translate
        }

        return success;
    }

    /**
     * Unzip the JDK installation files.
     * @param target_filename The filename to unzip
     * @param unzip_dir The directory to unzip to.
     * @return True if the operation was successful.
     */
    private boolean unzipFileToFolder(String target_filename, String unzip_dir) {
		// Sent before extraction so the UI can switch to an indeterminate bar while the zip is
		// extracted.
		mListener.onUnzipping();
    	FileUtils.makeDirectories(unzip_dir);
		return ZipUtils.extractFileToDir(target_filename, unzip_dir);
    }
    
    /**
     * The unzipped files may contain a folder called 'jdk-20.0.1', or similar, below the target folder
     * that is specified. If this is the case, record that folder as the JDK location instead.
     * On the Mac, the jdk folder is nested more deeply under the target folder requiring additional checks.
     */
    private void resolveJdkFolder() {
    	BuildEnvironment build = new BuildEnvironment();
	    String installFolder = mJdkInstallInfo.getJdkFolder();
	    if (OsUtils.isMac()) {
		    String resolved = build.getMacJdkFolder(installFolder);
		    // On the Mac the recorded folder is replaced only when a non-empty nested path is
		    // found.
		    if (resolved != null && ! resolved.isEmpty()) {
		    	mJdkInstallInfo.setJdkFolder(resolved);
		    }
	    }
	    else {
		    // Only one level below is searched; the first valid subfolder wins, and if none is
		    // valid the folder is left as is.
		    if (! build.isJdkDirValid(installFolder)) {
		    	// it is possible that the specified target folder has a folder below it directly called jdk-20.0.1 or similar
		    	// see if that is the case
		    	List<String> subDirs = FileUtils.getSubDirectoryList(installFolder);
		    	if (subDirs != null) {
		    		for (var subDir : subDirs) {
		    			String fullPath = FileUtils.fileSep(installFolder, subDir);
		    			if (build.isJdkDirValid(fullPath)) {
		    				// The JDK is valid one level below the folder that was specified, so update
		    				// the recorded folder.
		    				mJdkInstallInfo.setJdkFolder(fullPath);
		    				break;
		    			}
		    		}
		    	}
		    }
	    }
    }
}
