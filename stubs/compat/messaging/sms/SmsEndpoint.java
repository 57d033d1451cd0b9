package compat.messaging.sms;

import compat.platform.io.Endpoint;

/**
 * Stand-in for a J2ME message connection to an sms: address. The game sends no messages (SMS is
 * off in Start), so it holds nothing.
 */
public class SmsEndpoint implements Endpoint {

	public SmsEndpoint(String address) {
	}

	@Override
	public void close() {
	}
}
