/*
 * Holds process-wide state for the screens and services: the last feed texts, a flag for whether
 * the alert list is on screen, and helpers for formatting times and building a problem report. The
 * report reads timestamps from the default preferences and rows from its own AlertDbAdapter, which
 * it opens and closes within the call.
 */
package com.ixsaro.android.coreweatheralert;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The application object: state shared by the app's screens and services.
 */
public class GlobalApplication extends Application {
	public static final String BROADCAST_NOTIFICATION_CLEARED = "com.ixsaro.android.coreweatheralert.NOTIFICATION_CLEARED";
	private static final String PRO_PACKAGE_NAME = "com.ixsaro.android.proweatheralert";

	/**
	 * Public so any component holding the application can set them; both start empty, live only in
	 * memory and are printed when an alert problem is chosen.
	 */
	public String lastGoodAtom = "";
	public String lastBadAtom = "";
	private boolean changedLocations = false;
	/**
	 * Set while AlertsListActivity is resumed and cleared when it pauses.
	 */
	private boolean viewingList = false;

	/**
	 * True only in the Pro app, which is told apart by its package.
	 */
	public static boolean isProVersion(Context context) {
		return PRO_PACKAGE_NAME.equals(context.getPackageName());
	}

	public static String formatTime(long millis) {
		// A new formatter per call, since SimpleDateFormat keeps mutable state; Locale.US keeps
		// the digits ASCII, and the default time zone is used.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
	}

	public void setChangedLocations(boolean changed) {
		changedLocations = changed;
	}

	public boolean isViewingList() {
		return viewingList;
	}

	public void setViewingList(boolean viewing) {
		viewingList = viewing;
	}

	public void purgeDebugMessages() {
		AlertDbAdapter db = new AlertDbAdapter(this);
		db.open();
		db.deleteAllDebugMessages();
		db.close();
	}

	/**
	 * The text attached to a problem report: the last run's stamps and path always, then what the
	 * chosen problems need.
	 */
	public String getDebugInfo(boolean repeating, boolean excluded, boolean incorrect, boolean notification, boolean tracking, boolean other) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		StringBuilder info = new StringBuilder("\n--- Debug info ---\n");
		int[] stampKeys = { R.string.last_attempted_key, R.string.last_checked_key, R.string.last_updated_key, R.string.last_ended_key,
				R.string.last_network_error_key, R.string.last_wakeup_set_key };
		// A stamp never written reads as 0 and prints as the epoch in the device's time zone.
		for (int key : stampKeys) {
			info.append(getString(key)).append(": ").append(formatTime(prefs.getLong(getString(key), 0))).append('\n');
		}
		info.append("Result: ").append(prefs.getInt(getString(R.string.last_try_result_key), 0)).append('\n');
		info.append("Last path: ").append(prefs.getString(getString(R.string.last_path_key), "")).append('\n');

		AlertDbAdapter db = new AlertDbAdapter(this);
		db.open();
		if (repeating || excluded || incorrect) {
			appendRows(info, "Alerts", db.getAllAlertsWhere(null));
			info.append("Last good atom: ").append(lastGoodAtom).append('\n');
			info.append("Last bad atom: ").append(lastBadAtom).append('\n');
		}
		if (notification) {
			info.append("Notification settings:\n");
			// Substring match, so every key containing "notification" is listed, the quiet-hours
			// keys among them.
			for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
				if (entry.getKey().contains("notification")) {
					info.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
				}
			}
		}
		if (tracking) {
			appendRows(info, "Locations", db.getAllLocations());
		}
		if (other) {
			appendRows(info, "Debug log", db.getAllDebugEntries());
		}
		db.close();
		return info.toString();
	}

	/**
	 * Writes one line per row, with the columns comma-joined in column order; a null column
	 * appends "null". It closes the cursor, so each caller passes a fresh query.
	 */
	private static void appendRows(StringBuilder info, String title, Cursor cursor) {
		info.append(title).append(":\n");
		while (cursor.moveToNext()) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				info.append(i == 0 ? "" : ", ").append(cursor.getString(i));
			}
			info.append('\n');
		}
		cursor.close();
	}
}
