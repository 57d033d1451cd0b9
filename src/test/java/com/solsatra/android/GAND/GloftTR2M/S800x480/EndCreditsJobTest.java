package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static com.solsatra.android.GAND.GloftTR2M.S800x480.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J21: the end-of-game credits (43) after the last chapter's results. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EndCreditsJobTest {

	@Test
	public void theLastChapterEndsInTheCreditsWhoseBackIconLeadsToTheMenu() throws Exception {
		savedGame(0x10, 1, 0x1d, 7, 0x1f, 7); // a game saved at chapter 8
		launch();
		assertTrue(enterLevel());
		assertEquals(7, GameEngine.stage);
		reachEnd();
		liftStick();
		press(38, 1);
		assertEquals(43, GameEngine.currentState);
		// notice #137 for 2 s (of the clock), while the back icon (x 50-150) does nothing
		tap(100, 430);
		assertEquals(43, GameEngine.currentState);
		Thread.sleep(2100);
		frames(30);
		assertEquals(true, engine("titleReady"));
		tap(100, 430);
		assertTrue(until(6, 300));
	}
}
