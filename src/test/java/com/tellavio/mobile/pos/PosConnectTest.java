/*
 * Tests the Bluetooth search for the card terminal and the setting screen's connect-and-sign-in
 * flow, against a PosTerminal. task builds a BluetoothConnectTask whose handler records each
 * message's what. taskReceivers lists the broadcast receivers the task still holds, and dialogWith
 * finds the latest dialog by one of its views. The tests check that searches end with their
 * receivers unregistered and that only the named terminal is connected. They also check that a
 * download without storage is refused, and that naming the terminal leads to check, sign-in and
 * reconnection after the link drops.
 */
package com.tellavio.mobile.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.ParentActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.activity.SettingActivity;
import com.tellavio.mobile.pos.util.BluetoothConnectTask;
import com.tellavio.mobile.pos.util.ElecPaymentApplicatoin;
import com.tellavio.mobile.pos.util.PosConstants;
import com.tellavio.mobile.pos.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;

import standin.pos.PosTerminal;

@RunWith(RobolectricTestRunner.class)
public class PosConnectTest {

	/** The latest dialog if it shows and holds a view of this id; else null. */
	static Dialog dialogWith(int id) {
		Dialog d = AppDriver.latestDialog();
		return d != null && AppDriver.view(d, id) != null ? d : null;
	}

	/** A task on the application's context whose messages (what) go to got. */
	static BluetoothConnectTask task(List<Integer> got) {
		// Messages are handled on the main looper, so got is only changed on that thread.
		return new BluetoothConnectTask(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				got.add(m.what);
			}
		});
	}

	/** The receivers a BluetoothConnectTask still has registered for the action. */
	static List<BroadcastReceiver> taskReceivers(String action) {
		List<BroadcastReceiver> found = new ArrayList<>();
		for (BroadcastReceiver r : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action))) {
			// Matching on the class-name prefix also catches the task's nested and anonymous
			// receiver classes.
			if (r.getClass().getName().startsWith(BluetoothConnectTask.class.getName())) {
				found.add(r);
			}
		}
		return found;
	}

	@Test
	public void searchesFindTheTerminalPastANamelessBondedDeviceAndLetGoOfTheirReceivers() throws Exception {
		PosTerminal t = PosRun.terminal();
		// The only bonded device has no name, so the search must get past it to reach the terminal
		// named in the preferences.
		BluetoothDevice nameless = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(nameless).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(nameless)));
		PreferenceUtil.putValue(PosConstants.bluetoothNameKey, t.name);
		// Two runs show the receivers are let go each time; sdkManager is cleared so each run
		// connects anew.
		for (int i = 0; i < 2; i++) {
			ElecPaymentApplicatoin.sdkManager = null;
			List<Integer> got = new ArrayList<>();
			BluetoothConnectTask task = task(got);
			task.execute(new Integer[] { 1 });
			// Waits for a message whose what is 16 and for the search thread to end; the 20 s
			// limit covers a full search.
			assertTrue(AppDriver.waitFor(() -> got.contains(16) && !task.searchThread.isAlive(), 20000));
			assertTrue(ElecPaymentApplicatoin.sdkManager != null);
			// After the search, none of the task's receivers for found devices or discovery end
			// remain.
			assertTrue(taskReceivers(BluetoothDevice.ACTION_FOUND).isEmpty());
			assertTrue(taskReceivers(BluetoothAdapter.ACTION_DISCOVERY_FINISHED).isEmpty());
		}
	}

	@Test
	public void aDeviceBondedDuringASearchIsConnectedOnlyIfItIsTheTerminal() throws Exception {
		PosTerminal t = PosRun.terminal();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
		// No bonded devices and a saved name that no device has keep the search running.
		PreferenceUtil.putValue(PosConstants.bluetoothNameKey, "POS-ELSEWHERE");
		List<Integer> got = new ArrayList<>();
		BluetoothConnectTask task = task(got);
		task.execute(new Integer[] { 1 });
		assertTrue(AppDriver.waitFor(() -> task.searchThread.isAlive(), AppDriver.WAIT));

		// A device bonds mid-search with the terminal's name and address but not the saved name,
		// so it must not be connected.
		BluetoothDevice other = ShadowBluetoothDevice.newInstance(t.address);
		shadowOf(other).setName(t.name);
		shadowOf(other).setBondState(BluetoothDevice.BOND_BONDED);
		Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		bonded.putExtra(BluetoothDevice.EXTRA_DEVICE, other);
		RuntimeEnvironment.getApplication().sendBroadcast(bonded);
		AppDriver.idle();
		assertNull(ElecPaymentApplicatoin.sdkManager);

		// Stopping the task ends the search without message 16 and unregisters its bond-state
		// receiver.
		task.setStopped(true);
		assertTrue(AppDriver.waitFor(() -> !task.searchThread.isAlive(), AppDriver.WAIT));
		assertFalse(got.contains(16));
		assertTrue(taskReceivers(BluetoothDevice.ACTION_BOND_STATE_CHANGED).isEmpty());
	}

	@Test
	public void aDownloadWithoutStorageSaysSo() throws Exception {
		// With external storage unmounted, the task run with 3 ends in the check_sdcard toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Context c = RuntimeEnvironment.getApplication();
		task(new ArrayList<>()).execute(new Integer[] { 3 });
		assertTrue(AppDriver.waitFor(() -> c.getString(R.string.check_sdcard).equals(AppDriver.toast()), AppDriver.WAIT));
	}

	@Test
	public void connectAsksTheNameChecksAndSignsIn() throws Exception {
		AppDriver.loginAsManager("S001");
		PosTerminal t = PosRun.terminal();
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		a.getSharedPreferences("msystem", 0).edit().putBoolean("isParameters", true).commit();
		// An empty saved name makes ensurePosReady return false and show the checkPrompt dialog.
		PreferenceUtil.putValue(PosConstants.bluetoothNameKey, "");

		assertFalse(a.ensurePosReady());
		Dialog prompt = dialogWith(R.id.checkPrompt);
		// OK on the prompt leads to the name dialog.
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

		// The terminal's name starts the connect, check and sign-in; the 20 s limit covers the
		// connection.
		assertTrue(AppDriver.waitFor(() -> ParentActivity.signedIn, 20000));
		assertEquals(a.getString(R.string.sign_success), AppDriver.toast());
		ElecPaymentApplicatoin app = ElecPaymentApplicatoin.getInstance();
		// The sign-in result is kept on the application object: terminal and merchant numbers,
		// bind code and session token.
		assertEquals(t.terminalNo, app.getTerminalNo());
		assertEquals(t.merchantNo, app.getMerchantNo());
		assertEquals("1a2b3c4d", app.getBindCode());
		assertEquals(t.sessionToken, app.getSessionToken());
		assertTrue(t.signedIn);
		// The entered name is saved for later searches.
		assertEquals(t.name, PreferenceUtil.getString(PosConstants.bluetoothNameKey));
		// The first frame sent is the check: 35 bytes of padWithZeros(""), then fourteen tag
		// bytes, 100 bytes in all.
		byte[] check = t.frames.get(0);
		byte[] tags = { (byte) 0x9f, 0x20, (byte) 0x9f, 0x21, (byte) 0x9f, 0x22, (byte) 0x9f, 0x23, (byte) 0x9f, 0x2f,
				(byte) 0x9f, 0x2e, (byte) 0x9f, 0x24 };
		assertEquals(PosConstants.padWithZeros(""), new String(check, 0, 35, "ISO-8859-1"));
		assertArrayEquals(tags, Arrays.copyOfRange(check, 35, 49));
		assertEquals(100, check.length);

		// Dropping the link shows a dialog with a tv_title and clears bluetoothReady.
		t.disconnect(a);
		assertTrue(AppDriver.waitFor(() -> dialogWith(R.id.tv_title) != null, AppDriver.WAIT));
		Dialog lost = dialogWith(R.id.tv_title);
		assertEquals("\u84dd\u7259\u8fde\u63a5\u5df2\u7ecf\u65ad\u5f00!",
				AppDriver.text(lost, R.id.tv_title));
		assertFalse(ParentActivity.bluetoothReady);
		// The sign-in's progress dialog is kept so it can be told apart from the one the reconnect
		// shows.
		Dialog signInProgress = a.progressDialog;
		// OK reconnects: bluetoothReady is set again and a check is sent after the first one.
		lost.getWindow().findViewById(R.id.btn_ok).performClick();
		assertTrue(AppDriver.waitFor(() -> ParentActivity.bluetoothReady && t.commands.lastIndexOf("check") > 0, 20000));
		// the app is done with the check's reply: the check's own progress has closed, and no step it starts
		// (parameters) still shows its progress; ending earlier leaves the reply to land in the next test
		assertTrue(AppDriver.waitFor(() -> a.progressDialog != signInProgress && !a.progressDialog.isShowing()
				&& (a.loadingDialog == null || !a.loadingDialog.isShowing()), AppDriver.WAIT));
		// The reconnect does not ask for the name again.
		assertTrue(dialogWith(R.id.et_bluetooth_conent) == null);
	}
}
