/*
 * Hosts a HorizontalPageIndicator in a fragment started through MyFragmentActivity and checks its
 * behaviour. It expects a row of titles, one per adapter page, above a ViewPager, with the first
 * title selected. It also checks that tapping a title moves the pager and the selection, that
 * refreshTitleView rereads the titles, and that Back first returns to the earlier fragment and
 * then finishes the activity.
 */
package com.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.os.MyFragmentActivity;
import com.android.util.ResUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HorizontalPageIndicatorTest {

	/**
	 * Titles are a plain mutable array that getPageTitle reads, so the test can change one and
	 * refresh.
	 */
	public static class HostFragment extends Fragment {
		String[] titles = {"全部", "已解决"};
		HorizontalPageIndicator indicator;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(ResUtil.getLayoutId("snailbilling_work_main_activity"), container, false);
			indicator = (HorizontalPageIndicator) view.findViewById(ResUtil.getViewId("snailbilling_work_main_indicator"));
			// The title item layout is given here, before setAdapter in onActivityCreated builds
			// the titles.
			indicator.setIndicatorLayoutId(ResUtil.getLayoutId("snailbilling_work_main_indication_layout"));
			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The child fragment manager holds the page fragments nested in this fragment; the
			// assertion on getFragments checks they were added there.
			indicator.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
				@Override
				public CharSequence getPageTitle(int position) {
					return titles[position];
				}

				@Override
				public Fragment getItem(int position) {
					return new Fragment();
				}

				@Override
				public int getCount() {
					return titles.length;
				}
			});
		}
	}

	@Test
	public void titlesAbovePagesTapSwitchesAndBackOnTheFirstFragmentFinishes() {
		MyFragmentActivity activity = Robolectric.buildActivity(MyFragmentActivity.class).setup().get();
		HostFragment host = new HostFragment();
		// A first fragment is pushed so that Back from the host has somewhere to return to.
		activity.startFragment(new Fragment());
		activity.startFragment(host);
		// Idling runs the pending fragment transactions and layout so the indicator is built.
		shadowOf(Looper.getMainLooper()).idle();

		// Child 0 is expected to be the title row and child 1 the pager.
		ViewGroup titles = (ViewGroup) host.indicator.getChildAt(0);
		ViewPager pager = (ViewPager) host.indicator.getChildAt(1);
		assertEquals(2, titles.getChildCount());
		assertEquals("全部", text(titles.getChildAt(0)));
		assertTrue(titles.getChildAt(0).isSelected());
		assertFalse(host.getChildFragmentManager().getFragments().isEmpty());

		titles.getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(titles.getChildAt(1).isSelected());
		assertFalse(titles.getChildAt(0).isSelected());

		host.titles[1] = "已解决(1)";
		// Changing the array alone changes nothing shown; refreshTitleView asks the adapter for
		// the titles again.
		host.indicator.refreshTitleView();
		assertEquals("已解决(1)", text(titles.getChildAt(1)));

		// back returns to the first fragment, and back on it finishes
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertFalse(host.isAdded());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	private static String text(View title) {
		return ((TextView) title).getText().toString();
	}
}
