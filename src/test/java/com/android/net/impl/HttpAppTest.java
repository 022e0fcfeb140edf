/*
 * Runs HttpApp against local server routes for h1.example and checks its batch behaviour. The
 * first test sends a GET, a POST and an image request together and expects one callback on the
 * main thread with the same array, each reply decoded by its type, and the progress dialog shown
 * during the requests and dismissed after them. The second test checks that the dialog is kept
 * between chained requests and that a failed request shows an alert instead of calling back. Each
 * callback appends two entries to calls: the sessions array and a main-thread flag.
 */
package com.android.net.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;

import com.android.net.HttpSession;
import com.android.net.OnHttpCallbackListener;
import com.android.os.MyFragmentActivity;
import com.android.util.ResUtil;

import localserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpAppTest {
	private GameServer server;
	private HttpApp httpApp;
	/**
	 * Two entries per callback, so a size of 2 means one callback and 4 means two.
	 */
	private final List<Object> calls = new ArrayList<Object>();

	@Before
	public void setUp() throws Exception {
		server = GameServer.start();
		server.route("/h1/text", new GameServer.Route() {
			@Override
			public GameServer.Reply handle(GameServer.Request request) throws Exception {
				// Echoes the method and the a and sign parameters in GBK, so the client must
				// decode by the reply's declared charset to match the Chinese text.
				String text = "你好 " + request.method + " " + request.get("a") + " " + request.get("sign");
				return GameServer.Reply.bytes("text/plain; charset=GBK", text.getBytes("GBK"));
			}
		});
		server.route("/h1/image", new GameServer.Route() {
			@Override
			public GameServer.Reply handle(GameServer.Request request) {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				// A 2x2 PNG, enough for the reply to be decoded into a Bitmap.
				Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
				return GameServer.Reply.bytes("image/png", png.toByteArray());
			}
		});
		// setup runs the activity through create, start and resume, so HttpApp has a live activity
		// for its dialogs.
		httpApp = Robolectric.buildActivity(MyFragmentActivity.class).setup().get().getHttpApp();
		httpApp.setOnHttpCallbackListener(new OnHttpCallbackListener() {
			@Override
			public void onHttpCallback(HttpSession... sessions) {
				calls.add(sessions);
				calls.add(Looper.myLooper() == Looper.getMainLooper());
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void callsBackOnceOnTheMainThreadWithTheSameArray() throws Exception {
		HttpSession get = session("/h1/text");
		// Overrides buildSession to add a pair; the body check below expects that pair in the
		// request only once.
		HttpSession post = new HttpSession() {
			@Override
			public HttpSession buildSession() {
				addParamPair("sign", "签名");
				return this;
			}
		};
		post.setAddress("http://h1.example/h1/text");
		// Space, '&' and '=' in a value check that encoding keeps it as a single parameter.
		post.addParamPair("a", "值 &=");
		HttpSession image = session("/h1/image");
		HttpSession[] sessions = {get, post, image};

		httpApp.request(sessions);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor(2);

		// assertSame, not equals: the callback must receive the very array passed to request.
		assertSame(sessions, calls.get(0));
		assertEquals(true, calls.get(1));
		assertEquals(2, calls.size());
		// GET without pairs, POST with them (buildSession's pair sent once), text in the reply's charset
		assertEquals("你好 GET null null", get.getResponseData());
		assertEquals("你好 POST 值 &= 签名", post.getResponseData());
		String body = server.received("/h1/text").get(1).body;
		// First and last positions match only when "sign=" occurs exactly once in the POST body.
		assertEquals(body.indexOf("sign="), body.lastIndexOf("sign="));
		assertTrue(image.getResponseData() instanceof Bitmap);
		assertFalse(progress.isShowing());
	}

	@Test
	public void chainedRequestKeepsTheDialogAndAFailureAlertsInsteadOfCallingBack() throws Exception {
		// With dismissing off, the dialog is expected to stay after the first callback, ready for
		// a following request.
		httpApp.setProgressDismiss(false);
		httpApp.request(session("/h1/text"));
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(2);
		assertTrue(progress.isShowing());

		httpApp.setProgressDismiss(true);
		httpApp.request(session("/h1/text"));
		waitFor(4);
		// The same dialog object is reused by the second request and only dismissed now that
		// dismissing is on again.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());

		// No route serves this path. The loop below waits up to about 30 seconds for a different
		// dialog to appear.
		httpApp.request(session("/h1/missing"));
		for (int i = 0; i < 3000 && ShadowDialog.getLatestDialog() == progress; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(progress, alert);
		assertTrue(alert.isShowing());
		assertFalse(progress.isShowing());
		assertEquals(ResUtil.getString("android_net_ok"), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Still 4: the failure added no callback entries.
		assertEquals(4, calls.size());
	}

	private static HttpSession session(String path) {
		HttpSession session = new HttpSession();
		session.setAddress("http://h1.example" + path);
		return session;
	}

	/**
	 * Polls every 10 ms, up to about 30 seconds, idling the main looper so posted callbacks run;
	 * the final 50 ms pause and idle let work queued after the callback, such as dismissal,
	 * finish.
	 */
	private void waitFor(int size) throws InterruptedException {
		for (int i = 0; i < 3000 && calls.size() < size; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
