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

/** J14: the upgrade shop opened from the main menu (state 18, layout 13). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopJobTest {

	private static int sound() throws Exception {
		return SoundManager.getCurrentSound((Integer) GameRun.engine("soundChannel"));
	}

	/** Shows the shop again once the toast or notice the last tap opened is gone. */
	private static void settle() throws Exception {
		Thread.sleep(2100);
		GameRun.until(18, 10);
	}

	@Test
	public void buysOnlyTheNextTierWithEnoughCoinsSavesItAndLeadsToTheTabBarScreens() throws Exception {
		GameRun.savedGame(0x1c, 1); // bonus 1 earned in a challenge
		GameRun.launch();
		GameEngine.addCoins(400);
		press(2, 6);
		assertEquals(18, GameEngine.currentState);
		assertEquals("400", shown(13, 12));
		// armor, the tab it opens on: tier 1 for 100 coins
		press(13, 86);
		assertEquals(30, GameEngine.currentState);
		assertEquals(293, GameRun.engine("noticeText"));
		assertEquals(28, sound());
		assertEquals(1, GameWorld.armorLevel);
		byte[] saved = GameRun.record();
		assertEquals(1, saved[0x17]);
		assertEquals(300, GLLib.readInt(new byte[] { saved[0x15], saved[0x14], saved[0x13], saved[0x12] }, 0));
		settle();
		assertEquals("300", shown(13, 12));
		assertEquals(GLLib.getString(227), shown(13, 94));
		// tier 3 before tier 2: nothing happens
		press(13, 90);
		assertEquals(18, GameEngine.currentState);
		assertEquals(1, GameWorld.armorLevel);
		// items: a potion costs what its row shows (open point 7: shown from the weapon prices)
		press(13, 16);
		int price = Integer.parseInt(shown(13, 58));
		press(13, 38);
		assertEquals(1, (int) (Integer) GameRun.engine("itemA"));
		assertEquals(300 - price, (int) (Integer) GameRun.engine("coins"));
		settle();
		// weapon tier 1 for 100; then 250 for armor tier 2 is too much
		press(13, 14);
		press(13, 19);
		assertEquals(1, GameWorld.weaponLevel);
		settle();
		press(13, 15);
		press(13, 88);
		assertEquals(30, GameEngine.currentState);
		assertEquals(294, GameRun.engine("noticeText"));
		assertEquals(39, sound());
		assertEquals(1, GameWorld.armorLevel);
		settle();
		// bonuses: the earned one switches on and is saved, the others stay locked
		press(13, 17);
		press(13, 65);
		press(13, 67);
		assertEquals(1, GameRun.record()[0x1b]);
		assertEquals(GLLib.getString(34), shown(13, 65));
		// the tab bar (challenges, chapters, home), back and the back key
		press(13, 1);
		assertEquals(35, GameEngine.currentState);
		press(23, 27);
		press(13, 2);
		assertEquals(41, GameEngine.currentState);
		press(3, 14);
		for (int action : new int[] { 3, 109 }) {
			press(2, 6);
			press(13, action);
			assertEquals(6, GameEngine.currentState);
		}
		press(2, 6);
		GameRun.key(KeyEvent.KEYCODE_BACK);
		assertEquals(6, GameEngine.currentState);
	}
}
