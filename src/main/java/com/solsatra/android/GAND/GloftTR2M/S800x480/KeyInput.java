package com.solsatra.android.GAND.GloftTR2M.S800x480;

import app.platform.runtime.GameBase;

final class KeyInput
{
    /**
     * Whether the main menu shows and enables its item 19, the "more games" page (state 74):
     * the porting layer's promotion switch, which Start sets.
     */
    static boolean isMoreGamesEnabled()
    {
        return GameBase.enableIgp;
    }
}
