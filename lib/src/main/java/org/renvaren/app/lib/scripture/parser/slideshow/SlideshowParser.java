package org.renvaren.app.lib.scripture.parser.slideshow;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

/**
 * Parses a slideshow XML file to extract slideshow slides
 * 
 */
public class SlideshowParser extends XmlParser
{
	private Slideshow mSlideshow;
	
	/**
	 * Creates a new instance
	 */
	public SlideshowParser()
	{
		
	}
	
	@Override
	protected XmlHandler createHandler()
	{
		// A new handler per parse, bound to the slideshow set beforehand; setSlideshow must be
		// called first.
		SlideshowHandler handler = new SlideshowHandler();
		handler.setSlideshow(mSlideshow);
		return handler;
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
