/*
 * Tests the card-terminal jobs the setting screen runs once it is connected. These are sign-in
 * retries, reversals, settlement when the batch is full and resubmitting a refunded order. They
 * also cover printing with a ticket image, program and parameter downloads, and ending a call that
 * rings during an operation. connect() logs in and builds a fresh PosTerminal and SettingActivity
 * before each test. Most tests then connect and sign in through PosRun and count the terminal's
 * commands by code with count(). Host accounts, the host port and network state are changed for
 * one test and restored in finally blocks.
 */
package com.tellavio.mobile.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.ParentActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.activity.SettingActivity;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.Ticket;
import com.tellavio.mobile.pos.util.CommonUtil;
import com.tellavio.mobile.pos.util.ElecPaymentApplicatoin;
import com.tellavio.mobile.pos.util.PosTransactionUtil;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.Orders;
import standin.pos.PhoneLine;
import standin.pos.PosHost;
import standin.pos.PosTerminal;

import com.tellavio.mobile.pos.util.PosConstants;

@RunWith(RobolectricTestRunner.class)
public class PosJobsTest {
	/**
	 * The message of the dialog the screen shows when sign-in fails after its tries; tests find
	 * that dialog by this exact text.
	 */
	static final String SIGN_RETRY = "\u70b9\u51fb\u786e\u5b9a\u6309\u94ae\u91cd\u65b0\u53d1\u8d77\u7b7e\u5230,\u70b9\u51fb\u53d6\u6d88\u6309\u94ae\u5c06\u7ee7\u7eed\u64cd\u4f5c\u3002";
	PosTerminal t;
	SettingActivity a;

	@Before
	public void connect() throws Exception {
		AppDriver.loginAsManager("S001");
		t = PosRun.terminal();
		a = Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/** The latest dialog if it shows with this message (tv_content); else null. */
	static Dialog showing(String content) {
		Dialog d = AppDriver.latestDialog();
		return d != null && AppDriver.view(d, R.id.tv_content) != null
				&& AppDriver.text(d, R.id.tv_content).equals(content) ? d : null;
	}

	int count(String command) {
		// Counts exact matches in the terminal's log of the command codes it has received.
		return Collections.frequency(t.commands, command);
	}

	@Test
	public void signInRetriesThenAsksWhenTheHostDeclinesOrTheNetworkIsDown() throws Exception {
		assertTrue(PosRun.connectAndSignIn(a, t));
		String signRetry = SIGN_RETRY;
		// Removing the account makes the host decline this terminal; the account is kept so it can
		// be put back.
		PosHost.Account account = AppDriver.posHost.terminals.remove(t.merchantNo + "|" + t.terminalNo);
		// signedIn is cleared so that signIn runs again.
		ParentActivity.signedIn = false;
		int before = count("00");
		a.signIn();
		assertTrue(AppDriver.waitFor(() -> showing(signRetry) != null, 20000));
		// Four sign-ins go out before the retry dialog appears.
		assertEquals(4, count("00") - before);
		AppDriver.posHost.terminals.put(t.merchantNo + "|" + t.terminalNo, account);
		// With the account back, OK on the retry dialog signs in.
		showing(signRetry).getWindow().findViewById(R.id.btn_ok).performClick();
		assertTrue(AppDriver.waitFor(() -> ParentActivity.signedIn, 10000));

		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			// With both networks marked disconnected, signIn asks at once without sending any 00.
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type,
					0, true, NetworkInfo.State.DISCONNECTED));
		}
		try {
			before = count("00");
			a.signIn();
			assertTrue(AppDriver.waitFor(() -> showing(signRetry) != null, AppDriver.WAIT));
			assertEquals(0, count("00") - before);
		} finally {
			// The networks are restored in finally, so later tests run connected.
			for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
				shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						type, 0, true, NetworkInfo.State.CONNECTED));
			}
		}
	}

	@Test
	public void aCancelledSignRetryIsOfferedAgainAtTheNextFailure() throws Exception {
		assertTrue(PosRun.connectAndSignIn(a, t));
		AppDriver.posHost.terminals.remove(t.merchantNo + "|" + t.terminalNo);
		// Cancelled twice: each failure offers the retry again, so a cancel does not silence later
		// offers.
		for (int i = 0; i < 2; i++) {
			ParentActivity.signedIn = false;
			a.signIn();
			assertTrue(AppDriver.waitFor(() -> showing(SIGN_RETRY) != null, 20000));
			showing(SIGN_RETRY).getWindow().findViewById(R.id.btn_cancel).performClick();
		}
	}

	@Test
	public void anOrderAlreadyRefundedCountsAsRefundedWithoutResubmitting() throws Exception {
		assertTrue(PosRun.connectAndSignIn(a, t));
		// The pending order number goes into the screen's private field for resubmitOrder to read.
		AppDriver.setField(ParentActivity.class, a, "pendingOrderNumber", "202601010900000001");
		int backendLog = AppDriver.backend.log.length();
		a.resubmitOrder();
		// Only the backend log written after this call is searched, so an earlier order/ticket
		// request does not count.
		assertTrue(AppDriver.waitFor(() -> AppDriver.backend.log.substring(backendLog).contains("order/ticket"), AppDriver.WAIT));
		AppDriver.idle();
		// An order already refunded counts no submit retry.
		assertEquals(0, AppDriver.getField(ParentActivity.class, a, "submitRetryCount"));
		// the refund ticket is printed before the test ends, so no message of this screen reaches the next test
		assertTrue(AppDriver.waitToast(a.getString(R.string.print_success)));
	}

	@Test
	public void aViewPutInTheViewMapSlidesItsPanel() throws Exception {
		Map<Integer, View> views = (Map<Integer, View>) AppDriver.getField(ParentActivity.class, a, "viewMap");
		LinearLayout panel = new LinearLayout(a);
		View view = new View(a);
		panel.addView(view);
		// Putting a view into viewMap starts an animation on the panel that holds it.
		views.put(1, view);
		assertEquals(view, views.get(1));
		assertNotNull(panel.getAnimation());
	}

	@Test
	public void aPendingReversalIsSentBeforeTheNextCardPaymentAndThreeFailuresAsk() throws Exception {
		assertTrue(PosRun.connectAndSignIn(a, t));
		t.leaveReversal("000000000100");
		// The terminal holds a reversal; checkReversal(true) sends it to the host, and the
		// terminal then clears it.
		a.checkReversal(true);
		assertTrue(AppDriver.waitFor(() -> t.pendingReversal == null, 10000));
		// the terminal clears the reversal before the app has the host's reply: wait for the app's toast
		assertTrue(AppDriver.waitFor(() -> a.getString(R.string.reverse_success).equals(AppDriver.toast()),
				AppDriver.WAIT));
		// The host logged the reversal under this merchant and terminal.
		assertTrue(AppDriver.posHost.log.toString().contains("REVERSAL|" + t.merchantNo + "|" + t.terminalNo));

		String reversalRetry = "\u70b9\u51fb\u786e\u5b9a\u7ee7\u7eed\u53d1\u8d77\u51b2\u6b63,\u70b9\u51fb\u53d6\u6d88\u5c06\u5728\u4e0b\u7b14\u5237\u5361\u4ea4\u6613\u524d\u7ee7\u7eed\u51b2\u6b63\u3002";
		t.leaveReversal("000000000200");
		int port = PosConstants.hostPort;
		// The port of a socket that is closed at once has no listener, so every connection to the
		// host fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			PosConstants.hostPort = closed.getLocalPort();
		}
		int before = count("02");
		try {
			a.checkReversal(true);
			assertTrue(AppDriver.waitFor(() -> showing(reversalRetry) != null, 10000));
			// Four reversal commands go out before the retry dialog appears.
			assertEquals(4, count("02") - before);
		} finally {
			PosConstants.hostPort = port;
		}
		// With the port restored, OK sends the reversal again and it clears.
		showing(reversalRetry).getWindow().findViewById(R.id.btn_ok).performClick();
		assertTrue(AppDriver.waitFor(() -> t.pendingReversal == null, 10000));
	}

	/** A card sale as the payment screens start it (op 1), its results going to handler. */
	void sale(Handler handler, String amount, String orderId) {
		ElecPaymentApplicatoin app = ElecPaymentApplicatoin.getInstance();
		// The packet is the hex of the formatted amount, the merchant and terminal numbers, 16 and
		// the order id.
		byte[] packet = CommonUtil.parseHexString(CommonUtil.formatAmountField(amount) + app.getMerchantNo()
				+ app.getTerminalNo() + 16 + orderId);
		// A card is inserted on the terminal before the sale starts.
		t.insertCard("6222020000000000000", "3012", "6222020000000000000=30121010000");
		// The sale starts on a new thread, and its results arrive on handler.
		new Thread(() -> PosTransactionUtil.sendPospResultToPos(a, 1, handler, packet, app.getSdkManager())).start();
	}

	@Test
	public void settlementClearsTheBatchSettlesSignsOutAndSignsIn() throws Exception {
		assertTrue(PosRun.connectAndSignIn(a, t));
		PosHost.Account account = AppDriver.posHost.account(t.merchantNo, t.terminalNo);
		ApiFacade.autoLogin = false;
		// With autoLogin off, the settlement entry only shows a toast.
		a.findViewById(R.id.layout_settlement).performClick();
		assertEquals("\u73b0\u91d1\u7248,\u6682\u4e0d\u652f\u6301\u6b64\u529f\u80fd!", AppDriver.toast());
		ApiFacade.autoLogin = true;

		int[] result = { 0 };
		sale(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				result[0] = m.getData().getInt("result");
			}
		}, "12.00", "202612140000000001");
		// Waits for the first sale's handler to get result 21.
		assertTrue(AppDriver.waitFor(() -> result[0] == 21, 10000));
		// A batch capacity of one leaves no room for the second sale, which goes through the
		// screen's own posHandler. The screen then settles, signs out and signs in again.
		t.batchCapacity = 1;
		int backendLog = AppDriver.backend.log.length();
		sale((Handler) AppDriver.getField(ParentActivity.class, a, "posHandler"), "3.00", "202612140000000002");
		assertTrue(AppDriver.waitFor(() -> count("05") == 1 && count("00") == 2 && t.signedIn && ParentActivity.signedIn, 20000));
		assertTrue(ParentActivity.storageFull);
		// Only the first sale was settled, in one settled batch, and the terminal's batch is empty
		// afterwards.
		assertEquals(1, account.settled.size());
		assertEquals(1, account.settled.get(0).size());
		assertEquals(0, t.batch.size());
		assertTrue(AppDriver.backend.log.substring(backendLog).contains("pos/settle"));
		String host = AppDriver.posHost.log.toString();
		String me = "|" + t.merchantNo + "|" + t.terminalNo + "|";
		// The host logged the settlement line for the single 12.00 sale.
		assertTrue(host.contains("|000001|1|1200 -> 00|1|1200"));
		// In the host log, the settlement comes before the sign-out, and a later sign-in follows
		// it.
		assertTrue(host.indexOf("SETTLE" + me) < host.indexOf("SIGNOUT" + me));
		assertTrue(host.indexOf("SIGNOUT" + me) < host.lastIndexOf("SIGNIN" + me));

		a.findViewById(R.id.layout_settlement).performClick();
		// A settlement started by hand asks for confirmation; OK runs it.
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.btn_ok).performClick();
		assertTrue(AppDriver.waitFor(() -> count("05") == 2 && count("00") == 3 && t.signedIn && ParentActivity.signedIn, 20000));
		assertEquals(2, account.settled.size());
		// Each settlement advances the batch number, so after two it is 3 on both host and
		// terminal.
		assertEquals(3, account.batchNo);
		assertEquals(3, t.batchNo);
	}

	@Test
	public void anOrderIsPrintedWithItsTicketImageAndConfirmed() throws Exception {
		assertTrue(PosRun.connectAndSignIn(a, t));
		Ticket ticket = new Ticket();
		ticket.setTrxType("CASH");
		// The ticket and the screen's current order and number are set through private fields.
		AppDriver.setField(Ticket.class, ticket, "trxAmount", "50.00");
		AppDriver.setField(Ticket.class, ticket, "orderNumber", "202601010900000003");
		AppDriver.setField(Ticket.class, ticket, "redPacketNote", "RP-NOTE");
		AppDriver.setField(Ticket.class, ticket, "ticketImageUrl", AppDriver.backend.baseUrl + "file/tuan1.png");
		AppDriver.setField(ParentActivity.class, a, "currentOrder", ticket);
		AppDriver.setField(ParentActivity.class, a, "orderNumber", "202601010900000003");
		a.printMode = 3;
		// The ticket image is loaded from the backend's file URL before printing.
		a.loadTicketImage();
		int backendLog = AppDriver.backend.log.length();
		a.printOrder("", ticket);
		// Printing ends with order/confirmPrint to the backend; the receipt is checked once that
		// request is seen.
		assertTrue(AppDriver.waitFor(() -> AppDriver.backend.log.substring(backendLog).contains("order/confirmPrint"), 10000));
		assertTrue(t.lastReceipt().contains("50.00"));
		assertTrue(t.lastReceipt().contains("202601010900000003"));
		assertTrue(t.lastReceipt().contains("\u7ea2\u5305\u4f7f\u7528\u8bf4\u660e:RP-NOTE"));
		// The image sent to the terminal matches, byte for byte, the file the backend serves.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/file/tuan1.png")), t.images.get(0));
		// The backend marked the order as printed.
		assertTrue(Orders.find(AppDriver.backend.seed, "202601010900000003").optBoolean("printed"));
	}

	@Test
	public void aNewerProgramInTheAssetsIsSentAndInstalled() throws Exception {
		// An older program version on the terminal makes connect send the newer program from the
		// assets.
		t.programVersion = "POS_V1.0";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PosRun.connect(a, t);
		assertTrue(AppDriver.waitFor(() -> "POS_V1.1".equals(t.programVersion), 20000));
		// the terminal installs before the app has its reply: wait for the app's last step (the success dialog)
		String installed = "\u5b89\u88c5POS\u7a0b\u5e8f\u6210\u529f!";
		assertTrue(AppDriver.waitFor(() -> AppDriver.latestDialog() != null
				&& AppDriver.view(AppDriver.latestDialog(), R.id.tv_title) != null
				&& installed.equals(AppDriver.text(AppDriver.latestDialog(), R.id.tv_title)), AppDriver.WAIT));
		try (InputStream in = a.getAssets().open("POS_V1.1.bin")) {
			assertArrayEquals(in.readAllBytes(), t.program);
		}
		// Some progress dialog reached 100% during the transfer; closed dialogs count too, since
		// getShownDialogs keeps them.
		boolean progress = false;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			progress |= d instanceof ProgressDialog
					&& String.valueOf(shadowOf((ProgressDialog) d).getMessage()).endsWith("100%");
		}
		assertTrue(progress);
		// The installed file's name is saved in the msystem preferences.
		assertEquals("POS_V1.1.bin", a.getSharedPreferences("msystem", 0).getString("binName", ""));
		assertEquals(installed, AppDriver.text(ShadowDialog.getLatestDialog(), R.id.tv_title));
	}

	@Test
	public void olderParametersAreDownloadedWrittenAndNotified() throws Exception {
		// An older parameter version makes the sign-in download the TMS parameters and write them
		// to the terminal.
		t.paramVersion = "20250101";
		assertTrue(PosRun.connectAndSignIn(a, t));
		assertEquals("20260101", t.paramVersion);
		assertEquals(AppDriver.tms.params, t.params);
		// The TMS is told of the new version for this terminal only later, hence the wait.
		assertTrue(AppDriver.waitFor(() -> "20260101".equals(AppDriver.tms.confirmed.get(t.terminalNo)), AppDriver.WAIT));
		assertTrue(a.getSharedPreferences("msystem", 0).getBoolean("isParameters", false));
	}

	@Test
	public void aCallRingingDuringAPosOperationIsEnded() throws Exception {
		assertTrue(PosRun.connectAndSignIn(a, t));
		PhoneLine line = new PhoneLine();
		// Once the phone line is installed, a ringing call reaches the app.
		line.install();
		ParentActivity.signedIn = false;
		a.signIn();
		line.ring("13912345678");
		// A call that rings while signIn runs is ended once.
		assertEquals(1, line.ended);
		assertTrue(AppDriver.waitFor(() -> ParentActivity.signedIn, 10000));
		line.ring("13912345678");
		// After sign-in, a second call is not ended, so the count stays at 1.
		assertEquals(1, line.ended);
	}
}
