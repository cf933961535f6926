/*
 * Shows the reading-plan chooser as HTML in a WebViewer, with a tab bar above it whose tabs filter
 * plans by state. onCreateView inflates the layout, builds the viewer, builds only the tabs that
 * match at least one plan in the library, then renders the first tab. mTabStates holds one set of
 * plan states per tab, in tab order, so a tab position is also its index into that list. Tab
 * selection re-renders the page, and a pressed "P-" link is resolved to a plan whose id goes to
 * the host activity's OnPlanListener.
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

    /**
     * Root view inflated in onCreateView; the tabs, viewer container and bottom toolbar are all
     * looked up from it, so those lookups only work after inflation.
     */
    private View mLayout;
    private WebViewer mWebViewer;
    private TabLayout mTabs;
    /**
     * True only while initTabs adds tabs, so selection events fired by adding tabs do not render a
     * page before the tab setup is done.
     */
    private boolean mInitialisingTabs = false;
    /**
     * Parallel to the tabs: entry i is the set of plan states shown by tab i, filled in the same
     * order the tabs are added.
     */
    private List<EnumSet<PlanState>> mTabStates;

    /**
     * Taken from the host activity in onAttach; receives the id of a plan picked from the page.
     */
    private PlanFragment.OnPlanListener mPlanListener;

    public static PlansFragment newInstance() {
        PlansFragment fragment = new PlansFragment();
        return fragment;
    }

    public PlansFragment() {

    }

    @Override
    public int getPageMode() { return 80; }

    @Override
    public View onCreateView (@NonNull final LayoutInflater inflater,
                              final ViewGroup container,
                              final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mLayout = inflater.inflate(R.layout.fragment_plans, container, false);

        // initViewer must run before displayPlans, because displayPlans loads HTML into
        // mWebViewer.
        LinearLayout viewerContainer = mLayout.findViewById(R.id.viewerContainer);
        PlansManager transliterationManager = new PlansManager(getContext(), getLibrary());
        // Runs before initTabs, which asks the library's plans which states are present to decide
        // which tabs exist.
        transliterationManager.readPlansFromLocalDatabase();

        initViewer(viewerContainer);
        initTabs();
        addBottomNavigationToolbar(NavigationMenuItemType.PLANS);
        // The first tab's states are shown at start, because tab selection events are ignored
        // while the tabs are set up. If no plan matches any tab, the list is empty and nothing
        // is shown.
        if (!mTabStates.isEmpty()) {
            EnumSet<PlanState> planStates = mTabStates.get(0);
            displayPlans(planStates);
        }

        return mLayout;
    }

    private void initViewer(final LinearLayout viewContainer) {
        // The background comes from the "ui.background" style, with white used when the configured
        // value cannot be parsed.
        mWebViewer = createWebViewer(getBackgroundColor());
        mWebViewer.setAllowFullScreen(false);
        mWebViewer.enableJavaScript();
        // Despite its name, these params make the viewer fill its container in both directions.
        LinearLayout.LayoutParams wrapLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mWebViewer.setLayoutParams(wrapLayoutParams);
        viewContainer.addView(mWebViewer);
        // Routes link presses inside the rendered HTML to handleLinkPressed.
        mWebViewer.addListener(new PlansWebViewerListener());
    }

    @Override
    protected int getBackgroundColor() {
        String backgroundColor = getConfig().getStylePropertyColorValue("ui.background", "background-color");
        int backColor = GraphicsUtils.parseColor(backgroundColor, Color.WHITE);
        return backColor;
    }

    private void initTabs(){
        mInitialisingTabs = true;
        mTabs = mLayout.findViewById(R.id.tabs);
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

        // The 4 dp indicator height is converted to pixels for the current screen density.
        mTabs.setSelectedTabIndicatorHeight(dpToPixels(4));

        Plans plans = getLibrary().getPlans();
        mTabStates = new ArrayList<>();

        // Each tab is added only when some plan has a matching state. For example, with one
        // started plan and one completed plan, the tabs are My Plans (0), Choose Plan (1) and
        // Completed (2).
        if(plans.hasPlansWithState(PlanState.STARTED)) {
            TabLayout.Tab tab = mTabs.newTab();
            tab.setText(getString("Plans_Tab_My_Plans"));
            mTabs.addTab(tab);
            mTabStates.add(EnumSet.of(PlanState.STARTED));
        }

        if(plans.hasPlansWithState(PlanState.AVAILABLE) || plans.hasPlansWithState(PlanState.COMPLETED) || plans.hasPlansWithState(PlanState.STOPPED)) {
            TabLayout.Tab tab = mTabs.newTab();
            tab.setText(getString("Plans_Tab_Choose_Plan"));
            mTabs.addTab(tab);
            // Completed plans appear here and also in the Completed tab, so one plan can be listed
            // in two tabs.
            mTabStates.add(EnumSet.of(PlanState.AVAILABLE, PlanState.COMPLETED, PlanState.STOPPED));
        }

        if(plans.hasPlansWithState(PlanState.COMPLETED)) {
            TabLayout.Tab tab = mTabs.newTab();
            tab.setText(getString("Plans_Tab_Completed_Plans"));
            mTabs.addTab(tab);
            mTabStates.add(EnumSet.of(PlanState.COMPLETED));
        }

        updateTabColors();

        mInitialisingTabs = false;
    }

    private void updateTabColors()
    {
        int backgroundColor;
        int foregroundColor;
        backgroundColor = getStyleColor("ui.plans.tabs", "background-color");
        mTabs.setBackgroundColor(backgroundColor);

        String currentTheme = getLibrary().getConfig().getCurrentColorTheme();
        // In the "Dark" colour theme the indicator is always light grey; other themes use the
        // "ui.plans.tabs" colour.
        if(currentTheme.equals("Dark")) {
            mTabs.setSelectedTabIndicatorColor(Color.LTGRAY);
        }
        else {
            foregroundColor = getStyleColor("ui.plans.tabs", "color");
            mTabs.setSelectedTabIndicatorColor(foregroundColor);
        }

        // The unchecked, checked and empty default states all map to the same colour below, so the
        // selected tab's text is not highlighted by colour.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked }, // unchecked
                new int[] {  android.R.attr.state_checked }, // checked
                new int[] { }
        };

        String textColor = getAppConfig().getStylePropertyColorValue("ui.plans.tabs.text", "color");
        // The text colour comes from the app config, not the library config, with black passed as
        // the fallback.
        int fontColor = GraphicsUtils.parseColor(textColor, Color.BLACK);
        int[] colors = new int[] {
                fontColor,
                fontColor,
                fontColor
        };
        ColorStateList csl = new ColorStateList(states, colors);
        mTabs.setTabTextColors(csl);
    }

    private void updateAfterTabChange(int whichTab) {
        // Events fired while initTabs is still adding tabs are dropped, and onCreateView shows the
        // first tab itself.
        if(mInitialisingTabs) return;

        // The tab position is used directly as the index, which relies on mTabStates being built
        // in tab order.
        EnumSet<PlanState> planStates = mTabStates.get(whichTab);
        displayPlans(planStates);
    }

    /**
     * Builds the chooser page for the given states from the library and replaces the viewer's
     * content with it.
     */
    private void displayPlans(EnumSet<PlanState> planStates) {
        PlanDisplayWriter planDisplayWriter = new PlanDisplayWriter(getLibrary());
        String html = planDisplayWriter.getHtmlForPlanChooserPage(planStates);
        getViewer().loadHtml(html);
    }

    private WebViewer getViewer() {
        return mWebViewer;
    }

    protected class PlansWebViewerListener extends WebViewerListener
    {
        @Override
        public void onLinkPressed(String link) { handleLinkPressed(link); }
    }

    protected void handleLinkPressed(String linkUrl)
    {
        // Only the final part of the URL is kept. For example, a link ending in "P-abc" gives the
        // plan id "abc".
        String link = StringUtils.removePathFromUrl(linkUrl);
        if(link.startsWith("P-")){
            String planId = link.substring(2);
            Plans plans = getLibrary().getPlans();
            Plan plan = plans.getPlan(planId);
            // An id with no matching plan is ignored, and links without the "P-" prefix do
            // nothing.
            if(plan != null)
                mPlanListener.onPlanSelected(plan.getId());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement OnPlanListener; a failed cast is rethrown with a
        // message naming the activity.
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
    protected LinearLayout getBottomToolbarsView() { return mLayout.findViewById(R.id.bottomToolbars); }

}
