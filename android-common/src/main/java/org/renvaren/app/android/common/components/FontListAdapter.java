/*
 * A RecyclerView adapter lists font families as rows built in code, each with a tick image and a
 * FontNameImageView that draws the family name. The list is either passed in, or, when null or
 * empty, taken from the app's font config and sorted by display name. One selected index links
 * three paths. Binding shows the tick on that row, a click moves the tick and reports the clicked
 * family, and the getters and setters read or place the selection and scroll to it.
 */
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

public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.ViewHolder> {

    private final AppDefinition mApp;
    /**
     * Not final because the constructor may replace a null or empty list with the list from the
     * config.
     */
    private List<String> mFontFamilyNames;
    private final RecyclerView mRecyclerView;
    private final Context mContext;
    private ItemClickListener mClickListener;
    /**
     * Index into mFontFamilyNames; starting at 0 makes the first row ticked until something else
     * is chosen.
     */
    private int mSelectedIndex = 0;
    private int mTickColor = Color.BLACK;
    private int mTextColor = Color.BLACK;

    // data is passed into the constructor
    public FontListAdapter(RecyclerView recyclerView, Context context, AppDefinition app, List<String> fontFamilyNames) {
        mRecyclerView = recyclerView;
        mContext = context;
        mApp = app;
        mFontFamilyNames = fontFamilyNames;

        // Both null and an empty list fall back to every text family in the app config.
        if (mFontFamilyNames == null || mFontFamilyNames.isEmpty()) {
            initFontFamilyNames();
        }
    }

    private void initFontFamilyNames() {
        // get all the text font family names
        mFontFamilyNames = mApp.getAppConfig().getFonts().getTextFamilyNames();

        // sort the families according to their display names (not their names)
        Collections.sort(mFontFamilyNames, new Comparator<String>()
        {
            @Override
            public int compare(String familyName1, String familyName2)
            {
                String displayName1;
                String displayName2;
                Fonts fonts = mApp.getAppConfig().getFonts();

                // A family's display name is that of its first font variant, or the family name if
                // there is none. Example: family "serif" shown as "Alpha" sorts before "sans"
                // shown as "Zeta".
                Font font1 = fonts.getFirstFontVariantForFamily(familyName1);
                Font font2 = fonts.getFirstFontVariantForFamily(familyName2);

                if (font1 != null )
                    displayName1 = font1.getDisplayName();
                else
                    displayName1 = familyName1;

                if (font2 != null )
                    displayName2 = font2.getDisplayName();
                else
                    displayName2 = familyName2;

                // String.compareTo is case-sensitive, so capitalised display names sort before
                // lowercase ones.
                return displayName1.compareTo(displayName2);
            }
        });
    }

    // creates the row layout when needed
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //
        // create a LinearLayout programmatically
        //
        LinearLayout layout = new LinearLayout(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                getItemHeight());
        layout.setLayoutParams(params);
        // 20 dp on the left before the tick and 16 dp on the right.
        layout.setPadding(dpToPixels(20), 0, getLeftRightPadding(), 0);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        // add the tick view
        ImageView tickView = new ImageView(mContext);
        // The tick gets a fixed 24 dp width and the name view takes the rest through weight 1.
        params = new LinearLayout.LayoutParams(dpToPixels(24),
                LinearLayout.LayoutParams.MATCH_PARENT);
        tickView.setLayoutParams(params);
        layout.addView(tickView);

        // add the font name view
        FontNameImageView imageView = new FontNameImageView(mContext);
        imageView.setAppDefinition(mApp);
        params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        imageView.setLayoutParams(params);
        imageView.setAdjustViewBounds(true); // i.e. keep the same width:height ratio when mucking about with width and height
        // The colour is read when the row is created, so setTextColor affects only rows created
        // afterwards.
        imageView.setTextColor(getTextColor());
        layout.addView(imageView);

        // set the layout background
        TypedValue outValue = new TypedValue();
        // Uses the theme's selectable background so rows show touch feedback.
        mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        layout.setBackgroundResource(outValue.resourceId);

        return new ViewHolder(layout, tickView, imageView);
    }

    // binds the data to the display
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        FontNameImageView imageView = holder.getImageView();
        drawFontName(imageView, mFontFamilyNames.get(position));

        ImageView tickView = holder.getTickView();
        // Every bind sets or clears the tick, so a recycled row never keeps a stale tick.
        updateTickState(tickView, position == mSelectedIndex);
    }

    private void updateTickState(ImageView tickView, boolean show) {
        if (show) {
            // The check drawable is loaded and tinted again each time it is shown, so setTickColor
            // affects ticks drawn after the change.
            Drawable drawable = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_check_black_24, null);
            Drawable tintedDrawable = GraphicsUtils.setTint(drawable, getTickColor());
            tickView.setImageDrawable(tintedDrawable);
        }
        else {
            tickView.setImageDrawable(null);
        }
    }

    private void drawFontName(FontNameImageView pFontNameImageView, String pFamilyName) {
        pFontNameImageView.setFontName(pFamilyName);
    }

    private int getItemHeight() {
        return dpToPixels(48);
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView mTickView;
        private final FontNameImageView mImageView;

        public ViewHolder(View itemView, ImageView tickView, FontNameImageView imageView) {
            super(itemView);
            mTickView = tickView;
            mImageView = imageView;
            itemView.setOnClickListener(this);
        }

        public FontNameImageView getImageView() {
            return mImageView;
        }

        public ImageView getTickView() { return mTickView; }

        @Override
        public void onClick(View view) {
            // Without a click listener a click does nothing, not even moving the tick.
            if (mClickListener != null) {
                // remove the tick from the old selected item
                ViewHolder prevSelectedItemHolder = (ViewHolder)(mRecyclerView.findViewHolderForAdapterPosition(mSelectedIndex));
                if (prevSelectedItemHolder != null )
                    updateTickState(prevSelectedItemHolder.getTickView(), false);

                // add the tick to the new selected item
                updateTickState(this.getTickView(), true);

                // remember the position of the item that was clicked
                mSelectedIndex = this.getBindingAdapterPosition();

                // get the font
                String fontFamily = getSelectedFontFamily(mSelectedIndex);

                // do the click action
                mClickListener.onItemClick(view, fontFamily);
            }
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mFontFamilyNames.size();
    }

    // convenience method for getting data at click position
    private String getSelectedFontFamily(int position) {
        return mFontFamilyNames.get(position);
    }

    public String getSelectedFontFamily() {
        // An out-of-range index gives an empty string instead of throwing.
        if (mSelectedIndex < 0 || mSelectedIndex >= mFontFamilyNames.size())
            return "";
        else
            return mFontFamilyNames.get(mSelectedIndex);
    }

    public void setSelectedFontFamily(String fontFamily) {
        // An unknown family selects index 0. Rows are not redrawn here, so visible ticks show the
        // new index only as rows are bound.
        mSelectedIndex = mFontFamilyNames.indexOf(fontFamily);
        if (mSelectedIndex < 0)
            mSelectedIndex = 0;

        // scroll to the selected item
        mRecyclerView.scrollToPosition(mSelectedIndex);
    }

    // implemented to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, String fontFamilyName);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // converts dps to pixels so that run-time sizing will be the same on different devices
    private int dpToPixels(int dp) {
        // Converts through the display density so sizes look the same on every screen.
        return GraphicsUtils.dpToPixels(mContext, dp);
    }

    private int getLeftRightPadding() { return dpToPixels(16); }

    private int getTickColor() {
        return mTickColor;
    }

    public void setTickColor(int tickColor) {
        this.mTickColor = tickColor;
    }

    private int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int textColor) {
        this.mTextColor = textColor;
    }
}
