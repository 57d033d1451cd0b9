package app.sensor;

/**
 * Names of a sensor's data channels. Readers only take the array; nothing fills it.
 */
public final class SensorData {

	public String[] names = new String[0];
}
