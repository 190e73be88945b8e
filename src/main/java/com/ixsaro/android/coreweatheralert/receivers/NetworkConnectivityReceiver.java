package com.ixsaro.android.coreweatheralert.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.WakeUpManager;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.coreweatheralert.services.AlertService;
import com.ixsaro.android.utils.ConnectivityTools;

/**
 * Starts the alert and tracking timers when the network returns and stops the alert timer when it
 * is lost. Nothing but the wake lock runs when the ignore-network-state preference is set.
 */
public class NetworkConnectivityReceiver extends BroadcastReceiver {
	private static final String LOCK_NAME_NET_CONN = "com.ixsaro.android.coreweatheralert.lockNameNetConn";
	
	Context context;

	@Override
	public void onReceive(Context ctx, Intent intent) {
		
		// Get the context.
		context = ctx;
		// Acquire wake lock so we don't sleep while handling a
		// network connectivity change.
		PowerManager mgr = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				LOCK_NAME_NET_CONN);
		// Not reference counted, so the single release at the end frees the lock however the
		// handling went.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		
		// Do nothing if we're ignoring network state.
		if (!prefs.getBoolean(context.getString(R.string.ignore_network_state_key), false)) {

			// Describe the received network state.
			if (intent != null) {
				NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (netInfo != null) {
					String strComment = "Intent info: " + netInfo.getTypeName() + "  State: " + netInfo.getState().name();
				}			
			}

			// Useful class for housekeeping and some other stuff.
			WakeUpManager wakeUpMgr = new WakeUpManager(
					context.getApplicationContext());

			// DB access
			AlertDbAdapter dbAdapter = new AlertDbAdapter(
					context.getApplicationContext());
			try {
				dbAdapter.open();
			} catch (Exception e) {
				// A null adapter makes every later database step a no-op instead of failing the
				// broadcast.
				dbAdapter = null;
			}
			
			// Are there enabled locations?
			boolean enabledLocations = true;
			// If the database could not be opened, enabled locations are assumed, so the timer can
			// still restart.
			if (dbAdapter != null) {
				enabledLocations = dbAdapter
					.getNumLocations("location_enabled = 1") > 0;
			}

			// Check for restored network connectivity.
			if (ConnectivityTools.isNetworkAvailable(context
					.getApplicationContext())) {

				// Check if we need to restart the alarm timer.
				if (enabledLocations && !wakeUpMgr.isWakeUpSet()) {
					int currentAlarmInterval = WakeUpManager
							.getNextAlarmIntervalMinutes(context
									.getApplicationContext());
					// Cast to long before multiplying so the milliseconds cannot overflow an int;
					// 30 minutes gives 1,800,000.
					long intervalInMillis = ((long) currentAlarmInterval * 60 * 1000);
					long lastAttempted = prefs.getLong(
							context.getString(R.string.last_attempted_key),
							0);
					// With no recorded attempt the default 0 puts this time long past, so the
					// timer starts at once.
					long nextAlarmTime = lastAttempted + intervalInMillis;
					long currentTime = System.currentTimeMillis();
					// The next run keeps the interval counted from the last attempt. If it was 10
					// minutes ago with a 30-minute interval, the delay is 20 minutes.
					if (currentTime >= nextAlarmTime) {
						// Start the alarm immediately.
						wakeUpMgr.setAlertTimer(true);
						if (dbAdapter != null) {
							dbAdapter.createDebugMessage("System",
									"Timer Started",
									"Network is now available.");
						}
					} else {
						// Start the alarm with a delay.
						wakeUpMgr.setAlertTimerWithDelay(nextAlarmTime - currentTime);
						if (dbAdapter != null) {
							dbAdapter.createDebugMessage("System",
									"Timer Started",
									"Timer started, with delay. Network is now available.");
						}
					}
				}

				// See if we need to start location tracking.
				boolean isEnabled = prefs.getBoolean(
						context.getString(R.string.location_tracking_enabled_key),
						false);
				boolean isTrackingTimerSet = wakeUpMgr.isLocationTrackingTimerSet(); 
				if (isEnabled && !isTrackingTimerSet) {
					wakeUpMgr.startLocationTrackingTimer();
					if (dbAdapter != null) {
						dbAdapter.createDebugMessage("Tracking",
								"Tracking Started",
								"Tracking started by network return.");
					}
				}
				

			} else {
				// Disruption in network connectivity.

				// Check if the alarm is running and stop it.
				if (wakeUpMgr.isWakeUpSet()) {
					// The error time and result are recorded, and the broadcast sent, only when a
					// running timer is stopped.
					wakeUpMgr.cancelAlertTimer();
					if (dbAdapter != null) {
						dbAdapter.createDebugMessage("System", "Timer Stopped",
								"Network not available.");
					}
					// Record the app's failure to connect to a network.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong(
							context.getString(R.string.last_network_error_key),
							System.currentTimeMillis());
					editor.putInt(context.getString(R.string.last_try_result_key),
							AlertService.RESULT_NETWORK_ERROR);
					// The values are written before the broadcast goes out, so receivers read the
					// new values.
					editor.commit();
					
					// Say it with Intents.  I mean, "say it with a broadcast.".
					Intent i = new Intent();
					i.setAction(AlertService.BROADCAST_NO_NETWORK_ACTION);
					context.sendBroadcast(i);
				}
			}

			// Clean up.
			if (dbAdapter != null) {
				dbAdapter.close();
			}
		}
		
		// We're done.  Release wake lock.
		wakeLock.release();
	}

}
