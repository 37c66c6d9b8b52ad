/*
 * Shows an invitation screen built from two stacked layouts: a list backed by InvitationAdapter
 * and a separate invitation panel. onCreate wires the title bar inherited from BaseActivity and
 * then the views. onClick handles both title buttons: the left one closes the screen and the right
 * one swaps the list for the panel.
 */
package com.melrelio.figure.share.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelio.figure.share.R;
import com.melrelio.figure.share.adapter.InvitationAdapter;

public class InvitationActivity extends BaseActivity implements View.OnClickListener{
	
    private LinearLayout mListLayout, mInvitationLayout;
    private ListView mListView;
    private InvitationAdapter mAdapter;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invitation_view);
		initTitle();
		initView();
	}
	
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_btn:
                finish();
                break;
            case R.id.title_right_btn:
                // The swap goes one way only. It runs only while the list is on screen, and
                // nothing in this class shows the list again.
                if (mListLayout.isShown()) {
                    mListLayout.setVisibility(View.GONE);
                    mInvitationLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

	/**
	 * Reuses the shared title bar. The right button shows its text and hides its icon, and both
	 * that text and the title use the red text colour.
	 */
	private void initTitle() {
		mLeftBtn.setOnClickListener(this);
        RelativeLayout rightBtn = (RelativeLayout)findViewById(R.id.title_right_btn);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(this);
        
        ImageView rightImage = (ImageView)findViewById(R.id.title_right_btn_img);
        TextView rightText = (TextView)findViewById(R.id.title_right_btn_text);
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(R.string.invitation_text);
        rightText.setTextColor(getResources().getColor(R.color.red_text_color));
        rightImage.setVisibility(View.GONE);
        mName.setText(R.string.user_fragment_invitation_text);
        mName.setTextColor(getResources().getColor(R.color.red_text_color));
	}
	
	private void initView() {
	    mListLayout = (LinearLayout)findViewById(R.id.invitation_view_list_layout);
	    mInvitationLayout = (LinearLayout)findViewById(R.id.invitation_view_invitation_layout);
	    mListView = (ListView)findViewById(R.id.invitation_view_list);
	    mAdapter = new InvitationAdapter(this);
	    mListView.setAdapter(mAdapter);
	}
}
