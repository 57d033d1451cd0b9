/*
 * Gives ScreenConstants offsets layout names; every Y constant except doubleOffsetY equals
 * offsetY.
 */
package com.solsatra.android.GAND.GloftTR2M.S800x480;

interface LayoutOffsets {
   int startOffsetY = ScreenConstants.offsetY;

   int endOffsetY = ScreenConstants.offsetY;

   int marginY = ScreenConstants.offsetY;

   /**
    * Follows marginY, so changing marginY moves it too.
    */
   int paddingY = marginY;

   int doubleOffsetY = ScreenConstants.offsetY * 2;

   int offsetX = ScreenConstants.offsetX;

   int spacingY = ScreenConstants.offsetY;
}
