/*
 * Contract for a connection that starts and stops the delivery of sensor readings to a single
 * listener.
 */
package app.sensor;

import app.platform.io.Connection;

public interface SensorController extends Connection {
	
	public void startListening(SensorValuesListener listener);

	public void stopListening();

}
