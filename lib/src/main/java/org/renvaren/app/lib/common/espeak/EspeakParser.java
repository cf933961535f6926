/*
 * Builds an EspeakVoice from the lines of a voice file, taking the voice name from a name line and
 * the voice code from the file name.
 */
package org.renvaren.app.lib.common.espeak;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;

public class EspeakParser
{
	// Constructors
	public EspeakParser()
	{
	}

	public EspeakVoice readVoiceFromLines(String filename, List<String> lines)
	{
		EspeakVoice voice = null;
		Pattern pattern = Pattern.compile("(name|language|gender|phonemes|replace)(?:\\s)+(.*)");
	
		String name = "";
		for (String line : lines)
		{
			Matcher m = pattern.matcher(line);
			if (m.find())
			{
				String param = m.group(1);
				String value = m.group(2);

				// Only name lines are used, and when several lines match, the last one wins.
				if (param.equals("name"))
					name = value;
			}
		}
		
		// With no non-blank name, no voice is built and null is returned.
		if (StringUtils.isNotBlank(name))
		{
			String code = StringUtils.filenameWithoutPathAndExt(filename);
			voice = new EspeakVoice(name, code);
		}
		
		return voice;
	}
}
