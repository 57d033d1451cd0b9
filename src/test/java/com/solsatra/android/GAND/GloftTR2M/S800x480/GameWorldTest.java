/*
 * Drives GameWorld without the Android loop, one updateWorld call per test frame, over a small map
 * with one enemy type. The tests check that walls stop the player and that blows follow the armour
 * and weapon tiers. They also check that death and the end cell change the screen state and that
 * scrambled ints decode back.
 */
package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameWorldTest {

	private GameWorld p;

	/** The collision map, one char per 40-px cell: '1' solid, '0' free, '2' the level's end. */
	private static void map(String... rows) {
		GameEngine.mapColumns = rows[0].length();
		GameEngine.mapRows = rows.length;
		GameEngine.mapWidth = GameEngine.mapColumns * 40;
		GameEngine.mapHeight = rows.length * 40;
		// For the 13-by-4 map used here the world is 520 by 160 px; each char minus '0' is its
		// cell's value, stored row by row.
		GameEngine.tileData = new byte[GameEngine.mapColumns * rows.length];
		for (int i = 0; i < GameEngine.tileData.length; i++) {
			GameEngine.tileData[i] = (byte) (rows[i / GameEngine.mapColumns].charAt(i % GameEngine.mapColumns) - '0');
		}
		FeatureFlags.wideTileIndices = false;
	}

	private static void frames(int n) {
		for (int i = 0; i < n; i++) {
			GameWorld.updateWorld();
		}
	}

	@Before
	public void level() {
		GameEngine.sprites = new SpriteSheet[83];
		for (int i = 0; i < GameEngine.buttons.length; i++) {
			GameEngine.buttons[i] = new SoundManager(null, 0, 0);
		}
		GameWorld.loadDefaults();
		GameWorld.removeAllActors();
		GameWorld.levelData = new int[] { 100 };
		GameWorld.cellGrid = new int[2][7];
		GameWorld.enemyHp = new int[53];
		GameWorld.enemyHp[1] = 30;
		GameWorld.enemyLimits = new int[53];
		GameWorld.enemyLimits[1] = 16;
		GameWorld.enemyIds = new int[53];
		GameWorld.enemyIds[1] = 5;
		GameWorld.weaponLevel = GameWorld.armorLevel = 0;
		GameEngine.itemA = GameEngine.itemB = 0;
		// Row 1 has a wall at column 7 (x 280 to 320); row 2 is free up to the end cell at column
		// 11 (x 440 to 480).
		map("1111111111111",
			"1000000100001",
			"1000000000021",
			"1111111111111");
		p = GameWorld.createFromData(0, new int[] { 0, 60, 60, 40, 0, 0 });
		GameWorld.startLevel();
		GameEngine.knobX = GameEngine.stickBaseX = 100;
		GameEngine.knobY = GameEngine.stickBaseY = 400;
	}

	@Test
	public void aSolidCellStopsThePlayerAndAFreeRowDoesNot() {
		// The knob held 100 px right of its base walks the player into the row-1 wall, so it stops
		// short of x 280.
		GameEngine.knobX = GameEngine.stickBaseX + 100;
		frames(60);
		assertTrue(p.posX < 280 && p.posX > 240);

		// y 100 is in row 2, which has no wall before the end cell.
		p.moveTo(60, 100);
		frames(40);
		assertTrue(p.posX > 280);
	}

	@Test
	public void blowsFollowTheTiersBoughtAndDeathOpensTheDefeatScreen() {
		GameWorld.armorLevel = 2;
		GameWorld e = GameWorld.createFromData(1, new int[] { 7, p.posX + 50, p.posY, 0, 0, 0 });
		e.setState(2);
		frames(16);
		// With armour tier 2 the player is expected to have lost 12 health over these 16 frames.
		assertEquals(100 - 12, p.getHealth());

		GameWorld.weaponLevel = 2;
		p.setState(0);
		p.setFacing(false);
		e.setState(0);
		e.moveTo(p.posX + 50, p.posY);
		p.setControl(15);
		p.update();
		// With weapon tier 2 one blow takes 20 of the enemy's 30.
		assertEquals(30 - 20, e.getHealth());

		p.stats[0] = 5;
		e.clearMotion();
		e.setState(2);
		e.moveTo(p.posX + 50, p.posY);
		frames(16);
		assertEquals(0, p.getHealth());
		// At zero health the next state is 39, the defeat screen.
		assertEquals(39, GameEngine.currentParam);

		GameEngine.itemA = 2;
		GameWorld.startLevel();
		// itemA 2 raises the maximum health from 100 to 200 at the next start.
		assertEquals(200, p.getMaxHealth());
	}

	@Test
	public void theLevelsEndOpensTheResults() {
		p.moveTo(400, 100);
		GameEngine.knobX = GameEngine.stickBaseX + 100;
		frames(10);
		// From column 10 the push right reaches the end cell, which sets 40, the results screen.
		assertEquals(40, GameEngine.currentParam);
	}

	@Test
	public void scrambledValuesComeBack() {
		for (int v : new int[] { 0, 1, -1, 99999, Integer.MIN_VALUE, Integer.MAX_VALUE }) {
			assertEquals(v, GameWorld.decodeValue(GameWorld.scrambleInt(v)));
		}
	}
}
