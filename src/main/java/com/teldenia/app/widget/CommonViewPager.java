/*
 * A ViewPager whose pages are plain views kept in a list, added or cleared at runtime through
 * addPage and clearPages. The inner adapter reads that same list, and each change calls
 * notifyDataSetChanged so the pager rebuilds its pages. It also keeps its own reference to the
 * page change listener so setCurrentItem can report reselection of the current page.
 */
package com.teldenia.app.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class CommonViewPager extends ViewPager {
	OnPageChangeListener onPageChangeListener = null;
	ThisPagerAdapter adapter = null;
	private List<View> viewList = null;

	public CommonViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewList = new ArrayList<View>();
		adapter = new ThisPagerAdapter();
		this.setAdapter(adapter);
	}

	@Override
	public void setCurrentItem(int item) {
		// The pager itself tells the listener of a new page; reselecting the page already shown
		// is told here.
		boolean reselected = item == this.getCurrentItem();
		super.setCurrentItem(item);
		if( reselected && onPageChangeListener != null )
			onPageChangeListener.onPageSelected(item);;
	}

	/**
	 * A copy of the listener is kept here for use in setCurrentItem.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		super.setOnPageChangeListener(listener);
		this.onPageChangeListener = listener;
	}

	public void clearPages() {
		viewList.clear();
		adapter.notifyDataSetChanged();
	}

	public void addPage( View v ) {
		viewList.add(v);
		adapter.notifyDataSetChanged();
	}

	public View getPage( int ind ) {
		return viewList.get(ind);
	}

	public int getPageCount() {
		return viewList.size();
	}

	class ThisPagerAdapter extends PagerAdapter {
		public ThisPagerAdapter() {

		}

		@Override
		public int getCount() {
			return viewList.size();
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		/**
		 * The view itself is returned as the page key, which isViewFromObject then matches by
		 * identity.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewList.get(position));
			return viewList.get(position);
		}

		/**
		 * Reporting every page as gone makes each notifyDataSetChanged destroy and re-add all live
		 * pages, so a cleared or changed list is shown at once.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

	}

}
