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

/** J27: the restart panel (14, layout 9) opened from the pause menu, and its confirms (29). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RestartLevelJobTest {

	private static void restartPanel() throws Exception {
		key(KeyEvent.KEYCODE_BACK);
		press(5, 3);
		assertEquals(14, GameEngine.currentState);
	}

	@Test
	public void restartsTheLevelOrFromTheCheckpointOnceConfirmed() throws Exception {
		savedGame(0x10, 1);
		launch();
		assertTrue(enterLevel());
		// resume goes back to play, not to the opening scene that ran before
		restartPanel();
		press(9, 6);
		assertEquals(16, GameEngine.currentState);
		// quit leads to its question; back returns to the pause menu
		restartPanel();
		press(9, 8);
		assertEquals(15, GameEngine.currentState);
		press(10, 14);
		assertEquals(11, GameEngine.currentState);
		press(5, 2);
		// the player passes the checkpoint (20, 2): a long walk, so it is put there
		GameWorld p = GameWorld.player;
		p.posX = 820;
		p.posY = 100;
		frames(3);
		p.posX = 1000;
		p.posY = 260;
		restartPanel();
		press(9, 3);
		assertEquals(29, GameEngine.currentState);
		assertEquals(GLLib.getString(344), shown(29, 4));
		press(29, 5);
		assertEquals(14, GameEngine.currentState);
		press(9, 3);
		press(29, 2);
		assertEquals(16, GameEngine.currentState);
		assertEquals(820, p.posX);
		assertEquals(100, p.posY);
		// restart the level: its actors built anew from the start, its opening scene again
		restartPanel();
		press(9, 2);
		assertEquals(GLLib.getString(343), shown(29, 4));
		press(29, 2);
		assertEquals(17, GameEngine.currentState);
		assertEquals(100, GameWorld.player.posX);
		assertEquals(260, GameWorld.player.posY);
	}
}
