package com.solsatra.android.GAND.GloftTR2M.S800x480;

import a.a.b.Graphics;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Stand-in for the maker's "more games" module (the in-game promotion). It shows one page
 * naming itself and reports done when the player answers with select or back.
 */
final class DialogManager
{
  /** The answer ids the engine maps select (25) and back (26) to. */
  private static final int ANSWER_SELECT = 25;
  private static final int ANSWER_BACK = 26;

  private static String title;
  private static boolean enabled = true;

  static void show(String title, int index)
  {
    DialogManager.title = title;
    enabled = true;
  }

  static boolean isAnswered(int answer)
  {
    return enabled && (answer == ANSWER_SELECT || answer == ANSWER_BACK);
  }

  static void draw(Graphics g)
  {
    Canvas canvas = g.getCanvas();
    canvas.drawColor(0xFF202040);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(0xFFFFFFFF);
    paint.setTextSize(28);
    paint.setTextAlign(Paint.Align.CENTER);
    int x = GLLib.screenWidth / 2;
    canvas.drawText("More games (stand-in)", x, GLLib.screenHeight / 2 - 20, paint);
    if (title != null)
    {
      canvas.drawText(title, x, GLLib.screenHeight / 2 + 20, paint);
    }
  }

  static void setEnabled(boolean on)
  {
    enabled = on;
  }
}
