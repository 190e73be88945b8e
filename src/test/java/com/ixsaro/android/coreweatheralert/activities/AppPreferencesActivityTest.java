/*
 * Exercises the settings activity. sendTest opens the root screen and follows a level preference's
 * intent into a second instance that shows that level's screen. It then selects the first options
 * menu item, which posts a test notification that is read back from the shadow notification
 * manager. Other tests drive the multi-item list dialog and the pause that rebuilds the persistent
 * notification from stored alerts. Preferences are written before sendTest runs, so they shape the
 * notification it returns.
 */
package com.ixsaro.android.coreweatheralert.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListView;

import com.ixsaro.android.coreweatheralert.AlertLiteObject;
import com.ixsaro.android.coreweatheralert.NotificationUtils;
import com.ixsaro.android.coreweatheralert.TestData;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.utils.MultiItemListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Job 4 (Settings) and the persistent notification's refresh when Settings is left.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPreferencesActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final NotificationManager notifManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Opens Settings, then the level's screen through its preference's intent, and sends its test. */
	private Notification sendTest(String screenKey, int notifId) {
		AppPreferencesActivity root = Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
		// The level screen is a separate activity started with the root preference's intent. The
		// key check proves that the intent selected the intended screen.
		AppPreferencesActivity level = Robolectric.buildActivity(AppPreferencesActivity.class,
				root.findPreference(screenKey).getIntent()).setup().get();
		assertEquals(screenKey, level.getPreferenceScreen().getKey());
		RoboMenu menu = new RoboMenu(level);
		level.onCreateOptionsMenu(menu);
		MenuItem item = menu.getItem(0);
		// Item 0 is the test action. Each level posts under its own id, 20 for the emergency
		// screen and 22 for the default screen, and the caller must pass the matching one.
		level.onMenuItemSelected(0, item);
		// Returns null if nothing was posted under that id, and text() would then throw.
		return shadowOf(notifManager).getNotification(notifId);
	}

	private static String text(Notification note) {
		return note.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void levelScreenSendsItsTestNotification() {
		Notification note = sendTest("pref_emergency_notification_screen", 20);

		assertEquals("Emergency Notification Test", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Tap to remove notification", text(note));
		// The emergency level's test uses sound, vibrate and lights defaults plus the insistent
		// flag, which keeps the sound repeating until the user responds.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, note.defaults);
		assertTrue((note.flags & Notification.FLAG_INSISTENT) != 0);
		assertNotNull(note.contentIntent);
	}

	@Test
	public void multiItemPreferenceSavesTheChosenItems() {
		AppPreferencesActivity root = Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
		ListView list = root.getListView();
		int position = 0;
		// The row is found by scanning for the preference key because its position depends on the
		// screen layout. The loop runs off the end if the key is missing.
		while (!"pref_notification_exclude_events_key".equals(((Preference) list.getItemAtPosition(position)).getKey())) {
			position++;
		}
		shadowOf(list).performItemClick(position);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Items 1 and 6 are ticked. The saved value decodes to their labels in list order, Tornado
		// Watch then Flood Warning.
		shadowOf(dialog.getListView()).performItemClick(1);
		shadowOf(dialog.getListView()).performItemClick(6);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's button handling finish before the preference is read.
		ShadowLooper.idleMainLooper();

		assertEquals(List.of("Tornado Watch", "Flood Warning"),
				MultiItemListPreference.getListFromValues(prefs.getString("pref_notification_exclude_events_key", "")));
	}

	@Test
	public void defaultLevelTestUsesItsOwnActions() {
		// Choosing Vibrate for the default level gives a test notification whose defaults are
		// vibrate alone. This shows the test reads that level's own action setting.
		prefs.edit().putString("default_level_notification", "Vibrate").commit();

		Notification note = sendTest("simple_pref_default_notification_screen", 22);

		assertEquals("Default Notification Test", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(Notification.DEFAULT_VIBRATE, note.defaults);
	}

	@Test
	public void testNotificationTellsWhySoundIsOff() {
		// With the status preference off, the text explains the silence instead of the usual tap
		// hint. The second case turns it back on, chooses Bell and sets notification volume to
		// zero, which produces the volume reason instead.
		prefs.edit().putBoolean("pref_notification_status_enable_key", false).commit();
		assertEquals("(Sound disabled by app widget)", text(sendTest("pref_emergency_notification_screen", 20)));

		prefs.edit().putBoolean("pref_notification_status_enable_key", true).putString("default_level_notification", "Bell").commit();
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
		assertEquals("(Muted by phone notif. volume setting)", text(sendTest("simple_pref_default_notification_screen", 22)));
	}

	@Test
	public void leavingSettingsRefreshesThePersistentNotification() {
		AlertDbAdapter db = new AlertDbAdapter(app).open();
		db.createAlert("OKC069", new AlertLiteObject("http://cap/1", TestData.cap("Flood Warning", "Severe", "Expected", "OKC069", "x")),
				false, false, 0);
		db.close();
		ActivityController<AppPreferencesActivity> settings = Robolectric.buildActivity(AppPreferencesActivity.class).setup();
		// The preference is turned on after setup, so only the pause, not creation, can have
		// posted the notification checked below.
		prefs.edit().putBoolean("pref_use_persistent_notification_key", true).commit();

		settings.pause();

		Notification ongoing = shadowOf(notifManager).getNotification(NotificationUtils.ONGOING_NOTIFICATION_ID);
		// One stored alert gives the singular wording, and the title is that alert's event.
		assertEquals("1 active NWS alert", text(ongoing));
		assertEquals("Flood Warning", ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}
}
