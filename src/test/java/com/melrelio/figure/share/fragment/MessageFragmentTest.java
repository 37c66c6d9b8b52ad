/*
 * Checks the message tab of MainActivity against actions taken on the test server: praises,
 * favorites, comments and replies by another user each become a row naming who did what, quoting
 * the comment involved and pointing at the image or comment. Rows open the acting user's center or
 * the image's detail, pull to refresh brings in new messages, and scrolling to the end loads the
 * next page of ten. rows leaves out the loading footer, so counts stay right while a page loads.
 */
package com.melrelio.figure.share.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrelio.figure.share.AppTestBase;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.activity.DetailActivity;
import com.melrelio.figure.share.activity.MainActivity;
import com.melrelio.figure.share.activity.OtherUserCenterActivity;
import com.melrelio.figure.share.bean.LoginUser;
import com.melrelio.figure.share.widget.pullrefreshlist.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 22: the message tab draws every kind of message other users' actions make; refresh; paging. */
public class MessageFragmentTest extends AppTestBase {

	private String praise(LoginUser user, int imageId, int commentId) throws Exception {
		// Praises an image or a comment; the id not in use is passed as 0.
		return http("POST", "api/Image/Praise/1/" + user.Id + "?imageId=" + imageId + "&commentId=" + commentId, null);
	}

	private static MainActivity messageTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_view_tab_message).performClick();
		return main;
	}

	private static PullToRefreshListView pull(MainActivity main) {
		return (PullToRefreshListView) main.findViewById(R.id.message_fragment_list);
	}

	private static int rows(ListView list) {
		// getCount includes the loading footer, so it is taken off.
		return list.getCount() - list.getFooterViewsCount();
	}

	@Test
	public void drawsEveryKindOfMessageOpensTheirTargetsAndRefreshes() throws Exception {
		LoginUser alice = loginAs("alice", "13800000001", "secret1");
		LoginUser bob = register("bob", "13800000002", "secret2");
		int lung = publish(alice, "肺部CT");
		int mine = comment(alice, lung, "请大家看看");
		// Bob's five actions on Alice's image and comment, in this order, make the five messages;
		// Alice's own comment makes none.
		praise(bob, lung, 0);
		http("POST", "api/Image/Favorite/1/" + bob.Id + "/" + lung + "/111", null);
		comment(bob, lung, "很清楚");
		reply(bob, lung, mine, "同意");
		praise(bob, 0, mine);

		MainActivity main = messageTab();
		ListView list = pull(main).getRefreshableView();
		waitUntil("the messages", () -> rows(list) == 5);
		// Newest first, so rows run opposite to the actions: the comment praise first, the image
		// praise last.
		String[] doWhat = { "赞了你的评论", "回复了你的评论", "评论了你的图片", "收藏了你的图片", "赞了你的图片" };
		// Quoted: Alice's comment for the comment praise, the reply's text, and Bob's comment; the
		// favorite and the image praise quote nothing.
		String[] comment = { "请大家看看", "同意", "很清楚", null, null };
		for (int i = 0; i < 5; i++) {
			View row = rowAt(list, i);
			assertEquals("bob", textIn(row, R.id.message_item_name));
			assertEquals(doWhat[i], textIn(row, R.id.message_item_do_what));
			assertTrue(textIn(row, R.id.message_item_time).matches("\\d{4}-\\d\\d-\\d\\d"));
			assertEquals(View.GONE, row.findViewById(R.id.message_item_system_msg).getVisibility());
			View quote = row.findViewById(R.id.message_item_comment);
			assertEquals(comment[i] == null ? View.GONE : View.VISIBLE, quote.getVisibility());
			if (comment[i] != null) {
				assertEquals(comment[i], textIn(row, R.id.message_item_comment));
			}
			// Only the reply row shows the comment replied to, in place of the image block.
			boolean reply = i == 1;
			assertEquals(reply ? View.GONE : View.VISIBLE, row.findViewById(R.id.message_item_from).getVisibility());
			assertEquals(reply ? View.VISIBLE : View.GONE, row.findViewById(R.id.message_item_from_user).getVisibility());
			if (!reply) {
				assertEquals("肺部CT", textIn(row, R.id.message_item_describe));
			}
		}
		assertEquals("请大家看看", textIn(rowAt(list, 1), R.id.message_item_from_user_comment));

		// Row 4 is the image praise; its name opens the other user's center with bob's id.
		rowAt(list, 4).findViewById(R.id.message_item_name).performClick();
		Intent user = shadowOf(main).getNextStartedActivity();
		assertEquals(OtherUserCenterActivity.class.getName(), user.getComponent().getClassName());
		assertEquals(bob.Id, user.getStringExtra("id"));
		// The reply's quoted comment opens the image detail, ready to reply.
		rowAt(list, 1).findViewById(R.id.message_item_from_user).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(lung, detail.getIntExtra("id", 0));
		assertTrue(detail.getBooleanExtra("reply", false));

		LoginUser carol = register("carol", "13800000003", "secret3");
		praise(carol, lung, 0);
		pullToRefresh(pull(main));
		// Carol's praise came after the first load, so only the refresh shows it, at the top.
		waitUntil("the refreshed messages", () -> rows(list) == 6 && !pull(main).isRefreshing());
		assertEquals("carol", textIn(rowAt(list, 0), R.id.message_item_name));
	}

	@Test
	public void showsNoDataPagesToTheEndAndMarksDeletedImages() throws Exception {
		MainActivity nobody = messageTab();
		Fragment fragment = null;
		// Found by type, so the check does not rest on the fragment's place in the manager.
		for (Fragment f : nobody.getSupportFragmentManager().getFragments()) {
			if (f instanceof MessageFragment) {
				fragment = f;
			}
		}
		TextView emptyText = (TextView) fragment.getView().findViewById(R.id.empty_view_text);
		waitUntil("the empty text", () -> "没有数据！".equals(emptyText.getText().toString()));

		LoginUser alice = loginAs("alice", "13800000001", "secret1");
		LoginUser bob = register("bob", "13800000002", "secret2");
		int first = publish(alice, "图1");
		praise(bob, first, 0);
		// Eleven images, each praised once, give pages of 10 and 1; the first image is deleted
		// after its praise, so its message stays.
		for (int i = 2; i <= 11; i++) {
			praise(bob, publish(alice, "图" + i), 0);
		}
		http("GET", "api/Image/Delete/" + first, null);

		MainActivity main = messageTab();
		ListView list = pull(main).getRefreshableView();
		waitUntil("page 1", () -> rows(list) == 10);
		// Newest first: page 1 runs from 图11 down to 图2.
		assertEquals("图11", textIn(rowAt(list, 0), R.id.message_item_describe));
		// a pull refresh drops the next page still on its way
		scrollToEnd(list);
		pullToRefresh(pull(main));
		waitUntil("the refresh", () -> !pull(main).isRefreshing());
		// The pause and idle give the late page 2 time to land before the rows are counted.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(10, rows(list));
		scrollToEnd(list);
		// Page 2's one row is the deleted image's message.
		waitUntil("page 2", () -> rows(list) == 11 && list.getFooterViewsCount() == 0);
		View deleted = rowAt(list, 10);
		assertEquals("该图片已被删除！", textIn(deleted, R.id.message_item_describe));
		// Tapping a deleted image's block toasts the same text and opens nothing.
		deleted.findViewById(R.id.message_item_from).performClick();
		assertEquals("该图片已被删除！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
