/*
 * Checks that SensorHandler hands each accelerometer event to its listener as three named axis
 * values with the sign flipped, and hands over nothing once stopped, using Robolectric's shadow
 * sensor manager to register the sensor and send the events.
 */
package app.sensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.solsatra.android.wrapper.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorHandlerTest {

	@Test
	public void readingsReachTheListenerAsNamedAxesUntilStopped() {
		Context context = RuntimeEnvironment.getApplication();
		Utils.setContext(context);
		ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		List<SensorValue[]> readings = new ArrayList<>();
		SensorHandler handler = new SensorHandler();

		// The method reference appends each delivered array of axes to readings.
		handler.startListening(readings::add);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1.5f, -2.5f, 9.75f}).build());
		handler.stopListening();
		// This second event comes after stopListening, so the single reading asserted below shows
		// the listener was removed.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 1, 1}).build());

		assertEquals(1, readings.size());
		SensorValue[] axes = readings.get(0);
		// The legacy listener API reports the accelerometer with the opposite sign.
		float[] expected = {-1.5f, 2.5f, -9.75f};
		String[] names = {"axis_x", "axis_y", "axis_z"};
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], axes[i].getSensorInfo().getName());
			// Each axis carries its reading as the first double value; 1.5 is expected as -1.5,
			// and the 0.0 delta demands an exact match.
			assertEquals(expected[i], axes[i].getDoubleValues()[0], 0.0);
		}
	}
}
