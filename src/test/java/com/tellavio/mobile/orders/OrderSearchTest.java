/*
 * Tests the order search screen, which finds orders by order number or member phone and reuses the
 * detail, refund, print and QR flows. start logs in and builds a fresh OrderSearchActivity. search
 * types into the field and taps the search button, and count reads the total label the screen
 * updates after each reply. The tests cover the empty-input toast, counts for matching searches,
 * failure dialogs when no session opens, the QR key retry, and a print followed by a refund from a
 * search result.
 */
package com.tellavio.mobile.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.OrderSearchActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.pos.util.PreferenceUtil;
import com.tellavio.mobile.view.MyListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderSearchTest extends OrderScreens {
	OrderSearchActivity os;

	@Before
	public void start() throws Exception {
		login();
		os = Robolectric.buildActivity(OrderSearchActivity.class).setup().get();
	}

	void search(String text) {
		type(os, R.id.search_content, text);
		tap(os, R.id.btn_search);
	}

	String count() {
		return text(os, R.id.txt_totalCount);
	}

	@Test
	public void searchByOrderNumberOrMemberPhone() throws Exception {
		// The refunded order is 40 days old, yet a phone search still finds it together with the
		// recent one.
		JSONObject old = order("SALES", "CASH&REFUND", "REFUND", "11.00", 40 * 86400).put("customerPhone", "13700000002");
		JSONObject recent = order("SALES", "VIRTUALCARD", "SUCCESS", "22.00", 1).put("customerPhone", "13700000002");
		JSONObject other = order("SALES", "CASH", "SUCCESS", "33.00", 2);
		// Empty input is refused with a toast, and toast() is read at once with no waiting.
		search("");
		assertEquals("查找内容不能为空，请输入订单号或会员手机号", toast());

		search("13700000002");
		assertTrue(AppDriver.waitFor(() -> "共2条记录".equals(count()), WAIT));
		// The rows show newest first: 22.00 (1 second ago), then 11.00 (40 days ago).
		assertEquals("22.00 11.00", rows(os, R.id.order_total_fee));
		search(other.getString("id"));
		assertTrue(AppDriver.waitFor(() -> "共1条记录".equals(count()), WAIT));
		assertEquals("33.00", rows(os, R.id.order_total_fee));
		// A phone with no orders ends in the not-found toast and a count of 0.
		search("13700000009");
		assertTrue(waitToast("对不起，没有对应的订单信息"));
		assertEquals("共0条记录", count());
	}

	@Test
	public void noReplyTakesTheScreensFailurePaths() throws Exception {
		JSONObject paid = order("SALES", "CASH", "SUCCESS", "22.00", 1);
		String failed = "获取数据失败,请点击确定按钮刷新订单数据。";
		assertTrue(whileNoSessionOpens(() -> {
			search(paid.getString("id"));
			return AppDriver.waitFor(() -> messageDialog(failed) != null, WAIT);
		}));
		// OK on the failure dialog retries the search, now with a session, and finds one row.
		tap(view(messageDialog(failed), R.id.btn_ok));
		assertTrue(AppDriver.waitFor(() -> "共1条记录".equals(count()), WAIT));
		// Fetching the detail also needs a session; without one the screen shows the
		// detail-failure toast.
		assertTrue(whileNoSessionOpens(() -> {
			tapRow(os, 0);
			return waitToast("获取订单详情失败，请稍后再试");
		}));

		tapRow(os, 0);
		assertTrue(waitDialogWith(R.id.btn_refund));
		tapInDialog(R.id.btn_refund);
		String noNetwork = os.getString(R.string.network_fail);
		assertTrue(whileNoSessionOpens(() -> {
			password("123456");
			return AppDriver.waitFor(() -> messageDialog(noNetwork) != null, WAIT);
		}));
		tap(view(messageDialog(noNetwork), R.id.btn_ok));
		assertTrue(whileNoSessionOpens(() -> {
			// requestRefund is called directly to send the refund again without going through the
			// dialog.
			os.requestRefund();
			return AppDriver.waitFor(() -> messageDialog(noNetwork) != null, WAIT);
		}));
		assertEquals("SUCCESS", paid.getString("status"));
		assertTrue(whileNoSessionOpens(() -> {
			// A pull on the results reloads the search and meets the same failure dialog.
			OrderListTest.pull((MyListView) list(os));
			return AppDriver.waitFor(() -> messageDialog(failed) != null, WAIT);
		}));
	}

	@Test
	public void unpaidQrOrderWithoutItsKeysOffersToFetchThem() throws Exception {
		JSONObject unpaid = order("SALES", "DLBPAY", "INIT", "20.00", 1);
		search(unpaid.getString("id"));
		assertTrue(AppDriver.waitFor(() -> "共1条记录".equals(count()), WAIT));
		tapRow(os, 0);
		assertTrue(waitDialogWith(R.id.img_dimensional));
		tap(view(lastShowingDialogWith(R.id.img_dimensional), R.id.img_close));
		// With desKey removed, opening the QR detail again fails and offers to fetch the keys. OK
		// fetches them, and the QR shows.
		PreferenceUtil.remove("desKey");
		tapRow(os, 0);
		String retry = "获取二维码相关信息失败,请点击确定按钮重新获取数据。";
		assertTrue(AppDriver.waitFor(() -> messageDialog(retry) != null, WAIT));
		tap(view(messageDialog(retry), R.id.btn_ok));
		assertTrue(waitDialogWith(R.id.img_dimensional));
	}

	@Test
	public void refundAndReprintFromTheSearch() throws Exception {
		// productName is set to 22.00, and the detail shows it as the virtual card fee.
		JSONObject paid = order("SALES", "VIRTUALCARD", "SUCCESS", "22.00", 1).put("productName", "22.00");
		search(paid.getString("id"));
		assertTrue(AppDriver.waitFor(() -> "共1条记录".equals(count()), WAIT));
		tapRow(os, 0);
		assertTrue(waitDialogWith(R.id.txt_order_no));
		Dialog d = lastShowingDialogWith(R.id.txt_order_no);
		assertEquals("储值卡", text(d, R.id.txt_order_payway));
		assertEquals("22.00", text(d, R.id.txt_order_virtual_card_fee));
		// On a paid order btn_cancel reads as print receipt, and btn_refund reads as refund.
		assertEquals("打印小票", text(d, R.id.btn_cancel));
		tap(view(d, R.id.btn_cancel));
		confirmPrint();
		assertTrue(AppDriver.waitFor(() -> !d.isShowing(), WAIT));

		tapRow(os, 0);
		// The new detail must be a different dialog from d, the one closed after printing.
		assertTrue(AppDriver.waitFor(() -> lastShowingDialogWith(R.id.txt_order_no) != null && lastShowingDialogWith(R.id.txt_order_no) != d, WAIT));
		Dialog d2 = lastShowingDialogWith(R.id.txt_order_no);
		assertEquals("退款", text(d2, R.id.btn_refund));
		tap(view(d2, R.id.btn_refund));
		password("123456");
		assertTrue(waitToast("退款成功"));
		assertEquals("REFUND", paid.getString("status"));
	}
}
