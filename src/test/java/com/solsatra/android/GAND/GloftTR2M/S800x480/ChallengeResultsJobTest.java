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

/** J32: the results of a challenge (36, layout 24); J27's restart of a challenge (action 20). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChallengeResultsJobTest {

	/** The result plate: frame 108 won, 109 lost. */
	private static int plate() throws Exception {
		return ((short[][][]) engine("charTable"))[24][13][6];
	}

	private static void go(int layout, int action, int state) throws Exception {
		press(layout, action);
		assertEquals(state, GameEngine.currentState);
	}

	@Test
	public void showsTheRunLostOrWonGrantsTheBonusOnAWinAndLeadsOn() throws Exception {
		savedGame(0x10, 1, 0x1e, 8); // challenge 1 unlocked
		launch();
		press(2, 4);
		press(23, 19);
		assertTrue(enterLevel());
		assertEquals(8, GameEngine.stage);
		// restart the challenge at once, from the pause menu
		GameWorld.player.posX = 700;
		key(KeyEvent.KEYCODE_BACK);
		press(5, 3);
		press(9, 20);
		assertEquals(100, GameWorld.player.posX);
		assertTrue(enterLevel());
		// its end before the last wave: lost
		reachEnd();
		liftStick();
		assertEquals(36, GameEngine.currentState);
		assertEquals(109, plate());
		assertEquals("0", shown(24, 20));
		// replay's question has no "no": back returns; so do the other questions and the shop
		go(24, 3, 26);
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(36, GameEngine.currentState);
		go(24, 4, 22);
		go(17, 5, 36);
		go(24, 2, 20);
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(36, GameEngine.currentState);
		// replayed to the end after wave 39 (the HUD's wave; no world code counts waves): won,
		// and leaving grants bonus 1
		go(24, 3, 26);
		press(21, 2);
		assertTrue(enterLevel());
		GameEngine.playerRank = 39;
		reachEnd();
		liftStick();
		assertEquals(108, plate());
		go(24, 4, 22);
		assertEquals(1, GLLib.loadRecord("THOR_THE_DARK_WORLD")[0x1c]);
	}
}
