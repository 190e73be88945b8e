/*
 * Holds app-wide helpers: reading the installed version for display, and a preference migration
 * that must run before quiet-hours settings are read as strings. The migration guards itself with
 * a stored flag, so after the first run it returns at once.
 */
package com.ixsaro.android.coreweatheralert;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.ixsaro.android.utils.MultiItemListPreference;

import java.util.ArrayList;
import java.util.Collection;

public class CommonUtils {
	private static final String PREFERENCES_CONVERTED_KEY = "preferences_converted_key";
	/**
	 * One key per notification level, each rewritten into the MultiItemListPreference string form.
	 */
	private static final String[] QUIET_HOURS_KEYS = { "pref_emergency_notification_quiet_hours_key",
			"pref_urgent_notification_quiet_hours_key", "pref_default_notification_quiet_hours_key" };

	/**
	 * The manifest's version name with its code, e.g. "1.0 (1)".
	 */
	public static String getVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName + " (" + info.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			return "unknown";
		}
	}

	/**
	 * Runs once: quiet hours saved as a string set are rewritten in MultiItemListPreference's
	 * String form, so reading them with getString cannot fail.
	 */
	@SuppressWarnings("unchecked")
	public static void oneTimePreferenceConversions(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		if (prefs.getBoolean(PREFERENCES_CONVERTED_KEY, false)) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : QUIET_HOURS_KEYS) {
			// Read through getAll so that a value stored as a set is seen as it is; getString on
			// such a key throws ClassCastException.
			Object value = prefs.getAll().get(key);
			if (value instanceof Collection) {
				editor.remove(key);
				// The set is copied to a list and joined, e.g. {"22", "23"} becomes "22;23" in the
				// set's iteration order.
				editor.putString(key, MultiItemListPreference.getValuesFromList(new ArrayList<String>((Collection<String>) value)));
			}
		}
		// Written even when no key needed converting, so the scan runs once; commit writes
		// synchronously, so the flag is stored before this returns.
		editor.putBoolean(PREFERENCES_CONVERTED_KEY, true);
		editor.commit();
	}
}
