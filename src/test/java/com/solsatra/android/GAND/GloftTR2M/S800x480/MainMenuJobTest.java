package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static com.solsatra.android.GAND.GloftTR2M.S800x480.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J9 title, J10 main menu, J22 more games. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuJobTest {

	@Test
	public void eachMenuButtonOpensItsScreenAndNewGameStartsAgain() throws Exception {
		launch();
		assertEquals(6, GameEngine.currentState);
		// The title passed straight on to the menu.
		assertEquals(5, GameEngine.lastLevel);

		// button x, y -> screen, and where that screen's way home is (home tab, back, select key)
		int[][] buttons = { { 120, 434, 41, 410 }, { 350, 434, 35, 410 }, { 580, 434, 8, 802 }, { 770, 434, 18, 802 },
				{ 780, 48, 74, 0 } };
		for (int[] b : buttons) {
			tap(b[0], b[1]);
			assertTrue("button " + b[0] + "," + b[1], until(b[2], 30));
			if (b[3] == 0) {
				key(KeyEvent.KEYCODE_DPAD_CENTER);
			} else {
				tap(b[3], 438);
			}
			assertTrue(until(6, 30));
		}
		// More games again, left with back.
		tap(780, 48);
		assertTrue(until(74, 30));
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(until(6, 30));

		// New game asks first: no keeps the menu; back closes the question, the next back asks to quit.
		tap(74, 48);
		tap(507, 328);
		frames(10);
		assertEquals(6, GameEngine.currentState);
		tap(74, 48);
		key(KeyEvent.KEYCODE_BACK);
		frames(10);
		assertEquals(6, GameEngine.currentState);
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(until(27, 30));
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(until(6, 30));

		// Yes starts again from chapter 1: the level and the chapters reached are saved as 0.
		byte[] saved = record();
		saved[29] = saved[31] = 3;
		storeRecord(saved);
		tap(74, 48);
		tap(347, 328);
		assertTrue(until(4, 30));
		byte[] record = record();
		assertEquals("level", 0, record[31]);
		assertEquals("chapters", 0, record[29]);
	}
}
