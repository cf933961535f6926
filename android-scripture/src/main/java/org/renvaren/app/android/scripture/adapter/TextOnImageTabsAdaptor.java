/*
 * Pages a list of prebuilt tab views into a pager, adding each view to the container when its page
 * is created and removing it when the page is destroyed; every tab title is empty.
 */
package org.renvaren.app.android.scripture.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class TextOnImageTabsAdaptor extends PagerAdapter {
    private List<TextOnImageTabInfo> mTabInfoList;

    public TextOnImageTabsAdaptor(List<TextOnImageTabInfo> tabInfoList) {
        mTabInfoList = tabInfoList;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup collection, int position) {
        View view = mTabInfoList.get(position).getView();
        // Adding the view here pairs with the removeView in destroyItem; a view that already has a
        // parent cannot be added, so each view may belong to only one live page.
        collection.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mTabInfoList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == (View) object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
