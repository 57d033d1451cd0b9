/*
 * Describes one named sensor channel whose data-type code is derived from a default, zero-filled
 * SensorValue. Construction builds a unit-to-type map and a scale as side work. The static create
 * method is the way other code obtains an instance.
 */
package app.sensor;

import java.util.HashMap;

public final class SensorInfoImpl implements SensorInfo {
	private SensorValue sensorValue;
	private String name;
	private int dataType;
	private SensorData sensorData;
	private double scale;
	private HashMap valueMap = new HashMap();
	private String[] units = new String[]{"m/s^2", "Celsius", "degree"};
	private String typeNames[];
	private SensorInfoImpl(String sensorName)
	{
		int levels[] = {0, -1, -2, -3};
		// typeNames must be set before computeScale runs below, since its loop reads the array's
		// length.
		typeNames = (new String[] {
		        "acceleration", "temperature", "orientation"
		    });
		        name = sensorName;
		        new SensorConfig(0.0D, 0.0D, computeScale());
		        sensorData = new SensorData();
		        String names[] = sensorData.names;
		        sensorValue = new SensorValue();
		    }

		 public static SensorInfo create(String name)
		    {
		        return new SensorInfoImpl(name);
		    }
		 private double computeScale()
		 {
		        // Maps each unit to its type name and picks a scale per type. The == checks match
		        // because the map returns the very string objects just stored. The result is
		        // always 1.0: acceleration first sets 0.01, then temperature and orientation
		        // overwrite it with 1.0.
		        for(int i = 0; i < typeNames.length; i++)
		        {
		            valueMap.put(units[i], typeNames[i]);
		            if(valueMap.containsKey(units[i]))
		            {
		                String typeName = (String)valueMap.get(units[i]);
		                if(typeName == typeNames[0])
		                    scale = 0.01D;
		                else
		                if(typeName == typeNames[1])
		                    scale = 1.0D;
		                else
		                if(typeName == typeNames[2])
		                    scale = 1.0D;
		            }
		        }

		        return scale;
		    }

	/**
	 * sensorValue comes from the no-argument SensorValue constructor, whose first double is 0.0,
	 * so this returns 1.
	 */
	@Override
	public final int getDataType() {
		// 1 = double values, 2 = int values, 4 = object values
		if (0.0 == sensorValue.getDoubleValues()[0])
			dataType = 1;
		else if (0.0 == sensorValue.getIntValues()[0])
			dataType = 2;
		else
			dataType = 4;

		return dataType;
	}

	@Override
	public final String getName() {
		return name;

	}

}
