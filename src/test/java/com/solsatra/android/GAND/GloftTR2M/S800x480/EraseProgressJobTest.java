package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static com.solsatra.android.GAND.GloftTR2M.S800x480.GameRun.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * J17 erase progress. Its options button is hidden (menuItemEnabled is never set), so the screen
 * is opened as that button would open it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraseProgressJobTest {

	private static void erase() {
		GameEngine.setLevel(38);
		assertTrue(until(38, 30));
	}

	@Test
	public void cancelAndBackKeepTheProgressEraseZeroesItAndKeepsTheSettings() throws Exception {
		launch();
		tap(580, 434);
		assertTrue(until(8, 30));
		// A record with progress in every byte from 16 on (coins, unlocks, records...).
		byte[] saved = record();
		Arrays.fill(saved, 16, 296, (byte) 7);
		storeRecord(saved);
		erase();
		tap(542, 230);
		assertTrue(until(8, 30));
		erase();
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(until(8, 30));
		assertArrayEquals(saved, record());
		erase();
		tap(312, 230);
		assertTrue(until(6, 30));
		byte[] erased = record();
		assertArrayEquals(new byte[280], Arrays.copyOfRange(erased, 16, 296));
		// The settings are saved again on top: valid, sound on.
		assertEquals(1, erased[0]);
		assertEquals(1, erased[2]);
	}
}
