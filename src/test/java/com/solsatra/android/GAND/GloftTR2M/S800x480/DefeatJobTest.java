package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static com.solsatra.android.GAND.GloftTR2M.S800x480.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J31: defeat (39, layout 11), its shop (25, layout 20) and its quit question (34, layout 12). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DefeatJobTest {

	/** The player stands by the first enemy (700, 140), which strikes until it falls. */
	private static void defeated() {
		GameWorld.player.posX = 660;
		GameWorld.player.posY = 120;
		assertTrue(until(39, 600));
		assertEquals(0, GameWorld.player.getHealth());
	}

	private static void go(int layout, int action, int state) throws Exception {
		press(layout, action);
		assertEquals(state, GameEngine.currentState);
	}

	@Test
	public void continueRaisesThePlayerAndTheOtherWaysLeadToShopMenuAndChapters() throws Exception {
		savedGame(0x10, 1);
		launch();
		assertTrue(enterLevel());
		defeated();
		// continue: full health, one continue more for the results
		go(11, 19, 16);
		assertEquals(100, GameWorld.player.getHealth());
		assertEquals(1, engine("continuesUsed"));
		defeated();
		go(11, 4, 25);
		go(20, 2, 39);
		go(11, 6, 34);
		go(12, 7, 39);
		go(11, 6, 34);
		go(12, 5, 39);
		go(11, 6, 34);
		go(12, 6, 25);
		go(20, 3, 34);
		press(12, 4);
		assertTrue(until(6, 300));
		// again, and this time to the chapters
		assertTrue(enterLevel());
		defeated();
		press(11, 18);
		assertTrue(until(41, 300));
	}
}
