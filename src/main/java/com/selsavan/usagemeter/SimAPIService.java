/*
 * Binding starts a worker thread that asks SimAPIHelper for the SIM status up to three times, a
 * minute apart, and stores the first conclusive answer and its time through PreferencesUtils.
 * onBind, Stop and onDestroy share the single worker thread under the service's lock. Stop
 * interrupts the thread, which ends the loop at its next check or during its wait.
 */
package com.selsavan.usagemeter;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.selsavan.libcommon.log.Logger;
import com.selsavan.utils.PreferencesUtils;

// Records the SIM status from the MAG (last SIM state 1 activated, 0 not yet) while bound, until Stop()
public class SimAPIService extends Service implements Runnable {

	private static final String TAG = "ATTAPNWidget";
	private static final long RETRY_DELAY = 60 * 1000L;
	private static final int MAX_TRIES = 3;

	private final IBinder binder = new MyBinder();
	private Thread m_Thread = null;

	public class MyBinder extends Binder {
		public SimAPIService getService() {
			return SimAPIService.this;
		}
	}

	@Override
	public synchronized IBinder onBind(Intent intent) {
		// A second bind while the worker is still running reuses it, so only one query loop runs
		// at a time; a thread that has finished is replaced.
		if (m_Thread == null || !m_Thread.isAlive()) {
			m_Thread = new Thread(this);
			m_Thread.start();
		}
		return binder;
	}

	@Override
	public void run() {
		SimAPIHelper helper = new SimAPIHelper();
		for (int i = 0; i < MAX_TRIES && !Thread.currentThread().isInterrupted(); i++) {
			// The second interrupt check drops an answer that arrives after Stop, so nothing is
			// stored once the service is stopping.
			if (helper.GetNSMInfo(this) && !Thread.currentThread().isInterrupted()) {
				String status = helper.getNsmSimStatus();
				Logger.d(TAG, "SimAPIService: Sim Status = " + status);
				// Only U and A are conclusive: U stores SIM_IS_ACTIVATED and A stores
				// SIM_IS_DISACTIVATED. Any other status counts as a failed try and the loop waits
				// for the next one.
				if (status.equalsIgnoreCase("U") || status.equalsIgnoreCase("A")) {
					PreferencesUtils.setLastSimStateDateTime(this, System.currentTimeMillis());
					PreferencesUtils.setLastSimState(this, status.equalsIgnoreCase("U") ? PreferencesUtils.SIM_IS_ACTIVATED : PreferencesUtils.SIM_IS_DISACTIVATED);
					return;
				}
			}
			// An interrupt during the minute's wait ends the thread at once instead of starting
			// another try.
			try {
				Thread.sleep(RETRY_DELAY);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public synchronized void Stop() {
		if (m_Thread != null) {
			// Clearing the field lets a later bind start a fresh thread; the interrupted one stops
			// at its next interrupt check or sleep.
			m_Thread.interrupt();
			m_Thread = null;
		}
	}

	@Override
	public void onDestroy() {
		Stop();
		super.onDestroy();
	}
}
