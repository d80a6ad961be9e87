/*
 * Checks three information screens against the test server after the login in setUp: the about
 * text, the version screen with its download, and the hotline rows. The about lines and the
 * hotline numbers come from the server's seed JSON, so the assertions follow the seed. The hotline
 * test edits the seed in place and restores it in a finally block. The two no-session tests only
 * check that each screen's load ends in the network error dialog.
 */
package com.tellavio.mobile.account;

import static com.tellavio.mobile.account.AccountScreens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.AboutActivity;
import com.tellavio.mobile.activity.ConsultPhoneActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.activity.VersionActivity;
import com.tellavio.mobile.activity.WelcomeActivity;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.AppConstants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** About, Version (with the download by ApkUpdater) and the hotline screen. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

	@Before
	public void setUp() throws Exception {
		assertTrue(logsIn("13900000002", "654321", "S001"));
	}

	@Test
	public void aboutShowsThreeLinesFromTheServer() throws Exception {
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The expected text is built from the seed's "about" array. join(",") gives its quoted
		// items separated by commas; the quotes are stripped and the items are rejoined with
		// newlines, so three items become three lines.
		String expected = String.join("\n", consultedBackend().seed.getJSONArray("about").join(",").replace("\"", "").split(","));
		assertTrue(AppDriver.waitFor(() -> text(a, R.id.tv_about_content).equals(expected), WAIT));
	}

	@Test
	public void aboutWithNoSessionSaysTheNetworkFailed() throws Exception {
		whileNoSessionOpens(() -> {
			Robolectric.buildActivity(AboutActivity.class).setup();
			waitDialog("网络不可用，请检查网络");
			return null;
		});
	}

	@Test
	public void versionOffersTheNewerOneAndDownloadsIt() throws Exception {
		// versionName is static. It is set below the offered version 1.1 so that an update is
		// offered, and it is put back at the end.
		String running = AppConstants.versionName;
		AppConstants.versionName = "1.0";
		// The welcome screen's update request is issued first, so its result is in place when
		// VersionActivity is built.
		ApiFacade.consult(RuntimeEnvironment.getApplication(), WelcomeActivity.updateInfo);
		VersionActivity v = Robolectric.buildActivity(VersionActivity.class).setup().get();
		assertEquals("当前版本1.0", text(v, R.id.tv_current_verion));
		assertEquals("发现新版本1.1", text(v, R.id.tv_new_verion));
		tap(v, R.id.tv_update_version);
		assertEquals(View.VISIBLE, v.findViewById(R.id.mDialog).getVisibility());
		assertEquals("新版本：修复已知问题", text(v, R.id.tv_content));
		tap(v, R.id.btn_ok);
		Intent[] install = new Intent[1];
		// The download runs in the background, so the test polls for the next started activity.
		// The result is kept in a one-element array because the lambda can only assign through an
		// effectively final holder.
		assertTrue(AppDriver.waitFor(() -> (install[0] = shadowOf(v).getNextStartedActivity()) != null, WAIT));
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(Environment.getExternalStorageDirectory(), "samplepay/samplepay.apk");
		assertEquals("file://" + apk, install[0].getData().toString());
		// The saved file must match, byte for byte, the APK the test server serves from
		// stubs/server/file.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/file/cashier-1.1.apk")), Files.readAllBytes(apk.toPath()));
		// The "msystem" preferences keep the version that was running when the update was taken,
		// here "1.0".
		assertEquals("1.0", v.getSharedPreferences("msystem", 0).getString("updataVersion", ""));
		AppConstants.versionName = running;
	}

	@Test
	public void hotlineRowsDialAndADashIsNotDialled() throws Exception {
		ConsultPhoneActivity c = Robolectric.buildActivity(ConsultPhoneActivity.class).setup().get();
		// The rows fill in only after the server replies, so the first row is polled; the second
		// row is then read directly.
		assertTrue(AppDriver.waitFor(() -> text(c, R.id.tv_phone_1).equals("区域热线：0571-88886666"), WAIT));
		assertEquals("全国热线：400-800-1234", text(c, R.id.tv_phone_2));
		tap(c, R.id.ll_phone_2);
		Intent dial = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:400-800-1234", dial.getDataString());

		JSONObject hotline = consultedBackend().seed.getJSONObject("hotline");
		String regional = hotline.getString("regional");
		// With a dash in place of the regional number, the row still shows it, but tapping the row
		// must start no dial intent.
		hotline.put("regional", "—");
		try {
			ConsultPhoneActivity none = Robolectric.buildActivity(ConsultPhoneActivity.class).setup().get();
			assertTrue(AppDriver.waitFor(() -> text(none, R.id.tv_phone_1).equals("区域热线：—"), WAIT));
			tap(none, R.id.ll_phone_1);
			assertNull(shadowOf(none).getNextStartedActivity());
		} finally {
			// The seed object is shared with later tests, so the number is restored even when an
			// assertion fails.
			hotline.put("regional", regional);
		}
	}

	@Test
	public void hotlineWithNoSessionSaysTheNetworkFailed() throws Exception {
		whileNoSessionOpens(() -> {
			Robolectric.buildActivity(ConsultPhoneActivity.class).setup();
			waitDialog("网络不可用，请检查网络");
			return null;
		});
	}
}
