package com.android.util;

import android.content.Context;

import com.android.os.MyEngine;

/**
 * Looks resources up by name in the app's package. An unknown or null name gives 0.
 */
public class ResUtil {

	public static int getLayoutId(String name) {
		return getId(name, "layout");
	}

	public static int getViewId(String name) {
		return getId(name, "id");
	}

	public static int getDrawableId(String name) {
		return getId(name, "drawable");
	}

	/** The text of the string resource, null when there is none by that name. */
	public static String getString(String name) {
		int id = getId(name, "string");
		// Checked first, because getString(0) throws for a missing resource.
		return id == 0 ? null : MyEngine.getEngine().getApplicationContext().getString(id);
	}

	private static int getId(String name, String type) {
		if (name == null) {
			return 0;
		}
		Context context = MyEngine.getEngine().getApplicationContext();
		// getIdentifier gives 0 for an unknown name or type, and getString turns that 0 into null.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
