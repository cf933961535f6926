package org.renvaren.app.lib.scripture.parser.slideshow;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.Timings;

/**
 * A slideshow element contains a list of slides as well as the title and 
 * other attributes. 
 * 
 */
public class Slideshow
{
	private String mFilename;
	private final List<Slide> mSlides;
	private final Translations mTitle;
	private final Timings mTimings;
	private boolean mSelected;
	/**
	 * Computed on first call to getReferenceRange and then cached; later slide changes are not
	 * reflected.
	 */
	private Reference mReferenceRange;
	// Locates the PhotoStage project filename
	private String mPhotostageProjectFilename;
	
	/**
	 * Creates a new instance
	 */
	public Slideshow()
	{
		mSlides = new ArrayList<Slide>();
		mTitle = new Translations();
		mTimings = new Timings();
		mSelected = false;
		mReferenceRange = null;
	}
	
	/**
	 * Gets a list of slides that make up the slideshow
	 * @return
	 */
	public List<Slide> getSlides()
	{
		return mSlides;
	}
	
	/**
	 * Adds a new slide (at end) then returns it
	 * @return
	 */
	public Slide addSlide()
	{
		Slide newSlide = new Slide();
		mSlides.add(newSlide);
		return newSlide;
	}
	
	/**
	 * Gets the filename of the slideshow
	 * @return
	 */
	public String getFilename()
	{
		return mFilename;
	}
	
	/**
	 * Sets the filename of the slideshow
	 * @param filename
	 */
	public void setFilename(String filename)
	{
		mFilename = filename;
	}
	
	/**
	 * Gets the PhotoStage project filename
	 * @return
	 */
	public String getPhotostageProjectFilename()
	{
		return mPhotostageProjectFilename;
	}
	
	/**
	 * Sets the PhotoStage project filename
	 * @param filename
	 */
	public void setPhotostageProjectFilename(String filename)
	{
		mPhotostageProjectFilename = filename;
	}
	
	/**
	 * Gets a list of translations of the title indexed by a locale
	 * @return
	 */
	public Translations getTitle()
	{
		return mTitle;
	}
	
	/**
	 * Gets the timings of the slideshow
	 * @return
	 */
	public Timings getTimings()
	{
		return mTimings;
	}
	
	/**
	 * Gets a value indicating whether the the slideshow has been selected
	 * @return
	 */
	public boolean isSelected()
	{
		return mSelected;
	}
	
	/**
	 * Sets whether the the slideshow has been selected
	 * @param selected
	 */
	public void setSelected(boolean selected)
	{
		mSelected = selected;
	}
	
	/**
	 * Returns a range (outer bounds) of the start from the first slide to
	 * the end of the last slide (start of first ref to end of last ref)
	 * @return
	 */
	public Reference getReferenceRange()
	{
		if(mReferenceRange == null)
		{
			// fill in outer bounds of refs from all the slides
			boolean hasStart = false;
			
			for(Slide slide : mSlides)
			{
				// The start comes from the first slide that has a starting reference.
				if(!hasStart && slide.hasRefStart())
				{
					mReferenceRange = new Reference(slide.getRefStart().getBookId(), slide.getRefStart().getChapterNumber(), slide.getRefStart().getVerseRange());
					hasStart = true;
				}
				// Each later end overwrites the previous, so the last slide with an end reference
				// sets the range's end; ends before any start are ignored.
				if(slide.hasRefEnd() && mReferenceRange != null)
				{
					mReferenceRange.setToChapter(slide.getRefEnd().getChapterNumber());
					// Takes the from-verse of the end reference, not its last verse.
					mReferenceRange.setToVerse(slide.getRefEnd().getFromVerse());
				}
			}
		}
		
		return mReferenceRange;
	}
}
