/*
 * Opens https URLs through the same connection setup as HttpEndpoint.
 */
package compat.platform.io;

import java.io.IOException;

/**
 * An https:// URL.
 */
public class HttpsEndpoint extends HttpEndpoint {

	public HttpsEndpoint(String url, int mode) throws IOException {
		super(url, mode);
	}
}
