package org.renvaren.app.builder.common.audio.convert;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.common.media.MediaOptions;

/**
 * Runs optional source preparation before media ffmpeg conversion.
 */
public interface ConvertAudioProcessing {

	/***************************************************************************
	 * Progress callback for file preparation.
	 **************************************************************************/
	interface ProgressListener {

		/***********************************************************************
		 * Reports progress.
		 *
		 * @param current    current item number
		 * @param total      total number of items
		 * @param infoText   current file or status text
		 **********************************************************************/
		void onProgress(int current, int total, String infoText);
	}

	/***************************************************************************
	 * Prepares the input files for conversion and returns their output path in
	 * input/output mappings.
	 *
	 * @param inputFiles       original input files
	 * @param outputFiles      mapping of original input file to requested output
	 *                         file
	 * @param progressListener callback for progress updates
	 *
	 * @return mapping of original input file to converted output file
	 *
	 * @throws InterruptedException if interrupted
	 **************************************************************************/
	Map<File, String> prepareFiles(List<File> inputFiles, Map<File, String> outputFiles,
			ProgressListener progressListener) throws InterruptedException;

	/***************************************************************************
	 * Returns the ffmpeg audio filter needed by the converted files.
	 *
	 * @return the ffmpeg audio filter
	 **************************************************************************/
	String getAudioFilter();

	/***************************************************************************
	 * Builds output options for a converted output file.
	 *
	 * @param outputFile    converted output file
	 * @param audioFilter   ffmpeg audio filter
	 * @param options       default media options
	 *
	 * @return media options to use for ffmpeg
	 **************************************************************************/
	MediaOptions buildOutputOptions(File outputFile, String audioFilter, MediaOptions options);

	/***************************************************************************
	 * Removes temporary files.
	 **************************************************************************/
	void cleanUp();
}
