package app.platform.ui;

/**
 * Two input switches that Start sets (both false); nothing in the game reads them.
 */
public final class InputConfig {

	public static boolean first, second;

	public static void configure(boolean a, boolean b) {
		first = a;
		second = b;
	}
}
