/*
 * Builds the screen where the user picks a reading layout. A ViewPager holds one settings page per
 * enabled layout, and a tab strip switches between them. Cancel reports no change. OK makes the
 * visible tab's layout the configured mode, has every created page save its collection choices,
 * and reports whether anything differs from a snapshot taken beforehand. Results go to the hosting
 * activity through OnLayoutListener, which is captured in onAttach, so the buttons rely on that
 * attach having happened. Collection picks made elsewhere come back in through
 * onBookCollectionSelected, which hands them to the adapter.
 */
package org.renvaren.app.android.scripture.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.fragment.BaseFragment;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.scripture.config.LayoutsConfig;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class LayoutFragment extends BaseFragment {
    /**
     * Created in onCreateView. applyLayout, updateTabsColor and onBookCollectionSelected all use
     * it, so they need the view to exist first.
     */
    private LayoutPagerAdapter mAdaptor;
    /**
     * Set in onAttach when the host is an Activity. Both button handlers call it without a null
     * check.
     */
    private OnLayoutListener mLayoutListener = null;
    private ViewPager mPager;

    public LayoutFragment() {
    }

    /**
     * The library is stored before the fragment is attached, so onCreateView can pass it to the
     * adapter.
     */
    public static LayoutFragment newInstance(AppLibrary library) {
        LayoutFragment f = new LayoutFragment();
        f.setLibrary(library);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layout, container, false);

        mPager = (ViewPager)view.findViewById(R.id.pager);
        TabLayout tabs = getTabs(view);
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        mAdaptor = new LayoutPagerAdapter(getChildFragmentManager());
        mAdaptor.setLibrary(getLibrary());
        mPager.setAdapter(mAdaptor);
        // Building the tabs makes the adapter run getCount, which fills in its per-layout tab
        // indices; the tab lookups further down depend on this.
        tabs.setupWithViewPager(mPager);
        // With exactly one enabled layout there is nothing to switch between, so the strip is
        // hidden and gets no colours or icons.
        if (getLibrary().getConfig().getLayoutsConfig().getEnabledLayoutCount() == 1) {
            tabs.setVisibility(View.GONE);
        } else {
            updateTabsColor(tabs);
            // The indicator is 4dp, converted to pixels for the current screen density.
            tabs.setSelectedTabIndicatorHeight(dpToPixels(4));
        }

        // Both buttons share one style and colour. When no typeface loads, each button keeps its
        // default font.
        Style style = getConfig().getCopyOfStyleWithInterfaceFont("ui.dialog.button");
        Typeface btnTypeface = getFontManager().loadFontTypeface(getContext(), getLibrary(), style);
        final int btnColor = getStyleColor("ui.dialog.button", "color");

        Button btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel skips saving, so selections made on the pages are not written to the
                // config.
                mLayoutListener.onCloseLayoutChanges(false);
            }
        });
        if (btnTypeface != null) {
            btnCancel.setTypeface(btnTypeface);
        }
        btnCancel.setTextColor(btnColor);
        btnCancel.setText(getString("Button_Cancel"));

        Button btnOK = view.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyLayout();
            }
        });
        if (btnTypeface != null) {
            btnOK.setTypeface(btnTypeface);
        }
        btnOK.setTextColor(btnColor);
        btnOK.setText(getString("Button_OK"));

        LayoutMode layoutMode = getConfig().getLayoutMode();
        // Opens on the tab of the layout mode currently configured.
        int pos = mAdaptor.getTabPositionForLayoutMode(layoutMode);
        mPager.setCurrentItem(pos);

        updateColors(view);

        return view;
    }

    @Override
    public int getPageMode() {return 52;}

    private void updateColors(View view) {
        String bgColorStr = getConfig().getStylePropertyColorValue("ui.dialog", "background-color");
        // Color.parseColor throws IllegalArgumentException when the style value is not a colour
        // string it understands.
        int bgColor = Color.parseColor(bgColorStr);
        view.setBackgroundColor(bgColor);
    }

    private void applyLayout() {
        LayoutMode currentLayoutMode = getConfig().getLayoutMode();
        // The copy is taken before the mode is set and the pages save, so the comparison below
        // sees the state as it was before OK.
        LayoutsConfig savedLayoutsConfig = new LayoutsConfig(getConfig().getLayoutsConfig());
        int currentPos = mPager.getCurrentItem();
        LayoutMode newLayoutMode = mAdaptor.getLayoutMode(currentPos);
        getConfig().setLayoutMode(newLayoutMode);
        // Each page that exists writes its selected collections into the layouts config.
        mAdaptor.saveSelectedCollections();
        boolean changesMade = !savedLayoutsConfig.equals(getConfig().getLayoutsConfig());
        // Changes are reported if the mode differs or the layout config differs. For example,
        // keeping two-pane with the same collections gives false, while switching to
        // verse-by-verse gives true.
        changesMade = (newLayoutMode != currentLayoutMode) || changesMade;
        mLayoutListener.onCloseLayoutChanges(changesMade);
    }

    private void updateTabsColor(TabLayout tabs) {
        if (tabs != null) {
            int color = getStyleColor("ui.layouts.tabs", "background-color");
            tabs.setBackgroundColor(color);
            // The Dark theme gets a fixed light-gray indicator; other themes use the tab style's
            // text colour.
            if (getLibrary().getConfig().getCurrentColorTheme().equals("Dark")) {
                tabs.setSelectedTabIndicatorColor(Color.LTGRAY);
            } else {
                color = getStyleColor("ui.layouts.tabs", "color");
                tabs.setSelectedTabIndicatorColor(color);
            }

            boolean isDark = getConfig().getCurrentColorTheme().equals("Dark");
            int tabIndex = mAdaptor.getTabPositionForLayoutMode(LayoutMode.SINGLE_PANE);
            // A negative index means that layout is disabled and has no tab, so no icon is set.
            if (tabIndex >= 0) {
                int iconResId = isDark ? R.drawable.ic_layout_single_pane_white : R.drawable.ic_layout_single_pane;
                setTabIcon(tabs, tabIndex, iconResId);
            }
            tabIndex = mAdaptor.getTabPositionForLayoutMode(LayoutMode.TWO_PANE);
            if (tabIndex >= 0) {
                int iconResId = isDark ? R.drawable.ic_layout_two_pane_white : R.drawable.ic_layout_two_pane;
                setTabIcon(tabs, tabIndex, iconResId);
            }
            tabIndex = mAdaptor.getTabPositionForLayoutMode(LayoutMode.VERSE_BY_VERSE);
            if (tabIndex >= 0) {
                int iconResId = isDark ? R.drawable.ic_layout_interlinear_white : R.drawable.ic_layout_interlinear;
                setTabIcon(tabs, tabIndex, iconResId);
            }
        }
    }

    private void setTabIcon(TabLayout tabs, int tabIndex, int iconResId) {
        TabLayout.Tab tab = tabs.getTabAt(tabIndex);
        // getTabAt returns null for an index outside the tab list, so this check skips a missing
        // tab.
        if (tab != null) {
            tab.setIcon(iconResId);
        }
    }

    private TabLayout getTabs(View view) {
        // Gives null for a null view; updateTabsColor checks for that.
        return view != null ? (TabLayout) view.findViewById(R.id.tabs) : null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        Activity activity = null;
        // Only an Activity context is checked. A failed cast is rethrown with a message naming the
        // required interface.
        if (context instanceof Activity) {
            activity = (Activity)context;

            try {
                mLayoutListener = (OnLayoutListener)activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnLayoutListener");
            }
        }
    }

    /**
     * Passes through to the adapter, which only acts for the two-pane and verse-by-verse pages.
     */
    public void onBookCollectionSelected(LayoutMode layoutMode, int layoutItemIndex, BookCollection bc) {
        mAdaptor.onBookCollectionSelected(layoutMode, layoutItemIndex, bc);
    }

    /**
     * Implemented by the host activity; this fragment calls only onCloseLayoutChanges.
     */
    public interface OnLayoutListener {
        void showLayoutConfigurationScreen();
        void onCloseLayoutChanges(boolean changesMade);
        void showLayoutBookCollectionSelector(LayoutMode layoutMode, int layoutItemIndex, BookCollection bc);
        void onLayoutBookCollectionSelected(LayoutMode layoutMode, int layoutItemIndex, BookCollection bc);
    }
}
