/*
 * Drives the POS binding screen against the test server after a login in shop S001. A serial the
 * server does not accept gets a refusal dialog and leaves the screen open. An accepted serial
 * closes the screen and records the binding in the static fields of ApiFacade, in the Bluetooth
 * name preference, in SettingActivity.payPending and in sn.txt.
 */
package com.tellavio.mobile.account;

import static com.tellavio.mobile.account.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tellavio.mobile.activity.BindingPosActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.activity.SettingActivity;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.pos.util.PosConstants;
import com.tellavio.mobile.pos.util.PreferenceUtil;

import java.io.ObjectInputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** BindingPosActivity: the server checks the serial; the binding is kept in sn.txt and the POS preferences. */
@RunWith(RobolectricTestRunner.class)
public class BindingPosTest {

	@Test
	public void bindsAKnownSerialAndRefusesAnUnknownOne() throws Exception {
		assertTrue(logsIn("13800000001", "123456", "S001"));
		// email and payPending are static and outlive a test, so they are cleared first; the
		// checks after the accepted serial then depend only on this run.
		ApiFacade.email = "";
		SettingActivity.payPending = false;
		BindingPosActivity b = Robolectric.buildActivity(BindingPosActivity.class).setup().get();
		type(b, R.id.posSn, "SN9999999999");
		type(b, R.id.bluetoothName, "POS-0001");
		tap(b, R.id.btn_ok);
		waitDialog("机具号不存在或不属于本店");
		lastShowingDialog().dismiss();
		assertFalse(b.isFinishing());

		// A second well-formed serial is refused with the same dialog as the first.
		type(b, R.id.posSn, "SN0000000002");
		tap(b, R.id.btn_ok);
		waitDialog("机具号不存在或不属于本店");
		lastShowingDialog().dismiss();

		type(b, R.id.posSn, "SN0000000001");
		tap(b, R.id.btn_ok);
		assertTrue(com.tellavio.mobile.AppDriver.waitFor(b::isFinishing, WAIT));
		assertEquals("SN0000000001", ApiFacade.email);
		assertEquals("10000001", ApiFacade.address);
		assertEquals("POS-0001", PreferenceUtil.getString(PosConstants.bluetoothNameKey));
		assertTrue(SettingActivity.payPending);
		try (ObjectInputStream in = new ObjectInputStream(b.openFileInput("sn.txt"))) {
			// sn.txt holds a serialized map keyed by shop number. Its value joins serial,
			// Bluetooth name and the returned merchant number with "=".
			assertEquals("SN0000000001=POS-0001=10000001", ((Map<?, ?>) in.readObject()).get("S001"));
		}
		// These statics are reset so that later tests in the same JVM start unbound.
		SettingActivity.payPending = false;
		ApiFacade.email = "";
		ApiFacade.address = "";
	}

	@Test
	public void aBindingWithNoReplyShowsTheNetworkError() throws Exception {
		assertTrue(logsIn("13800000001", "123456", "S001"));
		BindingPosActivity b = Robolectric.buildActivity(BindingPosActivity.class).setup().get();
		type(b, R.id.posSn, "SN0000000001");
		type(b, R.id.bluetoothName, "POS-0001");
		// The tap runs inside whileNoSessionOpens, so the binding request gets no reply; the
		// screen must then show its network_fail string and stay open.
		whileNoSessionOpens(() -> {
			tap(b, R.id.btn_ok);
			waitDialog(b.getString(R.string.network_fail));
			return null;
		});
		assertFalse(b.isFinishing());
	}
}
