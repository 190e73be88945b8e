/*
 * Checks the connectivity receiver by setting the shadow network state, sending the platform
 * connectivity broadcast and idling the main looper. The effect is then read from the wake-up
 * manager's timers, the shadow alarms, preferences and the broadcasts sent. setUp stores one
 * enabled location, and tests that need none delete it.
 */
package com.ixsaro.android.coreweatheralert.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.ixsaro.android.coreweatheralert.TestData;
import com.ixsaro.android.coreweatheralert.WakeUpManager;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.coreweatheralert.services.AlertService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Job 10: network changes delivered to the receiver start and stop the timers.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkConnectivityReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final WakeUpManager wakeUpMgr = new WakeUpManager(app);
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		TestData.addLocation(app, "OKC069");
	}

	/** Sets the network and delivers the platform's connectivity broadcast. */
	private void networkChanges(boolean up) {
		// Only the down case changes the shadow; true relies on the connected default. Within one
		// test, a true after a false still sees no network.
		if (!up) {
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The receiver runs on the main looper, so the broadcast takes effect only after idling.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The shadow application records every broadcast sent, including those sent by the receiver.
	 */
	private boolean sent(String action) {
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
	}

	@Test
	public void networkBackStartsTheTimerAndNetworkLostStopsIt() {
		networkChanges(true);
		assertTrue(wakeUpMgr.isWakeUpSet());
		// With no earlier attempt recorded, the first alarm is due at once.
		assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime <= System.currentTimeMillis());

		networkChanges(false);
		assertFalse(wakeUpMgr.isWakeUpSet());
		assertEquals(AlertService.RESULT_NETWORK_ERROR, prefs.getInt("last_try_result_key", 0));
		assertTrue(sent(AlertService.BROADCAST_NO_NETWORK_ACTION));
	}

	@Test
	public void recentAttemptDelaysTheTimerByWhatIsLeft() {
		// Worked example: the last attempt was 10 minutes ago and the interval is 30 minutes, so
		// 20 minutes are left. The first trigger falls just under 20 minutes from now, while the
		// repeat stays at the full 30.
		long tenMinutesAgo = System.currentTimeMillis() - 10 * 60 * 1000L;
		prefs.edit().putLong("last_attempted_key", tenMinutesAgo).commit();

		networkChanges(true);

		long left = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		assertTrue(left > 19 * 60 * 1000L && left <= 20 * 60 * 1000L);
		assertEquals(30 * 60 * 1000L, alarms.peekNextScheduledAlarm().interval);
	}

	@Test
	public void noEnabledLocationsLeavesTheTimerOffAndTrackingStartsOnlyWhenEnabled() {
		AlertDbAdapter db = new AlertDbAdapter(app).open();
		db.deleteLocationWhere(null);
		db.close();

		networkChanges(true);
		assertFalse(wakeUpMgr.isWakeUpSet());
		assertFalse(wakeUpMgr.isLocationTrackingTimerSet());

		// The tracking timer starts only once its preference is on, even with no locations. The
		// alert timer stays off.
		prefs.edit().putBoolean("location_tracking_enabled_key", true).commit();
		networkChanges(true);
		assertTrue(wakeUpMgr.isLocationTrackingTimerSet());
		assertFalse(wakeUpMgr.isWakeUpSet());
	}

	@Test
	public void networkLostWithoutATimerDoesNothing() {
		networkChanges(false);

		// Losing the network while no timer is set records no result and sends no broadcast.
		assertEquals(0, prefs.getInt("last_try_result_key", 0));
		assertFalse(sent(AlertService.BROADCAST_NO_NETWORK_ACTION));
	}

	@Test
	public void ignoredNetworkStateLeavesTheTimerAsItIs() {
		// With the ignore preference set, network up does not start the timer, and network down
		// does not cancel one set by hand.
		prefs.edit().putBoolean("ignore_network_state_key", true).commit();
		networkChanges(true);
		assertFalse(wakeUpMgr.isWakeUpSet());

		wakeUpMgr.setAlertTimer(false);
		networkChanges(false);
		assertTrue(wakeUpMgr.isWakeUpSet());
	}

	@Test
	public void watchdogAlarmSetsALostTimerAgain() {
		// The watchdog schedules a single alarm. Firing it while the alert timer is unset sets
		// that timer again.
		wakeUpMgr.setWatchdogTimer();
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());

		alarms.fireAlarm(scheduled.get(0));
		ShadowLooper.idleMainLooper();

		assertTrue(wakeUpMgr.isWakeUpSet());
	}
}
