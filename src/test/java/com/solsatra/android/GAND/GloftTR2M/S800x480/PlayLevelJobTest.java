package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static com.solsatra.android.GAND.GloftTR2M.S800x480.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J23: play a level (state 16); J3: an interruption during play opens the pause menu 11. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayLevelJobTest {

	private static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;

	/** A finger held on the stick (lower left, its base at 195, 305) towards dx, dy for n frames, then lifted. */
	private static void stick(int dx, int dy, int n) {
		touch(DOWN, 195, 305);
		touch(MOVE, 195 + dx, 305 + dy);
		frames(n);
		touch(UP, 195 + dx, 305 + dy);
		frames(1);
	}

	/** The first enemy within the player's blow (90 px in front), or null. */
	private static GameWorld enemyInReach(GameWorld p) {
		for (GameWorld a : GameWorld.actors) {
			int dx = a == null ? -1 : p.isFlipped() ? p.posX - a.posX : a.posX - p.posX;
			if (dx >= 0 && dx <= 90 && a.kind == 1 && a.isActive() && Math.abs(a.posY - p.posY) <= 40) {
				return a;
			}
		}
		return null;
	}

	@Test
	public void theStickMovesTheButtonsFightAndPauseOpensTheMenu() throws Exception {
		// a new player taps to play: chapter 1 starts with its opening skipped, the world stepping once a frame
		launch();
		assertTrue(enterLevel());
		GameWorld p = GameWorld.player;
		stick(-100, 0, 5);
		assertEquals(70, p.posX);
		// the special power's button (9) lies where it is drawn, though no scene ran
		assertEquals(60, GameEngine.buttons[9].positionX);
		assertEquals(150, GameEngine.buttons[9].positionY);
		// its end, the results, then next: chapter 2 (stage 1) opens with its scene, paged on
		reachEnd();
		for (int i = 0; i < 200 && (Integer) engine("resultsPhase") < 5; i++) {
			frames(1);
		}
		liftStick();
		press(38, 1);
		press(15, 1);
		awaitPrompt();
		tap(427, 240);
		assertTrue(until(17, 30));
		assertTrue(enterLevel());
		assertTrue(GameEngine.isItemUnlocked(8));
		p = GameWorld.player;
		assertEquals(100, p.posX);
		// the scene leaves the player in state 10, where tilting steers it up and down (Y alone)
		assertEquals(10, p.state);
		GameEngine.setTouchPosition(3, 2);
		assertEquals(0, GameEngine.tiltX, 0);
		int y = p.posY;
		frames(5);
		assertTrue(p.posY > y);
		assertEquals(100, p.posX);
		GameEngine.setTouchPosition(0, 0);
		// a drag at the top left moves nothing; the stick (zone 11): left to the map's wall, where the player stops; then right
		touch(DOWN, 195, 75);
		touch(MOVE, 95, 75);
		frames(20);
		touch(UP, 95, 75);
		assertEquals(100, p.posX);
		stick(-100, 0, 20);
		assertEquals(40, p.posX);
		stick(100, 0, 55);
		assertTrue(p.posX > 350);
		// an enemy comes and strikes: 16 of the player's 100
		for (int i = 0; i < 200 && p.getHealth() == 100; i++) {
			frames(1);
		}
		assertEquals(84, p.getHealth());
		// CHARGE (button 1, zone 6) and FIRE (button 2, zone 7) tapped in turn: each blow takes 10 and counts on the combo; the third defeats it
		GameWorld e = null;
		for (int i = 0, blows = 0; i < 300 && (e == null || e.isActive()); i++) {
			GameWorld near = enemyInReach(p);
			if (near != null && p.state == 0) {
				e = near;
				int hp = e.getHealth(), combo = GameEngine.scoreTotal;
				if (blows++ % 2 == 0) {
					tap(737, 431);
				} else {
					tap(806, 345);
				}
				assertEquals(hp - 10, e.getHealth());
				assertEquals(combo + 1, GameEngine.scoreTotal);
			}
			frames(1);
		}
		assertTrue(!e.isActive());
		// it left a coin: walking onto it adds 5 coins
		GameWorld coin = GameWorld.entityList[0];
		assertEquals(-2, coin.kind);
		int coins = GameEngine.coins;
		for (int i = 0; i < 60 && GameEngine.coins == coins; i++) {
			int dx = coin.posX - p.posX, dy = coin.posY - p.posY, d = Math.max(1, GameWorld.distance(dx, dy));
			stick(100 * dx / d, 100 * dy / d, 1);
		}
		assertEquals(coins + 5, GameEngine.coins);
		// the full power gauge (zone 4) strikes every enemy on screen: the other one falls
		GameWorld other = GameWorld.findById(e.id == 1 ? 2 : 1);
		tap(60, 150);
		frames(3);
		assertEquals(0, other.getHealth());
		// the spent gauge draws its cover (anim 19) over its arc; the full one below shows its power button (13) in its own row
		Bitmap shot = Bitmap.createBitmap(854, 480, Bitmap.Config.ARGB_8888);
		view().draw(new Canvas(shot));
		assertEquals(0xFF303048, shot.getPixel(60, 175));
		assertEquals(0xFF6A1A6A, shot.getPixel(60, 240));
		// a blow taken ended state 10: tilt is not read
		assertEquals(0, p.state);
		GameEngine.setTouchPosition(3, 3);
		assertEquals(0, GameEngine.tiltY, 0);
		// the pause button (zone 0) opens the pause menu; resume comes back
		tap(815, 38);
		assertTrue(until(11, 10));
		press(5, 2);
		assertTrue(until(16, 10));
		assertTrue(GameEngine.isItemUnlocked(8));
		// J3: the activity paused and resumed during play: the pause menu
		game.pause();
		frames(5);
		game.resume();
		assertTrue(until(11, 10));
	}
}
