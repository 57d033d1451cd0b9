package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static com.solsatra.android.GAND.GloftTR2M.S800x480.GameRun.press;
import static com.solsatra.android.GAND.GloftTR2M.S800x480.GameRun.shown;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J12: chapter select (state 41, layout 3) of a game whose chapter 1 is done. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChapterSelectJobTest {

	@Test
	public void browsesTheChaptersShowsTheRecordsAndPlaysAnUnlockedOne() throws Exception {
		// chapters unlocked up to 1 (lastOpenChapter); chapter 1's best score 1234 and best time 125 s
		GameRun.savedGame(0x1d, 1, 210, 0x04, 211, 0xD2, 79, 125);
		GameRun.launch();
		press(2, 3);
		assertEquals(41, GameEngine.currentState);
		assertEquals(GLLib.getString(70), shown(3, 3));
		assertEquals("1,234", shown(3, 29));
		assertEquals("02:05", shown(3, 30));
		press(3, 22);
		press(3, 22);
		// chapter 3 is locked: play does nothing
		assertEquals(GLLib.getString(72), shown(3, 3));
		press(3, 24);
		assertEquals(41, GameEngine.currentState);
		// the tab bar
		press(3, 15);
		assertEquals(35, GameEngine.currentState);
		press(23, 11);
		press(3, 14);
		assertEquals(6, GameEngine.currentState);
		press(2, 3);
		assertEquals(41, GameEngine.currentState);
		// chapter 2 plays: saved as the last chapter, loading, then the level once tapped
		press(3, 22);
		press(3, 24);
		assertEquals(4, GameEngine.currentState);
		assertEquals(1, GameRun.record()[0x1f]);
		GameRun.tapUntil(16, 427, 300, 60);
		assertEquals(16, GameEngine.currentState);
		assertEquals(1, GameRun.engine("stage"));
	}
}
