package app.platform.ui;

/**
 * How the game's virtual screen is shown on the device and which key codes the soft keys give.
 */
public final class DisplayConfig {

	/** Extra scale of the virtual screen. */
	public static float scaleX = 1.0f, scaleY = 1.0f;
	/** Letterbox instead of stretching. */
	public static boolean keepAspect;
	/** Filter when scaling. */
	public static boolean smoothScaling;
	/** Game key codes of the two soft keys. */
	public static int leftSoftKey, rightSoftKey;

	public static void setScale(float x, float y) {
		scaleX = x;
		scaleY = y;
	}

	public static void setKeepAspect(boolean keep) {
		keepAspect = keep;
	}

	public static void setSmoothScaling(boolean smooth) {
		smoothScaling = smooth;
	}

	public static void setLeftSoftKey(int key) {
		leftSoftKey = key;
	}

	public static void setRightSoftKey(int key) {
		rightSoftKey = key;
	}
}
