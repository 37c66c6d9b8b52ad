/*
 * Exercises the user's own image list: opening it from the user tab, listing only that user's
 * images newest first, deleting in edit mode, opening a detail, and paging in the next ten when
 * the list is scrolled to its end. Every test seeds images through the base-class helpers, opens
 * MyImageActivity and waits for the adapter count, because rows come from asynchronous HTTP loads.
 * Deletion is confirmed on the server through storedPost and the ImageInfos API, not only in the
 * list.
 */
package com.melrelio.figure.share.activity;

import static org.junit.Assert.assertEquals;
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

/** Job 19: my images from the user tab, edit mode delete, paging. */
public class MyImageActivityTest extends AppTestBase {

	@Test
	public void listsOwnImagesAndDeletesInEditMode() throws Exception {
		LoginUser alice = loginAs("alice", "13800000001", "secret1");
		LoginUser bob = register("bob", "13800000002", "secret2");
		int first = publish(alice, "胸片一");
		int second = publish(alice, "胸片二");
		// Bob's image exists so that the two-row count proves the list is filtered to alice.
		publish(bob, "别人的图");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_view_tab_user).performClick();
		main.findViewById(R.id.user_fragment_my_image).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MyImageActivity.class.getName(), intent.getComponent().getClassName());
		MyImageActivity activity = Robolectric.buildActivity(MyImageActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.my_view_list);
		waitUntil("my images", () -> list.getAdapter().getCount() == 2);
		// Newest first: the image published second is row 0.
		assertEquals("胸片二", textIn(rowAt(list, 0), R.id.my_image_item_describe));
		assertEquals("胸片一", textIn(rowAt(list, 1), R.id.my_image_item_describe));

		// outside edit mode the row button is only an arrow
		rowAt(list, 0).findViewById(R.id.my_image_item_edit).performClick();
		// The same title text is checked on both edit toggles, so it is looked up once.
		TextView edit = (TextView) activity.findViewById(R.id.title_right_btn_text);
		activity.findViewById(R.id.title_right_btn).performClick();
		assertEquals("完成", edit.getText().toString());
		// In edit mode the row button is enabled, and tapping it deletes the image in that row.
		assertTrue(rowAt(list, 1).findViewById(R.id.my_image_item_edit).isEnabled());
		rowAt(list, 1).findViewById(R.id.my_image_item_edit).performClick();
		waitUntil("the row to go", () -> list.getAdapter().getCount() == 1);
		assertEquals("胸片二", textIn(rowAt(list, 0), R.id.my_image_item_describe));
		// storedPost returning null shows the server no longer holds the first image.
		assertNull(storedPost(first, ""));
		// The surviving image must still come back from the user's image listing.
		assertTrue(http("GET", "api/Image/ImageInfos/" + alice.Id + "/1/1/10", null).contains("\"ImageId\":" + second));

		activity.findViewById(R.id.title_right_btn).performClick();
		// A second press on the title button leaves edit mode, so an item click opens the detail
		// again rather than deleting.
		assertEquals("编辑", edit.getText().toString());
		list.performItemClick(rowAt(list, 0), 0, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail gets the image id and the owner's name as extras.
		assertEquals(second, detail.getIntExtra("id", 0));
		assertEquals("alice", detail.getStringExtra("name"));
	}

	/** Two deletes tapped before the first answer remove the two images tapped. */
	@Test
	public void quickDeletesRemoveTheImagesTapped() throws Exception {
		LoginUser alice = loginAs("alice", "13800000001", "secret1");
		publish(alice, "一");
		publish(alice, "二");
		int third = publish(alice, "三");
		MyImageActivity activity = Robolectric.buildActivity(MyImageActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.my_view_list);
		waitUntil("my images", () -> list.getAdapter().getCount() == 3);
		activity.findViewById(R.id.title_right_btn).performClick();
		// The held view shows 二 (rows are 三, 二, 一). A tap on it after 三 is gone must delete 二 even
		// if the adapter has re-bound its positions.
		View second = rowAt(list, 1);
		rowAt(list, 0).findViewById(R.id.my_image_item_edit).performClick();
		// The second tap waits until the server has removed 三, so it races the list's update
		// rather than the request.
		waitOnServer("the first delete", () -> storedPost(third, "") == null);
		second.findViewById(R.id.my_image_item_edit).performClick();
		waitUntil("both to go", () -> list.getAdapter().getCount() == 1);
		assertEquals("一", textIn(rowAt(list, 0), R.id.my_image_item_describe));
	}

	@Test
	public void showsEmptyTextAndLoadsTheNextPageAtTheEnd() throws Exception {
		LoginUser alice = loginAs("alice", "13800000001", "secret1");
		MyImageActivity empty = Robolectric.buildActivity(MyImageActivity.class).setup().get();
		TextView emptyText = (TextView) empty.findViewById(R.id.empty_view_text);
		waitUntil("the empty text", () -> "没有数据！".equals(emptyText.getText().toString()));

		// Eleven images make one full page of ten plus one image left for page two.
		for (int i = 1; i <= 11; i++) {
			publish(alice, "图" + i);
		}
		MyImageActivity activity = Robolectric.buildActivity(MyImageActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.my_view_list);
		waitUntil("page 1", () -> list.getAdapter().getCount() == 10);
		// Reaching the end adds a loading footer at position 10 and asks for the next page.
		scrollToEnd(list);
		// a tap on the loading footer opens nothing
		list.performItemClick(rowAt(list, 10), 10, 0);
		// A footer tap must not open a detail.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Both conditions matter: eleven rows with no footer means the second page arrived and
		// loading has stopped.
		waitUntil("page 2", () -> list.getAdapter().getCount() == 11 && list.getFooterViewsCount() == 0);
		// The oldest image, 图1, is the single item on page two.
		assertEquals("图1", textIn(rowAt(list, 10), R.id.my_image_item_describe));
	}
}
