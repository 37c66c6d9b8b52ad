/*
 * Drives the user settings screen against the test server: name, e-mail and department edits, head
 * pictures from the album and the camera, scaling of a large picture, and log-out. Each test logs
 * in, usually opens the settings the way the user tab does, then taps views, types text and hands
 * picker, camera and crop results back by hand, since nothing delivers them here. Checks read the
 * toast that follows, the views of the settings and of MainActivity, and the user as userInfo
 * reads it back from the server. Server work ends off the main thread, so such checks wait with
 * waitUntil.
 */
package com.melrelio.figure.share.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melrelio.figure.share.AppTestBase;
import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.bean.LoginUser;
import com.melrelio.figure.share.util.Cache;
import com.melrelio.figure.share.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Job 18: name, e-mail, department and head picture in the user settings, and logging out. */
public class UserSettingActivityTest extends AppTestBase {

	@Test
	public void editsNameEmailAndDepartmentAndTheUserTabFollows() throws Exception {
		// Registers a second user whose name is then taken, so renaming to it must be refused.
		register("taken", "13800000081", "secret81");
		LoginUser user = loginAs("settler", "13800000018", "secret18");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		UserSettingActivity settings = openFromUserTab(main, "settler");

		// 'ab' counts 2 characters, under the minimum of 4, so it is refused and the popup stays
		// open for the next change.
		assertEquals(app.getString(R.string.user_name_error_text), change(settings, R.id.user_setting_view_set_username, "ab"));
		// The name passes the rules, so this refusal comes from the server because of the user
		// registered above.
		assertEquals("修改失败，用户名已经存在！", change(settings, R.id.user_setting_view_set_username, "taken"));
		// Three CJK characters count 2 each, plus two letters: 3*2+2 = 8, inside 4-16.
		assertEquals("修改成功!", change(settings, R.id.user_setting_view_set_username, "新名字ab"));
		assertEquals(app.getString(R.string.email_error_text), change(settings, R.id.user_setting_view_login_email, "new@"));
		assertEquals("修改成功!", change(settings, R.id.user_setting_view_login_email, "new@mail.example"));

		// The department row opens a popup holding a WheelView, reached through the latest popup
		// window's content.
		settings.findViewById(R.id.user_setting_view_department).performClick();
		View popup = shadowOf(settings.getApplication()).getLatestPopupWindow().getContentView();
		WheelView wheel = (WheelView) popup.findViewById(R.id.change_department_popup_whellview);
		// The departments arrive after the popup opens, so the tap waits for them.
		waitUntil("the departments", () -> wheel.getItems().size() > 2);
		// The wheel's first child holds one row per item in item order, so an item's index in
		// getItems is the row to tap.
		ViewGroup rows = (ViewGroup) wheel.getChildAt(0);
		rows.getChildAt(wheel.getItems().indexOf("骨科")).performClick();
		popup.findViewById(R.id.change_department_popup_submit).performClick();
		// The department change ends off the main thread, so the toast and the row's new text are
		// awaited rather than asserted at once.
		waitUntil("the department change", () -> "修改成功!".equals(ShadowToast.getTextOfLatestToast()) && "骨科"
				.equals(((TextView) settings.findViewById(R.id.user_setting_view_department_name)).getText().toString()));

		assertEquals("新名字ab", ((TextView) settings.findViewById(R.id.user_setting_view_user_name)).getText().toString());
		assertEquals("new@mail.example", ((TextView) settings.findViewById(R.id.user_setting_view_email_name)).getText().toString());
		// Reading the user back from the server shows all three edits were stored, not only drawn.
		LoginUser onServer = userInfo(user.Id);
		assertEquals("新名字ab", onServer.UserName);
		assertEquals("new@mail.example", onServer.Email);
		assertEquals("骨科", onServer.Subject);

		// The back button finishes the settings with a result, which is handed to MainActivity
		// next.
		settings.findViewById(R.id.title_left_btn).performClick();
		assertTrue(settings.isFinishing());
		// Robolectric passes no results between activities, so the settings' result intent is
		// given to MainActivity under the intent that started them, as the platform would.
		shadowOf(main).receiveResult(settings.getIntent(), Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		assertEquals("新名字ab", ((TextView) main.findViewById(R.id.user_fragment_username)).getText().toString());
		assertEquals("骨科", ((TextView) main.findViewById(R.id.user_fragment_department)).getText().toString());
	}

	@Test
	public void headPictureFromAlbumAndCameraThenLogsOut() throws Exception {
		LoginUser user = loginAs("facer", "13800000118", "secret18");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		UserSettingActivity settings = openFromUserTab(main, "facer");

		// album: the picker hands back the picture it picked
		File picked = new File(app.getCacheDir(), "picked.png");
		// A real 40x30 PNG, so the picked Uri points to a readable image.
		Files.write(picked.toPath(), png(40, 30));
		Intent pick = chooseFrom(settings, R.id.get_image_popup_view_photo);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picker's answer carries the chosen file as its data Uri.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The upload ends off the main thread; the cached login user's HeadUrl stays empty until
		// the server has answered.
		waitUntil("the album head on the server", () -> !Cache.getLoginUser(app).HeadUrl.isEmpty());
		String albumHead = Cache.getLoginUser(app).HeadUrl;
		assertEquals(albumHead, userInfo(user.Id).HeadUrl);

		// camera: the camera writes its photo to the output, the crop works on it in place
		Intent capture = chooseFrom(settings, R.id.get_image_popup_view_camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		byte[] photo = png(50, 60);
		// Writes the photo to the file named by the capture intent's EXTRA_OUTPUT, where the app
		// expects the camera to put it.
		Files.write(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), photo);
		// No data intent: the app must take the photo from that output file, and answers by
		// starting the crop.
		shadowOf(settings).receiveResult(capture, Activity.RESULT_OK, null);
		Intent crop = shadowOf(settings).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop also answers with no data, so the upload must read the cropped file from the
		// same output location.
		shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, null);
		// HeadUrl is already set by the album upload, so the wait is for it to change.
		waitUntil("the camera head on the server", () -> !Cache.getLoginUser(app).HeadUrl.equals(albumHead));
		String cameraHead = userInfo(user.Id).HeadUrl;
		assertEquals(Cache.getLoginUser(app).HeadUrl, cameraHead);
		// Equal bytes show the 50x60 photo was uploaded exactly as written, with no re-encoding or
		// scaling.
		try (InputStream in = new URL(cameraHead).openStream()) {
			assertArrayEquals(photo, in.readAllBytes());
		}

		// Log-out asks for confirmation; the positive button of the latest dialog confirms it.
		settings.findViewById(R.id.user_setting_view_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("the log-out", settings::isFinishing);
		// The result carries logout=true, while the user id kept by CmtApplication becomes empty
		// and an UNLOGIN broadcast goes out.
		assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("logout", false));
		assertEquals("", CmtApplication.getUserId(app));
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.melrelio.figure.share.UNLOGIN".equals(i.getAction())));
		TextView tabName = (TextView) main.findViewById(R.id.user_fragment_username);
		// The user tab clears without the settings' result being handed to MainActivity, and not
		// at once, so the test waits for it.
		waitUntil("the user tab to empty", () -> tabName.getText().length() == 0);
	}

	@Test
	public void aLargeAlbumPictureIsScaledDown() throws Exception {
		LoginUser user = loginAs("sizer", "13800000318", "secret18");
		// Opened directly, without going through the user tab.
		UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
		File large = new File(app.getCacheDir(), "large.png");
		Files.write(large.toPath(), png(1000, 800));
		shadowOf(settings).receiveResult(chooseFrom(settings, R.id.get_image_popup_view_photo), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(large)));
		waitUntil("the head on the server", () -> !Cache.getLoginUser(app).HeadUrl.isEmpty());
		try (InputStream in = new URL(userInfo(user.Id).HeadUrl).openStream()) {
			BufferedImage head = ImageIO.read(in);
			// A 1000x800 picture must come back no larger than 64 on either side; the message
			// names the size actually stored.
			assertTrue(head.getWidth() + "x" + head.getHeight(), head.getWidth() <= 64 && head.getHeight() <= 64);
		}
	}

	@Test
	public void aPhotoTakenWhileTheSettingsWereRecreatedGoesToTheCrop() throws Exception {
		loginAs("camer", "13800000418", "secret18");
		ActivityController<UserSettingActivity> controller = Robolectric.buildActivity(UserSettingActivity.class).setup();
		Intent capture = chooseFrom(controller.get(), R.id.get_image_popup_view_camera);
		// Recreating the activity between starting the camera and its answer means the new
		// instance must still know the output Uri the camera was given.
		controller.recreate();
		shadowOf(controller.get()).receiveResult(capture, Activity.RESULT_OK, null);
		Intent crop = shadowOf(controller.get()).getNextStartedActivity();
		// The crop must work on the Uri the camera wrote to, handed out before the recreation.
		assertEquals(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
	}

	@Test
	public void userNameRule() throws Exception {
		loginAs("ruler", "13800000218", "secret18");
		UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
		// 4-16 characters, a CJK character counts 2, only CJK, letters, digits and _
		for (String name : new String[] { "", "abc", "张", "ab-cd", "abcdefghijklmnopq", "九个汉字九个汉字九" }) {
			// Worked counts: '张' is 2 and 'abc' is 3, both under 4; 'abcdefghijklmnopq' is 17 and
			// nine CJK characters make 18, both over 16; 'ab-cd' holds a character outside the
			// allowed set; the empty name fails too.
			assertEquals(name, app.getString(R.string.user_name_error_text),
					change(settings, R.id.user_setting_view_set_username, name));
		}
		// Edges that pass: '张三' is exactly 4, 'abcdefghijklmnop' and eight CJK characters are
		// exactly 16, and 'a_b1' uses the underscore and a digit.
		for (String name : new String[] { "张三", "a_b1", "abcdefghijklmnop", "八个汉字八个汉字" }) {
			assertEquals(name, "修改成功!", change(settings, R.id.user_setting_view_set_username, name));
		}
	}

	/** The user tab, once it shows the user, opens the settings from the head. */
	private static UserSettingActivity openFromUserTab(MainActivity main, String name) {
		main.findViewById(R.id.main_view_tab_user).performClick();
		TextView tabName = (TextView) main.findViewById(R.id.user_fragment_username);
		// The tab's name shows once the user is loaded; only then is the head tapped.
		waitUntil("the user tab", () -> name.equals(tabName.getText().toString()));
		main.findViewById(R.id.user_fragment_head).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		// Builds the settings from the very intent MainActivity started, so getIntent later
		// matches that request in receiveResult.
		return Robolectric.buildActivity(UserSettingActivity.class, opened).setup().get();
	}

	/** Taps the head row, then camera or album in its menu; returns the intent that opens the picker. */
	private static Intent chooseFrom(UserSettingActivity settings, int button) {
		settings.findViewById(R.id.user_setting_view_set_head).performClick();
		// The head row's menu is a PopupWindow; the tapped button starts the picker or camera
		// intent returned below.
		shadowOf(settings.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
		return shadowOf(settings).getNextStartedActivity();
	}

	/**
	 * Opens the name or e-mail popup from its row (a rejected entry leaves it open), types and submits; returns
	 * the toast that follows.
	 */
	private static String change(UserSettingActivity settings, int row, String text) {
		// A refused entry leaves the last popup showing, so the row is tapped only when none is.
		PopupWindow open = shadowOf(settings.getApplication()).getLatestPopupWindow();
		if (open == null || !open.isShowing()) {
			settings.findViewById(row).performClick();
		}
		View popup = shadowOf(settings.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) popup.findViewById(R.id.change_username_or_email_popup_input)).setText(text);
		// Counting toasts rather than comparing text lets two equal toasts in a row, such as two
		// successes, each be seen.
		int shown = ShadowToast.shownToastCount();
		popup.findViewById(R.id.change_username_or_email_popup_submit).performClick();
		waitUntil("a toast", () -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	private LoginUser userInfo(String id) throws Exception {
		// Reads the user as the server holds it, by GET api/Account/UserInfo/<id>, parsed by Gson
		// into LoginUser's fields.
		return new Gson().fromJson(http("GET", "api/Account/UserInfo/" + id, null), LoginUser.class);
	}

	private static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank w by h RGB image encoded as PNG; only its size and bytes matter to the tests.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
