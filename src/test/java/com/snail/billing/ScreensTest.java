/*
 * Opens every billing screen in turn inside a single BillingActivity and checks each one's title
 * text and that every visible button carries a label. The shared state the screens read
 * (DataCache's import and payment params, a saved account and WorkMoreFragment's static work
 * params) is filled before the activity is built. tearDown replaces the two DataCache param
 * objects so later tests start empty. The local GameServer answers the screens' requests, and
 * settle() waits out their progress dialogs before a screen is checked.
 */
package com.snail.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.util.ResUtil;
import com.snail.billing.fragment.EmailBindFragment;
import com.snail.billing.fragment.ForgetFragment;
import com.snail.billing.fragment.LaunchFragment;
import com.snail.billing.fragment.LoginFragment;
import com.snail.billing.fragment.MobileBindFragment;
import com.snail.billing.fragment.OrderFragment;
import com.snail.billing.fragment.PasswordFragment;
import com.snail.billing.fragment.PayMobileCardFragment;
import com.snail.billing.fragment.PayOneFragment;
import com.snail.billing.fragment.PaySnailCardFragment;
import com.snail.billing.fragment.PayWebViewFragment;
import com.snail.billing.fragment.PaymentOkFragment;
import com.snail.billing.fragment.PhoneFragment;
import com.snail.billing.fragment.RegisterFragment;
import com.snail.billing.fragment.StateImprestFragment;
import com.snail.billing.fragment.StatePaymentFragment;
import com.snail.billing.fragment.UserCenterFragment;
import com.snail.billing.fragment.WorkMainFragment;
import com.snail.billing.fragment.WorkMoreFragment;
import com.snail.billing.fragment.WorkTypeFragment;
import com.snail.billing.json.JsonCards;
import com.snail.billing.util.AccountManager;

import java.util.LinkedHashMap;
import java.util.Map;

import localserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() throws Exception {
		// Not kept in a field; tearDown reaches the running instance through GameServer.get().
		GameServer.start();
	}

	@After
	public void tearDown() {
		GameServer.get().stop();
		DataCache.getInstance().importParams = new ImportParams();
		DataCache.getInstance().paymentParams = new PaymentParams();
	}

	/** Every billing screen opens in the billing activity and shows its title and readable buttons. */
	@Test
	public void everyScreenOpensWithItsTitle() throws Exception {
		ImportParams params = DataCache.getInstance().importParams;
		// Tag 7 makes the purchase screen the activity's first screen, as the comment below notes.
		params.fragmentTag = 7;
		params.account = "player01";
		params.gameId = "36";
		params.serverId = "1";
		params.productName = "金币礼包";
		params.price = "6";
		// player01 is both the import account and a saved account.
		AccountManager.putAccount("player01", "secret1", "0");
		PaymentParams payment = DataCache.getInstance().paymentParams;
		// The pay screens take their title from the platform name, which is why five of them below
		// expect the same title.
		payment.platformId = 600;
		payment.platformName = "支付宝";
		// Parses a one-card list in the server's JSON shape and keeps its only card.
		payment.card = new JsonCards("{\"code\":\"1\",\"cards\":[{\"CARD_NAME\":\"金币60\",\"PRICE\":6,\"MONEY\":60,\"CURRENCY_NAME\":\"金币\"}]}")
				.getCards().get(0);
		// paymentParams is a JSON string nested inside JSON, so its quotes are escaped twice.
		payment.orderResponse = "{\"imprestOrder\":{\"orderNo\":\"A001\"},\"payUrl\":\"http://pay.example/m/pay\","
				+ "\"paymentParams\":\"{\\\"a\\\":\\\"1\\\"}\"}";
		// WorkMoreFragment takes its params from this static field, so it is set before that
		// screen opens.
		WorkMoreFragment.workParams = new WorkMoreFragment.WorkParams();
		WorkMoreFragment.workParams.isNew = true;

		BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
		settle();
		// tag 7 opens the purchase screen first; its platforms get their own icons, not the empty one
		Fragment first = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		check(first, "选择支付方式");
		ListView platforms = (ListView) first.getView().findViewById(ResUtil.getViewId("snailbilling_payment_state_list_view"));
		View row = platforms.getAdapter().getView(0, null, platforms);
		ImageView icon = (ImageView) row.findViewById(ResUtil.getViewId("snailbilling_state_image"));
		// getCreatedFromResId gives the drawable resource the icon came from; a match with the
		// empty icon would mean the platform's own icon was not used.
		assertNotEquals(ResUtil.getDrawableId("snailpay_icon_empty"), shadowOf(icon.getDrawable()).getCreatedFromResId());

		Bundle password = new Bundle();
		// PasswordFragment reads its mode and account from its arguments; the modify mode is the
		// one expected to show the change-password title.
		password.putInt("state", PasswordFragment.MODIFY_PWD);
		password.putString("account", "player01");
		PasswordFragment passwordFragment = new PasswordFragment();
		passwordFragment.setArguments(password);

		// LinkedHashMap keeps insertion order, so screens open in this order; each fragment
		// instance is its own key, so equal titles don't clash.
		Map<Fragment, String> screens = new LinkedHashMap<Fragment, String>();
		screens.put(new LaunchFragment(), "登录");
		screens.put(new LoginFragment(), "账号登录");
		screens.put(new RegisterFragment(), "注册账号");
		screens.put(new ForgetFragment(), "找回密码");
		screens.put(passwordFragment, "修改密码");
		screens.put(new UserCenterFragment(), "用户中心");
		screens.put(new MobileBindFragment(), "绑定手机");
		screens.put(new EmailBindFragment(), "绑定邮箱");
		screens.put(new PhoneFragment(), "联系客服");
		screens.put(new StateImprestFragment(), "选择充值方式");
		screens.put(new PayOneFragment(), "支付宝");
		screens.put(new PayMobileCardFragment(), "支付宝");
		screens.put(new PaySnailCardFragment(), "支付宝");
		screens.put(new OrderFragment(), "支付宝");
		screens.put(new PayWebViewFragment(), "支付宝");
		screens.put(new PaymentOkFragment(), "支付结果");
		screens.put(new WorkMainFragment(), "我的提问");
		screens.put(new WorkTypeFragment(), "我的提问");
		screens.put(new WorkMoreFragment(), "我的提问");
		for (Map.Entry<Fragment, String> screen : screens.entrySet()) {
			// Each start replaces the current screen; check() reads the same instance that is in
			// the map, so that instance must be the one shown.
			activity.startFragment(screen.getKey());
			settle();
			check(screen.getKey(), screen.getValue());
		}
	}

	private static void check(Fragment fragment, String title) {
		View root = fragment.getView();
		TextView titleText = (TextView) root.findViewById(ResUtil.getViewId("snailbilling_title_text"));
		// The class name as the message tells which screen failed.
		assertEquals(fragment.getClass().getSimpleName(), title, titleText.getText().toString());
		assertButtonsLabelled(fragment.getClass().getSimpleName(), root);
	}

	/** Every button a person can see has a label. */
	private static void assertButtonsLabelled(String screen, View view) {
		// A view that isn't visible is skipped with its whole subtree, even if a child inside it
		// is marked visible.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A Button ends the descent; any other group is walked child by child.
		if (view instanceof Button) {
			assertFalse(screen, TextUtils.isEmpty(((Button) view).getText()));
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				assertButtonsLabelled(screen, group.getChildAt(i));
			}
		}
	}

	/** Runs the posted work, waiting while a request's progress dialog is up. */
	private static void settle() throws InterruptedException {
		// Idle first so the work that opens a dialog has run before one is looked for.
		shadowOf(Looper.getMainLooper()).idle();
		// At most 250 turns of 20 ms, about five seconds, then it returns without failing.
		for (int i = 0; i < 250; i++) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Anything other than a showing ProgressDialog ends the wait, including no dialog at
			// all or an alert.
			if (!(dialog instanceof ProgressDialog) || !dialog.isShowing()) {
				return;
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
