/*
 * Checks that ResUtil finds layout, view, string and drawable resources by name in the app
 * package, and that unknown names and null give 0 for ids and null for strings.
 */
package com.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import com.android.view.HorizontalPageIndicator;
import com.pelverel.puzzleheroes.officialpackage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResUtilTest {

	@Test
	public void findsResourcesByNameAndZeroForUnknownOrNull() {
		Context app = RuntimeEnvironment.getApplication();
		Resources res = app.getResources();
		String pkg = app.getPackageName();

		int layout = ResUtil.getLayoutId("snailbilling_work_main_activity");
		// Mapping the id back to its name proves it is the named layout, not just some non-zero
		// id.
		assertEquals(pkg + ":layout/snailbilling_work_main_activity", res.getResourceName(layout));
		View view = LayoutInflater.from(app).inflate(layout, null);
		// Inflating and finding the view checks that the view id matches a view inside that
		// layout.
		assertTrue(view.findViewById(ResUtil.getViewId("snailbilling_work_main_indicator")) instanceof HorizontalPageIndicator);
		assertEquals(app.getString(R.string.app_name), ResUtil.getString("app_name"));
		assertTrue(ResUtil.getString("android_net_ok").length() > 0);
		assertEquals(pkg + ":drawable/snailbilling_check_on", res.getResourceName(ResUtil.getDrawableId("snailbilling_check_on")));

		assertEquals(0, ResUtil.getLayoutId("snailbilling_no_such_layout"));
		// A null name is expected to give 0 rather than throw.
		assertEquals(0, ResUtil.getViewId(null));
		assertEquals(0, ResUtil.getDrawableId("snailbilling_no_such_drawable"));
		assertNull(ResUtil.getString("snailbilling_no_such_string"));
	}
}
