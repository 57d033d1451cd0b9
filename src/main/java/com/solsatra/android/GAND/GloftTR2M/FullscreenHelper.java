package com.solsatra.android.GAND.GloftTR2M;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Utilities to switch the system UI of an activity to low-profile mode and back.
 *
 */
public final class FullscreenHelper {


	/**
	 * Shared across activities and rebuilt whenever another activity instance asks, so a
	 * recreated activity of the same class gets a listener bound to itself.
	 */
	private static View.OnSystemUiVisibilityChangeListener listener = null;

	/**
	 * Switches the system UI to low-profile mode and keeps it there.
	 *
	 * @param activity
	 *            Activity.
	 */
	public static void enableLowProfile(Activity activity) {
		try {
			// The low-profile flag and the visibility listener exist only from API 11; older
			// versions do nothing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

				if (listener == null || ((UiVisibilityListener) listener).activity != activity) {
					// re-applies low-profile mode when the system UI becomes visible again
					listener = new UiVisibilityListener(activity);
				}
				activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(listener);
			}
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Removes the listener and restores the normal system UI.
	 *
	 * @param activity
	 *            Activity.
	 */
	public static void disableLowProfile(Activity activity) {
		// Clears the listener first, so restoring the visible state does not schedule another
		// hide.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
				activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			} catch (Exception e) {
				// ignored
			}
		}
	}
	
}
