/*
 * Tests the detail screen of a post end to end against the test server. Posts and comments are
 * first created through the server's API, then MainActivity, FigureListActivity and DetailActivity
 * are driven under Robolectric. Results are checked both on screen and by reading back what the
 * server stored. Much of the screen loads asynchronously, so every read of loaded data goes
 * through waitUntil. The helpers at the end locate rows and pager pages only after the lists have
 * laid them out. When DetailActivity is opened for a result, its result is fed back to the list by
 * hand through receiveResult, because nothing in the test runs that hand-off on its own.
 */
package com.melrelio.figure.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melrelio.figure.share.AppTestBase;
import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.adapter.CommentsAdapter;
import com.melrelio.figure.share.adapter.ImagePagerAdapter;
import com.melrelio.figure.share.bean.CommentInfo;
import com.melrelio.figure.share.bean.DetailInfo;
import com.melrelio.figure.share.bean.LoginUser;
import com.melrelio.figure.share.util.Cache;
import com.melrelio.figure.share.widget.DetailEditText;
import com.melrelio.figure.share.widget.pullrefreshlist.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

/** Jobs 5, 7, 8, 9 and 11: the detail of a post, praise and favourite, comments and replies, share. */
public class DetailActivityTest extends AppTestBase {

	/** Job 5: a feed image and the feed's reply icon open the detail; it shows the post and pages its comments. */
	@Test
	public void feedOpensDetailWithImagesNotesKeywordsCountsAndPagedComments() throws Exception {
		LoginUser author = register("作者甲", "13800000001", "abc123");
		LoginUser reader = register("读者乙", "13800000002", "abc123");
		// The first picture is 200 wide and 100 high (the margin assertion below scales its height
		// by width / 200). It carries two notes separated by ':', each written as x@y@kind, with
		// their texts joined by "$^#&". The second picture has no notes.
		int id = publish(author, "左腿骨折术后复查", "骨科:X光", "GK",
				picture("200:100", "0.5@0.25@1:0.1@0.2@3", "骨折线$^#&对比"), picture("100:200", null, null));
		// Eleven comments fill a page of ten and leave one for page 2.
		for (int i = 1; i <= 11; i++) {
			comment(reader, id, "评论" + i);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View row = feedRow(main, 0);
		// The reply icon starts an activity with the post's id and reply set to true; only the
		// extras are checked here.
		row.findViewById(R.id.info_item_reply).performClick();
		Intent reply = shadowOf(main).getNextStartedActivity();
		assertEquals(id, reply.getIntExtra("id", 0));
		assertTrue(reply.getBooleanExtra("reply", false));
		page(row, 0).performClick();
		// A tap on an image instead uses startActivityForResult with request code 3. That is the
		// route by which the feed later learns of changes made in the detail.
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(3, open.requestCode);

		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open.intent).setup().get();
		// The detail loads its data asynchronously. The author's name is shown with a trailing
		// full-width colon.
		waitUntil("the detail", () -> "作者甲：".equals(text(detail, R.id.info_item_username)));
		assertEquals("左腿骨折术后复查", text(detail, R.id.info_item_img_info));
		ViewGroup keywords = (ViewGroup) detail.findViewById(R.id.info_item_img_info_keywords);
		assertEquals("骨科", ((TextView) keywords.getChildAt(0)).getText().toString());
		assertEquals("X光", ((TextView) keywords.getChildAt(1)).getText().toString());
		assertEquals("0", text(detail, R.id.info_item_praise));
		assertEquals("11", text(detail, R.id.info_item_reply));
		assertEquals("0", text(detail, R.id.info_item_collection));
		// Opened from an image rather than the reply icon, the comment input stays hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.detail_view_input_layout).getVisibility());
		ViewPager pager = (ViewPager) detail.findViewById(R.id.info_item_pager);
		assertEquals(2, pager.getAdapter().getCount());
		// Page numbers read as position/total, so the first of two pages shows "1/2".
		assertEquals("1/2", textIn(page(pager, 0), R.id.image_pager_item_page_number));
		ViewGroup notes = (ViewGroup) page(pager, 0).findViewById(R.id.image_pager_item_image_annotation_container);
		assertEquals(2, notes.getChildCount());
		int width = detail.getWindowManager().getDefaultDisplay().getWidth();
		RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) notes.getChildAt(0).getLayoutParams();
		assertEquals((int) (width * 0.5f), at.leftMargin);
		// Notes are placed relative to the image scaled to screen width. With a width of 480,
		// leftMargin = 480 × 0.5 = 240, the shown height is (int)(100 × 480 / 200) = 240, and
		// topMargin = (int)(240 × 0.25) = 60.
		assertEquals((int) ((int) (100 * (width * 1.0f / 200)) * 0.25f), at.topMargin);
		assertEquals(R.drawable.icon_annotation_yellow,
				shadowOf(((ImageView) notes.getChildAt(1)).getDrawable()).getCreatedFromResId());
		// Tapping a note opens a popup holding that note's own text, here the part after the
		// separator.
		notes.getChildAt(1).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertEquals("对比", ((TextView) popup.getContentView()).getText().toString());
		assertEquals(0, ((ViewGroup) page(pager, 1).findViewById(R.id.image_pager_item_image_annotation_container)).getChildCount());

		ListView list = (ListView) detail.findViewById(R.id.detail_view_list);
		CommentsAdapter comments = comments(detail);
		// Only the first page of ten is loaded, newest first, so row 0 holds 评论11.
		assertEquals(10, comments.getCount());
		View first = comments.getView(0, null, list);
		assertEquals("读者乙：", textIn(first, R.id.comments_item_name));
		assertEquals("评论11", textIn(first, R.id.comments_item_comment));
		// Reaching the end of the list asks for page 2, which brings the eleventh and oldest
		// comment.
		scrollToEnd(list);
		waitUntil("comment page 2", () -> comments.getCount() == 11);
		assertEquals("评论1", comments.getItem(10).Body);
	}

	/** A comment page that fails to load is asked for again at the next scroll to the end. */
	@Test
	public void aFailedCommentPageIsAskedForAgain() throws Exception {
		LoginUser author = register("作者甲", "13800000001", "abc123");
		int id = publish(author, "术后", "骨科", "GK");
		for (int i = 1; i <= 11; i++) {
			comment(author, id, "评论" + i);
		}
		DetailActivity detail = loaded(detailIntent(id));
		ListView list = (ListView) detail.findViewById(R.id.detail_view_list);
		// Starting and then stopping a server yields an address where nothing listens, so the next
		// page request is bound to fail.
		ReplacementServer gone = ReplacementServer.start(0);
		gone.stop();
		Cache.saveDebug(app, gone.baseUrl());
		scrollToEnd(list);
		// A removed footer marks the failed load as over.
		waitUntil("the failed page 2", () -> list.getFooterViewsCount() == 0);
		Cache.saveDebug(app, server.baseUrl());
		scrollToEnd(list);
		// The failed page is requested again rather than skipped, and it brings the eleventh
		// comment.
		waitUntil("comment page 2", () -> comments(detail).getCount() == 11);
	}

	/**
	 * Job 7: praise and favourite from the feed and from the detail; the detail's result updates the feed
	 * (MainActivity, request 3) and a keyword list (FigureListActivity); logged out, LoginActivity opens instead.
	 */
	@Test
	public void praiseAndFavouriteInFeedAndDetailGoBackToTheLists() throws Exception {
		LoginUser author = register("作者甲", "13800000001", "abc123");
		LoginUser reader = loginAs("读者乙", "13800000002", "abc123");
		int older = publish(author, "胸片", "X光", "NK");
		int newer = publish(author, "术后", "骨科", "GK");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View row = feedRow(main, 0);
		row.findViewById(R.id.info_item_praise).performClick();
		row.findViewById(R.id.info_item_collection).performClick();
		// Both clicks are sent asynchronously, so the test waits until both counts read 1.
		waitUntil("praise and favourite in the feed", () -> "1".equals(textIn(row, R.id.info_item_praise))
				&& "1".equals(textIn(row, R.id.info_item_collection)));
		assertEquals(app.getResources().getColor(R.color.red_text_color),
				((TextView) row.findViewById(R.id.info_item_praise)).getCurrentTextColor());
		// The flags string reads HasGood:GoodCount:HasFavorite:FavoriteCount, so "1:1:1:1" means
		// both actions were stored for reader.
		assertEquals("1:1:1:1", flags(newer, reader));

		// The feed lists newest first, so the older post sits at position 1.
		View olderRow = feedRow(main, 1);
		page(olderRow, 0).performClick();
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		DetailActivity detail = loaded(open.intent);
		detail.findViewById(R.id.info_item_praise).performClick();
		((DetailEditText) detail.findViewById(R.id.detail_view_input)).setText("看过");
		detail.findViewById(R.id.detail_view_send).performClick();
		waitUntil("praise and comment in the detail", () -> "1".equals(text(detail, R.id.info_item_praise))
				&& "1".equals(text(detail, R.id.info_item_reply)));
		detail.findViewById(R.id.title_left_btn).performClick();
		// receiveResult delivers DetailActivity's result code and Intent to MainActivity's result
		// handling, and the older row's counts update from it without a reload.
		shadowOf(main).receiveResult(open.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertEquals("1", textIn(olderRow, R.id.info_item_praise));
		assertEquals("1", textIn(olderRow, R.id.info_item_reply));
		// The favourite was not touched in this detail, so it stays at 0.
		assertEquals("0", textIn(olderRow, R.id.info_item_collection));

		// The key "X光" finds the older post through its keyword, and the list already shows the
		// praise given earlier.
		FigureListActivity figures = Robolectric.buildActivity(FigureListActivity.class,
				new Intent(app, FigureListActivity.class).putExtra("key", "X光")).setup().get();
		View found = feedRow(figures, 0);
		assertEquals("1", textIn(found, R.id.info_item_praise));
		page(found, 0).performClick();
		ShadowActivity.IntentForResult fromList = shadowOf(figures).getNextStartedActivityForResult();
		DetailActivity detail2 = loaded(fromList.intent);
		detail2.findViewById(R.id.info_item_collection).performClick();
		waitUntil("favourite in the detail", () -> "1".equals(text(detail2, R.id.info_item_collection)));
		detail2.findViewById(R.id.title_left_btn).performClick();
		shadowOf(figures).receiveResult(fromList.intent, shadowOf(detail2).getResultCode(), shadowOf(detail2).getResultIntent());
		assertEquals("1", textIn(found, R.id.info_item_collection));
		// Both the praise and the favourite on the older post are now stored for reader.
		assertEquals("1:1:1:1", flags(older, reader));

		// With no saved login user, the favourite click opens LoginActivity instead of sending
		// anything.
		CmtApplication.SaveLoginUser(app, null);
		feedRow(main, 1).findViewById(R.id.info_item_collection).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Job 8: a comment and a reply from the detail; the new one shows first; a blank comment is refused. */
	@Test
	public void commentAndReplyShowFirst() throws Exception {
		LoginUser author = register("作者甲", "13800000001", "abc123");
		LoginUser other = register("评论者丙", "13800000003", "abc123");
		loginAs("读者乙", "13800000002", "abc123");
		int id = publish(author, "术后", "骨科", "GK");
		comment(other, id, "图很清楚");
		DetailActivity detail = loaded(detailIntent(id));
		CommentsAdapter comments = comments(detail);
		DetailEditText input = (DetailEditText) detail.findViewById(R.id.detail_view_input);
		// Input made only of spaces counts as empty and is refused with a toast.
		input.setText("   ");
		detail.findViewById(R.id.detail_view_send).performClick();
		assertEquals("回复内容不能为空！", ShadowToast.getTextOfLatestToast());

		input.setText("骨折线很明显");
		detail.findViewById(R.id.detail_view_send).performClick();
		waitUntil("the comment", () -> comments.getCount() == 2);
		// After a successful send the input is cleared and the post's reply count rises to 2.
		assertEquals("", input.getText().toString());
		assertEquals("2", text(detail, R.id.info_item_reply));
		View first = commentRow(detail, 0);
		assertEquals("读者乙：", textIn(first, R.id.comments_item_name));
		assertEquals("骨折线很明显", textIn(first, R.id.comments_item_comment));

		commentRow(detail, 1).findViewById(R.id.comments_item_reply).performClick();
		// Tapping reply on a comment fills the input with the prefix "me 回复@name：".
		assertEquals("读者乙 回复@评论者丙：", input.getText().toString());
		input.append("谢谢");
		detail.findViewById(R.id.detail_view_send).performClick();
		waitUntil("the reply", () -> comments.getCount() == 3);
		first = commentRow(detail, 0);
		// A reply row shows the sender's name without a colon and puts "回复@name：" in front of the
		// body; a plain comment shows "name：" instead.
		assertEquals("读者乙", textIn(first, R.id.comments_item_name));
		assertEquals("回复@评论者丙：谢谢", textIn(first, R.id.comments_item_comment));
		CommentInfo[] stored = storedComments(id, "");
		assertEquals(3, stored.length);
		assertEquals("谢谢", stored[0].Body);
		// The server stores only the typed body. The reply points at the other user's comment,
		// which is stored[2] in the newest-first order.
		assertEquals(stored[2].Id, stored[0].ToCommentId);
		assertEquals(other.Id, stored[0].ToUserId);
		assertEquals("骨折线很明显", stored[1].Body);
		// A plain comment is addressed to the post's author.
		assertEquals(author.Id, stored[1].ToUserId);
	}

	/**
	 * Reply prefix rules: the cursor stays after "me 回复@name："; a prefix with nothing after it is empty; deleting a
	 * character of the prefix drops it and the reply (a plain comment is sent); cutting the text shorter than the
	 * prefix clears the input and ends the reply.
	 */
	@Test
	public void replyPrefixRules() throws Exception {
		LoginUser author = register("作者甲", "13800000001", "abc123");
		LoginUser other = register("评论者丙", "13800000003", "abc123");
		loginAs("读者乙", "13800000002", "abc123");
		int id = publish(author, "术后", "骨科", "GK");
		comment(other, id, "图很清楚");
		DetailActivity detail = loaded(detailIntent(id));
		DetailEditText input = (DetailEditText) detail.findViewById(R.id.detail_view_input);
		View send = detail.findViewById(R.id.detail_view_send);
		String prefix = "读者乙 回复@评论者丙：";

		commentRow(detail, 0).findViewById(R.id.comments_item_reply).performClick();
		// A cursor placed inside the prefix is moved back to its end, so the prefix cannot be
		// edited in place.
		input.setSelection(3);
		assertEquals(prefix.length(), input.getSelectionEnd());
		send.performClick();
		// A prefix with nothing typed after it counts as empty.
		assertEquals("回复内容不能为空！", ShadowToast.getTextOfLatestToast());

		input.append("好图");
		// The text is the prefix plus "好图", and deleting index 2 removes one prefix character. The
		// whole prefix then goes at once and only "好图" remains.
		input.getText().delete(2, 3);
		assertEquals("好图", input.getText().toString());
		send.performClick();
		waitUntil("the comment", () -> comments(detail).getCount() == 2);
		CommentInfo stored = storedComments(id, "")[0];
		assertEquals("好图", stored.Body);
		// ToCommentId 0 with the author as ToUserId shows that a plain comment was sent, not a
		// reply.
		assertEquals(0, stored.ToCommentId);
		assertEquals(author.Id, stored.ToUserId);

		commentRow(detail, 1).findViewById(R.id.comments_item_reply).performClick();
		assertEquals(prefix, input.getText().toString());
		// Removing the last character of the prefix when nothing follows it clears the input and
		// ends the reply.
		input.getText().delete(prefix.length() - 1, prefix.length());
		assertEquals("", input.getText().toString());
		input.append("再看");
		send.performClick();
		waitUntil("the comment", () -> comments(detail).getCount() == 3);
		// The trailing colon after the name marks a plain comment row rather than a reply.
		assertEquals("读者乙：", textIn(commentRow(detail, 0), R.id.comments_item_name));
		assertEquals(0, storedComments(id, "")[0].ToCommentId);
	}

	/** Job 9: praise on a comment row (LoginActivity when logged out) is sent with the comment's id. */
	@Test
	public void praiseAComment() throws Exception {
		LoginUser author = register("作者甲", "13800000001", "abc123");
		LoginUser other = register("评论者丙", "13800000003", "abc123");
		LoginUser reader = register("读者乙", "13800000002", "abc123");
		int id = publish(author, "术后", "骨科", "GK");
		comment(other, id, "图很清楚");
		DetailActivity detail = loaded(detailIntent(id));
		TextView praise = (TextView) commentRow(detail, 0).findViewById(R.id.comments_item_praise);
		assertEquals("0", praise.getText().toString());
		praise.performClick();
		// reader is not yet the saved login user, so the praise opens LoginActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		CmtApplication.SaveLoginUser(app, reader);
		praise.performClick();
		waitUntil("the praise", () -> "1".equals(praise.getText().toString()));
		// Passing reader's id lets the server report whether that user praised each comment, here
		// HasGood "1".
		CommentInfo stored = storedComments(id, reader.Id)[0];
		assertEquals("1", stored.HasGood);
		assertEquals(1, stored.GoodCount);
	}

	/**
	 * Detail error paths: one's own post cannot be favourited (nothing is sent); a comment on a post deleted
	 * meanwhile fails; a deleted post's detail shows "no data".
	 */
	@Test
	public void ownPostAndDeletedPost() throws Exception {
		LoginUser author = loginAs("作者甲", "13800000001", "abc123");
		int id = publish(author, "术后", "骨科", "GK");
		DetailActivity detail = loaded(detailIntent(id));
		detail.findViewById(R.id.info_item_collection).performClick();
		// Favouriting one's own post is refused locally with a toast, and the flags show nothing
		// reached the server.
		assertEquals("不支持收藏自己发布的内容！", ShadowToast.getTextOfLatestToast());
		assertEquals("0:0:0:0", flags(id, author));

		// The post is deleted on the server while its detail is still open.
		http("GET", "api/Image/Delete/" + id, null);
		((DetailEditText) detail.findViewById(R.id.detail_view_input)).setText("补充一句");
		detail.findViewById(R.id.detail_view_send).performClick();
		waitUntil("the failure", () -> "发送失败！".equals(ShadowToast.getTextOfLatestToast()));
		// A failed comment is not added to the list.
		assertEquals(0, comments(detail).getCount());

		DetailActivity gone = Robolectric.buildActivity(DetailActivity.class, detailIntent(id)).setup().get();
		// A fresh detail for the deleted post shows the empty view's "no data" text.
		waitUntil("no data", () -> "没有数据！".equals(text(gone, R.id.empty_view_text)));
	}

	/** Job 11: share from a feed row and from the detail opens the system chooser with the text and image. */
	@Test
	public void shareFromFeedAndDetail() throws Exception {
		LoginUser author = register("作者甲", "13800000001", "abc123");
		int id = publish(author, "术后", "骨科", "GK");
		// The server's URL of the post's first image, which the share text has to include.
		String url = storedPost(id, "").ImageDetails.get(0).ImageUrl;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		feedRow(main, 0).findViewById(R.id.info_item_share).performClick();
		assertShared(shadowOf(main).getNextStartedActivity(), url);
		DetailActivity detail = loaded(detailIntent(id));
		detail.findViewById(R.id.info_item_share).performClick();
		assertShared(shadowOf(detail).getNextStartedActivity(), url);
	}

	// ------------------------------------------------------------------ helpers

	private static void assertShared(Intent chooser, String url) {
		// Share opens the system chooser, with the ACTION_SEND Intent carried in EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("给你分享一张图片： " + url, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The intent ImagePagerAdapter builds for a tap on the first image of a post. */
	private Intent detailIntent(int id) {
		// Carries the id, author name and image index that the detail reads.
		return new Intent(app, DetailActivity.class).putExtra("id", id).putExtra("name", "作者甲").putExtra("index", 0);
	}

	private static DetailActivity loaded(Intent intent) {
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		// Waits until the comment list is shown, as a sign that the detail has loaded.
		waitUntil("the detail", () -> detail.findViewById(R.id.detail_view_list).isShown());
		return detail;
	}

	/** "HasGood:GoodCount:HasFavorite:FavoriteCount" of the post as the server now holds it for the user. */
	private String flags(int id, LoginUser user) throws Exception {
		DetailInfo d = storedPost(id, user.Id);
		// Joins the four values with ':' so a single assertion checks them all.
		return d.HasGood + ":" + d.GoodCount + ":" + d.HasFavorite + ":" + d.FavoriteCount;
	}

	/** The post's first page of comments as the server now holds it, newest first. */
	private CommentInfo[] storedComments(int id, String userId) throws Exception {
		// userId may be empty, in which case no user's praise state is asked for.
		return new Gson().fromJson(http("GET", "api/Comment/CommentList/" + id + "?pageIndex=1&pageSize=10&userId="
				+ userId, null), CommentInfo[].class);
	}

	/** The detail's comment row at the position, laid out in the list. */
	private static View commentRow(DetailActivity detail, int position) {
		ListView list = (ListView) detail.findViewById(R.id.detail_view_list);
		// The list's headers come before the comments, so their count is added to reach the
		// comment's row.
		return shownRow(list, list.getHeaderViewsCount() + position);
	}

	/** The feed's row at the position, once the feed has loaded and laid it out. */
	private static View feedRow(android.app.Activity main, int position) {
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.home_fragment_list)).getRefreshableView();
		// Waits until the adapter holds more rows than headers plus position, so that the
		// requested row exists.
		waitUntil("the feed", () -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + position);
		return shownRow(list, list.getHeaderViewsCount() + position);
	}

	/** The list scrolls to the row at the index, which is then laid out on screen. */
	private static View shownRow(ListView list, int index) {
		list.setSelection(index);
		// setSelection lays out rows later, so the test waits until the index falls in the visible
		// range.
		waitUntil("row " + index, () -> list.getFirstVisiblePosition() <= index && index <= list.getLastVisiblePosition());
		// Children are only the visible rows, so the index is made relative to the first visible
		// position.
		return list.getChildAt(index - list.getFirstVisiblePosition());
	}

	/** The page of the image pager (a row's or the detail's) that shows the image at the index. */
	private static View page(View rowOrPager, int index) {
		// Accepts either a pager or a feed row containing one.
		ViewPager pager = rowOrPager instanceof ViewPager ? (ViewPager) rowOrPager
				: (ViewPager) rowOrPager.findViewById(R.id.info_item_pager);
		// The pager's children are only the pages it has created, not necessarily in order, so
		// each page is matched by the index in its ViewHolder tag.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (((ImagePagerAdapter.ViewHolder) page.getTag()).index == index) {
				return page;
			}
		}
		// Fails the test when the page for that index has not been created.
		throw new AssertionError("no page " + index);
	}

	private static CommentsAdapter comments(DetailActivity detail) {
		ListView list = (ListView) detail.findViewById(R.id.detail_view_list);
		// The list wraps CommentsAdapter in a HeaderViewListAdapter because it has headers, so the
		// wrapper is unwrapped to reach it.
		return (CommentsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String text(android.app.Activity activity, int id) {
		// Searches the whole window, so the id may be found in the list header as well as in the
		// layout.
		return textIn(activity.getWindow().getDecorView(), id);
	}
}
