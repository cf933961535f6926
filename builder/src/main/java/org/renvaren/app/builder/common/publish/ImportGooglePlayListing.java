package org.renvaren.app.builder.common.publish;

/**
 * What an import of a Google Play store listing needs: where the listing comes from (a downloaded
 * zip file, or the Play service through a JSON key), the app's package and the output folders.
 */
public class ImportGooglePlayListing {

	public enum Source {
		DOWNLOAD,
		SERVICE
	}

	/**
	 * The source defaults to DOWNLOAD and every path starts as "", so nothing here is null until a
	 * setter is given null.
	 */
	private Source mSource = Source.DOWNLOAD;
	private String mPackageName = "";
	private String mJsonKeyFilepath = "";
	private String mPlayListingZipFilepath = "";
	/**
	 * getImportFromGooglePlayScript creates this folder and passes it to fastlane as the metadata
	 * path.
	 */
	private String mOutputDir = "";
	private String mProjectOutputDir = "";

	public Source getSource() { return mSource; }
	public void setSource(Source source) { mSource = source; }

	public String getPackageName() { return mPackageName; }
	public void setPackageName(String packageName) { mPackageName = packageName; }

	public String getJsonKeyFilepath() { return mJsonKeyFilepath; }
	public void setJsonKeyFilepath(String filepath) { mJsonKeyFilepath = filepath; }

	public String getPlayListingZipFilepath() { return mPlayListingZipFilepath; }
	public void setPlayListingZipFilepath(String filepath) { mPlayListingZipFilepath = filepath; }

	public String getOutputDir() { return mOutputDir; }
	public void setOutputDir(String dir) { mOutputDir = dir; }

	public String getProjectOutputDir() { return mProjectOutputDir; }
	public void setProjectOutputDir(String dir) { mProjectOutputDir = dir; }
}
