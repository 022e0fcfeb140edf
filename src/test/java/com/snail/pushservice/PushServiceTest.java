/*
 * Robolectric tests that run the push NotificationService against a prosody server started for
 * each test. One test sends a notification IQ from another account and expects it acknowledged,
 * shown and stored. Others expect the account to persist across service restart and server loss,
 * boot to start the service only with settings and no prior stop, and the reconnection wait to
 * grow with the try count. tearDown destroys every controller still in running before closing
 * prosody, so a test that destroys one itself removes it first. Helpers build services from
 * recorded start intents and poll conditions while idling the main looper.
 */
package com.snail.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;

import com.pelverel.puzzleheroes.utils.NotificationUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	private Application app;
	private SharedPreferences prefs;
	private Prosody prosody;
	/**
	 * Service controllers created by runStartedService; tearDown destroys each one left here.
	 */
	private final List<ServiceController<NotificationService>> running = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		// each test is a new process, so the game has not started the push service in it yet
		ReflectionHelpers.setStaticField(SnailPush.class, "serviceManager", null);
		prosody = new Prosody();
		prosody.start();
	}

	@After
	public void tearDown() throws Exception {
		for (ServiceController<NotificationService> service : running) {
			service.destroy();
		}
		prosody.close();
	}

	@Test
	public void notificationFromServerIsStoredAndShownUntilStop() throws Exception {
		NotificationUtils.startPushService("127.0.0.1", String.valueOf(prosody.port));
		shadowOf(Looper.getMainLooper()).idle();
		ServiceController<NotificationService> service = runStartedService();
		XMPPConnection device = loggedIn(service);

		// the push server's sender: another account sends the notification IQ to the device's full jid
		XMPPConnection sender = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", prosody.port));
		sender.connect();
		sender.getAccountManager().createAccount("sender", "secret");
		sender.login("sender", "secret", "server");
		// The &amp; escape is decoded by XML parsing, so the title, text and stored content are
		// all expected as "Come & play".
		IQ notification = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<notification xmlns=\"androidpn:iq:notification\"><id>n1</id><apiKey>1234567890</apiKey>"
						+ "<title>Daily gift</title><message>Come &amp; play</message><uri></uri>"
						+ "<expandMessage>gift=3</expandMessage></notification>";
			}
		};
		notification.setType(IQ.Type.SET);
		notification.setTo(device.getUser());
		// The collector is made before sending so a fast reply with the same packet id is not
		// missed.
		PacketCollector answers = sender.createPacketCollector(new PacketIDFilter(notification.getPacketID()));
		sender.sendPacket(notification);
		// A RESULT reply within 10 s shows the device acknowledged the IQ.
		assertEquals(IQ.Type.RESULT, ((IQ) answers.nextResult(10000)).getType());
		sender.disconnect();

		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(20, () -> shadowOf(manager).size() == 1);
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Daily gift", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come & play", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A drawable named notification must exist, and the shown notification must use it as its
		// small icon.
		int icon = app.getResources().getIdentifier("notification", "drawable", app.getPackageName());
		assertTrue(icon != 0);
		assertEquals(icon, shown.getSmallIcon().getResId());
		try (Cursor stored = app.getContentResolver().query(SnailProvider.URI, null, null, null, null)) {
			assertEquals(1, stored.getCount());
			stored.moveToFirst();
			assertEquals("Daily gift", stored.getString(stored.getColumnIndex(SnailColumns.Notification.TITLE)));
			assertEquals("Come & play", stored.getString(stored.getColumnIndex(SnailColumns.Notification.CONTENT)));
			assertEquals("gift=3", stored.getString(stored.getColumnIndex(SnailColumns.Notification.EXPAND_MESSAGE)));
		}

		NotificationUtils.stopPushService();
		shadowOf(Looper.getMainLooper()).idle();
		// Stopping is expected to record IS_SHUT_DOWN in the shared preferences and to stop
		// NotificationService.
		assertTrue(prefs.getBoolean("IS_SHUT_DOWN", false));
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Taken out of running before destroying it here, so tearDown does not destroy it a second
		// time.
		running.remove(service);
		service.destroy();
		waitFor(10, () -> !device.isConnected());
	}

	@Test
	public void accountIsRegisteredOnceAndKeptOnRestartAndReconnection() throws Exception {
		ServiceManager serviceManager = new ServiceManager(app);
		serviceManager.setConnection("1234567890", "127.0.0.1", String.valueOf(prosody.port));
		serviceManager.startService();
		ServiceController<NotificationService> first = runStartedService();
		String user = loggedIn(first).getUser();
		assertEquals(prefs.getString("XMPP_USERNAME", null) + "@127.0.0.1/AndroidpnClient", user);
		running.remove(first);
		first.destroy();

		// A second start must reuse the stored account rather than register a new one, so the jid
		// is expected unchanged.
		serviceManager.startService();
		ServiceController<NotificationService> second = runStartedService();
		assertEquals(user, loggedIn(second).getUser());

		// the server goes away: ReconnectionThread waits 10 s, then logs in again with the same account
		XMPPConnection dropped = second.get().getXmppManager().getConnection();
		// Stopping keeps the data folder, so the account still exists when prosody starts again.
		prosody.stop();
		waitFor(10, () -> logged("Trying to reconnect in 10 seconds"));
		prosody.start();
		// 25 s covers the 10 s wait plus connecting. A new connection object is required, so the
		// old authenticated one cannot satisfy the check.
		waitFor(25, () -> second.get().getXmppManager().getConnection() != dropped
				&& second.get().getXmppManager().getConnection().isAuthenticated());
		assertEquals(user, second.get().getXmppManager().getConnection().getUser());
	}

	@Test
	public void bootStartsServiceOnlyWithSettingsAndNotAfterStop() throws Exception {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		app.sendBroadcast(boot);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());

		// Only the start intent is recorded; no service is created here, so this host is never
		// contacted.
		new ServiceManager(app).setConnection("1234567890", "push.example", "5222");
		app.sendBroadcast(boot);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		SnailPush.stopPushService();
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// After a stop request, the same boot broadcast is expected to start nothing.
		app.sendBroadcast(boot);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void reconnectionWaitsLongerAfterMoreTriesAndReportsInterruption() throws Exception {
		XmppManager xmppManager = new XmppManager(app);
		Field tries = ReconnectionThread.class.getDeclaredField("waiting");
		tries.setAccessible(true);
		// Each pair is a try count and the wait in seconds the thread should log for it. The pairs
		// sit on both sides of 7/8, 13/14 and 20/21, so counts 0 to 7 wait 10 s, 8 to 13 wait 60
		// s, 14 to 20 wait 300 s, and 21 waits 600 s.
		int[][] steps = { { 0, 10 }, { 7, 10 }, { 8, 60 }, { 13, 60 }, { 14, 300 }, { 20, 300 }, { 21, 600 } };
		for (int[] step : steps) {
			ShadowLog.clear();
			ReconnectionThread reconnection = new ReconnectionThread(xmppManager);
			tries.setInt(reconnection, step[0]);
			Thread thread = new Thread(reconnection);
			thread.start();
			waitFor(5, () -> logged("Trying to reconnect in " + step[1] + " seconds"));
			thread.interrupt();
			thread.join();
			// The interrupt lands during the wait, so the thread must end, report itself not
			// running, and log the InterruptedException.
			assertFalse(reconnection.isRunning());
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(logged("reconnection failed: java.lang.InterruptedException"));
		}
		xmppManager.disconnect();
	}

	private ServiceController<NotificationService> runStartedService() {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), intent.getComponent().getClassName());
		// Starts the service with the recorded intent, using start flags 0 and start id 1.
		ServiceController<NotificationService> service =
				Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
		running.add(service);
		return service;
	}

	private static XMPPConnection loggedIn(ServiceController<NotificationService> service) throws Exception {
		XmppManager xmppManager = service.get().getXmppManager();
		waitFor(15, () -> xmppManager.getConnection() != null && xmppManager.getConnection().isAuthenticated());
		return xmppManager.getConnection();
	}

	private static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG")) {
			if (item.msg.startsWith(message)) {
				return true;
			}
		}
		return false;
	}

	private static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
		// The condition is checked before the deadline, so a condition already true passes at
		// once. Otherwise each round fails with "timed out" once the time is up, then idles the
		// main looper and sleeps 50 ms.
		for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.call(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
