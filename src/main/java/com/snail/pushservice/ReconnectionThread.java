/*
 * Keeps calling XmppManager.connect until the manager reports a live connection, sleeping a
 * growing delay before each try. An interrupt ends the loop and reports the failure through the
 * manager's handler and connection listener.
 */
package com.snail.pushservice;

import android.util.Log;

import com.snail.util.LogUtil;

/**
 * A thread class for reconnecting if the connection is dropped. 
 */
public class ReconnectionThread implements Runnable {

    private final XmppManager xmppManager;

    /**
     * Counts the attempts made by this instance; nothing in this class resets it, so the delay
     * chosen by waiting() only grows.
     */
    private int waiting;
    
    private boolean isRunning = false;

    ReconnectionThread(XmppManager xmppManager) {
        this.xmppManager = xmppManager;
        this.waiting = 0;
    }

    public boolean isRunning() {
    	return isRunning;
    }
    
    @Override
    public void run() {
    	LogUtil.d("TAG", "reconnection thread is running");
    	isRunning = true;
        try {
            // Checked before each attempt, so a connection that is already up ends the thread
            // without sleeping.
            while (xmppManager.getConnection() == null || !xmppManager.getConnection().isConnected()) {
            	Log.d("TAG", "Trying to reconnect in " + waiting() + " seconds");
                Thread.sleep(waiting() * 1000L);
                xmppManager.connect();
                waiting++;
            }
        } catch (final InterruptedException e) {
            // The failure callback is posted to the manager's handler rather than called on this
            // thread.
            xmppManager.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    xmppManager.getConnectionListener()
                            .reconnectionFailed(e);
                }
            });
        }
        isRunning = false;
        LogUtil.d("TAG", "reconnection thread is end");
    }

    /**
     * Delay in seconds by attempt count: 0 to 7 gives 10, 8 to 13 gives 60, 14 to 20 gives 300,
     * and above 20 gives 600. Example: the ninth attempt (waiting 8) sleeps 60 seconds.
     */
    private int waiting() {
        if (waiting > 20) {
            return 10 * 60;
        }

        if (waiting > 13) {
            return 5 * 60;
        }

        if (waiting > 7) {
            return 60;
        }

        return 10;
    }
    
}
