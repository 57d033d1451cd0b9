/*
 * Reads the screen size once, when the interface is first initialized, and derives halves and
 * offsets that center an 854×480 area; e.g. width 800 gives offsetX -27.
 */
package com.solsatra.android.GAND.GloftTR2M.S800x480;

abstract interface ScreenConstants
{
  public static final int screenWidth = GameEngine.readScreenWidth();
  public static final int screenHeight = GameEngine.readScreenHeight();
  public static final int offsetX = (screenWidth - 854) / 2;
  public static final int offsetY = (screenHeight - 480) / 2;
  public static final int halfWidth = screenWidth >> 1;
  public static final int halfHeight = screenHeight >> 1;
  public static final int width = screenWidth;
  /** Width of an icon put in a text with ^NN. */
  public static final int INLINE_ICON_WIDTH = 20;
}
