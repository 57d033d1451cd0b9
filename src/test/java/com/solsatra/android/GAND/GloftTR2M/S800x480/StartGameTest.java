/*
 * Launches the game through GameRun, then advances the paused main looper's clock and checks the
 * engine state, the drawn screen and the saved record at each stop. drawnPixels depends on the
 * launch having set GLLib.instance and the screen size.
 */
package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.solsatra.android.GAND.GloftTR2M.Start;

import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGameTest {

	/** Pixels of the shown frame that are not the black background. */
	private static int drawnPixels() {
		Bitmap shot = Bitmap.createBitmap(GLLib.screenWidth, GLLib.screenHeight, Bitmap.Config.ARGB_8888);
		GLLib.instance.view.layout(0, 0, GLLib.screenWidth, GLLib.screenHeight);
		GLLib.instance.view.draw(new Canvas(shot));
		int drawn = 0;
		// Samples every fourth pixel each way, so the thresholds count samples: an 800x480 screen
		// gives 200 x 120 = 24000 of them.
		for (int y = 0; y < shot.getHeight(); y += 4) {
			for (int x = 0; x < shot.getWidth(); x += 4) {
				drawn += shot.getPixel(x, y) != Color.BLACK ? 1 : 0;
			}
		}
		return drawn;
	}

	@Test
	public void theLauncherStartsTheEngineWhoseFramesRunTheBootAndTheSplash() throws Exception {
		// GameBase runs Start first; the game resumes once Start has configured the porting layer.
		Intent started = GameRun.start();
		assertEquals(Start.class.getName(), started.getComponent().getClassName());

		// The paused looper runs only the tasks due within this much virtual time, here half a
		// second of frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(GameEngine.initialized);
		assertEquals(2, GameEngine.currentState);
		assertTrue(drawnPixels() > 100);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		assertEquals(6, GameEngine.currentState);
		assertTrue(drawnPixels() > 1000);
		// the first start saved the defaults the next start reads: sliders at 172, volume 100
		ByteBuffer record = ByteBuffer.wrap(GameRun.record());
		// ByteBuffer reads big-endian by default; the ints sit at bytes 8 and 12, the volume is
		// the single byte at 4.
		assertEquals(172, record.getInt(8));
		assertEquals(172, record.getInt(12));
		assertEquals(100, record.get(4));
	}
}
