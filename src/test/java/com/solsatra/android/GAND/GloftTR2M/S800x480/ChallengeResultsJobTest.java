package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static com.solsatra.android.GAND.GloftTR2M.S800x480.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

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
		// replayed: the wave and the score start again. 39 waves of 8 would take long, so the run
		// is put at wave 39 (38); its 8 enemies, each brought before the player, fall to button 1
		// (zone 6): the next wave comes back full and each blow scored
		go(24, 3, 26);
		press(21, 2);
		assertTrue(enterLevel());
		assertEquals(0, GameEngine.challengeWave);
		GameEngine.challengeWave = 38;
		GameWorld p = GameWorld.player;
		int blows = 0;
		for (int id = 1; id <= 8; id++) {
			GameWorld e = GameWorld.findById(id);
			e.moveTo(p.posX + 60, p.posY);
			for (int i = 0; i < 300 && GameEngine.defeatedCount < id; i++) {
				int dx = e.posX - p.posX;
				if (p.state == 0 && dx >= 0 && dx <= 90 && Math.abs(e.posY - p.posY) <= 40) {
					touch(MotionEvent.ACTION_DOWN, 737, 431);
					touch(MotionEvent.ACTION_MOVE, 737, 431);
					frames(1);
					touch(MotionEvent.ACTION_UP, 737, 431);
					blows++;
				}
				frames(1);
			}
		}
		assertEquals(39, GameEngine.challengeWave);
		assertEquals(blows, GameEngine.challengeHits);
		assertEquals(50, GameWorld.findById(2).getHealth());
		// then the end: won, the score and the count shown; leaving grants bonus 1
		reachEnd();
		liftStick();
		assertEquals(108, plate());
		assertEquals(blows + "", shown(24, 20));
		assertEquals("8", shown(24, 21));
		go(24, 4, 22);
		assertEquals(1, record()[0x1c]);
	}
}
