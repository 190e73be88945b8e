/*
 * Base class for IntentServices that must keep the CPU awake while handling each queued intent;
 * subclasses supply doWork.
 */
package com.ixsaro.android.coreweatheralert.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a partial wake lock, released however the work ends.
 */
public abstract class WakeLockIntentService extends IntentService {
	private static final String LOCK_NAME = "com.ixsaro.android.coreweatheralert.services.WakeLockIntentService";

	public WakeLockIntentService(String name) {
		super(name);
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time; package-private, so
	 * subclasses must live in this package.
	 */
	abstract void doWork(Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
		lock.acquire();
		try {
			doWork(intent);
		} finally {
			lock.release();
		}
	}
}
