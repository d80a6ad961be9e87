/*
 * Sets up card-terminal runs. terminal resets the static POS state to the values a new process
 * has, powers off the previous terminal, and pairs a new one registered with AppDriver.posHost.
 * connect and connectAndSignIn then drive a screen's own connection and sign-in to the terminal
 * they are given.
 */
package com.tellavio.mobile.pos;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.ParentActivity;
import com.tellavio.mobile.activity.WelcomeActivity;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.pos.util.ElecPaymentApplicatoin;
import com.tellavio.mobile.pos.util.PosConstants;
import com.tellavio.mobile.pos.util.PosTransactionUtil;
import com.tellavio.mobile.pos.util.PreferenceUtil;

import standin.pos.PosTerminal;

/**
 * Card terminal runs: a fresh terminal paired over Robolectric's Bluetooth, and the app connected to it and signed
 * in through its own flow (ensurePosReady, BluetoothConnectTask, the check, sign-in at the host). Log in first
 * (ApiFacade.paramVersion comes with the login); card payments then go through the screen as usual:
 *   PosTerminal t = PosRun.terminal();
 *   PosRun.connectAndSignIn(activity, t);
 *   t.insertCard(...); ...; t.lastReceipt()
 */
public class PosRun {
	/**
	 * Never reset, so each terminal in one run gets its own name and terminal number; the third
	 * call gives "POS-RUN3" and "20270003".
	 */
	private static int count;
	/**
	 * The terminal paired last; it is powered off before the next one is made, so at most one from
	 * this class stays on.
	 */
	private static PosTerminal last;

	/** The POS statics as a new process has them, and a new terminal (own terminal number) paired. */
	public static PosTerminal terminal() throws Exception {
		AppDriver.backend();
		AppDriver.usePosPreferencesOfThisTest();
		ElecPaymentApplicatoin.sdkManager = null;
		ParentActivity.bluetoothReady = false;
		ParentActivity.connectRequested = false;
		ParentActivity.signedIn = false;
		ParentActivity.storageFull = false;
		WelcomeActivity.firstLaunch = true;
		PosConstants.bluetoothNameValue = "";
		PosTransactionUtil.tag9F03Value = "";
		PosTransactionUtil.tag9F30Value = "";
		// BluetoothConnectTask is reached by its class name, and its static fields are set through
		// AppDriver.setField.
		Class<?> task = Class.forName("com.tellavio.mobile.pos.util.BluetoothConnectTask");
		AppDriver.setField(task, null, "connected", false);
		AppDriver.setField(task, null, "searchAllowed", Boolean.TRUE);
		AppDriver.setField(ParentActivity.class, null, "posSession", null);
		if (last != null) {
			last.powerOff();
		}
		count++;
		PosTerminal t = last = new PosTerminal("POS-RUN" + count, AppDriver.posHost);
		t.terminalNo = String.format("2027%04d", count);
		// The host learns the merchant and terminal numbers before the terminal is paired.
		AppDriver.posHost.register(t.merchantNo, t.terminalNo);
		t.pair();
		return t;
	}

	/** Connects and signs in as a screen does before a card operation; true once signed in. */
	public static boolean connectAndSignIn(ParentActivity a, PosTerminal t) {
		connect(a, t);
		// Returns AppDriver.waitFor's result for ParentActivity.signedIn, with a 20000 ms limit.
		return AppDriver.waitFor(() -> ParentActivity.signedIn, 20000);
	}

	/** Starts the connection as a screen does before a card operation (saved name, no prompt). */
	public static void connect(ParentActivity a, PosTerminal t) {
		PreferenceUtil.putValue(PosConstants.bluetoothNameKey, t.name);
		PreferenceUtil.putValue("checkPrompt", Boolean.TRUE);
		// Parameters are marked as loaded only when the terminal's parameter version equals the
		// one from the login; otherwise the stored flag is left as it was.
		if (t.paramVersion.equals(ApiFacade.paramVersion)) {
			a.getSharedPreferences("msystem", 0).edit().putBoolean("isParameters", true).commit();
		}
		a.ensurePosReady();
	}
}
