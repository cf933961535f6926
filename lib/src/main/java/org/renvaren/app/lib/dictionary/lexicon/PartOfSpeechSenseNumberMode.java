package org.renvaren.app.lib.dictionary.lexicon;

/**
 * Three constants for how parts of speech and sense numbers relate.
 */
public enum PartOfSpeechSenseNumberMode
{
	NO_SENSE_NUMBER,
	
	ONE_PART_OF_SPEECH_MANY_SENSE_NUMBERS,

	PART_OF_SPEECH_PER_SENSE_NUMBER
}
