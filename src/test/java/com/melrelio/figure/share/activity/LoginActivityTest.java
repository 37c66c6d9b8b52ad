package com.melrelio.figure.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melrelio.figure.share.AppTestBase;
import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.bean.LoginUser;
import com.melrelio.figure.share.util.Cache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 and 13: logging in with name, e-mail or phone, and through QQ / Sina. */
public class LoginActivityTest extends AppTestBase {

	@Test
	public void logsInByNameEmailOrPhoneAndScreensReload() throws Exception {
		LoginUser user = register("登录者01", "13800000001", "secret1");
		for (String account : new String[] { "登录者01", "13800000001@mail.example" }) {
			// Each account form gets a fresh login screen; the user is cleared after each so the
			// next attempt starts logged out.
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			assertEquals("登录成功！", loginWith(login, account, "secret1"));
			assertTrue(login.isFinishing());
			assertEquals(user.Id, CmtApplication.getUserId(app));
			// Saving null logs the user out, which leaves getUserId returning "".
			CmtApplication.SaveLoginUser(app, null);
		}
		// a password set elsewhere may hold characters that a URL path reserves
		register("井号", "13800000002", "pass#word1");
		assertEquals("登录成功！", loginWith(Robolectric.buildActivity(LoginActivity.class).setup().get(), "井号", "pass#word1"));
		CmtApplication.SaveLoginUser(app, null);

		// The main screen is built while logged out, so the user tab opens the login screen.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_view_tab_user).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, opened).setup().get();
		assertEquals(app.getString(R.string.login_username_error_text), loginWith(login, "", "secret1"));
		// A name containing a space is refused with its own toast.
		assertEquals("用户名错误，请重新输入！", loginWith(login, "log in", "secret1"));
		assertEquals(app.getString(R.string.login_password_error_text), loginWith(login, "登录者01", ""));
		// A wrong password for an existing name gives the combined name-or-password error.
		assertEquals("用户名或密码错误", loginWith(login, "登录者01", "wrong99"));
		// Failed attempts leave the screen open and save no user.
		assertFalse(login.isFinishing());
		assertEquals("", CmtApplication.getUserId(app));

		assertEquals("登录成功！", loginWith(login, "13800000001", "secret1"));
		assertTrue(login.isFinishing());
		// A phone login also caches the phone number.
		assertEquals("13800000001", Cache.getLoginUserPhoneNum(app));
		// A successful login sends a broadcast with the LOGIN action.
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.melrelio.figure.share.LOGIN".equals(i.getAction())));
		TextView name = (TextView) main.findViewById(R.id.user_fragment_username);
		// The main screen, built before this login, must reload its user tab and show the new
		// user's name.
		waitUntil("the user tab to reload", () -> "登录者01".equals(name.getText().toString()));
	}

	@Test
	public void thirdPartyLoginThroughSinaThenQq() throws Exception {
		ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class).setup();
		// An empty account name fails the lookup; the same screen stays open, and the second try
		// succeeds.
		assertEquals("获取第三方用户信息失败！", signIn(first.get(), R.id.login_view_sina_login, ""));
		assertEquals("登录成功！", signIn(first.get(), R.id.login_view_sina_login, "weibo_li"));
		assertTrue(first.get().isFinishing());
		// The first screen is destroyed before the saved user is checked.
		first.destroy();
		checkSavedAndOnServer("weibo_li", "SinaWb");

		// Logging out before the QQ login makes the second check see only the QQ user.
		CmtApplication.SaveLoginUser(app, null);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("登录成功！", signIn(login, R.id.login_view_qq_login, "企鹅小明"));
		assertTrue(login.isFinishing());
		checkSavedAndOnServer("企鹅小明", "QQ");
	}

	private void checkSavedAndOnServer(String name, String type) throws Exception {
		LoginUser saved = Cache.getLoginUser(app);
		assertEquals(name, saved.UserName);
		assertEquals(type, saved.ExternalType);
		// The server's record is fetched by the saved user's id and parsed with Gson into a
		// LoginUser.
		LoginUser onServer = new Gson().fromJson(http("GET", "api/Account/UserInfo/" + saved.Id, null), LoginUser.class);
		assertEquals(name, onServer.UserName);
		assertEquals(type, onServer.ExternalType);
	}

	/** Taps a platform tile, types the account name into the sign-in stand-in and presses OK. */
	private static String signIn(LoginActivity login, int tile, String account) {
		// The toast count is taken before the tap, so the wait only ends on a new toast.
		int shown = ShadowToast.shownToastCount();
		login.findViewById(tile).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(account);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("a toast", () -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String loginWith(LoginActivity login, String account, String password) {
		((EditText) login.findViewById(R.id.login_view_username)).setText(account);
		((EditText) login.findViewById(R.id.login_view_password)).setText(password);
		// The toast count is taken after the fields are filled but before the click, so only the
		// login's own toast ends the wait.
		int shown = ShadowToast.shownToastCount();
		login.findViewById(R.id.login_view_login).performClick();
		waitUntil("a toast", () -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}
}
