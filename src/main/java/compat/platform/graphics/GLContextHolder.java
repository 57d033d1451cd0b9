package compat.platform.graphics;

import javax.microedition.khronos.opengles.GL10;

/**
 * Gives the GL of the current render thread. The game draws on a Canvas and makes no GL context,
 * so there is none.
 */
public final class GLContextHolder {

	public static GL10 getGL() {
		return null;
	}
}
