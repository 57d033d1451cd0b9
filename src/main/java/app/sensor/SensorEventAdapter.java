/*
 * Bridges the platform's legacy sensor callback to a SensorValuesListener. It turns each
 * three-value reading into SensorValue objects named axis_x, axis_y and axis_z.
 */
package app.sensor;

import android.hardware.SensorListener;

final class SensorEventAdapter implements SensorListener {
	private SensorValuesListener listener;

	public SensorEventAdapter(SensorValuesListener sensorValuesListener) {
		listener = sensorValuesListener;
	}

	@Override
	public final void onAccuracyChanged(int sensor, int accuracy) {
	}

	@Override
	public final void onSensorChanged(int sensor, float[] values) {
		// Assumes values holds at least three entries. The array is published to the shared static
		// before the listener runs, so the listener and any later reader of the static see the
		// same array.
		SensorHandler.sensorValues = new SensorValue[] {
				new SensorValue(values[0], "axis_x"),
				new SensorValue(values[1], "axis_y"),
				new SensorValue(values[2], "axis_z") };
		if (listener != null)
			listener.onSensorValues(SensorHandler.sensorValues);
	}

}
