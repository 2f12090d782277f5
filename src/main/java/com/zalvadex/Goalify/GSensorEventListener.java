/*
 * Detects shakes by subtracting standard gravity from the magnitude of the three axis values. Two
 * consecutive readings over the threshold while MainActivity is visible count as a shake and
 * restart a static 2-second quiet period. During that period readings are ignored and a pending
 * first detection is dropped.
 */
package com.zalvadex.Goalify;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class GSensorEventListener implements SensorEventListener {

	private static final float shakeThreshold = 10.0f;
	private static final long timebetweenShakes = 2000l;
	/**
	 * Static and set at class load, so readings are also ignored for the first 2 seconds after
	 * loading, and the quiet period is shared by all instances.
	 */
	private static long lastShakeEvent = System.currentTimeMillis();
	private boolean shakeInitiated = false;
	
	public GSensorEventListener() {
		super();
	}
	public void onSensorChanged(SensorEvent se) {
		if (Math.abs(System.currentTimeMillis()-lastShakeEvent)<timebetweenShakes) { //if 2 seconds haven't passed since last shake
            shakeInitiated=false;
		}
		else {
			// Example: values (0, 0, 21) give a magnitude of 21, and 21 minus about 9.81 is about
			// 11.19, which is over the threshold of 10.
			double sensorVector = Math.sqrt(Math.pow(se.values[0],2) + Math.pow(se.values[1],2) + Math.pow(se.values[2],2));
			if((sensorVector-SensorManager.GRAVITY_EARTH)>shakeThreshold){ //if shaken hard enough
	            // The previous reading must also have passed the threshold. On a shake only the
	            // timestamp is reset, which starts a new quiet period.
	            if(shakeInitiated && MainActivity.isActivityVisible()) { //detected twice
	            	ResetTimestamp();
	                shakeInitiated=false;
	            }
	            else{ //detected first time
	            	shakeInitiated=true; 
	            }
			}
			else { //shake isn't large enough
				shakeInitiated=false;
			}
		}
	}

	public void onAccuracyChanged(Sensor s, int i) {
		
	}

	public static void ResetTimestamp() {
		lastShakeEvent=System.currentTimeMillis();
	}
}
