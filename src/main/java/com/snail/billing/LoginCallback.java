/*
 * The game's sign-in callback, kept in ImportParams and called with the account and the pwd.
 */
package com.snail.billing;

public interface LoginCallback {
	void onLoginCallback(String account, String pwd);
}
