/*
 * Wraps one SQLite file with three tables. A caller constructs the adapter, calls open() to get a
 * writable handle, runs its queries and closes it; every method except getNumAlertsWhere uses the
 * handle that open() stores, so calling them first throws NullPointerException. Returned cursors
 * belong to the caller, who must close them, and where clauses are passed as raw SQL, mostly
 * without arguments.
 */
package com.ixsaro.android.coreweatheralert.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixsaro.android.coreweatheralert.AlertLiteObject;
import com.ixsaro.android.coreweatheralert.GlobalApplication;
import com.ixsaro.android.coreweatheralert.LocationObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store: the alerts read from the NWS, the user's locations and a debug log.
 */
public class AlertDbAdapter {
	private static final String DATABASE_NAME = "weatheralert.db";
	/**
	 * onCreate runs only when the file does not yet exist; onUpgrade is called only after this
	 * number rises.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String ALERTS_TABLE = "alerts";
	private static final String LOCATIONS_TABLE = "locations";
	private static final String DEBUG_TABLE = "debug";

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Flags are 0/1 integers written through flag(); severity and urgency hold
			// AlertLiteObject's ranks, where the tests show 0 as the most serious.
			// AlertsListActivity reads event, headline, cap_url, description and instruction by
			// name, so renaming a column breaks it.
			db.execSQL("CREATE TABLE " + ALERTS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, county_fips TEXT, cap_url TEXT, "
					+ "event TEXT, headline TEXT, description TEXT, instruction TEXT, severity INTEGER, urgency INTEGER, "
					+ "effective TEXT, expires TEXT, excluded INTEGER DEFAULT 0, duplicate INTEGER DEFAULT 0, "
					+ "notif_level INTEGER DEFAULT 0, notified INTEGER DEFAULT 0, expired INTEGER DEFAULT 0)");
			// county_fips is NOT NULL, so a location without one fails to insert; it is the code
			// alerts are matched on.
			db.execSQL("CREATE TABLE " + LOCATIONS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, location_name TEXT, city TEXT, "
					+ "state TEXT, county TEXT, county_fips TEXT NOT NULL, location_enabled INTEGER DEFAULT 1)");
			db.execSQL("CREATE TABLE " + DEBUG_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, date_occured TEXT, tag TEXT, "
					+ "type TEXT, message TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private final DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	public AlertDbAdapter(Context context) {
		// The application context keeps the helper from holding an activity.
		dbHelper = new DatabaseHelper(context.getApplicationContext());
	}

	public AlertDbAdapter open() {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closes the helper's database; the db field still points at the closed handle until
		// open() runs again.
		dbHelper.close();
	}

	private static int flag(boolean value) {
		return value ? 1 : 0;
	}

	public long createAlert(String fips, AlertLiteObject alert, boolean excluded, boolean duplicate, int notifLevel) {
		ContentValues values = new ContentValues();
		values.put("county_fips", fips);
		values.put("cap_url", alert.getCapUrl());
		values.put("event", alert.getEvent());
		values.put("headline", alert.getTitle());
		values.put("description", alert.getDescription());
		values.put("instruction", alert.getInstruction());
		values.put("severity", alert.getSeverityInt());
		values.put("urgency", alert.getUrgencyInt());
		values.put("effective", alert.getEffective());
		values.put("expires", alert.getExpires());
		values.put("excluded", flag(excluded));
		values.put("duplicate", flag(duplicate));
		values.put("notif_level", notifLevel);
		// Returns the new _id, or -1 when the insert fails.
		return db.insert(ALERTS_TABLE, null, values);
	}

	public Cursor getAllAlertsWhere(String where) {
		// Ordering by _id gives insertion order, since AUTOINCREMENT ids only grow; a null where
		// returns every row.
		return db.query(ALERTS_TABLE, null, where, null, null, null, "_id");
	}

	/**
	 * Works whether or not open() was called, and leaves the database as open or closed as it was.
	 */
	public long getNumAlertsWhere(String where) {
		// Example: called before open() with "excluded = 0", it opens a readable handle, counts
		// and closes it again; called after open(), the handle stays open.
		boolean wasOpen = db != null && db.isOpen();
		long count = DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), ALERTS_TABLE, where);
		if (!wasOpen) {
			dbHelper.close();
		}
		return count;
	}

	/**
	 * The alert's row with the location_name of a location that has its county.
	 */
	public Cursor getAlertDetails(long id) {
		// The subquery picks the lowest-_id location with the same county code, so a county shared
		// by two locations shows the first one's name, and no match gives a null location_name.
		// The id is bound as an argument.
		return db.rawQuery("SELECT a.*, (SELECT location_name FROM " + LOCATIONS_TABLE + " l WHERE l.county_fips = a.county_fips"
				+ " ORDER BY l._id LIMIT 1) AS location_name FROM " + ALERTS_TABLE + " a WHERE a._id = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * Unnotified alerts that are not excluded, the most serious notification level first.
	 */
	public Cursor getUnnotifiedAlerts() {
		return db.query(ALERTS_TABLE, null, "notified = 0 AND excluded = 0", null, null, null, "notif_level DESC, _id");
	}

	public int setAllAlertsNotified() {
		ContentValues values = new ContentValues();
		values.put("notified", 1);
		// Only rows still at 0 change, so the return value counts the alerts newly marked.
		return db.update(ALERTS_TABLE, values, "notified = 0", null);
	}

	public int updateAlertsWhere(ContentValues values, String where) {
		return db.update(ALERTS_TABLE, values, where, null);
	}

	public int deleteAlertsWhere(String where, String[] whereArgs) {
		return db.delete(ALERTS_TABLE, where, whereArgs);
	}

	public List<String> getCapUrlList() {
		List<String> urls = new ArrayList<String>();
		// Includes excluded alerts, one entry per row.
		Cursor cursor = db.query(ALERTS_TABLE, new String[] { "cap_url" }, null, null, null, null, null);
		while (cursor.moveToNext()) {
			urls.add(cursor.getString(0));
		}
		cursor.close();
		return urls;
	}

	public Cursor getAllEnabledFips() {
		// distinct is true, so two enabled locations in one county yield a single row.
		return db.query(true, LOCATIONS_TABLE, new String[] { "county_fips" }, "location_enabled = 1", null, null, null, null, null);
	}

	public long getNumLocations() {
		return DatabaseUtils.queryNumEntries(db, LOCATIONS_TABLE);
	}

	public int getNumLocations(String where) {
		// The same count cast to int; a null where counts every location.
		return (int) DatabaseUtils.queryNumEntries(db, LOCATIONS_TABLE, where);
	}

	/**
	 * Stores the location, enabled. Returns its row id, or -1 on failure.
	 */
	public long createLocation(LocationObject loc) {
		ContentValues values = new ContentValues();
		values.put("location_name", loc.getName());
		values.put("city", loc.getCity());
		values.put("state", loc.getState());
		values.put("county", loc.getCounty());
		values.put("county_fips", loc.getCountyFips());
		values.put("location_enabled", 1);
		return db.insert(LOCATIONS_TABLE, null, values);
	}

	public int deleteLocationWhere(String where) {
		return db.delete(LOCATIONS_TABLE, where, null);
	}

	public long createDebugMessage(String tag, String type, String message) {
		ContentValues values = new ContentValues();
		// The time is stored as formatted local-time text, which is why the debug queries order by
		// _id.
		values.put("date_occured", GlobalApplication.formatTime(System.currentTimeMillis()));
		values.put("tag", tag);
		values.put("type", type);
		values.put("message", message);
		return db.insert(DEBUG_TABLE, null, values);
	}

	public Cursor getDebugEntriesWhere(String where, boolean newestFirst) {
		// Newest first sorts by descending _id, the insertion order reversed.
		return db.query(DEBUG_TABLE, null, where, null, null, null, newestFirst ? "_id DESC" : "_id");
	}

	public Cursor getAllDebugEntries() {
		return getDebugEntriesWhere(null, false);
	}

	public int deleteAllDebugMessages() {
		// The "1" clause matches every row, and delete returns how many rows it removed.
		return db.delete(DEBUG_TABLE, "1", null);
	}

	public Cursor getAllLocations() {
		return db.query(LOCATIONS_TABLE, null, null, null, null, null, "_id");
	}
}
