/*
 * Walks through the settings screen: the cache size and clearing it, feedback sent through
 * FeedbackActivity, the update check, the about page and rating in the market app. The cache test
 * first rebuilds the ImageLoader singleton on this app so that the size shown is that of one saved
 * picture. Feedback is checked by reading the test server's stored list through reflection, and
 * the second test cuts the network and the server to reach the failure messages.
 */
package com.melrelio.figure.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melrelio.figure.share.AppTestBase;
import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.bean.Feedback;
import com.melrelio.figure.share.bean.LoginUser;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.List;

/** Job 26: settings from the user tab: cache size and clearing, feedback, update check, about, rating. */
public class SettingsActivityTest extends AppTestBase {

	/** What the replacement server stored from System/Feedback (no API reads it back). */
	@SuppressWarnings("unchecked")
	private List<Feedback> feedbacks() throws Exception {
		// Reflection reads the server's private data object and then its feedbacks list, so
		// renaming either field on the server breaks this helper.
		java.lang.reflect.Field data = server.getClass().getDeclaredField("data");
		data.setAccessible(true);
		Object serverData = data.get(server);
		java.lang.reflect.Field list = serverData.getClass().getDeclaredField("feedbacks");
		list.setAccessible(true);
		return (List<Feedback>) list.get(serverData);
	}

	private static String shown(SettingsActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsAndClearsTheCacheSendsFeedbackChecksUpdatesAboutAndRating() throws Exception {
		LoginUser alice = loginAs("alice", "13800000001", "secret1");
		// the image loader is a singleton that outlives earlier tests: start it afresh on this app's cache, as a
		// new process would, and let it cache one 2 KB picture
		ImageLoader.getInstance().destroy();
		CmtApplication.initImageLoader(app);
		String picture = server.baseUrl() + "files/image/1.png";
		// One 2048-byte picture saved under a server URL makes the cache hold 2 KB.
		ImageLoader.getInstance().getDiskCache().save(picture, new ByteArrayInputStream(new byte[2048]), null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_view_tab_user).performClick();
		main.findViewById(R.id.user_fragment_setting).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertEquals("设置", shown(settings, R.id.title_name));
		// The size may be shown with decimals, for example 2 KB or 2.05 KB.
		assertTrue(shown(settings, R.id.settings_view_cache_size).matches("2(\\.\\d+)? KB"));
		assertEquals("1.0", shown(settings, R.id.settings_view_version));

		settings.findViewById(R.id.settings_view_clear).performClick();
		// A dialog is shown while clearing and is gone once the size reads 0 KB.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitUntil("the cleared cache", () -> "0 KB".equals(shown(settings, R.id.settings_view_cache_size)));
		assertEquals("缓存已清理！", ShadowToast.getTextOfLatestToast());
		// The saved picture is really removed from the disk cache, not just hidden from the size.
		assertNull(ImageLoader.getInstance().getDiskCache().get(picture));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		settings.findViewById(R.id.settings_view_clear).performClick();
		// A second clear with nothing cached answers at once with the no-cache toast.
		assertEquals("没有缓存！", ShadowToast.getTextOfLatestToast());

		settings.findViewById(R.id.settings_view_feedback).performClick();
		Intent feedbackIntent = shadowOf(settings).getNextStartedActivity();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, feedbackIntent).setup().get();
		EditText input = (EditText) feedback.findViewById(R.id.feedback_view_input);
		input.setText("   ");
		feedback.findViewById(R.id.feedback_view_submit).performClick();
		// Blank feedback is refused locally and nothing reaches the server.
		assertEquals("反馈信息不能为空！", ShadowToast.getTextOfLatestToast());
		input.setText("希望能按科室筛选");
		feedback.findViewById(R.id.feedback_view_submit).performClick();
		waitUntil("the feedback", feedback::isFinishing);
		assertEquals("反馈成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, feedbacks().size());
		assertEquals("希望能按科室筛选", feedbacks().get(0).Body);
		// The stored feedback has the typed body and the logged-in user as its creator.
		assertEquals(alice.Id, feedbacks().get(0).CreatorId);

		settings.findViewById(R.id.settings_view_update).performClick();
		// The update check answers with a toast after a request, so it is awaited.
		waitUntil("the update answer", () -> "没有检测到更新！".equals(ShadowToast.getTextOfLatestToast()));

		settings.findViewById(R.id.settings_view_about).performClick();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity())
				.setup().get();
		assertEquals("关于", ((TextView) about.findViewById(R.id.title_name)).getText().toString());
		assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.about_view_version)).getText().toString());

		settings.findViewById(R.id.settings_view_vote).performClick();
		Intent market = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// Rating opens the market page for the app's package as a new task.
		assertEquals("market://details?id=com.melrelio.figure.share", market.getDataString());
		assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void updateCheckWithoutNetworkAndAFailedFeedback() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Without an active network the update check refuses at once with a toast. The original
		// network is restored afterwards so the feedback request can be attempted.
		shadowOf(cm).setActiveNetworkInfo(null);
		settings.findViewById(R.id.settings_view_update).performClick();
		assertEquals("没有检测到网络，请您先设置您的网络再进行更新检查！", ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(network);

		// With the server stopped, the feedback request fails.
		server.stop();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) feedback.findViewById(R.id.feedback_view_input)).setText("建议");
		feedback.findViewById(R.id.feedback_view_submit).performClick();
		waitUntil("the failure", () -> "反馈失败！".equals(ShadowToast.getTextOfLatestToast()));
		// A failed feedback leaves the screen open so the text can be sent again.
		assertFalse(feedback.isFinishing());
	}
}
