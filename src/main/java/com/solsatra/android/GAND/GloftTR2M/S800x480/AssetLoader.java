package com.solsatra.android.GAND.GloftTR2M.S800x480;

final class AssetLoader
{
    /**
     * True while the layer sheets load.
     */
    static boolean bulkLoading;
}
