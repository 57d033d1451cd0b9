package com.solsatra.android.GAND.GloftTR2M;

import android.view.View;

/**
 * Puts the system UI of the listener's activity back into low-profile mode.
 *
 */
final class HideUiRunnable implements Runnable {

	/**
	 * The listener of the UI visibility, which holds the activity.
	 */
	private UiVisibilityListener listener;

	/**
	 * Constructor.
	 *
	 * @param listener The system visibility listener.
	 */
	HideUiRunnable(final UiVisibilityListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		// Sets the visible flags and then low profile, so the final state is always low profile.
		listener.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		listener.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}

}
