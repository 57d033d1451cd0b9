/*
 * Creates Start as a Robolectric activity and checks that onCreate alone launches the game base,
 * copies the manifest's meta-data into static settings and finishes the activity.
 */
package com.solsatra.android.GAND.GloftTR2M;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.platform.runtime.GameBase;
import app.platform.ui.DisplayConfig;
import com.solsatra.android.wrapper.WrapperConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startConfiguresThePortingLayerAndFinishes() {
		// Clears the shared static flag so the later check proves this create set it.
		GameBase.launched = false;
		Start start = Robolectric.buildActivity(Start.class).create().get();

		assertTrue(start.isFinishing());
		assertTrue(GameBase.launched);
		// read from the manifest's meta-data
		assertEquals("TR2M", GameBase.igpCode);
		assertEquals("GAND", GameBase.platformCode);
		assertTrue(WrapperConfig.fullscreen);
		assertTrue(DisplayConfig.keepAspect);
		assertEquals(-7, DisplayConfig.leftSoftKey);
		assertEquals(-8, DisplayConfig.rightSoftKey);
	}
}
