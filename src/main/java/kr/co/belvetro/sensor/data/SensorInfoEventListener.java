/*
 * Callbacks from SensorInfoAccel: left levels 1 to 10, right levels 0 to 10, and flat state on
 * entry and exit.
 */
package kr.co.belvetro.sensor.data;

public interface SensorInfoEventListener {
	public void onSensorLeft(int level);
	
	public void onSensorRight(int level);
	
	public void onSensorFlat(boolean flat);
}
