/*
 * Lists reading plans in a web viewer, grouped by plan state under tabs. onCreateView reads plans
 * from the local database, builds the viewer and the tabs, and then shows the page for the first
 * tab. Each tab position indexes mTabStates, and that entry's state set is passed to the plan
 * display writer to build the chooser HTML. A tab is created only when at least one plan has one
 * of its states, so there may be no tabs at all. When a plan link in the page is pressed, the plan
 * id goes to the hosting activity, which must implement PlanFragment.OnPlanListener.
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
    private TabLayout mTabs;
    /**
     * Parallel to the tabs: entry i holds the plan states shown by tab i, so a tab and its entry
     * must always be appended together.
     */
    private List<EnumSet<PlanState>> mTabStates;
    /**
     * Set in onAttach from the host activity; link presses for known plans are forwarded to it.
     */
    private PlanFragment.OnPlanListener mPlanListener;
    private View mLayout;
    /**
     * True only while initTabs runs, so tab-selection events raised while tabs are being added do
     * not display a page.
     */
    private boolean mInitialisingTabs;

    public PlansFragment() {
        mInitialisingTabs = false;
    }

    public static PlansFragment newInstance() {
        // Create a new instance of the PlansFragment.
        PlansFragment fragment = new PlansFragment();
        return fragment;
    }

    @Override
    public int getPageMode() {
        return 80;
    }

    //////////////////////////////
    // Fragment override methods
    //////////////////////////////

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fragment_plans, container, false);
        initLeftAndRightInsets(mLayout);

        LinearLayout viewerContainer = mLayout.findViewById(R.id.viewerContainer);

        // Plans are read before initTabs, because the tabs are chosen from the states the plans
        // have at this point.
        PlansManager plansManager = new PlansManager(getContext(), getLibrary());
        plansManager.readPlansFromLocalDatabase();

        initViewer(viewerContainer);
        initTabs();
        addBottomNavigationToolbar(NavigationMenuItemType.PLANS);

        // Shows nothing when no plan has any state covered by a tab, because then no tab and no
        // entry exist.
        if (!mTabStates.isEmpty()) {
            EnumSet<PlanState> planStates = mTabStates.get(0);
            displayPlans(planStates);
        }

        return mLayout;
    }

    private void initViewer(LinearLayout linearLayout) {
        // The viewer uses the configured UI background colour, and its listener routes link
        // presses to handleLinkPressed.
        mWebViewer = createWebViewer(getBackgroundColor());
        mWebViewer.setAllowFullScreen(false);
        mWebViewer.enableJavaScript();
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mWebViewer.setLayoutParams(layoutParams);
        linearLayout.addView((View)mWebViewer);
        mWebViewer.addListener(new PlansWebViewerListener());
    }

    @Override
    protected int getBackgroundColor() {
        String bkColorStr = getConfig().getStylePropertyColorValue("ui.background", "background-color");
        // Falls back to white when the configured colour string cannot be parsed.
        return GraphicsUtils.parseColor(bkColorStr, Color.WHITE);
    }

    private void initTabs() {
        mInitialisingTabs = true;
        mTabs = mLayout.findViewById(R.id.tabs);
        // The listener is registered before any tab is added. Adding the first tab selects it and
        // fires onTabSelected, which updateAfterTabChange ignores while mInitialisingTabs is set.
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
        mTabs.setSelectedTabIndicatorHeight(dpToPixels(4));

        TabLayout.Tab tab;
        Plans plans = getLibrary().getPlans();

        mTabStates = new ArrayList<EnumSet<PlanState>>();

        // Tab positions shift with the plans present: with no started plan, the chooser tab
        // becomes position 0 and its states become mTabStates entry 0.
        if (plans.hasPlansWithState(PlanState.STARTED)) {
            tab = mTabs.newTab();
            tab.setText(getString("Plans_Tab_My_Plans"));
            mTabs.addTab(tab);
            mTabStates.add(EnumSet.of(PlanState.STARTED));
        }

        if (plans.hasPlansWithState(PlanState.AVAILABLE) || plans.hasPlansWithState(PlanState.COMPLETED) || plans.hasPlansWithState(PlanState.STOPPED)) {
            tab = mTabs.newTab();
            tab.setText(getString("Plans_Tab_Choose_Plan"));
            mTabs.addTab(tab);
            // Completed plans are covered here and again by the completed tab below, so a
            // completed plan can be listed on two tabs.
            mTabStates.add(EnumSet.of(PlanState.AVAILABLE, PlanState.COMPLETED, PlanState.STOPPED));
        }

        if (plans.hasPlansWithState(PlanState.COMPLETED)) {
            tab = mTabs.newTab();
            tab.setText(getString("Plans_Tab_Completed_Plans"));
            mTabs.addTab(tab);
            mTabStates.add(EnumSet.of(PlanState.COMPLETED));
        }

        updateTabColors();

        mInitialisingTabs = false;
    }

    private void updateTabColors() {
        int color = getStyleColor("ui.plans.tabs", "background-color");
        mTabs.setBackgroundColor(color);

        // In the dark theme the selected-tab indicator is light grey rather than the configured
        // tab colour.
        if (getLibrary().getConfig().getCurrentColorTheme().equals("Dark")) {
            color = Color.LTGRAY;
        }
        else {
            color = getStyleColor("ui.plans.tabs", "color");
        }
        mTabs.setSelectedTabIndicatorColor(color);

        // All three states map to the same colour, so tab text keeps one colour whether or not its
        // tab is selected; the empty state set is the fallback entry.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked }, // unchecked
                new int[] { android.R.attr.state_checked },  // checked
                new int[] { }                                // default
        };
        String colorStr = getAppConfig().getStylePropertyColorValue("ui.plans.tabs.text", "color");
        color = GraphicsUtils.parseColor(colorStr, Color.BLACK);
        int[] colors = new int[] { color, color, color };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        mTabs.setTabTextColors(colorStateList);
    }

    private void updateAfterTabChange(int position) {
        // The tab position indexes mTabStates, which matches the tab order built in initTabs.
        if (!mInitialisingTabs) {
            EnumSet<PlanState> planStates = mTabStates.get(position);
            displayPlans(planStates);
        }
    }

    private void displayPlans(EnumSet<PlanState> planStates) {
        PlanDisplayWriter writer = getDataManager().getPlanDisplayWriter();
        // The writer builds one page listing the plans whose state is in the given set.
        String html = writer.getHtmlForPlanChooserPage(planStates);
        getViewer().loadHtml(html);
    }

    private WebViewer getViewer() { return mWebViewer; }

    //////////////////////////////////////
    // WebViewer Listener implementation
    //////////////////////////////////////

    protected class PlansWebViewerListener extends WebViewerListener {
        @Override
        public void onLinkPressed(String link) {
            handleLinkPressed(link);
        }
    }

    protected void handleLinkPressed(String link) {
        // Only the last path segment of the link is examined; a link ending in "P-abc" yields the
        // plan id "abc".
        link = StringUtils.removePathFromUrl(link);
        if (link.startsWith("P-")) {
            String planId = link.substring(2);
            Plan plan = getLibrary().getPlans().getPlan(planId);
            // Ids that match no plan are ignored.
            if (plan != null) {
                mPlanListener.onPlanSelected(plan.getId());
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The listener is taken only from an Activity context; a host activity without the
        // interface fails here with a ClassCastException that names it.
        if (context instanceof Activity){
            Activity activity = (Activity)context;
            try {
                mPlanListener = (PlanFragment.OnPlanListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnPlanListener");
            }
        }
    }

    /**
     * Relies on mLayout, which is set in onCreateView.
     */
    protected LinearLayout getBottomToolbarsView() { return mLayout.findViewById(R.id.bottomToolbars); }
}
