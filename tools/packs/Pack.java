// Shared by the generators here; run from the project root: javac -d /tmp/packs tools/packs/*.java && java -Djava.awt.headless=true -cp /tmp/packs MakeArt

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * A pack in the README's "Pack format": u16 entry count, count + 1 u32 offsets counted from the
 * end of the offset table, then the entries. Array entries: u8 kind 1 (int[]) or 2 (int[][]).
 * Sheet builds one entry in the README's "Sprite sheet format". All numbers little-endian.
 */
public class Pack {
	private final List<byte[]> entries = new ArrayList<>();

	/** Adds an entry as it is (null or empty = an empty entry); returns its number. */
	public int add(byte[] b) {
		entries.add(b == null ? new byte[0] : b);
		return entries.size() - 1;
	}

	/** Adds an int[] entry (null = an empty entry, which readArray gives as null). */
	public int addArray(int[] a) {
		return add(a == null ? null : array(a));
	}

	public int addArray(int[][] a) {
		return add(a == null ? null : array(a));
	}

	/** Sets entry i, adding empty entries before it as needed. */
	public void set(int i, byte[] b) {
		while (entries.size() <= i) {
			entries.add(new byte[0]);
		}
		entries.set(i, b == null ? new byte[0] : b);
	}

	public int size() {
		return entries.size();
	}

	public byte[] bytes() {
		Out o = new Out();
		o.u16(entries.size());
		int offset = 0;
		o.u32(0);
		for (byte[] e : entries) {
			offset += e.length;
			o.u32(offset);
		}
		for (byte[] e : entries) {
			o.bytes(e);
		}
		return o.toByteArray();
	}

	public void write(File f) throws IOException {
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		Files.write(f.toPath(), bytes());
	}

	public static byte[] array(int[] a) {
		Out o = new Out();
		o.u8(1);
		o.ints(a);
		return o.toByteArray();
	}

	public static byte[] array(int[][] a) {
		Out o = new Out();
		o.u8(2);
		o.u32(a.length);
		for (int[] row : a) {
			o.ints(row == null ? new int[0] : row);
		}
		return o.toByteArray();
	}

	/**
	 * A PNG file of the image, small: an indexed PNG of at most 16 colours (1, 2 or 4 bits a
	 * pixel; channels are rounded to coarser steps until 16 colours are left, fully transparent
	 * pixels all become one).
	 */
	public static byte[] png(BufferedImage img) {
		int w = img.getWidth();
		int h = img.getHeight();
		int[] src = img.getRGB(0, 0, w, h, null, 0, w);
		int[] px = new int[src.length];
		LinkedHashMap<Integer, Integer> colours = new LinkedHashMap<>();
		for (int step = 1; step <= 256; step <<= 1) {
			colours.clear();
			for (int i = 0; i < src.length; i++) {
				int p = src[i];
				int q = 0;
				if ((p >>> 24) != 0) {
					for (int shift = 0; shift < 32; shift += 8) {
						int c = (p >>> shift) & 255;
						c = Math.min(255, (c + step / 2) / step * step);
						q |= c << shift;
					}
					if ((q >>> 24) == 0) {
						q = 0;
					}
				}
				px[i] = q;
				if (!colours.containsKey(q) && colours.size() <= 16) {
					colours.put(q, colours.size());
				}
			}
			if (colours.size() <= 16) {
				break;
			}
		}
		// Translucent colours first, so the PNG's transparency table stops at the last of them.
		List<Integer> palette = new ArrayList<>(colours.keySet());
		palette.sort((x, y) -> Boolean.compare((x >>> 24) == 255, (y >>> 24) == 255));
		HashMap<Integer, Integer> index = new HashMap<>();
		for (int i = 0; i < palette.size(); i++) {
			index.put(palette.get(i), i);
		}
		int bits = palette.size() <= 2 ? 1 : palette.size() <= 4 ? 2 : 4;
		int n = palette.size();
		byte[] r = new byte[n], g = new byte[n], b = new byte[n], a = new byte[n];
		for (int i = 0; i < n; i++) {
			int c = palette.get(i);
			r[i] = (byte) (c >> 16);
			g[i] = (byte) (c >> 8);
			b[i] = (byte) c;
			a[i] = (byte) (c >>> 24);
		}
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(bits, n, r, g, b, a));
		WritableRaster raster = out.getRaster();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				raster.setSample(x, y, 0, index.get(px[y * w + x]));
			}
		}
		try {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ImageIO.write(out, "png", o);
			return o.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** DejaVu Sans (bold or not) at a pixel size, from the machine's copy. */
	public static Font font(boolean bold, float size) {
		String path = "/usr/share/fonts/truetype/dejavu/DejaVuSans" + (bold ? "-Bold" : "") + ".ttf";
		try {
			return Font.createFont(Font.TRUETYPE_FONT, new File(path)).deriveFont(size);
		} catch (Exception e) {
			throw new RuntimeException(path, e);
		}
	}

	/**
	 * A w by h box filled with fill, a 2 px border (0 = none) and a word centred in text colour
	 * (word null = none), in bold DejaVu Sans sized to fit.
	 */
	public static BufferedImage box(int w, int h, int fill, int border, String word, int text) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(fill, true));
		g.fillRect(0, 0, w, h);
		if (border != 0 && w > 4 && h > 4) {
			g.setColor(new Color(border, true));
			g.fillRect(0, 0, w, 2);
			g.fillRect(0, h - 2, w, 2);
			g.fillRect(0, 0, 2, h);
			g.fillRect(w - 2, 0, 2, h);
		}
		if (word != null && !word.isEmpty()) {
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			float size = Math.min(h * 0.6f, 22f);
			Font f = font(true, size);
			FontMetrics fm = g.getFontMetrics(f);
			while (size > 6 && fm.stringWidth(word) > w - 4) {
				size -= 1;
				f = font(true, size);
				fm = g.getFontMetrics(f);
			}
			g.setFont(f);
			g.setColor(new Color(text, true));
			g.drawString(word, (w - fm.stringWidth(word)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
		}
		g.dispose();
		return img;
	}

	/** Little-endian byte writer. */
	public static class Out extends ByteArrayOutputStream {
		public void u8(int v) {
			write(v & 0xFF);
		}

		public void u16(int v) {
			u8(v);
			u8(v >> 8);
		}

		public void u32(int v) {
			u16(v);
			u16(v >> 16);
		}

		public void bytes(byte[] b) {
			write(b, 0, b.length);
		}

		void ints(int[] a) {
			u32(a.length);
			for (int v : a) {
				u32(v);
			}
		}
	}

	/**
	 * One sheet or font (SpriteSheet.load): modules, frames of parts with bounds and rects,
	 * animations of (frame, time, dx, dy, flags), palettes, and for fonts the char map.
	 */
	public static class Sheet {
		private final List<byte[]> modules = new ArrayList<>();
		private final List<Frame> frames = new ArrayList<>();
		private final List<int[]> anims = new ArrayList<>();
		private final List<Integer> palettes = new ArrayList<>();
		private final List<Integer> charMap = new ArrayList<>();

		/** A module from an image, stored as a PNG file (type 0). Returns its number. */
		public int module(BufferedImage img) {
			return modulePng(png(img), img.getWidth(), img.getHeight());
		}

		public int modulePng(byte[] png, int w, int h) {
			Out o = new Out();
			o.u8(0);
			o.u16(w);
			o.u16(h);
			o.u32(png.length);
			o.bytes(png);
			modules.add(o.toByteArray());
			return modules.size() - 1;
		}

		/** A module of w*h raw ARGB ints (type 1). */
		public int moduleArgb(int w, int h, int[] argb) {
			Out o = new Out();
			o.u8(1);
			o.u16(w);
			o.u16(h);
			o.u32(w * h * 4);
			for (int i = 0; i < w * h; i++) {
				o.u32(argb[i]);
			}
			modules.add(o.toByteArray());
			return modules.size() - 1;
		}

		/** A new frame with bounds x, y, w, h relative to its origin; add parts and rects to it. */
		public Frame frame(int x, int y, int w, int h) {
			Frame f = new Frame(frames.size(), x, y, w, h);
			frames.add(f);
			return f;
		}

		/** A frame of one module at dx, dy, bounded by it. Returns the frame number. */
		public int frameOf(int module, int dx, int dy, int w, int h) {
			return frame(dx, dy, w, h).part(module, dx, dy, 0).id;
		}

		/** An animation; each step is {frame, time, dx, dy, flags}. Returns its number. */
		public int anim(int[]... steps) {
			int[] a = new int[steps.length * 5];
			for (int i = 0; i < steps.length; i++) {
				System.arraycopy(steps[i], 0, a, i * 5, 5);
			}
			anims.add(a);
			return anims.size() - 1;
		}

		/** An animation showing the frames in order, time ticks each, no offset. */
		public int animOf(int time, int... frameIds) {
			int[][] steps = new int[frameIds.length][];
			for (int i = 0; i < frameIds.length; i++) {
				steps[i] = new int[] { frameIds[i], time, 0, 0, 0 };
			}
			return anim(steps);
		}

		public int frameCount() {
			return frames.size();
		}

		public int animCount() {
			return anims.size();
		}

		/** A palette: an ARGB colour multiplying every pixel (0xFFFFFFFF leaves them). */
		public void palette(int argb) {
			palettes.add(argb);
		}

		/**
		 * Glyph frames for the chars in colour with f and a dark shadow 1 px down right, in four
		 * colours (clear, shadow, half and full colour) to keep each glyph's PNG small: each a cell
		 * of the advance plus 1 by the line height, origin at its top left. Chars f cannot show are
		 * skipped.
		 */
		public void glyphs(Font f, String chars, int colour) {
			BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			Graphics2D pg = probe.createGraphics();
			FontMetrics fm = pg.getFontMetrics(f);
			pg.dispose();
			int lineHeight = fm.getAscent() + fm.getDescent();
			charMap.clear();
			charMap.add(lineHeight);
			charMap.add(fm.charWidth(' ') + 1);
			int half = (colour & 0xFFFFFF) | 0x80000000;
			for (int i = 0; i < chars.length(); i++) {
				char c = chars.charAt(i);
				if (c == ' ' || !f.canDisplay(c)) {
					continue;
				}
				int w = fm.charWidth(c) + 1;
				BufferedImage img = new BufferedImage(w, lineHeight, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = img.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				Shape o = f.createGlyphVector(g.getFontRenderContext(), String.valueOf(c)).getOutline(0, fm.getAscent());
				g.setColor(Color.WHITE);
				g.fill(o);
				g.dispose();
				int[] cover = img.getRGB(0, 0, w, lineHeight, null, 0, w);
				int[] out = new int[cover.length];
				for (int y = 0; y < lineHeight; y++) {
					for (int x = 0; x < w; x++) {
						int a = cover[y * w + x] >>> 24;
						int shadow = x > 0 && y > 0 ? cover[(y - 1) * w + x - 1] >>> 24 : 0;
						out[y * w + x] = a >= 170 ? colour : a >= 85 ? half : shadow >= 128 ? 0xA0000000 : 0;
					}
				}
				img.setRGB(0, 0, w, lineHeight, out, 0, w);
				int frame = frame(0, 0, w, lineHeight).part(module(img), 0, 0, 0).id;
				charMap.add((int) c);
				charMap.add(frame);
			}
		}

		/** The char map of the glyphs: line height, space width, then char code and frame pairs. */
		public int[] charMap() {
			int[] a = new int[charMap.size()];
			for (int i = 0; i < a.length; i++) {
				a[i] = charMap.get(i);
			}
			return a;
		}

		public byte[] bytes() {
			Out o = new Out();
			o.u16(modules.size());
			for (byte[] m : modules) {
				o.bytes(m);
			}
			o.u16(frames.size());
			for (Frame f : frames) {
				o.u8(f.parts.size() / 4);
				for (int i = 0; i < f.parts.size(); i += 4) {
					o.u16(f.parts.get(i));
					o.u16(f.parts.get(i + 1));
					o.u16(f.parts.get(i + 2));
					o.u8(f.parts.get(i + 3));
				}
				o.u8(f.rects.size() / 4 - 1);
				for (int v : f.rects) {
					o.u16(v);
				}
			}
			o.u16(anims.size());
			for (int[] a : anims) {
				o.u8(a.length / 5);
				for (int i = 0; i < a.length; i += 5) {
					o.u16(a[i]);
					o.u8(a[i + 1]);
					o.u16(a[i + 2]);
					o.u16(a[i + 3]);
					o.u8(a[i + 4]);
				}
			}
			o.u8(palettes.size());
			for (int p : palettes) {
				o.u32(p);
			}
			return o.toByteArray();
		}
	}

	/** A frame: parts (module, dx, dy, flags) and rects (bounds first). */
	public static class Frame {
		public final int id;
		final List<Integer> parts = new ArrayList<>();
		final List<Integer> rects = new ArrayList<>();

		Frame(int id, int x, int y, int w, int h) {
			this.id = id;
			rects.add(x);
			rects.add(y);
			rects.add(w);
			rects.add(h);
		}

		public Frame part(int module, int dx, int dy, int flags) {
			parts.add(module);
			parts.add(dx);
			parts.add(dy);
			parts.add(flags);
			return this;
		}

		/** A touch or collision rect x, y, w, h relative to the origin. */
		public Frame rect(int x, int y, int w, int h) {
			rects.add(x);
			rects.add(y);
			rects.add(w);
			rects.add(h);
			return this;
		}
	}
}
