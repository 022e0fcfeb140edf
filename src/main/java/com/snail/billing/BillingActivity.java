package com.snail.billing;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.android.os.MyFragmentActivity;
import com.snail.billing.data.WorkDataManager;
import com.snail.billing.fragment.LaunchFragment;
import com.snail.billing.fragment.StateImprestFragment;
import com.snail.billing.fragment.StatePaymentFragment;
import com.snail.billing.fragment.UserCenterFragment;
import com.snail.billing.util.AccountManager;

/**
 * Hosts the billing screens; opens the first one by DataCache's importParams.fragmentTag.
 */
public class BillingActivity extends MyFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a rebuild the fragment manager restores the screens itself, so starting one again
		// would stack a duplicate.
		if (savedInstanceState != null)
			return;
		// the uuid and the saved accounts come back from external storage when the preferences lost them
		AccountManager.checkUUID();
		AccountManager.checkAccount();

		Fragment fragment;
		// Tag 0, set by createOrderNo, and any unknown tag close the activity at once.
		switch (DataCache.getInstance().importParams.fragmentTag) {
		case 1:
			fragment = new LaunchFragment();
			break;
		case 2:
			fragment = new UserCenterFragment();
			break;
		case 6:
			fragment = new StateImprestFragment();
			break;
		case 7:
			fragment = new StatePaymentFragment();
			break;
		default:
			finish();
			return;
		}
		// This becomes the only back stack entry, so back on it finishes the activity.
		startFragment(fragment);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the questions are cached for one opening; the next one loads the signed-in account's
		WorkDataManager.getInstance().clear();
	}
}
