/*
 * Covers registration in RegistActivity: a phone number, an SMS code that the test server issues
 * and exposes through smsCode, the details step, the terms link and the local rules on each field.
 * Most steps end in a toast, so the helper click counts toasts before a tap and returns the text
 * of the next one. submit fills all four detail fields and presses submit, letting each rule be
 * tested by changing a single value. A successful registration closes both screens and leaves the
 * new user logged in.
 */
package com.melrelio.figure.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.melrelio.figure.share.AppTestBase;
import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.bean.LoginUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 14: registering with phone, SMS code, details and terms; the rules the details must follow. */
public class RegistActivityTest extends AppTestBase {

	@Test
	public void registersWithSmsCodeAndIsLoggedIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_view_regist_text).performClick();
		// Registration is reached from the login screen's link, so the intent's target is checked
		// first.
		Intent opened = shadowOf(login).getNextStartedActivity();
		assertEquals(RegistActivity.class.getName(), opened.getComponent().getClassName());
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, opened).setup().get();

		type(regist, R.id.regist_view_number, "13800000014");
		regist.findViewById(R.id.regist_view_get_validation).performClick();
		waitUntil("the SMS code", () -> server.smsCode("13800000014") != null);
		// A wrong code is refused with a toast and the details step stays hidden.
		type(regist, R.id.regist_view_validation, "abc");
		assertEquals("验证码错误", click(regist, R.id.regist_view_next));
		type(regist, R.id.regist_view_validation, server.smsCode("13800000014"));
		regist.findViewById(R.id.regist_view_next).performClick();
		View details = regist.findViewById(R.id.regist_view_input_info_layout);
		// Only the right code reveals the details layout, and that happens after a server answer.
		waitUntil("the details step", () -> details.getVisibility() == View.VISIBLE);

		regist.findViewById(R.id.regist_view_agreement_text).performClick();
		assertEquals(ServiceTermsActivity.class.getName(),
				shadowOf(regist).getNextStartedActivity().getComponent().getClassName());
		assertEquals("注册成功！", submit(regist, "张三ab", "zs@mail.example", "abc123", "abc123"));
		assertTrue(regist.isFinishing());
		// Registration also closes the login screen that started it, once the answer arrives.
		waitUntil("the login screen to close", login::isFinishing);
		// Logging in on the server with the new password proves the account and name were stored.
		LoginUser onServer = new Gson().fromJson(http("GET", "api/Account/Login/13800000014/abc123", null),
				LoginUser.class);
		assertEquals("张三ab", onServer.UserName);
		// The app keeps the new user's id, so the user is logged in without entering anything
		// again.
		assertEquals(onServer.Id, CmtApplication.getUserId(app));

		regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		type(regist, R.id.regist_view_number, "13800000014");
		// A number that is already registered is refused before any code is sent, and the code
		// button stays clickable.
		assertEquals("该手机号已注册", click(regist, R.id.regist_view_get_validation));
		assertTrue(regist.findViewById(R.id.regist_view_get_validation).isClickable());
	}

	@Test
	public void aFailedCodeCheckGivesTheCodeButtonBack() throws Exception {
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		type(regist, R.id.regist_view_number, "13800000024");
		Button code = (Button) regist.findViewById(R.id.regist_view_get_validation);
		code.performClick();
		waitUntil("the SMS code", () -> server.smsCode("13800000024") != null);
		// Two seconds into the countdown after a code was sent, the button is still disabled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(code.isClickable());
		// With the server stopped, the code check fails with a network error rather than a
		// wrong-code answer.
		server.stop();
		type(regist, R.id.regist_view_validation, "123456");
		assertEquals("验证失败！", click(regist, R.id.regist_view_next));
		// The failure cancels the countdown and gives the button back with its original text.
		assertTrue(code.isClickable());
		assertEquals(app.getString(R.string.regist_view_get_validation_text), code.getText().toString());
	}

	@Test
	public void phoneNameEmailPasswordAndTermsRules() {
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		String phoneError = app.getString(R.string.phone_number_error_text);
		// Empty, a number starting 12, ten digits, and a letter in the number are all refused
		// before any request.
		for (String phone : new String[] { "", "12800000000", "1380000000", "1380000000a" }) {
			type(regist, R.id.regist_view_number, phone);
			assertEquals(phone, phoneError, click(regist, R.id.regist_view_get_validation));
		}

		// 4-16 characters, a CJK character counts 2, only CJK, letters, digits and _
		String nameError = app.getString(R.string.user_name_error_text);
		// By the counting rule: 0, 3, 2 (one CJK character counted twice), a hyphen, 17 letters,
		// and 18 (nine CJK characters).
		for (String name : new String[] { "", "abc", "张", "ab-cd", "abcdefghijklmnopq", "九个汉字九个汉字九" }) {
			assertEquals(name, nameError, submit(regist, name, "a@b.cn", "abc123", "abc123"));
		}
		String emailError = app.getString(R.string.email_error_text);
		// Each valid name reaches the email check, so the email error proves the name passed: 张三
		// counts 4, a_b1 4, sixteen letters 16, eight CJK characters 16, 张三ab12 8.
		for (String name : new String[] { "张三", "a_b1", "abcdefghijklmnop", "八个汉字八个汉字", "张三ab12" }) {
			assertEquals(name, emailError, submit(regist, name, "a@b", "abc123", "abc123"));
		}
		// Empty, no @, nothing after the dot and a space are all refused.
		for (String email : new String[] { "", "ab.cn", "a@b.", "a b@c.cn" }) {
			assertEquals(email, emailError, submit(regist, "abcd", email, "abc123", "abc123"));
		}

		// 6-16 letters or digits
		String passwordError = app.getString(R.string.password_error_text);
		// Too short at 5, an underscore, and CJK characters are all refused.
		for (String password : new String[] { "ab123", "abc_123", "密码abcdef" }) {
			assertEquals(password, passwordError, submit(regist, "abcd", "a@b.cn", password, password));
		}
		String confirmError = app.getString(R.string.confirm_password_error_text);
		assertEquals(confirmError, submit(regist, "abcd", "a@b.cn", "abc123", "abc124"));
		// A 16-character password that passes its own rule still fails when the confirmation
		// differs.
		assertEquals(confirmError, submit(regist, "abcd", "a@b.cn", "Abcdefgh12345678", "abc124"));

		// The click toggles the terms checkbox, after which otherwise valid details are refused
		// for the terms alone.
		regist.findViewById(R.id.regist_view_agreement_checkbox).performClick();
		assertEquals(app.getString(R.string.regist_view_agreement_error_text),
				submit(regist, "abcd", "a@b.cn", "abc123", "abc123"));
	}

	/**
	 * Fields are filled in form order, and the resulting toast is returned.
	 */
	private static String submit(RegistActivity regist, String name, String email, String password, String confirm) {
		type(regist, R.id.regist_view_username, name);
		type(regist, R.id.regist_view_email, email);
		type(regist, R.id.regist_view_password, password);
		type(regist, R.id.regist_view_confirm_password, confirm);
		return click(regist, R.id.regist_view_submit);
	}

	private static void type(RegistActivity regist, int id, String text) {
		((EditText) regist.findViewById(id)).setText(text);
	}

	/** Clicks and returns the toast the click leads to. */
	private static String click(RegistActivity regist, int id) {
		// Comparing counts means a toast with the same text as the last one is still seen as new.
		int shown = ShadowToast.shownToastCount();
		regist.findViewById(id).performClick();
		waitUntil("a toast", () -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}
}
