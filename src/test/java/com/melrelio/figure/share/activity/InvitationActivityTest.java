/*
 * Checks the invitation screen and the test screen under Robolectric. The invitation screen shows
 * its title and four rows, its right title button swaps the list for the invitation layout, and
 * its left button finishes it. The test screen's list shows ten keys.
 */
package com.melrelio.figure.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrelio.figure.share.AppTestBase;
import com.melrelio.figure.share.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 30: the invitation screen (list, title button shows the invitation) and the test screen's list. */
public class InvitationActivityTest extends AppTestBase {

	private static String rowText(ListView list, int position) {
		// Builds a fresh row from the adapter with no recycled view, so it works for rows that are
		// not laid out. It assumes each row's root view is a TextView.
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	@Test
	public void invitationListTitleButtonAndTestList() {
		InvitationActivity invitation = Robolectric
				.buildActivity(InvitationActivity.class, new Intent(app, InvitationActivity.class)).setup().get();
		assertEquals("邀请好友", ((TextView) invitation.findViewById(R.id.title_name)).getText().toString());
		ListView list = (ListView) invitation.findViewById(R.id.invitation_view_list);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("通过短信邀请好友", rowText(list, 0));
		assertEquals("通过新浪微博邀请好友", rowText(list, 3));

		// The right title button hides the list layout and shows the invitation layout.
		invitation.findViewById(R.id.title_right_btn).performClick();
		assertEquals(View.GONE, invitation.findViewById(R.id.invitation_view_list_layout).getVisibility());
		assertEquals(View.VISIBLE, invitation.findViewById(R.id.invitation_view_invitation_layout).getVisibility());
		// The left title button finishes the screen.
		invitation.findViewById(R.id.title_left_btn).performClick();
		assertTrue(invitation.isFinishing());

		TestActivity test = Robolectric.buildActivity(TestActivity.class, new Intent(app, TestActivity.class)).setup().get();
		ListView keys = (ListView) test.findViewById(R.id.search_view_list);
		ListAdapter adapter = keys.getAdapter();
		// The ten rows run from 测试1 to 测试10 in order.
		assertEquals(10, adapter.getCount());
		assertEquals("测试1", rowText(keys, 0));
		assertEquals("测试10", rowText(keys, 9));
	}
}
