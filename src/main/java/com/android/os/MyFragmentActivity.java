package com.android.os;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.android.net.impl.HttpApp;

/**
 * An activity that shows one fragment at a time in its content and shares one HttpApp among them.
 */
public class MyFragmentActivity extends FragmentActivity {
	private HttpApp httpApp;

	/**
	 * Made lazily with this activity as context, so its dialogs belong to this activity. There is
	 * one per activity.
	 */
	public HttpApp getHttpApp() {
		if (httpApp == null) {
			httpApp = new HttpApp(this);
		}
		return httpApp;
	}

	/** Shows the fragment in place of the current one, on the back stack so that back returns. */
	public void startFragment(Fragment fragment) {
		// commit runs later, and throws once the activity's state has been saved.
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, fragment)
				.addToBackStack(null)
				.commit();
	}

	@Override
	public void onBackPressed() {
		// Back on the first fragment closes the activity instead of leaving it empty.
		if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
			finish();
		} else {
			super.onBackPressed();
		}
	}
}
