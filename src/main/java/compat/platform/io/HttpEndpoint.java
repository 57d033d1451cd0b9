package compat.platform.io;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An http:// URL. Nothing goes over the network until the connection is used.
 */
public class HttpEndpoint implements Endpoint {

	private final HttpURLConnection connection;

	/**
	 * mode is the J2ME access mode; the connection can always be read and written.
	 */
	public HttpEndpoint(String url, int mode) throws IOException {
		connection = (HttpURLConnection) new URL(url).openConnection();
	}

	@Override
	public void close() {
		connection.disconnect();
	}
}
