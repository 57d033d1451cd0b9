package com.solsatra.android.GAND.GloftTR2M;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

/**
 * Switches the system UI back to low-profile mode some time after it became fully visible.
 */
final class UiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {

	/**
	 * The activity whose system UI is handled.
	 */
	final Activity activity;

	/**
	 * Constructor.
	 *
	 * @param activity The activity.
	 */
	UiVisibilityListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSystemUiVisibilityChange(int visibility) {
		// 0 means no flags are set, so the system UI is fully visible; other values are ignored.
		if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
			// run after a 3 second delay
			new Handler().postDelayed(new HideUiRunnable(this), 3000L);
		}
	}

}
