/*
 * Builds a picture that lays scripture text and its reference over a background image, and exports
 * it as a JPEG or as a video with the chapter's audio. The tab controls built by initTabs and the
 * touch gestures on the preview write into one TextOnImageSettings object and then call
 * redrawImage. redrawImage loads and optionally blurs the background, applies colour adjustments,
 * and draws the watermark and text into mBitmap, which the image view then shows.
 * mPrevUsedSettings holds the last drawn settings so the costly blur and colour passes rerun only
 * when their inputs change, and mRedrawingInProgress blocks re-entry while a draw is running. When
 * the web text renderer can be used, text is rendered asynchronously under a key built from every
 * text-affecting setting; the canvas layout or the last web bitmap is shown until a matching
 * result arrives. Video export finds or downloads the audio, extracts a clip, saves the current
 * mBitmap as a temporary JPEG and combines the two.
 */
package org.renvaren.app.android.scripture.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.PermissionManager;
import org.renvaren.app.android.common.components.CustomSeekBar;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.FontListAdapter;
import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.SharingManager;
import org.renvaren.app.android.common.fragment.MessageDialogFragment;
import org.renvaren.app.android.common.fragment.MessageDialogInfo;
import org.renvaren.app.android.common.fragment.MessageDialogListener;
import org.renvaren.app.android.common.media.MediaComposer;
import org.renvaren.app.android.common.media.MediaResponseHandler;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.common.utils.Typefaces;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.adapter.BackgroundImageGridAdapter;
import org.renvaren.app.android.scripture.adapter.TextOnImageTabInfo;
import org.renvaren.app.android.scripture.adapter.TextOnImageTabsAdaptor;
import org.renvaren.app.android.scripture.components.FastBlurTransformation;
import org.renvaren.app.android.scripture.media.MediaFileManager;
import org.renvaren.app.android.scripture.media.MediaFileManagerListener;
import org.renvaren.app.android.scripture.notification.NotificationsManager;
import org.renvaren.app.lib.common.config.ButtonType;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.FileLocation;
import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.MeasurementUnit;
import org.renvaren.app.lib.common.config.ProgressBarType;
import org.renvaren.app.lib.common.config.ShadowEffect;
import org.renvaren.app.lib.common.config.TextAlignment;
import org.renvaren.app.lib.common.config.TextOnImageSettings;
import org.renvaren.app.lib.common.config.VerticalAlignment;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.utils.DownloadItem;
import org.renvaren.app.lib.common.utils.PointXY;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.AudioDownloadItem;
import org.renvaren.app.lib.scripture.config.FontChoice;
import org.renvaren.app.lib.scripture.config.ImagePosition;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;

/**
 * Fragment that hosts the text-on-image editor; the host activity must implement
 * OnTextOnImageListener, which onAttach enforces.
 */
public class TextOnImageFragment extends BaseFragment {
    /*----------------------------------------------------------------------------------------------
     *	Private variables
     *--------------------------------------------------------------------------------------------*/

    private View mLayoutView;
    /**
     * Preview of mBitmap; its touch listener feeds the move and scale gesture detectors, and its
     * message queue runs the throttled web render runnable.
     */
    private ImageView mImageView;
    private String mText; // scripture text
    private String mReferenceText;
    private BookCollection mBookCollection;
    private Book mBook;
    private Reference mReference;
    /**
     * The single mutable settings object that every control, gesture and renderer reads and
     * writes; getSettings returns this same instance.
     */
    private TextOnImageSettings mSettings;
    /**
     * Copy of the settings used by the last completed draw; null forces blur and colour adjustment
     * to be recomputed on the next draw.
     */
    private TextOnImageSettings mPrevUsedSettings;
    private GestureDetectorCompat mMoveTextDetector;
    private ScaleGestureDetector mScaleTextDetector;
    /**
     * Full-resolution composite (background, watermark, text) that is shown on screen and saved to
     * JPEG; it is created once per background and reused for later draws.
     */
    private Bitmap mBitmap;
    /**
     * Background as decoded from assets or storage, or a black square when decoding fails; it is
     * recycled by clearBitmaps when the background changes.
     */
    private Bitmap mSourceBackgroundBitmap;
    /**
     * Blurred result handed back by Glide; only meaningful while the blur setting is above zero.
     */
    private Bitmap mTransformedBackgroundBitmap;
    /**
     * Background after contrast, brightness and saturation adjustment; rebuilt only when one of
     * those values or the blur changes.
     */
    private Bitmap mAdjustedBackgroundBitmap;
    /**
     * Watermark decoded from assets on first use and kept for every later draw.
     */
    private Bitmap mWatermarkBitmap;
    /**
     * One-pixel-high strip with one pixel per hue from 0 to 360, scaled into the hue bar.
     */
    private Bitmap mSourceHueBitmap;
    /**
     * Hue bar bitmap reused across redraws; it is cleared and repainted each time.
     */
    private Bitmap mColorHueSeekBarBitmap;
    /**
     * 101 by 101 grid of saturation (across) and value (down) for the current hue.
     */
    private Bitmap mColorPickerSourceBitmap;
    /**
     * Picker bitmap at the picker view's size; it is replaced when that size changes.
     */
    private Bitmap mColorPickerBitmap;
    private ImageView mColorPicker;
    private ImageView mColorHueSeekBar;
    private ImageButton mAlignLeftButton;
    private ImageButton mAlignCenterButton;
    private ImageButton mAlignRightButton;
    private ImageButton mBoldButton;
    private ImageButton mItalicButton;
    private ImageButton mShadowButton;
    private ImageButton mShadowNoneButton;
    private ImageButton mShadowGlowButton;
    private ImageButton mReferenceBoldButton;
    private ImageButton mReferenceItalicButton;
    private CustomSeekBar mTextSizeSeekbar;
    private CustomSeekBar mLineSpacingSeekbar;
    private CustomSeekBar mLetterSpacingSeekbar;
    private CustomSeekBar mTextOpacitySeekbar;
    private CustomSeekBar mTextWidthSeekbar;
    private CustomSeekBar mShadowSizeSeekbar;
    private CustomSeekBar mImageBrightnessSeekbar;
    private CustomSeekBar mImageContrastSeekbar;
    private CustomSeekBar mImageSaturationSeekbar;
    private CustomSeekBar mImageBlurSeekbar;
    private CustomSeekBar mReferenceTextSizeSeekbar;
    private FontListAdapter mFontListAdapter;
    private Typefaces mTypefaces;
    /**
     * Height in bitmap pixels of the text block from the last draw; onScroll uses it to keep the
     * block's bottom inside the image.
     */
    private int mTextHeight;
    private BackgroundImageGridAdapter mBackgroundImageGridAdapter;
    private boolean mIsFirstTime = true; // if this is the first time for this image
    /**
     * Upper end of the text size slider, found on the first draw by growing the text until it
     * fills about 90 percent of the image height; 13 is used until then.
     */
    private float mMaxTextSize = 13.0f;
    /**
     * Hue in degrees, 0 to 360, chosen on the hue bar; the picker grid and the text colour are
     * built from it.
     */
    private int mColorHue = 0;
    /**
     * Saturation last picked, kept separately so it survives when the text colour is pure black
     * and its HSV saturation reads as zero.
     */
    private float mColorSaturation = 0.0f;
    /**
     * True between onScaleBegin and onScaleEnd; onScroll ignores movement while it is set so a
     * pinch does not also drag the text.
     */
    private boolean mScaling = false;
    /**
     * Guard that is true from the start of redrawImage until the composite is finished, including
     * while an asynchronous blur is pending.
     */
    private boolean mRedrawingInProgress = false;
    private OnTextOnImageListener mTextOnImageListener = null;
    /**
     * Save or share choice kept for the download callbacks, which run after makeVideo has
     * returned.
     */
    private int mVideoAction;
    /**
     * Registered only when the photo picker is available; otherwise it stays null and the
     * GET_CONTENT intent is used.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> mPhotoPicker;

    /**
     * Download started for the video's audio; listener callbacks compare against this exact object
     * to ignore events for other downloads.
     */
    private AudioDownloadItem mAudioDownloadItem;
    /**
     * Asynchronous text renderer, present only when canUseWebTextRenderer allows it and creation
     * succeeded; null means text is drawn with canvas layout only.
     */
    private TextOnImageWebRenderer mWebTextRenderer;
    /**
     * Last successful web render: a transparent text layer the size of mBitmap, drawn over the
     * background.
     */
    private Bitmap mWebTextBitmap;
    /**
     * Text block height reported with mWebTextBitmap; copied into mTextHeight whenever that bitmap
     * is drawn.
     */
    private int mWebTextHeight = 0;
    /**
     * Counter for issued render requests; the first request gets id 1, so 0 can mean nothing
     * pending.
     */
    private int mCurrentWebRenderRequestId = 0;
    /**
     * Id of the request whose result is still wanted, or 0; any success callback with a different
     * id is discarded and its bitmap recycled.
     */
    private int mPendingWebRenderRequestId = 0;
    /**
     * Render key that produced mWebTextBitmap; a draw whose key matches can use that bitmap as
     * current.
     */
    private String mLastWebRenderKey = null;
    /**
     * Key of the request in flight, used to avoid sending the same input twice.
     */
    private String mPendingWebRenderKey = null;
    /**
     * True while a finger is down on the preview; render requests are throttled and coalesced
     * while it is set.
     */
    private boolean mIsDraggingText = false;
    /**
     * Latest key that had to wait during a drag; older waiting keys are overwritten, so only the
     * newest one is sent.
     */
    private String mQueuedWebRenderKey = null;
    /**
     * Uptime in milliseconds of the last dispatched render, used for the 40 ms spacing during
     * drags.
     */
    private long mLastWebRenderRequestTimeMs = 0;
    /**
     * Delayed runnable that sends the queued key; at most one is posted at a time, and it is
     * removed whenever state is cleared.
     */
    private Runnable mQueuedWebRenderRunnable = null;

    /*----------------------------------------------------------------------------------------------
     *	Constants
     *--------------------------------------------------------------------------------------------*/
    public static final int REQUEST_IMAGE_FROM_GALLERY = 2000;
    /**
     * Text is kept this percent of the image width or height away from the left and top edges when
     * dragged, and the same margin is applied on the right and bottom.
     */
    private static final int MARGIN_PERCENT = 3; // percent margin on sides of image
    /**
     * Space left below the preview for the settings tabs, converted to pixels in resizeImageView.
     */
    private static final int SETTINGS_HEIGHT_DP = 220; // height required for the setting tabs
    /**
     * Values passed through makeImage and makeVideo to choose between saving with a notification
     * and opening a share sheet.
     */
    private static final int ACTION_SAVE = 1;
    private static final int ACTION_SHARE = 2;

    /*----------------------------------------------------------------------------------------------
     *	methods
     *--------------------------------------------------------------------------------------------*/

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param reference reference of the text
     * @return A new instance of fragment TextOnImageFragment.
     */
    public static TextOnImageFragment newInstance(Reference reference, String text, String refText) {
        // Packs the text, the reference text and the reference's USFM string into arguments so
        // they survive fragment recreation; onCreateView reads them back under the same keys.
        TextOnImageFragment f = new TextOnImageFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putString("ref-text", refText);
        // A null reference leaves the "reference" argument absent, which hasReference reports as
        // false.
        if (reference != null)
            args.putString("reference", reference.getUsfmReferenceString());
        f.setArguments(args);
        return f;
    }

    /* 
     * Get the page mode for fragment.
     */
    public int getPageMode() {
        return 75;
    }

    /* 
     * The system calls this when creating the layout for the fragment.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_text_on_image, container, false);
        // Kept because initTabs and the web renderer look up views and attach themselves to this
        // root later.
        mLayoutView = view;

        // Get arguments and initialize
        Bundle args = getArguments();
        if (args != null) {
            mText = args.getString("text");
            mReferenceText = args.getString("ref-text");
            String refStr = args.getString("reference");
            mReference = new Reference(refStr);
            // The book is only looked up when the collection id resolves; a missing collection
            // leaves mBook null, and the font setup then falls back to the app's first font
            // family.
            mBookCollection = getLibrary().getBookCollectionFromId(mReference.getBookCollectionId());
            if (mBookCollection != null)
                mBook = mBookCollection.getBook(mReference.getBookId());
        }

        // Settings must exist before initialiseFonts, which writes the font family into them and
        // loads the matching typefaces.
        initialiseSettings();
        mPrevUsedSettings = null;
        initialiseFonts();
        // registerForActivityResult must run before the fragment reaches the started state, so the
        // picker launcher is registered during view creation.
        initialisePhotoPicker();
        
        lockOrientationPortrait();

        mImageView = view.findViewById(R.id.imgView);
        mImageView.setAdjustViewBounds(true);
        // The listener reads the detectors only when a touch arrives, so it is safe that they are
        // assigned just below; no touch can reach the view before this method returns.
        mImageView.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Dragging state is updated before the detectors run so any redraw triggered by
                // this event already sees the correct throttling mode.
                updateDraggingState(motionEvent);
                mMoveTextDetector.onTouchEvent(motionEvent);
                mScaleTextDetector.onTouchEvent(motionEvent);
                return true;
            }
        });
        mMoveTextDetector = new GestureDetectorCompat(mImageView.getContext(), new MoveTextGestureListener());
        mScaleTextDetector = new ScaleGestureDetector(mImageView.getContext(), new ScaleTextGestureListener());

        // Tabs create the seekbars and buttons that initComponentsFromSettings then fills from the
        // settings, so this order matters.
        initTabs();
        initComponentsFromSettings();
        // Created after mLayoutView is set because the renderer is attached to that root view
        // group.
        initialiseWebTextRenderer();

        // Makes the first draw measure the text and set the slider's maximum text size before
        // showing anything.
        mIsFirstTime = true;
        resizeImageView();

        // Kick it off
        redrawImage();

        return view;
    }
    
    /**
     * Starts from default settings and overrides bold, italic and text colour from the
     * "ui.text-on-image" style; an unparsable colour string falls back to white.
     */
    private void initialiseSettings() {
        mSettings = new TextOnImageSettings();

        // Check if font weight is bold in style sheet
        String fontWeight = getConfig().getStylePropertyValue("ui.text-on-image", "font-weight");
        if (StringUtils.isNotBlank(fontWeight) && fontWeight.equals("bold"))
            mSettings.setBold(true);

        // Check if font should be italicized in style sheet
        String fontStyle = getConfig().getStylePropertyValue("ui.text-on-image", "font-style");
        if (StringUtils.isNotBlank(fontStyle) && fontStyle.equals("italic"))
            mSettings.setItalic(true);

        // Get text color from style sheet
        String color = getConfig().getStylePropertyColorValue("ui.text-on-image", "color");
        if (StringUtils.isNotBlank(color)) {
            int colorValue = GraphicsUtils.parseColor(color, Color.WHITE);
            mSettings.setTextColor(colorValue);
        }
    }

    /**
     * Gives the preview whatever height is left after the action bar and tabs, but lets it wrap to
     * the image's own aspect when that space is at least square. Example: width 1080, content
     * height 2200, action bar 150 and 605 pixels of tabs leave 1445, which is at least 1080, so
     * the height wraps; with a content height of 1600 the space is 845, which is fixed as the
     * height.
     */
    private void resizeImageView() {
        int screenWidth = getScreenFullWidth();
        int screenHeight = getScreenContentHeight();
        int actionBarHeight = getCommonBaseActivity().getActionBarHeight();
        int availableHeight = (screenHeight - actionBarHeight);
        int heightRequiredForTabs = dpToPixels(SETTINGS_HEIGHT_DP);
        int imageHeight = availableHeight - heightRequiredForTabs;
        if (imageHeight >= screenWidth) {
            // if it's big enough with square aspect ratio or more, make height auto adjust to maintain aspect ratio
            imageHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        LinearLayout.LayoutParams  layoutParams = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, imageHeight);
        mImageView.setLayoutParams(layoutParams);
    }

    /**
     * Casts the host activity to OnTextOnImageListener and rethrows a ClassCastException naming
     * the activity when it does not implement it; the listener is later used for editing text and
     * receiving picked images.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            Activity activity = (Activity) context;
            try {
                mTextOnImageListener = (OnTextOnImageListener) activity;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(activity
                        + " must implement OnSelectedTextListener");
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The renderer and its pending callbacks are torn down before the view hierarchy they are
        // attached to goes away.
        releaseWebTextRenderer();
        super.onDestroyView();
    }

    /**
     * Uses the collection's selected font for the book when both are known, otherwise the first
     * family in the app configuration, then loads typefaces for that family.
     */
    private void initialiseFonts() {
        String textFontFamily = null;
        if (mBook != null && mBookCollection != null)
            textFontFamily = mBookCollection.getSelectedTextFontFamily(mBook);
        if (StringUtils.isBlank(textFontFamily))
            textFontFamily = getLibrary().getAppConfig().getFonts().getFirst().getFamily();
        getSettings().setTextFontFamily(textFontFamily);
        updateTypeface();
    }

    /**
     * Idempotent setup called from onCreateView and from every text draw; it tears the renderer
     * down when it may not be used, keeps an existing one, and leaves it null when there is no
     * activity, the root is not a view group, or creation throws, so drawing falls back to canvas
     * text.
     */
    private void initialiseWebTextRenderer() {
        if (!canUseWebTextRenderer()) {
            releaseWebTextRenderer();
            return;
        }

        if (mWebTextRenderer != null) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!(mLayoutView instanceof ViewGroup)) {
            return;
        }

        try {
            ViewGroup host = (ViewGroup) mLayoutView;
            mWebTextRenderer = new TextOnImageWebRenderer(activity, host, createWebViewer(0));
        }
        catch (Exception ex) {
            mWebTextRenderer = null;
        }
    }

    /**
     * Cancels the queued runnable, releases the renderer and resets all request bookkeeping. With
     * the pending id back at 0, a success callback that still arrives fails the id check and its
     * bitmap is recycled instead of being shown.
     */
    private void releaseWebTextRenderer() {
        if (mImageView != null && mQueuedWebRenderRunnable != null) {
            mImageView.removeCallbacks(mQueuedWebRenderRunnable);
        }
        if (mWebTextRenderer != null) {
            mWebTextRenderer.release();
            mWebTextRenderer = null;
        }
        recycleWebTextBitmap();
        mWebTextHeight = 0;
        mCurrentWebRenderRequestId = 0;
        mPendingWebRenderRequestId = 0;
        mLastWebRenderKey = null;
        mPendingWebRenderKey = null;
        mQueuedWebRenderKey = null;
        mLastWebRenderRequestTimeMs = 0;
        mQueuedWebRenderRunnable = null;
    }

    /**
     * The only condition for web rendering is the inherited isGeckoViewUsed check.
     */
    private boolean canUseWebTextRenderer() {
        return isGeckoViewUsed();
    }

    /**
     * Recycles before dropping the reference so the pixel memory is freed right away; callers
     * reset mWebTextHeight themselves.
     */
    private void recycleWebTextBitmap() {
        if (mWebTextBitmap != null) {
            mWebTextBitmap.recycle();
            mWebTextBitmap = null;
        }
    }

    /**
     * Down, move and a second pointer going down mark a drag in progress; up, cancel or any
     * pointer going up end it. When a drag ends, one redraw runs with throttling off so the final
     * position gets a render request sent at once rather than waiting in the queue. A later move
     * event sets the flag again if fingers remain.
     */
    private void updateDraggingState(MotionEvent motionEvent) {
        if (motionEvent == null) {
            return;
        }

        int action = motionEvent.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN ||
            action == MotionEvent.ACTION_MOVE ||
            action == MotionEvent.ACTION_POINTER_DOWN) {
            mIsDraggingText = true;
        }
        else if (action == MotionEvent.ACTION_UP ||
                 action == MotionEvent.ACTION_CANCEL ||
                 action == MotionEvent.ACTION_POINTER_UP) {
            boolean wasDragging = mIsDraggingText;
            mIsDraggingText = false;
            if (wasDragging) {
                redrawImage();
            }
        }
    }

    public void saveImage() {
        makeImage(ACTION_SAVE);
    }

    public void shareImage() {
        makeImage(ACTION_SHARE);
    }

    public void saveVideo() {
        makeVideo(ACTION_SAVE);
    }

    public void shareVideo() {
        makeVideo(ACTION_SHARE);
    }

    /**
     * Saves mBitmap, so it reflects the last finished draw. Storage permission is checked first,
     * then notification permission; if either is not yet granted the method stops, and the request
     * code passed with it differs for share and save.
     */
    public void makeImage(int action) {
        // Request permissions
        int requestCode = (action == ACTION_SHARE) ? 205 : 204;
        PermissionManager pm = getPermissionManager();
        boolean canContinue = pm.checkOrRequestWriteStoragePermission(requestCode);
        if (canContinue)
            canContinue = pm.checkOrRequestPostNotificationsPermission(requestCode);

        // Save the image
        if(canContinue) {
            String filename = getOutputMediaFilename(mReference, "jpg");
            Uri imageUri = null;
            // With scoped storage the image goes into the MediaStore under a bare filename;
            // otherwise the directories are created, the JPEG is written to the full path, a URI
            // is obtained through the file manager, and the media scanner is told about the file.
            if (FileManager.isUsingScopedStorage()) {
                filename = getOutputMediaFilenameBase(mReference) + ".jpg";
                imageUri = saveImageInMediaStore(filename);
            }
            else {
                FileUtils.makeDirectories(FileUtils.filePath(filename));
                boolean hasImageFile = saveImageToFile(filename);
                if (hasImageFile) {
                    imageUri = getFileManager().getUriForFile(new File(filename));
                    notifyMediaScanner(filename);
                }
            }

            // Now share or notify
            if (imageUri != null) {
                if (action == ACTION_SHARE) {
                    SharingManager mgr = new SharingManager(getActivity(), getAppDefinition());
                    trackShareContent("image", mReference);

                    // Set the deep link
                    String deepLink = getDeepLinkForReference();

                    // Call manager to share the image
                    mgr.shareImageUri(getString("Share_Image"), imageUri, deepLink);
                } else {
                    // The notification gets the MediaStore URI only under scoped storage; on the
                    // file path it receives the filename alone.
                    Uri uri = FileManager.isUsingScopedStorage() ? imageUri : null;
                    getNotificationsManager().showImageSavedNotification(filename, uri);
                }
            }
        }
    }

    private NotificationsManager getNotificationsManager() {
        return (NotificationsManager)getReaderApplication().getNotificationsManager();
    }

    /**
     * Notify the media scanner (i.e. that gallery apps use) that an image has been saved
     * @param filename fully qualified path to the image file just saved to device
     */
    private void notifyMediaScanner(String filename) {
        FileUtils.notifyMediaScanner(getReaderApplication(), filename);
    }

    /**
     * Get Deep Link for the current reference
     */
    private String getDeepLinkForReference() {
        return getLibrary().getDeferredDeepLinkForReference(mReference);
    }

    /**
     * Video flow: check WebM decoding support, check permissions, show an indeterminate progress
     * dialog, then look for the chapter's audio file; if it is found the clip is extracted at
     * once, otherwise a download is offered or started.
     */
    public void makeVideo(int action) {
        mVideoAction = action;

        // If the audio file is not found, it is downloaded (automatically or after asking the user)
        // and the video is made afterwards
        boolean canContinue = true;
        // Takes the audio for the reference's chapter; the flow requires mBook and that chapter's
        // audio information to be present.
        AudioInfo audioInfo = mBook.getChapter(mReference.getChapterNumber()).getAudioInfo();

        // Check if audio file is webm and set flag that we can continue
        FileType fileType = audioInfo.getAudioFile().getFileType();
        // WebM audio needs decoder support on the device; without it the user gets a message and
        // nothing else happens.
        if ( fileType == FileType.MEDIA_WEBM ) {
            canContinue = MediaComposer.canDecodeWebMAudio();
            if (!canContinue) {
                alertMessage(getString("Message_Feature_Not_Supported_On_Device"));
            }
        }
        if (canContinue) {
            // Request permissions
            int requestCode = (action == ACTION_SHARE) ? 206 : 209;
            PermissionManager pm = getPermissionManager();
            canContinue = pm.checkOrRequestWriteStoragePermission(requestCode);
            if (canContinue)
                canContinue = pm.checkOrRequestPostNotificationsPermission(requestCode);
        }

        // Continue with operation
        if(canContinue) {
            // The dialog is shown before the search so it covers the search, the download and the
            // composition; its Cancel button stops the media composer.
            buildProgressDialogForVideo(action);
            SearchForFileListener searchFileListener = new SearchForFileListener() {
                @Override
                public void onFound(String filename) {
                    extractAudioFileAndMakeVideo(audioInfo, filename, action);
                }

                @Override
                public void onNotFound() {
                    downloadAudioFileIfConnected();
                }
            };
            findAudioFile(audioInfo, searchFileListener);
        }
    }

    /**
     * Download the audio file using the media file manager and extract the audio
     * file then generate the video
     */
    final void downloadAudioFileIfConnected() {
        if (hasContext()) {
            Context context = requireContext();
            if (FileManager.isConnectedToInternet(context)) {
                if (isAutomaticDownload()) {
                    downloadAudioFileNow();
                }
                else {
                    queryDownloadAudioFileForVideo();
                }
            }
            else {
                alertMessage(getString("Audio_Download_Connect"));
            }
        }
    }

    /**
     * Download audio file Automatically
     */
    private void downloadAudioFileNow() {
        Chapter chapter = getCurrentChapterOrIntroduction();
        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(mBook, chapter );
        // No audio information for the current chapter means no download is started and no dialog
        // is changed.
        if (audioInfo != null) {
            // Create a download item
            BookCollection bc = mBookCollection;
            mAudioDownloadItem = new AudioDownloadItem(bc, mBook, audioInfo.getChapterNumber(),
            audioInfo.getAudioFile());

            // Create listener to receive download events and handle accordingly
            MediaFileManagerListener mediaListener = new MediaFileManagerListener() {
                @Override
                public void onDownloadProgress(DownloadItem downloadItem) {
                    // If download item is the audio download item we are looking for,
                    // update the download progress
                    if (downloadItem == mAudioDownloadItem) {
                        updateProgressDialog(downloadItem.getProgress());
                    }
                }

                @Override
                public void onDownloadSuccessful(DownloadItem downloadItem) {
                    // If download item is the audio download item we are looking for,
                    // make the video
                    if (downloadItem == mAudioDownloadItem) {
                        AudioDownloadItem audioDownloadItem = (AudioDownloadItem) downloadItem;
                        extractAudioFileAndMakeVideo(audioDownloadItem);
                    }
                }

                @Override
                public void onDownloadCancelled(DownloadItem item) {
                    // Close the progress dialog
                    removeProgressDialog();
                }

                @Override
                public void onDownloadFailure(DownloadItem item) {
                    // Close the progress dialog
                    removeProgressDialog();
                }

                // The download path resolved to a file that is already on the device, so the video
                // is made without downloading.
                @Override
                public void onFileFoundAfterFetchingDownloadPath(AudioDownloadItem downloadItem) {
                    // The file is already there, so make the video
                    if (downloadItem == mAudioDownloadItem) {
                        extractAudioFileAndMakeVideo(downloadItem);
                    }
                }

                @Override
                public void onFailureToFetchDownloadPath(AudioDownloadItem downloadItem) {
                    // Tell the user that the download location could not be fetched
                    if (downloadItem == mAudioDownloadItem) {
                        showToast(getString("Audio_Fail_DBT_Location"));
                    }
                }
            };

            buildAndShowDownloadProgressDialog(mAudioDownloadItem);

            MediaFileManager mediaFileManager = getMediaFileManager();
            mediaFileManager.downloadMediaFile(mAudioDownloadItem, mediaListener);
        }
    }

    /**
     * The download dialog's contents come from the media file manager for this item.
     */
    private void buildAndShowDownloadProgressDialog(DownloadItem downloadItem) {
        MessageDialogInfo info = getMediaFileManager().buildDownloadDialogInfo(downloadItem);
        showProgressDialog(info);
    }

    /**
     * Ask user if they want to download the audio file for video
     */
    private void queryDownloadAudioFileForVideo() {
        String title = getString("Audio_Download_Title");
        String message = getString("Audio_Download_Confirm");
        MessageDialogListener listener = new MessageDialogListener() {
            public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
                if (buttonType == ButtonType.YES)
                    downloadAudioFileNow();
                else
                    removeProgressDialog();
            }
        };
        MessageDialogInfo info = new MessageDialogInfo(title, message);
        info.setYesNoButtons();
        info.setListener(listener);
        showMessageDialog(info);
    }

    /**
     * Build progress dialog for video of image and audio
     */
    final void buildProgressDialogForVideo(int action) {
        String titleId = (action == ACTION_SHARE) ? "Share_Video" : "Text_On_Image_Save_Video";
        String title = getString(titleId);
        String message = getString("Video_Creating_Video");
        MessageDialogInfo info = new MessageDialogInfo(title, message);
        info.setProgressBarType(ProgressBarType.INDETERMINATE);
        info.setButtons(EnumSet.of(ButtonType.CANCEL));
        MessageDialogListener listener = new MessageDialogListener() {
            public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
                if (buttonType == ButtonType.CANCEL)
                    cancelShareMedia();
            }
        };
        info.setListener(listener);
        showProgressDialog(info);
    }

    /**
     * The user pressed the cancel button to cancel sharing media
     */
    private void cancelShareMedia() {
        // Close the progress dialog
        removeProgressDialog();
        // Tell the media file manager to cancel the media composer
        MediaFileManager mediaFileManager = getMediaFileManager();
        if (mediaFileManager != null)
            mediaFileManager.cancelMediaComposer();
    }

    /**
     * Extract the audio file and make video
     */
    private void extractAudioFileAndMakeVideo(AudioDownloadItem downloadItem) {
        buildProgressDialogForVideo(mVideoAction);
        AudioInfo audioInfo = mBook.getChapter(mReference.getChapterNumber()).getAudioInfo();
        String audioFilename = downloadItem.getFileInfo().getExternalFilePath();
        extractAudioFileAndMakeVideo(audioInfo, audioFilename, mVideoAction);
    }

    /**
     * Create the final audio file and make video from the image saved to device
     */
    final void extractAudioFileAndMakeVideo(AudioInfo audioInfo, String srcAudioFilename, int action) {
        String audioClipFilename = FileUtils.fileSep(getMediaTempFolder(), "output.m4a");

        // Setup responses to call back to once it completes
        MediaResponseHandler handler = new MediaResponseHandler() {
            public void onSuccess(String message) {
                makeVideoAndSaveOrShareVideoFile(audioClipFilename, action);
            }

            public void onFailure(String message) {
                removeProgressDialog();
            }

            public void onProgress(String message, int secondsRemaining) {
            }
        };

        // We need to pass a file path, not a uri, so copy the file if needed
        String srcFilename = srcAudioFilename;
        // The extractor needs a plain file path, so a content URI is copied into the cache folder
        // after the folder is cleared.
        if (srcAudioFilename.startsWith("content://")) {
            Uri contentUri = Uri.parse(srcAudioFilename);
            getFileManager().clearCacheFolder();
            srcFilename = getFileManager().copyFileToCacheFolder(contentUri);
        }

        getMediaFileManager().extractAudioFile(mReference, audioInfo, srcFilename, audioClipFilename, handler, false);
    }

    /**
     * Make the video and then save the file to disk or share it
     * @param audioFilename fully qualified audio filename
     * @param action ACTION_SAVE or ACTION_SHARE
     */
    private void makeVideoAndSaveOrShareVideoFile(String audioFilename, int action) {
        String imageFilename = FileUtils.fileSep(getMediaTempFolder(),"image.jpg");
        boolean hasImageFile = saveImageToFile(imageFilename);

        if (hasImageFile) {
            String videoFilename = getOutputMediaFilename(mReference, "mp4");
            FileUtils.makeDirectories(FileUtils.filePath(videoFilename));

            // Setup responses to call back to once it completes
            MediaResponseHandler handler = new MediaResponseHandler() {
                public void onSuccess(String message) {
                    removeProgressDialog();

                    Uri videoUri;
                    // Under scoped storage the finished video is copied into the MediaStore under
                    // the app's folder and the temp file is deleted; otherwise it stays at its
                    // output path and the media scanner is told about it.
                    if (FileManager.isUsingScopedStorage()) {
                        String destFilename =
                                getOutputMediaFilenameBase(mReference) + ".mp4";
                        String baseFolder = getFileManager().getMediaStoreFolderFromFilename(destFilename);
                        String destFolder = FileUtils.fileSep(baseFolder, getLibrary().getAppName());

                        videoUri = getFileManager()
                                .copyFileToMediaStore(videoFilename, destFolder, destFilename);
                        FileUtils.deleteFile(videoFilename);
                    }
                    else {
                        notifyMediaScanner(videoFilename);
                        videoUri = getFileManager().getUriForFile(new File(videoFilename));
                    }

                    if (action == ACTION_SHARE) {
                        SharingManager mgr = new SharingManager(getActivity(), getAppDefinition());
                        trackShareContent("image-video", mReference);

                        // Set the deep link
                        String deepLink = getDeepLinkForReference();

                        // Call manager to share the video
                        mgr.shareVideoUri(getString("Share_Video"), videoUri, deepLink);
                    } else {
                        // Notify the user of the saved file
                        getNotificationsManager().showVideoSavedNotification(videoFilename, videoUri, imageFilename);
                    }
                }

                public void onFailure(String message) {
                    removeProgressDialog();
                }

                public void onProgress(String message, int secondsRemaining) {
                    // Composer progress is only logged; the dialog stays indeterminate.
                    Log.d("Video", message + " " + secondsRemaining);
                }
            };

            // Now build the video file from the image and the audio
            getMediaFileManager().makeSingleImageVideo(imageFilename, audioFilename, videoFilename, handler);
        }
    }

    /**
     * Save the current image to the specified filename
     * @param filename fully qualified image filename
     * @return true if successful
     */
    private boolean saveImageToFile(String filename) {
        // JPEG quality 90; returns the helper's success flag, which callers use to decide whether
        // to continue.
        return GraphicsUtils.saveImageToJpegFile(mBitmap, filename, 90);
    }

    /**
     * Save the current image in MediaStore.Images
     * @param filename image filename
     * @return uri of the saved image
     */
    private Uri saveImageInMediaStore(String filename) {
        // The MediaStore folder is chosen from the filename, with the app name added as a
        // subfolder.
        String baseFolder = getFileManager().getMediaStoreFolderFromFilename(filename);
        String destFolder = FileUtils.fileSep(baseFolder, getLibrary().getAppName());
        return GraphicsUtils.saveImageAsJpegInMediaStore(getAppApplication(), mBitmap, filename, 90, destFolder);
    }

    /**
     * Builds the settings pager in a fixed order: background, font (only with more than one font
     * family), size, format, colour, shadow, image adjustment, blur, and reference (only when
     * reference text exists). At most nine pages are created, so an offscreen limit of 10 keeps
     * every page alive and the seekbar and button fields keep pointing at live views.
     */
    private void initTabs() {
        TabLayout tabs = mLayoutView.findViewById(R.id.tabs);
        CustomViewPager pager = (CustomViewPager)mLayoutView.findViewById(R.id.pager);
        // Swiping is turned off so horizontal drags inside a page, such as on seekbars, do not
        // change the page.
        pager.setSwipeable(false);
        if (tabs != null) {
            tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabs.setSelectedTabIndicatorHeight(dpToPixels(4));
            int color = getActiveControlColor();
            tabs.setSelectedTabIndicatorColor(color);
            tabs.setBackgroundColor(getColor("ImageTabsBackgroundColor", Color.WHITE));

            List<TextOnImageTabInfo> tabInfoList = new ArrayList<>();

            TextOnImageTabInfo tabBackgroundImage = buildBackgroundImageTab();
            tabInfoList.add(tabBackgroundImage);

            if (hasMultipleFonts()) {
                TextOnImageTabInfo tabTextFont = buildTextFontTab();
                tabInfoList.add(tabTextFont);
            }

            TextOnImageTabInfo tabTextSize = buildTextSizeTab();
            tabInfoList.add(tabTextSize);

            TextOnImageTabInfo tabTextFormat = buildTextFormatTab();
            tabInfoList.add(tabTextFormat);

            TextOnImageTabInfo tabColor = buildColorTab();
            tabInfoList.add(tabColor);

            TextOnImageTabInfo tabShadow = buildShadowTab();
            tabInfoList.add(tabShadow);

            TextOnImageTabInfo tabColorAdjust = buildImageColorAdjustTab();
            tabInfoList.add(tabColorAdjust);

            TextOnImageTabInfo tabImageTransform = buildImageTransformTab();
            tabInfoList.add(tabImageTransform);

            if (StringUtils.isNotBlank(mReferenceText)) {
                TextOnImageTabInfo tabReference = buildReferenceTab();
                tabInfoList.add(tabReference);
            }

            TextOnImageTabsAdaptor adaptor = new TextOnImageTabsAdaptor(tabInfoList);
            pager.setAdapter(adaptor);
            pager.setOffscreenPageLimit(10);

            tabs.setupWithViewPager(pager);

            // setupWithViewPager makes one tab per page in the same order, so tab i takes its icon
            // from tabInfoList entry i; tab 0 starts selected and gets the active colour.
            for (int i = 0; i < tabs.getTabCount(); i++) {
                TabLayout.Tab tab = tabs.getTabAt(i);
                if (tab != null) {
                    tab.setIcon(tabInfoList.get(i).getIconResId());
                    Drawable icon = tab.getIcon();
                    if (icon != null) {
                        int iconColor = (i == 0) ? getTabSelectedIconColor() : getTabUnselectedIconColor();
                        icon.setColorFilter(getColorFilter(iconColor));
                    }
                }
            }

            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    Drawable icon = tab.getIcon();
                    if (icon != null)
                        icon.setColorFilter(getColorFilter(getTabSelectedIconColor()));
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    Drawable icon = tab.getIcon();
                    if (icon != null)
                        icon.setColorFilter(getColorFilter(getTabUnselectedIconColor()));
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }
    }

    /**
     * Get a color filter to set the color of a tab icon
     * @param color color of the icon
     */
    private ColorFilter getColorFilter(int color) {
        // SRC_IN keeps the icon's alpha and replaces its colour, so the icon shape is tinted as a
        // whole.
        return BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_IN);
    }

    private boolean hasMultipleFonts() {
        return getLibrary().getAppConfig().getFonts().getFamilyCount() > 1;
    }

    private int getActiveControlColor() {
        return getSliderProgressColor();
    }

    private int getTabSelectedIconColor() {
        return getActiveControlColor();
    }

    private int getTabUnselectedIconColor() { return Color.parseColor("#909090"); }

    /**
     * Tab with no top padding holding a four-column grid of background images. Position 0 opens a
     * gallery picker; other positions take an asset image, drop the cached bitmaps and redraw.
     */
    private TextOnImageTabInfo buildBackgroundImageTab() {
        LinearLayout view = buildTabView(0);
        TextOnImageTabInfo info = new TextOnImageTabInfo(view);
        info.setIconResId(R.drawable.ic_image_black_24);
        Activity activity = getActivity();
        if (activity != null) {
            final RecyclerView backgroundImageGrid = new RecyclerView(activity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            backgroundImageGrid.setLayoutParams(layoutParams);
            backgroundImageGrid.setPadding(dpToPixels(1), dpToPixels(1), dpToPixels(1), dpToPixels(1));
            backgroundImageGrid.setHasFixedSize(true);

            backgroundImageGrid.setLayoutManager(new GridLayoutManager(getActivity(), 4));
            Images images = getBackgroundImages();
            mBackgroundImageGridAdapter = new BackgroundImageGridAdapter(getActivity(), getLibrary(), images);
            mBackgroundImageGridAdapter.setSelectedColor(getActiveControlColor());
            mBackgroundImageGridAdapter.setClickListener(new BackgroundImageGridAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Clears the guard in case an earlier draw was left unfinished, for example
                    // while a blur was still pending, since otherwise redrawImage would return at
                    // once.
                    mRedrawingInProgress = false; // In case first canceled

                    // Open an image from the image gallery if user selected the first image
                    if (position == 0) {
                        chooseImageFromImageGallery();
                    }

                    // Take selected image from app's image gallery
                    else {
                        Image image = mBackgroundImageGridAdapter.getSelectedImage(position);
                        getSettings().setImageFilename(FileLocation.ASSETS, image.getFilename());
                        // The web text layer is kept because the text has not changed; it is
                        // redrawn only if the new background gives the same bitmap size.
                        clearBitmaps(true);
                        redrawImage();
                    }
                }
            });
            backgroundImageGrid.setAdapter(mBackgroundImageGridAdapter);
            view.addView(backgroundImageGrid);
            initInsetsForRecyclerView(backgroundImageGrid);
        }

        return info;
    }

    /**
     * Open an image from the image gallery
     */
    private void chooseImageFromImageGallery() {
        // If the android version supports photopicker, use it
        if (isPhotoPickerAvailable()) {
            chooseImageUsingPhotoPicker();
        }
        else {
            chooseImageUsingGetContentIntent();
        }
    }

    /**
     * For API levels below 33 only: asks for image storage permission and, when it is already
     * granted, starts a GET_CONTENT chooser for JPEG or PNG. The result goes to the activity under
     * REQUEST_IMAGE_FROM_GALLERY, not to this fragment.
     */
    private void chooseImageUsingGetContentIntent() {
        // Only used below Android 13 (API 33)
        if (Build.VERSION.SDK_INT < 33) {
            PermissionManager pm = getPermissionManager();

            // Check and or Request permission to read/write images
            boolean canContinue = pm.checkOrRequestStoragePermissionsForImages(210);
            if (canContinue) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                String[] mimeTypes = { "image/jpeg", "image/png" };
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

                Activity activity = getActivity();
                if (activity != null)
                    activity.startActivityForResult(intent, REQUEST_IMAGE_FROM_GALLERY);
            }
        }
    }

    /**
     * The chosen image is copied into the app's cache folder and the copy's path is handed to the
     * host through onBackgroundImageSelected; a null URI means the user picked nothing and only a
     * log line is written.
     */
    private void initialisePhotoPicker() {
        // Conditionally register the activity result launcher if the device supports the photo picker
        if (isPhotoPickerAvailable()) {
            mPhotoPicker = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                String imgFilename;
                if (uri != null) {
                    // Copy uri to app's cache folder
                    imgFilename = getFileManager().copyFileToCacheFolder(uri);
                    Log.d("AB-PhotoPicker", "Selected URI: " + uri);
                    Log.d("AB-PhotoPicker", "Selected Filename: " + imgFilename);
                    mTextOnImageListener.onBackgroundImageSelected(imgFilename);
                } else {
                    Log.d("AB-PhotoPicker", "No media selected");
                }
            });
        }
    }

    /**
     * Availability depends on the device and is checked both when registering the launcher and
     * when choosing how to pick.
     */
    private boolean isPhotoPickerAvailable() { 
        return ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getContext());
    }

    /**
     * Requests images only; the result arrives in the callback registered in
     * initialisePhotoPicker.
     */
    private void chooseImageUsingPhotoPicker() {
        mPhotoPicker.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    /**
     * A blank filename keeps the current background setting, but the bitmaps are still dropped so
     * the current image is reloaded and redrawn.
     */
    public void onGalleryImageSelected(String imageFilename) {
        if (StringUtils.isNotBlank(imageFilename)) {
            getSettings().setImageFilename(FileLocation.STORAGE, imageFilename);
        }
        clearBitmaps(true);
        redrawImage();
    }

    private void clearBitmaps() {
        clearBitmaps(false);
    }

    /**
     * Drops the decoded background, adjusted copy and composite so the next draw rebuilds them,
     * and cancels any queued render. Clearing the pending id means an in-flight result no longer
     * matches and is discarded. With preserveWebTextCache true, the last web text bitmap and its
     * key are kept so they can be shown while a new render is produced.
     */
    private void clearBitmaps(boolean preserveWebTextCache) {
        if (mSourceBackgroundBitmap != null) {
            mSourceBackgroundBitmap.recycle();
            mSourceBackgroundBitmap = null;
        }
        mTransformedBackgroundBitmap = null;
        clearAdjustedBackgroundBitmap();
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mImageView != null && mQueuedWebRenderRunnable != null) {
            mImageView.removeCallbacks(mQueuedWebRenderRunnable);
        }

        if (!preserveWebTextCache) {
            recycleWebTextBitmap();
            mWebTextHeight = 0;
            mLastWebRenderKey = null;
        }

        mPendingWebRenderKey = null;
        mPendingWebRenderRequestId = 0;
        mQueuedWebRenderKey = null;
        mLastWebRenderRequestTimeMs = 0;
        mQueuedWebRenderRunnable = null;
    }

    /**
     * Recycles before nulling so the large bitmap's memory is released immediately.
     */
    private void clearAdjustedBackgroundBitmap() {
        if (mAdjustedBackgroundBitmap != null) {
            mAdjustedBackgroundBitmap.recycle();
            mAdjustedBackgroundBitmap = null;
        }
    }

    /**
     * Background choices come from the "background" image collection in the app configuration.
     */
    private Images getBackgroundImages() {
        return getLibrary().getAppConfig().getImageCollections().getImages("background");
    }

    /**
     * Bold and italic buttons on top, then a text size slider running from getMinTextSize to
     * getMaxTextSize and a letter spacing slider from 0 to 0.2.
     */
    private TextOnImageTabInfo buildTextSizeTab() {
        LinearLayout view = buildTabView();
        TextOnImageTabInfo info = new TextOnImageTabInfo(view);

        info.setIconResId(org.renvaren.app.android.common.R.drawable.ic_action_font_bigger_black);

        // Add button to change format
        addTextFormatButtons(view);

        // Add seekbar to control text size
        mTextSizeSeekbar = addSeekBar(view, org.renvaren.app.android.common.R.drawable.ic_action_font_bigger_black);


        // Add seekbar to control text spacing
        mLetterSpacingSeekbar = addSeekBar(view, R.drawable.ic_letter_spacing_black);

        return info;
    }

    /**
     * Each button flips its flag in settings, retints both buttons to match, and redraws.
     */
    private void addTextFormatButtons(LinearLayout view) {
        LinearLayout buttonView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonView.setLayoutParams(layoutParams);
        buttonView.setOrientation(LinearLayout.HORIZONTAL);
        buttonView.setGravity(Gravity.CENTER);

        mBoldButton = buildImageButton(R.drawable.ic_format_bold_black_24);
        buttonView.addView(mBoldButton);

        mItalicButton = buildImageButton(R.drawable.ic_format_italic_black_24);
        buttonView.addView(mItalicButton);

        mBoldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextOnImageSettings settings = getSettings();
                settings.setBold(!settings.isBold());
                updateButtonStatesFromSettings();
                redrawImage();
            }
        });

        mItalicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextOnImageSettings settings = getSettings();
                settings.setItalic(!settings.isItalic());
                updateButtonStatesFromSettings();
                redrawImage();
            }
        });

        view.addView(buttonView);
    }

    /**
     * Alignment buttons, then line spacing from -20 to 100 percent and text width from 20 to 100
     * percent.
     */
    private TextOnImageTabInfo buildTextFormatTab() {
        LinearLayout view = buildTabView();
        TextOnImageTabInfo info = new TextOnImageTabInfo(view);

        info.setIconResId(R.drawable.ic_format_align_center_black_24);

        // Add button for text alignment
        addTextAlignButtons(view);

        // Add seekbar to control line spacing
        mLineSpacingSeekbar = addSeekBar(view, org.renvaren.app.android.common.R.drawable.ic_format_line_spacing_black_24);

        // Add seekbar for controlling text width
        mTextWidthSeekbar = addSeekBar(view, R.drawable.ic_text_width_black);

        return info;
    }

    /**
     * Each button sets one alignment, updates the highlighted button and redraws; the row is
     * forced left to right so the left, centre and right icons keep that order in right-to-left
     * locales.
     */
    private void addTextAlignButtons(LinearLayout view) {
        LinearLayout alignView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alignView.setLayoutParams(layoutParams);
        alignView.setOrientation(LinearLayout.HORIZONTAL);
        alignView.setGravity(Gravity.CENTER);
        alignView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        mAlignLeftButton = buildImageButton(R.drawable.ic_format_align_left_black_24);
        alignView.addView(mAlignLeftButton);

        mAlignCenterButton = buildImageButton(R.drawable.ic_format_align_center_black_24);
        alignView.addView(mAlignCenterButton);

        mAlignRightButton = buildImageButton(R.drawable.ic_format_align_right_black_24);
        alignView.addView(mAlignRightButton);

        mAlignLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettings().setTextAlignment(TextAlignment.LEFT);
                updateButtonStatesFromSettings();
                redrawImage();
            }
        });

        mAlignCenterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettings().setTextAlignment(TextAlignment.CENTER);
                updateButtonStatesFromSettings();
                redrawImage();
            }
        });

        mAlignRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettings().setTextAlignment(TextAlignment.RIGHT);
                updateButtonStatesFromSettings();
                redrawImage();
            }
        });

        view.addView(alignView);
    }

    /**
     * Lists the collection's font choices for the book; without a collection or choice, null is
     * passed as the family list. Selecting a family stores it, reloads the typefaces and redraws.
     */
    private TextOnImageTabInfo buildTextFontTab() {
        LinearLayout view = buildTabView();
        TextOnImageTabInfo info = new TextOnImageTabInfo(view);

        info.setIconResId(org.renvaren.app.android.common.R.drawable.ic_font_choice_black_24);

        // Add list view for font selection
        Activity activity = getActivity();
        if (activity != null) {
            final RecyclerView fontListView = new RecyclerView(activity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            fontListView.setLayoutParams(layoutParams);
            fontListView.setHasFixedSize(true);
            fontListView.setLayoutManager(new LinearLayoutManager(activity));

            FontChoice fontChoice = (mBookCollection != null) ? mBookCollection.getFontChoice(mBook) : null;
            List<String> fontFamilies = (fontChoice != null) ? fontChoice.getFontFamilies() : null;
            mFontListAdapter = new FontListAdapter(fontListView, getActivity(), getLibrary(), fontFamilies);
            mFontListAdapter.setTextColor(getFontNameColor());
            mFontListAdapter.setTickColor(getActiveControlColor());
            mFontListAdapter.setClickListener(new FontListAdapter.ItemClickListener() {
                public void onItemClick(View view, String fontFamily) {

                    // Set the font using the selected font
                    getSettings().setTextFontFamily(fontFamily);
                    updateTypeface();
                    redrawImage();
                }
            });

            fontListView.setAdapter(mFontListAdapter);
            view.addView(fontListView);

            initInsetsForRecyclerView(fontListView);
        }

        return info;
    }

    /**
     * Typefaces are loaded for the family currently in settings; both canvas drawing and text
     * measuring use mTypefaces.
     */
    private void updateTypeface() {
        String fontFamily = getSettings().getTextFontFamily();
        mTypefaces = getFontManager().loadFontTypefaces(getContext(), getLibrary(), fontFamily);
    }

    private int getFontNameColor() {
        return getColor("TextColor", Color.BLACK);
    }

    /**
     * Shadow style buttons, then a shadow size slider from 0 to 0.2.
     */
    private TextOnImageTabInfo buildShadowTab() {
        LinearLayout view = buildTabView();
        TextOnImageTabInfo info = new TextOnImageTabInfo(view);

        info.setIconResId(R.drawable.ic_text_shadow_black_24dp);

        // Add shadow buttons
        addShadowButtons(view);

        // Add seekbar for controlling shadow size
        mShadowSizeSeekbar = addSeekBar(view, R.drawable.ic_zoom_out_map_black_24);

        return info;
    }

    /**
     * The three buttons select none, shadow or glow; exactly one of them is highlighted after
     * updateButtonStatesFromSettings.
     */
    private void addShadowButtons(LinearLayout view) {
        LinearLayout alignView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alignView.setLayoutParams(layoutParams);
        alignView.setOrientation(LinearLayout.HORIZONTAL);
        alignView.setGravity(Gravity.CENTER);

        mShadowNoneButton = buildImageButton(R.drawable.ic_text_shadow_none_black_24dp);
        alignView.addView(mShadowNoneButton);

        mShadowButton = buildImageButton(R.drawable.ic_text_shadow_black_24dp);
        alignView.addView(mShadowButton);

        mShadowGlowButton = buildImageButton(R.drawable.ic_text_glow_black_24dp);
        alignView.addView(mShadowGlowButton);

        mShadowNoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettings().setShadowEffect(ShadowEffect.NONE);
                updateButtonStatesFromSettings();
                redrawImage();
            }
        });

        mShadowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettings().setShadowEffect(ShadowEffect.SHADOW);
                updateButtonStatesFromSettings();
                redrawImage();
            }
        });

        mShadowGlowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettings().setShadowEffect(ShadowEffect.GLOW);
                updateButtonStatesFromSettings();
                redrawImage();
            }
        });

        view.addView(alignView);
    }

    /**
     * Colour tab laid out in a row: the saturation and value picker on the left with weight 0.9,
     * and the hue bar plus opacity slider on the right with weight 1.1.
     */
    private TextOnImageTabInfo buildColorTab() {
        LinearLayout view = buildTabView();
        view.setOrientation(LinearLayout.HORIZONTAL);
        TextOnImageTabInfo info = new TextOnImageTabInfo(view);

        info.setIconResId(R.drawable.ic_format_color_fill_black_24dp);

        // Add image to be used as color view

        LinearLayout leftView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.9f);
        leftView.setLayoutParams(layoutParams1);
        leftView.setPadding(dpToPixels(18), dpToPixels(6), dpToPixels(6), dpToPixels(12));
        leftView.setOrientation(LinearLayout.VERTICAL);
        view.addView(leftView);

        // The picker bitmap has to match the view's size, which is only known after layout, so it
        // is redrawn on every layout change.
        leftView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                redrawColorPicker();
            }
        });

        mColorPicker = new ImageView(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mColorPicker.setLayoutParams(layoutParams);
        mColorPicker.setScaleType(ImageView.ScaleType.FIT_XY);
        leftView.addView(mColorPicker);

        mColorPicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only down and move events change the colour; returning true keeps the stream of
                // move events coming to this view.
                if ((motionEvent.getAction() == MotionEvent.ACTION_DOWN ) ||
                    (motionEvent.getAction() == MotionEvent.ACTION_MOVE)) {
                    int color = getColorFromPicker((int)motionEvent.getX(), (int)motionEvent.getY());
                    getSettings().setTextColor(color);
                    redrawColorPicker();
                    redrawImage();
                    return true;
                }
                return false;
            }
        });

        LinearLayout rightView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.1f);
        rightView.setLayoutParams(layoutParams2);
        rightView.setPadding(0, dpToPixels(8), dpToPixels(10), 0);
        rightView.setOrientation(LinearLayout.VERTICAL);
        view.addView(rightView);

        rightView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                redrawColorHueSeekbar();
            }
        });

        mColorHueSeekBar = new ImageView(getActivity());
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mColorHueSeekBar.setLayoutParams(layoutParams3);
        mColorHueSeekBar.setScaleType(ImageView.ScaleType.FIT_XY);
        rightView.addView(mColorHueSeekBar);

        mColorHueSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if ((motionEvent.getAction() == MotionEvent.ACTION_DOWN ) ||
                        (motionEvent.getAction() == MotionEvent.ACTION_MOVE)) {
                    // Hue comes from the touch x; saturation and value of the current text colour
                    // are kept, then the bar, the picker grid and the image are redrawn.
                    mColorHue = getColorHueFromSeekBar((int)motionEvent.getX());
                    setTextColorHue(mColorHue);
                    redrawColorHueSeekbar();
                    redrawColorPicker();
                    redrawImage();
                    return true;
                }
                return false;
            }
        });

        // Add seekbar for text opacity
        mTextOpacitySeekbar = addSeekBar(rightView, R.drawable.ic_opacity_black_24, dpToPixels(4), dpToPixels(12));

        return info;
    }

    /**
     * Replaces only the hue of the current text colour. Example: a colour with saturation 0.5 and
     * value 0.8 and a hue of 200 gives the colour HSV(200, 0.5, 0.8).
     */
    private void setTextColorHue(int colorHue) {
        float[] hsvColor = getTextColorAsHsv();
        hsvColor[0] = colorHue;
        int color = Color.HSVToColor(hsvColor);
        getSettings().setTextColor(color);
    }

    /**
     * Maps touch x on the bar to a hue from 0 to 360 using integer arithmetic, ignoring the side
     * padding. Example: width 1000 and padding 44 give a range of 912; x = 500 gives (456 * 360) /
     * 912 = 180. Touches in the padding clamp to 0 or 360.
     */
    private int getColorHueFromSeekBar(int position) {
        int range = mColorHueSeekBar.getWidth() - (2 * getColorHuePickerLeftRightPadding());
        int hue = ((position - getColorHuePickerLeftRightPadding()) * 360 / range);
        hue = Math.max(0, Math.min(hue, 360));
        return hue;
    }

    /**
     * Saturation runs left to right and value bottom to top inside an 8 dp padding, both clamped
     * to 0 to 1. Example: width 600, height 400, padding 22: x = 311 gives saturation 289 / 556 =
     * 0.52, and y = 22 gives value 1. Saturation is also stored so a black colour keeps its picker
     * position.
     */
    private int getColorFromPicker(int x, int y) {
        int padding = dpToPixels(8);

        mColorSaturation = Math.min(1.0f, Math.max(0.0f, (float)(x - padding) / ((float)(mColorPicker.getWidth() - (2 * padding)))));
        float v = Math.max(0.0f, Math.min(1.0f, 1.0f - ((float)(y - padding) / ((float)(mColorPicker.getHeight() - (2 * padding))))));
        float hsvColor[] = new float[3];
        hsvColor[0] = mColorHue;
        hsvColor[1] = mColorSaturation;
        hsvColor[2] = v;
        int color = Color.HSVToColor(hsvColor);
        return color;
    }

    /**
     * Brightness from -100 to 100, contrast from -80 to 80 and saturation from -100 to 100; these
     * values drive the colour adjustment pass in doAfterTransformingBackgroundImage.
     */
    private TextOnImageTabInfo buildImageColorAdjustTab() {
        LinearLayout view = buildTabView();
        TextOnImageTabInfo info = new TextOnImageTabInfo(view);

        info.setIconResId(R.drawable.ic_brightness_low_black_24);

        // Add seekbar to control image brightness
        mImageBrightnessSeekbar = addSeekBar(view,R.drawable.ic_brightness_low_black_24);

        // Add seekbar to control image contrast
        mImageContrastSeekbar = addSeekBar(view, R.drawable.ic_contrast_black_24);

        // Add seekbar to control image saturation
        mImageSaturationSeekbar = addSeekBar(view, R.drawable.ic_saturation_black_24);

        return info;
    }

    /**
     * A single blur slider from 0 to 10; redrawImage turns that value into a blur radius.
     */
    private TextOnImageTabInfo buildImageTransformTab() {
        LinearLayout view = buildTabView();
        TextOnImageTabInfo info = new TextOnImageTabInfo(view);

        info.setIconResId(R.drawable.ic_blur_on_black_24);

        // Add seekbar to control image blur
        mImageBlurSeekbar = addSeekBar(view, R.drawable.ic_blur_on_black_24);

        return info;
    }

    /**
     * Only built when reference text exists; holds reference bold and italic buttons and a
     * reference size slider from 40 to 100 percent.
     */
    private TextOnImageTabInfo buildReferenceTab() {
        LinearLayout view = buildTabView();
        TextOnImageTabInfo info = new TextOnImageTabInfo(view);

        info.setIconResId(R.drawable.ic_reference_black_24);

        // Add buttons to change the text format
        addReferenceTextFormatButtons(view);

        // Add seekbar to control reference size
        mReferenceTextSizeSeekbar = addSeekBar(view, org.renvaren.app.android.common.R.drawable.ic_action_font_bigger_black);

        return info;
    }

    /**
     * Same toggle pattern as the main text buttons, applied to the reference flags.
     */
    private void addReferenceTextFormatButtons(LinearLayout view) {
        LinearLayout buttonView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonView.setLayoutParams(layoutParams);
        buttonView.setOrientation(LinearLayout.HORIZONTAL);
        buttonView.setGravity(Gravity.CENTER);

        mReferenceBoldButton = buildImageButton(R.drawable.ic_format_bold_black_24);
        buttonView.addView(mReferenceBoldButton);

        mReferenceItalicButton = buildImageButton(R.drawable.ic_format_italic_black_24);
        buttonView.addView(mReferenceItalicButton);

        mReferenceBoldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextOnImageSettings settings = getSettings();
                settings.setReferenceBold(!settings.isReferenceBold());
                updateButtonStatesFromSettings();
                redrawImage();
            }
        });

        mReferenceItalicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextOnImageSettings settings = getSettings();
                settings.setReferenceItalic(!settings.isReferenceItalic());
                updateButtonStatesFromSettings();
                redrawImage();
            }
        });

        view.addView(buttonView);
    }

    @NonNull
    private LinearLayout buildTabView() {
        // Every tab except the background grid gets a 10 dp top padding.
        return buildTabView(10);
    }

    @NonNull
    private LinearLayout buildTabView(int topPadding) {
        LinearLayout view = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        view.setPadding(0, dpToPixels(topPadding), 0, 0);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private ImageButton buildImageButton(int resId) {
        ImageButton button = new ImageButton(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        button.setLayoutParams(layoutParams);
        button.setImageResource(resId);
        return button;
    }

    @NonNull
    private CustomSeekBar addSeekBar(ViewGroup container, int iconResId) {
        return addSeekBar(container, iconResId, dpToPixels(18), dpToPixels(6));
    }

    /**
     * Row of a 36 dp tinted icon and a seekbar taking the remaining width. Every progress change
     * writes the mapped value into settings and redraws; the right padding is always 18 dp.
     */
    @NonNull
    private CustomSeekBar addSeekBar(ViewGroup container, int iconResId, int paddingLeft, int paddingTop) {
        LinearLayout seekbarView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        seekbarView.setLayoutParams(layoutParams);
        seekbarView.setPadding(paddingLeft, paddingTop, dpToPixels(18), 0);
        seekbarView.setOrientation(LinearLayout.HORIZONTAL);

        ImageView iconView = new ImageView(getActivity());
        layoutParams = new LinearLayout.LayoutParams(dpToPixels(36), ViewGroup.LayoutParams.MATCH_PARENT);
        iconView.setLayoutParams(layoutParams);
        iconView.setPadding(dpToPixels(6), 0, dpToPixels(6), 0);
        iconView.setImageResource(iconResId);
        iconView.setColorFilter(getIconColor());
        seekbarView.addView(iconView);

        CustomSeekBar seekBar = new CustomSeekBar(getActivity());
        layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        layoutParams.setMargins(0, 0, 0, 0);
        seekBar.setLayoutParams(layoutParams);
        seekBar.setPadding(dpToPixels(4), dpToPixels(8), 0, dpToPixels(8));
        seekBar.setBarColor(getSliderBarColor());
        seekBar.setProgressColor(getSliderProgressColor());
        seekBar.setOnSeekBarChangeListener(new CustomSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CustomSeekBar seekBar, int progress) {
                updateSettingsFromSeekBar(seekBar, progress);
                redrawImage();
            }
        });
        seekbarView.addView(seekBar);

        container.addView(seekbarView);

        return seekBar;
    }

    private int getIconColor() {
        return getColor("TextColor", Color.DKGRAY);
    }

    private int getSliderBarColor() {
        return getColor("SliderBarColor", Color.LTGRAY);
    }

    private int getSliderProgressColor() {
        return getColor("SliderProgressColor", Color.GRAY);
    }

    /**
     * Looks up the named colour for the current colour theme and falls back to defaultColor when
     * the lookup result does not parse.
     */
    private int getColor(String colorName, int defaultColor) {
        String colorStr = getLibrary().getConfig().getColorDefs().getColorStringFromName(colorName, getLibrary().getConfig().getCurrentColorTheme());
        return GraphicsUtils.parseColor(colorStr, defaultColor);
    }

    /**
     * Pushes the starting settings into the buttons, sliders and colour bitmaps. The picker views
     * are not laid out yet, so their redraw methods skip here and the layout listeners draw them
     * later.
     */
    private void initComponentsFromSettings() {
        TextOnImageSettings settings = getSettings();

        updateButtonStatesFromSettings();
        updateSeekBarsFromSettings(settings);
        redrawColorHueSeekbar();
        redrawColorPicker();

        // Mark the chosen font in the font list at start
        if (mFontListAdapter != null)
            mFontListAdapter.setSelectedFontFamily(settings.getTextFontFamily());
    }

    /**
     * Each button is checked for null because some tabs, such as the reference tab, are not always
     * built.
     */
    private void updateButtonStatesFromSettings() {
        TextOnImageSettings settings = getSettings();
        if (mAlignLeftButton != null)
            updateButtonState(mAlignLeftButton, R.drawable.ic_format_align_left_black_24, (settings.getTextAlignment() == TextAlignment.LEFT));
        if (mAlignCenterButton != null)
            updateButtonState(mAlignCenterButton, R.drawable.ic_format_align_center_black_24, (settings.getTextAlignment() == TextAlignment.CENTER));
        if (mAlignRightButton != null)
            updateButtonState(mAlignRightButton, R.drawable.ic_format_align_right_black_24, (settings.getTextAlignment() == TextAlignment.RIGHT));
        if (mBoldButton != null)
            updateButtonState(mBoldButton, R.drawable.ic_format_bold_black_24, settings.isBold());
        if (mItalicButton != null)
            updateButtonState(mItalicButton, R.drawable.ic_format_italic_black_24, settings.isItalic());
        if (mShadowNoneButton != null)
            updateButtonState(mShadowNoneButton, R.drawable.ic_text_shadow_none_black_24dp, (settings.getShadowEffect() == ShadowEffect.NONE));
        if (mShadowButton != null)
            updateButtonState(mShadowButton, R.drawable.ic_text_shadow_black_24dp, (settings.getShadowEffect() == ShadowEffect.SHADOW));
        if (mShadowGlowButton != null)
            updateButtonState(mShadowGlowButton, R.drawable.ic_text_glow_black_24dp, (settings.getShadowEffect() == ShadowEffect.GLOW));
        if (mReferenceBoldButton != null)
            updateButtonState(mReferenceBoldButton, R.drawable.ic_format_bold_black_24, settings.isReferenceBold());
        if (mReferenceItalicButton != null)
            updateButtonState(mReferenceItalicButton, R.drawable.ic_format_italic_black_24, settings.isReferenceItalic());
    }

    /**
     * Loads a fresh copy of the icon each time and tints it with the active control colour when
     * selected, or grey otherwise.
     */
    private void updateButtonState(ImageButton button, int iconResId, boolean selected) {
        Drawable btnImage = ResourcesCompat.getDrawable(getResources(), iconResId, null);
        btnImage = GraphicsUtils.setTint(btnImage, (selected ? getActiveControlColor() : Color.GRAY));
        button.setImageDrawable(btnImage);
    }

    /**
     * Maps each setting to slider progress with the same ranges used in updateSettingsFromSeekBar;
     * a range changed in only one place would make the slider and the setting disagree.
     */
    private void updateSeekBarsFromSettings(TextOnImageSettings settings) {
        if (mTextSizeSeekbar != null)
            updateSeekBarFromValue(mTextSizeSeekbar, settings.getTextSize(), getMinTextSize(), getMaxTextSize());
        if (mLetterSpacingSeekbar != null)
            updateSeekBarFromValue(mLetterSpacingSeekbar, settings.getLetterSpacing(), 0.0f, 0.2f);
        if (mLineSpacingSeekbar != null)
            updateSeekBarFromValue(mLineSpacingSeekbar, settings.getLineSpacing(), -20.0f, 100.0f);
        updateTextWidthSeekbar();
        if (mTextOpacitySeekbar != null)
            updateSeekBarFromValue(mTextOpacitySeekbar, settings.getTextOpacity(), 50.0f, 100.f);
        if (mImageBrightnessSeekbar != null)
            updateSeekBarFromValue(mImageBrightnessSeekbar, settings.getImageBrightness(), -100.0f, 100.0f);
        if (mImageContrastSeekbar != null)
            updateSeekBarFromValue(mImageContrastSeekbar, settings.getImageContrast(), -80.0f, 80.0f);
        if (mImageSaturationSeekbar != null)
            updateSeekBarFromValue(mImageSaturationSeekbar, settings.getImageSaturation(), -100.0f, 100.0f);
        if (mImageBlurSeekbar != null)
            updateSeekBarFromValue(mImageBlurSeekbar, settings.getImageBlur(), 0.0f, 10.0f);
        if (mShadowSizeSeekbar != null)
            updateSeekBarFromValue(mShadowSizeSeekbar, settings.getShadowSize(), 0.0f, 0.2f);
        if (mReferenceTextSizeSeekbar != null)
            updateSeekBarFromValue(mReferenceTextSizeSeekbar, settings.getReferenceTextSize(), 40.0f, 100.f);
    }

    /**
     * Separate so the pinch gesture can refresh just the width slider.
     */
    private void updateTextWidthSeekbar() {
        if (mTextWidthSeekbar != null)
            updateSeekBarFromValue(mTextWidthSeekbar, getSettings().getTextWidth(), 20.0f, 100.f);
    }

    /**
     * Finds the slider by identity and converts its progress with that slider's range. Text width
     * goes through updateWidthAndXAfterWidthChanged so the text's anchor side stays in place.
     */
    private void updateSettingsFromSeekBar(View seekBar, int progress) {
        TextOnImageSettings settings = getSettings();

        if (seekBar == mTextSizeSeekbar) {
            float textSize = getFloatValueFromSeekBar(progress, getMinTextSize(), getMaxTextSize());
            settings.setTextSize(MeasurementUnit.PERCENT, textSize);
        }
        else if (seekBar == mLetterSpacingSeekbar) {
            float spacing = getFloatValueFromSeekBar(progress, 0.0f, 0.2f);
            settings.setLetterSpacing(spacing);
        }
        else if (seekBar == mLineSpacingSeekbar) {
            int lineSpacing = getIntValueFromSeekBar(progress, -20.0f, 100.0f);
            settings.setLineSpacing(MeasurementUnit.PERCENT, lineSpacing);
        }
        else if (seekBar == mTextWidthSeekbar) {
            float width = getFloatValueFromSeekBar(progress, 20.0f, 100.0f);
            updateWidthAndXAfterWidthChanged(width);
        }
        else if (seekBar == mTextOpacitySeekbar) {
            int opacity = getIntValueFromSeekBar(progress, 50.0f, 100.0f);
            settings.setTextOpacity(opacity);
        }
        else if (seekBar == mImageBrightnessSeekbar) {
            int brightness = getIntValueFromSeekBar(progress, -100.0f, 100.0f);
            settings.setImageBrightness(brightness);
        }
        else if (seekBar == mImageContrastSeekbar) {
            int contrast = getIntValueFromSeekBar(progress, -80.0f, 80.0f);
            settings.setImageContrast(contrast);
        }
        else if (seekBar == mImageSaturationSeekbar) {
            int saturation = getIntValueFromSeekBar(progress, -100.0f, 100.0f);
            settings.setImageSaturation(saturation);
        }
        else if (seekBar == mImageBlurSeekbar) {
            int blur = getIntValueFromSeekBar(progress, 0.0f, 10.0f);
            settings.setImageBlur(blur);
        }
        else if (seekBar == mShadowSizeSeekbar) {
            float size = getFloatValueFromSeekBar(progress, 0.0f, 0.2f);
            settings.setShadowSize(size);
        }
        else if (seekBar == mReferenceTextSizeSeekbar) {
            int textSize = getIntValueFromSeekBar(progress, 40.0f, 100.0f);
            settings.setReferenceTextSize(textSize);
        }
    }

    /**
     * Inverse of getFloatValueFromSeekBar on a 0 to 100 scale, truncated to an int. Example: line
     * spacing 10 in -20 to 100 gives (30 * 100) / 120 = 25.
     */
    private void updateSeekBarFromValue(CustomSeekBar seekBar, float value, float minValue, float maxValue) {
        float range = maxValue - minValue;
        int progress = (int) (((value - minValue) * 100.0f) / range);
        seekBar.setProgress(progress);
    }

    /**
     * Loads the background the first time it is needed, then either starts an asynchronous blur or
     * goes straight to compositing. The guard stays set until doAfterTransformingBackgroundImage
     * finishes, so calls made while a blur is pending return at once.
     */
    private void redrawImage() {
        // Prevent loop processing resulting from progress updates
        if (mRedrawingInProgress)
            return;

        mRedrawingInProgress = true;
        TextOnImageSettings settings = getSettings();
        if (mSourceBackgroundBitmap == null) {
            switch (settings.getImageFileLocation()) {
                case ASSETS:
                    mSourceBackgroundBitmap = GraphicsUtils.getBitmapFromAssets(getAssets(), getBackgroundImageFilename());
                    break;
                case STORAGE:
                    mSourceBackgroundBitmap = BitmapFactory.decodeFile(getBackgroundImageFilename());
                    break;
            }
            // Decoding can fail for a missing or unreadable file, so a 1080 by 1080 black square
            // takes its place and the editor still works.
            if (mSourceBackgroundBitmap == null) {
                // If no image could be loaded, use a black image
                mSourceBackgroundBitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mSourceBackgroundBitmap);
                canvas.drawColor(Color.BLACK);
            }
            // Clear the previous settings if a new source bitmap was created
            mPrevUsedSettings = null;
        }

        if (mSourceBackgroundBitmap != null) {
            // If image blur used, run through transformation, otherwise not
            int percent = Math.max(0, Math.min(100, settings.getImageBlur()));
            // Blur is redone only when it is on and either nothing was drawn yet or its value
            // changed. Radius is percent/200 of the smaller side, limited to 1 to 50. Example: a
            // 1080-pixel side with blur 5 gives 27; blur 10 gives 54, which is limited to 50.
            if (percent > 0 && (mPrevUsedSettings == null || settings.getImageBlur() != mPrevUsedSettings.getImageBlur())) {
                int minImageDimension = Math.min(mSourceBackgroundBitmap.getWidth(), mSourceBackgroundBitmap.getHeight());
                int radius = Math.round((minImageDimension * percent) / 200.0f);
                radius = Math.min(radius, 50);
                radius = Math.max(radius, 1); // range is 1 to 50
                float sampleFactor = 0.33f; // downscale factor used before blurring
                Glide.with(getReaderApplication())
                        .asBitmap()
                        .load(mSourceBackgroundBitmap)
                        .transform(new FastBlurTransformation(radius, sampleFactor))
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // If Glide cannot blur, the unblurred source is composited so the
                                // draw still finishes and the guard is released.
                                doAfterTransformingBackgroundImage(mSourceBackgroundBitmap);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                mTransformedBackgroundBitmap = bitmap;
                                doAfterTransformingBackgroundImage(mTransformedBackgroundBitmap);
                                return false;
                            }
                        })
                        .submit();
            }
            else {
                // Blur is unchanged since the last draw, so the cached blurred bitmap is reused;
                // with blur at zero the source is drawn directly.
                if (settings.getImageBlur() > 0)
                    doAfterTransformingBackgroundImage(mTransformedBackgroundBitmap);
                else
                    doAfterTransformingBackgroundImage(mSourceBackgroundBitmap);
            }
        }
    }

    /**
     * Second half of a draw; it may run from the Glide callback. It builds the background layer,
     * draws it into mBitmap, adds the watermark and text, records the settings used, and shows the
     * result.
     */
    private void doAfterTransformingBackgroundImage(Bitmap sourceBitmap) {
        // Don't do anything if redrawing not in progress. Redrawing was canceled.
        if (!mRedrawingInProgress)
            return;

        Bitmap backgroundBitmap;
        TextOnImageSettings settings = getSettings();

        // Adjust image colors only when the relevant settings have changed
        if (getSettings().isBackgroundImageAdjusted()) {
            // Blur is part of this check because a new blur result changes the input of the colour
            // adjustment.
            if (mPrevUsedSettings == null ||
                settings.getImageBlur() != mPrevUsedSettings.getImageBlur() ||
                settings.getImageBrightness() != mPrevUsedSettings.getImageBrightness() ||
                settings.getImageContrast() != mPrevUsedSettings.getImageContrast() ||
                settings.getImageSaturation() != mPrevUsedSettings.getImageSaturation()) {
                clearAdjustedBackgroundBitmap();
                mAdjustedBackgroundBitmap = GraphicsUtils.adjustBitmapImageColors(sourceBitmap,
                        settings.getImageContrast(),
                        settings.getImageBrightness(),
                        settings.getImageSaturation());
            }
            backgroundBitmap = mAdjustedBackgroundBitmap;
        }
        else {
            // When no adjustment applies, the source passed in is drawn as it is, which is the
            // blurred bitmap when blur is set.
            backgroundBitmap = sourceBitmap;
        }

        // Create bitmap on which text will be drawn
        if (mBitmap == null) {
            // getConfig can return null for some bitmaps, so ARGB_8888 is used in that case.
            Bitmap.Config config = backgroundBitmap.getConfig();
            if (config == null)
                config = Bitmap.Config.ARGB_8888;

            // Catch out of memory exceptions at large resolutions
            try {
                // Make a full resolution bitmap
                mBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), config);
            }
            catch (OutOfMemoryError e) {
                // When full resolution does not fit in memory, a half-size RGB_565 bitmap is used,
                // and later draws stretch the background into it.
                config = Bitmap.Config.RGB_565;

                // Make one half the full resolution bitmap
                mBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth() / 2, backgroundBitmap.getHeight() / 2, config);
            }
        }

        // Draw background image on bitmap
        Canvas canvas = new Canvas(mBitmap);
        // Width alone decides whether the background is copied one to one or scaled into the
        // destination rectangle.
        if (backgroundBitmap.getWidth() == mBitmap.getWidth()) {
            canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        }
        else {
            // Source image has a different size from the dest bitmap,
            // so stretch the image to the dest bitmap
            Rect destRect = new Rect();
            destRect.set(0, 0, mBitmap.getWidth() - 1, mBitmap.getHeight() - 1);
            canvas.drawBitmap(backgroundBitmap, null, destRect, null);
        }
        int imageHeight = mBitmap.getHeight();

        // Draw the watermark
        drawWatermark(canvas);

        // Without text only the background and watermark are drawn; mTextHeight keeps its earlier
        // value.
        if (StringUtils.isNotBlank(mText)) {
            // First draw only: shrink the text by 0.5 until it uses at most 80 percent of the
            // height, then grow it by 2 until it reaches 90 percent and take that as the slider
            // maximum. Example: with an image height of 1080, a 1000-pixel text block is shrunk to
            // at most 864 pixels, then grown to at least 972 for the maximum, and the size is
            // restored to the shrunk value.
            if (mIsFirstTime) {
                // Determine max text size
                // Reduce it till text height is less than or equal to 80% of the image height
                int textHeight = getTotalHeightOfTextOnImage();
                float textHeightPercent = (textHeight * 100.0f) / imageHeight;
                while (textHeightPercent > 80.0f) {
                    settings.setTextSize(MeasurementUnit.PERCENT, settings.getTextSize() - 0.5f);
                    textHeight = getTotalHeightOfTextOnImage();
                    textHeightPercent = (textHeight * 100.0f) / imageHeight;
                }

                // Increase the font size
                // Stop when it reaches 90%
                float textSize = settings.getTextSize();
                while (textHeightPercent < 90.0f) {
                    settings.setTextSize(MeasurementUnit.PERCENT, settings.getTextSize() + 2.0f);
                    textHeight = getTotalHeightOfTextOnImage();
                    textHeightPercent = (textHeight * 100.0f) / imageHeight;
                }
                mMaxTextSize = settings.getTextSize();

                // Reset the size for the initial rendering
                settings.setTextSize(MeasurementUnit.PERCENT, textSize);
                updateSeekBarFromValue(mTextSizeSeekbar, settings.getTextSize(), getMinTextSize(), getMaxTextSize());

                // Reset the position to initial values
                settings.setY(MeasurementUnit.PERCENT, 0.0f);
                settings.setVerticalAlignment(VerticalAlignment.CENTER);
            }

            // Save image size width and height in settings
            getSettings().setImageWidth(mBitmap.getWidth());
            getSettings().setImageHeight(mBitmap.getHeight());

            initialiseWebTextRenderer();

            String renderKey = canUseWebTextRenderer() ? buildWebRenderKey(settings, mText, mReferenceText) : null;
            // A fresh web bitmap matches both the current key and size; a reusable one only
            // matches the size. A bitmap of another size is never drawn, and canvas layout is used
            // instead.
            boolean hasFreshWebTextBitmap = renderKey != null &&
                    renderKey.equals(mLastWebRenderKey) &&
                    mWebTextBitmap != null &&
                    (mWebTextBitmap.getWidth() == mBitmap.getWidth()) &&
                    (mWebTextBitmap.getHeight() == mBitmap.getHeight());
            boolean hasReusableWebTextBitmap = renderKey != null &&
                    mWebTextBitmap != null &&
                    (mWebTextBitmap.getWidth() == mBitmap.getWidth()) &&
                    (mWebTextBitmap.getHeight() == mBitmap.getHeight());

            if (hasFreshWebTextBitmap) {
                canvas.drawBitmap(mWebTextBitmap, 0, 0, null);
                // mTextHeight follows whichever layer was drawn, so drag limits match what is on
                // screen.
                mTextHeight = mWebTextHeight;
            }
            else if (hasReusableWebTextBitmap) {
                // Draw the last successful web render for now,
                // then request a new render for the current settings.
                canvas.drawBitmap(mWebTextBitmap, 0, 0, null);
                mTextHeight = mWebTextHeight;

                if (mWebTextRenderer != null) {
                    requestWebTextRender(renderKey);
                }
            }
            else {
                // Draw text on background image using Android canvas text layout
                // and request a web render if available.
                mTextHeight = getImageManager().drawTextOnImage(canvas, getSettings(), mTypefaces, mText, mReferenceText);

                if (renderKey != null && mWebTextRenderer != null) {
                    requestWebTextRender(renderKey);
                }
            }
        }
        mIsFirstTime = false;
        mRedrawingInProgress = false;

        // Initialize or update previous settings
        if (mPrevUsedSettings == null) {
            mPrevUsedSettings = new TextOnImageSettings();
        }
        // Copied at the end so the next draw compares against exactly what was just drawn,
        // including any text size changes made while fitting.
        mPrevUsedSettings.copyFrom(settings);

        // Redraw the image in the UI
        Activity activity = getActivity();
        if (activity != null) {
            // Posting through runOnUiThread keeps the view update on the UI thread whichever
            // thread reached this point.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mImageView.setImageBitmap(mBitmap);
                    mImageView.requestLayout();
                }
            });
        }
    }

    /**
     * Draws the first "watermark" image, if any, sized as a percentage of the bitmap width with
     * its aspect kept, at the feature-configured position and margin. Example: a 1080-wide bitmap
     * with width 20 gives 216 pixels; a 400 by 100 watermark then becomes 54 pixels high.
     */
    private void drawWatermark(Canvas canvas) {
        String watermarkFilename = getWatermarkImageFilename();
        if (StringUtils.isNotBlank(watermarkFilename)) {
            if (mWatermarkBitmap == null) {
                mWatermarkBitmap = GraphicsUtils.getBitmapFromAssets(getAssets(), watermarkFilename);
            }

            // Calculate position of watermark
            Features features = getFeatures();
            int marginPercent = features.getIntegerValue("text-on-image-watermark-margin");
            int widthPercent = features.getIntegerValue("text-on-image-watermark-width");
            ImagePosition imagePos = ImagePosition.fromString(features.getValue("text-on-image-watermark-position"));
            int watermarkWidth = mBitmap.getWidth() * widthPercent / 100;
            int watermarkHeight = (int)(((double)(mWatermarkBitmap.getHeight()) / (double)(mWatermarkBitmap.getWidth())) * watermarkWidth);
            PointXY pos = ImagePosition.getPosition(imagePos, mBitmap.getWidth(), mBitmap.getHeight(), watermarkWidth, watermarkHeight, marginPercent);

            // Write to the bitmap canvas
            Rect destRect = new Rect();
            destRect.set(pos.getX(), pos.getY(), pos.getX() + watermarkWidth, pos.getY() + watermarkHeight);
            canvas.drawBitmap(mWatermarkBitmap, null, destRect, null);
        }
    }

    /**
     * Returns a bitmap representing the control for choosing color of image text.
     */
    private Bitmap drawColorPickerBitmap(int width, int height) {
        if (mColorPickerSourceBitmap == null) {
            mColorPickerSourceBitmap = Bitmap.createBitmap(101, 101, Bitmap.Config.ARGB_8888);
        }

        // Determine the absolute color (hue set as controlled by user, sat and val as set currently in chosen color)
        float hsvColor[] = getTextColorAsHsv();

        // Create pixels for the source bitmap
        int padding = dpToPixels(8);
        int[] pixels = new int[101 * 101];
        int i = 0;
        float v, s;
        float hsv[] = new float[3];
        // Row 0 holds value 1.0 and the last row value 0, while saturation rises from left to
        // right, matching the mapping in getColorFromPicker.
        for (v = 100; v >= 0; v--) {
            for (s = 0; s <= 100; s++) {
                hsv[0] = mColorHue;
                hsv[1] = (s) / 100.0f;
                hsv[2] = (v) / 100.0f;
                int color = Color.HSVToColor(hsv);
                pixels[i] = color;
                i++;
            }
        }

        // Set the pixels on the bitmap
        mColorPickerSourceBitmap.setPixels(pixels, 0, 101, 0, 0, 101, 101);

        // Create a scaled version of the source bitmap's pixels for the dest bitmap
        if (mColorPickerBitmap != null &&
            ((mColorPickerBitmap.getWidth() != width) || (mColorPickerBitmap.getHeight() != height))) {
            mColorPickerBitmap.recycle();
            mColorPickerBitmap = null;
        }
        if (mColorPickerBitmap == null) {
            mColorPickerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(mColorPickerBitmap);

        // Fill with transparent background to clear the old pixels
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Draw a scaled version of the pixels.
        // We make the width and height the same as the current color picker but use padding on all sides
        Rect destRect = new Rect(padding, padding, width - padding, height - padding);
        canvas.drawBitmap(mColorPickerSourceBitmap, null, destRect, null);

        // Draw circle for the saturation and value of current color
        int x = (int)(padding + (hsvColor[1] * (width - 2 * padding)));
        int y = (int)(padding + ((1.0f - hsvColor[2]) * (height - 2 * padding)));
        int radius = dpToPixels(6);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getTextColorAsInt());
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        // A dark outline is used on light, weak colours (saturation below 0.4 and value above 0.6)
        // and a white one otherwise, so the ring contrasts with its fill.
        int strokeColor = ((hsvColor[1] < 0.4) && (hsvColor[2] > 0.6)) ? Color.BLACK : Color.WHITE;
        paint.setColor(strokeColor);
        paint.setStrokeWidth(dpToPixels(3));
        canvas.drawCircle(x, y, radius, paint);

        return mColorPickerBitmap;
    }

    /**
     * Redraw the bitmap used for the color picking UI
     */
    private void redrawColorPicker() {
        // Before layout the view reports a size of zero, so nothing is drawn until a size exists.
        if ((mColorPicker.getWidth() > 0) && (mColorPicker.getHeight() > 0)) {
            Bitmap bitmap = drawColorPickerBitmap(mColorPicker.getWidth(), mColorPicker.getHeight());
            mColorPicker.setImageBitmap(bitmap);
        }
    }

    /**
     * Redraw the bitmap used for the color hue seek bar
     */
    private void redrawColorHueSeekbar() {
        if (mColorHueSeekBar.getWidth() > 0) {
            Bitmap bitmap = drawColorHueSeekBarBitmap(mColorHueSeekBar.getWidth());
            mColorHueSeekBar.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns a bitmap representing the control for choosing the hue of image text.
     */
    private Bitmap drawColorHueSeekBarBitmap(int width) {
        int height = dpToPixels(36);
        if (mSourceHueBitmap == null) {
            mSourceHueBitmap = createColorHuePickerBitmap();
        }

        // Define padding.  Hue picker will go to left and right and
        // leave room top and bottom for a seek bar marker.
        int topBottomPadding = dpToPixels(6);
        int leftRightPadding = getColorHuePickerLeftRightPadding();

        // Initialize the destination bitmap
        if (mColorHueSeekBarBitmap == null) {
            mColorHueSeekBarBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(mColorHueSeekBarBitmap);

        // Fill with transparent background to clear the old pixels
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Draw a scaled version of the hue source pixels.
        Rect destRect = new Rect(leftRightPadding, topBottomPadding, width - leftRightPadding, height  - topBottomPadding);
        canvas.drawBitmap(mSourceHueBitmap, null, destRect, null);

        float percentHue = (float)mColorHue / 360.0f;
        int x = (int)(percentHue * (width - 2 * leftRightPadding) + leftRightPadding);
        Paint paint = new Paint();
        float[] hsv = new float[3];
        hsv[0] = (float)mColorHue;
        hsv[1] = 1.0f; // max saturation
        hsv[2] = 1.0f; // max value
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.HSVToColor(hsv));
        RectF rect = new RectF(x - dpToPixels(6), dpToPixels(3), x + dpToPixels(6), height - dpToPixels(3));
        canvas.drawRoundRect(rect, dpToPixels(3), dpToPixels(3), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getIconColor());
        paint.setStrokeWidth(GraphicsUtils.dpToPixelsF(getContext(), 2.5f));
        canvas.drawRoundRect(rect, dpToPixels(3), dpToPixels(3), paint);

        return mColorHueSeekBarBitmap;
    }

    /**
     * Shared by drawing and touch mapping so marker position and touch hue line up.
     */
    private int getColorHuePickerLeftRightPadding() {
        return dpToPixels(16);
    }

    /**
     * Settings hold the colour as a string; it is parsed with white as the fallback.
     */
    private int getTextColorAsInt() {
        return GraphicsUtils.parseColor(getSettings().getTextColor(), Color.WHITE);
    }

    /**
     * colorToHSV reports saturation 0 for a colour with value 0, which would move the picker
     * marker to the left edge; the last picked saturation is used instead.
     */
    private float[] getTextColorAsHsv() {
        float[] hsv = new float[3];
        Color.colorToHSV(getTextColorAsInt(), hsv);
        if (hsv[2] == 0)
            hsv[1] = mColorSaturation;
        return hsv;
    }

    /**
     * Create a bitmap to show a row of all hues
     * @return bitmap one pixel high with one pixel per hue
     */
    private Bitmap createColorHuePickerBitmap() {
        // Create source bitmap
        Bitmap srcBitmap = Bitmap.createBitmap(361, 1, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[361];
        int i = 0;
        float hsv[] = new float[3];
        hsv[1] = 1.0f; // saturation. max
        hsv[2] = 1.0f; // value. max

        for (int h = 0; h <= 360; h++) {
            hsv[0] = (float) h;
            int color = Color.HSVToColor(hsv);
            pixels[i] = color;
            i++;
        }

        // Set the pixels on the bitmap
        srcBitmap.setPixels(pixels, 0, 361, 0, 0, 361, 1);

        return srcBitmap;
    }

    private float getMinTextSize() {
        // Lower end of the text size slider; getMaxTextSize is the upper end.
        return 3.0f;
    }

    private float getMaxTextSize() {
        return mMaxTextSize;
    }

    /**
     * Needs mBitmap to exist; the measurement uses the same settings, typefaces and text as
     * drawing.
     */
    private int getTotalHeightOfTextOnImage() {
        // Because total height changes on image width, set actual image dimensions to make realistic measurement
        getSettings().setImageWidth(mBitmap.getWidth());
        getSettings().setImageHeight(mBitmap.getHeight());
        return getImageManager().getTotalHeightOfTextOnImage(getSettings(), mTypefaces, mText, mReferenceText);
    }

    /**
     * Joins every setting that changes the text layer's pixels with "|" into one key. A setting
     * that affects the web render but is missing here would let an outdated bitmap count as fresh,
     * so this list should follow buildWebRendererSettingsJson. Background adjustments are left out
     * because the text layer is drawn separately over them.
     */
    private String buildWebRenderKey(TextOnImageSettings settings, String text, String referenceText) {
        return settings.getImageWidth() + "|" +
                settings.getImageHeight() + "|" +
                settings.getX() + "|" +
                settings.getYInPixels() + "|" +
                settings.getYUnit() + "|" +
                settings.getVerticalAlignment() + "|" +
                settings.getTextWidth() + "|" +
                settings.getTextAlignment() + "|" +
                settings.getLineSpacing() + "|" +
                settings.getLineSpacingUnit() + "|" +
                settings.getMaxLines() + "|" +
                settings.getTextColor() + "|" +
                settings.getTextOpacity() + "|" +
                settings.getTextFontFamily() + "|" +
                settings.getTextSizeInPixels() + "|" +
                settings.getLetterSpacing() + "|" +
                settings.isBold() + "|" +
                settings.isItalic() + "|" +
                settings.getShadowEffect() + "|" +
                settings.getShadowSize() + "|" +
                settings.isReferenceDisplayed() + "|" +
                settings.isReferenceBold() + "|" +
                settings.isReferenceItalic() + "|" +
                settings.getReferenceTextSize() + "|" +
                text + "|" +
                referenceText;
    }

    /**
     * Skips keys already rendered or in flight. During a drag only one request runs at a time and
     * requests are spaced at least 40 ms apart; a waiting key replaces any older one. Example:
     * last dispatch at 1000 ms and now 1025 gives elapsed 25, so the key is sent in 15 ms. Outside
     * a drag the request is sent at once and supersedes any pending one.
     */
    private void requestWebTextRender(String renderKey) {
        if (mWebTextRenderer == null) {
            return;
        }

        // Avoid queueing duplicate work for the same render input.
        if (renderKey.equals(mLastWebRenderKey) || renderKey.equals(mPendingWebRenderKey)) {
            return;
        }

        if (mIsDraggingText) {
            // While user drags, keep only one pending key and throttle dispatch.
            if (mPendingWebRenderRequestId > 0) {
                mQueuedWebRenderKey = renderKey;
                return;
            }

            final long minRenderIntervalMs = 40;
            long elapsed = SystemClock.uptimeMillis() - mLastWebRenderRequestTimeMs;
            if (elapsed < minRenderIntervalMs) {
                mQueuedWebRenderKey = renderKey;
                scheduleQueuedWebRender(minRenderIntervalMs - elapsed);
                return;
            }
        }

        dispatchWebTextRenderRequest(renderKey);
    }

    /**
     * The payload's requestId was built as the current counter plus one before the increment, so
     * it equals the id recorded here.
     */
    private void dispatchWebTextRenderRequest(String renderKey) {
        String payloadJson = buildWebRendererPayloadJson();
        if (StringUtils.isBlank(payloadJson)) {
            return;
        }

        int requestId = ++mCurrentWebRenderRequestId;
        mPendingWebRenderRequestId = requestId;
        mPendingWebRenderKey = renderKey;
        mLastWebRenderRequestTimeMs = SystemClock.uptimeMillis();

        mWebTextRenderer.render(requestId, payloadJson, new TextOnImageWebRenderer.Listener() {
            @Override
            public void onRenderSuccess(int callbackRequestId, Bitmap bitmap, int textHeight) {
                // A result for a superseded request is recycled and ignored, so only the newest
                // input can replace the displayed text layer.
                if (callbackRequestId != mPendingWebRenderRequestId) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    return;
                }

                mPendingWebRenderRequestId = 0;
                mLastWebRenderKey = mPendingWebRenderKey;
                mPendingWebRenderKey = null;

                recycleWebTextBitmap();
                mWebTextBitmap = bitmap;
                mWebTextHeight = textHeight;
                // The redraw finds the key it just stored and draws this bitmap as fresh, then any
                // queued key is sent.
                redrawImage();

                dispatchQueuedWebRenderIfAny();
            }

            @Override
            public void onRenderFailure(int callbackRequestId) {
                // -1 means the failed request could not be identified
                if (callbackRequestId == -1 || callbackRequestId == mPendingWebRenderRequestId) {
                    mPendingWebRenderRequestId = 0;
                    mPendingWebRenderKey = null;
                }
                dispatchQueuedWebRenderIfAny();
            }
        });
    }

    /**
     * Posts at most one delayed dispatch on the image view, with a delay of at least 1 ms; without
     * an image view nothing is scheduled.
     */
    private void scheduleQueuedWebRender(long delayMs) {
        if (mQueuedWebRenderRunnable != null) {
            return;
        }

        if (mImageView == null) {
            return;
        }

        mQueuedWebRenderRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared before dispatching so a new delay can be scheduled if the queued key
                // gets throttled again.
                mQueuedWebRenderRunnable = null;
                dispatchQueuedWebRenderIfAny();
            }
        };

        mImageView.postDelayed(mQueuedWebRenderRunnable, Math.max(1, delayMs));
    }

    /**
     * Sends the waiting key once nothing is in flight; the key is taken out of the queue first and
     * dropped if it equals the last rendered key. requestWebTextRender may queue it again if a
     * drag is still being throttled.
     */
    private void dispatchQueuedWebRenderIfAny() {
        if (mPendingWebRenderRequestId > 0) {
            return;
        }

        if (StringUtils.isBlank(mQueuedWebRenderKey)) {
            return;
        }

        String queuedKey = mQueuedWebRenderKey;
        mQueuedWebRenderKey = null;

        if (queuedKey.equals(mLastWebRenderKey)) {
            return;
        }

        requestWebTextRender(queuedKey);
    }

    /**
     * Payload with the text, the reference, layout settings and font files; a JSON error yields an
     * empty string, which the dispatcher treats as nothing to send.
     */
    private String buildWebRendererPayloadJson() {
        try {
            TextOnImageSettings settings = getSettings();
            JSONObject payload = new JSONObject();
            payload.put("requestId", mCurrentWebRenderRequestId + 1);
            payload.put("text", mText);
            payload.put("reference", mReferenceText);
            payload.put("settings", buildWebRendererSettingsJson(settings));
            payload.put("fontInfo", buildWebRendererFontInfoJson(settings));
            return payload.toString();
        }
        catch (JSONException ex) {
            return "";
        }
    }

    /**
     * Enums are written by name; position and size are sent in pixels where settings provide them,
     * and horizontal position and width as percentages.
     */
    private JSONObject buildWebRendererSettingsJson(TextOnImageSettings settings) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("imageWidth", settings.getImageWidth());
        obj.put("imageHeight", settings.getImageHeight());
        obj.put("xPercent", settings.getX());
        obj.put("yPx", settings.getYInPixels());
        obj.put("yUnit", settings.getYUnit().name());
        obj.put("verticalAlignment", settings.getVerticalAlignment().name());
        obj.put("textWidthPercent", settings.getTextWidth());
        obj.put("textAlignment", settings.getTextAlignment().name());
        obj.put("lineSpacing", settings.getLineSpacing());
        obj.put("lineSpacingUnit", settings.getLineSpacingUnit().name());
        obj.put("maxLines", settings.getMaxLines());
        obj.put("textColor", settings.getTextColor());
        obj.put("textOpacity", settings.getTextOpacity());
        obj.put("textSizePx", settings.getTextSizeInPixels());
        obj.put("letterSpacing", settings.getLetterSpacing());
        obj.put("bold", settings.isBold());
        obj.put("italic", settings.isItalic());
        obj.put("shadowEffect", settings.getShadowEffect().name());
        obj.put("shadowSize", settings.getShadowSize());
        obj.put("referenceDisplayed", settings.isReferenceDisplayed());
        obj.put("referenceBold", settings.isReferenceBold());
        obj.put("referenceItalic", settings.isReferenceItalic());
        obj.put("referenceTextSizePercent", settings.getReferenceTextSize());
        return obj;
    }

    /**
     * Finds the four weight and style variants of the family. A variant whose file is the same as
     * the regular file, ignoring case, is blanked, so only distinct files are listed; the
     * right-to-left flag comes from the regular variant.
     */
    private JSONObject buildWebRendererFontInfoJson(TextOnImageSettings settings) throws JSONException {
        String family = settings.getTextFontFamily();
        Font regular = getConfig().getFonts().getFont(family, "normal", "normal");
        Font bold = getConfig().getFonts().getFont(family, "bold", "normal");
        Font italic = getConfig().getFonts().getFont(family, "normal", "italic");
        Font boldItalic = getConfig().getFonts().getFont(family, "bold", "italic");

        String regularFile = getFilenameForWebRenderer(regular);
        String boldFile = getFilenameForWebRenderer(bold);
        String italicFile = getFilenameForWebRenderer(italic);
        String boldItalicFile = getFilenameForWebRenderer(boldItalic);

        if (StringUtils.isNotBlank(regularFile)) {
            if (regularFile.equalsIgnoreCase(boldFile)) {
                boldFile = "";
            }
            if (regularFile.equalsIgnoreCase(italicFile)) {
                italicFile = "";
            }
            if (regularFile.equalsIgnoreCase(boldItalicFile)) {
                boldItalicFile = "";
            }
        }

        JSONObject obj = new JSONObject();
        obj.put("cssFamily", family);
        obj.put("regularFile", regularFile);
        obj.put("boldFile", boldFile);
        obj.put("italicFile", italicFile);
        obj.put("boldItalicFile", boldItalicFile);
        obj.put("rtl", regular != null && regular.isRtl());
        return obj;
    }

    /**
     * Only the bare file name is sent; a missing font or filename yields an empty string.
     */
    private String getFilenameForWebRenderer(Font font) {
        if (font == null || StringUtils.isBlank(font.getFilename())) {
            return "";
        }
        return StringUtils.filenameWithoutPath(font.getFilename());
    }

    private TextOnImageSettings getSettings() {
        return mSettings;
    }

    /**
     * When no background was chosen yet, a random one from the background collection is stored in
     * settings, so later redraws keep that same image.
     */
    private String getBackgroundImageFilename() {
        if (!getSettings().hasImageFilename()) {
            Images backgroundImages = getBackgroundImages();
            if (!backgroundImages.isEmpty()) {
                Random r = new Random();
                int index = r.nextInt(backgroundImages.size());
                getSettings().setImageFilename(FileLocation.ASSETS, backgroundImages.get(index).getFilename());
            }
        }
        return getSettings().getImageFilename();
    }

    private String getWatermarkImageFilename() {
        String filename = null;
        Images watermarkImages = getConfig().getImageCollections().getImages("watermark");
        if (watermarkImages != null && !watermarkImages.isEmpty()) {
            // Only the first image in the watermark collection is ever used.
            Image image = watermarkImages.get(0); // We just take the first one
            filename = image.getFilename();
        }
        return filename;
    }

    /**
     * Linear map from progress 0 to 100 onto the range. Example: progress 25 in -20 to 100 gives
     * -20 + 30 = 10.
     */
    private float getFloatValueFromSeekBar(int progress, float minValue, float maxValue) {
        float range = maxValue - minValue;
        return minValue + ((progress * range) / 100.0f);
    }

    /**
     * The cast truncates toward zero. Example: contrast range -80 to 80 at progress 33 gives
     * -27.2, which becomes -27.
     */
    private int getIntValueFromSeekBar(int progress, float minValue, float maxValue) {
        return (int) getFloatValueFromSeekBar(progress, minValue, maxValue);
    }

    /**
     * Limits width so the text ends inside the right edge and at most 97 percent, then shifts x so
     * the aligned side stays fixed, never below 0. Example: x 10, width 60 becoming 80 with centre
     * alignment: the limit is 90, the change is 20 and x moves to 0; with right alignment x would
     * be 10 - 20, clamped to 0.
     */
    private void updateWidthAndXAfterWidthChanged(float width) {
        TextOnImageSettings settings = getSettings();
        float maxWidth = Math.min(100.0f - settings.getX(), 100 - 3.0f);
        width = Math.min(width, maxWidth);
        float widthChange = width - settings.getTextWidth();
        settings.setTextWidth(width);
        switch (settings.getTextAlignment()) {
            case CENTER: {
                // Left side move half of the width change to left so that center stays the same
                float x = Math.max(settings.getX() - (widthChange / 2), 0.0f);
                settings.setX(x);
                break;
            }
            case RIGHT: {
                // Left side move all the width change to left so that right alignment stays the same
                float x = Math.max(settings.getX() - widthChange, 0.0f);
                settings.setX(x);
                break;
            }
            default:
                // Keep x the same
                break;
        }
    }

    /**
     * Tell the parent to edit the text of the current image
     */
    private void editText() {
        // Only edit the text if the book collection allows it
        if (mBookCollection != null) {
            Features bcFeatures = mBookCollection.getFeatures();
            if (bcFeatures.hasFeature("bc-allow-text-on-image-edit-text")) {
                mTextOnImageListener.onEditTextOnImage(mBookCollection, mBook, mText, mReferenceText);
            }
        }
    }

    /**
     * Update the text for the image being edited and refresh the image
     * @param text new text
     * @param referenceText new reference text
     */
    public void updateTextAfterEditing(String text, String referenceText) {
        mText = text;
        mReferenceText = referenceText;

        // Store the new text in the arguments
        Bundle args = getArguments();
        if (args != null) {
            args.putString("text", mText);
            args.putString("ref-text", mReferenceText);
        }

        // Redraw the image
        redrawImage();
    }

    /**
     * Answers from the stored argument string rather than from mReference, which is built even
     * when that argument is absent.
     */
    public boolean hasReference() {
        boolean result = false;
        Bundle args = getArguments();
        if (args != null) {
            String refStr = args.getString("reference");
            result = StringUtils.isNotBlank(refStr);
        }
        return  result;
    }

    public boolean hasReferenceText() {
        return StringUtils.isNotBlank(mReferenceText );
    }

    /**
     * Maps menu button ids to share or save of the image or video; ids not listed are ignored.
     */
    public void onPopupMenuItemClick(int buttonId) {
        switch (buttonId) {
            case 200:
                shareImage();
                break;
            case 201:
                shareVideo();
                break;
            case 202:
                saveImage();
                break;
            case 203:
                saveVideo();
                break;
        }
    }

    /**
     * Conversions between percent of the composite bitmap and its pixels, used by drag handling;
     * all need mBitmap. Example: 3 percent of a 1080-wide bitmap is 32 pixels after truncation.
     */
    private int xPercentToPixels(float percent) {
        return (int)(percent * mBitmap.getWidth() / 100.0f);
    }

    public float xPixelsToPercent(int pixels) {
        return (float)(pixels * 100.0 / mBitmap.getWidth());
    }

    public int yPercentToPixels(float percent) {
        return (int)(percent * mBitmap.getHeight() / 100.0f);
    }

    public float yPixelsToPercent(int pixels) {
        return (float)(pixels * 100.0 / mBitmap.getHeight());
    }

    /**
     * Implemented by the host activity: one call to start editing the text, one to pass on a
     * background image picked with the photo picker.
     */
    public interface OnTextOnImageListener {
        void onEditTextOnImage(BookCollection bookCollection, Book book, String text, String referenceText);
        void onBackgroundImageSelected(String imageFilename);
    }

    /**
     * Handles one-finger dragging of the text and double-tap to edit.
     */
    private class MoveTextGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is what makes the detector go on to deliver scroll and
            // double-tap events.
            return true;
        }

        /**
         * Scroll distances are the previous position minus the current one, so subtracting them
         * moves the text with the finger. View pixels are scaled to bitmap pixels; example: a
         * 1080-wide bitmap in a 360-wide view gives a scale of 3, so a 10-pixel drag to the right
         * moves x by 30 bitmap pixels.
         */
        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            // Ignore if scaling
            if (!mScaling) {
                if (mBitmap != null) {
                    TextOnImageSettings settings = getSettings();

                    // Get the scale factor for image
                    // mBitmap will be larger than the scaled image view
                    float scale = (float)mBitmap.getWidth() / mImageView.getWidth();

                    // x is held at least at the left margin and at most where the text width plus
                    // the margin still fits on the right.
                    int x = Math.max(xPercentToPixels(settings.getX()) - (int) (distanceX * scale), xPercentToPixels(MARGIN_PERCENT));
                    float xPercent = Math.min(xPixelsToPercent(x), 100 - settings.getTextWidth() - MARGIN_PERCENT);
                    settings.setX(xPercent);

                    int y = Math.max(yPercentToPixels(settings.getY()) - (int) (distanceY * scale), yPercentToPixels(MARGIN_PERCENT));
                    // y is held below the top margin and high enough that the text block's height
                    // plus the margin fits at the bottom, never below 0.
                    y = Math.min(y, Math.max( 0, mBitmap.getHeight() - mTextHeight - yPercentToPixels(MARGIN_PERCENT)));
                    settings.setY(MeasurementUnit.PERCENT, yPixelsToPercent(y));

                    // When user drags the text, set alignment to none
                    settings.setVerticalAlignment(VerticalAlignment.NONE);

                    redrawImage();
                }
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double tap opens text editing when the book collection allows it.
            editText();
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }
    }

    /**
     * Pinch changes the text width rather than the font size; while it runs, mScaling keeps
     * onScroll from moving the text.
     */
    private class ScaleTextGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            TextOnImageSettings settings = getSettings();

            // Change the text width based on scale factor
            float width = settings.getTextWidth();
            // Width is multiplied by the incremental factor. Example: 50 percent at a factor of
            // 1.2 becomes 60, then goes through the same limits and anchor shift as the slider.
            width *= detector.getScaleFactor();

            updateWidthAndXAfterWidthChanged(width);
            updateTextWidthSeekbar();

            redrawImage();

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mScaling = false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mScaling = true;
            return true;
        }
    }
}
