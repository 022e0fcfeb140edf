/*
 * Follows a support question from quick login to deletion: ask in a category, continue the chat,
 * find it on the tabs, reopen its history, check that another account sees none, then long-press
 * to delete. Each BillingService call queues an intent that open() builds into an activity. The
 * controller is kept so a step can destroy that activity before the next user center opens.
 * WorkDataManager is cleared in setUp so questions kept from an earlier test don't change the
 * counts. The helpers read the fragment in the content frame, so they follow whichever screen is
 * on top.
 */
package com.snail.billing.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.util.ResUtil;
import com.android.view.HorizontalPageIndicator;
import com.snail.billing.BillingActivity;
import com.snail.billing.BillingService;
import com.snail.billing.data.WorkDataManager;
import com.snail.billing.fragment.WorkMainFragment;
import com.snail.billing.util.AccountJsonArray;
import com.snail.billing.util.AccountManager;

import java.time.Duration;
import java.util.Map;

import localserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Support questions, from the user center's question button. */
@RunWith(RobolectricTestRunner.class)
public class WorkJobTest {

	private GameServer server;
	private Application app;
	private ActivityController<BillingActivity> controller;
	private BillingActivity activity;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start();
		app = RuntimeEnvironment.getApplication();
		WorkDataManager.getInstance().clear();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void askInCategoryThenChatThenDelete() throws Exception {
		// a random account from quick login, then its user center
		BillingService.login(app, "36", null);
		open();
		click("snailbilling_launch_button1");
		reply();
		String account = new AccountJsonArray(AccountManager.getAccount()).getList().get(0).getAccount();
		openQuestions(account);
		// Tab titles carry the counts for all, unsolved and solved.
		assertEquals("全部(0) 待解决(0) 已解决(0)", titles());

		// categories of game 36 only; the picked one's sub-types open just below its row
		click("snailbilling_payment_state_button_pay");
		reply();
		ViewGroup layout = (ViewGroup) view("snailbilling_work_type_layout");
		// Counted before any row is opened: two children ahead of the rows, then one row per
		// category, so index 2 is the first category.
		assertEquals(2 + 2, layout.getChildCount());
		ViewGroup row1 = (ViewGroup) layout.getChildAt(2);
		assertEquals("账号问题", ((TextView) row1.getChildAt(1)).getText().toString());
		row1.getChildAt(1).performClick();
		// Opening a category inserts its sub-types right after its row, at index 3.
		ViewGroup subTypes = (ViewGroup) ((ViewGroup) layout.getChildAt(3)).getChildAt(0);
		assertEquals("忘记密码", ((TextView) subTypes.getChildAt(1)).getText().toString());
		subTypes.getChildAt(1).performClick();
		idle();

		send("密码忘记了\n怎么找回");
		send("账号是\n手机注册的");
		// The first send creates the question and brings a greeting and a waiting reply; the
		// second only adds itself.
		assertEquals("[欢迎使用蓝鲸在线提问功能，请问有什么可以帮您吗？, 密码忘记了\n怎么找回, 请耐心等待,我们正在为您分配相关人员进行处理！, 账号是\n手机注册的]", messages());
		// line breaks go out escaped, as JSON strings hold them
		assertTrue(server.received("/problem/saveWorkForm.do").get(0).get("workformJson").contains("密码忘记了\\n怎么找回"));
		assertTrue(server.received("/problem/continueAsk.do").get(0).get("json").contains("账号是\\n手机注册的"));

		// back on the tabs: the new question is first under "all" and "unsolved"
		activity.onBackPressed();
		idle();
		activity.onBackPressed();
		idle();
		assertEquals("全部(1) 待解决(1) 已解决(0)", titles());
		assertEquals("密码忘记了\n怎么找回", row(tab(0), 0).get("text"));
		assertEquals("密码忘记了\n怎么找回", row(tab(1), 0).get("text"));

		// its chat shows the history from the server
		ListView unsolved = tab(1);
		// A null view still runs the list's item click listener.
		unsolved.performItemClick(null, 0, 0);
		idle();
		reply();
		assertEquals("[欢迎使用蓝鲸在线提问功能，请问有什么可以帮您吗？, 密码忘记了\n怎么找回, 请耐心等待,我们正在为您分配相关人员进行处理！, 账号是\n手机注册的]", messages());
		activity.onBackPressed();
		idle();

		// a second player on this device sees only his own questions, and the first one hers again
		controller.pause().stop().destroy();
		BillingService.login(app, "36", null);
		open();
		click("snailbilling_launch_button3");
		((EditText) view("snailbilling_register_input_account")).setText("player2");
		((EditText) view("snailbilling_register_input_pwd1")).setText("abc123");
		((EditText) view("snailbilling_register_input_pwd2")).setText("abc123");
		click("snailbilling_register_button");
		reply();
		int queries = server.received("/problem/queryWorkForm.do").size();
		openQuestions("player2");
		assertEquals("全部(0) 待解决(0) 已解决(0)", titles());
		// Opening the questions makes three new queries, as many as there are tabs, so the empty
		// lists come from the server.
		assertEquals(queries + 3, server.received("/problem/queryWorkForm.do").size());
		controller.pause().stop().destroy();
		openQuestions(account);
		assertEquals("全部(1) 待解决(1) 已解决(0)", titles());

		// a long press asks before deleting and opens nothing; yes deletes it
		ListView all = tab(0);
		View row = all.getChildAt(0);
		// Raw down and up events a second apart on the first row, so the long-press timer fires
		// while the looper is idled.
		long down = SystemClock.uptimeMillis();
		all.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, row.getTop() + 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		all.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, row.getTop() + 5, 0));
		idle();
		// Still on the tabs: the long press opened no chat.
		assertTrue(current() instanceof WorkMainFragment);
		assertEquals("是否删除这条提问？", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		reply();
		assertEquals("全部(0) 待解决(0) 已解决(0)", titles());
		assertEquals(0, all.getAdapter().getCount());
		assertEquals(1, server.received("/problem/deleteWorkForm.do").size());
	}

	/** Opens the account's user center, then its questions. */
	private void openQuestions(String account) throws Exception {
		BillingService.userCenter(app, account, "36", "1");
		open();
		reply();
		click("snailbilling_user_center_question");
		reply();
	}

	private void send(String text) throws Exception {
		((EditText) view("snailbilling_work_more_input")).setText(text);
		click("snailbilling_work_more_button");
		reply();
	}

	private String messages() {
		Adapter adapter = ((ListView) view("snailbilling_work_more_list_recode")).getAdapter();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			text.append(i == 0 ? "[" : ", ").append(((Map<?, ?>) adapter.getItem(i)).get("message"));
		return text.append("]").toString();
	}

	private String titles() {
		ViewGroup titles = (ViewGroup) ((HorizontalPageIndicator) view("snailbilling_work_main_indicator")).getChildAt(0);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < titles.getChildCount(); i++)
			text.append(i == 0 ? "" : " ").append(((TextView) titles.getChildAt(i)).getText());
		return text.toString();
	}

	/** The list of a tab of the question screen. */
	private ListView tab(int position) {
		ViewGroup pager = (ViewGroup) ((HorizontalPageIndicator) view("snailbilling_work_main_indicator")).getChildAt(1);
		((android.support.v4.view.ViewPager) pager).setCurrentItem(position);
		idle();
		// The tag format FragmentPagerAdapter gives its pages, built from the pager id and the
		// position.
		String tag = "android:switcher:" + pager.getId() + ":" + position;
		Fragment tabFragment = current().getChildFragmentManager().findFragmentByTag(tag);
		return (ListView) tabFragment.getView().findViewById(ResUtil.getViewId("snailbilling_work_main_list_view"));
	}

	private static Map<?, ?> row(ListView list, int position) {
		return (Map<?, ?>) list.getAdapter().getItem(position);
	}

	private void open() {
		controller = Robolectric.buildActivity(BillingActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		activity = controller.get();
		idle();
	}

	private Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private View view(String id) {
		return current().getView().findViewById(ResUtil.getViewId(id));
	}

	private void click(String id) {
		view(id).performClick();
		idle();
	}

	/** Waits until the requests under way have been answered and handled. */
	private void reply() throws Exception {
		Dialog progress = ShadowDialog.getLatestDialog();
		// Up to 500 turns of 20 ms, about ten seconds, ending once the dialog is dismissed.
		for (int i = 0; i < 500 && progress.isShowing(); i++) {
			Thread.sleep(20);
			idle();
		}
		// Fails the test if the request is still unanswered when the wait runs out.
		assertFalse(progress.isShowing());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
