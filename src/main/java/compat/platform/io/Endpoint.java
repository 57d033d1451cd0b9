package compat.platform.io;

import java.io.IOException;

/**
 * What Texture.openConnection returns for a URL.
 */
public interface Endpoint {

	public void close() throws IOException;
}
