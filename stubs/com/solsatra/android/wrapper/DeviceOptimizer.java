package com.solsatra.android.wrapper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Display;

/**
 * Stand-in for the wrapper's per-device tuning. Start gives it its lists of phones and
 * resolutions as unfilled build placeholders, so no device matches and nothing is tuned.
 */
public final class DeviceOptimizer {

	public static boolean enabled;

	public DeviceOptimizer(Context context, float step, String[] levels, String[] phones, String[] resolutions,
			String packageName) {
	}

	public static void apply(PackageManager packageManager, Display display) {
	}
}
