/*
 * Shows one chosen picture with a play button and sends the picture and a voice clip to the server
 * when the right title button is tapped. On creation, the image URI from the intent is decoded
 * within a size bound that depends on Wi-Fi, its orientation is corrected, and it is saved under
 * the publish folder; imgPath keeps the path resolved from that URI. audioPath comes either from
 * the intent or from PublishRecordCallback after a TApi recording ends. The upload only runs once
 * both paths are non-null.
 */
package com.melnoro.tonghua.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.framework.ImMsgDispatch;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.ImageCacheUtil;
import com.melnoro.tonghua.util.MediaUtil;
import com.melnoro.tonghua.util.THStatUtil;
import com.melnoro.tonghua.util.UICore;
import com.umeng.analytics.MobclickAgent;

public class PublishPlayActivity extends BaseActivity implements
		View.OnClickListener,ToptitleView.OnTitleViewClickListenr,View.OnTouchListener{

	private String imgPath;
	private String audioPath;
	private MediaUtil mediaUtil;
	private PublishRecordCallback callback;
	
	private ImageView playPic;
	private ImageButton playBtn;
	private ToptitleView mTopTitle;
	private int width;
	private int height;
	/**
	 * Static size bound for decoding; getMaxSize overwrites it on every call, so the field holds
	 * the result of the last Wi-Fi check for every instance.
	 */
	private static int MAX_SIZE = 400;
	public static final String VOICE_FILE_NAME = "voice";
	/**
	 * Registered with the UI message handler in setUpViews; it handles no message codes and always
	 * returns null.
	 */
	private ImMsgDispatch dispatch = new ImMsgDispatch() {
		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			
			default:
				break;
			}
			return null;
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpViews();

	}

	private void setUpViews() {
		setContentView(R.layout.publish_single_pic_view);
		mTopTitle = (ToptitleView)findViewById(R.id.publish_single_top_title);
		mTopTitle.setLeftMenuResource(R.drawable.ic_back_selector);
		mTopTitle.setRightMenuResource(R.drawable.ic_enter_selector);
		mTopTitle.hideTopTilteImage();
		mTopTitle.setOnTitleViewClickListener(this);
		playBtn = (ImageButton)findViewById(R.id.publish_single_play_btn);
		playBtn.setOnClickListener(this);
		playPic= (ImageView)findViewById(R.id.publish_single_pic);
		
		// Can be null when the caller passed no recording; the play button then shows a prompt
		// instead of playing.
		audioPath = getIntent().getStringExtra("audioPath");

		Uri uri = getIntent().getData();
		setBitmapByData(uri, playPic, "publish.png");
		
		mediaUtil = new MediaUtil();
		callback = new PublishRecordCallback();

		TApi.getInstance().getUiMsgHandler().registerObserver(dispatch);
	}

	@Override
	protected void onDestroy() {
		TApi.getInstance().getUiMsgHandler().unRegisterObserver(dispatch);
		super.onDestroy();
	}
	
	/**
	 * Decodes the URI at getMaxSize, corrects its orientation using the resolved file path, and
	 * saves the result as imageName under PUBLISH_PATH; setUpViews does not use the returned saved
	 * path.
	 */
	private String setBitmapByData(Uri uri,
			ImageView whichView, String imageName){
			// 拍照或者选择图片
			
			whichView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap bitmap = decodeUri2Bitmap(uri);
			
			// This resolved path serves both as input to orientation correction and as the image
			// that onRightBtnClick uploads.
			imgPath = ImageCacheUtil.getPathByUri(this, uri);
			bitmap= ImageCacheUtil.autoFixOrientation(bitmap, whichView, null, imgPath);
			
			return ImageCacheUtil.saveFile(bitmap,
					ImageCacheUtil.PUBLISH_PATH, imageName, UICore.getInstance().isWifiNetwrok(this));
	}
	
	
	public Bitmap decodeUri2Bitmap(Uri uri) {
		return ImageCacheUtil.getResizedImage(null, null, uri,
				getMaxSize(),false,0);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.publish_single_play_btn:
			// A null or empty audioPath stops playback here with a toast asking the user to record
			// first.
			if(TextUtils.isEmpty(audioPath)){
				UICore.getInstance().showToast(this, "请先录音");
				return;
			}
			// All the playback hooks are empty, so playing changes nothing on screen.
			mediaUtil.playVoice(audioPath, null, new MediaUtil.ResetImageSourceCallback() {
				
				@Override
				public void reset() {
					
				}
				
				@Override
				public void playAnimation() {
					
				}
				
				@Override
				public void beforePlay() {
					
				}
			}, null);
			break;
		default:break;
		}
	}

	/**
	 * Example: on Wi-Fi this returns 600, otherwise 400, and each call logs the chosen value.
	 */
	public int getMaxSize() {
		if (UICore.getInstance().isWifiNetwrok(this)) {
			MAX_SIZE = 600;
		} else {
			MAX_SIZE = 400;
		}
		Log.e("critical value", "" + MAX_SIZE);
		return MAX_SIZE;
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()){
		case MotionEvent.ACTION_DOWN:
			// Pressing starts a recording and releasing stops it, with the same callback passed to
			// both calls. Returning false leaves the touch event unconsumed.
			TApi.getInstance().record(callback,this);
			break;
		case MotionEvent.ACTION_UP:
			TApi.getInstance().stopRecord(0, callback);
			break;
		default:break;
		}
		return false;
	}
	
	private void processUIAfterRecord(double recordTime) {
		// Ignores recordTime and sets audioPath to the fixed path VOICE_PATH + "voice.amr", so
		// every recording gives the same path.
		audioPath = ImageCacheUtil.VOICE_PATH + VOICE_FILE_NAME +  ".amr";
	}
	
	private class PublishRecordCallback implements TApi.RecordCallback{
		@Override
		public void onAfterRecord(double recordTime) {
			processUIAfterRecord(recordTime);
		}
	}

	@Override
	public void onLeftBtnClck() {
	}

	@Override
	public void onRightBtnClick() {
		// Nothing is sent until both the picture path and the voice path are known.
		if (imgPath==null||audioPath==null) {
			return ;
		}
		// Records the publish event with two statistics trackers before starting the upload.
		MobclickAgent.onEvent(this, "publish");
		THStatUtil.getInstance(this).onEvent("publish", TApplication.statUrl);
		TApi.getInstance().uploadFile(PublishPlayActivity.this,
				imgPath,
				audioPath,
				null);
	}
}
