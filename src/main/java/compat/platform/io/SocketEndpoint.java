package compat.platform.io;

import java.io.IOException;
import java.net.Socket;

/**
 * A socket://host:port URL, connected when opened.
 */
public class SocketEndpoint implements Endpoint {

	private final Socket socket;

	public SocketEndpoint(String url) throws IOException {
		String address = url.substring("socket://".length());
		int colon = address.lastIndexOf(':');
		socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
