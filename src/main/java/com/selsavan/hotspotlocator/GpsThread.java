/*
 * Polls a location listener about once a second on a background thread and reports each reading to
 * a Handler as a Bundle with "elapsedTime", "acquired", "latitude" and "longitude". Another thread
 * ends the loop by calling setState(STATE_DONE). After the loop ends, location updates for the
 * listener are removed from the LocationManager. Messages stop once the elapsed count passes the
 * timeout, but polling goes on until the state is changed.
 */
package com.selsavan.hotspotlocator;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.selsavan.app.Log;
import com.selsavan.widget.ATTWidget2x4Provider;

public class GpsThread extends Thread {
	private static final String TAG = "ATTAPNWidget";

	private Handler mHandler = null;
	private LocationManager mlocManager = null;
	private ATTWidget2x4Provider.GpsLocationListener mlocListener = null;
	/**
	 * Volatile so that a setState call from another thread is seen by the polling loop, which runs
	 * until the value is no longer STATE_RUNNING.
	 */
	private volatile int mState = 0;
	private int mTotalTime = 0;
	/**
	 * Once true, readings are no longer sent, but the loop keeps sleeping and polling.
	 */
	private boolean mReachMaxTime = false;
	private int mTimeout = TIMEOUT_60SEC;
	public final static int SLEEP_TIME = 1000; //1s
	public final static int STATE_DONE = 0;
	public final static int STATE_RUNNING = 1;
	public final static int TIMEOUT_15SEC = 15000;
	public final static int TIMEOUT_60SEC = 60000;

	public GpsThread(Handler handler, 
	                 LocationManager locmanager, 
	                 ATTWidget2x4Provider.GpsLocationListener loclistener,
	                 int timeout) {		
		mHandler = handler;
		mlocManager = locmanager;
		mlocListener = loclistener;
		mTimeout = timeout;
	}

	@Override
	public void run() {
        Location loc = null;
        
		mState = STATE_RUNNING;
		mTotalTime = 0;

		// These keep the last fix when a later poll returns null, so a message can carry old
		// coordinates with "acquired" set to false.
		double latitude = 0;
		double longitude = 0;

		while (mState == STATE_RUNNING) {

			try {
				// An interrupt is only logged and does not end the loop; only setState stops it.
				Thread.sleep(SLEEP_TIME);
			} catch (Exception ex) {
				Log.e(TAG, "Thread Interrupted");
			}
					
			if (mlocListener != null)
                loc = mlocListener.getLocation();
			
			if (loc != null){
				latitude = loc.getLatitude();
				longitude = loc.getLongitude();
			} 
			
			if (mHandler != null) {
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("elapsedTime", mTotalTime);
				b.putBoolean("acquired", ((loc != null)? true : false));
				b.putDouble("latitude", latitude);
				b.putDouble("longitude", longitude);
				msg.setData(b);

				if (!mReachMaxTime)
				    mHandler.sendMessage(msg);
			}

			// The check runs after the send, so with a 15000 ms timeout, 16 messages go out, with
			// elapsedTime 0, 1000, … 15000. mTotalTime counts sleeps, not real elapsed time.
			mReachMaxTime = (mTotalTime >= mTimeout) ? true : false;
			mTotalTime += SLEEP_TIME;
		}
		
		// Runs once, after the loop has been stopped.
		if ((mlocManager != null)&&(mlocListener != null))
		    mlocManager.removeUpdates(mlocListener);
	}
	
	public void setState(int state) {
		mState = state;
	}
	
	public int getTimeout() {
		return mTimeout;
	}
}
