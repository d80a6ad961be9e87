/*
 * Checks the home screen's tiles under Robolectric: which tiles a manager or waiter sees, adding
 * server apps through the last grid cell, what each tile starts, and the relogin and exit dialogs.
 * home logs in through the app's own calls and opens the screen; grids collects the pager's pages
 * in left-to-right order, and tiles, tap and choose all read or click through it. Tile texts take
 * the form "name |", which tap and the expected strings rely on.
 */
package com.tellavio.mobile.start;

import static com.tellavio.mobile.AppDriver.texts;
import static com.tellavio.mobile.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.HomeActivity;
import com.tellavio.mobile.activity.LoginActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.activity.WebsiteActivity;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.AppEntry;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** HomeActivity: tiles by role and flags, the add cell with the server's apps, opening tiles, relogin, back. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() throws Exception {
		// A fresh backend and this test's own preferences for every test.
		AppDriver.backend();
		AppDriver.usePosPreferencesOfThisTest();
	}

	/** Logs in through the app's own calls as LoginActivity does, then opens home the way it does. */
	private static HomeActivity home(String phone, String password, String shopNo) throws Exception {
		assertTrue(AppDriver.login(phone, password, shopNo).isSuccess());
		// Set by hand because the test skips LoginActivity, which would set it after its own
		// login.
		LoginActivity.loggedIn = true;
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	private static List<GridView> grids(HomeActivity home) {
		List<GridView> grids = new ArrayList<GridView>();
		ViewGroup pager = home.findViewById(R.id.viewpagerLayout);
		// Waits until the pager has built at least one page.
		assertTrue(AppDriver.waitFor(() -> pager.getChildCount() > 0, AppDriver.WAIT));
		for (int i = 0; i < pager.getChildCount(); i++) {
			grids.add((GridView) pager.getChildAt(i).findViewById(R.id.GridView));
		}
		// the pager adds each page at index 0; pages lie left to right
		grids.sort((a, b) -> ((View) a.getParent()).getLeft() - ((View) b.getParent()).getLeft());
		return grids;
	}

	/** The tile names, page after page. */
	private static String tiles(HomeActivity home) {
		StringBuilder sb = new StringBuilder();
		for (GridView grid : grids(home)) {
			// texts renders each tile as "name |", so the joined result reads "a | b |" across
			// pages.
			sb.append(texts(grid)).append(' ');
		}
		return sb.toString().trim();
	}

	private static Intent tap(HomeActivity home, String name) {
		for (GridView grid : grids(home)) {
			for (int i = 0; i < grid.getChildCount(); i++) {
				// Exact match on "name |" so a name that prefixes another does not click the wrong
				// tile.
				if (texts(grid.getChildAt(i)).equals(name + " |")) {
					grid.performItemClick(grid.getChildAt(i), i, 0);
					// Null when the tap started nothing, as for a refused tile.
					return shadowOf(home).getNextStartedActivity();
				}
			}
		}
		throw new AssertionError("no tile " + name + " in " + tiles(home));
	}

	/** Opens the add cell's list once the server's apps are in, ticks the given names, confirms. */
	private static void choose(HomeActivity home, String... names) throws Exception {
		List<GridView> grids = grids(home);
		GridView last = grids.get(grids.size() - 1);
		// The add cell is the last item of the last page.
		int add = last.getAdapter().getCount() - 1;
		Dialog[] list = new Dialog[1];
		// The click is repeated until the list dialog with appList shows, since it opens only once
		// the server's apps are loaded.
		assertTrue(waitFor(() -> {
			last.performItemClick(null, add, 0);
			return (list[0] = ShadowDialog.getLatestDialog()) != null && list[0].findViewById(R.id.appList) != null;
		}, 5000));
		ListView apps = list[0].findViewById(R.id.appList);
		// Builds the list's rows so getChildAt can reach each one.
		shadowOf(apps).populateItems();
		JSONArray server = AppDriver.backend.seed.getJSONArray("apps");
		for (int i = 0; i < server.length(); i++) {
			assertTrue(texts(apps).contains(server.getJSONObject(i).getString("name")));
		}
		for (String name : names) {
			for (int i = 0; i < apps.getChildCount(); i++) {
				// startsWith because a row's text holds more than the app's name.
				if (texts(apps.getChildAt(i)).startsWith(name)) {
					((CheckBox) apps.getChildAt(i).findViewById(R.id.appCheckBox)).setChecked(true);
				}
			}
		}
		// Confirming saves the chosen apps and adds their tiles.
		list[0].findViewById(R.id.addAppBtn).performClick();
	}

	@Test
	public void tilesFollowRoleAndFlags() throws Exception {
		// A manager of S001 sees all six built-in tiles.
		assertEquals("二维码支付 | 预存管理 | 订单管理 | 店员管理 | 数据统计 | 红包规则 |",
				tiles(home("13800000001", "123456", "S001")));
		// With qrPay "0" a waiter sees only order management; the flag is put back in finally.
		AppDriver.backend.seed.getJSONObject("features").put("qrPay", "0");
		try {
			assertEquals("订单管理 |", tiles(home("13900000002", "654321", "")));
		} finally {
			AppDriver.backend.seed.getJSONObject("features").put("qrPay", "1");
		}
	}

	@Test
	public void addCellListsServerAppsAndChosenOnesAreSavedAndOpen() throws Exception {
		HomeActivity home = home("13800000001", "123456", "S001");
		choose(home, "营业数据", "商城");
		// After choosing, the grid shows nine tiles ending with the two chosen apps.
		assertEquals("二维码支付 | 预存管理 | 订单管理 | 店员管理 | 数据统计 | 红包规则 | 会员收款 | 营业数据 | 商城 |",
				tiles(home));
		try (ObjectInputStream in = new ObjectInputStream(home.openFileInput("HomeSelectApp.txt"))) {
			List<AppEntry> saved = (List<AppEntry>) in.readObject();
			// The saved list matches the nine tiles; index 7 is the statistics app.
			assertEquals(9, saved.size());
			assertEquals("statistics", saved.get(7).getKey());
		}

		assertEquals("com.tellavio.mobile.activity.OrderActivity", tap(home, "订单管理").getComponent().getClassName());
		assertEquals("com.tellavio.mobile.activity.StatisticsActivity",
				tap(home, "营业数据").getComponent().getClassName());
		Intent web = tap(home, "商城");
		assertEquals(WebsiteActivity.class.getName(), web.getComponent().getClassName());
		// The mall URL is built from the backend's base URL with the shop number and the
		// operator's phone.
		assertEquals(AppDriver.backend.baseUrl + "file/mall.html?shopNumber=S001&operator=13800000001",
				web.getStringExtra("url"));
		assertEquals("商城", web.getStringExtra("name"));
	}

	@Test
	public void aTileDrawnOnAHiddenAddCellShowsItsBackground() throws Exception {
		GridView grid = grids(home("13900000002", "654321", "")).get(0);
		String[] types = { ApiFacade.lastTradeType, ApiFacade.lastRefundType, ApiFacade.lastBatchType };
		// All three types set to "0" put the screen into the state where the add cell is hidden;
		// the old values are put back in finally.
		ApiFacade.lastTradeType = ApiFacade.lastRefundType = ApiFacade.lastBatchType = "0";
		try {
			// in finance mode with no trade, refund or batch type the add cell is hidden
			assertEquals("1", ApiFacade.COLLECTMONEY_VALUE);
			View add = grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
			assertEquals(View.GONE, add.findViewById(R.id.itembg).getVisibility());
			// The hidden add cell's view is passed back as the recycled view for tile 0, whose
			// background must be made visible again.
			View tile = grid.getAdapter().getView(0, add, grid);
			assertEquals(View.VISIBLE, tile.findViewById(R.id.itembg).getVisibility());
		} finally {
			ApiFacade.lastTradeType = types[0];
			ApiFacade.lastRefundType = types[1];
			ApiFacade.lastBatchType = types[2];
		}
	}

	@Test
	public void managerTileRefusesAWaiter() throws Exception {
		HomeActivity home = home("13900000002", "654321", "");
		choose(home, "营业数据");
		// The tile starts nothing for a waiter; a dialog asking for manager rights shows instead.
		assertEquals(null, tap(home, "营业数据"));
		Dialog refused = ShadowDialog.getLatestDialog();
		assertTrue(texts(refused).contains("该操作需要店长权限!"));
		// Confirming the refusal sends the user to LoginActivity.
		refused.findViewById(R.id.btn_ok).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void lostSessionAsksToLogInAgainAndBackAsksToExit() throws Exception {
		HomeActivity home = home("13900000002", "654321", "");
		// Back does not leave the screen directly but asks to confirm exit; cancel dismisses the
		// dialog.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertTrue(texts(exit).contains("确定要退出吗？"));
		exit.findViewById(R.id.btn_cancel).performClick();
		assertTrue(!exit.isShowing());

		// With no operator or session a newly opened home asks to log in again at once.
		ApiFacade.operatorId = "";
		ApiFacade.sessionId = "";
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Dialog relogin = ShadowDialog.getLatestDialog();
		assertTrue(texts(relogin).contains("请点击确定按钮,重新登录!"));
		relogin.findViewById(R.id.btn_ok).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		// Confirming the relogin starts LoginActivity and finishes the home screen.
		assertTrue(again.isFinishing());
	}
}
