/*
 * Column names of the notification table, used by the listener that inserts rows and by the
 * provider's id lookups.
 */
package com.snail.pushservice;

public interface SnailColumns {
	interface Notification {
		String ID = "id";
		String TITLE = "title";
		String CONTENT = "content";
		String EXPAND_MESSAGE = "expand_message";
		String CREATE_DATE = "create_date";
	}
}
