package org.renvaren.app.android.common.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.renvaren.app.android.common.R;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.Fonts;

/**
 * A RecyclerView adapter that works with a
 *	font family names list.
 * This will display the font family name (from the first font variant) in the font family.
 */
public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.ViewHolder> {
	private final Context mContext;
	private final AppDefinition mApp;
	private List<String> mFontFamilyNames;
	private ItemClickListener mClickListener;
	private final RecyclerView mRecyclerView;
	/**
	 * Index into mFontFamilyNames. 0 means the first row is ticked until a family is selected.
	 */
	private int mSelectedIndex = 0;
	private int mTickColor = Color.BLACK;
	private int mTextColor = Color.BLACK;

	/**
	 * Constructor.
	 * Used to instantiate RecyclerView adapter
	 * so we can use it to configure the recycler.
	 *
	 * @param recyclerView
	 * @param context
	 * @param app
	 * @param fontFamilyNames list of font family names to use in the view.
	 */
	public FontListAdapter(RecyclerView recyclerView, Context context, AppDefinition app,
						   List<String> fontFamilyNames) {
		mRecyclerView = recyclerView;
		mContext = context;
		mApp = app;
		mFontFamilyNames = fontFamilyNames;

		// A null or empty list falls back to all configured families, sorted.
		if(mFontFamilyNames == null || mFontFamilyNames.isEmpty()) {
			initFontFamilyNames();
		}
	}

	/**
	 * void initFontFamilyNames()
	 *
	 * Initialise the mFontFamilyNames list of font names, ordered by font variant display name.
	 *
	 */
	private void initFontFamilyNames() {
		// Sorts the list returned by getFamilyNames in place.
		mFontFamilyNames = mApp.getAppConfig().getFonts().getFamilyNames();
		// Orders by the first variant's display name, falling back to the family name. compareTo
		// is case-sensitive, so "Zed" sorts before "alpha".
		Collections.sort(mFontFamilyNames, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				Fonts fonts = mApp.getAppConfig().getFonts();
				Font font1 = fonts.getFirstFontVariantForFamily(o1);
				Font font2 = fonts.getFirstFontVariantForFamily(o2);
				String fontVariantName1 = o1;
				if(font1 != null) {
					fontVariantName1 = font1.getDisplayName();
				}
				String fontVariantName2 = o2;
				if(font2 != null) {
					fontVariantName2 = font2.getDisplayName();
				}
				return fontVariantName1.compareTo(fontVariantName2);
			}
		});
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// create an empty layout
		LinearLayout layout = new LinearLayout(mContext);
		LinearLayout.LayoutParams layoutParams =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						getItemHeight());
		layout.setLayoutParams(layoutParams);
		// Left padding is 20dp and right padding 16dp, so the row is not symmetric.
		layout.setPadding(dpToPixels(20), 0, getLeftRightPadding(), 0);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		// tick image view
		ImageView tickView = new ImageView(mContext);
		layoutParams = new LinearLayout.LayoutParams(
				dpToPixels(24),
				LinearLayout.LayoutParams.MATCH_PARENT);
		tickView.setLayoutParams(layoutParams);
		layout.addView(tickView);

		// font image view
		FontNameImageView imageView = new FontNameImageView(mContext);
		imageView.setAppDefinition(mApp);
		layoutParams = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.MATCH_PARENT,
				1.0f);
		imageView.setLayoutParams(layoutParams);
		imageView.setAdjustViewBounds(true); // image to match text layout bounds
		// Text colour is fixed when the holder is created; setTextColor only affects holders
		// created later.
		imageView.setTextColor(getTextColor());
		layout.addView(imageView);

		// set background to button style
		TypedValue outValue = new TypedValue();
		mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
		layout.setBackgroundResource(outValue.resourceId);

		// create ViewHolder
		return new ViewHolder(layout, tickView, imageView);
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
		final int pos = position;
		FontNameImageView imageView = holder.getImageView();
		// Recycled holders drop the old listener, so a reused view does not redraw the family it
		// showed before.
		if (holder.mLayoutListener != null) {
			imageView.removeOnLayoutChangeListener(holder.mLayoutListener);
		}
		holder.mLayoutListener = new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
									   int oldLeft, int oldTop, int oldRight, int oldBottom) {
				FontNameImageView imageView = (FontNameImageView) v;
				// The name is drawn only when the image view lays out, using the position captured
				// at bind time.
				String fontFamily = mFontFamilyNames.get(pos);
				drawFontName(imageView, fontFamily);
			}
		};
		imageView.addOnLayoutChangeListener(holder.mLayoutListener);

		ImageView tickView = holder.getTickView();
		updateTickState(tickView, position == mSelectedIndex);
	}

	/*
	 * void updateTickState()
	 * update the state of the tick image to show
	 *  whether selected or not.
	 */
	private void updateTickState(ImageView tickView, boolean isSelected) {
		if (isSelected) {
			// Add the check mark so we see the active state
			Drawable tickImageDrawable = ResourcesCompat.getDrawable(
					mContext.getResources(), R.drawable.ic_check_black_24, null);
			// Tint is read at bind time; setTickColor only affects rows bound afterwards.
			Drawable checkTickDrawable = GraphicsUtils.setTint(tickImageDrawable, getTickColor());
			tickView.setImageDrawable(checkTickDrawable);
		} else {
			// Remove the check mark
			tickView.setImageDrawable(null);
		}
	}

	/**
	 * void drawFontName(FontNameImageView imageView, String fontFamily)
	 *
	 * Draw the font name into the given image view.
	 *
	 * @param imageView an image view to draw the name on.
	 */
	private void drawFontName(FontNameImageView imageView, String fontFamily) {
		// draw the font name on the image view
		imageView.setFontName(fontFamily);
	}

	private int getItemHeight() {
		return dpToPixels(48);
	}

	private int getLeftRightPadding() {
		return dpToPixels(16);
	}

	private int dpToPixels(int dp) {
		return GraphicsUtils.dpToPixels(mContext, dp);
	}

	@Override
	public int getItemCount() {
		return mFontFamilyNames.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final ImageView mTickView;
		private final FontNameImageView mImageView;
		private View.OnLayoutChangeListener mLayoutListener;

		public ViewHolder(View itemView, ImageView tickView, FontNameImageView imageView) {
			super(itemView);
			mTickView = tickView;
			mImageView = imageView;
			itemView.setOnClickListener(this);
		}

		public FontNameImageView getImageView() {
			return mImageView;
		}

		public ImageView getTickView() {
			return mTickView;
		}

		@Override
		public void onClick(View view) {
			// Without a click listener, clicks leave the selection and ticks unchanged.
			if (mClickListener != null) {
				// remove selected tick from last selected item
				ViewHolder prevSelectedItemHolder = (ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(mSelectedIndex);
				if (prevSelectedItemHolder != null) {
					updateTickState(prevSelectedItemHolder.getTickView(), false);
				}

				// update the newly selected item
				updateTickState(this.getTickView(), true);
				mSelectedIndex = this.getBindingAdapterPosition();

				// Pass back selected font family name ...
				String fontFamily = getSelectedFontFamily(mSelectedIndex);
				mClickListener.onItemClick(view, fontFamily);
			}
		}
	}

	private String getSelectedFontFamily(int item) {
		// return the selected font family using its position in the local font family list.
		return mFontFamilyNames.get(item);
	}

	public void setSelectedFontFamily(String fontFamily) {
		// set the selected font family index and scroll to its position in the list
		mSelectedIndex = mFontFamilyNames.indexOf(fontFamily);
		// An unknown family selects the first row. Only the index changes here; ticks already
		// shown update when rows are rebound.
		if(mSelectedIndex < 0) { // if not found, set to zero
			mSelectedIndex = 0;
		}

		// scroll to the selected family's position in the list
		mRecyclerView.scrollToPosition(mSelectedIndex);
	}

	/**
	 * Set the callback to be invoked when an item is clicked.
	 */
	public void setClickListener(ItemClickListener itemClickListener) {
		mClickListener = itemClickListener;
	}

	/**
	 * Listener for clicks on a font family item.
	 */
	public interface ItemClickListener {
		void onItemClick(View view, String fontFamily);
	}

	/**
	 * int getTickColor()
	 *
	 * get the tick color
	 */
	private int getTickColor() {
		return mTickColor;
	}

	/**
	 * void setTickColor(int color)
	 *
	 * set the tick color.
	 */
	public void setTickColor(int color) {
		this.mTickColor = color;
	}

	/**
	 * int getTextColor()
	 *
	 * get the text color
	 */
	private int getTextColor() {
		return mTextColor;
	}

	/**
	 * void setTextColor(int color)
	 *
	 * set the text color.
	 */
	public void setTextColor(int color) {
		this.mTextColor = color;
	}

}
