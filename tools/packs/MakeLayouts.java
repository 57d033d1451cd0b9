// Run from the project root: javac -d /tmp/packs tools/packs/*.java && java -cp /tmp/packs MakeLayouts

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pack "/20": the 42 screen layouts (GameEngine.loadMenuLayout). Entry m is layout m, a run of
 * records of s16: [0] type, [2] x, [3] y, [4] N, then N more (here N = 15 for every record).
 * Screen slot s draws layout s + 2 (slot 38 layout 41, slot 39 layout 40); layouts 32 to 37, 39,
 * 40 and 41 are the Arabic (language 17) mirrors of 3, 13, 20, 15, 24, 23, 38, 8 and 7.
 * A touch cell is a button record (type 106); its record index is the action number the
 * screen's handler switches on. All sprites come from sheet 0 of "/7" (MakeArt prints their catalogue).
 */
public class MakeLayouts {
	static final int W = 854;
	// Sheet 0 frames: buttons {normal, pressed, width, height}.
	static final int[] WIDE = { 0, 1, 300, 64 }, MID = { 2, 3, 220, 60 }, SMALL = { 4, 13, 140, 56 },
			SQUARE = { 6, 7, 64, 64 }, BUY = { 63, 63, 120, 40 }, TOGGLE = { 18, 18, 120, 40 },
			INFO_BTN = { 19, 19, 40, 40 }, KNOB_BTN = { 10, 10, 34, 17 };
	static final int TRACK = 9, LOCK = 11, COIN = 14, PANEL = 15, TOAST = 16, MARK = 17, TITLE = 90, RESULT = 108;
	/** Frames the code names on sheet 0, never used for words. */
	static final int[] CODE_FRAMES = { 63, 64, 65, 71 };
	static final int[] SIZES = new int[256 * 2];
	static final int[] TAB_X = { 40, 190, 340, 490 };
	static final int TAB_Y = 410, BACK_X = 770, BACK_Y = 406;
	/** EN word frames of sheet 0 (from 20, up to 62): word + size -> frame. */
	static final Map<String, Integer> WORDS = new LinkedHashMap<>();
	static final Map<Integer, String> LABELS = Texts.labels();

	static {
		int[][] sized = { { TRACK, 206, 17 }, { LOCK, 48, 48 }, { COIN, 32, 32 }, { PANEL, 400, 300 },
				{ TOAST, 308, 80 }, { MARK, 12, 40 }, { TITLE, 300, 50 }, { RESULT, 300, 60 } };
		for (int[] s : sized) {
			SIZES[s[0] * 2] = s[1];
			SIZES[s[0] * 2 + 1] = s[2];
		}
	}

	/** One layout: records by index, with the box width each one has for mirroring. */
	static class Layout {
		short[][] recs = new short[128][];
		int[] width = new int[128];
		int count;

		short[] put(int i, int type, int x, int y, int w) {
			short[] r = new short[20];
			r[0] = (short) type;
			r[2] = (short) x;
			r[3] = (short) y;
			r[4] = 15;
			recs[i] = r;
			width[i] = w;
			count = Math.max(count, i + 1);
			return r;
		}

		/** A record that only holds a position (type 0, not drawn). */
		void anchor(int i, int x, int y, int w) {
			put(i, 0, x, y, w)[5] = (short) w;
		}

		/** A sprite (101) of sheet 0, drawn with drawFrame. */
		short[] sprite(int i, int frame, int x, int y, boolean visible) {
			short[] r = put(i, 101, x, y, SIZES[frame * 2]);
			r[5] = 0;
			r[6] = (short) frame;
			r[7] = -1;
			r[10] = (short) (visible ? 1 : 0);
			r[13] = 100;
			return r;
		}

		/** A text (102) in a box; align: 0 left, 1 centre, 2 right; mode 3 one line, 2 wrapped. */
		short[] text(int i, int id, int x, int y, int w, int h, int align, int mode, boolean visible) {
			short[] r = put(i, 102, x, y, w);
			r[5] = (short) w;
			r[6] = (short) h;
			r[9] = (short) (align * 3 + 1);
			r[12] = (short) mode;
			r[17] = (short) id;
			r[18] = (short) (visible ? 1 : 0);
			return r;
		}

		/** A button (106): a touch cell; its index is the action. Text id -1 = no text. */
		short[] button(int i, int[] kind, int x, int y, int id) {
			short[] r = put(i, 106, x, y, kind[2]);
			r[5] = 0;
			r[6] = (short) kind[0];
			r[8] = (short) kind[1];
			r[10] = 1;
			r[11] = (short) id;
			r[12] = -1;
			r[13] = -1;
			r[15] = (short) (kind[2] / 2);
			r[16] = (short) (kind[3] / 2);
			r[18] = 95;
			return r;
		}

		/** A filled rectangle (103) of colour argb. */
		void rect(int i, int x, int y, int w, int h, int argb) {
			short[] r = put(i, 103, x, y, w);
			r[5] = (short) w;
			r[6] = (short) h;
			r[7] = (short) (argb >>> 24);
			r[8] = (short) (argb >> 16 & 255);
			r[9] = (short) (argb >> 8 & 255);
			r[10] = (short) (argb & 255);
		}

		/**
		 * The label of button b in both variants: in language 0 the sprite en shows the word (a
		 * sheet 0 frame), in the other languages the text tx (hidden until the screen shows it).
		 */
		void label(int en, int tx, int b) {
			short[] btn = recs[b];
			int id = btn[11];
			btn[11] = -1;
			int w = btn[15] * 2, h = btn[16] * 2;
			word(en, id, btn[2], btn[3], w, h);
			text(tx, id, btn[2], btn[3], w, h, 1, 3, false);
		}

		/** A sprite showing the word of text id in a w x h frame. */
		void word(int i, int id, int x, int y, int w, int h) {
			String key = LABELS.get(id) + "|" + w + "x" + h;
			Integer f = WORDS.get(key);
			if (f == null) {
				f = 20 + WORDS.size();
				WORDS.put(key, f);
				SIZES[f * 2] = w;
				SIZES[f * 2 + 1] = h;
			}
			sprite(i, f, x, y, true);
		}

		void title(int i, int id) {
			text(i, id, 0, 14, W, 44, 1, 3, true);
		}

		void tab(int i, int slot, int id) {
			button(i, SMALL, TAB_X[slot], TAB_Y, id);
		}

		void back(int i) {
			button(i, SQUARE, BACK_X, BACK_Y, Texts.BACK);
		}

		byte[] bytes() {
			Pack.Out o = new Pack.Out();
			for (int i = 0; i < count; i++) {
				short[] r = recs[i] != null ? recs[i] : filler();
				for (short v : r) {
					o.u16(v);
				}
			}
			return o.toByteArray();
		}

		static short[] filler() {
			short[] r = new short[20];
			r[4] = 15;
			return r;
		}

		/** The Arabic layout: x mirrored across the screen, text alignment swapped. */
		Layout mirror() {
			Layout m = new Layout();
			m.count = count;
			for (int i = 0; i < count; i++) {
				if (recs[i] == null) {
					continue;
				}
				short[] r = recs[i].clone();
				r[2] = (short) (W - r[2] - width[i]);
				if (r[0] == 102 && r[9] / 3 != 1) {
					r[9] = (short) ((2 - r[9] / 3) * 3 + r[9] % 3);
				}
				if (r[0] == 102 && r[14] < 0) {
					// a slider's row label: from the left of the track to its right
					r[14] = 216;
				}
				m.recs[i] = r;
				m.width[i] = width[i];
			}
			return m;
		}
	}

	public static void main(String[] args) throws Exception {
		Layout[] l = new Layout[42];
		for (int i = 0; i < 42; i++) {
			l[i] = new Layout();
		}
		l[0].count = 1;
		l[1].count = 1;
		mainMenu(l[2]);
		chapterSelect(l[3]);
		debugMenu(l[4]);
		pause(l[5]);
		options(l[6]);
		soundMenu(l[7]);
		soundInGame(l[8]);
		restartPanel(l[9]);
		quitToMenu(l[10]);
		defeat(l[11]);
		quitRun(l[12]);
		shop(l[13], 0);
		helpPages(l[14], true);
		shop(l[15], 1);
		helpPages(l[16], false);
		postLevel(l[17], Texts.ASK_BACK_TO_MENU, 7, Texts.REPLAY);
		postLevel(l[18], Texts.ASK_BACK_TO_MENU, 7, Texts.REPLAY);
		postLevel(l[19], Texts.ASK_REPLAY, 8, Texts.TO_MENU);
		shop(l[20], 2);
		replayConfirm(l[21]);
		quitGame(l[22]);
		challengeSelect(l[23]);
		challengeResults(l[24]);
		credits(l[25]);
		language(l[26]);
		erase(l[27]);
		notice(l[28], false);
		notice(l[29], true);
		// The toast (handleNoticeState) fills the box 10 px inside its bounds at x 278, y 0 (textY).
		l[30].sprite(1, TOAST, 273, -5, true);
		hub(l[31]);
		results(l[38]);
		int[][] mirrors = { { 32, 3 }, { 33, 13 }, { 34, 20 }, { 35, 15 }, { 36, 24 }, { 37, 23 }, { 39, 38 },
				{ 40, 8 }, { 41, 7 } };
		for (int[] m : mirrors) {
			l[m[0]] = l[m[1]].mirror();
		}
		Pack p = new Pack();
		for (Layout x : l) {
			p.add(x.bytes());
		}
		p.write(new File("src/main/assets/20"));
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, Integer> e : WORDS.entrySet()) {
			s.append("| ").append(e.getValue()).append(" | ").append(e.getKey().replace("|", " | ")).append(" |\n");
		}
		System.out.print(s);
	}

	static void mainMenu(Layout m) {
		m.title(0, Texts.TO_MENU);
		// A tap in the band y 100-380 or the top middle x 150-704 plays (updateMenu): the buttons
		// sit in the top corners and along the bottom, outside both.
		m.button(1, SMALL, 4, 20, Texts.NEW_GAME);
		m.button(3, MID, 10, 404, Texts.CHAPTERS);
		m.button(4, MID, 240, 404, Texts.CHALLENGES);
		m.button(5, MID, 470, 404, Texts.OPTIONS);
		m.button(6, SMALL, 700, 406, Texts.SHOP);
		m.button(19, SMALL, 710, 20, Texts.MORE_GAMES);
		m.label(11, 20, 3);
		m.label(12, 21, 4);
		m.label(13, 22, 5);
		// The blinking prompt in the middle (a tap there plays): 14/24 "continue", 18/23 "play".
		m.word(14, Texts.CONTINUE, 260, 220, 334, 40);
		m.word(18, Texts.TAP_TO_PLAY, 260, 220, 334, 40);
		m.text(24, Texts.CONTINUE, 260, 220, 334, 40, 1, 3, false);
		m.text(23, Texts.TAP_TO_PLAY, 260, 220, 334, 40, 1, 3, false);
		// The new-game confirm (action 1 opens it): question, yes 16, no 17.
		m.text(15, Texts.ASK_NEW_GAME, 260, 110, 334, 90, 1, 2, false);
		m.button(16, SMALL, 277, 300, Texts.YES)[10] = 0;
		m.button(17, SMALL, 437, 300, Texts.NO)[10] = 0;
	}

	static void chapterSelect(Layout m) {
		m.word(28, Texts.CHAPTERS, 227, 14, 400, 40);
		m.text(37, Texts.CHAPTERS, 227, 14, 400, 40, 1, 3, false);
		m.text(3, Texts.CHAPTER_NAME, 0, 60, W, 44, 1, 3, true);
		for (int k = 0; k < 5; k++) {
			m.text(9 + k, Texts.RECORD + k, 200, 115 + k * 36, 250, 34, 0, 3, false);
			m.text(29 + k, -1, 460, 115 + k * 36, 200, 34, 0, 3, false);
		}
		m.sprite(23, LOCK, 403, 170, false);
		m.button(21, SQUARE, 40, 180, Texts.LEFT);
		m.button(22, SQUARE, 750, 180, Texts.RIGHT);
		m.button(24, MID, 317, 300, -1);
		m.word(25, Texts.PLAY, 317, 300, 220, 60);
		m.text(38, Texts.PLAY, 317, 300, 220, 60, 1, 3, false);
		m.tab(15, 0, Texts.CHALLENGES);
		m.tab(14, 2, Texts.HOME);
		m.label(26, 35, 15);
		m.label(27, 36, 14);
	}

	static void debugMenu(Layout m) {
		m.title(0, Texts.DEBUG);
		for (int k = 0; k < 6; k++) {
			m.text(4 + 2 * k, -1, 100, 50 + k * 58, 400, 56, 0, 3, true);
			m.button(3 + 2 * k, SMALL, 520, 50 + k * 58, Texts.OK);
		}
		m.button(15, SMALL, 100, 410, Texts.OK);
		m.text(16, -1, 260, 418, 400, 40, 0, 3, true);
		m.back(23);
	}

	static void pause(Layout m) {
		m.rect(1, 177, 40, 500, 380, 0xC0000000);
		m.text(0, Texts.PAUSE, 177, 50, 500, 40, 1, 3, true);
		m.button(2, MID, 317, 100, Texts.RESUME);
		m.button(3, MID, 317, 175, Texts.RESTART);
		m.button(4, MID, 317, 250, Texts.QUIT);
		m.label(12, 7, 2);
		m.label(13, 6, 3);
		m.label(14, 5, 4);
		m.button(15, SMALL, 197, 340, Texts.HELP);
		m.button(17, SMALL, 357, 340, Texts.SOUND);
		m.button(16, SMALL, 517, 340, Texts.SUPPORT);
	}

	static void options(Layout m) {
		m.title(0, Texts.OPTIONS);
		m.button(9, MID, 197, 90, Texts.SOUND_SETTINGS);
		m.button(16, MID, 437, 90, Texts.LANGUAGE);
		m.button(10, MID, 197, 170, Texts.HELP_ABOUT);
		m.button(15, MID, 437, 170, -1)[10] = 0;
		m.text(27, Texts.ERASE_PROGRESS, 437, 170, 220, 60, 1, 3, false);
		m.button(11, MID, 197, 250, Texts.POLICY);
		m.button(17, MID, 437, 250, Texts.SUPPORT);
		m.tab(1, 0, Texts.CHALLENGES);
		m.tab(2, 1, Texts.CHAPTERS);
		m.tab(3, 2, Texts.HOME);
		m.tab(8, 3, Texts.SHOP);
		m.label(12, 18, 1);
		m.label(13, 19, 2);
		m.label(14, 20, 3);
		m.back(21);
	}

	/**
	 * The two volume sliders: row label 19/16 (its x, y are the slider's base and row), track
	 * 20/17, knob 21/18 (moved by the code), and the sound switch 22 labelled by text 23.
	 */
	static void sliders(Layout m, int x, int y, int toggleX, int toggleY) {
		// Mirrored, the row label moves to the right of the 206 px track.
		m.text(19, Texts.MUSIC, x, y, 100, 21, 2, 3, true)[14] = -110;
		m.width[19] = 206;
		m.sprite(20, TRACK, x, y + 2, true);
		m.button(21, KNOB_BTN, x, y + 2, -1);
		m.text(16, Texts.EFFECTS, x, y + 80, 100, 21, 2, 3, true)[14] = -110;
		m.width[16] = 206;
		m.sprite(17, TRACK, x, y + 82, true);
		m.button(18, KNOB_BTN, x, y + 82, -1);
		m.button(22, MID, toggleX, toggleY, -1);
		m.text(23, Texts.SOUND, toggleX, toggleY, 220, 60, 1, 3, true);
	}

	static void soundMenu(Layout m) {
		m.title(0, Texts.SOUND_SETTINGS);
		sliders(m, 420, 120, 317, 290);
		m.tab(1, 0, Texts.CHALLENGES);
		m.tab(2, 1, Texts.CHAPTERS);
		m.tab(3, 2, Texts.HOME);
		m.tab(8, 3, Texts.SHOP);
		m.label(9, 13, 1);
		m.label(10, 14, 2);
		m.label(11, 15, 3);
		m.back(12);
	}

	static void soundInGame(Layout m) {
		m.rect(1, 77, 30, 700, 420, 0xC0000000);
		m.text(0, Texts.SOUND_SETTINGS, 77, 36, 700, 40, 1, 3, true);
		m.button(2, MID, 97, 100, Texts.RESUME);
		m.button(3, MID, 97, 180, Texts.RESTART);
		m.button(4, MID, 97, 260, Texts.QUIT);
		m.label(12, 7, 2);
		m.label(13, 6, 3);
		m.label(14, 5, 4);
		sliders(m, 460, 120, 460, 280);
		m.button(15, SQUARE, 693, 376, Texts.BACK);
	}

	static void restartPanel(Layout m) {
		m.rect(1, 177, 40, 500, 400, 0xC0000000);
		m.text(0, Texts.RESTART, 177, 50, 500, 40, 1, 3, true);
		m.button(2, MID, 317, 100, -1);
		m.text(4, Texts.RESTART_LEVEL, 317, 100, 220, 60, 1, 3, true);
		m.button(3, MID, 317, 170, -1);
		m.text(5, Texts.FROM_CHECKPOINT, 317, 170, 220, 60, 1, 3, true);
		m.button(20, MID, 317, 100, -1)[10] = 0;
		m.text(21, Texts.RESTART_CHALLENGE, 317, 100, 220, 60, 1, 3, false);
		m.button(6, MID, 317, 240, Texts.RESUME);
		m.button(8, MID, 317, 310, Texts.QUIT);
		m.button(16, SQUARE, 593, 366, Texts.BACK);
		m.label(17, 11, 6);
		m.label(18, 10, 8);
		m.label(19, 9, 16);
	}

	static void quitToMenu(Layout m) {
		m.rect(1, 177, 40, 500, 400, 0xC0000000);
		m.text(2, Texts.ASK_QUIT_TO_MENU, 197, 60, 460, 80, 1, 2, true);
		m.button(18, MID, 202, 160, Texts.YES);
		m.button(19, MID, 432, 160, Texts.NO);
		m.button(4, MID, 317, 250, Texts.RESUME);
		m.button(5, MID, 317, 320, Texts.RESTART);
		m.button(14, SQUARE, 593, 366, Texts.BACK);
		m.label(15, 9, 4);
		m.label(16, 8, 5);
		m.label(17, 7, 14);
	}

	static void defeat(Layout m) {
		m.rect(1, 177, 4, 500, 440, 0xC0000000);
		m.word(11, Texts.DEFEATED, 227, 14, 400, 44);
		m.text(15, Texts.DEFEATED, 227, 14, 400, 44, 1, 3, false);
		m.button(19, WIDE, 277, 110, Texts.CONTINUE);
		m.button(4, MID, 317, 200, Texts.SHOP);
		m.button(6, MID, 317, 280, Texts.QUIT);
		m.button(18, MID, 317, 360, Texts.CHAPTERS);
		m.label(12, 16, 4);
		m.label(13, 17, 6);
	}

	static void quitRun(Layout m) {
		m.rect(1, 177, 40, 500, 400, 0xC0000000);
		m.text(2, Texts.ASK_QUIT_RUN, 197, 60, 460, 80, 1, 2, true);
		m.button(4, MID, 202, 160, Texts.YES);
		m.button(5, MID, 432, 160, Texts.NO);
		m.button(6, MID, 317, 250, Texts.SHOP);
		m.button(7, SQUARE, 593, 366, Texts.BACK);
		m.label(13, 16, 4);
		m.label(14, 17, 5);
		m.label(15, 18, 6);
	}

	/**
	 * The shop page (drawOptionsMenu): coins 12, page title 13, tabs 14 to 17, and the lists of
	 * the four tabs; bar 0 = shop from the menus, 1 = after a level, 2 = from the defeat screen.
	 */
	static void shop(Layout m, int bar) {
		m.rect(0, 20, 60, 814, 340, 0xA0000000);
		m.sprite(13, TITLE, 20, 8, true);
		m.sprite(11, COIN, 580, 18, true);
		m.text(12, -1, 620, 14, 214, 40, 2, 3, true);
		int[] tabFrames = { 80, 82, 84, 86 };
		for (int k = 0; k < 4; k++) {
			m.button(14 + k, new int[] { tabFrames[k], tabFrames[k], 150, 50 }, 40 + k * 170, 62, -1);
		}
		for (int r = 0; r < 4; r++) {
			int y = 120 + r * 65;
			// weapons (tab 14)
			m.text(2 * r + 18, Texts.WEAPON + r, 60, y, 300, 40, 0, 3, false);
			m.button(2 * r + 19, BUY, 660, y, -1)[10] = 0;
			if (r > 0) {
				m.sprite(r + 25, LOCK, 370, y - 4, false);
			}
			m.sprite(r + 29, COIN, 430, y + 4, false);
			m.text(r + 33, -1, 470, y, 170, 40, 0, 3, false);
			// armor (tab 15)
			m.sprite(r + 102, MARK, 40, y, false);
			m.text(2 * r + 87, Texts.ARMOR + r, 60, y, 300, 40, 0, 3, false);
			m.button(2 * r + 86, BUY, 660, y, -1)[10] = 0;
			m.text(r + 94, -1, 470, y, 170, 40, 0, 3, false);
			m.sprite(r + 98, COIN, 430, y + 4, false);
			if (r > 0) {
				m.sprite(r + 105, LOCK, 370, y - 4, false);
			}
		}
		// items (tab 16): potion, spell, shield, two levels each
		int[][] groups = { { 37, 58, 52, 49, Texts.POTION }, { 41, 60, 54, 50, Texts.SPELL },
				{ 45, 62, 56, 51, Texts.SHIELD } };
		for (int g = 0; g < 3; g++) {
			for (int r = 0; r < 2; r++) {
				int y = 116 + (g * 2 + r) * 45;
				m.text(groups[g][0] + 2 * r, groups[g][4] + r, 60, y, 300, 40, 0, 3, false);
				m.button(groups[g][0] + 2 * r + 1, BUY, 660, y, -1)[10] = 0;
				m.text(groups[g][1] + r, -1, 470, y, 170, 40, 0, 3, false);
				m.sprite(groups[g][2] + r, COIN, 430, y + 4, false);
				if (r == 1) {
					m.sprite(groups[g][3], LOCK, 370, y - 4, false);
				}
			}
		}
		// bonuses (tab 17): name, on/off switch, lock, info
		for (int r = 0; r < 3; r++) {
			int y = 120 + r * 65;
			m.text(2 * r + 64, Texts.BONUS + r, 60, y, 300, 40, 0, 3, false);
			m.button(2 * r + 65, TOGGLE, 520, y, Texts.OFF)[10] = 0;
			m.sprite(r + 70, LOCK, 370, y - 4, false);
			m.button(r + 80, INFO_BTN, 660, y, -1)[10] = 0;
		}
		if (bar == 0) {
			m.tab(1, 0, Texts.CHALLENGES);
			m.tab(2, 1, Texts.CHAPTERS);
			m.tab(3, 2, Texts.HOME);
			m.back(109);
			m.label(8, 83, 1);
			m.label(9, 84, 2);
			m.label(10, 85, 3);
		} else if (bar == 1) {
			m.tab(1, 0, Texts.NEXT_LEVEL);
			m.tab(2, 1, Texts.REPLAY);
			m.tab(3, 2, Texts.TO_MENU);
			m.label(8, 83, 1);
			m.label(9, 84, 2);
			m.label(10, 85, 3);
		} else {
			m.tab(2, 0, Texts.BACK);
			m.tab(3, 1, Texts.QUIT);
			m.label(8, 83, 2);
			m.label(9, 84, 3);
			m.word(10, Texts.SHOP, 300, 14, 240, 40);
			m.text(85, Texts.SHOP, 300, 14, 240, 40, 1, 3, false);
		}
	}

	/** Help pages: title 16 and text 18 (filled by showPage), previous 14, next 13, scroll 19. */
	static void helpPages(Layout m, boolean inGame) {
		m.rect(1, 40, 60, 774, 330, 0xA0000000);
		m.text(16, -1, 60, 66, 734, 40, 1, 3, true);
		m.text(18, -1, 60, 110, 734, 210, 0, 4, true);
		m.button(14, SMALL, 60, 330, Texts.PREVIOUS);
		m.button(19, SMALL, 357, 330, Texts.SCROLL_UP);
		m.button(13, SMALL, 654, 330, Texts.NEXT);
		if (inGame) {
			m.tab(2, 0, Texts.RESUME);
			m.tab(3, 1, Texts.RESTART);
			m.tab(4, 2, Texts.QUIT);
			m.back(23);
			m.label(9, 20, 2);
			m.label(10, 21, 3);
			m.label(11, 22, 4);
		} else {
			m.tab(2, 0, Texts.CHALLENGES);
			m.tab(3, 1, Texts.CHAPTERS);
			m.tab(4, 2, Texts.HOME);
			m.tab(20, 3, Texts.SHOP);
			m.back(21);
			m.label(9, 22, 2);
			m.label(10, 23, 3);
			m.label(11, 24, 4);
		}
	}

	/** The confirms after a level (states 22, 23, 24): yes 4, no 5, next 6, and one more. */
	static void postLevel(Layout m, int question, int extra, int extraText) {
		m.rect(0, 177, 40, 500, 400, 0xC0000000);
		m.text(1, question, 197, 60, 460, 80, 1, 2, true);
		m.button(4, MID, 202, 160, Texts.YES);
		m.button(5, MID, 432, 160, Texts.NO);
		m.button(6, MID, 202, 250, Texts.NEXT);
		m.button(extra, MID, 432, 250, extraText);
		m.label(11, 16, 4);
		m.label(12, 17, 5);
		m.label(13, 18, 6);
	}

	/** State 26: replay 4 (2 in a challenge, centred), back 5, next level 6, main menu 8. */
	static void replayConfirm(Layout m) {
		m.rect(0, 177, 40, 500, 400, 0xC0000000);
		m.text(3, Texts.ASK_REPLAY, 0, 70, W, 20, 1, 3, true)[9] = 1 * 3 + 2;
		m.button(2, MID, 317, 240, Texts.REPLAY)[10] = 0;
		m.button(4, MID, 202, 160, Texts.YES);
		m.button(5, MID, 432, 160, Texts.NO);
		m.button(6, MID, 202, 330, Texts.NEXT_LEVEL);
		m.button(8, MID, 432, 330, Texts.TO_MENU);
		// Yes and no keep their own text: the code hides both in a challenge.
		m.label(13, 18, 6);
	}

	static void quitGame(Layout m) {
		m.rect(0, 177, 120, 500, 240, 0xC0000000);
		m.text(1, Texts.ASK_QUIT_GAME, 197, 140, 460, 60, 1, 2, true);
		m.button(12, MID, 202, 240, Texts.YES);
		m.button(13, MID, 432, 240, Texts.NO);
	}

	static void challengeSelect(Layout m) {
		m.word(23, Texts.CHALLENGES, 227, 14, 400, 40);
		m.text(34, Texts.CHALLENGES, 227, 14, 400, 40, 1, 3, false);
		m.text(2, Texts.CHALLENGE_NAME, 0, 60, W, 44, 1, 3, true);
		int[] records = { 4, 0, 1 };
		for (int k = 0; k < 3; k++) {
			m.text(3 + k, Texts.RECORD + records[k], 200, 120 + k * 45, 250, 40, 0, 3, false);
			m.text(24 + k, -1, 460, 120 + k * 45, 200, 40, 0, 3, false);
		}
		m.sprite(18, LOCK, 403, 150, false);
		m.text(31, Texts.UNLOCK_HINT, 0, 210, W, 40, 1, 3, false);
		m.button(16, SQUARE, 40, 180, Texts.LEFT);
		m.button(17, SQUARE, 750, 180, Texts.RIGHT);
		m.text(28, Texts.UNLOCKED, 317, 262, 220, 34, 1, 3, false);
		m.button(19, MID, 317, 300, -1);
		m.word(20, Texts.PLAY, 317, 300, 220, 60);
		m.text(35, Texts.PLAY, 317, 300, 220, 60, 1, 3, false);
		m.tab(11, 1, Texts.CHAPTERS);
		m.tab(9, 2, Texts.HOME);
		m.tab(27, 3, Texts.SHOP);
		m.label(21, 32, 9);
		m.label(22, 33, 11);
	}

	static void challengeResults(Layout m) {
		m.title(0, Texts.CHALLENGE_RESULTS);
		m.sprite(13, RESULT, 277, 66, true);
		m.text(27, Texts.CHALLENGE_WON, 277, 66, 300, 60, 1, 3, false);
		int[] names = { Texts.SCORE, Texts.COUNT, Texts.TIME };
		for (int k = 0; k < 3; k++) {
			m.text(5 + k, names[k], 200, 140 + k * 50, 250, 40, 0, 3, true);
			m.text(20 + k, -1, 460, 140 + k * 50, 200, 40, 0, 3, true);
		}
		m.tab(2, 0, Texts.SHOP);
		m.tab(3, 1, Texts.REPLAY);
		m.tab(4, 2, Texts.TO_MENU);
		m.label(9, 24, 2);
		m.label(10, 25, 3);
		m.label(11, 26, 4);
	}

	static void credits(Layout m) {
		m.title(0, Texts.CREDITS);
		m.sprite(12, PANEL, 227, 80, true);
		m.tab(2, 0, Texts.CHALLENGES);
		m.tab(3, 1, Texts.CHAPTERS);
		m.tab(4, 2, Texts.HOME);
		m.tab(13, 3, Texts.SHOP);
		m.back(15);
		m.label(9, 16, 2);
		m.label(10, 17, 3);
		m.label(11, 18, 4);
	}

	static void language(Layout m) {
		m.title(0, Texts.LANGUAGE);
		int[] actions = { 14, 16, 15, 17, 18, 19, 20, 21, 22, 23, 25 };
		for (int k = 0; k < actions.length; k++) {
			m.button(actions[k], SMALL, 117 + (k % 4) * 160, 90 + (k / 4) * 80, Texts.LANGUAGE_NAME + k);
		}
		m.tab(1, 0, Texts.CHALLENGES);
		m.tab(2, 1, Texts.CHAPTERS);
		m.tab(3, 2, Texts.HOME);
		m.tab(13, 3, Texts.SHOP);
		m.back(28);
		m.label(8, 29, 1);
		m.label(9, 30, 2);
		m.label(10, 31, 3);
	}

	static void erase(Layout m) {
		m.title(0, Texts.ERASE_PROGRESS);
		m.text(12, Texts.ASK_ERASE, 0, 100, W, 50, 1, 3, true);
		m.text(15, Texts.ERASED, 0, 100, W, 50, 1, 3, false);
		m.button(13, MID, 202, 200, Texts.ERASE);
		m.button(14, MID, 432, 200, Texts.CANCEL);
		m.tab(4, 0, Texts.CHALLENGES);
		m.tab(3, 1, Texts.CHAPTERS);
		m.tab(2, 2, Texts.HOME);
		m.tab(1, 3, Texts.SHOP);
		m.back(21);
		m.label(9, 16, 1);
		m.label(10, 17, 2);
		m.label(11, 18, 3);
	}

	/** State 28 (OK, action 2) and state 29 (yes 2, no 5); text 4 is the notice. */
	static void notice(Layout m, boolean confirm) {
		m.rect(0, 177, 120, 500, 240, 0xC0000000);
		m.text(4, -1, 197, 135, 460, 130, 1, 2, true);
		if (confirm) {
			m.button(2, MID, 202, 280, Texts.YES);
			m.button(5, MID, 432, 280, Texts.NO);
		} else {
			m.button(2, MID, 317, 280, Texts.OK);
		}
	}

	static void hub(Layout m) {
		m.title(0, Texts.HELP_ABOUT);
		m.button(9, MID, 317, 120, Texts.HELP);
		m.button(10, MID, 317, 200, Texts.CREDITS);
		m.tab(1, 0, Texts.CHALLENGES);
		m.tab(2, 1, Texts.CHAPTERS);
		m.tab(3, 2, Texts.HOME);
		m.tab(8, 3, Texts.SHOP);
		m.back(14);
		m.label(11, 15, 1);
		m.label(12, 16, 2);
		m.label(13, 17, 3);
	}

	/**
	 * Level results (handleLevelResults): positions 12 (title), 13 (row titles), 14 (counts), 15 (values,
	 * x + width = right edge), 16 (row marks), 17 (the total row's y), right of the logo (sheet 0
	 * frame 94, 420x110 at 0,100); 21 holds the title text id; next 1, replay 2, menu 3.
	 */
	static void results(Layout m) {
		m.anchor(12, 427, 24, 0);
		m.anchor(13, 462, 100, 240);
		m.anchor(14, 712, 100, 50);
		m.anchor(15, 710, 100, 140);
		m.anchor(16, 426, 96, 32);
		m.anchor(17, 462, 270, 240);
		m.text(21, Texts.LEVEL_COMPLETE, 227, 24, 400, 40, 1, 3, false);
		m.tab(1, 0, Texts.NEXT);
		m.tab(2, 1, Texts.REPLAY);
		m.tab(3, 2, Texts.TO_MENU);
		m.label(8, 18, 1);
		m.label(9, 19, 2);
		m.label(10, 20, 3);
	}
}
