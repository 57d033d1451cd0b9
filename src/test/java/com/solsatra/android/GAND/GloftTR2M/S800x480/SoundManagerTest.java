/*
 * Runs animation 0 of the test sheet through SoundManager by feeding update() times in
 * milliseconds, then checks the frame shown and whether it has finished.
 */
package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundManagerTest {

	/** Animation 0 of SpriteSheetTest.sheet(): frame 0 for 2 ticks, then frame 1 for 1 tick. */
	private final SoundManager player = new SoundManager(SpriteSheetTest.load(SpriteSheetTest.sheet()), 0, 0);
	/**
	 * One tick in milliseconds, by integer division.
	 */
	private final int tick = 1000 / FeatureFlags.frameRate;

	/** Time given to update moves the frame on at the next update. */
	private void play(int... steps) {
		for (int dt : steps) {
			player.update(dt);
		}
	}

	@Test
	public void anEndlessAnimationStepsThroughItsFramesByTheirTimesAndStartsAgain() {
		player.setAnimation(0, -1);
		// 2*tick-1 is one short of frame 0's 2 ticks, so the zero update after it still shows
		// frame 0.
		play(2 * tick - 1, 0);
		assertEquals(0, player.getCurrentFrame());
		// The extra 1 ms reaches 2*tick, so the next update moves to frame 1.
		play(1, tick);
		assertEquals(1, player.getCurrentFrame());
		// Frame 1's tick is spent, so a zero update wraps to frame 0.
		play(0);
		assertEquals(0, player.getCurrentFrame());
		assertFalse(player.isFinished());
	}

	@Test
	public void anAnimationPlayedOnceStopsOnItsLastFrame() {
		player.setAnimation(0, 1);
		play(2 * tick, tick, 0);
		assertTrue(player.isFinished());
		// Ten more ticks leave it on its last frame, 1.
		play(10 * tick, 0);
		assertEquals(1, player.getCurrentFrame());
	}
}
