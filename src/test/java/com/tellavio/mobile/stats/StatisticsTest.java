/*
 * Tests the manager's statistics screens against the server opened by manager(): order counts by
 * payment method (OrderCountActivity), paged daily business figures with a filter
 * (StatisticsActivity), and the multi-shop card and voucher query (StatisticsPocketActivity and
 * StatisticsResultActivity). order() adds orders with ids starting "T2" to b.seed, and
 * dropAddedOrders removes them after each test. StatisticsPocketActivity keeps shops and
 * checkedShopNos in static fields that outlive any instance, so setup clears them. The paging
 * tests read the screen's private hasMore gate through waitForPage, so they know a page load has
 * ended before scrolling for the next one.
 */
package com.tellavio.mobile.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.ListView;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.OrderCountActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.activity.StatisticsActivity;
import com.tellavio.mobile.activity.StatisticsPocketActivity;
import com.tellavio.mobile.activity.StatisticsResultActivity;
import com.tellavio.mobile.util.DateHelper;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

/** The manager's statistics screens against the stand-in's order store and seed figures. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest extends StatsScreens {
	/**
	 * The server manager() returns; its seed's orders are what the screens total.
	 */
	BackendServer b;

	@Before
	public void start() throws Exception {
		b = manager();
		// The static lists survive from earlier tests and activities; without clearing, a previous
		// run's shops would still be listed here.
		StatisticsPocketActivity.shops.clear();
		StatisticsPocketActivity.checkedShopNos.clear();
	}

	/** Drops the orders a test added, so that other areas' tests see the store as they left it. */
	@After
	public void dropAddedOrders() throws Exception {
		JSONArray orders = b.seed.getJSONArray("orders");
		// Walking backwards keeps the remaining indexes valid while entries are removed.
		for (int i = orders.length() - 1; i >= 0; i--) {
			if (orders.getJSONObject(i).getString("id").startsWith("T2")) {
				orders.remove(i);
			}
		}
	}

	@Test
	public void orderCountShowsTodayThenThePickedDays() throws Exception {
		// Two orders placed 20 days ago. The first is 7.00 in cash. The second totals 30.00, with
		// 25.00 under "channel" and 5.00 under "customerNo".
		order("T2000001", 20, "CASH", "7.00", "channel", "7.00");
		order("T2000002", 20, "CASH&REDPACKET", "30.00", "channel", "25.00").put("customerNo", "5.00");
		OrderCountActivity a = Robolectric.buildActivity(OrderCountActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.lv_datas);
		assertTrue(AppDriver.waitFor(() -> list.getAdapter() != null, WAIT));
		assertEquals(day(0), text(a, R.id.tv_start_dat));
		assertEquals(day(0), text(a, R.id.tv_end_dat));
		// Today's expected total is computed from the seed: successful S001 orders whose time
		// starts with today's date.
		int count = 0;
		double amount = 0;
		JSONArray orders = b.seed.getJSONArray("orders");
		for (int i = 0; i < orders.length(); i++) {
			JSONObject o = orders.getJSONObject(i);
			if (o.getString("shopNo").equals("S001") && o.getString("status").equals("SUCCESS")
					&& o.getString("time").startsWith(day(0))) {
				count++;
				amount += Double.parseDouble(o.getString("totalFee"));
			}
		}
		// Row 5 is the total row: order count, then the summed totalFee with two decimals.
		assertEquals("合计 | " + count + " | " + String.format("%.2f", amount), row(list, 5));

		// Choosing day 20 for both ends limits the query to that day, where the two added orders
		// are the only ones.
		a.findViewById(R.id.tv_start_dat).performClick();
		pick(day(20));
		a.findViewById(R.id.tv_end_dat).performClick();
		pick(day(20));
		assertEquals(day(20), text(a, R.id.tv_start_dat));
		// Picking dates by hand clears the today shortcut.
		assertFalse(a.findViewById(R.id.rl_today).isSelected());
		a.findViewById(R.id.btn_search).performClick();
		// Traced: the total is 7.00+30.00 = 37.00 over 2 orders. The cash row adds each order's
		// channel figure, 7.00+25.00 = 32.00. The red-packet row counts only the second order, at
		// its 5.00.
		assertTrue(AppDriver.waitFor(() -> row(list, 5).equals("合计 | 2 | 37.00"), WAIT));
		assertEquals("现金 | 2 | 32.00", row(list, 0));
		assertEquals("银行卡 | 0 | 0.00", row(list, 1));
		assertEquals("红包 | 1 | 5.00", row(list, 3));
	}

	@Test
	public void businessDataPagesAndTheFilterPicksTheFigures() throws Exception {
		// Total 30.00 with 3.00 under customerNo. It shows as ￥30.00 on day 25 in the default view
		// and as ￥3.00 under the month filter.
		order("T2500001", 25, "CASH&REDPACKET", "30.00", "channel", "27.00").put("customerNo", "3.00");
		StatisticsActivity a = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.order_list);
		// Pages hold 10 rows. Once a page is in and the gate has reopened, scrolling to the last
		// row loads the next page: 10, then 20, then a last page that brings the list to 26, days
		// 0 through 25.
		for (int n = 1; n < 3; n++) {
			assertTrue(waitForPage(a, list, n));
			list.setSelection(list.getAdapter().getCount() - 1);
		}
		assertTrue(AppDriver.waitFor(() -> list.getAdapter().getCount() == 26, WAIT));
		// the last page: the screen loads no more (its gate stays shut), so the list stays at 26
		list.setSelection(list.getAdapter().getCount() - 1);
		// A condition that never holds simply waits 300 ms, which gives any further load time to
		// show before the count is checked.
		AppDriver.waitFor(() -> false, 300);
		assertFalse(hasMore(a));
		assertEquals(26, list.getAdapter().getCount());
		assertEquals(day(0), row(list, 0).split(" ")[0]);
		assertEquals(day(25) + " | 1笔 | ￥30.00", row(list, 25));
		// Day 12 has no orders in the default view. Under the week filter the same day shows one
		// entry at ￥5.00, a figure that comes from the server's seed data.
		assertEquals(day(12) + " | 0笔 | ￥0.00", row(list, 12));

		// A filter restarts paging from page one; filter() pages until the list has more than 20
		// rows.
		filter(a, R.id.layout_week);
		assertEquals("红包发放", text(a, R.id.txt_order_filter));
		assertEquals(day(12) + " | 1笔 | ￥5.00", row(list, 12));
		assertEquals(day(1) + " | 2笔 | ￥8.00", row(list, 1));
		filter(a, R.id.layout_month);
		// One more scroll loads the last page, bringing the count back to 26.
		list.setSelection(list.getAdapter().getCount() - 1);
		assertTrue(AppDriver.waitFor(() -> list.getAdapter().getCount() == 26, WAIT));
		assertEquals(day(25) + " | 1笔 | ￥3.00", row(list, 25));
		assertEquals(day(12) + " | 0笔 | ￥0.00", row(list, 12));
	}

	@Test
	public void failedBusinessLoadOffersReload() throws Exception {
		// The backend is unreachable only for the first load, so the reload started by the
		// dialog's OK runs against a working server and fills the list from today.
		StatisticsActivity a = whileBackendUnreachable(() -> {
			StatisticsActivity started = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
			assertTrue(waitFor(() -> texts(latestDialog()).contains("获取营业数据失败,请点击确定按钮刷新营业数据。"), WAIT));
			return started;
		});
		latestDialog().findViewById(R.id.btn_ok).performClick();
		ListView list = (ListView) a.findViewById(R.id.order_list);
		assertTrue(AppDriver.waitFor(() -> list.getAdapter().getCount() > 0, WAIT));
		assertEquals(day(0), row(list, 0).split(" ")[0]);
	}

	@Test
	public void aFilterPickedWhileAPageLoadsWaitsForIt() throws Exception {
		StatisticsActivity a = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.order_list);
		assertTrue(waitForPage(a, list, 1));
		// While page requests are withheld, scrolling to the end starts page 2: the gate shuts and
		// the progress shows. Sending message 1 by hand closes the progress without adding rows,
		// so the filter can be tapped while that page is still pending.
		holding("statistic/list", () -> {
			list.setSelection(list.getAdapter().getCount() - 1);
			assertTrue(AppDriver.waitFor(() -> !hasMore(a) && a.loadingDialog.isShowing(), WAIT));
			// the list comes to rest: its message 1 closes the progress, and the filter can be tapped
			a.handler.sendEmptyMessage(1);
			assertTrue(AppDriver.waitFor(() -> !a.loadingDialog.isShowing(), WAIT));
			a.findViewById(R.id.layout_filter).performClick();
			latestDialog().findViewById(R.id.layout_week).performClick();
			return null;
		});
		// Once the withheld reply arrives, page 2 is appended in day order (day 10 at index 10).
		// The filter picked during the load has not taken effect; its dialog is still showing.
		assertTrue(AppDriver.waitFor(() -> list.getAdapter().getCount() > 10, WAIT));
		assertEquals(day(0), row(list, 0).split(" ")[0]);
		assertEquals(day(10), row(list, 10).split(" ")[0]);
		// Picking the week filter again now applies it and reloads from page one.
		latestDialog().findViewById(R.id.layout_week).performClick();
		assertTrue(waitForPage(a, list, 1));
		assertEquals("红包发放", text(a, R.id.txt_order_filter));
		assertEquals(day(0), row(list, 0).split(" ")[0]);
	}

	@Test
	public void loadedRowsReachTheListsOnTheMainThread() throws Exception {
		StatisticsActivity business = holding("statistic/list",
				() -> Robolectric.buildActivity(StatisticsActivity.class).setup().get());
		// After holding returns, message 1 is queued but has not run, so the adapter is still
		// empty. idle() runs the main looper and delivers the rows; the same holds for the shop
		// list and the result list below.
		assertTrue(queued(business.handler, 1));
		assertEquals(0, ((ListView) business.findViewById(R.id.order_list)).getAdapter().getCount());
		StatisticsPocketActivity a = holding("shop/list",
				() -> Robolectric.buildActivity(StatisticsPocketActivity.class).setup().get());
		assertTrue(queued(a.handler, 1));
		assertEquals(0, StatisticsPocketActivity.shops.size());
		idle();
		// Three entries: the all-shops entry plus the two real shops.
		assertEquals(3, StatisticsPocketActivity.shops.size());
		// The same range the result test queries, for which the server returns two rows.
		Intent query = new Intent().putExtra("startTime", day(45)).putExtra("endTime", day(2));
		StatisticsResultActivity r = holding("statistic/pocket",
				() -> Robolectric.buildActivity(StatisticsResultActivity.class, query).setup().get());
		assertTrue(queued(r.handler, 1));
		ListView list = (ListView) r.findViewById(R.id.listview);
		assertEquals(0, list.getAdapter().getCount());
		idle();
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void pocketOpenedAgainListsEachShopOnce() throws Exception {
		// Opening the screen a second time must not append the shops again to the static list: it
		// still holds three entries and the same two checked shop numbers.
		pocket();
		StatisticsPocketActivity again = Robolectric.buildActivity(StatisticsPocketActivity.class).setup().get();
		assertTrue(AppDriver.waitFor(() -> again.loadingDialog != null && !again.loadingDialog.isShowing(), WAIT));
		assertEquals(3, StatisticsPocketActivity.shops.size());
		assertEquals("[S001, S002]", StatisticsPocketActivity.checkedShopNos.toString());
	}

	@Test
	public void pocketWithNoSessionSaysTheNetworkFailed() throws Exception {
		whileNoSessionOpens(() -> {
			Robolectric.buildActivity(StatisticsPocketActivity.class).setup();
			assertTrue(waitFor(() -> texts(latestDialog()).contains("网络不可用，请检查网络"), WAIT));
			return null;
		});
	}

	@Test
	public void pocketListsTheShopsAndChecksTheQuery() throws Exception {
		StatisticsPocketActivity a = pocket();
		// Entry 0 is the aggregate entry and the real shops follow it.
		assertEquals("全部店铺", StatisticsPocketActivity.shops.get(0).getShopName());
		assertEquals("一号店", StatisticsPocketActivity.shops.get(1).getShopName());
		assertEquals("[S001, S002]", StatisticsPocketActivity.checkedShopNos.toString());
		// Unchecking entry 0 clears every shop, so the query is refused. Checking shop 1 alone
		// leaves the aggregate off; checking shop 2 as well makes every shop checked and turns the
		// aggregate back on.
		check(a, 0);
		assertFalse(StatisticsPocketActivity.shops.get(1).getActive());
		a.findViewById(R.id.btn_query).performClick();
		assertEquals("请勾选需要查询的店铺", toast());
		check(a, 1);
		assertFalse(StatisticsPocketActivity.shops.get(0).getActive());
		check(a, 2);
		assertTrue(StatisticsPocketActivity.shops.get(0).getActive());

		a.findViewById(R.id.btn_start_time).performClick();
		// A date after today is refused for either end, and each button keeps today's date after
		// its prefix.
		pick(tomorrow());
		assertEquals("起始日期不能大于当前日期", toast());
		assertEquals("从" + day(0), text(a, R.id.btn_start_time));
		a.findViewById(R.id.btn_end_time).performClick();
		pick(tomorrow());
		assertEquals("截止日期最大只能到今天", toast());
		assertEquals("到" + day(0), text(a, R.id.btn_end_time));
		a.findViewById(R.id.btn_query).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(StatisticsResultActivity.class.getName(), started.getComponent().getClassName());
		// Both extras are still today's date, untouched by the refused picks.
		assertEquals(day(0), started.getStringExtra("startTime"));
		assertEquals(day(0), started.getStringExtra("endTime"));
	}

	@Test
	public void pocketResultIsTheServersCardAndVoucherFigures() throws Exception {
		StatisticsPocketActivity a = pocket();
		a.findViewById(R.id.btn_start_time).performClick();
		pick(day(45));
		a.findViewById(R.id.btn_end_time).performClick();
		pick(day(2));
		a.findViewById(R.id.btn_query).performClick();
		Activity r = AppDriver.next(a, WAIT);
		ListView list = (ListView) r.findViewById(R.id.listview);
		assertTrue(AppDriver.waitFor(() -> list.getAdapter().getCount() == 2, WAIT));
		// The header repeats the range, and shows the aggregate name because both shops are
		// checked.
		assertEquals("时间：" + day(45) + "　至　" + day(2), text(r, R.id.tv_time));
		assertEquals("店铺：全部店铺", text(r, R.id.tv_shop));
		assertEquals("【储值卡】 | 已售：800.00　元 | 已用：170.00　元", row(list, 0));
		assertEquals("【兑换券】 | 已售：20　张 | 已用：8　张", row(list, 1));
	}

	@Test
	public void dateRanges() throws Exception {
		// Dates are "yyyy-MM-dd" strings, as day() produces. daysBetween(x, y) gives x minus y in
		// days: "2026-03-31" minus "2026-02-28" is 31, and "2026-02-01" minus "2026-03-01" is -28.
		// Weeks start on Monday; last week starts 7 days before this week, and its end lies 6 days
		// after its start.
		DateHelper h = new DateHelper();
		assertEquals(day(0), h.getToday());
		assertEquals(day(1), h.getYesterday());
		long sinceMonday = h.daysBetween(h.getToday(), h.getThisWeekStart());
		assertTrue(sinceMonday >= 0 && sinceMonday < 7);
		Calendar monday = Calendar.getInstance();
		monday.setTime(h.parseDate(h.getThisWeekStart()));
		assertEquals(Calendar.MONDAY, monday.get(Calendar.DAY_OF_WEEK));
		assertEquals(7, h.daysBetween(h.getThisWeekStart(), h.getLastWeekStart()));
		assertEquals(6, h.daysBetween(h.getLastWeekEnd(), h.getLastWeekStart()));
		assertEquals(-28, h.daysBetween("2026-02-01", "2026-03-01"));
		assertEquals(31, h.daysBetween("2026-03-31", "2026-02-28"));

		// Each shortcut sets both dates and marks only itself as selected.
		OrderCountActivity a = Robolectric.buildActivity(OrderCountActivity.class).setup().get();
		a.findViewById(R.id.rl_preweek).performClick();
		assertEquals(h.getLastWeekStart(), text(a, R.id.tv_start_dat));
		assertEquals(h.getLastWeekEnd(), text(a, R.id.tv_end_dat));
		assertTrue(a.findViewById(R.id.rl_preweek).isSelected());
		assertFalse(a.findViewById(R.id.rl_today).isSelected());
		a.findViewById(R.id.rl_thisweek).performClick();
		assertEquals(h.getThisWeekStart(), text(a, R.id.tv_start_dat));
		assertEquals(day(0), text(a, R.id.tv_end_dat));
		a.findViewById(R.id.rl_yestoday).performClick();
		assertEquals(day(1), text(a, R.id.tv_start_dat));
		assertEquals(day(1), text(a, R.id.tv_end_dat));
	}

	@Test
	public void orderCountLimits() throws Exception {
		OrderCountActivity a = Robolectric.buildActivity(OrderCountActivity.class).setup().get();
		a.findViewById(R.id.tv_end_dat).performClick();
		// The end picker's maximum date is no later than now, so future days cannot be chosen
		// there.
		assertTrue(((DatePickerDialog) latestDialog()).getDatePicker().getMaxDate() <= System.currentTimeMillis());
		pick(day(0));
		a.findViewById(R.id.tv_start_dat).performClick();
		// The span limit: starting at day 32 with the end at today is refused, while day 31 is
		// accepted.
		pick(day(32));
		a.findViewById(R.id.btn_search).performClick();
		assertTrue(AppDriver.waitFor(() -> texts(latestDialog()).contains("最长支持31天查询"), WAIT));
		a.findViewById(R.id.tv_start_dat).performClick();
		pick(day(31));
		a.findViewById(R.id.btn_search).performClick();
		// The accepted search reaches the server with day 31 as its startDate.
		assertTrue(AppDriver.waitFor(() -> b.log.toString().contains("\"startDate\":\"" + day(31) + "\""), WAIT));
		a.findViewById(R.id.tv_end_dat).performClick();
		// An end before the start (day 32 against day 31) is refused with the date-order message.
		pick(day(32));
		a.findViewById(R.id.btn_search).performClick();
		assertTrue(AppDriver.waitFor(() -> texts(latestDialog()).contains("起始日期不能晚于结束日期！"), WAIT));
	}

	@Test
	public void pocketSixMonthLimit() throws Exception {
		StatisticsPocketActivity a = pocket();
		// Each case holds a start, an end and whether the result screen opens. 2024-09-10 to
		// 2025-03-10 is exactly six months and passes. Ending on 2025-03-15 instead, five days
		// over, fails; two years fails; 2025-01-10 to 2025-07-10 passes.
		String[][] cases = { { "2024-09-10", "2025-03-15", "no" },
				{ "2023-01-01", "2025-01-01", "no" }, { "2025-01-10", "2025-07-10", "yes" },
				{ "2024-09-10", "2025-03-10", "yes" } };
		for (String[] c : cases) {
			a.findViewById(R.id.btn_start_time).performClick();
			pick(c[0]);
			a.findViewById(R.id.btn_end_time).performClick();
			pick(c[1]);
			a.findViewById(R.id.btn_query).performClick();
			Intent started = shadowOf(a).getNextStartedActivity();
			// The message names the dates, so a failing case can be identified.
			assertEquals(c[0] + " " + c[1], c[2].equals("yes"), started != null);
			if (started == null) {
				assertEquals("只能查询间隔6个月以内的数据", toast());
			}
		}
	}

	/**
	 * Builds a successful SALES order for S001 placed daysAgo days back, counted in minutes: 20
	 * days is 28800. key and value add one payment figure, such as "channel". Ids must start with
	 * "T2" for dropAddedOrders to remove them.
	 */
	private JSONObject order(String id, int daysAgo, String payMethod, String totalFee, String key, String value)
			throws Exception {
		JSONObject o = new JSONObject().put("id", id).put("shopNo", "S001").put("minutesAgo", daysAgo * 1440)
				.put("receiptNo", "SALES").put("payMethod", payMethod).put("status", "SUCCESS")
				.put("totalFee", totalFee).put(key, value);
		b.seed.getJSONArray("orders").put(o);
		return o;
	}

	/**
	 * Picking a filter closes its dialog and restarts paging; the helper then pages on until the
	 * list passes 20 rows.
	 */
	private static void filter(StatisticsActivity a, int id) {
		a.findViewById(R.id.layout_filter).performClick();
		latestDialog().findViewById(id).performClick();
		ListView list = (ListView) a.findViewById(R.id.order_list);
		assertTrue(AppDriver.waitFor(() -> latestDialog() == null, WAIT));
		for (int n = 1; n < 3; n++) {
			assertTrue(waitForPage(a, list, n));
			list.setSelection(list.getAdapter().getCount() - 1);
		}
		assertTrue(AppDriver.waitFor(() -> list.getAdapter().getCount() > 20, WAIT));
	}

	/** Whether the screen would load a next page (its gate, shut while a page loads and after the last). */
	private static boolean hasMore(StatisticsActivity a) {
		try {
			// Reads the private field by reflection. Failures are wrapped in an AssertionError so
			// lambdas, which cannot throw checked exceptions, can call this.
			return (Boolean) getField(StatisticsActivity.class, a, "hasMore");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits until the first pages (of 10 rows) are in and the screen is done with the last of them: the gate that
	 * lets a scroll to the end load the next page opens only when that load has ended.
	 */
	private static boolean waitForPage(StatisticsActivity a, ListView list, int pages) {
		// Both conditions are needed: with pages = 2 it waits for 20 rows and a reopened gate, so
		// the following scroll starts a load instead of being ignored.
		return AppDriver.waitFor(() -> list.getAdapter().getCount() >= pages * 10 && hasMore(a), WAIT);
	}

	private StatisticsPocketActivity pocket() {
		StatisticsPocketActivity a = Robolectric.buildActivity(StatisticsPocketActivity.class).setup().get();
		// Loading is taken as done when both real shops are checked; the static lists were emptied
		// in start().
		assertTrue(AppDriver.waitFor(() -> StatisticsPocketActivity.checkedShopNos.size() == 2, WAIT));
		return a;
	}

	private static void check(StatisticsPocketActivity a, int i) {
		ListView list = (ListView) a.findViewById(R.id.listview);
		// The checkbox is clicked on a freshly built row view, and idle() runs the main looper so
		// the toggle's effects land before the caller asserts.
		list.getAdapter().getView(i, null, list).findViewById(R.id.shopCheckBox).performClick();
		idle();
	}

	private static String tomorrow() {
		// day(n) is n days before today, so -1 is tomorrow.
		return day(-1);
	}
}
