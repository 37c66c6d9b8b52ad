/*
 * Starts the server, saves its URL as the app's debug server, builds MainActivity and runs the
 * main looper until the first fragment's spinner is hidden. Then it prints the visible texts and
 * draws the decor view at 480 x 800 into a PNG.
 */
package com.melrelio.figure.share;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrelio.figure.share.activity.MainActivity;
import com.melrelio.figure.share.util.Cache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import server.ReplacementServer;

/**
 * The start (README): the replacement server on 127.0.0.1, then the launcher activity created by the host with
 * CmtApplication, pointed at the server through the debug-server setting. Prints what the first screen shows and
 * saves it as target/start.png. Not a test: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The port comes from the port system property, 0 when it is unset.
		ReplacementServer server = ReplacementServer.start(Integer.getInteger("port", 0));
		System.out.println("replacement server: " + server.baseUrl());
		// Saved before the activity is built, so the activity starts out pointed at this server.
		Cache.saveDebug(RuntimeEnvironment.getApplication(), server.baseUrl());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		// The spinner is looked up once, in the first fragment the manager holds.
		View loading = activity.getSupportFragmentManager().getFragments().get(0).getView()
				.findViewById(R.id.empty_view_progress);
		AppTestBase.waitUntil("the first screen", () -> !loading.isShown());
		print(root);
		// An explicit measure and layout gives the tree the same 480 x 800 size as the bitmap
		// before it is drawn.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// The target directory must already exist for the file to open.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved as target/start.png");
		server.stop();
	}

	private static void print(View view) {
		// A depth-first walk that skips any view that is not VISIBLE, and everything below it;
		// empty texts are not printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("screen: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
