package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static com.solsatra.android.GAND.GloftTR2M.S800x480.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J26 pause (11, layout 5), J19 help in game (19, layout 14), J28 quit to the main menu (15, layout 10). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PauseJobTest {

	private static void at(int state) {
		frames(2);
		assertEquals(state, GameEngine.currentState);
	}

	@Test
	public void pauseResumesAndLeadsToItsScreensAndQuitReturnsToTheMainMenu() throws Exception {
		savedGame(0x10, 1);
		launch();
		assertTrue(enterLevel());
		// back opens the pause menu, and back goes back to play
		key(KeyEvent.KEYCODE_BACK);
		at(11);
		key(KeyEvent.KEYCODE_BACK);
		at(16);
		key(KeyEvent.KEYCODE_BACK);
		// sound settings and back
		press(5, 17);
		at(12);
		press(8, 15);
		at(11);
		// help: its pages, then back to the pause menu
		press(5, 15);
		at(19);
		assertEquals(GLLib.getString(140), shown(14, 16));
		press(14, 13);
		assertEquals(GLLib.getString(141), shown(14, 16));
		press(14, 23);
		at(11);
		// support opens URL-SUPPORT in the browser
		press(5, 16);
		assertEquals("http://127.0.0.1/support", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		at(11);
		// quit: no goes back, the restart panel is one tap away, then yes leaves for the menu
		press(5, 4);
		at(15);
		press(10, 19);
		at(11);
		press(5, 4);
		press(10, 5);
		at(14);
		press(9, 16);
		at(11);
		press(5, 4);
		press(10, 18);
		assertTrue(until(6, 300));
	}
}
