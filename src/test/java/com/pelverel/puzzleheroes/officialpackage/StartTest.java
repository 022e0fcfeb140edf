/*
 * Checks that starting MainActivity, sending a custom ad event and pausing produce three posts to
 * the ad-statistics address, each carrying the player info set through PandaUtils. The test waits
 * for all three, then checks the fields common to every request and the field specific to each
 * type.
 */
package com.pelverel.puzzleheroes.officialpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelverel.puzzleheroes.utils.PandaUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** From the start: resume, a custom ad event and pause reach the ad-statistics address. */
	@Test
	public void startAndAdEvents() throws Exception {
		// Set before the activity is built, so the resume post sent during setup already carries
		// it.
		PandaUtils.setPlayerInfo("player1", "ch9", "36", "1280*720");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertSame(controller.get(), UnityPlayer.currentActivity);
		PandaUtils.adCustomEvent("ev7");
		controller.pause();
		List<GameServer.Request> sent = null;
		// Up to 200 rounds of 25 ms, about 5 seconds, until three requests have arrived.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sent = server.received("/adstat/event");
			if (sent.size() >= 3)
				break;
			Thread.sleep(25);
		}
		assertEquals(3, sent.size());
		// Keyed by type because each post runs on its own HttpUtil thread and can arrive in any
		// order.
		Map<String, GameServer.Request> byType = new HashMap<String, GameServer.Request>();
		for (GameServer.Request request : sent) {
			// Matches the host of AD_URL in UserDefHttpUtil.
			assertEquals("ad.game.example", request.host);
			assertEquals("36", request.get("game_id"));
			assertEquals("player1", request.get("account"));
			assertEquals("ch9", request.get("channel_id"));
			byType.put(request.get("type"), request);
		}
		assertEquals("1280*720", byType.get("resume").get("fen_bian_lv"));
		assertEquals("1280*720", byType.get("pause").get("fen_bian_lv"));
		assertEquals("ev7", byType.get("event").get("event_id"));
	}
}
