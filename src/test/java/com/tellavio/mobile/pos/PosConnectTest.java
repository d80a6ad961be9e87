package com.tellavio.mobile.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.ParentActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.activity.SettingActivity;
import com.tellavio.mobile.pos.util.ElecPaymentApplicatoin;
import com.tellavio.mobile.pos.util.PosConstants;
import com.tellavio.mobile.pos.util.PreferenceUtil;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.pos.PosTerminal;

@RunWith(RobolectricTestRunner.class)
public class PosConnectTest {

	/** The latest dialog if it shows and holds a view of this id; else null. */
	static Dialog dialogWith(int id) {
		Dialog d = AppDriver.latestDialog();
		return d != null && AppDriver.view(d, id) != null ? d : null;
	}

	@Test
	public void connectAsksTheNameChecksAndSignsIn() throws Exception {
		AppDriver.loginAsManager("S001");
		PosTerminal t = PosRun.terminal();
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		a.getSharedPreferences("msystem", 0).edit().putBoolean("isParameters", true).commit();
		PreferenceUtil.putValue(PosConstants.bluetoothNameKey, "");

		assertFalse(a.ensurePosReady());
		Dialog prompt = dialogWith(R.id.checkPrompt);
		prompt.getWindow().findViewById(R.id.btn_ok).performClick();
		assertTrue(AppDriver.waitFor(() -> dialogWith(R.id.et_bluetooth_conent) != null, AppDriver.WAIT));

		Dialog named = dialogWith(R.id.et_bluetooth_conent);
		((EditText) named.getWindow().findViewById(R.id.et_bluetooth_conent)).setText("");
		named.getWindow().findViewById(R.id.btn_bluetooth_ok).performClick();
		assertTrue(AppDriver.waitFor(() -> a.getString(R.string.blueName_not_null).equals(AppDriver.toast()),
				AppDriver.WAIT));
		Dialog again = dialogWith(R.id.et_bluetooth_conent);
		((EditText) again.getWindow().findViewById(R.id.et_bluetooth_conent)).setText(t.name);
		again.getWindow().findViewById(R.id.btn_bluetooth_ok).performClick();

		assertTrue(AppDriver.waitFor(() -> ParentActivity.signedIn, 20000));
		assertEquals(a.getString(R.string.sign_success), AppDriver.toast());
		ElecPaymentApplicatoin app = ElecPaymentApplicatoin.getInstance();
		assertEquals(t.terminalNo, app.getTerminalNo());
		assertEquals(t.merchantNo, app.getMerchantNo());
		assertEquals("1a2b3c4d", app.getBindCode());
		assertEquals(t.sessionToken, app.getSessionToken());
		assertTrue(t.signedIn);
		assertEquals(t.name, PreferenceUtil.getString(PosConstants.bluetoothNameKey));
		byte[] check = t.frames.get(0);
		byte[] tags = { (byte) 0x9f, 0x20, (byte) 0x9f, 0x21, (byte) 0x9f, 0x22, (byte) 0x9f, 0x23, (byte) 0x9f, 0x2f,
				(byte) 0x9f, 0x2e, (byte) 0x9f, 0x24 };
		assertEquals(PosConstants.padWithZeros(""), new String(check, 0, 35, "ISO-8859-1"));
		assertArrayEquals(tags, Arrays.copyOfRange(check, 35, 49));
		assertEquals(100, check.length);

		t.disconnect(a);
		assertTrue(AppDriver.waitFor(() -> dialogWith(R.id.tv_title) != null, AppDriver.WAIT));
		Dialog lost = dialogWith(R.id.tv_title);
		assertEquals("\u84dd\u7259\u8fde\u63a5\u5df2\u7ecf\u65ad\u5f00!",
				AppDriver.text(lost, R.id.tv_title));
		assertFalse(ParentActivity.bluetoothReady);
		Dialog signInProgress = a.progressDialog;
		lost.getWindow().findViewById(R.id.btn_ok).performClick();
		assertTrue(AppDriver.waitFor(() -> ParentActivity.bluetoothReady && t.commands.lastIndexOf("check") > 0, 20000));
		// the app is done with the check's reply: the check's own progress has closed, and no step it starts
		// (parameters) still shows its progress; ending earlier leaves the reply to land in the next test
		assertTrue(AppDriver.waitFor(() -> a.progressDialog != signInProgress && !a.progressDialog.isShowing()
				&& (a.loadingDialog == null || !a.loadingDialog.isShowing()), AppDriver.WAIT));
		assertTrue(dialogWith(R.id.et_bluetooth_conent) == null);
	}
}
