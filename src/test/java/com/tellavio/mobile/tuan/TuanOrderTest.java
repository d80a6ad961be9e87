/*
 * Robolectric tests for the group-buy payment screen (TuanPayActivity) and the coupon-check screen
 * (TuanCheckCodeActivity), run against the BackendServer that TuanScreens.manager() reseeds and
 * logs into at the start of each test. TuanPayActivity opens with extra which=2 for payment or
 * which=1 for records. Each step types into search_content, clicks btn_search, then polls through
 * search, check or toasted until the list, dialog or toast settles and no loading dialog shows.
 * Results are read from the views and from the backend's seed records (payStatus, code status).
 * The backend is shared between tests, so a test that swaps one of its call handlers restores it
 * in finally.
 */
package com.tellavio.mobile.tuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellavio.mobile.activity.BuyDetailsActivity;
import com.tellavio.mobile.activity.ParentActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.activity.TuanCheckCodeActivity;
import com.tellavio.mobile.activity.TuanPayActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** The group-buy orders (payment and records) and the coupon check. */
@RunWith(RobolectricTestRunner.class)
public class TuanOrderTest extends TuanScreens {

	@Test
	public void paymentFindsOrdersConfirmsAPaymentAndRefundsAPaidOrder() throws Exception {
		BackendServer b = manager();
		TuanPayActivity a = open(TuanPayActivity.class, new Intent().putExtra("which", "2"));
		assertEquals("团单支付", text(a, R.id.title_text_center));
		a.findViewById(R.id.btn_search).performClick();
		assertEquals("查找内容不能为空，请输入订单号或会员手机号", toast());

		// 13700000002 has two orders, and row 0 is the unpaid TG0007, which the payment below
		// turns into a paid one; a row's text reads title | price | old price | button |.
		ListView list = search(a, "13700000002", 2);
		assertEquals("共2条记录", count(a));
		assertEquals("双人下午茶套餐 | ￥88 |  ￥128  | 确认支付 |", rowText(list, 0));
		ImageView image = (ImageView) row(list, 0).findViewById(R.id.shop_image);
		// The shop image arrives asynchronously, so the test polls until its bitmap is 240 pixels
		// wide instead of asserting at once.
		assertTrue(waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 240, WAIT));
		assertNull(image.getBackground());
		row(list, 0).findViewById(R.id.btn_pay).performClick();
		assertTrue(texts(latestDialog()).contains("验证码将下发到手机号：  13700000002"));
		tap(view(latestDialog(), R.id.btn_ok));
		assertTrue(toasted(a, "支付成功，验证码已发送到用户手机"));
		// Paying changes the row in place rather than reloading it: the button becomes 退款,
		// payStatus becomes "1" and a code record appears for the order.
		assertEquals("退款", button(list, 0));
		assertEquals("1", seedRecord("groupBuyOrders", "orderCode", "TG0007").getString("payStatus"));
		assertNotNull(seedRecord("groupBuyCodes", "orderCode", "TG0007"));

		search(a, "TG0001", 1);
		assertEquals("共1条记录", count(a));
		assertEquals("退款", button(list, 0));
		// TG0001 is already paid, so its button is 退款 and the refund is sent on the click itself,
		// with no confirm dialog such as the payment has.
		row(list, 0).findViewById(R.id.btn_pay).performClick();
		assertTrue(toasted(a, "退款成功"));
		// The refund reloads the list, so the wait covers the reload: one row marked 已退款 whose
		// button is hidden; payStatus "2" marks the order refunded, and its code 80000001 turns
		// "refunded".
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 1 && rowText(list, 0).contains("已退款") && !loading(a),
				WAIT));
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.btn_pay).getVisibility());
		assertEquals("2", seedRecord("groupBuyOrders", "orderCode", "TG0001").getString("payStatus"));
		assertEquals("refunded", seedRecord("groupBuyCodes", "code", "80000001").getString("status"));

		// A row tap opens the details by the group-buy id (G1001 for order TG0001), whereas the
		// coupon check's 查看详情 passes the order code.
		list.performItemClick(row(list, 0), 0, 0);
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(BuyDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("G1001", details.getStringExtra("id"));
	}

	/**
	 * In records mode the phone's six orders come over more than one page: scrolledTo keeps
	 * scrolling to the last row until six show, and the 已经是最后一页数据 toast confirms no page is left.
	 * state() reads each row, e.g. row 0 unused with a refund button and row 5 awaiting payment.
	 */
	@Test
	public void recordsShowEveryOrderStateOverTwoPages() throws Exception {
		manager();
		TuanPayActivity a = open(TuanPayActivity.class, new Intent().putExtra("which", "1"));
		assertEquals("团单记录", text(a, R.id.title_text_center));
		ListView list = search(a, "13700000001", 6);
		assertTrue(waitFor(() -> toast().equals("已经是最后一页数据"), WAIT));
		assertEquals("共6条记录", count(a));
		assertEquals("未使用 退款", state(list, 0));
		assertEquals("已使用", state(list, 1));
		assertEquals("已退款", state(list, 2));
		assertEquals("已过期", state(list, 3));
		assertEquals("有效期：2025-1-1至2025-6-30",
				text(row(list, 3).findViewById(R.id.txt_expiredtime)));
		assertEquals("已终止", state(list, 4));
		assertEquals("确认支付", state(list, 5));
	}

	/**
	 * Payment mode lists the same six orders with an action only where one applies; the used order
	 * in row 1 is refused with a toast, not a dialog. TG0008 passes the confirm dialog and is then
	 * refused as expired, and an unknown phone gives zero rows and a toast.
	 */
	@Test
	public void payAndRefundStatesShowTheirButtonsAndRefusalsTheirMessages() throws Exception {
		manager();
		TuanPayActivity a = open(TuanPayActivity.class, new Intent().putExtra("which", "2"));
		ListView list = search(a, "13700000001", 6);
		assertEquals("退款", state(list, 0));
		assertEquals("已退款", state(list, 2));
		assertEquals("确认支付", state(list, 5));

		row(list, 1).findViewById(R.id.btn_pay).performClick();
		assertTrue(toasted(a, "操作失败，该订单已经使用"));
		search(a, "TG0008", 1);
		row(list, 0).findViewById(R.id.btn_pay).performClick();
		tap(view(latestDialog(), R.id.btn_ok));
		assertTrue(toasted(a, "支付失败，团购已过期"));
		search(a, "13799999999", 0);
		assertTrue(toasted(a, "对不起，没有对应的订单信息"));
	}

	/**
	 * Each failing request runs inside whileNoSessionOpens. The failed search reports through a
	 * dialog whose OK reloads the list, which then reaches the two orders.
	 */
	@Test
	public void noReplyToASearchAPaymentOrARefundSaysWhy() throws Exception {
		manager();
		TuanPayActivity a = open(TuanPayActivity.class, new Intent().putExtra("which", "2"));
		assertTrue(whileNoSessionOpens(() -> {
			type(a, R.id.search_content, "13700000002");
			a.findViewById(R.id.btn_search).performClick();
			return waitFor(() -> texts(latestDialog()).contains("获取数据失败,请点击确定按钮刷新订单数据。") && !loading(a), WAIT);
		}));
		tap(view(latestDialog(), R.id.btn_ok));
		ListView list = (ListView) a.findViewById(R.id.order_list);
		assertTrue(scrolledTo(list, 2, a));
		row(list, 0).findViewById(R.id.btn_pay).performClick();
		assertTrue(whileNoSessionOpens(() -> {
			tap(view(latestDialog(), R.id.btn_ok));
			return toasted(a, "支付失败，请稍后再试");
		}));
		search(a, "TG0001", 1);
		// The failed payment left a toast with this same text; clearing toasts keeps toasted from
		// matching it before the refund's reply arrives.
		ShadowToast.reset();
		assertTrue(whileNoSessionOpens(() -> {
			row(list, 0).findViewById(R.id.btn_pay).performClick();
			return toasted(a, "支付失败，请稍后再试");
		}));
		// A refund that got no reply leaves TG0001 paid.
		assertEquals("1", seedRecord("groupBuyOrders", "orderCode", "TG0001").getString("payStatus"));
	}

	/**
	 * The groupBuy/orders handler is wrapped so that the search for 13799999999 (no orders) is
	 * held on the backend thread until the second search has been sent, so the first, empty reply
	 * lands after the second search has started.
	 */
	@Test
	public void aSecondSearchWhileThePageLoadsShowsOnlyItsOrders() throws Exception {
		BackendServer b = manager();
		BackendServer.Call orders = b.calls.get("groupBuy/orders");
		CountDownLatch firstHeld = new CountDownLatch(1);
		CountDownLatch secondSent = new CountDownLatch(1);
		b.calls.put("groupBuy/orders", (req, s) -> {
			if (req.getString("keyword").equals("13799999999")) {
				firstHeld.countDown();
				secondSent.await();
			}
			return orders.answer(req, s);
		});
		try {
			// The log length is noted here so that only this test's requests are counted below.
			int logged = b.log.length();
			TuanPayActivity a = open(TuanPayActivity.class, new Intent().putExtra("which", "2"));
			type(a, R.id.search_content, "13799999999");
			a.findViewById(R.id.btn_search).performClick();
			assertTrue(firstHeld.await(WAIT, TimeUnit.MILLISECONDS));
			type(a, R.id.search_content, "13700000002");
			a.findViewById(R.id.btn_search).performClick();
			secondSent.countDown();
			ListView list = (ListView) a.findViewById(R.id.order_list);
			assertTrue(scrolledTo(list, 2, a));
			// For one second, neither the empty reply's toast may show nor more than two
			// groupBuy/orders requests be logged. split with -1 keeps trailing empties, so length
			// minus one is the count: two requests give length 3.
			assertFalse(waitFor(() -> ShadowToast.showedToast("对不起，没有对应的订单信息")
					|| b.log.substring(logged).split("groupBuy/orders", -1).length > 3, 1000));
			assertEquals(2, list.getAdapter().getCount());
			assertTrue(rowText(list, 1).startsWith("周年庆代金券"));
		} finally {
			// The backend's handlers outlive this test, so the original goes back even when an
			// assertion fails.
			b.calls.put("groupBuy/orders", orders);
		}
	}

	/**
	 * Both screens are left with a request in flight to an unreachable backend: the pay screen's
	 * search, and the check screen's use of coupon 80000001, sent by the verified dialog's OK.
	 * Each screen is finished before its reply arrives; 6 and 3 are the what values the helper
	 * waits for on each screen's handler.
	 */
	@Test
	public void aScreenClosedBeforeAFailedReplyShowsNoDialog() throws Exception {
		manager();
		TuanPayActivity pay = open(TuanPayActivity.class, new Intent().putExtra("which", "2"));
		TuanCheckCodeActivity check = open(TuanCheckCodeActivity.class, new Intent());
		check(check, "80000001");
		Dialog verified = latestDialog();
		whileBackendUnreachable(() -> {
			type(pay, R.id.search_content, "13700000002");
			pay.findViewById(R.id.btn_search).performClick();
			closedBeforeTheReply(pay, pay.handler, 6);
			view(verified, R.id.btn_ok).performClick();
			closedBeforeTheReply(check, check.handler, 3);
			return null;
		});
	}

	/** Closes the screen, waits without running its handlers until the reply is queued, then runs them: no dialog shows. */
	private static void closedBeforeTheReply(ParentActivity a, Handler handler, int reply) throws Exception {
		// Finishing comes first so that the screen is already closing when the reply is handled.
		a.finish();
		assertTrue(queued(handler, reply));
		// Waiting until the message has left the queue and loading has ended proves the reply was
		// handled, so the null dialog below is not just an early look.
		assertTrue(waitFor(() -> !handler.hasMessages(reply) && !loading(a), WAIT));
		assertNull(latestDialog());
	}

	/**
	 * The verify dialog's OK (使用) consumes the code. Its cancel (查看详情) opens BuyDetailsActivity
	 * with the order code TG0001 as id.
	 */
	@Test
	public void aCouponCodeIsVerifiedThenConsumed() throws Exception {
		BackendServer b = manager();
		TuanCheckCodeActivity a = open(TuanCheckCodeActivity.class, new Intent());
		a.findViewById(R.id.btn_search).performClick();
		assertEquals("查找内容不能为空，请输入团购验证码", toast());
		check(a, "80000001");
		assertEquals("验券成功 | 此团购为：双人下午茶套餐 | 　使用　 | 查看详情 |", texts(latestDialog()));
		// The dialog is kept so that the later OK tap still reaches it after the details screen
		// has opened.
		Dialog verified = latestDialog();
		tap(view(verified, R.id.btn_cancel));
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals("TG0001", details.getStringExtra("id"));
		BuyDetailsActivity d = open(BuyDetailsActivity.class, details);
		assertTrue(waitFor(() -> text(d, R.id.tuanTitle).equals("双人下午茶套餐"), WAIT));
		tap(view(verified, R.id.btn_ok));
		assertTrue(toasted(a, "操作成功，可以给用户配单"));
		assertEquals("used", seedRecord("groupBuyCodes", "code", "80000001").getString("status"));
	}

	/**
	 * Codes 80000002 to 80000005 are refused as used, refunded, expired and ended, each in a
	 * dialog, and the expired one gives no reason line. An unknown code gives only a toast, so
	 * check(), which waits for a dialog, cannot be used for it.
	 */
	@Test
	public void usedRefundedExpiredEndedAndUnknownCodesAreRefused() throws Exception {
		manager();
		TuanCheckCodeActivity a = open(TuanCheckCodeActivity.class, new Intent());
		check(a, "80000002");
		assertEquals("验券失败 | 您购买的团购已经使用过 | 确定 |", texts(latestDialog()));
		check(a, "80000003");
		assertEquals("验券失败 | 您购买的团购已退款 | 确定 |", texts(latestDialog()));
		check(a, "80000004");
		assertEquals("验券失败 | 确定 |", texts(latestDialog()));
		check(a, "80000005");
		assertEquals("验券失败 | 您购买的团购商家已取消 | 确定 |", texts(latestDialog()));
		// The last dialog is closed by hand because the unknown code is typed without check().
		tap(view(latestDialog(), R.id.btn_ok));
		type(a, R.id.search_content, "99999999");
		a.findViewById(R.id.btn_search).performClick();
		assertTrue(toasted(a, "验证失败，没有对应的验证码"));
	}

	private static void check(TuanCheckCodeActivity a, String code) {
		// The previous dialog is dismissed first, so that the wait below is met by the new dialog
		// and not by the one still showing.
		if (latestDialog() != null) {
			latestDialog().dismiss();
		}
		type(a, R.id.search_content, code);
		a.findViewById(R.id.btn_search).performClick();
		assertTrue(waitFor(() -> latestDialog() != null && !loading(a), WAIT));
	}

	private static ListView search(TuanPayActivity a, String keyword, int rows) {
		ListView list = (ListView) a.findViewById(R.id.order_list);
		type(a, R.id.search_content, keyword);
		a.findViewById(R.id.btn_search).performClick();
		// rows may be 0; the wait then ends once the list is empty and nothing loads.
		assertTrue(scrolledTo(list, rows, a));
		return list;
	}

	private static String count(TuanPayActivity a) {
		return text(a, R.id.txt_totalCount);
	}

	private static String button(ListView list, int i) {
		TextView b = (TextView) row(list, i).findViewById(R.id.btn_pay);
		// A hidden button reads as empty, so state() can tell rows without an action from rows
		// with one.
		return b.getVisibility() == View.VISIBLE ? b.getText().toString() : "";
	}

	/** The old-price text where it tells the state, then the row's button. */
	private static String state(ListView list, int i) {
		String old = text(row(list, i).findViewById(R.id.old_price));
		// An old price such as " ￥128" is dropped; any other text is the row's status. E.g. "未使用"
		// with a visible 退款 gives "未使用 退款", while a price with 确认支付 gives " 确认支付", trimmed to
		// "确认支付".
		return ((old.startsWith(" ￥") ? "" : old) + " " + button(list, i)).trim();
	}
}
