/*
 * Reports a comment from the image detail screen: the comment's report button starts ReportActivit
 * with the image and comment ids, and a chosen reason or a typed reason is sent before the
 * activity finishes. One intent serves both report activities, so both report the same comment. A
 * reason that is only blank is refused locally with a toast and the screen stays open.
 */
package com.melrelio.figure.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.melrelio.figure.share.AppTestBase;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.adapter.CommentsAdapter;
import com.melrelio.figure.share.bean.LoginUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 10: "report" on a comment opens ReportActivit; a picked reason or typed text is reported. */
public class ReportActivitTest extends AppTestBase {

	@Test
	public void reportACommentWithAReasonOrTypedText() throws Exception {
		LoginUser author = register("作者甲", "13800000001", "abc123");
		LoginUser other = register("评论者丙", "13800000003", "abc123");
		// The reader logs in last, so the report comes from someone who is neither the image's
		// author nor the commenter.
		loginAs("读者乙", "13800000002", "abc123");
		int id = publish(author, "术后", "骨科", "GK");
		comment(other, id, "加微信看更多");
		// The detail gets the image id, the author's name and an index as extras.
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class)
				.putExtra("id", id).putExtra("name", "作者甲").putExtra("index", 0)).setup().get();
		ListView list = (ListView) detail.findViewById(R.id.detail_view_list);
		waitUntil("the detail", list::isShown);
		// The list has a header, so the adapter is a HeaderViewListAdapter and the comments
		// adapter sits inside it.
		CommentsAdapter comments = (CommentsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// A fresh row for comment 0 is built from the adapter, so its report button is tapped
		// without depending on scroll position.
		comments.getView(0, null, list).findViewById(R.id.comments_item_report).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(id, intent.getIntExtra("image_id", 0));
		// The report carries both the image id and the reported comment's id.
		assertEquals(comments.getItem(0).Id, intent.getIntExtra("comment_id", 0));

		ReportActivit report = Robolectric.buildActivity(ReportActivit.class, intent).setup().get();
		report.findViewById(R.id.report_view_advertising).performClick();
		// The title bar's right button submits, and the activity finishes once the server accepts.
		report.findViewById(R.id.title_right_btn).performClick();
		waitUntil("the report", report::isFinishing);
		assertEquals("举报成功！", ShadowToast.getTextOfLatestToast());

		ReportActivit typed = Robolectric.buildActivity(ReportActivit.class, intent).setup().get();
		typed.findViewById(R.id.report_view_other).performClick();
		EditText reason = (EditText) typed.findViewById(R.id.report_view_input);
		// Picking other shows the free-text field.
		assertEquals(View.VISIBLE, reason.getVisibility());
		reason.setText("  ");
		typed.findViewById(R.id.title_right_btn).performClick();
		// Whitespace alone counts as an empty reason and is refused before any request.
		assertEquals("举报原因不能为空！", ShadowToast.getTextOfLatestToast());
		assertFalse(typed.isFinishing());
		// Punctuation such as ? and / in the typed reason must still be reported.
		reason.setText("引流到站外? 见/微信");
		typed.findViewById(R.id.title_right_btn).performClick();
		waitUntil("the typed report", typed::isFinishing);
		assertEquals("举报成功！", ShadowToast.getTextOfLatestToast());
	}
}
