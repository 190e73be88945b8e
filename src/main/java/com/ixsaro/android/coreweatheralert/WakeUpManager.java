/*
 * Wraps AlarmManager for three repeating alarms, each told apart only by its PendingIntent request
 * code. The alert and tracking timers both start AlertService with the same Intent, so their codes
 * keep them from replacing each other. FLAG_UPDATE_CURRENT makes setting one again reuse its
 * PendingIntent and so replace the earlier alarm instead of adding another, and existence checks
 * use FLAG_NO_CREATE.
 */
package com.ixsaro.android.coreweatheralert;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixsaro.android.coreweatheralert.receivers.NetworkConnectivityReceiver;
import com.ixsaro.android.coreweatheralert.services.AlertService;

/**
 * Sets, finds and cancels the app's alarms: the alert timer that starts AlertService, the
 * watchdog that has NetworkConnectivityReceiver set a lost alert timer again, and the tracking
 * timer.
 */
public class WakeUpManager {
	private static final int ALERT_TIMER_REQUEST = 1;
	private static final int WATCHDOG_REQUEST = 2;
	private static final int TRACKING_TIMER_REQUEST = 3;
	public static final String UPDATE_INTERVAL_KEY = "pref_update_interval_key";

	private final Context context;
	private final AlarmManager alarmManager;

	public WakeUpManager(Context context) {
		// The application context is kept so the manager does not hold an activity alive.
		this.context = context.getApplicationContext();
		alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * The update interval preference in minutes, 30 by default.
	 */
	public static int getNextAlarmIntervalMinutes(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Stored as a string, as list preferences save them; a non-numeric value makes parseInt
		// throw NumberFormatException.
		return Integer.parseInt(prefs.getString(UPDATE_INTERVAL_KEY, "30"));
	}

	private PendingIntent servicePendingIntent(int requestCode, int flags) {
		return PendingIntent.getService(context, requestCode, new Intent(context, AlertService.class), flags);
	}

	private void setRepeating(long delayMillis, int minutes) {
		// The long literal makes the last multiply long, e.g. 30 minutes gives 1,800,000 ms.
		long interval = minutes * 60 * 1000L;
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, interval,
				servicePendingIntent(ALERT_TIMER_REQUEST, PendingIntent.FLAG_UPDATE_CURRENT));
		// Records when and with which interval the timer was set; the time appears in
		// GlobalApplication.getDebugInfo.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putLong(context.getString(R.string.last_wakeup_set_key), System.currentTimeMillis());
		editor.putInt(context.getString(R.string.last_wakeup_minutes_value_set_key), minutes);
		editor.commit();
	}

	/**
	 * Starts the alert timer, firing at once or after one interval.
	 */
	public void setAlertTimer(boolean startNow) {
		int minutes = getNextAlarmIntervalMinutes(context);
		// A delay of 0 fires at once; otherwise, with 30 minutes, the first run comes 1,800,000 ms
		// from now.
		setRepeating(startNow ? 0 : minutes * 60 * 1000L, minutes);
	}

	public void setAlertTimerWithDelay(long delayMillis) {
		setRepeating(delayMillis, getNextAlarmIntervalMinutes(context));
	}

	/**
	 * Sets the alert timer again with a new interval, first firing one interval from now.
	 */
	public void changeAlertTimer(int minutes) {
		cancelAlertTimer();
		setRepeating(minutes * 60 * 1000L, minutes);
	}

	public void cancelAlertTimer() {
		// FLAG_NO_CREATE returns null when no timer PendingIntent exists, so this is then a no-op;
		// cancelling the PendingIntent too is what makes isWakeUpSet report false afterwards.
		PendingIntent pi = servicePendingIntent(ALERT_TIMER_REQUEST, PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			alarmManager.cancel(pi);
			pi.cancel();
		}
	}

	public boolean isWakeUpSet() {
		// Tests that the PendingIntent exists, not that the system still holds the alarm.
		return servicePendingIntent(ALERT_TIMER_REQUEST, PendingIntent.FLAG_NO_CREATE) != null;
	}

	/**
	 * Every few hours NetworkConnectivityReceiver checks the network and sets a lost alert timer
	 * again.
	 */
	public void setWatchdogTimer() {
		PendingIntent pi = PendingIntent.getBroadcast(context, WATCHDOG_REQUEST, new Intent(context, NetworkConnectivityReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Inexact, so the system may batch it; it first fires three hours from now, then about
		// every three hours.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR * 3,
				AlarmManager.INTERVAL_HOUR * 3, pi);
	}

	public void startLocationTrackingTimer() {
		// Uses the alert update interval, and the first run waits one full interval.
		long interval = getNextAlarmIntervalMinutes(context) * 60 * 1000L;
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval,
				servicePendingIntent(TRACKING_TIMER_REQUEST, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public boolean isLocationTrackingTimerSet() {
		return servicePendingIntent(TRACKING_TIMER_REQUEST, PendingIntent.FLAG_NO_CREATE) != null;
	}
}
