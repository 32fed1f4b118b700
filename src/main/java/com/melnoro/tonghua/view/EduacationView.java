/*
 * An intro page: the caller sets a full background and can show or hide a next button. playAudio
 * and stopAudio go through the shared MediaUtil singleton. Tapping next opens LoginActivity and
 * finishes the hosting activity.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.activity.LoginActivity;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.util.MediaUtil;

public class EduacationView extends BaseView implements
		android.view.View.OnClickListener {

	private RelativeLayout bgContainer;
	private ImageButton gotoNextBtn;

	public EduacationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}

	public EduacationView(Context context) {
		super(context);
		setUpViews();
	}

	private void setUpViews() {
		setContentView(R.layout.education_view);
		gotoNextBtn = (ImageButton) findViewById(R.id.go_to_next);
		gotoNextBtn.setOnClickListener(this);
		bgContainer = (RelativeLayout) findViewById(R.id.education_view_bg_container);
	}

	public void setBackGround(int resid) {
		bgContainer.setBackgroundResource(resid);
	}

	public void hideBtn() {
		gotoNextBtn.setVisibility(View.GONE);
	}

	public void showBtn() {
		gotoNextBtn.setVisibility(View.VISIBLE);
	}

	public void playAudio() {
		// Each call creates a new MediaPlayer from the raw resource and hands it to the singleton;
		// stopAudio stops it through that same singleton.
		MediaUtil.getInstance().playLocalAudio(mContext,
				MediaPlayer.create(mContext, R.raw.eduation_audio));
	}

	public void stopAudio() {
		MediaUtil.getInstance().stopLocalAudio();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_to_next:
			openActivity(LoginActivity.class);
			// Finishing the hosting activity takes the intro off the back stack, so Back from
			// login does not return to it.
			mActivity.finish();
			break;
		default:
			break;
		}
	}
}
