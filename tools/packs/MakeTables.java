// Run from the project root: javac -d /tmp/packs tools/packs/*.java && java -cp /tmp/packs MakeTables

import java.io.File;

/**
 * Pack "/6": the game tables of step 54, readArray(0..31), int[] except 3, 28 and 30 (int[][]).
 * Read by the code: 0 levelData ([0] = full health per HUD ring), 3 cellGrid (one row per power
 * gauge, column 6 = the gauge's cap), and per actor kind (0..52) 26 enemyHp (above 0 = an enemy),
 * 31 enemyLimits (damage of its blow) and 25 enemyIds (coins it drops). The other tables are
 * loaded but not read; they hold per-kind animation ids (the ones GameWorld plays) and per-stage
 * values so that every entry is a plain, sized array.
 */
public class MakeTables {
	static final int KINDS = 53, STAGES = 11;
	/** The enemy kinds of the levels: kind, hit points, blow damage, coins. */
	static final int[][] ENEMIES = { { 1, 30, 16, 5 }, { 10, 50, 20, 10 } };

	public static void main(String[] args) throws Exception {
		int[] hp = new int[KINDS], blow = new int[KINDS], coins = new int[KINDS];
		for (int[] e : ENEMIES) {
			hp[e[0]] = e[1];
			blow[e[0]] = e[2];
			coins[e[0]] = e[3];
		}
		int[][] gauges = new int[3][];
		for (int g = 0; g < 3; g++) {
			// column 0 the gauge, 6 its cap (hits fill it by 1 to 3 each)
			gauges[g] = new int[] { g, 0, 0, 0, 0, 0, 30 };
		}
		int[] edgeRight = new int[STAGES];
		for (int s = 0; s < STAGES; s++) {
			edgeRight[s] = MakeLevels.COLS * 40;
		}
		Pack p = new Pack();
		p.addArray(new int[] { 100 }); // 0 levelData
		p.addArray(new int[] { 0, 0, 0 }); // 1 ammoCounts, per gauge
		p.addArray(new int[] { 0 }); // 2 (not read)
		p.addArray(gauges); // 3 cellGrid
		p.addArray(perKind(40, 0)); // 4 defaultFrames: idle
		p.addArray(perKind(40, 0)); // 5 animTableDefault
		p.addArray(new int[] { 0, 0, 0 }); // 6 costs, per gauge
		p.addArray(perKind(41, 1)); // 7 animTableA: walk
		p.addArray(new int[STAGES]); // 8 levelStats, per stage
		p.addArray(new int[STAGES]); // 9 penaltyTable, per stage
		p.addArray(perKind(43, 2)); // 10 fireFrames: blow
		p.addArray(perKind(43, 2)); // 11 animTableG
		p.addArray(perKind(41, 1)); // 12 jumpFrames
		p.addArray(perKind(41, 1)); // 13 animTableH
		p.addArray(perKind(40, 0)); // 14 frameIds
		p.addArray(perKind(44, 3)); // 15 animTableB: hurt
		p.addArray(perKind(2, 2)); // 16 animDelays: ticks
		p.addArray(perKind(44, 3)); // 17 animTableD
		p.addArray(new int[STAGES]); // 18 edgeLeft, per stage
		p.addArray(perKind(45, 3)); // 19 animTableE: down
		p.addArray(edgeRight); // 20 edgeRight, per stage
		p.addArray(perKind(40, 0)); // 21 animTableC
		p.addArray(perKind(45, 3)); // 22 deathFrames
		p.addArray(perKind(45, 3)); // 23 animTableF
		p.addArray(new int[KINDS]); // 24 enemyX
		p.addArray(coins); // 25 enemyIds: coins dropped
		p.addArray(hp); // 26 enemyHp
		p.addArray(new int[KINDS]); // 27 enemyY
		p.addArray(new int[STAGES][0]); // 28 entryLinks, per stage
		p.addArray(new int[KINDS]); // 29 enemyState
		p.addArray(new int[STAGES][0]); // 30 exitLinks, per stage
		p.addArray(blow); // 31 enemyLimits: blow damage
		p.write(new File("src/main/assets/6"));
	}

	/** Per kind: the player's value for kind 0, the enemies' for the enemy kinds, else 0. */
	static int[] perKind(int player, int enemy) {
		int[] a = new int[KINDS];
		a[0] = player;
		for (int[] e : ENEMIES) {
			a[e[0]] = enemy;
		}
		return a;
	}
}
