/*
 * Shows the signed-in user's avatar, nickname and score under a title bar whose left button asks a
 * FlipperLayout listener to open. Both constructors run setUpViews, which binds the widgets and
 * then calls ajaxData, so loading starts as soon as the view is built. Nickname and avatar come
 * straight from the UICore singleton. The score arrives later from a network request and is
 * written in its callback.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.ui.FlipperLayout;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.UICore;

import org.json.JSONObject;

public class ActivityView extends BaseView
		implements ToptitleView.OnTitleViewClickListenr {

	private ToptitleView mTitleView;
	private ImageView activityAvatar;
	private TextView activityUserNick;
	private TextView activityScore;
	
	/**
	 * Supplied from outside through setOnOpenListener and may stay null, which onLeftBtnClck
	 * checks before calling it.
	 */
	private FlipperLayout.OnOpenListener mOpenListener;

	public void setOnOpenListener(FlipperLayout.OnOpenListener listenr) {
		mOpenListener = listenr;
	}

	public ActivityView(Context context) {
		super(context);
		setUpViews();
	}

	public ActivityView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}

	private void setUpViews() {
		setContentView(R.layout.activity_view);
		mTitleView = (ToptitleView) findViewById(R.id.activity_top_title);
		mTitleView.setOnTitleViewClickListener(this);
		// The right menu is hidden, so onRightBtnClick is left empty.
		mTitleView.hideRightMenu();
		activityAvatar = (ImageView) findViewById(R.id.activity_avatar);
		activityUserNick = (TextView) findViewById(R.id.activity_usernick);
		activityScore = (TextView) findViewById(R.id.activity_score);
		
		ajaxData();
	}

	public void ajaxData() {
		String avatar  = UICore.getInstance().getPortrait();
		String nick=UICore.getInstance().getNickName();
		activityUserNick.setText(nick);
		ajaxCornerImage(activityAvatar, avatar, 10);
		// The score request carries the session token as a cookie named "token"; until the reply
		// arrives, the score text keeps whatever the layout gives it.
		mAq.ajax(UICore.getInstance().getScoreUrl(),JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// Reads the integer "hand_score" from the reply and formats it into the text_score
				// string resource.
				activityScore.setText(mActivity.getString(R.string.text_score,String.valueOf(JSONUtil.getInt(object, "hand_score"))));
			}
		}.cookie("token", UICore.getInstance().getToken()));
	}
	
	@Override
	public void onLeftBtnClck() {
		if (null != mOpenListener) {
			mOpenListener.open();
		}
	}

	@Override
	public void onRightBtnClick() {
	}
}
