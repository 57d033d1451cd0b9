/*
 * Describes a sensor profile whose type code selects the set of channels it reports. Both
 * constructors set the type to 1, so getSensorInfos yields the accelerometer axes. Their names
 * match those SensorEventAdapter attaches to readings.
 */
package app.sensor;

import java.util.HashMap;

public class SensorProfile {

	int type;

	public SensorProfile()
	{
		String types[] = {"Accelerometer", "Thermometer", "Orientation"};
		String mimeTypes[] = { "acceleration", "temperature", "orientation"};
		String owners[] = {"user", "device", "device"};
		String uniqueIds[] = { "acc01", "tem01", "ori01" };
		int dataTypes[] = {
			1, 7,	3};
		new HashMap<String, String>();
		new HashMap<String, String>();
		new HashMap<String, String>();
		type  = 1;
	}
	public SensorProfile(int sensorType)
	{
		String types[] = {"Accelerometer", "Thermometer", "Orientation"};
		String mimeTypes[] = { "acceleration", "temperature", "orientation"};
		String owners[] = {"user", "device", "device"};
		String uniqueIds[] = { "acc01", "tem01", "ori01" };
		int dataTypes[] = {
			1, 7,	3};
		new HashMap<String, String>();
		new HashMap<String, String>();
		new HashMap<String, String>();
		type  = 1;
	}
	
	/**
	 * Type 3 gives yaw, pitch and roll. Any type other than 1 or 3 returns null, so callers that
	 * read the result's length must handle that.
	 */
	public SensorInfo[] getSensorInfos() {
		SensorInfo sensorInfos[] = null;
		if (type == 1) {
			sensorInfos = (new SensorInfo[] { SensorInfoImpl.create("axis_x"),
					SensorInfoImpl.create("axis_y"),
					SensorInfoImpl.create("axis_z") });
		}
		else if (type == 3) {
			sensorInfos = (new SensorInfo[] { SensorInfoImpl.create("yaw"),
					SensorInfoImpl.create("pitch"),
					SensorInfoImpl.create("roll") });

		}
		else
		{

			 sensorInfos = null;

		}
		return sensorInfos;
	}
	/**
	 * Returns the same fixed string for every profile, whatever its type.
	 */
	public String getUrl() {
		return "android://sensorinfo_JSR256_acceleration";
	}
}
