/*
 * Builds one list row that shows two items side by side, each with a Picasso-loaded image, an
 * audio play icon and a tap target opening TimelineDetailItemActivity. ajaxData stores each side's
 * image, audio and link, and hides the right half when there is no second item. A play tap copies
 * that side's path and views into shared current fields, and playChildVoice then plays the audio
 * through a MediaUtil kept in the TApi topics map, keyed by audio path. Static prev fields
 * remember the last audio started in any row, so starting a different one or hiding the window
 * stops it.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.baidu.mobstat.StatService;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.activity.TimelineDetailItemActivity;
import com.melnoro.tonghua.bitmapful.util.ImageFetcher;
import com.melnoro.tonghua.bitmapful.util.ImageWorker;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.framework.MsgDef;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.util.DensityUtil;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.MediaUtil;
import com.melnoro.tonghua.util.StringUtil;
import com.melnoro.tonghua.util.THStatUtil;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONObject;

public class TopicPageListItem extends BaseView implements ImageWorker.LoadImageCallBack,
		FitImageView.OnAutoFitReadyListener, View.OnClickListener {
	private static final String TAG = "TopicPageListItem";
	/**
	 * This starts as a fraction and becomes pixels in setUpViews; for example, 0.02 × 1080 = 21.6
	 * on a 1080-pixel-wide screen.
	 */
	private double corner = 0.02;
	private LinearLayout topicPageList;
	private FitImageView picLeft;
	private ProgressBar audioProgressLeft;
	private FrameLayout audoiBtnLeft;
	private ImageView playAnimationLeft;
	private int screenWidth;
	private FitImageView picRight;
	private ProgressBar audioProgressRight;
	private FrameLayout audoiBtnRight;
	private ImageView playAnimationRight;
	private AnimationDrawable animationDrawable;
	/**
	 * audioPath, playAnimation, animationDrawable, mediaUtil and audioLoadProgressBar describe the
	 * side being played now. onClick fills them from the Left or Right fields before calling
	 * playChildVoice.
	 */
	private String audioPath;
	private MediaUtil mediaUtil;
	private Bitmap picBitmap;
	private MediaUtil mediaUtilRight;
	private DisplayMetrics dm;
	private ImageView playAnimation;
	private AnimationDrawable animationDrawableLeft;
	private AnimationDrawable animationDrawableRight;
	private MediaUtil mediaUtilLeft;
	private ProgressBar audioLoadProgressbarLeft;
	private ProgressBar audioLoadProgressbarRight;
	private String audioPathRight;
	private String audioPathLeft;
	private String imgUrlLeft;
	private String imgUrlRight;
	/**
	 * These are static and shared by all rows: the path, icon, animation and spinner of the last
	 * playback started anywhere, used to stop it from another row or from stop().
	 */
	private static String prevAudioPath;
	private static AnimationDrawable prevAnimationDrawable;
	private static ImageView prevPlayAnimation;
	private MediaUtil prevMediaUtil;
	private static ProgressBar prevProgressBar;
	private ProgressBar audioLoadProgressBar;
	private ImageFetcher mImageWorker;
	private String imgPathRight;
	private String imgPathLeft;
	private FrameLayout leftContainer;
	private FrameLayout rightContainer;
	private String hrefLeft;
	private String hrefRight;

	public TopicPageListItem(Context context) {
		super(context);
		setUpViews();
	}

	public TopicPageListItem(Context context, ImageFetcher mImageWorker) {
		super(context);
		setUpViews();
		this.mImageWorker = mImageWorker;
	}

	private void setUpViews() {
		setContentView(R.layout.topic_page_list_item);
		// getDm reads mActivity, so the BaseView constructor must already have set it.
		getDm();
		screenWidth = dm.widthPixels;

		LinearLayout topicPageList = (LinearLayout) findViewById(R.id.topicpage_list);
		ViewGroup.LayoutParams params = topicPageList.getLayoutParams();
		// The row height is half the screen width less 10 dp. If dip2px(10F) gives 30 on a
		// 1080-pixel screen, the height is 540 − 30 = 510.
		params.height = screenWidth / 2 - DensityUtil.dip2px(10F);
		topicPageList.setLayoutParams(params);

		corner = screenWidth * corner;
		picLeft = (FitImageView) findViewById(R.id.pic_left);
		picRight = (FitImageView) findViewById(R.id.pic_right);
		audioProgressLeft = (ProgressBar) findViewById(R.id.audio_progress_left);
		audioProgressRight = (ProgressBar) findViewById(R.id.audio_progress_right);
		audoiBtnLeft = (FrameLayout) findViewById(R.id.audio_btn_left);
		audoiBtnRight = (FrameLayout) findViewById(R.id.audio_btn_right);
		playAnimationLeft = (ImageView) findViewById(R.id.play_animation_left);
		playAnimationRight = (ImageView) findViewById(R.id.play_animation_right);
		audioLoadProgressbarLeft = (ProgressBar) findViewById(R.id.audio_load_progressbar_left);
		audioLoadProgressbarRight = (ProgressBar) findViewById(R.id.audio_load_progressbar_right);

		leftContainer = (FrameLayout) findViewById(R.id.left_container);
		// Containers open the detail screen and play icons start audio; both route to onClick by
		// view id.
		leftContainer.setOnClickListener(this);
		rightContainer = (FrameLayout) findViewById(R.id.right_container);
		rightContainer.setOnClickListener(this);

		playAnimationLeft.setOnClickListener(this);
		playAnimationRight.setOnClickListener(this);

		audioPath = audioPathLeft;
	}

	private void getDm() {
		dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	@Override
	public void onAutoFitReady() {

	}

	@Override
	public void loadImageCompleted(ImageView iv, Bitmap bm) {

	}

	public void recycleBitmap() {
		if (picBitmap != null && !picBitmap.isRecycled()) {
			picBitmap.recycle();
			picBitmap = null;
			System.gc();
		}
	}

	@Override
	public void loadImageProgressAble(boolean setProgress) {

	}

	@Override
	public void loadingImage(int currentProgress) {

	}

	private void playChildVoice() {
		// A fresh play_animation drawable is set on each play, and animationDrawable is replaced
		// with it.
		playAnimation.setImageResource(R.drawable.play_animation);
		animationDrawable = (AnimationDrawable) playAnimation.getDrawable();
		Map<String, MediaUtil> mediaUtilMap = TApi.getInstance()
				.getUtilTopics();
		// 当用户点击播放的时候，如果别的地方有播放，则停止别的地方的播放。
		resetWhenClickOtherPlayButton(mediaUtilMap);

		// The stop check above must run before the prev fields are overwritten below, because it
		// compares the old prevAudioPath with the new audioPath. One MediaUtil per path is kept in
		// the shared map and created on first play.
		mediaUtil = TApi.getInstance().getUtilTopics().get(audioPath);
		if (mediaUtil == null) {
			mediaUtil = new MediaUtil();
			mediaUtilMap.put(audioPath, mediaUtil);
		}
		// These are recorded before playback, so a later tap elsewhere or stop() can find this
		// playback even while it is still loading.
		prevAudioPath = audioPath;
		prevAnimationDrawable = animationDrawable;
		prevPlayAnimation = playAnimation;
		prevProgressBar = audioLoadProgressBar;
		// A side with no audio src only gets the voice_play3 icon, and nothing is played.
		if (audioPath == null) {
			playAnimation.setImageResource(R.drawable.voice_play3);
		} else {

			// beforePlay shows the load spinner in place of the icon, playAnimation swaps them
			// back, and reset restores the ic_play3 icon.
			mediaUtil.playVoice(audioPath, animationDrawable,
					new MediaUtil.ResetImageSourceCallback() {

						@Override
						public void reset() {
							playAnimation.setImageResource(R.drawable.ic_play3);
						}

						@Override
						public void playAnimation() {
							audioLoadProgressBar.setVisibility(View.GONE);
							playAnimation.setVisibility(View.VISIBLE);
						}

						@Override
						public void beforePlay() {
							audioLoadProgressBar.setVisibility(View.VISIBLE);
							playAnimation.setVisibility(View.GONE);
						}
					}, null);
		}
	}

	private void resetWhenClickOtherPlayButton(
			Map<String, MediaUtil> mediaUtilMap) {
		// This runs only when a different path was started earlier. Tapping the same item again
		// skips it and leaves the handling to playVoice. The stopped item's icon returns to
		// ic_play3 and its spinner is hidden.
		if (StringUtil.isNotEmpty(prevAudioPath)
				&& !prevAudioPath.equals(audioPath)) {
			// 停止上一个音频
			prevMediaUtil = mediaUtilMap.get(prevAudioPath);
			prevMediaUtil.stopVoice(prevAnimationDrawable);
			prevPlayAnimation.setImageResource(R.drawable.ic_play3);
			prevProgressBar.setVisibility(View.GONE);
			prevPlayAnimation.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// Each side logs go_detail analytics events, then opens the detail screen with that side's
		// href.
		case R.id.left_container:
			StatService.onEvent(mActivity, "go_detail", "pass", 1);
			MobclickAgent.onEvent(mActivity, "go_detail");
			intent = new Intent(mContext, TimelineDetailItemActivity.class);
			intent.putExtra("href", hrefLeft);
			mActivity.startActivity(intent);
			break;
		case R.id.audio_btn_left:
		case R.id.play_animation_left:
			StatService.onEvent(mActivity, "play_voice", "pass", 1);
			MobclickAgent.onEvent(mActivity, "play_voice");
			THStatUtil.getInstance(mContext).onEvent("play", TApplication.statUrl);
			audioPath = audioPathLeft;
			playAnimation = playAnimationLeft;
			animationDrawable = animationDrawableLeft;
			mediaUtil = mediaUtilLeft;
			audioLoadProgressBar = audioLoadProgressbarLeft;
			playChildVoice();
			break;
		case R.id.right_container:
			StatService.onEvent(mActivity, "go_detail", "pass", 1);
			MobclickAgent.onEvent(mActivity, "go_detail");
			intent = new Intent(mContext, TimelineDetailItemActivity.class);
			intent.putExtra("href", hrefRight);
			mActivity.startActivity(intent);
			break;
		case R.id.audio_btn_right:
		case R.id.play_animation_right:
			StatService.onEvent(mActivity, "play_voice", "pass", 1);
			MobclickAgent.onEvent(mActivity, "play_voice");
			THStatUtil.getInstance(mContext).onEvent("play", TApplication.statUrl);
			audioPath = audioPathRight;
			playAnimation = playAnimationRight;
			animationDrawable = animationDrawableRight;
			mediaUtil = mediaUtilRight;
			audioLoadProgressBar = audioLoadProgressbarRight;
			playChildVoice();
			break;
		}
	}

	/**
	 * Images load through Picasso at 200×200, with today_default_pic as both placeholder and error
	 * image. The audio src and the item-rel link are kept for onClick.
	 */
	public void ajaxData(JSONObject jsonObjLeft, JSONObject jsonObjRight) {

		imgUrlLeft = JSONUtil.getString(
				JSONUtil.getJsonObject(jsonObjLeft, "image"), "src");
		Picasso.with(mContext).load(imgUrlLeft)
				.placeholder(R.drawable.today_default_pic)
				.error(R.drawable.today_default_pic).resize(200, 200)
				.into(picLeft);
		audioPathLeft = JSONUtil.getString(
				JSONUtil.getJsonObject(jsonObjLeft, "audio"), "src");
		hrefLeft = JSONUtil.getHrefByRel(
				JSONUtil.getJsonArray(jsonObjLeft, "links"), "item");
		// For a null right object only the container is hidden, and the right-side fields keep
		// their earlier values.
		if (JSONUtil.isNull(jsonObjRight)) {
			rightContainer.setVisibility(View.GONE);
		} else {
			rightContainer.setVisibility(View.VISIBLE);
			imgUrlRight = JSONUtil.getString(
					JSONUtil.getJsonObject(jsonObjRight, "image"), "src");
			Picasso.with(mContext).load(imgUrlRight)
					.placeholder(R.drawable.today_default_pic)
					.error(R.drawable.today_default_pic).resize(200, 200)
					.into(picRight);
			audioPathRight = JSONUtil.getString(
					JSONUtil.getJsonObject(jsonObjRight, "audio"), "src");
			hrefRight = JSONUtil.getHrefByRel(
					JSONUtil.getJsonArray(jsonObjRight, "links"), "item");
		}
	}

	/**
	 * This works on the static prev fields, so it stops whichever playback was last started in any
	 * row. It needs an earlier play to have set prevPlayAnimation and prevProgressBar. Removing
	 * the map entry and clearing prevAudioPath means the next play builds a new MediaUtil and no
	 * second stop is tried.
	 */
	public void stop() {
		prevPlayAnimation.setVisibility(View.VISIBLE);
		prevProgressBar.setVisibility(View.GONE);
		MediaUtil stopMedialUtil = TApi.getInstance().getUtilTopics()
				.get(prevAudioPath);
		if (stopMedialUtil != null) {
			stopMedialUtil.stopVoice(prevAnimationDrawable);
			prevPlayAnimation.setImageResource(R.drawable.ic_play3);
		}
		TApi.getInstance().getUtilTopics().remove(prevAudioPath);
		prevAudioPath = null;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// Only a change to GONE with a non-empty prevAudioPath calls stop().
		if (visibility == GONE) {
			if (StringUtil.isNotEmpty(prevAudioPath)
					&& !prevAudioPath.equals(null)) {
				stop();
			}
		}
	}

	/**
	 * SCROLLING_UN_LOAD_IMG shows only placeholders and UN_SCROLL_LOAD_IMG loads both URLs through
	 * AQuery. Any other value does nothing.
	 */
	public void loadImageWay(int laodImageMode) {
		switch (laodImageMode) {
		case MsgDef.SCROLLING_UN_LOAD_IMG:
			picLeft.setImageResource(R.drawable.today_default_pic);
			picRight.setImageResource(R.drawable.today_default_pic);
			break;
		case MsgDef.UN_SCROLL_LOAD_IMG:
			ajaxImage(picLeft, imgUrlLeft);
			ajaxImage(picRight, imgUrlRight);
			break;
		}

	}

	@Override
	public void ajaxImage(ImageView imageview, String originUrl) {
		// AQuery loads originUrl with memory and file caching, a 200-pixel target width and
		// today_default_pic as the fallback. The callback puts the received bitmap straight into
		// the view.
		AQuery aq = mAq.id(imageview);
		aq = aq.image(originUrl, true, true, 200,
				R.drawable.today_default_pic, new BitmapAjaxCallback() {
					@Override
					protected void callback(String url, ImageView iv,
							Bitmap bm, AjaxStatus status) {
						iv.setImageBitmap(bm);
					}
				});
	}
}
