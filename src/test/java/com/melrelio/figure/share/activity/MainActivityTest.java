/*
 * Starts MainActivity and checks that the title follows the home, department and message tabs. The
 * title's right button on the home tab opens the search panel, and the publish entry is on screen.
 */
package com.melrelio.figure.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.melrelio.figure.share.AppTestBase;
import com.melrelio.figure.share.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: the launcher shows four tabs, the title bar, search and publish. */
public class MainActivityTest extends AppTestBase {

	@Test
	public void startsWithFourTabsTitleSearchAndPublish() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView title = (TextView) activity.findViewById(R.id.title_name);
		assertEquals("首页", title.getText().toString());
		activity.findViewById(R.id.main_view_tab_department).performClick();
		assertEquals("科室", title.getText().toString());
		activity.findViewById(R.id.main_view_tab_message).performClick();
		assertEquals("消息", title.getText().toString());
		// The test returns to the home tab first, because the search check uses the home tab's
		// title button.
		activity.findViewById(R.id.main_view_tab_home).performClick();
		activity.findViewById(R.id.title_right_btn).performClick();
		// The search panel appears asynchronously, so the test waits for it to become visible.
		waitUntil("the search panel", () -> activity.findViewById(R.id.search_viewe_layout).getVisibility() == View.VISIBLE);
		assertTrue(activity.findViewById(R.id.main_view_publish).isShown());
	}
}
