package org.renvaren.app.builder.common.reader.writer;

/**
 * One entry of the batch JSON file handed to the dido aligner: the audio and phrase files of a
 * chapter, the timing file to write and the aligner's task parameters.
 */
public class AeneasTask {
	public String description;
	public String audioFilename;
	public String phraseFilename;
	public String outputFilename;
	public String parameters;
}
