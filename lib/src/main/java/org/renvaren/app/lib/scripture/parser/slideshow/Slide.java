package org.renvaren.app.lib.scripture.parser.slideshow;

import org.renvaren.app.lib.common.config.ImageRect;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Reference;

/**
 * Each slide of a slideshow contains merely an image or both an image and 
 * an audio narration.
 * 
 */
public class Slide
{
	/**
	 * Allowed values for the background audio action.
	 */
	public static String CONTINUE = "continue";
	public static String PLAY = "play";
	public static String NONE = "none";
	
	// starting reference of the narration
	private Reference mRefStart;
	// ending reference of the narration
	private Reference mRefEnd;
	// timing: start of the clip
	private int mTimingStart = -1;
	// timing: end of the clip
	private int mTimingEnd = -1;
	// Specifies how long the slide should be displayed on screen (in milliseconds)
	private int mDuration;
	// The original source audio filename for the slide
	private String mSourceAudioFilename;
	// The filename of the audio clip for the slide
	private String mClipAudioFilename;
	// Image filenames for each language
	private Translations mImage;
	// The opening (starting) size and position of the image (such as to zoom in or out)
	private ImageRect mMotionStart;
	// The closing (final) size and position of the image (such as to zoom in or out)
	private ImageRect mMotionEnd;
	// Specifies the effect that should be displayed when moving to the next slide
	private String mTransitionType;
	// Defines the length of time it takes for the transition to complete (in milliseconds)
	private int mTransitionDuration;
	// Filename of the background audio
	private String mBackgroundAudioFilename;
	// Specifies the action to take regarding playing the background audio: continue, play, none
	private String mBackgroundAudioAction = NONE;
	// Sets the background volume (percent)
	private int mBackgroundVolume = -1;
	
	/**
	 * Gets a value indicating whether slide has an audio file
	 * @return
	 */
	public boolean hasAudio()
	{
		// True when either the clip or the source filename is non-blank.
		return hasClipAudioFilename() || hasSourceAudioFilename();
	}
	
	/**
	 * Gets the filename of the audio clip associated with the slide
	 * @return
	 */
	public String getClipAudioFilename()
	{
		return mClipAudioFilename;
	}
	
	/**
	 * Gets a value indicating whether the slide has an audio clip filename
	 * @return
	 */
	public boolean hasClipAudioFilename()
	{
		return StringUtils.isNotBlank(mClipAudioFilename);
	}
	
	/**
	 * Sets the filename of the audio clip
	 * @param filename
	 */
	public void setClipAudioFilename(String filename)
	{
		mClipAudioFilename = filename;
	}

	/**
	 * Gets the original source audio filename included in the slide
	 * @return
	 */
	public String getSourceAudioFilename()
	{
		return mSourceAudioFilename;
	}
	
	/**
	 * Gets a value indicating whether the slide has a audio filename
	 * @return
	 */
	public boolean hasSourceAudioFilename()
	{
		return StringUtils.isNotBlank(mSourceAudioFilename);
	}
	
	/**
	 * Sets the filename of the original source audio
	 * @param filename
	 */
	public void setSourceAudioFilename(String filename)
	{
		mSourceAudioFilename = filename;
	}
	
	/**
	 * Gets the duration (in milliseconds)
	 * @return
	 */
	public int getDuration()
	{
		return mDuration;
	}
	
	/**
	 * Gets a value indicating whether a duration has been set
	 * @return
	 */
	public boolean hasDuration()
	{
		return (mDuration > 0);
	}
	
	/**
	 * Sets the duration (in milliseconds)
	 * @param ms
	 */
	public void setDuration(int ms)
	{
		mDuration = ms;
	}
	
	/**
	 * Gets the starting reference
	 * @return
	 */
	public Reference getRefStart()
	{
		return mRefStart;
	}

	/**
	 * Gets a value indicating whether the slide has a starting reference
	 * @return
	 */
	public boolean hasRefStart()
	{
		return (mRefStart != null);
	}
	
	/**
	 * Sets the starting reference
	 * @param ref
	 */
	public void setRefStart(Reference ref)
	{
		mRefStart = ref;
	}
	
	/**
	 * Sets the starting reference
	 * @param ref
	 */
	public void setRefStart(String ref)
	{
		// The string is parsed by Reference; a blank value is skipped by the handler before
		// reaching here.
		setRefStart(new Reference(ref));
	}
	
	/**
	 * Gets the ending reference 
	 * @return
	 */
	public Reference getRefEnd()
	{
		return mRefEnd;
	}
	
	/**
	 * Gets a value indicating whether the slide has an ending reference
	 * @return
	 */
	public boolean hasRefEnd()
	{
		return (mRefEnd != null);
	}
	
	/**
	 * Sets the ending reference
	 * @param ref
	 */
	public void setRefEnd(Reference ref)
	{
		mRefEnd = ref;
	}
	
	/**
	 * Sets the ending reference
	 * @param ref
	 */
	public void setRefEnd(String ref)
	{
		setRefEnd(new Reference(ref));
	}
	
	/**
	 * Gets a value indicating whether the slide has a narration
	 * @return
	 */
	public boolean hasNarration()
	{
		// Either reference alone is enough to count as a narration.
		return (hasRefStart() || hasRefEnd());
	}
	
	/**
	 * Gets the timing start (in milliseconds)
	 * @return
	 */
	public int getTimingStart()
	{
		return mTimingStart;
	}
	
	/**
	 * Gets a value indicating whether the timing has a start value
	 * @return
	 */
	public boolean hasTimingStart()
	{
		return (mTimingStart >= 0);
	}
	
	/**
	 * Sets the timing start (in milliseconds)
	 * @param ms
	 */
	public void setTimingStart(int ms)
	{
		mTimingStart = ms;
	}

	/**
	 * Gets the timing end (in milliseconds)
	 * @return
	 */
	public int getTimingEnd()
	{
		return mTimingEnd;
	}
	
	/**
	 * Gets a value indicating whether the timing has an end value
	 * @return
	 */
	public boolean hasTimingEnd()
	{
		return (mTimingEnd >= 0);
	}
	
	/**
	 * Sets the timing end (in milliseconds)
	 * @param ms
	 */
	public void setTimingEnd(int ms)
	{
		mTimingEnd = ms;
	}
	
	/**
	 * Gets a value indicating whether the slide has an image
	 * @return
	 */
	public boolean hasImage()
	{
		// A created but empty Translations counts as no image.
		return (mImage != null && mImage.hasText());
	}
	
	/**
	 * Gets a value indicating whether the image has any localized values
	 * other than the default
	 * @return
	 */
	public boolean hasLocalizedImage()
	{
		return (mImage != null && mImage.hasLocalizedText());
	}
	
	/**
	 * Gets the list of images indexed by their locale
	 * @return
	 */
	public Translations getImage()
	{
		// Created on first call, so getImage never returns null.
		if(mImage == null)
		{
			mImage = new Translations();
		}
		return mImage;
	}
	
	/**
	 * Gets the starting pan/zoom position for the image
	 * @return
	 */
	public ImageRect getMotionStart()
	{
		return mMotionStart;
	}
	
	/**
	 * Sets the starting pan/zoom position for the image
	 * @param motion
	 */
	public void setMotionStart(ImageRect motion)
	{
		mMotionStart = motion;
	}
	
	/**
	 * Gets the ending pan/zoom position for the image
	 * @return
	 */
	public ImageRect getMotionEnd()
	{
		return mMotionEnd;
	}
	
	/**
	 * Sets the ending pan/zoom position for the image
	 * @param motion
	 */
	public void setMotionEnd(ImageRect motion)
	{
		mMotionEnd = motion;
	}
	
	/**
	 * Gets a value indicating whether the slide has both motion positions
	 * @return
	 */
	public boolean hasMotion()
	{
		// Motion needs both rectangles; one alone is not used.
		return (mMotionStart != null && mMotionEnd != null);
	}
	
	/**
	 * Gets the transition type
	 * @return
	 */
	public String getTransitionType()
	{
		return mTransitionType;
	}
	
	/**
	 * Sets the transition type
	 * @param type
	 */
	public void setTransitionType(String type)
	{
		mTransitionType = type;
	}
	
	/**
	 * Gets the transition duration (in milliseconds)
	 * @return
	 */
	public int getTransitionDuration()
	{
		return mTransitionDuration;
	}
	
	/**
	 * Sets the transition duration (in milliseconds)
	 * @param milliseconds
	 */
	public void setTransitionDuration(int milliseconds)
	{
		mTransitionDuration = milliseconds;
	}
	
	/**
	 * Gets a value indicating whether the slide has a transition element
	 * @return
	 */
	public boolean hasTransition()
	{
		// Both a positive duration and a non-blank type are required.
		return (mTransitionDuration > 0 && StringUtils.isNotBlank(mTransitionType));
	}
	
	/**
	 * Gets the background audio filename
	 * @return
	 */
	public String getBackgroundAudioFilename()
	{
		return mBackgroundAudioFilename;
	}
	
	/**
	 * Sets the background audio filename
	 * @param filename
	 */
	public void setBackgroundAudioFilename(String filename)
	{
		mBackgroundAudioFilename = filename;
	}
	
	/**
	 * Gets a value indicating whether the slide has a background audio filename
	 * @return
	 */
	public boolean hasBackgroundAudioFilename()
	{
		return StringUtils.isNotBlank(mBackgroundAudioFilename);
	}
	
	/**
	 * Gets the background audio action
	 * @return
	 */
	public String getBackgroundAudioAction()
	{
		return mBackgroundAudioAction;
	}
	
	/**
	 * Sets the background audio action
	 * @param action
	 */
	public void setBackgroundAudioAction(String action)
	{
		mBackgroundAudioAction = action;
	}
	
	/**
	 * Gets the background audio volume (percent)
	 * @return
	 */
	public int getBackgroundVolume()
	{
		return mBackgroundVolume;
	}
	
	/**
	 * Sets the background audio volume (percent)
	 * @param percent
	 */
	public void setBackgroundVolume(int percent)
	{
		mBackgroundVolume = percent;
	}
	
	/**
	 * Gets a value indicating whether a background volume has been set
	 * @return
	 */
	public boolean hasBackgroundVolume()
	{
		return (mBackgroundVolume >= 0);
	}
	
}
