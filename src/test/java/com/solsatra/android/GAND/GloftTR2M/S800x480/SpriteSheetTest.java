/*
 * Writes sprite sheets in memory with Sheet, loads them into SpriteSheet and checks bounds, drawn
 * pixels and text layout on a 64x64 bitmap. SoundManagerTest reuses sheet(), and the text tests
 * draw with font()'s single 4x6 glyph.
 */
package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import a.a.b.Graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteSheetTest {

	static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, BLACK = 0xFF000000;

	/** Writes the sheet format of the README: bytes, little-endian shorts and ints. */
	static final class Sheet {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		/**
		 * write(int) keeps only the low 8 bits of each value.
		 */
		Sheet b(int... v) {
			for (int x : v) out.write(x);
			return this;
		}

		Sheet s(int... v) {
			// Low byte first: s(0x1234) writes 0x34, 0x12.
			for (int x : v) b(x, x >> 8);
			return this;
		}

		Sheet i(int... v) {
			// Two shorts, low half first: i(24) writes 24, 0, 0, 0 and i(-1) four 0xFF bytes.
			for (int x : v) s(x, x >> 16);
			return this;
		}
	}

	/**
	 * Module 0: 3x2 ARGB, red top left, the rest blue. Frame 0: the module, bounds 3x2, one rect
	 * (1,1,2,1). Frame 1: the module, and at x 3 the module flipped in place. Animation 0: frame 0
	 * for 2 ticks, frame 1 for 1. Animation 1: frame 0 for 3 ticks at (2,3) flipped. Palettes:
	 * white, black.
	 */
	static byte[] sheet() {
		return new Sheet().s(1).b(1).s(3, 2).i(24, RED, BLUE, BLUE, BLUE, BLUE, BLUE)
				.s(2).b(1).s(0, 0, 0).b(0).b(1).s(0, 0, 3, 2, 1, 1, 2, 1)
				.b(2).s(0, 0, 0).b(0).s(0, 3, 0).b(1).b(0).s(0, 0, 6, 2)
				.s(2).b(2).s(0).b(2).s(0, 0).b(0).s(1).b(1).s(0, 0).b(0)
				.b(1).s(0).b(3).s(2, 3).b(1)
				.b(2).i(-1, BLACK).out.toByteArray();
	}

	static SpriteSheet load(byte[] data) {
		SpriteSheet s = new SpriteSheet();
		s.load(data);
		return s;
	}

	/** A font: 'a' is a white 4x6 PNG glyph; line height 6, space width 3, line spacing 2. */
	static SpriteSheet font() {
		Bitmap glyph = Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888);
		glyph.eraseColor(-1);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		glyph.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The PNG's byte length goes in front of its bytes.
		Sheet w = new Sheet().s(1).b(0).s(4, 6).i(png.size());
		w.out.write(png.toByteArray(), 0, png.size());
		SpriteSheet font = load(w.s(1).b(1).s(0, 0, 0).b(0).b(0).s(0, 0, 4, 6).s(0).b(0).out.toByteArray());
		font.loadCharMap(new int[] {6, 3, 'a', 0});
		font.setLineSpacing(2);
		return font;
	}

	private final Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
	private final Graphics g = new Graphics(new Canvas(bitmap));

	/** x0, y0, x1, y1 of the drawn pixels. */
	private int[] drawn() {
		// Starts inverted, so a blank bitmap gives 64, 64, -1, -1.
		int[] r = {64, 64, -1, -1};
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				if (bitmap.getPixel(x, y) != 0) {
					r = new int[] {Math.min(r[0], x), Math.min(r[1], y), Math.max(r[2], x), Math.max(r[3], y)};
				}
			}
		}
		return r;
	}

	@Test
	public void anAnimationFramesBoundsTakeItsOffsetAndFlip() {
		SpriteSheet s = load(sheet());
		int[] r = new int[4];
		s.computeBoundsAt(r, 1, 0, 0);
		// -1..2 is 3 wide and 3..5 is 2 high: frame 0's 3x2 bounds moved down by the y offset 3.
		assertArrayEquals(new int[] {-1, 3, 2, 5}, r);
	}

	@Test
	public void framesDrawAtTheirOriginWithFlipsRotationAndPalette() {
		SpriteSheet s = load(sheet());
		s.drawFrame(g, 1, 5f, 5f, 0);
		assertEquals(RED, bitmap.getPixel(5, 5));
		assertEquals(BLUE, bitmap.getPixel(6, 6));
		// The flipped copy at x 3 covers 8..10 from origin 5, red now at its right end; 11 stays
		// empty.
		assertEquals(RED, bitmap.getPixel(10, 5));
		assertEquals(0, bitmap.getPixel(11, 5));
		s.drawFrame(g, 0, 5f, 15f, 4);
		assertEquals(RED, bitmap.getPixel(4, 15));
		// Blue on row 17 cannot come from the unturned 3x2 module, which covers only rows 15 and
		// 16.
		assertEquals(BLUE, bitmap.getPixel(3, 17));
		s.setPalette(1);
		s.drawAnimFrame(g, 1, 0, 30, 10, 0);
		assertEquals(BLACK, bitmap.getPixel(31, 13));
		assertEquals(0, bitmap.getPixel(28, 13));
	}

	@Test
	public void textWrapsAtTheWidthGiven() {
		SpriteSheet font = font();
		assertArrayEquals(new short[] {2, 5, 19, 8, 8, 2}, font.wrapText("aa aa aa", 19));
		// "aaaa" is 16, over 12, so it splits into 12 and 4 before the newline's 4.
		assertArrayEquals(new short[] {3, 3, 12, 4, 4, 6, 4, 2}, font.wrapText("aaaa\na", 12));
		assertArrayEquals(new short[] {1, 0, 0, 2}, font.wrapText("", 5));
	}

	@Test
	public void textMeasuresWhatItDrawsAtTheAnchorGiven() {
		SpriteSheet font = font();
		font.measureTextString("aa a\na");
		assertEquals(15, SpriteSheet.maxLineWidth);
		font.drawString(g, "aa a\na", 30, 20, 8 | 32);
		// The block's right and bottom edges sit at 30, 20: 15 wide and 6+2+6=14 high gives 15..29
		// by 6..19.
		assertArrayEquals(new int[] {15, 6, 29, 19}, drawn());
		bitmap.eraseColor(0);
		font.drawTextWrap(g, "aa aa aa", font.wrapText("aa aa aa", 19), 50, 50, 1, 1 | 2);
		// Only the 19-px first line shows, centred on 50,50: 41..59 across, 47..52 down.
		assertArrayEquals(new int[] {41, 47, 59, 52}, drawn());
	}
}
