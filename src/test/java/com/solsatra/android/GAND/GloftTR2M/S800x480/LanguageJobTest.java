package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static com.solsatra.android.GAND.GloftTR2M.S800x480.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J7: a device language without texts opens the language screen at the first start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LanguageJobTest {

	@Test
	public void theFirstChoiceGoesToTheMenuALaterOneBackToOptionsBothSaved() throws Exception {
		Locale.setDefault(Locale.JAPANESE);
		launch();
		assertEquals(9, GameEngine.currentState);
		// French (button 15): saved in byte 1, then on to the main menu.
		tap(507, 118);
		assertTrue(until(6, 60));
		assertEquals(2, record()[1]);

		// From the options, German (button 16) leads back to the options.
		tap(580, 434);
		assertTrue(until(8, 30));
		tap(547, 120);
		assertTrue(until(9, 30));
		tap(347, 118);
		assertTrue(until(8, 60));
		assertEquals(1, record()[1]);
	}
}
