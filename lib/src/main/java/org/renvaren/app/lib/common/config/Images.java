package org.renvaren.app.lib.common.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * A list of images sharing one type string. Filename lookups ignore case.
 */
public class Images extends ArrayList<Image> {

	private String mType;

	public Images() {
		this("");
	}

	public Images(String type) {
		mType = type;
	}
	
	public Images(Images images) {
		clear();
		copyFrom(images);
	}

	public void copyFrom(Images images) {
		if (images != null) {
			mType = images.getType();
			for (Image image : images) {
				Image newImage = new Image(image);
				add(newImage);
			}
		}
	}

	public String getType() {
		return mType;
	}

	/**
	 * An existing image with the same name, ignoring case, is updated in place, so names stay
	 * unique through this method.
	 */
	public Image add(String filename, int width, int height) {
		Image image = getImageFromFilename(filename);
		if (image != null) {
			image.setWidth(width);
			image.setHeight(height);
		}
		else {
			image = new Image(filename, width, height);
			add(image);
		}
		return image;
	}
	
	public Image add() {
		Image image = new Image();
		add(image);
		return image;
	}
	
	/**
	 * Replaces the current pick when either side is larger, so the result depends on order, e.g.
	 * 100 x 500 then 200 x 300 gives the second.
	 */
	public Image getBiggest() {
		Image result = null;
		int width = 0, height = 0;
		for (Image image : this) {
			if ((image.getWidth() > width) || (image.getHeight() > height)) {
				width = image.getWidth();
				height = image.getHeight();
				result = image;
			}
		}
		return result;
	}
	
	public void removeByFilename(String fname) {
		if (StringUtils.isNotBlank(fname)) {
			Image imgToRemove = null;
			for (Image image : this) {
				// Only the first match is removed.
				if (image.hasFilename() && image.getFilename().equalsIgnoreCase(fname)) {
					imgToRemove = image;
					break;
				}
			}
			if (imgToRemove != null) {
				remove(imgToRemove);
			}
		}
	}
	
	/**
	 * Returns the image object from its filename 
	 */
	public Image getImageFromFilename(String filename) {
		Image result = null;
		if (StringUtils.isNotBlank(filename)) {
			for (Image image : this) {
				if (filename.equalsIgnoreCase(image.getFilename())) {
					result = image;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns true if the filename (ignoring any extension) is found in this collection.
	 */
	public boolean hasFilename(String filename) {
		Image img = getImageFromFilenameIgnoringExt(filename);
		return (img != null);
	}

	/**
	 * Returns the image object from its filename (when ignoring any extension) 
	 */
	public Image getImageFromFilenameIgnoringExt(String filename) {
		Image result = null;
		if (StringUtils.isNotBlank(filename)) {
			String fnameWithoutExt = StringUtils.filenameWithoutExt(filename);
			for (Image image : this) {
				// Images without a filename are skipped.
				String imgFilename = StringUtils.filenameWithoutExt(image.getFilename());
				if ((imgFilename != null) && imgFilename.equalsIgnoreCase(fnameWithoutExt)) {
					result = image;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * This method searches for an image with dimensions that match the given values.
	 * @return the image with matching dimensions
	 */
	public Image getMatchingImage(int width, int height) {
		Image matchingImage = null;
		for (Image image : this) {
			if ((image.getWidth() == width) && (image.getHeight() == height)) {
				matchingImage = image;
				break;
			}
		}
		return matchingImage;
	}

	// This method checks for any image of the desired size.
	public boolean matchingImageExists(int width, int height) {
		boolean retValue = false;
		
		for (Image image : this) {
			if (image.getWidth() == width 
				&&
				image.getHeight() == height) {
				
				retValue = true;
				break;
			}
		}
		
		return retValue;
	}
	
	/**
	 * This method identifies the image with the largest width
	 * @return largest image
	 */
	public Image getLargestImage() {
		Image largestImage = null;
		double largestWidth = 0;
		for (Image image : this) {
			if (image.getWidth() > largestWidth) {
				largestWidth = image.getWidth();
				largestImage = image;
			}
		}
		
		return largestImage;
	}
	
	/**
	 * This method identifies the image with the smallest width
	 * @return smallest image
	 */
	public Image getSmallestImage() {
		Image smallestImage = null;
		// Images of width 0 win, since 0 is below any positive width.
		double smallestWidth = Integer.MAX_VALUE;
		for (Image image : this) {
			if (image.getWidth() < smallestWidth) {
				smallestWidth = image.getWidth();
				smallestImage = image;
			}
		}
		
		return smallestImage;
	}
	
	/**
	 * This method gets the first portrait image
	 * @return first portrait image
	 */
	public Image getFirstPortrait() {
		Image firstPortrait = null;
		for (Image image : this) {
			// Strictly taller than wide; squares are not portrait here.
			if (image.getHeight() > image.getWidth()) {
				firstPortrait = image;
				break;
			}
		}
		
		return firstPortrait;
	}
	
	/**
	 * This method gets the first landscape image
	 * @return first landscape image
	 */
	public Image getFirstLandscape() {
		Image firstLandscape = null;
		for (Image image : this) {
			if (image.getHeight() < image.getWidth()) {
				firstLandscape = image;
				break;
			}
			// A square is used only if no true landscape image is found.
			if (image.getHeight() == image.getWidth()) {
				// For square images, keep the last one found in the collection
				firstLandscape = image;
			}
		}
		
		return firstLandscape;
	}
	
	/**
	 * This method sorts this collection (in place) based upon the images' dimensions. 
	 */
	public void sortByDimension() {
		Comparator<Image> dimComparator = new Comparator<Image>() {
			@Override
			public int compare(Image img0, Image img1) {
				// Sorts by area, smallest first. Very large sizes could overflow int.
				int size0 = img0.getWidth() * img0.getHeight();
				int size1 = img1.getWidth() * img1.getHeight();
				return Integer.compare(size0, size1);
			}
		 };
		
		Collections.sort(this, dimComparator);
	}
	

	/**
	 * Moves the image at the index by the offset (negative moves it up). Gives the new index,
	 * which is the old one when the move would go past either end.
	 */
	public int move(int index, int offset) {
		int newIndex = index + offset;
		if (index < 0 || index >= size() || newIndex < 0 || newIndex >= size() || offset == 0) {
			return index;
		}
		Image image = remove(index);
		add(newIndex, image);
		return newIndex;
	}
}
