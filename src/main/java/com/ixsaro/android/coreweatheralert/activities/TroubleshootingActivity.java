/*
 * Runs a troubleshooting screen that shows alert service and network status and the latest timer
 * debug entry, and lets the user add or remove a test location, choose to ignore network state,
 * run typed debug commands and email a problem report. onCreate fills the status views and wires
 * the listeners through setListenersAndStartValues, then links the send button to the managed
 * SEND_PROBLEM dialog. That dialog's checkboxes write into the trouble flags held on the activity,
 * and sendTroubleshootingEmail reads those flags to build the mail. The test-location and
 * ignore-network checkboxes save their state in default shared preferences, and they start or
 * cancel WakeUpManager timers based on how many locations are enabled.
 */
package com.ixsaro.android.coreweatheralert.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaro.android.coreweatheralert.CommonUtils;
import com.ixsaro.android.coreweatheralert.GlobalApplication;
import com.ixsaro.android.coreweatheralert.LocationObject;
import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.WakeUpManager;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.utils.ConnectivityTools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TroubleshootingActivity extends ActionBarActivity {
	private static final int NO_CONTACT = 15;
	private static final int SEND_PROBLEM = 16;
	/**
	 * Used both when the test location is inserted and in the delete clause that removes it, so
	 * the two must keep matching the values stored with the record.
	 */
	public static final String TEST_LOC_NAME = "*TEST*";
	public static final String TEST_LOC_FIPS = "TST069";
	
	protected static final int CHECK_NWS_SITES = 99;
	protected static final String DEBUG_MARK = "mark";
	protected static final String DUMP_DEBUG_DB = "dump";
	protected static final String PURGE_DEBUG_DB = "purge";
	protected static final String START_DEBUG = "start";
	protected static final String STOP_DEBUG = "stop";
	protected static final String CHECK_KEY = "key";
	/**
	 * Set to true on every click of the test-location checkbox, whether it added or removed the
	 * location.
	 */
	boolean testLocationChanged = false;
	String chosenProblem = "";
	/**
	 * These flags mirror the problem checkboxes in the send dialog and are read when the email is
	 * built. They stay on the activity between sends.
	 */
	protected boolean troubleRepeatingAlerts = false;
	protected boolean troubleExcludedAlerts = false;
	protected boolean troubleIncorrectAlerts = false;
	protected boolean troubleNotification = false;
	protected boolean troubleOther = false;
	protected boolean troubleLocationTracking = false;
	/**
	 * Set by the comment checkbox, and cleared inside sendTroubleshootingEmail when any of four
	 * problem flags is set.
	 */
	protected boolean commentOnly = false;
	
	private GlobalApplication app;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.troubleshooting);
		
		// Cached here because the checkbox listeners call back into the application to flag
		// changed locations, purge debug data and fetch debug info.
		app = (GlobalApplication)getApplication();

		setListenersAndStartValues();
		findViewById(R.id.btn_send_problem).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Android's managed-dialog mechanism calls onCreateDialog only the first time this
				// id is shown, so later taps reuse the same view and the checkbox state it holds.
				showDialog(SEND_PROBLEM);
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    Dialog dialog;
	    switch(id) {
	    case SEND_PROBLEM:
	    	final View troubleshootingView = View.inflate(this, R.layout.troubleshooting_selection, null);
	        CheckBox chkRepeat = (CheckBox)troubleshootingView.findViewById(R.id.chk_repeat_notification);
	        chkRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					troubleRepeatingAlerts = isChecked;
				}
			});
	        CheckBox chkExcluded = (CheckBox)troubleshootingView.findViewById(R.id.chk_excluded_notification);
	        chkExcluded.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					troubleExcludedAlerts = isChecked;
				}
			});
	        CheckBox chkNotification = (CheckBox)troubleshootingView.findViewById(R.id.chk_notification);
	        chkNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					troubleNotification = isChecked;
				}
			});
	        CheckBox chkLocation = (CheckBox)troubleshootingView.findViewById(R.id.chk_location_tracking);
	        chkLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					troubleLocationTracking = isChecked;
				}
			});
	        CheckBox chkIncorrect = (CheckBox)troubleshootingView.findViewById(R.id.chk_not_correct_alerts);
	        chkIncorrect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					troubleIncorrectAlerts = isChecked;
				}
			});
	        CheckBox chkComment = (CheckBox)troubleshootingView.findViewById(R.id.chk_comment);
	        chkComment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					commentOnly = isChecked;
				}
			});
	        CheckBox chkOther = (CheckBox)troubleshootingView.findViewById(R.id.chk_other);
	        chkOther.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					troubleOther = isChecked;
				}
			});
	        // The title warns the user that the positive button hands off to an external email
	        // app.
	        builder.setTitle("Check all that apply.  Tapping Send Email will open up your email client.");
	        builder.setView(troubleshootingView);
	        builder.setCancelable(true);
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	            }
	        });
	        builder.setPositiveButton("Send Email", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	// The free-text box is read only when Send Email is pressed, so the sent text
	            	// is whatever it holds at that moment.
	            	EditText edTxt = (EditText)troubleshootingView.findViewById(R.id.edit_other_problem);
	        		sendTroubleshootingEmail(edTxt.getText().toString());
	                dialog.cancel();
	            }
	        });
	        dialog = builder.create();
	        break;
	    default:
	        dialog = super.onCreateDialog(id);
	        break;
	    }
	    return dialog;
	}
		
	/**
	 * Fills the status views from current state and attaches the listeners for the test-location
	 * checkbox, the ignore-network checkbox and the debug-command button.
	 */
	private void setListenersAndStartValues() {
		TextView txtBox = (TextView)findViewById(R.id.txt_alert_service_status);
		final WakeUpManager wakeUpMgr = new WakeUpManager(getApplicationContext());
		// The service shows as Enabled only while WakeUpManager reports that a wake-up is set.
		if(wakeUpMgr.isWakeUpSet()) {
			txtBox.setText("Enabled");
			txtBox.setTextColor(Color.GREEN);
		} else {
			txtBox.setText("Disabled");
			txtBox.setTextColor(Color.RED);
		}
		
		txtBox = (TextView)findViewById(R.id.txt_network_status);
		if(ConnectivityTools.isNetworkAvailable(this)) {
			txtBox.setText("Up");
			txtBox.setTextColor(Color.GREEN);
		} else {
			txtBox.setText("Down");
			txtBox.setTextColor(Color.RED);
		}
		
		// This check runs after the network up/down check, so when the ignore preference is on,
		// the yellow Ignored label replaces Up or Down.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(prefs.getBoolean(getString(R.string.ignore_network_state_key), false)) {
			txtBox.setText("Ignored");
			txtBox.setTextColor(Color.YELLOW);
		}
		
		AlertDbAdapter alertDbAdapter = new AlertDbAdapter(this);
		alertDbAdapter.open();
		
		txtBox = (TextView)findViewById(R.id.txt_last_debug);
        // Picks out debug rows whose type starts with "Timer ", such as "Timer Started" or "Timer
        // Stopped" as written elsewhere in this class. Only the first row of the cursor is shown.
        final String selection = "type LIKE 'Timer %'";
        Cursor cursor = alertDbAdapter.getDebugEntriesWhere(selection, true);
		// When no row matches, the label keeps its layout text.
		if(cursor.moveToFirst()) {
			String msg = cursor.getString(cursor.getColumnIndex("date_occured")) +
					": [" + cursor.getString(cursor.getColumnIndex("type")) + "] " + cursor.getString(cursor.getColumnIndex("message"));
			txtBox.setText(msg);
		}
		cursor.close();
		alertDbAdapter.close();

        /** Listener setup for add/remove test location checkbox */
        CheckBox testChkbox = (CheckBox)findViewById(R.id.chk_test_location);
        // Uses a click listener rather than a checked-change listener, so the setChecked call that
        // restores the saved state below does not add or remove a location.
        testChkbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox chk = (CheckBox)v.findViewById(R.id.chk_test_location);
				testLocationChanged = true;
				if(chk.isChecked()) {
					LocationObject loc = new LocationObject();
					loc.setCity("Testburg");
					loc.setState("OK");
					loc.setCounty("TEST");
					loc.setName(TEST_LOC_NAME);
					loc.setCountyFips(TEST_LOC_FIPS);
					AlertDbAdapter alertDbAdapter = new AlertDbAdapter(TroubleshootingActivity.this);
					alertDbAdapter.open();
					String message = "";
					// A negative id from createLocation counts as a failed insert.
					if(alertDbAdapter.createLocation(loc) < 0) {
						message = "There was an error adding the Test location.";
					} else {
						/** If this was the first location added, turn on the timer */
						if(alertDbAdapter.getNumLocations("location_enabled = 1") == 1) {
							WakeUpManager wakeUpMgr = new WakeUpManager(TroubleshootingActivity.this);
							wakeUpMgr.setAlertTimer(true);
							wakeUpMgr.setWatchdogTimer();
							alertDbAdapter.createDebugMessage("System", "Timer Started", "Test Location added, first location.");
						}
						message = "Test location successfully added.";
					}
					alertDbAdapter.close();
					Toast.makeText(TroubleshootingActivity.this, message, Toast.LENGTH_SHORT).show();
				} else {
					AlertDbAdapter alertDbAdapter = new AlertDbAdapter(TroubleshootingActivity.this);
					alertDbAdapter.open();
					// Matches on both name and FIPS code. If the user already deleted the location
					// on another screen, nothing matches and the zero count gives the "already
					// removed" message.
					String where = "location_name = '" + TEST_LOC_NAME + "' AND " +
							"county_fips = '" + TEST_LOC_FIPS + "'";
					int numRemoved = alertDbAdapter.deleteLocationWhere(where);
					alertDbAdapter.close();
					String message = "";
					if(numRemoved <= 0) {
						message = "No locations were removed (did you remove it already in Locations screen?).";
					} else {
						message = "Test location removed.";
					}
					Toast.makeText(TroubleshootingActivity.this, message, Toast.LENGTH_SHORT).show();
				}
				/** Save preference of what the user set */
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();
				// The preference is saved from the checkbox even when adding or removing failed.
				editor.putBoolean(getString(R.string.use_test_location_key), chk.isChecked());
				editor.commit();

				/** Flag that the locations need to be reloaded */
				app.setChangedLocations(true);
			}
		});
		// Reuses the prefs loaded earlier for the network status.
		boolean useTest = prefs.getBoolean(getString(R.string.use_test_location_key), false);
		testChkbox.setChecked(useTest);
		
		CheckBox chkBox = (CheckBox)findViewById(R.id.chk_ignore_network_state);
		chkBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox chk = (CheckBox)v.findViewById(R.id.chk_ignore_network_state);
				AlertDbAdapter dbAdapter = new AlertDbAdapter(getApplicationContext());
				dbAdapter.open();
				// The enabled-location count is needed only when the box is being checked, but it
				// is read before the branch in both cases.
				int numEnabledLocs = dbAdapter.getNumLocations("location_enabled = 1");
				
				if(chk.isChecked()) {
					/** 
					 * If the user is ignoring the network state, make sure the timer is running.
					 * Timer only needs to run if there are enabled locations 
					 * */
					if(numEnabledLocs > 0) {
						// Cancels an existing wake-up before setting a new one, so the timer is
						// restarted rather than set twice. Nothing starts when no location is
						// enabled.
						if(wakeUpMgr.isWakeUpSet()) {
							wakeUpMgr.cancelAlertTimer();
						}
						wakeUpMgr.setAlertTimer(true);
						dbAdapter.createDebugMessage("System", "Timer Started", "User selected to ignore network state");
					}
				} else {
					// Unchecking cancels the timer only while the network is down. When the
					// network is up, the running timer is left alone.
					if(!ConnectivityTools.isNetworkAvailable(getApplicationContext())) {
						/** We're not ignoring the network state now, so make sure timer is cancelled if network is down */
						wakeUpMgr.cancelAlertTimer();
						dbAdapter.createDebugMessage("System", "Timer Stopped", "User selected to respect network status, and network was down.");
					}
				}
				dbAdapter.close();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(getString(R.string.ignore_network_state_key), chk.isChecked());
				editor.commit();
			}
		});
		// As with the test checkbox, restoring the state with setChecked does not run the click
		// listener, so no timer changes here.
		chkBox.setChecked(prefs.getBoolean(getString(R.string.ignore_network_state_key), false));
		
		Button execCmd = (Button)findViewById(R.id.btn_debug_cmd);
		execCmd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText cmdBox = (EditText)findViewById(R.id.edit_debug_cmd);
				String cmd = cmdBox.getText().toString();
				// Commands are checked in order with mixed matching. "mark" must be a prefix,
				// "dump" and "purge" may appear anywhere, and start, stop and test must match the
				// whole text, ignoring case. So "mark dump" goes to the mark branch, and text
				// containing both "dump" and "purge" only dumps.
				if(cmd.startsWith(DEBUG_MARK)) {
					// Skips one separator character after the keyword, so "mark 1200" yields
					// "1200" and a bare "mark" yields "".
					String timestamp = cmd.substring(Math.min(cmd.length(), DEBUG_MARK.length() + 1));
					cmdBox.setText("");
				
				} else if(cmd.contains(DUMP_DEBUG_DB)) {
					// Writing needs MEDIA_MOUNTED. A read-only mount leaves the writeable flag
					// false, and both flags are shown in the failure toast.
					String state = Environment.getExternalStorageState();
					boolean mExternalStorageAvailable, mExternalStorageWriteable;
					if (Environment.MEDIA_MOUNTED.equals(state)) {
					    mExternalStorageAvailable = mExternalStorageWriteable = true;
					} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					    mExternalStorageAvailable = true;
					    mExternalStorageWriteable = false;
					} else {
					    mExternalStorageAvailable = mExternalStorageWriteable = false;
					}
					if(mExternalStorageAvailable && mExternalStorageWriteable) {
						File dumpRootPath = Environment.getExternalStorageDirectory();
						String path = dumpRootPath + "/Android/data/com.ixsaro.android.weatheralert/files/";
						Calendar cal = Calendar.getInstance();
						// The name is the month, day and two-digit year, then the hour as 1 to 24
						// (kk), minutes and seconds, so each dump taken in a different second gets
						// its own file.
						SimpleDateFormat sdf = new SimpleDateFormat("M_d_yy_kkmmss");
						String fileName = sdf.format(cal.getTime()) + "_debugdump.csv";
						File f = new File(path);
						// Creates any missing directories on the path before the file is opened
						// for writing.
						f.mkdirs();
						File dumpFile = new File(path, fileName);
						AlertDbAdapter db = new AlertDbAdapter(TroubleshootingActivity.this);
						db.open();
						Cursor cursor = db.getAllDebugEntries();
						// The writer is in try-with-resources, while the finally block closes the
						// cursor and database, so these are released on both the success and
						// exception paths.
						try (BufferedWriter writer = new BufferedWriter(new FileWriter(dumpFile))) {
							writer.write("Timestamp, Tag, Type, Message");
							writer.newLine();
							int tsIndex = cursor.getColumnIndex("date_occured");
							int tagIndex = cursor.getColumnIndex("tag");
							int typeIndex = cursor.getColumnIndex("type");
							int messageIndex = cursor.getColumnIndex("message");
							// Each debug row becomes one line with its fields joined by commas, in
							// the same order as the header line written above.
							if(cursor.moveToFirst()) {
								while(!cursor.isAfterLast()) {
									String line = cursor.getString(tsIndex) + "," + cursor.getString(tagIndex) + "," + 
											cursor.getString(typeIndex) + "," + cursor.getString(messageIndex);
									writer.write(line);
									writer.newLine();
									cursor.moveToNext();
								}
							}
							writer.flush();
							writer.close();
							Toast.makeText(TroubleshootingActivity.this, "Debug data written to " + fileName, Toast.LENGTH_LONG).show();
							// The command box is cleared only after a successful write, so a
							// failed dump leaves the command in place to retry.
							cmdBox.setText("");
						} catch(Exception ex) {
							Toast.makeText(TroubleshootingActivity.this, "Exception writing out debug: " + ex.getMessage(), Toast.LENGTH_LONG).show();
						} finally {
							cursor.close();
							db.close();
						}
					} else {
						Toast.makeText(TroubleshootingActivity.this, "Could not write to SD card.  Available: " + mExternalStorageAvailable + "  Writeable: " + mExternalStorageWriteable, Toast.LENGTH_LONG).show();
					}
				} else if(cmd.contains(PURGE_DEBUG_DB)) {
					// Purging goes through the application object rather than through a local
					// adapter.
					app.purgeDebugMessages();
					cmdBox.setText("");
					Toast.makeText(TroubleshootingActivity.this, "Debug DB purged.", Toast.LENGTH_LONG).show();

				/** Start debug logging */
				} else if(cmd.equalsIgnoreCase(START_DEBUG)) {
					cmdBox.setText("");
					Toast.makeText(TroubleshootingActivity.this, "Debug started.", Toast.LENGTH_LONG).show();
				} else if(cmd.equalsIgnoreCase(STOP_DEBUG)) {
					cmdBox.setText("");
					Toast.makeText(TroubleshootingActivity.this, "Debug stopped.", Toast.LENGTH_LONG).show();
				} else if(cmd.equalsIgnoreCase("test")) {
					// Stores the current time as both the next message-check time and the next
					// version-check time.
					SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					edit.putLong(getString(R.string.next_message_check_time_key), System.currentTimeMillis());
					edit.putLong(getString(R.string.next_version_check_time_key), System.currentTimeMillis());
					edit.commit();
					cmdBox.setText("");
				}
			}
		});
	}
	
	/**
	 * Builds the report email from the trouble flags and the free text, then opens the system
	 * chooser. For example, with Repeating and Notification checked and the text "x", the body
	 * starts "Problem description: Repeating Alerts; Notifications; x" followed by a Version line.
	 */
	protected void sendTroubleshootingEmail(String other) {
		String header = "Problem description: ";
		if(troubleRepeatingAlerts) {
			// Checking any of these four problems clears commentOnly, which changes the field
			// itself. The incorrect-alert and other flags do not clear it.
			commentOnly = false;
			header += "Repeating Alerts; ";
		}
		if(troubleExcludedAlerts) {
			header += "Excluded Alerts; ";  commentOnly = false;
		}
		if(troubleNotification) {
			header += "Notifications; ";  commentOnly = false;
		}
		if(troubleLocationTracking) {
			header += "Tracking/GPS; ";  commentOnly = false;
		}
		// When only the comment box applies, the prefix is replaced with "Comment: ", giving for
		// example "Comment: x" followed by the Version line.
		if(commentOnly) {
			header = "Comment: "; 
		}
		// The free text is added after the problem list with no extra separator, and is left out
		// when empty.
		if(other.length() > 0) {
			header += other;
		}
		header += "\nVersion: " + CommonUtils.getVersion(getApplicationContext()) + "\n";
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    emailIntent.setType("plain/text");
	    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.android_email_address) });
	    String subject = "Simple Weather Alert Problem/Comment";
	    // The subject line changes when the application reports the pro version.
	    if(GlobalApplication.isProVersion(getApplicationContext())) {
	    	subject = "Pro Weather Alert Problem/Comment";
	    }
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	    String emailMessage = header;
	    // Debug info from the application is added only for problem reports, with all six trouble
	    // flags passed so it can depend on which problems were chosen.
	    if(!commentOnly) {
	    	emailMessage += app.getDebugInfo(troubleRepeatingAlerts, troubleExcludedAlerts, troubleIncorrectAlerts, troubleNotification, troubleLocationTracking, troubleOther);
	    }
	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailMessage);
	    startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}
}
