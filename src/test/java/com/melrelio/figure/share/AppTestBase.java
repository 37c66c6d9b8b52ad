/*
 * Each test gets a new server, the app's debug-server setting pointed at it and no saved user, and
 * the server is stopped afterwards. Some helpers act as another client, sending HTTP straight to
 * the server: register, publish, comment, reply and storedPost. Others act as the user on the
 * app's views: pullToRefresh, scrollToEnd, rowAt and textIn. App replies land on the main looper,
 * so tests use waitUntil to run it, or waitOnServer to leave it queued.
 */
package com.melrelio.figure.share;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melrelio.figure.share.bean.CommentInfo;
import com.melrelio.figure.share.bean.DetailInfo;
import com.melrelio.figure.share.bean.LoginUser;
import com.melrelio.figure.share.bean.PublishImage;
import com.melrelio.figure.share.bean.UploadImageInfo;
import com.melrelio.figure.share.util.Cache;
import com.melrelio.figure.share.widget.pullrefreshlist.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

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
		// Saved before any activity is built, so screens the test creates use this server.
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
			// Runs every task already queued on the main looper, delivered HTTP callbacks
			// included, before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked after one more try, so a condition met right at 10 s still
			// passes.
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

	/**
	 * Waits until the server's state meets the condition without running the main looper, so the app's reply
	 * stays queued there (it has a moment to arrive after the server's change).
	 */
	protected static void waitOnServer(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
		Thread.sleep(100);
	}

	/** A request straight to the server, the way another user's client would make it. */
	protected String http(String method, String path, String json) throws Exception {
		// Paths are given without a leading slash and appended to the base URL as they are.
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		c.setRequestMethod(method);
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Statuses of 400 and above are read from the error stream, so error bodies come back as
		// text instead of an exception. A null stream gives an empty string.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(body);
		}
		// Trimmed, so a plain-number reply such as a new post's id parses directly.
		return body.toString(StandardCharsets.UTF_8).trim();
	}

	/** Registers a user with the server (SMS code, verify, register) and returns it, not logged in. */
	protected LoginUser register(String name, String phone, String password) throws Exception {
		http("GET", "api/Account/SendSms/" + phone + "/0", null);
		// The verify step needs the code the server produced for SendSms, read back through
		// server.smsCode.
		http("GET", "api/Account/SmsVerify/" + phone + "/" + server.smsCode(phone), null);
		String json = "{\"UserName\":\"" + name + "\",\"Email\":\"" + phone + "@mail.example\",\"Password\":\""
				+ password + "\",\"PhoneNumber\":\"" + phone + "\"}";
		return new Gson().fromJson(http("POST", "api/Account/Register", json), LoginUser.class);
	}

	/**
	 * Publishes a post for the user straight to the server, the way another user's client would: one small picture
	 * through api/Image/UploadImage (multipart), then api/Image/Add with department NK. Returns the new post's id.
	 */
	protected int publish(LoginUser user, String description) throws Exception {
		// Defaults to one keyword, department code NK and one 4:3 picture without notes.
		return publish(user, description, "内科", "NK");
	}

	/** As above with the keywords (joined with ":") and department codes (joined with ",") given. */
	protected int publish(LoginUser user, String description, String labels, String codes) throws Exception {
		return publish(user, description, labels, codes, picture("4:3", null, null));
	}

	/**
	 * As above with the pictures given: each is uploaded as a picture of its Size ("w:h") and sent with its Size and
	 * notes (AnnotationCoordinate, Annotation), as the publish screen fills them in.
	 */
	protected int publish(LoginUser user, String description, String labels, String codes, UploadImageInfo... pictures)
			throws Exception {
		Gson gson = new Gson();
		List<UploadImageInfo> details = new ArrayList<UploadImageInfo>();
		for (UploadImageInfo given : pictures) {
			// Size "4:3" uploads a 4 x 3 pixel PNG; a Size without ":" or with non-numeric parts
			// throws here.
			String[] size = given.Size.split(":");
			UploadImageInfo picture = gson.fromJson(upload("api/Image/UploadImage", Integer.parseInt(size[0]),
					Integer.parseInt(size[1])), UploadImageInfo.class);
			// The server's reply supplies the uploaded picture's fields, and Size and the notes
			// from the given picture are copied over them.
			picture.Size = given.Size;
			picture.AnnotationCoordinate = given.AnnotationCoordinate;
			picture.Annotation = given.Annotation;
			details.add(picture);
		}
		PublishImage post = new PublishImage();
		post.CreatorId = user.Id;
		post.Description = description;
		post.Labels = labels;
		post.SubjectCode = codes;
		post.ImageDetails = details;
		// The server answers Add with the new id as plain text.
		return Integer.parseInt(http("POST", "api/Image/Add", gson.toJson(post)));
	}

	/** A picture to publish: its size ("w:h") and its notes ("left@top@colour" joined with ":", texts joined with "$^#&"). */
	protected static UploadImageInfo picture(String size, String coordinates, String notes) {
		UploadImageInfo p = new UploadImageInfo();
		p.Size = size;
		p.AnnotationCoordinate = coordinates;
		p.Annotation = notes;
		return p;
	}

	/** Uploads a width x height PNG picture to the path as a multipart file, straight to the server; returns the reply. */
	protected String upload(String path, int width, int height) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
		try (OutputStream out = c.getOutputStream()) {
			// One part with field and file name p.png, then the raw PNG bytes and the closing
			// marker.
			out.write(("--b0undary\r\nContent-Disposition: form-data; name=\"p.png\"; filename=\"p.png\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			png.writeTo(out);
			out.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// Read only from the input stream, so an error status throws instead of returning a body.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The post as the server now holds it for the user ("" for nobody), null once it is deleted. */
	protected DetailInfo storedPost(int id, String userId) throws Exception {
		// Comments come in pages of 10; an empty userId stands for nobody.
		return new Gson().fromJson(http("GET", "api/Image/ImageInfoById/" + id + "?userId=" + userId + "&CommentpageSize=10",
				null), DetailInfo.class);
	}

	/** The user scrolls the list back to its top, pulls it down and lets go. */
	protected static void pullToRefresh(PullToRefreshListView view) {
		// Scrolling to the top first makes isReadyForPull true, so the pull gets intercepted.
		scrollTo(view.getRefreshableView(), 0);
		long t = SystemClock.uptimeMillis();
		// The DOWN at y 10 is only recorded, and the child list still receives it.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// This 50 px move should pass the touch slop, so the container starts dragging, resets the
		// start to 60 and the child's touch is cancelled.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 60, 0));
		// (1000 - 60) / 2 = 470 px of header, past the 60 dp threshold at ordinary densities.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 1000, 0));
		// An UP past the threshold starts the refresh and calls the listener's onRefreshHead.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 1000, 0));
	}

	/** The user scrolls the list to its last row and the list comes to rest there. */
	protected static void scrollToEnd(ListView list) {
		scrollTo(list, list.getCount() - 1);
		// The list's own scroll listener is told that scrolling has stopped, as a real scroll
		// coming to rest at the bottom would report.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Brings the row into view and lays the list out again, as the next frame would. */
	private static void scrollTo(ListView list, int position) {
		list.setSelection(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		// Measuring and laying out again at the list's current size and position places the rows
		// around the new selection.
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}

	/** The user's comment on the post, straight to the server (api/Comment/Add); returns the comment's id. */
	protected int comment(LoginUser user, int imageId, String body) throws Exception {
		return reply(user, imageId, 0, body);
	}

	/** The user's reply to comment toCommentId of the post (0: a plain comment); returns the new comment's id. */
	protected int reply(LoginUser user, int imageId, int toCommentId, String body) throws Exception {
		// Only the Id of the returned CommentInfo is kept. The body is inserted without escaping,
		// so it must not contain quotes.
		return new Gson().fromJson(http("POST", "api/Comment/Add", "{\"ImageId\":" + imageId + ",\"CreatorID\":\"" + user.Id
				+ "\",\"ToCommentId\":" + toCommentId + ",\"Body\":\"" + body + "\"}"), CommentInfo.class).Id;
	}

	/** The row at the position, every row of the list laid out. */
	protected static View rowAt(ListView list, int position) {
		shadowOf(list).populateItems();
		// getChildAt counts from the first visible row, so the adapter position is shifted by
		// getFirstVisiblePosition; a row that is not laid out gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The text of a TextView in a row. */
	protected static String textIn(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Registers a user and saves it as the app does after a login. */
	protected LoginUser loginAs(String name, String phone, String password) throws Exception {
		LoginUser user = register(name, phone, password);
		// No login request is made; only the saved user changes.
		CmtApplication.SaveLoginUser(app, user);
		return user;
	}
}
