/*
 * Lets a user report a comment on an image by picking a preset reason, or "other" with typed text,
 * then tapping the title bar's right button. The group listener keeps the checked radio id in
 * mCheckId. getReportById turns that id into reason text, and report sends it as a POST. The
 * request path carries the image id, comment id, encoded reason and user id. The screen closes
 * only when the server answers exactly "true".
 */
package com.melrelio.figure.share.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.util.CustomToast;
import com.melrelio.figure.share.util.HttpUtil;
import com.melrelio.figure.share.util.Url;
import com.melrelio.figure.share.util.Util;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

/**
 *
 * @Title: ReportActivit.java
 * @Description: 用于评论的举报
 */
public class ReportActivit extends BaseActivity implements OnClickListener {

	private EditText mEdit;
	private RadioGroup mGroup;
	/**
	 * Starts on the repeat-reason id, so a submit with no change in the group sends that preset
	 * reason.
	 */
	private int mCheckId = R.id.report_view_repeat;
	private int mCommentId;
	private int mImageId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_view);
		initTitle();
		initView();
		// Extras are read after the views exist; getInt yields 0 for a missing key, and that 0
		// then goes into the request path.
		Bundle bundle = getIntent().getExtras();
		mImageId = bundle.getInt("image_id");
		mCommentId = bundle.getInt("comment_id");
	}
	
	private void initView(){
		mEdit = (EditText)findViewById(R.id.report_view_input);
		mGroup = (RadioGroup)findViewById(R.id.report_view_group);
		mGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId==R.id.report_view_other){
					mEdit.setVisibility(View.VISIBLE);
				}else{
					// Leaving "other" hides and empties the field, so choosing "other" again
					// starts blank; the isShown check skips this when the field is already hidden.
					if(mEdit.isShown()){
						mEdit.setVisibility(View.GONE);
						mEdit.setText("");
					}
				}
				mCheckId = checkedId;
			}
		});
	}
	
	private void initTitle(){
		mName.setText(R.string.report_text);
		mName.setTextColor(getResources().getColor(R.color.red_text_color));
		mLeftBtn.setOnClickListener(this);
		RelativeLayout rightBtn = (RelativeLayout)findViewById(R.id.title_right_btn);
		rightBtn.setOnClickListener(this);
		rightBtn.setVisibility(View.VISIBLE);
		ImageView img = (ImageView) findViewById(R.id.title_right_btn_img);
		img.setVisibility(View.GONE);
		TextView txt = (TextView) findViewById(R.id.title_right_btn_text);
		txt.setText(R.string.report_text);
		txt.setVisibility(View.VISIBLE);
		txt.setTextColor(getResources().getColor(R.color.red_text_color));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_btn:
			finish();
			break;
		case R.id.title_right_btn:
			String report = getReportById();
			// trim makes a whitespace-only custom reason count as empty: for example, "   " under
			// "other" shows the empty-reason toast and sends nothing.
			if(!TextUtils.isEmpty(report.trim())){
				report(report);
			}else{
				CustomToast.showToast(this, "举报原因不能为空！", Toast.LENGTH_LONG);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 根据id返回内容
	 */
	private String getReportById(){
		int id = 0;
		switch (mCheckId) {
		case R.id.report_view_repeat:
			id = R.string.repeat_text;
			break;
		case R.id.report_view_out:
			id = R.string.out_text;
			break;
		case R.id.report_view_vulgar:
			id = R.string.vulgar_text;
			break;
		case R.id.report_view_advertising:
			id = R.string.advertising_text;
			break;
		case R.id.report_view_content_not_complete:
			id = R.string.content_not_complete_text;
			break;
		case R.id.report_view_garbage:
			id = R.string.garbage_source_text;
			break;
		case R.id.report_view_other:
			id = -1;
			break;
		default:
			break;
		}
		// Resource ids are positive, so id>0 means a preset string and -1 means the typed "other"
		// text. An unmatched mCheckId leaves 0 and returns "", which onClick rejects.
		return id>0 ? getResources().getString(id) :(id<0 ? mEdit.getText().toString():"");
	}
	
	private void report(String report){
		HttpUtil http = new HttpUtil(this);
		// The reason fills a path segment, so Uri.encode escapes spaces and "/" so they cannot
		// split the route; for example, "a/b" becomes "a%2Fb".
		String url = String.format(Url.getUrl("api/Image/ImageReport/%d/%d/%s/%s"), mImageId,mCommentId, Uri.encode(report),CmtApplication.getUserId(this));
		http.send(HttpMethod.POST, url,new  RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				error.printStackTrace();
				CustomToast.showToast(ReportActivit.this, "举报失败！", Toast.LENGTH_LONG);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Any other body, including null, counts as failure and leaves the screen open for
				// another try.
				if("true".equals(responseInfo.result)){
					CustomToast.showToast(ReportActivit.this, "举报成功！", Toast.LENGTH_LONG);
					finish();
				}else{
					CustomToast.showToast(ReportActivit.this, "举报失败！", Toast.LENGTH_LONG);
				}
			}
		});
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean superRet = false;
		// On ACTION_DOWN the keyboard is hidden first when Util.isShouldHideInput approves the
		// focused view, then normal activity dispatch runs.
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			View v = getCurrentFocus();
			if(Util.isShouldHideInput(v, ev)){
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		        if(imm != null) {  
		            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
		        } 
			}
			superRet = super.dispatchTouchEvent(ev);
		}else{
			 // Other actions go straight to the window, falling back to onTouchEvent only when no
			 // view consumed them.
			 superRet = getWindow().superDispatchTouchEvent(ev);
			 if(superRet){
				 return true;
			 }
		     superRet = onTouchEvent(ev);
		}
		return superRet;
	}
}
