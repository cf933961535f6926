/*
 * Rebuilds a Slideshow from slideshow XML in the layout SlideshowWriter produces. A slide start
 * tag appends a new slide and makes it current; attributes of its child elements are applied on
 * their start tags, and element text such as image paths, titles and audio file names is applied
 * on end tags. Image and title text goes into a Translation that is created empty at the start tag
 * and held in mCurrentTranslation until the end tag. Slide children other than narration expect a
 * current slide, and setSlideshow must be called before the first slide or title.
 */
package org.renvaren.app.lib.scripture.parser.slideshow;

import org.renvaren.app.lib.common.config.ImageRect;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

public class SlideshowHandler extends XmlHandler {
    private Slideshow mSlideshow;

    private Slide mCurrentSlide;
    /**
     * Holds the Translation whose text arrives at the next image or title end tag.
     */
    private Translation mCurrentTranslation;

    @Override
    protected void onStartElement(String elementName, Attributes attributes) {
        if (elementName.equals("slide")) {
            mCurrentSlide = mSlideshow.addSlide();
        } else if (elementName.equals("narration")) {
            // Narration outside a slide is ignored.
            if (mCurrentSlide != null) {
                String start = attributes.getValue("start");
                if (StringUtils.isNotBlank(start)) {
                    mCurrentSlide.setRefStart(start);
                }

                String end = attributes.getValue("end");
                if (StringUtils.isNotBlank(end)) {
                    mCurrentSlide.setRefEnd(end);
                }
            }
        } else if (elementName.equals("image")) {
            String lang = attributes.getValue("lang");
            // A blank or missing lang means the default language, the form SlideshowWriter uses
            // for default-language images.
            if (StringUtils.isBlank(lang)) {
                lang = Translations.DEFAULT;
            }

            mCurrentTranslation = mCurrentSlide.getImage().add(lang, "");
        } else if (elementName.equals("title")) {
            String lang = attributes.getValue("lang");

            // Unlike an image's lang, a title's lang is passed on as read, even when it is
            // missing.
            mCurrentTranslation = mSlideshow.getTitle().add(lang, "");
        } else if (elementName.equals("audio")) {
            String background = attributes.getValue("background");
            if (StringUtils.isNotBlank(background)) {
                mCurrentSlide.setBackgroundAudioAction(background);
            }
        } else if (elementName.equals("background-filename")) {
            String volume = attributes.getValue("volume");
            if (StringUtils.isNotBlank(volume)) {
                // Numeric attributes go through Integer.valueOf, so text such as "80%" throws
                // NumberFormatException.
                mCurrentSlide.setBackgroundVolume(Integer.valueOf(volume));
            }
        } else if (elementName.equals("timing")) {
            // Each timing attribute is optional and applied on its own; e.g. start="2"
            // duration="5" sets only the start and the duration.
            String start = attributes.getValue("start");
            if (StringUtils.isNotBlank(start)) {
                mCurrentSlide.setTimingStart(Integer.valueOf(start));
            }
            String end = attributes.getValue("end");
            if (StringUtils.isNotBlank(end)) {
                mCurrentSlide.setTimingEnd(Integer.valueOf(end));
            }
            String duration = attributes.getValue("duration");
            if (StringUtils.isNotBlank(duration)) {
                mCurrentSlide.setDuration(Integer.valueOf(duration));
            }
        } else if (elementName.equals("motion")) {
            String start = attributes.getValue("start");
            if (StringUtils.isNotBlank(start)) {
                // ImageRect is built from the rectangle text, which SlideshowWriter produces with
                // getAsString.
                ImageRect startRect = new ImageRect(start);
                mCurrentSlide.setMotionStart(startRect);
            }
            String end = attributes.getValue("end");
            if (StringUtils.isNotBlank(end)) {
                ImageRect endRect = new ImageRect(end);
                mCurrentSlide.setMotionEnd(endRect);
            }
        } else if (elementName.equals("transition")) {
            String duration = attributes.getValue("duration");
            if (StringUtils.isNotBlank(duration)) {
                mCurrentSlide.setTransitionDuration(Integer.valueOf(duration));
            }
            String type = attributes.getValue("type");
            if (StringUtils.isNotBlank(type)) {
                mCurrentSlide.setTransitionType(type);
            }
        }
    }

    @Override
    protected void onEndElement(String elementName, String elementValue) {
        String currentTag = elementName;

        if (currentTag.equals("slide")) {
            // Clears the slide so that slide-level elements need a new slide start tag.
            mCurrentSlide = null;
        } else if (currentTag.equals("image")) {
            // The text is complete only at the end tag, so the Translation added empty at the
            // start tag is filled here and then released.
            mCurrentTranslation.setText(elementValue);
            mCurrentTranslation = null;
        } else if (currentTag.equals("title")) {
            mCurrentTranslation.setText(elementValue);
            mCurrentTranslation = null;
        } else if (elementName.equals("photostage-project")) {
            // Taken wherever it appears, with no current slide needed.
            mSlideshow.setPhotostageProjectFilename(elementValue);
        } else if (elementName.equals("filename")) {
            // filename holds the clip audio; background-filename holds the background audio, whose
            // volume was already taken from its start tag.
            mCurrentSlide.setClipAudioFilename(elementValue);
        } else if (elementName.equals("background-filename")) {
            mCurrentSlide.setBackgroundAudioFilename(elementValue);
        }
    }

    public void setSlideshow(Slideshow slideshow) {
        mSlideshow = slideshow;
    }
}
