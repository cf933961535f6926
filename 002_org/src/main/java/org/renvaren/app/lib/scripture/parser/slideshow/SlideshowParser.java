/*
 * Parses slideshow XML into the Slideshow given by setSlideshow, which each created
 * SlideshowHandler fills.
 */
package org.renvaren.app.lib.scripture.parser.slideshow;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class SlideshowParser extends XmlParser {
    private Slideshow mSlideshow;

    public SlideshowParser() {

    }

    @Override
    protected XmlHandler createHandler() {
        SlideshowHandler handler = new SlideshowHandler();
        // The handler gets the reference held now, so setSlideshow must come before the handler is
        // created.
        handler.setSlideshow(mSlideshow);
        return handler;
    }

    public void setSlideshow(Slideshow slideshow) {
        mSlideshow = slideshow;
    }
}
