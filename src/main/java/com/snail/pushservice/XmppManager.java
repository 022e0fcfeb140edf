/*
 * Runs the push client's XMPP lifecycle on one single-thread executor. connect() queues
 * connectAndLogin, which opens a connection with security mode disabled to the host and port in
 * client_preferences. On first run it creates an account with random UUID credentials and stores
 * them, then logs in and attaches the notification and connection listeners. A failure, or a
 * connection closed on error, starts a ReconnectionThread built with this manager. disconnect()
 * interrupts that thread, queues the close and shuts the executor down, after which connect and
 * reconnection requests are ignored.
 */
package com.snail.pushservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.snail.util.LogUtil;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * Holds the XMPP connection to the push server: connects, registers an account the first time
 * (kept in the "client_preferences" preferences), logs in and listens for notification IQs.
 * The network work runs on its own thread.
 */
public class XmppManager {

	/**
	 * Sent as the resource part at login.
	 */
	private static final String XMPP_RESOURCE_NAME = "AndroidpnClient";

	private final Context context;

	private final SharedPreferences sharedPrefs;

	private final Handler handler;

	private final ExecutorService executor;

	private final ConnectionListener connectionListener;

	private final PacketListener notificationPacketListener;

	private final ReconnectionThread reconnection;

	private Thread reconnectionThread;

	private volatile XMPPConnection connection;

	public XmppManager(Context context) {
		this.context = context;
		this.sharedPrefs = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		// Bound to the main looper, so work posted through getHandler() runs on the UI thread
		// whichever thread made the manager.
		this.handler = new Handler(Looper.getMainLooper());
		// A single thread runs the connect and close tasks one at a time in the order they are
		// queued.
		this.executor = Executors.newSingleThreadExecutor();
		this.connectionListener = new PersistentConnectionListener();
		this.notificationPacketListener = new NotificationPacketListener(this);
		this.reconnection = new ReconnectionThread(this);
		// Registered before any connection exists, so incoming notification elements are parsed
		// into NotificationIQ.
		ProviderManager.getInstance().addIQProvider(NotificationIQ.ELEMENT_NAME, NotificationIQ.NAMESPACE,
				new NotificationIQProvider());
	}

	public Context getContext() {
		return context;
	}

	public Handler getHandler() {
		return handler;
	}

	public XMPPConnection getConnection() {
		return connection;
	}

	public ConnectionListener getConnectionListener() {
		return connectionListener;
	}

	/** Connects and logs in on the manager's thread; does nothing once disconnect() was called. */
	public synchronized void connect() {
		// Checked because execute on a shut-down executor throws RejectedExecutionException.
		if (!executor.isShutdown()) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					connectAndLogin();
				}
			});
		}
	}

	/** Ends the connection for good: stops the reconnection and closes the connection. */
	public synchronized void disconnect() {
		// interrupt is only a signal. Once the executor is shut down, startReconnectionThread will
		// not start another thread.
		if (reconnectionThread != null) {
			reconnectionThread.interrupt();
		}
		if (!executor.isShutdown()) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					if (connection != null) {
						// Removed first so this deliberate close never reaches
						// PersistentConnectionListener.
						connection.removeConnectionListener(connectionListener);
						connection.disconnect();
					}
				}
			});
			// The close task queued just before still runs; shutdown only refuses new tasks.
			executor.shutdown();
		}
	}

	private synchronized void startReconnectionThread() {
		// Allows at most one live reconnection thread. A new Thread wraps the same runnable each
		// time, because a Thread cannot be started twice.
		if (!executor.isShutdown() && (reconnectionThread == null || !reconnectionThread.isAlive())) {
			reconnectionThread = new Thread(reconnection, "ReconnectionThread");
			reconnectionThread.start();
		}
	}

	private void connectAndLogin() {
		try {
			// An existing connected connection is reused, for example after a failed login, and
			// the code goes straight to the account and login steps.
			if (connection == null || !connection.isConnected()) {
				ConnectionConfiguration config = new ConnectionConfiguration(
						sharedPrefs.getString("XMPP_HOST", ""), sharedPrefs.getInt("XMPP_PORT", 5222));
				config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
				// ReconnectionThread reconnects, not Smack
				config.setReconnectionAllowed(false);
				XMPPConnection newConnection = new XMPPConnection(config);
				newConnection.connect();
				// Assigned only after connect succeeds, so a failed attempt leaves the previous
				// connection in the field.
				connection = newConnection;
			}
			// If createAccount throws, nothing is stored and the next attempt makes new
			// credentials.
			if (!sharedPrefs.contains("XMPP_USERNAME")) {
				String username = UUID.randomUUID().toString();
				String password = UUID.randomUUID().toString();
				connection.getAccountManager().createAccount(username, password);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString("XMPP_USERNAME", username);
				editor.putString("XMPP_PASSWORD", password);
				// Saved before login, so the credentials survive a login failure and are reused
				// next time.
				editor.commit();
				LogUtil.d("TAG", "account registered: " + username);
			}
			// Listeners are added only in the pass that logs in, so an already authenticated
			// connection does not get them twice.
			if (!connection.isAuthenticated()) {
				// A final copy lets the anonymous listener reply on the connection it was
				// registered with, even if the field is later replaced.
				final XMPPConnection loggedIn = connection;
				loggedIn.login(sharedPrefs.getString("XMPP_USERNAME", ""),
						sharedPrefs.getString("XMPP_PASSWORD", ""), XMPP_RESOURCE_NAME);
				LogUtil.d("TAG", "logged in as " + loggedIn.getUser());
				loggedIn.addConnectionListener(connectionListener);
				PacketTypeFilter filter = new PacketTypeFilter(NotificationIQ.class);
				loggedIn.addPacketListener(notificationPacketListener, filter);
				// the server's set IQ gets its result
				loggedIn.addPacketListener(new PacketListener() {
					@Override
					public void processPacket(Packet packet) {
						// Every notification IQ gets a result IQ with its id, as XMPP expects for
						// set IQs.
						loggedIn.sendPacket(IQ.createResultIQ((IQ) packet));
					}
				}, filter);
			}
		} catch (Exception e) {
			LogUtil.d("TAG", "XMPP connection failed: " + e);
			// Closes a connection left half set up, so the next attempt builds a new one instead
			// of reusing it.
			if (connection != null && connection.isConnected()) {
				connection.disconnect();
			}
			startReconnectionThread();
		}
	}

	private class PersistentConnectionListener implements ConnectionListener {

		@Override
		public void connectionClosed() {
			// A normal close does not reconnect; only the error path below does.
			LogUtil.d("TAG", "connection closed");
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			LogUtil.d("TAG", "connection closed on error: " + e);
			startReconnectionThread();
		}

		/**
		 * Left empty because Smack's own reconnection is turned off in connectAndLogin.
		 */
		@Override
		public void reconnectingIn(int seconds) {
		}

		@Override
		public void reconnectionFailed(Exception e) {
			LogUtil.d("TAG", "reconnection failed: " + e);
		}

		@Override
		public void reconnectionSuccessful() {
		}
	}
}
