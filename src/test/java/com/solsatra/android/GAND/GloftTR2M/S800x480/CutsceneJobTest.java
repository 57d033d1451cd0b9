package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static com.solsatra.android.GAND.GloftTR2M.S800x480.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J24: a level starts with its script 0, the intro dialogue (state 17); taps page it on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CutsceneJobTest {

	@Test
	public void theIntroShowsItsLinesPageByPageThenThePlayHasItsHud() throws Exception {
		// a game started before: tap to play chapter 1, tap through the loading screen
		savedGame(0x10, 1);
		launch();
		tapUntil(17, 427, 240, 90);
		assertTrue(until(17, 10));
		// lines 0 to 2 of the stage's text part (2), without their two style digits; no HUD
		String[] lines = (String[]) engine("textLines");
		assertEquals(GLLib.getString(2 << 10).substring(2).trim(), lines[0]);
		assertEquals(GLLib.getString(2 << 10 | 2).substring(2).trim(), lines[2]);
		assertFalse(GameEngine.isItemUnlocked(8));
		assertTrue(GameWorld.player.hasFlag(2048));
		// the pause button opens the pause menu, whose resume comes back to the dialogue
		tap(815, 38);
		assertTrue(until(11, 10));
		press(5, 2);
		assertTrue(until(17, 10));
		// taps page on, line by line, back to play
		int taps = 0;
		for (; taps < 12 && GameEngine.currentState == 17; taps++) {
			tap(427, 300);
		}
		assertEquals(3, engine("sequenceIndex"));
		assertTrue(taps >= 3);
		assertTrue(until(16, 10));
		frames(3);
		// the script ran on: the HUD is on (op 118) and the cut-scene flag is gone
		assertFalse(GameEngine.isAnyScriptRunning());
		assertTrue(GameEngine.isItemUnlocked(8));
		assertFalse(GameWorld.player.hasFlag(2048));
	}
}
