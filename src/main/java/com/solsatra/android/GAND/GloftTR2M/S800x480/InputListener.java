package com.solsatra.android.GAND.GloftTR2M.S800x480;

/**
 * A marker of the engine (GameEngine implements it); the callbacks come from GLLib's loop and view.
 */
interface InputListener
{
}
