/*
 * Wraps the platform SensorManager to deliver accelerometer readings at game-rate delay through a
 * SensorEventAdapter. One shared instance is created lazily by getInstance. startListening
 * registers a fresh adapter and stopListening unregisters it. The latest readings stay in a static
 * array that the adapter writes.
 */
package app.sensor;

import android.hardware.SensorListener;
import android.hardware.SensorManager;

import app.platform.io.Connection;
import com.solsatra.android.wrapper.Utils;

public final class SensorHandler implements SensorController {
    private SensorListener listener;
    /**
     * Static, so each constructed handler replaces the manager used by every instance.
     */
    private static SensorManager sensorManager;
	public static Connection instance = null;
	public static SensorValue[] sensorValues;
	
    public SensorHandler()
    {
        // Requires the wrapper context to be set before the first getInstance call. The string
        // "sensor" is the platform's sensor service name.
        if(Utils.getContext() == null)
        {
            throw new RuntimeException("Utils.context is null, can't init motion sensor");
        } else
        {
            sensorManager = (SensorManager)Utils.getContext().getSystemService("sensor");
            return;
        }
    }

    public static Connection getInstance()
    {
        if(instance == null)
            instance = new SensorHandler();
        return instance;
    }

    @Override
    public final void startListening(SensorValuesListener sensorValuesListener)
    {
        // A second start without a stop first removes the earlier adapter.
        if (listener != null)
            sensorManager.unregisterListener(listener);
    	listener = new SensorEventAdapter(sensorValuesListener);
        sensorManager.registerListener(listener, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public final void close()
    {
    }

    @Override
    public final void stopListening()
    {
        // The listener field is kept after unregistering, so a later start unregisters this same
        // adapter again before registering a new one.
        sensorManager.unregisterListener(listener);
    }

}
