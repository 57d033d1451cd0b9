/*
 * Holds a sensor configuration built from three doubles, which the constructor body does not keep.
 */
package app.sensor;

public final class SensorConfig
{
    public SensorConfig(double d, double d1, double d2)
    {
    }
}
