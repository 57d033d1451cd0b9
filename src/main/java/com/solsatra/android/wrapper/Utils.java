package com.solsatra.android.wrapper;

import android.content.Context;

/**
 * The game activity's context, for code that has no other way to reach it.
 */
public final class Utils {

	private static Context context;

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context c) {
		context = c;
	}
}
