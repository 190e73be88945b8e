/*
 * Launches the app's entry screen under Robolectric without naming its class. The launcher intent
 * is resolved through the package manager, and the resolved class is built and set up. The row
 * count of its list is then printed.
 */
package com.ixsaro.android.coreweatheralert;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric, the app's host, launches the activity that the launcher intent resolves
 * to and prints what it shows. Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void launch() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// resolveActivity returns null when no activity in the package declares the main action
		// with the launcher category, and the next line would then throw.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
		// The launched screen must contain a ListView with the platform list id, or the adapter
		// count below throws.
		ListView list = activity.findViewById(android.R.id.list);
		System.out.println("Launched " + activityClass.getSimpleName() + ": " + activity.getTitle() + ", "
				+ list.getAdapter().getCount() + " stored alert(s)");
	}
}
