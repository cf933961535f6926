/*
 * Numeric ids for build warnings specific to reader apps.
 */
package org.renvaren.app.builder.common.reader.settings;

public class CommonReaderBuildWarningId {
	/**
	 * Values run consecutively from 200 to 213, each used once, with no gaps.
	 */
	public static final int BUILD_WARNING_BOOKS = 200;
	public static final int BUILD_WARNING_BOOK_COLLECTION_NAME = 201;
	public static final int BUILD_WARNING_BOOK_COLLECTION_SHORT_NAME = 202;
	public static final int BUILD_WARNING_BOOK_COLLECTION_NAMES_CHANGE_DEFAULT = 203;
	public static final int BUILD_WARNING_BOOK_MISSING_AUDIO_FILES = 204;
	public static final int BUILD_WARNING_BOOK_INVALID_ID = 205;
	public static final int BUILD_WARNING_AUDIO_FILE_VBR = 206;
	public static final int BUILD_WARNING_AUDIO_FILE_INVALID = 207;
	public static final int BUILD_WARNING_BOOK_COLLECTION_EMPTY = 208;
	public static final int BUILD_WARNING_BOOK_MISSING_STORY_IMAGE = 209;
	public static final int BUILD_WARNING_ASSISTANT_TASKS = 210;
	public static final int BUILD_WARNING_ASSISTANT_PROVIDER = 211;
	public static final int BUILD_WARNING_ASSISTANT_PROVIDER_SETTINGS = 212;
	public static final int BUILD_WARNING_PLAN_TITLE = 213;
}
