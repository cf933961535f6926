/*
 * Feeds a grid of background choices where position 0 is a gallery icon and each later position n
 * shows bundled asset image n-1. Clicks move a single highlight, kept in mSelectedIndex, and
 * report the position to the click listener; the caller turns that position back into an Image
 * with getSelectedImage.
 */
package org.renvaren.app.android.scripture.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class BackgroundImageGridAdapter extends RecyclerView.Adapter<BackgroundImageGridAdapter.ViewHolder>  {
	private final Context mContext;
	private final AppLibrary mLibrary;
	private final Images mImages;

	/**
	 * -1 means no selection; bindings then leave each cell's background untouched.
	 */
	private int mSelectedIndex = -1;
	private int mSelectedColor = Color.BLACK;
	private ItemClickListener mClickListener;
	/**
	 * Captured on attach so clicks can look up the holder of the previous selection.
	 */
	private RecyclerView mRecyclerView;

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final ImageView mImageView;

		public ViewHolder(ImageView imageView) {
			super(imageView);
			mImageView = imageView;
			imageView.setOnClickListener(this);
		}

		public ImageView getImageView() {
			return mImageView;
		}

		/**
		 * The old highlight is cleared directly if its holder is on screen, otherwise
		 * notifyItemChanged rebinds it later. Position 0, the gallery icon, is recorded and
		 * reported but not colored here.
		 */
		@Override
		public void onClick(View view) {
			if (mClickListener != null) {
				if (mSelectedIndex >= 0) {
					BackgroundImageGridAdapter.ViewHolder viewHolder = (BackgroundImageGridAdapter.ViewHolder)
							mRecyclerView.findViewHolderForAdapterPosition(mSelectedIndex);
					if (viewHolder != null) {
						viewHolder.getImageView().setBackground(null);
					}
					else {
						notifyItemChanged(mSelectedIndex);
					}
				}
				mSelectedIndex = getAdapterPosition();
				if (mSelectedIndex > 0) {
					view.setBackgroundColor(mSelectedColor);
				}
				mClickListener.onItemClick(view, mSelectedIndex);
			}
		}
	}

	public BackgroundImageGridAdapter(Context context, AppLibrary library, Images images) {
		mContext = context;
		mLibrary = library;
		mImages = images;
	}

	@NonNull
	@Override
	public BackgroundImageGridAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		ImageView imageView = new ImageView(mContext);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(layoutParams);
		imageView.setPadding(dpToPixels(2), dpToPixels(2), dpToPixels(2), dpToPixels(2));
		imageView.setAdjustViewBounds(true);

		return new BackgroundImageGridAdapter.ViewHolder(imageView);
	}

	@Override
	public void onBindViewHolder(@NonNull BackgroundImageGridAdapter.ViewHolder holder, int index) {
		ImageView imageView = holder.getImageView();

		// The icon is centered and tinted with the theme's TextColor, dark gray by default; image
		// cells clear that tint because holders are reused across positions.
		if (index == 0) {
			Drawable d = ResourcesCompat.getDrawable(mContext.getResources(),
					R.drawable.ic_images_black_24, null);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setColorFilter(getIconColor());
			imageView.setImageDrawable(d);
		}
		else {
		    String imageFilename = mImages.get(index-1).getFilename();
			Bitmap bitmap = GraphicsUtils.getBitmapFromAssets(mContext.getAssets(), imageFilename);
			if (bitmap != null) {
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.clearColorFilter();
				imageView.setImageBitmap(bitmap);
			}
		}
		// Setting or clearing the background on each bind keeps a recycled view from carrying a
		// stale highlight.
		if (mSelectedIndex >= 0) {
			if (index == mSelectedIndex) {
				imageView.setBackgroundColor(mSelectedColor);
			}
			else {
				imageView.setBackground(null);
			}
		}
	}

	@Override
	public int getItemCount() {
		// One extra slot for the gallery icon: four images give five items.
		int count = mImages.size();
		count++;
		return count;
	}

	@Override
	public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		mRecyclerView = recyclerView;
	}

	private int getIconColor() {
		return getColor("TextColor", Color.DKGRAY);
	}

	/**
	 * Looks the named color up in the current color theme and hands defaultValue to parseColor as
	 * the fallback.
	 */
	private int getColor(String name, int defaultValue) {
		String colorString = mLibrary.getConfig().getColorDefs().getColorStringFromName(name,
				mLibrary.getConfig().getCurrentColorTheme());
		return GraphicsUtils.parseColor(colorString, defaultValue);
	}

	/**
	 * Undoes the icon offset: position 3 returns image index 2, and position 0 has no image.
	 */
	public Image getSelectedImage(int pos) {
		return mImages.get(pos-1);
	}

	public void setClickListener(ItemClickListener itemClickListener) {
		this.mClickListener = itemClickListener;
	}

	// implemented by the caller to respond to click events
	public interface ItemClickListener {
		void onItemClick(View view, int position);
	}

	private int dpToPixels(int dp) {
		return GraphicsUtils.dpToPixels(mContext, dp);
	}

	public int getSelectedColor() {
		return mSelectedColor;
	}

	public void setSelectedColor(int color) {
		mSelectedColor = color;
	}
}
