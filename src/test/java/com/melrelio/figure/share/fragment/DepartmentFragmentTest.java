/*
 * Checks the department tab of MainActivity: its list is filled from the server, and tapping a
 * department opens FigureListActivity with that department's code, listing the figures whose codes
 * include it. A second test reads the empty view, first with no active network and then with the
 * test server stopped. departmentTab builds MainActivity and switches tabs; emptyText reads the
 * department fragment's empty view.
 */
package com.melrelio.figure.share.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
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

/** Job 4: the department tab lists api/Subjects; a tapped department lists its figures by code. */
public class DepartmentFragmentTest extends AppTestBase {

	private static MainActivity departmentTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Tapping the tab button shows the department fragment; its list is looked up only after
		// this.
		main.findViewById(R.id.main_view_tab_department).performClick();
		return main;
	}

	/** The department fragment's empty-view text while it is shown, else null. */
	private static String emptyText(MainActivity main) {
		// The department fragment is the second in the manager, after the home fragment.
		View view = main.getSupportFragmentManager().getFragments().get(1).getView();
		TextView text = (TextView) view.findViewById(R.id.empty_view_text);
		// Null while the empty view is hidden, so a wait can tell not yet apart from a wrong text.
		return view.findViewById(R.id.empty_view_latyou).isShown() ? text.getText().toString() : null;
	}

	@Test
	public void listsDepartmentsAndTheFiguresOfATappedOne() throws Exception {
		LoginUser other = register("other", "13900000001", "secret1");
		publish(other, "左股骨骨折", "骨科:骨折", "GK");
		publish(other, "肺部感染", "内科", "NK");
		// A figure with codes 'WK,GK' belongs to both departments, so 骨科 must list it beside the
		// GK-only figure, while the NK one stays out.
		publish(other, "术后骨折", "外科:骨折", "WK,GK");
		MainActivity main = departmentTab();
		ListView departments = (ListView) main.findViewById(R.id.department_fragment_list);
		// Twelve rows is the whole list the server returns.
		waitUntil("the departments", () -> departments.getAdapter().getCount() == 12);
		View row = departments.getAdapter().getView(2, null, departments);
		assertEquals("骨科", ((TextView) row.findViewById(R.id.department_item_name)).getText().toString());

		// Row 2 is 骨科; tapping it passes its code GK, not its name, and FigureListActivity shows
		// the name as its title.
		departments.performItemClick(row, 2, 2);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FigureListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("GK", intent.getStringExtra("code"));
		FigureListActivity figures = Robolectric.buildActivity(FigureListActivity.class, intent).setup().get();
		assertEquals("骨科", ((TextView) figures.findViewById(R.id.title_name)).getText().toString());
		ListView list = ((PullToRefreshListView) figures.findViewById(R.id.home_fragment_list)).getRefreshableView();
		HomeFragmentAdapter adapter = (HomeFragmentAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		waitUntil("the figures of 骨科", () -> adapter.getCount() == 2);
		// Newest first: the later post leads.
		assertEquals("术后骨折", adapter.getItem(0).imageIntroduce);
		assertEquals("左股骨骨折", adapter.getItem(1).imageIntroduce);
	}

	@Test
	public void showsNoNetworkAndErrorTexts() {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the text is already set when setup returns, so no wait is needed;
		// the network is put back so the next activity can reach the server.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("没有检测到网络连接，请连接网络！", emptyText(departmentTab()));
		shadowOf(cm).setActiveNetworkInfo(network);

		// With the server stopped the request fails, and the error text follows some time later.
		server.stop();
		MainActivity main = departmentTab();
		waitUntil("the error text", () -> "网络错误，获取信息失败！".equals(emptyText(main)));
	}
}
