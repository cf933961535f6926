package org.renvaren.app.android.scripture.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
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
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.ImageManager;
import org.renvaren.app.android.common.PermissionManager;
import org.renvaren.app.android.common.components.CustomSeekBar;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.FontListAdapter;
import org.renvaren.app.android.common.components.SharingManager;
import org.renvaren.app.android.common.fragment.MessageDialogInfo;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.common.utils.Typefaces;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.adapter.BackgroundImageGridAdapter;
import org.renvaren.app.android.scripture.adapter.TextOnImageTabInfo;
import org.renvaren.app.android.scripture.adapter.TextOnImageTabsAdaptor;
import org.renvaren.app.android.scripture.components.FastBlurTransformation;
import org.renvaren.app.android.scripture.notification.NotificationsManager;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.FileLocation;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.MeasurementUnit;
import org.renvaren.app.lib.common.config.ShadowEffect;
import org.renvaren.app.lib.common.config.TextAlignment;
import org.renvaren.app.lib.common.config.TextOnImageSettings;
import org.renvaren.app.lib.common.config.VerticalAlignment;
import org.renvaren.app.lib.common.utils.PointXY;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.FontChoice;
import org.renvaren.app.lib.scripture.config.ImagePosition;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Reference;

/**
 * Editor for placing a passage and its reference on a background image. It keeps a chain of cached
 * bitmaps: source, then blurred, then colour-adjusted, then the composited mBitmap shown in the
 * view. Each stage is rebuilt only when the settings that feed it change against
 * mPrevUsedSettings.
 */
public class TextOnImageFragment extends BaseFragment {
    /**
     * Root of the inflated layout. Tabs are looked up from it, and it is the host handed to the
     * web renderer, which is only created when this view is a ViewGroup.
     */
    private View mLayoutView;
    private ImageView mImageView;
    /**
     * Current text drawn on the image. Only the case buttons and updateTextAfterEditing change it,
     * and the case buttons keep every word boundary in place.
     */
    private String mText;
    /**
     * Text as first supplied or last edited. Lowercasing a word checks this copy to decide whether
     * the word should keep an initial capital.
     */
    private String mOriginalText;
    /**
     * Reference line drawn with the text. When it is blank, the reference tab is not built.
     */
    private String mReferenceText;
    private BookCollection mBookCollection;
    private Book mBook;
    /**
     * Parsed from the "reference" argument. The book collection, the book, file names and share
     * deep links are all looked up from it.
     */
    private Reference mReference;
    /**
     * The one settings object that every control mutates and every drawing step reads.
     * mPrevUsedSettings is a copy taken at the end of the last completed redraw, and setting it to
     * null forces blur and colour adjustment to be rebuilt.
     */
    private TextOnImageSettings mSettings;
    private TextOnImageSettings mPrevUsedSettings;
    /**
     * Handles drags and double taps on the image. Created after the touch listener is set, but the
     * listener only calls it when a touch arrives.
     */
    private GestureDetectorCompat mMoveTextDetector;
    private ScaleGestureDetector mScaleTextDetector;
    /**
     * Final composited image shown in mImageView and written out by save and share. Its width and
     * height are copied into the settings before any text is measured or drawn.
     */
    private Bitmap mBitmap;
    /**
     * Decoded background. clearBitmaps recycles it and sets it to null, and the next redrawImage
     * then reloads it from the file named in the settings.
     */
    private Bitmap mSourceBackgroundBitmap;
    private Bitmap mTransformedBackgroundBitmap; // blurred version
    private Bitmap mAdjustedBackgroundBitmap; // contrast, brightness, saturation adjusted version
    /**
     * Loaded once from assets on the first redraw that has a watermark, and reused for every later
     * redraw until the color picker bitmaps are recycled.
     */
    private Bitmap mWatermarkBitmap;
    /**
     * A 361x1 strip of hues at full saturation and value. Both hue bars stretch this same bitmap
     * into their tracks.
     */
    private Bitmap mSourceHueBitmap;
    /**
     * Hue bar image for the text colour. It is created at the first width it is drawn with and
     * then redrawn in place.
     */
    private Bitmap mColorHueSeekBarBitmap;
    /**
     * 101x101 saturation/value grid for the current text hue, stretched into mColorPicker each
     * time the picker is redrawn.
     */
    private Bitmap mColorPickerSourceBitmap;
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
    /**
     * Every slider icon created by addSeekBar is kept here, so a theme change can retint all of
     * them at once.
     */
    private List<ImageView> mSeekBarIconViews = new ArrayList<>();
    private FontListAdapter mFontListAdapter;
    private Typefaces mTypefaces;
    /**
     * Used by onScroll as the lower limit of a vertical drag, so the text block stays above the
     * bottom margin. It comes from the web render or from native drawing, whichever drew the text
     * last.
     */
    private int mTextHeight; // total height of text in pixels
    private BackgroundImageGridAdapter mBackgroundImageGridAdapter;
    /**
     * When true, the next redraw that has text runs the fit pass, which sets the text size and the
     * slider maximum. refitTextOnNextRedraw sets it again after a background change.
     */
    private boolean mIsFirstTime = true;
    /**
     * Upper end of the text size slider. Starts at 13 and is replaced by the size measured in the
     * fit pass.
     */
    private float mMaxTextSize = 13;
    /**
     * Hue of the text picker in degrees, 0..360. Kept apart from the colour itself because a grey
     * or black colour gives no usable hue when it is converted back to HSV.
     */
    private int mColorHue = 0;
    /**
     * Last saturation picked for the text colour. getTextColorAsHsv falls back to it when the
     * colour is black, which has no saturation of its own.
     */
    private float mColorSaturation = 0.0f;
    /**
     * Index of the tab that is open. It is compared with mHighlightWordsTabPosition to decide
     * whether a tap on the image selects a word.
     */
    private int mCurrentTabPosition = 0;
    /**
     * Where the current touch went down, in view pixels. updateImageTouchState compares later
     * moves with this point against the touch slop.
     */
    private float mTouchDownX = 0.0f;
    private float mTouchDownY = 0.0f;
    private boolean mTouchMoved = false;
    /**
     * True between onScaleBegin and onScaleEnd. While it is set, drags do not move the text and
     * taps do not select words.
     */
    private boolean mScaling = false;
    /**
     * Guard that drops redraw requests while one is still running, including one that waits for
     * Glide to finish a blur.
     */
    private boolean mRedrawingInProgress = false;

    private OnTextOnImageListener mTextOnImageListener = null;
    /**
     * Registered only when the photo picker is available. Otherwise it stays null and the
     * get-content intent is used.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> mPhotoPicker;
    /**
     * Null whenever the web renderer cannot be used or failed to start, and then all text is drawn
     * natively.
     */
    private TextOnImageWebRenderer mWebTextRenderer;
    /**
     * Last text layer returned by the web renderer. It is drawn only when its size equals
     * mBitmap's, and it is recycled whenever it is replaced or dropped.
     */
    private Bitmap mWebTextBitmap;
    private int mWebTextHeight = 0;
    /**
     * Counter that gives each web request a new id. mPendingWebRenderRequestId holds the id of the
     * request in flight, and 0 means none is in flight.
     */
    private int mCurrentWebRenderRequestId = 0;
    private int mPendingWebRenderRequestId = 0;
    /**
     * Render key of the bitmap in mWebTextBitmap. mPendingWebRenderKey is the key of the request
     * in flight and becomes the last key only when that request succeeds.
     */
    private String mLastWebRenderKey = null;
    private String mPendingWebRenderKey = null;
    /**
     * True while any pointer is down on the image. In that state, web requests are sent one at a
     * time and at least 40 ms apart.
     */
    private boolean mIsDraggingText = false;
    /**
     * Newest key that could not be sent yet. Each new key replaces the one before it, so only the
     * latest layout is rendered once the renderer is free.
     */
    private String mQueuedWebRenderKey = null;
    /**
     * Uptime of the last dispatched web request, used for the 40 ms spacing during a drag.
     */
    private long mLastWebRenderRequestTimeMs = 0;
    /**
     * The single delayed runnable that sends the queued key. It is removed from the image view
     * whenever the web state is cleared.
     */
    private Runnable mQueuedWebRenderRunnable = null;

    /**
     * Request code for the get-content fallback. The result is delivered to the host activity,
     * since the intent is started through Activity.startActivityForResult.
     */
    public static final int REQUEST_IMAGE_FROM_GALLERY = 2000;
    /**
     * Every flattened setting is stored under a key with this prefix, such as "settings-x" or
     * "settings-image-blur".
     */
    private static final String ARG_SETTINGS_PREFIX = "settings-";
    /**
     * SUPPLIED is set whenever settings are flattened into the arguments. EXTERNAL is set only by
     * the newInstance overload that takes settings, and it asks onCreateView to refit the text
     * size.
     */
    private static final String ARG_SETTINGS_SUPPLIED = ARG_SETTINGS_PREFIX + "supplied";
    private static final String ARG_SETTINGS_EXTERNAL = ARG_SETTINGS_PREFIX + "external";

    /**
     * Minimum gap, in percent of the image, that onScroll keeps between the text block and the
     * image edges.
     */
    private static final int MARGIN_PERCENT = 3;
    // Height required for tabs and controls under them.
    private static final int SETTINGS_HEIGHT_DP = 220;
    /**
     * Action codes passed to makeImage and makeVideo and back through the video callback. Share
     * picks request code 205 and the share strings, and anything else is handled as a save.
     */
    private static final int ACTION_SAVE = 1;
    private static final int ACTION_SHARE = 2;
    /**
     * Stores the text under both "text" and "original-text". Later case changes rewrite only
     * "text", so the untouched original can still be checked for initial capitals. The reference
     * is stored as its USFM string and only when it is given.
     */
    public static TextOnImageFragment newInstance(Reference reference, String text, String refText) {
        TextOnImageFragment fragment = new TextOnImageFragment();

        Bundle args = new Bundle();
        args.putString("text", text);
        args.putString("original-text", text);
        args.putString("ref-text", refText);
        if (reference != null) {
            args.putString("reference", reference.getUsfmReferenceString());
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Same as the plain overload, but it also flattens the given settings and flags them as
     * external. onCreateView then resets the text size and lets the fit pass choose it.
     */
    public static TextOnImageFragment newInstance(Reference reference, String text, String refText, TextOnImageSettings settings) {
        TextOnImageFragment fragment = newInstance(reference, text, refText);
        Bundle args = fragment.getArguments();
        if (args != null && settings != null) {
            putSettingsInArgs(args, settings);
            args.putBoolean(ARG_SETTINGS_EXTERNAL, true);
        }
        return fragment;
    }

    /**
     * Writes every setting needed to rebuild the editor. Enums are stored by name and read back
     * with getEnumArg, and the per-word highlight maps are stored as "index=value;..." strings. It
     * is called again before editing and after case changes, so a rebuilt view restores the latest
     * state.
     */
    private static void putSettingsInArgs(Bundle args, TextOnImageSettings settings) {
        args.putBoolean(ARG_SETTINGS_SUPPLIED, true);
        args.putFloat(ARG_SETTINGS_PREFIX + "x", settings.getX());
        args.putFloat(ARG_SETTINGS_PREFIX + "y", settings.getY());
        args.putString(ARG_SETTINGS_PREFIX + "y-unit", settings.getYUnit().name());
        args.putString(ARG_SETTINGS_PREFIX + "vertical-alignment", settings.getVerticalAlignment().name());
        args.putFloat(ARG_SETTINGS_PREFIX + "text-width", settings.getTextWidth());
        args.putBoolean(ARG_SETTINGS_PREFIX + "has-text-area", settings.hasTextArea());
        args.putFloat(ARG_SETTINGS_PREFIX + "text-area-height", settings.getTextAreaHeight());
        args.putString(ARG_SETTINGS_PREFIX + "text-alignment", settings.getTextAlignment().name());
        args.putInt(ARG_SETTINGS_PREFIX + "line-spacing", settings.getLineSpacing());
        args.putString(ARG_SETTINGS_PREFIX + "line-spacing-unit", settings.getLineSpacingUnit().name());
        args.putString(ARG_SETTINGS_PREFIX + "text-color", settings.getTextColor());
        args.putInt(ARG_SETTINGS_PREFIX + "text-opacity", settings.getTextOpacity());
        args.putString(ARG_SETTINGS_PREFIX + "highlight-words-color", settings.getHighlightWordsColor());
        args.putInt(ARG_SETTINGS_PREFIX + "highlight-words-opacity", settings.getHighlightWordsOpacity());
        args.putString(ARG_SETTINGS_PREFIX + "highlighted-word-colors", encodeHighlightedWordColors(settings));
        args.putString(ARG_SETTINGS_PREFIX + "highlighted-word-opacities", encodeHighlightedWordOpacities(settings));
        args.putFloat(ARG_SETTINGS_PREFIX + "text-size", settings.getTextSize());
        args.putString(ARG_SETTINGS_PREFIX + "text-size-unit", settings.getTextSizeUnit().name());
        args.putBoolean(ARG_SETTINGS_PREFIX + "reduce-text-size-to-fit", settings.isReduceTextSizeToFit());
        args.putFloat(ARG_SETTINGS_PREFIX + "letter-spacing", settings.getLetterSpacing());
        args.putBoolean(ARG_SETTINGS_PREFIX + "bold", settings.isBold());
        args.putBoolean(ARG_SETTINGS_PREFIX + "italic", settings.isItalic());
        args.putString(ARG_SETTINGS_PREFIX + "shadow-effect", settings.getShadowEffect().name());
        args.putFloat(ARG_SETTINGS_PREFIX + "shadow-size", settings.getShadowSize());
        args.putBoolean(ARG_SETTINGS_PREFIX + "reference-displayed", settings.isReferenceDisplayed());
        args.putBoolean(ARG_SETTINGS_PREFIX + "reference-bold", settings.isReferenceBold());
        args.putBoolean(ARG_SETTINGS_PREFIX + "reference-italic", settings.isReferenceItalic());
        args.putInt(ARG_SETTINGS_PREFIX + "reference-text-size", settings.getReferenceTextSize());
        args.putString(ARG_SETTINGS_PREFIX + "image-filename", settings.getImageFilename());
        args.putString(ARG_SETTINGS_PREFIX + "image-location", settings.getImageFileLocation().name());
        args.putInt(ARG_SETTINGS_PREFIX + "image-brightness", settings.getImageBrightness());
        args.putInt(ARG_SETTINGS_PREFIX + "image-contrast", settings.getImageContrast());
        args.putInt(ARG_SETTINGS_PREFIX + "image-saturation", settings.getImageSaturation());
        args.putInt(ARG_SETTINGS_PREFIX + "image-blur", settings.getImageBlur());
    }

    @Override
    public int getPageMode() {
        return 75;
    }

    /**
     * Setup order matters here. Settings get their defaults and argument values before
     * initialiseFonts writes the font family into them. Tabs must exist before
     * initComponentsFromSettings pushes values into their controls. The image view is sized before
     * the first redraw.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_on_image, container, false);
        mLayoutView = view;

        Bundle args = getArguments();
        if (args != null) {
            mText = args.getString("text");
            mOriginalText = args.getString("original-text", mText);
            mReferenceText = args.getString("ref-text");
            String refStr = args.getString("reference");
            // A Reference is built even when no "reference" argument was given, and the book
            // collection and book are looked up from its ids. mBook stays null when the collection
            // is not found.
            mReference = new Reference(refStr);
            mBookCollection = getLibrary().getBookCollectionFromId(mReference.getBookCollectionId());
            if (mBookCollection != null)
                mBook = mBookCollection.getBook(mReference.getBookId());
        }
        // Defaults first, then style values from the config, then any flattened settings from the
        // arguments, which override both.
        initialiseSettings();
        final boolean useSuppliedSettings = applyInitialSettingsFromArguments(args);
        final boolean useExternalSettings = args != null && args.getBoolean(ARG_SETTINGS_EXTERNAL, false);
        if (useExternalSettings)
            prepareExternalSettingsForEditor(args);
        // A null snapshot makes the first redraw run blur and colour adjustment from scratch.
        mPrevUsedSettings = null;
        initialiseFonts();
        initialisePhotoPicker();

        lockOrientationPortrait();

        mImageView = (ImageView)view.findViewById(R.id.imgView);
        mImageView.setAdjustViewBounds(true);
        // Touch state is updated before the detectors run, so the tap check sees whether the
        // finger moved. The highlight check runs after the scale detector, so mScaling is current.
        // Returning true keeps the whole gesture on the image view.
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                updateImageTouchState(motionEvent);
                updateDraggingState(motionEvent);
                mMoveTextDetector.onTouchEvent(motionEvent);
                mScaleTextDetector.onTouchEvent(motionEvent);
                if (shouldHandleHighlightWordTap(motionEvent)) {
                    highlightWordAtTap(motionEvent);
                }
                return true;
            }
        });
        mMoveTextDetector = new GestureDetectorCompat(mImageView.getContext(), new MoveTextGestureListener());
        mScaleTextDetector = new ScaleGestureDetector(mImageView.getContext(), new ScaleTextGestureListener());

        // Must come before initComponentsFromSettings, which updates the buttons, sliders and
        // pickers these tabs create.
        initTabs();
        initComponentsFromSettings();
        initialiseWebTextRenderer();
        // Fit the text on first draw unless the settings were supplied by this editor.
        mIsFirstTime = !useSuppliedSettings || useExternalSettings;

        // Sizing the image view before the first redraw lets the first bitmap be shown at its
        // final height.
        resizeImageView();
        redrawImage();

        return view;
    }

    /**
     * The new settings start from the defaults of TextOnImageSettings. Bold is set only when
     * font-weight is exactly "bold", italic only when font-style is exactly "italic", and the
     * colour only when a non-blank colour is configured, parsed with white as the fallback.
     */
    private void initialiseSettings() {
        mSettings = new TextOnImageSettings();
        String fontWeight = getConfig().getStylePropertyValue("ui.text-on-image", "font-weight");
        if (StringUtils.isNotBlank(fontWeight) && fontWeight.equals("bold")) {
            mSettings.setBold(true);
        }
        String fontStyle = getConfig().getStylePropertyValue("ui.text-on-image", "font-style");
        if (StringUtils.isNotBlank(fontStyle) && fontStyle.equals("italic")) {
            mSettings.setItalic(true);
        }
        String color = getConfig().getStylePropertyColorValue("ui.text-on-image", "color");
        if (StringUtils.isNotBlank(color)) {
            int colorValue = GraphicsUtils.parseColor(color, Color.WHITE);
            mSettings.setTextColor(colorValue);
        }
    }

    /// Return whether supplied settings were present and applied.
    private boolean applyInitialSettingsFromArguments(Bundle args) {
        // Every value falls back to the current mSettings value when its key is missing, so a
        // partial bundle keeps the defaults for the rest. Y, line spacing and text size are read
        // with their unit, which defaults to PERCENT.
        boolean result = false;
        if (args != null && args.getBoolean(ARG_SETTINGS_SUPPLIED, false)) {
            result = true;

            mSettings.setX(args.getFloat(ARG_SETTINGS_PREFIX + "x", mSettings.getX()));
            // setY takes the unit first. A value saved in one unit is restored in that unit, so
            // the numbers keep their meaning.
            mSettings.setY(getEnumArg(args, ARG_SETTINGS_PREFIX + "y-unit", MeasurementUnit.PERCENT),
                args.getFloat(ARG_SETTINGS_PREFIX + "y", mSettings.getY()));
            // A missing or unknown alignment name gives NONE, so y is used as stored.
            mSettings.setVerticalAlignment(getEnumArg(args, ARG_SETTINGS_PREFIX + "vertical-alignment", VerticalAlignment.NONE));
            mSettings.setTextWidth(args.getFloat(ARG_SETTINGS_PREFIX + "text-width", mSettings.getTextWidth()));
            // The text area height is applied only when the flag says an area existed. Otherwise
            // the area from the defaults is left unchanged.
            if (args.getBoolean(ARG_SETTINGS_PREFIX + "has-text-area", false))
                mSettings.setTextAreaHeight(args.getFloat(ARG_SETTINGS_PREFIX + "text-area-height", mSettings.getTextAreaHeight()));
            mSettings.setTextAlignment(getEnumArg(args, ARG_SETTINGS_PREFIX + "text-alignment", TextAlignment.CENTER));
            mSettings.setLineSpacing(getEnumArg(args, ARG_SETTINGS_PREFIX + "line-spacing-unit", MeasurementUnit.PERCENT),
                args.getInt(ARG_SETTINGS_PREFIX + "line-spacing", mSettings.getLineSpacing()));
            mSettings.setTextColor(args.getString(ARG_SETTINGS_PREFIX + "text-color", mSettings.getTextColor()));
            mSettings.setTextOpacity(args.getInt(ARG_SETTINGS_PREFIX + "text-opacity", mSettings.getTextOpacity()));
            mSettings.setHighlightWordsColor(args.getString(ARG_SETTINGS_PREFIX + "highlight-words-color", mSettings.getHighlightWordsColor()));
            mSettings.setHighlightWordsOpacity(args.getInt(ARG_SETTINGS_PREFIX + "highlight-words-opacity", mSettings.getHighlightWordsOpacity()));
            // Colours must come before opacities. The opacity parser ignores words that have no
            // colour yet.
            applyHighlightedWordColorsFromArgs(args.getString(ARG_SETTINGS_PREFIX + "highlighted-word-colors", ""));
            applyHighlightedWordOpacitiesFromArgs(args.getString(ARG_SETTINGS_PREFIX + "highlighted-word-opacities", ""));
            mSettings.setTextSize(getEnumArg(args, ARG_SETTINGS_PREFIX + "text-size-unit", MeasurementUnit.PERCENT),
                args.getFloat(ARG_SETTINGS_PREFIX + "text-size", mSettings.getTextSize()));
            mSettings.setReduceTextSizeToFit(args.getBoolean(ARG_SETTINGS_PREFIX + "reduce-text-size-to-fit", mSettings.isReduceTextSizeToFit()));
            mSettings.setLetterSpacing(args.getFloat(ARG_SETTINGS_PREFIX + "letter-spacing", mSettings.getLetterSpacing()));
            mSettings.setBold(args.getBoolean(ARG_SETTINGS_PREFIX + "bold", mSettings.isBold()));
            mSettings.setItalic(args.getBoolean(ARG_SETTINGS_PREFIX + "italic", mSettings.isItalic()));
            mSettings.setShadowEffect(getEnumArg(args, ARG_SETTINGS_PREFIX + "shadow-effect", ShadowEffect.GLOW));
            mSettings.setShadowSize(args.getFloat(ARG_SETTINGS_PREFIX + "shadow-size", mSettings.getShadowSize()));
            mSettings.setReferenceDisplayed(args.getBoolean(ARG_SETTINGS_PREFIX + "reference-displayed", mSettings.isReferenceDisplayed()));
            mSettings.setReferenceBold(args.getBoolean(ARG_SETTINGS_PREFIX + "reference-bold", mSettings.isReferenceBold()));
            mSettings.setReferenceItalic(args.getBoolean(ARG_SETTINGS_PREFIX + "reference-italic", mSettings.isReferenceItalic()));
            mSettings.setReferenceTextSize(args.getInt(ARG_SETTINGS_PREFIX + "reference-text-size", mSettings.getReferenceTextSize()));
            mSettings.setImageBrightness(args.getInt(ARG_SETTINGS_PREFIX + "image-brightness", mSettings.getImageBrightness()));
            mSettings.setImageContrast(args.getInt(ARG_SETTINGS_PREFIX + "image-contrast", mSettings.getImageContrast()));
            mSettings.setImageSaturation(args.getInt(ARG_SETTINGS_PREFIX + "image-saturation", mSettings.getImageSaturation()));
            mSettings.setImageBlur(args.getInt(ARG_SETTINGS_PREFIX + "image-blur", mSettings.getImageBlur()));

            // The image is changed only for a non-blank name. Otherwise a random background is
            // picked later by getBackgroundImageFilename.
            String imageFilename = args.getString(ARG_SETTINGS_PREFIX + "image-filename");
            if (StringUtils.isNotBlank(imageFilename)) {
                FileLocation location = getEnumArg(args, ARG_SETTINGS_PREFIX + "image-location", FileLocation.ASSETS);
                mSettings.setImageFilename(location, imageFilename);
            }
        }
        return result;
    }

    /**
     * Clears the external flag in the arguments, so that a view recreated from the same arguments
     * does not refit again.
     */
    private void prepareExternalSettingsForEditor(Bundle args) {
        // Only the text size and the reduce-to-fit flag are reset. Position, colours, image and
        // other external values stay as supplied.
        TextOnImageSettings defaultSettings = new TextOnImageSettings();
        // Reset the text size so that the editor fits it, keeping the other external settings.
        mSettings.setTextSize(MeasurementUnit.PERCENT, defaultSettings.getTextSize());
        // The fit pass in doAfterTransformingBackgroundImage picks the size instead of this flag.
        mSettings.setReduceTextSizeToFit(false);
        args.putBoolean(ARG_SETTINGS_EXTERNAL, false);
    }

    /**
     * A missing, blank or unknown enum name falls back to defaultValue. That value is never null,
     * because its class is used to do the lookup.
     */
    private static <T extends Enum<T>> T getEnumArg(Bundle args, String key, T defaultValue) {
        // Enum.valueOf is case-sensitive, so the stored value must be exactly the constant name
        // that putSettingsInArgs wrote with name().
        T result = defaultValue;
        String value = args.getString(key);
        if (StringUtils.isNotBlank(value)) {
            try {
                result = Enum.valueOf(defaultValue.getDeclaringClass(), value);
            }
            catch (IllegalArgumentException e) {
                result = defaultValue;
            }
        }
        return result;
    }

    // Parse "wordIndex=color" entries separated by ';'
    private void applyHighlightedWordColorsFromArgs(String value) {
        // Blank input leaves the highlight colours untouched.
        if (StringUtils.isBlank(value)) {
            return;
        }
        // Example: "2=#ff0;x=1;5" sets word 2 to #ff0. The entry "x=1" fails the integer parse and
        // "5" has no '=', so both are skipped.
        String[] entries = value.split(";");
        for (String entry : entries) {
            // The split limit of 2 keeps any '=' inside the value. Entries without '=' and entries
            // whose index is not a number are ignored.
            String[] parts = entry.split("=", 2);
            if (parts.length == 2) {
                try {
                    int wordIndex = Integer.parseInt(parts[0]);
                    mSettings.setHighlightedWordColor(wordIndex, parts[1]);
                }
                catch (NumberFormatException e) {
                    // skip malformed entry
                }
            }
        }
    }

    // Parse "wordIndex=opacity" entries separated by ';' for words that already have a color
    private void applyHighlightedWordOpacitiesFromArgs(String value) {
        // Blank input leaves the opacities untouched.
        if (StringUtils.isBlank(value)) {
            return;
        }
        String[] entries = value.split(";");
        for (String entry : entries) {
            String[] parts = entry.split("=", 2);
            if (parts.length == 2) {
                try {
                    // Both sides must parse as integers. Example: "2=80" applies opacity 80 to
                    // word 2 only if the colour pass already gave word 2 a colour. "2=half" is
                    // skipped.
                    int wordIndex = Integer.parseInt(parts[0]);
                    int opacity = Integer.parseInt(parts[1]);
                    String color = mSettings.getHighlightedWordColor(wordIndex);
                    if (StringUtils.isNotBlank(color)) {
                        // The three-argument setter sets the colour again together with the
                        // opacity, so the word keeps its colour.
                        mSettings.setHighlightedWordColor(wordIndex, color, opacity);
                    }
                }
                catch (NumberFormatException e) {
                    // skip malformed entry
                }
            }
        }
    }

    /**
     * The image gets the height left after the action bar and SETTINGS_HEIGHT_DP of controls. If
     * that is at least the screen width, it uses WRAP_CONTENT instead, since a square image
     * already fits.
     */
    private void resizeImageView() {
        // Example: a 1080 px wide screen with 2200 px content height, a 150 px action bar and
        // 220dp = 660 px at density 3 leaves 1390 px, which is at least 1080, so WRAP_CONTENT is
        // used. With 1600 px of content the result is 790 px, and that fixed height is used.
        int screenWidth = getScreenFullWidth();
        int screenHeight = getScreenContentHeight();
        int actionBarHeight = this.getCommonBaseActivity().getActionBarHeight();
        int availableHeight = screenHeight - actionBarHeight;
        int heightRequiredForTabs = dpToPixels(SETTINGS_HEIGHT_DP);
        int imageHeight = availableHeight - heightRequiredForTabs;
        if (imageHeight >= screenWidth)
            imageHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            imageHeight);
        mImageView.setLayoutParams(layoutParams);
    }

    /**
     * The host activity must implement OnTextOnImageListener. It receives picked gallery images
     * and requests to edit the text. Any other activity makes the cast fail and a
     * ClassCastException is thrown.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mTextOnImageListener = (OnTextOnImageListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnSelectedTextListener");
            }
        }
    }

    /**
     * Releases the web renderer and its queued runnable, then recycles the composite chain and
     * every picker bitmap, since this fragment created them.
     */
    @Override
    public void onDestroyView() {
        releaseWebTextRenderer();
        clearBitmaps();
        recycleColorPickerBitmaps();
        super.onDestroyView();
    }

    /**
     * Uses the font family chosen for this book in its collection. When there is none, or no book
     * or collection, it uses the first font family in the app config, and then loads the typefaces
     * for native drawing.
     */
    private void initialiseFonts() {
        String textFontFamily = null;
        if (mBook != null && mBookCollection != null)
            textFontFamily = mBookCollection.getSelectedTextFontFamily(mBook);
        if (StringUtils.isBlank(textFontFamily)) {
            textFontFamily = getLibrary().getAppConfig().getFonts().getFirst().getFamily();
        }
        getSettings().setTextFontFamily(textFontFamily);
        updateTypeface();
    }

    /**
     * Safe to call more than once. It runs in onCreateView and again before each text draw, so a
     * renderer that could not be created because there was no activity yet can still be created
     * later. Any exception while creating it leaves the field null, and native drawing is used.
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
     * Resets every piece of web render state, so the next request gets id 1 and no stale key can
     * make an old bitmap look fresh.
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
     * The web renderer is used only when isGeckoViewUsed returns true.
     */
    private boolean canUseWebTextRenderer() {
        return isGeckoViewUsed();
    }

    /**
     * Recycles the cached web text layer, which this fragment owns once the renderer has handed it
     * over.
     */
    private void recycleWebTextBitmap() {
        if (mWebTextBitmap != null) {
            mWebTextBitmap.recycle();
            mWebTextBitmap = null;
        }
    }

    /**
     * Any pointer down or move counts as dragging, which throttles web renders. On release a
     * redraw is forced so the final position gets a full render request.
     */
    private void updateDraggingState(MotionEvent motionEvent) {
        // ACTION_DOWN also sets the flag, so a plain tap counts as a drag until the finger lifts.
        if (motionEvent == null)
            return;

        int action = motionEvent.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_POINTER_DOWN) {
            mIsDraggingText = true;
        }
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP) {
            boolean wasDragging = mIsDraggingText;
            mIsDraggingText = false;
            if (wasDragging) {
                // Runs after the flag is cleared, so this redraw sends its web request at once
                // rather than queueing it behind the drag throttle.
                redrawImage();
            }
        }
    }

    /**
     * A tap becomes a move once the finger passes the touch slop, or when a second pointer or a
     * cancel appears. Such gestures do not select a word.
     */
    private void updateImageTouchState(MotionEvent motionEvent) {
        // A null event is ignored, so the previous tap state is kept.
        if (motionEvent == null) {
            return;
        }

        int action = motionEvent.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mTouchDownX = motionEvent.getX();
            mTouchDownY = motionEvent.getY();
            mTouchMoved = false;
        }
        else if (action == MotionEvent.ACTION_MOVE) {
            // Touch slop comes from ViewConfiguration in pixels for this display. Example: with a
            // slop of 24 px, a 10 px wobble still counts as a tap and a 30 px move does not.
            int touchSlop = ViewConfiguration.get(mImageView.getContext()).getScaledTouchSlop();
            float dx = Math.abs(motionEvent.getX() - mTouchDownX);
            float dy = Math.abs(motionEvent.getY() - mTouchDownY);
            if (dx > touchSlop || dy > touchSlop) {
                mTouchMoved = true;
            }
        }
        else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouchMoved = true;
        }
    }

    /**
     * A word is selected only on the final ACTION_UP of a gesture that stayed within the slop,
     * with no second pointer and no pinch, and only while the highlight tab is open.
     */
    private boolean shouldHandleHighlightWordTap(MotionEvent motionEvent) {
        return motionEvent != null
            && motionEvent.getActionMasked() == MotionEvent.ACTION_UP
            && isHighlightWordsTabSelected()
            && !mTouchMoved
            && !mScaling;
    }

    /**
     * The position is -1 when initTabs found no tab layout, and then no tab ever matches.
     */
    private boolean isHighlightWordsTabSelected() {
        return mHighlightWordsTabPosition >= 0 && mCurrentTabPosition == mHighlightWordsTabPosition;
    }

    /**
     * The tap is mapped into bitmap coordinates. Word bounds are grown by 1% of the image width so
     * small words are easier to hit. The first match wins.
     */
    private void highlightWordAtTap(MotionEvent motionEvent) {
        // The image size is copied into the settings before the word bounds are asked for, because
        // those bounds are measured from the settings. No bitmap or blank text means there is
        // nothing to hit.
        PointF point = getBitmapPointFromImageView(motionEvent);
        if (point == null || mBitmap == null || StringUtils.isBlank(mText)) {
            return;
        }

        TextOnImageSettings settings = getSettings();
        settings.setImageWidth(mBitmap.getWidth());
        settings.setImageHeight(mBitmap.getHeight());
        List<ImageManager.TextOnImageWordInfo> wordBounds = getImageManager().getTextWordBoundsOnImage(settings, mTypefaces, mText, mReferenceText);
        // Example: a 1080 px wide bitmap gives 10.8 px of slack on every side of each word box.
        float padding = mBitmap.getWidth() * 0.01f;
        for (ImageManager.TextOnImageWordInfo wordInfo : wordBounds) {
            RectF bounds = new RectF(wordInfo.getBounds());
            bounds.inset(-padding, -padding);
            if (bounds.contains(point.x, point.y)) {
                // Records the selection, so the colour picker, opacity slider and case buttons act
                // on this word, and passes its index to the settings' one-argument highlight
                // setter.
                mSelectedHighlightedWordIndex = wordInfo.getWordIndex();
                settings.setHighlightedWordColor(wordInfo.getWordIndex());
                updateButtonStatesFromSettings();
                // The web cache is dropped so the highlight shows up immediately, not after a
                // stale placeholder frame.
                recycleWebTextBitmap();
                mWebTextHeight = 0;
                mLastWebRenderKey = null;
                redrawImage();
                return;
            }
        }
    }

    /**
     * Copies the current highlight colour onto the selected word only. With no selection (-1) it
     * does nothing, and only the default colour changes.
     */
    private void updateSelectedHighlightedWordColor() {
        if (mSelectedHighlightedWordIndex >= 0) {
            TextOnImageSettings settings = getSettings();
            settings.setHighlightedWordColor(mSelectedHighlightedWordIndex, settings.getHighlightWordsColor());
        }
    }

    /**
     * Same as the colour version but for opacity. It is called from the highlight opacity slider.
     */
    private void updateSelectedHighlightedWordOpacity() {
        if (mSelectedHighlightedWordIndex >= 0) {
            TextOnImageSettings settings = getSettings();
            settings.setHighlightedWordOpacity(mSelectedHighlightedWordIndex, settings.getHighlightWordsOpacity());
        }
    }

    /**
     * Does nothing without a selected word or text, or when the word range is not found. An
     * unchanged word returns early, so the web cache is not dropped for nothing.
     */
    private void changeSelectedWordCase(boolean uppercase) {
        if (mSelectedHighlightedWordIndex < 0 || StringUtils.isBlank(mText)) {
            return;
        }

        int[] range = getWordRangeByIndex(mText, mSelectedHighlightedWordIndex);
        if (range == null) {
            return;
        }

        String word = mText.substring(range[0], range[1]);
        // Example: "lord" turns into "LORD" when uppercased. Lowercasing "LORD" gives "Lord" when
        // the same word in the original text began with a capital, and "lord" otherwise.
        String replacement = uppercase
            ? word.toUpperCase(Locale.getDefault())
            : getLowercaseWordKeepingOriginalInitialCapital(word, mSelectedHighlightedWordIndex);
        if (word.equals(replacement)) {
            return;
        }

        // Word ranges come from mText, so the case change keeps word boundaries and indexes the
        // same. Highlight indexes stay valid.
        mText = mText.substring(0, range[0]) + replacement + mText.substring(range[1]);
        // The new text and the settings are written back to the arguments, so a view rebuilt from
        // them shows the changed case with the same highlights.
        Bundle args = getArguments();
        if (args != null) {
            args.putString("text", mText);
            putSettingsInArgs(args, getSettings());
        }
        updateButtonStatesFromSettings();
        // The web cache is dropped because its key includes the text, and a placeholder with the
        // old letters would otherwise be drawn first.
        recycleWebTextBitmap();
        mWebTextHeight = 0;
        mLastWebRenderKey = null;
        redrawImage();
    }

    // Lowercase the word, but keep an initial capital if the word had one in the original text
    private String getLowercaseWordKeepingOriginalInitialCapital(String word, int selectedWordIndex) {
        // The capital is made from the current word's first character. Only the check looks at the
        // original text.
        String result = word.toLowerCase(Locale.getDefault());
        if (StringUtils.isNotBlank(result) && isOriginalWordInitialCapital(selectedWordIndex)) {
            result = word.substring(0, 1).toUpperCase(Locale.getDefault()) + result.substring(1);
        }
        return result;
    }

    /**
     * Word positions are counted in mOriginalText with the same separators as in mText. Since case
     * changes never move words, an index means the same word in both strings.
     */
    private boolean isOriginalWordInitialCapital(int selectedWordIndex) {
        boolean result = false;
        if (StringUtils.isNotBlank(mOriginalText)) {
            int[] range = getWordRangeByIndex(mOriginalText, selectedWordIndex);
            if (range != null) {
                String originalWord = mOriginalText.substring(range[0], range[1]);
                result = StringUtils.isNotBlank(originalWord) && Character.isUpperCase(originalWord.charAt(0));
            }
        }
        return result;
    }

    /**
     * Returns "" when there is no selection or the index has no word. The button state checks then
     * show neither case as selected.
     */
    private String getSelectedHighlightedWordText() {
        String result = "";
        if (mSelectedHighlightedWordIndex >= 0 && StringUtils.isNotBlank(mText)) {
            int[] range = getWordRangeByIndex(mText, mSelectedHighlightedWordIndex);
            if (range != null) {
                result = mText.substring(range[0], range[1]);
            }
        }
        return result;
    }

    /**
     * A word with no case, such as digits, is neither uppercase nor lowercase, so neither button
     * shows as selected.
     */
    private boolean isSelectedWordUppercase(String word) {
        // Comparing the upper- and lowercase forms rules out words with no case, such as "123",
        // which would otherwise count as both.
        boolean result = false;
        if (StringUtils.isNotBlank(word)) {
            String uppercase = word.toUpperCase(Locale.getDefault());
            String lowercase = word.toLowerCase(Locale.getDefault());
            result = !uppercase.equals(lowercase) && word.equals(uppercase);
        }
        return result;
    }

    /**
     * Mirror of isSelectedWordUppercase. A mixed-case word such as "Lord" is neither, so neither
     * button is tinted as selected.
     */
    private boolean isSelectedWordLowercase(String word) {
        boolean result = false;
        if (StringUtils.isNotBlank(word)) {
            String uppercase = word.toUpperCase(Locale.getDefault());
            String lowercase = word.toLowerCase(Locale.getDefault());
            result = !uppercase.equals(lowercase) && word.equals(lowercase);
        }
        return result;
    }

    // Return the [start, end) range of the word with the given index, or null if there is none
    private int[] getWordRangeByIndex(String text, int selectedWordIndex) {
        // Runs of separators count as one break, and words are numbered from 0. Example: in "In
        // the\nbeginning", index 1 gives [4, 7] ("the") and index 2 gives [8, 17]. A negative
        // index or an index past the last word gives null.
        int[] result = null;
        int start = -1;
        int wordIndex = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (isTextOnImageWordBreakingChar(ch)) {
                if (start >= 0) {
                    if (wordIndex == selectedWordIndex) {
                        result = new int[] { start, i };
                        break;
                    }
                    wordIndex++;
                    start = -1;
                }
            }
            else if (start < 0) {
                start = i;
            }
        }
        // The last word has no trailing separator, so it is closed here at the text end.
        if (result == null && start >= 0 && wordIndex == selectedWordIndex) {
            result = new int[] { start, text.length() };
        }
        return result;
    }

    /**
     * Only space, zero-width space and newline split words. Punctuation stays part of its word, so
     * "light," is one word.
     */
    private boolean isTextOnImageWordBreakingChar(char ch) {
        return ch == ' ' || ch == '\u200b' || ch == '\n';
    }

    /**
     * Returns null when the image matrix cannot be inverted or the touch falls outside the bitmap,
     * for example in letterboxing.
     */
    private PointF getBitmapPointFromImageView(MotionEvent motionEvent) {
        // The image view's matrix maps bitmap pixels to view pixels, so its inverse maps a touch
        // back onto the bitmap. Example: a 1080 px bitmap shown 360 px wide has scale 1/3, so a
        // touch at x 120 maps to x 360.
        if (mImageView == null || mBitmap == null)
            return null;

        Matrix inverse = new Matrix();
        if (!mImageView.getImageMatrix().invert(inverse))
            return null;

        float[] points = new float[] { motionEvent.getX(), motionEvent.getY() };
        inverse.mapPoints(points);
        if (points[0] < 0 || points[0] > mBitmap.getWidth() || points[1] < 0 || points[1] > mBitmap.getHeight())
            return null;

        return new PointF(points[0], points[1]);
    }

    /**
     * Public entry points for the host. Each only picks the action code for makeImage or
     * makeVideo.
     */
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
     * Request codes 204 and 205 tell save and share permission results apart. Each permission
     * check may start a request and return false, and the action stops there.
     */
    public void makeImage(int action) {
        // Both permission checks use the same request code. If storage permission is still being
        // requested, the notification check is not made yet.
        int requestCode = (action == ACTION_SHARE) ? 205 : 204;
        PermissionManager pm = getPermissionManager();
        boolean canContinue = pm.checkOrRequestWriteStoragePermission(requestCode);
        if (canContinue)
            canContinue = pm.checkOrRequestPostNotificationsPermission(requestCode);
        if (canContinue) {
            // The full output path is built first. Scoped storage then replaces it with the base
            // name plus ".jpg", since MediaStore places the file itself.
            String filename = getOutputMediaFilename(mReference, "jpg");
            Uri imageUri = null;
            // With scoped storage the file goes through MediaStore using only the base name.
            // Otherwise it is written to a path and registered with the media scanner.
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
            // A null URI means the image could not be written, and then nothing is shared or
            // announced.
            if (imageUri != null) {
                if (action == ACTION_SHARE) {
                    // Share sends the image URI together with a deep link for the reference and
                    // logs the share as "image" content.
                    SharingManager mgr = new SharingManager(getActivity(), getAppDefinition());
                    trackShareContent("image", mReference);
                    String deepLink = getDeepLinkForReference();
                    mgr.shareImageUri(getString("Share_Image"), imageUri, deepLink);
                }
                else {
                    // Image was saved
                    Uri uri = (FileManager.isUsingScopedStorage()) ? imageUri : null;
                    getNotificationsManager().showImageSavedNotification(filename, uri);
                }
            }
        }
    }

    /**
     * Casts the application's manager to the scripture NotificationsManager, which has the image
     * and video saved notifications.
     */
    private NotificationsManager getNotificationsManager() {
        return (NotificationsManager)(getReaderApplication().getNotificationsManager());
    }

    private void notifyMediaScanner(String filename) {
        FileUtils.notifyMediaScanner(getReaderApplication(), filename);
    }

    private String getDeepLinkForReference() {
        return getLibrary().getDeferredDeepLinkForReference(mReference);
    }

    /**
     * The video maker is given this fragment and a callback, and it reports back through
     * onVideoReady with the same action code.
     */
    public void makeVideo(int action) {
        TextOnImageVideoMaker videoMaker = new TextOnImageVideoMaker(this, buildTextOnImageVideoCallback());
        videoMaker.makeVideo(action);
    }

    /**
     * The callback gives the video maker the fragment's reference, book and collection, the
     * composited image writer, strings and dialogs. Each method forwards to this fragment.
     */
    private TextOnImageVideoMaker.Callback buildTextOnImageVideoCallback() {
        return new TextOnImageVideoMaker.Callback() {
            @Override
            public org.renvaren.app.lib.scripture.library.Reference getReference() {
                return mReference;
            }

            @Override
            public org.renvaren.app.lib.scripture.library.BookCollection getBookCollection() {
                return mBookCollection;
            }

            @Override
            public org.renvaren.app.lib.scripture.library.Book getBook() {
                return mBook;
            }

            @Override
            public org.renvaren.app.lib.scripture.library.Chapter getChapter() {
                // Looks up the chapter from mBook with the reference's chapter number.
                return mBook.getChapter(mReference.getChapterNumber());
            }

            @Override
            public boolean saveImageToFile(String filename) {
                return TextOnImageFragment.this.saveImageToFile(filename);
            }

            @Override
            public boolean shouldRequestPostNotificationsPermission(int action) {
                // The video flow is always told to request the notifications permission, whatever
                // the action.
                return true;
            }

            @Override
            public String getString(String stringId) {
                return TextOnImageFragment.this.getString(stringId);
            }

            @Override
            public String getProgressDialogTitle(int action) {
                // Share and save use different progress dialog titles.
                String titleId = (action == ACTION_SHARE) ? "Share_Video" : "Text_On_Image_Save_Video";
                return getString(titleId);
            }

            @Override
            public void onVideoReady(Uri videoUri, String videoFilename, String imageFilename, int action) {
                if (action == ACTION_SHARE) {
                    SharingManager mgr = new SharingManager(getActivity(), getAppDefinition());
                    trackShareContent("image-video", mReference);
                    mgr.shareVideoUri(getString("Share_Video"), videoUri, getDeepLinkForReference());
                }
                else {
                    // Video was saved
                    getNotificationsManager().showVideoSavedNotification(
                        videoFilename, videoUri, imageFilename);
                }
            }

            @Override
            public void removeProgressDialog() {
                TextOnImageFragment.this.removeProgressDialog();
            }

            @Override
            public void showProgressDialog(MessageDialogInfo info) {
                TextOnImageFragment.this.showProgressDialog(info);
            }

            @Override
            public void updateProgressDialog(int progress) {
                TextOnImageFragment.this.updateProgressDialog(progress);
            }

            @Override
            public void showMessageDialog(MessageDialogInfo info) {
                TextOnImageFragment.this.showMessageDialog(info);
            }

            @Override
            public void alertMessage(String message) {
                TextOnImageFragment.this.alertMessage(message);
            }

            @Override
            public void showToast(String message) {
                TextOnImageFragment.this.showToast(message);
            }
        };
    }

    /**
     * Writes the current composite as a JPEG at quality 90. The video callback uses it as well.
     */
    private boolean saveImageToFile(String filename) {
        return GraphicsUtils.saveImageToJpegFile(mBitmap, filename, 90);
    }

    /**
     * The target folder is the MediaStore folder that fits this file name, with the app name added
     * as a subfolder. The JPEG quality is 90, as for plain files.
     */
    private Uri saveImageInMediaStore(String filename) {
        String baseFolder = getFileManager().getMediaStoreFolderFromFilename(filename);
        String destFolder = FileUtils.fileSep(baseFolder, getLibrary().getAppName());
        return GraphicsUtils.saveImageAsJpegInMediaStore(getAppApplication(), mBitmap, filename, 90, destFolder);
    }

    /**
     * Builds tabs in a fixed order: background, font (only when the app has more than one font
     * family), size, format, colour, highlight, shadow, colour adjustment, blur, and reference
     * (only when there is reference text). Swiping between pages is off, so tabs change only
     * through the tab strip.
     */
    private void initTabs() {
        TabLayout tabs = (TabLayout) mLayoutView.findViewById(R.id.tabs);
        CustomViewPager pager = (CustomViewPager) mLayoutView.findViewById(R.id.pager);
        mSeekBarIconViews.clear();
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
            // Records the index of the highlight tab before it is added. Optional tabs make the
            // positions vary, so touch handling looks this value up here.
            mHighlightWordsTabPosition = tabInfoList.size();
            TextOnImageTabInfo tabHighlightWords = buildHighlightWordsTab();
            tabInfoList.add(tabHighlightWords);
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
            // A limit of 10 covers every tab, so seek bars and pickers are kept alive and their
            // fields stay valid.
            pager.setOffscreenPageLimit(10); // retains all views
            tabs.setupWithViewPager(pager);
            // Tab 0 is selected when the pager is set up, so only its icon starts in the selected
            // colour.
            for (int i = 0; i < tabs.getTabCount(); i++) {
                TabLayout.Tab tab = tabs.getTabAt(i);
                if (tab != null) {
                    tab.setIcon(tabInfoList.get(i).getIconResId());
                    Drawable icon = tab.getIcon();
                    if (icon != null) {
                        int iconColor = i == 0 ? getTabSelectedIconColor() : getTabUnselectedIconColor();
                        icon.setColorFilter(getColorFilter(iconColor));
                    }
                }
            }
            // The listener updates mCurrentTabPosition, which the image touch handler reads before
            // selecting a word, and retints the old and new tab icons.
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    mCurrentTabPosition = tab.getPosition();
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
     * Reapplies theme colours to every control. It only runs once the view exists, because every
     * control hangs off mLayoutView.
     */
    @Override
    public void updateColorTheme() {
        if (mLayoutView != null) {
            updateTabsColorTheme();
            updateSeekBarColorTheme();
            updateSeekBarIconColorTheme();
            updateButtonStatesFromSettings();
            updateTextListColorTheme();
            updatePickerColorTheme();
        }
    }

    // Update the tab headings for the new color theme
    private void updateTabsColorTheme() {
        // Uses the tab strip's real selected position, not position 0 as during setup.
        TabLayout tabs = (TabLayout) mLayoutView.findViewById(R.id.tabs);
        if (tabs != null) {
            tabs.setSelectedTabIndicatorColor(getActiveControlColor());
            tabs.setBackgroundColor(getColor("ImageTabsBackgroundColor", Color.WHITE));
            for (int i = 0; i < tabs.getTabCount(); i++) {
                TabLayout.Tab tab = tabs.getTabAt(i);
                if (tab != null) {
                    Drawable icon = tab.getIcon();
                    if (icon != null) {
                        int iconColor = i == tabs.getSelectedTabPosition() ? getTabSelectedIconColor() : getTabUnselectedIconColor();
                        icon.setColorFilter(getColorFilter(iconColor));
                    }
                }
            }
        }
    }

    // Update the seek bars for the new color theme
    private void updateSeekBarColorTheme() {
        int barColor = getSliderBarColor();
        int progressColor = getSliderProgressColor();
        updateSeekBarColorTheme(mTextSizeSeekbar, barColor, progressColor);
        updateSeekBarColorTheme(mLineSpacingSeekbar, barColor, progressColor);
        updateSeekBarColorTheme(mLetterSpacingSeekbar, barColor, progressColor);
        updateSeekBarColorTheme(mTextOpacitySeekbar, barColor, progressColor);
        updateSeekBarColorTheme(mHighlightWordsOpacitySeekbar, barColor, progressColor);
        updateSeekBarColorTheme(mTextWidthSeekbar, barColor, progressColor);
        updateSeekBarColorTheme(mShadowSizeSeekbar, barColor, progressColor);
        updateSeekBarColorTheme(mImageBrightnessSeekbar, barColor, progressColor);
        updateSeekBarColorTheme(mImageContrastSeekbar, barColor, progressColor);
        updateSeekBarColorTheme(mImageSaturationSeekbar, barColor, progressColor);
        updateSeekBarColorTheme(mImageBlurSeekbar, barColor, progressColor);
        updateSeekBarColorTheme(mReferenceTextSizeSeekbar, barColor, progressColor);
    }

    private void updateSeekBarColorTheme(CustomSeekBar seekBar, int barColor, int progressColor) {
        if (seekBar != null) {
            seekBar.setBarColor(barColor);
            seekBar.setProgressColor(progressColor);
        }
    }

    // Update the seek bar icons for the new color theme
    private void updateSeekBarIconColorTheme() {
        int iconColor = getIconColor();
        for (ImageView iconView : mSeekBarIconViews) {
            if (iconView != null)
                iconView.setColorFilter(iconColor);
        }
    }

    // Update certain lists of elements for the new color theme
    private void updateTextListColorTheme() {
        if (mBackgroundImageGridAdapter != null) {
            mBackgroundImageGridAdapter.setSelectedColor(getActiveControlColor());
            mBackgroundImageGridAdapter.notifyDataSetChanged();
        }
        if (mFontListAdapter != null) {
            mFontListAdapter.setTickColor(getActiveControlColor());
            mFontListAdapter.setTextColor(getFontNameColor());
            mFontListAdapter.notifyDataSetChanged();
        }
        if (mHighlightWordsHelpText != null) {
            mHighlightWordsHelpText.setTextColor(getIconColor());
        }
    }

    // Update certain custom image pickers for the new color theme
    private void updatePickerColorTheme() {
        // Pickers are redrawn only once laid out. A zero size would make bitmap creation fail.
        if (mColorHueSeekBar != null && mColorHueSeekBar.getWidth() > 0)
            redrawColorHueSeekbar();
        if (mColorPicker != null && mColorPicker.getWidth() > 0 && mColorPicker.getHeight() > 0)
            redrawColorPicker();
        if (mHighlightWordsColorHueSeekBar != null && mHighlightWordsColorHueSeekBar.getWidth() > 0)
            redrawHighlightWordsColorHueSeekbar();
        if (mHighlightWordsColorPicker != null && mHighlightWordsColorPicker.getWidth() > 0 && mHighlightWordsColorPicker.getHeight() > 0)
            redrawHighlightWordsColorPicker();
    }


    /**
     * SRC_IN keeps the icon's alpha shape and replaces its colour, which gives a flat tint.
     */
    private ColorFilter getColorFilter(int color) {
        return BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_IN);
    }

    /**
     * Decides whether the font tab is added.
     */
    private boolean hasMultipleFonts() {
        return getLibrary().getAppConfig().getFonts().getFamilyCount() > 1;
    }

    private int getActiveControlColor() {
        return getSliderProgressColor();
    }

    private int getTabSelectedIconColor() {
        return getActiveControlColor();
    }

    private int getTabUnselectedIconColor() {
        return Color.parseColor("#909090");
    }

    /**
     * Top padding 0 lets the grid start at the tab edge. It uses 4 columns. Position 0 opens the
     * gallery, and every other position is looked up through the adapter.
     */
    private TextOnImageTabInfo buildBackgroundImageTab() {
        LinearLayout view = buildTabView(0);

        TextOnImageTabInfo info = new TextOnImageTabInfo(view);
        info.setIconResId(R.drawable.ic_image_black_24);

        Activity activity = getActivity();
        if (activity != null) {
            RecyclerView backgroundImageGrid = new RecyclerView(activity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
            backgroundImageGrid.setLayoutParams(layoutParams);
            backgroundImageGrid.setPadding(
                dpToPixels(1),
                dpToPixels(1),
                dpToPixels(1),
                dpToPixels(1));
            backgroundImageGrid.setHasFixedSize(true);
            backgroundImageGrid.setLayoutManager(new GridLayoutManager(getActivity(), 4));
            Images images = getBackgroundImages();
            mBackgroundImageGridAdapter = new BackgroundImageGridAdapter(getActivity(), getLibrary(), images);
            mBackgroundImageGridAdapter.setSelectedColor(getActiveControlColor());
            mBackgroundImageGridAdapter.setClickListener(new BackgroundImageGridAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Cancels any redraw still waiting on Glide, so the new image can start a
                    // redraw at once.
                    mRedrawingInProgress = false;
                    if (position == 0) {
                        chooseImageFromImageGallery();
                    }
                    else {
                        Image image = mBackgroundImageGridAdapter.getSelectedImage(position);
                        // An asset background brings its own text area, if it has one. The text is
                        // then refit, and clearBitmaps(true) keeps the old web text layer so it
                        // can show while the new image is redrawn.
                        getSettings().setImageFilename(FileLocation.ASSETS, image.getFilename());
                        applyDefaultTextArea(image);
                        refitTextOnNextRedraw();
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
     * Uses the system photo picker where available and the get-content intent otherwise.
     */
    private void chooseImageFromImageGallery() {
        // If device doesn't support photo picker, fall back to using get-content intent
        if (isPhotoPickerAvailable()) {
            chooseImageUsingPhotoPicker();
        }
        else {
            chooseImageUsingGetContentIntent();
        }
    }

    private void chooseImageUsingGetContentIntent() {
        // This fallback only runs below API 33. On newer versions without a photo picker, nothing
        // happens.
        if (Build.VERSION.SDK_INT < 33) {
            PermissionManager pm = getPermissionManager();
            // Request code 210 identifies the image permission request. If permission still has to
            // be granted, nothing opens now.
            boolean canContinue = pm.checkOrRequestStoragePermissionsForImages(210);
            if (canContinue) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                String[] mimeTypes = {"image/jpeg", "image/png"}; // only accept jpg or png
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                Activity activity = getActivity();
                if (activity != null)
                    activity.startActivityForResult(intent, REQUEST_IMAGE_FROM_GALLERY);
            }
        }
    }

    /**
     * The chosen image is copied into the cache folder, and that file's path goes to the host
     * through onBackgroundImageSelected. A cancelled pick only logs.
     */
    private void initialisePhotoPicker() {
        if (isPhotoPickerAvailable()) {
            mPhotoPicker = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                if (uri != null) {
                    String imgFilename = getFileManager().copyFileToCacheFolder(uri);
                    Log.d("AB-PhotoPicker", "Selected URI: " + uri);
                    Log.d("AB-PhotoPicker", "Selected Filename: " + imgFilename);
                    mTextOnImageListener.onBackgroundImageSelected(imgFilename);
                }
                else {
                    Log.d("AB-PhotoPicker", "No media selected");
                }
            });
        }
    }

    private boolean isPhotoPickerAvailable() {
        return ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getContext());
    }

    /**
     * mPhotoPicker is registered only when the picker is available, so this is reached only
     * through chooseImageFromImageGallery's availability check.
     */
    private void chooseImageUsingPhotoPicker() {
        mPhotoPicker.launch(new PickVisualMediaRequest.Builder().setMediaType(
            ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE
            ).build());
    }

    /**
     * STORAGE tells redrawImage to decode the path with BitmapFactory rather than from assets. A
     * blank name still clears the caches and redraws with the current image.
     */
    public void onGalleryImageSelected(String imageFilename) {
        if (StringUtils.isNotBlank(imageFilename)) {
            getSettings().setImageFilename(FileLocation.STORAGE, imageFilename);
            // Custom images have no text area, so refit the text as on first display.
            getSettings().clearTextArea();
            // y is reset to 0 and alignment set to centre, the same as applyDefaultTextArea does
            // for an asset with no text area.
            getSettings().setY(MeasurementUnit.PERCENT, 0.0f);
            getSettings().setVerticalAlignment(VerticalAlignment.CENTER);
            refitTextOnNextRedraw();
        }
        clearBitmaps(true);
        redrawImage();
    }

    private void clearBitmaps() {
        clearBitmaps(false);
    }

    /**
     * preserveWebTextCache keeps the last text bitmap, so a background change can show it as a
     * placeholder. The size check in doAfterTransformingBackgroundImage still rejects it if the
     * dimensions differ.
     */
    private void clearBitmaps(boolean preserveWebTextCache) {
        // The source is recycled because this fragment decoded it, and redrawImage reloads it once
        // this field is null.
        if (mSourceBackgroundBitmap != null) {
            mSourceBackgroundBitmap.recycle();
            mSourceBackgroundBitmap = null;
        }
        // Not recycled here. It can be the Glide-owned result.
        mTransformedBackgroundBitmap = null;
        // The adjusted bitmap was made from the old background, so it has to go as well.
        clearAdjustedBackgroundBitmap();
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        // The pending id is reset to 0 below, so any web reply still in flight is treated as stale
        // and its bitmap recycled.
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
     * Separate from clearBitmaps because doAfterTransformingBackgroundImage rebuilds only this
     * stage when just brightness, contrast, saturation or blur change.
     */
    private void clearAdjustedBackgroundBitmap() {
        if (mAdjustedBackgroundBitmap != null) {
            mAdjustedBackgroundBitmap.recycle();
            mAdjustedBackgroundBitmap = null;
        }
    }

    /**
     * Called when the view is destroyed. Every one of these bitmaps is created lazily again the
     * next time its picker is drawn.
     */
    private void recycleColorPickerBitmaps() {
        if (mWatermarkBitmap != null) {
            mWatermarkBitmap.recycle();
            mWatermarkBitmap = null;
        }
        if (mSourceHueBitmap != null) {
            mSourceHueBitmap.recycle();
            mSourceHueBitmap = null;
        }
        if (mColorHueSeekBarBitmap != null) {
            mColorHueSeekBarBitmap.recycle();
            mColorHueSeekBarBitmap = null;
        }
        if (mColorPickerSourceBitmap != null) {
            mColorPickerSourceBitmap.recycle();
            mColorPickerSourceBitmap = null;
        }
        if (mColorPickerBitmap != null) {
            mColorPickerBitmap.recycle();
            mColorPickerBitmap = null;
        }
        if (mHighlightWordsHueSeekBarBitmap != null) {
            mHighlightWordsHueSeekBarBitmap.recycle();
            mHighlightWordsHueSeekBarBitmap = null;
        }
        if (mHighlightWordsColorPickerSourceBitmap != null) {
            mHighlightWordsColorPickerSourceBitmap.recycle();
            mHighlightWordsColorPickerSourceBitmap = null;
        }
        if (mHighlightWordsColorPickerBitmap != null) {
            mHighlightWordsColorPickerBitmap.recycle();
            mHighlightWordsColorPickerBitmap = null;
        }
    }

    /**
     * Backgrounds come from the "background" image collection in the app config, and both the grid
     * and the random pick use it.
     */
    private Images getBackgroundImages() {
        return getLibrary().getAppConfig().getImageCollections().getImages("background");
    }

    /**
     * Holds the bold and italic buttons, then the text size and letter spacing sliders.
     */
    private TextOnImageTabInfo buildTextSizeTab() {
        LinearLayout view = buildTabView();

        TextOnImageTabInfo info = new TextOnImageTabInfo(view);
        info.setIconResId(org.renvaren.app.android.common.R.drawable.ic_action_font_bigger_black);
        
        addTextFormatButtons(view);
        mTextSizeSeekbar = addSeekBar(view, org.renvaren.app.android.common.R.drawable.ic_action_font_bigger_black);
        mLetterSpacingSeekbar = addSeekBar(view, R.drawable.ic_letter_spacing_black);

        return info;
    }

    /**
     * Each button toggles its flag, retints from the settings and redraws.
     */
    private void addTextFormatButtons(LinearLayout view) {
        LinearLayout buttonView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonView.setLayoutParams(layoutParams);
        buttonView.setOrientation(LinearLayout.HORIZONTAL);
        buttonView.setGravity(Gravity.CENTER);
        mBoldButton = buildImageButton(R.drawable.ic_format_bold_black_24);
        buttonView.addView(mBoldButton);
        mItalicButton = buildImageButton(R.drawable.ic_format_italic_black_24);
        buttonView.addView(mItalicButton);

        mBoldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getSettings().setBold(!getSettings().isBold());
                updateButtonStatesFromSettings();
                redrawImage();
            }
        });
        mItalicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getSettings().setItalic(!getSettings().isItalic());
                updateButtonStatesFromSettings();
                redrawImage();
            }
        });

        view.addView(buttonView);
    }

    /**
     * Holds the alignment buttons, then the line spacing and text width sliders.
     */
    private TextOnImageTabInfo buildTextFormatTab() {
        LinearLayout view = buildTabView();

        TextOnImageTabInfo info = new TextOnImageTabInfo(view);
        info.setIconResId(R.drawable.ic_format_align_center_black_24);
        
        addTextAlignButtons(view);
        mLineSpacingSeekbar = addSeekBar(view, org.renvaren.app.android.common.R.drawable.ic_format_line_spacing_black_24);
        mTextWidthSeekbar = addSeekBar(view, R.drawable.ic_text_width_black);
        
        return info;
    }

    private void addTextAlignButtons(LinearLayout view) {
        LinearLayout alignView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        alignView.setLayoutParams(layoutParams);
        alignView.setOrientation(LinearLayout.HORIZONTAL);
        alignView.setGravity(Gravity.CENTER);
        // Left to right is forced, so the left, centre and right buttons keep that order in
        // right-to-left layouts.
        alignView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        mAlignLeftButton = buildImageButton(R.drawable.ic_format_align_left_black_24);
        alignView.addView(mAlignLeftButton);
        mAlignCenterButton = buildImageButton(R.drawable.ic_format_align_center_black_24);
        alignView.addView(mAlignCenterButton);
        mAlignRightButton = buildImageButton(R.drawable.ic_format_align_right_black_24);
        alignView.addView(mAlignRightButton);

        mAlignLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getSettings().setTextAlignment(TextAlignment.LEFT);
                updateButtonStatesFromSettings();
                redrawImage();
            }
        });
        mAlignCenterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getSettings().setTextAlignment(TextAlignment.CENTER);
                updateButtonStatesFromSettings();
                redrawImage();
            }
        });
        mAlignRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getSettings().setTextAlignment(TextAlignment.RIGHT);
                updateButtonStatesFromSettings();
                redrawImage();
            }
        });
        
        view.addView(alignView);
    }

    /**
     * The font list comes from the book's font choice. When there is no collection or choice, the
     * adapter gets null.
     */
    private TextOnImageTabInfo buildTextFontTab() {
        LinearLayout view = buildTabView();

        TextOnImageTabInfo info = new TextOnImageTabInfo(view);
        info.setIconResId(org.renvaren.app.android.common.R.drawable.ic_font_choice_black_24);

        Activity activity = getActivity();
        if (activity != null) {
            RecyclerView fontListView = new RecyclerView(activity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
            fontListView.setLayoutParams(layoutParams);
            fontListView.setHasFixedSize(true);
            fontListView.setLayoutManager(new LinearLayoutManager(activity));

            // mBook may be null here when the book was not found.
            FontChoice fontChoice = mBookCollection != null ? mBookCollection.getFontChoice(mBook) : null;
            List<String> fontFamilies = fontChoice != null ? fontChoice.getFontFamilies() : null;
            mFontListAdapter = new FontListAdapter(fontListView, getActivity(), getLibrary(), fontFamilies);
            mFontListAdapter.setTextColor(getFontNameColor());
            mFontListAdapter.setTickColor(getActiveControlColor());
            mFontListAdapter.setClickListener(new FontListAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, String fontFamily) {
                    // Typefaces are reloaded before the redraw, because native drawing reads
                    // mTypefaces, not the family name.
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
     * Loads the typefaces for the family currently in the settings. initialiseFonts and the font
     * list both call it after setting the family.
     */
    private void updateTypeface() {
        String fontFamily = getSettings().getTextFontFamily();
        mTypefaces = getFontManager().loadFontTypefaces(getContext(), getLibrary(), fontFamily);
    }

    private int getFontNameColor() {
        return getColor("TextColor", Color.BLACK);
    }

    /**
     * Holds the none, shadow and glow buttons and the shadow size slider.
     */
    private TextOnImageTabInfo buildShadowTab() {
        LinearLayout view = buildTabView();

        TextOnImageTabInfo info = new TextOnImageTabInfo(view);
        info.setIconResId(R.drawable.ic_text_shadow_black_24dp);

        addShadowButtons(view);
        mShadowSizeSeekbar = addSeekBar(view, R.drawable.ic_zoom_out_map_black_24);

        return info;
    }

    private void addShadowButtons(LinearLayout view) {
        LinearLayout alignView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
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
            public void onClick(View arg0) {
                getSettings().setShadowEffect(ShadowEffect.NONE);
                updateButtonStatesFromSettings();
                redrawImage();
            }
        });
        mShadowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getSettings().setShadowEffect(ShadowEffect.SHADOW);
                updateButtonStatesFromSettings();
                redrawImage();
            }
        });
        mShadowGlowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getSettings().setShadowEffect(ShadowEffect.GLOW);
                updateButtonStatesFromSettings();
                redrawImage();
            }
        });
        
        view.addView(alignView);
    }

    /**
     * The row is split by weight 0.9 to 1.1: the saturation/value picker on the left, and the hue
     * bar and opacity slider on the right. Layout listeners redraw each picker once it has a size,
     * since none is known when the tab is built.
     */
    private TextOnImageTabInfo buildColorTab() {
        LinearLayout view = buildTabView();
        view.setOrientation(LinearLayout.HORIZONTAL);
        initBottomInsetsForTabView(view);

        TextOnImageTabInfo info = new TextOnImageTabInfo(view);
        info.setIconResId(R.drawable.ic_format_color_fill_black_24dp);

        LinearLayout leftView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT,
            0.9f);
        leftView.setLayoutParams(layoutParams1);
        leftView.setPadding(dpToPixels(18), dpToPixels(6), dpToPixels(6), dpToPixels(12));
        leftView.setOrientation(LinearLayout.VERTICAL);
        view.addView(leftView);
        leftView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                redrawColorPicker();
            }
        });

        mColorPicker = new ImageView(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
        mColorPicker.setLayoutParams(layoutParams);
        mColorPicker.setScaleType(ImageView.ScaleType.FIT_XY);
        leftView.addView(mColorPicker);

        // Only down and move pick a colour. Other actions return false. Each pick sets the text
        // colour, moves the marker and redraws the image.
        mColorPicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN ||
                    motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    int color = getColorFromPicker((int)motionEvent.getX(), (int)motionEvent.getY());
                    getSettings().setTextColor(color);
                    redrawColorPicker();
                    redrawImage();
                    return true;
                }
                else {
                    return false;
                }
            }
        });

        LinearLayout rightView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.1f);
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
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        mColorHueSeekBar.setLayoutParams(layoutParams3);
        mColorHueSeekBar.setScaleType(ImageView.ScaleType.FIT_XY);
        rightView.addView(mColorHueSeekBar);

        // Touch x sets mColorHue, the hue is applied to the current text colour, and then the bar,
        // the picker grid for the new hue and the image are redrawn.
        mColorHueSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN ||
                    motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    mColorHue = getColorHueFromSeekBar((int)motionEvent.getX());
                    setTextColorHue(mColorHue);
                    redrawColorHueSeekbar();
                    redrawColorPicker();
                    redrawImage();
                    return true;
                }
                else {
                    return false;
                }
            }
        });

        // Smaller left and top padding than the default, to line up with the hue bar in this
        // narrower column.
        mTextOpacitySeekbar = addSeekBar(rightView, R.drawable.ic_opacity_black_24,
            dpToPixels(4), dpToPixels(12));

        return info;
    }

    /**
     * Keeps the current saturation and value and replaces only the hue. White has saturation 0, so
     * a hue change leaves white text white until the picker adds saturation.
     */
    private void setTextColorHue(int colorHue) {
        float[] hsvColor = getTextColorAsHsv();
        hsvColor[0] = colorHue;
        int color = Color.HSVToColor(hsvColor);
        getSettings().setTextColor(color);
    }

    private int getColorHueFromSeekBar(int position) {
        int range = mColorHueSeekBar.getWidth() - (getColorHuePickerLeftRightPadding() * 2);
        // Maps the touch x inside the padded track to 0..360. Example: width 392 with padding 16
        // gives range 360, and x 196 gives hue 180.
        int hue = (position - getColorHuePickerLeftRightPadding())*360/range;
        // A touch in the left padding gives a negative hue and one past the track gives more than
        // 360. Both are clamped, and 360 is the same red as 0.
        hue = Math.max(0, Math.min(hue, 360));
        return hue;
    }

    private int getColorFromPicker(int x, int y) {
        int padding = dpToPixels(8);
        // The picker maps x to saturation and y to value (inverted), both clamped to 0..1 inside
        // the 8dp padding.
        mColorSaturation = Math.min(1, Math.max(0, (float)(x-padding)/(mColorPicker.getWidth()-padding*2)));
        // Example: width 216 with 24 px padding gives a 168 px track, so x 120 gives saturation
        // 96/168 = 0.57. A touch at the top of the track gives value 1, and one at the bottom
        // gives 0.
        float v = Math.max(0, Math.min(1, 1 - (float)(y-padding)/(mColorPicker.getHeight()-padding*2)));
        float[] hsvColor = new float[3];
        hsvColor[0] = mColorHue;
        hsvColor[1] = mColorSaturation;
        hsvColor[2] = v;
        return Color.HSVToColor(hsvColor);
    }

    /**
     * Highlight picker state mirrors the text picker. It starts at hue 45 with full saturation.
     */
    private int mHighlightWordsColorHue = 45;
    private float mHighlightWordsColorSaturation = 1.0f;
    private Bitmap mHighlightWordsHueSeekBarBitmap;
    private Bitmap mHighlightWordsColorPickerSourceBitmap;
    private Bitmap mHighlightWordsColorPickerBitmap;
    private ImageView mHighlightWordsColorPicker;
    private ImageView mHighlightWordsColorHueSeekBar;
    private CustomSeekBar mHighlightWordsOpacitySeekbar;
    private ImageButton mHighlightWordsUppercaseButton;
    private ImageButton mHighlightWordsLowercaseButton;
    /**
     * Set by initTabs to the highlight tab's index. It stays -1 if no tab layout was found.
     */
    private int mHighlightWordsTabPosition = -1;
    /**
     * Index of the word picked by tapping, counted with getWordRangeByIndex's word numbering. -1
     * means none, so the colour, opacity and case controls change only the defaults.
     */
    private int mSelectedHighlightedWordIndex = -1;

    /**
     * Help text on top, then a row that takes the remaining height. That row holds the colour grid
     * on the left, and the hue bar, opacity slider and case buttons on the right.
     */
    private TextOnImageTabInfo buildHighlightWordsTab() {
        LinearLayout view = buildTabView();
        initBottomInsetsForTabView(view);

        TextOnImageTabInfo info = new TextOnImageTabInfo(view);
        info.setIconResId(R.drawable.ic_wand_shine_black_24);

        addHighlightWordsHelpText(view);

        LinearLayout controlsView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams controlsLayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1.0f);
        controlsView.setLayoutParams(controlsLayoutParams);
        controlsView.setOrientation(LinearLayout.HORIZONTAL);
        view.addView(controlsView);

        LinearLayout leftView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT,
            0.9f);
        leftView.setLayoutParams(layoutParams1);
        leftView.setPadding(dpToPixels(18), dpToPixels(6), dpToPixels(6), dpToPixels(12));
        leftView.setOrientation(LinearLayout.VERTICAL);
        controlsView.addView(leftView);
        leftView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                redrawHighlightWordsColorPicker();
            }
        });

        mHighlightWordsColorPicker = new ImageView(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
        mHighlightWordsColorPicker.setLayoutParams(layoutParams);
        mHighlightWordsColorPicker.setScaleType(ImageView.ScaleType.FIT_XY);
        leftView.addView(mHighlightWordsColorPicker);

        // Sets the default highlight colour and gives it to the selected word, so the picker
        // affects new highlights and the chosen word together.
        mHighlightWordsColorPicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN ||
                    motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    int color = getHighlightWordsColorFromPicker((int)motionEvent.getX(), (int)motionEvent.getY());
                    getSettings().setHighlightWordsColor(color);
                    updateSelectedHighlightedWordColor();
                    redrawHighlightWordsColorPicker();
                    redrawImage();
                    return true;
                }
                else {
                    return false;
                }
            }
        });

        LinearLayout rightView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.1f);
        rightView.setLayoutParams(layoutParams2);
        rightView.setPadding(0, dpToPixels(8), dpToPixels(10), 0);
        rightView.setOrientation(LinearLayout.VERTICAL);
        controlsView.addView(rightView);
        rightView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                redrawHighlightWordsColorHueSeekbar();
            }
        });

        mHighlightWordsColorHueSeekBar = new ImageView(getActivity());
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        mHighlightWordsColorHueSeekBar.setLayoutParams(layoutParams3);
        mHighlightWordsColorHueSeekBar.setScaleType(ImageView.ScaleType.FIT_XY);
        rightView.addView(mHighlightWordsColorHueSeekBar);

        // Hue changes also go to the selected word before the bar, picker and image are redrawn.
        mHighlightWordsColorHueSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN ||
                    motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    mHighlightWordsColorHue = getHighlightWordsColorHueFromSeekBar((int)motionEvent.getX());
                    setHighlightWordsColorHue(mHighlightWordsColorHue);
                    updateSelectedHighlightedWordColor();
                    redrawHighlightWordsColorHueSeekbar();
                    redrawHighlightWordsColorPicker();
                    redrawImage();
                    return true;
                }
                else {
                    return false;
                }
            }
        });

        mHighlightWordsOpacitySeekbar = addSeekBar(rightView, R.drawable.ic_opacity_black_24,
            dpToPixels(4), dpToPixels(12));
        addHighlightWordsCaseButtons(rightView);

        return info;
    }

    /**
     * Two 48dp buttons that upper- or lowercase the selected word in the text itself.
     */
    private void addHighlightWordsCaseButtons(LinearLayout view) {
        LinearLayout buttonView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonView.setLayoutParams(layoutParams);
        buttonView.setPadding(dpToPixels(36), 0, dpToPixels(18), 0);
        buttonView.setOrientation(LinearLayout.HORIZONTAL);
        buttonView.setGravity(Gravity.CENTER);
        mHighlightWordsUppercaseButton = buildSquareImageButton(R.drawable.ic_uppercase_black_24);
        buttonView.addView(mHighlightWordsUppercaseButton);
        mHighlightWordsLowercaseButton = buildSquareImageButton(R.drawable.ic_lowercase_black_24);
        buttonView.addView(mHighlightWordsLowercaseButton);

        mHighlightWordsUppercaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                changeSelectedWordCase(true);
            }
        });
        mHighlightWordsLowercaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                changeSelectedWordCase(false);
            }
        });

        view.addView(buttonView);
    }

    private TextView mHighlightWordsHelpText;

    /**
     * The reference is kept so a theme change can recolour the help text.
     */
    private void addHighlightWordsHelpText(LinearLayout view) {
        TextView helpText = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        helpText.setLayoutParams(layoutParams);
        helpText.setPadding(dpToPixels(18), dpToPixels(4), dpToPixels(18), dpToPixels(2));
        helpText.setText(getString("Text_On_Image_Highlight_Words"));
        helpText.setTextColor(getIconColor());
        helpText.setTextSize(13);
        helpText.setGravity(Gravity.CENTER);
        view.addView(helpText);
        mHighlightWordsHelpText = helpText;
    }

    /**
     * Same as setTextColorHue, applied to the default highlight colour.
     */
    private void setHighlightWordsColorHue(int colorHue) {
        float[] hsvColor = getHighlightWordsColorAsHsv();
        hsvColor[0] = colorHue;
        int color = Color.HSVToColor(hsvColor);
        getSettings().setHighlightWordsColor(color);
    }

    /**
     * Same mapping as getColorHueFromSeekBar, measured on the highlight hue bar.
     */
    private int getHighlightWordsColorHueFromSeekBar(int position) {
        int range = mHighlightWordsColorHueSeekBar.getWidth() - (getColorHuePickerLeftRightPadding() * 2);
        int hue = (position - getColorHuePickerLeftRightPadding())*360/range;
        hue = Math.max(0, Math.min(hue, 360));
        return hue;
    }

    /**
     * Same mapping as the text picker. Saturation is stored so black highlight colours keep the
     * marker's column.
     */
    private int getHighlightWordsColorFromPicker(int x, int y) {
        int padding = dpToPixels(8);
        mHighlightWordsColorSaturation = Math.min(1, Math.max(0, (float)(x - padding)/(mHighlightWordsColorPicker.getWidth() - padding*2)));
        float v = Math.max(0, Math.min(1, 1 - (float)(y - padding)/(mHighlightWordsColorPicker.getHeight() - padding*2)));
        float[] hsvColor = new float[3];
        hsvColor[0] = mHighlightWordsColorHue;
        hsvColor[1] = mHighlightWordsColorSaturation;
        hsvColor[2] = v;
        return Color.HSVToColor(hsvColor);
    }

    /**
     * Brightness and saturation run from -100 to 100, and contrast from -80 to 80.
     */
    private TextOnImageTabInfo buildImageColorAdjustTab() {
        LinearLayout view = buildTabView();

        TextOnImageTabInfo info = new TextOnImageTabInfo(view);
        info.setIconResId(R.drawable.ic_brightness_low_black_24);

        mImageBrightnessSeekbar = addSeekBar(view, R.drawable.ic_brightness_low_black_24);
        mImageContrastSeekbar = addSeekBar(view, R.drawable.ic_contrast_black_24);
        mImageSaturationSeekbar = addSeekBar(view, R.drawable.ic_saturation_black_24);

        return info;
    }

    /**
     * Blur runs from 0 to 10. redrawImage turns it into a radius in pixels.
     */
    private TextOnImageTabInfo buildImageTransformTab() {
        LinearLayout view = buildTabView();

        TextOnImageTabInfo info = new TextOnImageTabInfo(view);
        info.setIconResId(R.drawable.ic_blur_on_black_24);

        mImageBlurSeekbar = addSeekBar(view, R.drawable.ic_blur_on_black_24);

        return info;
    }

    /**
     * Holds the reference bold and italic buttons and the reference size slider, which runs from
     * 40 to 100.
     */
    private TextOnImageTabInfo buildReferenceTab() {
        LinearLayout view = buildTabView();

        TextOnImageTabInfo info = new TextOnImageTabInfo(view);
        info.setIconResId(R.drawable.ic_reference_black_24);

        addReferenceTextFormatButtons(view);
        mReferenceTextSizeSeekbar = addSeekBar(view, org.renvaren.app.android.common.R.drawable.ic_action_font_bigger_black);

        return info;
    }

    private void addReferenceTextFormatButtons(LinearLayout view) {
        LinearLayout buttonView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonView.setLayoutParams(layoutParams);
        buttonView.setOrientation(LinearLayout.HORIZONTAL);
        buttonView.setGravity(Gravity.CENTER);
        mReferenceBoldButton = buildImageButton(R.drawable.ic_format_bold_black_24);
        buttonView.addView(mReferenceBoldButton);
        mReferenceItalicButton = buildImageButton(R.drawable.ic_format_italic_black_24);
        buttonView.addView(mReferenceItalicButton);
    
        mReferenceBoldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getSettings().setReferenceBold(!getSettings().isReferenceBold());
                updateButtonStatesFromSettings();
                redrawImage();
            }
        });
        mReferenceItalicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getSettings().setReferenceItalic(!getSettings().isReferenceItalic());
                updateButtonStatesFromSettings();
                redrawImage();
            }
        });
    
        view.addView(buttonView);
    }

    /**
     * Default tab with 10dp of top padding.
     */
    @NonNull
    private LinearLayout buildTabView() {
        return buildTabView(10);
    }

    /**
     * A vertical container that the tab builders fill with controls.
     */
    @NonNull
    private LinearLayout buildTabView(int topPadding) {
        LinearLayout view = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        view.setPadding(0, dpToPixels(topPadding), 0, 0);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    /**
     * The padding is captured once, outside the listener, so each inset pass adds the navigation
     * bar height to the original value rather than to an earlier result.
     */
    private void initBottomInsetsForTabView(View view) {
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets navBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + navBar.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * Plain wrap-content button. Its icon is replaced with a tinted copy by updateButtonState.
     */
    private ImageButton buildImageButton(int resId) {
        ImageButton button = new ImageButton(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        button.setLayoutParams(layoutParams);
        button.setImageResource(resId);
        return button;
    }

    /**
     * Fixed 48dp square with 8dp padding and CENTER_INSIDE, so the case icons keep their size in
     * the narrow right column.
     */
    private ImageButton buildSquareImageButton(int resId) {
        ImageButton button = buildImageButton(resId);
        int size = dpToPixels(48);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        button.setLayoutParams(layoutParams);
        button.setMinimumWidth(size);
        button.setMinimumHeight(size);
        button.setMaxWidth(size);
        button.setMaxHeight(size);
        button.setPadding(dpToPixels(8), dpToPixels(8), dpToPixels(8), dpToPixels(8));
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return button;
    }
    
    /**
     * Default padding: 18dp on the left and 6dp on top.
     */
    @NonNull
    private CustomSeekBar addSeekBar(ViewGroup container, int iconResId) {
        return addSeekBar(container, iconResId, dpToPixels(18), dpToPixels(6));
    }
    
    /**
     * Builds an icon plus a slider that fills the rest of the row. Every slider shares one
     * listener, which goes through updateSettingsFromSeekBar by slider identity and then redraws.
     * The icon is registered for theme updates.
     */
    @NonNull
    private CustomSeekBar addSeekBar(ViewGroup container, int iconResId, int paddingLeft, int paddingTop) {
        LinearLayout seekbarView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        seekbarView.setLayoutParams(layoutParams);
        seekbarView.setPadding(paddingLeft, paddingTop, dpToPixels(18), 0);
        seekbarView.setOrientation(LinearLayout.HORIZONTAL);

        ImageView iconView = new ImageView(getActivity());
        layoutParams = new LinearLayout.LayoutParams(
                dpToPixels(36),
                LinearLayout.LayoutParams.MATCH_PARENT);
        iconView.setLayoutParams(layoutParams);
        iconView.setPadding(dpToPixels(6),0,dpToPixels(6),0);
        iconView.setImageResource(iconResId);
        iconView.setColorFilter(getIconColor());
        mSeekBarIconViews.add(iconView);
        seekbarView.addView(iconView);

        CustomSeekBar seekBar = new CustomSeekBar(getActivity());
        layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0f;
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

    /**
     * Icons use the theme's text colour, dark grey when none is defined.
     */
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
     * Looks up the named colour in the current theme and parses it, with defaultColor as the
     * fallback.
     */
    private int getColor(String colorName, int defaultColor) {
        String colorStr = getLibrary().getConfig().getColorDefs().getColorStringFromName(
            colorName, getLibrary().getConfig().getCurrentColorTheme());
        return GraphicsUtils.parseColor(colorStr, defaultColor);
    }

    /**
     * The picker redraws here do nothing until each picker has a size. The layout listeners draw
     * them later.
     */
    private void initComponentsFromSettings() {
        TextOnImageSettings settings = getSettings();
        updateButtonStatesFromSettings();
        updateSeekBarsFromSettings(settings);
        redrawColorHueSeekbar();
        redrawColorPicker();
        redrawHighlightWordsColorHueSeekbar();
        redrawHighlightWordsColorPicker();
        if (mFontListAdapter != null) {
            mFontListAdapter.setSelectedFontFamily(settings.getTextFontFamily());
        }
    }

    /**
     * Selected states are tinted with the active control colour and the rest grey. Each button is
     * null-checked because the font and reference tabs are optional.
     */
    private void updateButtonStatesFromSettings() {
        TextOnImageSettings settings = getSettings();
        if (mAlignLeftButton != null)
            updateButtonState(mAlignLeftButton, R.drawable.ic_format_align_left_black_24, settings.getTextAlignment() == TextAlignment.LEFT);
        if (mAlignCenterButton != null)
            updateButtonState(mAlignCenterButton, R.drawable.ic_format_align_center_black_24, settings.getTextAlignment() == TextAlignment.CENTER);
        if (mAlignRightButton != null)
            updateButtonState(mAlignRightButton, R.drawable.ic_format_align_right_black_24, settings.getTextAlignment() == TextAlignment.RIGHT);
        if (mBoldButton != null)
            updateButtonState(mBoldButton, R.drawable.ic_format_bold_black_24, settings.isBold());
        if (mItalicButton != null)
            updateButtonState(mItalicButton, R.drawable.ic_format_italic_black_24, settings.isItalic());
        if (mShadowNoneButton != null)
            updateButtonState(mShadowNoneButton, R.drawable.ic_text_shadow_none_black_24dp, settings.getShadowEffect() == ShadowEffect.NONE);
        if (mShadowButton != null)
            updateButtonState(mShadowButton, R.drawable.ic_text_shadow_black_24dp, settings.getShadowEffect() == ShadowEffect.SHADOW);
        if (mShadowGlowButton != null)
            updateButtonState(mShadowGlowButton, R.drawable.ic_text_glow_black_24dp, settings.getShadowEffect() == ShadowEffect.GLOW);
        if (mReferenceBoldButton != null)
            updateButtonState(mReferenceBoldButton, R.drawable.ic_format_bold_black_24, settings.isReferenceBold());
        if (mReferenceItalicButton != null)
            updateButtonState(mReferenceItalicButton, R.drawable.ic_format_italic_black_24, settings.isReferenceItalic());
        // The case buttons show the case of the selected word as it is now in mText.
        String selectedWord = getSelectedHighlightedWordText();
        if (mHighlightWordsUppercaseButton != null)
            updateButtonState(mHighlightWordsUppercaseButton, R.drawable.ic_uppercase_black_24, isSelectedWordUppercase(selectedWord));
        if (mHighlightWordsLowercaseButton != null)
            updateButtonState(mHighlightWordsLowercaseButton, R.drawable.ic_lowercase_black_24, isSelectedWordLowercase(selectedWord));
    }

    /**
     * Loads the icon from resources each time and tints it for the state.
     */
    private void updateButtonState(ImageButton button, int iconResId, boolean selected) {
        Drawable btnImage = ResourcesCompat.getDrawable(getResources(), iconResId, null);
        Drawable coloredImage = GraphicsUtils.setTint(btnImage, (selected) ? getActiveControlColor() : Color.GRAY);
        button.setImageDrawable(coloredImage);
    }

    /**
     * Each slider is placed on 0..100 by its own range, and the ranges must match those in
     * updateSettingsFromSeekBar, or a slider would jump on first touch. Text size runs from 3 to
     * mMaxTextSize.
     */
    private void updateSeekBarsFromSettings(TextOnImageSettings settings) {
        if (mTextSizeSeekbar != null)
            updateSeekBarFromValue(mTextSizeSeekbar, settings.getTextSize(), getMinTextSize(), getMaxTextSize());
        if (mLetterSpacingSeekbar != null)
            updateSeekBarFromValue(mLetterSpacingSeekbar, settings.getLetterSpacing(), 0f, 0.2f);
        if (mLineSpacingSeekbar != null)
            updateSeekBarFromValue(mLineSpacingSeekbar, settings.getLineSpacing(), -20, 100);
        updateTextWidthSeekbar();
        if (mTextOpacitySeekbar != null)
            updateSeekBarFromValue(mTextOpacitySeekbar, settings.getTextOpacity(), 50, 100);
        if (mHighlightWordsOpacitySeekbar != null)
            updateSeekBarFromValue(mHighlightWordsOpacitySeekbar, settings.getHighlightWordsOpacity(), 50, 100);
        if (mImageBrightnessSeekbar != null)
            updateSeekBarFromValue(mImageBrightnessSeekbar, settings.getImageBrightness(), -100, 100);
        if (mImageContrastSeekbar != null)
            updateSeekBarFromValue(mImageContrastSeekbar, settings.getImageContrast(), -80, 80);
        if (mImageSaturationSeekbar != null)
            updateSeekBarFromValue(mImageSaturationSeekbar, settings.getImageSaturation(), -100, 100);
        if (mImageBlurSeekbar != null)
            updateSeekBarFromValue(mImageBlurSeekbar, settings.getImageBlur(), 0, 10);
        if (mShadowSizeSeekbar != null)
            updateSeekBarFromValue(mShadowSizeSeekbar, settings.getShadowSize(), 0, 0.2f);
        if (mReferenceTextSizeSeekbar != null)
            updateSeekBarFromValue(mReferenceTextSizeSeekbar, settings.getReferenceTextSize(), 40, 100);
    }

    /**
     * Kept separate so the pinch handler can move the width slider without resetting the others.
     */
    private void updateTextWidthSeekbar() {
        if (mTextWidthSeekbar != null)
            updateSeekBarFromValue(mTextWidthSeekbar, getSettings().getTextWidth(), 20f, 100f);
    }

    /**
     * The slider is found by reference comparison, so only sliders created by addSeekBar are
     * recognised. Example: brightness progress 25 on -100..100 gives -50, and line spacing
     * progress 10 on -20..100 gives -8.
     */
    private void updateSettingsFromSeekBar(View seekBar, int progress) {
        TextOnImageSettings settings = getSettings();
        if (seekBar == mTextSizeSeekbar) {
            float textSize = getFloatValueFromSeekBar(progress, getMinTextSize(), getMaxTextSize());
            settings.setTextSize(MeasurementUnit.PERCENT, textSize);
        }
        else if (seekBar == mLetterSpacingSeekbar) {
            float spacing = getFloatValueFromSeekBar(progress, 0f, 0.2f);
            settings.setLetterSpacing(spacing);
        }
        else if (seekBar == mLineSpacingSeekbar) {
            int lineSpacing = getIntValueFromSeekBar(progress, -20, 100);
            settings.setLineSpacing(MeasurementUnit.PERCENT, lineSpacing);
        }
        else if (seekBar == mTextWidthSeekbar) {
            float width = getFloatValueFromSeekBar(progress, 20f, 100f);
            // Width goes through the clamp and the x shift rather than straight into the settings.
            updateWidthAndXAfterWidthChanged(width);
        }
        else if (seekBar == mTextOpacitySeekbar) {
            int opacity = getIntValueFromSeekBar(progress, 50, 100);
            settings.setTextOpacity(opacity);
        }
        else if (seekBar == mHighlightWordsOpacitySeekbar) {
            int opacity = getIntValueFromSeekBar(progress, 50, 100);
            settings.setHighlightWordsOpacity(opacity);
            updateSelectedHighlightedWordOpacity();
        }
        else if (seekBar == mImageBrightnessSeekbar) {
            // getIntValueFromSeekBar truncates toward zero, so brightness progress 33 gives -100 +
            // 66 = -34.
            int brightness = getIntValueFromSeekBar(progress, -100f, 100f);
            settings.setImageBrightness(brightness);
        }
        else if (seekBar == mImageContrastSeekbar) {
            int contrast = getIntValueFromSeekBar(progress, -80f, 80f);
            settings.setImageContrast(contrast);
        }
        else if (seekBar == mImageSaturationSeekbar) {
            int saturation = getIntValueFromSeekBar(progress, -100f, 100f);
            settings.setImageSaturation(saturation);
        }
        else if (seekBar == mImageBlurSeekbar) {
            int blur = getIntValueFromSeekBar(progress, 0, 10);
            settings.setImageBlur(blur);
        }
        else if (seekBar == mShadowSizeSeekbar) {
            float size = getFloatValueFromSeekBar(progress, 0, 0.2f);
            settings.setShadowSize(size);
        }
        else if (seekBar == mReferenceTextSizeSeekbar) {
            int textSize = getIntValueFromSeekBar(progress, 40, 100);
            settings.setReferenceTextSize(textSize);
        }
    }

    /**
     * Inverse of getFloatValueFromSeekBar on a 0..100 scale. Example: text opacity 75 in 50..100
     * gives progress 50.
     */
    private void updateSeekBarFromValue(CustomSeekBar seekBar, float value, float minValue, float maxValue) {
        // A value outside the range gives progress outside 0..100, and the cast truncates.
        // Example: line spacing 40 on -20..100 gives (int)(100*60/120) = 50.
        float range = maxValue - minValue;
        int progress = (int)(100 * (value - minValue) / range);
        seekBar.setProgress(progress);
    }

    /**
     * Re-entrancy guard. When blur is on, the redraw completes in a Glide callback, and
     * mRedrawingInProgress stays true until doAfterTransformingBackgroundImage runs. Requests that
     * arrive in between are dropped, not queued.
     */
    private void redrawImage() {
        if (mRedrawingInProgress)
            return;

        // Set before any work, so a control event during a Glide blur is dropped rather than
        // starting a second pipeline.
        mRedrawingInProgress = true;
        TextOnImageSettings settings = getSettings();
        // Load the background image, if not done yet
        if (mSourceBackgroundBitmap == null) {
            // Assets are decoded through the asset manager and storage files by path. Any other
            // location leaves the bitmap null, and the black square below is used.
            switch (settings.getImageFileLocation()) {
                case ASSETS:
                    mSourceBackgroundBitmap = GraphicsUtils.getBitmapFromAssets(getAssets(), getBackgroundImageFilename());
                    break;
                case STORAGE:
                    mSourceBackgroundBitmap = BitmapFactory.decodeFile(getBackgroundImageFilename());
                    break;
                default:
                    break;
            }
            // If the background cannot be decoded, a 1080x1080 black square stands in, so the rest
            // of the pipeline always has a bitmap.
            if (mSourceBackgroundBitmap == null) {
                // The black square's height and width are both 1080 px.
                mSourceBackgroundBitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mSourceBackgroundBitmap);
                canvas.drawColor(Color.BLACK);
            }
            // A new background makes every cached later stage invalid, so the snapshot is dropped.
            mPrevUsedSettings = null;
        }
        if (mSourceBackgroundBitmap != null) {
            // Calculate blur radius from the image size and the blur setting.
            int percent = Math.max(0, Math.min(100, settings.getImageBlur()));
            // Blur only runs again when the blur value changes or nothing has been cached yet.
            // Otherwise the cached mTransformedBackgroundBitmap is reused.
            if (percent > 0 && (mPrevUsedSettings == null || settings.getImageBlur() != mPrevUsedSettings.getImageBlur())) {
                // The shorter side keeps the radius in scale for both portrait and landscape
                // images.
                int minSide = Math.min(mSourceBackgroundBitmap.getWidth(), mSourceBackgroundBitmap.getHeight());
                // The radius scales with the shorter side and is clamped to 1..50. Example:
                // minSide 1080 at 10% gives round(1080*10/200) = 54, which is clamped to 50. At 2%
                // it gives 11.
                int blurRadius = Math.max(1, Math.min(50, Math.round((minSide * percent) / 200f)));
                // The downscale factor goes to FastBlurTransformation along with the radius.
                float downscale = 0.33f;
                // Glide is bound to the application, so the request is not cancelled with the
                // fragment. submit() runs it off the calling thread, and the redraw finishes in
                // whichever listener method is called.
                Glide.with(getReaderApplication()).asBitmap().load(mSourceBackgroundBitmap)
                    .transform(new FastBlurTransformation(blurRadius, downscale))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // On failure the image is drawn unblurred, so the redraw still
                            // finishes and clears its guard.
                            doAfterTransformingBackgroundImage(mSourceBackgroundBitmap);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // The Glide result is cached as the blurred stage, and a later redraw
                            // with the same blur reuses it.
                            mTransformedBackgroundBitmap = bitmap;
                            doAfterTransformingBackgroundImage(mTransformedBackgroundBitmap);
                            return false;
                        }
                    }).submit();
            }
            else if (settings.getImageBlur() > 0) {
                // Blur is on but unchanged, so the cached blurred bitmap is reused.
                doAfterTransformingBackgroundImage(mTransformedBackgroundBitmap);
            }
            else {
                // No blur, so the source goes straight to the colour stage.
                doAfterTransformingBackgroundImage(mSourceBackgroundBitmap);
            }
        }
    }

    /**
     * Second half of redrawImage. It may run synchronously or from the Glide listener.
     */
    private void doAfterTransformingBackgroundImage(Bitmap sourceBitmap) {
        // Abort if no redraw is in progress.
        if (!mRedrawingInProgress)
            return;

        // settings and getSettings() are the same object. The later checks use the local.
        TextOnImageSettings settings = getSettings();
        // Do contrast, brightness and saturation color conversions when any of them has changed
        Bitmap backgroundBitmap;
        // The adjustment is made from sourceBitmap, so it holds the blur when blur is on.
        if (getSettings().isBackgroundImageAdjusted()) {
            // Adjusted bitmap is rebuilt when blur changes as well as brightness, contrast or
            // saturation, because the blur output is its input.
            if (mPrevUsedSettings == null ||
                settings.getImageBlur() != mPrevUsedSettings.getImageBlur() ||
                settings.getImageBrightness() != mPrevUsedSettings.getImageBrightness() ||
                settings.getImageContrast() != mPrevUsedSettings.getImageContrast() ||
                settings.getImageSaturation() != mPrevUsedSettings.getImageSaturation()) {
                // The old adjusted bitmap is recycled before the replacement is made, so only one
                // exists at a time.
                clearAdjustedBackgroundBitmap();
                mAdjustedBackgroundBitmap = GraphicsUtils.adjustBitmapImageColors(sourceBitmap,
                    settings.getImageContrast(),
                    settings.getImageBrightness(),
                    settings.getImageSaturation());
            }
            backgroundBitmap = mAdjustedBackgroundBitmap;
        }
        else {
            // When no adjustment is needed, the unblurred source is drawn, not sourceBitmap.
            backgroundBitmap = mSourceBackgroundBitmap;
        }
        // Create the target bitmap, if nothing exists yet
        if (mBitmap == null) {
            // mBitmap is created once per background and reused for every redraw. Its size follows
            // the first background it is drawn for.
            Bitmap.Config config = backgroundBitmap.getConfig();
            if (config == null)
                config = Bitmap.Config.ARGB_8888;
            try {
                mBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), config);
            }
            catch (OutOfMemoryError e) {
                // Falls back to a bitmap at half size in each direction with the 16-bit config.
                // Example: 4000x3000 becomes 2000x1500, and the background is then scaled into it
                // below.
                config = Bitmap.Config.RGB_565;
                mBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth()/2, backgroundBitmap.getHeight()/2, config);
            }
        }
        // Copy the background image onto the bitmap
        Canvas canvas = new Canvas(mBitmap);
        // Only the widths are compared. When they match, the background is copied 1:1 at the
        // origin.
        if (backgroundBitmap.getWidth() == mBitmap.getWidth()) {
            canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        }
        else {
            Rect destRect = new Rect();
            // destRect is one pixel smaller than the bitmap on each axis, so the last row and
            // column are not covered by the scaled background.
            destRect.set(0, 0, mBitmap.getWidth()-1, mBitmap.getHeight()-1);
            canvas.drawBitmap(backgroundBitmap, null, destRect, null);
        }
        int imageHeight = mBitmap.getHeight();

        // The image size is stored before any text is measured or a render key is built, because
        // the percent-based settings are turned into pixels from it.
        settings.setImageWidth(mBitmap.getWidth());
        settings.setImageHeight(imageHeight);

        // Draw the watermark on the bitmap
        drawWatermark(canvas);
        // Draw the text on the bitmap
        if (StringUtils.isNotBlank(mText))
        {
            // First-fit pass. The text is shrunk in 0.5 steps, but not below the minimum size of
            // 3, until it takes at most 80% of the image, or 100% of the text area when there is
            // one.
            if (mIsFirstTime) {
                // With a text area, the fit target is that area's height. Without one it is the
                // whole image.
                boolean fitToTextArea = settings.hasTextArea();
                int availableHeight = fitToTextArea ? settings.getTextAreaHeightInPixels() : imageHeight;
                availableHeight = Math.max(1, availableHeight);
                float maxHeightPercent = fitToTextArea ? 100 : 80;

                int textHeight = getTotalHeightOfTextOnImage();
                float textHeightPercent = (100f * textHeight) / availableHeight;
                // Example: at size 10 the text fills 95% of the image, so it steps to 9.5, 9 and
                // so on, and stops at the first size where it fits in 80%, or at 3.
                while (textHeightPercent > maxHeightPercent && settings.getTextSize() > getMinTextSize()) {
                    settings.setTextSize(MeasurementUnit.PERCENT, Math.max(getMinTextSize(),settings.getTextSize()-0.5f));
                    textHeight = getTotalHeightOfTextOnImage();
                    textHeightPercent = (100f * textHeight)/availableHeight;
                }
                // Then the size is grown in steps of 2 until the text fills 90%, to find the
                // slider maximum (mMaxTextSize). After that the shrunk size is restored. Example:
                // fit at 12 and grow to 20 gives slider range 3..20 with the thumb at 12.
                float textSize = settings.getTextSize();
                // This loop ends only when the text height grows with size. availableHeight is
                // clamped to at least 1 above, so the division is always defined.
                while (textHeightPercent < 90) {
                    // Each step measures the whole block again with the new size.
                    settings.setTextSize(MeasurementUnit.PERCENT, settings.getTextSize()+2);
                    textHeight = getTotalHeightOfTextOnImage();
                    textHeightPercent = (100f * textHeight)/availableHeight;
                }
                // The size that fills 90% becomes the slider's top. Restoring the fitted size and
                // moving the thumb makes the slider match the text drawn now.
                mMaxTextSize =  settings.getTextSize();
                settings.setTextSize(MeasurementUnit.PERCENT, textSize);
                updateSeekBarFromValue(mTextSizeSeekbar, settings.getTextSize(), getMinTextSize(), getMaxTextSize());

                // With a text area, its own vertical position is kept. Otherwise y is zeroed and
                // the block is centred, so the first layout does not depend on an old y.
                if (!settings.hasTextArea())
                    settings.setY(MeasurementUnit.PERCENT, 0);
                settings.setVerticalAlignment(VerticalAlignment.CENTER);
            }
            // Gives a renderer that could not be created earlier another chance before the key is
            // built.
            initialiseWebTextRenderer();

            // Without a web renderer the key is null, so both checks below fail and the text is
            // drawn natively.
            String renderKey = canUseWebTextRenderer()
                ? buildWebRenderKey(settings, mText, mReferenceText)
                : null;
            // Fresh means the last web render matches the current settings exactly. Reusable means
            // it has the right size but is stale. It is drawn now as a placeholder while a new
            // render is requested.
            boolean hasFreshWebTextBitmap = renderKey != null
                && renderKey.equals(mLastWebRenderKey)
                && mWebTextBitmap != null
                && mWebTextBitmap.getWidth() == mBitmap.getWidth()
                && mWebTextBitmap.getHeight() == mBitmap.getHeight();
            boolean hasReusableWebTextBitmap = renderKey != null
                && mWebTextBitmap != null
                && mWebTextBitmap.getWidth() == mBitmap.getWidth()
                && mWebTextBitmap.getHeight() == mBitmap.getHeight();

            // A fresh layer is drawn as it is, with no request, so a redraw with unchanged text
            // settings costs no web render.
            if (hasFreshWebTextBitmap) {
                canvas.drawBitmap(mWebTextBitmap, 0, 0, null);
                mTextHeight = mWebTextHeight;
            }
            else if (hasReusableWebTextBitmap) {
                // The stale layer stands in until the new render arrives. Its text height is used
                // for drag limits until then.
                canvas.drawBitmap(mWebTextBitmap, 0, 0, null);
                mTextHeight = mWebTextHeight;
                if (mWebTextRenderer != null) {
                    requestWebTextRender(renderKey);
                }
            }
            else {
                // Without a usable web bitmap, text is drawn natively right away. Any web render
                // that was requested replaces it later through onRenderSuccess.
                mTextHeight = getImageManager().drawTextOnImage(canvas, getSettings(), mTypefaces, mText, mReferenceText);
                // Requested only when a renderer exists, although the native text has already been
                // drawn either way.
                if (renderKey != null && mWebTextRenderer != null) {
                    requestWebTextRender(renderKey);
                }
            }
        }

        // The first-fit runs only once, until refitTextOnNextRedraw sets mIsFirstTime again.
        mIsFirstTime = false;
        // The guard is cleared before the UI post, so a control change arriving while the bitmap
        // is shown can start the next redraw.
        mRedrawingInProgress = false;
        // The snapshot object is reused after the first redraw and refilled from the live settings
        // with copyFrom.
        if (mPrevUsedSettings == null)
            mPrevUsedSettings = new TextOnImageSettings();
        mPrevUsedSettings.copyFrom(settings);
        Activity activity = getActivity();
        if (activity != null) {
            // Posted to the UI thread because this method can run on a Glide callback thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The same mBitmap object is set again after each redraw, and requestLayout
                    // lets a WRAP_CONTENT view pick up a new aspect ratio.
                    mImageView.setImageBitmap(mBitmap);
                    mImageView.requestLayout();
                }
            });
        }
    }

    /**
     * Draws only when the "watermark" collection has an image. Margin, width and position come
     * from feature values.
     */
    private void drawWatermark(Canvas canvas) {
        String watermarkFilename = getWatermarkImageFilename();
        if (StringUtils.isNotBlank(watermarkFilename)) {
            if (mWatermarkBitmap == null) {
                mWatermarkBitmap = GraphicsUtils.getBitmapFromAssets(getAssets(), watermarkFilename);
            }

            Features features = getFeatures();
            int marginPercent = features.getIntegerValue("text-on-image-watermark-margin");
            int widthPercent = features.getIntegerValue("text-on-image-watermark-width");
            ImagePosition imagePos = ImagePosition.fromString(features.getValue("text-on-image-watermark-position"));
            // Example: a 1080 px wide image with width 20% gives a 216 px watermark. A 400x100
            // source then gets a height of (100/400)*216 = 54 px, keeping its aspect ratio.
            int watermarkWidth = mBitmap.getWidth()*widthPercent/100;
            int watermarkHeight = (int)((double)mWatermarkBitmap.getHeight()/mWatermarkBitmap.getWidth() * watermarkWidth);
            // ImagePosition turns the named position, the image and watermark sizes and the margin
            // percent into the top-left corner.
            PointXY pos = ImagePosition.getPosition(imagePos, mBitmap.getWidth(), mBitmap.getHeight(), watermarkWidth, watermarkHeight, marginPercent);
            Rect destRect = new Rect();
            destRect.set(pos.getX(), pos.getY(), pos.getX()+watermarkWidth, pos.getY()+watermarkHeight);
            canvas.drawBitmap(mWatermarkBitmap, null, destRect, null);
        }
    }

    /**
     * Redraws a 101x101 saturation/value grid for the current hue and scales it into the view. The
     * marker circle is outlined in black on pale colours and in white elsewhere.
     */
    private Bitmap drawColorPickerBitmap(int width, int height) {
        // The 101x101 grid is created once and refilled on every call, because the hue may have
        // changed.
        if (mColorPickerSourceBitmap == null)
            mColorPickerSourceBitmap = Bitmap.createBitmap(101, 101, Bitmap.Config.ARGB_8888);
        float[] hsvColor = getTextColorAsHsv();
        int padding = dpToPixels(8);
        int[] pixels = new int[(101*101)];
        int i = 0;
        float[] hsv = new float[3];
        // Rows run from value 100 down to 0, so the top row is brightest. That matches
        // getColorFromPicker, which gives value 1 at the top.
        for(int v = 100; v >= 0; v--) {
            for(int s = 0; s <= 100; s++) {
                hsv[0] = mColorHue;
                hsv[1] = (float)s/100;
                hsv[2] = (float)v/100;
                pixels[i] = Color.HSVToColor(hsv);
                i++;
            }
        }
        mColorPickerSourceBitmap.setPixels(pixels, 0, 101, 0, 0, 101, 101);
        // The output bitmap is kept while the view size stays the same, and made again at the new
        // size otherwise.
        if (mColorPickerBitmap != null &&
            (mColorPickerBitmap.getWidth() != width || mColorPickerBitmap.getHeight() != height)) {
            mColorPickerBitmap.recycle();
            mColorPickerBitmap = null;
        }
        if (mColorPickerBitmap == null) {
            mColorPickerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(mColorPickerBitmap);
        // CLEAR empties the whole bitmap, so the padding ring around the grid is transparent.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Rect destRect = new Rect(padding, padding, width-padding, height-padding);
        canvas.drawBitmap(mColorPickerSourceBitmap, null, destRect, null);
        // The marker sits where getColorFromPicker would read the current colour. Example:
        // saturation 0.5 on a 168 px track with 24 px padding puts it at x 108.
        int x = (int)(hsvColor[1] * (width-(padding*2)) + padding);
        int y = (int)((1 - hsvColor[2]) * (height-(padding*2)) + padding);
        int radius = dpToPixels(6);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getTextColorAsInt());
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        int strokeColor = ((hsvColor[1] < 0.4) && (hsvColor[2] > 0.6)) ? Color.BLACK : Color.WHITE;
        paint.setColor(strokeColor);
        paint.setStrokeWidth(dpToPixels(3));
        canvas.drawCircle(x, y, radius, paint);
        return mColorPickerBitmap;
    }

    /**
     * Only draws once the picker has a non-zero size, and then sets the returned bitmap on the
     * view.
     */
    private void redrawColorPicker() {
        if (mColorPicker.getWidth() > 0 && mColorPicker.getHeight() > 0) {
            Bitmap bitmap = drawColorPickerBitmap(mColorPicker.getWidth(), mColorPicker.getHeight());
            mColorPicker.setImageBitmap(bitmap);
        }
    }

    /**
     * Only draws once the hue bar has a width.
     */
    private void redrawColorHueSeekbar() {
        if (mColorHueSeekBar.getWidth() > 0) {
            Bitmap bitmap = drawColorHueSeekBarBitmap(mColorHueSeekBar.getWidth());
            mColorHueSeekBar.setImageBitmap(bitmap);
        }
    }

    /**
     * The bar is 36dp high, and the hue strip is stretched into it inside 16dp of side padding.
     * Example: width 392 with padding 16 puts hue 180 at x = 0.5*360 + 16 = 196, the inverse of
     * getColorHueFromSeekBar.
     */
    private Bitmap drawColorHueSeekBarBitmap(int width) {
        int height = dpToPixels(36);
        if (mSourceHueBitmap == null)
            mSourceHueBitmap = createColorHuePickerBitmap();
        int topBottomPadding = dpToPixels(6);
        int leftRightPadding = getColorHuePickerLeftRightPadding();
        // The bar bitmap is created at the first width it is drawn with and then redrawn in place.
        if (mColorHueSeekBarBitmap == null)
            mColorHueSeekBarBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mColorHueSeekBarBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Rect destRect = new Rect(leftRightPadding, topBottomPadding, width-leftRightPadding, height-topBottomPadding);
        canvas.drawBitmap(mSourceHueBitmap, null, destRect, null);

        float percentHue = (float)mColorHue/360;
        int x = (int)(percentHue * (width-(leftRightPadding*2)) + leftRightPadding);
        Paint paint = new Paint();
        float[] hsv = new float[3];
        hsv[0] = mColorHue;
        hsv[1] = 1.0f;
        hsv[2] = 1.0f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.HSVToColor(hsv));
        // The marker is a 12dp wide rounded bar, filled with the pure hue and outlined in the icon
        // colour so it stands out on the strip.
        RectF rect = new RectF(x-dpToPixels(6), dpToPixels(3), x+dpToPixels(6), height-dpToPixels(3));
        canvas.drawRoundRect(rect, dpToPixels(3), dpToPixels(3), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getIconColor());
        paint.setStrokeWidth(GraphicsUtils.dpToPixelsF(getContext(), 2.5f));
        canvas.drawRoundRect(rect, dpToPixels(3), dpToPixels(3), paint);
        return mColorHueSeekBarBitmap;
    }

    /**
     * Shared by drawing and touch mapping, so the marker and the touch point agree.
     */
    private int getColorHuePickerLeftRightPadding() {
        return dpToPixels(16);
    }

    /**
     * Parses the stored text colour, with white as the fallback.
     */
    private int getTextColorAsInt() {
        return GraphicsUtils.parseColor(getSettings().getTextColor(), Color.WHITE);
    }

    /**
     * Black has no defined saturation, so the last picked saturation is kept and the marker does
     * not jump to the left edge.
     */
    private float[] getTextColorAsHsv() {
        // colorToHSV gives hue 0..360 and saturation and value 0..1. Those are the scales the
        // picker and hue bar use.
        float[] hsv = new float[3];
        Color.colorToHSV(getTextColorAsInt(), hsv);
        if (hsv[2] == 0.0f) { // keep the previous saturation if color is black
            hsv[1] = mColorSaturation;
        }
        return hsv;
    }

    /**
     * Same drawing as drawColorPickerBitmap, but using the highlight hue and the highlight colour
     * for the marker.
     */
    private Bitmap drawHighlightWordsColorPickerBitmap(int width, int height) {
        if (mHighlightWordsColorPickerSourceBitmap == null)
            mHighlightWordsColorPickerSourceBitmap = Bitmap.createBitmap(101, 101, Bitmap.Config.ARGB_8888);
        float[] hsvColor = getHighlightWordsColorAsHsv();
        int padding = dpToPixels(8);
        int[] pixels = new int[(101*101)];
        int i = 0;
        float[] hsv = new float[3];
        for(int v = 100; v >= 0; v--) {
            for(int s = 0; s <= 100; s++) {
                hsv[0] = mHighlightWordsColorHue;
                hsv[1] = (float)s/100;
                hsv[2] = (float)v/100;
                pixels[i] = Color.HSVToColor(hsv);
                i++;
            }
        }
        mHighlightWordsColorPickerSourceBitmap.setPixels(pixels, 0, 101, 0, 0, 101, 101);
        if (mHighlightWordsColorPickerBitmap != null &&
            (mHighlightWordsColorPickerBitmap.getWidth() != width || mHighlightWordsColorPickerBitmap.getHeight() != height)) {
            mHighlightWordsColorPickerBitmap.recycle();
            mHighlightWordsColorPickerBitmap = null;
        }
        if (mHighlightWordsColorPickerBitmap == null) {
            mHighlightWordsColorPickerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(mHighlightWordsColorPickerBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Rect destRect = new Rect(padding, padding, width-padding, height-padding);
        canvas.drawBitmap(mHighlightWordsColorPickerSourceBitmap, null, destRect, null);
        int x = (int)(hsvColor[1] * (width-(padding*2)) + padding);
        int y = (int)((1 - hsvColor[2]) * (height-(padding*2)) + padding);
        int radius = dpToPixels(6);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getHighlightWordsColorAsInt());
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        int strokeColor = ((hsvColor[1] < 0.4) && (hsvColor[2] > 0.6)) ? Color.BLACK : Color.WHITE;
        paint.setColor(strokeColor);
        paint.setStrokeWidth(dpToPixels(3));
        canvas.drawCircle(x, y, radius, paint);
        return mHighlightWordsColorPickerBitmap;
    }

    /**
     * Only draws once the picker exists and has a size. The highlight tab is laid out later than
     * onCreateView.
     */
    private void redrawHighlightWordsColorPicker() {
        if (mHighlightWordsColorPicker != null && mHighlightWordsColorPicker.getWidth() > 0 && mHighlightWordsColorPicker.getHeight() > 0) {
            Bitmap bitmap = drawHighlightWordsColorPickerBitmap(mHighlightWordsColorPicker.getWidth(), mHighlightWordsColorPicker.getHeight());
            mHighlightWordsColorPicker.setImageBitmap(bitmap);
        }
    }

    /**
     * Only draws once the highlight hue bar exists and has a width.
     */
    private void redrawHighlightWordsColorHueSeekbar() {
        if (mHighlightWordsColorHueSeekBar != null && mHighlightWordsColorHueSeekBar.getWidth() > 0) {
            Bitmap bitmap = drawHighlightWordsColorHueSeekBarBitmap(mHighlightWordsColorHueSeekBar.getWidth());
            mHighlightWordsColorHueSeekBar.setImageBitmap(bitmap);
        }
    }

    /**
     * Same as drawColorHueSeekBarBitmap, but using the highlight hue and its own output bitmap.
     * The hue strip is shared.
     */
    private Bitmap drawHighlightWordsColorHueSeekBarBitmap(int width) {
        int height = dpToPixels(36);
        if (mSourceHueBitmap == null)
            mSourceHueBitmap = createColorHuePickerBitmap();
        int topBottomPadding = dpToPixels(6);
        int leftRightPadding = getColorHuePickerLeftRightPadding();
        if (mHighlightWordsHueSeekBarBitmap == null)
            mHighlightWordsHueSeekBarBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mHighlightWordsHueSeekBarBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Rect destRect = new Rect(leftRightPadding, topBottomPadding, width-leftRightPadding, height-topBottomPadding);
        canvas.drawBitmap(mSourceHueBitmap, null, destRect, null);

        float percentHue = (float)mHighlightWordsColorHue/360;
        int x = (int)(percentHue * (width-(leftRightPadding*2)) + leftRightPadding);
        Paint paint = new Paint();
        float[] hsv = new float[3];
        hsv[0] = mHighlightWordsColorHue;
        hsv[1] = 1.0f;
        hsv[2] = 1.0f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.HSVToColor(hsv));
        RectF rect = new RectF(x-dpToPixels(6), dpToPixels(3), x+dpToPixels(6), height-dpToPixels(3));
        canvas.drawRoundRect(rect, dpToPixels(3), dpToPixels(3), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getIconColor());
        paint.setStrokeWidth(GraphicsUtils.dpToPixelsF(getContext(), 2.5f));
        canvas.drawRoundRect(rect, dpToPixels(3), dpToPixels(3), paint);
        return mHighlightWordsHueSeekBarBitmap;
    }

    /**
     * Parses the default highlight colour, with yellow as the fallback.
     */
    private int getHighlightWordsColorAsInt() {
        return GraphicsUtils.parseColor(getSettings().getHighlightWordsColor(), Color.YELLOW);
    }

    /**
     * Same black fallback as getTextColorAsHsv, using the highlight saturation.
     */
    private float[] getHighlightWordsColorAsHsv() {
        float[] hsv = new float[3];
        Color.colorToHSV(getHighlightWordsColorAsInt(), hsv);
        if (hsv[2] == 0.0f) { // keep the previous saturation if color is black
            hsv[1] = mHighlightWordsColorSaturation;
        }
        return hsv;
    }

    private Bitmap createColorHuePickerBitmap() {
        // Create a new bitmap and get the target canvas
        Bitmap srcBitmap = Bitmap.createBitmap(361, 1, Bitmap.Config.ARGB_8888);
        // One pixel for each whole degree from 0 to 360 at full saturation and value, so both ends
        // are red.
        int[] pixels = new int[(361)];
        int i = 0;
        float[] hsv = new float[3];
        hsv[1] = 1.0f;
        hsv[2] = 1.0f;
        for(int h = 0; h <= 360; h ++) {
            hsv[0] = h;
            pixels[i] = Color.HSVToColor(hsv);
            i++;
        }
        srcBitmap.setPixels(pixels, 0, 361, 0, 0, 361, 1);
        return srcBitmap;
    }

    /**
     * Lower limit for the fit pass and the text size slider.
     */
    private float getMinTextSize() {
        return 3;
    }

    /**
     * Set by the fit pass. It stays 13 until the first fit runs.
     */
    private float getMaxTextSize() {
        return mMaxTextSize;
    }

    /**
     * Copies the current bitmap size into the settings first, because the measurement is based on
     * it. Needs a non-null mBitmap.
     */
    private int getTotalHeightOfTextOnImage() {
        getSettings().setImageWidth(mBitmap.getWidth());
        getSettings().setImageHeight(mBitmap.getHeight());
        return getImageManager().getTotalHeightOfTextOnImage(getSettings(), mTypefaces, mText, mReferenceText);
    }

    /**
     * Cache key for web renders. Every setting that affects the text output has to appear here, or
     * a stale bitmap is counted as fresh. Pixel-based values are used so that a change in image
     * size alters the key.
     */
    private String buildWebRenderKey(TextOnImageSettings settings, String text, String referenceText) {
        // Fields are joined with '|' in a fixed order, so two keys match only when every listed
        // value matches. Text and reference come last.
        return settings.getImageWidth() + "|"
            + settings.getImageHeight() + "|"
            + settings.getX() + "|"
            + settings.getYInPixels() + "|"
            + settings.getYUnit() + "|"
            + settings.getVerticalAlignment() + "|"
            + settings.getTextWidth() + "|"
            + settings.getTextAlignment() + "|"
            + settings.hasTextArea() + "|"
            + settings.getTextAreaHeightInPixels() + "|"
            + settings.getLineSpacing() + "|"
            + settings.getLineSpacingUnit() + "|"
            + settings.getMaxLines() + "|"
            + settings.getTextColor() + "|"
            + settings.getTextOpacity() + "|"
            + settings.getTextFontFamily() + "|"
            + settings.getHighlightWordsColor() + "|"
            + settings.getHighlightWordsOpacity() + "|"
            + encodeHighlightedWordColors(settings) + "|"
            + encodeHighlightedWordOpacities(settings) + "|"
            + settings.getTextSizeInPixels() + "|"
            + settings.getLetterSpacing() + "|"
            + settings.isBold() + "|"
            + settings.isItalic() + "|"
            + settings.getShadowEffect() + "|"
            + settings.getShadowSize() + "|"
            + settings.isReferenceDisplayed() + "|"
            + settings.isReferenceBold() + "|"
            + settings.isReferenceItalic() + "|"
            + settings.getReferenceTextSize() + "|"
            + text + "|"
            + referenceText;
    }

    /**
     * Skips keys that are already rendered or in flight. While a drag is active, only one request
     * is in flight at a time and requests are at least 40 ms apart. Later keys overwrite
     * mQueuedWebRenderKey, so only the newest is kept.
     */
    private void requestWebTextRender(String renderKey) {
        // No renderer, no request. Native drawing has already covered this frame.
        if (mWebTextRenderer == null) {
            return;
        }
        // Already drawn or already in flight. Sending it again would only waste a render.
        if (renderKey.equals(mLastWebRenderKey) || renderKey.equals(mPendingWebRenderKey)) {
            return;
        }
        if (mIsDraggingText) {
            // Something is in flight during a drag, so this key waits in the queue until that
            // reply arrives.
            if (mPendingWebRenderRequestId > 0) {
                mQueuedWebRenderKey = renderKey;
                return;
            }
            long minIntervalMs = 40;
            long elapsedMs = SystemClock.uptimeMillis() - mLastWebRenderRequestTimeMs;
            // Example: the last request went out at 1000 ms and it is now 1025 ms, so this key is
            // queued and a dispatch is scheduled in 15 ms.
            if (elapsedMs < minIntervalMs) {
                mQueuedWebRenderKey = renderKey;
                scheduleQueuedWebRender(minIntervalMs - elapsedMs);
                return;
            }
        }
        // Outside a drag, a new key is sent at once, even if another request is still in flight.
        // That earlier request's reply is then rejected by its id.
        dispatchWebTextRenderRequest(renderKey);
    }

    private void dispatchWebTextRenderRequest(String renderKey) {
        String payloadJson = buildWebRendererPayloadJson();
        // A blank payload means JSON building failed. The request is skipped before the id counter
        // moves.
        if (StringUtils.isBlank(payloadJson)) {
            return;
        }

        // Every request gets a new id. Only the reply whose id matches mPendingWebRenderRequestId
        // is accepted.
        int requestId = ++mCurrentWebRenderRequestId;
        // Recording the id, key and time before render() means a reply that arrives at once is
        // still matched.
        mPendingWebRenderRequestId = requestId;
        mPendingWebRenderKey = renderKey;
        mLastWebRenderRequestTimeMs = SystemClock.uptimeMillis();
        mWebTextRenderer.render(requestId, payloadJson, new TextOnImageWebRenderer.Listener() {
            @Override
            public void onRenderSuccess(int callbackRequestId, Bitmap bitmap, int textHeight) {
                // A stale reply's bitmap is recycled here, since nothing else keeps a reference to
                // it.
                if (callbackRequestId != mPendingWebRenderRequestId) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    return;
                }

                // Clearing the pending id lets the next queued key go out.
                mPendingWebRenderRequestId = 0;
                // The key is promoted from pending to last only on success. redrawImage then finds
                // a fresh bitmap and draws it.
                mLastWebRenderKey = mPendingWebRenderKey;
                mPendingWebRenderKey = null;
                recycleWebTextBitmap();
                mWebTextBitmap = bitmap;
                mWebTextHeight = textHeight;
                // This redraw finds a key equal to mLastWebRenderKey and draws the new layer with
                // no further request.
                redrawImage();
                // After each reply, the newest queued key, if any, gets its turn.
                dispatchQueuedWebRenderIfAny();
            }

            @Override
            public void onRenderFailure(int callbackRequestId) {
                // Id -1 stands for a failure not tied to a request, and it also clears the pending
                // state so the queue can move on.
                if ((callbackRequestId == -1 || callbackRequestId == mPendingWebRenderRequestId)) {
                    // The pending state is cleared only for the matching id or -1, so a late
                    // failure from an old request cannot free a newer one.
                    mPendingWebRenderRequestId = 0;
                    mPendingWebRenderKey = null;
                }
                // The queue is tried even after a failure. A queued key then gets a request of its
                // own.
                dispatchQueuedWebRenderIfAny();
            }
        });
    }

    /**
     * Only one delayed dispatch is outstanding. Later calls rely on it picking up the newest
     * queued key.
     */
    private void scheduleQueuedWebRender(long delayMs) {
        // One timer is enough, because it reads mQueuedWebRenderKey when it fires and so sends the
        // newest key.
        if (mQueuedWebRenderRunnable != null) {
            return;
        }
        // Without an image view there is nothing to post to, and the key just stays queued.
        if (mImageView == null) {
            return;
        }
        mQueuedWebRenderRunnable = new Runnable() {
            @Override
            public void run() {
                // The field is cleared first, so a key queued during this dispatch can schedule a
                // new timer.
                mQueuedWebRenderRunnable = null;
                dispatchQueuedWebRenderIfAny();
            }
        };
        // At least 1 ms, so a zero or negative remainder still goes through the message queue.
        mImageView.postDelayed(mQueuedWebRenderRunnable, Math.max(1, delayMs));
    }

    private void dispatchQueuedWebRenderIfAny() {
        // A request is in flight. Its reply will call this method again.
        if (mPendingWebRenderRequestId > 0) {
            return;
        }
        if (StringUtils.isBlank(mQueuedWebRenderKey)) {
            return;
        }
        String queuedKey = mQueuedWebRenderKey;
        mQueuedWebRenderKey = null;
        // The key is taken off the queue first. If it matches the last rendered key, there is
        // nothing to do.
        if (queuedKey.equals(mLastWebRenderKey)) {
            return;
        }
        // Goes back through requestWebTextRender, so dedupe and drag throttling apply again.
        requestWebTextRender(queuedKey);
    }

    /**
     * The payload holds the request id, the text, the reference, the pixel settings and the font
     * files. A JSONException gives "".
     */
    private String buildWebRendererPayloadJson() {
        try {
            TextOnImageSettings settings = getSettings();
            JSONObject payload = new JSONObject();
            // This predicts the id that dispatchWebTextRenderRequest will assign next, so the
            // payload and the callback agree.
            payload.put("requestId", mCurrentWebRenderRequestId + 1);
            // A null reference is put into the JSON as is.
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
     * Positions and sizes that depend on image size go in as pixels (yPx, textAreaHeightPx,
     * textSizePx). X, width and reference size stay in percent.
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
        obj.put("hasTextArea", settings.hasTextArea());
        // Without a text area, the whole image height is sent as the area.
        obj.put("textAreaHeightPx", settings.hasTextArea() ? settings.getTextAreaHeightInPixels() : settings.getImageHeight());
        obj.put("textAlignment", settings.getTextAlignment().name());
        obj.put("lineSpacing", settings.getLineSpacing());
        obj.put("lineSpacingUnit", settings.getLineSpacingUnit().name());
        obj.put("maxLines", settings.getMaxLines());
        obj.put("textColor", settings.getTextColor());
        obj.put("textOpacity", settings.getTextOpacity());
        obj.put("highlightWordsColor", settings.getHighlightWordsColor());
        obj.put("highlightWordsOpacity", settings.getHighlightWordsOpacity());
        obj.put("highlightedWordColors", buildHighlightedWordColorsJson(settings));
        obj.put("highlightedWordOpacities", buildHighlightedWordOpacitiesJson(settings));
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
     * JSON object keys are strings, so word indexes become their decimal text, for example 3
     * becomes "3".
     */
    private JSONObject buildHighlightedWordColorsJson(TextOnImageSettings settings) throws JSONException {
        JSONObject obj = new JSONObject();
        for (Map.Entry<Integer, String> entry : settings.getHighlightedWordColors().entrySet()) {
            obj.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return obj;
    }

    /**
     * Same as the colour map, with integer opacity values.
     */
    private JSONObject buildHighlightedWordOpacitiesJson(TextOnImageSettings settings) throws JSONException {
        JSONObject obj = new JSONObject();
        for (Map.Entry<Integer, Integer> entry : settings.getHighlightedWordOpacities().entrySet()) {
            obj.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return obj;
    }

    /**
     * Format is "index=color" joined by ';', and blank colours are skipped. Example:
     * {2:"#ff0",5:"#f00"} becomes "2=#ff0;5=#f00". The parsing in
     * applyHighlightedWordColorsFromArgs reads this format.
     */
    private static String encodeHighlightedWordColors(TextOnImageSettings settings) {
        // Map iteration order sets the entry order. Parsing does not depend on it.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, String> entry : settings.getHighlightedWordColors().entrySet()) {
            if (StringUtils.isNotBlank(entry.getValue())) {
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        return sb.toString();
    }

    /**
     * Format is "index=opacity". On decode an opacity applies only to a word that already has a
     * colour, so colours must be restored first.
     */
    private static String encodeHighlightedWordOpacities(TextOnImageSettings settings) {
        // Unlike colours, every entry is written, because opacities have no blank value.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Integer> entry : settings.getHighlightedWordOpacities().entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Looks up the regular, bold, italic and bold-italic fonts of the family. The right-to-left
     * flag comes from the regular font, and false is sent when that font is missing.
     */
    private JSONObject buildWebRendererFontInfoJson(TextOnImageSettings settings) throws JSONException {
        String family = settings.getTextFontFamily();
        org.renvaren.app.lib.common.config.font.Font regular =
            getConfig().getFonts().getFont(family, "normal", "normal");
        org.renvaren.app.lib.common.config.font.Font bold =
            getConfig().getFonts().getFont(family, "bold", "normal");
        org.renvaren.app.lib.common.config.font.Font italic =
            getConfig().getFonts().getFont(family, "normal", "italic");
        org.renvaren.app.lib.common.config.font.Font boldItalic =
            getConfig().getFonts().getFont(family, "bold", "italic");

        // Only bare file names are sent. A missing font or blank filename gives "".
        String regularFile = getFilenameForWebRenderer(regular);
        String boldFile = getFilenameForWebRenderer(bold);
        String italicFile = getFilenameForWebRenderer(italic);
        String boldItalicFile = getFilenameForWebRenderer(boldItalic);

        // Style files identical to the regular file are blanked, so the renderer does not load one
        // file twice under different styles.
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

        // The CSS family is the settings' family name, unchanged.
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
     * Returns the file name without its path, or "" for a missing font or a blank file name.
     */
    private String getFilenameForWebRenderer(org.renvaren.app.lib.common.config.font.Font font) {
        if (font == null || StringUtils.isBlank(font.getFilename())) {
            return "";
        }
        return StringUtils.filenameWithoutPath(font.getFilename());
    }

    /**
     * Single accessor for mSettings. Every part of the code reads and writes that one object.
     */
    private TextOnImageSettings getSettings() {
        return mSettings;
    }

    /**
     * With no image chosen, a random background is picked and stored, so later redraws keep that
     * image.
     */
    private String getBackgroundImageFilename() {
        // hasImageFilename is false only when nothing was set from the arguments, the grid or the
        // gallery.
        if (!getSettings().hasImageFilename()) {
            Images backgroundImages = getBackgroundImages();
            // An empty collection leaves the settings without an image, and whatever
            // getImageFilename holds is returned.
            if (!backgroundImages.isEmpty()) {
                Random random = new Random();
                int index = random.nextInt(backgroundImages.size());
                Image image = backgroundImages.get(index);
                getSettings().setImageFilename(FileLocation.ASSETS, image.getFilename());
                applyDefaultTextArea(image);
            }
        }

        return getSettings().getImageFilename();
    }

    /**
     * An asset with a text area gets that area and centred alignment. Otherwise any old area is
     * cleared and y reset to 0, so text from the last background does not keep an area that no
     * longer fits.
     */
    private void applyDefaultTextArea(Image image) {
        if (image != null && image.hasTextAreaRect()) {
            getSettings().setTextArea(image.getTextAreaRect());
            getSettings().setVerticalAlignment(VerticalAlignment.CENTER);
        }
        else {
            getSettings().clearTextArea();
            getSettings().setY(MeasurementUnit.PERCENT, 0);
            getSettings().setVerticalAlignment(VerticalAlignment.CENTER);
        }
    }

    /**
     * Takes effect on the next redraw that has text, since only that step reads the flag.
     */
    private void refitTextOnNextRedraw() {
        mIsFirstTime = true;
    }

    /**
     * Uses the first image of the "watermark" collection. Returns null when there is none, and
     * drawWatermark then does nothing.
     */
    private String getWatermarkImageFilename() {
        String filename = null;
        Images watermarkImages = getConfig().getImageCollections().getImages("watermark");
        if (watermarkImages != null && !watermarkImages.isEmpty()) {
            Image image = watermarkImages.get(0);
            filename = image.getFilename();
        }
        return filename;
    }

    /**
     * Linear map from progress 0..100 to minValue..maxValue. Example: text size progress 50 on
     * 3..20 gives 11.5.
     */
    private float getFloatValueFromSeekBar(int progress, float minValue, float maxValue) {
        float range = maxValue - minValue;
        return minValue + ((float)progress*range/100);
    }

    /**
     * Truncates toward zero, so -34.6 becomes -34 and 34.6 becomes 34.
     */
    private int getIntValueFromSeekBar(int progress, float minValue, float maxValue) {
        return (int)getFloatValueFromSeekBar(progress, minValue, maxValue);
    }

    /**
     * Width is clamped to 20..min(97, 100-x). x is then shifted so centred text keeps its centre
     * and right-aligned text keeps its right edge. x never goes below 0.
     */
    private void updateWidthAndXAfterWidthChanged(float width) {
        TextOnImageSettings settings = getSettings();
        // The right edge limit depends on the current x. Example: x 10 allows up to 90, which is
        // cut to 97 only when x is below 3.
        float maxWidth = Math.min(100-settings.getX(), 97);
        width = Math.max(Math.min(width, maxWidth), 20);
        float widthChange = width - settings.getTextWidth();
        settings.setTextWidth(width);
        // LEFT has no case, so left-aligned text keeps its left edge and grows to the right.
        switch (settings.getTextAlignment()) {
            case CENTER: {
                // Example: x 10 with width going from 60 to 80 moves x to 0, because half of the
                // 20% change is 10.
                float x = Math.max(settings.getX() - widthChange/2, 0);
                settings.setX(x);
                break;
            }
            case RIGHT: {
                // Example: x 10 with width 60 to 80 would be -10 and is held at 0.
                float x = Math.max(settings.getX() - widthChange, 0);
                settings.setX(x);
                break;
            }
        }
    }

    /**
     * Editing is offered only when the book collection has the "bc-allow-text-on-image-edit-text"
     * feature. The settings are saved in the arguments first, so a view rebuilt after editing
     * restores them.
     */
    private void editText() {
        if (mBookCollection != null) {
            Features bcFeatures = mBookCollection.getFeatures();
            if (bcFeatures.hasFeature("bc-allow-text-on-image-edit-text")) {
                saveCurrentSettingsInArguments();
                mTextOnImageListener.onEditTextOnImage(mBookCollection, mBook, mText, mReferenceText);
            }
        }
    }

    /**
     * Flattens the current settings into the arguments, if there are any.
     */
    private void saveCurrentSettingsInArguments() {
        Bundle args = getArguments();
        if (args != null) {
            putSettingsInArgs(args, getSettings());
        }
    }

    /**
     * The edited text also becomes the new original, so later lowercasing checks capitals against
     * it. Highlight indexes stay in the settings and apply to the new words at those positions.
     */
    public void updateTextAfterEditing(String text, String referenceText) {
        mText = text;
        mOriginalText = text;
        mReferenceText = referenceText;

        Bundle args = getArguments();
        if (args != null) {
            args.putString("text", mText);
            args.putString("original-text", mOriginalText);
            args.putString("ref-text", mReferenceText);
            putSettingsInArgs(args, getSettings());
        }

        // The web cache is not cleared here, but the render key includes the text, so the old
        // layer is at most shown as a placeholder.
        redrawImage();
    }

    /**
     * Checks the stored USFM string, not mReference, which onCreateView builds even when no
     * reference was given.
     */
    public boolean hasReference() {
        boolean result = false;
        Bundle args = getArguments();
        if (args != null) {
            String refStr = args.getString("reference");
            result = StringUtils.isNotBlank(refStr);
        }
        return result;
    }

    public boolean hasReferenceText() {
        return StringUtils.isNotBlank(mReferenceText);
    }

    /**
     * Menu ids 200 to 203 map to share image, share video, save image and save video. Any other id
     * is ignored.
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
     * Moves the text on drag and opens text editing on double tap.
     */
    private class MoveTextGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true on down is needed, or the detector stops sending the rest of the gesture
         * to this listener.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            editText();
            return true;
        }

        /**
         * Consuming the events of a double-tap gesture keeps them from being treated as a drag.
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            return true;
        }

        /**
         * Drag deltas are scaled from view pixels to bitmap pixels. The text is kept inside a 3%
         * margin, and the vertical limit uses the last measured text height.
         */
        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            // Distances are the change since the last scroll event, in view pixels. A positive
            // distanceX means the finger moved left.
            if (!mScaling && mBitmap != null) {
                TextOnImageSettings settings = getSettings();
                // Example: a 1080 px bitmap in a 360 px view gives scale 3, so a 10 px finger move
                // shifts the text 30 bitmap pixels.
                float scale = (float)mBitmap.getWidth()/mImageView.getWidth();
                // The left edge is held at 3% of the width, 32 px on a 1080 px image.
                int x = Math.max(xPercentToPixels(settings.getX()) - (int)(distanceX*scale), xPercentToPixels(MARGIN_PERCENT));
                // The right limit is in percent. Example: width 60 limits x to 37.
                float xPercent = Math.min(xPixelsToPercent(x), 100 - settings.getTextWidth() - MARGIN_PERCENT);
                settings.setX(xPercent);
                int y = Math.max(yPercentToPixels(settings.getY()) - (int)(distanceY*scale), yPercentToPixels(MARGIN_PERCENT));
                // The lowest top edge leaves the last measured text height plus the 3% margin
                // below it, and it is held at 0 when the text is taller than the image.
                y = Math.min(y, Math.max(0, mBitmap.getHeight() - mTextHeight - yPercentToPixels(MARGIN_PERCENT)));
                settings.setY(MeasurementUnit.PERCENT, yPixelsToPercent(y));
                // After a manual move, vertical alignment is cleared so that y is used as set.
                settings.setVerticalAlignment(VerticalAlignment.NONE);
                // Each scroll step redraws. Web requests from these redraws are throttled because
                // mIsDraggingText is set.
                redrawImage();
            }
            return true;
        }
    }

    /**
     * Pinching changes the text width, and onScroll ignores drags while mScaling is set.
     */
    private class ScaleTextGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Example: width 60 with scale factor 1.1 asks for 66, which is then clamped, and x is
         * shifted for the alignment as in the width slider.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            TextOnImageSettings settings = getSettings();
            float width = settings.getTextWidth();
            width *= detector.getScaleFactor();
            updateWidthAndXAfterWidthChanged(width);
            updateTextWidthSeekbar();
            redrawImage();
            return true;
        }

        /**
         * Clears the flag so drags and taps work again once the pinch is over.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mScaling = false;
        }

        /**
         * Returning true accepts the gesture, so onScale events follow.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mScaling = true;
            return true;
        }
    }

    /**
     * Percent of the bitmap width to whole pixels, truncated. Example: 3% of 1080 is 32. Needs a
     * non-null mBitmap, which onScroll checks before calling.
     */
    private int xPercentToPixels(float percent) {
        return (int)(percent * mBitmap.getWidth() / 100);
    }

    /**
     * Computed in double before narrowing, so the percent is not rounded to a whole number.
     */
    public float xPixelsToPercent(int pixels) {
        return (float)(pixels * 100 / (double)mBitmap.getWidth());
    }

    /**
     * Percent of the bitmap height to whole pixels, truncated.
     */
    public int yPercentToPixels(float percent) {
        return (int)(percent * mBitmap.getHeight() / 100);
    }

    /**
     * Computed in double like xPixelsToPercent, then narrowed to float.
     */
    public float yPixelsToPercent(int pixels) {
        return (float)(pixels * 100 / (double)mBitmap.getHeight());
    }

    /**
     * The host activity implements this. onAttach casts the activity to it, and the fragment calls
     * it to start text editing and to pass on the gallery image the user picked.
     */
    public interface OnTextOnImageListener {
        void onEditTextOnImage(BookCollection bookCollection, Book book, String text, String referenceText);
        void onBackgroundImageSelected(String imageFilename);
    }
}
