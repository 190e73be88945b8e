package com.ixsaro.android.coreweatheralert.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.ixsaro.android.coreweatheralert.AlertLiteObject;
import com.ixsaro.android.coreweatheralert.AtomEventLiteObject;
import com.ixsaro.android.coreweatheralert.AtomLiteObject;
import com.ixsaro.android.coreweatheralert.CommonUtils;
import com.ixsaro.android.coreweatheralert.GlobalApplication;
import com.ixsaro.android.coreweatheralert.NetworkNotAvailableException;
import com.ixsaro.android.coreweatheralert.NotificationUtils;
import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.WakeUpManager;
import com.ixsaro.android.coreweatheralert.activities.AlertsListActivity;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.utils.ConnectivityTools;
import com.ixsaro.android.utils.MultiItemListPreference;
import com.ixsaro.java.utils.NetworkDataUtilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/*
 * AlertService is for managing the transfer of data from the NWS, and
 * for making sure decisions are made about displaying notifications.
 * 
 * This service must also make sure that if no network connectivity is available, the app is told about it.
 * It should also schedule the next update wakeup.
 * 
 * Uses WakeLockIntentService for long running operations, plus wakelock for extra security.
 */
public class AlertService extends WakeLockIntentService {
	private final String TAG = "CoreWeatherAlert";

	/**
	 * A single ID, so each notify replaces the previous notification and cancel clears it.
	 */
	public static final int NOTIFICATION_ID = 6969;

	public static String BROADCAST_UPDATE_ACTION = "com.ixsaro.android.coreweatheralert.DATA_UPDATED";
	public static String BROADCAST_UPDATE_START = "com.ixsaro.android.coreweatheralert.DATA_STARTED";
	public static String BROADCAST_NO_NETWORK_ACTION = "com.ixsaro.android.coreweatheralert.NO_NETWORK_AVAILABLE";
	public static String BROADCAST_PARTIAL_UPDATE = "com.ixsaro.android.coreweatheralert.DATA_PARTIALLY_UPDATED";

	/**
	 * Stored under last_try_result_key: 5 success, 6 network error, 7 partial update.
	 */
	public static final int RESULT_SUCCESSFUL = 5;
	public static final int RESULT_NETWORK_ERROR = RESULT_SUCCESSFUL + 1;	
	public static final int RESULT_PARTIAL_UPDATE = RESULT_NETWORK_ERROR + 1;

	private ArrayList<AtomLiteObject> archivedAtoms = new ArrayList<AtomLiteObject>();
	private ArrayList<String> lastPaths = new ArrayList<String>();
	
	// For testing an alternative alert service, this allows easily creating a bunch of alerts.
	public static final String TEST_FIPS_PREFIX = "TST";
	public static final String TEST_FIPS = "TST001";

	private SharedPreferences prefs;
	private GlobalApplication app;
	
	public AlertService() {
		super("AlertService");
	}

	@Override
	void doWork(Intent intent) {
		try {
			// prefs must be set before setLastAttempted, which writes through it.
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			setLastAttempted();			

			// Both lists are fields that carry over between runs, so they are cleared here. They
			// are written to prefs in the finally block.
			archivedAtoms.clear();
			lastPaths.clear();
			lastPaths.add("Started: " + GlobalApplication.formatTime(System.currentTimeMillis()));
			
			dbAdapter = new AlertDbAdapter(this);
			dbAdapter.open();
			app = (GlobalApplication) getApplication();

			// Handles checking for network connectivity...
			if (!ConnectivityTools.isNetworkAvailable(getApplicationContext())) {
				setLastNetworkError();

				// Handles network errors within the app
				Intent i = new Intent(); 
				i.setAction(BROADCAST_NO_NETWORK_ACTION);
				sendBroadcast(i);

			} else {
				updateAlertsFromService();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			lastPaths.add("Exception: " + ex.getMessage() + "  " + ex.getStackTrace()[0].toString());
		} finally {
			dbAdapter.close();
			// Runs even after an exception, so the paths logged for a failed run are kept too.
			storeLastPathsAndAtoms();
		}
		// Only reached when the finally block completes without throwing, so the gap between the
		// attempted and ended stamps shows whether a run finished.
		setLastEnded();
		
		stopSelf();
	}

	public void updateAlertsFromService() {
		try {

			Intent i = new Intent();  
			i.setAction(BROADCAST_UPDATE_START);
			sendBroadcast(i);
			
			checkForAlerts();
			
			// The same Intent is sent again with its action changed, so the start and the finish
			// broadcasts go out in order.
			i.setAction(BROADCAST_UPDATE_ACTION);		
			sendBroadcast(i);
			
			handleNotification();			

		} catch (NetworkNotAvailableException e) {
			try {
				// Handle a failure during the process
				if (!ConnectivityTools.isNetworkAvailable(getApplicationContext())) {
					setLastNetworkError();
					// Handles network errors within the app
					Intent i = new Intent(); 
					i.setAction(BROADCAST_NO_NETWORK_ACTION);
					sendBroadcast(i);
				} else {
					// The network is there, but only part of the data came through.
					setLastChecked();

					SharedPreferences.Editor editor = prefs.edit();
					// This overwrites the RESULT_SUCCESSFUL that setLastChecked just wrote, so it
					// must stay after that call.
					editor.putInt(getString(R.string.last_try_result_key), RESULT_PARTIAL_UPDATE);
					editor.commit();

					Intent i = new Intent(); 
					i.setAction(BROADCAST_PARTIAL_UPDATE);		
					sendBroadcast(i);
					
					handleNotification();
				}				
			} catch (Exception ex) {
				// Something's really wrong, we'll keep the alerts from before, and not update the notification, and let the network state check wait until next alarm to try again.
				return;
			}

		} catch (Exception e1) {
			try {
				setLastNetworkError();
			} catch (Exception e2) {
				// Something's really wrong, we'll keep the alerts from before, and not update the notification, and let the network state check wait until next alarm to try again.
				return;
			}
		}
		
		// Make sure the alarm is set properly, if there's a difference.
		try {
			
			// The alarm is only rescheduled when the interval changed. The early returns above
			// skip this step. A stored value of 0 means no interval was recorded yet, so any
			// nonzero proposal reschedules.
			int proposedAlarmTime = WakeUpManager.getNextAlarmIntervalMinutes(getApplicationContext());
			int currentAlarmTime = prefs.getInt(getString(R.string.last_wakeup_minutes_value_set_key), 0);
			if (proposedAlarmTime != currentAlarmTime) {
				WakeUpManager wakeUpMgr = new WakeUpManager(this);
				wakeUpMgr.changeAlertTimer(proposedAlarmTime);
			}
		} catch (Exception e) {
			
		}
	}
	
	private void setLastChecked() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(getString(R.string.last_checked_key), System.currentTimeMillis());
		editor.putInt(getString(R.string.last_try_result_key), RESULT_SUCCESSFUL);
		editor.commit();
	}	
	
	private void setLastUpdated() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(getString(R.string.last_updated_key), System.currentTimeMillis());
		editor.commit();
	}

	// This is the test to see if the service timer is working properly. This should be updated when the timer starts up and when it completes.
	private void setLastAttempted() {
		SharedPreferences.Editor editor = prefs.edit();
		long timeVal = System.currentTimeMillis();
		editor.putLong(getString(R.string.last_attempted_key), timeVal);
		editor.commit();
	}
	
	// This is the test to see if the service timer is working properly. This should be updated when the timer starts up and when it completes.
	private void setLastEnded() {
		SharedPreferences.Editor editor = prefs.edit();
		long timeVal = System.currentTimeMillis();
		editor.putLong(getString(R.string.last_ended_key), timeVal);
		editor.commit();
	}
	
	// This is the test to see if the service timer is working properly. This should be updated when the timer starts up and when it completes.
	public void setLastWakeUpSet() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(getString(R.string.last_wakeup_set_key), System.currentTimeMillis());
		editor.commit();
	}	
	
	public void setLastNetworkError() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(getString(R.string.last_network_error_key), System.currentTimeMillis());
		editor.putInt(getString(R.string.last_try_result_key), RESULT_NETWORK_ERROR);
		editor.commit();		
	}
	
	private AlertDbAdapter dbAdapter;
	
	/*
	 * TEST SCENARIOS:
	 * 1) When an alert is received through normal processes, make sure alerts without a notif_level are notified properly. Punt if an alert already exists with the same text.
	 * 2) When an alert is received and processed, but there is a same-text one already there, notify, but mark duplicate in database. Then see if the alert changes to notified in the Alert List.
	 */
	private void checkForAlerts() throws NetworkNotAvailableException {
		
		boolean exceptionOccured = false;
		String exceptionMsg = "";
		
		Cursor cursor = null;
		try {
			cursor = dbAdapter.getAllEnabledFips();

			// Preparation: We need a list of current CAP URLs to compare to the incoming ATOM URLs. Any cap urls in the table 
			// that don't match the incoming list should be removed. Any incoming URLs not in the table should be added.
			// First, get the current list. Later, we'll remove any current ones that exist in the newly-downloaded data.
			List<String> existingCapUrls = dbAdapter.getCapUrlList();

			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					String fips = cursor.getString(cursor.getColumnIndex("county_fips"));
					String url = "";
					// This exact FIPS also starts with TEST_FIPS_PREFIX, so it has to be tested
					// before the prefix branch or it would get the ordinary test URL.
					if (fips.equalsIgnoreCase("TST069")) {
						url = getString(R.string.url_rotating_test);
					} else if (fips.startsWith(TEST_FIPS_PREFIX)) {
						// If TST is the FIPS, then it's the test server.
						url = getString(R.string.url_test) + fips;
					} else {
						url = getString(R.string.url_base) + fips;
					}

					try {
						String message = NetworkDataUtilities.getDataFromUrl(url);

						// Anything without an XML declaration is treated as a network failure.
						// Only the first 50 characters go to the debug log.
						if (!message.contains("?xml")) {
							dbAdapter.createDebugMessage("Alerts", "Alert Error", "Not XML: " + message.substring(0, Math.min(50, message.length())));
							throw new NetworkNotAvailableException("Response was not an XML file: " + message);
						} else {
							AtomLiteObject atom = new AtomLiteObject(message);

							if (atom.isHasInvalidAlerts()) {
								dbAdapter.createDebugMessage("Alerts", "Alert Error", "Invalid alerts in atom: " + atom.getInvalidEventSummary());
								app.lastBadAtom = message;
							} else {
								app.lastGoodAtom = message;
							}

							// this method does everything except delete unused alerts...
							getAlertsFromAtom(atom, existingCapUrls, fips);
							
							// Keep the atoms so they are stored for later review
							archivedAtoms.add(atom);
						}
					} catch (Exception ex) {
						// One location's failure is recorded and the loop moves on to the next
						// FIPS. The exception is rethrown after the cursor is closed, so the
						// caller can report a partial update.
						exceptionOccured = true;
						lastPaths.add("Exep1: " + ex.getMessage() + "  trace: " + ex.getStackTrace()[0].toString());
						exceptionMsg = ex.getMessage();
					}

					cursor.moveToNext();
				}
			} else {
				lastPaths.add("Cursor had no fips objects, or at least none enabled");
				// Since no alert is ever going to show up, the only option is to
				// turn off the timer. Nothing else will ever cancel it.
				WakeUpManager wakeUpMgr = new WakeUpManager(this);
				// The timer is cancelled only when there are no locations or none are enabled. In
				// any other case an empty cursor leaves it running.
				long numLocs = dbAdapter.getNumLocations();
				int numEnabled = dbAdapter.getNumLocations("location_enabled = 1");
				if (numLocs == 0) {
					wakeUpMgr.cancelAlertTimer();
					dbAdapter.createDebugMessage("System", "Timer Stopped", "Alert service started, but there were no locations.");
				} else if (numEnabled == 0) {
					wakeUpMgr.cancelAlertTimer();
					dbAdapter.createDebugMessage("System", "Timer Stopped", "Alert service started, but there were no enabled locations.");
				}				
			}

			// Cleared even after a partial failure, since every enabled location was attempted in
			// this run.
			app.setChangedLocations(false);

			// Now do the deleting of old alerts
			if (!exceptionOccured) {
				// Now all the results are processed. Any current alerts not currently displayed should be deleted.
				String finalPath = expireOrDeleteOldAlerts(existingCapUrls);
				lastPaths.add(finalPath);

				// It worked if we are here. These aren't perfect, because no incoming alerts could exist and it still be set.
				setLastChecked();				
			}

			// Get the list of all active alerts for all locations, store the timestamp of update in prefs by event type.
			// Note: This is only for checking against events already added. This does not have to know about event <-> location
			//       relationships... it should track the individual event names, only. The pref has the event name as the key,
			//       and the timestamp as a long value.
			Cursor allAlerts = dbAdapter.getAllAlertsWhere("expired = 0");
			// These timestamps feed the duplicate check in getAlertsFromAtom. They are written
			// after new alerts are created, so an alert from this run does not count as its own
			// duplicate.
			SharedPreferences.Editor editor = prefs.edit();
			long currentTime = System.currentTimeMillis();
			if (allAlerts.moveToFirst()) {
				do {
					String event = allAlerts.getString(allAlerts.getColumnIndex("event"));
					editor.putLong(event, currentTime);
				} while (allAlerts.moveToNext());
				editor.commit();
			}
			allAlerts.close();
			
		} catch (Exception ex) {
			lastPaths.add("Other error: " + ex.getMessage());
			ex.printStackTrace();
			throw new NetworkNotAvailableException(ex.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}			
		}
		
		if (exceptionOccured) {
			throw new NetworkNotAvailableException(exceptionMsg);
		}
	}

	protected void getAlertsFromAtom(AtomLiteObject atom, List<String> existingCapUrls, String fips) throws NetworkNotAvailableException {
		// Now the parsed data is in the object. Time to show the results. And save it...
		long currentTime = System.currentTimeMillis();
		Exception alertFailure = null;
		for (int index = 0; index < atom.numEvents(); index++) {
			AtomEventLiteObject event = atom.getEvent(index);
			String capUrl = event.getCapUrl();
			boolean remove = existingCapUrls.remove(capUrl);

			try {
				if (remove) {
					// It already exists...
				} else {
					// New alert. Create it if it's not a duplicate and put it in the DB.
					String alertCapXml = NetworkDataUtilities.getDataFromUrl(capUrl);

					if (!alertCapXml.contains("?xml")) {
						throw new NetworkNotAvailableException("Response was not an XML file: " + alertCapXml);
					} else {
						AlertLiteObject alert = new AlertLiteObject(event.getCapUrl(), alertCapXml);

						String eventFromAtom = alert.getEvent().trim();
						
						// This shouldn't be possible, but check anyway, in case the whole thing broke.
						if (eventFromAtom.length() > 0) {
				
							/*
							 * We're getting down here if either 1) an alert just showed up for the first time, or 2) something changed, such as expiration,
							 * and the effective date is newer. Either way, we can handle this as a new alert, since it's keyed to the CAP URL.
							 * 
							 * However, if two alerts show up w/a different URL but identical text, we need the one to mark duplicate. So after we've
							 * determined that the alert is indeed new and is being added, compare the text to other active alerts and if it's a dup,
							 * we'll mark it as that...
							 */
							

							boolean alertUpdated = updateIdenticalAlert(alert, existingCapUrls, fips);

							if (!alertUpdated) {
								// Grab all the excluded events, so we don't show the ones we don't want, if they're overridden.
								String excludeStr = prefs.getString(getString(R.string.pref_notification_exclude_events_key), "");
								List<String> excludeList = MultiItemListPreference.getListFromValues(excludeStr);

								// See if it's a duplicate alert AND if it's excluded. If it has been shown before, it will
								// retain the last shown time, so if the threshold hasn't been exceeded for the event, even
								// a new location will consider it a duplicate.
								boolean isDuplicate = checkForDuplicate(alert);
								boolean isExcluded = false;
								// Exclusion is an exact match on the trimmed event name against
								// the stored list. An empty or missing list excludes nothing.
								if (excludeList != null && !excludeList.isEmpty()) {
									isExcluded = excludeList.contains(eventFromAtom);
								}
								if (!isDuplicate) {
									// check for new/previous individual event settings
									long lastTimeForEvent = prefs.getLong(eventFromAtom, 0);
									
									long timeSinceLast = currentTime - lastTimeForEvent;
									
									if (timeSinceLast < ONE_HOUR_MILLIS) {
										isDuplicate = true;
									}
								}

								// determine which type of notification this is for
								int notifLevel = determineAlertNotificationLevel(alert);
								createAlert(fips, alert, isExcluded, isDuplicate, notifLevel);
							}
						}
					}
				}
			} catch (Exception e) {
				alertFailure = e;
			}
		}
		// A failed alert doesn't stop the others, but the location counts as failed.
		if (alertFailure != null)
			throw new NetworkNotAvailableException("Alert failed: " + alertFailure);
	}

	private long ONE_HOUR_MILLIS = AlarmManager.INTERVAL_HOUR;
	
	private int determineAlertNotificationLevel(AlertLiteObject alert) {
		String emerLevelSeverity = prefs.getString("emergency_general_filter", "Extreme");
		String urgentLevelSeverity = prefs.getString("urgent_general_filter", "Severe");

		int emerLevelSeverityValue = AlertLiteObject.getValueForSeverity(emerLevelSeverity); 
		int urgentLevelSeverityValue = AlertLiteObject.getValueForSeverity(urgentLevelSeverity);
		
		String emergencyEventList = prefs.getString("emergency_level_events", "");
		String urgentEventList = prefs.getString("urgent_level_events", "");
		
		int severity = alert.getSeverityInt();
		String event = alert.getEvent();
		
		// Determine if it's an emergency based on the user's wishes
		boolean emergencySeverity = severity <= emerLevelSeverityValue;
		boolean emergencyEvent = MultiItemListPreference.getListFromValues(emergencyEventList).contains(event);
		boolean meetsEmergencyCriteria = emergencySeverity || emergencyEvent;

		// Determine if it's an urgent based on the user's wishes
		boolean urgentSeverity = severity <= urgentLevelSeverityValue;
		boolean urgentEvent = MultiItemListPreference.getListFromValues(urgentEventList).contains(event);
		boolean meetsUrgentCriteria = urgentSeverity || urgentEvent;
		
		// Emergency (2) wins over urgent. Urgent (1) is only returned for the pro version; every
		// other case gives the default level 0.
		return meetsEmergencyCriteria ? 2 : (meetsUrgentCriteria && GlobalApplication.isProVersion(getApplicationContext())) ? 1 : 0;
	}

	private boolean checkForDuplicate(AlertLiteObject alert) {
		// Check here for whether an active alert with the same event exists

		String whereClause = "event = '" + alert.getEvent().replace("'", "''") + "' AND expired = 0";
		boolean dup = false;
		Cursor cursor = dbAdapter.getAllAlertsWhere(whereClause);
		if (cursor.getCount() > 0) {
			dup = true;
		}
		cursor.close();
		return dup;
	}	

	protected String expireOrDeleteOldAlerts(List<String> existingCapUrls) {
		String path = "";
		// Whatever exists in the list is gone. Delete these now.

		// First, find out if the user wants to Expire or Delete old alerts
		String expiredAlertHandling = prefs.getString("alert_list_expired_alerts_key", "no");
		// Any value other than "DoNotKeep" (case-insensitive) counts as keeping, including the
		// default "no".
		boolean keepExpired = !expiredAlertHandling.equalsIgnoreCase("DoNotKeep");

		for (String url : existingCapUrls) {
			// Only the last five characters of each URL go into the path log.
			path = path + "url(" + url.substring(url.length() - 5) + "):";
			
			if (GlobalApplication.isProVersion(getApplicationContext()) && keepExpired) {
			}
			int numDeleted = deleteAlertsWhere("cap_url = ?", new String[] {url});
			path = path + "del(" + numDeleted + "):";
		}
		return path;
	}

	private boolean updateIdenticalAlert(AlertLiteObject alert, List<String> existingCapUrls, String fips) {
		boolean returnVal = false;
		
		String desc = alert.getDescription().replace("'", "''");
		String event = alert.getEvent().replace("'", "''");
		
		
		// Check here for whether alert with same text exists and same severity and urgency, for purposes of updating it
		String whereClause;
		whereClause = "description = '" + desc + "' AND " 
					  + "event = '" + event + "' AND "
					  + "severity = " + alert.getSeverityInt() + " AND "
					  + "urgency = " + alert.getUrgencyInt() + " AND "
					  + "county_fips = '" + fips + "'";
		Cursor cursor = dbAdapter.getAllAlertsWhere(whereClause);

		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				String capUrl = cursor.getString(cursor.getColumnIndex("cap_url"));
	
				// Get this alert out of the list, before it gets deleted, so it stays active.
				existingCapUrls.remove(capUrl);
				
				// Now update from the new values, instead of marking it as a dup.
				// Updates the cap url, dates, headline and instruction; notif_level, dup and excluded stay as they are.
				
				ContentValues values = new ContentValues();				
				values.put("cap_url", alert.getCapUrl());
				values.put("effective", alert.getEffective());
				values.put("expires", alert.getExpires());
				values.put("headline", alert.getTitle());
				values.put("instruction", alert.getInstruction());
				// The same where clause is reused, so every matching row gets the new values, not
				// only the first.
				updateAlerts(values, whereClause);
				returnVal = true;
			}
		}
		cursor.close();
		return returnVal;
	}


	private void updateAlerts(ContentValues values, String whereClause) {
		dbAdapter.updateAlertsWhere(values, whereClause);
	}
	
	private int deleteAlertsWhere(String whereClause, String[] whereValues) {
		int numDeleted = dbAdapter.deleteAlertsWhere(whereClause, whereValues);
		// The ongoing notification is refreshed after each delete. The debug log records how many
		// unexpired alerts are left.
		NotificationUtils.setOngoingNotification(getApplicationContext());	// This will take care of the text-only ongoing notification, if enabled by prefs
		setLastUpdated();

		Cursor alertCount = dbAdapter.getAllAlertsWhere("expired = 0");
		dbAdapter.createDebugMessage("Alerts", "Alert Deleted", "Deleted " + numDeleted + " alerts, leaving " + alertCount.getCount() + " active.");
		alertCount.close();		
		return numDeleted;
	}

	private void storeLastPathsAndAtoms() {
		StringBuffer strBuf = null;
		String delim = getString(R.string.delimiter_string);
		for (AtomLiteObject atom : archivedAtoms) {
			// The atom XML strings are joined with the delimiter resource. "No atoms" is stored
			// instead when none were read.
			if (strBuf == null) {
				strBuf = new StringBuffer(atom.getmXmlString());
			} else {
				strBuf.append(delim);
				strBuf.append(atom.getmXmlString());
			}
		}

		// prefs may not be set if doWork failed early
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		
		SharedPreferences.Editor edit = prefs.edit();

		// Don't set these values null, or a crash in the editor could result.
		if (strBuf != null) {
			edit.putString(getString(R.string.last_atom_key), strBuf.toString());
		} else {
			edit.putString(getString(R.string.last_atom_key), "No atoms");
		}
		
		strBuf = null;
		for (String lastPath : lastPaths) {
			if (strBuf == null) {
				strBuf = new StringBuffer(lastPath);
			} else {
				strBuf.append(delim);
				strBuf.append(lastPath);
			}
		}
		if (strBuf != null) {
			edit.putString(getString(R.string.last_path_key), strBuf.toString());
		} else {			
			edit.putString(getString(R.string.last_path_key), "No last path");
		}
		edit.commit();
	}

	private long createAlert(String fips, AlertLiteObject alert, boolean isExcluded, boolean isDuplicate, int notifLevel) {
		long val = dbAdapter.createAlert(fips, alert, isExcluded, isDuplicate, notifLevel);
		dbAdapter.createDebugMessage("Alerts", "Alert Created", "Event: " + alert.getEvent() + " Dup: " + isDuplicate + " Excluded: " + isExcluded);
		// Any created alert moves the last-updated stamp, even if it is a duplicate or excluded.
		setLastUpdated();
		return val;
	}

	private void handleNotification() {
		Cursor cursor = null;

		boolean viewingList = app.isViewingList();
		/*
		 *  If there are no new alerts, there shouldn't be a notification.
		 *  If there aren't any other alerts (within thresholds), there shouldn't be a notification.
		 *  Otherwise, give me your best notification.
		 */
		try {
			cursor = dbAdapter.getUnnotifiedAlerts();
			int numAlerts = cursor.getCount();

			cursor.moveToFirst();

			// Logic:
			//  1) If the user is viewing the list, only notify if the preference to notify anyway is set.
			//  2) At least one notification level must be enabled.
			boolean notifyWhenViewingList = prefs.getBoolean(getString(R.string.pref_notification_always_key), true);
			boolean viewingListStillSend = (viewingList && notifyWhenViewingList);

			boolean emergencyNotifEnable = prefs.getBoolean(getString(R.string.pref_emergency_notification_enable_key), true);
			boolean urgentNotifEnable = prefs.getBoolean(getString(R.string.pref_urgent_notification_enable_key), true);
			boolean defaultNotifEnable = prefs.getBoolean(getString(R.string.pref_default_notification_enable_key), true);
			
			boolean someFormOfNotifEnabled = (emergencyNotifEnable || urgentNotifEnable || defaultNotifEnable);

			if (numAlerts > 0 && (viewingListStillSend || !viewingList) && someFormOfNotifEnabled) {

				// Are there any new alerts that should cause notification?
				boolean emergencyAlertFound = false;
				boolean urgentAlertFound = false;
				boolean defaultAlertFound = false;
				long foundAlertId = 0;
				boolean foundAlertIsDuplicate = true;
				String foundEvent = "";
				// Stops at the first unnotified alert, in cursor order, whose level is enabled.
				// Only that alert's id, event and duplicate flag drive the notification, while
				// numAlerts still counts every unnotified alert.
				while (!cursor.isAfterLast() && !(emergencyAlertFound || urgentAlertFound || defaultAlertFound)) {
					// Find a notifiable alert...
					int notifLevel = cursor.getInt(cursor.getColumnIndex("notif_level"));
					boolean isEmergencyNotif = (notifLevel == 2);
					boolean isUrgentNotif = (notifLevel == 1);
					boolean isDefaultNotif = (notifLevel == 0);
					
					if ((emergencyNotifEnable && isEmergencyNotif) || (urgentNotifEnable && isUrgentNotif) || (defaultNotifEnable && isDefaultNotif)) {
						// We know at this point that there's a new alert to notify about, though it might be excluded and not notify
						foundAlertId = cursor.getLong(cursor.getColumnIndex("_id"));
						foundEvent = cursor.getString(cursor.getColumnIndex("event"));
						// The duplicate column holds 1 for a duplicate. Any other value counts as
						// not a duplicate.
						foundAlertIsDuplicate = cursor.getInt(cursor.getColumnIndex("duplicate")) == 1;
						
						// This will cause the while loop to exit
						emergencyAlertFound = isEmergencyNotif;
						urgentAlertFound = isUrgentNotif;
						defaultAlertFound = isDefaultNotif;
					}
					cursor.moveToNext();
				}
				
				/*
				 * If user viewing list and is set to hear even then, and there is an unnotified alert to notify, notify.
				 * If there are unnotified alerts and the user is not viewing the list, then see if they exist and if so notify.
				 * Otherwise, set all the alerts notified.
				 */
				boolean aNotifiableAlertWasFound = emergencyAlertFound || urgentAlertFound || defaultAlertFound;
				
				// FLOW DETAILS: 
				//  Was an alertId found? If so, then I need to determine whether the alert
				//     has a LocationName. I only have an Id, and the Cursor object in this
				//     method is filtered to unnotified alerts, so another call is necessary.
				//  If the name is not null and the app is pro, add the location name to the 
				//     end of the notification's text
				//  Get a full notification object, then notify. But if the alert is a dup
				//     AND the dup setting is to hide it, the notification comes back null.
				//  Whether to mute is determined based on both the dup and whether the alert is during quiet times.
			
				// Figure out whether to override silence settings for each alert type
				boolean overrideForEmer = prefs.getBoolean(getString(R.string.pref_emergency_notification_silence_override_key), true); 
				boolean overrideForUrgent = prefs.getBoolean(getString(R.string.pref_urgent_notification_silence_override_key), false); 
				boolean overrideForDef = prefs.getBoolean(getString(R.string.pref_default_notification_silence_override_key), false);
				// Only the level of the alert that was found decides whether silence is
				// overridden.
				boolean overrideSilence = (emergencyAlertFound && overrideForEmer) || (urgentAlertFound && overrideForUrgent) || (defaultAlertFound && overrideForDef);
				
				if (aNotifiableAlertWasFound) {
					Cursor locCursor = dbAdapter.getAlertDetails(foundAlertId);
					// A location name is only added for the pro version, e.g. "Flood Warning @
					// Home".
					if (locCursor != null && locCursor.moveToFirst() && GlobalApplication.isProVersion(this)) {
						String locationName = null;
						try {
							locationName = locCursor.getString(locCursor.getColumnIndex("location_name"));
						} catch (Exception e) {								
						}

						if (locationName != null && locationName.trim().length() > 0) {
							foundEvent = foundEvent + " @ " + locationName;
						}
					}
					locCursor.close();
					
					
					// Prepare the event
					Notification note = generateNotification(emergencyAlertFound, urgentAlertFound, foundAlertId, foundEvent, numAlerts, foundAlertIsDuplicate);
					
					
					if (note != null) {
						// If we're overriding silence, set the ringer to Normal and make sure the notification volume is audible
						NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						int notificationVolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

						// Check whether the notification wants to sound or vibrate, and if the phone would keep it
						//   from doing so, change the ringer mode and volume so the alert gets heard.
						if (overrideSilence) {
							boolean wantsToSound = ((note.defaults & Notification.DEFAULT_SOUND) == Notification.DEFAULT_SOUND) || (note.sound != null);
							boolean wantsToVibrate = (note.defaults & Notification.DEFAULT_VIBRATE) == Notification.DEFAULT_VIBRATE; 

							int ringerMode = audioManager.getRingerMode();
							// Override vibe
							if (wantsToSound && ((AudioManager.RINGER_MODE_VIBRATE == ringerMode) || (AudioManager.RINGER_MODE_SILENT == ringerMode) || (notificationVolumeLevel == 0))) {
								audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
								audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, Math.max(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION), audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)/2), 0);							
							}
							// Override silent
							else if ((AudioManager.RINGER_MODE_SILENT == ringerMode) && wantsToVibrate) {
								audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);							
							}
						}
						notifManager.notify(NOTIFICATION_ID, note);
					} else {
						// A notification wasn't sent, so treat it as if no notifiable alert was found
						aNotifiableAlertWasFound = false;
					}
				}


				// Determine whether the alerts should be marked notified now, or left for a reminder.
				boolean remindMe = prefs.getBoolean(getString(R.string.pref_notification_reminder_key), true);
				boolean insistentAlert = false;
				
				String emerNotifActions = prefs.getString("emergency_level_notification", "BellInsistentLightsVibrate");
				String urgentNotifActions = prefs.getString("urgent_level_notification", "BellLightsVibrate");
				
				// By operator precedence this reads as (emergency and insistent) or (urgent and
				// insistent). Default-level alerts are never insistent.
				if ((emergencyAlertFound && emerNotifActions.contains("Insistent")) || urgentAlertFound && urgentNotifActions.contains("Insistent")) {
					insistentAlert = true;
				}
				
				
				boolean noNotifiableAlerts = !aNotifiableAlertWasFound;

				// When a notification was shown and either reminders are on or it is insistent,
				// the alerts stay unnotified, so the next run notifies again. A null notification
				// counts as nothing found, so hidden duplicates are marked notified.
				if (noNotifiableAlerts || (!remindMe && !insistentAlert)) {
					// Make sure to set all the alerts notified, but don't turn off the ongoing notification
					setAllAlertsNotified();
				}
			
			} else {
				// This is where the process goes if it gives up notifying the user.
				if (numAlerts > 0) {
					setAllAlertsNotified();
				}
			
				// Also do DB check to see if there are active alerts... If not, clear the notification that exists
				long numAlertsInDb = dbAdapter.getNumAlertsWhere("excluded = 0");
				if (numAlertsInDb == 0) {
					NotificationManager notifMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					notifMgr.cancel(NOTIFICATION_ID);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			cursor.close();
			NotificationUtils.setOngoingNotification(getApplicationContext());	// This will take care of the text-only ongoing notification, if enabled by prefs
		}
	}	

	private Notification generateNotification(boolean emergencyAlertFound, boolean urgentAlertFound, long foundAlertId, String foundEvent,
			int newAlertCount, boolean foundAlertIsDuplicate) {

		boolean defaultAlertFound = !emergencyAlertFound && !urgentAlertFound;
		String notificationText;
		
		StringBuffer notificationSummary = new StringBuffer(foundEvent);
		notificationSummary.append("  E: " + emergencyAlertFound);
		notificationSummary.append("  U: " + urgentAlertFound);
		notificationSummary.append("  D: " + defaultAlertFound);

		
	    // Notify the user of the one that was found...
		Intent notifIntent = new Intent(this, AlertsListActivity.class);
		notifIntent.putExtra("from_notification", "true");
		notifIntent.putExtra("_id", String.valueOf(foundAlertId));
		// Request code 0 with FLAG_UPDATE_CURRENT means each new notification replaces the extras,
		// so a tap opens the most recently found alert.
		PendingIntent pi = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		notificationText = foundEvent;
		Notification note = new Notification(R.drawable.ic_status_bar_25x25, notificationText, System.currentTimeMillis());
		
		// Set the deletion intent, but leave the view alone... 
		Intent delIntent = new Intent();
		delIntent.setAction(GlobalApplication.BROADCAST_NOTIFICATION_CLEARED);
        // The broadcast goes out when the user dismisses the notification. FLAG_ONE_SHOT lets it
        // fire only once.
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, delIntent, PendingIntent.FLAG_ONE_SHOT);
        note.deleteIntent = pIntent;

		// GOAL: If the status is duplicate, and the mode is set to 'mute', the phone should vibrate/sound once and then just show the icon in the status bar
		// TEST: Pull the status bar down - should show the alert and only play/vibe once
		String defaultRepeat = prefs.getString("pref_default_notification_repeat_alerts_key", "Normal");
		String urgentRepeat = prefs.getString("pref_urgent_notification_repeat_alerts_key", "Normal");
		String emergencyRepeat = prefs.getString("pref_emergency_notification_repeat_alerts_key", "Normal");
		boolean muteDefaultRepeat = defaultRepeat.equals("Mute");
		boolean muteUrgentRepeat = urgentRepeat.equals("Mute");
		boolean muteEmergencyRepeat = emergencyRepeat.equals("Mute");
		boolean hideDefault = defaultRepeat.equals("Nothing");
		boolean hideUrgent = urgentRepeat.equals("Nothing");
		boolean hideEmergency = emergencyRepeat.equals("Nothing");
		// The default level means neither emergency nor urgent was found. "Nothing" hides a
		// duplicate completely, while "Mute" below still shows it, just without actions.
		boolean hideDuplicate = (!(emergencyAlertFound || urgentAlertFound) && hideDefault)
				|| (hideUrgent && urgentAlertFound) || (hideEmergency && emergencyAlertFound);
		// Only mute the sounds if the user is set to mute. Users who do not have mute set, but reduce their
		// notification volume will handle this on their own.
		boolean muteDuplicates = (!(emergencyAlertFound || urgentAlertFound) && muteDefaultRepeat) 
				|| (muteUrgentRepeat && urgentAlertFound) || (muteEmergencyRepeat && emergencyAlertFound);

		/*
		 * Get the time. If during quiet hours, don't notify. Prefs:
		 * 
		 * pref_emergency_notification_quiet_hours_key
		 * pref_urgent_notification_quiet_hours_key
		 * pref_default_notification_quiet_hours_key
		 */
		
		
		// If not to notify on duplicate, then kill the notification...
		if (hideDuplicate && foundAlertIsDuplicate) {
			notificationSummary.append("  HideDups: " + hideDuplicate);
			dbAdapter.createDebugMessage("Notification", "Notification Not Sent", notificationSummary.toString());
			note = null;
		} else {

			Calendar now = Calendar.getInstance();
			int hour = now.get(Calendar.HOUR_OF_DAY);
			
			// Runs before the quiet-hours prefs are read, so that the conversion has taken place
			// before they are used.
			CommonUtils.oneTimePreferenceConversions(getApplicationContext());
			
			String emerQuietHoursStr = prefs.getString("pref_emergency_notification_quiet_hours_key", "none");
			String urgentQuietHoursStr = prefs.getString("pref_urgent_notification_quiet_hours_key", "none");
			String defaultQuietHoursStr = prefs.getString("pref_default_notification_quiet_hours_key", "none");

			List<String> emerQuietList = MultiItemListPreference.getListFromValues(emerQuietHoursStr);
			List<String> urgentQuietList = MultiItemListPreference.getListFromValues(urgentQuietHoursStr);
			List<String> defaultQuietList = MultiItemListPreference.getListFromValues(defaultQuietHoursStr);
			
			// Now check the quiet hours list which is hours the user wants to mute...
			boolean muteEmergency = ((emerQuietList != null) && emerQuietList.contains(String.valueOf(hour)) && emergencyAlertFound);
			boolean muteUrgent = ((urgentQuietList != null) && urgentQuietList.contains(String.valueOf(hour)) && urgentAlertFound);
			boolean muteDefault = ((defaultQuietList != null) && defaultQuietList.contains(String.valueOf(hour)) && defaultAlertFound);
			boolean muteAlertForQuietHours = muteEmergency || muteUrgent || muteDefault;
			
			
			boolean muteAlert = (muteDuplicates && foundAlertIsDuplicate) || muteAlertForQuietHours;
			// A muted notification gets no sound, vibration or light actions, but it is still
			// posted and shows in the status bar.
			if (!muteAlert) {
				NotificationUtils.setNotificationActions(this, note, emergencyAlertFound, urgentAlertFound);

				// Add some info in the log about the actions used...
				notificationSummary.append("  Actions: ");
				if ((note.defaults & Notification.DEFAULT_SOUND) != 0) {
					notificationSummary.append("Def Sound  ");
				}
				if (note.sound != null) {
					notificationSummary.append("Sound: " + note.sound.toString());
				}

				if ((note.defaults & Notification.DEFAULT_VIBRATE) != 0) {
					notificationSummary.append("  Vibe");
				}

				if ((note.defaults & Notification.DEFAULT_LIGHTS) != 0) {
					notificationSummary.append("  Lgts");
				}

				if ((note.flags & Notification.FLAG_INSISTENT) != 0) {
					notificationSummary.append("  Insist");
				}
			} else {
				notificationSummary.append("  Muted: " + muteDuplicates + "  QuietHours: " + muteAlertForQuietHours);
			}
			

			// For example, 3 unnotified alerts give "3 new NWS alerts."; anything of 1 or less
			// gives the singular text.
			String extraInfo = (newAlertCount > 1) ? (newAlertCount + " new NWS alerts.") : "1 new NWS alert."; 
			boolean soundsEnabled = prefs.getBoolean(getString(R.string.pref_notification_status_enable_key), true);
			if (!soundsEnabled) {
				// Handle the case where sounds are disabled. What's the best thing to tell the user?
				extraInfo += " (Sounds disabled)";
			} else {
				if (muteDuplicates && foundAlertIsDuplicate) {
					extraInfo += " (Muted Duplicate)";
				} else if (muteAlertForQuietHours) {
					extraInfo += " (During quiet hour)";
				}				
			}
			
			notificationSummary.append("  Extra: " + extraInfo);
			note.contentIntent = pi;
			note.extras.putCharSequence(Notification.EXTRA_TITLE, notificationText);
			note.extras.putCharSequence(Notification.EXTRA_TEXT, extraInfo);
			// Just always auto-cancel. We'll handle clearing the ongoing notification separately.
			dbAdapter.createDebugMessage("Notification", "Notification Sent", notificationSummary.toString());
			// Auto-cancel removes the notification when it is tapped. The text-only ongoing
			// notification is handled by NotificationUtils.
			note.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		return note;
	}
	
	private void setAllAlertsNotified() {
		dbAdapter.setAllAlertsNotified();
	}	
	
	public void clearArchivedAtoms() {
		archivedAtoms.clear();
	}
	
	public void clearLastPaths() {
		lastPaths.clear();
	}	
}
