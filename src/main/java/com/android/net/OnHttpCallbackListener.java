package com.android.net;

/**
 * Gets all sessions of one request together, only when all succeeded.
 */
public interface OnHttpCallbackListener {
	/** Called on the main thread with the very array given to HttpApp.request(). */
	void onHttpCallback(HttpSession... sessions);
}
