/*
 * Drives the detail screen into the full-screen image viewer under Robolectric. A post with two
 * images is published on the test server, the detail opens at index 1, and a tap on that image's
 * page yields the Intent that the test then feeds into ImageDetailActivity. The viewer's pager is
 * checked for page count, starting page, arrow visibility and the loaded drawable. A synthetic
 * drag then moves it back to the first page. page finds a page by its counter text and swipeRight
 * replays the drag.
 */
package com.melrelio.figure.share.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melrelio.figure.share.AppTestBase;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.adapter.ImagePagerAdapter;
import com.melrelio.figure.share.bean.DetailInfo;
import com.melrelio.figure.share.bean.LoginUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import uk.co.senab.photoview.PhotoView;

/** Job 6: an image tapped in the detail opens the full-screen viewer at that image; the user pages between them. */
public class ImageDetailActivityTest extends AppTestBase {

	@Test
	public void detailImageOpensFullScreenViewerAndPages() throws Exception {
		LoginUser author = register("作者甲", "13800000001", "abc123");
		// The second image is declared 100:200, and the viewer check further down expects its
		// drawable to be 100 pixels wide.
		int id = publish(author, "术后", "骨科", "GK", picture("200:100", null, null), picture("100:200", null, null));
		DetailInfo post = storedPost(id, "");
		// a tap on the second image of a feed row opens the detail with index 1
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class)
				.putExtra("id", id).putExtra("name", "作者甲").putExtra("index", 1)).setup().get();
		ViewPager images = (ViewPager) detail.findViewById(R.id.info_item_pager);
		// The detail fills its pager asynchronously, and the "index" extra chooses the starting
		// page, so the wait covers both the adapter and the current item.
		waitUntil("the detail", () -> images.getAdapter() != null && images.getCurrentItem() == 1);
		// The pager holds only some pages as children, in no guaranteed order, so the tapped page
		// is found by the ViewHolder tag's index rather than by child position.
		for (int i = 0; i < images.getChildCount(); i++) {
			if (((ImagePagerAdapter.ViewHolder) images.getChildAt(i).getTag()).index == 1) {
				images.getChildAt(i).performClick();
			}
		}
		// The started Intent must carry the URLs of every image of the post in order, not only the
		// tapped one; getNextStartedActivity also removes it from the queue.
		Intent full = shadowOf(detail).getNextStartedActivity();
		assertArrayEquals(new String[] { post.ImageDetails.get(0).ImageUrl, post.ImageDetails.get(1).ImageUrl },
				full.getStringArrayExtra("image_url"));

		// Reusing the captured Intent gives the viewer exactly the extras the detail sent.
		ImageDetailActivity viewer = Robolectric.buildActivity(ImageDetailActivity.class, full).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.image_detail_pager);
		assertEquals(2, pager.getAdapter().getCount());
		// The tapped index carries over, so the viewer opens on the second page, whose counter
		// reads 2/2.
		assertEquals(1, pager.getCurrentItem());
		View second = page(pager, "2/2");
		// On the last page the right arrow is hidden and only the left one shows.
		assertEquals(View.GONE, second.findViewById(R.id.image_detail_item_right).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.image_detail_item_left).getVisibility());
		// The image loads asynchronously; the empty view disappears once loading ends, and only
		// then are the failure view and drawable checked.
		waitUntil("the image", () -> second.findViewById(R.id.empty_view_latyou).getVisibility() == View.GONE);
		assertEquals(View.GONE, second.findViewById(R.id.image_detail_item_image_failed_view).getVisibility());
		assertEquals(100, ((PhotoView) second.findViewById(R.id.image_detail_item_imageview)).getDrawable().getIntrinsicWidth());

		// A left-to-right drag goes back one page, from 1 to 0.
		swipeRight(pager);
		assertEquals(0, pager.getCurrentItem());
		View first = page(pager, "1/2");
		// On the first page the arrows swap: left hidden, right shown.
		assertEquals(View.GONE, first.findViewById(R.id.image_detail_item_left).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.image_detail_item_right).getVisibility());
	}

	/** The page whose counter shows the text. */
	private static View page(ViewPager pager, String number) {
		// Children are scanned because their order need not match page positions; the counter text
		// in "n/total" form identifies the page.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (number.equals(((TextView) page.findViewById(R.id.image_detail_item_page_number)).getText().toString())) {
				return page;
			}
		}
		// Fails the test naming the counter that no laid-out page shows.
		throw new AssertionError("no page " + number);
	}

	/** A finger drags across the pager from left to right, back to the previous image. */
	private static void swipeRight(ViewPager pager) {
		// All events share the down time t, and their event times advance in 10 ms steps up to t +
		// 60.
		long t = SystemClock.uptimeMillis();
		int y = pager.getHeight() / 2;
		// The finger starts at x = 20 on the vertical middle and moves in five steps of 50 to 270,
		// so it travels 250 pixels in 60 ms. The test relies on that distance and speed to settle
		// the pager on the previous page.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
		for (int i = 1; i <= 5; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 50, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 270, y, 0));
		waitUntil("the swipe", () -> true);
	}
}
