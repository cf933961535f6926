package org.renvaren.app.lib.common.espeak;

/**
 * An eSpeak voice: its name, its language code and, for eSpeak NG, the voice file
 * (e.g. "gmw/en-US").
 */
public class EspeakVoice
{
	private String mName;
	private String mCode;
	private String mFile;

	public EspeakVoice(String name, String code)
	{
		this(name, code, null);
	}

	public EspeakVoice(String name, String code, String file)
	{
		mName = name;
		mCode = code;
		mFile = file;
	}

	public String getName()
	{
		return mName;
	}

	public String getCode()
	{
		return mCode;
	}

	public String getFile()
	{
		return mFile;
	}

	/**
	 * The id to select this voice with: the voice file's name without its folder
	 * ("gmw/en-US" gives "en-US"), or the language code when there is no file.
	 */
	public String getVoiceId()
	{
		String result = mCode;
		if (mFile != null && !mFile.trim().isEmpty())
		{
			String file = mFile.trim().replace('\\', '/');
			result = file.substring(file.lastIndexOf('/') + 1);
		}
		return result;
	}
}
