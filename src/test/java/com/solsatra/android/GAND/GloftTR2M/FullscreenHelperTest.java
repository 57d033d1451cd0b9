/*
 * Tests that FullscreenHelper.enableLowProfile puts the decor view into low-profile mode and, when
 * the system UI becomes visible, restores that flag exactly three seconds later on Robolectric's
 * paused main looper, also for a second activity of the same class.
 */
package com.solsatra.android.GAND.GloftTR2M;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullscreenHelperTest {

	@Test
	public void lowProfileIsSetAndSetAgainThreeSecondsAfterTheSystemUiShows() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View decor = activity.getWindow().getDecorView();

		FullscreenHelper.enableLowProfile(activity);
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());

		// The system shows its UI: the flags clear and the listener hears of it.
		decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
		// At 2999 ms the delayed restore has not run yet, so the flag stays visible; one more
		// millisecond reaches the 3000 ms mark.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
		assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());
	}

	@Test
	public void aRecreatedActivityOfTheSameClassGetsItsOwnWindowBackToLowProfile() {
		// A first activity is set up and left behind, so the test shows the later call acts on the
		// recreated activity's own window rather than the earlier one.
		FullscreenHelper.enableLowProfile(Robolectric.buildActivity(Activity.class).setup().get());
		Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
		View decor = recreated.getWindow().getDecorView();

		FullscreenHelper.enableLowProfile(recreated);
		decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());
	}
}
