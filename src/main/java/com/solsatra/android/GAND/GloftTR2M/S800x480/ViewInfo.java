package com.solsatra.android.GAND.GloftTR2M.S800x480;

final class ViewInfo
{
    /**
     * The area the particles wrap within: the game screen.
     */
    static int width = FeatureFlags.screenWidth;
    static int height = FeatureFlags.screenHeight;
}
