package org.renvaren.app.android.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.common.utils.Typefaces;
import org.renvaren.app.lib.common.config.MeasurementUnit;
import org.renvaren.app.lib.common.config.TextOnImageSettings;
import org.renvaren.app.lib.common.config.VerticalAlignment;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ImageManager {

	public static class TextOnImageWordInfo {
		private final int mWordIndex;
		private final RectF mBounds;

		public TextOnImageWordInfo(int wordIndex, RectF bounds) {
			mWordIndex = wordIndex;
			mBounds = bounds;
		}
		public int getWordIndex() { return mWordIndex; }
		public RectF getBounds() { return mBounds; }
	}
	private static class TextLine {
		private final String mText;
		private final int mFirstWordIndex;

		public TextLine(String text, int firstWordIndex) {
			mText = text;
			mFirstWordIndex = firstWordIndex;
		}
		public String getText() { return mText; }
		public int getFirstWordIndex() { return mFirstWordIndex; }
	}
	private static class WordRange {
		private final int mStart;
		private final int mEnd;
		private final int mWordIndex;

		public WordRange(int start, int end, int wordIndex) {
			mStart = start;
			mEnd = end;
			mWordIndex = wordIndex;
		}
		public int getStart() { return mStart; }
		public int getEnd() { return mEnd; }
		public int getWordIndex() { return mWordIndex; }
	}

	private final Context mContext;
	private final LruCache<String, Bitmap> mMemoryCache;

	private static final float MIN_TEXT_SIZE_PERCENT = 3;
	private static final float MIN_TEXT_SIZE_PIXELS = 1;

	//
	// Constructor
	//

	public ImageManager(Context context) {
		mContext = context;

		// get the maximum available memory
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// use 1/8th of the available memory for this memory cache
		final int cacheSize = maxMemory / 8;
		Log.i("Images", "Creating image cache with size: " + StringUtils.getFileSizeAsString(cacheSize * 1024L));
		// The cache budget is counted in kilobytes, so sizeOf must return kilobytes to match the
		// eighth of max memory.
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(@NonNull String key, @NonNull Bitmap bitmap) {
				// the cache size will be measured in kilobytes rather than number of items
				return getBitmapSize(bitmap);
			}
		};
	}

	//
	// Assets methods
	//

	public Drawable loadImageFromAssets(String imgFilename) throws IOException {
		Bitmap bitmap = mMemoryCache.get(imgFilename);

		// load the image from assets if not yet loaded
		if (bitmap == null) {
			AssetManager assets = mContext.getAssets();

			try (InputStream buffer = new BufferedInputStream(assets.open(imgFilename))) {
				bitmap = BitmapFactory.decodeStream(buffer);
			}

			// cache
			if (bitmap != null) {
				mMemoryCache.put(imgFilename, bitmap);
			}
		}
		// If decoding fails, the bitmap is null and nothing is cached, so a later call decodes
		// again.
		return new BitmapDrawable(mContext.getResources(), bitmap);
	}

	//
	// Text on Image methods
	//

	private int getBitmapSize(Bitmap bitmap) {
		return bitmap.getByteCount() / 1024;
	}

	public int drawTextOnImage(Canvas canvas, TextOnImageSettings settings, Typefaces typefaces, String text, String reference) {
		return drawTextOnImage(canvas, settings, typefaces, text, reference, null);
	}

	private int drawTextOnImage(Canvas canvas, TextOnImageSettings settings, Typefaces typefaces, String text, String reference, List<TextOnImageWordInfo> wordBounds) {
		// check if we need to reduce text size to fit
		float textHeightPercent;
		int textHeight = 0;
		MeasurementUnit originalYUnit = settings.getYUnit();
		float originalY = settings.getY();
		boolean restoreTextAreaY = false;
		// This changes the text size stored in the settings, so the caller's settings leave this
		// method with the reduced size.
		if (settings.isReduceTextSizeToFit()) {
			int height = settings.hasTextArea() ? settings.getTextAreaHeightInPixels() : settings.getImageHeight();
			// The height is clamped to at least 1 so the percentage below never divides by zero.
			height = Math.max(1, height);
			// Without a text area, the text may use up to 80% of the image height. With a text
			// area it may fill the area's full height.
			float maxHeightPercent = settings.hasTextArea() ? 100f : 80f;
			textHeight = getTotalHeightOfTextOnImage(settings, typefaces, text, reference);
			textHeightPercent = textHeight * 100f / height;
			// Each pass shrinks the text by 0.5 percent or 1 pixel and re-measures the whole
			// block, so a large overflow costs many passes. The loop stops once the size reaches
			// the minimum, even if the text still overflows.
			while (textHeightPercent > maxHeightPercent && isTextSizeAboveMinimum(settings)) {
				if (settings.getTextSizeUnit() == MeasurementUnit.PERCENT)
					settings.setTextSize(MeasurementUnit.PERCENT, Math.max(MIN_TEXT_SIZE_PERCENT, settings.getTextSize() - 0.5f));
				else
					settings.setTextSize(MeasurementUnit.PIXELS, Math.max(MIN_TEXT_SIZE_PIXELS, settings.getTextSize() - 1));
				textHeight = getTotalHeightOfTextOnImage(settings, typefaces, text, reference);
				textHeightPercent = textHeight * 100f / height;
			}
		}

		// check if we need to adjust Y position to align vertically
		if (settings.getVerticalAlignment() != VerticalAlignment.NONE) {
			// need to do this manually
			restoreTextAreaY = settings.hasTextArea();
			// A height measured during the size reduction is reused here. Zero means it was not
			// measured yet.
			if (textHeight == 0)
				textHeight = getTotalHeightOfTextOnImage(settings, typefaces, text, reference);
			int youtMin = settings.hasTextArea() ? settings.getYInPixels() : 0;
			int bottomMax = settings.hasTextArea() ? settings.getTextAreaHeightInPixels() : settings.getImageHeight();
			bottomMax = Math.max(1, bottomMax);
			int yout = 0;
			switch (settings.getVerticalAlignment()) {
				case CENTER:
					yout = youtMin + bottomMax / 2 - textHeight / 2;
					break;
				case BOTTOM:
					yout = youtMin + bottomMax - textHeight;
					break;
				case TOP:
					yout = youtMin;
					break;
			}

			// limit yout to keep the whole text within the area
			bottomMax = Math.max(youtMin, youtMin + bottomMax - textHeight);
			yout = Math.max(youtMin, Math.min(yout, bottomMax));

			if (settings.getYUnit() == MeasurementUnit.PERCENT)
				settings.setY(MeasurementUnit.PERCENT, settings.yPixelsToPercent(yout));
			else
				settings.setY(MeasurementUnit.PIXELS, yout);
		}

		//
		// Ok, all set. Now actually draw the text.
		//

		int result = doDrawTextOnImage(canvas, settings, typefaces, text, reference, wordBounds);

		// restore text area y value, if necessary.
		if (restoreTextAreaY) {
			settings.setY(originalYUnit, originalY);
		}

		return result;
	}

	private boolean isTextSizeAboveMinimum(TextOnImageSettings settings) {
		boolean result;
		if (settings.getTextSizeUnit() == MeasurementUnit.PERCENT)
			result = settings.getTextSize() > MIN_TEXT_SIZE_PERCENT;
		else
			result = settings.getTextSize() > MIN_TEXT_SIZE_PIXELS;
		return result;
	}

	public int getTotalHeightOfTextOnImage(TextOnImageSettings settings, Typefaces typefaces, String text, String reference) {
		// Measuring uses the same routine as drawing, with a null canvas, so the measured height
		// matches what gets drawn.
		return doDrawTextOnImage(null, settings, typefaces, text, reference);
	}

	public List<TextOnImageWordInfo> getTextWordBoundsOnImage(TextOnImageSettings settings, Typefaces typefaces, String text, String reference) {
		List<TextOnImageWordInfo> wordBounds = new ArrayList<>();

		// Passing a null canvas with a list makes the routine collect word rectangles without
		// painting anything. Alignment and size reduction still change the settings the same way
		// they do when drawing.
		drawTextOnImage(null, settings, typefaces, text, reference, wordBounds);

		return wordBounds;
	}

	private int doDrawTextOnImage(Canvas canvas, TextOnImageSettings settings, Typefaces typefaces, String text, String reference) {
		return doDrawTextOnImage(canvas, settings, typefaces, text, reference, null);
	}

	@SuppressWarnings("ConstantConditions")
	private int doDrawTextOnImage(Canvas canvas, TextOnImageSettings settings, Typefaces typefaces, String text, String reference, List<TextOnImageWordInfo> wordBounds) {
		drawBackgroundIfRequired(canvas, settings);

		// create text paint
		Paint paint = getPaintForText(settings, typefaces);

		// get the desired width of the text block
		int outWidth = settings.xPercentToPixels(settings.getTextWidth());

		//
		// Go through the text character by character and generate a list of the lines
		// of text. We may enforce a line break earlier than required by the desired width,
		// in order to break on a space instead of in the middle of a word. In some scripts
		// without word spacing, this line break may not be ideal.
		//

		List<TextLine> lines = new ArrayList<>();
		int breakIndex = 0;
		// A single height, the tallest line bounds seen anywhere in the text, is used for every
		// line. It is also passed to the line spacing calculation.
		int lineHeight = 0;
		int wordIndex;
		Rect rectText = new Rect();
		{
			StringBuilder sb = new StringBuilder();
			wordIndex = 0;
			int lineFirstWordIndex = 0;
			for (int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);
				if (ch == '\n') {
					// we're at a hard line break
					String line = sb.toString();
					paint.getTextBounds(line, 0, line.length(), rectText);
					lineHeight = Math.max(rectText.height(), lineHeight);

					// add the current line of text
					lines.add(new TextLine(line, lineFirstWordIndex));
					// Word indexes run across lines, so each line's first index is the running
					// total of words in the earlier lines. Highlighting and bounds depend on that
					// total.
					wordIndex += countWordsInLine(line);
					lineFirstWordIndex = wordIndex;

					// reset.
					sb.setLength(0);
					breakIndex = 0;
				} else {
					if (isWordBreakingChar(ch)) {
						breakIndex = sb.length();
					}

					sb.append(text.charAt(i));
					String line = sb.toString();
					paint.getTextBounds(line, 0, line.length(), rectText);
					lineHeight = Math.max(rectText.height(), lineHeight);

					// A line is cut as soon as its measured right edge passes the width. If a
					// break char was seen earlier, the text after it carries over to the next
					// line. Otherwise the overflowing character stays on this line.
					if (rectText.right > outWidth) {
						// we have a line that's at least as long as we need (maybe a little bit too long).
						// let's restart

						// add the current line of text
						sb.setLength(0);
						// A break at index 0 counts as no break, so a line that starts with a
						// space and then overflows is not split there.
						if (breakIndex > 0) {
							// sb contains the remainder of the line, after the break
							sb.append(line.substring(breakIndex + 1));
							line = line.substring(0, breakIndex);
							breakIndex = 0;
						}

						// add a line to the list
						lines.add(new TextLine(line, lineFirstWordIndex));
						wordIndex += countWordsInLine(line);
						lineFirstWordIndex = wordIndex;
					}
				}
			}
			// Text after the last break, or after the last newline, becomes the final line. A
			// trailing newline adds no empty line.
			if (sb.length() > 0) {
				lines.add(new TextLine(sb.toString(), lineFirstWordIndex));
			}
		}

		//
		// Now go through the list of lines and draw any visible text
		//

		int x = 0;
		int topMargin = settings.getYInPixels();
		int y = topMargin;

		// default paint for default alignment (align-left)
		switch (settings.getTextAlignment()) {
			case CENTER:
				x = settings.xPercentToPixels(settings.getX() + settings.getTextWidth() / 2f);
				paint.setTextAlign(Paint.Align.CENTER);
				break;

			case LEFT:
				x = settings.xPercentToPixels(settings.getX());
				paint.setTextAlign(Paint.Align.LEFT);
				break;

			case RIGHT:
				x = settings.xPercentToPixels(settings.getX() + settings.getTextWidth());
				paint.setTextAlign(Paint.Align.RIGHT);
				break;
		}

		int lineCount = 0;
		int lineSpacing = settings.getLineSpacingInPixels(lineHeight);
		for (TextLine lineInfo : lines) {
			lineCount++;

			// Only a line that has more lines after it gets cut. At that line an ellipsis is
			// added, the loop stops, and the remaining lines are neither drawn nor counted in the
			// height.
			boolean isCutHere = lineCount < lines.size() && settings.hasMaxLines() && lineCount == settings.getMaxLines();

			y += lineHeight;
			if (canvas != null || wordBounds != null) {
				String textToDraw = lineInfo.getText();
				if (isCutHere)
					// TODO: in right to left languages place the ellipsis char before the text
					textToDraw = textToDraw.trim() + "\u2026";

				drawTextLine(canvas, paint, settings, textToDraw, lineInfo.getFirstWordIndex(), x, y, lineHeight, wordBounds);
			}
			y += lineSpacing;

			if (isCutHere)
				break;
		}

		if (settings.isReferenceDisplayed() && StringUtils.isNotBlank(reference)) {
			int textSize = settings.getTextSizeInPixels() * settings.getReferenceTextSize() / 100;
			paint.setTextSize(textSize);
			selectPaintTypefaceForBoldAndItalic(typefaces, paint, settings.isReferenceBold(), settings.isReferenceItalic());

			// The reference sits 1.5 line heights below the last line, and it adds to the returned
			// height even when nothing is drawn.
			y = y + (int)(lineHeight * 1.5);
			if (canvas != null) canvas.drawText(reference, x, y, paint);
		}

		// The result is the block height measured from the starting Y. It includes trailing line
		// spacing and the reference, if one is shown.
		return y - topMargin;
	}

	private void drawTextLine(Canvas canvas, Paint paint, TextOnImageSettings settings, String line, int firstWordIndex, int x, int y, int lineHeight, List<TextOnImageWordInfo> wordBounds) {
		int textStart;
		List<WordRange> words = getWordsInLine(line, firstWordIndex);
		float lineLeft = getLineLeft(paint, line, x, settings);

		if (wordBounds != null) {
			addWordBounds(wordBounds, paint, line, words, lineLeft, y, lineHeight);
		}
		if (canvas == null)
			return;

		if (!settings.hasHighlightedWords()) {
			// draw entire line at once
			canvas.drawText(line, x, y, paint);
			return;
		}

		Paint.Align originalAlign = paint.getTextAlign();
		int originalColor = paint.getColor();
		int originalAlpha = paint.getAlpha();
		// Segments are placed from the computed left edge, so drawing switches to left alignment
		// for the rest of this line and restores the original alignment at the end.
		paint.setTextAlign(Paint.Align.LEFT);

		// TODO: Do we care that we may need to draw some non-roman text in char by char in order to get exact
		// placement of every word on the line? We could perhaps base it on the language of the bible being
		// displayed.

		textStart = 0;
		for (WordRange word : words) {
			drawTextSegment(canvas, paint, line, textStart, word.getStart(), lineLeft, y);

			// draw the word using the color and opacity for that word, if found. Otherwise, draw using default settings
			String highlightColor = settings.getHighlightedWordColor(word.getWordIndex());
			if (StringUtils.isNotBlank(highlightColor)) {
				paint.setColor(GraphicsUtils.parseColor(highlightColor, originalColor));
				// Opacity is a percentage mapped onto 0 to 255. For example, 50 gives 127.
				paint.setAlpha(settings.getHighlightedWordOpacity(word.getWordIndex()) * 255 / 100);
			}
			drawTextSegment(canvas, paint, line, word.getStart(), word.getEnd(), lineLeft, y);
			paint.setColor(originalColor);
			paint.setAlpha(originalAlpha);

			textStart = word.getEnd();
		}

		drawTextSegment(canvas, paint, line, textStart, line.length(), lineLeft, y);

		paint.setTextAlign(originalAlign);
		paint.setColor(originalColor);
		paint.setAlpha(originalAlpha);
	}

	private void drawTextSegment(Canvas canvas, Paint paint, String line, int start, int end, float lineLeft, int y) {
		if (end <= start)
			return; // no text to draw

		// The x position is the width of the whole prefix, not of each piece on its own, so
		// kerning and spacing match a full-line draw.
		float x = lineLeft + paint.measureText(line, 0, start);
		canvas.drawText(line, start, end, x, y, paint);
	}

	private float getLineLeft(Paint paint, String line, int x, TextOnImageSettings settings) {
		float result = x;  // align-left

		float lineWidth = paint.measureText(line);

		switch (settings.getTextAlignment()) {
			case CENTER:
				result = x - lineWidth / 2;
				break;

			case RIGHT:
				result = x - lineWidth;
				break;
		}
		return result;
	}

	private void addWordBounds(List<TextOnImageWordInfo> wordBounds, Paint paint, String line, List<WordRange> words, float lineLeft, int y, int lineHeight) {
		float left, right, top, bottom;

		// Note: Top starts at 0 in the canvas and increases as it goes down. We want to use the bottom as a reference point.
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// The box spans at least one line height above the baseline and reaches down to the font's
		// descent.
		top = Math.min(y - lineHeight, y + metrics.ascent);
		bottom = Math.max(y, y + metrics.descent);

		for (WordRange word : words) {
			left = lineLeft + paint.measureText(line, 0, word.getStart());
			right = lineLeft + paint.measureText(line, 0, word.getEnd());
			wordBounds.add(new TextOnImageWordInfo(word.getWordIndex(), new RectF(left, top, right, bottom)));
		}
	}

	//
	// Word methods
	//

	private int countWordsInLine(String line) {
		return getWordsInLine(line, 0).size();
	}
	/**
	 * Runs of break chars never produce empty words. A line made only of break chars yields no
	 * words.
	 */
	private List<WordRange> getWordsInLine(String line, int firstWordIndex) {
		int start = -1;
		int wordIndex = firstWordIndex;
		List<WordRange> words = new ArrayList<>();

		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);

			if (isWordBreakingChar(ch)) {
				if (start >= 0) {
					// we have reached the end of a word. Add it to the list
					words.add(new WordRange(start, i, wordIndex));
					wordIndex ++;
					start = -1;
				}
			} else {
				// if the char isn't whitespace, we may need to treat it as a word.
				if (start < 0) {
					start = i;
				}
			}
		}
		if (start >= 0) {
			words.add(new WordRange(start, line.length(), wordIndex));
		}

		return words;
	}

	//
	// Graphics methods
	//

	private void drawBackgroundIfRequired(Canvas canvas, TextOnImageSettings settings) {
		if (canvas == null || !settings.hasBackgroundColor())
			return;

		android.graphics.Paint paint = new Paint();
		int backColor = GraphicsUtils.parseColor(settings.getBackgroundColor(), Color.WHITE);
		paint.setColor(backColor);
		paint.setStyle(Paint.Style.FILL);

		Rect rect = new Rect(0, 0, settings.getImageWidth(), settings.getImageHeight());
		canvas.drawRect(rect, paint);
	}

	private boolean isWordBreakingChar(char ch) {
		// Zero width space counts as a break, so scripts without visible spaces can still wrap and
		// count words.
		return ch == ' ' ||
		       ch == '\u200B';    // ZERO WIDTH SPACE
	}

	@NonNull
	private Paint getPaintForText(TextOnImageSettings settings, Typefaces typefaces) {
		// create text paint
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int textColor = GraphicsUtils.parseColor(settings.getTextColor(), Color.WHITE);
		paint.setColor(textColor);
		paint.setAlpha(settings.getTextOpacity() * 255 / 100);
		selectPaintTypefaceForBoldAndItalic(typefaces, paint, settings.isBold(), settings.isItalic());
		int textSize = settings.getTextSizeInPixels();
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.LEFT);
		if (canModifyLetterSpacing())
			paint.setLetterSpacing(settings.getLetterSpacing());

		// fill style and shadow or glow effect
		paint.setStyle(Paint.Style.FILL);
		switch (settings.getShadowEffect()) {
			case SHADOW:
				float size = textSize * settings.getShadowSize();
				// Shadow blur and offset scale with text size. The glow below uses double the
				// radius and no offset.
				paint.setShadowLayer(size, size, size, 0xFF000000);
				break;

			case GLOW:
				float glowSize = textSize * settings.getShadowSize() * 2f;
				paint.setShadowLayer(glowSize, 0, 0, 0xFF000000);
				break;
		}
		return paint;
	}

	private void selectPaintTypefaceForBoldAndItalic(Typefaces typefaces, Paint paint, boolean isBold, boolean isItalic) {
		// Skew and fake bold are reset first, because the reference reuses the paint after the
		// main text.
		paint.setTextSkewX(0);  // make sure italics are turned off
		paint.setFakeBoldText(false);

		//
		// Define the style of text
		//

		// Select the correct typeface. If we don't have a bold or italic typeface, but we can fake those
		// styles, we do that.
		if (!isBold && !isItalic) {
			paint.setTypeface(typefaces.getTypeface());
		} else if (isBold && isItalic) {
			if (typefaces.hasBoldItalicTypeface()) {
				paint.setTypeface(typefaces.getBoldItalicTypeface());
			} else if (typefaces.hasBoldTypeface()) {
				paint.setTypeface(typefaces.getBoldTypeface());
				// When no italic face exists, italics are faked with a negative skew.
				paint.setTextSkewX(-0.25f);
			} else {
				paint.setTypeface(typefaces.getTypeface());
				paint.setFakeBoldText(true);
				paint.setTextSkewX(-0.25f);
			}
		} else if (isBold) {
			if (typefaces.hasBoldTypeface()) {
				paint.setTypeface(typefaces.getBoldTypeface());
			} else {
				paint.setTypeface(typefaces.getTypeface());
				paint.setFakeBoldText(true);
			}
		} else {
			if (typefaces.hasItalicTypeface()) {
				paint.setTypeface(typefaces.getItalicTypeface());
			} else {
				paint.setTypeface(typefaces.getTypeface());
				paint.setTextSkewX(-0.25f);
			}
		}
	}

	public boolean canModifyLetterSpacing() {
		return true;
	}
}
