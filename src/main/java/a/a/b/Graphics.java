package a.a.b;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The game's Graphics, J2ME style, over an Android Canvas: a colour, a clip rectangle and filled
 * rectangles. Sprites draw on getCanvas() directly.
 */
public class Graphics
{
    private final Canvas canvas;
    private final Paint paint = new Paint();
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    // canvas save level under the current clip; setClip goes back to it
    private int clipSave;

    public Graphics(Canvas canvas)
    {
        this.canvas = canvas;
        reset();
    }

    /**
     * Back to the state of a new Graphics over the canvas: default paint, the whole canvas as clip, and
     * the canvas's current save level as the one setClip goes back to.
     */
    public void reset()
    {
        paint.reset();
        clipX = 0;
        clipY = 0;
        clipWidth = canvas.getWidth();
        clipHeight = canvas.getHeight();
        clipSave = canvas.save();
    }

    public Canvas getCanvas()
    {
        return canvas;
    }

    /**
     * A colour whose alpha byte is 0 is opaque, as an RGB value of J2ME.
     */
    public void setColor(int argb)
    {
        paint.setColor((argb & 0xFF000000) == 0 ? argb | 0xFF000000 : argb);
    }

    public void setClip(int x, int y, int w, int h)
    {
        canvas.restoreToCount(clipSave);
        clipSave = canvas.save();
        canvas.clipRect(x, y, x + w, y + h);
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    /**
     * Intersects the clip with the rectangle; an empty intersection leaves a clip of size 0.
     */
    public void clipRect(int x, int y, int w, int h)
    {
        int x2 = Math.min(clipX + clipWidth, x + w);
        int y2 = Math.min(clipY + clipHeight, y + h);
        clipX = Math.max(clipX, x);
        clipY = Math.max(clipY, y);
        clipWidth = Math.max(0, x2 - clipX);
        clipHeight = Math.max(0, y2 - clipY);
        canvas.clipRect(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
    }

    public int getClipX()
    {
        return clipX;
    }

    public int getClipY()
    {
        return clipY;
    }

    public int getClipWidth()
    {
        return clipWidth;
    }

    public int getClipHeight()
    {
        return clipHeight;
    }

    public void fillRect(int x, int y, int w, int h)
    {
        canvas.drawRect(x, y, x + w, y + h, paint);
    }
}
