package org.renvaren.app.builder.common.reader.dialog.finetuning;

/**
 * This class captures the information necessary for the fine tuning files
 */
public class FineTuningInfo
{
	/**
	 * The defaults are local, no audio copy, and zip on. Zip stays true until setLocal(true) is
	 * called.
	 */
	private boolean mLocal = true;
	private boolean mCopyAudio = false;
	private boolean mZip = true;
	private String mOutputFolder;

	public FineTuningInfo()
	{
	}

	/**
	 * Gets a value indicating whether the user is copying this to their own computer.
	 */
	public boolean isLocal()
	{
		return mLocal;
	}

	/**
	 * Sets the local flag
	 */
	public void setLocal(boolean value)
	{
		// Setting local to true also turns off copy audio and zip. Setting it to false leaves both
		// flags as they are.
		mLocal = value;
		if (value)
		{	// If user is on this computer, no need to copy audio or zip the files
			setCopyAudio(false);
			setZip(false);
		}
	}

	/**
	 * Gets a value indicating whether audio should be copied.
	 */
	public boolean isCopyAudio()
	{
		return mCopyAudio;
	}

	/**
	 * Sets the copy audio flag
	 */
	public void setCopyAudio(boolean value)
	{
		mCopyAudio = value;
	}

	/**
	 * The folder for the output files
	 */
	public String getOutputFolder()
	{
		return mOutputFolder;
	}

	/**
	 * Sets the output folder.
	 * @param outputFolder Where to store the export.
	 */
	public void setOutputFolder(String outputFolder)
	{
		mOutputFolder = outputFolder;
	}

	/**
	 * Determines if the files should be zipped
	 */
	public boolean isZip()
	{
		return mZip;
	}

	/**
	 * Sets the zip flag
	 */
	public void setZip(boolean zip)
	{
		mZip = zip;
	}
}
