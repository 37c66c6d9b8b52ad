/*
 * Drives the logged-in user's comment list end to end against the test server: it seeds images,
 * comments and replies through the base-class helpers, opens MyCommentsActivity (once through the
 * user tab's intent and otherwise directly), then checks row texts, where a row leads and
 * edit-mode deletion. Each test builds its own server state first and then waits for the list's
 * adapter to reach a count, because rows arrive from HTTP calls rather than at setup. Deletes are
 * checked twice: in the list and again by reading the server's comment APIs.
 */
package com.melrelio.figure.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrelio.figure.share.AppTestBase;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.bean.LoginUser;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 21: my comments from the user tab (comments and replies), opening one, deleting in edit mode. */
public class MyCommentsActivityTest extends AppTestBase {

	/**
	 * All three tests look the list up by the same id, so this helper only casts the found view.
	 */
	private static ListView list(MyCommentsActivity activity) {
		return (ListView) activity.findViewById(R.id.my_view_list);
	}

	@Test
	public void listsCommentsAndRepliesOpensOneAndDeletesInEditMode() throws Exception {
		// Alice is the logged-in user whose comments the screen lists, and bob owns both images,
		// so every row names bob.
		LoginUser alice = loginAs("alice", "13800000001", "secret1");
		LoginUser bob = register("bob", "13800000002", "secret2");
		int knee = publish(bob, "膝关节");
		int hand = publish(bob, "手部");
		comment(alice, knee, "好图");
		// Bob's own comment on the hand image is what alice then replies to, so the reply row can
		// show both texts.
		int bobs = comment(bob, hand, "看这里");
		reply(alice, hand, bobs, "看到了");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_view_tab_user).performClick();
		main.findViewById(R.id.user_fragment_my_comments).performClick();
		// The activity is launched from the intent the tab produced, so the test also covers
		// whatever extras the user tab puts on it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MyCommentsActivity.class.getName(), intent.getComponent().getClassName());
		MyCommentsActivity activity = Robolectric.buildActivity(MyCommentsActivity.class, intent).setup().get();
		ListView list = list(activity);
		waitUntil("my comments", () -> list.getAdapter().getCount() == 2);
		// Newest first: alice's reply came after her comment on the knee image, so the reply is
		// row 0 and the plain comment is row 1.
		View reply = rowAt(list, 0);
		assertEquals("我回复了bob的评论", textIn(reply, R.id.my_comments_item_content));
		assertEquals("看到了", textIn(reply, R.id.my_comments_item_comment));
		assertEquals("看这里", textIn(reply, R.id.my_comments_item_from_user_comment));
		// A reply row hides the head area that a plain comment row shows, and instead shows the
		// comment it answers.
		assertEquals(View.GONE, reply.findViewById(R.id.my_comments_item_head).getVisibility());
		View plain = rowAt(list, 1);
		assertEquals("我评论了bob的图片", textIn(plain, R.id.my_comments_item_content));
		assertEquals("好图", textIn(plain, R.id.my_comments_item_comment));
		assertEquals("膝关节", textIn(plain, R.id.my_image_item_describe));
		// The time must be a full date and time, for example 2024-01-05 09:30:00, not a relative
		// phrase.
		assertTrue(textIn(plain, R.id.my_comments_item_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		// Tapping the quoted comment opens the hand image's detail with the reply flag set.
		reply.findViewById(R.id.my_comments_item_from_user).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(hand, detail.getIntExtra("id", 0));
		assertTrue(detail.getBooleanExtra("reply", false));

		// Outside edit mode the delete button is invisible but still keeps its space, not GONE.
		assertEquals(View.INVISIBLE, plain.findViewById(R.id.my_comments_item_close).getVisibility());
		activity.findViewById(R.id.title_right_btn).performClick();
		assertEquals("完成", ((TextView) activity.findViewById(R.id.title_right_btn_text)).getText().toString());
		// The row is fetched again after the mode switch instead of reusing the earlier view, so
		// the button is the one bound in edit mode.
		rowAt(list, 1).findViewById(R.id.my_comments_item_close).performClick();
		waitUntil("the comment to go", () -> list.getAdapter().getCount() == 1);
		// The server is asked directly, so passing needs a real delete on the server and not just
		// a row taken out of the adapter.
		assertFalse(http("GET", "api/Image/Comments/" + alice.Id + "?pageIndex=1&pageSize=10", null).contains("好图"));
		// The knee image had only alice's comment, so its list on the server must now be an empty
		// JSON array.
		assertEquals("[]", http("GET", "api/Comment/CommentList/" + knee + "?pageIndex=1&pageSize=10&userId=", null));
	}

	/** Two deletes tapped before the first answer remove the two comments tapped. */
	@Test
	public void quickDeletesRemoveTheCommentsTapped() throws Exception {
		LoginUser alice = loginAs("alice", "13800000001", "secret1");
		int knee = publish(register("bob", "13800000002", "secret2"), "膝关节");
		for (String body : new String[] { "一", "二", "三" }) {
			comment(alice, knee, body);
		}
		MyCommentsActivity activity = Robolectric.buildActivity(MyCommentsActivity.class).setup().get();
		ListView list = list(activity);
		waitUntil("my comments", () -> list.getAdapter().getCount() == 3);
		activity.findViewById(R.id.title_right_btn).performClick();
		// The second row's view is held before anything changes. With comments 三, 二, 一 shown
		// newest first, it holds 二. After 三 is deleted, a tap on this held view must still delete
		// 二 and not the row that moved into its place.
		View second = rowAt(list, 1);
		rowAt(list, 0).findViewById(R.id.my_comments_item_close).performClick();
		// The second tap only happens once the server has dropped 三, so it lands while the list
		// may still be rebuilding from the first answer.
		waitOnServer("the first delete", () -> !http("GET", "api/Image/Comments/" + alice.Id + "?pageIndex=1&pageSize=10",
				null).contains("三"));
		second.findViewById(R.id.my_comments_item_close).performClick();
		waitUntil("both to go", () -> list.getAdapter().getCount() == 1);
		// Only the untouched oldest comment may remain.
		assertEquals("一", textIn(rowAt(list, 0), R.id.my_comments_item_comment));
	}

	@Test
	public void showsNoDataAndDeletedImagesAndComments() throws Exception {
		LoginUser alice = loginAs("alice", "13800000001", "secret1");
		// With no comments at all, the empty view must show its no-data text.
		MyCommentsActivity empty = Robolectric.buildActivity(MyCommentsActivity.class).setup().get();
		TextView emptyText = (TextView) empty.findViewById(R.id.empty_view_text);
		waitUntil("the empty text", () -> "没有数据！".equals(emptyText.getText().toString()));

		LoginUser bob = register("bob", "13800000002", "secret2");
		int knee = publish(bob, "膝关节");
		int hand = publish(bob, "手部");
		comment(alice, knee, "好图");
		int bobs = comment(bob, hand, "看这里");
		reply(alice, hand, bobs, "看到了");
		// The knee image and bob's comment are deleted after alice commented, so her two rows now
		// point at things that are gone.
		http("GET", "api/Image/Delete/" + knee, null);
		http("GET", "api/Comment/Delete/" + bobs, null);

		MyCommentsActivity activity = Robolectric.buildActivity(MyCommentsActivity.class).setup().get();
		ListView list = list(activity);
		waitUntil("my comments", () -> list.getAdapter().getCount() == 2);
		// The deleted texts begin with a space, and the assertions keep that space.
		assertEquals(" 该评论已删除！", textIn(rowAt(list, 0), R.id.my_comments_item_from_user_comment));
		View plain = rowAt(list, 1);
		assertEquals(" 该图片已删除！", textIn(plain, R.id.my_image_item_describe));
		// Tapping a row whose image is gone must start no activity.
		plain.findViewById(R.id.my_comments_item_from).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
