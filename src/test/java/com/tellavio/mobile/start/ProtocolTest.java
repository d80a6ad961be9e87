/*
 * Exercises the client side of the backend protocol through ApiFacade and HttpHelper under
 * Robolectric. Before each test the backend is reset with AppDriver.backend() and a consult must
 * succeed. The consult fills ApiFacade's static session fields (isOnline, token, appSecret), which
 * later calls such as listApps and login read. The tests check those fields against the server's
 * own session map and seed, so each assertion ties a client value to server-side state.
 */
package com.tellavio.mobile.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.AppEntry;
import com.tellavio.mobile.domain.ShopInfo;
import com.tellavio.mobile.domain.VersionInfo;
import com.tellavio.mobile.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The wire protocol as HttpHelper speaks it: consult, session calls, NO_COUSULT, a refused login. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	/**
	 * Filled in by the consult in the setup and read back by the first test; JUnit makes a new
	 * test object per test, so each test gets a fresh one.
	 */
	private VersionInfo version = new VersionInfo();

	@Before
	public void consult() throws Exception {
		// Resetting first means every test starts with exactly the one session its own consult
		// opens.
		AppDriver.backend();
		assertTrue(ApiFacade.consult(RuntimeEnvironment.getApplication(), version).isSuccess());
	}

	@Test
	public void consultOpensASessionThatLaterCallsUse() throws Exception {
		assertTrue(ApiFacade.isOnline);
		// The token ApiFacade holds must be a key in the server's session map, which proves the
		// session was opened on the server and not just recorded locally.
		assertTrue(AppDriver.backend.sessions.containsKey(ApiFacade.token));
		assertEquals(AppDriver.backend.publicKey(), ApiFacade.appSecret);
		assertEquals("2", version.getCode());
		assertEquals(AppDriver.backend.baseUrl + "file/cashier-1.1.apk", version.getUrl());

		List<AppEntry> apps = new ArrayList<AppEntry>();
		assertTrue(ApiFacade.listApps(apps).isSuccess());
		// The count comes from the seed, so it follows the seed's app list rather than a fixed
		// number.
		assertEquals(AppDriver.backend.seed.getJSONArray("apps").length(), apps.size());
		assertEquals("com.tellavio.mobile.activity.StatisticsActivity", apps.get(1).getClassName());
	}

	@Test
	public void anUnknownSessionIsConsultedAgainAndTheCallSucceeds() throws Exception {
		String token = ApiFacade.token;
		// Emptying the server's sessions makes the held token unknown. The login can only succeed
		// by consulting again, which is why the token afterwards differs from the saved one.
		AppDriver.backend.sessions.clear();
		List<ShopInfo> shops = new ArrayList<ShopInfo>();
		ApiResponse rs = ApiFacade.login("13900000002", "654321", shops, "", new ArrayList<String>());
		assertTrue(rs.isSuccess());
		assertNotEquals(token, ApiFacade.token);
		assertEquals("S001", ApiFacade.operatorId);
		// The refreshed session carries the account that logged in, matched here by phone.
		assertEquals(AppDriver.backend.sessions.get(ApiFacade.token).account.getString("phone"), "13900000002");
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		List<String> posNumbers = new ArrayList<String>();
		ApiResponse rs = ApiFacade.login("13800000001", "654321", new ArrayList<ShopInfo>(), "", posNumbers);
		assertFalse(rs.isSuccess());
		assertEquals("913", rs.getErrorCode());
		assertEquals("用户名或密码错误", rs.getErrorMsg());
		// A refused login leaves the caller's POS number list untouched.
		assertTrue(posNumbers.isEmpty());
		// The session outlives the refusal but holds no account: it is not removed, only left
		// anonymous.
		assertEquals(null, AppDriver.backend.sessions.get(ApiFacade.token).account);
	}

	@Test
	public void aDeviceWithoutAMobileRadioIsOnlineOnlyOverWifi() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no mobile entry registered, the Wi-Fi entry alone decides availability.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		for (NetworkInfo.State state : new NetworkInfo.State[] { NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED }) {
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
					ConnectivityManager.TYPE_WIFI, 0, true, state));
			// Both states are traced: DISCONNECTED must give false and CONNECTED must give true.
			assertEquals(state == NetworkInfo.State.CONNECTED, HttpHelper.isNetworkAvailable(RuntimeEnvironment.getApplication()));
		}
	}
}
