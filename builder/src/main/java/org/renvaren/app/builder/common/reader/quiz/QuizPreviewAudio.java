/*
 * Resolves a quiz audio filename to a playable file path and plays it through one shared clip
 * player, passing the completion callback along. Lookup tries the book's audio clips, then the
 * library's, then the data directory through FileManager, and finally a file of the same base name
 * in the build environment's quiz audio folder. stop stops that one player.
 */
package org.renvaren.app.builder.common.reader.quiz;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.AudioClipPlayer;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.AudioClips;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;

/**
 * Audio playback support for quiz preview.
 */
public class QuizPreviewAudio {
	private final AppLibrary mLibrary;
	private final Settings mSettings;
	private final AudioClipPlayer mPlayer = new AudioClipPlayer();

	public QuizPreviewAudio(AppLibrary library, Settings settings) {
		mLibrary = library;
		mSettings = settings;
	}

	public void play(Book book, String audioFilename, Runnable onComplete) {
		mPlayer.play(getFullAudioFilename(book, audioFilename), onComplete);
	}

	public void stop() {
		mPlayer.stop();
	}

	/**
	 * Returns an empty string for a blank name, and a blank result when none of the lookups finds
	 * a file.
	 */
	private String getFullAudioFilename(Book book, String audioFilename) {
		String result = "";
		if (StringUtils.isNotBlank(audioFilename)) {
			AudioFileInfo audioInfo = findAudioClip(book.getAudioClips(), audioFilename);
			if (audioInfo == null)
				audioInfo = findAudioClip(mLibrary.getAudioClips(), audioFilename);

			// A matching clip entry's filename takes precedence; otherwise the given name is used
			// as it stands.
			String filename = (audioInfo != null) ? audioInfo.getFilename() : audioFilename;
			result = FileManager.getFullAudioFilename(filename, mLibrary.getDataDir());
			if (StringUtils.isBlank(result)) {
				// Only the base name is kept, so "sounds/right.mp3" is looked for as
				// quiz/right.mp3 under the ADK audio directory.
				String defaultFilename = FileUtils.fileSep(mSettings.getBuildEnv().getAdkAudioDir(), "quiz",
					StringUtils.filenameWithoutPath(audioFilename));
				if (FileUtils.fileExists(defaultFilename))
					result = defaultFilename;
			}
		}
		return result;
	}

	private AudioFileInfo findAudioClip(AudioClips audioClips, String audioFilename) {
		return (audioClips != null) ? audioClips.getAudioClipForFilename(audioFilename) : null;
	}
}
