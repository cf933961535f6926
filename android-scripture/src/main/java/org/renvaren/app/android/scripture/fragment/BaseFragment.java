/*
 * Abstract base for the reader's fragments, giving them accessors to the application, data
 * manager, library, configuration, audio players and screen metrics, most of which yield null, 0,
 * false or OFF instead of failing when a piece is missing. On attach it requires the host activity
 * to implement three listener interfaces and later notifies it of destruction or of a needed
 * library reload. Subclasses build decorative border image views with the add*Border* methods and
 * then call loadBorderImages, which sizes, theme-recolours and caches the images per colour theme
 * and pane. It also builds a toolbar of extra-character input buttons whose view ids index back
 * into the configured button list, locates audio files either at once or through a background
 * search task, and derives output media filenames and share-analytics events. The cached library,
 * pane index, border views and input button lists are the state these parts share.
 */
package org.renvaren.app.android.scripture.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.android.common.CommonBaseActivity;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.ImageManager;
import org.renvaren.app.android.common.PermissionManager;
import org.renvaren.app.android.common.components.ButtonView;
import org.renvaren.app.android.common.components.ProgressWheel;
import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.fragment.CommonBaseFragment;
import org.renvaren.app.android.common.keyboard.KeyboardManager;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.common.media.FileToFind;
import org.renvaren.app.android.common.media.MediaFileFinder;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.DataManager;
import org.renvaren.app.android.scripture.ReaderApplication;
import org.renvaren.app.android.scripture.media.AudioPlayers;
import org.renvaren.app.android.scripture.media.FcbhAudioLocator;
import org.renvaren.app.android.scripture.media.MediaFileManager;
import org.renvaren.app.android.scripture.media.ReaderFileToFind;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareContent;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.BorderImage;
import org.renvaren.app.lib.common.config.BorderImages;
import org.renvaren.app.lib.common.config.BorderPosition;
import org.renvaren.app.lib.common.config.DownloadMode;
import org.renvaren.app.lib.common.config.ImageOrientation;
import org.renvaren.app.lib.common.config.InputButton;
import org.renvaren.app.lib.common.config.InputButtonRow;
import org.renvaren.app.lib.common.config.InputButtonRows;
import org.renvaren.app.lib.common.config.color.CommonDefaultColors;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public abstract class BaseFragment extends CommonBaseFragment {

    /**
     * Casts whatever the common base supplies, so the application object is assumed to be a
     * ReaderApplication; every accessor below that needs the application goes through here.
     */
    protected ReaderApplication getReaderApplication() {
        return (ReaderApplication) getAppApplication();
    }

    protected DataManager getDataManager() {
        // Each accessor in this group returns null when its parent object is missing, so callers
        // must check the result rather than rely on the chain being complete.
        ReaderApplication application = getReaderApplication();
        return (application != null ? application.getReaderDataManager() : null);
    }

    protected MediaFileManager getMediaFileManager() {
        DataManager dataManager = getDataManager();
        return (dataManager != null ? dataManager.getMediaFileManager() : null);
    }

    protected FileManager getFileManager() {
        DataManager dataManager = getDataManager();
        return (dataManager != null ? dataManager.getFileManager() : null);
    }

    protected ImageManager getImageManager() {
        DataManager dataManager = getDataManager();
        return (dataManager != null ? dataManager.getImageManager() : null);
    }

    protected AIManager getAIManager() {
        ReaderApplication application = getReaderApplication();
        return (application != null ? application.getAIManager() : null);
    }

    protected AppLibrary getLibrary() {
        // The library is fetched lazily and cached in mLibrary; while the application reports no
        // library, the lookup is retried on each call, and once cached it stays until setLibrary
        // replaces it.
        if (mLibrary == null) {
            mLibrary = (getReaderApplication() != null ? getReaderApplication().getLibrary() : null);
        }
        return mLibrary;
    }

    /**
     * Lets a caller inject the library directly, overriding the lazy lookup in getLibrary.
     */
    public void setLibrary(AppLibrary library) {
        mLibrary = library;
    }

    protected boolean isLibraryLoaded() {
        // Goes through getLibrary, so asking this question may itself fill the mLibrary cache.
        return (getLibrary() != null);
    }

    /**
     * This checks to make sure the library is loaded. If there is a listener it will trigger the
     * process to reload the library.
     */
    protected void loadLibraryIfRequired() {
        // Only requests a reload from the activity and returns at once; the library is still null
        // afterwards, and with no listener attached nothing happens.
        if (!isLibraryLoaded()) {
            // If a listener exists, trigger loading of library
            if (mReloadLibraryCallback != null) {
                mReloadLibraryCallback.onNeedToReloadLibrary();
            }
        }
    }

    protected Config getConfig() {
        // Yields null without a library; methods such as isAppLayoutDirectionRtl,
        // getButtonDimensionInPixels and getBackgroundColorAsString use the result without a
        // check, so they need the library loaded first.
        return (isLibraryLoaded() ? mLibrary.getConfig() : null);
    }

    protected PermissionManager getPermissionManager() {
        // A new PermissionManager is built for the current activity on every call, so no state is
        // kept between calls.
        return new PermissionManager(getActivity());
    }

    protected Book getCurrentBook() {
        // Reads the mLibrary field directly instead of getLibrary, so these three return null
        // until something has filled the cache.
        return (mLibrary != null ? mLibrary.getCurrentBook() : null);
    }

    protected Chapter getCurrentChapter() {
        return (mLibrary != null ? mLibrary.getCurrentChapter() : null);
    }

    protected Chapter getCurrentChapterOrIntroduction() {
        return (mLibrary != null ? mLibrary.getCurrentChapterOrIntroduction() : null);
    }

    protected AudioPlayers getAudioPlayers() {
        ReaderApplication application = getReaderApplication();
        return (application != null ? application.getAudioPlayers() : null);
    }

    protected AppMediaPlayer getPlayer() {
        // The player getters mirror each other: null when the application has no AudioPlayers,
        // otherwise the foreground or background player.
        AudioPlayers aud = getAudioPlayers();
        return (aud != null ? aud.getPlayer() : null);
    }

    protected AppMediaPlayer getBackgroundPlayer() {
        AudioPlayers aud = getAudioPlayers();
        return (aud != null ? aud.getBackgroundPlayer() : null);
    }

    protected AudioState getAudioPlayerState() {
        AudioPlayers aud = getAudioPlayers();
        // With no players available the state is reported as OFF, so isAudioPlaying is false in
        // that case.
        return (aud != null ? aud.getAudioPlayerState() : AudioState.OFF);
    }

    protected AudioState getBackgroundPlayerState() {
        AudioPlayers aud = getAudioPlayers();
        return (aud != null ? aud.getBackgroundPlayerState() : AudioState.OFF);
    }

    protected boolean isAudioPlaying() {
        AudioState audioState = getAudioPlayerState();
        return (audioState == AudioState.PLAYING);
    }

    protected boolean isAudioOn() {
        AudioPlayers aud = getAudioPlayers();
        // False when there are no players; the two methods below silently do nothing in that case.
        return (aud != null && aud.isAudioOn());
    }

    protected void turnAudioOn() {
        AudioPlayers aud = getAudioPlayers();
        if (aud != null) {
            aud.turnAudioOn();
        }
    }

    protected void turnAudioOff() {
        AudioPlayers aud = getAudioPlayers();
        if (aud != null) {
            aud.turnAudioOff();
        }
    }

    protected AudioSource getAudioSource(AudioInfo audioInfo) {
        // Delegates to the overload that takes one AudioFileInfo, passing the first audio file of
        // the info; a null info gives a null source.
        AudioSource result = null;
        if (audioInfo != null) {
            AudioFileInfo audioFileInfo = audioInfo.getFirstAudioFile();
            result = getAudioSource(audioFileInfo);
        }
        return result;
    }

    /**
     * Save the listeners from the parent activity.
     */
    @Override
    public void onAttach(@androidx.annotation.NonNull Context context) {
        // Runs only for an Activity context; the three casts are tried in order and the first
        // interface the activity lacks ends attachment with a ClassCastException naming it. The
        // bottom navigation listener is stored in a field outside this class.
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mDestroyCallback = (OnFragmentDestroyedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnFragmentDestroyedListener");
            }
            try {
                mReloadLibraryCallback = (OnNeedToReloadLibraryListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnNeedToReloadLibraryListener");
            }
            try {
                mBottomNavigationListener = (OnBottomNavigationMenuListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnBottomNavigationMenuListener");
            }
        }
    }

    /**
     * If the fragment is being destroyed, give the activity a chance to do what it needs to.
     */
    @Override
    public void onDestroy() {
        // The activity is told after the superclass has finished its own destroy handling, and
        // only if onAttach stored a callback.
        super.onDestroy();
        if (mDestroyCallback != null) {
            mDestroyCallback.onFragmentDestroyed(this);
        }
    }

    protected boolean isAppLayoutDirectionRtl() {
        // The runtime value 1 means right-to-left; a missing value defaults to 0 and any other
        // number is treated as left-to-right.
        int dir = getConfig().getRuntimeValues().getInteger("layout-direction", 0);
        return (dir == 1);
    }


    protected int getButtonDimensionInPixels(String style, String property, int defaultValue) {
        // Reads a style property such as a width and takes its leading digits as dp. For example,
        // with no width set the digits give 0, so the default of 30 dp is used and converted by
        // dpToPixels; a value of 0 or less always falls back to the default.
        String propValue = getConfig().getStylePropertyValue(style, property);
        int dp = StringUtils.getFirstDigitsAsInt(propValue);
        dp = (dp > 0 ? dp : defaultValue);
        return dpToPixels(dp);
    }

    protected boolean isScreenPortrait() {
        CommonBaseActivity activity = getCommonBaseActivity();
        // Both this and isScreenLandscape return false when no activity is attached, so neither
        // orientation is reported then.
        return (activity != null && activity.isScreenPortrait());
    }

    protected boolean isScreenLandscape() {
        CommonBaseActivity activity = getCommonBaseActivity();
        return (activity != null && !activity.isScreenPortrait());
    }

    protected int getScreenFullWidth() {
        CommonBaseActivity activity = getCommonBaseActivity();
        // Returns 0 without an activity; the value comes from the activity's content width.
        return (activity != null ? activity.getScreenContentWidth() : 0);
    }

    protected int getScreenContentWidth() {
        CommonBaseActivity activity = getCommonBaseActivity();
        return (activity != null ? activity.getScreenContentWidth() : 0);
    }

    protected int getScreenContentHeight() {
        CommonBaseActivity activity = getCommonBaseActivity();
        return (activity != null ? activity.getScreenContentHeight() : 0);
    }

    protected int getActionBarHeight() {
        // These four call the activity without a null check, so they need the fragment to be
        // attached.
        return getCommonBaseActivity().getActionBarHeight();
    }

    protected int getStatusBarHeight() {
        return getCommonBaseActivity().getStatusBarHeight();
    }

    protected boolean isStatusBarShowing() {
        return getCommonBaseActivity().isStatusBarShowing();
    }

    protected boolean isActionBarShowing() {
        return getCommonBaseActivity().isActionBarVisible();
    }

    protected void showProgressWheel() {
        // Any earlier wheel is dismissed first so that mProgress refers to the only wheel shown.
        hideProgressWheel();
        mProgress = ProgressWheel.show(getActivity());
    }

    protected void hideProgressWheel() {
        if (mProgress != null) {
            CommonBaseActivity activity = getCommonBaseActivity();
            // The wheel is dismissed only while the activity is still alive; the mProgress
            // reference is kept either way.
            if (activity != null && !activity.isActivityDestroyed()) {
                mProgress.dismiss();
            }
        }
    }

    protected boolean isGeckoViewUsed() {
        ReaderApplication application = getReaderApplication();
        return (application != null && application.isGeckoViewUsed());
    }

    protected boolean isAndroidWebViewUsed() {
        ReaderApplication application = getReaderApplication();
        return (application != null && application.isAndroidWebViewUsed());
    }

    public boolean copyTextToClipboard(Context context, String text) {
        try {
            // Any exception while reaching the clipboard yields false; if the system hands back no
            // clipboard service, nothing is copied and true is still returned.
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    protected void addTopBorderImages(LinearLayout linearLayout) {
        // A top border has the following structure:
        // +-----------------------+-------------------------+--------------------------+
        // | mImageBorderTopLeft   | mImageBorderTop         | mImageBorderTopRight     |
        // +-----------------------+-------------------------+--------------------------+
        LinearLayout layoutForPics = new LinearLayout(getActivity());
        // The row spans the parent width; the middle image has width 0 and weight 1 so it takes
        // whatever the two corner images leave.
        layoutForPics.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lpForLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutForPics.setLayoutParams(lpForLayout);
        mImageBorderTopLeft = createImageView(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0); // Width=wrap, Height=full
        layoutForPics.addView(mImageBorderTopLeft);
        mImageBorderTop = createImageView(0, LinearLayout.LayoutParams.MATCH_PARENT, 1); // Width=filled, Height=full
        layoutForPics.addView(mImageBorderTop);
        mImageBorderTopRight = createImageView(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0); // Width=wrap, Height=full
        layoutForPics.addView(mImageBorderTopRight);
        linearLayout.addView(layoutForPics);
    }

    protected void addLeftBorderImage(LinearLayout linearLayout) {
        // The side images keep their own width and fill the row height; loadBorderImages later
        // sets the width from the scaled image.
        mImageBorderLeft = createImageView(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);  // Width=wrap, Height=full
        linearLayout.addView(mImageBorderLeft);
    }

    protected void addRightBorderImage(LinearLayout linearLayout) {
        mImageBorderRight = createImageView(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);  // Width=wrap, Height=full
        linearLayout.addView(mImageBorderRight);
    }

    @NotNull
    protected LinearLayout createLayoutForLeftRightBorders() {
        // Width 0-height with weight 1 lets this row take the vertical space left between the top
        // and bottom border rows, with the side images added into it.
        LinearLayout inner = new LinearLayout(getActivity());
        inner.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lpButtonText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        inner.setLayoutParams(lpButtonText);
        return inner;
    }

    protected void addBottomBorderImages(LinearLayout linearLayout) {
        // A bottom border has the following structure:
        // +-----------------------+-------------------------+--------------------------+
        // | mImageBorderBottomLeft| mImageBorderBottom      | mImageBorderBottomRight  |
        // +-----------------------+-------------------------+--------------------------+
        LinearLayout layoutForPics = new LinearLayout(getActivity());
        layoutForPics.setOrientation(LinearLayout.HORIZONTAL);
        // Same three-part structure as the top border, so the bottom edge is also sized to the
        // height of its left corner.
        LinearLayout.LayoutParams lpForLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutForPics.setLayoutParams(lpForLayout);
        mImageBorderBottomLeft = createImageView(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);  // Width=wrap, Height=full
        layoutForPics.addView(mImageBorderBottomLeft);
        mImageBorderBottom = createImageView(0, LinearLayout.LayoutParams.MATCH_PARENT, 1); // Width=filled, Height=full
        layoutForPics.addView(mImageBorderBottom);
        mImageBorderBottomRight = createImageView(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);  // Width=wrap, Height=full
        layoutForPics.addView(mImageBorderBottomRight);
        linearLayout.addView(layoutForPics);
    }

    protected ImageView createImageView(int width, int height, float weight) {
        ImageView imageView = new ImageView(getActivity());
        LinearLayout.LayoutParams lp;
        // A negative weight leaves the weight out of the layout params entirely; 0 keeps it as an
        // explicit weight of zero.
        if (weight >= 0) {
            lp = new LinearLayout.LayoutParams(width, height, weight);
        } else {
            lp = new LinearLayout.LayoutParams(width, height);
        }
        imageView.setLayoutParams(lp);
        imageView.setAdjustViewBounds(true);
        // FIT_XY plus bounds adjustment lets the border bitmap stretch to whatever size
        // updateImageSize later assigns.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    protected ImageView getImageViewForBorderPosition(BorderPosition borderPosition) {
        ImageView view = null;
        // In right-to-left layouts left and right are swapped, including the corners, so
        // configured left images appear on the right; top and bottom edges are unaffected. Any
        // view not yet created comes back as null.
        boolean isRtl = isAppLayoutDirectionRtl();
        switch (borderPosition) {
            case TOP:
                view = mImageBorderTop;
                break;
            case LEFT:
                view = (isRtl ? mImageBorderRight : mImageBorderLeft);
                break;
            case RIGHT:
                view = (isRtl ? mImageBorderLeft : mImageBorderRight);
                break;
            case BOTTOM:
                view = mImageBorderBottom;
                break;
            case TOP_LEFT:
                view = (isRtl ? mImageBorderTopRight : mImageBorderTopLeft);
                break;
            case BOTTOM_LEFT:
                view = (isRtl ? mImageBorderBottomRight : mImageBorderBottomLeft);
                break;
            case TOP_RIGHT:
                view = (isRtl ? mImageBorderTopLeft : mImageBorderTopRight);
                break;
            case BOTTOM_RIGHT:
                view = (isRtl ? mImageBorderBottomLeft : mImageBorderBottomRight);
                break;
        }
        return view;
    }

    protected int getTopBorderImageHeight() {
        // Uses the measured size, so these return 0 before layout has run as well as when the view
        // was never created.
        return (mImageBorderTop != null ? mImageBorderTop.getHeight() : 0);
    }

    protected int getLeftBorderImageWidth() {
        return (mImageBorderLeft != null ? mImageBorderLeft.getWidth() : 0);
    }

    protected boolean hasBorder() {
        // Off by default; a subclass must override this to return true before loadBorderImages
        // does anything.
        return false;
    }

    protected void setBorderImagesVisible(boolean visible) {
        // GONE rather than INVISIBLE, so hidden border images free their space; views that were
        // never created are skipped.
        int visibility = (visible ? View.VISIBLE : View.GONE);
        setBorderImageVisibility(mImageBorderTop, visibility);
        setBorderImageVisibility(mImageBorderTopLeft, visibility);
        setBorderImageVisibility(mImageBorderTopRight, visibility);
        setBorderImageVisibility(mImageBorderLeft, visibility);
        setBorderImageVisibility(mImageBorderRight, visibility);
        setBorderImageVisibility(mImageBorderBottom, visibility);
        setBorderImageVisibility(mImageBorderBottomLeft, visibility);
        setBorderImageVisibility(mImageBorderBottomRight, visibility);
    }

    private void setBorderImageVisibility(ImageView imageView, int visibility) {
        if (imageView != null) {
            imageView.setVisibility(visibility);
        }
    }

    protected void loadBorderImages() {
        if (hasBorder()) {
            BorderImages borderImages = getConfig().getBorderImages();
            // The scale factors map the configured border design size onto the content area. In
            // portrait with a design narrower than tall, width divides by width: content 1080 wide
            // over a design 540 wide gives xsf 2.0. Otherwise the design is taken as turned, so
            // width divides by the total height and height by the total width.
            int totalWidth = borderImages.getTotalWidth();
            int totalHeight = borderImages.getTotalHeight();
            float xsf;
            float ysf;
            if (isScreenPortrait() && totalWidth < totalHeight) {
                xsf = (float) getScreenContentWidth() / totalWidth;
                ysf = (float) getScreenContentHeight() / totalHeight;
            } else {
                xsf = (float) getScreenContentWidth() / totalHeight;
                ysf = (float) getScreenContentHeight() / totalWidth;
            }
            // The top-left corner keeps its aspect ratio, and its resulting height becomes the
            // fixed height of the top edge, so this order is needed; if the corner has no image
            // the top edge is not loaded either.
            ViewGroup.LayoutParams llParams = loadBorderImageKeepAspectRatio(BorderPosition.TOP_LEFT, xsf);
            if (llParams != null) {
                loadBorderImageFixedHeight(BorderPosition.TOP, llParams.height);
            }
            loadBorderImageKeepAspectRatio(BorderPosition.TOP_RIGHT, xsf);
            // Side images get a width scaled by xsf while their height stays matched to the
            // parent.
            loadBorderImage(BorderPosition.LEFT, SCALE_STRETCH_Y, xsf, ysf, 0);
            loadBorderImage(BorderPosition.RIGHT, SCALE_STRETCH_Y, xsf, ysf, 0);
            // The bottom edge follows the bottom-left corner's height in the same way as the top
            // edge.
            ViewGroup.LayoutParams lbParams = loadBorderImageKeepAspectRatio(BorderPosition.BOTTOM_LEFT, xsf);
            if (lbParams != null) {
                loadBorderImageFixedHeight(BorderPosition.BOTTOM, lbParams.height);
            }
            loadBorderImageKeepAspectRatio(BorderPosition.BOTTOM_RIGHT, xsf);
        }
    }

    /**
     * Scaling modes selected in updateImageSize; each names which dimension is set from the
     * drawable's intrinsic size.
     */
    private static final int SCALE_NONE = 0;
    private static final int SCALE_STRETCH_X = 1;
    private static final int SCALE_STRETCH_Y = 2;
    private static final int SCALE_STRETCH_XY = 3;
    private static final int SCALE_STRETCH_X_KEEP_ASPECT = 4;
    private static final int SCALE_STRETCH_X_FIXED_HEIGHT = 5;

    private void loadBorderImageFixedHeight(BorderPosition borderPosition, int height) {
        // Only the height is fixed here; the width stays as laid out, which for the edge images is
        // the weighted fill.
        loadBorderImage(borderPosition, SCALE_STRETCH_X_FIXED_HEIGHT, 0, 0, height);
    }

    private ViewGroup.LayoutParams loadBorderImageKeepAspectRatio(BorderPosition borderPosition, float xScaleFactor) {
        // Returns the updated layout params so the caller can read the scaled height.
        return loadBorderImage(borderPosition, SCALE_STRETCH_X_KEEP_ASPECT, xScaleFactor, 0, 0);
    }

    private ViewGroup.LayoutParams loadBorderImage(BorderPosition borderPosition, int scaleType, float xScaleFactor, float yScaleFactor, int fixedHeight) {
        ViewGroup.LayoutParams imageLayoutParams = null;
        BorderImage borderImage = getBorderImage(borderPosition);
        // A blank filename or a missing view leaves the image untouched and returns null.
        String imageFilename = (borderImage != null ? borderImage.getFilename() : "");
        ImageView imageView = getImageViewForBorderPosition(borderPosition);
        if (StringUtils.isNotBlank(imageFilename) && imageView != null) {
            // The cache key joins filename, colour theme and pane index because the recoloured
            // result depends on the theme and on the pane's background colour; a change of either
            // gives a fresh entry.
            String drawableName = imageFilename + "_" + getConfig().getCurrentColorTheme() + "_" + getPaneIndex();
            Drawable d = getDataManager().getDrawableCache().get(drawableName);
            if (d != null) {
                imageLayoutParams = updateImageSize(imageView, d, scaleType, xScaleFactor, yScaleFactor, fixedHeight);
                setViewImage(imageView, d);
            } else {
                // On a cache miss the image is read from assets, recoloured, sized and then
                // cached; an IOException is only logged and the method returns null.
                try (InputStream ims = getAssets().open(imageFilename)) {
                    Drawable img = Drawable.createFromStream(ims, null);
                    d = changeBorderImageColors(img);
                    imageLayoutParams = updateImageSize(imageView, d, scaleType, xScaleFactor, yScaleFactor, fixedHeight);
                    setViewImage(imageView, d);
                    getDataManager().getDrawableCache().put(drawableName, d);
                } catch (IOException e) {
                    Log.e("Images", "Failed to load border image: " + e.getMessage());
                }
            }
        }
        return imageLayoutParams;
    }

    private BorderImage getBorderImage(BorderPosition borderPosition) {
        // Portrait and landscape can have different images for the same position.
        ImageOrientation screenOrientation = (isScreenPortrait() ? ImageOrientation.PORTRAIT : ImageOrientation.LANDSCAPE);
        return getLibrary().getConfig().getBorderImages().getImage(borderPosition, screenOrientation);
    }

    protected void setViewImage(View view, Drawable d) {
        // Set as the background rather than as the image source, so the view's layout params alone
        // decide the drawn size.
        view.setBackground(d);
    }

    private ViewGroup.LayoutParams updateImageSize(ImageView imageView, Drawable d, int scaleType, float xScaleFactor, float yScaleFactor, int fixedHeight) {
        // Changes the view's existing params in place and returns them. For
        // SCALE_STRETCH_X_KEEP_ASPECT, a 40x20 image with xsf 2.0 gives aspect 2.0, width 80 and
        // height 40; the int casts truncate any fraction.
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        switch (scaleType) {
            case SCALE_STRETCH_X:
                lp.height = (int) (d.getIntrinsicHeight() * yScaleFactor);
                break;
            case SCALE_STRETCH_Y:
                lp.width = (int) (d.getIntrinsicWidth() * xScaleFactor);
                break;
            case SCALE_STRETCH_XY:
                lp.width = (int) (d.getIntrinsicWidth() * xScaleFactor);
                lp.height = (int) (d.getIntrinsicHeight() * yScaleFactor);
                break;
            case SCALE_STRETCH_X_KEEP_ASPECT:
                float aspectRatio = (float) d.getIntrinsicWidth() / (float) d.getIntrinsicHeight();
                lp.width = (int) (d.getIntrinsicWidth() * xScaleFactor);
                lp.height = (int) (lp.width / aspectRatio);
                break;
            case SCALE_STRETCH_X_FIXED_HEIGHT:
                lp.height = fixedHeight;
                break;
        }
        imageView.setLayoutParams(lp);
        return lp;
    }

    private Drawable changeBorderImageColors(Drawable d) {
        int THRESHOLD = 20;
        String colorTheme = getConfig().getCurrentColorTheme();
        // Assumes the asset decoded to a BitmapDrawable; the copy is made mutable so its pixels
        // can be rewritten.
        Bitmap src = ((BitmapDrawable) d).getBitmap();
        Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        // Sepia maps white to the background and black to the theme's text colour, falling back to
        // black if no text colour is defined.
        if (colorTheme.equals("Sepia")) {
            changeColorsInBitmap(bitmap, Color.WHITE, getBackgroundColor(), THRESHOLD);
            int toColor = GraphicsUtils.parseColor(getConfig().getColorDefs().getColorStringFromName("TextColor", colorTheme), Color.BLACK);
            changeColorsInBitmap(bitmap, Color.BLACK, toColor, THRESHOLD);
        } else if (CommonDefaultColors.isDarkColorTheme(colorTheme)) {
            // Dark themes first move white to a temporary grey so that the black-to-text step
            // cannot catch those pixels; the grey is then turned into the background colour with
            // threshold 0 instead of 20. Without the detour, white pixels mapped straight to a
            // dark background could be recoloured again as text.
            int tempColor = Color.rgb(197, 198, 199);
            changeColorsInBitmap(bitmap, Color.WHITE, tempColor, THRESHOLD);
            int toColor = GraphicsUtils.parseColor(getConfig().getColorDefs().getColorStringFromName("TextColor", colorTheme), Color.WHITE);
            changeColorsInBitmap(bitmap, Color.BLACK, toColor, THRESHOLD);
            changeColorsInBitmap(bitmap, tempColor, getBackgroundColor(), 0);
        } else {
            // Other themes only replace white with the background colour, leaving black lines as
            // they are.
            changeColorsInBitmap(bitmap, Color.WHITE, getBackgroundColor(), THRESHOLD);
        }
        return new BitmapDrawable(getResources(), bitmap);
    }

    private void changeColorsInBitmap(Bitmap bitmap, int fromColor, int toColor, int THRESHOLD) {
        GraphicsUtils.changeColorsInBitmap(bitmap, fromColor, toColor, THRESHOLD);
    }

    protected int getBackgroundColor() {
        String colorStr = getBackgroundColorAsString();
        // Falls back to white when the style colour cannot be parsed.
        return GraphicsUtils.parseColor(colorStr, Color.WHITE);
    }

    protected String getBackgroundColorAsString() {
        String styleName;
        // In two-pane mode pane 0 uses ui.pane1 and any other index ui.pane2; single-pane layouts
        // use ui.background.
        if (getConfig().getLayoutMode() == LayoutMode.TWO_PANE) {
            styleName = (getPaneIndex() == 0 ? "ui.pane1" : "ui.pane2");
        } else {
            styleName = "ui.background";
        }
        return getConfig().getStylePropertyColorValue(styleName, "background-color");
    }

    protected int getPaneIndex() {
        // Defaults to 0 and takes part in the border cache key and background colour choice.
        return mPaneIndex;
    }

    protected void setPaneIndex(int index) {
        mPaneIndex = index;
    }

    // This builds the toolbar at the bottom of a search window for entering characters not on the keyboard
    protected void buildInputButtons(LinearLayout buttonView) {
        // The button font is loaded on every call, so a rebuild also refreshes the typeface used
        // for formatting.
        InputButtonRows inputButtonLines = getLibrary().getConfig().getInputButtonLines();
        boolean isRtl = isRtl();
        mTypefaceButtons = getFontManager().loadFontTypeface(getReaderApplication(), getLibrary(), "ui.search.buttons");
        if (inputButtonLines != null && buttonView != null) {
            int buttonIndex = 1;
            int buttonSpacing = dpToPixels(2);
            int buttonPadding = dpToPixels(1);
            // Get the width & height from the style, if it isn't present, use the defaults
            int buttonWidth = getButtonDimensionInPixels("ui.search.buttons", "width", DEFAULT_INPUT_BUTTON_WIDTH);
            int buttonHeight = getButtonDimensionInPixels("ui.search.buttons", "height", DEFAULT_INPUT_BUTTON_HEIGHT);
            // The container is fixed at left-to-right; right-to-left ordering within a row comes
            // only from the RelativeLayout rules below.
            ViewCompat.setLayoutDirection(buttonView, ViewCompat.LAYOUT_DIRECTION_LTR);
            // Buttons are created only when the container is empty, so later calls just reapply
            // colours and fonts to the existing ones.
            if (buttonView.getChildCount() == 0) {
                mInputButtons = new ArrayList<>();
                mButtons = new ArrayList<>();

                for (InputButtonRow line : inputButtonLines) {
                    // Add the lines to the input button toolbar
                    ViewGroup buttonsRow;
                    // Left-to-right rows sit in a horizontal LinearLayout inside a scroll view so
                    // long rows can scroll; right-to-left rows use a full-width RelativeLayout
                    // without scrolling.
                    if (!isRtl) {
                        HorizontalScrollView scrollView = new HorizontalScrollView(getActivity());
                        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        scrollView.setLayoutParams(layout);
                        buttonView.addView(scrollView);
                        buttonsRow = new LinearLayout(getActivity());
                        ((LinearLayout) buttonsRow).setOrientation(LinearLayout.HORIZONTAL);
                        scrollView.addView(buttonsRow);
                    } else {
                        buttonsRow = new RelativeLayout(getActivity());
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        buttonsRow.setLayoutParams(params);
                        buttonView.addView(buttonsRow);
                    }
                    ButtonView prevBtn = null;
                    for (InputButton button : line.getButtons()) {
                        ButtonView btn = buildButton(buttonWidth, buttonHeight, buttonSpacing, buttonPadding, isRtl);

                        // Add the button with the display form shown
                        String displayForm = StringUtils.convertCharCodesToString(button.getDisplayForm());
                        btn.setText(displayForm);
                        // Ids run from 1 across all rows in creation order, matching positions in
                        // mInputButtons, which the click handler reads back with id minus 1.
                        btn.setId(buttonIndex);
                        buttonIndex++;

                        if (isRtl) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();
                            // The first button in a right-to-left row is pinned to the right edge
                            // and each later one sits left of the one before, so the row reads
                            // right to left.
                            if (prevBtn == null) {
                                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            } else {
                                params.addRule(RelativeLayout.LEFT_OF, prevBtn.getId());
                            }
                        }
                        buttonsRow.addView(btn);
                        addListenerToButton(btn);
                        mInputButtons.add(button);
                        mButtons.add(btn);
                        prevBtn = btn;
                    }
                }
            }
            formatInputButtonColorsAndFonts();
        }
    }

    private ButtonView buildButton(int width, int height, int buttonSpacing, int buttonPadding, boolean isRtl) {
        ButtonView btn = new ButtonView(getActivity());
        ViewGroup.LayoutParams layout;
        // Margins go on layout params of the type matching the row container, since a
        // RelativeLayout row needs RelativeLayout params for the rules added later.
        if (!isRtl) {
            layout = new LinearLayout.LayoutParams(width, height);
            ((LinearLayout.LayoutParams) layout).setMargins(buttonSpacing, buttonSpacing, buttonSpacing, buttonSpacing);
        } else {
            layout = new RelativeLayout.LayoutParams(width, height);
            ((RelativeLayout.LayoutParams) layout).setMargins(buttonSpacing, buttonSpacing, buttonSpacing, buttonSpacing);
        }
        btn.setLayoutParams(layout);
        btn.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        btn.setSingleLine();
        btn.setGravity(Gravity.CENTER);
        formatButton(getLibrary(), btn, "search-input-buttons", mTypefaceButtons);
        return btn;
    }

    protected void formatInputButtonColorsAndFonts() {
        // Does nothing before buildInputButtons has created the list.
        if (mButtons != null) {
            for (TextView button : mButtons) {
                formatButton(getLibrary(), button, "ui.search.buttons", mTypefaceButtons);
            }
        }
    }

    private void addListenerToButton(ButtonView btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonView btn = (ButtonView) v;
                int btnId = btn.getId();
                // Maps the view id back to its configured button; this relies on ids and list
                // order staying in step as set in buildInputButtons.
                InputButton button = mInputButtons.get(btnId - 1);
                String letter = button.getStringValue(); // This is the code
                letter = StringUtils.convertCharCodesToString(letter);
                onInputButtonPressed(letter);
            }
        });
    }

    // To be overridden if needed
    protected boolean isRtl() {
        // Default is left-to-right input buttons; subclasses override to switch the row layout.
        return false;
    }

    protected void onInputButtonPressed(String letter) {
        // Do nothing by default. Override to do something
    }

    protected boolean isBottomButtonShown(NavigationMenuItemType type) {
        boolean result;
        // Only contents, plans and search depend on what the library holds; all other menu item
        // types are always shown.
        switch (type) {
            case CONTENTS:
                result = getLibrary().hasContentsScreen();
                break;
            case PLANS:
                result = getLibrary().hasPlan();
                break;
            case SEARCH:
                result = getLibrary().hasSearchableBookText();
                break;
            default:
                result = true;
                break;
        }
        return result;
    }

    protected void insertLetterIntoEditText(String letter, EditText edtText) {
        // Replaces the current selection with the letter and puts the cursor after it. For
        // example, "abcd" with selection 1 to 3 and letter "x" becomes "axd" with the cursor at 2.
        String current = edtText.getText().toString();
        int pos = edtText.getSelectionStart();
        String before = current.substring(0, pos);
        String after = current.substring(edtText.getSelectionEnd());
        String text = before + letter + after;

        edtText.setText(text);
        edtText.setSelection(pos + letter.length());
    }

    protected KeyboardManager getKeyboardManager() {
        return getAppApplication().getKeyboardManager();
    }

    protected boolean isUsingKeymanKeyboard() {
        // True only when the current collection names a keyboard and the keyboard manager also has
        // a replacement edit-text component; with no current collection it is false.
        boolean result = false;
        BookCollection bc = getLibrary().getCurrentBookCollection();
        if (bc != null) {
            result = bc.getStylesInfo().hasKeyboardId();
            if (result) {
                result = getKeyboardManager().hasReplacementEditTextComponent();
            }
        }
        return result;
    }

    protected Keyboard getKeyboard() {
        Keyboard result = null;
        BookCollection bc = getLibrary().getCurrentBookCollection();
        // Null when there is no current collection or it names no keyboard; otherwise the config's
        // keyboard for that id is returned.
        if (bc != null && bc.getStylesInfo().hasKeyboardId()) {
            String keyboardId = bc.getStylesInfo().getKeyboardId();
            result = getConfig().getKeyboards().getFromKeyboardId(keyboardId);
        }
        return result;
    }

    protected void findAudioFile(AudioInfo audioInfo, SearchForFileListener listener) {
        boolean fileFound = false;

        AudioFileInfo audioFileInfo = audioInfo.getAudioFile();

        // The source type decides the route: asset audio is copied and reported at once, the other
        // handled types are reported at once when a stored path still exists, and otherwise
        // searched for in the background.
        AudioSource audioSource = getLibrary().getAudioSource(audioFileInfo);

        ReaderFileToFind fileToFind = new ReaderFileToFind(getCurrentBook(), audioSource, audioFileInfo, null);

        switch (audioSource.getType()) {
            case ASSETS:
                // If the audio is in Assets, copy it to the device so that it can be played
                String srcFilename = FileUtils.fileSep(getMediaTempFolder(), "input." + StringUtils.getFilenameExt(audioFileInfo.getFilename()));
                String audioFilename = (audioFileInfo.hasObfuscatedFilename() ? audioFileInfo.getObfuscatedFilename() : audioFileInfo.getFilename());
                FileUtils.copyAssetsFileToDevice(getReaderApplication(), audioFilename, srcFilename);
                // Change it to an external file so that the path stored is on the device rather than in the project
                fileToFind.getAudioFileInfo().setExternalFilePath(srcFilename);
                listener.onFileFound(fileToFind);
                break;
            case FOLDER:
            case DOWNLOAD:
            case FCBH:
                // A file counts as found only if it was marked found earlier and its stored path
                // still exists on the device.
                if (audioFileInfo.isFound()) {
                    String filePath = audioFileInfo.getExternalFilePath();
                    if (FileUtils.fileExists(filePath)) {
                        fileFound = true;
                    }
                }
                if (fileFound) {
                    listener.onFileFound(fileToFind);
                } else {
                    // The listener is called later by the task; for source types not listed in
                    // this switch the listener is never called.
                    ReaderSearchForFileTask searchFileTask = new ReaderSearchForFileTask(fileToFind, listener);
                    searchFileTask.execute();
                }
                break;
        }
    }


    protected void showAudioNotFoundMessage(String filename) {
        showFileNotFoundMessage(filename, "Audio_File_Not_Found");
    }

    protected void showVideoNotFoundMessage(String filename) {
        showFileNotFoundMessage(filename, "Video_File_Not_Found");
    }

    private void showFileNotFoundMessage(String filename, String messageId) {
        // Only the bare file name is shown, and nothing at all is shown when the message text for
        // the id is blank.
        String filenameWithoutPath = StringUtils.filenameWithoutPath(filename);
        String msg = getString(messageId);
        if (StringUtils.isNotBlank(msg)) {
            msg = msg.replaceAll("%filename%", filenameWithoutPath);
            alertMessage(msg);
        }
    }

    protected int getCurrentBookTabIndex(int paneIndex) {
        return getLibrary().getCurrentBookTabIndex(paneIndex);
    }

    protected FcbhAudioLocator getFcbhAudioLocator() {
        ReaderApplication appl = (ReaderApplication) getAppApplication();
        return (appl != null ? appl.getFcbhAudioLocator() : null);
    }

    protected AudioInfo getAudioInfoForAudioFileAndTimings(Book book, Chapter chapter) {
        return (book != null ? book.getAudioInfoForAudioFileAndTimings(chapter) : null);
    }

    protected boolean isAutomaticDownload() {
        // AUTOMATIC_IF_WIFI checks hasContext first so requireContext, which throws when the
        // fragment is detached, is only reached while attached; modes other than the two automatic
        // ones give false.
        DownloadMode mode = getConfig().getDownloadMode();
        boolean result;
        switch (mode) {
            case AUTOMATIC:
                result = true;
                break;
            case AUTOMATIC_IF_WIFI:
                result = hasContext() && FileManager.isConnectedToInternetUsingWifi(requireContext());
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    protected String getMediaOutputFolder() {
        return getFileManager().getWritableFolderInExternalStorage(getAppDefinition().getAppName());
    }

    public String getMediaTempFolder() {
        String result = null;
        ReaderApplication application = getReaderApplication();
        if (application != null) {
            // Prefers the app's external files directory and falls back to internal storage when
            // it is unavailable, then appends temp and media; null when there is no application.
            File path = application.getExternalFilesDir(null);
            if (path == null) {
                path = application.getFilesDir();
            }
            result = FileUtils.fileSep(path.getAbsolutePath(), "temp", "media");
        }
        return result;
    }

    protected String getOutputMediaFilename(Reference reference, String ext) {
        String filenameBase = getOutputMediaFilenameBase(reference);
        // Adds a counter until the name is free: if "John_3_16.mp3" exists the next tries are
        // "John_3_16 (1).mp3", then "(2)", and so on.
        String filename = FileUtils.fileSep(getMediaOutputFolder(), (filenameBase + "." + ext));
        int index = 0;
        while (FileUtils.fileExists(filename)) {
            index++;
            filename = FileUtils.fileSep(getMediaOutputFolder(), (filenameBase + " (" + index + ")." + ext));
        }
        return filename;
    }

    protected String getOutputMediaFilenameBase(Reference reference) {
        String filenameBase;
        // Uses the book name with spaces turned into underscores, or the book id when the name is
        // blank, followed by chapter and verse range.
        BookCollection bc = getLibrary().getBookCollection(reference.getBookCollectionId());
        Book book = (bc != null ? bc.getBook(reference.getBookId()) : null);

        if (book != null) {
            String bookName = book.getName();
            if (StringUtils.isBlank(bookName)) {
                bookName = book.getBookId();
            }
            bookName = bookName.replace(" ", "_");
            filenameBase = bookName + "_" + reference.getChapterNumberAsString() + "_" + reference.getVerseRange();
        } else {
            // When the book cannot be found a timestamp is used; the US locale keeps the digits
            // and format fixed regardless of the device language.
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
            filenameBase = dateFormat.format(cal.getTime());
        }

        return filenameBase;
    }

    protected void trackShareContent(String contentType, Reference reference) {
        AppDefinition app = getAppDefinition();
        // Nothing is tracked for a null reference or when analytics is off; each attribute is
        // added only when the reference carries it, with the chapter sent only alongside a book
        // id.
        if (reference != null && app.getAppConfig().getAnalytics().isEnabled()) {
            Log.i(LOG_TAG_ANALYTICS, String.format("TrackShareContent: type=%s, ref=%s", contentType, reference.getUsfmReferenceString()));
            AnalyticsEventShareContent event = new AnalyticsEventShareContent();
            event.withAttribute("contentType", contentType);
            if (reference.hasBookCollectionId()) {
                event.withAttribute("bookCol", reference.getBookCollectionId());
            }
            if (reference.hasBookId()) {
                event.withAttribute("bookId", reference.getBookId());
                event.withAttribute("chapter", reference.getChapterNumberAsString());
            }
            if (reference.hasVerse()) {
                event.withAttribute("verse", reference.getVerseRange());
            }
            getAppApplication().getAnalyticsManager().trackShareContent(event);
        }
    }

    /**
     * The host activity must implement this and the next interface, as onAttach enforces.
     */
    public interface OnFragmentDestroyedListener {
        void onFragmentDestroyed(BaseFragment fragment);
    }

    public interface OnNeedToReloadLibraryListener {
        void onNeedToReloadLibrary();
    }

    protected class ReaderSearchForFileTask extends SearchForFileTask {

        public ReaderSearchForFileTask(FileToFind fileToFind, SearchForFileListener listener) {
            super(fileToFind, listener);
        }

        /**
         * Supplies the search task with the data manager's finder, or null when there is no data
         * manager.
         */
        protected MediaFileFinder getMediaFileFinder() {
            DataManager dataManager = getDataManager();
            return (dataManager != null ? dataManager.getMediaFileFinder() : null);
        }
    }

    private OnFragmentDestroyedListener mDestroyCallback;
    private OnNeedToReloadLibraryListener mReloadLibraryCallback;
    /**
     * Cache filled by getLibrary or setLibrary; several getters read it directly.
     */
    protected AppLibrary mLibrary;
    private ProgressWheel mProgress = null;
    protected static final String SHARE_TEXT = "text"; // Content type for text share
    protected static final String SHARE_TEXT_VIDEO = "text-video";
    protected static final String SHARE_IMAGE = "image"; // Content type for image share
    protected static final String SHARE_IMAGE_VIDEO = "image-video";
    protected static final String SHARE_AUDIO = "audio"; // Content type for audio share
    private static final String LOG_TAG_ANALYTICS = "AB-Analytics";

    /**
     * Parallel to the created button views, in id order; both lists are replaced when buttons are
     * first built.
     */
    private List<InputButton> mInputButtons;
    private List<TextView> mButtons = null;
    private Typeface mTypefaceButtons = null;
    /**
     * These stay null until the matching add*Border* method runs, and each null view is skipped by
     * the border methods.
     */
    private ImageView mImageBorderTopLeft;        // Top left corner border image
    private ImageView mImageBorderTop;            // Top border image
    private ImageView mImageBorderTopRight;       // Top right corner border image
    private ImageView mImageBorderLeft;            // Left border image
    private ImageView mImageBorderRight;            // Right border image
    private ImageView mImageBorderBottomLeft;     // Bottom left corner border image
    private ImageView mImageBorderBottom;         // Bottom border image
    private ImageView mImageBorderBottomRight;    // Bottom right corner border image
    private int mPaneIndex = 0;

    /**
     * Defaults in dp, used when the ui.search.buttons style gives no usable width or height.
     */
    private static final int DEFAULT_INPUT_BUTTON_WIDTH = 30;
    private static final int DEFAULT_INPUT_BUTTON_HEIGHT = 35;
}
