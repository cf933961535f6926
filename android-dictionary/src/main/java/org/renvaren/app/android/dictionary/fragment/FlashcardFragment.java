/*
 * Shows the lexicon's main entries as a deck of two-sided flashcards, with the word on one side
 * and its glosses on the other, which the user flips by tapping, moves through by swiping or with
 * buttons, and can reshuffle. Creating the view first shows an empty placeholder card and loads
 * entry summaries and glosses on a background thread. Back on the main thread it builds the gloss
 * language selection, restores or shuffles the deck and redisplays. Each card face holds text
 * slots that show either native TextView text or a bitmap from the web text renderer; a shared
 * render cache and pending-render set let a finished render update whichever slot still expects
 * it. The mFlipping and mChangingCard flags keep flips, card changes and shuffles from
 * overlapping, and resetCardFaces runs before new content so the front face becomes the visible
 * one.
 */
package org.renvaren.app.android.dictionary.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.renvaren.app.android.common.CommonBaseApplication;
import org.renvaren.app.android.common.textrender.WebTextRenderRequest;
import org.renvaren.app.android.common.textrender.WebTextRenderer;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.dictionary.LexiconDataManager;
import org.renvaren.app.android.dictionary.R;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.flashcard.FlashcardDeck;
import org.renvaren.app.lib.dictionary.flashcard.FlashcardGlosses;
import org.renvaren.app.lib.dictionary.lexicon.Entry;

/**
 * Implements the dialog listener so the languages chosen in the child dialog come back through
 * onGlossLanguagesChosen.
 */
public class FlashcardFragment extends BaseFragment
        implements FlashcardLanguagesDialogFragment.OnGlossLanguagesChosenListener {
    /**
     * Saved-state keys; the four are written together only once the deck is ready, and the
     * presence of STATE_SEED is what initDeck checks before restoring.
     */
    private static final String STATE_SEED = "flashcard-seed";
    private static final String STATE_ENTRY_COUNT = "flashcard-entry-count";
    private static final String STATE_POSITION = "flashcard-position";
    private static final String STATE_SHOWING_FRONT = "flashcard-showing-front";
    /**
     * Preference keys: the gloss-first flag decides which side appears as the front, and the
     * languages value holds codes joined by FlashcardGlosses.joinCodes.
     */
    private static final String PREF_GLOSS_FIRST = "flashcards-gloss-first";
    public static final String PREF_GLOSS_LANGUAGES = "flashcards-gloss-languages";
    private static final String TAG_LANGUAGES_DIALOG = "flashcard-languages";
    /**
     * Durations in milliseconds; a flip runs two halves, so a full turn takes 300 ms.
     */
    private static final int FLIP_HALF_DURATION_MS = 150;
    private static final int FADE_DURATION_MS = 200;
    private static final int SLIDE_OUT_DURATION_MS = 180;
    private static final int SLIDE_IN_DURATION_MS = 250;
    /**
     * Degrees of tilt reached when a card is dragged by its full width; it is also the tilt at
     * which a changed card leaves and enters.
     */
    private static final float MAX_DRAG_ROTATION = 8;
    private static final int SWIPE_MIN_DISTANCE_DP = 60;
    private static final int WORD_TEXT_SIZE_SP = 36;
    private static final int GLOSS_TEXT_SIZE_SP = 34;
    private static final int GLOSS_TWO_LANGUAGES_TEXT_SIZE_SP = 28;
    private static final int GLOSS_MANY_LANGUAGES_TEXT_SIZE_SP = 24;
    private static final int GLOSS_LINE_SPACE_DP = 12;
    /**
     * Colors for the second and later selected gloss languages; the first selected language keeps
     * the plain text color (see getTextColor(CardLine)).
     */
    private static final int[] GLOSS_COLORS_LIGHT = new int[] { 0xFF00796B, 0xFF8E24AA, 0xFFD84315, 0xFF1565C0 };
    private static final int[] GLOSS_COLORS_DARK = new int[] { 0xFF4DB6AC, 0xFFCE93D8, 0xFFFFAB91, 0xFF90CAF9 };
    private static final int PART_OF_SPEECH_TEXT_SIZE_SP = 18;
    private static final int PART_OF_SPEECH_SPACE_DP = 40;
    /**
     * Count of bitmaps kept; without a sizeOf override LruCache counts each entry as one.
     */
    private static final int RENDER_CACHE_SIZE = 16;
    /**
     * Delay after which a slot still waiting for its render falls back to showing its native text.
     */
    private static final int RENDER_TIMEOUT_MS = 2000;
    /**
     * Line kinds: word lines are bold, part-of-speech lines italic and dimmed, and gloss and
     * part-of-speech lines take subtitle styles.
     */
    private static final int KIND_WORD = 0;
    private static final int KIND_GLOSS = 1;
    private static final int KIND_PART_OF_SPEECH = 2;

    private FlashcardDeck mDeck;
    /**
     * Stays false until the background load finishes; until then the card shows an empty
     * placeholder and the saved state waits in mPendingState.
     */
    private boolean mDeckReady = false;
    private Bundle mPendingState;
    /**
     * Incremented for each load and on view destruction, so a posted load result whose generation
     * no longer matches is dropped.
     */
    private int mLoadGeneration = 0;

    private View mCardContainer;
    private View mCardShadow;
    private CardFace mFront;
    private CardFace mBack;
    private TextView mHintView;
    private Button mPreviousButton;
    private Button mShuffleButton;
    private Button mNextButton;

    private int mTextColor = Color.BLACK;
    private boolean mDarkBackground = false;
    private List<WritingSystem> mGlossLanguages = new ArrayList<>();
    private List<String> mSelectedCodes = new ArrayList<>();
    private boolean mGlossFirst = false;
    /**
     * Which face is visible; flipCard toggles it when a flip starts, not when it ends.
     */
    private boolean mShowingFront = true;
    private boolean mFlipping = false;
    private boolean mChangingCard = false;
    private boolean mDragging = false;
    private boolean mSwipeHandled = false;
    /**
     * Raw screen x at ACTION_DOWN; raw coordinates are used because the card itself moves under
     * the finger while dragged.
     */
    private float mDownX;

    private WebTextRenderer mTextRenderer;
    /**
     * Keyed by the render request's cache key, so equal text, font, size, color and width share
     * one bitmap.
     */
    private final LruCache<String, Bitmap> mRenderCache = new LruCache<>(RENDER_CACHE_SIZE);
    /**
     * Keys already sent to the renderer, so the same line is not requested twice while its first
     * render is pending.
     */
    private final Set<String> mRendersInProgress = new HashSet<>();
    /**
     * Main-looper handler for load results, render timeouts and layout redisplays; onDestroyView
     * removes all its callbacks.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * A text view and an image view that share one place; expectedRenderKey names the render this
     * slot shows or waits for, and is null when it shows native text or is unused.
     */
    private static class TextSlot {
        TextView text;
        ImageView image;
        String expectedRenderKey;
    }

    /**
     * One side of the card; mainSlots are created on demand by ensureLineSlots, while the
     * part-of-speech slot comes from the layout.
     */
    private static class CardFace {
        View root;
        LinearLayout lines;
        final List<TextSlot> mainSlots = new ArrayList<>();
        TextSlot partOfSpeech;
    }

    /**
     * One line to show, with the writing system that picks its style, font, color index and text
     * direction.
     */
    private static class CardLine {
        final String text;
        final int kind;
        final WritingSystem ws;

        CardLine(String text, int kind, WritingSystem ws) {
            this.text = text;
            this.kind = kind;
            this.ws = ws;
        }
    }

    public static FlashcardFragment newInstance() {
        return new FlashcardFragment();
    }

    @Override
    public int getPageMode() {
        return 120;
    }

    /**
     * Views must be found before translateText and updateColorTheme use them; the deck takes
     * getGloss as its gloss source, and savedInstanceState is held until the load completes.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.flashcards, container, false);
        initLeftAndRightInsets(view);

        mCardContainer = view.findViewById(R.id.cardContainer);
        mCardShadow = view.findViewById(R.id.cardShadow);
        mFront = findCardFace(view, R.id.cardFront, R.id.linesCardFront, R.id.txtCardFrontPos, R.id.imgCardFrontPos);
        mBack = findCardFace(view, R.id.cardBack, R.id.linesCardBack, R.id.txtCardBackPos, R.id.imgCardBackPos);
        mHintView = view.findViewById(R.id.txtHint);
        mPreviousButton = view.findViewById(R.id.btnPrevious);
        mShuffleButton = view.findViewById(R.id.btnShuffle);
        mNextButton = view.findViewById(R.id.btnNext);

        SharedPreferences preferences = getPreferences();
        mGlossFirst = preferences != null && preferences.getBoolean(PREF_GLOSS_FIRST, false);

        mDeck = new FlashcardDeck(getLexicon().getMainEntries(), this::getGloss);
        mPendingState = savedInstanceState;

        initTextRenderer((ViewGroup) view);
        translateText();
        updateColorTheme();
        addListeners();
        loadSummariesThenShowDeck();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (View view : new View[] { mCardContainer, mCardShadow, mFront.root, mBack.root }) {
            view.animate().cancel();
            view.animate().setUpdateListener(null);
        }
        mFlipping = false;
        mChangingCard = false;
        mLoadGeneration++;
        mHandler.removeCallbacksAndMessages(null);
        if (mTextRenderer != null) {
            mTextRenderer.release();
            mTextRenderer = null;
        }
        mRenderCache.evictAll();
        mRendersInProgress.clear();
    }

    private CardFace findCardFace(View view, int rootId, int linesId, int posTextId, int posImageId) {
        CardFace face = new CardFace();
        face.root = view.findViewById(rootId);
        face.lines = view.findViewById(linesId);
        face.partOfSpeech = findTextSlot(view, posTextId, posImageId);
        return face;
    }

    /**
     * Grows the face's slot list to at least count, each new slot being a FrameLayout stacking a
     * centered TextView and an ImageView; slots are never removed, only hidden. For example, a
     * face that once showed three glosses and now needs one keeps three slots and hides the last
     * two.
     */
    private void ensureLineSlots(CardFace face, int count) {
        Context context = requireContext();
        float density = getResources().getDisplayMetrics().density;
        while (face.mainSlots.size() < count) {
            FrameLayout frame = new FrameLayout(context);
            LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only slots after the first get the line gap, so the top line sits flush.
            if (!face.mainSlots.isEmpty()) {
                frameParams.topMargin = Math.round(GLOSS_LINE_SPACE_DP * density);
            }

            TextSlot slot = new TextSlot();
            slot.text = new TextView(context);
            slot.text.setGravity(Gravity.CENTER);
            slot.text.setTextColor(getTextColor(KIND_WORD));
            frame.addView(slot.text, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            slot.image = new ImageView(context);
            slot.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            slot.image.setVisibility(View.GONE);
            frame.addView(slot.image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            face.lines.addView(frame, frameParams);
            face.mainSlots.add(slot);
        }

        // Hidden slots lose their expected key so a late render or timeout for their old text
        // cannot reveal them.
        for (int i = 0; i < face.mainSlots.size(); i++) {
            TextSlot slot = face.mainSlots.get(i);
            boolean used = i < count;
            ((View) slot.text.getParent()).setVisibility(used ? View.VISIBLE : View.GONE);
            if (!used) {
                slot.expectedRenderKey = null;
            }
        }
    }

    private TextSlot findTextSlot(View view, int textId, int imageId) {
        TextSlot slot = new TextSlot();
        slot.text = view.findViewById(textId);
        slot.image = view.findViewById(imageId);
        return slot;
    }

    /**
     * Only the navigation bar is counted for the bottom inset.
     */
    @Override
    protected int getBottomInset(View view, WindowInsetsCompat insets) {
        Insets navigationBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        return navigationBar.bottom;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mDeckReady) {
            outState.putLong(STATE_SEED, mDeck.getSeed());
            outState.putInt(STATE_ENTRY_COUNT, mDeck.getEntryCount());
            outState.putInt(STATE_POSITION, mDeck.getPosition());
            outState.putBoolean(STATE_SHOWING_FRONT, mShowingFront);
        } else if (mPendingState != null) {
            outState.putAll(mPendingState);
        }
    }

    /**
     * Shows the placeholder at once, then loads on a background thread and applies the result on
     * the main thread; the captured generation lets onDestroyView or a newer load invalidate this
     * one.
     */
    private void loadSummariesThenShowDeck() {
        int generation = ++mLoadGeneration;
        List<Entry> entries = getLexicon().getMainEntries();
        LexiconDataManager dataManager = getDataManager();

        displayCurrentCard();

        // Entries and data manager are read on the main thread before the thread starts; only the
        // two loads run off it.
        new Thread(() -> {
            if (dataManager != null) {
                dataManager.loadEntrySummariesForListView(entries);
                dataManager.loadEntryGlossesForFlashcards(entries);
            }
            mHandler.post(() -> {
                // Drops the result if the view is gone or another load or destruction has happened
                // since.
                if (generation != mLoadGeneration || getView() == null) {
                    return;
                }
                initGlossLanguages(entries);
                // The pending state is consumed here, after which onSaveInstanceState saves the
                // live deck instead.
                initDeck(mPendingState);
                mPendingState = null;
                mDeckReady = true;
                displayCurrentCard();
                // Menu items depending on hasMultipleGlossLanguages can only be shown now that the
                // languages are known.
                requireActivity().invalidateOptionsMenu();
            });
        }, "Flashcards").start();
    }

    /**
     * Restores seed, count and position when a seed was saved, with -1 for a missing count or
     * position. If nothing was saved, or the restore left no current card, a fresh random shuffle
     * starts on the front side.
     */
    private void initDeck(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SEED)) {
            mDeck.restore(savedInstanceState.getLong(STATE_SEED),
                    savedInstanceState.getInt(STATE_ENTRY_COUNT, -1),
                    savedInstanceState.getInt(STATE_POSITION, -1));
            mShowingFront = savedInstanceState.getBoolean(STATE_SHOWING_FRONT, true);
        }

        if (!mDeck.hasCurrentCard()) {
            mDeck.shuffle(new Random().nextLong());
            mShowingFront = true;
        }
    }

    /**
     * Available languages come from the entries just loaded; the saved codes, or an empty string
     * without preferences, are resolved against them by FlashcardGlosses.
     */
    private void initGlossLanguages(List<Entry> entries) {
        mGlossLanguages = FlashcardGlosses.getAvailableWritingSystems(getLexicon(), entries);
        SharedPreferences preferences = getPreferences();
        String saved = preferences != null ? preferences.getString(PREF_GLOSS_LANGUAGES, "") : "";
        mSelectedCodes = FlashcardGlosses.getSelectedCodes(getLexicon(), mGlossLanguages, saved);
    }

    /**
     * Decides whether the language chooser is offered; false before loading and with zero or one
     * available language.
     */
    public boolean hasMultipleGlossLanguages() {
        return mDeckReady && mGlossLanguages.size() > 1;
    }

    public void showLanguageChooser() {
        // The tag lookup keeps a second dialog from opening while one is already showing.
        if (!hasMultipleGlossLanguages()
                || getChildFragmentManager().findFragmentByTag(TAG_LANGUAGES_DIALOG) != null) {
            return;
        }
        List<String> codes = new ArrayList<>();
        for (WritingSystem ws : mGlossLanguages) {
            codes.add(ws.getCode());
        }
        FlashcardLanguagesDialogFragment dialog =
                FlashcardLanguagesDialogFragment.newInstance(codes, mSelectedCodes);
        dialog.show(getChildFragmentManager(), TAG_LANGUAGES_DIALOG);
    }

    @Override
    public void onGlossLanguagesChosen(List<String> codes) {
        if (!mDeckReady || getView() == null) {
            return;
        }
        mSelectedCodes = FlashcardGlosses.getSelectedCodes(getLexicon(), mGlossLanguages,
                FlashcardGlosses.joinCodes(codes));
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            preferences.edit()
                    .putString(PREF_GLOSS_LANGUAGES, FlashcardGlosses.joinCodes(mSelectedCodes))
                    .apply();
        }
        mDeck.refreshGlosses();
        resetCardFaces();
        displayCurrentCard();
        mCardContainer.setAlpha(0f);
        mCardContainer.animate().alpha(1f).setDuration(FADE_DURATION_MS).start();
    }

    /**
     * Gloss text the deck uses. Without per-language glosses it is the summary gloss; otherwise
     * the selected glosses are joined with "; " and prefixed with the summary's part of speech in
     * braces. For example, glosses "house" and "dwelling" with part of speech "n" give "{n} house;
     * dwelling"; with no gloss, the prefix is left off and the result is empty.
     */
    private String getGloss(Entry entry) {
        String summary = getSummaryGloss(entry);
        String result;
        if (!usesLanguageGlosses()) {
            result = summary;
        } else {
            StringBuilder sb = new StringBuilder();
            for (CardLine line : getGlossLines(entry)) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(line.text);
            }

            String partOfSpeech = FlashcardDeck.getPartOfSpeech(summary);
            boolean hasGloss = sb.length() > 0;
            result = hasGloss && StringUtils.isNotBlank(partOfSpeech)
                    ? "{" + partOfSpeech + "} " + sb
                    : sb.toString();
        }
        return result;
    }

    /**
     * Loads the entry's summary on demand, then asks for it in the lexicon's writing systems, with
     * the part of speech included only when the "summary-gloss-part-of-speech" feature is on.
     */
    private String getSummaryGloss(Entry entry) {
        LexiconDataManager dataManager = getDataManager();
        if (dataManager != null) {
            dataManager.loadEntrySummaryForListView(entry);
        }
        boolean includePartOfSpeech = getConfig().hasFeature("summary-gloss-part-of-speech");
        return entry.getSummaryGloss(getLexicon().getWritingSystems(), includePartOfSpeech);
    }

    /**
     * True once any per-language gloss writing system is available, which switches gloss sides to
     * one line per selected language.
     */
    private boolean usesLanguageGlosses() {
        return !mGlossLanguages.isEmpty();
    }

    /**
     * Lines follow the order of mGlossLanguages, not the selection order, and skip unselected
     * languages and blank glosses; an entry without a gloss map gives an empty list.
     */
    private List<CardLine> getGlossLines(Entry entry) {
        List<CardLine> result = new ArrayList<>();
        Map<String, String> glosses = entry.getLanguageGlosses();
        if (glosses != null) {
            for (WritingSystem ws : mGlossLanguages) {
                String gloss = glosses.get(ws.getCode());
                if (mSelectedCodes.contains(ws.getCode()) && StringUtils.isNotBlank(gloss)) {
                    result.add(new CardLine(gloss, KIND_GLOSS, ws));
                }
            }
        }
        return result;
    }

    /**
     * The word side always has one line in the main writing system. The gloss side has one line
     * per selected language, or one summary-gloss line with its part of speech removed, since that
     * is shown in its own slot.
     */
    private List<CardLine> getCardLines(Entry entry, boolean isGloss) {
        List<CardLine> result;
        if (!isGloss) {
            result = new ArrayList<>();
            result.add(new CardLine(getWord(entry), KIND_WORD, getWordWritingSystem()));
        } else if (usesLanguageGlosses()) {
            result = getGlossLines(entry);
        } else {
            result = new ArrayList<>();
            String gloss = FlashcardDeck.removePartOfSpeech(getGloss(entry));
            result.add(new CardLine(gloss, KIND_GLOSS, getPartOfSpeechWritingSystem()));
        }
        return result;
    }

    /**
     * Uses the name in the main writing system, falling back to the entry's default name when that
     * is blank.
     */
    private String getWord(Entry entry) {
        String name = entry.getName(getLexicon().getMainWritingSystem());
        return StringUtils.isBlank(name) ? entry.getName() : name;
    }

    /**
     * Ignored during a card change; the new order is persisted, and the card restarts on its front
     * with a fade-in.
     */
    public void swapSides() {
        if (mChangingCard) {
            return;
        }
        mGlossFirst = !mGlossFirst;
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            preferences.edit().putBoolean(PREF_GLOSS_FIRST, mGlossFirst).apply();
        }
        resetCardFaces();
        displayCurrentCard();
        mCardContainer.setAlpha(0f);
        mCardContainer.animate().alpha(1f).setDuration(FADE_DURATION_MS).start();
    }

    /**
     * Only acts while the view exists, since the colors are applied to views.
     */
    public void onColorThemeChanged() {
        if (getView() != null) {
            updateColorTheme();
            displayCurrentCard();
        }
    }

    private void translateText() {
        mHintView.setText(getString("Flashcards_Tap_To_Turn"));
        mPreviousButton.setText(getString("Flashcards_Previous"));
        mShuffleButton.setText(getString("Flashcards_Shuffle"));
        mNextButton.setText(getString("Flashcards_Next"));
    }

    /**
     * Reads the text and background colors from the configuration, treating a background with
     * luminance under 0.5 as dark.
     */
    public void updateColorTheme() {
        mTextColor = GraphicsUtils.parseColor(getConfig().getDefaultTextColor(), Color.BLACK);
        int backgroundColor = GraphicsUtils.parseColor(getConfig().getViewerBackgroundColor(), Color.WHITE);
        mDarkBackground = ColorUtils.calculateLuminance(backgroundColor) < 0.5;
        String themeColorDef = getConfig().getStylePropertyColorValue("ui.bar.action", "background-color");
        // On light backgrounds the action bar color tints the card, falling back to the text
        // color; dark backgrounds always tint with the text color.
        int tintColor = mDarkBackground ? mTextColor : GraphicsUtils.parseColor(themeColorDef, mTextColor);
        // The back is tinted more strongly than the front so the sides differ, e.g. 8% versus 16%
        // of the tint on a light background, with the border at 35%.
        int frontColor = ColorUtils.blendARGB(backgroundColor, tintColor, mDarkBackground ? 0.10f : 0.08f);
        int backColor = ColorUtils.blendARGB(backgroundColor, tintColor, mDarkBackground ? 0.18f : 0.16f);
        int borderColor = ColorUtils.blendARGB(backgroundColor, tintColor, 0.35f);
        formatCardFace(mFront, frontColor, borderColor);
        formatCardFace(mBack, backColor, borderColor);
        formatCardShadow();

        mHintView.setTextColor(ColorUtils.setAlphaComponent(mTextColor, 160));
        Typeface hintTypeface = getTypefaceUsingInterfaceFont(getLexicon(), "ui.search.checkbox");
        if (hintTypeface != null) {
            mHintView.setTypeface(hintTypeface);
        }
        formatActionButton(mPreviousButton, R.drawable.ic_chevron_left_black_24, false, false);
        formatActionButton(mShuffleButton, R.drawable.ic_shuffle_black_24, false, false);
        formatActionButton(mNextButton, R.drawable.ic_chevron_right_black_24, true, true);
    }

    /**
     * Styles a button as a flat rounded pill in the text color with a ripple; the primary button
     * gets a stronger fill and bold text.
     */
    private void formatActionButton(Button button, int iconId, boolean iconAtEnd, boolean primary) {
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        // Alpha values out of 255: 46 for the primary fill, 20 for the others, and 51 for the
        // ripple.
        shape.setColor(ColorUtils.setAlphaComponent(mTextColor, primary ? 46 : 20));
        shape.setCornerRadius(7 * density);
        int rippleColor = ColorUtils.setAlphaComponent(mTextColor, 51);
        Drawable background =
                new RippleDrawable(ColorStateList.valueOf(rippleColor), shape, null);
        button.setBackground(background);
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setAllCaps(false);
        // TextView and View keep separate minimum heights, so both are set to make the 42 dp
        // minimum hold.
        button.setMinHeight(Math.round(42 * density));
        button.setMinimumHeight(Math.round(42 * density));
        button.setPadding(Math.round(14 * density), Math.round(9 * density),
                Math.round(14 * density), Math.round(9 * density));
        button.setTextColor(mTextColor);
        Typeface typeface = getTypefaceUsingInterfaceFont(getLexicon(), "ui.search.button");
        button.setTypeface(typeface, primary ? Typeface.BOLD : Typeface.NORMAL);

        Drawable icon = AppCompatResources.getDrawable(requireContext(), iconId);
        if (icon != null) {
            // Mutating before tinting keeps the tint from reaching other users of the same
            // drawable.
            icon = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(icon, mTextColor);
            int size = Math.round(21 * density);
            // Bounds must be set because setCompoundDrawablesRelative uses the drawable's existing
            // bounds; the relative form puts the end icon on the left in right-to-left layouts.
            icon.setBounds(0, 0, size, size);
            if (iconAtEnd) {
                button.setCompoundDrawablesRelative(null, null, icon, null);
            } else {
                button.setCompoundDrawablesRelative(icon, null, null, null);
            }
            button.setCompoundDrawablePadding(Math.round(7 * density));
        }
    }

    /**
     * Gives a face a rounded filled background with a border at least one pixel wide and recolors
     * its existing slots.
     */
    private void formatCardFace(CardFace face, int fillColor, int borderColor) {
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(fillColor);
        background.setCornerRadius(16 * density);
        background.setStroke(Math.max(1, Math.round(density)), borderColor);
        face.root.setBackground(background);
        for (TextSlot slot : face.mainSlots) {
            slot.text.setTextColor(getTextColor(KIND_WORD));
        }
        face.partOfSpeech.text.setTextColor(getTextColor(KIND_PART_OF_SPEECH));
        // A large camera distance keeps the Y rotation of a flip from distorting the face with
        // strong perspective.
        face.root.setCameraDistance(8000 * density);
    }

    /**
     * Builds a soft shadow from eight faint black layers, each inset one more dp and rounded less,
     * so the overlap darkens toward the middle: the center is covered by all eight, the outer edge
     * by one. Layer 7, for example, is inset 7 dp with a 17 dp radius.
     */
    private void formatCardShadow() {
        float density = getResources().getDisplayMetrics().density;
        Drawable[] layers = new Drawable[8];
        for (int i = 0; i < layers.length; i++) {
            GradientDrawable layer = new GradientDrawable();
            layer.setColor(Color.argb(7, 0, 0, 0));
            layer.setCornerRadius((24 - i) * density);
            layers[i] = layer;
        }
        LayerDrawable shadow = new LayerDrawable(layers);
        for (int i = 0; i < layers.length; i++) {
            int inset = Math.round(i * density);
            shadow.setLayerInset(i, inset, inset, inset, inset);
        }
        mCardShadow.setBackground(shadow);
        // The offset places the shadow slightly below the card, and its camera distance matches
        // the faces so it turns with them.
        mCardShadow.setTranslationY(4 * density);
        mCardShadow.setCameraDistance(8000 * density);
    }

    private WritingSystem getWordWritingSystem() {
        return getLexicon().getMainWritingSystem();
    }

    /**
     * Falls back to the main writing system when the lexicon has no summary gloss writing system.
     */
    private WritingSystem getPartOfSpeechWritingSystem() {
        WritingSystem ws = getLexicon().getFirstSummaryGlossWritingSystem();
        return ws != null ? ws : getWordWritingSystem();
    }

    /**
     * For example, a gloss line in a writing system coded "en" uses the style
     * "ui.list-item-subtitle-en".
     */
    private String getStyleName(int kind, WritingSystem ws) {
        String baseName = isGlossKind(kind) ? "ui.list-item-subtitle-" : "ui.list-item-title-";
        return baseName + ws.getCode();
    }

    private static boolean isRtl(WritingSystem ws) {
        return ws.getTextDirection().isRTL();
    }

    /**
     * Wires touch handling on the card: the gesture detector turns taps into clicks and fast
     * flings into card changes, while the touch listener handles slow drags and their release.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void addListeners() {
        // A fling must travel 60 dp, e.g. 180 px on a density of 3, while dragging starts at the
        // system touch slop.
        float swipeMinDistance = SWIPE_MIN_DISTANCE_DP * getResources().getDisplayMetrics().density;
        int touchSlop = ViewConfiguration.get(requireContext()).getScaledTouchSlop();
        GestureDetector detector = new GestureDetector(requireContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(@NonNull MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(@NonNull MotionEvent e) {
                        mCardContainer.performClick();
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, @NonNull MotionEvent e2, float velocityX, float velocityY) {
                        boolean handled = false;
                        if (mDragging && e1 != null) {
                            float dx = e2.getX() - e1.getX();
                            float dy = e2.getY() - e1.getY();
                            if (Math.abs(dx) > swipeMinDistance && Math.abs(dx) > Math.abs(dy)) {
                                mSwipeHandled = true;
                                swipeToNewCard(dx < 0);
                                handled = true;
                            }
                        }
                        return handled;
                    }
                });

        // Every event is consumed so the card receives the whole gesture; a new ACTION_DOWN resets
        // the drag state before the detector sees it.
        mCardContainer.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mDownX = event.getRawX();
                mDragging = false;
                mSwipeHandled = false;
            }
            detector.onTouchEvent(event);

            float dx = event.getRawX() - mDownX;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // A drag starts only when the card can change and the finger has moved past
                    // the slop, and the parent is then kept from taking the gesture.
                    if (!mDragging && canChangeCard() && Math.abs(dx) > touchSlop) {
                        mDragging = true;
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (mDragging) {
                        v.setTranslationX(dx);
                        // Tilt grows with distance: on an 800 px card, a 200 px drag tilts by 8 *
                        // 200 / 800 = 2 degrees; max(1, width) avoids dividing by zero before
                        // layout.
                        v.setRotation(MAX_DRAG_ROTATION * dx / Math.max(1, v.getWidth()));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A released drag changes card when it went past a third of the width, e.g.
                    // more than 300 px on a 900 px card; a cancel or shorter drag springs back.
                    if (mDragging && !mSwipeHandled) {
                        boolean farEnough = Math.abs(dx) > v.getWidth() / 3f;
                        if (event.getActionMasked() == MotionEvent.ACTION_UP && farEnough) {
                            swipeToNewCard(dx < 0);
                        } else {
                            returnCardToCentre();
                        }
                    }
                    mDragging = false;
                    break;
                default:
                    break;
            }
            return true;
        });
        mCardContainer.setOnClickListener(v -> flipCard());
        // Rendered bitmaps are built for the face width, so a width change redraws the card;
        // posting waits until the layout pass is over.
        mCardContainer.addOnLayoutChangeListener((v, left, top, right, bottom,
                                                  oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mTextRenderer != null && (right - left) != (oldRight - oldLeft)) {
                mHandler.post(this::displayCurrentCard);
            }
        });
        // Direction follows the word's script: in left-to-right text Next exits the card to the
        // left and Previous to the right, and right-to-left text reverses both.
        mPreviousButton.setOnClickListener(v -> changeCard(false, isRtl(getWordWritingSystem())));
        mNextButton.setOnClickListener(v -> changeCard(true, !isRtl(getWordWritingSystem())));
        // Shuffles with a new random seed and restarts on the front side with a fade-in.
        mShuffleButton.setOnClickListener(v -> {
            if (canChangeCard()) {
                mDeck.shuffle(new Random().nextLong());
                resetCardFaces();
                displayCurrentCard();
                mCardContainer.setAlpha(0f);
                mCardContainer.animate().alpha(1f).setDuration(FADE_DURATION_MS).start();
            }
        });
    }

    /**
     * True only with a card to show and no flip or change running.
     */
    private boolean canChangeCard() {
        return mDeck.hasCurrentCard() && !mFlipping && !mChangingCard;
    }

    /**
     * A left swipe moves forward in left-to-right text and backward in right-to-left text; either
     * way the card leaves to the left, following the finger.
     */
    private void swipeToNewCard(boolean swipedLeft) {
        changeCard(swipedLeft != isRtl(getWordWritingSystem()), swipedLeft);
    }

    /**
     * Moves the deck first; at either end of the deck nothing moves and a dragged card springs
     * back. Otherwise the card slides out past 1.2 widths, is refilled with the new entry, jumps
     * to the opposite side and slides in, with mChangingCard held until the slide-in ends.
     */
    private void changeCard(boolean forward, boolean exitToLeft) {
        if (mChangingCard || mFlipping) {
            return;
        }

        boolean moved = forward ? mDeck.moveNext() : mDeck.movePrevious();
        if (!moved) {
            returnCardToCentre();
            return;
        }

        mChangingCard = true;
        // At least 1 so the slide still has a direction before the card is laid out.
        float width = Math.max(mCardContainer.getWidth(), 1);
        float direction = exitToLeft ? -1f : 1f;
        mCardContainer.animate()
                .translationX(direction * width * 1.2f)
                .rotation(direction * MAX_DRAG_ROTATION)
                .alpha(0f)
                .setDuration(SLIDE_OUT_DURATION_MS)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> {
                    // Content is swapped while the card is invisible, and the faces reset so the
                    // new card starts on its front.
                    resetCardFaces();
                    displayCurrentCard();
                    mCardContainer.setTranslationX(-direction * width);
                    mCardContainer.setRotation(-direction * MAX_DRAG_ROTATION);
                    mCardContainer.animate()
                            .translationX(0f)
                            .rotation(0f)
                            .alpha(1f)
                            .setDuration(SLIDE_IN_DURATION_MS)
                            .setInterpolator(new DecelerateInterpolator())
                            .withEndAction(() -> mChangingCard = false)
                            .start();
                })
                .start();
    }

    /**
     * Springs the card back with an overshoot; alpha is left alone because a drag never changes
     * it.
     */
    private void returnCardToCentre() {
        mCardContainer.animate()
                .translationX(0f)
                .rotation(0f)
                .setDuration(SLIDE_IN_DURATION_MS)
                .setInterpolator(new OvershootInterpolator())
                .start();
    }

    /**
     * Stops any flip in progress, straightens both faces and the shadow, and makes the front the
     * side to show; callers redisplay right after.
     */
    private void resetCardFaces() {
        mFront.root.animate().cancel();
        mBack.root.animate().cancel();
        mFront.root.animate().setUpdateListener(null);
        mBack.root.animate().setUpdateListener(null);
        mCardShadow.setRotationY(0f);
        mFront.root.setRotationY(0f);
        mBack.root.setRotationY(0f);
        mFlipping = false;
        mShowingFront = true;
    }

    /**
     * Shows one of three states: an empty placeholder while loading, the current entry on both
     * faces, or a no-cards message when the deck is empty.
     */
    private void displayCurrentCard() {
        boolean hasCard = mDeckReady && mDeck.hasCurrentCard();

        if (!mDeckReady) {
            showPartOfSpeech(mFront, "");
            showMessage(mFront, "");
            mShowingFront = true;
        } else if (hasCard) {
            Entry entry = mDeck.getCurrentEntry();
            showFaceContent(mFront, entry, mGlossFirst);
            showFaceContent(mBack, entry, !mGlossFirst);
            prerenderNeighbouringCards();
        } else {
            showPartOfSpeech(mFront, "");
            showMessage(mFront, getString("Flashcards_None"));
            mShowingFront = true;
        }

        // Only the side being shown is visible; the other keeps its content for the next flip.
        mFront.root.setVisibility(mShowingFront ? View.VISIBLE : View.GONE);
        mBack.root.setVisibility(mShowingFront ? View.GONE : View.VISIBLE);
        // Without a card the card ignores taps, the hint is hidden but keeps its space, and all
        // buttons are disabled and dimmed to 40%.
        mCardContainer.setEnabled(hasCard);
        mHintView.setVisibility(hasCard ? View.VISIBLE : View.INVISIBLE);
        for (Button button : new Button[] { mPreviousButton, mShuffleButton, mNextButton }) {
            button.setEnabled(hasCard);
            button.setAlpha(hasCard ? 1f : 0.4f);
        }
    }

    /**
     * The part of speech appears only on the gloss side and is taken from the deck's current
     * gloss; the lines then fill as many slots as needed.
     */
    private void showFaceContent(CardFace face, Entry entry, boolean isGloss) {
        String partOfSpeech = isGloss ? FlashcardDeck.getPartOfSpeech(mDeck.getCurrentGloss()) : "";
        showPartOfSpeech(face, partOfSpeech);
        List<CardLine> lines = getCardLines(entry, isGloss);
        ensureLineSlots(face, lines.size());
        for (int i = 0; i < lines.size(); i++) {
            showSlotContent(face.mainSlots.get(i), lines.get(i));
        }
    }

    /**
     * Messages always use native text, so they never wait for the renderer.
     */
    private void showMessage(CardFace face, String message) {
        ensureLineSlots(face, 1);
        showNativeText(face.mainSlots.get(0), new CardLine(message, KIND_WORD, getWordWritingSystem()));
    }

    /**
     * Shows the part-of-speech slot when the text is not blank, and reserves 40 dp of padding
     * below the lines only then; otherwise the slot is hidden and its expected key cleared.
     */
    private void showPartOfSpeech(CardFace face, String partOfSpeech) {
        boolean hasPartOfSpeech = StringUtils.isNotBlank(partOfSpeech);
        if (hasPartOfSpeech) {
            showSlotContent(face.partOfSpeech,
                    new CardLine(partOfSpeech, KIND_PART_OF_SPEECH, getPartOfSpeechWritingSystem()));
        } else {
            face.partOfSpeech.expectedRenderKey = null;
            face.partOfSpeech.text.setVisibility(View.GONE);
            face.partOfSpeech.image.setVisibility(View.GONE);
        }
        float density = getResources().getDisplayMetrics().density;
        int bottomSpace = hasPartOfSpeech ? Math.round(PART_OF_SPEECH_SPACE_DP * density) : 0;
        face.lines.setPadding(0, 0, 0, bottomSpace);
    }

    /**
     * Chooses between three ways of showing a line: nothing yet, native text, or a rendered
     * bitmap.
     */
    private void showSlotContent(TextSlot slot, CardLine line) {
        WebTextRenderRequest request = buildRenderRequest(line);
        // With a renderer but no request, which happens while the card has no width, the slot
        // stays blank; the layout listener redisplays once the width is known.
        if (mTextRenderer != null && request == null) {
            slot.expectedRenderKey = null;
            slot.text.setVisibility(View.INVISIBLE);
            slot.image.setVisibility(View.GONE);
            return;
        }
        if (request == null) {
            showNativeText(slot, line);
            return;
        }

        // Recording the key makes this slot the receiver of that render and turns any older
        // pending render or timeout for the slot into a no-op.
        String key = request.getCacheKey();
        slot.expectedRenderKey = key;
        // The image gets the plain text as its content description so screen readers can read it.
        slot.image.setContentDescription(getPlainText(line.text));

        Bitmap bitmap = mRenderCache.get(key);
        if (bitmap != null) {
            showRenderedImage(slot, bitmap);
            return;
        }

        // Keep the slot's space but hide the text until the rendered image arrives or the timeout passes.
        slot.text.setVisibility(View.INVISIBLE);
        slot.image.setVisibility(View.GONE);

        // The native text is set up while hidden so it is ready for the timeout or a failed
        // render.
        prepareNativeText(slot, line);
        requestRender(request);
        // After two seconds the text is revealed only if the slot still waits for this same key
        // and no image arrived.
        mHandler.postDelayed(() -> {
            if (key.equals(slot.expectedRenderKey) && slot.image.getVisibility() != View.VISIBLE) {
                slot.text.setVisibility(View.VISIBLE);
            }
        }, RENDER_TIMEOUT_MS);
    }

    /**
     * Clearing the expected key and the image keeps a late render from covering this text.
     */
    private void showNativeText(TextSlot slot, CardLine line) {
        slot.expectedRenderKey = null;
        slot.image.setVisibility(View.GONE);
        slot.image.setImageDrawable(null);
        prepareNativeText(slot, line);
        slot.text.setVisibility(View.VISIBLE);
    }

    /**
     * Gloss lines are parsed as HTML, the others set as plain text; size, color, typeface and
     * direction follow the line's kind and writing system.
     */
    private void prepareNativeText(TextSlot slot, CardLine line) {
        if (line.kind == KIND_GLOSS) {
            slot.text.setText(HtmlCompat.fromHtml(line.text, HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            slot.text.setText(line.text);
        }
        slot.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizeSp(line.kind));
        slot.text.setTextColor(getTextColor(line));
        slot.text.setTypeface(loadTypeface(line), getTypefaceStyle(line));
        slot.text.setTextDirection(isRtl(line.ws) ? View.TEXT_DIRECTION_RTL
                : View.TEXT_DIRECTION_LTR);
    }

    /**
     * Word lines ask the font manager for the bold weight of the style's font family, all others
     * for normal.
     */
    private Typeface loadTypeface(CardLine line) {
        String weight = isBold(line.kind) ? "bold" : "normal";
        return getFontManager().loadFontTypeface(getActivity(), getLexicon(), getFontFamily(line), weight,
                "normal");
    }

    /**
     * When a bold line's family has a real bold font, style NORMAL avoids bolding it a second
     * time; without one, BOLD makes the system embolden it. Non-bold lines are italic only for
     * part of speech.
     */
    private int getTypefaceStyle(CardLine line) {
        int result;
        if (isBold(line.kind)) {
            Font font = getConfig().getFonts().getFont(getFontFamily(line), "bold", "normal");
            boolean hasBoldFont = font != null && font.isBold();
            result = hasBoldFont ? Typeface.NORMAL : Typeface.BOLD;
        } else {
            result = isItalic(line.kind) ? Typeface.ITALIC : Typeface.NORMAL;
        }
        return result;
    }

    /**
     * Empty when no style is configured for the line's kind and writing system.
     */
    private String getFontFamily(CardLine line) {
        Style style = getConfig().getStyles().getStyle(getStyleName(line.kind, line.ws));
        return style != null ? style.getPropertyValue("font-family") : "";
    }

    /**
     * Shown images replace the text, which is removed from layout.
     */
    private void showRenderedImage(TextSlot slot, Bitmap bitmap) {
        slot.image.setImageBitmap(bitmap);
        slot.image.setVisibility(View.VISIBLE);
        slot.text.setVisibility(View.GONE);
    }

    private static boolean isGlossKind(int kind) {
        return kind == KIND_GLOSS || kind == KIND_PART_OF_SPEECH;
    }

    private static boolean isItalic(int kind) {
        return kind == KIND_PART_OF_SPEECH;
    }

    private static boolean isBold(int kind) {
        return kind == KIND_WORD;
    }

    private int getTextSizeSp(int kind) {
        int result;
        switch (kind) {
            case KIND_GLOSS:
                result = getGlossTextSizeSp();
                break;
            case KIND_PART_OF_SPEECH:
                result = PART_OF_SPEECH_TEXT_SIZE_SP;
                break;
            default:
                result = WORD_TEXT_SIZE_SP;
                break;
        }
        return result;
    }

    private int getGlossTextSizeSp() {
        // Counts selected languages, not how many the entry has: one gives 34 sp, two 28 sp, and
        // three or more 24 sp.
        int count = usesLanguageGlosses() ? mSelectedCodes.size() : 1;
        int result;
        if (count <= 1) {
            result = GLOSS_TEXT_SIZE_SP;
        } else if (count == 2) {
            result = GLOSS_TWO_LANGUAGES_TEXT_SIZE_SP;
        } else {
            result = GLOSS_MANY_LANGUAGES_TEXT_SIZE_SP;
        }
        return result;
    }

    /**
     * Part of speech is drawn with alpha 176 of 255 to dim it; other kinds use the plain text
     * color.
     */
    private int getTextColor(int kind) {
        return kind == KIND_PART_OF_SPEECH ? ColorUtils.setAlphaComponent(mTextColor, 176) : mTextColor;
    }

    /**
     * Gloss lines use their position in the selection: position 0 keeps the plain color and
     * position n takes entry (n - 1) mod 4, so position 1 gets the first color and position 5
     * wraps back to it.
     */
    private int getTextColor(CardLine line) {
        int result = getTextColor(line.kind);
        int index = line.kind == KIND_GLOSS ? mSelectedCodes.indexOf(line.ws.getCode()) : -1;
        if (index > 0) {
            int[] colors = mDarkBackground ? GLOSS_COLORS_DARK : GLOSS_COLORS_LIGHT;
            result = colors[(index - 1) % colors.length];
        }
        return result;
    }

    /**
     * Strips HTML markup and surrounding whitespace, for rendering and for accessibility text.
     */
    private static String getPlainText(String text) {
        return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    /**
     * A renderer is only created when the application uses GeckoView, and a failure while creating
     * it leaves it null so every line uses native text.
     */
    private void initTextRenderer(ViewGroup host) {
        CommonBaseApplication application = getAppApplication();
        if (application != null && application.isGeckoViewUsed()) {
            try {
                mTextRenderer = new WebTextRenderer(requireActivity(), host, createWebViewer(0));
            } catch (Exception e) {
                mTextRenderer = null;
            }
        }
    }

    /**
     * Returns null without a renderer or before the card has a width; otherwise the request
     * carries the plain text, font, size in pixels, color, style, direction and the face width as
     * its maximum.
     */
    private WebTextRenderRequest buildRenderRequest(CardLine line) {
        WebTextRenderRequest result = null;
        int width = getFaceTextWidth();
        if (mTextRenderer != null && width > 0) {
            String fontFamily = getFontFamily(line);
            float sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    getTextSizeSp(line.kind), getResources().getDisplayMetrics());
            result = new WebTextRenderRequest()
                    .setText(getPlainText(line.text))
                    .setFont(getConfig().getFonts(), fontFamily, "")
                    .setFontSizePx(Math.round(sizePx))
                    .setColor(getTextColor(line))
                    .setBold(isBold(line.kind))
                    .setItalic(isItalic(line.kind))
                    .setMaxWidthPx(width)
                    .setRtl(isRtl(line.ws));
        }
        return result;
    }

    /**
     * Width available inside the front face: container width minus the face's side margins and
     * padding, e.g. 1000 − 2 × 24 − 2 × 32 = 888 px.
     */
    private int getFaceTextWidth() {
        View face = mFront.root;
        int margins = face.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                ? ((ViewGroup.MarginLayoutParams) face.getLayoutParams()).leftMargin
                + ((ViewGroup.MarginLayoutParams) face.getLayoutParams()).rightMargin
                : 0;
        return mCardContainer.getWidth() - margins - face.getPaddingLeft() - face.getPaddingRight();
    }

    /**
     * Skips keys already cached or in flight, so several slots and prerenders asking for the same
     * line share one render.
     */
    private void requestRender(WebTextRenderRequest request) {
        String key = request.getCacheKey();
        if (mTextRenderer == null || mRenderCache.get(key) != null || mRendersInProgress.contains(key)) {
            return;
        }
        mRendersInProgress.add(key);
        // The callback clears the pending key first so a failed render may be tried again, caches
        // any bitmap, and shows it in every slot still expecting this key; on failure those slots
        // fall back to their prepared native text.
        mTextRenderer.render(request, bitmap -> {
            mRendersInProgress.remove(key);
            if (bitmap != null) {
                mRenderCache.put(key, bitmap);
            }
            for (TextSlot slot : getAllSlots()) {
                if (key.equals(slot.expectedRenderKey)) {
                    if (bitmap != null) {
                        showRenderedImage(slot, bitmap);
                    } else {
                        slot.text.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Collects both faces' line slots and part-of-speech slots, the full set a finished render may
     * need to update.
     */
    private List<TextSlot> getAllSlots() {
        List<TextSlot> result = new ArrayList<>();
        for (CardFace face : new CardFace[] { mFront, mBack }) {
            result.addAll(face.mainSlots);
            result.add(face.partOfSpeech);
        }
        return result;
    }

    /**
     * Warms the cache with both sides and the part of speech of the next and previous entries, so
     * a card change can show bitmaps at once; missing neighbours are skipped.
     */
    private void prerenderNeighbouringCards() {
        if (mTextRenderer == null) {
            return;
        }
        for (Entry entry : new Entry[] { mDeck.peekNext(), mDeck.peekPrevious() }) {
            if (entry == null) {
                continue;
            }
            for (boolean isGloss : new boolean[] { false, true }) {
                for (CardLine line : getCardLines(entry, isGloss)) {
                    prerender(line);
                }
            }
            String partOfSpeech = FlashcardDeck.getPartOfSpeech(getGloss(entry));
            if (StringUtils.isNotBlank(partOfSpeech)) {
                prerender(new CardLine(partOfSpeech, KIND_PART_OF_SPEECH, getPartOfSpeechWritingSystem()));
            }
        }
    }

    private void prerender(CardLine line) {
        WebTextRenderRequest request = buildRenderRequest(line);
        if (request != null) {
            requestRender(request);
        }
    }

    /**
     * Keeps the shadow turned with the visible face so it narrows and widens during a flip.
     */
    private void updateShadowForRotation(View face) {
        mCardShadow.setRotationY(face.getRotationY());
    }

    /**
     * Flips in two halves: the shown face turns to 90 degrees edge-on, is hidden and straightened,
     * then the other face starts at −90 degrees and turns back to 0. mShowingFront changes at the
     * start so a redisplay during the flip targets the side that will end up visible.
     */
    private void flipCard() {
        if (mFlipping || mChangingCard || !mDeck.hasCurrentCard()) {
            return;
        }

        mFlipping = true;
        View fromFace = mShowingFront ? mFront.root : mBack.root;
        View toFace = mShowingFront ? mBack.root : mFront.root;
        mShowingFront = !mShowingFront;

        fromFace.animate()
                .rotationY(90f)
                .setDuration(FLIP_HALF_DURATION_MS)
                .setInterpolator(new AccelerateInterpolator())
                .setUpdateListener(animation -> updateShadowForRotation(fromFace))
                .withEndAction(() -> {
                    fromFace.animate().setUpdateListener(null);
                    fromFace.setVisibility(View.GONE);
                    fromFace.setRotationY(0f);
                    toFace.setRotationY(-90f);
                    toFace.setVisibility(View.VISIBLE);
                    toFace.animate()
                            .rotationY(0f)
                            .setDuration(FLIP_HALF_DURATION_MS)
                            .setInterpolator(new DecelerateInterpolator())
                            .setUpdateListener(animation -> updateShadowForRotation(toFace))
                            .withEndAction(() -> {
                                toFace.animate().setUpdateListener(null);
                                // The shadow is straightened and mFlipping cleared only after the
                                // second half, which is what lets taps, swipes and buttons act
                                // again.
                                mCardShadow.setRotationY(0f);
                                mFlipping = false;
                            })
                            .start();
                })
                .start();
    }
}
