/*
 * Creates the Notification table, with its column names taken from SnailColumns: an autoincrement
 * id, text columns for title, content and expand message, and an integer creation date.
 */
package com.snail.pushservice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of SnailProvider: the Notification table.
 */
public class SnailDBHelper extends SQLiteOpenHelper {

	private static final String CREATE_NOTIFICATION = "create table Notification ("
			+ SnailColumns.Notification.ID + " integer primary key autoincrement, "
			+ SnailColumns.Notification.TITLE + " text, "
			+ SnailColumns.Notification.CONTENT + " text, "
			+ SnailColumns.Notification.EXPAND_MESSAGE + " text, "
			+ SnailColumns.Notification.CREATE_DATE + " integer)";

	public SnailDBHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_NOTIFICATION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and builds it again, so stored notifications are lost
		// on upgrade.
		db.execSQL("drop table if exists Notification");
		onCreate(db);
	}
}
