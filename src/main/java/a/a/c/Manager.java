package a.a.c;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes sound players (J2ME Manager).
 */
public final class Manager {

	/** Called with false before each player is made; there is nothing to switch. */
	public static void l(boolean on) {
	}

	/**
	 * A player of the stream's bytes, or null when the stream cannot be read.
	 */
	public static Player createPlayer(InputStream stream) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			for (int n; (n = stream.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
		} catch (IOException e) {
			return null;
		}
		return new Player(bytes.toByteArray());
	}
}
