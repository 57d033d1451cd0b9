package com.solsatra.android.GAND.GloftTR2M.S800x480;

import a.a.b.Graphics;
import app.platform.runtime.GameBase;
import app.platform.ui.DisplayConfig;
import app.platform.ui.DisplayProvider;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

/**
 * The engine's base: its view and frame loop, input, drawing on the frame's Graphics, packs,
 * text, records and small helpers. Nearly everything is static, as the game calls it.
 */
public abstract class GLLib
{
    static GLLib instance;
    static GameBase midlet;
    /** The game's settings file (the one GameBase.getAppProperty reads). */
    static Properties properties;
    /** True while the app is paused. */
    static boolean suspended;
    /** True in the first frame after a pause. */
    static boolean interrupted;
    /** True in the first frame and the first frame after a pause: the back buffer may be stale. */
    static boolean fullRepaint = true;
    /** Milliseconds since the previous frame. */
    static int frameDelta;
    static int frameTime;
    /** This frame's Graphics, over the back buffer. */
    static Graphics graphics;
    static int screenWidth;
    static int screenHeight;
    static int canvasWidth;
    static int canvasHeight;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    /** 0 while a sheet loads at reduced quality, ~0 at full quality. */
    static int imageQualityMask = 0xFFFFFFFF;
    static int[] colorTable;
    static boolean buffersReady;
    /** Size of the pack entry read last. */
    static int packDataSize;
    /** Name of the open pack. */
    static String deviceProfile;
    static String textEncoding = "UTF-8";
    /** Arabic letters from U+0621: [0] joining class, [1] isolated form (+1 final, +2 initial, +3 medial). */
    static char[][] arabicForms;
    static char arabicLastChar = '\u064A';
    static Random random = new Random();
    /** Game key pressed since the last frame, or -1. */
    static int pressedKey = -1;
    /** 1 for each game key down in this frame. */
    static int[] keyStates;
    /** Bit k: game key k down in this frame. */
    static int keyMask;
    static int keyCount = 25;
    /** Game coordinates of the two pointers, and the slot of the pointer that acted last. */
    static int[] touchXs = new int[2];
    static int[] touchYs = new int[2];
    static int activeSlot;
    /** Per slot: 0 up, 1 pressed, 2 dragged. */
    static int[] pointerState = new int[2];
    /** Pointers down. */
    static int activePointer;

    /** Device key code of the pause keys (they have no J2ME code); it maps to game key 24. */
    private static final int PAUSE_KEY = -24;
    private static final String TAG = "GLLib";

    // device key code -> game key
    private static int[] keyCodes = new int[32];
    private static int[] gameKeys = new int[32];
    private static int keyMapSize;
    private static int keysDown;
    private static int keysPressed;
    private static int keysReleased;
    private static int pendingPressed;
    private static int pendingReleased;
    private static int lastPressed;
    // pointer events since the last frame: {kind 1 press 2 drag 3 release, slot, x, y}
    private static ArrayList<int[]> touches = new ArrayList<int[]>();
    private static int touchesHandled;

    private static Bitmap buffer;
    private static FrameCanvas bufferCanvas;
    private static final Paint fillPaint = new Paint();
    private static int color;

    // effect stack: id, scale percent, alpha
    private static int[] effectIds = new int[8];
    private static int[] effectScales = new int[8];
    private static int[] effectAlphas = new int[8];
    private static int effectCount;
    private static boolean effectsEnabled = true;
    // where the effects' scale and mirror are centred, in buffer coordinates; NaN until the first
    // drawing after a change
    private static float pivotX = Float.NaN;
    private static float pivotY;

    /** The open pack. */
    static byte[] pack;
    private static String[][] texts = new String[0][];

    final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frameTask = this::frame;
    private boolean running;
    private long lastFrame;

    static
    {
        // joining classes of U+0621..U+064A: 1 right-joining, 2 dual-joining, 3 none, 4 tatweel;
        // their presentation forms follow each other from U+FE80 (2 for class 1, 4 for class 2)
        String classes = "3" + "1111" + "2" + "1" + "2" + "1" + "22222" + "1111" + "22222222" + "33333" + "4" + "2222222" + "11" + "2";
        arabicForms = new char[classes.length()][2];
        char form = '\uFE80';
        for (int i = 0; i < classes.length(); i++)
        {
            char c = (char) ('\u0621' + i);
            arabicForms[i][0] = (char) (classes.charAt(i) - '0');
            if (c == '\u0621')
            {
                arabicForms[i][1] = form++;
            }
            else if (arabicForms[i][0] == 1 || arabicForms[i][0] == 2)
            {
                arabicForms[i][1] = form;
                form += arabicForms[i][0] == 1 ? 2 : 4;
            }
            else
            {
                arabicForms[i][1] = c;
            }
        }
    }

    GLLib(Object midlet, Object display)
    {
        instance = this;
        GLLib.midlet = (GameBase) midlet;
        properties = GLLib.midlet.getAppProperties();
        screenWidth = canvasWidth = FeatureFlags.screenWidth;
        screenHeight = canvasHeight = FeatureFlags.screenHeight;
        buffer = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        bufferCanvas = new FrameCanvas(buffer);
        graphics = new Graphics(bufferCanvas);
        newGraphics();
        keyMapSize = 0;
        for (int k = 1; k <= 5; k++)
        {
            // up, down, left, right, fire
            mapKey(-k, k);
        }
        for (int d = 0; d <= 9; d++)
        {
            mapKey('0' + d, 6 + d);
        }
        mapKey('*', 16);
        mapKey('#', 17);
        mapKey(DisplayConfig.leftSoftKey, 18);
        mapKey(DisplayConfig.rightSoftKey, 19);
        mapKey(PAUSE_KEY, 24);
        keyStates = new int[keyCount];
        clearKeys();
        view = new EngineView(GLLib.midlet);
        ((DisplayProvider) display).setCurrent(view);
        view.requestFocus();
    }

    /** The game's update and paint, once per frame. */
    abstract void runFrame();

    /** Draws a special character of the text (SpriteSheet.setSpecialChars). */
    abstract void drawSoftKey(char c, int x, int y);

    public void onPause()
    {
    }

    public void onResume()
    {
    }

    protected void pointerPressed(int x, int y)
    {
    }

    protected void pointerDragged(int x, int y)
    {
    }

    protected void pointerReleased(int x, int y)
    {
    }

    /** Starts the frame loop. */
    public void resume()
    {
        suspended = false;
        onResume();
        if (!running)
        {
            running = true;
            lastFrame = SystemClock.uptimeMillis() - 1000 / FeatureFlags.frameRate;
            handler.post(frameTask);
        }
    }

    /** Stops the frame loop. */
    public void pause()
    {
        suspended = true;
        interrupted = true;
        fullRepaint = true;
        running = false;
        handler.removeCallbacks(frameTask);
        clearKeys();
        onPause();
    }

    private void frame()
    {
        long now = SystemClock.uptimeMillis();
        handler.postAtTime(frameTask, now + 1000 / FeatureFlags.frameRate);
        frameTime = frameDelta = (int) (now - lastFrame);
        lastFrame = now;
        keysPressed = pendingPressed;
        keysReleased = pendingReleased;
        pendingPressed = pendingReleased = 0;
        keyMask = keysDown | keysPressed;
        for (int k = 0; k < keyCount; k++)
        {
            keyStates[k] = keyMask >> k & 1;
        }
        pressedKey = keysPressed != 0 ? lastPressed : -1;
        touchesHandled = touches.size();
        for (int[] t : touches)
        {
            activeSlot = t[1];
            touchXs[activeSlot] = t[2];
            touchYs[activeSlot] = t[3];
            pointerState[activeSlot] = t[0] == 3 ? 0 : t[0];
            activePointer = (pointerState[0] != 0 ? 1 : 0) + (pointerState[1] != 0 ? 1 : 0);
            if (t[0] == 1)
            {
                pointerPressed(t[2], t[3]);
            }
            else if (t[0] == 2)
            {
                pointerDragged(t[2], t[3]);
            }
            else
            {
                pointerReleased(t[2], t[3]);
            }
        }
        touches.clear();
        newGraphics();
        runFrame();
        interrupted = false;
        fullRepaint = false;
        view.invalidate();
    }

    private static void newGraphics()
    {
        bufferCanvas.restoreToCount(1);
        graphics.reset();
        clipX = clipY = 0;
        clipWidth = screenWidth;
        clipHeight = screenHeight;
        effectCount = 0;
        effectsEnabled = true;
    }

    /** Where the back buffer shows in a view of this size: {left, top, x scale, y scale}. */
    private static float[] viewport(int width, int height)
    {
        float sx = width / (float) screenWidth;
        float sy = height / (float) screenHeight;
        if (DisplayConfig.keepAspect)
        {
            sx = sy = Math.min(sx, sy);
        }
        sx *= DisplayConfig.scaleX;
        sy *= DisplayConfig.scaleY;
        return new float[] { (width - screenWidth * sx) / 2, (height - screenHeight * sy) / 2, sx, sy };
    }

    /** J2ME key code of an Android key, or 0. */
    private static int deviceKey(int keyCode)
    {
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_DPAD_UP:
            return -1;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            return -2;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            return -3;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return -4;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            return -5;
        case KeyEvent.KEYCODE_MENU:
            return DisplayConfig.leftSoftKey;
        case KeyEvent.KEYCODE_BACK:
            return DisplayConfig.rightSoftKey;
        case KeyEvent.KEYCODE_STAR:
            return '*';
        case KeyEvent.KEYCODE_POUND:
            return '#';
        case KeyEvent.KEYCODE_BUTTON_START:
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            return PAUSE_KEY;
        default:
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
            {
                return '0' + keyCode - KeyEvent.KEYCODE_0;
            }
            return 0;
        }
    }

    /** Records a key change for the next frame; false if the key is not mapped. */
    private static boolean keyEvent(int code, boolean down)
    {
        int k = -1;
        for (int i = 0; i < keyMapSize; i++)
        {
            if (keyCodes[i] == code)
            {
                k = gameKeys[i];
            }
        }
        if (code == 0 || k < 0)
        {
            return false;
        }
        if (down)
        {
            if ((keysDown & 1 << k) == 0)
            {
                pendingPressed |= 1 << k;
                lastPressed = k;
            }
            keysDown |= 1 << k;
        }
        else
        {
            keysDown &= ~(1 << k);
            pendingReleased |= 1 << k;
        }
        return true;
    }

    /** The engine's view: shows the back buffer and takes keys and touches. */
    private static final class EngineView extends View
    {
        private final Paint paint = new Paint();

        EngineView(Context context)
        {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            float[] v = viewport(getWidth(), getHeight());
            canvas.drawColor(Color.BLACK);
            paint.setFilterBitmap(DisplayConfig.smoothScaling);
            canvas.drawBitmap(buffer, null, new RectF(v[0], v[1], v[0] + screenWidth * v[2], v[1] + screenHeight * v[3]), paint);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            return keyEvent(deviceKey(keyCode), true) || super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event)
        {
            return keyEvent(deviceKey(keyCode), false) || super.onKeyUp(keyCode, event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            int action = event.getActionMasked();
            int kind;
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
            {
                kind = 1;
            }
            else if (action == MotionEvent.ACTION_MOVE)
            {
                kind = 2;
            }
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL)
            {
                kind = 3;
            }
            else
            {
                return false;
            }
            float[] v = viewport(getWidth(), getHeight());
            for (int i = 0; i < event.getPointerCount(); i++)
            {
                int slot = event.getPointerId(i);
                if (slot < 2 && (kind == 2 || i == event.getActionIndex()))
                {
                    touches.add(new int[] { kind, slot, (int) ((event.getX(i) - v[0]) / v[2]), (int) ((event.getY(i) - v[1]) / v[3]) });
                }
            }
            return true;
        }
    }

    /**
     * The back buffer's canvas: bitmaps, rectangles and paths drawn on it take the active
     * effects (scale and mirror about the first drawing's centre, alpha through the paint).
     */
    private static final class FrameCanvas extends Canvas
    {
        private final Paint effectPaint = new Paint();

        FrameCanvas(Bitmap bitmap)
        {
            super(bitmap);
        }

        private int begin(float left, float top, float right, float bottom)
        {
            int save = save();
            if (effectCount == 0 || !effectsEnabled)
            {
                return save;
            }
            Matrix m = getMatrix();
            if (Float.isNaN(pivotX))
            {
                float[] p = { (left + right) / 2, (top + bottom) / 2 };
                m.mapPoints(p);
                pivotX = p[0];
                pivotY = p[1];
            }
            float s = 1;
            float mirror = 1;
            for (int i = 0; i < effectCount; i++)
            {
                if (effectIds[i] == 9)
                {
                    mirror = -mirror;
                }
                else
                {
                    s = s * effectScales[i] / 100;
                }
            }
            m.postScale(mirror * s, s, pivotX, pivotY);
            setMatrix(m);
            return save;
        }

        private Paint paint(Paint p)
        {
            int alpha = 255;
            for (int i = 0; effectsEnabled && i < effectCount; i++)
            {
                alpha = alpha * effectAlphas[i] / 255;
            }
            if (alpha == 255)
            {
                return p;
            }
            effectPaint.set(p);
            effectPaint.setAlpha(effectPaint.getAlpha() * alpha / 255);
            return effectPaint;
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint p)
        {
            RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(r);
            int save = begin(r.left, r.top, r.right, r.bottom);
            super.drawBitmap(bitmap, matrix, paint(p));
            restoreToCount(save);
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint p)
        {
            int save = begin(left, top, right, bottom);
            super.drawRect(left, top, right, bottom, paint(p));
            restoreToCount(save);
        }

        @Override
        public void drawPath(Path path, Paint p)
        {
            RectF r = new RectF();
            path.computeBounds(r, true);
            int save = begin(r.left, r.top, r.right, r.bottom);
            super.drawPath(path, paint(p));
            restoreToCount(save);
        }
    }

    static void debugCheck()
    {
    }

    static void assertFailed()
    {
        Log.w(TAG, "assertion failed", new Throwable());
    }

    // ---- input

    /** Maps a device key code (J2ME codes: -1..-8, '0'..'9', '*', '#') to a game key. */
    static void mapKey(int keyCode, int gameKey)
    {
        int i = 0;
        while (i < keyMapSize && keyCodes[i] != keyCode)
        {
            i++;
        }
        keyCodes[i] = keyCode;
        gameKeys[i] = gameKey;
        if (i == keyMapSize)
        {
            keyMapSize++;
        }
    }

    static int getLastKey()
    {
        return pressedKey;
    }

    static void clearKeys()
    {
        keysDown = keysPressed = keysReleased = pendingPressed = pendingReleased = keyMask = 0;
        pressedKey = -1;
        for (int k = 0; k < keyCount; k++)
        {
            keyStates[k] = 0;
        }
    }

    /**
     * Game key k went down since the last frame. On the touch screen the keys that the tutorial
     * asks for (4, 6, 7, 8, 13) are the engine's touch zones of those numbers: a zone touched,
     * held (touched or moved on) or let go is that key.
     */
    static boolean isKeyPressed(int k)
    {
        return (keysPressed & 1 << k) != 0 || GameEngine.isZonePressed(k);
    }

    static boolean isKeyHeld(int k)
    {
        return (keyMask & 1 << k) != 0 || GameEngine.isInRangeZone(k) || GameEngine.isZonePressed(k);
    }

    /** Game key k went up since the last frame. */
    static boolean isKeyReleased(int k)
    {
        return (keysReleased & 1 << k) != 0 || GameEngine.isZoneReleased(k);
    }

    /** Pointer events handled in this frame. */
    static int pointerDebugValue()
    {
        return touchesHandled;
    }

    // ---- drawing

    static boolean hasGraphics(Graphics g)
    {
        return g != null;
    }

    static void setClip(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
        readClip();
    }

    static void clipRect(int x, int y, int w, int h)
    {
        graphics.clipRect(x, y, w, h);
        readClip();
    }

    private static void readClip()
    {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
    }

    static int getClipX()
    {
        return graphics.getClipX();
    }

    static int getClipY()
    {
        return graphics.getClipY();
    }

    static int getClipWidth()
    {
        return graphics.getClipWidth();
    }

    static int getClipHeight()
    {
        return graphics.getClipHeight();
    }

    /** The fill colour; an alpha byte of 0 means opaque. */
    static void setColor(int argb)
    {
        color = argb;
        graphics.setColor(argb);
    }

    private static Paint colorPaint()
    {
        fillPaint.setShader(null);
        fillPaint.setColor((color & 0xFF000000) == 0 ? color | 0xFF000000 : color);
        return fillPaint;
    }

    static void fillRect(float x, float y, float w, float h)
    {
        graphics.fillRect((int) x, (int) y, (int) w, (int) h);
    }

    /**
     * Fills a rectangle from argbA to argbB (alpha as given), with argbB at the side dir names:
     * 4 left, 8 right, 0x10 top, 0x20 bottom.
     */
    static void fillGradient(float x, float y, float w, float h, int argbA, int argbB, int dir)
    {
        float x0 = x;
        float y0 = y;
        float x1 = x;
        float y1 = y;
        if (dir == 4)
        {
            x0 = x + w;
        }
        else if (dir == 8)
        {
            x1 = x + w;
        }
        else if (dir == 0x10)
        {
            y0 = y + h;
        }
        else
        {
            y1 = y + h;
        }
        Paint p = new Paint();
        p.setShader(new LinearGradient(x0, y0, x1, y1, argbA, argbB, Shader.TileMode.CLAMP));
        graphics.getCanvas().drawRect(x, y, x + w, y + h, p);
    }

    /** Fills a pie of the oval in the rectangle; angles in degrees, counter-clockwise from 3 o'clock. */
    static void fillArc(float x, float y, float w, float h, int start, int arc)
    {
        Path path = new Path();
        path.moveTo(x + w / 2, y + h / 2);
        path.arcTo(new RectF(x, y, x + w, y + h), -start, -arc);
        path.close();
        graphics.getCanvas().drawPath(path, colorPaint());
    }

    static void fillTriangle(float x1, float y1, float x2, float y2, float x3, float y3)
    {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
        graphics.getCanvas().drawPath(path, colorPaint());
    }

    /**
     * Textures hold pixels only inside a GL context, and the game makes none, so a texture has
     * nothing to draw (the layer buffers SoundManager blits are never filled either).
     */
    static void drawImage(Texture img, int x, int y, int anchor)
    {
    }

    /**
     * Effects on the sprites drawn until their end: 9 mirror; 12 alpha (param 1); 13 and 18 scale
     * in percent (param 1) and alpha 0..255 (param 2). They nest.
     */
    static void beginEffect(int id)
    {
        beginEffect(id, true);
    }

    static void beginEffect(int id, boolean b)
    {
        effectIds[effectCount] = id;
        effectScales[effectCount] = 100;
        effectAlphas[effectCount] = 255;
        effectCount++;
        pivotX = Float.NaN;
    }

    /** Ends the effect begun last. */
    static void endEffect()
    {
        if (effectCount > 0)
        {
            effectCount--;
        }
        effectsEnabled |= effectCount == 0;
        pivotX = Float.NaN;
    }

    static void endEffect(int id, boolean b)
    {
        endEffect();
    }

    static void setEffectParam(int id, int param, int value)
    {
        int i = effectCount - 1;
        while (i > 0 && effectIds[i] != id)
        {
            i--;
        }
        if (param == 2 || id == 12)
        {
            effectAlphas[i] = value;
        }
        else
        {
            effectScales[i] = value;
        }
        pivotX = Float.NaN;
    }

    static boolean isEffectActive(int id)
    {
        for (int i = 0; i < effectCount; i++)
        {
            if (effectIds[i] == id)
            {
                return true;
            }
        }
        return false;
    }

    /** Switches the effects off and on without ending them; on again once none is left. */
    static void setEffectsEnabled(boolean enabled)
    {
        effectsEnabled = enabled;
    }

    /** Scale of the effect begun last, in percent. */
    static void setEffectScale(int percent)
    {
        effectScales[effectCount - 1] = percent;
        pivotX = Float.NaN;
    }

    static void endEffects()
    {
        effectCount = 0;
        effectsEnabled = true;
    }

    static int toPowerOfTwo(int n)
    {
        int p = 1;
        while (p < n)
        {
            p <<= 1;
        }
        return p;
    }

    /** Scales sw x sh pixels to dw x dh (nearest pixel). */
    static void resizePixels(int[] src, int[] dst, int sw, int sh, int dw, int dh)
    {
        for (int y = 0; y < dh; y++)
        {
            for (int x = 0; x < dw; x++)
            {
                dst[y * dw + x] = src[y * sh / dh * sw + x * sw / dw];
            }
        }
    }

    static boolean useLinearFiltering()
    {
        return DisplayConfig.smoothScaling;
    }

    /** 0 (RGBA4444) while a sheet loads at reduced quality, else 2 (RGBA8888). */
    static int getTextureFormat()
    {
        return imageQualityMask == 0 ? 0 : 2;
    }

    /** Makes the shared pixel buffers. */
    static void allocBuffers()
    {
        SpriteSheet.getPixelScratch(null);
        buffersReady = true;
    }

    // ---- packs: assets named like the pack without its slash ("/7" is asset "7"), see README.md

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;)
        {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] readAsset(String name)
    {
        try (InputStream in = midlet.getAssets().open(name.substring(1)))
        {
            return readAll(in);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** Entry i of a pack: u16 count, (count + 1) u32 offsets into the data that follows. */
    private static byte[] entry(byte[] data, int i)
    {
        int base = 2 + ((readShort(data, 0) & 0xFFFF) + 1) * 4;
        int from = readInt(data, 2 + i * 4);
        int to = readInt(data, 6 + i * 4);
        byte[] b = new byte[to - from];
        System.arraycopy(data, base + from, b, 0, b.length);
        return b;
    }

    static void openPack(String name)
    {
        pack = readAsset(name);
        deviceProfile = name;
    }

    static void closePack(boolean b)
    {
        closePack();
    }

    static void closePack()
    {
        pack = null;
        deviceProfile = null;
    }

    static byte[] readBytes(int entry)
    {
        byte[] b = entry(pack, entry);
        packDataSize = b.length;
        return b;
    }

    /**
     * An array entry: u8 kind, then for kind 1 (int[]) u32 n and n s32; for kind 2 (int[][]) u32
     * rows, each an int[] without the kind byte. An empty entry is null.
     */
    static Object readArray(int entry)
    {
        byte[] b = readBytes(entry);
        if (b.length == 0)
        {
            return null;
        }
        int[] pos = { 1 };
        if (b[0] == 1)
        {
            return readInts(b, pos);
        }
        int[][] rows = new int[readInt(b, 1)][];
        pos[0] = 5;
        for (int i = 0; i < rows.length; i++)
        {
            rows[i] = readInts(b, pos);
        }
        return rows;
    }

    private static int[] readInts(byte[] b, int[] pos)
    {
        int[] a = new int[readInt(b, pos[0])];
        for (int i = 0; i < a.length; i++)
        {
            a[i] = readInt(b, pos[0] + 4 + i * 4);
        }
        pos[0] += 4 + a.length * 4;
        return a;
    }

    /** Memory is the VM's; nothing to reserve. */
    static void reserveMemory(int bytes)
    {
    }

    // ---- text

    /** Loads part `part` of a text pack: entry `part` holds its strings, separated by '\0'. */
    static void loadText(String pack, int part)
    {
        setText(part, entry(readAsset(pack), part));
    }

    /** Takes the strings of a text part (an entry of a text pack). */
    static void setText(int part, byte[] b)
    {
        if (texts.length <= part)
        {
            String[][] t = new String[part + 1][];
            System.arraycopy(texts, 0, t, 0, texts.length);
            texts = t;
        }
        try
        {
            texts[part] = b.length == 0 ? new String[0] : new String(b, textEncoding).split("\0", -1);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** The string of id part << GameFlags.textIdShift | index; null if that part or index is not loaded. */
    static String getString(int id)
    {
        int part = id >> GameFlags.textIdShift;
        int index = id & (1 << GameFlags.textIdShift) - 1;
        if (part >= texts.length || texts[part] == null || index >= texts[part].length)
        {
            return null;
        }
        return texts[part][index];
    }

    /** Puts arg in place of the first "%s" of fmt. */
    static String formatString(String fmt, String arg)
    {
        int i = fmt.indexOf("%s");
        return i < 0 ? fmt : fmt.substring(0, i) + arg + fmt.substring(i + 2);
    }

    /** The game's language index of the device language, -1 if the game has none. */
    static int getDeviceLanguage()
    {
        switch (Locale.getDefault().getLanguage())
        {
        case "en":
            return 0;
        case "de":
            return 1;
        case "fr":
            return 2;
        case "it":
            return 3;
        case "es":
            return 4;
        case "pt":
            return 5;
        case "ru":
            return 10;
        case "tr":
            return 11;
        case "th":
            return 15;
        case "ar":
            return 17;
        default:
            return -1;
        }
    }

    // ---- records, in the app's private files

    /** The record's bytes, or null if it was never saved. */
    static byte[] loadRecord(String name)
    {
        try (InputStream in = midlet.openFileInput(name))
        {
            return readAll(in);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    static void saveRecord(String name, byte[] data)
    {
        try (OutputStream out = midlet.openFileOutput(name, Context.MODE_PRIVATE))
        {
            out.write(data);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    static short readShort(byte[] b, int off)
    {
        return (short) (b[off] & 0xFF | b[off + 1] << 8);
    }

    static int readInt(byte[] b, int off)
    {
        return b[off] & 0xFF | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
    }

    static void writeShort(byte[] b, int off, int v)
    {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    static void writeInt(byte[] b, int off, int v)
    {
        writeShort(b, off, v);
        writeShort(b, off + 2, v >> 16);
    }

    // ---- other

    /** lo <= n < hi. */
    static int random(int lo, int hi)
    {
        return lo + random.nextInt(hi - lo);
    }

    /** lo <= n <= hi. */
    static int randomInt(int lo, int hi)
    {
        return random(lo, hi + 1);
    }

    static int randomRange(int lo, int hi)
    {
        return random(lo, hi + 1);
    }

    static void openUrl(String url)
    {
        midlet.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // URL parts of protocol://host[:port][/file]

    static String getUrlProtocol(String url)
    {
        return url.substring(0, url.indexOf("://"));
    }

    private static String authority(String url)
    {
        int start = url.indexOf("://") + 3;
        int end = url.indexOf('/', start);
        return url.substring(start, end < 0 ? url.length() : end);
    }

    static String getUrlHost(String url)
    {
        String a = authority(url);
        int colon = a.indexOf(':');
        return colon < 0 ? a : a.substring(0, colon);
    }

    /** The port, or null if the URL names none. */
    static String getUrlPort(String url)
    {
        String a = authority(url);
        int colon = a.indexOf(':');
        return colon < 0 ? null : a.substring(colon + 1);
    }

    static String getUrlFile(String url)
    {
        int slash = url.indexOf('/', url.indexOf("://") + 3);
        return slash < 0 ? "/" : url.substring(slash);
    }
}
