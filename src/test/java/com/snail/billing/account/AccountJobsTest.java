/*
 * Runs the account flows through the billing activity that BillingService starts: quick login,
 * login with the saved-account popup, registration, password recovery by SMS code, and the user
 * center's binding, password change and change of account. Each BillingService call only queues an
 * intent, so open() builds the activity from it and stores it in the activity field that the view
 * helpers read. The callback records every login as account/password in logins, and saved() reads
 * back the list AccountManager keeps. Tests therefore check both what the game is told and what
 * the device remembers. AccountRoutes.sent gives the code the local server recorded for a mobile,
 * which tests type in as the captcha.
 */
package com.snail.billing.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.util.ResUtil;
import com.snail.billing.BillingActivity;
import com.snail.billing.BillingService;
import com.snail.billing.LoginCallback;
import com.snail.billing.util.AccountJson;
import com.snail.billing.util.AccountJsonArray;
import com.snail.billing.util.AccountManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import localserver.AccountRoutes;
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

/** Sign-in, password recovery and the user center (whose change of account tells the game), each from its BillingService start. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private GameServer server;
	private Application app;
	private BillingActivity activity;
	/**
	 * Filled in call order; tests read it by index, and the last entry is the latest login.
	 */
	private final List<String> logins = new ArrayList<String>();
	private final LoginCallback callback = new LoginCallback() {
		@Override
		public void onLoginCallback(String account, String pwd) {
			logins.add(account + "/" + pwd);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = GameServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void quickLoginRegistersRandomAccountThenReusesIt() throws Exception {
		BillingService.login(app, "36", callback);
		open();
		// Launch button 1 is quick login; with no saved account it registers a random one on the
		// server.
		click("snailbilling_launch_button1");
		reply();
		AccountJson saved = saved().get(0);
		// A quick-login account is saved with type 1, while a typed login saves type 0, as the
		// next test checks.
		assertEquals("1", saved.getType());
		assertEquals(saved.getAccount() + "/" + saved.getPwd(), logins.get(0));
		// The activity finishes once the game has been told.
		assertTrue(activity.isFinishing());

		BillingService.login(app, "36", callback);
		open();
		// No reply() here: the saved random account is reused without a new register request,
		// which the count of one confirms.
		click("snailbilling_launch_button1");
		assertEquals(logins.get(0), logins.get(1));
		assertEquals(1, server.received("/fbi/ws/randompassport/register.do").size());
	}

	@Test
	public void loginSavesAccountAndPopupListsIt() throws Exception {
		BillingService.login(app, "36", callback);
		open();
		click("snailbilling_launch_button2");
		click("snailbilling_login_button");
		// An empty account is refused with an alert before any request.
		assertEquals("请输入通行证账号", alert());
		type("snailbilling_login_input_account", "player1");
		type("snailbilling_login_input_pwd", "abc123");
		click("snailbilling_login_button");
		assertEquals("player1/abc123", logins.get(0));
		assertEquals("0", saved().get(0).getType());

		BillingService.login(app, "36", callback);
		open();
		click("snailbilling_launch_button2");
		// The login screen fills in the latest saved account.
		assertEquals("player1", text("snailbilling_login_input_account"));
		click("snailbilling_login_account_button");
		// The popup is the account list opened by the account button.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(ResUtil.getViewId("snailbilling_login_popup_listview"));
		assertEquals(1, list.getAdapter().getCount());
		// Adapter rows are maps, with the name under the account key.
		assertEquals("player1", ((Map<?, ?>) list.getAdapter().getItem(0)).get("account"));
	}

	@Test
	public void registerChecksPasswordsThenCallsCallback() throws Exception {
		BillingService.login(app, "36", callback);
		open();
		click("snailbilling_launch_button3");
		fillRegister("新手01", "abc123", "abc124");
		// A mismatch is caught on the device.
		assertEquals("两次输入密码不一致", alert());
		fillRegister("新手01", "123456", "123456");
		// Both fields match, but 123456 breaks the password rule checked in AccountRulesTest.
		assertEquals("密码不符合规范", alert());
		// Neither bad form reached the server.
		assertEquals(0, server.received("/ws/register.do").size());

		register("新手01", "abc123");
		assertEquals("新手01/abc123", logins.get(0));
		assertEquals("新手01", saved().get(0).getAccount());

		// Registering the same name again is refused by the server; the callback isn't called, so
		// logins keeps one entry.
		register("新手01", "abc456");
		assertEquals("通行证已存在", ShadowToast.getTextOfLatestToast());
		assertEquals(1, logins.size());
	}

	@Test
	public void recoveryBySmsCodeResetsPassword() throws Exception {
		register("finder", "abc123");
		bindMobile("finder", "13812345678");

		BillingService.login(app, "36", callback);
		open();
		click("snailbilling_launch_button2");
		click("snailbilling_login_forget_button");
		type("snailbilling_forget_input_account", "finder");
		click("snailbilling_forget_button1");
		reply();
		// With a bound mobile and no email, the recovery choices appear without the email option.
		assertEquals(View.VISIBLE, view("snailbilling_forget_layout").getVisibility());
		assertEquals(View.GONE, view("snailbilling_forget_layout_email").getVisibility());
		click("snailbilling_forget_button_mobile");
		reply();
		// The captcha is the code the local server recorded for this number.
		type("snailbilling_forget_input_captcha_mobile", AccountRoutes.sent("13812345678"));
		click("snailbilling_forget_button2");
		type("snailbilling_password_input_pwd1", "xyz789");
		type("snailbilling_password_input_pwd2", "xyz789");
		click("snailbilling_password_button");
		reply();
		assertEquals("密码已重置", ShadowToast.getTextOfLatestToast());

		// the old password is refused, the new one signs in
		assertFalse(userCenterLogin("finder", "abc123"));
		assertTrue(userCenterLogin("finder", "xyz789"));
	}

	@Test
	public void userCenterBindsMobileOnceAndChangesPassword() throws Exception {
		register("center1", "abc123");
		BillingService.userCenter(app, "center1", "36", "1");
		open();
		reply();
		click("snailbilling_user_center_password");
		reply();
		// Changing a password needs a bound mobile or email first.
		assertEquals("请先绑定手机或邮箱再修改密码", alert());

		bindMobile("center1", "13912345678");
		click("snailbilling_user_center_mobile");
		reply();
		// A second bind is refused, and the alert masks the middle of the number.
		assertEquals("账号已绑定过139*****678手机", alert());

		click("snailbilling_user_center_password");
		reply();
		type("snailbilling_password_input_old_pwd", "abc123");
		type("snailbilling_password_input_pwd1", "qwe456");
		type("snailbilling_password_input_pwd2", "qwe456");
		click("snailbilling_password_button");
		reply();
		assertEquals("密码已经修改", alert());
		// The new password is also written to the saved account list.
		assertEquals("qwe456", saved().get(0).getPwd());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		reply();
		assertEquals(View.VISIBLE, view("snailbilling_user_center_layout").getVisibility());

		// Change account opens the login screen, and the new login reaches the game callback.
		click("snailbilling_user_center_change");
		type("snailbilling_login_input_account", "finder0");
		type("snailbilling_login_input_pwd", "pwd123");
		click("snailbilling_login_button");
		assertEquals("finder0/pwd123", logins.get(logins.size() - 1));
	}

	private void register(String account, String pwd) throws Exception {
		BillingService.login(app, "36", callback);
		open();
		click("snailbilling_launch_button3");
		fillRegister(account, pwd, pwd);
		reply();
	}

	private void fillRegister(String account, String pwd1, String pwd2) {
		type("snailbilling_register_input_account", account);
		type("snailbilling_register_input_pwd1", pwd1);
		type("snailbilling_register_input_pwd2", pwd2);
		click("snailbilling_register_button");
	}

	/** Binds through the user center, which stays open after. */
	private void bindMobile(String account, String mobile) throws Exception {
		// Reuses a user center that is still open; otherwise, for example after register finished
		// its activity, it starts one for the account.
		if (activity == null || activity.isFinishing()) {
			BillingService.userCenter(app, account, "36", "1");
			open();
			reply();
		}
		click("snailbilling_user_center_mobile");
		reply();
		type("snailbilling_mobile_bind_input_mobile", mobile);
		click("snailbilling_mobile_bind_button1");
		reply();
		type("snailbilling_mobile_bind_input_captcha", AccountRoutes.sent(mobile));
		click("snailbilling_mobile_bind_button2");
		reply();
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
	}

	/** Signs in on LoginFragment, then opens the user center: true when its login succeeds. */
	private boolean userCenterLogin(String account, String pwd) throws Exception {
		BillingService.login(app, "36", callback);
		open();
		click("snailbilling_launch_button2");
		type("snailbilling_login_input_account", account);
		type("snailbilling_login_input_pwd", pwd);
		click("snailbilling_login_button");
		BillingService.userCenter(app, account, "36", "1");
		open();
		reply();
		return view("snailbilling_user_center_layout").getVisibility() == View.VISIBLE;
	}

	private void open() {
		// getNextStartedActivity consumes the queued intent, so each open() needs its own
		// BillingService call before it.
		activity = Robolectric.buildActivity(BillingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		idle();
	}

	private View view(String id) {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(ResUtil.getViewId(id));
	}

	private void click(String id) {
		view(id).performClick();
		idle();
	}

	private void type(String id, String text) {
		((EditText) view(id)).setText(text);
	}

	private String text(String id) {
		return ((TextView) view(id)).getText().toString();
	}

	private String alert() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private List<AccountJson> saved() {
		// AccountManager hands the list back as a string, parsed again on each call, newest first.
		return new AccountJsonArray(AccountManager.getAccount()).getList();
	}

	/** Waits until the request under way has been answered and its reply handled. */
	private void reply() throws Exception {
		// The last ProgressDialog among the shown dialogs is taken, so an alert shown after it
		// doesn't hide a request still under way.
		Dialog progress = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog)
				progress = dialog;
		// Up to 1500 turns of 20 ms, about thirty seconds; the assertion then fails if the dialog
		// is still up.
		for (int i = 0; i < 1500 && progress.isShowing(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertFalse(progress.isShowing());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
