// Writes packs /0 /1 /2 /3 /4 /5 /7 /8 into src/main/assets, run from the project root: javac -d /tmp/packs tools/packs/*.java && java -Djava.awt.headless=true -cp /tmp/packs MakeArt

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Placeholder art, fonts and sounds: plain solid shapes, one per thing, a button with a short word
 * saying what it does, glyphs from the machine's DejaVu Sans, short sine tones. Prints the frame
 * catalogue of sheet 0 (the menu sheet the screen layouts use) and the actor sheets.
 */
public class MakeArt {
	static final File OUT = new File("src/main/assets");

	// Shapes
	static final int RECT = 0, ROUND = 1, DISC = 2, RING = 3, DOWN = 4, BUBBLE = 5;

	// Palettes shared by the sheets: 0 and 1 as drawn, 2 gold, 3 grey, 4 green, 5 blue.
	static final int[] PALETTES = { 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFD060, 0xFFB0B0B0, 0xFF90FF90, 0xFF90D0FF };
	// Font palettes (glyphs are white): 0 white, 1 yellow, 2 orange, 3 light grey, 4 light green, 5 light blue.
	static final int[] TEXT_PALETTES = { 0xFFFFFFFF, 0xFFFFE060, 0xFFFFB040, 0xFFE0E0E0, 0xFF80FF80, 0xFF80D0FF };

	static final StringBuilder catalogue = new StringBuilder();

	public static void main(String[] args) throws IOException {
		write("0", new Pack());
		write("1", pack1());
		write("2", pack2());
		write("3", pack3());
		write("4", pack4());
		write("5", pack5());
		write("7", pack7());
		write("8", pack8());
		System.out.print(catalogue.append(actorNotes));
	}

	static void write(String name, Pack p) throws IOException {
		File f = new File(OUT, name);
		p.write(f);
		System.err.println("/" + name + ": " + p.size() + " entries, " + f.length() + " bytes");
	}

	// ---- drawing

	static BufferedImage image(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	static Graphics2D graphics(BufferedImage img) {
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		return g;
	}

	/** A word centred on cx, cy in bold DejaVu Sans, shrunk to fit maxW, with a dark outline. */
	static void word(Graphics2D g, String s, int cx, int cy, int maxW, float size, int colour) {
		if (s == null || s.isEmpty()) {
			return;
		}
		Font f = Pack.font(true, size);
		FontMetrics fm = g.getFontMetrics(f);
		while (size > 7 && fm.stringWidth(s) > maxW) {
			size -= 1;
			f = Pack.font(true, size);
			fm = g.getFontMetrics(f);
		}
		GlyphVector gv = f.createGlyphVector(g.getFontRenderContext(), s);
		float x = cx - fm.stringWidth(s) / 2f;
		float y = cy - (fm.getAscent() + fm.getDescent()) / 2f + fm.getAscent();
		Shape outline = gv.getOutline(x, y);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int lum = ((colour >> 16) & 255) * 3 + ((colour >> 8) & 255) * 6 + (colour & 255);
		g.setColor(new Color(lum < 1280 ? 0xC0FFFFFF : 0xC0000000, true));
		g.setStroke(new BasicStroke(Math.max(2f, size / 8f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.draw(outline);
		g.setColor(new Color(colour, true));
		g.fill(outline);
	}

	/** A w by h image of the shape, filled, with a 2 px border (0 none) and a word in white. */
	static BufferedImage shape(int kind, int w, int h, int fill, int border, String text) {
		return shape(kind, w, h, fill, border, text, 0xFFFFFFFF);
	}

	static BufferedImage shape(int kind, int w, int h, int fill, int border, String text, int textColour) {
		BufferedImage img = image(w, h);
		Graphics2D g = graphics(img);
		// Crisp edges: a shape is a few colours, which keeps its PNG small.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		int r = Math.min(16, Math.min(w, h) / 4);
		g.setColor(new Color(fill, true));
		switch (kind) {
			case RECT:
				g.fillRect(0, 0, w, h);
				break;
			case ROUND:
				g.fillRoundRect(0, 0, w, h, 2 * r, 2 * r);
				break;
			case DISC:
				g.fillOval(0, 0, w - 1, h - 1);
				break;
			case RING:
				g.setStroke(new BasicStroke(Math.max(3, Math.min(w, h) / 10)));
				int t = Math.max(3, Math.min(w, h) / 10);
				g.drawOval(t / 2, t / 2, w - 1 - t, h - 1 - t);
				break;
			case DOWN:
				g.fillPolygon(new Polygon(new int[] { 0, w, w / 2 }, new int[] { 0, 0, h }, 3));
				break;
			case BUBBLE:
				g.fillRoundRect(0, 0, w, h * 4 / 5, 2 * r, 2 * r);
				g.fillPolygon(new Polygon(new int[] { w / 2 - h / 8, w / 2 + h / 8, w / 2 }, new int[] { h * 4 / 5 - 1, h * 4 / 5 - 1, h }, 3));
				break;
			default:
				break;
		}
		if (border != 0) {
			g.setColor(new Color(border, true));
			g.setStroke(new BasicStroke(2));
			switch (kind) {
				case RECT:
					g.drawRect(1, 1, w - 2, h - 2);
					break;
				case ROUND:
				case BUBBLE:
					g.drawRoundRect(1, 1, w - 3, (kind == BUBBLE ? h * 4 / 5 : h) - 3, 2 * r, 2 * r);
					break;
				case DISC:
					g.drawOval(1, 1, w - 3, h - 3);
					break;
				default:
					break;
			}
		}
		int textH = kind == BUBBLE ? h * 4 / 5 : kind == DOWN ? h / 2 : h;
		word(g, text, w / 2, textH / 2, kind == DISC || kind == RING ? w * 3 / 4 : w - 8, Math.min(textH * 0.5f, 22f), textColour);
		g.dispose();
		return img;
	}

	/** A shape and its word as two modules of a sheet, shared by the frames that use them. */
	static final class Piece {
		int plate;
		int label = -1;
		int w;
		int h;
		int labelX;
		int labelY;
	}

	static final Map<Pack.Sheet, Map<String, Integer>> modules = new IdentityHashMap<>();

	static int cached(Pack.Sheet s, String key, Supplier<BufferedImage> make) {
		Map<String, Integer> m = modules.computeIfAbsent(s, k -> new HashMap<>());
		Integer id = m.get(key);
		if (id == null) {
			id = s.module(make.get());
			m.put(key, id);
		}
		return id;
	}

	static Piece piece(Pack.Sheet s, int kind, int w, int h, int fill, int border, String text) {
		return piece(s, kind, w, h, fill, border, text, 0xFFFFFFFF);
	}

	/** The shape of shape(), with the word (if any) as a module of its own centred on it. */
	static Piece piece(Pack.Sheet s, int kind, int w, int h, int fill, int border, String text, int ink) {
		Piece p = new Piece();
		p.w = w;
		p.h = h;
		p.plate = cached(s, "shape " + kind + " " + w + " " + h + " " + fill + " " + border, () -> shape(kind, w, h, fill, border, null));
		if (text != null && !text.isEmpty()) {
			int textH = kind == BUBBLE ? h * 4 / 5 : kind == DOWN ? h / 2 : h;
			int maxW = kind == DISC || kind == RING ? w * 3 / 4 : w - 8;
			float size = Math.min(textH * 0.5f, 22f);
			BufferedImage probe = image(1, 1);
			Graphics2D pg = graphics(probe);
			Font f = Pack.font(true, size);
			FontMetrics fm = pg.getFontMetrics(f);
			while (size > 7 && fm.stringWidth(text) > maxW) {
				size -= 1;
				f = Pack.font(true, size);
				fm = pg.getFontMetrics(f);
			}
			pg.dispose();
			int pad = (int) Math.ceil(Math.max(2f, size / 8f));
			int lw = fm.stringWidth(text) + 2 * pad + 2;
			int lh = fm.getAscent() + fm.getDescent() + 2 * pad;
			float fsize = size;
			p.label = cached(s, "word " + text + " " + size + " " + ink, () -> {
				BufferedImage img = image(lw, lh);
				Graphics2D g = graphics(img);
				word(g, text, lw / 2, lh / 2, lw, fsize, ink);
				g.dispose();
				return img;
			});
			p.labelX = (w - lw) / 2;
			p.labelY = (textH - lh) / 2;
		}
		return p;
	}

	static int centred(Pack.Sheet s, Piece p) {
		return place(s, p, -p.w / 2, -p.h / 2);
	}

	static int topLeft(Pack.Sheet s, Piece p) {
		return place(s, p, 0, 0);
	}

	/** A frame of the piece with its top left at x, y from the origin; rect 0 = its box. */
	static int place(Pack.Sheet s, Piece p, int x, int y) {
		Pack.Frame f = s.frame(x, y, p.w, p.h).part(p.plate, x, y, 0);
		if (p.label >= 0) {
			f.part(p.label, x + p.labelX, y + p.labelY, 0);
		}
		return f.rect(x, y, p.w, p.h).id;
	}

	/** A frame of the image with its centre at the origin; rect 0 = its box (touch area). */
	static int centred(Pack.Sheet s, BufferedImage img) {
		return centred(s, s.module(img), img.getWidth(), img.getHeight());
	}

	static int centred(Pack.Sheet s, int module, int w, int h) {
		return s.frame(-w / 2, -h / 2, w, h).part(module, -w / 2, -h / 2, 0).rect(-w / 2, -h / 2, w, h).id;
	}

	/** A frame of the image with its top left at the origin; rect 0 = its box. */
	static int topLeft(Pack.Sheet s, BufferedImage img) {
		return topLeft(s, s.module(img), img.getWidth(), img.getHeight(), 0, 0);
	}

	static int topLeft(Pack.Sheet s, int module, int w, int h, int dx, int dy) {
		return s.frame(dx, dy, w, h).part(module, dx, dy, 0).rect(dx, dy, w, h).id;
	}

	static void palettes(Pack.Sheet s, int[] p) {
		for (int c : p) {
			s.palette(c);
		}
	}

	/** Pads the sheet with centred frames of the module up to n frames. */
	static void padFrames(Pack.Sheet s, int n, int module, int w, int h) {
		while (s.frameCount() < n) {
			centred(s, module, w, h);
		}
	}

	// ---- /1 colours and defaults

	static Pack pack1() {
		Pack p = new Pack();
		// Entry 0 is read and dropped by loading step 37.
		p.addArray(new int[0]);
		// Entry 1 becomes GLLib.colorTable. Despite its name, the one read of a colorTable
		// (updateSlotView: localizeString(colorTable[maxIndex - 8]), maxIndex 8..10) takes text ids:
		// the names of challenges 8, 9 and 10.
		p.addArray(new int[] { Texts.CHALLENGE_NAME, Texts.CHALLENGE_NAME + 1, Texts.CHALLENGE_NAME + 2 });
		return p;
	}

	// ---- /2 fonts

	// The characters the text packs use: ASCII, the Latin-1 letters and the signs text is likely to
	// hold (inverted marks, guillemets, degree, copyright), a few typographic marks. Frame 1 is a
	// bullet: drawSoftKey draws the large font's frame 1 for the third special char.
	static String fontChars() {
		StringBuilder b = new StringBuilder("!\u2022");
		for (char c = 34; c < 127; c++) {
			b.append(c);
		}
		b.append("\u00A1\u00A9\u00AB\u00B0\u00BB\u00BF");
		for (char c = 0xC0; c <= 0xFF; c++) {
			if (c != 0xD7 && c != 0xF7) {
				b.append(c);
			}
		}
		b.append("\u2013\u2014\u2018\u2019\u201C\u201D\u2026\u20AC");
		return b.toString();
	}

	/**
	 * Sheets j and char maps k as loadFont reads them: a slot-1 sheet (0, 1, 2, 5, 8) and a slot-2
	 * sheet (9, 10, 18, 19, 20) share each map (11, 12, 15, 16, 14), and slots 3 and 4 use 21 and 22
	 * with map 11 (or repeat the slot-2 pair), so every sheet has the same glyph frames and line
	 * height. Slot 1 is regular, slots 2 and 3 bold, slot 4 regular.
	 */
	static Pack pack2() {
		String chars = fontChars();
		Font regular = Pack.font(false, 18f);
		Font bold = Pack.font(true, 18f);
		Pack.Sheet reg = fontSheet(regular, chars);
		Pack.Sheet bol = fontSheet(bold, chars);
		byte[] regBytes = reg.bytes();
		byte[] bolBytes = bol.bytes();
		int[] map = reg.charMap();
		int[] boldMap = bol.charMap();
		if (map.length != boldMap.length) {
			throw new IllegalStateException("the two fonts cover different characters");
		}
		for (int i = 0; i < map.length; i++) {
			// Line height and space width: the larger of the two; the glyph frames must agree.
			if (i >= 2 && map[i] != boldMap[i]) {
				throw new IllegalStateException("glyph frames differ at " + i);
			}
			map[i] = Math.max(map[i], boldMap[i]);
		}
		Pack p = new Pack();
		for (int j : new int[] { 0, 1, 2, 5, 8, 22 }) {
			p.set(j, regBytes);
		}
		for (int j : new int[] { 9, 10, 18, 19, 20, 21 }) {
			p.set(j, bolBytes);
		}
		for (int k : new int[] { 11, 12, 14, 15, 16 }) {
			p.set(k, Pack.array(map));
		}
		return p;
	}

	/** White glyphs (Pack.Sheet.glyphs), the text palettes. */
	static Pack.Sheet fontSheet(Font f, String chars) {
		Pack.Sheet s = new Pack.Sheet();
		s.glyphs(f, chars, 0xFFFFFFFF);
		palettes(s, TEXT_PALETTES);
		return s;
	}

	// ---- /3 sounds

	/**
	 * One short sine tone per sound id 0..78, as an 8 kHz 8-bit mono WAV: music ids (0..9 and 55,
	 * the ids queueSound plays at the music volume) 0.2 s from 220 Hz up a semitone per id,
	 * effects 0.08 s from 440 Hz up a third of a semitone per id.
	 */
	static Pack pack3() {
		Pack p = new Pack();
		for (int id = 0; id < 79; id++) {
			boolean music = id <= 9 || id == 55;
			double hz = music ? 220 * Math.pow(2, (id == 55 ? 10 : id) / 12.0) : 440 * Math.pow(2, (id - 10) / 36.0);
			p.add(wav(hz, music ? 0.2 : 0.08));
		}
		return p;
	}

	static byte[] wav(double hz, double seconds) {
		int rate = 8000;
		int n = (int) (rate * seconds);
		Pack.Out o = new Pack.Out();
		o.bytes("RIFF".getBytes());
		o.u32(36 + n);
		o.bytes("WAVEfmt ".getBytes());
		o.u32(16);
		o.u16(1);
		o.u16(1);
		o.u32(rate);
		o.u32(rate);
		o.u16(1);
		o.u16(8);
		o.bytes("data".getBytes());
		o.u32(n);
		for (int i = 0; i < n; i++) {
			// A short fade in and out keeps the tone from clicking.
			double env = Math.min(1, Math.min(i, n - i) / (rate * 0.01));
			o.u8(128 + (int) Math.round(90 * env * Math.sin(2 * Math.PI * hz * i / rate)));
		}
		return o.toByteArray();
	}

	// ---- /4 splash logos, /5 bitmap

	/** Entries 0 and 1 (sprites 73, 74), each frame 0 centred on the screen centre. */
	static Pack pack4() {
		Pack p = new Pack();
		p.add(logo(0xFF1E6FB8, "PUBLISHER"));
		p.add(logo(0xFFB8461E, "DEVELOPER"));
		return p;
	}

	static byte[] logo(int colour, String text) {
		Pack.Sheet s = new Pack.Sheet();
		centred(s, piece(s, ROUND, 360, 140, colour, 0xFFFFFFFF, text));
		s.animOf(1, 0);
		palettes(s, PALETTES);
		return s.bytes();
	}

	/** Loading step 33 (in no step list) makes a Texture of entry 0: a small PNG. */
	static Pack pack5() {
		Pack p = new Pack();
		p.add(Pack.png(shape(RECT, 16, 16, 0xFFFFFFFF, 0, null)));
		return p;
	}

	// ---- /8 tile sets

	/**
	 * Tile sheets (modules only, 40x40): module 0 floor, 1 wall, 2 exit (the level's end), 3 empty
	 * backdrop. Entry 0 is the chapters' set, entry 1 the challenges'.
	 */
	static Pack pack8() {
		Pack p = new Pack();
		p.add(tiles(0xFF6B8E4E, 0xFF5A4632, 0xFF202838));
		p.add(tiles(0xFF7A7A86, 0xFF3E3E58, 0xFF281E30));
		return p;
	}

	static byte[] tiles(int floor, int wall, int backdrop) {
		Pack.Sheet s = new Pack.Sheet();
		s.module(tile(floor, 0xFF000000 | (floor & 0xFEFEFE) >> 1, null));
		s.module(tile(wall, 0xFF000000, null));
		s.module(tile(0xFFF0D020, 0xFF000000, "EXIT"));
		s.module(tile(backdrop, 0, null));
		palettes(s, PALETTES);
		return s.bytes();
	}

	static BufferedImage tile(int fill, int edge, String text) {
		BufferedImage img = image(40, 40);
		Graphics2D g = graphics(img);
		g.setColor(new Color(fill, true));
		g.fillRect(0, 0, 40, 40);
		if (edge != 0) {
			g.setColor(new Color(edge, true));
			g.drawRect(0, 0, 39, 39);
		}
		word(g, text, 20, 20, 38, 12, 0xFF000000);
		g.dispose();
		return img;
	}

	// ---- /7 sprite sheets

	static Pack pack7() {
		Pack p = new Pack();
		for (int id = 0; id <= 82; id++) {
			p.set(id, sheet(id));
		}
		return p;
	}

	// Language logo sheets (loadLanguageSprite) and their language.
	static final Map<Integer, String> LOGOS = new LinkedHashMap<>();
	static {
		LOGOS.put(51, "EN");
		LOGOS.put(53, "RU");
		LOGOS.put(54, "LANG 16");
		LOGOS.put(55, "BR");
		LOGOS.put(56, "TR");
		LOGOS.put(57, "ES");
		LOGOS.put(58, "TH");
		LOGOS.put(59, "AR");
		LOGOS.put(60, "FR");
		LOGOS.put(61, "DE");
		LOGOS.put(62, "IT");
	}

	static byte[] sheet(int id) {
		switch (id) {
			case 0:
				return menuSheet();
			case 1:
				return backgroundSheet();
			case 2:
				return actorSheet(2, "HERO", 0xFF2F6FD0, 44, 90, true);
			case 3:
				return actorSheet(3, "ENEMY", 0xFFC83232, 44, 80, false);
			case 10:
				return actorSheet(10, "BRUTE", 0xFF8A3CB4, 56, 96, false);
			case 4:
				return hudSheet();
			case 12:
				return effectSheet();
			case 14:
				return checkpointSheet();
			case 18:
				return dialogueSheet();
			case 24:
				return readySheet();
			case 46:
				return shopIconSheet();
			case 47:
				return particleSheet();
			case 48:
				return comboSheet();
			case 50:
				return stageSheet();
			case 63:
				return overlaySheet();
			case 69:
				return softKeySheet();
			default:
				if (LOGOS.containsKey(id)) {
					return logoSheet(LOGOS.get(id));
				}
				return genericSheet(id);
		}
	}

	/** 100 animations: enough for any animation id the level records or scripts name. */
	static final int ANIMS = 100;

	/**
	 * A character: origin at its feet (bottom centre), facing right (a dark notch on the front).
	 * Frames: 0 stand, 1 and 2 step, 3 strike (a bar in front), 4 hurt (red), 5 down (grey, lying),
	 * 6 glow (a ring round it). Player animations: 40 idle, 41 walk, 43 attack, 44 hurt, 45 dead,
	 * 39 and 70 glow, 88 strike; other ids stand. Other actors: 0 idle, 1 walk, 2 blow, 3 hurt.
	 */
	static byte[] actorSheet(int id, String role, int colour, int w, int h, boolean player) {
		Pack.Sheet s = new Pack.Sheet();
		int body = s.module(body(w, h, colour));
		int hurt = s.module(body(w, h, 0xFFFF5050));
		int down = s.module(shape(ROUND, h, w / 2, 0xFF707070, 0xFF303030, null));
		int bar = s.module(shape(RECT, w, 10, 0xFFFFF0A0, 0xFF806020, null));
		int ring = s.module(shape(RING, h + 20, h + 20, 0xFFFFE060, 0, null));
		int stand = s.frame(-w / 2, -h, w, h).part(body, -w / 2, -h, 0).id;
		int stepA = s.frame(-w / 2, -h - 4, w, h).part(body, -w / 2, -h - 4, 0).id;
		int stepB = s.frame(-w / 2, -h, w, h).part(body, -w / 2 + 2, -h, 0).id;
		int strike = s.frame(-w / 2, -h, 2 * w, h).part(body, -w / 2, -h, 0).part(bar, w / 2, -h * 2 / 3, 0).id;
		int hit = s.frame(-w / 2, -h, w, h).part(hurt, -w / 2, -h, 0).id;
		int lying = s.frame(-h / 2, -w / 2, h, w / 2).part(down, -h / 2, -w / 2, 0).id;
		int r = (h + 20) / 2;
		int glow = s.frame(-r, -h / 2 - r, 2 * r, 2 * r).part(ring, -r, -h / 2 - r, 0).part(body, -w / 2, -h, 0).id;
		for (int a = 0; a < ANIMS; a++) {
			int[] frames = { stand };
			if (player) {
				if (a == 41) frames = new int[] { stepA, stepB };
				else if (a == 43 || a == 88) frames = new int[] { strike };
				else if (a == 44) frames = new int[] { hit };
				else if (a == 45) frames = new int[] { lying };
				else if (a == 39 || a == 70) frames = new int[] { glow };
			} else {
				if (a == 1) frames = new int[] { stepA, stepB };
				else if (a == 2) frames = new int[] { strike };
				else if (a == 3) frames = new int[] { hit };
			}
			s.animOf(4, frames);
		}
		palettes(s, PALETTES);
		actorNotes.append("| ").append(id).append(" | ").append(role).append(" | ").append(w).append("x").append(h)
				.append(", origin at the feet | ").append(player ? "40 idle, 41 walk (2 frames), 43/88 strike, 44 hurt (red), 45 down, 39/70 glow; others stand"
						: "0 idle, 1 walk (2 frames), 2 blow, 3 hurt (red); others stand")
				.append(" |\n");
		return s.bytes();
	}

	static final StringBuilder actorNotes = new StringBuilder();

	static BufferedImage body(int w, int h, int colour) {
		BufferedImage img = shape(ROUND, w, h, colour, 0xFF101010, null);
		Graphics2D g = graphics(img);
		g.setColor(new Color(0xFF101010, true));
		g.fillRect(w - 10, h / 5, 8, 8);
		g.dispose();
		return img;
	}

	/**
	 * Sheets the code names nowhere (level records could still name them through
	 * ShortTable.table): 16 frames of one plain square in a hue of its own, 16 animations.
	 */
	static byte[] genericSheet(int id) {
		Pack.Sheet s = new Pack.Sheet();
		int hue = Color.HSBtoRGB((id * 0.137f) % 1f, 0.5f, 0.8f);
		int m = s.module(shape(ROUND, 40, 40, hue, 0xFF202020, null));
		padFrames(s, 16, m, 40, 40);
		for (int a = 0; a < 16; a++) {
			s.animOf(4, a);
		}
		palettes(s, PALETTES);
		return s.bytes();
	}

	/** Language title logo: frame 0, placed on the 854-wide background at x 0 (or -27), y 0. */
	static byte[] logoSheet(String language) {
		Pack.Sheet s = new Pack.Sheet();
		int m = s.module(shape(ROUND, 420, 110, 0xFFC89B28, 0xFFFFFFFF, "TITLE " + language));
		topLeft(s, m, 420, 110, 217, 30);
		s.animOf(1, 0);
		palettes(s, PALETTES);
		return s.bytes();
	}

	/**
	 * Sheet 1: frame 0 the menu background (854x480 at x 0 or -27), frame 1 the loading bar's
	 * track and frame 2 its fill in the code's colour 0x900000 with a border, both at the bar's top
	 * left (780x12 bar); the code clips frame 2 to the part loaded.
	 */
	static byte[] backgroundSheet() {
		Pack.Sheet s = new Pack.Sheet();
		BufferedImage bg = image(854, 480);
		Graphics2D g = graphics(bg);
		g.setColor(new Color(0xFF1C2A44));
		g.fillRect(0, 0, 854, 480);
		g.setColor(new Color(0xFF24385A));
		g.fillRect(0, 160, 854, 160);
		g.dispose();
		topLeft(s, bg);
		int track = s.module(shape(RECT, 784, 16, 0xFF303030, 0, null));
		s.frame(-2, -2, 784, 16).part(track, -2, -2, 0);
		BufferedImage fill = image(784, 16);
		Graphics2D fillGraphics = graphics(fill);
		fillGraphics.setColor(new Color(0xFF900000));
		fillGraphics.fillRect(0, 0, 784, 16);
		fillGraphics.setColor(Color.WHITE);
		fillGraphics.drawRect(0, 0, 783, 15);
		fillGraphics.dispose();
		s.frame(-2, -2, 784, 16).part(s.module(fill), -2, -2, 0);
		s.animOf(1, 0);
		palettes(s, PALETTES);
		return s.bytes();
	}

	/** Sheet 63, frame 0: the light band that flickers over the main menu background. */
	static byte[] overlaySheet() {
		Pack.Sheet s = new Pack.Sheet();
		int m = s.module(shape(RECT, 854, 120, 0x40FFFFFF, 0, null));
		topLeft(s, m, 854, 120, 0, 180);
		s.animOf(1, 0);
		palettes(s, PALETTES);
		return s.bytes();
	}

	/** Sheet 69: frame 0 the select soft key ("OK"), frame 1 the back soft key; top left origin. */
	static byte[] softKeySheet() {
		Pack.Sheet s = new Pack.Sheet();
		topLeft(s, piece(s, ROUND, 44, 22, 0xFF2E8B3E, 0xFFFFFFFF, "OK"));
		topLeft(s, piece(s, ROUND, 56, 22, 0xFF9E2E2E, 0xFFFFFFFF, "BACK"));
		s.animOf(1, 0);
		s.animOf(1, 1);
		palettes(s, PALETTES);
		return s.bytes();
	}

	/**
	 * Sheet 18, the dialogue box: frame 0 the box (top left at 160,5 or 130,370), frames 1..9 the
	 * speaker pictures (100x100 at the icon place); anim 0 the "more" marker under the text, anim 1
	 * the skip button (centre 100, its line), which also leaves the credits roll.
	 */
	static byte[] dialogueSheet() {
		Pack.Sheet s = new Pack.Sheet();
		topLeft(s, piece(s, ROUND, 560, 110, 0xD0101828, 0xFFFFFFFF, null));
		int[] colours = { 0xFF2F6FD0, 0xFF2E8B3E, 0xFFC83232, 0xFF8A3CB4, 0xFFC89B28, 0xFF2E8B8B, 0xFF9E6E2E, 0xFF6E6E6E, 0xFF3E5E5E };
		for (int i = 0; i < 9; i++) {
			topLeft(s, piece(s, ROUND, 100, 100, colours[i], 0xFFFFFFFF, "SPEAKER"));
		}
		int more = centred(s, piece(s, DOWN, 24, 16, 0xFFFFFFFF, 0, null));
		int moreDim = centred(s, piece(s, DOWN, 24, 16, 0x80FFFFFF, 0, null));
		int skip = centred(s, piece(s, DISC, 80, 80, 0xFF404858, 0xFFFFFFFF, "SKIP"));
		int skipOn = centred(s, piece(s, DISC, 80, 80, 0xFF5A6A84, 0xFFFFFFFF, "SKIP"));
		s.animOf(8, more, moreDim);
		s.animOf(8, skip, skipOn);
		palettes(s, PALETTES);
		return s.bytes();
	}

	/** Sheet 47: snow particles, anims 0..3 (the code picks 1..3), small white flakes. */
	static byte[] particleSheet() {
		Pack.Sheet s = new Pack.Sheet();
		int[] sizes = { 4, 6, 8, 10 };
		for (int i = 0; i < 4; i++) {
			int f = centred(s, piece(s, DISC, sizes[i], sizes[i], 0xE0FFFFFF, 0, null));
			s.animOf(6, f);
		}
		palettes(s, PALETTES);
		return s.bytes();
	}

	/**
	 * Sheet 48, the combo counter: anims 0..9 the digits (origin at the digit's left middle), 10 a
	 * blank, 11 the "x" sign, 12 the "COMBO" label (centred), 13 the 3-frame flash behind it.
	 * Palettes 1, 2, 3 colour the counter white, gold and orange as it grows.
	 */
	static byte[] comboSheet() {
		Pack.Sheet s = new Pack.Sheet();
		Font f = Pack.font(true, 30f);
		for (int d = 0; d <= 10; d++) {
			String t = d == 10 ? " " : String.valueOf(d);
			s.animOf(1, digit(s, f, t));
		}
		s.animOf(1, digit(s, f, "x"));
		s.animOf(1, centred(s, piece(s, ROUND, 120, 34, 0xFF803070, 0xFFFFFFFF, "COMBO")));
		int a = centred(s, piece(s, DISC, 60, 60, 0x80FFE060, 0, null));
		int b = centred(s, piece(s, DISC, 90, 90, 0x60FFE060, 0, null));
		int c = centred(s, piece(s, DISC, 120, 120, 0x40FFE060, 0, null));
		s.animOf(1, a, b, c);
		palettes(s, new int[] { 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFD060, 0xFFFF9050 });
		return s.bytes();
	}

	static int digit(Pack.Sheet s, Font f, String t) {
		BufferedImage probe = image(1, 1);
		FontMetrics fm = graphics(probe).getFontMetrics(f);
		int w = fm.stringWidth(t) + 4;
		int h = fm.getAscent() + fm.getDescent();
		BufferedImage img = image(w, h);
		Graphics2D g = graphics(img);
		word(g, t.trim(), w / 2, h / 2, w, 30f, 0xFFFFFFFF);
		g.dispose();
		int m = s.module(img);
		return s.frame(0, -h / 2, w, h).part(m, 0, -h / 2, 0).id;
	}

	/**
	 * Sheet 12, effects and coins (kinds -2 and -4; the effect type is the animation): 0 coin, 1
	 * burst, 2 flash, 3 a 10-frame pulse, 6 charging, 29 charged, 8/11/14 the three special powers,
	 * 18 the tutorial's glow; other ids a small spark.
	 */
	static byte[] effectSheet() {
		Pack.Sheet s = new Pack.Sheet();
		int spark = centred(s, piece(s, DISC, 12, 12, 0xFFFFF0A0, 0, null));
		Map<Integer, int[]> anims = new LinkedHashMap<>();
		anims.put(0, new int[] { centred(s, piece(s, DISC, 24, 24, 0xFFFFC820, 0xFF806000, "C", 0xFF604000)),
				centred(s, piece(s, DISC, 12, 24, 0xFFFFC820, 0xFF806000, null)) });
		anims.put(1, grow(s, 0xFFFF8020, 30, 3));
		anims.put(2, grow(s, 0xFFFFFF80, 40, 3));
		anims.put(3, grow(s, 0xA0FFFFFF, 10, 10));
		anims.put(6, new int[] { centred(s, piece(s, RING, 70, 70, 0xFF60C0FF, 0, null)) });
		anims.put(29, new int[] { centred(s, piece(s, RING, 100, 100, 0xFFFFE040, 0, null)) });
		anims.put(8, grow(s, 0xFFFF4020, 80, 3));
		anims.put(11, grow(s, 0xFF40A0FF, 80, 3));
		anims.put(14, grow(s, 0xFFB040FF, 80, 3));
		anims.put(18, new int[] { centred(s, piece(s, RING, 120, 120, 0xFF60FF60, 0, null)) });
		for (int a = 0; a < 32; a++) {
			s.animOf(3, anims.containsKey(a) ? anims.get(a) : new int[] { spark });
		}
		palettes(s, PALETTES);
		return s.bytes();
	}

	/** n frames of a disc growing from size to 2 x size. */
	static int[] grow(Pack.Sheet s, int colour, int size, int n) {
		int[] f = new int[n];
		for (int i = 0; i < n; i++) {
			int d = size + size * i / Math.max(1, n - 1);
			f[i] = centred(s, piece(s, DISC, d, d, colour, 0, null));
		}
		return f;
	}

	/**
	 * Sheet 14: the checkpoint (kind 3, origin at its foot; every animation shows the flag) and
	 * the shop's pictures (frames 10.., top left origin) that the layouts may place.
	 */
	static byte[] checkpointSheet() {
		Pack.Sheet s = new Pack.Sheet();
		BufferedImage flag = image(40, 90);
		Graphics2D g = graphics(flag);
		g.setColor(new Color(0xFF404040));
		g.fillRect(4, 0, 5, 90);
		g.setColor(new Color(0xFF30C060));
		g.fillRect(9, 4, 30, 22);
		g.dispose();
		int m = s.module(flag);
		int f = s.frame(-6, -90, 40, 90).part(m, -6, -90, 0).id;
		padFrames(s, 10, m, 40, 90);
		String[] pictures = { "WEAPON 1", "WEAPON 2", "WEAPON 3", "WEAPON 4", "ARMOR 1", "ARMOR 2", "ARMOR 3", "ARMOR 4",
				"POTION", "SPELL", "SHIELD", "BONUS 1", "BONUS 2", "BONUS 3" };
		int[] colours = { 0xFF8A6A3A, 0xFF8A6A3A, 0xFF8A6A3A, 0xFF8A6A3A, 0xFF4A6A8A, 0xFF4A6A8A, 0xFF4A6A8A, 0xFF4A6A8A,
				0xFFA03050, 0xFF5030A0, 0xFF3080A0, 0xFF308050, 0xFF308050, 0xFF308050 };
		for (int i = 0; i < pictures.length; i++) {
			topLeft(s, piece(s, ROUND, 100, 100, colours[i], 0xFFFFFFFF, pictures[i]));
		}
		for (int a = 0; a < ANIMS; a++) {
			s.animOf(4, f);
		}
		palettes(s, PALETTES);
		actorNotes.append("| 14 | CHECKPOINT (kind 3) | 40x90 flag, origin at its foot | every anim shows the flag; frames 10..23 shop pictures ")
				.append(String.join(", ", pictures)).append(" (100x100, top left) |\n");
		return s.bytes();
	}

	/** Sheet 46: shop icons for the layouts (top left origin): coin, lock, new, done. */
	static byte[] shopIconSheet() {
		Pack.Sheet s = new Pack.Sheet();
		topLeft(s, piece(s, DISC, 40, 40, 0xFFFFC820, 0xFF806000, "C", 0xFF604000));
		topLeft(s, piece(s, ROUND, 60, 60, 0xFF505050, 0xFFFFFFFF, "LOCK"));
		topLeft(s, piece(s, ROUND, 60, 30, 0xFFD03030, 0xFFFFFFFF, "NEW"));
		topLeft(s, piece(s, ROUND, 60, 30, 0xFF2E8B3E, 0xFFFFFFFF, "DONE"));
		for (int a = 0; a < 4; a++) {
			s.animOf(1, a);
		}
		palettes(s, PALETTES);
		return s.bytes();
	}

	/**
	 * Sheet 50: the stage pictures for the chapter and challenge lists (top left origin, 240x140):
	 * frames 0..7 chapters 1..8, 8..10 challenges 1..3, 11 locked.
	 */
	static byte[] stageSheet() {
		Pack.Sheet s = new Pack.Sheet();
		for (int i = 0; i < 8; i++) {
			topLeft(s, piece(s, ROUND, 240, 140, Color.HSBtoRGB(i / 8f, 0.45f, 0.65f), 0xFFFFFFFF, "CHAPTER " + (i + 1)));
		}
		for (int i = 0; i < 3; i++) {
			topLeft(s, piece(s, ROUND, 240, 140, 0xFF7A2A2A + i * 0x101000, 0xFFFFFFFF, "CHALLENGE " + (i + 1)));
		}
		topLeft(s, piece(s, ROUND, 240, 140, 0xFF404040, 0xFF909090, "LOCKED"));
		for (int a = 0; a < 12; a++) {
			s.animOf(1, a);
		}
		palettes(s, PALETTES);
		return s.bytes();
	}

	/** Sheet 24: anim 16 the "ready" glow by the power gauge (button 27, tutorial hint); kind 26. */
	static byte[] readySheet() {
		Pack.Sheet s = new Pack.Sheet();
		int a = centred(s, piece(s, ROUND, 70, 30, 0xFFFFC020, 0xFFFFFFFF, "READY"));
		int b = centred(s, piece(s, ROUND, 70, 30, 0xFFFFE080, 0xFFFFFFFF, "READY"));
		for (int i = 0; i < ANIMS; i++) {
			s.animOf(6, a, b);
		}
		palettes(s, PALETTES);
		return s.bytes();
	}

	// ---- sheet 4, the HUD

	/**
	 * The HUD buttons (the SoundManager players of GameEngine.buttons, positioned at their
	 * centre), the tutorial marks and the bars, by animation id (setMenuAnimation and the direct
	 * draws). Palettes 2 and 3 blink the special button.
	 */
	static byte[] hudSheet() {
		Pack.Sheet s = new Pack.Sheet();
		Map<Integer, int[]> a = new LinkedHashMap<>();
		// Health ring (buttons 6, 4, 5, 7, 0 at 59,51).
		a.put(8, one(s, piece(s, DISC, 100, 100, 0xFF3A1010, 0xFF000000, null)));
		a.put(9, one(s, piece(s, DISC, 64, 64, 0xFF2FA84F, 0xFFFFFFFF, "HP")));
		a.put(10, new int[] { centred(s, piece(s, DISC, 64, 64, 0xFFD03030, 0xFFFFFFFF, "HP")), centred(s, piece(s, DISC, 64, 64, 0xFF701818, 0xFFFFFFFF, "HP")) });
		a.put(11, one(s, piece(s, RING, 104, 104, 0x80FFFFFF, 0, null)));
		a.put(12, one(s, piece(s, DISC, 10, 10, 0xFFFFFFFF, 0, null)));
		a.put(80, one(s, piece(s, RING, 100, 100, 0xFF40A0FF, 0, null)));
		// Power gauges (buttons 8 + 4i .. 11 + 4i at 60,150 + 74i): base, pressed base, ring, full.
		a.put(16, one(s, piece(s, DISC, 74, 74, 0xFF303048, 0xFF000000, null)));
		a.put(17, one(s, piece(s, DISC, 74, 74, 0xFF20202C, 0xFF000000, null)));
		a.put(18, one(s, piece(s, RING, 78, 78, 0xFFC0C0D0, 0, null)));
		// 19 covers the middle of the gauge's arc, so that the arc shows as a rim.
		a.put(19, one(s, piece(s, DISC, 54, 54, 0xFF303048, 0, null)));
		a.put(20, new int[] { centred(s, piece(s, RING, 86, 86, 0xFFFFE040, 0, null)), centred(s, piece(s, RING, 86, 86, 0x80FFE040, 0, null)) });
		// The power button inside gauge i (zone 4 and 5): pressed, highlighted, normal.
		a.put(13, one(s, piece(s, DISC, 50, 50, 0xFF8A4A10, 0xFFFFFFFF, "POWER")));
		a.put(14, one(s, piece(s, DISC, 50, 50, 0xFFFFA030, 0xFFFFFFFF, "POWER")));
		a.put(15, one(s, piece(s, DISC, 50, 50, 0xFFD07818, 0xFFFFFFFF, "POWER")));
		a.put(72, one(s, piece(s, DISC, 50, 50, 0xFF6A1A6A, 0xFFFFFFFF, "POWER")));
		a.put(73, one(s, piece(s, DISC, 50, 50, 0xFFE060E0, 0xFFFFFFFF, "POWER")));
		a.put(74, one(s, piece(s, DISC, 50, 50, 0xFFB030B0, 0xFFFFFFFF, "POWER")));
		a.put(75, one(s, piece(s, RING, 84, 84, 0x60FFFFFF, 0, null)));
		a.put(76, one(s, piece(s, DISC, 8, 8, 0x80FFFFFF, 0, null)));
		// Pause (button 22, zone 0): normal, highlighted.
		a.put(21, one(s, piece(s, DISC, 64, 64, 0xFF505868, 0xFFFFFFFF, "PAUSE")));
		a.put(22, one(s, piece(s, DISC, 64, 64, 0xFF8A98B0, 0xFFFFFFFF, "PAUSE")));
		// Action buttons: 1 charge (zone 6), 2 fire (zone 7), 23 action (zone 8), 24 special (zone 9).
		a.put(23, one(s, piece(s, DISC, 90, 90, 0xFF2050A0, 0xFFFFFFFF, "CHARGE")));
		a.put(24, one(s, piece(s, DISC, 90, 90, 0xFF4A90F0, 0xFFFFFFFF, "CHARGE")));
		a.put(54, one(s, piece(s, DISC, 90, 90, 0xFFB02828, 0xFFFFFFFF, "FIRE")));
		a.put(61, one(s, piece(s, DISC, 120, 120, 0x6040C060, 0xFFFFFFFF, "ACTION")));
		a.put(69, one(s, piece(s, DISC, 90, 90, 0xFF7030A0, 0xFFFFFFFF, "SPECIAL")));
		// Coins (button 3 at 120,5; the count is drawn right-aligned at 228).
		BufferedImage coins = shape(ROUND, 116, 28, 0xA0000000, 0, null);
		Graphics2D g = graphics(coins);
		g.setColor(new Color(0xFFFFC820));
		g.fillOval(3, 3, 22, 22);
		word(g, "C", 14, 14, 20, 14, 0xFF604000);
		g.dispose();
		a.put(49, new int[] { topLeft(s, coins) });
		// Stick (buttons 16 base, 17 knob).
		a.put(25, one(s, piece(s, DISC, 130, 130, 0x50FFFFFF, 0x90FFFFFF, "MOVE")));
		a.put(26, one(s, piece(s, DISC, 50, 50, 0xC0FFFFFF, 0xFF404040, null)));
		// Prompts: 18 go right (27, pressed 50), 19 go left (38, 81), 20 tap (64, 83).
		a.put(27, one(s, piece(s, ROUND, 90, 60, 0xFF2E8B8B, 0xFFFFFFFF, "\u25BA")));
		a.put(50, one(s, piece(s, ROUND, 90, 60, 0xFF1E5A5A, 0xFFFFFFFF, "\u25BA")));
		a.put(38, one(s, piece(s, ROUND, 90, 60, 0xFF2E8B8B, 0xFFFFFFFF, "\u25C4")));
		a.put(81, one(s, piece(s, ROUND, 90, 60, 0xFF1E5A5A, 0xFFFFFFFF, "\u25C4")));
		a.put(64, one(s, piece(s, ROUND, 90, 60, 0xFF2E8B8B, 0xFFFFFFFF, "TAP")));
		a.put(83, one(s, piece(s, ROUND, 90, 60, 0xFF1E5A5A, 0xFFFFFFFF, "TAP")));
		// The interaction bubble (button 21, zone 10), one colour per variant: highlighted, normal.
		int[][] bubbles = { { 29, 30 }, { 35, 36 }, { 44, 45 }, { 47, 48 }, { 57, 58 } };
		int[] hues = { 0xFF2E8B3E, 0xFF2E6E8B, 0xFF8B6E2E, 0xFF6E2E8B, 0xFF8B2E4E };
		for (int i = 0; i < bubbles.length; i++) {
			a.put(bubbles[i][0], one(s, piece(s, BUBBLE, 64, 64, brighter(hues[i]), 0xFFFFFFFF, "USE")));
			a.put(bubbles[i][1], one(s, piece(s, BUBBLE, 64, 64, hues[i], 0xFFFFFFFF, "USE")));
		}
		// Tutorial: 37 the pointing mark, 53 the lower screen mark (step 5, tap below), 65/85 "hold", 66/86 "release".
		int tap = s.frame(-30, -60, 60, 60).part(s.module(shape(DOWN, 60, 60, 0xFFFFFFFF, 0, "TAP", 0xFF000000)), -30, -60, 0).id;
		a.put(37, new int[] { tap });
		a.put(53, one(s, piece(s, ROUND, 200, 44, 0xFFFFFFFF, 0xFF000000, "TAP BELOW \u25BC", 0xFF000000)));
		a.put(65, one(s, piece(s, ROUND, 110, 34, 0xFF2050A0, 0xFFFFFFFF, "HOLD")));
		a.put(85, one(s, piece(s, ROUND, 110, 34, 0xFF2050A0, 0xFFFFFFFF, "HOLD")));
		a.put(66, one(s, piece(s, ROUND, 110, 34, 0xFFB06020, 0xFFFFFFFF, "RELEASE")));
		a.put(86, one(s, piece(s, ROUND, 110, 34, 0xFFB06020, 0xFFFFFFFF, "RELEASE")));
		// Charge bar over the hero (62 track at x-60, 63 fill clipped from x-52, 115 wide).
		a.put(62, new int[] { topLeft(s, s.module(shape(RECT, 126, 14, 0xFF202020, 0xFFFFFFFF, null)), 126, 14, 0, 0) });
		a.put(63, new int[] { topLeft(s, s.module(shape(RECT, 115, 10, 0xFFFFE040, 0, null)), 115, 10, 8, 2) });
		// Cooldown bar at 315,20 (67 track, 68 fill clipped to 329,29 225x13).
		a.put(67, new int[] { topLeft(s, s.module(shape(ROUND, 254, 30, 0xA0000000, 0xFFFFFFFF, null)), 254, 30, 0, 0) });
		a.put(68, new int[] { topLeft(s, s.module(shape(RECT, 225, 13, 0xFF40C0FF, 0, null)), 225, 13, 14, 9) });
		int dot = centred(s, piece(s, DISC, 12, 12, 0xFF909090, 0, null));
		for (int id = 0; id < 87; id++) {
			s.animOf(4, a.containsKey(id) ? a.get(id) : new int[] { dot });
		}
		for (int id = 87; id < ANIMS; id++) {
			s.animOf(4, dot);
		}
		palettes(s, new int[] { 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFD060, 0xFFFFFFFF });
		return s.bytes();
	}

	/**
	 * Four frames of a w by h button with a word, top left origin, rect 0 = the touch area:
	 * normal, pressed (darker, 2 px lower, yellow edge), highlighted (lighter), disabled (grey,
	 * the word dimmed). Returns the first.
	 */
	static int button(Pack.Sheet s, int w, int h, String text, int[] plate, int[] edge) {
		int first = s.frameCount();
		int dim = cached(s, "dim " + w + " " + h, () -> shape(ROUND, w, h, 0x90303030, 0, null));
		for (int k = 0; k < 4; k++) {
			Piece p = piece(s, ROUND, w, h, plate[k], edge[k], text);
			int dy = k == 1 ? 2 : 0;
			Pack.Frame f = s.frame(0, 0, w, h).part(p.plate, 0, dy, 0).part(p.label, p.labelX, p.labelY + dy, 0);
			if (k == 3) {
				f.part(dim, 0, 0, 0);
			}
			f.rect(0, 0, w, h);
		}
		return first;
	}

	static int[] one(Pack.Sheet s, Piece p) {
		return new int[] { centred(s, p) };
	}

	static int brighter(int argb) {
		int r = Math.min(255, ((argb >> 16) & 255) + 70);
		int g = Math.min(255, ((argb >> 8) & 255) + 70);
		int b = Math.min(255, (argb & 255) + 70);
		return 0xFF000000 | r << 16 | g << 8 | b;
	}

	// ---- sheet 0, the menus

	/** Frame id -> what it is, for the catalogue. */
	static final Map<Integer, String> menuFrames = new LinkedHashMap<>();

	/**
	 * Sheet 0 (loaded for every menu, also in game); every frame has its origin at its top left
	 * (5 at its top centre, 100 at its centre) and rect 0 = its box, the touch area. Ids as the
	 * screen layouts (MakeLayouts) use them: 0..4, 6, 7, 13 plain button plates
	 * (300x64, 220x60, 140x56, 64x64; normal and pressed), 5 the "LEVEL COMPLETE" title the
	 * results draw, 8 the results row mark, 9 slider track, 10 knob, 11 lock, 12 star, 14 coin,
	 * 15 and 16 panels, 17 row mark, 18 on/off switch plate, 19 info button, 20..50 the words the
	 * English layouts place over the plates, 65/71 the results goal star (not reached / reached;
	 * animation 9 shows it appearing); ids the code sets or draws: 63/64 the shop's buy button (tier
	 * to buy now / other), 80..87 the shop tabs (weapon, armor, items, bonus; unselected then
	 * selected), 90..93 and 101..104 the tab titles by shopTab (armor, weapon, items, bonus), 94
	 * the logo, 100 the hint panel, 108/109 the challenge result; 110..115 more panels; from 120
	 * buttons with a word, four frames each (normal, pressed, highlighted, disabled). Palettes 3
	 * (as drawn) and 4 (green) are the bought / not bought marks.
	 */
	static byte[] menuSheet() {
		Pack.Sheet s = new Pack.Sheet();
		Map<Integer, Piece> at = new LinkedHashMap<>();
		Map<Integer, String> names = new LinkedHashMap<>();
		int[][] plates = { { 0, 300, 64 }, { 2, 220, 60 }, { 4, 140, 56 }, { 6, 64, 64 } };
		for (int[] pl : plates) {
			int w = pl[1], h = pl[2];
			put(at, names, pl[0], piece(s, ROUND, w, h, 0xFF2E5E9E, 0xFFFFFFFF, null), "button plate " + w + "x" + h);
			put(at, names, pl[0] == 4 ? 13 : pl[0] + 1, piece(s, ROUND, w, h, 0xFF1C3A66, 0xFFFFE060, null), "button plate " + w + "x" + h + " pressed");
		}
		put(at, names, 8, piece(s, ROUND, 32, 32, 0xFFC89B28, 0xFFFFFFFF, "+"), "results row mark 32x32");
		put(at, names, 9, piece(s, ROUND, 206, 17, 0xFF404040, 0xFFFFFFFF, null), "slider track 206x17");
		put(at, names, 10, piece(s, ROUND, 34, 17, 0xFFFFFFFF, 0xFF000000, null), "slider knob 34x17");
		put(at, names, 11, piece(s, ROUND, 48, 48, 0xFF505050, 0xFFFFFFFF, "LOCK"), "lock 48x48");
		put(at, names, 12, piece(s, DISC, 40, 40, 0xFFFFD040, 0xFFFFFFFF, "\u2605", 0xFF806000), "star 40x40");
		put(at, names, 14, piece(s, DISC, 32, 32, 0xFFFFC820, 0xFF806000, "C", 0xFF604000), "coin 32x32");
		put(at, names, 15, piece(s, ROUND, 400, 300, 0xE0182030, 0xFFFFFFFF, null), "panel 400x300 (credits)");
		put(at, names, 16, piece(s, ROUND, 308, 80, 0xE0182030, 0xFFFFFFFF, null), "toast box 308x80");
		put(at, names, 17, piece(s, RECT, 12, 40, 0xFFC89B28, 0, null), "row mark 12x40");
		put(at, names, 18, piece(s, ROUND, 120, 40, 0xFF3A4A5A, 0xFFFFFFFF, null), "on/off switch plate 120x40 (the code writes ON/OFF)");
		put(at, names, 19, piece(s, DISC, 40, 40, 0xFF2E5E9E, 0xFFFFFFFF, "i"), "info button 40x40");
		for (Map.Entry<Integer, String[]> w : WORD_FRAMES.entrySet()) {
			String[] v = w.getValue();
			int ww = Integer.parseInt(v[1]), hh = Integer.parseInt(v[2]);
			put(at, names, w.getKey(), piece(s, RECT, ww, hh, 0, 0, v[0]), "word " + v[0] + " " + ww + "x" + hh + " (no plate)");
		}
		put(at, names, 63, piece(s, ROUND, 120, 40, 0xFF2E8B3E, 0xFFFFFFFF, "BUY"), "BUY, the tier to buy now, 120x40");
		put(at, names, 64, piece(s, ROUND, 120, 40, 0xFF505050, 0xFFA0A0A0, "BUY"), "BUY greyed, the other tiers, 120x40");
		put(at, names, 65, piece(s, DISC, 40, 40, 0xFF505050, 0xFF909090, "\u2605", 0xFF909090), "results goal star not reached 40x40");
		Piece star = piece(s, DISC, 40, 40, 0xFFFFD040, 0xFFFFFFFF, "\u2605", 0xFF806000);
		put(at, names, 71, star, "results goal star reached 40x40 (animation 9 ends on it)");
		String[] tabs = { "WEAPON", "ARMOR", "ITEMS", "BONUS" };
		for (int i = 0; i < 4; i++) {
			put(at, names, 80 + 2 * i, piece(s, ROUND, 150, 50, 0xFF3A3A5A, 0xFF909090, tabs[i]), "tab " + tabs[i] + " unselected, 150x50");
			put(at, names, 81 + 2 * i, piece(s, ROUND, 150, 50, 0xFFD08A1E, 0xFFFFFFFF, tabs[i]), "tab " + tabs[i] + " selected, 150x50");
		}
		String[] titles = { "ARMOR", "WEAPON", "ITEMS", "BONUS" };
		for (int i = 0; i < 4; i++) {
			put(at, names, 90 + i, piece(s, ROUND, 300, 50, 0xFF6A3FA0, 0xFFFFFFFF, titles[i]), "title " + titles[i] + " (shopTab " + i + "), 300x50");
			put(at, names, 101 + i, piece(s, ROUND, 300, 50, 0xFF6A3FA0, 0xFFFFFFFF, titles[i]), "title " + titles[i] + " (shopTab " + i + ", Arabic), 300x50");
		}
		put(at, names, 94, piece(s, ROUND, 420, 110, 0xFFC89B28, 0xFFFFFFFF, "TITLE"), "game logo 420x110");
		put(at, names, 108, piece(s, ROUND, 300, 60, 0xFF2E8B3E, 0xFFFFFFFF, "ALL WAVES"), "challenge result: all waves beaten, 300x60");
		put(at, names, 109, piece(s, ROUND, 300, 60, 0xFF9E2E2E, 0xFFFFFFFF, "RUN OVER"), "challenge result: run over, 300x60");
		put(at, names, 110, piece(s, ROUND, 500, 300, 0xE0182030, 0xFFFFFFFF, null), "panel 500x300");
		put(at, names, 111, piece(s, ROUND, 700, 380, 0xE0182030, 0xFFFFFFFF, null), "panel 700x380");
		put(at, names, 112, piece(s, ROUND, 600, 56, 0xFF2A4A7A, 0xFFFFFFFF, null), "title bar 600x56");
		put(at, names, 113, piece(s, ROUND, 560, 60, 0xC0203048, 0xFF8090A0, null), "list row 560x60");
		put(at, names, 114, piece(s, RECT, 854, 70, 0xE0101820, 0xFF607080, null), "tab bar 854x70");
		put(at, names, 115, piece(s, ROUND, 240, 140, 0xFF303848, 0xFFFFFFFF, null), "picture frame 240x140");
		int filler = -1;
		for (int id = 0; id < 120; id++) {
			if (id == 100) {
				centred(s, piece(s, ROUND, 320, 100, 0xE0203048, 0xFFFFFFFF, null));
				menuFrames.put(id, "hint panel 320x100, centred origin");
			} else if (id == 5) {
				place(s, piece(s, ROUND, 400, 60, 0xFF2E8B3E, 0xFFFFFFFF, "LEVEL COMPLETE"), -200, 0);
				menuFrames.put(id, "LEVEL COMPLETE title 400x60, origin at its top centre (bounds -200,0,400,60)");
			} else if (at.containsKey(id)) {
				topLeft(s, at.get(id));
				menuFrames.put(id, names.get(id));
			} else {
				if (filler < 0) {
					filler = s.module(image(8, 8));
				}
				topLeft(s, filler, 8, 8, 0, 0);
			}
		}
		String[] words = { "PLAY", "NEW GAME", "CONTINUE", "CHAPTERS", "CHALLENGES", "OPTIONS", "SHOP", "MORE GAMES",
				"YES", "NO", "OK", "BACK", "NEXT", "PREV", "RESUME", "RESTART", "REPLAY", "QUIT", "MENU", "HOME",
				"START", "HELP", "CREDITS", "ABOUT", "SOUND", "LANGUAGE", "ERASE", "PRIVACY", "SUPPORT", "BUY",
				"INFO", "ON", "OFF", "SKIP", "CHECKPOINT", "EXIT", "UP", "DOWN",
				"ENGLISH", "GERMAN", "FRENCH", "ITALIAN", "SPANISH", "BRAZILIAN", "RUSSIAN", "TURKISH", "LANG 16",
				"THAI", "ARABIC" };
		int[] plate = { 0xFF2E5E9E, 0xFF1C3A66, 0xFF4A8AD8, 0xFF4A4A4A };
		int[] edge = { 0xFFFFFFFF, 0xFFFFE060, 0xFFFFFFFF, 0xFF808080 };
		for (String w : words) {
			int first = button(s, 200, 60, w, plate, edge);
			menuFrames.put(first, "button " + w + " 200x60 (" + first + " normal, " + (first + 1) + " pressed, " + (first + 2) + " highlighted, " + (first + 3) + " disabled)");
		}
		String[][] arrows = { { "\u25C4", "left arrow" }, { "\u25BA", "right arrow" }, { "\u25B2", "up arrow" }, { "\u25BC", "down arrow" }, { "X", "close" } };
		for (String[] w : arrows) {
			int first = button(s, 64, 64, w[0], plate, edge);
			menuFrames.put(first, "button " + w[1] + " 64x64 (" + first + " normal, " + (first + 1) + " pressed, " + (first + 2) + " highlighted, " + (first + 3) + " disabled)");
		}
		// The star appearing: growing, then frame 71.
		int small = place(s, piece(s, DISC, 16, 16, 0xFFFFD040, 0, null), 12, 12);
		int mid = place(s, piece(s, DISC, 28, 28, 0xFFFFD040, 0, null), 6, 6);
		int frames = s.frameCount();
		for (int f = 0; f < frames; f++) {
			if (f == 9) {
				s.animOf(3, small, mid, 71);
			} else {
				s.animOf(1, f);
			}
		}
		palettes(s, PALETTES);
		catalogue.append("## /7 sheet 0 (menus): ").append(s.frameCount()).append(" frames; anim i shows frame i, except anim 9 = the goal star appearing (")
				.append(small).append(", ").append(mid).append(", 71); top left origin (5 top centre, 100 centred), rect 0 = bounds\n");
		for (Map.Entry<Integer, String> e : menuFrames.entrySet()) {
			catalogue.append("- ").append(e.getKey()).append(": ").append(e.getValue()).append('\n');
		}
		catalogue.append("- every other id below 120: an empty 8x8 frame\n\n## Actor sheets\n| sheet | role | size | animations |\n|---|---|---|---|\n");
		return s.bytes();
	}

	static void put(Map<Integer, Piece> at, Map<Integer, String> names, int id, Piece p, String name) {
		if (at.containsKey(id)) {
			throw new IllegalStateException("sheet 0 frame " + id + " twice");
		}
		at.put(id, p);
		names.put(id, name);
	}

	/**
	 * The English layouts' word frames (frame id -> word, width, height), as the screen layouts
	 * (MakeLayouts) place them.
	 */
	static final Map<Integer, String[]> WORD_FRAMES = new LinkedHashMap<>();
	static {
		String[] list = { "20 CHAPTERS 220 60", "21 CHALLENGES 220 60", "22 OPTIONS 220 60", "23 CONTINUE 334 40",
				"24 TAP_TO_PLAY 334 40", "25 CHAPTERS 400 40", "26 PLAY 220 60", "27 CHALLENGES 140 56", "28 HOME 140 56",
				"29 RESUME 220 60", "30 RESTART 220 60", "31 QUIT 220 60", "32 CHAPTERS 140 56", "33 BACK 64 64",
				"34 DEFEATED 400 44", "35 SHOP 220 60", "36 YES 220 60", "37 NO 220 60", "38 RESUME 140 56",
				"39 RESTART 140 56", "40 QUIT 140 56", "41 NEXT_LEVEL 140 56", "42 REPLAY 140 56", "43 MAIN_MENU 140 56",
				"44 NEXT 220 60", "45 BACK 140 56", "46 SHOP 240 40", "47 NEXT_LEVEL 220 60", "48 CHALLENGES 400 40",
				"49 SHOP 140 56", "50 NEXT 140 56" };
		for (String l : list) {
			String[] v = l.split(" ");
			WORD_FRAMES.put(Integer.parseInt(v[0]), new String[] { v[1].replace('_', ' '), v[2], v[3] });
		}
	}
}
