package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static com.solsatra.android.GAND.GloftTR2M.S800x480.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J25: the tutorial (state 31) at the points of the first level. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialJobTest {

	private static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;

	/**
	 * Walks right with the stick to the next point: a step of kind `type`, with its text (17) when
	 * `text` is given, then, when `act` is given, the step itself (31) that `act` does; play
	 * goes on (16).
	 */
	private static void lesson(int type, String text, Runnable act) throws Exception {
		walkRight(60);
		liftStick();
		assertEquals(type, GameEngine.tutorialType);
		if (text != null) {
			assertEquals(17, GameEngine.currentState);
			assertEquals("Tutorial: " + text, ((String[]) engine("textLines"))[0]);
			tapUntil(act == null ? 16 : 31, 427, 240, 5);
		}
		if (act != null) {
			assertEquals(31, GameEngine.currentState);
			frames(10);
			assertEquals(31, GameEngine.currentState);
			act.run();
		}
		assertTrue(until(16, 10));
	}

	@Test
	public void aNewPlayerIsTaughtEachStepInTheFirstLevelAndPlaysOn() throws Exception {
		launch();
		assertTrue(enterLevel());
		lesson(0, "touch the stick to move", () -> tap(150, 350));
		lesson(5, "tap the lower part of the screen", null);
		lesson(5, null, () -> tap(427, 400));
		lesson(7, "tap ACTION", () -> tap(770, 400));
		// button 23 (zone 8) is given for this step alone, with the stick and no CHARGE
		assertEquals(1 | 4 | 16 | 32 | 128, GameWorld.player.stats[6]);
		lesson(1, "tap CHARGE to strike", null);
		lesson(1, null, () -> tap(737, 431));
		lesson(8, "tap CHARGE again", () -> tap(737, 431));
		lesson(3, "tap POWER", () -> tap(60, 150));
		lesson(4, "hold POWER and swipe right", () -> {
			touch(DOWN, 60, 150);
			frames(1);
			touch(MOVE, 80, 150);
			frames(1);
			touch(UP, 80, 150);
		});
		// the last step leaves every button but 23; the stick walks on
		assertEquals(127, GameWorld.player.stats[6]);
		int x = GameWorld.player.posX;
		walkRight(10);
		assertTrue(GameWorld.player.posX > x + 40);
		assertEquals(16, GameEngine.currentState);
	}
}
