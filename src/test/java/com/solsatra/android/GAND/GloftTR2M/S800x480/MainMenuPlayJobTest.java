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

/** J10: a tap in the middle of the main menu plays; J6: back while the level loads shows a notice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuPlayJobTest {

	@Test
	public void aTapInTheMiddleLoadsTheSavedLevelAndAnotherTapStartsIt() throws Exception {
		launch();
		tap(427, 240);
		assertTrue(until(4, 30));
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(until(28, 30));
		tap(427, 310);
		assertTrue(until(4, 30));
		frames(200);
		assertEquals(4, GameEngine.currentState);
		awaitPrompt();
		tap(427, 240);
		frames(10);
		// play (16), here at once in the chapter's opening scene (17)
		assertTrue(GameEngine.currentState == 16 || GameEngine.currentState == 17);
		assertEquals("game started", 1, record()[16]);
	}
}
