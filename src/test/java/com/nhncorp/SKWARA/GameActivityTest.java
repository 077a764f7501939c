/*
 * Starts the app the way the launcher does, under Robolectric, and checks that the activity it
 * launches is the one GameActivity.Instance() returns. Other tests call launch() as their setup.
 */
package com.nhncorp.SKWARA;

import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	/** Starts the app as the launcher does: the activity of the manifest's launcher entry. */
	static Activity launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class is taken from the manifest's launcher entry rather than named directly, so a
		// wrong launcher entry makes the test fail.
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	@Test
	public void launcherStartsGameActivityWithItsNativeLibrary() throws Exception {
		Activity activity = launch();
		assertSame(activity, GameActivity.Instance());
		// This runs after onCreate has loaded the game library.
		FacebookAdSupport.Test("started");
	}
}
