package com.android.view;

import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of page titles above a ViewPager of the adapter's pages. Each title is a TextView inflated
 * from the layout given to setIndicatorLayoutId showing the adapter's getPageTitle; the current
 * one is selected, and a tap on a title shows its page.
 */
public class HorizontalPageIndicator extends LinearLayout {
	private int indicatorLayoutId;
	private LinearLayout titleLayout;
	private ViewPager viewPager;
	private FragmentPagerAdapter adapter;

	public HorizontalPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Titles on top and the pager below, which fills the rest.
		setOrientation(VERTICAL);
		titleLayout = new LinearLayout(context);
		titleLayout.setOrientation(HORIZONTAL);
		addView(titleLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		viewPager = new ViewPager(context);
		// The pager's fragments are added to it by id: a fixed one, so that a rebuilt view finds them again.
		viewPager.setId(android.R.id.tabcontent);
		// Swipes as well as taps land here, so the selected title follows the pager either way.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				refreshTitleView();
			}
		});
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setIndicatorLayoutId(int indicatorLayoutId) {
		this.indicatorLayoutId = indicatorLayoutId;
	}

	/**
	 * Call setIndicatorLayoutId first, since the titles are inflated from it and an id of 0 fails.
	 * Calling again rebuilds every title for the new adapter.
	 */
	public void setAdapter(FragmentPagerAdapter adapter) {
		this.adapter = adapter;
		viewPager.setAdapter(adapter);
		titleLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			// The layout's root must be a TextView, because refreshTitleView casts each child to
			// one.
			View title = inflater.inflate(indicatorLayoutId, titleLayout, false);
			title.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 splits the row evenly, e.g. four titles take a quarter each.
			titleLayout.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		refreshTitleView();
	}

	/** Reads the titles from the adapter again and marks the current page's one. */
	public void refreshTitleView() {
		// There are no children before setAdapter, so a null adapter is never read here.
		for (int i = 0; i < titleLayout.getChildCount(); i++) {
			TextView title = (TextView) titleLayout.getChildAt(i);
			title.setText(adapter.getPageTitle(i));
			title.setSelected(i == viewPager.getCurrentItem());
		}
	}
}
