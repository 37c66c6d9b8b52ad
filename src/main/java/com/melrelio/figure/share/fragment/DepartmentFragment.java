/*
 * Shows a list of subjects (AddKey) loaded from api/Subjects inside the BaseFragment wrapper.
 * Instances come from getDepartmentFragment, which sets the "show" argument. onViewCreated sizes
 * the list from optional width and height arguments, then either loads the data or reuses the
 * cached list. Loading states go through showEmptyView, so they appear only in wrapped mode.
 * Tapping a row opens FigureListActivity with the subject's name and code.
 */
package com.melrelio.figure.share.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melrelio.figure.share.R;
import com.melrelio.figure.share.activity.FigureListActivity;
import com.melrelio.figure.share.adapter.DepartmentAdapter;
import com.melrelio.figure.share.bean.AddKey;
import com.melrelio.figure.share.util.HttpUtil;
import com.melrelio.figure.share.util.Url;
import com.melrelio.figure.share.util.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

public class DepartmentFragment extends BaseFragment {

	private ListView mListView;
	private DepartmentAdapter mAdapter;
	/**
	 * Cache that outlives view recreation while the fragment instance lives, so the list is
	 * fetched at most once per successful load.
	 */
	private List<AddKey> mDepartments;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected View onCreateChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.department_fragment, null);
		mListView = (ListView) view.findViewById(R.id.department_fragment_list);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setWidthAndHeight();
		mAdapter = new DepartmentAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		if (mDepartments == null) {
			if (Util.isNetworkAvailable(getActivity())) {
				// Spinner and text together; "" keeps the pane's existing text.
				showEmptyView(true, true, "");
				getDepartment();
			} else {
				showEmptyView(false, true, "没有检测到网络连接，请连接网络！");
			}
		} else {
			// Cached data fills the new adapter with no network call.
			mAdapter.setList(mDepartments);
		}

		mListView.setOnItemClickListener(mItemClickListener);
	}

	/**
	 * Only positive values are applied. A missing key reads as 0, so the layout's own size stays.
	 * The cast assumes the list's layout params are LinearLayout params.
	 */
	private void setWidthAndHeight() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mListView.getLayoutParams();
			if (params == null) {
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				mListView.setLayoutParams(params);
			}
			int height = bundle.getInt("height");
			int width = bundle.getInt("width");
			if (height > 0) {
				params.height = height;
			}
			if (width > 0) {
				params.width = width;
			}

		}
	}

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			AddKey key = mAdapter.getItem(position);
			// Passes the subject name as "key" and its code as "code".
			startActivity(new Intent(getActivity(), FigureListActivity.class).putExtra("key", key.Name).putExtra("code",
					key.Code));
		}
	};

	/**
	 * The bundle carries only "show", so setWidthAndHeight finds width and height at 0 and leaves
	 * the size alone.
	 */
	public static DepartmentFragment getDepartmentFragment(boolean ishowBaseView) {
		DepartmentFragment departmentFragment = new DepartmentFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("show", ishowBaseView);
		departmentFragment.setArguments(bundle);
		return departmentFragment;
	}

	private void getDepartment() {
		HttpUtil httpUtil = new HttpUtil(getActivity());
		httpUtil.send(HttpRequest.HttpMethod.GET, Url.getUrl("api/Subjects"), new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				error.printStackTrace();
				showEmptyView(false, true, "网络错误，获取信息失败！");
			}

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				// A literal "null" or "[]" body shows a no-data message instead of parsing.
				if ("null".equals(info.result) || "[]".equals(info.result)) {
					showEmptyView(false, true, "没有获取到数据！");
					return;
				}
				// The content pane is shown before parsing, and the parsed list is then cached in
				// mDepartments and handed to the adapter.
				showContentView();
				Gson gson = new Gson();
				mDepartments = gson.fromJson(info.result, new TypeToken<List<AddKey>>() {
				}.getType());
				mAdapter.setList(mDepartments);
			}
		});
	}
}
