package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static com.solsatra.android.GAND.GloftTR2M.S800x480.GameRun.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * J29 the results of a finished chapter (40, layout 38) and J30 the screens after it: shop 20
 * (layout 15), back to the menu 22/23 (17/18), replay 24/26 (19/21).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelCompleteJobTest {

	private static int phase() throws Exception {
		return (Integer) engine("resultsPhase");
	}

	private static void go(int layout, int action, int state) throws Exception {
		press(layout, action);
		assertEquals(state, GameEngine.currentState);
	}

	@Test
	public void theResultsCountAddCoinsUnlockAndSaveThenLeadToTheNextLevel() throws Exception {
		savedGame(0x10, 1);
		launch();
		assertTrue(enterLevel());
		reachEnd();
		assertEquals(40, GameEngine.currentState);
		// the rows count up alone: 0 defeated, time bonus 500, 0 combo, 500 for no continue
		for (int i = 0; i < 200 && phase() < 5; i++) {
			frames(1);
		}
		liftStick();
		assertArrayEquals(new int[] { 0, 500, 0, 500, 1000 }, (int[]) engine("entryValues"));
		assertEquals(1000, GameEngine.coins);
		// the goal stars reached (time, damage) stand on frame 71, the others on 65
		int[][] stars = (int[][]) engine("entryFlags");
		assertEquals(65, stars[0][3]);
		assertEquals(71, stars[1][3]);
		assertEquals(71, stars[3][3]);
		byte[] saved = record();
		assertEquals("chapter 2 unlocked", 1, saved[0x1d]);
		assertEquals(1000, saved[0x14] << 8 & 0xff00 | saved[0x15] & 0xff);
		// back only tells; each question's no comes back
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(283, engine("dialogParam"));
		go(28, 2, 40);
		go(38, 2, 24);
		go(19, 5, 40);
		go(38, 3, 22);
		go(17, 5, 40);
		go(38, 1, 20);
		go(15, 2, 26);
		go(21, 5, 20);
		go(15, 3, 23);
		go(18, 5, 20);
		// next level: chapter 2 loads, saved as the level to continue
		go(15, 1, 4);
		assertEquals(1, record()[0x1f]);
		assertTrue(enterLevel());
		reachEnd();
		// lifting the finger as a goal star appears skips the count at once
		for (int i = 0; i < 100 && (!(Boolean) engine("revealReady") || ((byte[]) engine("starState"))[1] != 1); i++) {
			frames(1);
		}
		assertEquals(1, ((byte[]) engine("starState"))[1]);
		liftStick();
		assertEquals(5, phase());
		assertEquals(2000, GameEngine.coins);
		// replay: yes starts chapter 2 again from its start
		go(38, 2, 24);
		press(19, 4);
		assertEquals(100, GameWorld.player.posX);
		assertTrue(enterLevel());
		// menu: yes goes back to the main menu
		reachEnd();
		liftStick();
		go(38, 3, 22);
		press(17, 4);
		assertTrue(until(6, 300));
	}
}
