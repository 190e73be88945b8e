/*
 * Lists the non-excluded stored alerts, opening the database in onCreate and closing it in
 * onDestroy. While resumed it listens for AlertService's update broadcasts, requeries on each one,
 * and tells GlobalApplication it is on screen. An alert is shown by reading its row back and
 * rendering it through AlertLiteObject's HTML in a dialog.
 */
package com.ixsaro.android.coreweatheralert.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.ixsaro.android.coreweatheralert.AlertLiteObject;
import com.ixsaro.android.coreweatheralert.GlobalApplication;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.coreweatheralert.services.AlertService;

/**
 * The app's start screen: the stored alerts. A tapped row, or the alert an alert notification
 * names, is shown in full.
 */
public class AlertsListActivity extends ListActivity {
	private static final int SETTINGS_MENU_ID = 1;
	private static final int TROUBLESHOOTING_MENU_ID = 2;

	private AlertDbAdapter dbAdapter;
	private SimpleCursorAdapter listAdapter;

	/**
	 * Registered only between onResume and onPause; updates made while paused are picked up by the
	 * refresh in onResume.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbAdapter = new AlertDbAdapter(this);
		dbAdapter.open();
		// Starts with no cursor, and onResume supplies the first one. The flags argument of 0
		// registers no content observer, so the list changes only through changeCursor.
		listAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null, new String[] { "event", "headline" },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		setListAdapter(listAdapter);

		Intent intent = getIntent();
		// Both extras are strings; a missing or non-numeric _id makes parseLong throw
		// NumberFormatException.
		if ("true".equals(intent.getStringExtra("from_notification"))) {
			showAlert(Long.parseLong(intent.getStringExtra("_id")));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		((GlobalApplication) getApplication()).setViewingList(true);
		IntentFilter filter = new IntentFilter(AlertService.BROADCAST_UPDATE_ACTION);
		filter.addAction(AlertService.BROADCAST_PARTIAL_UPDATE);
		// Must stay paired with the unregister in onPause, since unregistering a receiver that is
		// not registered throws.
		registerReceiver(updateReceiver, filter);
		refreshList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		((GlobalApplication) getApplication()).setViewingList(false);
		unregisterReceiver(updateReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// changeCursor closes the current cursor, which has to happen before the database it reads
		// is closed.
		listAdapter.changeCursor(null);
		dbAdapter.close();
	}

	private void refreshList() {
		// changeCursor also closes the previous cursor, so repeated refreshes do not leave cursors
		// open.
		listAdapter.changeCursor(dbAdapter.getAllAlertsWhere("excluded = 0"));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// id is the row's _id, because the adapter's cursor has an _id column.
		showAlert(id);
	}

	private void showAlert(long id) {
		Cursor cursor = dbAdapter.getAlertDetails(id);
		// When no row matches, e.g. the alert was deleted after the notification was posted,
		// nothing is shown.
		if (cursor.moveToFirst()) {
			// The object gets empty XML and the stored fields are set on it, so the HTML is built
			// only from the database row.
			AlertLiteObject alert = new AlertLiteObject(cursor.getString(cursor.getColumnIndex("cap_url")), "");
			alert.setEvent(cursor.getString(cursor.getColumnIndex("event")));
			alert.setDescription(cursor.getString(cursor.getColumnIndex("description")));
			alert.setInstruction(cursor.getString(cursor.getColumnIndex("instruction")));
			new AlertDialog.Builder(this).setTitle(cursor.getString(cursor.getColumnIndex("headline")))
					.setMessage(Html.fromHtml(alert.getHtmlFormattedAlert()))
					.setPositiveButton(android.R.string.ok, null).show();
		}
		cursor.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, SETTINGS_MENU_ID, 0, "Settings");
		menu.add(0, TROUBLESHOOTING_MENU_ID, 0, "Troubleshooting");
		// Returning true shows the menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == SETTINGS_MENU_ID) {
			startActivity(new Intent(this, AppPreferencesActivity.class));
		} else if (item.getItemId() == TROUBLESHOOTING_MENU_ID) {
			startActivity(new Intent(this, TroubleshootingActivity.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
