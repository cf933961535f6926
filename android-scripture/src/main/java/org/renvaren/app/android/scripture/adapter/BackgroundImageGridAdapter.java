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

/**
 * Represents an adapter for displaying the user background image options.
 * <p>
 * The first cell is the gallery option; the remaining cells show the available images.
 */
public class BackgroundImageGridAdapter extends RecyclerView.Adapter<BackgroundImageGridAdapter.ViewHolder>
{
  /**
   * Represents a listener for item clicks.
   */
  public interface ItemClickListener {
    void onItemClick(View view, int position);
  }

  public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
  {

    private final ImageView mImageView;

    public ViewHolder(ImageView imgView)
    {
      super(imgView);
      mImageView = imgView;
      imgView.setOnClickListener(this);
    }

    public ImageView getImageView()
    {
      return mImageView;
    }

    @Override
    public void onClick(View view)
    {
      if (mClickListener != null)
      {
        // The previous selection is cleared before the new one is recorded; a holder that is off
        // screen is rebound later, and onBindViewHolder then clears its background.
        if (mSelectedIndex >= 0)
        {
          // let's try to unselect the currently selected one
          // try to get the view holder for the cell
          ViewHolder holder = (ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(mSelectedIndex);
          if (holder != null)
          {
            holder.getImageView().setBackground(null);
          }
          else
          {
            // most likely it isn't on the screen so we will have to wait for the recycler view to bind it when it is displayed
            notifyItemChanged(mSelectedIndex);
          }
        }
        // Position 0 can be selected and reported to the listener, but is never shaded; -1 from
        // getAdapterPosition is also passed on.
        mSelectedIndex = getAdapterPosition();
        if (mSelectedIndex > 0) // negative would be do nothing, and zero is the other option, which isn't shaded
        {
          view.setBackgroundColor(mSelectedColor);
        }
        mClickListener.onItemClick(view, mSelectedIndex);
      }
    }
  }

  private final Context mContext;
  private final AppLibrary mLibrary;
  private final Images mImages;
  private ItemClickListener mClickListener;
  private int mSelectedIndex = -1;
  private RecyclerView mRecyclerView;
  private int mSelectedColor = Color.BLACK;

  public BackgroundImageGridAdapter(Context context, AppLibrary library, Images images)
  {
    mContext = context;
    mLibrary = library;
    mImages = images;
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
  {
    ImageView imgView = new ImageView(mContext);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    imgView.setLayoutParams(layoutParams);

    imgView.setPadding(dpToPixels(2), dpToPixels(2), dpToPixels(2), dpToPixels(2));
    imgView.setAdjustViewBounds(true);

    return new ViewHolder(imgView);
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder holder, int position)
  {
    ImageView imgView = holder.getImageView();
    // Position 0 is the gallery cell, so image positions are offset by one: position 3 shows
    // mImages.get(2).
    if (position == 0)
    {
      // this first cell is the gallery option
      Drawable galleryImage = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_images_black_24, null);
      imgView.setScaleType(ImageView.ScaleType.CENTER);
      imgView.setColorFilter(getIconColor());
      imgView.setImageDrawable(galleryImage);
    }
    else
    {
      String imgFilename = mImages.get(position - 1).getFilename();
      Bitmap bitmap = GraphicsUtils.getBitmapFromAssets(mContext.getAssets(), imgFilename);
      // If the bitmap cannot be loaded, the recycled view keeps whatever image it showed before.
      if (bitmap != null)
      {
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgView.clearColorFilter();
        imgView.setImageBitmap(bitmap);
      }
    }
    // Backgrounds are only reset once something has been selected; until then recycled views keep
    // their default background.
    if (mSelectedIndex >= 0)
    {
      if (position == mSelectedIndex)
      {
        imgView.setBackgroundColor(mSelectedColor);
      }
      else
      {
        imgView.setBackground(null);
      }
    }
  }

  @Override
  public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
  {
    super.onAttachedToRecyclerView(recyclerView);
    // The recycler view is kept so onClick can find the holder of the previous selection.
    mRecyclerView = recyclerView;
  }

  private int getIconColor()
  {
    return getColor("TextColor", Color.DKGRAY);
  }

  private int getColor(String colorName, int defaultColor)
  {
    String colorStr = mLibrary.getConfig().getColorDefs().getColorStringFromName(colorName,
        mLibrary.getConfig().getCurrentColorTheme());
    return GraphicsUtils.parseColor(colorStr, defaultColor);
  }

  @Override
  public int getItemCount()
  {
    // add 1 to count for the first cell, which will be for displaying the gallery
    return mImages.size() + 1;
  }

  /**
   * Expects an adapter position, not an image index; position 0 (the gallery) would give index -1.
   */
  public Image getSelectedImage(int position)
  {
    return mImages.get(position - 1);
  }

  public void setClickListener(ItemClickListener itemClickListener)
  {
    mClickListener = itemClickListener;
  }

  private int dpToPixels(int dp)
  {
    return GraphicsUtils.dpToPixels(mContext, dp);
  }

  public int getSelectedColor()
  {
    return mSelectedColor;
  }

  public void setSelectedColor(int color)
  {
    mSelectedColor = color;
  }
}
