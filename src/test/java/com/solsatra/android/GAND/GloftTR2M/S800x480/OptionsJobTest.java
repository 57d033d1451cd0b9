package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static com.solsatra.android.GAND.GloftTR2M.S800x480.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J15 options, J18 Help & About, J19 help pages, J20 credits, and the tab bar of J15-J20. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsJobTest {

	/** The pixels of a band of the shown frame. */
	private static int[] band(int y, int h) {
		Bitmap shot = Bitmap.createBitmap(854, 480, Bitmap.Config.ARGB_8888);
		view().draw(new Canvas(shot));
		int[] px = new int[854 * h];
		shot.getPixels(px, 0, 854, 0, y, 854, h);
		return px;
	}

	private static void opens(int x, int y, int state) {
		tap(x, y);
		assertTrue(x + "," + y + " -> " + state, until(state, 30));
	}

	@Test
	public void eachOptionOpensItsScreenOrLinkAndBackComesBack() throws Exception {
		launch();
		// The tab bar of options, sound, language, Help & About, help and credits: challenges,
		// chapters, home, shop. Each screen is reached from the menu by its taps.
		int[][] paths = { { 580, 434 }, { 580, 434, 307, 120 }, { 580, 434, 547, 120 }, { 580, 434, 307, 200 },
				{ 580, 434, 307, 200, 427, 150 }, { 580, 434, 307, 200, 427, 230 } };
		int[][] tabs = { { 35, 410 }, { 41, 410 }, { 6, 0 }, { 18, 802 } };
		for (int[] path : paths) {
			for (int t = 0; t < 4; t++) {
				for (int i = 0; i < path.length; i += 2) {
					tap(path[i], path[i + 1]);
					frames(3);
				}
				opens(110 + 150 * t, 438, tabs[t][0]);
				if (tabs[t][1] > 0) {
					opens(tabs[t][1], 438, 6);
				}
			}
		}
		opens(580, 434, 8);
		// The links open the browser on the addresses of the settings.
		String[] links = { "307 http://127.0.0.1/policy", "547 http://127.0.0.1/support" };
		for (String l : links) {
			tap(Integer.parseInt(l.substring(0, 3)), 280);
			Intent view = shadowOf(game.get()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(l.substring(4), view.getDataString());
		}
		// The erase button is hidden (menuItemEnabled is never set): its place does nothing.
		tap(547, 200);
		frames(10);
		assertEquals(8, GameEngine.currentState);
		opens(547, 120, 9);
		opens(802, 438, 8);
		opens(307, 120, 10);
		opens(802, 438, 8);

		// Help & About: help pages turn with next and previous, back returns to the hub.
		opens(307, 200, 33);
		opens(427, 150, 21);
		int[] first = band(66, 40);
		tap(724, 358);
		assertFalse(java.util.Arrays.equals(first, band(66, 40)));
		tap(130, 358);
		assertTrue(java.util.Arrays.equals(first, band(66, 40)));
		opens(802, 438, 33);

		// Credits: the text scrolls up into the top of its window (y 80 to 180, above the flicker).
		opens(427, 230, 37);
		int[] start = band(80, 100);
		frames(200);
		assertFalse(java.util.Arrays.equals(start, band(80, 100)));
		opens(802, 438, 33);
		opens(802, 438, 8);
		opens(802, 438, 6);
	}
}
