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

/** J33: the notice (state 28), the toast (30) and the yes/no confirm (29). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoticeJobTest {

	@Test
	public void noticesCloseOnOkOrBackToastsOnATapOrAfterTwoSecondsConfirmsOnBack() throws Exception {
		GameRun.launch();
		press(2, 6);
		// the shop's bonus info: a notice over the shop
		press(13, 17);
		press(13, 80);
		assertEquals(28, GameEngine.currentState);
		assertEquals(GLLib.getString(312), shown(28, 4));
		press(28, 2);
		assertEquals(18, GameEngine.currentState);
		press(13, 81);
		GameRun.key(KeyEvent.KEYCODE_BACK);
		assertEquals(18, GameEngine.currentState);
		// buying without coins: the toast says so until a tap, or for 2 s
		press(13, 15);
		press(13, 86);
		assertEquals(30, GameEngine.currentState);
		GameRun.tap(427, 300);
		assertEquals(18, GameEngine.currentState);
		press(13, 86);
		GameRun.frames(10);
		assertEquals(30, GameEngine.currentState);
		Thread.sleep(2000);
		GameRun.frames(3);
		assertEquals(18, GameEngine.currentState);
		// in a level: pause, restart panel, "restart the level?" and back
		press(13, 2);
		press(3, 24);
		GameRun.tapUntil(16, 427, 300, 60);
		GameRun.tap(815, 37);
		assertEquals(11, GameEngine.currentState);
		press(5, 3);
		press(9, 2);
		assertEquals(29, GameEngine.currentState);
		GameRun.key(KeyEvent.KEYCODE_BACK);
		assertEquals(14, GameEngine.currentState);
	}
}
