package com.melrelio.figure.share;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.melrelio.figure.share.bean.LoginUser;
import com.melrelio.figure.share.util.Cache;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import server.ReplacementServer;

/**
 * Every job test: the replacement server in-process on a free loopback port, the app pointed at it through
 * its own debug-server setting (the one DebugActivity saves), nobody logged in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected ReplacementServer server;
	protected CmtApplication app;

	@Before
	public void startServer() throws Exception {
		server = ReplacementServer.start(0);
		app = (CmtApplication) RuntimeEnvironment.getApplication();
		Cache.saveDebug(app, server.baseUrl());
		CmtApplication.SaveLoginUser(app, null);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper (where the HTTP callbacks land) until the condition holds, 10 s at most. */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A request straight to the server, the way another user's client would make it. */
	protected String http(String method, String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		c.setRequestMethod(method);
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(body);
		}
		return body.toString(StandardCharsets.UTF_8).trim();
	}

	/** Registers a user with the server (SMS code, verify, register) and returns it, not logged in. */
	protected LoginUser register(String name, String phone, String password) throws Exception {
		http("GET", "api/Account/SendSms/" + phone + "/0", null);
		http("GET", "api/Account/SmsVerify/" + phone + "/" + server.smsCode(phone), null);
		String json = "{\"UserName\":\"" + name + "\",\"Email\":\"" + phone + "@mail.example\",\"Password\":\""
				+ password + "\",\"PhoneNumber\":\"" + phone + "\"}";
		return new Gson().fromJson(http("POST", "api/Account/Register", json), LoginUser.class);
	}

	/** Registers a user and saves it as the app does after a login. */
	protected LoginUser loginAs(String name, String phone, String password) throws Exception {
		LoginUser user = register(name, phone, password);
		CmtApplication.SaveLoginUser(app, user);
		return user;
	}
}
