/*
 * Base fragment that can wrap a subclass's view in a shared layout with three overlapping panes:
 * content, an empty/loading pane and a label-search pane. Its methods switch which pane is
 * visible. A subclass supplies its content through onCreateChildView, and the "show" argument
 * decides whether that content is wrapped at all. Each edit in the search box sends a label
 * lookup, and only the reply that still matches the box fills the suggestion list. Tapping a
 * suggestion or pressing search opens FigureListActivity with a "key" extra. Page start and end
 * are reported to Umeng analytics on resume and pause.
 */
package com.melrelio.figure.share.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelio.figure.share.R;
import com.melrelio.figure.share.activity.FigureListActivity;
import com.melrelio.figure.share.adapter.SearchKeyAdapter;
import com.melrelio.figure.share.util.HttpUtil;
import com.melrelio.figure.share.util.LogOut;
import com.melrelio.figure.share.util.Url;
import com.melrelio.figure.share.util.Util;
import com.melrelio.figure.share.widget.progress.CircularProgress;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class BaseFragment extends Fragment {

	/**
	 * Set in onCreate to the runtime subclass's simple name, so logs name the concrete fragment.
	 */
	protected String TAG; // Log打印的标签为类名
	private View mBaseView, mContentView;
	private EditText mSearchInput;
	private ListView mSearchListView;
	private View mEmptyView, mSearchView;
	private CircularProgress mEmptyProgress;
	private TextView mEmptyText;
	private ProgressBar mSearchProgress;
	private SearchKeyAdapter mAdapter;
	/**
	 * Remembers whether the empty pane was showing, so closing search goes back to it instead of
	 * to the content.
	 */
	private boolean mIsShowEmpty;
	/**
	 * Copied from the "show" argument. When it is false the pane fields stay null, and every pane
	 * method does nothing.
	 */
	private boolean mIsShowBaseView;
	/**
	 * Mirrors the open/closed state of the search pane for callers of isShowSearchView.
	 */
	private boolean mIsShowSearchView = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = this.getClass().getSimpleName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Needs an arguments bundle. getBoolean gives false when "show" is absent, so the child
		// view is then returned unwrapped.
		mIsShowBaseView = this.getArguments().getBoolean("show");
		if (mIsShowBaseView) {
			mBaseView = inflater.inflate(R.layout.base_fragment_view, null);
			mContentView = mBaseView.findViewById(R.id.base_fragment_view_layout);
			// The subclass view is built first and then appended inside the RelativeLayout content
			// container. If that container is not found, the child is never attached.
			View childView = onCreateChildView(inflater, container,
					savedInstanceState);
			if (mContentView != null)
				((RelativeLayout) mContentView).addView(childView);

			initView(mBaseView);
			return mBaseView;
		} else {
			// Unwrapped mode: the subclass view is used directly and the shared panes are never
			// created.
			return onCreateChildView(inflater, container,
					savedInstanceState);
		}

	}

	/**
	 * Finds every pane and wires the search input and list. The empty and search panes, and the
	 * search spinner, start hidden.
	 */
	private void initView(View baseView) {
		mEmptyView = baseView.findViewById(R.id.empty_view_latyou);
		mSearchView = baseView.findViewById(R.id.search_viewe_layout);

		mEmptyView.setVisibility(View.GONE);
		mSearchView.setVisibility(View.GONE);

		mEmptyProgress = (CircularProgress) baseView
				.findViewById(R.id.empty_view_progress);
		mEmptyText = (TextView) baseView.findViewById(R.id.empty_view_text);

		mSearchInput = (EditText) baseView.findViewById(R.id.search_view_input);
		mSearchListView = (ListView) baseView.findViewById(R.id.search_view_list);
		mAdapter = new SearchKeyAdapter(getActivity());
		mSearchListView.setAdapter(mAdapter);
		mSearchListView.setOnItemClickListener(mItemClickListener);
		mSearchInput.addTextChangedListener(mTextChangeListener);
		mSearchProgress = (ProgressBar) baseView.findViewById(R.id.search_view_progress);
		mSearchProgress.setVisibility(View.GONE);
		mSearchInput.setOnEditorActionListener(mEditActionListener);
	}
	/**
	 * Works through mSearchInput's window token, so it needs the wrapped layout to exist.
	 */
	public void hideSearchKeypad()
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
		}
	}
	/**
	 * Hides content and search, then shows the empty pane, with its spinner and text toggled
	 * separately. A null or empty hintText keeps the text already set. For example, (true, true,
	 * "") shows the spinner beside the previous message.
	 */
	public void showEmptyView(boolean isShowProgress, boolean isShowText,
			String hintText) {
		if (mIsShowBaseView) {
				mContentView.setVisibility(View.GONE);

			mSearchView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
			// isShown also needs every ancestor to be visible, so this flag can be false when the
			// fragment's view is not yet on screen.
			mIsShowEmpty = mEmptyView.isShown();
			if (isShowProgress)
				mEmptyProgress.setVisibility(View.VISIBLE);
			else
				mEmptyProgress.setVisibility(View.GONE);
			if (isShowText)
				mEmptyText.setVisibility(View.VISIBLE);
			else
				mEmptyText.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(hintText)) {
				mEmptyText.setText(hintText);
			}
		}
	}

	/**
	 * Toggles the search pane, using whether it is currently shown as the state. Opening slides it
	 * in over the content. Closing restores the empty pane or the content, based on mIsShowEmpty,
	 * then slides it out and hides the keypad.
	 */
	public void showSearchView() {
		if (mIsShowBaseView) {

			if (!mSearchView.isShown()) {
				mEmptyView.setVisibility(View.GONE);

				Animation.AnimationListener al = new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Content is hidden only when the slide-in ends, so it stays visible
						// behind the pane while the pane moves.
						mContentView.setVisibility(View.GONE);
					}
				};
				Animation slideInAnimation = AnimationUtils
						.loadAnimation(getActivity(),
								R.anim.base_slide_up_in);
				slideInAnimation.setAnimationListener(al);
				mSearchView.startAnimation(slideInAnimation);
				mSearchView.setVisibility(View.VISIBLE);
				mSearchListView.setVisibility(View.VISIBLE);
				mIsShowSearchView = true;
			} else {
				if (mIsShowEmpty) {
					mEmptyView.setVisibility(View.VISIBLE);
					mIsShowEmpty = true;
				} else {
					mContentView.setVisibility(View.VISIBLE);
					mIsShowEmpty = false;
				}

				Animation slideOutAnimation = AnimationUtils
						.loadAnimation(getActivity(),
								R.anim.base_slide_up_out);
				mSearchView.startAnimation(slideOutAnimation);
				mSearchView.setVisibility(View.GONE);
				mIsShowSearchView = false;
				hideSearchKeypad();

			}
		}
	}

	public boolean isShowSearchView() {
		return mIsShowSearchView;
	}

	/**
	 * Returns to content from any pane and resets the empty flag. Suggestions are cleared only if
	 * search was open. Clearing the input fires the text watcher, which sends a lookup for the
	 * empty string, and that reply still matches the empty box.
	 */
	public void showContentView() {
		if (mIsShowBaseView) {
			mEmptyView.setVisibility(View.GONE);
			if (mSearchView.isShown()) {
				mAdapter.setKeys(null);
			}
			mSearchView.setVisibility(View.GONE);
			mSearchInput.setText("");
			mContentView.setVisibility(View.VISIBLE);
			mIsShowEmpty = false;
		}
	}

	/**
	 * Subclasses override this to supply their content view.
	 */
	protected View onCreateChildView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Hides both overlay panes again after creation. Subclasses call this before showing their own
	 * loading state.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (mIsShowBaseView) {
			mEmptyView.setVisibility(View.GONE);
			mSearchView.setVisibility(View.GONE);
		}
	}

	/** 搜索建议项单击事件 */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The tapped suggestion is searched as-is, then the fragment goes back to content and
			// the keypad is hidden.
			String key = mAdapter.getItem(position);
			Intent intent = new Intent(getActivity(), FigureListActivity.class);
			intent.putExtra("key", key);
			startActivity(intent);
			showContentView();
			Util.hideSoftKeypad(getActivity(), mSearchInput);
		}
	};

	/**
	 * 输入框内容 变化监听器
	 * */
	private TextWatcher mTextChangeListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String key = s.toString();
			// Every edit, including clearing the text, sends its own request; only the response for
			// the text still in the box sets the list.
			getSearchKeyByInput(key);
		}
	};
	/** 动作事件 */
	private TextView.OnEditorActionListener mEditActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The event is null for IME actions, so it is checked before reading the key code.
			// Either the search action or Enter is handled.
			if ((actionId == EditorInfo.IME_ACTION_SEARCH)
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

				String key = mSearchInput.getText().toString();
				if (!TextUtils.isEmpty(key)) {
					Intent intent = new Intent(getActivity(),
							FigureListActivity.class);
					intent.putExtra("key", key);
					startActivity(intent);
					showContentView();
					Util.hideSoftKeypad(getActivity(), mSearchInput);
				}
				// The action is consumed even when the box is empty, which opens nothing.
				return true;
			}
			return false;
		}
	};

	/**
	 * The template passes through Url.getUrl first, so its %s and %d must survive that call. The
	 * key is URI-encoded into the path, so "a b" becomes "a%20b", and 15 fills the last segment.
	 */
	private void getSearchKeyByInput(final String key) {
		HttpUtil httpUtil = new HttpUtil(getActivity());
		String url = String
				.format(Url.getUrl("api/Label/GetLabelsByKey/%s/%d"), Uri.encode(key), 15);
		httpUtil.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						// A failed lookup is only logged, and the current suggestions stay.
						error.printStackTrace();
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						LogOut.d(info.result);
						// Replies for text the user has since changed are dropped, so a slow
						// earlier reply cannot overwrite newer suggestions.
						if (!key.equals(mSearchInput.getText().toString())) {
							return;
						}
						// A literal "null" or "[]" body clears the list without parsing. Any other
						// body is parsed as a JSON array of strings.
						if ("null".equals(info.result)
								|| "[]".equals(info.result)) {
							mAdapter.setKeys(null);
							return;
						}
						Gson gson = new Gson();
						List<String> keys = gson.fromJson(info.result,
								new TypeToken<List<String>>() {
								}.getType());
						mAdapter.setKeys(keys);
					}
				});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the analytics page started in onResume, under the same runtime class name.
		MobclickAgent.onPageEnd(getClass().getSimpleName());
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getSimpleName()); // 统计页面
	}
	
	/**
	 * Hides the keypad for v's window only when Util.isShouldHideInput accepts this view and touch
	 * event. It returns nothing.
	 */
	public void isShouldHideInput(View v, MotionEvent ev) {
		if (Util.isShouldHideInput(v, ev)) {
			
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if(imm != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}
}
