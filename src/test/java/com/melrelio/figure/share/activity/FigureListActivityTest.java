/*
 * Tests paging and empty-state texts of FigureListActivity, which searches posts by the "key"
 * extra. Posts are created through the server, the activity is built under Robolectric, and
 * scrollToEnd triggers further page loads. A footer view counts as a load in progress. emptyText
 * reports the empty view's text only while that view is shown.
 */
package com.melrelio.figure.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrelio.figure.share.AppTestBase;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.adapter.HomeFragmentAdapter;
import com.melrelio.figure.share.bean.LoginUser;
import com.melrelio.figure.share.widget.pullrefreshlist.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The paging counters and texts of FigureListActivity (jobs 3 and 4 end here). */
public class FigureListActivityTest extends AppTestBase {

	private FigureListActivity open(String key) {
		Intent intent = new Intent(app, FigureListActivity.class).putExtra("key", key);
		// Every call builds a new activity, which starts its own search for the key.
		return Robolectric.buildActivity(FigureListActivity.class, intent).setup().get();
	}

	private static ListView list(FigureListActivity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.home_fragment_list)).getRefreshableView();
	}

	private static HomeFragmentAdapter figures(FigureListActivity activity) {
		// The list adds header and footer views, so the wrapped HomeFragmentAdapter is what holds
		// the posts.
		return (HomeFragmentAdapter) ((HeaderViewListAdapter) list(activity).getAdapter()).getWrappedAdapter();
	}

	private static String emptyText(FigureListActivity activity) {
		// Null means the empty view is hidden, in other words the list has rows.
		return activity.findViewById(R.id.base_view_empty).isShown()
				? ((TextView) activity.findViewById(R.id.empty_view_text)).getText().toString() : null;
	}

	@Test
	public void pagesLoadOneAtATimeStopAtAnEmptyPageAndALoginStartsAgain() throws Exception {
		LoginUser other = register("other", "13900000001", "secret1");
		for (int i = 1; i <= 21; i++) {
			publish(other, "骨折" + i, "骨科", "GK");
		}
		// This post does not match "骨折", so 21 posts are expected.
		publish(other, "肺炎", "内科", "NK");
		FigureListActivity activity = open("骨折");
		ListView list = list(activity);
		waitUntil("page 1", () -> figures(activity).getCount() == 10);
		scrollToEnd(list);
		// A second scroll while page 2 is loading starts no other load, so there is still a single
		// footer.
		scrollToEnd(list);
		assertEquals("one load at a time", 1, list.getFooterViewsCount());
		waitUntil("page 2", () -> figures(activity).getCount() == 20 && list.getFooterViewsCount() == 0);
		scrollToEnd(list);
		// Page 3 holds only the 21st post.
		waitUntil("the short page 3", () -> figures(activity).getCount() == 21 && list.getFooterViewsCount() == 0);
		scrollToEnd(list);
		// One row on page 3 still asks for page 4; only a page with no rows ends the paging.
		assertEquals("a short page is not the end", 1, list.getFooterViewsCount());
		waitUntil("the empty page 4", () -> list.getFooterViewsCount() == 0);
		scrollToEnd(list);
		// After the empty page, scrolling starts no load.
		assertEquals("no more after an empty page", 0, list.getFooterViewsCount());

		loginAs("me", "13900000002", "secret2");
		// The LOGIN broadcast reloads the list from page 1 for the newly logged-in user.
		activity.sendBroadcast(new Intent("com.melrelio.figure.share.LOGIN"));
		waitUntil("page 1 again", () -> figures(activity).getCount() == 10);
		scrollToEnd(list);
		waitUntil("page 2 again", () -> figures(activity).getCount() == 20);
		for (int i = 0; i < 20; i++) {
			// Newest first: row 0 is 骨折21 and row 19 is 骨折2.
			assertEquals("骨折" + (21 - i), figures(activity).getItem(i).imageIntroduce);
		}
	}

	@Test
	public void showsNoDataNoNetworkAndErrorTexts() throws Exception {
		FigureListActivity none = open("骨折");
		// No matching posts exist yet, so the empty view shows the "no data" text.
		waitUntil("no data", () -> "没有数据！".equals(emptyText(none)));

		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the no-network text is shown at once, without waiting for a
		// request.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("没有检测到网络连接，请连接网络！", emptyText(open("骨折")));
		// The earlier network info is put back so that later requests can go out.
		shadowOf(cm).setActiveNetworkInfo(network);

		LoginUser other = register("other", "13900000001", "secret1");
		for (int i = 1; i <= 10; i++) {
			publish(other, "骨折" + i, "骨科", "GK");
		}
		FigureListActivity activity = open("骨折");
		waitUntil("page 1", () -> figures(activity).getCount() == 10);
		// From here on every request fails, because the server is stopped.
		server.stop();
		// a failed next page keeps the rows and stops paging; a failed first page shows the error text
		scrollToEnd(list(activity));
		// The failed page 2 removes its footer but keeps the ten rows and leaves the empty view
		// hidden.
		waitUntil("the failed page 2", () -> list(activity).getFooterViewsCount() == 0);
		assertEquals(10, figures(activity).getCount());
		assertNull(emptyText(activity));
		scrollToEnd(list(activity));
		// After a failed page, scrolling starts no further load.
		assertEquals(0, list(activity).getFooterViewsCount());
		FigureListActivity failed = open("骨折");
		// A failed first page shows the error text in the empty view.
		waitUntil("the error text", () -> "数据错误！".equals(emptyText(failed)));
	}
}
