package com.solsatra.android.GAND.GloftTR2M.S800x480;

import a.a.b.Graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.SparseIntArray;

/**
 * A sprite sheet or a font. Modules are image parts, frames place modules, animations play frames
 * for a number of ticks each, palettes multiply the colours. The byte layout that load reads is
 * in the README ("Sprite sheet format"). There is no GL context: the decoded module bitmaps are
 * the textures, and drawing goes to the Canvas of the Graphics passed.
 */
final class SpriteSheet {
    /**
     * Width of the widest line that measureTextString last measured.
     */
    static int maxLineWidth;
    static int[] colorBuffer;
    private static int[] pixelBuffer;
    private static short[] shortBuffer;
    private static boolean reverseChars;
    Bitmap[] textures;
    // Raw module bytes (a PNG file or w*h little-endian ARGB ints), dropped once decoded.
    private byte[][] moduleData;
    private boolean[] modulePng;
    private int[] moduleWidths;
    private int[] moduleHeights;
    // Per frame: module, dx, dy, flags for each part.
    private short[][] frameParts;
    // Per frame: the bounds x, y, w, h, then x, y, w, h of each rect.
    private short[][] frameRects;
    // Per animation: frame, time in ticks, dx, dy, flags for each animation frame.
    private short[][] animFrames;
    private int[] palettes;
    private int palette;
    private boolean palettesCached;
    private final Paint paint = new Paint();
    private SparseIntArray glyphs;
    private int lineHeight;
    private int spaceWidth;
    private int lineSpacing;
    private int fontStyle;
    private int textStyle;
    private int cursor;
    private char[] specialChars;
    private int[] specialMetrics;
    private int readPos;

    private int readByte(byte[] data) {
        return data[readPos++] & 0xFF;
    }

    private short readShort(byte[] data) {
        readPos += 2;
        return GLLib.readShort(data, readPos - 2);
    }

    /**
     * Reads the sheet. Modules are decoded when first drawn or cached.
     */
    void load(byte[] data) {
        readPos = 0;
        int count = readShort(data);
        moduleData = new byte[count][];
        modulePng = new boolean[count];
        moduleWidths = new int[count];
        moduleHeights = new int[count];
        textures = new Bitmap[count];
        for (int m = 0; m < count; m++) {
            modulePng[m] = readByte(data) == 0;
            moduleWidths[m] = readShort(data);
            moduleHeights[m] = readShort(data);
            int length = GLLib.readInt(data, readPos);
            readPos += 4;
            moduleData[m] = new byte[length];
            System.arraycopy(data, readPos, moduleData[m], 0, length);
            readPos += length;
        }
        count = readShort(data);
        frameParts = new short[count][];
        frameRects = new short[count][];
        for (int f = 0; f < count; f++) {
            int parts = readByte(data);
            frameParts[f] = new short[parts * 4];
            for (int i = 0; i < parts * 4; i += 4) {
                frameParts[f][i] = readShort(data);
                frameParts[f][i + 1] = readShort(data);
                frameParts[f][i + 2] = readShort(data);
                frameParts[f][i + 3] = (short) readByte(data);
            }
            int rects = readByte(data) + 1;
            frameRects[f] = new short[rects * 4];
            for (int i = 0; i < rects * 4; i++) {
                frameRects[f][i] = readShort(data);
            }
        }
        count = readShort(data);
        animFrames = new short[count][];
        for (int a = 0; a < count; a++) {
            int frames = readByte(data);
            animFrames[a] = new short[frames * 5];
            for (int i = 0; i < frames * 5; i += 5) {
                animFrames[a][i] = readShort(data);
                animFrames[a][i + 1] = (short) readByte(data);
                animFrames[a][i + 2] = readShort(data);
                animFrames[a][i + 3] = readShort(data);
                animFrames[a][i + 4] = (short) readByte(data);
            }
        }
        palettes = new int[readByte(data)];
        for (int p = 0; p < palettes.length; p++) {
            palettes[p] = GLLib.readInt(data, readPos);
            readPos += 4;
        }
        setPalette(0);
    }

    /**
     * Marks every palette of the sheet as cached (isPaletteCached).
     */
    void setPalettesCached() {
        palettesCached = true;
    }

    /**
     * Decodes every module, then drops the raw bytes.
     */
    void clearData() {
        initTextures();
        moduleData = null;
    }

    void release() {
        clearTextures();
        releaseCaches();
    }

    /**
     * Decodes every module that is not decoded yet.
     */
    void initTextures() {
        for (int m = 0; m < moduleWidths.length; m++) {
            cacheModule(m);
        }
    }

    /**
     * Tile sheets: the same as initTextures, so no tile waits for its decode while a layer draws.
     */
    void prepareTextures() {
        initTextures();
    }

    /**
     * Drops the decoded bitmaps; modules whose raw bytes remain decode again when drawn.
     */
    void clearTextures() {
        textures = null;
    }

    /**
     * Drops the raw module bytes.
     */
    void releaseCaches() {
        moduleData = null;
    }

    int getModuleCount() {
        return moduleWidths.length;
    }

    void cacheModule(int module) {
        getModule(module);
    }

    /**
     * Drops the raw bytes of the modules already decoded.
     */
    void freeModuleData() {
        if (moduleData == null || textures == null) return;
        for (int m = 0; m < moduleData.length; m++) {
            if (textures[m] != null) {
                moduleData[m] = null;
            }
        }
    }

    /**
     * Null when the module was never decoded and its bytes are gone.
     */
    private Bitmap getModule(int module) {
        if (textures == null) {
            textures = new Bitmap[moduleWidths.length];
        }
        if (textures[module] == null && moduleData != null && moduleData[module] != null) {
            byte[] bytes = moduleData[module];
            if (modulePng[module]) {
                textures[module] = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } else {
                int[] pixels = getPixelScratch(null);
                int size = moduleWidths[module] * moduleHeights[module];
                for (int i = 0; i < size; i++) {
                    pixels[i] = GLLib.readInt(bytes, i << 2);
                }
                textures[module] = Bitmap.createBitmap(pixels, 0, moduleWidths[module], moduleWidths[module], moduleHeights[module], Bitmap.Config.ARGB_8888);
            }
        }
        return textures[module];
    }

    /**
     * Flags 1 flip x, 2 flip y, 4 rotate 90 degrees clockwise, around the origin; the rotation
     * comes first.
     */
    private static void flip(Matrix m, int flags) {
        if ((flags & 1) != 0) m.preScale(-1, 1);
        if ((flags & 2) != 0) m.preScale(1, -1);
        if ((flags & 4) != 0) m.preRotate(90);
    }

    /**
     * The same flags, applied in place: the image keeps the w by h box at the origin (h by w when
     * rotated).
     */
    private static void flipInPlace(Matrix m, int flags, int w, int h) {
        int boxW = (flags & 4) != 0 ? h : w;
        int boxH = (flags & 4) != 0 ? w : h;
        if ((flags & 1) != 0) m.preTranslate(boxW, 0);
        if ((flags & 2) != 0) m.preTranslate(0, boxH);
        flip(m, flags);
        if ((flags & 4) != 0) m.preTranslate(0, -h);
    }

    private void drawModule(Graphics g, Matrix m, int module) {
        Bitmap bitmap = getModule(module);
        if (bitmap != null) {
            g.getCanvas().drawBitmap(bitmap, m, paint);
        }
    }

    private void drawParts(Graphics g, Matrix base, int frame) {
        short[] parts = frameParts[frame];
        Matrix m = new Matrix();
        for (int i = 0; i < parts.length; i += 4) {
            m.set(base);
            m.preTranslate(parts[i + 1], parts[i + 2]);
            flipInPlace(m, parts[i + 3], moduleWidths[parts[i]], moduleHeights[parts[i]]);
            drawModule(g, m, parts[i]);
        }
    }

    /**
     * x, y is the frame's origin; flags turn the frame around it.
     */
    void drawFrame(Graphics g, int frame, float x, float y, int flags) {
        Matrix m = new Matrix();
        m.setTranslate(x, y);
        flip(m, flags);
        drawParts(g, m, frame);
    }

    private Matrix animMatrix(int anim, int animFrame, int x, int y, int flags) {
        Matrix m = new Matrix();
        m.setTranslate(x, y);
        flip(m, flags);
        int i = animFrame * 5;
        m.preTranslate(animFrames[anim][i + 2], animFrames[anim][i + 3]);
        flip(m, animFrames[anim][i + 4]);
        return m;
    }

    /**
     * Draws the animation frame's frame at its offset from x, y; the flags turn both around x, y.
     */
    void drawAnimFrame(Graphics g, int anim, int animFrame, int x, int y, int flags) {
        drawParts(g, animMatrix(anim, animFrame, x, y, flags), getFrameId(anim, animFrame));
    }

    /**
     * Draws module tile flipped in place within the w by h cell at x, y.
     */
    void drawFrameFlipped(Graphics g, int tile, int x, int y, int flipMask, int w, int h) {
        Matrix m = new Matrix();
        m.setTranslate(x, y);
        flipInPlace(m, flipMask, w, h);
        drawModule(g, m, tile);
    }

    int getAnimationCount() {
        return animFrames.length;
    }

    int getFrameCount(int anim) {
        return animFrames[anim].length / 5;
    }

    int getFrameTime(int anim, int animFrame) {
        return animFrames[anim][animFrame * 5 + 1];
    }

    /**
     * The frame shown by that animation frame.
     */
    int getFrameId(int anim, int animFrame) {
        return animFrames[anim][animFrame * 5];
    }

    int getFrameWidth(int frame) {
        return frameRects[frame][2];
    }

    int getFrameHeight(int frame) {
        return frameRects[frame][3];
    }

    /**
     * Width of module tile.
     */
    int getSpriteWidthAt(int tile) {
        return moduleWidths[tile];
    }

    /**
     * Number of frames; a sheet without frames has its tiles drawn as modules.
     */
    int getSubFrameTotal() {
        return frameParts.length;
    }

    /**
     * out = x0, y0, x1, y1 of the animation frame's bounds as drawAnimFrame at 0, 0 places them.
     */
    void computeBoundsAt(int[] out, int anim, int animFrame, int flags) {
        short[] b = frameRects[getFrameId(anim, animFrame)];
        RectF r = new RectF(b[0], b[1], b[0] + b[2], b[1] + b[3]);
        animMatrix(anim, animFrame, 0, 0, flags).mapRect(r);
        out[0] = Math.round(r.left);
        out[1] = Math.round(r.top);
        out[2] = Math.round(r.right);
        out[3] = Math.round(r.bottom);
    }

    void computeFrameBoundsNoFlip(int[] out, int frame, int x, int y) {
        short[] b = frameRects[frame];
        out[0] = x + b[0];
        out[1] = y + b[1];
        out[2] = x + b[0] + b[2];
        out[3] = y + b[1] + b[3];
    }

    /**
     * Number of rects the frame holds besides its bounds.
     */
    int getRectCount(int frame) {
        return (frameRects[frame].length >> 2) - 1;
    }

    /**
     * out[off..off+3] = x, y, w, h of the frame's rect, relative to the frame's origin.
     */
    void getFrameOffsetsInto(int frame, int rect, int[] out, int off) {
        for (int i = 0; i < 4; i++) {
            out[off + i] = frameRects[frame][(rect + 1 << 2) + i];
        }
    }

    /**
     * Palette p multiplies every pixel by its colour. A palette the sheet lacks leaves the
     * colours as they are.
     */
    void setPalette(int p) {
        palette = p;
        paint.setColorFilter(isPaletteLoaded(p) ? new PorterDuffColorFilter(palettes[p], PorterDuff.Mode.MULTIPLY) : null);
    }

    int getPalette() {
        return palette;
    }

    boolean isPaletteLoaded(int p) {
        return p >= 0 && p < palettes.length;
    }

    boolean isPaletteCached(int p) {
        return palettesCached && isPaletteLoaded(p);
    }

    /**
     * map = line height, space width, then pairs of char code and glyph frame. The glyph's
     * advance is its frame width; glyph frames have their origin at the top left of the line.
     */
    void loadCharMap(int[] map) {
        lineHeight = map[0];
        spaceWidth = map[1];
        glyphs = new SparseIntArray();
        for (int i = 2; i < map.length; i += 2) {
            glyphs.put(map[i], map[i + 1]);
        }
    }

    int getLineHeight() {
        return lineHeight;
    }

    int getLineSpacing() {
        return lineSpacing;
    }

    void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    /**
     * The style is the number of pixels added after each character. Returns the previous style.
     */
    int setFontStyle(int style) {
        int previous = fontStyle;
        fontStyle = style;
        return previous;
    }

    /**
     * Kept for the callers; nothing in the drawing reads it.
     */
    void setTextStyle(int style) {
        textStyle = style;
    }

    int getSpaceWidth() {
        return spaceWidth;
    }

    /**
     * Special characters take the width given to setSpecialChars; spaces (also no-break) the space
     * width; other characters their glyph's width, or 0 without a glyph.
     */
    int getCharWidth(int c) {
        int k = specialIndex(c);
        int width;
        if (k >= 0) {
            width = specialMetrics[k << 1];
        } else if (c == ' ' || c == '\u00a0') {
            width = spaceWidth;
        } else {
            int frame = glyphs.get(c, -1);
            width = frame < 0 ? 0 : getFrameWidth(frame);
        }
        return width + fontStyle;
    }

    /**
     * Kept for the callers; nothing in the drawing reads it.
     */
    void setCursor(int x) {
        cursor = x;
    }

    void moveCursor(int dx) {
        cursor += dx;
    }

    /**
     * chars are drawn by GLLib.instance.drawSoftKey at the pen's top left. metrics holds a width
     * and a height for each char, in order.
     */
    void setSpecialChars(char[] chars, int[] metrics) {
        specialChars = chars;
        specialMetrics = metrics;
    }

    private int specialIndex(int c) {
        if (specialChars != null) {
            for (int k = 0; k < specialChars.length; k++) {
                if (specialChars[k] == c) return k;
            }
        }
        return -1;
    }

    /**
     * Result: [count, end0, width0, end1, width1, ..., line spacing]. Ends are exclusive char
     * indices; lines break at '\n', else at the last space that keeps the line within maxWidth
     * (the space is dropped), else before the character that would overflow. An empty string is
     * one empty line.
     */
    short[] wrapText(String s, int maxWidth) {
        int length = s.length();
        short[] lines = new short[length * 2 + 4];
        int count = 0;
        int start = 0;
        int width = 0;
        int space = -1;
        int spaceX = 0;
        for (int i = 0; i <= length; i++) {
            char c = i < length ? s.charAt(i) : '\n';
            if (c == '\n') {
                lines[count * 2 + 1] = (short) i;
                lines[count * 2 + 2] = (short) width;
                count++;
                start = i + 1;
                width = 0;
                space = -1;
                continue;
            }
            int w = getCharWidth(c);
            if (c == ' ') {
                space = i;
                spaceX = width;
            } else if (width + w > maxWidth && i > start) {
                lines[count * 2 + 1] = (short) (space > start ? space : i);
                lines[count * 2 + 2] = (short) (space > start ? spaceX : width);
                count++;
                start = space > start ? space + 1 : i;
                width = lineWidth(s, start, i);
                space = -1;
            }
            width += w;
        }
        lines[0] = (short) count;
        lines[count * 2 + 1] = (short) lineSpacing;
        short[] result = new short[count * 2 + 2];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    private int lineWidth(String s, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += getCharWidth(s.charAt(i));
        }
        return width;
    }

    /**
     * A line starts after the previous one's end, past the space or '\n' it broke at.
     */
    private static int lineStart(String s, short[] wrap, int line) {
        if (line == 0) return 0;
        int end = wrap[line * 2 - 1];
        return end < s.length() && (s.charAt(end) == ' ' || s.charAt(end) == '\n') ? end + 1 : end;
    }

    /**
     * The pixels between two lines of the wrap: the line spacing of the font that made it.
     */
    static int measureLines(short[] wrap, int startLine) {
        return wrap[wrap[0] * 2 + 1];
    }

    /**
     * Draws lines first..last-1, only their characters before maxChars, as a block anchored at x,
     * y: anchor 1 centres each line on x and 8 ends it at x (else it starts at x); 2 centres the
     * block on y and 32 ends it at y (else it starts at y).
     */
    private void drawLines(Graphics g, String s, short[] wrap, int first, int last, int x, int y, int anchor, int maxChars) {
        int pitch = lineHeight + lineSpacing;
        int height = (last - first) * pitch - lineSpacing;
        if ((anchor & 2) != 0) {
            y -= height >> 1;
        } else if ((anchor & 32) != 0) {
            y -= height;
        }
        for (int line = first; line < last; line++) {
            int start = lineStart(s, wrap, line);
            int end = Math.min(wrap[line * 2 + 1], maxChars);
            int width = wrap[line * 2 + 2];
            int penX = (anchor & 1) != 0 ? x - (width >> 1) : (anchor & 8) != 0 ? x - width : x;
            int top = y + (line - first) * pitch;
            for (int i = start; i < end; i++) {
                char c = s.charAt(reverseChars ? start + end - 1 - i : i);
                if (specialIndex(c) >= 0) {
                    GLLib.instance.drawSoftKey(c, penX, top);
                } else {
                    int frame = glyphs.get(c, -1);
                    if (frame >= 0) {
                        drawFrame(g, frame, penX, top, 0);
                    }
                }
                penX += getCharWidth(c);
            }
        }
    }

    /**
     * Draws s, broken only at '\n'.
     */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        short[] wrap = wrapText(s, Short.MAX_VALUE);
        drawLines(g, s, wrap, 0, wrap[0], x, y, anchor, s.length());
    }

    /**
     * Draws the first maxLines lines of the wrap (all when maxLines is negative).
     */
    void drawTextWrap(Graphics g, String s, short[] wrap, int x, int y, int maxLines, int anchor) {
        int last = maxLines < 0 || maxLines > wrap[0] ? wrap[0] : maxLines;
        drawLines(g, s, wrap, 0, last, x, y, anchor, s.length());
    }

    /**
     * Draws the lines from startLine on, only the characters before index maxChars; the anchor
     * places all the lines from startLine on.
     */
    void drawWrappedText(Graphics g, String s, short[] wrap, int x, int y, int startLine, int anchor, int maxChars) {
        drawLines(g, s, wrap, startLine, wrap[0], x, y, anchor, maxChars);
    }

    /**
     * Sets maxLineWidth to the width of the widest '\n'-separated line of s.
     */
    void measureTextString(String s) {
        short[] wrap = wrapText(s, Short.MAX_VALUE);
        maxLineWidth = 0;
        for (int line = 0; line < wrap[0]; line++) {
            maxLineWidth = Math.max(maxLineWidth, wrap[line * 2 + 2]);
        }
    }

    /**
     * Two shared ARGB buffers of FeatureFlags.scratchBufferSize pixels: the one returned is never
     * the one passed.
     */
    static int[] getPixelScratch(int[] avoid) {
        if (colorBuffer == null) colorBuffer = new int[FeatureFlags.scratchBufferSize];
        if (avoid != colorBuffer) return colorBuffer;
        if (pixelBuffer == null) pixelBuffer = new int[FeatureFlags.scratchBufferSize];
        return pixelBuffer;
    }

    static short[] getShortScratch() {
        if (shortBuffer == null) shortBuffer = new short[FeatureFlags.scratchBufferSize];
        return shortBuffer;
    }

    /**
     * True draws each line's characters in reverse order (right-to-left text).
     */
    static void setCharBufferMode(boolean reverse) {
        reverseChars = reverse;
    }

    // The GL texture page pool and per-palette caches have nothing to hold on a Canvas: modules
    // are decoded per sheet and palettes applied while drawing. Lines break only at spaces and
    // '\n', so there is no separator to reset.
    static void initCaches() {
    }

    static void initPages(int pages) {
    }

    static void releasePages() {
    }

    static void prepareCache() {
    }

    static void releaseModule() {
    }

    static void prepareFrame() {
    }

    static void clearCache() {
    }

    static void resetSeparator() {
    }
}
