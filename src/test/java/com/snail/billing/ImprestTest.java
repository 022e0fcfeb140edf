/*
 * Drives a top-up from BillingService.imprest through BillingActivity against the local billing
 * routes. It checks the list of eight payment methods and the alert for an unsupported one. It
 * follows a one-card payment to the order screen and checks the area and card sent. Finally, a
 * mobile phone card is first refused and then accepted once BillingRoutes.acceptCard knows it. The
 * helpers work on whichever fragment currently fills the content view, and PurchaseTest.reply is
 * called after each step that waits on the server.
 */
package com.snail.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.util.ResUtil;
import com.snail.billing.fragment.OrderFragment;
import com.snail.billing.fragment.PaymentOkFragment;

import localserver.BillingRoutes;
import localserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Top-up, from BillingService.imprest. */
@RunWith(RobolectricTestRunner.class)
public class ImprestTest {

	private GameServer server;
	private Application app;
	private BillingActivity activity;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start();
		app = RuntimeEnvironment.getApplication();
		// Sandbox off, so requests are expected on the live hosts such as imprest.billing.example.
		BillingService.setSandBox(false);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void topUpWithAreaLookupByProviderAndByMobileCard() throws Exception {
		ListView list = open();
		assertEquals(8, list.getAdapter().getCount());
		pick(list, 7); // credit card: not handled here
		assertEquals("暂不支持该充值方式", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		pick(list, 0); // Alipay through PayOneFragment
		PurchaseTest.reply();
		assertEquals(View.VISIBLE, view("snailbilling_pay_one_image_captcha").getVisibility());
		buyCard("snailbilling_pay_one_list_view", 1);
		assertTrue(fragment() instanceof OrderFragment);
		assertEquals("充值区服:二区", text("snailbilling_pay_order_text_areaname"));
		assertEquals("订单号为: IM10000001", text("snailbilling_pay_order_text_order_id"));
		GameServer.Request payOne = server.received("/api/imprest/payone").get(0);
		assertEquals("imprest.billing.example", payOne.host);
		assertEquals("102", payOne.get("areaid"));
		assertEquals("2", payOne.get("cardid"));
		view("snailbilling_pay_order_button_pay").performClick();
		idle();
		// Pressing pay on the order screen is expected to end on this toast; only its text is
		// checked.
		assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());

		// A fresh imprest call opens a new BillingActivity for the mobile card path.
		list = open();
		pick(list, 5); // mobile phone card
		PurchaseTest.reply();
		type("snailbilling_pay_mobile_card_input_card", "8800123");
		type("snailbilling_pay_mobile_card_input_password", "4455");
		buyCard("snailbilling_pay_mobile_card_list_view", 0);
		// Refused because the card is not yet accepted; after acceptCard the same input succeeds.
		assertEquals("序列号，密码简单验证失败", ShadowToast.getTextOfLatestToast());
		BillingRoutes.acceptCard("8800123", "4455");
		buyCard("snailbilling_pay_mobile_card_list_view", 0);
		assertTrue(fragment() instanceof PaymentOkFragment);
		assertEquals("已经成功充值100蜗牛币", text("snailbilling_pay_payment_ok_text_message"));
		// One area lookup per buyCard call, and buyCard ran three times.
		assertEquals(3, server.received("/m/ajax/query/area/2").size());
	}

	private ListView open() throws Exception {
		BillingService.imprest(app, "player1", "36", "2", "2");
		// imprest only starts the activity, so the test builds BillingActivity from the intent it
		// started.
		activity = Robolectric.buildActivity(BillingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		idle();
		PurchaseTest.reply();
		assertEquals("账号：player1", text("snailbilling_state_text_account"));
		return (ListView) view("snailbilling_state_list_view");
	}

	private void pick(ListView list, int position) {
		// performItemClick needs a row view, which getView builds from the adapter.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** Presses the buy button of a card row, then waits for the area lookup and the payment. */
	private void buyCard(String listId, int position) throws Exception {
		ListView cards = (ListView) view(listId);
		// Both card lists are expected to use the same buy button id in their rows.
		cards.getAdapter().getView(position, null, cards).findViewById(ResUtil.getViewId("snailbilling_pay_one_button")).performClick();
		PurchaseTest.reply();
		PurchaseTest.reply();
	}

	private Fragment fragment() {
		// The fragment filling android.R.id.content is the screen currently shown.
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private View view(String id) {
		return fragment().getView().findViewById(ResUtil.getViewId(id));
	}

	private String text(String id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void type(String id, String text) {
		((EditText) view(id)).setText(text);
	}

	/**
	 * Runs the tasks posted to the main looper, such as fragment changes and UI callbacks.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
