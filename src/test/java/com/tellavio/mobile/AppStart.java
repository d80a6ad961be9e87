/*
 * Walks the app from its launcher screen: after starting the servers it builds WelcomeActivity,
 * lets each screen run its handlers for two seconds, prints its texts and any dialog still
 * showing, then follows the activity it started, stopping when none starts within five seconds.
 */
package com.tellavio.mobile;

import android.app.Activity;
import android.app.Dialog;

import com.tellavio.mobile.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: starts the stand-in servers and the launcher activity under
 * Robolectric with the Application class, and prints what each screen it reaches shows until a
 * screen waits for the user. Not a test (surefire only runs it when named).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppDriver.backend();
		Activity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		while (a != null) {
			// A never-true condition pumps the looper for the full 2000 ms.
			AppDriver.waitFor(() -> false, 2000);
			System.out.println("== " + a.getClass().getSimpleName() + ": "
					+ AppDriver.texts(a.getWindow().getDecorView()));
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing()) {
				System.out.println("   dialog: " + AppDriver.texts(d));
			}
			// null after five seconds without a started activity ends the walk.
			a = AppDriver.next(a, 5000);
		}
		System.out.println("== waiting for the user");
	}
}
