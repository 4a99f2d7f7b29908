/*
 * Pages a ViewPager through a fixed list of prebuilt views, adding a page's view when the pager
 * needs it and removing it when the page is dropped.
 */
package com.welbefen.kit;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class ViewListPagerAdapter extends PagerAdapter {

	private List<View> pages;

	public ViewListPagerAdapter(List<View> pages) {
		this.pages = pages;
	}

	public int getCount() {
		return pages.size();
	}

	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(pages.get(position));
	}

	/**
	 * Returns the view itself as the page key, which is why isViewFromObject compares by identity.
	 */
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(pages.get(position));
		return pages.get(position);
	}
}
