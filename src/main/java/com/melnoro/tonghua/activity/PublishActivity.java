/*
 * Screen for publishing one picture with a voice recording. The image URI passed in the intent is
 * decoded at a size limited by network type, orientation-corrected and saved as publish.png, while
 * imagePath keeps the local path resolved from the URI. Holding the record button records through
 * TApi, and the record callback then sets audioPath and reveals the play control. The right title
 * button uploads imagePath and audioPath through TApi and returns to MainActivity.
 */
package com.melnoro.tonghua.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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

/**
 * 图说发布
 *
 */
public class PublishActivity extends BaseActivity implements View.OnClickListener, ToptitleView.OnTitleViewClickListenr, View.OnTouchListener{

	private ToptitleView mTopTitle;
	private ImageView recordBtn; //录音按钮
	private ImageView recordPic;  // 录音图片
	private RelativeLayout recordBtnContainer; // 录音按钮容器
	private FrameLayout playContainer;
	private ImageView playBtn;
	private int height;
	private int width;
	private AnimationDrawable animationDrawable;
	/**
	 * Static and overwritten by getMaxSize on every decode, so all instances share it and it
	 * reflects the last network check.
	 */
	private static int MAX_SIZE = 400;  // 图片最大尺寸
	
	private MediaUtil mediaUtil; 
	private PublishRecordCallback callback;
	private Uri uri ;
	private String imagePath ;// 图片的本地路径
	private String audioPath; // 语音的本地路径
	public final static String VOICE_FILE_NAME = "voice";  //语音文件名

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpViews();
	}

	private void setUpViews() {
		setContentView(R.layout.record_view);
		mTopTitle = (ToptitleView)findViewById(R.id.record_top_title);
		mTopTitle.setLeftMenuResource(R.drawable.ic_back_selector);
		mTopTitle.setRightMenuResource(R.drawable.ic_enter_selector);
		mTopTitle.setTopTilteImage(R.drawable.record_page);
		mTopTitle.setOnTitleViewClickListener(this);

		recordBtn = (ImageView)findViewById(R.id.publish_record_btn);
		recordBtn.setOnTouchListener(this);

		recordPic = (ImageView)findViewById(R.id.record_pic);
		recordBtnContainer = (RelativeLayout)findViewById(R.id.publish_record_btn_container);
		recordBtnContainer.setOnTouchListener(this);
		playContainer = (FrameLayout)findViewById(R.id.publish_play_container);
		playBtn = (ImageView)findViewById(R.id.publish_play_animation);
		playBtn.setOnClickListener(this);
		uri = getIntent().getData(); //获取图片的uri
		// The saved copy's path returned by setBitmapByData isn't kept; the upload later uses
		// imagePath, which setBitmapByData sets from the original URI.
		setBitmapByData(uri, recordPic, "publish.png"); //设置图片数据
		// 初始化MediaUtil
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
	 * 设置图片数据
	*/
	private String setBitmapByData(Uri data,ImageView mImage, String fileName){
			// The steps run in order: decode a resized bitmap, resolve the file path for the URI,
			// rotate the bitmap using that path, then save it under PUBLISH_PATH with the given
			// name; the wifi flag is also passed to saveFile.
			mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap btm = decodeUri2Bitmap(data);
			imagePath = ImageCacheUtil.getPathByUri(this, data);

			btm = ImageCacheUtil.autoFixOrientation(btm, mImage, null,
					imagePath);
			return ImageCacheUtil.saveFile(btm, ImageCacheUtil.PUBLISH_PATH,
					fileName, UICore.getInstance().isWifiNetwrok(this));// 得到图片路径
		}
		
		public Bitmap decodeUri2Bitmap(Uri uri) {
			// Passes getMaxSize() as the size limit: 600 on wifi, 400 otherwise.
			return ImageCacheUtil.getResizedImage(null, null,
					uri, getMaxSize(), false, 0);
		}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.publish_play_animation:
			// audioPath stays empty until a recording finishes, and is cleared again after an
			// upload.
			if(TextUtils.isEmpty(audioPath)){
				UICore.getInstance().showToast(this, "请先录音");
			}else {
			playBtn.setImageResource(R.drawable.play_animation);
			// The drawable is read back after play_animation is set so MediaUtil can drive it;
			// reset() puts the static play icon back when playback ends.
			animationDrawable = (AnimationDrawable) playBtn.getDrawable();
			mediaUtil.playVoice(this.audioPath, animationDrawable, new MediaUtil.ResetImageSourceCallback(){

				@Override
				public void beforePlay() {
				}

				@Override
				public void playAnimation() {
				}

				@Override
				public void reset() {
					playBtn.setImageResource(R.drawable.ic_play3);
				}
				
			}, null);
			}
			break;
		}
		
	}
	
	public int getMaxSize(){
		boolean isWifi = UICore.getInstance().isWifiNetwrok(this);
		if(isWifi){
			MAX_SIZE = 600;
		}else{
			MAX_SIZE = 400;
		}
		Log.e("critical value", MAX_SIZE+"");
		return MAX_SIZE;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Pressing down starts recording and lifting up stops it, passing callback both times;
		// other actions such as ACTION_CANCEL are ignored. Returns false, so the touch isn't
		// consumed.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			TApi.getInstance().record(callback,this);
			break;

		case MotionEvent.ACTION_UP:
			TApi.getInstance().stopRecord(0, callback);
			break;
		}
		return false;
	}
	
	private class PublishRecordCallback implements TApi.RecordCallback{

		
		@Override
		public void onAfterRecord(double recordTime) {
			processUIAfterRecord(recordTime);
		}

		
	}
	
	
	private void processUIAfterRecord(double time){
		// The path is always the same voice.amr name under ImageCacheUtil.VOICE_PATH, so every
		// recording maps to one path; the recorded time is not used.
		audioPath = ImageCacheUtil.VOICE_PATH + VOICE_FILE_NAME + ".amr";
		playContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Registered with TApi's UI message handler in setUpViews; it has no cases, so every message
	 * gets a null result.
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
	public void onLeftBtnClck() {
		openActivity(PublishSelectActivity.class);
	}
	@Override
	public void onRightBtnClick() {
		// A null audioPath means there has been no recording since the screen opened or since the
		// last upload.
		if(audioPath == null){
			UICore.getInstance().showToast(this, "请先录音");
		}else if(imagePath == null || audioPath == null){
			
		}else {
			// The publish is counted in both Umeng and the app's own stats before the upload is
			// queued.
			MobclickAgent.onEvent(this, "publish");
			THStatUtil.getInstance(this).onEvent("publish",
					TApplication.statUrl);
			TApi.getInstance().uploadFile(this, imagePath, audioPath, null);
			// Cleared right after the upload is queued, so tapping again asks for a new recording
			// instead of sending the same pair twice.
			audioPath = null;
			openActivity(MainActivity.class);
			UICore.getInstance().showToast(this, "正在后台发布");
		}

	}
}
