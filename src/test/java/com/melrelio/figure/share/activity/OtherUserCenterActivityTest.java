/*
 * Checks another user's centre: opened from a username in the home feed, it shows that user's
 * header and three pager pages (images, collection, comments), each a fragment holding its own
 * list. Pages are created only when the pager shows or prepares them, so list waits until find
 * sees a fragment of that class with a view before reading its list. The tests also cover an
 * activity recreated with its fragments restored, and the wording used when the centre is the
 * logged-in user's own.
 */
package com.melrelio.figure.share.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.melrelio.figure.share.AppTestBase;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.bean.LoginUser;
import com.melrelio.figure.share.fragment.OtherUserCenterCollectionFragment;
import com.melrelio.figure.share.fragment.OtherUserCenterCommentsFragment;
import com.melrelio.figure.share.fragment.OtherUserCenterImageFragment;
import com.melrelio.figure.share.widget.pullrefreshlist.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 23: another user's centre opened from a name in the feed: header, images, collection and comments. */
public class OtherUserCenterActivityTest extends AppTestBase {

	/**
	 * Reads a TextView's current text, for header and title checks.
	 */
	private static String shown(OtherUserCenterActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The list of the centre's page of that class (created once the pager shows or prepares it). */
	private static ListView list(OtherUserCenterActivity activity, Class<? extends Fragment> page) {
		// Waiting is needed because the fragment does not exist, or has no view yet, until the
		// pager gets to its page.
		waitUntil("the page " + page.getSimpleName(), () -> find(activity, page) != null);
		return (ListView) find(activity, page).getView().findViewById(R.id.other_user_center_fragment_list);
	}

	private static Fragment find(OtherUserCenterActivity activity, Class<? extends Fragment> page) {
		// Only fragments with a view count, so a restored fragment whose view has not been created
		// yet is passed over. The first match wins.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (page.isInstance(f) && f.getView() != null) {
				return f;
			}
		}
		return null;
	}

	@Test
	public void opensFromTheFeedWithImagesCollectionAndComments() throws Exception {
		loginAs("alice", "13800000001", "secret1");
		LoginUser bob = register("bob", "13800000002", "secret2");
		LoginUser carol = register("carol", "13800000003", "secret3");
		// Gives bob the subject that the header later shows as his department. The API answers
		// with the text true.
		assertEquals("true", http("GET", "api/Account/UpdateUser/" + bob.Id + "?userName=&subject=%E5%A4%96%E7%A7%91&email=", null));
		int chest = publish(carol, "胸片");
		// Bob collects carol's image, which makes up his collection page.
		http("POST", "api/Image/Favorite/1/" + bob.Id + "/" + chest + "/111", null);
		comment(bob, chest, "不错");
		// Bob publishes last, so his images are the newest in the feed and 颈椎 is feed row 0.
		int pelvis = publish(bob, "骨盆X光");
		publish(bob, "颈椎");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView feed = ((PullToRefreshListView) main.findViewById(R.id.home_fragment_list)).getRefreshableView();
		// The footer is subtracted so the count is just the three published images.
		waitUntil("the feed", () -> feed.getCount() - feed.getFooterViewsCount() == 3);
		// Tapping the name on bob's newest image opens his centre, and his id travels as a String
		// extra.
		rowAt(feed, 0).findViewById(R.id.info_item_username).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(OtherUserCenterActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(bob.Id, intent.getStringExtra("id"));

		OtherUserCenterActivity activity = Robolectric.buildActivity(OtherUserCenterActivity.class, intent).setup().get();
		waitUntil("the header", () -> "bob".equals(shown(activity, R.id.other_user_center_view_username)));
		assertEquals("外科", shown(activity, R.id.other_user_center_view_department));
		// A centre that is not the logged-in user's uses the Ta texts; the own-centre test sees 我的
		// instead.
		assertEquals("Ta的主页", shown(activity, R.id.title_name));
		assertEquals("Ta的图片", shown(activity, R.id.other_user_center_view_image));

		ListView images = list(activity, OtherUserCenterImageFragment.class);
		waitUntil("bob's images", () -> images.getAdapter().getCount() == 2);
		assertEquals("颈椎", textIn(rowAt(images, 0), R.id.my_image_item_describe));
		assertEquals("骨盆X光", textIn(rowAt(images, 1), R.id.my_image_item_describe));
		// Row 1 is the older image, 骨盆X光, so its id must be in the detail intent.
		images.performItemClick(rowAt(images, 1), 1, 1);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(pelvis, detail.getIntExtra("id", 0));
		assertEquals("bob", detail.getStringExtra("name"));

		// Choosing the collection tab makes the pager create that page, and list then waits for
		// it.
		activity.findViewById(R.id.other_user_center_view_collection).performClick();
		ListView collection = list(activity, OtherUserCenterCollectionFragment.class);
		waitUntil("bob's collection", () -> collection.getAdapter().getCount() == 1);
		// Collection rows put the owner's name before the description, separated by a colon.
		assertEquals("carol:胸片", textIn(rowAt(collection, 0), R.id.my_image_item_describe));

		activity.findViewById(R.id.other_user_center_view_comments).performClick();
		ListView comments = list(activity, OtherUserCenterCommentsFragment.class);
		waitUntil("bob's comments", () -> comments.getAdapter().getCount() == 1);
		// Only bob's comment on carol's image is listed, worded for someone else's centre.
		assertEquals("Ta评论了carol的图片", textIn(rowAt(comments, 0), R.id.my_comments_item_content));
		assertEquals("不错", textIn(rowAt(comments, 0), R.id.my_comments_item_comment));
	}

	/** Recreated (on rotation, say), the centre's restored pages still get the user's name. */
	@Test
	public void aRecreatedCentreStillNamesTheUserInItsPages() throws Exception {
		loginAs("alice", "13800000001", "secret1");
		LoginUser bob = register("bob", "13800000002", "secret2");
		publish(bob, "颈椎");
		ActivityController<OtherUserCenterActivity> controller = Robolectric.buildActivity(OtherUserCenterActivity.class,
				new Intent().putExtra("id", bob.Id)).setup();
		// The image page must exist before recreation, so the recreated activity restores a
		// fragment instead of creating a fresh one.
		list(controller.get(), OtherUserCenterImageFragment.class);
		controller.recreate();
		OtherUserCenterActivity activity = controller.get();
		waitUntil("the header", () -> "bob".equals(shown(activity, R.id.other_user_center_view_username)));
		// After recreation find returns the restored fragment of the new activity, whose list must
		// load again.
		ListView images = list(activity, OtherUserCenterImageFragment.class);
		waitUntil("bob's images", () -> images.getAdapter().getCount() == 1);
		images.performItemClick(rowAt(images, 0), 0, 0);
		// The restored page still passes bob's name to the detail, so the name must reach restored
		// fragments and not only new ones.
		assertEquals("bob", shadowOf(activity).getNextStartedActivity().getStringExtra("name"));
	}

	@Test
	public void ownCentreUsesMyTextsAndShowsNoData() throws Exception {
		LoginUser alice = loginAs("alice", "13800000001", "secret1");
		LoginUser bob = register("bob", "13800000002", "secret2");
		comment(alice, publish(bob, "颈椎"), "看看");
		OtherUserCenterActivity activity = Robolectric.buildActivity(OtherUserCenterActivity.class,
				new Intent().putExtra("id", alice.Id)).setup().get();
		// Opened with the logged-in user's own id, the centre switches to the 我的 texts.
		assertEquals("我的主页", shown(activity, R.id.title_name));
		assertEquals("我的收藏", shown(activity, R.id.other_user_center_view_collection));
		// Called only to wait for the image page; its empty view is then read from the same
		// fragment.
		list(activity, OtherUserCenterImageFragment.class);
		TextView empty = (TextView) find(activity, OtherUserCenterImageFragment.class).getView()
				.findViewById(R.id.other_user_center_fragment_empty_view_text);
		// Alice has published nothing, so her image page shows the no-data text.
		waitUntil("no images", () -> "没有数据！".equals(empty.getText().toString()));

		activity.findViewById(R.id.other_user_center_view_comments).performClick();
		ListView comments = list(activity, OtherUserCenterCommentsFragment.class);
		waitUntil("my comments", () -> comments.getAdapter().getCount() == 1);
		// Her one comment on bob's image appears in the first person.
		assertEquals("我评论了bob的图片", textIn(rowAt(comments, 0), R.id.my_comments_item_content));
	}
}
