/*
 * Builds a phone audio bar as CSS, HTML markup and a script, and splices them into a page's HTML.
 * The setters only fill this instance's fields: phrase and section times, which buttons show,
 * texts, speed, timer, repeat modes and layout. insertIntoHtml then reads those fields through
 * getCss, getHtml and getJavaScript, so every setter must run before it. The generated script
 * drives the page element with id 'audio' and sends the LINK_ strings to window.appBuilderViewer.
 * Through useViewerAudio it can hand playback to window.appBuilderAudio. Speed and timer choices
 * appear as popups built here, or as PhoneListDialogHtml dialogs when one is set.
 */
package org.renvaren.app.builder.common.reader.writer.phone;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.renvaren.app.builder.common.writer.phone.PhoneListDialogHtml;
import org.renvaren.app.lib.common.config.PlayPauseButtonStyle;

/**
 * Inserts a custom audio bar into the bottom toolbar of a phone page, in place of the page's
 * audio player controls.
 */
public class PhoneAudioBarHtml
{
	/**
	 * goToChapter sends one of these four links. The -PLAY variants are chosen when audio was
	 * playing at the time, and onEnded always asks for play.
	 */
	public static final String LINK_PREVIOUS_CHAPTER = "AUDIO-PREVIOUS-CHAPTER";
	public static final String LINK_NEXT_CHAPTER = "AUDIO-NEXT-CHAPTER";
	public static final String LINK_NEXT_CHAPTER_PLAY = "AUDIO-NEXT-CHAPTER-PLAY";
	public static final String LINK_PREVIOUS_CHAPTER_PLAY = "AUDIO-PREVIOUS-CHAPTER-PLAY";
	/**
	 * appAudioToggle sends one of these two links after flipping the html.audio-off class.
	 */
	public static final String LINK_AUDIO_ON = "AUDIO-ON";
	public static final String LINK_AUDIO_OFF = "AUDIO-OFF";
	/**
	 * The speed is appended with one decimal, e.g. "AUDIO-SPEED-1.2". The repeat prefix gets the
	 * new mode key, and the timer prefix the minutes, with "AUDIO-TIMER-0" sent when a countdown
	 * runs out.
	 */
	public static final String LINK_SPEED_PREFIX = "AUDIO-SPEED-";
	public static final String LINK_REPEAT_PREFIX = "AUDIO-REPEAT-";
	public static final String LINK_TIMER_PREFIX = "AUDIO-TIMER-";
	/**
	 * Timer choices in minutes. They are matched by index with the choice texts given to setTimer.
	 * Zero turns the timer off, because the script's setTimer then sets timerEnd to 0.
	 */
	public static final int[] TIMER_MINUTES = { 0, 1, 5, 10, 15, 20, 30, 40 };
	/**
	 * Repeat mode keys. Each one is used as a data-mode value, as a CSS class on an svg group and
	 * in script string comparisons, all without escaping. So any mode added must contain no
	 * quotes, spaces or characters special to CSS selectors.
	 */
	public static final String REPEAT_OFF_CONTINUE = "repeat-off-continue";
	public static final String REPEAT_OFF_STOP = "repeat-off-stop";
	public static final String REPEAT_PAGE = "repeat-page";
	public static final String REPEAT_SELECTION = "repeat-selection";
	/**
	 * Script call for the app bar's audio toggle button. The function is defined globally by
	 * getJavaScript.
	 */
	public static final String TOGGLE_AUDIO_SCRIPT = "appAudioToggle()";

	/**
	 * Playback rates offered, in this order. formatSpeed turns each into one decimal, and that
	 * string is the data-speed value, the speedNames key and the list dialog value. The entries
	 * must therefore stay distinct at one decimal. The 1.0 entry is shown with the normal-speed
	 * text.
	 */
	private static final double[] SPEEDS = {
		0.4, 0.6, 0.7, 0.8, 0.9, 1.0, 1.1, 1.2, 1.3, 1.4, 1.6 };
	/**
	 * In backSection, a position less than this many seconds after the range start counts as "at
	 * the start", so the start button tries the previous chapter.
	 */
	private static final int PREVIOUS_CHAPTER_SECONDS = 3;
	/**
	 * How long a repeat hint stays shown, in milliseconds, after the most recent showHint call.
	 */
	private static final int REPEAT_HINT_MS = 1500;

	/**
	 * Icon constants are SVG fragments that addButton places inside a 24 by 24 viewBox.
	 */
	private static final String ICON_SKIP_PREVIOUS =
		"<path d=\"M6 6h2v12H6zm3.5 6l8.5 6V6z\"/>";
	private static final String ICON_SKIP_NEXT =
		"<path d=\"M6 18l8.5-6L6 6v12zM16 6v12h2V6h-2z\"/>";
	private static final String ICON_PHRASE_BACK =
		"<path d=\"M11 18V6l-8.5 6 8.5 6zm.5-6l8.5 6V6l-8.5 6z\"/>";
	private static final String ICON_PHRASE_FORWARD =
		"<path d=\"M4 18l8.5-6L4 6v12zm9-12v12l8.5-6L13 6z\"/>";
	/**
	 * A bare path, shared by both 10-second icons so they differ only by a mirror transform.
	 */
	private static final String PATH_REPLAY =
		"M12 5V1L7 6l5 5V7c3.31 0 6 2.69 6 6s-2.69 6-6 6-6-2.69-6-6H4c0 4.42 3.58 8 8 8s8-3.58 8-8-3.58-8-8-8z";
	/**
	 * Built during class initialization, so getSecondsText must stay static and free of instance
	 * state.
	 */
	private static final String ICON_BACK_10 =
		"<path d=\"" + PATH_REPLAY + "\"/>" +
		getSecondsText();
	/**
	 * matrix(-1 0 0 1 24 0) maps x to 24 - x, flipping the path within the 24-unit viewBox. The
	 * appended "10" text is outside the transform, so its digits are not mirrored.
	 */
	private static final String ICON_FORWARD_10 =
		"<path transform=\"matrix(-1 0 0 1 24 0)\" d=\"" + PATH_REPLAY + "\"/>" +
		getSecondsText();
	/**
	 * Play/pause pairs for each PlayPauseButtonStyle. getPlayPauseIcons wraps them in icon-play
	 * and icon-pause groups, and CSS shows one according to the button's playing class.
	 */
	private static final String ICON_PLAY_ARROW =
		"<path d=\"M8 5v14l11-7z\"/>";
	private static final String ICON_PAUSE_ARROW =
		"<path d=\"M6 19h4V5H6v14zm8-14v14h4V5h-4z\"/>";
	private static final String ICON_PLAY_FILLED_CIRCLE =
		"<path d=\"" +
		"M12 2C6.48 2 2 6.48 2 12s4.48 10 10 10 10-4.48 10-10S17.52 2 12 2zm-2 14.5v-9l6 4.5-6 4.5z" +
		"\"/>";
	private static final String ICON_PAUSE_FILLED_CIRCLE =
		"<path d=\"" +
		"M12 2C6.48 2 2 6.48 2 12s4.48 10 10 10 10-4.48 10-10S17.52 2 12 2zm-1 14H9V8h2v8zm4 0h-2V8h2v8z" +
		"\"/>";
	private static final String ICON_PLAY_OUTLINE_CIRCLE =
		"<path d=\"" +
		"M10 16.5l6-4.5-6-4.5v9zM12 2C6.48 2 2 6.48 2 12s4.48 10 10 10 10-4.48 10-10S17.52 2 12 2zm0 18c-4.41 0-8-3.59-8-8s3.59-8 8-8 8 3.59 8 8-3.59 8-8 8z" +
		"\"/>";
	private static final String ICON_PAUSE_OUTLINE_CIRCLE =
		"<path d=\"" +
		"M9 16h2V8H9v8zm3-14C6.48 2 2 6.48 2 12s4.48 10 10 10 10-4.48 10-10S17.52 2 12 2zm0 18c-4.41 0-8-3.59-8-8s3.59-8 8-8 8 3.59 8 8-3.59 8-8 8zm1-4h2V8h-2v8z" +
		"\"/>";

	/**
	 * Sizes in CSS pixels used by getCss. The normal or large play size and bar height are picked
	 * by mPlayButtonLarge, e.g. 72px icon and 76px height when large.
	 */
	private static final int BUTTON_ICON_SIZE = 36;
	private static final int SIDE_BUTTON_ICON_SIZE = 24;
	private static final int PLAY_BUTTON_SIZE_NORMAL = 48;
	private static final int PLAY_BUTTON_SIZE_LARGE = 72;
	private static final int BUTTONS_HEIGHT_NORMAL = 56;
	private static final int BUTTONS_HEIGHT_LARGE = 76;
	private static final int AUDIO_ONLY_EXTRA_HEIGHT = 28;
	/**
	 * scale(0.025) shrinks this path's coordinates to fit the 24-unit viewBox, e.g. a coordinate
	 * of 880 lands at 22.
	 */
	private static final String ICON_TIMER =
		"<path transform=\"scale(0.025)\" d=\"" +
		"M360,120L360,40L600,40L600,120L360,120ZM440,560L520,560L520,320L440,320L440,560ZM340.5,851.5Q275,823 226,774Q177,725 148.5,659.5Q120,594 120,520Q120,446 148.5,380.5Q177,315 226,266Q275,217 340.5,188.5Q406,160 480,160Q542,160 599,180Q656,200 706,238L762,182L818,238L762,294Q800,344 820,401Q840,458 840,520Q840,594 811.5,659.5Q783,725 734,774Q685,823 619.5,851.5Q554,880 480,880Q406,880 340.5,851.5ZM678,718Q760,636 760,520Q760,404 678,322Q596,240 480,240Q364,240 282,322Q200,404 200,520Q200,636 282,718Q364,800 480,800Q596,800 678,718Z" +
		"\"/>";
	/**
	 * Shown on the toolbar side menu button only when both speed and timer are enabled.
	 */
	private static final String ICON_MORE_VERT =
		"<path d=\"M12 8c1.1 0 2-.9 2-2s-.9-2-2-2-2 .9-2 2 .9 2 2 2zm0 2c-1.1 0-2 .9-2 2s.9 2 2 2 2-.9 2-2-.9-2-2-2zm0 6c-1.1 0-2 .9-2 2s.9 2 2 2 2-.9 2-2-.9-2-2-2z\"/>";
	private static final String ICON_SPEED =
		"<path d=\"M20.38 8.57l-1.23 1.85a8 8 0 0 1-.22 7.58H5.07A8 8 0 0 1 15.58 6.85l1.85-1.23A10 10 0 0 0 3.35 19a2 2 0 0 0 1.72 1h13.85a2 2 0 0 0 1.74-1 10 10 0 0 0-.27-10.44zm-9.79 6.84a2 2 0 0 0 2.83 0l5.66-8.49-8.49 5.66a2 2 0 0 0 0 2.83z\"/>";
	private static final String ICON_REPEAT_OFF_CONTINUE =
		// two right arrows, no bar
		"<path d=\"M3 7h12V4.5L20 8l-5 3.5V9H3zm0 8h12v-2.5L20 16l-5 3.5V17H3z\"/>";
	private static final String ICON_REPEAT_OFF_STOP =
		// two right arrows and a bar
		"<path d=\"M2 7h11V4.5L18 8l-5 3.5V9H2zm0 8h11v-2.5L18 16l-5 3.5V17H2zM19 4h2v16h-2z\"/>";
	private static final String ICON_REPEAT_PAGE =
		// rectangular repeat
		"<path d=\"M7 7h10v3l4-4-4-4v3H5v6h2V7zm10 10H7v-3l-4 4 4 4v-3h12v-6h-2v4z\"/>";
	private static final String ICON_REPEAT_SELECTION =
		// rectangular repeat with a 1 inside
		"<path d=\"M7 7h10v3l4-4-4-4v3H5v6h2V7zm10 10H7v-3l-4 4 4 4v-3h12v-6h-2v4zm-4-2V9h-1l-2 1v1h1.5v4H13z\"/>";
	/**
	 * Unlike the other icons, these two are complete svg elements, because getAudioOnOffIcons
	 * hands them to markup outside addButton. Their audio-icon-on and audio-icon-off classes match
	 * the last rules of getCss.
	 */
	private static final String ICON_VOLUME_UP =
		"<svg class=\"audio-icon-on\" viewBox=\"0 0 24 24\" aria-hidden=\"true\">" +
		"<path d=\"M3 9v6h4l5 5V4L7 9H3zm13.5 3c0-1.77-1.02-3.29-2.5-4.03v8.05c1.48-.73 2.5-2.25 2.5-4.02zM14 3.23v2.06c2.89.86 5 3.54 5 6.71s-2.11 5.85-5 6.71v2.06c4.01-.91 7-4.49 7-8.77s-2.99-7.86-7-8.77z\"/>" +
		"</svg>";
	private static final String ICON_VOLUME_MUTE =
		"<svg class=\"audio-icon-off\" viewBox=\"0 0 24 24\" aria-hidden=\"true\">" +
		"<path d=\"M7 9v6h4l5 5V4l-5 5H7z\"/>" +
		"</svg>";

	/**
	 * Returns the audio on/off icon pair shown by the toolbar audio toggle button; html.audio-off
	 * decides which one is displayed.
	 */
	public static String getAudioOnOffIcons()
	{
		// Both icons are always emitted, and CSS hides one of them depending on html.audio-off.
		return ICON_VOLUME_UP + ICON_VOLUME_MUTE;
	}

	/**
	 * Colors are inserted verbatim into CSS values, e.g. "#3366CC". The play icon color also fills
	 * the played part of the seek bar and marks the selected popup items.
	 */
	private final String mBackgroundColor;
	private final String mIconColor;
	private final String mPlayIconColor;
	/**
	 * mPhraseStarts and mPhraseVerses are parallel lists: entry i is the start time in seconds and
	 * the verse key of phrase i. updateSelection groups neighbouring phrases with equal verse
	 * keys.
	 */
	private final List<Double> mPhraseStarts = new ArrayList<Double>();
	private final List<String> mPhraseVerses = new ArrayList<String>();
	/**
	 * Start times in seconds that backSection and forwardSection step between. When the list is
	 * empty, the start button goes to the range start and the end button goes to the next chapter
	 * or the end.
	 */
	private final List<Double> mSectionStarts = new ArrayList<Double>();
	private boolean mSkipSecondsShown = false;
	private boolean mSeekBarShown = false;
	private boolean mSpeedShown = false;
	/**
	 * Prefix of the combined menu's speed item. updateMenuTitles joins it with a space to the
	 * speed name.
	 */
	private String mSpeedMenuItemText = "";
	private boolean mTimerShown = false;
	private String mTimerTitle = "";
	private final List<String> mTimerChoiceTexts = new ArrayList<String>();
	/**
	 * The timer choice shown as selected. mTimerRemainingMs is the time left when the page is
	 * built; the script turns it into an absolute end time with Date.now().
	 */
	private int mTimerMinutes = 0;
	private long mTimerRemainingMs = 0;
	private String mSpeedTitle = "";
	private String mSpeedNormalText = "";
	/**
	 * Initial rate. Popup items match it within 0.01, and list dialogs match it by its one-decimal
	 * text.
	 */
	private double mSpeed = 1.0;
	/**
	 * When this stays null, speed and timer lists are built as popups instead of dialogs.
	 */
	private PhoneListDialogHtml mListDialogs;
	private boolean mHasPreviousChapter = false;
	private boolean mHasNextChapter = false;
	private boolean mAutoPlay = false;
	private boolean mAudioOn = true;
	/**
	 * Swaps which side the repeat and menu buttons take and anchors popups on the left. The bar
	 * itself is still marked dir=ltr.
	 */
	private boolean mRightToLeft = false;
	private boolean mAudioOnly = false;
	private PlayPauseButtonStyle mPlayButtonStyle = PlayPauseButtonStyle.ARROW;
	private boolean mPlayButtonLarge = false;
	/**
	 * Mode keys mapped to their hints. Insertion order is the order the repeat button cycles
	 * through, and getJavaScript relies on keys and values staying index-aligned. Adding a mode
	 * again replaces its hint but keeps its place.
	 */
	private final Map<String, String> mRepeatModes = new LinkedHashMap<String, String>();
	private boolean mRepeatButtonShown = false;
	/**
	 * If this mode was never added, no repeat icon matches it. nextRepeatMode then finds index -1,
	 * so the first click selects the first added mode.
	 */
	private String mRepeatMode = REPEAT_OFF_STOP;
	/**
	 * Pause before a selection repeats, in milliseconds, used by repeatSelection in the script.
	 */
	private int mRepeatSelectionWaitMs = 2000;
	private String mHintTextColor = "#000000";
	private String mHintBackgroundColor = "#FFFFFF";

	/**
	 * The three colors are CSS color values used as they are; the other settings keep their field
	 * defaults until a setter changes them.
	 */
	public PhoneAudioBarHtml(String backgroundColor,
		String iconColor,
		String playIconColor)
	{
		mBackgroundColor = backgroundColor;
		mIconColor = iconColor;
		mPlayIconColor = playIconColor;
	}

	/**
	 * Sets the phrase boundaries (in seconds) and the verse each phrase belongs to.
	 */
	public void setPhrases(List<Double> starts, List<String> verses)
	{
		// Both lists are replaced, not appended to. The caller's lists are copied element by
		// element, so later changes to them do not reach this bar.
		mPhraseStarts.clear();
		mPhraseStarts.addAll(starts);
		mPhraseVerses.clear();
		mPhraseVerses.addAll(verses);
	}

	/**
	 * Sets the section boundaries (in seconds) that the start and end buttons navigate among.
	 */
	public void setSectionStarts(List<Double> starts)
	{
		mSectionStarts.clear();
		mSectionStarts.addAll(starts);
	}

	/**
	 * Sets whether buttons that skip 10 seconds back and forward are shown when there are no
	 * phrases.
	 */
	public void setSkipSecondsShown(boolean value)
	{
		// Only the toolbar layout reads this flag, and phrases override it. The audio-only layout
		// always shows the 10-second buttons.
		mSkipSecondsShown = value;
	}

	/**
	 * Sets whether the seek bar with the current time and the recording length is shown.
	 */
	public void setSeekBarShown(boolean value)
	{
		mSeekBarShown = value;
	}

	/**
	 * Shows the speed button and sets its texts and the current speed.
	 */
	public void setSpeed(String title, String menuItemText, String normalText, double speed)
	{
		// Calling this is the only way to enable the speed button. Nothing turns it off again on
		// the same instance.
		mSpeedShown = true;
		mSpeedTitle = title;
		mSpeedMenuItemText = menuItemText;
		mSpeedNormalText = normalText;
		mSpeed = speed;
	}

	/**
	 * Shows the timer button and sets its texts, the chosen minutes and the remaining time.
	 */
	public void setTimer(String title, List<String> choiceTexts, int minutes, long remainingMs)
	{
		// Enables the timer. The choice texts are matched by index to TIMER_MINUTES; missing texts
		// fall back to the minute number in the lists.
		mTimerShown = true;
		mTimerTitle = title;
		mTimerChoiceTexts.clear();
		mTimerChoiceTexts.addAll(choiceTexts);
		mTimerMinutes = minutes;
		mTimerRemainingMs = remainingMs;
	}

	/**
	 * True when a speed or timer control exists, which decides whether the toolbar layout gets a
	 * menu side button.
	 */
	private boolean hasAudioMenu()
	{
		return mSpeedShown || mTimerShown;
	}

	/**
	 * Sets whether the start/end buttons at the ends of the recording go to the previous/next
	 * chapter.
	 */
	public void setChapterNavigation(boolean hasPrevious, boolean hasNext)
	{
		mHasPreviousChapter = hasPrevious;
		mHasNextChapter = hasNext;
	}

	/**
	 * Sets the initial repeat mode.
	 */
	public void setRepeatMode(String mode)
	{
		mRepeatMode = mode;
	}

	/**
	 * Adds a repeat mode that the repeat button cycles through, with the hint shown when the mode
	 * is selected (none if null or empty).
	 */
	public void addRepeatMode(String mode, String hint)
	{
		// Adding any mode makes the repeat button appear. A null hint is stored as an empty
		// string, and showHint then shows nothing because the text is falsy.
		mRepeatButtonShown = true;
		mRepeatModes.put(mode, (hint != null) ? hint : "");
	}

	/**
	 * Sets the repeat details: milliseconds to wait before repeating a selection, and the
	 * hint colors.
	 */
	public void setRepeatDetails(int selectionWaitMs, String hintTextColor, String hintBackgroundColor)
	{
		mRepeatSelectionWaitMs = selectionWaitMs;
		mHintTextColor = hintTextColor;
		mHintBackgroundColor = hintBackgroundColor;
	}

	/**
	 * Sets the style of the play/pause button: the icon and whether the button is large.
	 */
	public void setPlayButton(PlayPauseButtonStyle style, boolean large)
	{
		// A null style falls back to the arrow icons, so getPlayPauseIcons never switches on null.
		mPlayButtonStyle = (style != null) ? style : PlayPauseButtonStyle.ARROW;
		mPlayButtonLarge = large;
	}

	/**
	 * Sets whether the audio bar should be mirrored for right-to-left layouts.
	 */
	public void setRightToLeft(boolean value)
	{
		mRightToLeft = value;
	}

	/**
	 * Sets whether the recording plays automatically when the page loads, unless audio is off.
	 */
	public void setAutoPlay(boolean value)
	{
		mAutoPlay = value;
	}

	/**
	 * Sets the initial audio on/off state for this page.
	 */
	public void setAudioOn(boolean value)
	{
		mAudioOn = value;
	}

	/**
	 * Sets the list dialogs used for the speed and timer lists instead of popups.
	 */
	public void setListDialogs(PhoneListDialogHtml dialogs)
	{
		mListDialogs = dialogs;
	}

	/**
	 * Sets whether the audio only layout is used: the seek bar, transport buttons underneath
	 * ("goToStart - back10 - play - forward10 - goToEnd"), then an option line
	 * ("repeat button - speed button - timer button").
	 */
	public void setAudioOnly(boolean value)
	{
		mAudioOnly = value;
	}

	/**
	 * Inserts the audio bar CSS into the head and the audio bar markup and JavaScript into the
	 * bottom toolbar; list dialogs go before the end of the body.
	 */
	public String insertIntoHtml(String html)
	{
		// Example: for "<head></head><body><div id="toolbar-bottom">…</body>" the style block ends
		// up just before </head>. The bar markup and script follow the toolbar's opening tag, and
		// any dialogs go before </body>.
		String result = html;
		String tag = "<div id=\"toolbar-bottom\">";
		int headEnd = result.indexOf("</head>");
		int center = result.indexOf(tag);
		// Both markers must exist, with the toolbar tag after </head>; otherwise the HTML is
		// returned unchanged.
		if (headEnd >= 0 && center > headEnd)
		{
			// Inserting right after the opening tag makes the bar the first child of
			// #toolbar-bottom, ahead of its existing audio player, which the CSS hides.
			int insertEnd = center + tag.length();
			// The list dialog CSS goes into the same style block.
			String styles = getCss() + (hasListDialogs() ? mListDialogs.getCss() : "");
			// The substring cuts use the indexes found before any insertion. That is why the head
			// part, which comes first in the string, is handled in the same expression as the
			// toolbar part.
			result = result.substring(0, headEnd) +
				"<style type=\"text/css\">\n" +
				styles +
				"</style>\n" +
				result.substring(headEnd, insertEnd) + "\n" +
				getHtml() +
				getJavaScript() +
				result.substring(insertEnd);
			// The dialog markup goes just before the end of the body.
			if (hasListDialogs())
			{
				// The search runs on the already modified string and uses the last </body>. If
				// there is none, the dialogs are left out, while their CSS has already been added.
				int bodyEnd = result.lastIndexOf("</body>");
				if (bodyEnd >= 0)
				{
					result = result.substring(0, bodyEnd) +
						getListDialogsHtml() +
						result.substring(bodyEnd);
				}
			}
		}
		return result;
	}

	/**
	 * Whether list dialogs are used instead of popups for the speed/timer lists.
	 */
	private boolean hasListDialogs()
	{
		// Dialogs are used only when they were set and there is a speed or timer list to show.
		return (mListDialogs != null) && (mSpeedShown || mTimerShown);
	}

	/**
	 * Gets the speed/timer list dialogs, with the current choice preselected.
	 */
	private String getListDialogsHtml()
	{
		// Values are the one-decimal speed texts and minute numbers, in SPEEDS and TIMER_MINUTES
		// order. The script's speedValues and timerValues follow the same order, so a chosen index
		// maps back to the same value. The current value is preselected by text, e.g. mSpeed 1.2
		// matches "1.2".
		StringBuilder sb = new StringBuilder();
		if (mSpeedShown)
		{
			String[] titles = new String[SPEEDS.length];
			String[] values = new String[SPEEDS.length];
			for (int i = 0; i < SPEEDS.length; i++)
			{
				titles[i] = getSpeedText(SPEEDS[i]);
				values[i] = formatSpeed(SPEEDS[i]);
			}
			sb.append(mListDialogs.getHtml("app-audio-speed-list", mSpeedTitle, titles, values,
				formatSpeed(mSpeed)));
		}
		if (mTimerShown)
		{
			String[] titles = new String[TIMER_MINUTES.length];
			String[] values = new String[TIMER_MINUTES.length];
			for (int i = 0; i < TIMER_MINUTES.length; i++)
			{
				// When fewer choice texts than TIMER_MINUTES were given, the remaining titles are
				// the minute numbers, e.g. "40".
				titles[i] = (i < mTimerChoiceTexts.size()) ? mTimerChoiceTexts.get(i) :
					String.valueOf(TIMER_MINUTES[i]);
				values[i] = String.valueOf(TIMER_MINUTES[i]);
			}
			sb.append(mListDialogs.getHtml("app-audio-timer-list", mTimerTitle, titles, values,
				String.valueOf(mTimerMinutes)));
		}
		// The dialog script is added once, after all dialogs.
		sb.append(mListDialogs.getScript());
		return sb.toString();
	}

	/**
	 * Rule order matters where specificity is equal. The bar is hidden by default and shown only
	 * by the more specific html.phone-frame rule.
	 */
	private String getCss()
	{
		StringBuilder sb = new StringBuilder();

		// Hide the audio bar outside the phone frame.
		addLine(sb, ".app-audio-bar { display: none; }");

		// The audio bar replaces the audio player in the bottom toolbar, which is hidden when
		// audio is off.
		addLine(sb,
			"html.phone-frame #toolbar-bottom { " +
			"background: " + mBackgroundColor + "; " +
			"}");
		// Within the phone frame, the page's own audio player is hidden and the whole toolbar
		// disappears while audio is off; appAudioBarSpace then measures a height of 0.
		addLine(sb, "html.phone-frame #toolbar-bottom .audio-player { display: none; }");
		addLine(sb, "html.phone-frame.audio-off #toolbar-bottom { display: none; }");

		// The audio bar.
		addLine(sb,
			"html.phone-frame .app-audio-bar { display: block; position: relative; " +
			"padding: 6px 4px 8px; direction: ltr; font-family: sans-serif; " +
			"color: " + mIconColor + "; }");
		// Large play buttons also raise the row height, so the 72px icon fits inside the 76px row.
		int playSize = mPlayButtonLarge ? PLAY_BUTTON_SIZE_LARGE : PLAY_BUTTON_SIZE_NORMAL;
		int buttonsHeight = mPlayButtonLarge ? BUTTONS_HEIGHT_LARGE : BUTTONS_HEIGHT_NORMAL;
		addLine(sb, ".app-audio-buttons { display: flex; align-items: center; height: " +
			buttonsHeight + "px; }");
		addLine(sb, ".app-audio-controls { flex: 1; display: flex; align-items: center; " +
			"justify-content: center; min-width: 0; }");
		addLine(sb, ".app-audio-button { display: flex; padding: 4px; margin: 0 1px; " +
			"border: 0; background: none; color: " + mIconColor + "; cursor: pointer; }");
		addLine(sb, ".app-audio-button svg { width: " + BUTTON_ICON_SIZE + "px; height: " +
			BUTTON_ICON_SIZE + "px; fill: currentColor; }");
		addLine(sb, ".app-audio-button.side { padding: 8px; }");
		addLine(sb, ".app-audio-button.side svg { width: " + SIDE_BUTTON_ICON_SIZE + "px; " +
			"height: " + SIDE_BUTTON_ICON_SIZE + "px; }");
		addLine(sb, ".app-audio-button.hidden { visibility: hidden; }");
		addLine(sb, ".app-audio-button.play { padding: 2px 4px; color: " + mPlayIconColor + "; }");
		addLine(sb, ".app-audio-button.play svg { width: " + playSize + "px; height: " +
			playSize + "px; }");
		// The pause group is hidden by default and the play group hidden once the button has the
		// playing class, which updatePlayButton sets from audio.paused.
		addLine(sb, ".app-audio-button.play .icon-pause, .app-audio-button.play.playing .icon-play " +
			"{ display: none; }");
		addLine(sb, ".app-audio-button.play.playing .icon-pause { display: inline; }");
		// The repeat button shows only the icon for its current mode.
		addLine(sb, ".app-audio-button.repeat svg g { display: none; }");
		// One rule per added mode, e.g. .app-audio-button.repeat[data-mode='repeat-page'] svg
		// g.repeat-page. Only the group matching the button's current data-mode attribute is
		// shown.
		for (String mode : mRepeatModes.keySet())
		{
			addLine(sb, ".app-audio-button.repeat[data-mode='" + mode + "'] svg g." + mode +
				" { display: inline; }");
		}
		addLine(sb, ".app-audio-seek { display: flex; align-items: center; margin-top: 2px; " +
			"padding: 0 4px; font-size: 12px; }");
		addLine(sb, ".app-audio-seek span { min-width: 36px; text-align: center; }");
		// The track starts with a 0% fill, i.e. all gray, until fillSeekBar replaces the
		// background from the script.
		addLine(sb, ".app-audio-seek input { -webkit-appearance: none; appearance: none; flex: 1; " +
			"min-width: 0; height: 4px; margin: 0 8px; padding: 0; border: 0; border-radius: 2px; " +
			"outline: none; cursor: pointer; background: " + getSeekBarBackground(0) + "; }");
		addLine(sb, ".app-audio-seek input::-webkit-slider-thumb { -webkit-appearance: none; " +
			"appearance: none; width: 14px; height: 14px; border: 0; border-radius: 50%; " +
			"background: " + mPlayIconColor + "; }");
		addLine(sb, ".app-audio-seek input::-moz-range-thumb { width: 14px; height: 14px; " +
			"border: 0; border-radius: 50%; background: " + mPlayIconColor + "; }");

		// The speed/timer popup menus, on the right of a left-to-right bar.
		String rightProperty = mRightToLeft ? "left" : "right";
		addLine(sb, ".app-audio-popup { display: none; position: absolute; " + rightProperty +
			": 8px; bottom: 100%; min-width: 160px; max-height: 360px; overflow-y: auto; " +
			"padding: 8px 0; background: #FFFFFF; color: #212121; border-radius: 4px; " +
			"box-shadow: 0 4px 12px rgba(0,0,0,.3); font-size: 15px; }");
		addLine(sb, ".app-audio-popup.open { display: block; }");
		addLine(sb, ".app-audio-popup-title { padding: 6px 16px 8px; font-weight: bold; }");
		addLine(sb, ".app-audio-popup-item { display: flex; align-items: center; padding: 8px 16px; " +
			"cursor: pointer; white-space: nowrap; }");
		addLine(sb, ".app-audio-popup-item:hover { background: rgba(0,0,0,.08); }");
		addLine(sb, ".app-audio-popup-item.selected { font-weight: bold; color: " + mPlayIconColor + "; }");
		addLine(sb, ".app-audio-popup-item svg { width: " + SIDE_BUTTON_ICON_SIZE + "px; height: " +
			SIDE_BUTTON_ICON_SIZE + "px; margin-inline-end: 16px; fill: #757575; }");

		// The repeat mode hint shown just above the audio bar.
		addLine(sb, ".app-audio-hint { display: none; position: absolute; left: 0; right: 0; " +
			"bottom: 100%; padding: 8px 12px; text-align: center; font-size: 18px; " +
			"color: " + mHintTextColor + "; background: " + mHintBackgroundColor + "; " +
			"box-shadow: 0 -2px 4px rgba(0,0,0,.15); }");
		addLine(sb, ".app-audio-hint.shown { display: block; }");

		// Audio-only rules come after the shared ones so that, at equal specificity, they take
		// precedence.
		if (mAudioOnly)
		{
			addAudioOnlyCss(sb);
		}

		// Audio on/off icons of the app bar action, switched by html.audio-off.
		addLine(sb, ".app-bar-action svg.audio-icon-off, html.audio-off .app-bar-action svg.audio-icon-on " +
			"{ display: none; }");
		addLine(sb, "html.audio-off .app-bar-action svg.audio-icon-off { display: block; }");

		return sb.toString();
	}

	/**
	 * Adds the CSS for the audio only layout.
	 */
	private void addAudioOnlyCss(StringBuilder sb)
	{
		// No border or shadow on the toolbar.
		addLine(sb, "html.phone-frame #toolbar-bottom { border-top: 0; box-shadow: none; }");

		// The audio-only bar has no bottom padding, and its seek bar comes first at full width.
		addLine(sb, ".app-audio-bar.audio-only { padding: 4px 4px 0; }");

		// The seek bar across the top, with the times underneath it.
		addLine(sb, ".audio-only .app-audio-seek { display: block; margin: 0 0 6px; " +
			"padding: 2px 8px 0; font-size: 14px; color: gray; }");
		// The range input is a block at full width with 13px margins above and below; the two time
		// labels sit on a row underneath.
		addLine(sb, ".audio-only .app-audio-seek input { display: block; width: 100%; margin: 13px 0; }");
		addLine(sb, ".app-audio-seek-times { display: flex; justify-content: space-between; " +
			"margin-bottom: 4px; padding: 0 4px; }");
		addLine(sb, ".audio-only .app-audio-seek-times span { min-width: 0; }");

		// The transport buttons.
		addLine(sb, ".audio-only .app-audio-buttons.transport { height: 104px; }");
		addLine(sb, ".audio-only .app-audio-button.play { padding: 10px; }");

		// The option line under the transport buttons: the repeat button, a spacer, then the
		// speed and timer buttons.
		addLine(sb, ".app-audio-settings { display: flex; align-items: center; height: 48px; }");
		addLine(sb, ".app-audio-settings .spacer { flex: 1; }");
		// The timer label stays hidden until updateMenuTitles gives it text, i.e. while a
		// countdown is running.
		addLine(sb, ".app-audio-button.timer-label { display: none; min-width: 64px; " +
			"padding: 0 8px; justify-content: center; font-size: 14px; color: gray; }");
		addLine(sb, ".app-audio-button.timer-label.shown { display: flex; }");
	}

	private String getHtml()
	{
		// Only one layout is emitted; getCss adds the matching audio-only rules when mAudioOnly is
		// set.
		return (mAudioOnly) ? getAudioOnlyHtml() : getToolbarHtml();
	}

	/**
	 * Gets the audio bar markup for the audio only layout.
	 */
	private String getAudioOnlyHtml()
	{
		// The hint and popups come first because they are absolutely placed above the bar. This
		// layout never builds the combined speed/timer menu; each has its own button.
		StringBuilder sb = new StringBuilder();
		addLine(sb, "<div class=\"app-audio-bar audio-only\" dir=\"ltr\">");
		addLine(sb, "<div class=\"app-audio-hint\"></div>");
		addAudioMenuPopups(sb);

		// The seek bar with the current time and the recording length underneath it.
		if (mSeekBarShown)
		{
			addLine(sb, "<div class=\"app-audio-seek\">");
			addLine(sb, "<input id=\"app-audio-seekbar\" type=\"range\" min=\"0\" max=\"1000\" value=\"0\">");
			addLine(sb, "<div class=\"app-audio-seek-times\"><span id=\"app-audio-time\">0:00</span>" +
				"<span id=\"app-audio-length\">0:00</span></div>");
			addLine(sb, "</div>");
		}

		// The transport buttons, centered underneath the seek bar.
		addLine(sb, "<div class=\"app-audio-buttons transport\">");
		addLine(sb, "<div class=\"app-audio-controls\">");
		// The transport row is fixed: the phrase buttons and mSkipSecondsShown are not consulted
		// here, unlike in the toolbar layout.
		addButton(sb, "start", ICON_SKIP_PREVIOUS);
		addButton(sb, "back-10", ICON_BACK_10);
		addButton(sb, "play", getPlayPauseIcons());
		addButton(sb, "forward-10", ICON_FORWARD_10);
		addButton(sb, "end", ICON_SKIP_NEXT);
		addLine(sb, "</div>");
		addLine(sb, "</div>");

		// The option line: the repeat button on the left, the speed and timer buttons on the right.
		addLine(sb, "<div class=\"app-audio-settings\">");
		// The spacer expands between the repeat button and the speed and timer buttons, pushing
		// the latter to the right end.
		if (mRepeatButtonShown)
		{
			addRepeatButton(sb);
		}
		addLine(sb, "<span class=\"spacer\"></span>");
		if (mSpeedShown)
		{
			addButton(sb, "side open-speed", ICON_SPEED);
		}
		if (mTimerShown)
		{
			addButton(sb, "side open-timer", ICON_TIMER);
			// The label has data-action open-timer, so tapping the countdown opens the timer list
			// just like the timer icon does.
			addLine(sb, "<button type=\"button\" class=\"app-audio-button timer-label\" " +
				"data-action=\"open-timer\" id=\"app-audio-timer-label\"></button>");
		}
		addLine(sb, "</div>");
		addLine(sb, "</div>");
		return sb.toString();
	}

	/**
	 * Gets the toolbar mode markup.
	 */
	private String getToolbarHtml()
	{
		// Phrase buttons take precedence. The 10-second buttons appear only when there are no
		// phrases and mSkipSecondsShown is set; with neither, play sits between the start and end
		// buttons alone.
		boolean hasPhrases = !mPhraseStarts.isEmpty();
		StringBuilder sb = new StringBuilder();
		addLine(sb, "<div class=\"app-audio-bar\" dir=\"ltr\">");
		addLine(sb, "<div class=\"app-audio-hint\"></div>");
		addAudioMenuPopups(sb);
		addLine(sb, "<div class=\"app-audio-buttons\">");
		// In a left-to-right layout the first call passes true, so the repeat button goes left and
		// the menu goes right. The right-to-left layout swaps them.
		addSideButton(sb, !mRightToLeft);
		addLine(sb, "<div class=\"app-audio-controls\">");
		addButton(sb, "start", ICON_SKIP_PREVIOUS);
		if (hasPhrases)
		{
			addButton(sb, "phrase-back", ICON_PHRASE_BACK);
		}
		else if (mSkipSecondsShown)
		{
			addButton(sb, "back-10", ICON_BACK_10);
		}
		addButton(sb, "play", getPlayPauseIcons());
		if (hasPhrases)
		{
			addButton(sb, "phrase-forward", ICON_PHRASE_FORWARD);
		}
		else if (mSkipSecondsShown)
		{
			addButton(sb, "forward-10", ICON_FORWARD_10);
		}
		addButton(sb, "end", ICON_SKIP_NEXT);
		addLine(sb, "</div>");
		addSideButton(sb, mRightToLeft);
		addLine(sb, "</div>");
		// The seek row goes under the buttons: current time, slider with values 0 to 1000, then
		// the range length.
		if (mSeekBarShown)
		{
			addLine(sb, "<div class=\"app-audio-seek\">");
			addLine(sb, "<span id=\"app-audio-time\">0:00</span>");
			addLine(sb, "<input id=\"app-audio-seekbar\" type=\"range\" min=\"0\" max=\"1000\" value=\"0\">");
			addLine(sb, "<span id=\"app-audio-length\">0:00</span>");
			addLine(sb, "</div>");
		}
		addLine(sb, "</div>");
		return sb.toString();
	}

	/**
	 * Adds the repeat button or the speed/timer menu button on one side of the controls, or a
	 * hidden placeholder when only the other side has a button, so the controls stay centered.
	 */
	private void addSideButton(StringBuilder sb, boolean isRepeat)
	{
		// Example: repeat shown, no speed or timer → repeat on one side and an invisible button on
		// the other, so the centered controls do not shift. With neither shown, both sides stay
		// empty.
		boolean isShown = isRepeat ? mRepeatButtonShown : hasAudioMenu();
		boolean isOtherShown = isRepeat ? hasAudioMenu() : mRepeatButtonShown;
		if (isShown && isRepeat)
		{
			addRepeatButton(sb);
		}
		else if (isShown)
		{
			// With both speed and timer, the menu icon opens the combined popup; otherwise the
			// button shows the single feature's icon.
			String icon = (mSpeedShown && mTimerShown) ? ICON_MORE_VERT :
				mSpeedShown ? ICON_SPEED : ICON_TIMER;
			addButton(sb, "side menu", icon);
		}
		else if (isOtherShown)
		{
			// The placeholder has no data-action, so the click wiring, which selects
			// [data-action], skips it, and tabindex -1 keeps it out of keyboard focus.
			addLine(sb, "<button type=\"button\" class=\"app-audio-button side hidden\" tabindex=\"-1\">" +
				"<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\"></svg></button>");
		}
	}

	/**
	 * Gets the play and pause icons for the play button style.
	 */
	private String getPlayPauseIcons()
	{
		String play;
		String pause;
		// ARROW and any other style use the default arrow pair.
		switch (mPlayButtonStyle)
		{
			case FILLED_CIRCLE:
				play = ICON_PLAY_FILLED_CIRCLE;
				pause = ICON_PAUSE_FILLED_CIRCLE;
				break;
			case OUTLINE_CIRCLE:
				play = ICON_PLAY_OUTLINE_CIRCLE;
				pause = ICON_PAUSE_OUTLINE_CIRCLE;
				break;
			default:
				play = ICON_PLAY_ARROW;
				pause = ICON_PAUSE_ARROW;
				break;
		}
		return "<g class=\"icon-play\">" + play + "</g><g class=\"icon-pause\">" + pause + "</g>";
	}

	/**
	 * Adds the repeat button with an icon for each mode; only the current mode's icon is shown.
	 */
	private void addRepeatButton(StringBuilder sb)
	{
		// Icons are emitted in this fixed order whatever the order modes were added in; the
		// cycling order comes from mRepeatModes instead.
		StringBuilder icons = new StringBuilder();
		addRepeatIcon(icons, REPEAT_OFF_CONTINUE, ICON_REPEAT_OFF_CONTINUE);
		addRepeatIcon(icons, REPEAT_OFF_STOP, ICON_REPEAT_OFF_STOP);
		addRepeatIcon(icons, REPEAT_PAGE, ICON_REPEAT_PAGE);
		addRepeatIcon(icons, REPEAT_SELECTION, ICON_REPEAT_SELECTION);
		addLine(sb, "<button type=\"button\" class=\"app-audio-button side repeat\" " +
			"data-action=\"repeat\" data-mode=\"" + mRepeatMode + "\">" +
			"<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">" + icons + "</svg></button>");
	}

	private void addRepeatIcon(StringBuilder sb, String mode, String icon)
	{
		// Modes never added get no icon group, so they also have no visible icon.
		if (mRepeatModes.containsKey(mode))
		{
			sb.append("<g class=\"").append(mode).append("\">").append(icon).append("</g>");
		}
	}

	/**
	 * Adds the popups for the speed/timer menu and lists. The lists are left out when list
	 * dialogs are used instead.
	 */
	private void addAudioMenuPopups(StringBuilder sb)
	{
		// The combined menu exists only in the toolbar layout with both speed and timer. Its items
		// carry data-open with a list id, which the click wiring passes to openList.
		if (mSpeedShown && mTimerShown && !mAudioOnly)
		{
			addLine(sb, "<div class=\"app-audio-popup\" id=\"app-audio-menu\">");
			addLine(sb, "<div class=\"app-audio-popup-item\" data-open=\"app-audio-speed-list\">" +
				"<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">" + ICON_SPEED + "</svg>" +
				"<span id=\"app-audio-menu-speed\"></span></div>");
			addLine(sb, "<div class=\"app-audio-popup-item\" data-open=\"app-audio-timer-list\">" +
				"<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">" + ICON_TIMER + "</svg>" +
				"<span id=\"app-audio-menu-timer\"></span></div>");
			addLine(sb, "</div>");
		}
		// Popup lists use the same ids as the list dialogs, so openList finds either one by id and
		// tells them apart by the dialog class.
		if (mSpeedShown && !hasListDialogs())
		{
			addLine(sb, "<div class=\"app-audio-popup\" id=\"app-audio-speed-list\">");
			addLine(sb, "<div class=\"app-audio-popup-title\">" + encodeForHtml(mSpeedTitle) + "</div>");
			for (double speed : SPEEDS)
			{
				// The 0.01 tolerance absorbs floating point noise, e.g. an mSpeed of 1.0000001
				// still selects the 1.0 item.
				String selected = (Math.abs(speed - mSpeed) < 0.01) ? " selected" : "";
				addLine(sb, "<div class=\"app-audio-popup-item" + selected + "\" data-speed=\"" +
					formatSpeed(speed) + "\">" + encodeForHtml(getSpeedText(speed)) + "</div>");
			}
			addLine(sb, "</div>");
		}
		if (mTimerShown && !hasListDialogs())
		{
			addLine(sb, "<div class=\"app-audio-popup\" id=\"app-audio-timer-list\">");
			addLine(sb, "<div class=\"app-audio-popup-title\">" + encodeForHtml(mTimerTitle) + "</div>");
			for (int i = 0; i < TIMER_MINUTES.length; i++)
			{
				// Minutes compare exactly, so an mTimerMinutes value that is not in TIMER_MINUTES
				// leaves no item selected.
				String selected = (TIMER_MINUTES[i] == mTimerMinutes) ? " selected" : "";
				String text = (i < mTimerChoiceTexts.size()) ? mTimerChoiceTexts.get(i) :
					String.valueOf(TIMER_MINUTES[i]);
				addLine(sb, "<div class=\"app-audio-popup-item" + selected +
					"\" data-minutes=\"" + TIMER_MINUTES[i] + "\">" +
					encodeForHtml(text) + "</div>");
			}
			addLine(sb, "</div>");
		}
	}

	/**
	 * Produces a script array body such as "0.4, 0.6, …", in SPEEDS order so dialog indexes map
	 * back.
	 */
	private static String getSpeedValues()
	{
		StringBuilder sb = new StringBuilder();
		for (double speed : SPEEDS)
		{
			sb.append((sb.length() > 0) ? ", " : "").append(formatSpeed(speed));
		}
		return sb.toString();
	}

	/**
	 * Produces "0, 1, 5, …" in TIMER_MINUTES order, for the script's timerValues.
	 */
	private static String getTimerValues()
	{
		StringBuilder sb = new StringBuilder();
		for (int minutes : TIMER_MINUTES)
		{
			sb.append((sb.length() > 0) ? ", " : "").append(minutes);
		}
		return sb.toString();
	}

	private String getSpeedText(double speed)
	{
		// An exact comparison works here because callers pass SPEEDS entries, which contain the
		// literal 1.0.
		return (speed == 1.0) ? mSpeedNormalText : formatSpeed(speed) + "x";
	}

	/**
	 * appBuilderLink, appAudioToggle, appAudioBarSpace and useViewerAudio are global so outside
	 * markup can call them; the rest lives in a DOMContentLoaded closure that shares its local
	 * variables.
	 */
	private String getJavaScript()
	{
		StringBuilder sb = new StringBuilder();
		addLine(sb, "<script type=\"text/javascript\">");

		// Apply the audio on/off state now, for this page's layout.
		addLine(sb, "document.documentElement.classList.toggle('audio-off', " + (!mAudioOn) + ");");

		// Audio on/off listener, called from the app bar audio toggle button, and its link sender.
		addLine(sb, "function appBuilderLink(link) {");
		// Sends the link to the viewer, if there is one.
		addLine(sb, "  if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink(link); return true; }");
		addLine(sb, "  return false;");
		addLine(sb, "}");
		addLine(sb, "function appAudioToggle() {");
		// Pauses only when turning audio off, then re-measures the spacing, since a hidden toolbar
		// has an offsetHeight of 0.
		addLine(sb, "  var off = !document.documentElement.classList.contains('audio-off');");
		addLine(sb, "  document.documentElement.classList.toggle('audio-off', off);");
		addLine(sb, "  var audio = document.getElementById('audio');");
		addLine(sb, "  if (off && audio) { audio.pause(); }");
		// Align the phone frame's bottom spacer to the app audio bar height
		// (or none, if it is not shown).
		addLine(sb, "  appAudioBarSpace();");
		addLine(sb, "  appBuilderLink(off ? '" + LINK_AUDIO_OFF + "' : '" + LINK_AUDIO_ON + "');");
		addLine(sb, "}");
		addLine(sb, "function appAudioBarSpace() {");
		addLine(sb, "  var screen = document.querySelector('html.phone-frame .screen');");
		addLine(sb, "  var bar = document.getElementById('toolbar-bottom');");
		// Without the phone-frame screen or the toolbar, nothing is changed. A height of 0 clears
		// the inline styles set earlier.
		addLine(sb, "  if (!screen || !bar) { return; }");
		addLine(sb, "  var height = bar.offsetHeight;");
		addLine(sb, "  var border = screen.closest('.screen-border');");
		// With a screen border, make room for the bar below the border.
		addLine(sb, "  if (border) {");
		addLine(sb, "    border.style.marginBottom = (height > 0) ? height + 'px' : '';");
		addLine(sb, "    border.style.borderBottomLeftRadius = border.style.borderBottomRightRadius = (height > 0) ? '0' : '';");
		addLine(sb, "    screen.style.paddingBottom = '';");
		addLine(sb, "  }");
		// With split panes, pad the screen by the bar height.
		addLine(sb, "  else if (screen.querySelector('.phone-pane-1')) {");
		addLine(sb, "    screen.style.paddingBottom = (height > 0) ? height + 'px' : '';");
		addLine(sb, "  }");
		// Otherwise, add the bar height to the body's bottom margin and padding.
		addLine(sb, "  else {");
		// Example: a bar height of 80 gives calc(var(--app-body-margin-bottom, 0px) +
		// var(--app-body-padding-bottom, 0px) + 80px); unset variables count as 0px.
		addLine(sb, "    screen.style.paddingBottom = (height > 0) ? " +
			"'calc(var(--app-body-margin-bottom, 0px) + var(--app-body-padding-bottom, 0px) + ' + " +
			"height + 'px)' : '';");
		addLine(sb, "  }");
		addLine(sb, "}");
		// Re-measured when the DOM is ready, after full load when images and fonts may change the
		// bar height, and on every resize.
		addLine(sb, "document.addEventListener('DOMContentLoaded', appAudioBarSpace);");
		addLine(sb, "window.addEventListener('load', appAudioBarSpace);");
		addLine(sb, "window.addEventListener('resize', appAudioBarSpace);");
		// Lets the audio element play through the app's native player, when there is one.
		addViewerAudioJavaScript(sb);

		// Without an element with id 'audio' the closure stops here, so no buttons, popups or
		// timer get wired.
		addLine(sb, "document.addEventListener('DOMContentLoaded', function() {");
		addLine(sb, "  var audio = document.getElementById('audio');");
		addLine(sb, "  if (!audio) { return; }");
		// Route playback control through the native player, if available.
		addLine(sb, "  useViewerAudio(audio);");
		// Times are written with three decimals, e.g. 12.5 becomes 12.500; verse keys become
		// escaped quoted strings.
		addLine(sb, "  var phraseStarts = [" + getTimesList(mPhraseStarts) + "];");
		addLine(sb, "  var phraseVerses = [" + getTextList(mPhraseVerses) + "];");
		addLine(sb, "  var sectionStarts = [" + getTimesList(mSectionStarts) + "];");
		addLine(sb, "  var hasPreviousChapter = " + mHasPreviousChapter + ";");
		addLine(sb, "  var hasNextChapter = " + mHasNextChapter + ";");
		addLine(sb, "  var speed = " + formatSpeed(mSpeed) + ";");
		// Keys and values come from the same LinkedHashMap in the same order, so repeatHints[i] is
		// the hint of repeatModes[i].
		addLine(sb, "  var repeatModes = [" + getTextList(new ArrayList<String>(mRepeatModes.keySet())) + "];");
		addLine(sb, "  var repeatHints = [" + getTextList(new ArrayList<String>(mRepeatModes.values())) + "];");
		addLine(sb, "  var repeatMode = '" + mRepeatMode + "';");
		addLine(sb, "  var repeatWaitMs = " + mRepeatSelectionWaitMs + ";");
		addLine(sb, "  var seekbar = document.getElementById('app-audio-seekbar');");
		// speedNames maps one-decimal text to display name, e.g. '1.2' to '1.2x'. Lookups use
		// speed.toFixed(1), which yields the same text as formatSpeed.
		addLine(sb, "  var speedNames = {" + getSpeedNames() + "};");
		addLine(sb, "  var speedMenuItemText = '" + escapeForScript(mSpeedMenuItemText) + "';");
		addLine(sb, "  var timerNames = {" + getTimerNames() + "};");
		addLine(sb, "  var timerTitle = '" + escapeForScript(mTimerTitle) + "';");
		addLine(sb, "  var timerMinutes = " + mTimerMinutes + ";");
		addLine(sb, "  var speedValues = [" + getSpeedValues() + "];");
		addLine(sb, "  var timerValues = [" + getTimerValues() + "];");
		// Example: 90000 remaining milliseconds becomes Date.now() + 90000, which the countdown
		// shows as 1:30. Zero or less leaves the timer off.
		addLine(sb, "  var timerEnd = " + ((mTimerRemainingMs > 0) ? "Date.now() + " + mTimerRemainingMs : "0") + ";");
		addLine(sb, "  var repeatButton = document.querySelector('.app-audio-button.repeat');");
		addLine(sb, "  var hint = document.querySelector('.app-audio-hint');");
		addLine(sb, "  var hintTimer = null;");
		addLine(sb, "  var seeking = false;");
		addLine(sb, "  var ended = false;");
		addLine(sb, "  var selection = null;");
		addLine(sb, "  var repeating = false;");
		addLine(sb, "  var repeatTimer = null;");
		// startTime and stopTime are optional page globals. When they are undefined, the range
		// runs from 0 to the full duration.
		addLine(sb, "  function rangeStart() { return (typeof startTime !== 'undefined') ? startTime : 0; }");
		addLine(sb, "  function rangeEnd() {");
		addLine(sb, "    var end = isFinite(audio.duration) ? audio.duration : 0;");
		// Example: duration 300 and stopTime 120 give 120. While the duration is still unknown
		// (0), stopTime alone is used.
		addLine(sb, "    return ((typeof stopTime !== 'undefined') && (stopTime > 0)) " +
			"? Math.min(stopTime, end || stopTime) : end;");
		addLine(sb, "  }");
		addLine(sb, "  function moveTo(time) {");
		// Keep the time within the audio range.
		addLine(sb, "    audio.currentTime = Math.max(rangeStart(), Math.min(time, rangeEnd()));");
		addLine(sb, "  }");
		addLine(sb, "  function formatTime(seconds) {");
		// Example: 75.9 seconds floors to 75, giving "1:15". Negative values show as 0:00.
		addLine(sb, "    var s = Math.max(0, Math.floor(seconds));");
		addLine(sb, "    return Math.floor(s / 60) + ':' + ('0' + (s % 60)).slice(-2);");
		addLine(sb, "  }");
		// Setting defaultPlaybackRate too keeps the rate after a new load; loadedmetadata calls
		// this again for the same reason.
		addLine(sb, "  function applySpeed() { audio.defaultPlaybackRate = speed; audio.playbackRate = speed; }");
		addLine(sb, "  function play() {");
		addLine(sb, "    var playing = audio.play();");
		// play() may return a promise that rejects, e.g. when autoplay is refused; the empty catch
		// swallows it. Older browsers return nothing, hence the check.
		addLine(sb, "    if (playing && playing.catch) { playing.catch(function() { }); }");
		addLine(sb, "  }");
		addLine(sb, "  function updatePlayButton() {");
		addLine(sb, "    var button = document.querySelector('.app-audio-button.play');");
		addLine(sb, "    if (button) { button.classList.toggle('playing', !audio.paused); }");
		addLine(sb, "  }");
		// Fill the seek bar track up to the thumb.
		addLine(sb, "  function fillSeekBar() {");
		// The seek value runs from 0 to 1000, so dividing by 10 gives a percent, e.g. 437 → 43.7%.
		// The emitted gradient text concatenates this local percent variable.
		addLine(sb, "    var percent = seekbar.value / 10;");
		addLine(sb, "    seekbar.style.background = '" + getSeekBarBackground(-1) + "';");
		addLine(sb, "  }");
		addLine(sb, "  function updateSeekBar() {");
		addLine(sb, "    if (seekbar && !seeking) {");
		// Example: range 10 to 130 with currentTime 40 gives a length of 120 and 30 played, so the
		// slider value is 250. A zero length pins it to 0.
		addLine(sb, "      var length = rangeEnd() - rangeStart();");
		addLine(sb, "      var played = audio.currentTime - rangeStart();");
		addLine(sb, "      seekbar.value = (length > 0) ? Math.round(1000 * played / length) : 0;");
		addLine(sb, "      fillSeekBar();");
		addLine(sb, "      document.getElementById('app-audio-time').textContent = formatTime(played);");
		addLine(sb, "      document.getElementById('app-audio-length').textContent = formatTime(length);");
		addLine(sb, "    }");
		addLine(sb, "  }");
		addLine(sb, "  function currentIndex(starts) {");
		addLine(sb, "    var index = -1;");
		addLine(sb, "    for (var i = 0; i < starts.length; i++) {");
		// Returns the last start at or before the current time plus 0.05 s, or -1 before the first
		// start or for an empty list. The margin makes a seek that lands at 4.18 count as inside a
		// phrase starting at 4.2.
		addLine(sb, "      if (starts[i] <= audio.currentTime + 0.05) { index = i; }");
		addLine(sb, "    }");
		addLine(sb, "    return index;");
		addLine(sb, "  }");
		addLine(sb, "  function nextStart(starts) {");
		addLine(sb, "    var index = currentIndex(starts) + 1;");
		// Returns -1 when there is no later start, e.g. starts [0, 4, 9] at 10 s. The 0.05 margin
		// skips a start the time has nearly reached.
		addLine(sb, "    return ((index < starts.length) && (starts[index] > audio.currentTime + 0.05)) " +
			"? starts[index] : -1;");
		addLine(sb, "  }");
		addLine(sb, "  function updateSelection() {");
		// The current phrase (at least the first) is widened to all neighbouring phrases with the
		// same verse key. Example: starts [0, 3, 7], verses ['1', '1', '2'], time 4 → phrases 0
		// and 1, selection {start: 0, end: 7}. With no phrases, selection stays null.
		addLine(sb, "    var index = Math.max(currentIndex(phraseStarts), 0);");
		addLine(sb, "    selection = null;");
		addLine(sb, "    if (index < phraseVerses.length) {");
		addLine(sb, "      var verse = phraseVerses[index];");
		addLine(sb, "      var first = index;");
		addLine(sb, "      var last = index;");
		addLine(sb, "      while ((first > 0) && (phraseVerses[first - 1] === verse)) { first--; }");
		addLine(sb, "      while ((last + 1 < phraseVerses.length) && (phraseVerses[last + 1] === verse)) { last++; }");
		addLine(sb, "      selection = { start: phraseStarts[first], end: " +
			"(last + 1 < phraseStarts.length) ? phraseStarts[last + 1] : rangeEnd() };");
		addLine(sb, "    }");
		addLine(sb, "  }");
		addLine(sb, "  function repeatSelection() {");
		// The repeating flag stops repeated timeupdate events from queuing more timers. After the
		// wait, playback restarts only if the mode is still repeat-selection.
		addLine(sb, "    if (!repeating && selection) {");
		addLine(sb, "      repeating = true;");
		addLine(sb, "      audio.pause();");
		addLine(sb, "      repeatTimer = setTimeout(function() {");
		addLine(sb, "        repeating = false;");
		addLine(sb, "        if (repeatMode === '" + REPEAT_SELECTION + "') {");
		addLine(sb, "          audio.currentTime = selection.start;");
		addLine(sb, "          play();");
		addLine(sb, "        }");
		addLine(sb, "      }, repeatWaitMs);");
		addLine(sb, "    }");
		addLine(sb, "  }");
		addLine(sb, "  function cancelRepeat() {");
		// Used before manual play and mode changes, so a pending repeat does not jump back
		// afterwards.
		addLine(sb, "    if (repeatTimer) { clearTimeout(repeatTimer); repeatTimer = null; }");
		addLine(sb, "    repeating = false;");
		addLine(sb, "  }");
		// Chapter navigation: an app link asks the viewer to load the adjacent audio chapter.
		addLine(sb, "  function goToChapter(next, play) {");
		// Pauses first, so audio stops even when the viewer loads another chapter. Returns whether
		// a viewer took the link.
		addLine(sb, "    audio.pause();");
		addLine(sb, "    return appBuilderLink(next ? (play ? '" + LINK_NEXT_CHAPTER_PLAY + "' : '" + LINK_NEXT_CHAPTER + "') :");
		addLine(sb, "                                 (play ? '" + LINK_PREVIOUS_CHAPTER_PLAY + "' : '" + LINK_PREVIOUS_CHAPTER + "'));");
		addLine(sb, "  }");
		addLine(sb, "  function backSection() {");
		addLine(sb, "    var position = audio.currentTime - rangeStart();");
		// At the start of the recording, the start button goes to the previous chapter.
		addLine(sb, "    if (position < " + PREVIOUS_CHAPTER_SECONDS + ") {");
		// Inside the first seconds, tries the previous chapter, carrying over the playing state;
		// with no previous chapter or no viewer, it rewinds to the range start.
		addLine(sb, "      if (!(hasPreviousChapter && goToChapter(false, !audio.paused))) { moveTo(rangeStart()); }");
		addLine(sb, "    }");
		addLine(sb, "    else if (sectionStarts.length === 0) {");
		addLine(sb, "      moveTo(rangeStart());");
		addLine(sb, "    }");
		addLine(sb, "    else {");
		addLine(sb, "      var index = currentIndex(sectionStarts);");
		// Within 2 s of a section start it goes one section further back. Example: sections [0,
		// 30, 60] → at 31 s it goes to 0, at 45 s to 30.
		addLine(sb, "      if ((index > 0) && (audio.currentTime - sectionStarts[index] < 2)) { index--; }");
		addLine(sb, "      moveTo((index >= 0) ? sectionStarts[index] : rangeStart());");
		addLine(sb, "    }");
		addLine(sb, "  }");
		addLine(sb, "  function forwardSection() {");
		addLine(sb, "    var next = nextStart(sectionStarts);");
		addLine(sb, "    if (next >= 0) {");
		addLine(sb, "      moveTo(next);");
		addLine(sb, "    }");
		// After the last section, the end button goes to the next chapter (or pauses at the end).
		addLine(sb, "    else if (!(hasNextChapter && goToChapter(true, !audio.paused))) {");
		addLine(sb, "      audio.pause();");
		addLine(sb, "      moveTo(rangeEnd());");
		addLine(sb, "    }");
		addLine(sb, "  }");
		// At the end, continue to the next chapter, repeat the page or repeat the selection,
		// depending on the repeat mode.
		addLine(sb, "  function onEnded() {");
		// Both the 'ended' event and reaching stopTime call this. The ended flag, cleared on
		// 'play', keeps them from acting twice, and repeat-off-stop does nothing here.
		addLine(sb, "    if (!ended) {");
		addLine(sb, "      ended = true;");
		addLine(sb, "      if (repeatMode === '" + REPEAT_OFF_CONTINUE + "') {");
		addLine(sb, "        if (hasNextChapter) { goToChapter(true, true); }");
		addLine(sb, "      }");
		addLine(sb, "      else if (repeatMode === '" + REPEAT_PAGE + "') {");
		addLine(sb, "        audio.currentTime = rangeStart();");
		addLine(sb, "        play();");
		addLine(sb, "      }");
		addLine(sb, "      else if (repeatMode === '" + REPEAT_SELECTION + "') {");
		addLine(sb, "        repeatSelection();");
		addLine(sb, "      }");
		addLine(sb, "    }");
		addLine(sb, "  }");
		addLine(sb, "  function showHint(text) {");
		addLine(sb, "    if (hint && text) {");
		addLine(sb, "      hint.textContent = text;");
		addLine(sb, "      hint.classList.add('shown');");
		// Restarting the timer keeps the hint up for the full time after the latest mode change.
		addLine(sb, "      if (hintTimer) { clearTimeout(hintTimer); }");
		addLine(sb, "      hintTimer = setTimeout(function() { hint.classList.remove('shown'); }, " + REPEAT_HINT_MS + ");");
		addLine(sb, "    }");
		addLine(sb, "  }");
		addLine(sb, "  function closePopups() {");
		addLine(sb, "    var popups = document.querySelectorAll('.app-audio-popup');");
		addLine(sb, "    for (var i = 0; i < popups.length; i++) { popups[i].classList.remove('open'); }");
		addLine(sb, "  }");
		addLine(sb, "  function openPopup(id) {");
		// Only one popup is open at a time, and the menu titles are refreshed before it opens.
		addLine(sb, "    closePopups();");
		addLine(sb, "    updateMenuTitles();");
		addLine(sb, "    document.getElementById(id).classList.add('open');");
		addLine(sb, "  }");
		addLine(sb, "  function selectItem(item) {");
		// Marks only the chosen item among its siblings, then closes every popup.
		addLine(sb, "    var items = item.parentNode.querySelectorAll('.app-audio-popup-item');");
		addLine(sb, "    for (var i = 0; i < items.length; i++) { items[i].classList.toggle('selected', items[i] === item); }");
		addLine(sb, "    closePopups();");
		addLine(sb, "  }");
		addLine(sb, "  function setTimer(minutes) {");
		addLine(sb, "    timerMinutes = minutes;");
		// Example: 15 minutes sets timerEnd to now plus 900000 ms. The popup item is marked only
		// when a popup list exists; list dialogs have no data-minutes items.
		addLine(sb, "    timerEnd = (minutes > 0) ? Date.now() + minutes * 60000 : 0;");
		addLine(sb, "    var item = document.querySelector('#app-audio-timer-list [data-minutes=\"' + minutes + '\"]');");
		addLine(sb, "    if (item) { selectItem(item); }");
		addLine(sb, "    updateMenuTitles();");
		addLine(sb, "  }");
		addLine(sb, "  function timerRemainingText() {");
		// Rounds up, e.g. 61500 ms left gives 62 s, shown as "1:02". It is empty when the timer is
		// off or has passed.
		addLine(sb, "    var seconds = timerEnd ? Math.ceil((timerEnd - Date.now()) / 1000) : 0;");
		addLine(sb, "    return (seconds > 0) ? Math.floor(seconds / 60) + ':' + " +
			"('0' + (seconds % 60)).slice(-2) : '';");
		addLine(sb, "  }");
		addLine(sb, "  function updateMenuTitles() {");
		addLine(sb, "    var speedItem = document.getElementById('app-audio-menu-speed');");
		// Each target is looked up by id and skipped when absent, so the same call serves both
		// layouts.
		addLine(sb, "    if (speedItem) { speedItem.textContent = speedMenuItemText + ' ' + speedNames[speed.toFixed(1)]; }");
		// Menu title is the timer name when off, so use the countdown remaining time when timer set.
		addLine(sb, "    var timerItem = document.getElementById('app-audio-menu-timer');");
		addLine(sb, "    if (timerItem) { timerItem.textContent = timerTitle + ': ' + " +
			"(timerRemainingText() || timerNames[timerMinutes]); }");
		addLine(sb, "    var timerLabel = document.getElementById('app-audio-timer-label');");
		addLine(sb, "    if (timerLabel) {");
		addLine(sb, "      timerLabel.textContent = timerRemainingText();");
		addLine(sb, "      timerLabel.classList.toggle('shown', timerLabel.textContent !== '');");
		addLine(sb, "    }");
		addLine(sb, "  }");
		addLine(sb, "  function nextRepeatMode() {");
		// Example: modes [repeat-off-stop, repeat-page, repeat-selection] and current repeat-page
		// → repeat-selection; after the last mode it wraps to the first.
		addLine(sb, "    var index = (repeatModes.indexOf(repeatMode) + 1) % repeatModes.length;");
		addLine(sb, "    repeatMode = repeatModes[index];");
		addLine(sb, "    repeatButton.setAttribute('data-mode', repeatMode);");
		addLine(sb, "    cancelRepeat();");
		addLine(sb, "    if (repeatMode === '" + REPEAT_SELECTION + "') { updateSelection(); }");
		addLine(sb, "    showHint(repeatHints[index]);");
		addLine(sb, "    appBuilderLink('" + LINK_REPEAT_PREFIX + "' + repeatMode);");
		addLine(sb, "  }");
		// Keys must equal the action strings given to addButton, including the ones with a space
		// such as 'side menu', because the whole string is the data-action value.
		addLine(sb, "  var actions = {");
		addLine(sb, "    'start': backSection,");
		addLine(sb, "    'end': forwardSection,");
		addLine(sb, "    'back-10': function() { moveTo(audio.currentTime - 10); },");
		addLine(sb, "    'forward-10': function() { moveTo(audio.currentTime + 10); },");
		addLine(sb, "    'phrase-back': function() {");
		// Goes to the start of the phrase before the current one, or to the first phrase. Example:
		// starts [0, 4, 9] at 6 s → 0.
		addLine(sb, "      moveTo(phraseStarts[Math.max(currentIndex(phraseStarts) - 1, 0)]);");
		addLine(sb, "    },");
		addLine(sb, "    'phrase-forward': function() {");
		addLine(sb, "      var next = nextStart(phraseStarts);");
		addLine(sb, "      if (next >= 0) { moveTo(next); }");
		addLine(sb, "    },");
		addLine(sb, "    'play': function() {");
		addLine(sb, "      if (audio.paused) {");
		// Start again from the beginning when paused at the end, unless waiting to repeat.
		addLine(sb, "        if (!repeating && (audio.currentTime >= rangeEnd() - 0.05)) { audio.currentTime = rangeStart(); }");
		addLine(sb, "        cancelRepeat();");
		addLine(sb, "        play();");
		addLine(sb, "      }");
		addLine(sb, "      else {");
		addLine(sb, "        audio.pause();");
		addLine(sb, "      }");
		addLine(sb, "    },");
		addLine(sb, "    'repeat': nextRepeatMode,");
		addLine(sb, "    'side menu': function() {");
		// With the combined menu present it toggles that menu; otherwise it opens whichever single
		// list exists.
		addLine(sb, "      if (document.getElementById('app-audio-menu')) { togglePopup('app-audio-menu'); }");
		addLine(sb, "      else { openList(document.getElementById('app-audio-speed-list') ? " +
			"'app-audio-speed-list' : 'app-audio-timer-list'); }");
		addLine(sb, "    },");
		addLine(sb, "    'side open-speed': function() { openList('app-audio-speed-list'); },");
		addLine(sb, "    'side open-timer': function() { openList('app-audio-timer-list'); },");
		addLine(sb, "    'open-timer': function() { openList('app-audio-timer-list'); }");
		addLine(sb, "  };");
		addLine(sb, "  function openList(id) {");
		addLine(sb, "    var list = document.getElementById(id);");
		// Dialogs are recognised by their app-list-dialog-scrim class. The current value is
		// matched to an index within 0.01, or -1, and handed to appMarkListDialogChoice and
		// appOpenListDialog, which this script does not define.
		addLine(sb, "    if (list && list.classList.contains('app-list-dialog-scrim')) {");
		addLine(sb, "      closePopups();");
		addLine(sb, "      var values = (id === 'app-audio-speed-list') ? speedValues : timerValues;");
		addLine(sb, "      var value = (id === 'app-audio-speed-list') ? speed : timerMinutes;");
		addLine(sb, "      var index = -1;");
		addLine(sb, "      for (var i = 0; i < values.length; i++) { if (Math.abs(values[i] - value) < 0.01) { index = i; } }");
		addLine(sb, "      appMarkListDialogChoice(id, index);");
		addLine(sb, "      appOpenListDialog(id);");
		addLine(sb, "    }");
		addLine(sb, "    else if (list) {");
		addLine(sb, "      togglePopup(id);");
		addLine(sb, "    }");
		addLine(sb, "  }");
		// Global callback receiving the list id and the chosen index; the index selects from
		// speedValues or timerValues, in the same order as the dialog rows.
		addLine(sb, "  window.appOnListDialogChoice = function(id, index) {");
		addLine(sb, "    if (id === 'app-audio-speed-list') {");
		addLine(sb, "      speed = speedValues[index];");
		addLine(sb, "      applySpeed();");
		addLine(sb, "      updateMenuTitles();");
		addLine(sb, "      appBuilderLink('" + LINK_SPEED_PREFIX + "' + speed.toFixed(1));");
		addLine(sb, "    }");
		addLine(sb, "    else if (id === 'app-audio-timer-list') {");
		addLine(sb, "      setTimer(timerValues[index]);");
		addLine(sb, "      appBuilderLink('" + LINK_TIMER_PREFIX + "' + timerMinutes);");
		addLine(sb, "    }");
		addLine(sb, "  };");
		addLine(sb, "  function togglePopup(id) {");
		addLine(sb, "    if (document.getElementById(id).classList.contains('open')) { closePopups(); } else { openPopup(id); }");
		addLine(sb, "  }");
		// Toolbar buttons.
		addLine(sb, "  var buttons = document.querySelectorAll('.app-audio-button[data-action]');");
		addLine(sb, "  for (var b = 0; b < buttons.length; b++) {");
		addLine(sb, "    buttons[b].addEventListener('click', function(e) {");
		// Stopping propagation keeps the document click handler from closing a popup this same
		// click just opened.
		addLine(sb, "      e.stopPropagation();");
		addLine(sb, "      actions[this.getAttribute('data-action')]();");
		addLine(sb, "    });");
		addLine(sb, "  }");
		// Menu items.
		addLine(sb, "  var popupItems = document.querySelectorAll('.app-audio-popup-item');");
		addLine(sb, "  for (var p = 0; p < popupItems.length; p++) {");
		addLine(sb, "    popupItems[p].addEventListener('click', function(e) {");
		addLine(sb, "      e.stopPropagation();");
		addLine(sb, "      if (this.hasAttribute('data-open')) {");
		addLine(sb, "        openList(this.getAttribute('data-open'));");
		addLine(sb, "      }");
		addLine(sb, "      else if (this.hasAttribute('data-speed')) {");
		// Popup items carry exactly one of data-open, data-speed or data-minutes; the speed link
		// reuses the item's one-decimal text.
		addLine(sb, "        speed = parseFloat(this.getAttribute('data-speed'));");
		addLine(sb, "        selectItem(this);");
		addLine(sb, "        applySpeed();");
		addLine(sb, "        appBuilderLink('" + LINK_SPEED_PREFIX + "' + this.getAttribute('data-speed'));");
		addLine(sb, "      }");
		addLine(sb, "      else if (this.hasAttribute('data-minutes')) {");
		addLine(sb, "        setTimer(parseInt(this.getAttribute('data-minutes'), 10));");
		addLine(sb, "        appBuilderLink('" + LINK_TIMER_PREFIX + "' + timerMinutes);");
		addLine(sb, "      }");
		addLine(sb, "    });");
		addLine(sb, "  }");
		// Any click that reaches the document, i.e. outside the buttons and items, closes open
		// popups.
		addLine(sb, "  document.addEventListener('click', closePopups);");
		// Timer countdown and expiry, in menu titles. When time runs out, stop and tell the app.
		addLine(sb, "  setInterval(function() {");
		// Checked every second. On expiry the timer is cleared, playback pauses and the app gets
		// the 0-minute link.
		addLine(sb, "    if (timerEnd && (Date.now() >= timerEnd)) {");
		addLine(sb, "      setTimer(0);");
		addLine(sb, "      audio.pause();");
		addLine(sb, "      appBuilderLink('" + LINK_TIMER_PREFIX + "0');");
		addLine(sb, "    }");
		addLine(sb, "    updateMenuTitles();");
		addLine(sb, "  }, 1000);");
		addLine(sb, "  if (seekbar) {");
		addLine(sb, "    seekbar.addEventListener('input', function() {");
		// While dragging, seeking stops updateSeekBar from overwriting the thumb. Only the time
		// label follows the drag, and the move happens on 'change'.
		addLine(sb, "      seeking = true;");
		addLine(sb, "      fillSeekBar();");
		addLine(sb, "      var time = rangeStart() + (rangeEnd() - rangeStart()) * seekbar.value / 1000;");
		addLine(sb, "      document.getElementById('app-audio-time').textContent = formatTime(time - rangeStart());");
		addLine(sb, "    });");
		addLine(sb, "    seekbar.addEventListener('change', function() {");
		addLine(sb, "      seeking = false;");
		addLine(sb, "      moveTo(rangeStart() + (rangeEnd() - rangeStart()) * seekbar.value / 1000);");
		addLine(sb, "    });");
		addLine(sb, "  }");
		addLine(sb, "  audio.addEventListener('seeked', function() {");
		// A manual seek picks a new selection, except while a repeat is waiting, whose own seek
		// must not change it.
		addLine(sb, "    if (!repeating && (repeatMode === '" + REPEAT_SELECTION + "')) { updateSelection(); }");
		addLine(sb, "  });");
		addLine(sb, "  audio.addEventListener('play', function() { ended = false; });");
		addLine(sb, "  audio.addEventListener('timeupdate', function() {");
		addLine(sb, "    if (!audio.paused) {");
		// The selection end is checked with a 0.05 s margin, and stopTime with 0.3 s, since
		// timeupdate fires only a few times per second.
		addLine(sb, "      if ((repeatMode === '" + REPEAT_SELECTION + "') && selection && (audio.currentTime >= selection.end - 0.05)) {");
		addLine(sb, "        repeatSelection();");
		addLine(sb, "      }");
		// Reaching the stop time counts as the end.
		addLine(sb, "      else if ((typeof stopTime !== 'undefined') && (stopTime > 0) && (audio.currentTime >= stopTime - 0.3)) {");
		addLine(sb, "        onEnded();");
		addLine(sb, "      }");
		addLine(sb, "    }");
		addLine(sb, "  });");
		addLine(sb, "  audio.addEventListener('ended', onEnded);");
		// Button state and the seek bar follow media events, which the viewer bridge also fires
		// itself.
		addLine(sb, "  ['play', 'pause', 'ended'].forEach(function(name) { audio.addEventListener(name, updatePlayButton); });");
		addLine(sb, "  ['timeupdate', 'loadedmetadata', 'durationchange'].forEach(function(name) {");
		addLine(sb, "    audio.addEventListener(name, updateSeekBar);");
		addLine(sb, "  });");
		addLine(sb, "  audio.addEventListener('loadedmetadata', applySpeed);");
		// Initial state: selection, rate, button and seek bar are set before any user input.
		addLine(sb, "  if (repeatMode === '" + REPEAT_SELECTION + "') { updateSelection(); }");
		addLine(sb, "  applySpeed();");
		addLine(sb, "  updatePlayButton();");
		addLine(sb, "  updateSeekBar();");
		if (mAutoPlay)
		{
			// Autoplay checks the class at run time, so audio turned off by the page state
			// suppresses it.
			addLine(sb, "  if (!document.documentElement.classList.contains('audio-off')) { play(); }");
		}
		addLine(sb, "});");

		addLine(sb, "</script>");
		return sb.toString();
	}

	/**
	 * Adds useViewerAudio, which routes the audio element's playback, time, duration and rate
	 * through window.appBuilderAudio when it is available, so the rest of the script works
	 * unchanged; otherwise the element plays by itself.
	 */
	private static void addViewerAudioJavaScript(StringBuilder sb) {
		// The native descriptors are read from the prototype before own properties are defined on
		// the element. The own properties shadow the prototype, and the saved descriptors still
		// reach the element's own media state.
		addLine(sb, "function useViewerAudio(au) {");
		addLine(sb, "  var proto = HTMLMediaElement.prototype;");
		addLine(sb, "  var nativeTime = Object.getOwnPropertyDescriptor(proto, 'currentTime');");
		addLine(sb, "  var nativePaused = Object.getOwnPropertyDescriptor(proto, 'paused');");
		addLine(sb, "  var nativeEnded = Object.getOwnPropertyDescriptor(proto, 'ended');");
		addLine(sb, "  var nativeRate = Object.getOwnPropertyDescriptor(proto, 'playbackRate');");
		addLine(sb, "  var nativePlay = proto.play;");
		addLine(sb, "  var nativePause = proto.pause;");
		addLine(sb, "  var rate = 1;");
		addLine(sb, "  var endedSent = false;");
		addLine(sb, "  function fire(name) { au.dispatchEvent(new Event(name)); }");
		addLine(sb, "  function player() {");
		addLine(sb, "    var bridge = window.appBuilderAudio;");
		// Loads the bridge lazily on first use and returns null without a bridge or when loading
		// fails, so each override falls back to the element.
		addLine(sb, "    if (bridge && !bridge.isLoaded()) {");
		// Collect resolved <source> file URLs for native playback.
		addLine(sb, "      var sources = au.querySelectorAll('source');");
		addLine(sb, "      var files = [];");
		addLine(sb, "      for (var i = 0; i < sources.length; i++) {");
		addLine(sb, "        var file = sources[i].getAttribute('src') || sources[i].getAttribute('data-src');");
		// Assigning to an anchor's href resolves relative source paths to absolute URLs.
		addLine(sb, "        if (file) { var a = document.createElement('a'); a.href = file; files.push(a.href); }");
		addLine(sb, "      }");
		// Prefer the current source, then the first file with a common audio extension, then the first file.
		addLine(sb, "      var src = au.currentSrc || '';");
		addLine(sb, "      for (var j = 0; !src && (j < files.length); j++) {");
		// Example: files ['a.ogg', 'b.mp3?x=1'] pick b.mp3?x=1; if none match, the first file or
		// the element's src is used.
		addLine(sb, "        if (/\\.(mp3|m4a|aac|mp4|wav|aif|aiff)(\\?|#|$)/i.test(files[j])) { src = files[j]; }");
		addLine(sb, "      }");
		addLine(sb, "      if (!src) { src = (files.length > 0) ? files[0] : (au.src || ''); }");
		addLine(sb, "      bridge.load(src);");
		// Passes on a rate set before the bridge was loaded.
		addLine(sb, "      bridge.setRate(rate);");
		addLine(sb, "    }");
		addLine(sb, "    return (bridge && bridge.isLoaded()) ? bridge : null;");
		addLine(sb, "  }");
		addLine(sb, "  Object.defineProperty(au, 'currentTime', { configurable: true,");
		addLine(sb, "    get: function() { var p = player(); return p ? p.getCurrentTime() : nativeTime.get.call(au); },");
		addLine(sb, "    set: function(value) {");
		addLine(sb, "      var p = player();");
		// The bridge fires no events, so seeking, seeked and timeupdate are fired here; the seeked
		// listener and the seek bar depend on them.
		addLine(sb, "      if (p) { endedSent = false; p.seek(value); fire('seeking'); fire('seeked'); fire('timeupdate'); }");
		addLine(sb, "      else { nativeTime.set.call(au, value); }");
		addLine(sb, "    } });");
		// Use the native player's duration when it is known.
		addLine(sb, "  var nativeDuration = Object.getOwnPropertyDescriptor(proto, 'duration');");
		addLine(sb, "  var durationSent = false;");
		addLine(sb, "  Object.defineProperty(au, 'duration', { configurable: true,");
		addLine(sb, "    get: function() {");
		addLine(sb, "      var bridge = window.appBuilderAudio;");
		addLine(sb, "      var d = (bridge && bridge.isLoaded()) ? bridge.getDuration() : -1;");
		// Uses the bridge duration only when positive, so an unknown bridge duration falls back to
		// the element.
		addLine(sb, "      return (d > 0) ? d : nativeDuration.get.call(au);");
		addLine(sb, "    } });");
		addLine(sb, "  Object.defineProperty(au, 'paused', { configurable: true,");
		addLine(sb, "    get: function() { var p = player(); return p ? p.isPaused() : nativePaused.get.call(au); } });");
		addLine(sb, "  Object.defineProperty(au, 'ended', { configurable: true,");
		addLine(sb, "    get: function() { var p = player(); return p ? p.isEnded() : nativeEnded.get.call(au); } });");
		addLine(sb, "  Object.defineProperty(au, 'playbackRate', { configurable: true,");
		// The rate lives in the closure, so the getter returns the last value set even before the
		// bridge loads.
		addLine(sb, "    get: function() { return rate; },");
		addLine(sb, "    set: function(value) { rate = value; var p = player(); if (p) { p.setRate(value); } else { nativeRate.set.call(au, value); } } });");
		addLine(sb, "  au.play = function() {");
		addLine(sb, "    var p = player();");
		addLine(sb, "    if (!p) { return nativePlay.call(au); }");
		addLine(sb, "    var wasPaused = p.isPaused();");
		addLine(sb, "    endedSent = false;");
		addLine(sb, "    p.play();");
		// The native player fires no events, so fire 'play' and 'playing' here.
		addLine(sb, "    if (wasPaused) { fire('play'); fire('playing'); }");
		// Returns a resolved promise where Promise exists, matching the element's own play() for
		// the caller's catch.
		addLine(sb, "    return window.Promise ? Promise.resolve() : undefined;");
		addLine(sb, "  };");
		addLine(sb, "  au.pause = function() {");
		addLine(sb, "    var p = player();");
		addLine(sb, "    if (!p) { nativePause.call(au); return; }");
		addLine(sb, "    var wasPlaying = !p.isPaused();");
		addLine(sb, "    p.pause();");
		// Fires 'pause' only on a real change from playing, so listeners do not see spurious
		// pauses.
		addLine(sb, "    if (wasPlaying) { fire('pause'); }");
		addLine(sb, "  };");
		// Keep the rest of the script notified of playback progress.
		addLine(sb, "  setInterval(function() {");
		addLine(sb, "    var bridge = window.appBuilderAudio;");
		addLine(sb, "    if (bridge && bridge.isLoaded()) {");
		// Announce the duration once it is known.
		addLine(sb, "      if (!durationSent && (bridge.getDuration() > 0)) { durationSent = true; fire('durationchange'); }");
		addLine(sb, "      if (!bridge.isPaused()) { fire('timeupdate'); }");
		// The native player ends silently, so fire the end events once.
		addLine(sb, "      else if (bridge.isEnded() && !endedSent) { endedSent = true; fire('timeupdate'); fire('pause'); fire('ended'); }");
		addLine(sb, "    }");
		// Polls every 250 ms to stand in for the element's progress events.
		addLine(sb, "  }, 250);");
		addLine(sb, "}");
	}

	/**
	 * Gets the seek bar track styling, filled up to percent and gray after it.
	 */
	private String getSeekBarBackground(int percent)
	{
		// A negative percent refers to the 'percent' variable of the script instead.
		String stop = (percent >= 0) ? percent + "%" : "' + percent + '%";
		return "linear-gradient(to right, " + mPlayIconColor + " 0%, " + mPlayIconColor + " " +
			stop + ", rgba(128,128,128,0.35) " + stop + ", rgba(128,128,128,0.35) 100%)";
	}

	private static String getTimesList(List<Double> times)
	{
		StringBuilder sb = new StringBuilder();
		for (Double time : times)
		{
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			// Locale.ROOT keeps '.' as the decimal separator in the script, whatever the default
			// locale.
			sb.append(String.format(Locale.ROOT, "%.3f", time));
		}
		return sb.toString();
	}

	private static String getTextList(List<String> texts)
	{
		StringBuilder sb = new StringBuilder();
		for (String text : texts)
		{
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			// Each text becomes a single-quoted script string, e.g. it's → 'it\'s'.
			sb.append("'").append(escapeForScript(text)).append("'");
		}
		return sb.toString();
	}

	private String getSpeedNames()
	{
		StringBuilder sb = new StringBuilder();
		for (double speed : SPEEDS)
		{
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			// Produces entries such as '1.2': '1.2x'; the 1.0 entry uses the normal-speed text.
			sb.append("'").append(formatSpeed(speed)).append("': '")
				.append(escapeForScript(getSpeedText(speed))).append("'");
		}
		return sb.toString();
	}

	private String getTimerNames()
	{
		StringBuilder sb = new StringBuilder();
		// Stops at the shorter of the two lists, so minutes without a choice text get no name.
		for (int i = 0; i < TIMER_MINUTES.length && i < mTimerChoiceTexts.size(); i++)
		{
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			sb.append(TIMER_MINUTES[i]).append(": '")
				.append(escapeForScript(mTimerChoiceTexts.get(i))).append("'");
		}
		return sb.toString();
	}

	private static String escapeForScript(String text)
	{
		// Backslashes are doubled first so the later escapes are not doubled. "<" becomes \x3C so
		// "</script>" cannot end the element, and newlines become spaces because single-quoted
		// strings cannot span lines. Null gives "".
		return (text != null) ?
			text.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3C").replace("\n", " ") : "";
	}

	private static String formatSpeed(double speed)
	{
		// Locale.ROOT and one decimal, e.g. 0.4 → "0.4"; these texts serve as keys shared by
		// markup and script.
		return String.format(Locale.ROOT, "%.1f", speed);
	}

	private static void addButton(StringBuilder sb, String action, String icon)
	{
		// The action string is both extra classes and the data-action key, e.g. "side open-speed"
		// adds the classes side and open-speed.
		addLine(sb, "<button type=\"button\" class=\"app-audio-button " + action + "\" " +
			"data-action=\"" + action + "\">" +
			"<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">" + icon + "</svg></button>");
	}

	private static String getSecondsText()
	{
		// The label is centered at x 12, the middle of the 24-unit viewBox, and is not mirrored by
		// the forward icon's transform.
		return "<text x=\"12\" y=\"16.2\" text-anchor=\"middle\" font-size=\"6.5\" font-weight=\"bold\" " +
			"font-family=\"sans-serif\">10</text>";
	}

	private static String encodeForHtml(String text)
	{
		// The ampersand is replaced first so entities made by the later replacements are not
		// encoded again. Used only for element text; null gives "".
		return (text != null) ?
			text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") : "";
	}

	private static void addLine(StringBuilder sb, String line)
	{
		// Each fragment ends with a newline, so the generated CSS, markup and script have one rule
		// or statement per line.
		sb.append(line).append("\n");
	}
}
