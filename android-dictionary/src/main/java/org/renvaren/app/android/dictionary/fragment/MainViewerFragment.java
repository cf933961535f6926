/*
 * Shows the current history item in a ViewPager of viewer pages, with a title bar and
 * previous/next buttons that step through the adaptor's pages. The display event from the argument
 * bundle picks both the title style and the writing system handed to the adaptor. mCurrent comes
 * from update(), or else from the history's current item when the view is built. Page selections
 * refresh the title and the button visibility. Font-size and color-theme changes are pushed to the
 * current page and the pages on either side of it.
 */
package org.renvaren.app.android.dictionary.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.components.OnBitmapCapturedListener;
import org.renvaren.app.android.dictionary.R;
import org.renvaren.app.android.dictionary.adapter.ViewerPagerAdaptor;
import org.renvaren.app.android.dictionary.misc.DisplayEvent;
import org.renvaren.app.android.dictionary.misc.DisplayItem;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class MainViewerFragment extends BaseFragment {

    private ViewerPagerAdaptor mAdaptor;
    private ViewPager mPager;
    /**
     * Item being shown. It is set by update() before the view exists, or else filled from history
     * in onCreateView, and the title-style and writing-system lookups read it.
     */
    private DisplayItem mCurrent;
    private TextView mTitle;
    /**
     * Parsed from the "event" argument in onCreateView; getTitleStyleName and getWritingSystem
     * switch on it, so they must not run before that.
     */
    private DisplayEvent mEventType;
    private ImageButton mButtonPrev;
    private ImageButton mButtonNext;

    /**
     * Passed as the smoothScroll flag of setCurrentItem: false jumps straight to the starting
     * page, true animates the moves made by the buttons.
     */
    private static boolean DO_NOT_SCROLL = false;
    private static boolean SMOOTH_SCROLL = true;

    @Override
    public int getPageMode() {
        return 101;
    }

    /**
     * Only the event text goes into the arguments bundle, which is restored when the fragment is
     * recreated; the item to show is supplied through update() or the history.
     */
    public static MainViewerFragment newInstance(DisplayEvent event) {
        MainViewerFragment f = new MainViewerFragment();
        Bundle args = new Bundle();
        args.putString("event", event.getText());
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The event type must be set first, because the title style and writing-system lookups
        // below switch on it.
        String eventType = getArguments().getString("event");
        mEventType = DisplayEvent.fromString(eventType);
        View view = inflater.inflate(R.layout.main_viewer, container, false);
        initLeftAndRightInsets(view);
        mPager = (ViewPager)view.findViewById(R.id.pager);
        // An item given through update() is kept; the history's current item is used only when
        // none was supplied.
        if (mCurrent == null)
            mCurrent = getHistory().getCurrentItem();
        mTitle = (TextView)view.findViewById(R.id.txtTitle);

        String styleName = getTitleStyleName();
        FontManager.INSTANCE.setFontDetails(getLexicon(), mTitle, styleName, getActivity());
        // Called with the freshly inflated view, because getView() still returns null inside
        // onCreateView.
        updateTitleColors(view);

        mAdaptor = new ViewerPagerAdaptor(getChildFragmentManager(), getActivity(), getWritingSystem());
        mAdaptor.setLexicon(getLexicon());
        // The adaptor is filled before it is attached to the pager, so its count and the page
        // index below reflect mCurrent.
        mAdaptor.update(mCurrent);
        mPager.setAdapter(mAdaptor);
        // The item's position goes through the adaptor's text-direction mapping before it is used
        // as a pager index, and the first jump is not animated.
        int positionInPager = mAdaptor.getPositionDependingOnTextDirection(mCurrent.getPosition());
        mPager.setCurrentItem(positionInPager, DO_NOT_SCROLL);
        // The page listener is attached only afterwards, so the title for the starting page is set
        // here directly.
        updateTitle(positionInPager);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateTitle(position);
                updateButtons();
            }
        });
        mButtonPrev = (ImageButton)view.findViewById(R.id.btnPrev);
        mButtonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clamped to 0, so a tap on the first page stays put; from page 0, max(-1, 0) = 0.
                int prevPos = Math.max(mPager.getCurrentItem() - 1, 0);
                mPager.setCurrentItem(prevPos, SMOOTH_SCROLL);
            }
        });
        mButtonNext = (ImageButton)view.findViewById(R.id.btnNext);
        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clamped to the last index; with 5 pages and the current index at 4, min(5, 4) =
                // 4.
                int nextPos = Math.min(mPager.getCurrentItem() + 1, mAdaptor.getCount() - 1);
                mPager.setCurrentItem(nextPos, SMOOTH_SCROLL);
            }
        });
        // Sets the first visibility, since onPageSelected has not fired for the starting page.
        updateButtons();

        return view;
    }

    /**
     * Variant for use after creation, when getView() returns the fragment's root view.
     */
    private void updateTitleColors()
    {
        updateTitleColors(getView());
    }

    private void updateTitleColors(View view)
    {
        View titleBar = view.findViewById(R.id.titleBar);
        String styleName = getTitleStyleName();
        // The background color is applied to both the title bar and the title view.
        String colorDef = getLexicon().getConfig().getStylePropertyColorValue(styleName, "background-color");
        int color = Color.parseColor(colorDef);
        titleBar.setBackgroundColor(color);
        mTitle.setBackgroundColor(color);

        colorDef = getLexicon().getConfig().getStylePropertyColorValue(styleName, "color");
        // A blank text color falls back to the lexicon's default text color.
        if (StringUtils.isBlank(colorDef))
            colorDef = getLexicon().getConfig().getDefaultTextColor();
        color = Color.parseColor(colorDef);
        mTitle.setTextColor(color);
    }

    private String getTitleStyleName() {
        String styleName;
        // Single entries use the main writing system's code and index items use their index's
        // writing system code, so a code "xyz" gives "ui.viewer-title-xyz"; any other event uses
        // the search title style.
        switch (mEventType) {
            case VIEWER_SINGLE_ENTRY:
                    String wsCode = getLexicon().getMainWritingSystem().getCode();
                    styleName = "ui.viewer-title-" + wsCode;
                    break;
            case VIEWER_INDEX_ITEM:
                wsCode = mCurrent.getIndex().getWritingSystem().getCode();
                styleName = "ui.viewer-title-" + wsCode;
                break;
            default:
                styleName = "ui.search-title";
                break;
        }
        return styleName;
    }

    private WritingSystem getWritingSystem() {
        WritingSystem ws;
        // Only index items use their index's writing system; every other event uses the lexicon's
        // main writing system.
        switch (mEventType) {
            case VIEWER_INDEX_ITEM:
                ws = mCurrent.getIndex().getWritingSystem();
                break;
            default:
                ws = getLexicon().getMainWritingSystem();
                break;
        }

        return ws;
    }

    public void updateButtons()
    {
        // Prev shows only when there are at least two pages and the current page is not the first,
        // and Next only when it is not the last; with 3 pages at index 2, Prev is visible and Next
        // is gone.
        if (mAdaptor.getCount() >= 2 && mPager.getCurrentItem() != 0)
            mButtonPrev.setVisibility(View.VISIBLE);
        else
            mButtonPrev.setVisibility(View.GONE);
        if (mAdaptor.getCount() >= 2 && mPager.getCurrentItem() != mAdaptor.getCount() - 1)
            mButtonNext.setVisibility(View.VISIBLE);
        else
            mButtonNext.setVisibility(View.GONE);
    }

    /**
     * A null page title leaves the previous title text in place.
     */
    private void updateTitle(int pos) {
        CharSequence title = mAdaptor.getPageTitle(pos);
        if (title != null)
            mTitle.setText(title);
    }

    /**
     * Only stores the item; it takes effect when the view is next created, since nothing here
     * refreshes the adaptor or the pager.
     */
    public void update(DisplayItem item) {
        mCurrent = item;
    }

    /**
     * Reads the event from the arguments rather than mEventType, so it works before onCreateView
     * has run; missing arguments give false.
     */
    public boolean isShowingEntry() {
        Bundle args = getArguments();
        DisplayEvent event = args != null ?
                DisplayEvent.fromString(args.getString("event")) : null;
        return event == DisplayEvent.VIEWER_SINGLE_ENTRY ||
               event == DisplayEvent.VIEWER_INDEX_ITEM;
    }

    /**
     * Returns -1 unless a single entry is shown with a non-empty adaptor; the pager index is
     * converted through the adaptor's text-direction mapping.
     */
    public int getCurrentMainEntryIndex() {
        int result = -1;

        if (mEventType == DisplayEvent.VIEWER_SINGLE_ENTRY) {
            if (mAdaptor != null && mPager != null && mAdaptor.getCount() > 0) {
                result = mAdaptor.getPositionDependingOnTextDirection(mPager.getCurrentItem());
            }
        }

        return result;
    }

    public String getCurrentTitle() {
        CharSequence title = null;
        if (mAdaptor != null && mPager != null) {
            title = mAdaptor.getPageTitle(mPager.getCurrentItem());
        }
        // Empty string when the view is not built or the page has no title.
        return title != null ? title.toString() : "";
    }

    /**
     * The listener gets null directly when there is no page or the page is not resumed; otherwise
     * the request goes to the page's captureBitmap.
     */
    public void captureCurrentPage(OnBitmapCapturedListener listener) {
        BaseViewerFragment fragment = null;
        if (mAdaptor != null && mPager != null && mAdaptor.getCount() > 0)
            fragment = ((BaseViewerFragment)mAdaptor.instantiateItem(mPager, mPager.getCurrentItem()));
        if (fragment != null && fragment.isResumed()) {
            fragment.captureBitmap(listener);
        } else {
            listener.onBitmapCaptured(null);
        }
    }

    public void updateFontSizeOnFragments() {
        int fontSize = getConfig().getFontSize();
        // Only the current page and its direct neighbours are updated; at index 0 of 3 pages that
        // means pages 0 and 1. Pages that are not resumed are skipped.
        int pageIndex = mPager.getCurrentItem();
        changeFontSizeOnFragment(pageIndex, fontSize);
        if (pageIndex > 0)
            changeFontSizeOnFragment(pageIndex - 1, fontSize);
        if (pageIndex < mAdaptor.getCount() - 1)
            changeFontSizeOnFragment(pageIndex + 1, fontSize);
    }

    private void changeFontSizeOnFragment(int pos, int fontSize) {
        BaseViewerFragment fragment = ((BaseViewerFragment)mAdaptor.instantiateItem(mPager, pos));
        if (fragment.isResumed())
            fragment.changeFontSize(fontSize);
    }

    public void updateColorTheme() {
        // The color is parsed before the view check; when the fragment has no view, nothing is
        // changed.
        int bgColor = Color.parseColor(getConfig().getViewerBackgroundColor());
        View view = getView();
        if (view != null) {
            view.setBackgroundColor(bgColor);
            mPager.setBackgroundColor(bgColor);
            updateTitleColors();
            int pageIndex = mPager.getCurrentItem();
            updateColorThemeOnFragment(pageIndex);
            if (pageIndex > 0)
                updateColorThemeOnFragment(pageIndex - 1);
            if (pageIndex < mAdaptor.getCount() - 1)
                updateColorThemeOnFragment(pageIndex + 1);
        }
    }

    private void updateColorThemeOnFragment(int pos) {
        BaseViewerFragment fragment = ((BaseViewerFragment)mAdaptor.instantiateItem(mPager, pos));
        // Pages that are not resumed are left as they are.
        if (fragment.isResumed())
            fragment.updateColorTheme();
    }
}
