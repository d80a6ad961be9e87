/*
 * Checks that a call started from ApiTestActivity shows the loading overlay while the backend is
 * busy, prints its result to standard output and hides the overlay again, and that a failing call
 * shows the server's error in a dialog. Standard output is redirected for the run and restored in
 * finally.
 */
package com.tellavio.mobile.start;

import static com.tellavio.mobile.AppDriver.WAIT;
import static com.tellavio.mobile.AppDriver.texts;
import static com.tellavio.mobile.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.ApiTestActivity;
import com.tellavio.mobile.activity.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** ApiTestActivity: a button's call goes to the backend under the overlay; the result or the error shows. */
@RunWith(RobolectricTestRunner.class)
public class ApiTestActivityTest {

	@Test
	public void aCallRunsUnderTheOverlayAndPrintsItsResultOrShowsTheError() throws Exception {
		// Logs in first so the screen's calls have a session to use.
		AppDriver.login("13900000002", "654321", "");
		ApiTestActivity screen = Robolectric.buildActivity(ApiTestActivity.class).setup().get();
		View overlay = screen.findViewById(R.id.vLoding);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The result is printed rather than shown, so System.out is captured; UTF-8 is needed to
		// match the Chinese text.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			// the backend answers one request at a time: holding it keeps the call running
			synchronized (AppDriver.backend) {
				screen.findViewById(R.id.btn_api_20).performClick();
				// The overlay must show while the backend is still held.
				assertTrue(waitFor(() -> overlay.getVisibility() == View.VISIBLE, WAIT));
			}
			// Once the lock is released the call completes and prints the success text.
			assertTrue(waitFor(() -> new String(printed.toByteArray(), StandardCharsets.UTF_8).contains("测试成功"), WAIT));
			assertEquals(View.GONE, overlay.getVisibility());
		} finally {
			// Restored in finally so a failed assertion does not leave later tests writing into
			// the buffer.
			System.setOut(out);
		}

		// This call is refused by the server, and its message shows in a dialog.
		screen.findViewById(R.id.btn_api_2).performClick();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null, WAIT));
		Dialog error = ShadowDialog.getLatestDialog();
		assertTrue(texts(error).contains("用户名或密码错误"));
	}
}
