/*
 * Content provider over one SQLite notification table. The UriMatcher sorts URIs into the whole
 * table ("Notification") or one row ("Notification/<number>"), and each operation takes the table
 * name from the first path segment, so the path must equal the table name. The database is opened
 * once in onCreate and that handle serves every call. A URI matching neither pattern gets null or
 * 0 back and changes nothing.
 */
package com.snail.pushservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.snail.util.SnailUtil;

public class SnailProvider extends ContentProvider {
	private static final String PATH = "Notification";
	private static final String AUTHORITY = SnailUtil.getAppPackage() + ".pushservice.provider";
	public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
	private static final int NOTIFICATION_DIR = 0;
	private static final int NOTIFICATION_ITEM = 1;
	private static UriMatcher uriMatcher;
	private static final String DB_NAME = "snail_push.db";
	/**
	 * Schema version handed to SnailDBHelper.
	 */
	private static final int VERSION = 3;
	
	private SnailDBHelper dbHelper;
	private SQLiteDatabase db;
	
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, PATH, NOTIFICATION_DIR);
		// "#" matches only a numeric segment, so "Notification/abc" matches neither pattern.
		uriMatcher.addURI(AUTHORITY, PATH + "/#", NOTIFICATION_ITEM);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int deletedRows = 0;
		switch (uriMatcher.match(uri)) {
			case NOTIFICATION_DIR:
				String directory = uri.getPathSegments().get(0);
				deletedRows = db.delete(directory, selection, selectionArgs);
				break;
			case NOTIFICATION_ITEM:
				String contract = uri.getPathSegments().get(0);
				String id = uri.getPathSegments().get(1);
				// For a single row the caller's selection is ignored and replaced by an id match
				// on the second segment; e.g. deleting ".../Notification/7" removes the row whose
				// id is 7.
				deletedRows = db.delete(contract, SnailColumns.Notification.ID + " = ?",
						new String[]{id});
				break;
		}
		return deletedRows;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		switch (uriMatcher.match(uri)) {
			case NOTIFICATION_DIR:
				// The MIME types follow the Android dir/item convention, with the authority and
				// path in the subtype.
				type = "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + PATH;
				break;
			case NOTIFICATION_ITEM:
				type = "vnd.android.cursor.item/vnd." + AUTHORITY + "." + PATH;
				break;
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri uriReturn = null;
		switch (uriMatcher.match(uri)) {
			case NOTIFICATION_DIR:
			// Both patterns insert into the table. An id in an item URI is ignored, and the new
			// row id, or -1 on failure, is appended to the returned URI.
			case NOTIFICATION_ITEM:
				String contract = uri.getPathSegments().get(0);
				long id = db.insert(contract, null, values);
				uriReturn = Uri.parse("content://" + AUTHORITY + "/" + PATH + "/" + id);
				break;
		}
		return uriReturn;
	}

	@Override
	public boolean onCreate() {
		dbHelper = new SnailDBHelper(getContext(), DB_NAME, null, VERSION);
		// Opened once; every operation below uses this handle.
		db = dbHelper.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		switch (uriMatcher.match(uri)) {
			case NOTIFICATION_DIR:
				String directionDir = uri.getPathSegments().get(0);
				cursor = db.query(directionDir, projection, selection, selectionArgs, null, null,
						sortOrder);
				break;
			case NOTIFICATION_ITEM:
				String contractItem = uri.getPathSegments().get(0);
				String id = uri.getPathSegments().get(1);
				cursor = db.query(contractItem, projection, SnailColumns.Notification.ID + " = ?",
						new String[]{id}, null, null, sortOrder);
				break;
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int updatedRows = 0;
		switch (uriMatcher.match(uri)) {
			case NOTIFICATION_DIR:
				String directory = uri.getPathSegments().get(0);
				updatedRows = db.update(directory, values, selection, selectionArgs);
				break;
			// As in delete, an item URI replaces the caller's selection with an id match.
			case NOTIFICATION_ITEM:
				String contract = uri.getPathSegments().get(0);
				String id = uri.getPathSegments().get(1);
				updatedRows = db.update(contract, values, SnailColumns.Notification.ID + " = ?",
						new String[]{id});
				break;
		}
		return updatedRows;
	}

}
