package com.solsatra.android.GAND.GloftTR2M.S800x480;

final class GameConfig
{
    /**
     * Scan GLLib.keyStates instead of the GLLib.keyMask bits.
     */
    static boolean useKeyArray;
}
