package com.solsatra.android.GAND.GloftTR2M.S800x480;

final class Offsets
{
    /**
     * x offset of the loading box.
     */
    static int loadingBoxX;
}
