/*
 * Loads asset images through a memory-bounded LRU bitmap cache, and lays out, measures and draws
 * wrapped text with an optional reference line onto a canvas. Drawing runs from the public
 * drawTextOnImage to the private overload, which shrinks the text size to fit and computes
 * vertical placement. It then calls doDrawTextOnImage, which wraps the text into lines by width
 * and draws each line through drawTextLine. The same layout code measures height when the canvas
 * is null and collects word rectangles when a list is passed. The settings object is shared
 * mutable state: size reduction and vertical alignment write back into it, and Y is restored only
 * when a text area is used, so reduced text sizes persist after a call.
 */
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
    private final Context mContext;

    /**
     * Capacity and entry sizes are both counted in kilobytes, so sizeOf must keep returning
     * kilobytes.
     */
    private final LruCache<String, Bitmap> mMemoryCache;

    /**
     * Floors for the shrink-to-fit loop: pixel sizes stop at 1 and percent sizes at 3.
     */
    private static final float MIN_TEXT_SIZE_PIXELS = 1;
    private static final float MIN_TEXT_SIZE_PERCENT = 3;

    /**
     * One word's global index, counted from 0 across the whole text and not per line, paired with
     * its rectangle in image pixels.
     */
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

    /**
     * A wrapped line together with the global index of its first word, so highlighting and word
     * bounds can use whole-text word numbers.
     */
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

    /**
     * Character offsets of a word within one line, start inclusive and end exclusive, plus its
     * global word index.
     */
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

    public ImageManager(Context context) {
        mContext = context;

        // Heap limit in kilobytes; a 256 MB limit gives 262144 KB, and one eighth of that gives a
        // 32768 KB cache.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        int cacheSizeInKb = maxMemory / 8;

        Log.i("Images", "Creating image cache with size: "
                + StringUtils.getFileSizeAsString(cacheSizeInKb * 1024L));
        mMemoryCache = new LruCache<String, Bitmap>(cacheSizeInKb) {
            @Override
            protected int sizeOf(@NonNull String key, @NonNull Bitmap bitmap) {
                return getBitmapSize(bitmap);
            }
        };
    }

    /**
     * Decoded bitmaps are cached by filename, and each call wraps the shared bitmap in a new
     * drawable. A null decode result is not cached, so a later call tries again, and the drawable
     * is still built around the null bitmap.
     */
    public Drawable loadImageFromAssets(String imgFilename) throws IOException {
        Bitmap bitmap = mMemoryCache.get(imgFilename);
        if (bitmap == null) {
            AssetManager assets = mContext.getAssets();
            try (InputStream buffer = new BufferedInputStream((assets.open(imgFilename)))) {
                bitmap = BitmapFactory.decodeStream(buffer);
            }
            if (bitmap != null) {
                mMemoryCache.put(imgFilename, bitmap);
            }
        }

        return new BitmapDrawable(mContext.getResources(), bitmap);
    }

    /**
     * Integer division truncates, so a bitmap smaller than 1 KB counts as size 0 against the
     * cache.
     */
    private int getBitmapSize(Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }

    public int drawTextOnImage(Canvas canvas, TextOnImageSettings settings, Typefaces typefaces,
                               String text, String reference) {
        return drawTextOnImage(canvas, settings, typefaces, text, reference, null);
    }

    /**
     * Shrinks the text size until it fits, then positions the text vertically by writing Y into
     * settings, draws, and restores Y only in the text-area case.
     */
    private int drawTextOnImage(Canvas canvas, TextOnImageSettings settings, Typefaces typefaces,
            String text, String reference, List<TextOnImageWordInfo> wordBounds) {
        int textHeight = 0;
        MeasurementUnit originalYUnit = settings.getYUnit();
        float originalY = settings.getY();
        boolean restoreTextAreaY = false;
        // The limit is 100% of the text area height, or 80% of the image height when there is no
        // text area. For example, with a 1000 px image and text measuring 900 px (90%), a pixel
        // size drops by 1 per pass until the text fits within 800 px or the size reaches the
        // floor. Each pass re-runs the full layout.
        if (settings.isReduceTextSizeToFit()) {
            int availableHeight = settings.hasTextArea() ? settings.getTextAreaHeightInPixels() :
                    settings.getImageHeight();
            availableHeight = Math.max(1, availableHeight);
            float maxHeightPercent = settings.hasTextArea() ? 100 : 80;
            textHeight = getTotalHeightOfTextOnImage(settings, typefaces, text, reference);
            float textHeightPercent = (textHeight * 100.0f) / availableHeight;
            // Each step lowers the size toward the floor, and isTextSizeAboveMinimum turns false
            // at the floor, so the loop always ends.
            while (textHeightPercent > maxHeightPercent && isTextSizeAboveMinimum(settings)) {
                if (settings.getTextSizeUnit() == MeasurementUnit.PERCENT) {
                    settings.setTextSize(MeasurementUnit.PERCENT,
                            Math.max(MIN_TEXT_SIZE_PERCENT, settings.getTextSize() - 0.5f));
                } else {
                    settings.setTextSize(MeasurementUnit.PIXELS,
                            Math.max(MIN_TEXT_SIZE_PIXELS, settings.getTextSize() - 1));
                }
                textHeight = getTotalHeightOfTextOnImage(settings, typefaces, text, reference);
                textHeightPercent = (textHeight * 100.0f) / availableHeight;
            }
        }
        if (settings.getVerticalAlignment() != VerticalAlignment.NONE) {
            restoreTextAreaY = settings.hasTextArea();
            // The height is measured here only if the shrink step did not already compute it.
            if (textHeight == 0) {
                textHeight = getTotalHeightOfTextOnImage(settings, typefaces, text, reference);
            }

            // With a text area, the settings' Y serves as the top of the area; otherwise the whole
            // image is the area.
            int areaTop = settings.hasTextArea() ? settings.getYInPixels() : 0;
            int areaHeight = settings.hasTextArea() ? settings.getTextAreaHeightInPixels() :
                    settings.getImageHeight();
            areaHeight = Math.max(1, areaHeight);
            int y = 0;
            switch (settings.getVerticalAlignment()) {
                case CENTER:
                    // For example, with areaTop 100, areaHeight 400 and textHeight 120, y is 100 +
                    // 200 - 60 = 240.
                    y = areaTop + (areaHeight / 2 - textHeight / 2);
                    break;
                case BOTTOM:
                    y = areaTop + areaHeight - textHeight;
                    break;
                case TOP:
                    y = areaTop;
                    break;
            }
            // maxY never falls below areaTop, so text taller than the area is pinned to its top;
            // with a 500 px text height in that 400 px area, y becomes 100.
            final int maxY = Math.max(areaTop, areaTop + areaHeight - textHeight);
            y = Math.max(areaTop, Math.min(y, maxY));
            // The result is written back in the settings' own Y unit because doDrawTextOnImage
            // reads its top margin from settings.
            if (settings.getYUnit() == MeasurementUnit.PERCENT) {
                settings.setY(MeasurementUnit.PERCENT, settings.yPixelsToPercent(y));
            } else {
                settings.setY(MeasurementUnit.PIXELS, y);
            }
        }

        final int result = doDrawTextOnImage(canvas, settings, typefaces, text, reference, wordBounds);
        // Without a text area, the aligned Y stays in settings after the call.
        if (restoreTextAreaY) {
            settings.setY(originalYUnit, originalY);
        }
        return result;
    }

    /**
     * The comparison is strict, so a size already at the floor stops the shrink loop.
     */
    private boolean isTextSizeAboveMinimum(TextOnImageSettings settings) {
        if (settings.getTextSizeUnit() == MeasurementUnit.PERCENT) {
            return settings.getTextSize() > MIN_TEXT_SIZE_PERCENT;
        }

        return settings.getTextSize() > MIN_TEXT_SIZE_PIXELS;
    }

    /**
     * Pure measurement with a null canvas: this returns the vertical extent from Y down to the
     * last line, including spacing and the reference line. It skips the shrink step, so it
     * reflects the current text size.
     */
    public int getTotalHeightOfTextOnImage(TextOnImageSettings settings, Typefaces typefaces,
                                           String text, String reference) {
        return doDrawTextOnImage(null, settings, typefaces, text, reference);
    }

    /**
     * This runs the full pipeline, including shrink-to-fit and alignment, with a null canvas, so
     * it can change the text size and Y in settings just as drawing does.
     */
    public List<TextOnImageWordInfo> getTextWordBoundsOnImage(TextOnImageSettings settings,
            Typefaces typefaces, String text, String reference) {
        List<TextOnImageWordInfo> wordBounds = new ArrayList<>();
        drawTextOnImage(null, settings, typefaces, text, reference, wordBounds);
        return wordBounds;
    }

    private int doDrawTextOnImage(Canvas canvas, TextOnImageSettings settings, Typefaces typefaces,
                                  String text, String reference) {
        return doDrawTextOnImage(canvas, settings, typefaces, text, reference, null);
    }

    /**
     * Wraps the text into lines, picks the horizontal anchor, then draws or measures each line,
     * and returns the total height below the top margin.
     */
    private int doDrawTextOnImage(Canvas canvas, TextOnImageSettings settings, Typefaces typefaces,
            String text, String reference, List<TextOnImageWordInfo> wordBounds) {
        drawBackgroundIfRequired(canvas, settings);
        Paint paint = getPaintForText(settings, typefaces);
        // The text width is a percentage of the image width, converted here to pixels.
        int width = settings.xPercentToPixels(settings.getTextWidth());
        List<TextLine> lines = new ArrayList<>();
        int breakIndex = 0;
        int lineHeight = 0;
        Rect rectText = new Rect();
        StringBuilder sb = new StringBuilder();
        int wordIndex = 0;
        int lineFirstWordIndex = 0;
        // Each line is built one character at a time and measured after every append. lineHeight
        // becomes the tallest bound seen across all prefixes and is then used for every line.
        for (int index = 0; index < text.length(); ++index) {
            char ch = text.charAt(index);
            // A newline always ends the current line, even an empty one, so blank lines keep their
            // vertical slot.
            if (ch == '\n') {
                String line = sb.toString();
                paint.getTextBounds(line, 0, line.length(), rectText);
                lineHeight = Math.max(rectText.height(), lineHeight);
                lines.add(new TextLine(line, lineFirstWordIndex));
                wordIndex += countWordsInLine(line);
                lineFirstWordIndex = wordIndex;
                sb.setLength(0);
                breakIndex = 0;
            } else {
                // breakIndex is the position the space will take in sb, which is the latest point
                // where the line can be split.
                if (isWordBreakingChar(ch)) {
                    breakIndex = sb.length();
                }
                sb.append(text.charAt(index));
                String line = sb.toString();
                paint.getTextBounds(line, 0, line.length(), rectText);
                lineHeight = Math.max(rectText.height(), lineHeight);
                // On overflow with a break point, the line ends before the space, the space is
                // dropped, and the text after it carries over. For example, "the quick b" too wide
                // splits into "the quick" and "b". Without a break point, only the last character
                // moves down; a single character that is wider than the width still forms its own
                // line.
                if (rectText.right > width) {
                    sb.setLength(0);
                    if (breakIndex > 0) {
                        sb.append(line.substring(breakIndex + 1));
                        line = line.substring(0, breakIndex);
                        breakIndex = 0; //Don't break again after back-tracking
                    } else if (line.length() > 1) {
                        sb.append(ch);
                        line = line.substring(0, line.length() - 1);
                    }
                    lines.add(new TextLine(line, lineFirstWordIndex));
                    // The word counter advances by the words in the emitted line, so the next
                    // line's first index stays global.
                    wordIndex += countWordsInLine(line);
                    lineFirstWordIndex = wordIndex;
                }
            }
        }

        // Any text left over after the loop, with no trailing newline, becomes the last line.
        if (sb.length() > 0) {
            lines.add(new TextLine(sb.toString(), lineFirstWordIndex));
        }

        int x = 0;
        int topMargin = settings.getYInPixels();
        int y = topMargin;
        // X and text width are percentages; the anchor is the left edge, centre or right edge of
        // the text box to match the paint alignment.
        switch (settings.getTextAlignment()) {
            case CENTER:
                x = settings.xPercentToPixels(settings.getX() + (settings.getTextWidth() / 2.0f));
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
        // Spacing is derived from the shared line height, so all lines are evenly spaced.
        int lineSpacing = settings.getLineSpacingInPixels(lineHeight);
        boolean rtl = StringUtils.isRtl(text);
        // y is advanced before drawing, so it is each line's baseline. isCutHere is true on the
        // maxLines-th line only when more lines follow; with 5 lines and a maximum of 3, the third
        // line gets an ellipsis and the loop stops, so the height counts 3 lines.
        for (TextLine lineInfo : lines) {
            ++lineCount;
            boolean isCutHere = lineCount < lines.size() && settings.hasMaxLines() &&
                    (lineCount == settings.getMaxLines());
            y += lineHeight;
            // When only measuring, the lines are laid out but not drawn.
            if (canvas != null || wordBounds != null) {
                String textToDraw = lineInfo.getText();
                if (isCutHere) {
                    textToDraw = textToDraw.trim() + "\u2026"; //Unicode ellipsis
                }
                drawTextLine(canvas, paint, settings, textToDraw, lineInfo.getFirstWordIndex(), x,
                        y, lineHeight, rtl, wordBounds);
            }
            y += lineSpacing;
            if (isCutHere) {
                break;
            }
        }
        // The reference size is a percentage of the text pixel size in integer math; 48 px at 75
        // gives 36. The baseline is placed 1.5 line heights below y, which already includes the
        // last line spacing.
        if (settings.isReferenceDisplayed() && StringUtils.isNotBlank(reference)) {
            int textSize = settings.getTextSizeInPixels();
            textSize = textSize * settings.getReferenceTextSize();
            textSize = textSize / 100;
            // The same paint is reused, so the typeface is reselected for the reference's own bold
            // and italic flags.
            paint.setTextSize(textSize);
            selectPaintTypefaceForBoldAndItalic(typefaces, paint, settings.isReferenceBold(),
                    settings.isReferenceItalic());
            y += (int) (lineHeight * 1.5);
            if (canvas != null) {
                canvas.drawText(reference, x, y, paint);
            }
        }
        // The result is the height below the starting Y, not an absolute coordinate.
        return y - topMargin;
    }

    /**
     * Word bounds are collected before the canvas check, so they are produced even when nothing is
     * drawn.
     */
    private void drawTextLine(Canvas canvas, Paint paint, TextOnImageSettings settings,
            String line, int firstWordIndex, int x, int y, int lineHeight, boolean rtl,
            List<TextOnImageWordInfo> wordBounds) {
        List<WordRange> words = getWordsInLine(line, firstWordIndex);
        float lineLeft = getLineLeft(paint, line, x, settings);
        if (wordBounds != null) {
            addWordBounds(wordBounds, paint, line, words, lineLeft, y, lineHeight, rtl);
        }
        if (canvas == null) {
            return;
        }

        // Without highlights, the whole line is drawn at the alignment anchor in one call.
        if (!settings.hasHighlightedWords()) {
            canvas.drawText(line, x, y, paint);
            return;
        }
        // Highlighted text is drawn with LEFT alignment, positioning each segment explicitly.
        Paint.Align originalAlign = paint.getTextAlign();
        // Colour and alpha are saved so that each highlighted word can be reverted before the next
        // gap is drawn.
        int originalColor = paint.getColor();
        int originalAlpha = paint.getAlpha();
        paint.setTextAlign(Paint.Align.LEFT);

        // Draw the text between words without highlighting,
        // then draw each word with its highlight in turn.
        int textStart = 0;
        for (WordRange word : words) {
            drawTextSegment(canvas, paint, line, textStart, word.getStart(), lineLeft, y, rtl);
            String highlightColor = settings.getHighlightedWordColor(word.getWordIndex());
            if(StringUtils.isNotBlank(highlightColor)) {
                paint.setColor(GraphicsUtils.parseColor(highlightColor, originalColor));
                // Opacity percent is mapped to 0–255 alpha; 50 gives 127.
                paint.setAlpha(settings.getHighlightedWordOpacity(word.getWordIndex())*255/100);
            }
            drawTextSegment(canvas, paint, line, word.getStart(), word.getEnd(), lineLeft, y, rtl);
            paint.setColor(originalColor);
            paint.setAlpha(originalAlpha);
            textStart = word.getEnd();
        }
        drawTextSegment(canvas, paint, line, textStart, line.length(), lineLeft, y, rtl);
        paint.setTextAlign(originalAlign);
        paint.setColor(originalColor);
        paint.setAlpha(originalAlpha);
    }

    private void drawTextSegment(Canvas canvas, Paint paint, String line, int start, int end,
                                 float lineLeft, int y, boolean rtl) {
        // Empty ranges are skipped; they occur between adjacent words and at line edges.
        if (end > start) {
            float x = getSegmentLeft(paint, line, start, end, lineLeft, rtl);
            canvas.drawText(line, start, end, x, y, paint);
        }
    }

    /**
     * Left to right, a segment starts after the width of the text before it. Right to left, the
     * position is mirrored: with a 200 px line and 80 px measured up to the segment end, the
     * segment starts 120 px from lineLeft. The RTL flag applies to the whole text, not per line.
     */
    private float getSegmentLeft(Paint paint, String line, int start, int end, float lineLeft,
                                 boolean rtl) {
        if (rtl) {
            return lineLeft + paint.measureText(line) - paint.measureText(line, 0, end);
        }
        return lineLeft + paint.measureText(line, 0, start);
    }

    /**
     * Converts the alignment anchor to the line's left edge; a centred anchor at 500 with a 300 px
     * line gives 350.
     */
    private float getLineLeft(Paint paint, String line, int x, TextOnImageSettings settings) {
        float result = x;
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

    private void addWordBounds(List<TextOnImageWordInfo> wordBounds, Paint paint, String line,
            List<WordRange> words, float lineLeft, int y, int lineHeight, boolean rtl) {
        // Every word on a line shares one vertical box: its top is the higher of lineHeight above
        // the baseline and the font ascent, and its bottom is the lower of the baseline and the
        // descent.
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float top = Math.min(y - lineHeight, y + metrics.ascent);
        float bottom = Math.max(y, y + metrics.descent);

        for (WordRange word: words) {
            float left = getSegmentLeft(paint, line, word.getStart(), word.getEnd(), lineLeft, rtl);
            float right = left + paint.measureText(line, word.getStart(), word.getEnd());
            wordBounds.add(new TextOnImageWordInfo(word.getWordIndex(),
                    new RectF(left, top, right, bottom)));
        }
    }

    /**
     * Counting uses the same word splitting as highlighting, so the global indices match.
     */
    private int countWordsInLine(String line) {
        return getWordsInLine(line, 0).size();
    }

    /**
     * Words are runs of non-breaking characters, so repeated spaces yield no empty words; "a  bc"
     * gives [0,1) and [3,5) with consecutive indices from firstWordIndex.
     */
    private List<WordRange> getWordsInLine(String line, int firstWordIndex) {
        List<WordRange> words = new ArrayList<>();
        int wordIndex = firstWordIndex;
        int start = -1;
        for (int i = 0; i < line.length(); ++i) {
            char ch = line.charAt(i);
            if (isWordBreakingChar(ch)) {
                if (start >= 0) {
                    words.add(new WordRange(start, i, wordIndex++));
                    start = -1;
                }
            } else if (start < 0) {
                start = i;
            }
        }
        if (start >= 0) {
            words.add(new WordRange(start, line.length(), wordIndex));
        }
        return words;
    }

    /**
     * Fills the whole image rectangle before any text, and only when a canvas is present; an
     * unparsable colour falls back to white.
     */
    private void drawBackgroundIfRequired(Canvas canvas, TextOnImageSettings settings) {
        if (canvas != null && settings.hasBackgroundColor()) {
            Paint paint = new Paint();
            int backColor = GraphicsUtils.parseColor(settings.getBackgroundColor(), Color.WHITE);
            paint.setColor(backColor);
            paint.setStyle(Paint.Style.FILL);
            Rect rect = new Rect(0, 0, settings.getImageWidth(), settings.getImageHeight());
            canvas.drawRect(rect,  paint);
        }
    }

    /**
     * Only these two characters split words, so tabs and punctuation stay part of a word.
     */
    private boolean isWordBreakingChar(char ch) {
        return (ch == ' ' || ch == '\u200B'); // Space or zero-width space
    }

    /**
     * Builds a fresh paint per layout. Alpha is set after colour because setColor replaces the
     * alpha channel.
     */
    @NonNull
    private Paint getPaintForText(TextOnImageSettings settings, Typefaces typefaces) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int textColor = GraphicsUtils.parseColor(settings.getTextColor(), Color.WHITE);
        paint.setColor(textColor);
        paint.setAlpha(settings.getTextOpacity()*255/100);
        selectPaintTypefaceForBoldAndItalic(typefaces, paint, settings.isBold(), settings.isItalic());
        int textSize = settings.getTextSizeInPixels();
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        if (canModifyLetterSpacing()) {
            paint.setLetterSpacing(settings.getLetterSpacing());
        }
        paint.setStyle(Paint.Style.FILL);
        // Both effects scale with text size: a shadow uses the same radius and offset, while a
        // glow uses twice the radius and no offset.
        switch (settings.getShadowEffect()) {
            case SHADOW:
                final float size = textSize * settings.getShadowSize();
                paint.setShadowLayer(size, size, size, Color.BLACK);
                break;
            case GLOW:
                final float glowSize = textSize * (settings.getShadowSize() * 2);
                paint.setShadowLayer(glowSize, 0f, 0f, Color.BLACK);
                break;
        }
        return paint;
    }

    /**
     * Skew and fake bold are reset first because the paint is reused for the reference text. A
     * missing italic face is faked with a -0.25 skew, and a missing bold face with fake bold.
     */
    private void selectPaintTypefaceForBoldAndItalic(Typefaces typefaces, Paint paint,
                                                     boolean isBold, boolean isItalic) {
        paint.setTextSkewX(0);
        paint.setFakeBoldText(false);
        if((!isBold) && !(isItalic)) {
            paint.setTypeface(typefaces.getTypeface());
            return;
        }

        if((isBold) && (isItalic)) {
            if(typefaces.hasBoldItalicTypeface()) {
                paint.setTypeface(typefaces.getBoldItalicTypeface());
            } else if(typefaces.hasBoldTypeface()) {
                paint.setTypeface(typefaces.getBoldTypeface());
                paint.setTextSkewX(-.25f);
            } else {
                paint.setTypeface(typefaces.getTypeface());
                paint.setFakeBoldText(true);
                paint.setTextSkewX(-.25f); // synthesize italics
            }
        } else if(isBold) {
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
                paint.setTextSkewX(-.25f);
            }
        }
    }

    /**
     * Always true here, so letter spacing from settings is always applied.
     */
    public boolean canModifyLetterSpacing() {
        return true;
    }
}
