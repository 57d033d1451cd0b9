/*
 * Holds one named reading in double, int and object form. The adapter creates one per axis, and
 * the default constructor builds a zero-filled one.
 */
package app.sensor;

public class SensorValue {


	String name;
	double[] doubleValues;
	int[] intValues;
	Object[] objectValues;
	SensorData meta;
	public SensorValue()
	{
		this.name = "";
		doubleValues = new double[] { 0 };
		intValues = new int[] { 0 };
		objectValues = new Object[] { 0 };
		meta = new SensorData();
	}
	public SensorValue(float value,String name)
	{
		this.name = name;
		doubleValues = new double[] { value };
		// The cast truncates toward zero, so 9.8f becomes 9 and -9.8f becomes -9.
		intValues = new int[] { (int) value };
		objectValues = new Object[] { value };
		meta = new SensorData();
	}

	public SensorInfo getSensorInfo()
	{

		// Builds a new SensorInfoImpl on every call, so repeated calls return distinct objects.
		return SensorInfoImpl.create(name);
	}

	public double[] getDoubleValues()
	{
		return doubleValues;
	}
	public int[] getIntValues()
	{
		return intValues;
	}


}
