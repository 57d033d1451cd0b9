// Run from the project root: javac -d /tmp/packs tools/packs/*.java && java -cp /tmp/packs MakeLevels

import java.io.File;

/**
 * The level packs "/9" .. "/19" of stages 0 to 10 (chapters 0-7, challenges 8-10), little-endian:
 * 0 scripts, 1 actor records, 2/3/4 tile layer 0 (tiles, flags, header), 5..13 empty (layers 1, 3
 * and 4 are absent), 14 collision map (0 free, 1 solid, 2 the level's end), 15 map size in cells.
 * A map is COLS x ROWS cells of 40 px: walls around, two inner walls with a gap in chapters, the
 * end cells at the right; the player on the left, enemies further right, a checkpoint in chapters,
 * the tutorial's points in chapter 1.
 */
public class MakeLevels {
	// ROWS makes the map taller than the 480-px screen: SoundManager.setLayerOffset clamps a layer
	// as tall as the view to y -1, a row above the map.
	static final int COLS = 40, ROWS = 13, STAGES = 11;
	// READY: kind 26 (sheet 24), whose sheet the HUD's button 27 is built on (initButtons); stages 8-10
	// load it anyway (buildActiveFlags).
	static final int PLAYER = 0, CHECKPOINT = 3, TUTORIAL = 9, READY = 26;
	// The stage whose intro ends with the player in state 10, where tilting steers it up and down;
	// its player has an id, so that a script's track can name it.
	static final int TILT_STAGE = 1, PLAYER_ID = 90;
	// Stage 0's tutorial points (GameWorld kind 9), in the order the player crosses them walking
	// right from the start, before the enemies see it: x, the kind of step (updateTutorial), its
	// step, the first and last line of its text in part 2 (-1 none). The last one leaves every HUD
	// button but 23 (mask 127).
	static final int[][] LESSONS = { { 140, 0, 0, 3, 3 }, { 160, 5, 0, 4, 4 }, { 180, 5, 1, -1, -1 },
			{ 200, 7, 0, 5, 5 }, { 220, 1, 0, 6, 6 }, { 240, 1, 1, -1, -1 }, { 260, 8, 0, 7, 7 },
			{ 280, 3, 0, 8, 8 }, { 300, 4, 0, 9, 9 } };

	public static void main(String[] args) throws Exception {
		for (int stage = 0; stage < STAGES; stage++) {
			byte[] map = map(stage);
			Pack p = new Pack();
			p.add(script(stage));
			p.add(actors(stage));
			p.add(map.clone()); // 2 tiles: module 0 floor, 1 wall, 2 end
			p.add(new byte[COLS * ROWS]); // 3 flags: none
			p.add(size()); // 4 header
			for (int e = 5; e <= 13; e++) {
				p.add(null);
			}
			p.add(map); // 14 collision map
			p.add(size()); // 15
			p.write(new File("src/main/assets/" + (9 + stage)));
		}
	}

	static byte[] size() {
		Pack.Out o = new Pack.Out();
		o.u16(COLS);
		o.u16(ROWS);
		return o.toByteArray();
	}

	static byte[] map(int stage) {
		byte[] m = new byte[COLS * ROWS];
		for (int r = 0; r < ROWS; r++) {
			for (int c = 0; c < COLS; c++) {
				boolean border = r == 0 || r == ROWS - 1 || c == 0 || c == COLS - 1;
				m[r * COLS + c] = (byte) (border ? 1 : 0);
			}
		}
		if (stage < 8) {
			// an upper wall at column 12 and a lower one at column 24, shifted by the stage
			int gap = stage % 3;
			for (int r = 1; r <= 5 + gap; r++) {
				m[r * COLS + 12] = 1;
			}
			for (int r = 5 - gap; r < ROWS - 1; r++) {
				m[r * COLS + 24] = 1;
			}
		} else {
			// the challenge arena: four pillars
			int[][] pillars = { { 12, 3 }, { 12, 8 }, { 26, 3 }, { 26, 8 } };
			for (int[] p : pillars) {
				m[p[1] * COLS + p[0]] = 1;
			}
		}
		for (int r = 4; r <= 7; r++) {
			m[r * COLS + COLS - 2] = 2;
		}
		return m;
	}

	/** Records: u8 kind, u16 id, s16 x, s16 y, u8 n = 3, then animation, flags, animation frame. */
	static byte[] actors(int stage) {
		Pack.Out o = new Pack.Out();
		actor(o, PLAYER, stage == TILT_STAGE ? PLAYER_ID : 0, 2, 6, 40);
		int[][] spots = { { 17, 3 }, { 19, 8 }, { 29, 3 }, { 31, 8 }, { 34, 5 }, { 16, 6 }, { 30, 6 }, { 35, 9 } };
		int count = stage < 8 ? 2 + stage / 2 : 8;
		for (int i = 0; i < count; i++) {
			int kind = stage >= 2 && i % 2 == 1 ? 10 : 1;
			actor(o, kind, 1 + i, spots[i][0], spots[i][1], 0);
		}
		if (stage < 8) {
			actor(o, CHECKPOINT, 100, 20, 2, 0);
			actor(o, READY, 101, 6, 2, 0);
		}
		for (int i = 0; stage == 0 && i < LESSONS.length; i++) {
			// no animation; the step's kind, step and text lines follow
			record(o, TUTORIAL, 200 + i, LESSONS[i][0], 6 * 40 + 20, -1, LESSONS[i][1], LESSONS[i][2], LESSONS[i][3], LESSONS[i][4]);
		}
		return o.toByteArray();
	}

	/** One actor standing in the middle of cell c, r. */
	static void actor(Pack.Out o, int kind, int id, int c, int r, int anim) {
		record(o, kind, id, c * 40 + 20, r * 40 + 20, anim);
	}

	/** A record at x, y: animation anim, no flags, frame 0, then the values `more`. */
	static void record(Pack.Out o, int kind, int id, int x, int y, int anim, int... more) {
		o.u8(kind);
		o.u16(id);
		o.u16(x);
		o.u16(y);
		o.u8(3 + more.length);
		o.u16(anim);
		o.u16(0);
		o.u16(0);
		for (int v : more) {
			o.u16(v);
		}
	}

	/**
	 * Script 0, the stage's intro (started by selectSlot(0) / startStage(0)): one track of type 0
	 * (no actor) with a command at keyframe 0 holding op 105: show dialogue lines 0 to 2 of text
	 * part stage + 2 in box 0 (operands s16 box, s16 first line, u16 last line); then at keyframe 2,
	 * after the dialogue, op 118 with 1: the HUD on (startStage and the dialogue state 17 turned it
	 * off; frame 1 runs in the same update as frame 0, before state 17 opens); and an empty command
	 * at keyframe 3, so that the first update with the HUD on still has the cut-scene's player flag
	 * 2048, on which updateGauges lays out the power buttons (resetOrigin). In TILT_STAGE a second
	 * track, of type 2 (the actor PLAYER_ID), gives the player state 10 at keyframe 2 (op 22).
	 */
	static byte[] script(int stage) {
		Pack.Out o = new Pack.Out();
		o.u8(1); // scripts
		o.u16(1); // script id
		o.u8(stage == TILT_STAGE ? 2 : 1); // tracks
		o.u16(0);
		o.u8(0); // track type 0
		o.u8(0);
		o.u16(3); // commands
		o.u16(0); // keyframe 0
		o.u8(1); // ops
		o.u8(105);
		o.u16(0);
		o.u16(0);
		o.u16(2);
		o.u16(2); // keyframe 2
		o.u8(1);
		o.u8(118);
		o.u16(1);
		o.u16(3); // keyframe 3
		o.u8(0);
		if (stage == TILT_STAGE) {
			o.u8(2); // track type 2
			o.u8(0);
			o.u16(PLAYER_ID);
			o.u16(1); // commands
			o.u16(2); // keyframe 2
			o.u8(1);
			o.u8(22);
			o.u16(10);
		}
		return o.toByteArray();
	}
}
