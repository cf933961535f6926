/*
 * Draws a font's name, or caller-supplied text, in that font, using the largest whole text size
 * that fits the view (found by binary search). onDraw looks up the font through the AppDefinition
 * set with setAppDefinition and loads its typeface from the FontManager singleton, so
 * setAppDefinition must run before any draw with a non-blank font name. Alignment, padding, text
 * colour and the optional rounded border are fields read on each draw. Only setFontName calls
 * invalidate, so the other setters take effect on the next redraw.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.TextAlignment;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.utils.StringUtils;

public class FontNameImageView extends AppCompatImageView
{
	public FontNameImageView(@NonNull Context context)
	{
		super(context);
		init();
	}

	public FontNameImageView(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public FontNameImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Creates the drawing objects once so that onDraw reuses them instead of allocating on every
	 * frame. Both paddings default to 16dp converted to pixels.
	 */
	private void init()
	{
		mRect = new Rect();
		mRectF = new RectF();
		mPaint = new Paint();
		mPaddingLeftRight = dpToPixels(16);
		mPaddingTopBottom = dpToPixels(16);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// When the font name is blank, nothing is drawn.
		if (hasFontName())
		{
			Font font = mApp.getAppConfig().getFonts().getFirstFontVariantForFamily(getFontName());
			Typeface typeface = getFontManager().loadFontTypeface(getContext(), mApp,
					getFontName(), "normal", "normal");

			// Text set with setText takes precedence; otherwise the font's display name is used. A
			// null font gives an empty string, which skips drawing.
			String displayName = hasText() ? getText() : getFontDisplayName(font);
			if (StringUtils.isNotBlank(displayName))
			{
				Paint paint = mPaint;
				// reset clears settings left from the previous draw, notably the STROKE style that
				// the border step sets on this same Paint.
				paint.reset();
				paint.setColor(getTextColor());
				paint.setStyle(Paint.Style.FILL);
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setTypeface(typeface);

				// binary search to find the best text size that fits
				int availableWidth = getWidth() - getPaddingLeftRight();
				// The width budget subtracts one horizontal padding, while the height budget
				// subtracts two vertical paddings. Example: a 100px-high view with 16px padding
				// gives availableHeight 68, so sizes 1 to 68 are searched starting at mid 34. The
				// search keeps the largest size whose bounds fit both budgets.
				int availableHeight = getHeight() - getPaddingTopBottom() * 2;
				int min = 1;
				int max = availableHeight;
				// If availableHeight is below 1, the loop never runs and size 1 is used.
				int best = min;

				while (min <= max)
				{
					int mid = (min + max) / 2;

					paint.setTextSize(mid);
					paint.getTextBounds(displayName, 0, displayName.length(), mRect);

					if (mRect.height() <= availableHeight && mRect.width() <= availableWidth)
					{
						best = mid;
						min = mid + 1;
					}
					else
					{
						max = mid - 1;
					}
				}

				// calculate the coordinates to draw the text and draw it
				paint.setTextSize(best);
				// Re-measures at the chosen size so that mRect holds the bounds used for placement
				// below.
				paint.getTextBounds(displayName, 0, displayName.length(), mRect);

				int x = 0;
				switch (getAlignment())
				{
					case LEFT:
						{
							x = getPaddingLeftRight();
							break;
						}
					case RIGHT:
						{
							x = getWidth() - getPaddingLeftRight() - mRect.width();
							break;
						}

					case CENTER:
						{
							// Centering ignores the horizontal padding.
							x = (getWidth() - mRect.width()) / 2;
							break;
						}
				}
				// getTextBounds reports bounds relative to the baseline (top is negative), so
				// height minus bottom is the distance from the top of the glyphs to the baseline.
				// Example: view height 100 and bounds top -30, bottom 8 give height 38, so y = 31
				// + 30 = 61 and the glyphs span 31 to 69.
				int y = (getHeight() - mRect.height()) / 2 + (mRect.height() - mRect.bottom);

				canvas.drawText(displayName, x, y, paint);

				if (hasBorder())
				{
					mRectF.left = 0;
					mRectF.top = 0;
					mRectF.right = getWidth();
					mRectF.bottom = getHeight();

					// The border reuses the text paint, so it is stroked in the text colour around
					// the full view bounds with a 4dp corner radius.
					int radius = dpToPixels(4);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawRoundRect(mRectF, radius, radius, paint);
				}
			}
		}
	}

	private boolean hasText()
	{
		return StringUtils.isNotBlank(getText());
	}

	private String getFontName()
	{
		return mFontName;
	}

	private boolean hasFontName()
	{
		return StringUtils.isNotBlank(mFontName);
	}

	public void setFontName(String value)
	{
		mFontName = value;
		invalidate();
	}

	/**
	 * Falls back from display name to name to family, taking the first one that is not blank.
	 */
	private String getFontDisplayName(Font font)
	{
		String name = "";
		if (font != null)
		{
			name = font.getDisplayName();
			if (StringUtils.isBlank(name))
				name = font.getName();
			if (StringUtils.isBlank(name))
				name = font.getFamily();
		}
		return name;
	}

	private FontManager getFontManager()
	{
		return FontManager.INSTANCE;
	}

	private int getTextColor()
	{
		return mTextColor;
	}

	public void setTextColor(int color)
	{
		mTextColor = color;
	}

	private int dpToPixels(int dp)
	{
		return GraphicsUtils.dpToPixels(getContext(), dp);
	}

	public void setAppDefinition(AppDefinition app)
	{
		mApp = app;
	}

	public boolean hasBorder()
	{
		return mBorder;
	}

	public void setBorder(boolean value)
	{
		mBorder = value;
	}

	public TextAlignment getAlignment()
	{
		return mAlignment;
	}

	public void setAlignment(TextAlignment align)
	{
		mAlignment = align;
	}

	public int getPaddingLeftRight()
	{
		return mPaddingLeftRight;
	}

	public void setPaddingLeftRight(int value)
	{
		mPaddingLeftRight = value;
	}

	public int getPaddingTopBottom()
	{
		return mPaddingTopBottom;
	}

	public void setPaddingTopBottom(int value)
	{
		mPaddingTopBottom = value;
	}

	public String getText()
	{
		return mText;
	}

	public void setText(String value)
	{
		mText = value;
	}

	private AppDefinition mApp;		// the app to use
	private int mTextColor = Color.BLACK;	// default color
	private String mFontName = "";
	private String mText = null;
	private boolean mBorder = false;
	private TextAlignment mAlignment = TextAlignment.LEFT;
	private int mPaddingLeftRight;
	private int mPaddingTopBottom;

	private Rect mRect;
	private RectF mRectF;
	private Paint mPaint;
}
