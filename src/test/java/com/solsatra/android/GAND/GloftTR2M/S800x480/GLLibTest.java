/*
 * Checks GLLib's static helpers without starting the game. Pack entries and arrays built in memory
 * are read back, and text ids resolve to strings. Records survive a new instance, queued key and
 * touch events reach the game in the first frame after resume, and URLs are split into parts. Lib
 * counts frames and records where a press lands instead of running a game.
 */
package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.platform.runtime.GameBase;
import app.platform.ui.DisplayConfig;
import app.platform.ui.DisplayProvider;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLLibTest
{
    public static class Base extends GameBase
    {
        @Override
        public void startGame()
        {
        }

        @Override
        public void pauseGame()
        {
        }
    }

    static class Lib extends GLLib
    {
        int frames;
        int pressedX = -1;
        int pressedY = -1;

        Lib()
        {
            // Builds and sets up a new Base activity on every call, so a second new Lib() in one
            // test acts as a restart over the same app storage.
            this(Robolectric.buildActivity(Base.class).setup().get());
        }

        Lib(GameBase base)
        {
            super(base, DisplayProvider.get(base));
        }

        @Override
        void runFrame()
        {
            frames++;
        }

        @Override
        void drawSoftKey(char c, int x, int y)
        {
        }

        @Override
        protected void pointerPressed(int x, int y)
        {
            pressedX = x;
            pressedY = y;
        }
    }

    /** A pack as README.md describes it. */
    private static byte[] pack(byte[]... entries)
    {
        // Written little-endian: a short count, then count + 1 int offsets starting at 0, each
        // next one the running end, then the entries back to back. For entries of 3, 17, 0 and 25
        // bytes the offsets are 0, 3, 20, 20, 45.
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) entries.length);
        int offset = 0;
        b.putInt(offset);
        for (byte[] e : entries)
        {
            b.putInt(offset += e.length);
        }
        for (byte[] e : entries)
        {
            b.put(e);
        }
        byte[] out = new byte[b.position()];
        b.flip().get(out);
        return out;
    }

    private static byte[] array(int kind, int[]... rows)
    {
        // A kind byte, then the row count for kind 2 only, then each row as its length and its int
        // values; the test reads kind 1 back as an int[] and kind 2 as an int[][].
        ByteBuffer b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) kind);
        if (kind == 2)
        {
            b.putInt(rows.length);
        }
        for (int[] row : rows)
        {
            b.putInt(row.length);
            for (int v : row)
            {
                b.putInt(v);
            }
        }
        byte[] out = new byte[b.position()];
        b.flip().get(out);
        return out;
    }

    @Test
    public void packEntriesAndArraysReadBackAsWritten()
    {
        GLLib.pack = pack(new byte[] { 5, 6, 7 }, array(1, new int[] { 7, -1, 65536 }), new byte[0], array(2, new int[] { 1 }, new int[] { 2, 3 }));

        assertArrayEquals(new byte[] { 5, 6, 7 }, GLLib.readBytes(0));
        // The test expects packDataSize to hold the size of the entry read last, here 3.
        assertEquals(3, GLLib.packDataSize);
        assertArrayEquals(new int[] { 7, -1, 65536 }, (int[]) GLLib.readArray(1));
        assertEquals(0, GLLib.readBytes(2).length);
        int[][] rows = (int[][]) GLLib.readArray(3);
        assertEquals(2, rows.length);
        assertArrayEquals(new int[] { 2, 3 }, rows[1]);
    }

    @Test
    public void aTextIdResolvesToItsPartAndIndex()
    {
        GLLib.setText(3, "zero\0one\0two".getBytes(StandardCharsets.UTF_8));

        assertEquals("two", GLLib.getString(3 << GameFlags.textIdShift | 2));
        // Written with a shift of 10, so this line holds only while textIdShift is 10.
        assertEquals("zero", GLLib.getString(3 << 10));
        assertNull(GLLib.getString(4 << 10));
        assertEquals("Version 110.", GLLib.formatString("Version %s.", "110"));
    }

    @Test
    public void aSavedRecordIsReadBackAlsoAfterARestart()
    {
        new Lib();
        assertNull(GLLib.loadRecord("save"));
        byte[] data = new byte[8];
        GLLib.writeInt(data, 0, -2);
        GLLib.writeShort(data, 4, 300);
        GLLib.saveRecord("save", data);

        // The record written before this second instance must still load: -2 checks the sign and
        // 300 needs both bytes of the short.
        new Lib();
        byte[] read = GLLib.loadRecord("save");
        assertEquals(-2, GLLib.readInt(read, 0));
        assertEquals(300, GLLib.readShort(read, 4));
    }

    @Test
    public void aKeyAndATouchReachTheGameInTheNextFrame()
    {
        // Set before the Lib is built; with it the back key is expected to reach the game as key
        // 19.
        DisplayConfig.setRightSoftKey(-8);
        Lib lib = new Lib();
        // the view is twice the game screen
        lib.view.layout(0, 0, 2 * GLLib.screenWidth, 2 * GLLib.screenHeight);
        lib.view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        lib.view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));

        // Both events were sent before the loop ran, so they wait queued; idling the looper then
        // runs exactly one frame, which sees them.
        lib.resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, lib.frames);
        assertEquals(19, GLLib.getLastKey());
        assertTrue(GLLib.isKeyPressed(19));
        // The view is twice the screen, so the touch at 300, 100 is halved to 150, 50.
        assertEquals(150, lib.pressedX);
        assertEquals(50, lib.pressedY);
        assertEquals(150, GLLib.touchXs[GLLib.activeSlot]);
    }

    @Test
    public void theUrlHelpersSplitAUrlWithAndWithoutAPort()
    {
        String url = "http://127.0.0.1:8080/a/b?c=1";
        assertEquals("http", GLLib.getUrlProtocol(url));
        assertEquals("127.0.0.1", GLLib.getUrlHost(url));
        assertEquals("8080", GLLib.getUrlPort(url));
        assertEquals("/a/b?c=1", GLLib.getUrlFile(url));
        assertEquals("example.org", GLLib.getUrlHost("https://example.org/x"));
        // Without a port in the URL the port is null, not a default.
        assertNull(GLLib.getUrlPort("https://example.org/x"));
    }
}
