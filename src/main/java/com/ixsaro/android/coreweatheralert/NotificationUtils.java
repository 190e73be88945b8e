/*
 * Builds Android notifications from the user's shared preferences. setNotificationActions
 * decorates a Notification it is given with sound, vibration, lights and insistence, chosen by the
 * alert tier of the caller. setOngoingNotification counts non-excluded alerts in the alert
 * database and either posts one persistent notification under ONGOING_NOTIFICATION_ID or cancels
 * it. Because that same id is used for posting and cancelling, repeated calls update or remove a
 * single entry rather than stacking new ones.
 */
package com.ixsaro.android.coreweatheralert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ixsaro.android.coreweatheralert.activities.AlertsListActivity;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;

public class NotificationUtils {
	
	/**
	 * Serves as both the notification id and the PendingIntent request code, so notify replaces
	 * the earlier entry and cancel removes it.
	 */
	public static int ONGOING_NOTIFICATION_ID = 8675301;
	
	/**
	 * Sets a few extra and configurable properties of the Notification based on preferences/settings
	 * @param context			The context for the Notification to use
	 * @param note				The Notification to set the extra/additional 'stuff' on
	 * @param emergencyAlertFound	Boolean value indicating of there are emergency events (needed for ring tone configuration)
	 * @param urgentAlertFound		Boolean value indicating if there are urgent events (needed for ring tone configuration)
	 */
	public static void setNotificationActions(Context context, Notification note, boolean emergencyAlertFound, boolean urgentAlertFound) {
    	// All three ringtone preferences are read up front, but only the one for the chosen tier
    	// is used. The sentinel "defaultRingtone" means the system sound, and any other value is
    	// parsed as a sound Uri.
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    	
    	String key = context.getString(R.string.pref_notification_ringtone_key);
    	String defaultSoundToUse = prefs.getString(key, "defaultRingtone");
    	
    	key = context.getString(R.string.pref_urgent_notification_ringtone_key);
    	String urgentSoundToUse = prefs.getString(key, "defaultRingtone");
    	
    	key = context.getString(R.string.pref_emergency_notification_ringtone_key);
    	String emergencySoundToUse = prefs.getString(key, "defaultRingtone");
    	
    	String notifActions = "";
    	boolean useSound = false;
    	boolean useVibrate = false;
    	boolean useLights = false;
    	boolean insistent = false;
    	
    	key = context.getString(R.string.pref_notification_status_enable_key);
    	// When this is false the Notification is returned unchanged, with no sound, vibration or
    	// lights added.
    	boolean masterEnable = prefs.getBoolean(key, true);
    	
    	// See if this is even active...
    	if (masterEnable) {
	    	// The emergency tier takes precedence: when both flags are true the urgent settings
	    	// are ignored.
	    	if (emergencyAlertFound) {
	    		notifActions = prefs.getString("emergency_level_notification", "BellInsistentLightsVibrate");
	    		// The actions preference is one string matched by substring. For example,
	    		// "BellLightsVibrate" enables sound, lights and vibration but not insistence.
	    		useSound = notifActions.contains("Bell");
	    		useVibrate = notifActions.contains("Vibrate");
	    		useLights = notifActions.contains("Lights");
	    		insistent = notifActions.contains("Insistent");
		    	if (useSound) {
		    		if (emergencySoundToUse.equalsIgnoreCase("defaultRingtone"))
		    			note.defaults |= Notification.DEFAULT_SOUND;
		    		else 
		    			note.sound = Uri.parse(emergencySoundToUse);
		        }
	    		if (useVibrate)
		    		note.defaults |= Notification.DEFAULT_VIBRATE;
		    	if (useLights) {
		    		note.defaults |= Notification.DEFAULT_LIGHTS;
		    		note.flags |= Notification.FLAG_SHOW_LIGHTS;
		    	}
		    	if (insistent) {
		    		note.flags |= Notification.FLAG_INSISTENT;
		    	}
	    	} else if (urgentAlertFound) {
	    		notifActions = prefs.getString("urgent_level_notification", "BellLightsVibrate");
	    		useSound = notifActions.contains("Bell");
	    		useVibrate = notifActions.contains("Vibrate");
	    		useLights = notifActions.contains("Lights");
	    		insistent = notifActions.contains("Insistent");
		    	if (useSound) {
		    		if (urgentSoundToUse.equalsIgnoreCase("defaultRingtone"))
		    			note.defaults |= Notification.DEFAULT_SOUND;
		    		else 
		    			note.sound = Uri.parse(urgentSoundToUse);
		    	}
		    	
		    	if (useVibrate)
		    		note.defaults |= Notification.DEFAULT_VIBRATE;
		    	
		    	if (useLights) {
		    		note.defaults |= Notification.DEFAULT_LIGHTS;
		    		note.flags |= Notification.FLAG_SHOW_LIGHTS;
		    	}
		    	if (insistent) {
		    		note.flags |= Notification.FLAG_INSISTENT;
		    	}
	    	} else {
	    		// The default tier's fallback " " contains none of the keywords, so nothing is
	    		// enabled until the user picks actions, and Insistent is never checked for this
	    		// tier.
	    		notifActions = prefs.getString("default_level_notification", " ");
	    		useSound = notifActions.contains("Bell");
	    		useVibrate = notifActions.contains("Vibrate");
	    		useLights = notifActions.contains("Lights");
	    		if (useSound) {
		    		if (defaultSoundToUse.equalsIgnoreCase("defaultRingtone"))
		    			note.defaults |= Notification.DEFAULT_SOUND;
		    		else 
		    			note.sound = Uri.parse(defaultSoundToUse);
		        }
	    		if (useVibrate)
		    		note.defaults |= Notification.DEFAULT_VIBRATE;
		    	if (useLights) {
		    		note.defaults |= Notification.DEFAULT_LIGHTS;
		    		note.flags |= Notification.FLAG_SHOW_LIGHTS;
		    	}
	    	}
    	}
	}

	public static void setOngoingNotification(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    	// Only flags are OR-ed onto note.defaults and note.flags, never cleared. The persistent
    	// notification needs both this preference and at least one non-excluded alert.
    	boolean useOngoingNotification = prefs.getBoolean("pref_use_persistent_notification_key", false);
    	
    	AlertDbAdapter db = new AlertDbAdapter(context);
    	long numAlerts = db.getNumAlertsWhere("excluded = 0");
    	
    	// Need to get an Intent, etc. if we're going to enable this notification
    	if (useOngoingNotification && numAlerts > 0) {
	    	Intent notifIntent = new Intent(context, AlertsListActivity.class);
			notifIntent.putExtra("from_notification", "false");
			
			db.open();
			// The row is read right after moveToFirst with no check, which relies on the numAlerts
			// > 0 test using the same "excluded = 0" condition.
			Cursor cursor = db.getAllAlertsWhere("excluded = 0");
			cursor.moveToFirst();
			long alertId = cursor.getLong(cursor.getColumnIndex("_id"));
			// Grab the more 'friendly' title for now
			String title = cursor.getString(cursor.getColumnIndex("event"));
			cursor.close();
			
			cursor = db.getAlertDetails(alertId);
			if (cursor != null && cursor.moveToFirst()) {
				// A non-empty location_name is appended to the title, giving for example "Tornado
				// Warning @ Springfield". Any exception reading that column leaves the title as
				// the event alone.
				if (GlobalApplication.isProVersion(context)) {
					String tmpTitle = null;
					try {
						tmpTitle = cursor.getString(cursor.getColumnIndex("location_name"));
					} catch (Exception e) {}
				
					if (tmpTitle != null && tmpTitle.trim().length() > 0)
						title += " @ " + tmpTitle;
				}
			}
			cursor.close();
			db.close();
			
			// FLAG_UPDATE_CURRENT makes an existing PendingIntent with this request code take the
			// new intent's extras instead of keeping the old ones.
			PendingIntent pIntent = PendingIntent.getActivity(context, ONGOING_NOTIFICATION_ID, notifIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Build the ongoing notification
			Notification note = new Notification(R.drawable.ic_status_bar_ongoing25x25, title, System.currentTimeMillis());
			
			// For example, numAlerts 3 gives "3 active NWS alerts." with a trailing period, while
			// exactly one alert gives the singular text.
			String tickerText = "1 active NWS alert";
			if (numAlerts > 1)
				tickerText = numAlerts + " active NWS alerts.";
			
			// FLAG_ONGOING_EVENT keeps the entry in place when the user clears notifications, so
			// the else branch's cancel is the way it is removed.
			note.flags |= Notification.FLAG_ONGOING_EVENT;
			note.contentIntent = pIntent;
			note.extras.putCharSequence(Notification.EXTRA_TITLE, title);
			note.extras.putCharSequence(Notification.EXTRA_TEXT, tickerText);
			
			NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Use a constant here so the notification gets replaced/updated, rather than spawn new ones...
			notifManager.notify(ONGOING_NOTIFICATION_ID, note);
    	} else {
	    	NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notifManager.cancel(ONGOING_NOTIFICATION_ID);
    	}
	}
}
