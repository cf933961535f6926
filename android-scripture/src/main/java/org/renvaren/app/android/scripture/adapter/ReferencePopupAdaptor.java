/*
 * Pages a fixed list of popup entries into a pager, using each entry's scroll view as the page and
 * its tab-title id, resolved through the string manager, as the tab label.
 */
package org.renvaren.app.android.scripture.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import org.renvaren.app.android.scripture.popup.PopupPageInfo;
import org.renvaren.app.lib.common.utils.StringManager;

public class ReferencePopupAdaptor extends PagerAdapter {
    private List<PopupPageInfo> mPageInfoList;

    public ReferencePopupAdaptor(List<PopupPageInfo> pageInfoList) {
        mPageInfoList = pageInfoList;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup collection, int position) {
        // Returns the entry's scroll view as the page key without adding it to the container;
        // isViewFromObject matches pages by that same view.
        return mPageInfoList.get(position).getScrollView();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mPageInfoList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == (View) object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title id is looked up through the string manager, so labels follow the current
        // interface language.
        return getString(mPageInfoList.get(position).getTabTitleId());
    }

    private String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }
}
