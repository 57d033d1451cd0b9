/*
 * Maps a device type name to sensor profiles: "acceleration" yields a one-element array and any
 * other name yields null.
 */
package app.sensor;

import java.util.ArrayList;

public final class SensorProfileLookup
{
	static {
		new ArrayList<Object>();
	}

    public SensorProfileLookup()
    {
    }

    /**
     * devicetype must be non-null, since equals is invoked on it.
     */
    public static SensorProfile[] findProfiles(String devicetype, String select)
    {
    	SensorProfile[] devices = null;
        int sensorType;
		if (devicetype.equals("acceleration")) {
			sensorType = 1;
		} else {
			if (!devicetype.equals("temperature"))
				devicetype.equals("orientation");
			sensorType = -1;
		}
		if (-1 != sensorType) {
			devices = (new SensorProfile[] { new SensorProfile(1) });
		}
        return devices;
    }

}
