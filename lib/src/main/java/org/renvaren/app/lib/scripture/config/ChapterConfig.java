package org.renvaren.app.lib.scripture.config;

import org.renvaren.app.lib.common.config.ImageMotion;

/**
 * Settings of one chapter of a book that are kept in the app config: the published chapter
 * character, the chapter image and its motion.
 */
public class ChapterConfig {
	private final int mChapterNum;
	private String mPublishedCharacter;
	private String mImageFilename;
	private ImageMotion mImageMotion;

	/**
	 * Only the chapter number is fixed. The published character, image filename and motion stay
	 * null until they are set.
	 */
	public ChapterConfig(int chapterNum) {
		mChapterNum = chapterNum;
	}

	public int getChapterNum() {
		return mChapterNum;
	}

	public String getPublishedCharacter() {
		return mPublishedCharacter;
	}

	public void setPublishedCharacter(String publishedCharacter) {
		mPublishedCharacter = publishedCharacter;
	}

	public String getImageFilename() {
		return mImageFilename;
	}

	public void setImageFilename(String imageFilename) {
		mImageFilename = imageFilename;
	}

	public ImageMotion getImageMotion() {
		return mImageMotion;
	}

	public void setImageMotion(ImageMotion imageMotion) {
		mImageMotion = imageMotion;
	}
}
