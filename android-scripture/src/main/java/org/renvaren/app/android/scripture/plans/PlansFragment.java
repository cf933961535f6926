/*
 * Lists reading plans in a web viewer, grouped by tabs that each stand for a set of plan states.
 * Creating the view reads the plans from the local database, builds only the tabs that have plans
 * to show, and displays the first tab. mTabStates parallels the tab positions, so selecting a tab
 * looks up its states and regenerates the chooser HTML. Pressing a "P-" link passes the plan id to
 * the activity's OnPlanListener, and a colour theme change restyles the tabs and redraws the
 * selected tab.
 */
package org.renvaren.app.android.scripture.plans;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.components.WebViewerListener;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.fragment.BaseFragment;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.plans.Plan;
import org.renvaren.app.lib.scripture.plans.PlanDisplayWriter;
import org.renvaren.app.lib.scripture.plans.PlanState;
import org.renvaren.app.lib.scripture.plans.Plans;

public class PlansFragment extends BaseFragment {

    private WebViewer mWebViewer;
    private View mLayout;
    private TabLayout mTabs;
    private PlanFragment.OnPlanListener mPlanListener;
    /**
     * Entry i holds the states shown by the tab at position i; initTabs adds both in the same
     * order.
     */
    private List<EnumSet<PlanState>> mTabStates;
    /**
     * True while tabs are being added. Adding the first tab can select it and call onTabSelected
     * before its entry exists in mTabStates, so updateAfterTabChange ignores selections made
     * during that time.
     */
    private boolean mInitialisingTabs = false;

    public static PlansFragment newInstance() {
        return new PlansFragment();
    }

    public int getPageMode() {
        return 80;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mLayout = inflater.inflate(R.layout.fragment_plans, container, false);

        initLeftAndRightInsets(mLayout);

        LinearLayout viewerContainer = mLayout.findViewById(R.id.viewerContainer);

        // ----------------------------------------------------------------------------
        // Use PlansManager to read the plans from the local db
        // ----------------------------------------------------------------------------
        PlansManager plansManager = new PlansManager(getContext(), getLibrary());
        // Must run before initTabs, which decides which tabs to create from the states of the
        // loaded plans.
        plansManager.readPlansFromLocalDatabase();

        initViewer(viewerContainer);

        initTabs();

        addBottomNavigationToolbar(NavigationMenuItemType.PLANS);

        // start by displaying the plans of the first tab; with no tab there is nothing to show
        if (!mTabStates.isEmpty()) {
            EnumSet<PlanState> states = mTabStates.get(0);
            displayPlans(states);
        }

        return mLayout;
    }

    private void initViewer(LinearLayout linearLayout) {
        mWebViewer = createWebViewer(getBackgroundColor());
        mWebViewer.setAllowFullScreen(false);
        mWebViewer.enableJavaScript();

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        mWebViewer.setLayoutParams(layoutParams);

        linearLayout.addView((View) mWebViewer);

        mWebViewer.addListener(new PlansWebViewerListener());
    }


    @Override
    protected int getBackgroundColor() {
        String colorStr = getConfig().getStylePropertyColorValue("ui.background", "background-color");
        return GraphicsUtils.parseColor(colorStr, Color.WHITE);
    }

    private void initTabs() {
        mInitialisingTabs = true;
        mTabs = mLayout.findViewById(R.id.tabs);

        // listen for future switches between tabs
        mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateAfterTabChange(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Use the display density metrics to ensure that the height of the selected tab boundary
        // is not too small.
        mTabs.setSelectedTabIndicatorHeight(dpToPixels(4));

        // --------------------------------------------------------------------------
        // Check the library data to determine which tabs to create and what to label
        // them.
        // --------------------------------------------------------------------------
        Plans plans = getLibrary().getPlans();
        mTabStates = new ArrayList<>();
        if (plans.hasPlansWithState(PlanState.STARTED)) {
            TabLayout.Tab newTab = mTabs.newTab();
            newTab.setText(getString("Plans_Tab_My_Plans"));
            mTabs.addTab(newTab);
            mTabStates.add(EnumSet.of(PlanState.STARTED));
        }

        // For example, with only started and completed plans the tabs are My Plans [STARTED],
        // Choose Plan [AVAILABLE, COMPLETED, STOPPED] and Completed [COMPLETED], so completed
        // plans appear under two tabs.
        if (plans.hasPlansWithState(PlanState.AVAILABLE) ||
                plans.hasPlansWithState(PlanState.COMPLETED) ||
                plans.hasPlansWithState(PlanState.STOPPED) ) {
            TabLayout.Tab newTab = mTabs.newTab();
            newTab.setText(getString("Plans_Tab_Choose_Plan"));
            mTabs.addTab(newTab);
            mTabStates.add(EnumSet.of(PlanState.AVAILABLE, PlanState.COMPLETED, PlanState.STOPPED));
        }

        if (plans.hasPlansWithState(PlanState.COMPLETED)) {
            TabLayout.Tab newTab = mTabs.newTab();
            newTab.setText(getString("Plans_Tab_Completed_Plans"));
            mTabs.addTab(newTab);
            mTabStates.add(EnumSet.of(PlanState.COMPLETED));
        }

        updateTabColors();

        mInitialisingTabs = false;
    }

    private void updateTabColors() {
        int color;
        color = getStyleColor("ui.plans.tabs", "background-color");
        mTabs.setBackgroundColor(color);

        // The dark theme always uses light gray for the indicator, whatever the style sets.
        if (getLibrary().getConfig().isDarkColorTheme()) {
            color = Color.LTGRAY;
        } else {
            color = getStyleColor("ui.plans.tabs", "color");
        }
        mTabs.setSelectedTabIndicatorColor(color);

        // All three states get the same colour, so tab text keeps one colour whether or not the
        // tab is selected; the empty state set matches any state left over.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        String colorStr = getAppConfig().getStylePropertyColorValue("ui.plans.tabs.text", "color");
        color = GraphicsUtils.parseColor(colorStr, Color.BLACK);
        int[] colors = new int[]{
                color,
                color,
                color
        };
        ColorStateList textColors = new ColorStateList(states, colors);

        mTabs.setTabTextColors(textColors);
    }

    private void updateAfterTabChange(int position) {
        if (!mInitialisingTabs) {
            EnumSet<PlanState> states = mTabStates.get(position);
            displayPlans(states);
        }
    }

    /**
     * The HTML is rebuilt on each call, so colour changes in the config take effect on redraw.
     */
    private void displayPlans(EnumSet<PlanState> states) {
        PlanDisplayWriter writer = getDataManager().getPlanDisplayWriter();
        String html = writer.getHtmlForPlanChooserPage(states);
        getViewer().loadHtml(html);
    }

    private WebViewer getViewer() {
        return mWebViewer;
    }

    protected class PlansWebViewerListener extends WebViewerListener {
        @Override
        public void onLinkPressed(String url) {
            PlansFragment.this.handleLinkPressed(url);
        }
    }

    protected void handleLinkPressed(String url) {
        String linkText = StringUtils.removePathFromUrl(url);
        // For "P-abc" the plan id is "abc"; ids that match no plan are ignored.
        if (linkText.startsWith("P-")) {
            String planId = linkText.substring(2);
            Plan plan = getLibrary().getPlans().getPlan(planId);
            if (plan != null) {
                mPlanListener.onPlanSelected(plan.getId());
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            Activity activity = (Activity) context;
            try {
                mPlanListener = (PlanFragment.OnPlanListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnPlanListener");
            }
        }
    }

    @Override
    public void updateColorTheme(){
        // mLayout is null before onCreateView has run.
        if (mLayout != null) {
            mLayout.setBackgroundColor(getBackgroundColor());
        }
        // A non-null viewer means onCreateView has already run, so mTabs and mTabStates are set.
        // The bounds check covers -1, which is returned when no tab is selected.
        if (mWebViewer != null) {
            mWebViewer.setBackgroundColor(getBackgroundColor());
            int selectedTab = mTabs.getSelectedTabPosition();
            if (selectedTab >=0 && selectedTab < mTabStates.size()) {
                EnumSet<PlanState> states = mTabStates.get(selectedTab);
                displayPlans(states);
            }
        }
        updateTabColors();
        updateBottomNavigationToolbarColors();
    }

    protected LinearLayout getBottomToolbarsView() {
        return mLayout.findViewById(R.id.bottomToolbars);
    }

    protected LinearLayout getLayout() {
        return (LinearLayout) mLayout;
    }

}
