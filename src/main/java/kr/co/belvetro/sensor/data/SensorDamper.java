/*
 * Smooths up to three sensor channels with a trimmed moving average. Each damp call writes the new
 * samples into one ring-buffer slot per channel. It then returns each window's mean after dropping
 * that window's largest and smallest value. Windows start filled with -1, so the first windowSize
 * outputs are pulled toward -1.
 */
package kr.co.belvetro.sensor.data;

public class SensorDamper {

	private int index = 0;
	private int windowSize;
	private float[] w0;
	private float[] w1;
	private float[] w2;
	private float[] wa;
	
	public SensorDamper(int windowSize, boolean flag0, boolean flag1, boolean flag2) {
		this.windowSize = windowSize;
		
		// A false flag leaves that window null, and both damp methods then throw
		// NullPointerException for that channel.
		if (flag0) w0 = createWindow();
		if (flag1) w1 = createWindow();
		if (flag2) w2 = createWindow();
		wa = createWindow();
	}
	
	public SensorDamper(int windowSize) {
		this(windowSize,true,true,true);
	}
	protected float[] createWindow() {
		float[] w = new float[windowSize];
		for (int i=0; i < w.length; i++)
			w[i] = -1f;
		return w;
	}
	
	protected float average(float[] buf) {
		float sum = 0;
		float max = Float.NEGATIVE_INFINITY;
		float min = Float.POSITIVE_INFINITY;
		for (float k : buf) {
			sum += k;
			if (max < k) max = k;
			if (min > k) min = k;
		}
		// For example, a window of 5 holding 1, 2, 3, 4, 10: the sum 20, minus 10 and 1, is 9, and
		// 9 / 3 = 3. A windowSize of 2 or less divides by zero or by a negative count.
		return (sum - max - min) / (windowSize -2);
	}

	/**
	 * The index advances before the write, so the first sample lands in slot 1. The input array is
	 * overwritten in place and returned.
	 */
	public float[] damp(float[] values) {
		index = (index+1) % windowSize;
		
		w0[index] = values[0];
		values[0] = average(w0);

		w1[index] = values[1];
		values[1] = average(w1);

		w2[index] = values[2];
		values[2] = average(w2);
		return values;
	}
	
	public float[] damp(float a0, float a1, float a2) {
		index = (index+1) % windowSize;
		
		w0[index] = a0;
		wa[0] = average(w0);

		w1[index] = a1;
		wa[1] = average(w1);

		w2[index] = a2;
		wa[2] = average(w2);
		// wa is a shared array, and the next call overwrites it, so callers must copy it if they
		// keep it.
		return wa;
	}

}
