/*
 * Checks the order list's paging, its pull-to-refresh and its filters against orders made in the
 * emptied test shop. OrderScreens.rows skips the header row and joins the order ids from top to
 * bottom, so every expectation is a space-separated id string built with ids or String.join. The
 * screen is driven the way a user drives it: a layout pass and an idle scroll state to reach the
 * end, synthetic touch events to pull, and filter popups tapped one row at a time.
 */
package com.tellavio.mobile.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.OrderActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.view.MyListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderListTest extends OrderScreens {
	OrderActivity oa;

	@Before
	public void start() throws Exception {
		login();
	}

	/**
	 * The activity is built after the test has seeded its orders, and kept in oa so the waiting
	 * lambdas can read its rows.
	 */
	OrderActivity open() {
		oa = Robolectric.buildActivity(OrderActivity.class).setup().get();
		return oa;
	}

	@Test
	public void listShowsTheShopsOrdersNewestFirstInPages() throws Exception {
		List<String> ids = new ArrayList<>();
		// Counting down and inserting at the front leaves ids newest first: order 1, made 1 second
		// ago, comes first and order 12 comes last, the same order the list uses.
		for (int i = 12; i >= 1; i--) {
			ids.add(0, order("SALES", "CASH", "SUCCESS", i + ".00", i).getString("id"));
		}
		String all = String.join(" ", ids);
		// The first load shows ten rows, so twelve orders need a second load to show them all.
		String firstPage = String.join(" ", ids.subList(0, 10));
		open();
		assertTrue(AppDriver.waitFor(() -> rows(oa).length() > 0, WAIT));
		assertEquals(firstPage, rows(oa));

		MyListView l = (MyListView) list(oa);
		// scrolled to the end: every row laid out, the last one in view
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
		// The list is laid out at its full measured height, so the last row is inside the visible
		// area.
		l.layout(0, 0, 480, l.getMeasuredHeight());
		// An idle scroll state with the last row in view makes the screen load the next page.
		// Afterwards all twelve rows show and the end-of-data toast appears.
		l.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(all), WAIT));
		assertTrue(waitToast("已经是最后一页数据"));

		// An order made 0 seconds ago is newer than all twelve, so it goes to the top after the
		// pull.
		JSONObject newest = order("SALES", "CASH", "SUCCESS", "1.00", 0);
		pull(l);
		ids.add(0, newest.getString("id"));
		// The pull reloads from the first page, so only the ten newest show again, with the new
		// order on top.
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(String.join(" ", ids.subList(0, 10))), WAIT));
	}

	@Test
	public void filtersNarrowWhatTheServerReturns() throws Exception {
		// 3 * 86400 and 20 * 86400 seconds put these orders 3 and 20 days back, outside the
		// default day filter.
		JSONObject today = order("SALES", "CASH", "SUCCESS", "1.00", 1);
		JSONObject lastWeek = order("SALES", "CASH", "SUCCESS", "2.00", 3 * 86400);
		JSONObject lastMonth = order("SALES", "CASH", "SUCCESS", "3.00", 20 * 86400);
		JSONObject refunded = order("SALES", "CASH&REFUND", "REFUND", "4.00", 2);
		JSONObject unpaidQr = order("SALES", "DLBPAY", "INIT", "5.00", 3);
		JSONObject red = order("SALES", "CASH&REDPACKET", "SUCCESS", "6.00", 4);
		JSONObject pocket = order("CARD", "VIRTUALCARD", "SUCCESS", "7.00", 5);
		open();
		assertTrue(AppDriver.waitFor(() -> rows(oa).length() > 0, WAIT));
		// The default list leaves out refunded and unpaid orders even from today, so only today,
		// red and pocket show, in order of age (1, 4 and 5 seconds).
		assertEquals(ids(today, red, pocket), rows(oa));

		// The label text changes at once and is read directly, but each filter reloads from the
		// server, so the rows are waited for.
		filter(oa, R.id.layout_filter_day, R.id.layout_week);
		assertEquals("本周", text(oa, R.id.txt_order_filter_day));
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(today, red, pocket, lastWeek)), WAIT));
		filter(oa, R.id.layout_filter_day, R.id.layout_month);
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(today, red, pocket, lastWeek, lastMonth)), WAIT));
		// Setting the day filter back to today means the status filters below start from today's
		// orders only.
		filter(oa, R.id.layout_filter_day, R.id.layout_today);

		filter(oa, R.id.layout_filter_status, R.id.layout_status_refund);
		assertEquals("已退款", text(oa, R.id.txt_order_filter_status));
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(refunded)), WAIT));
		filter(oa, R.id.layout_filter_status, R.id.layout_status_init);
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(unpaidQr)), WAIT));
		// All statuses on today shows all five of today's orders by age (1, 2, 3, 4 and 5
		// seconds), including the refunded and unpaid ones. lastWeek stays out.
		filter(oa, R.id.layout_filter_status, R.id.layout_all_status);
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(today, refunded, unpaidQr, red, pocket)), WAIT));

		filter(oa, R.id.layout_filter_method, R.id.layout_QR_order);
		assertEquals("二维码订单", text(oa, R.id.txt_order_filter_method));
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(unpaidQr)), WAIT));
		filter(oa, R.id.layout_filter_method, R.id.layout_red_pocket);
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(red)), WAIT));
		filter(oa, R.id.layout_filter_method, R.id.layout_pocket_virtual_card);
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(pocket)), WAIT));
		// The virtual card filter also returns the pocket order, which was made with VIRTUALCARD
		// as its pay method.
		filter(oa, R.id.layout_filter_method, R.id.layout_virtual_card);
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(pocket)), WAIT));
		// The all-type filter keeps the all-status setting chosen above, so today's five orders
		// return.
		filter(oa, R.id.layout_filter_method, R.id.layout_all_type);
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(today, refunded, unpaidQr, red, pocket)), WAIT));
	}

	/** Pulls the list down past its header and lets go. */
	static void pull(MyListView l) {
		// Down at y 10, then a move and an up at y 400, 50 ms apart, gives a 390 pixel drag. The
		// events go straight to the list's onTouchEvent and share one down time.
		long t = android.os.SystemClock.uptimeMillis();
		l.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		l.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 400, 0));
		l.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 400, 0));
		// idle lets the queued main-thread work run before the caller checks the rows.
		idle();
	}
}
