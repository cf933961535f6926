/*
 * Keeps slideshows in a list that can be reordered in place by reference range.
 */
package org.renvaren.app.lib.scripture.parser.slideshow;

import java.util.ArrayList;
import java.util.Comparator;

public class Slideshows extends ArrayList<Slideshow> {

    public void sortByReference() {
        sort(new SlideshowCompare());
    }

    /**
     * Compares slideshows by their reference ranges. List.sort is stable, so slideshows with equal
     * ranges keep their relative order.
     */
    public static class SlideshowCompare implements Comparator<Slideshow> {

        @Override
        public int compare(Slideshow slideshow1, Slideshow slideshow2) {
            return slideshow1.getReferenceRange().compareTo(slideshow2.getReferenceRange());
        }
    }

}
