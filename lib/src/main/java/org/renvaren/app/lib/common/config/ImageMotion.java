/*
 * Describes how an image moves: its size plus a start and an end rect, with a type that stays NONE
 * until a rect is set. Every constructor with arguments and every rect setter switches the type to
 * CUSTOM, and the string setters first parse four numbers into a rect.
 */
package org.renvaren.app.lib.common.config;

import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

public class ImageMotion {
	
	private ImageMotionType mMotionType = ImageMotionType.NONE;
	private int mImageWidth;
	private int mImageHeight;
	private ImageRect mStartRect = null;
	private ImageRect mEndRect = null;
	
	// -------------------------------------
	// Constructors
	// -------------------------------------

	public ImageMotion() {
	}
	
	public ImageMotion(ImageRect startRect, ImageRect endRect) {
		setStartRect(startRect);
		setEndRect(endRect);
		setMotionType(ImageMotionType.CUSTOM);
	}

	public ImageMotion(String startRect, String endRect) {
		setStartRect(startRect);
		setEndRect(endRect);
		setMotionType(ImageMotionType.CUSTOM);
	}

	public ImageMotion(int imgWidth, int imgHeight, ImageRect startRect, ImageRect endRect) {
		setImageWidth(imgWidth);
		setImageHeight(imgHeight);
		setStartRect(startRect);
		setEndRect(endRect);
		setMotionType(ImageMotionType.CUSTOM);
	}

	// -------------------------------------
	// Public methods
	// -------------------------------------
	
	public int getImageWidth() {
		return mImageWidth;
	}
	
	public void setImageWidth(int value) {
		mImageWidth = value;
	}

	public int getImageHeight() {
		return mImageHeight;
	}
	
	public void setImageHeight(int value) {
		mImageHeight = value;
	}
	
	public ImageRect getStartRect() {
		return mStartRect;
	}
	
	public boolean hasStartRect() {
		return (mStartRect != null);
	}

	public void setStartRect(ImageRect rect) {
		mStartRect = rect;
		// The type becomes CUSTOM even when rect is null, so a failed parse in
		// setStartRect(String) still marks the motion as custom while hasStartRect is false;
		// setEndRect behaves the same.
		setMotionType(ImageMotionType.CUSTOM);
	}

	public void setStartRect(String input) {
		ImageRect rect = getRectFromString(input);
		setStartRect(rect);
	}
	
	public ImageRect getEndRect() {
		return mEndRect;
	}
	
	public boolean hasEndRect() {
		return (mEndRect != null);
	}

	public void setEndRect(ImageRect rect) {
		mEndRect = rect;
		setMotionType(ImageMotionType.CUSTOM);
	}

	public void setEndRect(String input) {
		ImageRect rect = getRectFromString(input);
		setEndRect(rect);
	}

	/**
	 * Gives a rect only when the string yields exactly four numbers, passed in that order to
	 * ImageRect; three or five numbers give null.
	 */
	private ImageRect getRectFromString(String input) {
		ImageRect result = null;
		List<Float> nums = StringUtils.getFloatNumbersFromString(input);
		if (nums.size() == 4) {
			result = new ImageRect(nums.get(0), nums.get(1), nums.get(2), nums.get(3));
		}
		return result;
	}
	
	public ImageMotionType getMotionType() {
		return mMotionType;
	}
	
	public void setMotionType(ImageMotionType motionType) {
		mMotionType = motionType;
	}
	
}
