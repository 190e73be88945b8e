/*
 * Runs on the clear broadcast, opening the database, marking the rows and closing it within
 * onReceive.
 */
package com.ixsaro.android.coreweatheralert.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;

/**
 * Marks the stored alerts notified when the user clears the alert notification, so the next run
 * does not post them again.
 */
public class NotificationClearedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// open() returns the adapter, so it can be chained onto construction.
		AlertDbAdapter dbAdapter = new AlertDbAdapter(context).open();
		dbAdapter.setAllAlertsNotified();
		dbAdapter.close();
	}
}
