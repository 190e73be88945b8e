package com.ixsaro.android.coreweatheralert.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;

import com.ixsaro.android.coreweatheralert.CommonUtils;
import com.ixsaro.android.coreweatheralert.GlobalApplication;
import com.ixsaro.android.coreweatheralert.NotificationUtils;
import com.ixsaro.android.coreweatheralert.R;

public class AppPreferencesActivity extends PreferenceActivity {
	
	/**
	 * These IDs also serve as notification IDs, so a repeated test for one level replaces that
	 * level's earlier test.
	 */
	private static final int EMERGENCY_MENU_ID = 20;
	private static final int URGENT_MENU_ID = 21;
	private static final int DEFAULT_MENU_ID = 22;
	private static final int MAIN_MENU_ID = 23;
	
	private PreferenceScreen emergencyPref = null;
	private PreferenceScreen urgentPref = null;
	private PreferenceScreen defaultPref = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The Pro and Lite builds load different preference XML. Some of the screens looked up
        // below exist in only one of them, which is why each result is checked for null.
        if (GlobalApplication.isProVersion(getApplicationContext())) {
        	addPreferencesFromResource(R.xml.pro_preferences);
        } else {
        	addPreferencesFromResource(R.xml.preferences);
        }
        
        CommonUtils.oneTimePreferenceConversions(getApplicationContext());
        
        // Need to check for the notification prefs which need to point to a different PreferenceScreen
        emergencyPref = (PreferenceScreen) findPreference("pref_emergency_notification_screen");
        // Need to create a new intent to route any click events to launch this Activity instead of default behavior
        if (emergencyPref != null) {
        	// Tapping this screen relaunches this activity with an extra. At the end of onCreate,
        	// that extra makes the sub-screen the root, so the options menu can tell which level
        	// is shown.
        	Intent intent = new Intent(this, AppPreferencesActivity.class);
            intent.putExtra("emergency", true);
            emergencyPref.setIntent(intent);
        }
        
        urgentPref = (PreferenceScreen) findPreference("pref_urgent_notification_screen");
        // Need to create a new intent to route any click events to launch this Activity instead of default behavior
        if (urgentPref != null) {
        	Intent intent = new Intent(this, AppPreferencesActivity.class);
            intent.putExtra("urgent", true);
            urgentPref.setIntent(intent);
        }
        
        defaultPref = (PreferenceScreen) findPreference("pref_default_notification_screen");
        // Need to create a new intent to route any click events to launch this Activity instead of default behavior
        if (defaultPref != null) {
        	Intent intent = new Intent(this, AppPreferencesActivity.class);
            intent.putExtra("default", true);
            defaultPref.setIntent(intent);
        } else {
        	// Lite version...
        	defaultPref = (PreferenceScreen) findPreference("simple_pref_default_notification_screen");
        	if (defaultPref != null) {
            	Intent intent = new Intent(this, AppPreferencesActivity.class);
                intent.putExtra("default", true);
                defaultPref.setIntent(intent);
            }
        }
        
        // Only one extra is honoured, in this order. With no extra, the full preference list stays
        // as the root.
        if (getIntent().getBooleanExtra("emergency", false)) {
        	setPreferenceScreen(emergencyPref);
        } else if (getIntent().getBooleanExtra("urgent", false)) {
	    	setPreferenceScreen(urgentPref);
        } else if (getIntent().getBooleanExtra("default", false)) {
	        setPreferenceScreen(defaultPref);
        }
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// Leaving the settings reapplies the persistent-notification preference, so turning it on
    	// or off takes effect at once.
    	NotificationUtils.setOngoingNotification(getApplicationContext());
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean val = false;
    	// Test items appear only on a level sub-screen. The root screen gets the superclass menu.
    	if (getPreferenceScreen().equals(emergencyPref)) {
    		menu.add(0, EMERGENCY_MENU_ID, 0, "Test Emergency Notification");
    		val = true;
       	} else if (getPreferenceScreen().equals(urgentPref)) {
    		menu.add(0, URGENT_MENU_ID, 0, "Test Urgent Notification");
    		val = true;
 	   	} else if (getPreferenceScreen().equals(defaultPref)) {
    		menu.add(0, DEFAULT_MENU_ID, 0, "Test Default Notification");
    		val = true;
 	   	} else {
	    	val = super.onCreateOptionsMenu(menu);
    	}
	    return val;
	}
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    boolean retValue = false;
	    String message = "Not set";
	    boolean emergencyAlertFound = false;
    	boolean urgentAlertFound = false;
    	boolean sendNotification = false;
    	int notifId = 0;
    	
    	switch (item.getItemId()) {
		    case (EMERGENCY_MENU_ID):
		    	emergencyAlertFound = true;
		    	message = "Emergency Notification Test";
		    	sendNotification = true;
		    	notifId = EMERGENCY_MENU_ID;
		    	break;
		    case (URGENT_MENU_ID):
		    	urgentAlertFound = true;
		    	message = "Urgent Notification Test";
		    	sendNotification = true;
		    	notifId = URGENT_MENU_ID;
		    	break;
		    case (DEFAULT_MENU_ID):
		    	message = "Default Notification Test";
		    	sendNotification = true;
		    	notifId = DEFAULT_MENU_ID;
		    	break;
    	}
    	
    	if (sendNotification) {
    		// When neither flag is set, the test is for the default level.
    		boolean defaultAlertFound = (!emergencyAlertFound && !urgentAlertFound);
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    		Notification note = new Notification(R.drawable.ic_status_bar_25x25_trans, message, System.currentTimeMillis());
    		
    		/** SET NOTIFICATION ACTIONS HERE **/
    		NotificationUtils.setNotificationActions(this, note, emergencyAlertFound, urgentAlertFound);
    		
    		// This is ORed after setNotificationActions so that the flags set there are kept.
    		note.flags |= Notification.FLAG_AUTO_CANCEL;
    		
    		// need an empty intent to use as the launcher intent here
    		Intent intent = new Intent();
    		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
    		
    		// For the extra text, just put 'tap to remove'...
    		// Unless of course we're silenced
    		String extraText = "Tap to remove notification";
    		// When the master switch is off, setNotificationActions adds no sound. wantsToSound is
    		// then false and this text is never overwritten.
    		if (!prefs.getBoolean(getString(R.string.pref_notification_status_enable_key), true)) {
    			extraText = "(Sound disabled by app widget)";
    		}
    		
    		// Emergency overrides silence unless the user turns it off. The urgent and default
    		// levels override only if enabled.
    		boolean overrideForEmer = prefs.getBoolean(getString(R.string.pref_emergency_notification_silence_override_key), true);
			boolean overrideForUrgent = prefs.getBoolean(getString(R.string.pref_urgent_notification_silence_override_key), false);
			boolean overrideForDef = prefs.getBoolean(getString(R.string.pref_default_notification_silence_override_key), false);
			
			boolean overrideSilence = (emergencyAlertFound && overrideForEmer)
									  || (urgentAlertFound && overrideForUrgent)
									  || (defaultAlertFound && overrideForDef);
			
			// Need to see if the notification is going to play a sound so we can
			// adjust the volume if need be
			boolean wantsToSound = (((note.defaults & Notification.DEFAULT_SOUND) == Notification.DEFAULT_SOUND)
					|| (note.sound != null));
			
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int notificationVolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			// Overriding changes the device's ringer mode and notification volume, and the change
			// stays on the device after the test.
			if (overrideSilence) {
	    		// Need to see if the notification is going to vibrate so we can adjust the RINGER mode at 
	    		// least to vibrate (or sound) if need be
	    		boolean wantsToVibrate = ((note.defaults & Notification.DEFAULT_VIBRATE) == Notification.DEFAULT_VIBRATE);
	    			
				int ringerMode = audioManager.getRingerMode();
				if (wantsToSound && (AudioManager.RINGER_MODE_VIBRATE == ringerMode || AudioManager.RINGER_MODE_SILENT == ringerMode
						|| notificationVolumeLevel == 0)) {
					// Need to set the mode at least to UNMUTE to grab attention
					// But only do this if the user wants the notification to sound
					audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					// Also need to see if the stream volume is turned down or set to 0...we need to get this up
					// so the user knows there's an alert going on
					audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, Math.max(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION), audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 2), 0);
				} else if (ringerMode == AudioManager.RINGER_MODE_SILENT && wantsToVibrate) {
					// Simply room to vibrate if that's requested by the notification...
					audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				}
			} else if (wantsToSound && notificationVolumeLevel == 0) {
				// If the user does NOT have the notification volume enabled, need to tell them about this...
				extraText = "(Muted by phone notif. volume setting)";
			}
			
	    	note.contentIntent = pIntent;
	    	note.extras.putCharSequence(Notification.EXTRA_TITLE, message);
	    	note.extras.putCharSequence(Notification.EXTRA_TEXT, extraText);
	    	
			NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notifManager.notify(notifId, note);
			retValue = true;
    	} else {
    		retValue = super.onMenuItemSelected(featureId, item);
    	}
    	
    	return retValue;
    }
}
