/*
 * Drives the game's purchase entry point MainActivity.paySnail end to end under Robolectric
 * against a local GameServer. Each test starts the server and the main activity, calls paySnail,
 * waits out the billing activity's progress dialogs, then picks a platform on the payment screen.
 * purchase() sets the activity field from the next started intent, and view(), text(), click() and
 * fragment() read it, so they only work after that call. Payment outcomes are steered through
 * static answer switches on PluginHelper and WXAPIFactory, which tearDown turns off again.
 */
package com.snail.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.android.app.pay.PayTask;
import com.android.util.ResUtil;
import com.pelverel.puzzleheroes.officialpackage.MainActivity;
import com.pelverel.puzzleheroes.officialpackage.wxapi.WXPayEntryActivity;
import com.snail.billing.fragment.PaymentOkFragment;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.upomp.lthj.util.PluginHelper;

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

/** Purchase for the game, from MainActivity.paySnail. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/**
	 * Started fresh in setUp and stopped in tearDown; its received() log shows what the client
	 * sent.
	 */
	private GameServer server;
	private Application app;
	/**
	 * Set by purchase() and null until then, so the view helpers must not run before it.
	 */
	private BillingActivity activity;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start();
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void tearDown() {
		// The paid switches are static and outlive the test instance; a true left over would make
		// the next test's unpaid steps succeed.
		PluginHelper.setAnswerPaid(false);
		WXAPIFactory.setAnswerPaid(false);
		server.stop();
	}

	@Test
	public void paySnailOrdersThenPaysOnPickedPlatform() throws Exception {
		ListView list = purchase();
		// The order number appears in a toast before the payment screen, and the Alipay order
		// string below must carry it too.
		assertEquals("订单号：PZ10000001", ShadowToast.getTextOfLatestToast());
		assertEquals("账号：player1", text("snailbilling_payment_state_text_account"));
		// Four platform rows; the tests pick rows 0, 2 and 3.
		assertEquals(4, list.getAdapter().getCount());

		click("snailbilling_payment_state_button_pay");
		// Pressing pay with no platform chosen only shows this prompt.
		assertEquals("请选择支付方式", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		pay(list, 0); // Alipay, unpaid
		assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
		// PayTask records the last order string it was handed, so this proves the order number
		// reached it.
		assertTrue(PayTask.getLastOrder().contains("PZ10000001"));

		PluginHelper.setAnswerPaid(true);
		pay(list, 3); // UnionPay, paid
		assertTrue(fragment() instanceof PaymentOkFragment);
		assertEquals("已经成功支付\n商品: 宝石", text("snailbilling_pay_payment_ok_text_message"));
		// get(1) is the second request received on this path; with debug set in purchase(), it is
		// checked to go to the sandbox host.
		GameServer.Request payment = server.received("/api/payment/json").get(1);
		assertEquals("imprest.sandbox.billing.example", payment.host);
		assertEquals("603", payment.get("platformid"));
	}

	@Test
	public void weChatEndsThroughTheGameCallback() throws Exception {
		ListView list = purchase();
		pay(list, 2); // WeChat, unpaid
		// The WeChat request's prepay id carries the order number.
		assertEquals("wxPZ10000001", WXAPIFactory.getLastRequest().prepayId);
		// WeChat hands the result back through the game's WXPayEntryActivity, and the outcome
		// toast only appears once that activity has run.
		weChatReturns();
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());

		WXAPIFactory.setAnswerPaid(true);
		// Same row again after switching the answer to paid, now ending on the success screen.
		pay(list, 2);
		weChatReturns();
		assertTrue(fragment() instanceof PaymentOkFragment);
	}

	@Test
	public void refusedOrderShowsMessageAndOpensNothing() throws Exception {
		// An empty third argument makes the order fail: a refusal toast is shown and no billing
		// activity is started.
		MainActivity.paySnail("http://game.example/back", "http://game.example/front", "", "36", "a1", "1", "宝石", "6", "player1", false);
		idle();
		reply();
		assertEquals("缺少游戏或合作方", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The game's purchase call in debug mode, then the payment screen it opens: its platforms. */
	private ListView purchase() throws Exception {
		// The final true selects debug mode.
		MainActivity.paySnail("http://game.example/back", "http://game.example/front", "p1", "36", "a1", "1", "宝石", "6", "player1", true);
		idle();
		// Waits for the order request paySnail makes before it starts the billing activity.
		reply();
		// paySnail only queues an intent and Robolectric does not launch it, so the billing
		// activity is built by hand from that intent.
		activity = Robolectric.buildActivity(BillingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		idle();
		// The payment screen loads its platform list with a request of its own.
		reply();
		return (ListView) view("snailbilling_payment_state_list_view");
	}

	/** WeChat opens the game's callback activity when the payment ends. */
	private void weChatReturns() {
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), opened.getComponent().getClassName());
		// The entry activity finishes itself right after passing the result on.
		assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, opened).setup().get().isFinishing());
		idle();
	}

	private void pay(ListView list, int position) throws Exception {
		// performItemClick needs a row view; getView builds one from the adapter because the list
		// was never laid out.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		click("snailbilling_payment_state_button_pay");
		// Waits for the payment request, then runs whatever its handler posted.
		reply();
		idle();
	}

	private Fragment fragment() {
		// The billing activity shows one fragment at a time in the content frame; that one is the
		// current screen.
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private View view(String id) {
		// Ids are looked up by name through ResUtil.
		return fragment().getView().findViewById(ResUtil.getViewId(id));
	}

	private String text(String id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void click(String id) {
		view(id).performClick();
		idle();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper; request threads run on their own, hence the
		// sleeps in reply().
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the request under way has been answered and its reply handled. */
	public static void reply() throws Exception {
		// The latest dialog is taken as the progress dialog of the request just started.
		Dialog progress = ShadowDialog.getLatestDialog();
		// Up to 500 turns of 20 ms, about ten seconds, ending early once the dialog is dismissed.
		for (int i = 0; i < 500 && progress.isShowing(); i++) {
			Thread.sleep(20);
			idle();
		}
		// One more idle runs what the dismissal posted.
		idle();
	}
}
