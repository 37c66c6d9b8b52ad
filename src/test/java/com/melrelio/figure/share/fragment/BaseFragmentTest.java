/*
 * Checks the search panel of MainActivity's title bar against posts on the test server: typed text
 * fetches key suggestions, and a picked suggestion or a typed and searched key opens
 * FigureListActivity, whose feed lists the matching figures. The list checks reuse the home feed's
 * layout through figures, which unwraps the HomeFragmentAdapter. Suggestion requests run on
 * threads named HttpUtils and the last answer wins, so the test waits for them to go quiet before
 * typing.
 */
package com.melrelio.figure.share.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrelio.figure.share.AppTestBase;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.activity.FigureListActivity;
import com.melrelio.figure.share.activity.MainActivity;
import com.melrelio.figure.share.adapter.HomeFragmentAdapter;
import com.melrelio.figure.share.bean.LoginUser;
import com.melrelio.figure.share.widget.pullrefreshlist.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 3: the search panel's suggestions, a picked suggestion and a typed key, each listed by FigureListActivity. */
public class BaseFragmentTest extends AppTestBase {

	/** The feed of the home tab or of a FigureListActivity (both use home_fragment_list). */
	private static HomeFragmentAdapter figures(Activity activity) {
		// The rows sit in the ListView inside PullToRefreshListView, behind a
		// HeaderViewListAdapter, so both are unwrapped.
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.home_fragment_list)).getRefreshableView();
		return (HomeFragmentAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void suggestsKeysAndListsTheFiguresOfAPickedOrTypedKey() throws Exception {
		LoginUser other = register("other", "13900000001", "secret1");
		// Two of the three posts share the key 骨折 and code GK; the third does not, so every count
		// below tells the matches apart.
		publish(other, "左股骨骨折", "骨科:骨折", "GK");
		publish(other, "肺部感染", "内科:肺炎", "NK");
		publish(other, "右胫骨骨折", "骨科:骨折", "GK");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Three rows show the feed is loaded, which is also when the box was cleared.
		waitUntil("the feed", () -> figures(main).getCount() == 3);
		// loading the feed cleared the search box, which asked for the suggestions of an empty key: whichever
		// answer comes last sets the list, so that one must be back before the user types
		Thread.sleep(200);
		// The pause above lets the empty-key request start; without it this poll could find no
		// HttpUtils thread yet and pass too early.
		waitUntil("the empty key's suggestions", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("HttpUtils") && t.getState() == Thread.State.RUNNABLE));
		main.findViewById(R.id.title_right_btn).performClick();
		View panel = main.findViewById(R.id.search_viewe_layout);
		EditText input = (EditText) panel.findViewById(R.id.search_view_input);
		ListView suggestions = (ListView) panel.findViewById(R.id.search_view_list);

		// Typing alone asks for suggestions; two come back for this text, the second being 骨折.
		input.setText("骨");
		waitUntil("the suggestions", () -> suggestions.getAdapter().getCount() == 2);
		View second = suggestions.getAdapter().getView(1, null, suggestions);
		assertEquals("骨折", ((TextView) second).getText().toString());
		// Picking a row starts FigureListActivity with the row's text as the key and hides the
		// panel.
		suggestions.performItemClick(second, 1, 1);
		Intent picked = shadowOf(main).getNextStartedActivity();
		assertEquals(FigureListActivity.class.getName(), picked.getComponent().getClassName());
		assertEquals("骨折", picked.getStringExtra("key"));
		assertEquals(View.GONE, panel.getVisibility());

		FigureListActivity list = Robolectric.buildActivity(FigureListActivity.class, picked).setup().get();
		assertEquals("骨折", ((TextView) list.findViewById(R.id.title_name)).getText().toString());
		waitUntil("the figures of 骨折", () -> figures(list).getCount() == 2);
		// Newest first: the later post about 骨折 leads.
		assertEquals("右胫骨骨折", figures(list).getItem(0).imageIntroduce);
		assertEquals("左股骨骨折", figures(list).getItem(1).imageIntroduce);

		// an empty key does nothing; a typed key is searched as it is
		main.findViewById(R.id.title_right_btn).performClick();
		input.setText("");
		// An empty key with the search action starts nothing.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertNull(shadowOf(main).getNextStartedActivity());
		input.setText("肺部");
		// A typed key is passed on unchanged, and 肺部 matches only the one post about it.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent typed = shadowOf(main).getNextStartedActivity();
		assertEquals("肺部", typed.getStringExtra("key"));
		FigureListActivity found = Robolectric.buildActivity(FigureListActivity.class, typed).setup().get();
		waitUntil("the figures of 肺部", () -> figures(found).getCount() == 1);
		assertEquals("肺部感染", figures(found).getItem(0).imageIntroduce);
	}
}
