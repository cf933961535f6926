/*
 * Hosts the main lists as tabbed pages: a ViewPager filled by MainPagerAdaptor with the lexicon,
 * and a TabLayout tied to it. onCreateView styles the tabs, builds the adaptor and then links the
 * tabs to the pager. Colours come from the config's 'ui.tabs' style and viewer background colour.
 * updateColorTheme applies them again and passes the change on to each page fragment.
 * handleBackPressed lets the semantic domain page go up a level before the back press is handled
 * elsewhere.
 */
package org.renvaren.app.android.dictionary.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.renvaren.app.android.dictionary.R;
import org.renvaren.app.android.dictionary.adapter.MainPagerAdaptor;

public class MainListsFragment extends BaseFragment {

  private MainPagerAdaptor mAdaptor;
  private ViewPager mPager;

  @Override
  public int getPageMode() {
    return 100;
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.main_lists, container, false);
    mPager = (ViewPager) view.findViewById(R.id.pager);
    final TabLayout tabs = getTabs(view);
    initTabs(tabs);
    mAdaptor = new MainPagerAdaptor(getChildFragmentManager());
    mAdaptor.setLexicon(getLexicon());
    mPager.setAdapter(mAdaptor);
    // Called after setAdapter so the tabs are built from the adaptor's pages.
    tabs.setupWithViewPager(mPager);
    return view;
  }

  private void initTabs(TabLayout tabs) {
    tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
    // A 4 dp indicator, converted to pixels.
    tabs.setSelectedTabIndicatorHeight(dpToPixels(4));
    updateTabsColor(tabs);
  }

  private TabLayout getTabs() {
    return getTabs(getView());
  }

  private TabLayout getTabs(View view) {
    return (view != null) ? (TabLayout) view.findViewById(R.id.tabs) : null;
  }

  private void updateTabsColor(TabLayout tabs) {
    if (tabs != null) {
      // Color.parseColor throws on a string it cannot parse, so both config values must be valid
      // colours. The text colour is used for normal and selected tabs and for the indicator.
      String colorDef = getConfig().getStylePropertyColorValue("ui.tabs", "background-color");
      int color = Color.parseColor(colorDef);
      tabs.setBackgroundColor(color);
      colorDef = getConfig().getStylePropertyColorValue("ui.tabs", "color");
      color = Color.parseColor(colorDef);
      tabs.setTabTextColors(color, color);
      tabs.setSelectedTabIndicatorColor(color);
    }
  }

  public boolean handleBackPressed() {
    boolean result = false;
    // Returns true only when the visible page is the semantic domains list and goUp handled the
    // step; false leaves the back press to the caller.
    if (isVisible() && (mAdaptor != null) && (mPager != null) &&
      mAdaptor.isSemanticDomainsPosition(mPager.getCurrentItem())) {
      SemanticDomainListFragment fragment = mAdaptor.getSemanticDomainFragment();
      if (fragment != null) {
        result = fragment.goUp();
      }
    }
    return result;
  }

  public void updateColorTheme() {
    int bgColor = Color.parseColor(getConfig().getViewerBackgroundColor());
    View view = getView();
    if (view != null) {
      view.setBackgroundColor(bgColor);
    }
    if (mPager != null) {
      mPager.setBackgroundColor(bgColor);
    }
    updateTabsColor(getTabs());
    if ((mAdaptor != null) && (mPager != null)) {
      for (int i = 0; i < mAdaptor.getCount(); i++) {
        // instantiateItem is used to get each page's fragment, and the cast requires every page to
        // be a BaseListFragment.
        BaseListFragment fragment = (BaseListFragment) mAdaptor.instantiateItem(mPager, i);
        fragment.updateColorTheme();
      }
    }
  }

}
