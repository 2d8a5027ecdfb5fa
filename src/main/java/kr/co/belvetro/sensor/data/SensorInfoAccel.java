/*
 * Turns accelerometer readings from the older SensorListener API into flat and left/right tilt
 * events for a SensorInfoEventListener. Each reading's entries 3 to 5 are smoothed by a
 * five-sample SensorDamper. The third smoothed value drives flat detection and the second drives
 * tilt levels. Detector state lives in the outer fields, so it persists across stop and start.
 */
package kr.co.belvetro.sensor.data;

import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;

public class SensorInfoAccel {
	
	private SensorInfoEventListener listener; 
	private SensorManager sm = null;
	private SensorDamper damper;	

	private Context pContext;
	
	/**
	 * Reused on every reading; damp writes into this array and returns it.
	 */
	private float[] buf = new float[3];
	
	private int flatState = 0;            
    private int leftCount = 0;
    private int rightCount = 0;
    
    private int leftPrev = 0;
    private int rightPrev = 0;
	
	public SensorInfoAccel(Context context){
		pContext = context;
    	damper = new SensorDamper(5);
	}
	
	
	public void setEvent(SensorInfoEventListener listener){
		this.listener = listener;
	}
	
	
	/**
	 * Stopping first keeps repeated start calls from registering the listener twice. setEvent must
	 * be called before start, because the callbacks use listener without a null check.
	 */
	public void start(){
        stop();
        sm = (SensorManager)pContext.getSystemService(Context.SENSOR_SERVICE);
	    sm.registerListener(sensorListener, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
	}
	
	public void stop(){
        if(sm != null)
        	sm.unregisterListener(sensorListener);
	}

	SensorListener sensorListener = new SensorListener() { 
		double calibration = Double.NaN;

		@Override
		public void onAccuracyChanged(int sensor, int accuracy) { } 

        @Override
        public void onSensorChanged(int sensor, float[] values) {  
        	if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
        		
        	    float x = values[SensorManager.DATA_X];
        	    float y = values[SensorManager.DATA_Y];
        	    float z = values[SensorManager.DATA_Z];
        	    
        	    // Smoothing reads entries 3 to 5, so values must hold at least six floats.
        	    buf[0] = values[3];
        	    buf[1] = values[4];
        	    buf[2] = values[5];
        	    buf = damper.damp(buf);
        	    
	
        	    axisFlat(buf[2]);
        	    axisLeftRight(buf[1]);

        	} 
        } 
         
        private void axisFlat(float aFlat){
        	int flat;
        	
            if(aFlat < -8.5) flat=1;
            else flat=0; 
            
        	// State 0 occurs only on the first reading: it reports true if flat, then moves to 1
        	// regardless. State 1 reports true and moves to 2 on a flat reading. State 2 reports
        	// false and returns to 1 on a non-flat reading. If the first two readings are flat,
        	// true is reported twice.
        	if(flatState == 0) {
        		if(flat == 1){
        			listener.onSensorFlat(true);
        		}
        		flatState= 1;
        	} else if(flatState == 1) {
        		if(flat == 1){
        			listener.onSensorFlat(true);
        			flatState= 2;
        		}
        	} else if(flatState == 2)  {
        		if(flat != 1){
        			flatState= 1;
        			listener.onSensorFlat(false);
        		}
        	}
        }     
 
        private void axisLeftRight(float aLeftRight){
        	
        	// Multiplying by 10 and then dividing by 10 in integers truncates toward zero. For
        	// example, 3.7 gives 37 and then 3, while -0.5 gives -5 and then 0, which counts as
        	// right level 0.
        	int level = ((int) (aLeftRight*10)) / 10;
        	
        	
        	// Positive values give left levels 1..10. Zero and negative values give right levels
        	// 0..10. After the first report, an event fires only when the level changes, or when
        	// the tilt comes back from the other side.
        	if(level>0) {
	            if( level > 10 ) level = 10;
	            // -1 is never a right level (right levels are 0 to 10), so the next right reading
	            // always differs and fires.
	            rightPrev = -1;
	            
	            // leftCount only gates the very first left report and is never reset, so later
	            // reports depend on leftPrev alone.
	            if(leftCount == 0) {
	            	listener.onSensorLeft(level);  
	            	leftPrev =  level;   	
	            	leftCount= 1;            	
	            }
	            else {
	            	if(leftPrev != level){
	            		leftPrev =  level;   
	            		listener.onSensorLeft(level);  
	            	}            
	            }
            } else {
            	level = -level;
                if( level > 10 ) level = 10;
                // 0 is never a left level (left levels are 1 to 10), so the next left reading
                // always fires.
                leftPrev = 0;
                
                if(rightCount == 0) {
                	listener.onSensorRight(level);    
                	rightPrev =  level;   
                	rightCount= 1;
                } else {
                	if(rightPrev != level){
                		rightPrev =  level;   
                		listener.onSensorRight(level);
                	}           
                }
            }  	
        }    	
    };
}
