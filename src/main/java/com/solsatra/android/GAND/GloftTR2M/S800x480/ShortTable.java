/*
 * Holds a constant 53-entry short table mixing -1 entries with non-negative values; SizeConstants
 * exposes its length.
 */
package com.solsatra.android.GAND.GloftTR2M.S800x480;

abstract interface ShortTable
{
  public static final short[] spriteSlots = { 2, 3, 17, 14, -1, -1, 11, -1, -1, -1, 10, 4, -1, -1, -1, 19, -1, 21, 23, -1, 25, 26, -1, 35, 35, -1, 24, 11, 35, 33, 6, 3, 3, 66, 52, 3, 66, -1, -1, 42, 67, 67, 42, 6, 6, 33, 35, 33, -1, 15, 65, 15, -1 };
}
