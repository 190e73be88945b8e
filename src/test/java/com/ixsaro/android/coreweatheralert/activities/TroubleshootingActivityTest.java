/*
 * Tests the troubleshooting screen by building it fresh, reading its text views and pressing its
 * boxes and buttons. Results are checked through toasts, database rows, shared preferences,
 * wake-up timers, scheduled alarms, a dump file and the email chooser it starts. Each test sets
 * the database, network and preferences before opening the screen, because the status views are
 * filled when it is created.
 */
package com.ixsaro.android.coreweatheralert.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.TestData;
import com.ixsaro.android.coreweatheralert.WakeUpManager;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Jobs 5 to 9: the troubleshooting screen's status, test location, ignore-network box, debug
 * commands and problem report.
 */
@RunWith(RobolectricTestRunner.class)
public class TroubleshootingActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Each call builds a new activity, so the status reflects the state at that moment. The
	 * earlier instances are left as they were.
	 */
	private TroubleshootingActivity open() {
		return Robolectric.buildActivity(TroubleshootingActivity.class).setup().get();
	}

	private static String text(TroubleshootingActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns an already opened adapter, which the caller must close.
	 */
	private AlertDbAdapter db() {
		return new AlertDbAdapter(app).open();
	}

	/**
	 * Only the down case changes anything; passing true relies on the host reporting a connected
	 * network by default. After a false, true does not bring the network back.
	 */
	private void setNetwork(boolean up) {
		if (!up) {
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
	}

	/**
	 * Types the command into the box and presses the run button. The activity reads the box text
	 * when the button is clicked.
	 */
	private void runCommand(TroubleshootingActivity activity, String cmd) {
		((EditText) activity.findViewById(R.id.edit_debug_cmd)).setText(cmd);
		activity.findViewById(R.id.btn_debug_cmd).performClick();
	}

	@Test
	public void statusShowsTimerNetworkAndNewestTimerEntry() {
		AlertDbAdapter db = db();
		// Two timer entries are stored, then a later entry of another type. The status must show
		// the newest timer entry, Timer Stopped, and skip the later Alerts row.
		db.createDebugMessage("System", "Timer Started", "first");
		db.createDebugMessage("System", "Timer Stopped", "second");
		db.createDebugMessage("Alerts", "Alert Created", "not a timer entry");
		db.close();
		// Setting the alert timer before opening makes the service status read Enabled.
		new WakeUpManager(app).setAlertTimer(true);

		TroubleshootingActivity activity = open();

		assertEquals("Enabled", text(activity, R.id.txt_alert_service_status));
		assertEquals("Up", text(activity, R.id.txt_network_status));
		assertTrue(text(activity, R.id.txt_last_debug).endsWith(": [Timer Stopped] second"));
	}

	@Test
	public void statusShowsDownOrIgnoredNetworkAndDisabledTimer() {
		// Every open reads the state anew. No network shows Down, an unset timer shows Disabled,
		// and the ignore preference replaces either network reading with Ignored.
		setNetwork(false);
		assertEquals("Down", text(open(), R.id.txt_network_status));
		assertEquals("Disabled", text(open(), R.id.txt_alert_service_status));
		prefs.edit().putBoolean("ignore_network_state_key", true).commit();
		assertEquals("Ignored", text(open(), R.id.txt_network_status));
	}

	@Test
	public void testLocationIsAddedStartingTheTimersAndRemoved() {
		TroubleshootingActivity activity = open();
		CheckBox box = (CheckBox) activity.findViewById(R.id.chk_test_location);

		// The first click adds the location with its fixed test county and name, sets the
		// preference and starts the timers. Because it is the only location, two alarms end up
		// scheduled.
		box.performClick();
		assertEquals("Test location successfully added.", ShadowToast.getTextOfLatestToast());
		AlertDbAdapter db = db();
		assertEquals(1, db.getNumLocations("county_fips = 'TST069' AND location_name = '*TEST*'"));
		assertTrue(new WakeUpManager(app).isWakeUpSet());
		assertEquals(2, shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		assertTrue(prefs.getBoolean("use_test_location_key", false));

		// The second click removes that location, leaving none, and clears the preference.
		box.performClick();
		assertEquals("Test location removed.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, db.getNumLocations());
		assertFalse(prefs.getBoolean("use_test_location_key", true));

		// The location is added again and then every location is deleted directly, so the final
		// uncheck finds nothing to remove and shows that message.
		box.performClick();
		db.deleteLocationWhere(null);
		db.close();
		box.performClick();
		assertEquals("No locations were removed (did you remove it already in Locations screen?).", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void testLocationAddedBesideAnotherLeavesTheTimerOff() {
		TestData.addLocation(app, "OKC069");

		// With another location already stored, adding the test location does not start the
		// wake-up timer, unlike the previous test.
		open().findViewById(R.id.chk_test_location).performClick();

		assertFalse(new WakeUpManager(app).isWakeUpSet());
	}

	@Test
	public void ignoreNetworkBoxRestartsOrCancelsTheTimer() {
		TestData.addLocation(app, "OKC069");
		TroubleshootingActivity activity = open();
		CheckBox box = (CheckBox) activity.findViewById(R.id.chk_ignore_network_state);

		// Ticking with the network up sets the preference and starts the timer. Once the network
		// is down, unticking cancels the timer because the network state counts again.
		box.performClick();
		assertTrue(new WakeUpManager(app).isWakeUpSet());
		assertTrue(prefs.getBoolean("ignore_network_state_key", false));

		setNetwork(false);
		box.performClick();
		assertFalse(new WakeUpManager(app).isWakeUpSet());
		assertFalse(prefs.getBoolean("ignore_network_state_key", true));
	}

	@Test
	public void debugCommandsRunInTheirBranchOrder() throws Exception {
		// The dump writes to external storage, so the shadow must report it as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AlertDbAdapter db = db();
		db.createDebugMessage("System", "Timer Started", "Network is now available.");
		TroubleshootingActivity activity = open();
		EditText box = (EditText) activity.findViewById(R.id.edit_debug_cmd);

		// mark is accepted with or without a number, and both forms clear the box.
		runCommand(activity, "mark 1200");
		assertEquals("", box.getText().toString());
		runCommand(activity, "mark");
		assertEquals("", box.getText().toString());

		// The combined command writes a CSV file with a header row and the stored entry, then
		// purges. One entry is still counted afterwards, while the plain purge below leaves none.
		runCommand(activity, "dump then purge");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Debug data written to "));
		// listFiles()[0] assumes the dump is the only file in this folder.
		File dumpFolder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.ixsaro.android.weatheralert/files");
		List<String> rows = Files.readAllLines(dumpFolder.listFiles()[0].toPath());
		assertEquals("Timestamp, Tag, Type, Message", rows.get(0));
		assertTrue(rows.get(1).endsWith(",System,Timer Started,Network is now available."));
		Cursor cursor = db.getAllDebugEntries();
		assertEquals(1, cursor.getCount());
		cursor.close();

		runCommand(activity, "purge");
		assertEquals("Debug DB purged.", ShadowToast.getTextOfLatestToast());
		cursor = db.getAllDebugEntries();
		assertEquals(0, cursor.getCount());
		cursor.close();
		db.close();

		// Commands are matched regardless of case, as START shows.
		runCommand(activity, "START");
		assertEquals("Debug started.", ShadowToast.getTextOfLatestToast());
		runCommand(activity, "stop");
		assertEquals("Debug stopped.", ShadowToast.getTextOfLatestToast());
		// test sets both next-check times to a positive value.
		runCommand(activity, "test");
		assertTrue(prefs.getLong("next_version_check_time_key", 0) > 0);
		assertTrue(prefs.getLong("next_message_check_time_key", 0) > 0);
	}

	/** Opens the problem dialog from its button, ticks the boxes, types the text and sends. */
	private String sendProblem(TroubleshootingActivity activity, String other, int... boxes) {
		activity.findViewById(R.id.btn_send_problem).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		for (int id : boxes) {
			((CheckBox) dialog.findViewById(id)).setChecked(true);
		}
		((EditText) dialog.findViewById(R.id.edit_other_problem)).setText(other);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the positive button's handler finish and start the chooser.
		ShadowLooper.idleMainLooper();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Simple Weather Alert Problem/Comment", email.getStringExtra(Intent.EXTRA_SUBJECT));
		return email.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void problemReportBuildsTheEmail() {
		String body = sendProblem(open(), "Alerts repeat.", R.id.chk_repeat_notification, R.id.chk_notification, R.id.chk_comment);

		// Labels of the ticked problem boxes are joined with "; " and followed by the typed text.
		// The comment box adds no label, and debug sections follow the version line.
		assertTrue(body.startsWith("Problem description: Repeating Alerts; Notifications; Alerts repeat.\nVersion: 1.0 (1)\n"));
		assertTrue(body.contains("Last path: "));
		assertTrue(body.contains("Alerts:"));
		assertTrue(body.contains("Notification settings:"));
	}

	@Test
	public void commentOnlyReportHasNoDebugInfo() {
		String body = sendProblem(open(), "Nice app.", R.id.chk_comment, R.id.chk_other);

		// With only comment and other ticked, the prefix becomes "Comment" and nothing follows the
		// version line.
		assertEquals("Comment: Nice app.\nVersion: 1.0 (1)\n", body);
	}
}
