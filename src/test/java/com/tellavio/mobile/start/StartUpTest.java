/*
 * Drives WelcomeActivity, the launcher, under Robolectric against a backend reset before each
 * test. welcomeWithOffer starts it and waits for the update offer that the seed's newer version
 * brings. The tests then cancel or accept that offer and check where the app goes next. Routing
 * depends on the "msystem" preferences (initPage1, newVersion, updataVersion) and on a saved
 * oldUser.txt list. POS registration writes shopNo, posTerminalNo and sn into the same
 * preferences, which the launcher then sends in its update check. Seed changes made by a test are
 * undone in finally, because the backend's seed is shared.
 */
package com.tellavio.mobile.start;

import static com.tellavio.mobile.AppDriver.WAIT;
import static com.tellavio.mobile.AppDriver.texts;
import static com.tellavio.mobile.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Gallery;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.BootPageActivity;
import com.tellavio.mobile.activity.LoginActivity;
import com.tellavio.mobile.activity.OldUserActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.activity.WelcomeActivity;
import com.tellavio.mobile.domain.ContactInfo;

import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** WelcomeActivity's start-up: version check, update offer, routing, POS registration; the boot guide. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.backend();
	}

	/**
	 * The file name must match the one the activities read; the tests both seed and inspect the
	 * routing flags through it.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("msystem", Context.MODE_PRIVATE);
	}

	/** Starts the launcher and waits for the update offer the seed's newer version brings. */
	private static WelcomeActivity welcomeWithOffer() {
		// setup() takes the activity through create, start and resume, so the version check starts
		// here. Its reply arrives asynchronously, which is why the offer's visibility is polled.
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		View offer = w.findViewById(R.id.mDialog);
		assertTrue(waitFor(() -> offer.getVisibility() == View.VISIBLE, WAIT));
		return w;
	}

	@Test
	public void firstRunOffersUpdateThenShowsGuideWhoseLastPageOpensLogin() throws Exception {
		WelcomeActivity w = welcomeWithOffer();
		assertEquals("新版本：修复已知问题", AppDriver.text(w, R.id.tv_content));
		w.findViewById(R.id.btn_cancel).performClick();
		// The guide opens only after the offer is dismissed, and the launcher finishes itself, so
		// going back does not return to it.
		Activity boot = AppDriver.next(w, WAIT);
		assertTrue(boot instanceof BootPageActivity);
		assertTrue(w.isFinishing());

		Gallery gallery = boot.findViewById(R.id.bootPageGallery);
		// The guide has four pages. Pages 0 to 2 keep the start button GONE and only page 3 shows
		// it, so the last page is the only way out.
		assertEquals(4, gallery.getAdapter().getCount());
		for (int page = 0; page < 3; page++) {
			View v = gallery.getAdapter().getView(page, null, gallery);
			assertEquals(View.GONE, v.findViewById(R.id.start_btn).getVisibility());
		}
		View last = gallery.getAdapter().getView(3, null, gallery);
		assertEquals(View.VISIBLE, last.findViewById(R.id.start_btn).getVisibility());
		last.findViewById(R.id.start_btn).performClick();
		Intent started = shadowOf(boot).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
		// Pressing start records initPage1 as "1"; the next test sets this same flag to skip the
		// guide. The default "0" makes a missing key fail.
		assertEquals("1", prefs().getString("initPage1", "0"));
		assertTrue(boot.isFinishing());
	}

	@Test
	public void guideSeenRoutesToSavedAccountsOrLogin() throws Exception {
		// With the guide marked as seen and no saved accounts yet, cancelling the offer goes
		// straight to LoginActivity.
		prefs().edit().putString("initPage1", "1").commit();
		WelcomeActivity w = welcomeWithOffer();
		w.findViewById(R.id.btn_cancel).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(w).getNextStartedActivity().getComponent().getClassName());

		List<ContactInfo> users = new ArrayList<ContactInfo>();
		users.add(new ContactInfo("13800000001", "13800000001", "manager", System.currentTimeMillis()));
		// Writes a serialized List<ContactInfo> to oldUser.txt in app-private storage. A second,
		// fresh launcher reads it, and one saved account switches the route to OldUserActivity.
		try (ObjectOutputStream out = new ObjectOutputStream(
				RuntimeEnvironment.getApplication().openFileOutput("oldUser.txt", 0))) {
			out.writeObject(users);
		}
		w = welcomeWithOffer();
		w.findViewById(R.id.btn_cancel).performClick();
		assertEquals(OldUserActivity.class.getName(),
				shadowOf(w).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateOkDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
		WelcomeActivity w = welcomeWithOffer();
		w.findViewById(R.id.btn_ok).performClick();
		Intent[] install = new Intent[1];
		// The download runs off the main thread, so the test polls until an activity is started.
		// The one-element array carries the intent out of the lambda, which can only capture
		// effectively final locals.
		assertTrue(waitFor(() -> (install[0] = shadowOf(w).getNextStartedActivity()) != null, WAIT));
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		// A byte-for-byte match with the served file shows the whole apk arrived, not just a file
		// with that name.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/file/cashier-1.1.apk")),
				Files.readAllBytes(apk.toPath()));
		// newVersion=true marks an update under way, for the next start to confirm.
		assertTrue(prefs().getBoolean("newVersion", false));
	}

	@Test
	public void theNextStartAfterTheUpdateConfirmsItWithTheServer() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Recreates the state the installer leaves behind: the installed version now reads 1.1,
		// while the preferences say the update started from 1.0 with newVersion set and a
		// registered shop, terminal and sn.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
		prefs().edit().putBoolean("newVersion", true).putString("updataVersion", "1.0").putString("shopNo", "S001")
				.putString("posTerminalNo", "10000001").putString("sn", "0388NL196932").commit();
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Activity boot = AppDriver.next(w, WAIT);
		assertTrue(boot instanceof BootPageActivity);
		// The server's S001 record now holds appVersion "2", so the launcher reported the update.
		// newVersion is then cleared so it reports only once; the default true makes a missing key
		// fail.
		assertEquals("2", AppDriver.backend.seed.getJSONArray("shops").getJSONObject(0).getString("appVersion"));
		assertEquals(false, prefs().getBoolean("newVersion", true));
	}

	@Test
	public void cancellingAForcedUpdateClosesTheApp() throws Exception {
		// The seed is shared, so force is reset in finally; leaving it true would make every later
		// offer forced.
		AppDriver.backend.seed.getJSONObject("version").put("force", true);
		try {
			WelcomeActivity w = welcomeWithOffer();
			w.findViewById(R.id.btn_cancel).performClick();
			assertTrue(w.isFinishing());
			// No activity is started: cancelling a forced update ends the app instead of routing.
			assertNull(shadowOf(w).getNextStartedActivity());
		} finally {
			AppDriver.backend.seed.getJSONObject("version").put("force", false);
		}
	}

	@Test
	public void failedCheckOffersRetry() throws Exception {
		// The backend is unreachable only while the launcher starts, so the version check fails
		// and a dialog appears. Once the block returns the backend is back, and pressing the
		// dialog's OK retries the check, which then brings the offer.
		WelcomeActivity w = AppDriver.whileBackendUnreachable(() -> {
			WelcomeActivity started = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null, WAIT));
			return started;
		});
		Dialog retry = ShadowDialog.getLatestDialog();
		assertTrue(texts(retry).contains("温馨提示"));
		retry.findViewById(R.id.btn_ok).performClick();
		View offer = w.findViewById(R.id.mDialog);
		assertTrue(waitFor(() -> offer.getVisibility() == View.VISIBLE, WAIT));
	}

	@Test
	public void posRegistrationQueriesTheMerchantAndSavesTheMachineNumber() throws Exception {
		WelcomeActivity w = welcomeWithOffer();
		// This serial, different from the one used in the update test, makes the server return the
		// merchant and shop asserted below.
		AppDriver.type(w, R.id.et_pos_conent, "0388NL196933");
		w.findViewById(R.id.btn_pos_ok).performClick();
		View result = w.findViewById(R.id.rl_pos_result);
		assertTrue(waitFor(() -> result.getVisibility() == View.VISIBLE, WAIT));
		// The entry form is hidden once the result shows.
		assertEquals(View.GONE, w.findViewById(R.id.rl_pos).getVisibility());
		// Height stays zero until a layout pass, so positions are compared only after the result
		// has been measured.
		assertTrue(waitFor(() -> result.getHeight() > 0, WAIT));
		assertTrue(result.getBottom() <= w.findViewById(R.id.mDialog).getTop());// the offer below, neither covering the other
		assertTrue(texts(result).contains("商户编号:M0001"));
		assertTrue(texts(result).contains("店铺名称:二号店"));

		w.findViewById(R.id.btn_pos_result_ok).performClick();
		// Saving runs after the confirmation returns asynchronously. posTerminalNo is polled, and
		// by then shopNo and sn are expected to hold S002 and the entered serial.
		assertTrue(waitFor(() -> "10000002".equals(prefs().getString("posTerminalNo", "")), WAIT));
		assertEquals("S002", prefs().getString("shopNo", ""));
		assertEquals("0388NL196933", prefs().getString("sn", ""));
		// The update check that follows must carry the newly saved shop number, as the server log
		// shows.
		assertTrue(waitFor(() -> AppDriver.backend.log.toString().contains("pos/checkUpdate {\"shopNo\":\"S002\""), WAIT));
	}
}
