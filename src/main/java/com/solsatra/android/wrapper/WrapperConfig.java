package com.solsatra.android.wrapper;

/**
 * Switches of the porting layer, set by Start.
 */
public final class WrapperConfig {

	public static boolean debugMode;

	/** Keeps the system UI hidden while the game runs. */
	public static boolean fullscreen;
}
