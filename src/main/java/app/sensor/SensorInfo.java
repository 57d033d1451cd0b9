/*
 * Describes one sensor channel by its name and a numeric data-type code.
 */
package app.sensor;

public interface SensorInfo {

	public int getDataType();

	public String getName();
}
