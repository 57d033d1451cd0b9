package com.solsatra.android.GAND.GloftTR2M.S800x480;

final class SpriteConfig
{
    /**
     * Load the next sheet scaled (set by the game before a load).
     */
    static boolean scaledLoad;
    /**
     * Wrapped lines carry four shorts each instead of two; the text code assumes two.
     */
    static boolean wideLineInfo;
}
