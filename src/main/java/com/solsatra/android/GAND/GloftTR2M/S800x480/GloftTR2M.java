/*
 * Game entry class that runs the GameEngine and feeds accelerometer readings into it as a touch
 * position. startGame creates the static engine once, starts the sensor controller if one is set,
 * then resumes the engine. pauseGame stops the sensor before pausing. Static helpers select
 * acceleration profiles exposing at least three numeric axes and return their first three axis
 * names, which onSensorValues matches against reading names.
 */
package com.solsatra.android.GAND.GloftTR2M.S800x480;

import app.platform.runtime.GameBase;
import app.sensor.SensorController;
import app.sensor.SensorInfo;
import app.sensor.SensorProfile;
import app.sensor.SensorProfileLookup;
import app.sensor.SensorValue;
import app.sensor.SensorValuesListener;
import app.platform.ui.DisplayProvider;

import java.util.Vector;

public class GloftTR2M extends GameBase implements SensorValuesListener {
	
	private static GameEngine engine; 
	public String[] axisNames;
	public static  GloftTR2M instance;
	public static SensorController sensorController;
	public static SensorProfile[] sensorProfiles;

	public GloftTR2M() {
		super();
		instance = this;
		GameEngine.initialized = false;
	}

	/**
	 * With the shown lookup this gets one profile, which is kept because its three axes all report
	 * data type 1. Null is returned only if no profile passes.
	 */
	public static SensorProfile[] getSensorProfiles() {
		SensorProfile[] profiles = SensorProfileLookup.findProfiles("acceleration", null);
		Vector vector = new Vector();
		for (int index = 0; index < profiles.length; index++) {
			if (getAxisNames(profiles[index]).length > 2) {
				vector.addElement(profiles[index]);
			}
		}
		SensorProfile[] result;
		if (vector.size() > 0) {
			result = new SensorProfile[vector.size()];
			vector.copyInto(result);
		} else {
			result = null;
		}
		return result;
	}

	public static String[] getAxisNames(final SensorProfile profile) {
		Vector vector = new Vector();
		SensorInfo infos[] = profile.getSensorInfos();
		// Only data types 1 and 2 count as numeric. Fewer than three such channels yields an empty
		// array rather than null.
		if (infos.length > 2) {
			for (int index = 0; index < infos.length; index++) {
				if (1 == infos[index].getDataType() || 2
						 == infos[index].getDataType()) {
					vector.addElement(infos[index].getName());
				}
			}
			if (vector.size() > 2) {
				return (new String[] { (String) vector.elementAt(0),  (String) vector.elementAt(1),  (String) vector.elementAt(2)});
			}
		}
		return new String[0];
	}

	@Override
	public final void onSensorValues(SensorValue[] sensorValues) {
		// axisNames must hold at least three names before readings arrive, as the inner loop
		// indexes 0 to 2. A reading whose name matches none of them leaves no slot changed, and
		// unmatched axes stay 0.
		double[] values = new double[3];
		for (int reading = 0; reading < sensorValues.length; reading++) {
			int axis = 0;
			while (axis < 3) {
				if (!(axisNames[axis].equals(sensorValues[reading].getSensorInfo().getName()))) {
					++axis;
					continue;
				}
				double value = 0.0;
				// Data types other than 1 and 2 leave value at 0.
				switch (sensorValues[reading].getSensorInfo().getDataType()) {
				case 1:
					value = sensorValues[reading].getDoubleValues()[0];
					break;
				case 2:
					value = sensorValues[reading].getIntValues()[0];
					break;
				}
				sensorValues[reading].getSensorInfo();
				// The loop runs zero times, so divisor stays 1.0 and values pass through unscaled; 9.8
				// stays 9.8.
				double divisor = 1.0;
				for (int j = 0; j < Math.abs(0); ++j) {
					divisor *= 10.0;
				}
				values[axis] = (value / divisor);
				break;
			}
		}

		// Only x and y are passed on. For readings axis_x=1.5, axis_y=-2.0, axis_z=9.8 with
		// matching axisNames, this calls setTouchPosition(1.5, -2.0).
		GameEngine.setTouchPosition(values[0], values[1]);
	}

	@Override
	public final void startGame() {
		// The engine is static, so it is built and initialized only on the first start and reused
		// on later resumes.
		if (engine == null) {
			engine = new GameEngine(this, DisplayProvider.get(this));
			GameEngine.initialize();
		}
		if (sensorController != null) {
			sensorController.startListening(this);
		}
		engine.resume();
	}

	@Override
	public final void pauseGame() {
		if (sensorController != null) {
			sensorController.stopListening();
		}
		// Requires startGame to have run first, since engine is only created there.
		engine.pause();

	}

	

	
}
