/*
 * Keeps a list of eSpeak voices that can be looked up by voice code. Voices whose code is already
 * present are skipped. The list sorts by name with the voice named default at the front.
 */
package org.renvaren.app.lib.common.espeak;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EspeakVoices extends ArrayList<EspeakVoice>
{

	// Constructors
	public EspeakVoices()
	{
		super();
	}
	
	public EspeakVoice add(String name, String code)
	{
		EspeakVoice voice = new EspeakVoice(name, code); 
		add(voice);
		return voice;
	}
	
	public void addIfNotAlready(EspeakVoice voice)
	{
		// The lookup is a linear scan by code, so the first voice added with a given code is the
		// one kept and later ones are dropped.
		boolean found = getFromCode(voice.getCode()) != null;
		
		if (!found)
			add(voice);
	}
	
	public EspeakVoice getFromCode(String voiceCode)
	{
		EspeakVoice result = null;
		
		for (EspeakVoice v : this)
		{
			if (v.getCode().equals(voiceCode))
			{
				result = v;
				break;
			}
		}
		
		return result;
	}

	public void sort()
	{
		// The "default" voice is placed first, the rest alphabetically
		Collections.sort(this, new Comparator<EspeakVoice>() {
            @Override
            public int compare(EspeakVoice v1, EspeakVoice v2) {
            	// Example: names "default", "b", "A" sort as default, A, b, because the other
            	// names compare ignoring case.
            	if (v2.getName().equals("default"))
            		return v1.getName().equals("default") ? 0 : 1;
            	else if (v1.getName().equals("default"))
            		return -1;
            	else
            		return v1.getName().compareToIgnoreCase(v2.getName());
            }
		});
	}
}
