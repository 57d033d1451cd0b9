package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static com.solsatra.android.GAND.GloftTR2M.S800x480.GameRun.press;
import static com.solsatra.android.GAND.GloftTR2M.S800x480.GameRun.shown;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J13: challenge select (state 35, layout 23) of a game that has unlocked challenge 1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChallengeSelectJobTest {

	@Test
	public void browsesTheChallengesShowsTheRecordsAndStartsAnUnlockedRun() throws Exception {
		// challenges unlocked up to stage 8 (lastOpenChallenge); its best score 300 and best time 65 s
		GameRun.savedGame(0x1e, 8, 242, 1, 243, 44, 111, 65);
		GameRun.launch();
		press(2, 4);
		assertEquals(35, GameEngine.currentState);
		assertEquals(GLLib.getString(78), shown(23, 2));
		assertEquals("300", shown(23, 25));
		assertEquals("01:05", shown(23, 26));
		// challenge 2 is locked until lastOpenChallenge reaches 9: play does nothing
		press(23, 17);
		assertEquals(GLLib.getString(79), shown(23, 2));
		assertEquals(GLLib.getString(82), shown(23, 31));
		press(23, 19);
		assertEquals(35, GameEngine.currentState);
		// the tab bar, and back asks to quit the game (No comes back)
		press(23, 9);
		assertEquals(6, GameEngine.currentState);
		press(2, 4);
		press(23, 11);
		assertEquals(41, GameEngine.currentState);
		press(3, 15);
		press(23, 27);
		assertEquals(18, GameEngine.currentState);
		press(13, 1);
		GameRun.key(KeyEvent.KEYCODE_BACK);
		assertEquals(27, GameEngine.currentState);
		press(22, 13);
		assertEquals(35, GameEngine.currentState);
		// challenge 1 starts: loading, then the run once tapped
		press(23, 19);
		assertEquals(4, GameEngine.currentState);
		GameRun.tapUntil(16, 427, 300, 60);
		assertEquals(16, GameEngine.currentState);
		assertEquals(8, GameRun.engine("stage"));
	}
}
