/*
 * Holds the fields of one audio Bible fileset as plain getters and setters with no checks, so any
 * field may be null. The combo box and the table row show VName in preference to Name when it is
 * not blank, and the combo box matches entries by fileset id.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

class FcbhAudioBible
{
	private String mName;
	private String mVName;
	private String mFilesetId;
	private String mType;
	private String mBibleId;

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public String getVName()
	{
		return mVName;
	}

	public void setVName(String vName)
	{
		mVName = vName;
	}

	public String getFilesetId()
	{
		return mFilesetId;
	}

	public void setFilesetId(String filesetId)
	{
		mFilesetId = filesetId;
	}

	public String getType()
	{
		return mType;
	}

	public void setType(String type)
	{
		mType = type;
	}

	public String getBibleId()
	{
		return mBibleId;
	}

	public void setBibleId(String bibleId)
	{
		mBibleId = bibleId;
	}
}
