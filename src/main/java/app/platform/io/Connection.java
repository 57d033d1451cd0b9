package app.platform.io;

import compat.platform.io.Endpoint;

/**
 * A connection that closes without failing.
 */
public interface Connection extends Endpoint {

	@Override
	public void close();
}
