/*
 * Checks the home feed of MainActivity against cases on the test server: ten rows per page, newest
 * first, a next page loaded when the list is scrolled to its end, and pull to refresh starting
 * again from page 1. It also reads the empty-view texts for no data, no network and a failed load.
 * Helpers reach the PullToRefreshListView, its inner ListView and the HomeFragmentAdapter behind
 * the header wrapper. A footer on the list shows a next page is loading, so footer counts tell
 * when paging starts and stops.
 */
package com.melrelio.figure.share.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrelio.figure.share.AppTestBase;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.activity.MainActivity;
import com.melrelio.figure.share.adapter.HomeFragmentAdapter;
import com.melrelio.figure.share.bean.LoginUser;
import com.melrelio.figure.share.widget.pullrefreshlist.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Job 2: the home feed, pulled to refresh and paged to its end; its texts; the paging counters. */
public class HomeFragmentTest extends AppTestBase {

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static PullToRefreshListView pull(MainActivity main) {
		return (PullToRefreshListView) main.findViewById(R.id.home_fragment_list);
	}

	private static ListView list(MainActivity main) {
		return pull(main).getRefreshableView();
	}

	private static HomeFragmentAdapter feed(MainActivity main) {
		return (HomeFragmentAdapter) ((HeaderViewListAdapter) list(main).getAdapter()).getWrappedAdapter();
	}

	/** The home fragment's empty-view text while it is shown, else null. */
	private static String emptyText(MainActivity main) {
		// The home fragment is the first in the manager.
		View home = main.getSupportFragmentManager().getFragments().get(0).getView();
		TextView text = (TextView) home.findViewById(R.id.empty_view_text);
		// the text's parent, not findViewById(empty_view_latyou): the feed rows' image pages use that id too
		return ((View) text.getParent()).isShown() ? text.getText().toString() : null;
	}

	/**
	 * Publishes 病例from up to 病例to in order, so the highest number is newest; each call registers
	 * the same user, so each test calls it once.
	 */
	private LoginUser postCases(int from, int to) throws Exception {
		LoginUser other = register("other", "13900000001", "secret1");
		for (int i = from; i <= to; i++) {
			publish(other, "病例" + i, "骨科:骨折", "GK");
		}
		return other;
	}

	@Test
	public void feedShowsNewestFirstPagesOnScrollAndRefreshes() throws Exception {
		LoginUser other = postCases(1, 12);
		MainActivity main = start();
		// Twelve cases at ten per page: page 1 holds 病例12 down to 病例3.
		waitUntil("page 1", () -> feed(main).getCount() == 10);
		TextView firstRow = (TextView) feed(main).getView(0, null, list(main)).findViewById(R.id.info_item_img_info);
		assertEquals("病例12", firstRow.getText().toString());
		assertEquals("other", feed(main).getItem(0).userName);

		scrollToEnd(list(main));
		// Page 2 appends the remaining two, ending with the oldest case.
		waitUntil("page 2", () -> feed(main).getCount() == 12);
		assertEquals("病例1", feed(main).getItem(11).imageIntroduce);

		publish(other, "病例13", "骨科", "GK");
		// The refresh shows as refreshing at once, then replaces the rows with a fresh page 1
		// rather than adding to them, so the count falls back to 10.
		pullToRefresh(pull(main));
		assertTrue(pull(main).isRefreshing());
		waitUntil("the refreshed page 1", () -> "病例13".equals(feed(main).getItem(0).imageIntroduce));
		assertEquals(10, feed(main).getCount());
		assertFalse(pull(main).isRefreshing());
	}

	/** A pull refresh drops a next page still on its way: page 1 stays, and paging goes on from it. */
	@Test
	public void aPullRefreshDropsTheNextPageStillOnItsWay() throws Exception {
		postCases(1, 12);
		MainActivity main = start();
		ListView list = list(main);
		waitUntil("page 1", () -> feed(main).getCount() == 10);
		scrollToEnd(list);
		// Pulls to refresh while page 2 is still loading.
		pullToRefresh(pull(main));
		waitUntil("the refresh", () -> !pull(main).isRefreshing());
		// The pause and idle let a late page 2 answer arrive; it must be dropped, leaving no
		// footer and only page 1's ten rows.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(10, feed(main).getCount());
		scrollToEnd(list);
		// Paging still works afterwards and fetches page 2 again.
		waitUntil("page 2", () -> feed(main).getCount() == 12);
	}

	@Test
	public void showsNoDataNoNetworkAndErrorTexts() throws Exception {
		MainActivity empty = start();
		// No cases yet, so the feed shows the no-data text.
		waitUntil("the empty feed", () -> "没有数据！".equals(emptyText(empty)));

		postCases(1, 12);
		MainActivity main = start();
		waitUntil("page 1", () -> feed(main).getCount() == 10);

		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Without a network a new activity shows the no-network text at once.
		assertEquals("没有检测到网络连接，请连接网络！", emptyText(start()));
		// A refresh without network shows a dialog and ends within 200 ms, keeping the rows
		// already shown.
		pullToRefresh(pull(main));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(pull(main).isRefreshing());
		assertEquals(10, feed(main).getCount());
		shadowOf(cm).setActiveNetworkInfo(network);

		// a failed next page keeps the rows, shows no error text and stops paging
		server.stop();
		scrollToEnd(list(main));
		waitUntil("the failed page 2", () -> list(main).getFooterViewsCount() == 0);
		assertEquals(10, feed(main).getCount());
		assertNull(emptyText(main));
		scrollToEnd(list(main));
		assertEquals(0, list(main).getFooterViewsCount());

		MainActivity failed = start();
		// A first load that fails, unlike a failed next page, shows the error text.
		waitUntil("the error text", () -> "获取数据失败！".equals(emptyText(failed)));
	}

	@Test
	public void pagesLoadOneAtATimeStopAtAnEmptyPageAndRefreshStartsAgain() throws Exception {
		// 21 cases make pages of 10, 10 and 1, then an empty page 4.
		LoginUser other = postCases(1, 21);
		MainActivity main = start();
		ListView list = list(main);
		waitUntil("page 1", () -> feed(main).getCount() == 10);
		scrollToEnd(list);
		// A second scroll while page 2 loads adds no second footer and starts no second load.
		scrollToEnd(list);
		assertEquals("one load at a time", 1, list.getFooterViewsCount());
		waitUntil("page 2", () -> feed(main).getCount() == 20 && list.getFooterViewsCount() == 0);
		scrollToEnd(list);
		waitUntil("the short page 3", () -> feed(main).getCount() == 21 && list.getFooterViewsCount() == 0);
		scrollToEnd(list);
		assertEquals("a short page is not the end", 1, list.getFooterViewsCount());
		// Page 4 comes back empty, which removes the footer and stops further loads.
		waitUntil("the empty page 4", () -> list.getFooterViewsCount() == 0);
		scrollToEnd(list);
		assertEquals("no more after an empty page", 0, list.getFooterViewsCount());

		publish(other, "病例22", "骨科", "GK");
		pullToRefresh(pull(main));
		// The refresh resets paging, so page 1 again starts at the new 病例22.
		waitUntil("page 1 again", () -> feed(main).getCount() == 10 && "病例22".equals(feed(main).getItem(0).imageIntroduce));
		scrollToEnd(list);
		waitUntil("page 2 again", () -> feed(main).getCount() == 20);
		// Pages 1 and 2 after the refresh hold 病例22 down to 病例3 with no gaps or repeats.
		for (int i = 0; i < 20; i++) {
			assertEquals("病例" + (22 - i), feed(main).getItem(i).imageIntroduce);
		}
	}
}
