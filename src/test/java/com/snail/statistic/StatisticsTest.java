package com.snail.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import com.pelverel.puzzleheroes.officialpackage.MainActivity;
import com.pelverel.puzzleheroes.utils.PandaUtils;
import com.snail.util.Const;
import com.snail.util.PhoneUtil;
import com.snail.util.SnailUtil;
import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.GameServer;
import localserver.StatisticRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	private static final String MAC = "0a:1b:2c:3d:4e:5f";
	private static final String VERSION = "http://update.game.example/update/version";

	private GameServer server;
	private Application app;
	private WifiInfo wifi;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start();
		// Message counts build up across calls, so they start from zero for each test.
		UnityPlayer.clearMessages();
		app = RuntimeEnvironment.getApplication();
		wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.5"));
		shadowOf(wifi).setMacAddress(MAC);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("China Mobile");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Every act reaches the collection address with its act_id, v_key and extend_data. */
	@Test
	public void gameActs() throws Exception {
		PandaUtils.dataCollectInit(36, 2, "server.game.example", "player1", "hero", "ch9", "http://collect.game.example/adapi/collect", "1280*720");
		PandaUtils.gameStart();
		PandaUtils.firstLoginGame(true, 12);
		PandaUtils.createRole(30);
		PandaUtils.loginGame(false);
		PandaUtils.gameActivation();
		PandaUtils.gameLoadResource(true);
		PandaUtils.logout(600, 45);
		PandaUtils.offLine(700, 50);
		PandaUtils.customEvent(101, 5, "level=3");
		waitFor("acts", 9); // the server takes only acts whose v_key is right
		// Acts are keyed by act_id, so the size of 9 also proves the nine calls sent nine distinct
		// ids.
		Map<String, Map<String, String>> acts = new HashMap<String, Map<String, String>>();
		for (Map<String, String> act : StatisticRoutes.acts())
			acts.put(act.get("act_id"), act);
		assertEquals(9, acts.size());
		Map<String, String> logout = acts.get("33");
		// v_key: MD5 of (36 + 2 + 33) + "player1", upper case
		assertEquals("FE181013B72949B7D9F048AA3AC29059", logout.get("v_key"));
		// Act 33 carries 600 as act_time, and its extend_data ends with 45; both come from
		// logout(600, 45). The device fields set in setUp sit inside it, with 1280*720 and ch9
		// taken from dataCollectInit.
		assertEquals("600", logout.get("act_time"));
		assertEquals("192.168.1.5", logout.get("c_ip"));
		assertEquals(MAC, logout.get("mac_addr"));
		assertTrue(logout.get("extend_data").contains("|" + MAC + "|China Mobile|"));
		assertTrue(logout.get("extend_data").endsWith("|1280*720|1.0|ch9|45|"));
		// The 50 at the end can only come from offLine(700, 50).
		assertTrue(acts.get("20").get("extend_data").endsWith("|ch9|50|"));
		assertTrue(acts.get("2").get("extend_data").endsWith("|1.0|ch9|"));
		assertEquals("1", acts.get("2").get("act_result"));
		assertEquals("0", acts.get("10").get("act_result"));
		// The custom event's extend_data is exactly the string passed, without the device fields
		// the other acts add.
		assertEquals("level=3", acts.get("101").get("extend_data"));
		for (String id : new String[] { "3", "30", "31", "32" })
			assertEquals("hero", acts.get(id).get("role_name"));
	}

	/** One-key and common registration send the game their success and failure messages. */
	@Test
	public void registration() throws Exception {
		PandaUtils.setRegisterService("http://register.game.example/SnailStatisticTool/");
		PandaUtils.oneKeyRegister(StatisticRoutes.ACCESS_ID, StatisticRoutes.ACCESS_PASSWD, StatisticRoutes.ACCESS_TYPE, StatisticRoutes.ACCESS_SEED, "36", "ch9");
		waitFor("messages", 1);
		String[] message = UnityPlayer.getMessages().get(0);
		assertEquals("InteractiveObject", message[0]);
		assertEquals("ToolsCallback", message[1]);
		// The trailing six digits vary, so a pattern is matched instead of a fixed string.
		assertTrue(message[2], message[2].matches("OneKeyRegister_Success_100001_snail100001_\\d{6}"));
		PandaUtils.commonRegister("hero01", "pw1234", StatisticRoutes.ACCESS_ID, StatisticRoutes.ACCESS_PASSWD, StatisticRoutes.ACCESS_TYPE, StatisticRoutes.ACCESS_SEED, "36", "ch9");
		waitFor("messages", 2);
		assertEquals("CommondRegister_Success_hero01_hero01_pw1234", lastMessage());
		// a taken account, then a wrong access password (bad sign)
		PandaUtils.commonRegister("hero01", "other", StatisticRoutes.ACCESS_ID, StatisticRoutes.ACCESS_PASSWD, StatisticRoutes.ACCESS_TYPE, StatisticRoutes.ACCESS_SEED, "36", "ch9");
		waitFor("messages", 3);
		assertEquals("CommondRegister_Failed", lastMessage());
		PandaUtils.oneKeyRegister(StatisticRoutes.ACCESS_ID, "wrong", StatisticRoutes.ACCESS_TYPE, StatisticRoutes.ACCESS_SEED, "36", "ch9");
		waitFor("messages", 4);
		assertEquals("OneKeyRegister_Failed", lastMessage());
	}

	/** A current version finishes at once; a newer one is offered, update opens the download. */
	@Test
	public void updateCheck() throws Exception {
		PandaUtils.checkUpdateForUrl(VERSION);
		waitFor("messages", 1);
		assertEquals("CheckUpdate_Success", lastMessage());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		StatisticRoutes.publishVersion(2, "1.1");
		PandaUtils.checkUpdateForUrl(VERSION);
		waitFor("dialog", 1);
		// While the offer dialog is open no new game message is expected; the count stays at the
		// first check's one.
		assertEquals(1, UnityPlayer.getMessages().size());
		// Choosing update is expected to report success and open the download address with an
		// ACTION_VIEW intent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("messages", 2);
		assertEquals("CheckUpdate_Success", lastMessage());
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(StatisticRoutes.DOWNLOAD_URL, download.getDataString());

		// Reset so the dialog count starts from zero again; otherwise the earlier dialog would
		// satisfy the next wait.
		ShadowAlertDialog.reset();
		PandaUtils.checkUpdateForUrl(VERSION);
		waitFor("dialog", 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Declining still sends a third message and closes the dialog, but starts no download.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("messages", 3);
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** Device facts for the game, the battery receiver, and the performance post. */
	@Test
	public void deviceFacts() throws Exception {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 512 MiB available is expected back as 512 from getDeviceFreeMemory.
		memory.availMem = 512L * 1024 * 1024;
		shadowOf(am).setMemoryInfo(memory);
		// Each call gives 1000 blocks, 500 free and an available count. With ShadowStatFs's
		// 4096-byte blocks, external storage has 250 × 4096 = 1,024,000 bytes and internal has
		// 409,600. getDeviceSDCardSpace(1) should report the first and (0) the second.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 250);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 100);
		assertEquals("192.168.1.5", PandaUtils.getDeviceIPAddress());
		assertEquals(MAC, PandaUtils.getAndroidMacAddress());
		assertEquals("China Mobile", PandaUtils.getProviderName());
		assertEquals(Runtime.getRuntime().availableProcessors(), PandaUtils.getDeviceProcessOfNum());
		assertEquals(512, PandaUtils.getDeviceFreeMemory());
		assertEquals(Formatter.formatFileSize(app, 250L * 4096), PandaUtils.getDeviceSDCardSpace(1));
		assertEquals(Formatter.formatFileSize(app, 100L * 4096), PandaUtils.getDeviceSDCardSpace(0));

		// Level 40 of scale 50 gives 80 percent; temperature 315 in tenths of a degree gives 31.5.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40).putExtra("scale", 50).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(80, Const.Prefs.curPower);
		assertEquals(31.5, Const.Prefs.battery, 0.001);

		// The perf post must carry the given project and fps, together with the memory, battery
		// and power values from above.
		PandaUtils.postMobile2("http://perf.game.example/perf/mobile2", "PuzzleHeroes", "60");
		waitFor("/perf/mobile2", 1);
		GameServer.Request perf = server.received("/perf/mobile2").get(0);
		assertEquals("PuzzleHeroes", perf.get("project"));
		assertEquals("60", perf.get("fps"));
		assertEquals("512", perf.get("free_memory"));
		assertEquals("31.5", perf.get("battery"));
		assertEquals("80", perf.get("power"));
	}

	/** getNetworkConnection: 2G mobile "2", other mobile "3", no connected mobile with wifi connected "1", else "0". */
	@Test
	public void networkTypes() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// EDGE is a 2G type, so "2"; LTE next gives "3".
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
		assertEquals("2", PandaUtils.getDeviceNetworkInfo());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		assertEquals("3", PandaUtils.getDeviceNetworkInfo());
		// A disconnected mobile network with wifi connected gives "1".
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("1", PandaUtils.getDeviceNetworkInfo());
		// Having no mobile network info at all still gives "1" while wifi is connected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertEquals("1", PandaUtils.getDeviceNetworkInfo());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals("0", PandaUtils.getDeviceNetworkInfo());
	}

	/** Device id: SIM serial (alone if over 10, with the IMEI if 4 to 10), phone number, IMEI, MAC, else null. */
	@Test
	public void deviceIdFallbacks() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimSerialNumber("89860012345678901");
		shadowOf(tm).setDeviceId("356938035643809");
		shadowOf(tm).setLine1Number("13800138000");
		assertEquals("89860012345678901", deviceId());
		// A 5-character serial lies in the 4-to-10 range, so the IMEI is appended to it.
		shadowOf(tm).setSimSerialNumber("12345");
		assertEquals("12345356938035643809", deviceId());
		// A 3-character serial is too short, so the 11-digit phone number is used.
		shadowOf(tm).setSimSerialNumber("123");
		assertEquals("13800138000", deviceId());
		// A 4-digit number is not used either, so the IMEI is next.
		shadowOf(tm).setLine1Number("1234");
		assertEquals("356938035643809", deviceId());
		// A 6-digit IMEI is rejected, leaving the MAC from setUp.
		shadowOf(tm).setDeviceId("123456");
		assertEquals(MAC, deviceId());
		// With the MAC empty too, no source remains and null is expected.
		shadowOf(wifi).setMacAddress("");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		assertNull(deviceId());
	}

	/**
	 * infoInit runs before each getDeviceUUID, so every read follows the shadow changes just made.
	 */
	private static String deviceId() {
		SnailUtil.infoInit();
		return PhoneUtil.getDeviceUUID();
	}

	private String lastMessage() {
		List<String[]> messages = UnityPlayer.getMessages();
		return messages.get(messages.size() - 1)[2];
	}

	/**
	 * Any string other than the three names is taken as a server path.
	 */
	private int count(String what) {
		if (what.equals("messages"))
			return UnityPlayer.getMessages().size();
		if (what.equals("acts"))
			return StatisticRoutes.acts().size();
		if (what.equals("dialog"))
			return ShadowAlertDialog.getLatestAlertDialog() == null ? 0 : 1;
		return server.received(what).size();
	}

	/** Runs the main looper until `what` counts n (the requests go out on their own threads). */
	private void waitFor(String what, int n) throws Exception {
		// Tries up to 200 times 25 ms, about 5 s, then idles once more so work posted at the end
		// has run. The count must equal n exactly, so an extra message or request also fails.
		for (int i = 0; i < 200 && count(what) < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(what, n, count(what));
	}
}
