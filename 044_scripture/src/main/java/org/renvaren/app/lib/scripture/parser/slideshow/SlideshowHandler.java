/*
 * Fills a Slideshow from SAX events. Each slide element appends a new Slide that becomes the
 * current target, and later elements set its narration references, timings, motion, transition,
 * audio and per-language image names. Attributes are applied when an element opens, while text
 * content is applied when it closes. setSlideshow must be called before parsing, since every slide
 * and the title are added to that instance.
 */
package org.renvaren.app.lib.scripture.parser.slideshow;

import org.renvaren.app.lib.common.config.ImageRect;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

/**
 * A SAX handler that loads the slides of a slideshow.
 * 
 */
public class SlideshowHandler extends XmlHandler
{
	private Slideshow mSlideshow;
	/**
	 * Slide receiving nested elements; it is set when a slide element opens and reset to null when
	 * it closes.
	 */
	private Slide mCurrentSlide;
	/**
	 * Entry created when an image or title element opens, then given its text when that element
	 * closes.
	 */
	private Translation mCurrentTranslation;

	/**
	 * Creates a new instance
	 */
	public SlideshowHandler()
	{
	}
	
	@Override
	protected void onStartElement(String tag, Attributes attributes)
	{
		if(tag.equals("slide"))
		{
			mCurrentSlide = mSlideshow.addSlide();
		}
		else if(tag.equals("narration") && mCurrentSlide != null)
		{
			// start ref
			String start = attributes.getValue("start");
			// A blank or absent attribute leaves any earlier reference unchanged.
			if(StringUtils.isNotBlank(start))
			{
				mCurrentSlide.setRefStart(start);
			}
			// end ref
			String end = attributes.getValue("end");
			if(StringUtils.isNotBlank(end))
			{
				mCurrentSlide.setRefEnd(end);
			}
		}
		else if(tag.equals("image"))
		{
			// language
			String lang = attributes.getValue("lang");
			// An image element with no lang attribute, or a blank one, is stored under the default
			// language.
			if(StringUtils.isBlank(lang))
			{
				lang = Translations.DEFAULT;
			}
			// The text starts empty because the element's content is only known at onEndElement.
			mCurrentTranslation = mCurrentSlide.getImage().add(lang, "");
		}
		else if(tag.equals("title"))
		{
			// language
			String lang = attributes.getValue("lang");
			// Unlike image, the lang value is passed on as read, even when absent.
			mCurrentTranslation = mSlideshow.getTitle().add(lang, "");
		}
		else if(tag.equals("audio"))
		{
			String background = attributes.getValue("background");
			if(StringUtils.isNotBlank(background))
			{
				mCurrentSlide.setBackgroundAudioAction(background);
			}
		}
		else if(tag.equals("background-filename"))
		{
			String volume = attributes.getValue("volume");
			if(StringUtils.isNotBlank(volume))
			{
				// Integer.valueOf throws NumberFormatException for a non-numeric value such as
				// "80%". The same element's text becomes the background filename when it closes.
				mCurrentSlide.setBackgroundVolume(Integer.valueOf(volume));
			}
		}
		else if(tag.equals("timing"))
		{
			String start = attributes.getValue("start");
			if(StringUtils.isNotBlank(start))
			{
				mCurrentSlide.setTimingStart(Integer.valueOf(start));
			}
			String end = attributes.getValue("end");
			if(StringUtils.isNotBlank(end))
			{
				mCurrentSlide.setTimingEnd(Integer.valueOf(end));
			}
			String duration = attributes.getValue("duration");
			if(StringUtils.isNotBlank(duration))
			{
				mCurrentSlide.setDuration(Integer.valueOf(duration));
			}
		}
		else if(tag.equals("motion"))
		{
			String start = attributes.getValue("start");
			if(StringUtils.isNotBlank(start))
			{
				ImageRect startRect = new ImageRect(start);
				mCurrentSlide.setMotionStart(startRect);
			}
			String end = attributes.getValue("end");
			if(StringUtils.isNotBlank(end))
			{
				ImageRect endRect = new ImageRect(end);
				mCurrentSlide.setMotionEnd(endRect);
			}
		}
		else if(tag.equals("transition"))
		{
			String duration = attributes.getValue("duration");
			if(StringUtils.isNotBlank(duration))
			{
				mCurrentSlide.setTransitionDuration(Integer.valueOf(duration));
			}
			
			String type = attributes.getValue("type");
			if(StringUtils.isNotBlank(type))
			{
				mCurrentSlide.setTransitionType(type);
			}
		}
	}

	@Override
	protected void onEndElement(String tag, String elementValue)
	{
		if(tag.equals("slide"))
		{
			// Because this is null again, a narration element that appears outside any slide is
			// ignored.
			mCurrentSlide = null;
		}
		else if(tag.equals("image"))
		{
			// elementValue is the element's text content, which fills the entry opened by
			// onStartElement.
			mCurrentTranslation.setText(elementValue);
			mCurrentTranslation = null;
		}
		else if(tag.equals("title"))
		{
			mCurrentTranslation.setText(elementValue);
			mCurrentTranslation = null;
		}
		else if(tag.equals("photostage-project"))
		{
			mSlideshow.setPhotostageProjectFilename(elementValue);
		}
		else if(tag.equals("filename"))
		{
			mCurrentSlide.setClipAudioFilename(elementValue);
		}
		else if(tag.equals("background-filename"))
		{
			mCurrentSlide.setBackgroundAudioFilename(elementValue);
		}
	}
	
	/**
	 * Sets the slideshow instance to load
	 * @param slideshow
	 */
	public void setSlideshow(Slideshow slideshow)
	{
		mSlideshow = slideshow;
	}
	
}
