package app.platform.ui;

import app.platform.runtime.GameBase;

import android.app.Activity;
import android.view.View;

/**
 * The game's display: it puts a view on the activity's screen.
 */
public final class DisplayProvider {

	private final Activity activity;

	private DisplayProvider(Activity activity) {
		this.activity = activity;
	}

	public static Object get(GameBase midlet) {
		return new DisplayProvider(midlet);
	}

	public void setCurrent(View view) {
		activity.setContentView(view);
	}
}
