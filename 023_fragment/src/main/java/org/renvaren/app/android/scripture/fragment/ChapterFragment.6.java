package org.renvaren.app.android.scripture.fragment;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flaviofaria.kenburnsview.KenBurnsView;
import java.util.List;
import org.renvaren.app.android.common.components.CustomImageView;
import org.renvaren.app.android.common.components.CustomKenBurnsView;
import org.renvaren.app.android.common.components.OnScreenTapListener;
import org.renvaren.app.lib.common.utils.ColorUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Timings;
import org.renvaren.app.lib.scripture.misc.ElementPosition;
import org.renvaren.app.lib.scripture.misc.ElementPositions;
import org.renvaren.app.lib.scripture.misc.ScrollPosition;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

/**
 * Shows one chapter in a web viewer, with an optional top image. It keeps verse and
 * section-heading positions so it can scroll to a verse or follow the other pane in two-pane mode.
 */
public class ChapterFragment extends BaseFragment implements GestureDetector.OnGestureListener, KenBurnsView.TransitionListener
{
	private Chapter mChapter = null;
	private String mBookCollectionId = "";
	private View mLayout;
	private CustomImageView mTopImage = null;
	private CustomKenBurnsView mKbvImage = null;
	private FrameLayout mTopImageShadowContainer = null;
	private float mScale;
	private int mScrollType = 0;
	private ElementPositions mSectionHeadingPositions;
	private ElementPositions mVersePositions;
	private boolean mNeedToUpdateSectionPositions = false;
	private boolean mNeedToUpdateVersePositions = false;
	private boolean mUpdatingVersePositions = false;
	private String mWaitingToScrollId = null;
	private Runnable mRunnable;
	private OnScreenTapListener mScreenTapCallback = null;
	private OnScrollPositionChangedListener mScrollCallback = null;

	private void addTopImageToContainer(LinearLayout container, ImageView imageView, Drawable drawable)
	{
		// The shadow is only used for audio-only books outside slideshow mode.
		if (shouldShowAudioOnlyTopImageShadow())
		{
			mTopImageShadowContainer = createTopImageShadowContainer(imageView, drawable);
			container.addView(mTopImageShadowContainer, 0);
		}
		else
		{
			container.addView(imageView, 0);
		}
		// Posting defers the resize until after layout, when mLayout has a real height for
		// getAudioOnlyLandscapeImageMaxHeight.
		if (isAudioOnlyLandscapeLayout())
		{
			imageView.post(new Runnable() {
				@Override
				public void run() {
					updateImageLayout();
				}
			});
		}
	}

	private boolean shouldShowAudioOnlyTopImageShadow()
	{
		return Book.isAudioOnly(getBook()) && !isSlideshowMode();
	}

	private FrameLayout createTopImageShadowContainer(ImageView imageView, Drawable drawable)
	{
		// Adding some padding to the container leaves room for a shadow "under" the top image
		final int shadowPadding = dpToPixels(12);
		final int shadowRadius = dpToPixels(10);
		LinearLayout.LayoutParams imageLayoutParams = getLayoutParamsForImageView(drawable);

		AudioOnlyImageShadowLayout shadowContainer = new AudioOnlyImageShadowLayout(getActivity(), shadowPadding, shadowRadius);
		shadowContainer.setLayoutParams(getLayoutParamsForTopImageShadow(imageLayoutParams, shadowPadding));
		shadowContainer.setPadding(shadowPadding, shadowPadding, shadowPadding, shadowPadding);

		FrameLayout.LayoutParams childLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getTopImageHeightInsideShadow(imageLayoutParams));
		childLayoutParams.gravity = Gravity.CENTER;
		imageView.setLayoutParams(childLayoutParams);

		shadowContainer.addView(imageView);
		return shadowContainer;
	}

	private LinearLayout.LayoutParams getLayoutParamsForTopImageShadow(LinearLayout.LayoutParams imageLayoutParams, int shadowPadding)
	{
		// Only fixed sizes grow by the padding on both sides. MATCH_PARENT and WRAP_CONTENT are
		// negative and pass through unchanged. Margins shrink by the padding, clamped at 0, so the
		// image keeps its place. For example, a 16dp margin with 12dp padding leaves 4dp.
		int width = imageLayoutParams.width;
		int height = imageLayoutParams.height;
		if (width > 0)
		{
			width = width + (shadowPadding * 2);
		}
		if (height > 0)
		{
			height = height + (shadowPadding * 2);
		}
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
		layoutParams.setMargins(
				Math.max(0, imageLayoutParams.leftMargin - shadowPadding),
				Math.max(0, imageLayoutParams.topMargin - shadowPadding),
				Math.max(0, imageLayoutParams.rightMargin - shadowPadding),
				Math.max(0, imageLayoutParams.bottomMargin - shadowPadding));
		return layoutParams;
	}

	private int getTopImageHeightInsideShadow(LinearLayout.LayoutParams imageLayoutParams)
	{
		int height = FrameLayout.LayoutParams.MATCH_PARENT;
		if (imageLayoutParams.height == FrameLayout.LayoutParams.WRAP_CONTENT)
		{
			// Must use WRAP_CONTENT for the inner layout as well, so the inner layout collapses to the same height if the outer container must shrink
			height = FrameLayout.LayoutParams.WRAP_CONTENT;
		}
		return height;
	}

	private void removeTopImage(LinearLayout container)
	{
		if (container != null)
		{
			// With a shadow container, the image view is its child, so removing the container
			// removes the image too.
			if (mTopImageShadowContainer != null)
			{
				container.removeView(mTopImageShadowContainer);
				mTopImageShadowContainer = null;
			}
			else
			{
				if (mKbvImage != null) container.removeView(mKbvImage);
				if (mTopImage != null) container.removeView(mTopImage);
			}
		}
		// Cleared in every case, so hasTopImage is false afterwards even when container is null.
		mKbvImage = null;
		mTopImage = null;
	}

	/**
	 * Order of preference: the chapter image, then the audio section image, then the audio info
	 * image, then the book's audio-only image. A result is only mapped to an asset path when it is
	 * not blank.
	 */
	private String getTopImageFilename()
	{
		String imageFilename = null;
		BookChapter bookAndChapter = getBookChapterToDisplay();
		Book bookToDisplay = bookAndChapter.getBook();
		Chapter chapterToDisplay = bookAndChapter.getChapter();
		if (chapterToDisplay != null && chapterToDisplay.hasImage())
		{
			imageFilename = chapterToDisplay.getImageFilename();
		}
		else
		{
			AudioInfo audioInfo = (chapterToDisplay != null ? chapterToDisplay.getAudioInfo() : null);
			if (audioInfo != null)
			{
				if (audioInfo.hasAudioSection() && audioInfo.getAudioSection().hasImageFilename())
				{
					imageFilename = audioInfo.getAudioSection().getImageFilename();
				}
				else if (audioInfo.hasImageFilename())
				{
					imageFilename = audioInfo.getImageFilename();
				}
			}
			if (imageFilename == null && bookToDisplay != null && bookToDisplay.hasAudioOnlyImage())
			{
				imageFilename = bookToDisplay.getAudioOnlyImageFilename();
			}
		}

		if (StringUtils.isNotBlank(imageFilename))
		{
			imageFilename = getLibrary().getRelativePathToAssetsImageFilename(imageFilename, getBookCollection(), bookToDisplay);
		}
		return imageFilename;
	}

	private CustomImageView createImageViewTopImage(Drawable d)
	{
		CustomImageView imageView = new CustomImageView(getActivity(), null);

		updateLayoutParamsForImageView(imageView, d);
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(isAudioOnlyLandscapeLayout() ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
		imageView.setOnScreenTapListener(mScreenTapCallback);
		imageView.setImageDrawable(d);
		imageView.requestLayout();

		return imageView;
	}

	private CustomKenBurnsView createKenBurnsTopImage(Drawable d)
	{
		CustomKenBurnsView imageView = new CustomKenBurnsView(getActivity());

		updateLayoutParamsForImageView(imageView, d);
		imageView.setOnScreenTapListener(mScreenTapCallback);
		// Created paused. Transitions start only through resumeImageTransitions or
		// restartImageTransitions.
		imageView.pause();
		imageView.setImageDrawable(d);
		imageView.requestLayout();

		return imageView;
	}

	private void updateLayoutParamsForImageView(ImageView imageView, Drawable d)
	{
		imageView.setLayoutParams(getLayoutParamsForImageView(d));
	}

	private LinearLayout.LayoutParams getLayoutParamsForImageView(Drawable d)
	{
		LinearLayout.LayoutParams layoutParams;
		if (isAudioOnlyLandscapeLayout())
		{
			Rect dim = getAudioOnlyLandscapeImageViewDimensions(d);
			layoutParams = new LinearLayout.LayoutParams(dim.width(), dim.height());
			layoutParams.setMargins(dpToPixels(16), dpToPixels(12), dpToPixels(12), dpToPixels(12));
		}
		else if (!isSlideshowMode())
		{
			Rect dim = getImageViewDimensions(d);
			layoutParams = new LinearLayout.LayoutParams(dim.width(), dim.height());
			int leftRightMargin;
			if (dim.width() == FrameLayout.LayoutParams.MATCH_PARENT)
			{
				leftRightMargin = 4;
			}
			else
			{
				// Centers a narrowed image by splitting the leftover screen width between both
				// sides.
				leftRightMargin = (getScreenFullWidth() - dim.width()) / 2;
			}
			int topMargin;
			if (getBook().isAudioOnly())
			{
				topMargin = getAudioOnlyTopImageTopMargin();
			}
			else
			{
				topMargin = dpToPixels(4);
			}
			layoutParams.setMargins(leftRightMargin, topMargin, leftRightMargin, 8);
		}
		else
		{
			int screenHeight = getScreenContentHeight();
			int screenWidth = getScreenFullWidth();
			if (isStatusBarShowing())
			{
			}
			if (isActionBarShowing())
			{
				// Adjust for the height of the action bar
				screenHeight = screenHeight - getActionBarHeight();
			}
			// Slideshow: fit the image to the full content height, then shrink to the screen width
			// if too wide. Example: screen 1080 x 1600, image 1200 x 800 (ratio 1.5). The
			// height-based width 2400 exceeds 1080, so the view becomes 1080 x 720 with no side
			// margin.
			float imgAspectRatio = (float) d.getIntrinsicWidth() / (float) d.getIntrinsicHeight();
			int height = screenHeight;
			int width = (int)(imgAspectRatio * (float) height);
			int margin;
			if (width > screenWidth)
			{
				width = screenWidth;
				height = (int)((float) width / imgAspectRatio);
				margin = 0;
			}
			else
			{
				// Center it
				margin = (screenWidth - width) / 2;
			}
			layoutParams = new LinearLayout.LayoutParams(width, height);
			layoutParams.setMargins(margin, 4, margin, 4);
		}
		return layoutParams;
	}

	private int getAudioOnlyTopImageTopMargin()
	{
		return dpToPixels(32);
	}

	private Rect getAudioOnlyLandscapeImageViewDimensions(Drawable d)
	{
		int maxHeight = getAudioOnlyLandscapeImageMaxHeight();
		int screenWidth = getScreenFullWidth();
		// Width is at least 160dp or 38% of the screen, but never more than half the screen when
		// the width is known. If the drawable reports no height, it is treated as square.
		int maxWidth = Math.max(dpToPixels(160), (int) (screenWidth * 0.38));
		if (screenWidth > 0)
		{
			maxWidth = Math.min(maxWidth, screenWidth / 2);
		}
		double aspectRatio = (d.getIntrinsicHeight() > 0 ? ((double) d.getIntrinsicWidth() / (double) d.getIntrinsicHeight()) : 1.0);
		int width = maxWidth;
		int height = (int) ((double) width / aspectRatio);
		if (height > maxHeight)
		{
			height = maxHeight;
			width = (int) ((double) height * aspectRatio);
		}
		// The 80dp floors apply to each side on its own, so very wide or tall images may lose
		// their aspect ratio here.
		width = Math.max(dpToPixels(80), width);
		height = Math.max(dpToPixels(80), height);
		return new Rect(0, 0, width, height);
	}

	private int getAudioOnlyLandscapeImageMaxHeight()
	{
		// The laid-out height is only known after layout. Before that, it is estimated from the
		// screen height minus the controls, or minus 160dp if the controls have no height yet.
		int height = (mLayout != null ? mLayout.getHeight() : 0);
		if (height <= 0)
		{
			height = getScreenContentHeight();
			if (getAudioControlsHeight() > 0)
			{
				// Leave room for controls
				height -= getAudioControlsHeight();
			}
			else
			{
				// Controls might not be inflated yet. Reserve an estimated amount to prevent
				// the scaled image from covering the control buttons.
				height -= dpToPixels(160);
			}
		}
		height -= dpToPixels(24); // vertical padding reserved for the shadowed container
		return Math.max(dpToPixels(120), height);
	}

	private Rect getImageViewDimensions(Drawable d)
	{
		// Fills the available width
		int screenWidth = getScreenFullWidth();

		// Calculate the max number of pixels of the height available for the top image on this screen
		int allowableHeight = (int)((double)getScreenContentHeight() * (double)getMaxPercentScreenHeightForImages() / 100.0);

		// Calculate the height we would like given the image's true dimensions and max available width
		double hwRatio = (double) d.getIntrinsicHeight() / (double) d.getIntrinsicWidth();
		int projectedHeight = (int)((double) screenWidth * hwRatio);

		// Set the image dimensions to the screen dimensions by default
		int imgViewHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
		int imgViewWidth = LinearLayout.LayoutParams.MATCH_PARENT;

		// If we exceed the allowable height, adjust the width to comply with the allowable height
		if (projectedHeight > allowableHeight)
		{
			imgViewHeight = allowableHeight;
			imgViewWidth = (int)((double) allowableHeight / hwRatio);
		}

		return new Rect(0, 0, imgViewWidth, imgViewHeight);
	}

	private int getMaxPercentScreenHeightForImages()
	{
		// A value of 0 means the feature is not set.
		int value = getBook().getFeatures().getIntegerValue("story-image-max-height");
		if (value == 0)
		{
			// No value specified. Use a default
			value = 45;
		}
		return value;
	}

	public void updateImageLayout()
	{
		if (hasTopImage())
		{
			Drawable d = getTopImageView().getDrawable();
			if (mTopImageShadowContainer != null)
			{
				updateTopImageShadowLayout(d);
			}
			else
			{
				updateLayoutParamsForImageView(getTopImageView(), d);
			}
			getTopImageView().requestLayout();
		}
	}

	private void updateTopImageShadowLayout(Drawable drawable)
	{
		final int shadowPadding = dpToPixels(12);
		LinearLayout.LayoutParams imageLayoutParams = getLayoutParamsForImageView(drawable);
		mTopImageShadowContainer.setLayoutParams(getLayoutParamsForTopImageShadow(imageLayoutParams, shadowPadding));

		FrameLayout.LayoutParams childLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getTopImageHeightInsideShadow(imageLayoutParams));
		childLayoutParams.gravity = Gravity.CENTER;
		getTopImageView().setLayoutParams(childLayoutParams);
		mTopImageShadowContainer.requestLayout();
	}

	private boolean hasTopImage()
	{
		return getTopImageView() != null;
	}

	private ImageView getTopImageView()
	{
		return (mKbvImage != null ? mKbvImage : mTopImage);
	}

	public void refreshTopImage()
	{
		if (mKbvImage != null)
		{
			// postInvalidateDelayed may be called from any thread. The redraw happens on the UI
			// thread 50 ms later.
			mKbvImage.postInvalidateDelayed(50);
		}
	}

	private void initKenBurnsTransition(Chapter chapter)
	{
		if (chapter.hasImageMotion())
		{
			// Get the page duration timing
			long duration = getPageDuration(chapter);

			// Set the view to start the transition sequence
			KenBurnsTransitionGenerator generator = new KenBurnsTransitionGenerator(chapter.getImageMotion(), duration);
			// mKbvImage must already exist whenever the chapter has image motion.
			mKbvImage.setTransitionGenerator(generator);
			mKbvImage.setTransitionListener(this);
		}
	}

	private long getPageDuration(Chapter chapter)
	{
		// Default of 5000, kept whenever no positive duration is found. One exception: a duration
		// that is not auto is taken as-is, even if zero.
		long duration = 5000;
		if (Book.isSingleAudioFileStoryBook(getBook()))
		{
			// For a single audio file story book, look up the time in the timing file
			AudioInfo audioInfo = getBook().getAudioInfoForAudioFileAndTimings(chapter);
			Timings timings = null;
			if (audioInfo != null)
			{
				// The timings file is loaded first so audioInfo.getTimings has data to return.
				getMediaFileManager().loadTimingsFile(getBook(), chapter);
				timings = audioInfo.getTimings();
				if (timings != null)
				{
					int pageDuration = timings.getDurationForStoryBookPage(chapter.getChapterNumber());
					duration = pageDuration > 0 ? pageDuration : duration;
				}
			}
		}
		else
		{
			// If we have an audio file with the page info and the duration is auto,
			// we use that; Otherwise, we use the page duration in the config file.
			AudioInfo audioInfo = chapter.getAudioInfo();
			if (audioInfo != null)
			{
				if (!audioInfo.isDurationAuto())
				{
					duration = audioInfo.getDuration();
				}
				else
				{
					long pageDuration = audioInfo.getAudioFile().getDuration();
					duration = pageDuration > 0 ? pageDuration : duration;
				}
			}
		}
		return duration;
	}

	public void pauseImageTransitions()
	{
		if (mKbvImage != null)
		{
			mKbvImage.pause();
		}
	}

	public void resumeImageTransitions()
	{
		if (mKbvImage != null)
		{
			mKbvImage.resume();
		}
	}

	public void restartImageTransitions()
	{
		if (mKbvImage != null)
		{
			mKbvImage.restart();
		}
	}

	private void appendElements(List<Element> elements, StringBuilder sb)
	{
		for (Element el : elements)
		{
			// Writes one line per element: backslash, marker, then index and content, each only if
			// non-empty.
			sb.append("\\")
				.append(el.getMarker());
			if (!el.getIndex().isEmpty())
			{
				sb.append(" ").append(el.getIndex());
			}
			if (!el.getContent().isEmpty())
			{
				sb.append(" ").append(el.getContent());
			}
			sb.append("\n");
		}
	}

	public void highlightElement(String id, final String backColor, int scrollType, boolean changeColor)
	{
		if (changeColor)
		{
			// The element id and color are pasted into the script text, so neither may contain a
			// single quote. The same split-part id chain as in scrollToElement is colored.
			runJavaScript("(function colorElement(id) { " +
				"var i = 0; " +
				"var el = document.getElementById(id); " +
				"if (!el) { " +
				" el = document.getElementById(id + 'a'); " +
				"}" +
				"while (el) { " +
				" el.style.backgroundColor = '" + backColor + "'; " +
				" i++; " +
				" el = document.getElementById(id + '+' + i); " +
				"} })('" + id + "')");
		}

		if (scrollType != 0)
		{
			mScrollType = scrollType;
			scrollToElement(id);
			// Only ids that start with a digit are verses. Their leading digits are passed to the
			// other pane as the scroll position.
			if (getConfig().getLayoutMode() == LayoutMode.TWO_PANE && StringUtils.startsWithDigit(id))
			{
				// Keep the other pane in step with this verse
				String verseNumber = StringUtils.getFirstDigits(id);
				ScrollPosition sp = new ScrollPosition(verseNumber);
				// In two-pane mode mScrollCallback must already be set, or this call throws.
				mScrollCallback.onScrollPositionChanged(sp, mBookCollectionId);
			}
		}
	}

	private void fadeElement(String id, String fromColor, String toColor, String finalColor)
	{
		String rgbFrom = ColorUtils.hexColorToRgbArray(fromColor);
		String rgbTo = ColorUtils.hexColorToRgbArray(toColor);

		// Use our own fade function
		final String js =
			"(function fadeElement(id) { " +
				"var i = 0; " +
				"var el = document.getElementById(id); " +
				"if (!el) { " +
				" el = document.getElementById(id + 'a'); " +
				"}" +
				"while (el) { " +
				" fade(el, " + rgbFrom + ", " + rgbTo + ", '" + finalColor + "', 3000); " +
				" i++; " +
				" el = document.getElementById(id + '+' + i); " +
				"} })('" + id + "')";

		runJavaScript(js);
	}

	private void scrollToElement(String id)
	{
		if (hasViewer())
		{
			if (getViewer().isContentLoaded())
			{
				// The scale is stored so that scrollToPosition can convert document positions to
				// screen pixels.
				mScale = getViewer().getScale();
				if (mNeedToUpdateSectionPositions || mSectionHeadingPositions == null)
				{
					updateSectionHeadingPositions();
				}
				if (mVersePositions == null || mNeedToUpdateVersePositions)
				{
					updateVersePositions();
				}

				// An element may be split into parts: id (or id + 'a' if id is absent), then id+1,
				// id+2 and so on. The span runs from the first part's top to the last part's
				// bottom. Adding pageYOffset turns it into document coordinates.
				runJavaScript("(function scrollToElement(id) { " +
					"var found = false; " +
					"var i = 0; " +
					"var el = document.getElementById(id); " +
					"var yTop = 0; " +
					"var yBottom = 0; " +
					"if (!el) { " +
					" el = document.getElementById(id + 'a'); " +
					"}" +
					"while (el) { " +
					" var rect = el.getBoundingClientRect(); " +
					" if (rect) { " +
					"   if (yTop == 0) { yTop = rect.top; } " +
					"   yBottom = rect.bottom; " +
					"   found = true; " +
					" } " +
					" i++; " +
					" el = document.getElementById(id + '+' + i); " +
					"}" +
					"if (found) { " +
					" yTop = yTop + window.pageYOffset; " +
					" yBottom = yBottom + window.pageYOffset; " +
					" JsInterface.scrollToYPos(yTop, yBottom); " +
					"} })('" + id + "')");
				mWaitingToScrollId = null;
			}
			else
			{
				log("Not ready to scroll yet");
				// The id is kept so the retry posted through mRunnable can scroll once content has
				// loaded. While it is set, scrollToVerse ignores new requests.
				mWaitingToScrollId = id;
				getHandler().postDelayed(mRunnable, 100);
			}
		}
	}

	public void scrollToVerse(int verseNumber)
	{
		if (!isWaitingToScroll())
		{
			String verseStr = Integer.toString(verseNumber);
			verseStr = getVerseNumberOrVerseRange(verseStr);
			scrollToElement(verseStr);
		}
	}

	private String getVerseNumberOrVerseRange(String verseStr)
	{
		String result = verseStr;
		if (mChapter != null)
		{
			result = mChapter.getVerseNumberOrVerseRange(verseStr);
		}
		return result;
	}

	private void logElementPositions(ElementPositions eps)
	{
		if (eps != null)
		{
			for (ElementPosition ep : eps)
			{
				Log.i("Element Position", ep.getId() + ": " + ep.getPos());
			}
		}
	}

	public void scrollToTopOfPage(boolean isAnimated)
	{
		getViewer().scroll(0, isAnimated);
	}

	public void scrollToPosition(ScrollPosition sp)
	{
		scrollToPosition(sp, true);
	}

	private void scrollToPosition(ScrollPosition sp, boolean isAnimated)
	{
		if (sp != null && hasViewer())
		{
			if (sp.isAtTop())
			{
				getViewer().scroll(0, isAnimated);
			}
			else
			{
				// Use verse positions to approximate the scroll position in this pane
				if (mVersePositions == null || mNeedToUpdateVersePositions)
				{
					updateVersePositions();
				}
				// While a verse-position update is in progress, the request is dropped rather than
				// computed from an incomplete list.
				if (mVersePositions != null && !mUpdatingVersePositions)
				{
					// -1 means "no target found", and then no scroll happens. In the two branches
					// below, taking 10% of the screen height off a verse near the top can go below
					// zero. That also leaves the pane where it is.
					int moveToYScaled = -1;
					int screenHeight = getAvailableViewerHeight();
					String prevElementIdOnOtherPane = sp.getPrevElementId();
					String firstVisibleElementIdOnOtherPane = sp.getFirstVisiblElementId();
					boolean isPrevElementIdAVerseNumber = StringUtils.startsWithDigit(sp.getPrevElementId());
					boolean isFirstVisibleElementIdAVerseNumber = StringUtils.startsWithDigit(sp.getFirstVisiblElementId());
					if (isPrevElementIdAVerseNumber && isFirstVisibleElementIdAVerseNumber)
					{
						// Scroll to a percentage between two verse positions
						int prevVersePos = mVersePositions.getPositionOfElement(prevElementIdOnOtherPane);
						int firstVisiblePos = mVersePositions.getPositionOfElement(firstVisibleElementIdOnOtherPane);
						if (prevVersePos >= 0 && firstVisiblePos >= 0)
						{
							int distanceBetweenElements = firstVisiblePos - prevVersePos;
							// Worked example: prevVersePos 1000, firstVisiblePos 1400 and 25
							// percent of the previous verse showing give 1400 - (400 * 25 / 100) =
							// 1300. That is then scaled by mScale, so the result is in screen
							// pixels. Integer division truncates the percentage part.
							int moveToY = firstVisiblePos - ((distanceBetweenElements * sp.getPrevShowingPercent()) / 100);
							moveToY = Math.max(0, moveToY);
							moveToYScaled = (int) (moveToY * mScale);
						}
					}
					else if (!isPrevElementIdAVerseNumber && isFirstVisibleElementIdAVerseNumber)
					{
						// Scroll to a little before the top verse position (to approximate the value that is showing on the other pane)
						int firstVisiblePos = mVersePositions.getPositionOfElement(firstVisibleElementIdOnOtherPane);
						if (firstVisiblePos >= 0)
						{
							moveToYScaled = (int) (firstVisiblePos * mScale);
							moveToYScaled = moveToYScaled - (int) (screenHeight * 0.1); // Move back so a bit of space appears before the verse
						}
					}
					else if (isPrevElementIdAVerseNumber)
					{
						// Scroll to a little before the previous verse position
						int prevVersePos = mVersePositions.getPositionOfElement(prevElementIdOnOtherPane);
						if (prevVersePos >= 0)
						{
							moveToYScaled = (int) (prevVersePos * mScale);
							moveToYScaled = moveToYScaled - (int) (screenHeight * 0.1); // Move back so a bit of space appears before the verse
						}
					}
					if (moveToYScaled >= 0)
					{
						getViewer().scroll(moveToYScaled, isAnimated);
					}
				}
			}
		}
	}

	private void updateSectionHeadingPositions()
	{
		// The list is replaced before the script runs. Entries arrive through
		// JsInterface.addSectionHeadingPosition for s1, s2 and so on, stopping at the first
		// missing id.
		mSectionHeadingPositions = new ElementPositions();
		runJavaScript("(function getSectionHeadingPositions() { " +
				"var i = 1; " +
				"var el = document.getElementById('s' + i); " +
				"var yTop = 0; " +
				"var yBottom = 0; " +
				"while (el) { " +
				" var rect = el.getBoundingClientRect(); " +
				" if (rect) { " +
				"   yTop    = rect.top + window.pageYOffset; " +
				"   yBottom = rect.bottom + window.pageYOffset; " +
				"   JsInterface.addSectionHeadingPosition('s' + i, yTop, yBottom); " +
				"  } " +
				" i++; " +
				" el = document.getElementById('s' + i); " +
				"} })()");
		mNeedToUpdateSectionPositions = false;
	}
}
