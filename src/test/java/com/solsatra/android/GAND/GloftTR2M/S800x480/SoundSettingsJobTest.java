package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static com.solsatra.android.GAND.GloftTR2M.S800x480.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * J16 sound settings: the sliders follow a tap or a drag, the switch turns sound off and on, and
 * J34: what the screen saves (volumes, slider places) is what loadProgress reads back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundSettingsJobTest {

	private static ByteBuffer record() {
		return ByteBuffer.wrap(GameRun.record());
	}

	private static void opens(int x, int y, int state) {
		tap(x, y);
		assertTrue(until(state, 30));
	}

	@Test
	public void slidersAndSwitchChangeTheSavedVolumes() throws Exception {
		launch();
		opens(580, 434, 8);
		opens(307, 120, 10);
		// A tap on the music row puts the knob at 500, 80 px along the 420..626 track.
		tap(500, 129);
		// Dragging the effects knob from its right end to 480: saved on release.
		touch(MotionEvent.ACTION_DOWN, 600, 209);
		frames(2);
		for (int x = 580; x >= 480; x -= 20) {
			touch(MotionEvent.ACTION_MOVE, x, 209);
			frames(1);
		}
		touch(MotionEvent.ACTION_UP, 480, 209);
		frames(3);
		ByteBuffer r = record();
		assertEquals(60, r.getInt(8));
		assertEquals(80, r.getInt(12));
		assertEquals(60 * 100 / 206, r.get(4));
		assertEquals(80 * 100 / 206, r.get(5));

		// The switch: off zeroes the sliders, on brings them back.
		tap(427, 320);
		assertEquals(0, record().getLong(8));
		tap(427, 320);
		assertEquals(60, record().getInt(8));
		assertEquals(80, record().getInt(12));
		opens(802, 438, 8);
		assertEquals(1, record().get(2));

		// A language choice saves and reloads the record; the knobs are back where they were.
		opens(547, 120, 9);
		tap(187, 118);
		assertTrue(until(6, 60));
		opens(580, 434, 8);
		opens(307, 120, 10);
		Bitmap shot = Bitmap.createBitmap(854, 480, Bitmap.Config.ARGB_8888);
		view().draw(new Canvas(shot));
		assertEquals(0xFFFFFFFF, shot.getPixel(517, 130));
		assertEquals(0xFFFFFFFF, shot.getPixel(497, 210));
		assertEquals(0xFF404040, shot.getPixel(600, 210));
	}
}
