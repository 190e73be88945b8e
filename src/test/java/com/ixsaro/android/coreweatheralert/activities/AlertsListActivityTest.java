/*
 * Drives the alert list activity under Robolectric. storeAlert writes alerts straight into the
 * database before the activity is built and set up. The tests then read the list adapter, the
 * latest alert dialog, the application's viewing flag and the activities started from the menu.
 * List counts reflect only the alerts stored within the same test.
 */
package com.ixsaro.android.coreweatheralert.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsaro.android.coreweatheralert.AlertLiteObject;
import com.ixsaro.android.coreweatheralert.GlobalApplication;
import com.ixsaro.android.coreweatheralert.TestData;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.coreweatheralert.services.AlertService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 11: the alert list, the alert it shows, and its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsListActivityTest {

	/**
	 * Stores one alert for the county and returns its row id. The first test passes that id back
	 * as the _id extra, as a notification would.
	 */
	private long storeAlert(String event, String description) {
		AlertDbAdapter db = new AlertDbAdapter(RuntimeEnvironment.getApplication()).open();
		long id = db.createAlert("OKC069", new AlertLiteObject("http://cap/" + event,
				TestData.cap(event, "Severe", "Expected", "OKC069", description)), false, false, 0);
		db.close();
		return id;
	}

	/**
	 * Reads the message text of the most recently shown dialog, so it must be called after the
	 * activity or a row click has opened one.
	 */
	private static String shownAlertText() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void listShowsStoredAlertsAndTheAlertANotificationNames() {
		storeAlert("Flood Warning", "Rivers rising.");
		long id = storeAlert("Tornado Warning", "Take cover.");
		// Both extras are strings: the literal "true" and the id as text. Given these, the
		// activity opens that alert's dialog as soon as it starts.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertsListActivity.class)
				.putExtra("from_notification", "true").putExtra("_id", String.valueOf(id));

		AlertsListActivity activity = Robolectric.buildActivity(AlertsListActivity.class, intent).setup().get();

		assertEquals(2, activity.getListView().getAdapter().getCount());
		// The dialog text runs event, a blank line, the description, then an Instruction line and
		// the instruction fixed by TestData.cap.
		assertTrue(shownAlertText().startsWith("Tornado Warning\n\nTake cover.\nInstruction:\nStay tuned."));
	}

	@Test
	public void tappedRowIsShownAndUpdatesRefreshTheList() {
		storeAlert("Flood Warning", "Rivers rising.");
		ActivityController<AlertsListActivity> controller = Robolectric.buildActivity(AlertsListActivity.class).setup();
		ListView list = controller.get().getListView();
		// The application flag is set while the list is resumed, and pausing clears it at the end
		// of this test.
		assertTrue(((GlobalApplication) controller.get().getApplication()).isViewingList());

		shadowOf(list).performItemClick(0);
		assertTrue(shownAlertText().startsWith("Flood Warning\n\nRivers rising."));

		storeAlert("Tornado Warning", "Take cover.");
		// The update broadcast is handled on the main looper. It must be idled before the adapter
		// shows the alert stored after setup.
		controller.get().sendBroadcast(new Intent(AlertService.BROADCAST_UPDATE_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(2, list.getAdapter().getCount());

		controller.pause();
		assertFalse(((GlobalApplication) controller.get().getApplication()).isViewingList());
	}

	@Test
	public void menuOpensSettingsAndTroubleshooting() {
		AlertsListActivity activity = Robolectric.buildActivity(AlertsListActivity.class).setup().get();

		// Ids 1 and 2 are the items the activity maps to Settings and Troubleshooting.
		// getNextStartedActivity removes each intent it returns, so the second check sees only the
		// second start.
		activity.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals(AppPreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals(TroubleshootingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
