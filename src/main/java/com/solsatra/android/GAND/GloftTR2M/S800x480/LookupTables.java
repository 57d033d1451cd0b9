/*
 * Holds a constant 26-entry int table with values 0 to 4.
 */
package com.solsatra.android.GAND.GloftTR2M.S800x480;

abstract interface LookupTables
{
  public static final int[] offsets = { 0, 0, 1, 2, 2, 0, 2, 0, 0, 1, 0, 1, 0, 1, 1, 0, 0, 1, 4, 0, 1, 0, 4, 0, 2, 0 };
}
