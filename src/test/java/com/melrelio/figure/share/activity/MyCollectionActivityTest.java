/*
 * Tests MyCollectionActivity against the test server. Favorites made through the API appear newest
 * first with author and description, and edit mode removes one from the server's collection
 * without deleting the post. A row tap opens DetailActivity with the image id and author. The
 * second test starts from the empty text, adds eleven favorites, and restarts the screen to check
 * that it loads a first page of ten and the eleventh row on scrolling. It also checks that each
 * return reloads from page one.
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
import org.robolectric.android.controller.ActivityController;

/** Job 20: my collection from the user tab; removing an entry in edit mode; reloaded on return. */
public class MyCollectionActivityTest extends AppTestBase {

	private String favorite(LoginUser user, int imageId) throws Exception {
		// Adds the image to the user's favorites through the API; the server answers with the text
		// "true".
		return http("POST", "api/Image/Favorite/1/" + user.Id + "/" + imageId + "/111", null);
	}

	@Test
	public void listsCollectedImagesAndRemovesOneInEditMode() throws Exception {
		LoginUser alice = loginAs("alice", "13800000001", "secret1");
		LoginUser bob = register("bob", "13800000002", "secret2");
		int knee = publish(bob, "膝关节");
		int hand = publish(bob, "手部");
		publish(bob, "没收藏的");
		assertEquals("true", favorite(alice, knee));
		assertEquals("true", favorite(alice, hand));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_view_tab_user).performClick();
		main.findViewById(R.id.user_fragment_my_collection).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MyCollectionActivity.class.getName(), intent.getComponent().getClassName());
		MyCollectionActivity activity = Robolectric.buildActivity(MyCollectionActivity.class, intent).setup().get();
		assertEquals("我的收藏", ((TextView) activity.findViewById(R.id.title_name)).getText().toString());
		ListView list = (ListView) activity.findViewById(R.id.my_view_list);
		waitUntil("the collection", () -> list.getAdapter().getCount() == 2);
		// Rows are newest first, so the later hand post comes before the knee post; each row reads
		// author:description.
		assertEquals("bob:手部", textIn(rowAt(list, 0), R.id.my_image_item_describe));
		assertEquals("bob:膝关节", textIn(rowAt(list, 1), R.id.my_image_item_describe));
		assertEquals(View.VISIBLE, rowAt(list, 0).findViewById(R.id.my_image_item_collection_icon).getVisibility());

		// The title button turns on edit mode, which makes the per-row remove button usable.
		activity.findViewById(R.id.title_right_btn).performClick();
		rowAt(list, 1).findViewById(R.id.my_image_item_edit).performClick();
		// Removing is asynchronous; the row leaves the list once the server has dropped it.
		waitUntil("the row to go", () -> list.getAdapter().getCount() == 1);
		String collected = http("GET", "api/Image/ImageInfos/" + alice.Id + "/2/1/10", null);
		assertFalse(collected.contains("膝关节"));
		assertTrue(collected.contains("手部"));
		// Only the favorite is removed; the post itself still exists with its description.
		assertEquals("膝关节", storedPost(knee, "").Description);

		// After the removal, row 0 is the hand post, so its id and author go into the detail
		// Intent.
		list.performItemClick(rowAt(list, 0), 0, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(hand, detail.getIntExtra("id", 0));
		assertEquals("bob", detail.getStringExtra("name"));
	}

	@Test
	public void showsNoDataThenReloadsFromPageOneWhenTheUserComesBack() throws Exception {
		LoginUser alice = loginAs("alice", "13800000001", "secret1");
		LoginUser bob = register("bob", "13800000002", "secret2");
		ActivityController<MyCollectionActivity> controller = Robolectric.buildActivity(MyCollectionActivity.class).setup();
		MyCollectionActivity activity = controller.get();
		TextView emptyText = (TextView) activity.findViewById(R.id.empty_view_text);
		// With no favorites, the screen shows the empty text.
		waitUntil("the empty text", () -> "没有数据！".equals(emptyText.getText().toString()));

		for (int i = 1; i <= 11; i++) {
			favorite(alice, publish(bob, "图" + i));
		}
		// A full restart imitates coming back from another screen, and the screen reloads on it.
		controller.pause().stop().restart().start().resume();
		ListView list = (ListView) activity.findViewById(R.id.my_view_list);
		// The first page holds ten rows, newest first, so 图11 leads.
		waitUntil("page 1", () -> list.getAdapter().getCount() == 10 && list.isShown());
		assertEquals("bob:图11", textIn(rowAt(list, 0), R.id.my_image_item_describe));
		scrollToEnd(list);
		// a tap on the loading footer opens nothing
		list.performItemClick(rowAt(list, 10), 10, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The second page has one row; a page shorter than ten ends paging, so the footer is
		// removed.
		waitUntil("page 2", () -> list.getCount() == 11 && list.getFooterViewsCount() == 0);

		// back from a detail screen: page 1 again, and paging goes on from there
		controller.pause().stop().restart().start().resume();
		// Coming back resets the list to page one with ten rows instead of keeping all eleven.
		waitUntil("page 1 again", () -> list.getCount() == 10);
		scrollToEnd(list);
		waitUntil("page 2 again", () -> list.getCount() == 11 && list.getFooterViewsCount() == 0);
		// Paging resumes from page one, so page two again brings the oldest post, 图1.
		assertEquals("bob:图1", textIn(rowAt(list, 10), R.id.my_image_item_describe));
	}
}
