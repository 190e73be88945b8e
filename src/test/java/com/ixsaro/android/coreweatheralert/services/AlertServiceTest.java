/*
 * Runs the alert service end to end. setUp starts a local HTTP server that serves the CAP files
 * written into a temporary folder, sends plain HTTP through it as a proxy and stores one location.
 * runAlertCheck sets the alert timer, fires its alarm and runs the started service on this thread.
 * Tests then read stored alerts, preferences, broadcasts, notifications and debug entries. Several
 * tests write or delete files between runs against the same database, so each run sees the feed as
 * it stands at that moment.
 */
package com.ixsaro.android.coreweatheralert.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixsaro.android.coreweatheralert.NotificationUtils;
import com.ixsaro.android.coreweatheralert.TestData;
import com.ixsaro.android.coreweatheralert.WakeUpManager;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.sun.net.httpserver.HttpServer;

import nws.NwsFeedStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Jobs 1 to 3: the alert check run by the alert timer's alarm, against the NWS feed stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {
	/**
	 * Holds the files the server serves. JUnit deletes the folder after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private SharedPreferences prefs;
	private AlertDbAdapter db;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Port 0 lets the system choose a free port, which is read back for the proxy setting.
		server = NwsFeedStub.start(0, folder.getRoot());
		// These properties send HTTP connections that honour the standard proxy settings to the
		// local server, whatever host they name. They apply to the whole JVM, so tearDown clears
		// them.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// This adapter stays open across all runs in a test and is closed in tearDown.
		db = new AlertDbAdapter(app).open();
		TestData.addLocation(app, "OKC069");
	}

	@After
	public void tearDown() {
		db.close();
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Urgency is always Immediate and the county is the one stored in setUp. The file name appears
	 * at the end of the alert's stored URL, as the cap_url check shows.
	 */
	private void writeCap(String name, String event, String severity, String description) throws Exception {
		Files.write(new File(folder.getRoot(), name).toPath(), TestData.cap(event, severity, "Immediate", "OKC069", description)
				.getBytes(StandardCharsets.UTF_8));
	}

	/** Sets the alert timer, fires its alarm and runs the service the alarm starts. */
	private void runAlertCheck() {
		// Setting the timer schedules the alarm that is peeked and fired here. Firing records the
		// started service intent in the shadow application without running it.
		new WakeUpManager(app).setAlertTimer(true);
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		shadowOf(alarmManager).fireAlarm(alarm);
		Intent started = shadowOf(app).getNextStartedService();
		// onHandleIntent is called directly after create, so the whole check finishes before the
		// assertions.
		AlertService service = Robolectric.buildService(AlertService.class, started).create().get();
		service.onHandleIntent(started);
	}

	private List<String> alerts(String column) {
		List<String> values = new ArrayList<String>();
		// null selects every alert. Values come back in cursor order, which the tests compare with
		// file order.
		Cursor cursor = db.getAllAlertsWhere(null);
		while (cursor.moveToNext()) {
			values.add(cursor.getString(cursor.getColumnIndex(column)));
		}
		cursor.close();
		return values;
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	private Notification alertNotification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(AlertService.NOTIFICATION_ID);
	}

	private static String text(Notification note) {
		return note.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void alertCheckStoresAlertsRecordsTheRunAndNotifies() throws Exception {
		writeCap("a.xml", "Tornado Warning", "Extreme", "A tornado is on the ground.");
		writeCap("b.xml", "Flood Advisory", "Moderate", "Minor flooding.");

		runAlertCheck();

		// Alerts are stored in file order. notif_level is 2 for the Extreme alert and 0 for the
		// Moderate one.
		assertEquals(List.of("Tornado Warning", "Flood Advisory"), alerts("event"));
		assertEquals(List.of("2", "0"), alerts("notif_level"));
		assertEquals(AlertService.RESULT_SUCCESSFUL, prefs.getInt("last_try_result_key", 0));
		// The different defaults make this fail when neither time was stored.
		assertTrue(prefs.getLong("last_ended_key", 0) >= prefs.getLong("last_attempted_key", 1));
		assertTrue(prefs.getString("last_atom_key", "").contains("Tornado Warning"));
		// The service sends one Intent twice, changing its action; the host records that one object.
		assertEquals(List.of(AlertService.BROADCAST_UPDATE_ACTION, AlertService.BROADCAST_UPDATE_ACTION), broadcasts());
		Notification note = alertNotification();
		assertEquals("Tornado Warning", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("2 new NWS alerts.", text(note));
		// The emergency-level result has all three defaults and the insistent flag. Its content
		// intent opens the list with from_notification set to the string "true".
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, note.defaults);
		assertTrue((note.flags & Notification.FLAG_INSISTENT) != 0);
		assertEquals("true", shadowOf(note.contentIntent).getSavedIntent().getStringExtra("from_notification"));
	}

	@Test
	public void laterRunsDeleteAlertsThatLeftTheFeedAndUpdateIdenticalOnes() throws Exception {
		writeCap("a.xml", "Tornado Warning", "Extreme", "A tornado is on the ground.");
		writeCap("b.xml", "Flood Advisory", "Moderate", "Minor flooding.");
		runAlertCheck();

		// Removing a.xml drops the Tornado alert on the next run. c.xml then replaces b.xml with
		// the same alert except its headline, so one row remains, updated to the new URL and
		// headline.
		new File(folder.getRoot(), "a.xml").delete();
		runAlertCheck();
		assertEquals(List.of("Flood Advisory"), alerts("event"));

		new File(folder.getRoot(), "b.xml").delete();
		Files.write(new File(folder.getRoot(), "c.xml").toPath(), TestData.cap("Flood Advisory", "Moderate", "Immediate", "OKC069", "Minor flooding.")
				.replace("issued by NWS", "for Moore's area").getBytes(StandardCharsets.UTF_8));
		runAlertCheck();
		assertEquals(List.of("Flood Advisory"), alerts("event"));
		assertTrue(alerts("cap_url").get(0).endsWith("/cap/c.xml"));
		assertEquals(List.of("Flood Advisory for Moore's area"), alerts("headline"));
	}

	@Test
	public void excludedEventsAndDuplicatesAreStoredAsSuch() throws Exception {
		// Excluded events are stored as one string of event names separated by semicolons.
		prefs.edit().putString("pref_notification_exclude_events_key", "Wind Advisory;Heat Advisory").commit();
		writeCap("a.xml", "Flood Advisory", "Moderate", "River flooding.");
		writeCap("b.xml", "Flood Advisory", "Moderate", "Street flooding.");
		writeCap("c.xml", "Wind Advisory", "Minor", "Gusts to 50 mph.");
		writeCap("d.xml", "Heat Advisory", "Minor", "Heat index to 105.");
		// A time 45 minutes back, stored under the event's name, makes the Heat Advisory count as
		// a duplicate. The second Flood Advisory in the same run is marked as one too.
		prefs.edit().putLong("Heat Advisory", System.currentTimeMillis() - 45 * 60 * 1000L).commit();

		runAlertCheck();

		// In file order a, b, c, d: c and d are excluded, and b and d are duplicates.
		assertEquals(List.of("0", "0", "1", "1"), alerts("excluded"));
		assertEquals(List.of("0", "1", "0", "1"), alerts("duplicate"));
	}

	@Test
	public void aClearedAlertNotificationIsNotPostedAgain() throws Exception {
		writeCap("a.xml", "Tornado Warning", "Extreme", "A tornado is on the ground.");
		runAlertCheck();

		// Sending the delete intent and idling records the dismissal. The next run, which finds
		// the same alert again, then posts nothing.
		alertNotification().deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		runAlertCheck();

		assertNull(alertNotification());
	}

	@Test
	public void oneFailedLocationIsAPartialUpdate() throws Exception {
		TestData.addLocation(app, "OKC999");
		// The default handler is replaced by one that answers the second county's request with an
		// HTML page and passes every other request to the usual handler. One location fails while
		// the other succeeds.
		server.removeContext("/");
		server.createContext("/", exchange -> {
			if (!exchange.getRequestURI().toString().contains("x=OKC999")) {
				NwsFeedStub.handler(folder.getRoot()).handle(exchange);
				return;
			}
			byte[] page = "<html>Service unavailable</html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		writeCap("a.xml", "Tornado Warning", "Extreme", "A tornado is on the ground.");

		runAlertCheck();

		// The good location's alert is still stored, and the run records the partial result and
		// sends its own broadcast.
		assertEquals(List.of("Tornado Warning"), alerts("event"));
		assertEquals(AlertService.RESULT_PARTIAL_UPDATE, prefs.getInt("last_try_result_key", 0));
		assertTrue(broadcasts().contains(AlertService.BROADCAST_PARTIAL_UPDATE));
	}

	@Test
	public void noNetworkRecordsANetworkError() throws Exception {
		// With no network the run stops before any request. Nothing is stored, and the no-network
		// broadcast is the only one sent.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		writeCap("a.xml", "Tornado Warning", "Extreme", "A tornado is on the ground.");

		runAlertCheck();

		assertTrue(alerts("event").isEmpty());
		assertEquals(AlertService.RESULT_NETWORK_ERROR, prefs.getInt("last_try_result_key", 0));
		assertEquals(List.of(AlertService.BROADCAST_NO_NETWORK_ACTION), broadcasts());
	}

	@Test
	public void noEnabledLocationCancelsTheTimer() {
		// The run finds no enabled location, cancels the timer it was started by and logs a Timer
		// Stopped debug entry.
		db.deleteLocationWhere(null);

		runAlertCheck();

		assertTrue(!new WakeUpManager(app).isWakeUpSet());
		Cursor cursor = db.getDebugEntriesWhere("type = 'Timer Stopped'", true);
		assertTrue(cursor.moveToFirst());
		cursor.close();
	}

	@Test
	public void aChangedIntervalReschedulesTheAlarm() {
		// The first run records 15 minutes. After the change to 60, the second run reschedules the
		// repeating alarm to 60 times 60 times 1000, which is 3600000 ms, and stores 60.
		prefs.edit().putString(WakeUpManager.UPDATE_INTERVAL_KEY, "15").commit();
		runAlertCheck();
		prefs.edit().putString(WakeUpManager.UPDATE_INTERVAL_KEY, "60").commit();

		runAlertCheck();

		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(60 * 60 * 1000L, shadowOf(alarmManager).peekNextScheduledAlarm().interval);
		assertEquals(60, prefs.getInt("last_wakeup_minutes_value_set_key", 0));
	}

	@Test
	public void defaultLevelAlertHasNoActionsAndNotifiedAlertsAreMarked() throws Exception {
		// With the reminder off, a Moderate alert at the default level posts with no defaults and
		// no sound, and its row is marked notified.
		prefs.edit().putBoolean("pref_notification_reminder_key", false).commit();
		writeCap("b.xml", "Flood Advisory", "Moderate", "Minor flooding.");

		runAlertCheck();

		Notification note = alertNotification();
		assertEquals("1 new NWS alert.", text(note));
		assertEquals(0, note.defaults);
		assertNull(note.sound);
		assertEquals(List.of("1"), alerts("notified"));
	}

	@Test
	public void repeatedAlertsAreHiddenOrMuted() throws Exception {
		// Flood Advisory is moved to the emergency level with Bell, and its repeat handling is set
		// to Nothing. A second alert of that event is then not posted, yet both rows are marked
		// notified. Switching to Mute posts the third alert with muted text and no defaults, and
		// one Notification Not Sent entry is logged.
		prefs.edit().putBoolean("pref_notification_reminder_key", false).putString("emergency_level_events", "Flood Advisory")
				.putString("emergency_level_notification", "Bell")
				.putString("pref_emergency_notification_repeat_alerts_key", "Nothing").commit();
		writeCap("a.xml", "Flood Advisory", "Moderate", "River flooding.");
		runAlertCheck();
		NotificationManager notifManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notifManager.cancelAll();

		writeCap("b.xml", "Flood Advisory", "Moderate", "Street flooding.");
		runAlertCheck();
		assertNull(alertNotification());
		assertEquals(List.of("1", "1"), alerts("notified"));

		prefs.edit().putString("pref_emergency_notification_repeat_alerts_key", "Mute").commit();
		writeCap("c.xml", "Flood Advisory", "Moderate", "Lowland flooding.");
		runAlertCheck();
		Notification note = alertNotification();
		assertEquals("1 new NWS alert. (Muted Duplicate)", text(note));
		assertEquals(0, note.defaults);
		Cursor cursor = db.getDebugEntriesWhere("type = 'Notification Not Sent'", true);
		assertEquals(1, cursor.getCount());
		cursor.close();
	}

	@Test
	public void quietHoursMuteAlsoWhenSavedAsAStringSet() throws Exception {
		// All hours from 0 to 23 are quiet, so the alert is muted whatever the clock reads when
		// the test runs.
		Set<String> allHours = new HashSet<String>();
		for (int hour = 0; hour < 24; hour++) {
			allHours.add(String.valueOf(hour));
		}
		prefs.edit().putStringSet("pref_emergency_notification_quiet_hours_key", allHours).commit();
		writeCap("a.xml", "Tornado Warning", "Extreme", "A tornado is on the ground.");

		runAlertCheck();

		Notification note = alertNotification();
		assertEquals("1 new NWS alert. (During quiet hour)", text(note));
		assertEquals(0, note.defaults);
	}

	@Test
	public void silenceOverrideSetsTheRinger() throws Exception {
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// An Extreme alert arriving while the phone is silent sets the ringer back to normal and
		// makes notification volume greater than zero.
		audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		writeCap("a.xml", "Tornado Warning", "Extreme", "A tornado is on the ground.");

		runAlertCheck();

		assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
		assertTrue(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0);
	}

	@Test
	public void ongoingNotificationCountsActiveAlertsAndIsCancelledWithoutThem() throws Exception {
		prefs.edit().putBoolean("pref_use_persistent_notification_key", true).commit();
		writeCap("a.xml", "Tornado Warning", "Extreme", "A tornado is on the ground.");
		writeCap("b.xml", "Flood Advisory", "Moderate", "Minor flooding.");
		runAlertCheck();

		NotificationManager notifManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification ongoing = shadowOf(notifManager).getNotification(NotificationUtils.ONGOING_NOTIFICATION_ID);
		assertEquals("2 active NWS alerts.", text(ongoing));
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Even after the ongoing notification's content intent is sent twice, the alert
		// notification still carries from_notification set to "true".
		ongoing.contentIntent.send();
		ongoing.contentIntent.send();
		assertEquals("true", shadowOf(alertNotification().contentIntent).getSavedIntent().getStringExtra("from_notification"));

		new File(folder.getRoot(), "a.xml").delete();
		new File(folder.getRoot(), "b.xml").delete();
		// With both files gone, the run deletes both alerts and cancels the ongoing and alert
		// notifications. A last path is still recorded.
		runAlertCheck();
		assertNull(shadowOf(notifManager).getNotification(NotificationUtils.ONGOING_NOTIFICATION_ID));
		assertNull(alertNotification());
		assertNotNull(prefs.getString("last_path_key", null));
	}
}
