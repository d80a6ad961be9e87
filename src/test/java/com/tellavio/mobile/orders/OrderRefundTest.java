/*
 * Tests the order screen's refund, cancel and failure paths. login empties the shop and resets its
 * managerPasswordErrors, and start also resets the static OrderActivity.pwdAttempts, which is
 * shared across tests and screens. open waits both for the rows and for the screen's reload guard,
 * because a reload within 1000 ms of the last one is skipped. whileNoSessionOpens runs a step
 * while no session opens, which drives the screens' error dialogs and toasts.
 */
package com.tellavio.mobile.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.OrderActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.view.MyListView;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Orders;

@RunWith(RobolectricTestRunner.class)
public class OrderRefundTest extends OrderScreens {
	OrderActivity oa;

	@Before
	public void start() throws Exception {
		login();
		// pwdAttempts is static, so without this reset a count left by another test would carry
		// over.
		OrderActivity.pwdAttempts = 0;
	}

	/** Opens the list showing these orders; waits out the second in which the screen skips reloads. */
	void open(JSONObject... shown) {
		oa = Robolectric.buildActivity(OrderActivity.class).setup().get();
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(shown)), WAIT));
		assertTrue(waitPastReloadGuard(oa));
	}

	/** Opens the row's detail and taps its refund button (refund, cancel or refresh by the order). */
	void refundRow(int row) {
		tapRow(oa, row);
		assertTrue(waitDialogWith(R.id.btn_refund));
		tapInDialog(R.id.btn_refund);
	}

	/**
	 * Waits for a showing message dialog whose tv_content matches this text exactly.
	 */
	static boolean waitError(String text) {
		return AppDriver.waitFor(() -> messageDialog(text) != null, WAIT);
	}

	@Test
	public void cancelAnUnpaidOrder() throws Exception {
		// Both orders have an empty pay method and status INIT. gone is older, so it sits below
		// unpaid.
		JSONObject gone = order("SALES", "", "INIT", "8.00", 2);
		JSONObject unpaid = order("SALES", "", "INIT", "9.00", 1);
		open();
		// Unpaid orders show only under the init status filter.
		filter(oa, R.id.layout_filter_status, R.id.layout_status_init);
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(unpaid, gone)), WAIT));
		// On an unpaid order the button cancels it: the order becomes CANCEL and drops out of the
		// filtered list.
		refundRow(0);
		assertTrue(waitToast("成功撤销订单"));
		assertEquals("CANCEL", unpaid.getString("status"));
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(gone)), WAIT));

		tapRow(oa, 0);
		assertTrue(waitDialogWith(R.id.btn_refund));
		// The order is set to CANCEL in the backend data after its dialog has opened, so the tap
		// meets an order that is already cancelled, and the list still ends empty.
		Orders.setStatus(gone, "CANCEL");
		tapInDialog(R.id.btn_refund);
		assertTrue(AppDriver.waitFor(() -> rows(oa).isEmpty(), WAIT));
	}

	@Test
	public void refundAPaidOrderAfterTheManagersPassword() throws Exception {
		// The member's red packet balance before the refund, used below to check that 3.00 comes
		// back.
		JSONObject m = backend.seed.getJSONArray("members").getJSONObject(0);
		String red = m.getString("redPacket");
		// channel carries 7.00 and customerNo carries 3.00 of the 10.00 total. customerPhone ties
		// the order to the member, whose red packet gets the 3.00 back.
		JSONObject paid = order("SALES", "CASH&REDPACKET", "SUCCESS", "10.00", 1).put("channel", "7.00")
				.put("customerNo", "3.00").put("customerPhone", m.getString("phone"));
		open(paid);
		refundRow(0);
		// A wrong password counts one attempt and leaves the order paid.
		password("000000");
		// the count comes with the reply, on the request's thread; the hint follows on the screen's
		assertTrue(AppDriver.waitFor(() -> ((EditText) view(lastShowingDialogWith(R.id.edit_login_pwd),
				R.id.edit_login_pwd)).getHint().toString().contains("2"), WAIT));
		assertEquals(1, OrderActivity.pwdAttempts);
		assertEquals("SUCCESS", paid.getString("status"));
		// The right password refunds the order: its status becomes REFUND, its pay method gains
		// &REFUND, the red packet grows by 3.00, and the attempt count returns to 0.
		password("123456");
		assertTrue(AppDriver.waitFor(() -> rows(oa).isEmpty(), WAIT));
		assertEquals("REFUND", paid.getString("status"));
		assertEquals("CASH&REDPACKET&REFUND", paid.getString("payMethod"));
		assertEquals(new BigDecimal(red).add(new BigDecimal("3.00")).toString(),
				m.getString("redPacket"));
		assertEquals(0, OrderActivity.pwdAttempts);
	}

	@Test
	public void noReplyTakesTheScreensFailurePaths() throws Exception {
		JSONObject paid = order("SALES", "CASH", "SUCCESS", "10.00", 1);
		// The first load on opening already finds no session, so the screen shows a message dialog
		// with empty text. The activity is returned out of the lambda for the rest of the test.
		oa = whileNoSessionOpens(() -> {
			OrderActivity a = Robolectric.buildActivity(OrderActivity.class).setup().get();
			assertTrue(waitError(""));
			return a;
		});
		tap(view(messageDialog(""), R.id.btn_ok));
		// After OK, the all-status filter reloads with a session and shows the paid order.
		filter(oa, R.id.layout_filter_status, R.id.layout_all_status);
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(paid)), WAIT));
		// The reset makes the toast count below count only the toast from the failed detail fetch.
		ShadowToast.reset();
		assertTrue(whileNoSessionOpens(() -> {
			tapRow(oa, 0);
			return AppDriver.waitFor(() -> ShadowToast.shownToastCount() > 0, WAIT);
		}));

		// Here the detail opens with a session. The password confirm, and then a direct
		// requestRefund call, both meet the network failure message, and the order stays SUCCESS.
		refundRow(0);
		String noNetwork = oa.getString(R.string.network_fail);
		assertTrue(whileNoSessionOpens(() -> {
			password("123456");
			return waitError(noNetwork);
		}));
		tap(view(messageDialog(noNetwork), R.id.btn_ok));
		assertTrue(whileNoSessionOpens(() -> {
			oa.requestRefund();
			return waitError(noNetwork);
		}));
		assertEquals("SUCCESS", paid.getString("status"));
		// A pull reload without a session ends in the same empty-text dialog as the first load.
		assertTrue(whileNoSessionOpens(() -> {
			OrderListTest.pull((MyListView) list(oa));
			return waitError("");
		}));
	}

	@Test
	public void threeWrongPasswordsFreezeRefunds() throws Exception {
		JSONObject paid = order("SALES", "CASH", "SUCCESS", "10.00", 1);
		open(paid);
		refundRow(0);
		password("000001");
		// Each wrong password raises the count by one, and the count is waited for because it is
		// updated off the screen's thread. The third wrong password shows the freeze message
		// instead.
		assertTrue(AppDriver.waitFor(() -> OrderActivity.pwdAttempts == 1, WAIT));
		password("000002");
		assertTrue(AppDriver.waitFor(() -> OrderActivity.pwdAttempts == 2, WAIT));
		password("000003");
		assertTrue(waitError("账号退款功能冻结"));
		tap(view(messageDialog("账号退款功能冻结"), R.id.btn_ok));
		// The freeze holds even for the right password, and the order is not refunded.
		refundRow(0);
		password("123456");
		assertTrue(waitError("账号退款功能冻结"));
		assertEquals("SUCCESS", paid.getString("status"));
	}
}
