/*
 * Callback that receives each batch of named sensor readings, one SensorValue per axis.
 */
package app.sensor;

public interface SensorValuesListener {
	
	public void onSensorValues(SensorValue[] values);
}
