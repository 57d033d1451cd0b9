/*
 * Exposes the ShortTable length, 53, computed from the array itself.
 */
package com.solsatra.android.GAND.GloftTR2M.S800x480;

abstract interface SizeConstants
{
  public static final int shortTableLength = ShortTable.spriteSlots.length;
}
