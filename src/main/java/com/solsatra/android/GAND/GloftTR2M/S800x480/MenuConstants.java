/*
 * Derives menu placement from screen size; e.g. 800×480 gives menuX 85 and menuY 424.
 */
package com.solsatra.android.GAND.GloftTR2M.S800x480;

abstract interface MenuConstants
{
  public static final int menuX = ScreenConstants.screenWidth - 780 + 150 >> 1;
  public static final int menuY = ScreenConstants.screenHeight - 56;
}
