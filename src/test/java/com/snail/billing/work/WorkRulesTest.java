/*
 * Robolectric tests for the support-question rules. The first checks that the shared
 * WorkDataManager keeps each view's problem list and title rows in step through add, create and
 * delete. The second checks that the main tab asks the local GameServer for a further page only
 * when scrolled to the end while rows are still missing. The last two check that a finished
 * question answers a follow-up on the device, and that an error reply to the type list is shown as
 * a toast. Each test starts its own GameServer, clears the manager singleton and calls
 * BillingService.userCenter before running.
 */
package com.snail.billing.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.os.MyFragmentActivity;
import com.android.util.ResUtil;
import com.snail.billing.BillingService;
import com.snail.billing.data.WorkDataManager;
import com.snail.billing.fragment.WorkMainOneFragment;
import com.snail.billing.fragment.WorkMoreFragment;
import com.snail.billing.fragment.WorkTypeFragment;
import com.snail.billing.json.JsonWorkQuery;

import java.util.List;
import java.util.Map;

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
import org.robolectric.util.ReflectionHelpers;

/** The rules the support questions rest on: the question cache, paging, a finished question and an error reply for the types. */
@RunWith(RobolectricTestRunner.class)
public class WorkRulesTest {

	private GameServer server;
	private WorkDataManager manager = WorkDataManager.getInstance();

	@Before
	public void setUp() throws Exception {
		server = GameServer.start();
		// The manager is one shared instance, so rows left by an earlier test would change the
		// counts asserted here.
		manager.clear();
		BillingService.userCenter(RuntimeEnvironment.getApplication(), "player9", "36", "1");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void cacheKeepsListsAndRowsAlignedOnAddCreateAndDelete() throws Exception {
		// View 0 gets ids 1 and 2 with a total of 3, and view 2 gets id 2 with a total of 1. Type
		// 7 is outside the three views that views() prints, and the expected text shows those
		// views stay as they were.
		manager.add(0, page(3, "1:a", "2:6"));
		manager.add(2, page(1, "2:6"));
		manager.add(7, page(5, "8:1"));
		JsonWorkQuery.Problem asked = new JsonWorkQuery.Problem();
		asked.setId("3");
		asked.setTitle("title3");
		// The expected text shows create puts question 3 first in views 0 and 1 and raises each
		// count by one: 3 becomes 4 and 0 becomes 1. View 2 stays [2] 1.
		manager.create(asked);
		assertEquals("[3, 1, 2] 4 | [3] 1 | [2] 1", views());

		// This is view 2's object for id 2, built by a separate page() call from view 0's, yet the
		// expected text shows id 2 gone from view 0 as well. With question 3 also deleted, view 0
		// drops from 4 to 2, and views 1 and 2 are left empty with 0.
		manager.delete(manager.getList(2).get(0));
		manager.delete(asked);
		assertEquals("[1] 2 | [] 0 | [] 0", views());
	}

	@Test
	public void pagingAsksNextStartOnlyWhileFewerRowsThanTotal() throws Exception {
		manager.add(0, page(12, "1:a", "2:a", "3:a", "4:a", "5:a", "6:a", "7:a", "8:a", "9:a", "10:a"));
		WorkMainOneFragment tab = new WorkMainOneFragment();
		tab.setType(0);
		host(tab);
		ListView list = (ListView) tab.getView().findViewById(ResUtil.getViewId("snailbilling_work_main_list_view"));

		tab.onScroll(list, 0, 5, 10); // last row not shown
		assertEquals(0, server.received("/problem/queryWorkForm.do").size());
		// First visible 5 plus 5 visible reaches the 10 loaded rows, and 10 is below the total of
		// 12. So one request goes out, and its start equals the loaded count, 10.
		tab.onScroll(list, 5, 5, 10);
		reply();
		List<GameServer.Request> asked = server.received("/problem/queryWorkForm.do");
		assertEquals(1, asked.size());
		assertEquals("10", asked.get(0).get("start"));

		manager.add(0, page(10)); // the server now counts as many as are loaded
		// The same end-of-list scroll now sends nothing, because the total no longer exceeds the
		// rows loaded.
		tab.onScroll(list, 5, 5, 10);
		assertEquals(1, server.received("/problem/queryWorkForm.do").size());
	}

	@Test
	public void finishedQuestionAnswersLocally() throws Exception {
		WorkMoreFragment.workParams = new WorkMoreFragment.WorkParams();
		WorkMoreFragment.workParams.id = "1";
		WorkMoreFragment.workParams.content = "充值没到账";
		WorkMoreFragment.workParams.isFinish = true;
		// a log entry without a date is left out, the others show
		server.route("/problem/queryRecordLog.do", request -> GameServer.Reply.json("{\"code\":\"1\",\"data\":[{\"content\":\"无日期\",\"type\":\"1\"},"
				+ "{\"content\":\"已处理\",\"type\":\"1\",\"operateDate\":\"2026-12-13 10:00:00\"}]}"));
		WorkMoreFragment more = new WorkMoreFragment();
		host(more);
		reply();
		ListView list = (ListView) more.getView().findViewById(ResUtil.getViewId("snailbilling_work_more_list_recode"));
		assertEquals("已处理", ((Map<?, ?>) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).get("message"));

		((EditText) more.getView().findViewById(ResUtil.getViewId("snailbilling_work_more_input"))).setText("还是没到");
		more.getView().findViewById(ResUtil.getViewId("snailbilling_work_more_button")).performClick();
		// The send closes its dialog at once and makes no continueAsk.do request.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, server.received("/problem/continueAsk.do").size());
		Map<?, ?> last = (Map<?, ?>) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
		assertEquals("此次提问已结束，如未解决请返回首页重新提问。谢谢！", last.get("message"));
		assertEquals(false, last.get("is_mine"));
	}

	@Test
	public void typeErrorReplyShowsItsMessage() throws Exception {
		// Nulls the static data field so the fragment starts without type data from an earlier
		// test.
		ReflectionHelpers.setStaticField(WorkTypeFragment.class, "data", null);
		server.route("/js/data/problem_type", request -> GameServer.Reply.json("{\"code\":\"0\",\"msg\":\"系统维护中\"}"));
		host(new WorkTypeFragment());
		reply();
		assertEquals("系统维护中", ShadowToast.getTextOfLatestToast());
	}

	/** A reply of queryWorkForm.do holding the given total and rows "id:state". */
	private static JsonWorkQuery page(int total, String... rows) throws Exception {
		StringBuilder data = new StringBuilder();
		for (String row : rows) {
			String[] idState = row.split(":");
			// Row "1:a" becomes {"CWFID":"1","STATE":"a","FORMTITLE":"title1"}. The separator is
			// left out before the first row, so no rows gives an empty data array.
			data.append(data.length() == 0 ? "" : ",").append("{\"CWFID\":\"").append(idState[0]).append("\",\"STATE\":\"")
					.append(idState[1]).append("\",\"FORMTITLE\":\"title").append(idState[0]).append("\"}");
		}
		return new JsonWorkQuery("{\"code\":\"1\",\"total\":" + total + ",\"data\":[" + data + "]}");
	}

	/** Each view as its ids, with the title rows checked against them, and its count. */
	private String views() {
		StringBuilder text = new StringBuilder();
		for (int type = 0; type < 3; type++) {
			List<JsonWorkQuery.Problem> list = manager.getList(type);
			List<Map<String, String>> data = manager.getData(type);
			assertEquals(list.size(), data.size());
			StringBuilder ids = new StringBuilder();
			for (int i = 0; i < list.size(); i++) {
				assertEquals(list.get(i).getTitle(), data.get(i).get(WorkDataManager.TEXT));
				ids.append(i == 0 ? "" : ", ").append(list.get(i).getId());
			}
			// Views are joined by " | ", each written as its ids in brackets followed by its
			// count, e.g. "[3, 1, 2] 4".
			text.append(type == 0 ? "" : " | ").append("[").append(ids).append("] ").append(manager.getCount(type));
		}
		return text.toString();
	}

	private static void host(Fragment fragment) {
		MyFragmentActivity activity = Robolectric.buildActivity(MyFragmentActivity.class).setup().get();
		activity.startFragment(fragment);
		idle();
	}

	private static void reply() throws Exception {
		Dialog progress = ShadowDialog.getLatestDialog();
		// Uses the latest dialog, so it must run after the request has shown its progress dialog.
		// It polls at most 500 times every 20 ms, about 10 s, idling the main looper so callbacks
		// posted from the request thread can close the dialog.
		for (int i = 0; i < 500 && progress.isShowing(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertFalse(progress.isShowing());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
