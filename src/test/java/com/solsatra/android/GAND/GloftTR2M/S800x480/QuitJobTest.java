/*
 * Drives the quit question on the main menu: back from state 6 opens 27, the tap at 542,270
 * returns to 6, and the tap at 312,270 finishes the activity.
 */
package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static com.solsatra.android.GAND.GloftTR2M.S800x480.GameRun.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J11: back on the main menu asks to quit; no returns, yes ends the activity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuitJobTest {

	@Test
	public void noReturnsToTheMenuAndYesEndsTheActivity() throws Exception {
		launch();
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(until(27, 30));
		tap(542, 270);
		assertTrue(until(6, 30));
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(until(27, 30));
		// Showing the question must not finish the activity; only the second tap does.
		assertFalse(game.get().isFinishing());
		tap(312, 270);
		assertTrue(game.get().isFinishing());
	}
}
