/*
 * Binds one JSON entry of a tag page list to a row: picture, author, like and comment counts, a
 * right-aligned strip of tags and an audio clip. ajaxData reads the JSON into fields and views,
 * onAutoFitReady then sizes the picture to the stored width and height ratio, and onClick routes
 * taps to the image viewer, the user page, the like and share requests or audio playback. Audio
 * state is shared by every instance through the static prev fields and a MediaUtil map from TApi
 * keyed by audio path, so starting one clip stops the clip another row started. The hosting
 * activity must be a TagActivity, because setUpViews casts mActivity to it.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.baidu.mobstat.StatService;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.activity.ScaleImageViewActivity;
import com.melnoro.tonghua.activity.TagActivity;
import com.melnoro.tonghua.activity.UserActivity;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.framework.MsgDef;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.util.DateUtil;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.MediaUtil;
import com.melnoro.tonghua.util.StringUtil;
import com.melnoro.tonghua.util.THStatUtil;
import com.melnoro.tonghua.util.UICore;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagPageListItem extends BaseView implements FitImageView.OnAutoFitReadyListener, View.OnClickListener {

	private static final String TAG = "TagPageListItem";

	private FitImageView pic;
	private ArrayList<String> tagNamelList;
	private ArrayList<String> tagUrlList;
	private int screenWidth;
	private ImageView vipIcon;
	private LinearLayout userInfoContainer;
	private ImageView userAvatar;
	private TextView name;
	private TextView age;
	private TextView publishTime;
	private FrameLayout audioBtn;
	private TextView goodBtn;
	private TextView commentCount;
	private String nick;
	private String type;
	private int picWidth;
	private int picHeight;
	public boolean tagCon;
	public FrameLayout guessBtn;
	private String upUrl;
	private String imgPath;
	private String shareUrl;
	private String href;
	private String userPageUrl;
	private String tagNameStr;
	private String userAvatarPAth;
	private RelativeLayout tagPageTagsNameContainer;
	private String tagUrl;
	private ImageView playAnimation;
	private String audioPath;
	/**
	 * Static, so it holds the animation of whichever row played last, and stop() on any row stops
	 * that one.
	 */
	private static AnimationDrawable animationDrawable;
	private MediaUtil mediaUtil;
	private MediaUtil prevMediaUtil;

	private ProgressBar audioLoadProgressBar;

	/**
	 * This and the next two static fields, with prevAudioPath, describe the last row that started
	 * playing, so the next play in any row can stop it and reset its icon and spinner.
	 */
	private static ImageView prevPlayAnimation;

	private static AnimationDrawable prevAnimationDrawable;

	private static String prevAudioPath;

	private static ProgressBar prevProgressBar;

	private int itemId;

	private FrameLayout bookBtn;

	private String pageTagNameStr;

	private JSONObject itemJsonObject;

	private Bitmap picBitmap;

	/**
	 * Only the two-argument constructor sets this; rows built from XML stay false, with no picture
	 * click and no player removal when hidden.
	 */
	private boolean isDetail;

	private CommentItemView itemView;

	public void setItemView(CommentItemView itemView) {
		this.itemView = itemView;
	}

	public TagPageListItem(Context context,boolean isDetail) {
		super(context);
		// Assigned before setUpViews, which reads it to decide whether the picture gets a click
		// listener.
		this.isDetail = isDetail;
		setUpViews();
	}

	public TagPageListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}

	private void setUpViews() {
		setContentView(R.layout.tag_page_list_item);
		// This width is the starting budget for fitting tags in ajaxData.
		screenWidth = mActivity.getWindowManager().getDefaultDisplay()
				.getWidth();
		tagNamelList = new ArrayList<String>();
		tagUrlList = new ArrayList<String>();
		// Each tag name is compared with this one to colour the current page's tag and to ignore
		// taps on it.
		pageTagNameStr = ((TagActivity)mActivity).getTagNameStr();
		pic = (FitImageView) findViewById(R.id.tag_page_timeline_pic);
		vipIcon = (ImageView) findViewById(R.id.tag_page_ic_vip);
		userAvatar = (ImageView) findViewById(R.id.tag_page_user_avatar);
		name = (TextView) findViewById(R.id.tag_page_name);
		age = (TextView) findViewById(R.id.tag_page_age);
		publishTime = (TextView) findViewById(R.id.tag_page_publish_time);
		audioBtn = (FrameLayout) findViewById(R.id.tag_page_audio_btn);
		goodBtn = (TextView) findViewById(R.id.tag_page_good);
		commentCount = (TextView) findViewById(R.id.tag_page_comment_count);
		playAnimation = (ImageView) findViewById(R.id.tag_page_play_animation);
		audioLoadProgressBar = (ProgressBar) findViewById(R.id.tag_page_audio_load_progressbar);
		userInfoContainer = (LinearLayout) findViewById(R.id.tag_page_user_info_container);
		guessBtn = (FrameLayout) findViewById(R.id.tag_page_guess_btn);
		bookBtn = (FrameLayout) findViewById(R.id.tag_page_book_btn);
		tagPageTagsNameContainer = (RelativeLayout) findViewById(R.id.tag_page_tags_name_container);
		userInfoContainer.setOnClickListener(this);
		playAnimation.setOnClickListener(this);
		audioBtn.setOnClickListener(this);
		goodBtn.setOnClickListener(this);
		userAvatar.setOnClickListener(this);
		if(isDetail){
			pic.postInvalidate();
			pic.setOnClickListener(this);
		}
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	@Override
	public void onAutoFitReady() {
		// Height over width, for example a 400 by 600 image gives 1.5.
		float currenRadio = picHeight / (float) picWidth;
		Log.i(TAG, "currenRadio " + currenRadio);
		pic.fitImage(currenRadio);
		// Removed so the fit runs once per binding; ajaxData registers the listener again for the
		// next item.
		pic.removeOnAutoFitReadyListener();
	}

	public void ajaxData(JSONObject object, String href) {
		itemJsonObject = object;
		int vip = JSONUtil.getInt(object, "user_type");
		vipIcon.setVisibility(vip == 1 ? View.VISIBLE : View.GONE);
		pic.setOnAutoFitReadyListener(this);
		JSONArray links = JSONUtil.getJsonArrays(object, "links");
		this.href = JSONUtil.getHrefByRel(links, "item");
		JSONObject audioPathObj = JSONUtil.getJsonObject(object, "audio");
		audioPath = JSONUtil.getString(audioPathObj, "src");

		// Any type other than "item" is shown as a book: the badge appears and size and src come
		// from the first book_image entry, and with no such array the previous binding's picture
		// and sizes are kept.
		type = JSONUtil.getString(object, "type");
		if (type.equals("item")) {
			bookBtn.setVisibility(View.GONE);
			JSONObject imgPathObj = JSONUtil.getJsonObject(object, "image");
			picWidth = JSONUtil.getInt(imgPathObj, "width");
			picHeight = JSONUtil.getInt(imgPathObj, "height");
			pic.postInvalidate();
			imgPath = JSONUtil.getString(imgPathObj, "src");
			setImgPath(imgPath);
			loadImage(pic, imgPath);
		} else {
			bookBtn.setVisibility(View.VISIBLE);
			bookBtn.setBackgroundResource(R.drawable.book_tag);
			JSONArray array = JSONUtil.getJsonArrays(object, "book_image");
			if (array != null) {
				JSONObject first = JSONUtil.getJsonObjByIndex(array, 0);
				picHeight = JSONUtil.getInt(first, "height");
				picWidth = JSONUtil.getInt(first, "width");
				pic.postInvalidate();
				imgPath = JSONUtil.getString(first, "src");
				setImgPath(imgPath);
				loadImage(pic, imgPath);
			}
		}
		userAvatarPAth = JSONUtil.getString(object, "user_portrait");
		ajaxCornerImage(userAvatar, userAvatarPAth, 40);

		itemId = JSONUtil.getInt(object, "_id");

		nick = JSONUtil.getString(object, "user_nick");
		name.setText(nick);
		commentCount.setText(JSONUtil.getInt(object, "comment") + "条评论");
		publishTime.setText(DateUtil.parseTimeStamp(JSONUtil.getLong(object,
				"ins_timestamp")));

		// The row is reused, so the like count, colour and enabled state are reset here before
		// had_loved decides the icon.
		goodBtn.setText(""+JSONUtil.getInt(object, "love"));
		goodBtn.setTextColor(0xffdcdcdc);
		goodBtn.setEnabled(true);

		JSONArray linksHref = JSONUtil.getJsonArray(object, "links");
		shareUrl = JSONUtil.getHrefByRel(linksHref, "share");
		upUrl = JSONUtil.getHrefByRel(linksHref, "love");
		userPageUrl = JSONUtil.getHrefByRel(linksHref, "owner");

		if (JSONUtil.getInt(object, "guess") != 0) {
			guessBtn.setVisibility(View.VISIBLE);
		} else {
			guessBtn.setVisibility(View.GONE);
		}

		// A had_loved value of 1 shows the filled icon and disables the button, so no second like
		// is sent.
		if (hadLoved(JSONUtil.getInt(object, "had_loved"))) {
			afterClickUp();
		}else {
			goodBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_good_unclick, 0, 0);
		}
		// Space to the right of the comment count; before the first layout pass both values are 0,
		// so the whole screen width is the budget.
		int remainingWidth = screenWidth - commentCount.getWidth()
				- commentCount.getLeft();
		// Right margin of the next tag; it grows by each tag's width, so tags stack leftward from
		// the right edge.
		int margin = 8;
		// Views and both lists are cleared together so a view's index tag always matches its
		// position in the lists.
		tagPageTagsNameContainer.removeAllViewsInLayout();
		tagNamelList.clear();
		tagUrlList.clear();
		final JSONArray tags = JSONUtil.getJsonArray(object, "tags");
		for (int i = 0; i < tags.length(); i++) {
			JSONObject tag = JSONUtil.getJsonObjByIndex(tags, i);
			JSONArray tagLinks = JSONUtil.getJsonArray(tag, "links");
			tagUrl = JSONUtil.getHrefByRel(tagLinks, "tag");
			tagNameStr = JSONUtil.getString(tag, "name");
			// A missing or empty name ends the loop and drops every later tag.
			if (tagNameStr == null || tagNameStr.equals("")) {
				break;
			}
			tagNamelList.add(tagNameStr);
			tagUrlList.add(tagUrl);
			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			TextView tagNameView = new TextView(mContext);
			textParams.addRule(RelativeLayout.CENTER_VERTICAL);
			textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			float textSize = tagNameView.getPaint().getTextSize();
			// The length is rounded up to even and 4 is added: length 2 gives 6, length 3 gives 8;
			// with a 30px text size a 3-character tag is estimated at 240px.
			int maxLength = (tagNameStr.length() % 2 == 0) ? (tagNameStr
					.length() + 4) : (tagNameStr.length() + 1 + 4);
			int width = (int) textSize * maxLength;
			// The first tag that does not fit ends the loop, so later shorter tags are not tried.
			if (remainingWidth < width)
				break;
			// Since the loop only adds or breaks, i equals this tag's index in tagNamelList and
			// tagUrlList.
			tagNameView.setTag(i);
			tagNameView.setBackgroundResource(R.drawable.tag_name_bg);
			if(pageTagNameStr.equals(tagNameStr)){
				tagNameView.setText("  #" + tagNameStr + "#  ");
				tagNameView.setTextColor(Color.RED);
			}else {
				tagNameView.setText("  #" + tagNameStr + "#  ");
				tagNameView.setTextColor(mContext.getResources().getColor(R.color.tag_name));
			}
			tagNameView.setGravity(Gravity.CENTER);
			tagPageTagsNameContainer.addView(tagNameView);
			textParams.rightMargin = margin;
			tagNameView.setLayoutParams(textParams);
			remainingWidth -= width;
			margin += width;
		}
		// A tap on the current page's tag does nothing; any other tag is reported to three stats
		// services and the activity restarts with that tag's URL and name.
		for (int i = 0; i < tagPageTagsNameContainer.getChildCount(); i++) {
			final TextView tagNameView = (TextView) tagPageTagsNameContainer
					.getChildAt(i);
			tagNameView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					tagNameStr = tagNamelList.get(index);
					tagUrl = tagUrlList.get(index);
					if(!pageTagNameStr.equals(tagNameStr)){
						StatService.onEvent(mActivity, "tag", "pass", 1);//百度
						MobclickAgent.onEvent(mActivity, "tag");//友盟
						THStatUtil.getInstance(mContext).onEvent("tag", TApplication.statUrl);
						((TagActivity) mActivity).restart(tagUrl, tagNameStr);
					}
				}
			});
		}
	}

	private boolean hadLoved(int hadLove) {
		return hadLove == 1;
	}
	
	private void loadImage(ImageView imageview, String url) {
		// The callback keeps the decoded bitmap in picBitmap so recycleBitmap can free it later.
		mAq.id(imageview).image(url, false, true, 600, R.drawable.test1, new BitmapAjaxCallback() {
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
				picBitmap = bm;
				iv.setImageBitmap(bm);
			}
		});
	}

	/**
	 * 去当前标签页
	 * @param tagUrl
	 * @param tagNameStr
	 */
	private void gotoTagPage(String tagUrl, String tagNameStr) {
		// Opens a new TagActivity rather than restarting the current one.
		Intent intent = new Intent(mContext, TagActivity.class);
		intent.putExtra("tagUrl", tagUrl);
		intent.putExtra("tagNameStr", tagNameStr);
		mActivity.startActivity(intent);
	}

	public void recycleBitmap() {
		// The check stops a second recycle, and nulling the field makes later calls skip.
		if(picBitmap != null && !picBitmap.isRecycled()){
			picBitmap.recycle();
			picBitmap = null;
			System.gc();
		}
	}

	private void resetWhenClickOtherPlayButton(Map<String, MediaUtil> mediaUtilMap) {
		// Only a different clip is stopped; tapping the same clip again leaves its player to
		// playVoice.
		if(StringUtil.isNotEmpty(prevAudioPath) && !prevAudioPath.equals(audioPath)){
			prevMediaUtil = mediaUtilMap.get(prevAudioPath);
			prevMediaUtil.stopVoice(prevAnimationDrawable);
			prevPlayAnimation.setImageResource(R.drawable.ic_play3);
			prevProgressBar.setVisibility(View.GONE);
			prevPlayAnimation.setVisibility(View.VISIBLE);
		}
	}

	private void afterClickUp() {
		// Shows the liked icon and disables the button so the like can't be sent twice.
		goodBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.good, 0, 0);
		goodBtn.setEnabled(false);
	}

	private void playChildVoice() {
		// ------------------ 播放音频 -----------------
		playAnimation.setImageResource(R.drawable.play_animation);
		// The play_animation resource is used as an animation list here.
		animationDrawable = (AnimationDrawable) playAnimation.getDrawable();
		Map<String, MediaUtil> mediaUtilMap = TApi.getInstance().getUtilHomePages();
		// Must run before the prev fields are overwritten below, or it would compare this row with
		// itself.
		resetWhenClickOtherPlayButton(mediaUtilMap);
		// One MediaUtil per audio path, created on first play and reused by every row with the
		// same path.
		mediaUtil = TApi.getInstance().getUtilHomePages().get(audioPath);
		if (mediaUtil == null) {
			mediaUtil = new MediaUtil();
			mediaUtilMap.put(audioPath, mediaUtil);
		}
		// Marks this row as the one playing, for the next play in any row.
		prevAudioPath = audioPath;
		prevAnimationDrawable = animationDrawable;
		prevPlayAnimation = playAnimation;
		prevProgressBar = audioLoadProgressBar;
		// beforePlay shows the spinner while loading, playAnimation swaps back to the animated
		// icon, and reset restores the play icon.
		mediaUtil.playVoice(audioPath, animationDrawable,
				new MediaUtil.ResetImageSourceCallback() {

					@Override
					public void reset() {
						playAnimation.setImageResource(R.drawable.ic_play3);
					}

					@Override
					public void playAnimation() {
						audioLoadProgressBar
								.setVisibility(View.GONE);
						playAnimation.setVisibility(View.VISIBLE);
					}

					@Override
					public void beforePlay() {
						audioLoadProgressBar
								.setVisibility(View.VISIBLE);
						playAnimation.setVisibility(View.GONE);
					}
				}, null);
	}

	private void stopOtherThatIsPlaying() {
		// Set only through setItemView; when unset there is no other player to stop.
		if (itemView != null) {
			itemView.stop();
		}
	}

	private void share() {
		// Sends the share request with the token cookie; the response is not used.
		mAq.ajax(shareUrl, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						super.callback(url, object, status);
					}
				}.cookie("token", UICore.getInstance().getToken()));
	}

	private void up() {
		// On an answer, the shown count goes up by one, had_loved and the server's love value are
		// written back into the item JSON so a rebind of it shows the liked state, and the button
		// is disabled.
		mAq.ajax(upUrl, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						super.callback(url, object, status);
						// A failed request (no answer) leaves the count and the button as they are.
						if (object == null) {
							return;
						}
						UICore.getInstance().showToast(mContext,
								mContext.getString(R.string.toast_text_up));
						// Increments the displayed text, for example "12" becomes "13", while the
						// JSON takes the server's count.
						goodBtn.setText(String.valueOf(Integer
								.parseInt(goodBtn.getText().toString()) + 1));
						try {
							itemJsonObject.put("had_loved", 1);
							itemJsonObject.put("love", JSONUtil.getInt(object, "love"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						afterClickUp();
					}
				}.cookie("token", UICore.getInstance().getToken()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Reachable only for detail rows, the only ones whose picture has this listener.
		case R.id.tag_page_timeline_pic:
			Bundle data = new Bundle();
			data.putString("href", href);
			openActivity(ScaleImageViewActivity.class, data);
			break;
		case R.id.tag_page_user_avatar:
		case R.id.tag_page_user_info_container:
			gotoUserPage();
			break;
		// Logged-out users go to login; otherwise both the like and the share requests are sent.
		case R.id.tag_page_good:
			StatService.onEvent(mActivity, "share", "pass", 1);//百度
			MobclickAgent.onEvent(mActivity, "share");//友盟
			if(TApi.getInstance().isNotLogin()){
				goToLoginActivityinVisit();
			}else{
				THStatUtil.getInstance(mContext).onEvent("share", TApplication.statUrl);
				up();
				share();
			}
			break;
		case R.id.tag_page_audio_btn:
		case R.id.tag_page_play_animation:
			StatService.onEvent(mActivity, "play_voice", "pass", 1);//百度
			MobclickAgent.onEvent(mActivity, "play_voice");//友盟
			THStatUtil.getInstance(mContext).onEvent("play", TApplication.statUrl);
			// The comment item's audio is stopped before this row's clip starts.
			stopOtherThatIsPlaying();
			playChildVoice();
			break;
		default:
			break;
		}
	}

	private void gotoUserPage() {
		Intent intent = new Intent(mContext, UserActivity.class);
		intent.putExtra("userPageUrl",userPageUrl);
		mActivity.startActivity(intent);
	}

	private void gotoTagPage() {
		Intent intent = new Intent(mContext, TagActivity.class);
		intent.putExtra("tagUrl",tagUrl);
		mActivity.startActivity(intent);
	}

	/**
	 * Called with the list's scroll state so images load only when scrolling stops.
	 */
	public void loadImageWay(int what) {
		switch (what) {
		// SCROLLING_UN_LOAD_IMG shows placeholder images, and UN_SCROLL_LOAD_IMG loads the stored
		// image and avatar. Any other value leaves the views unchanged.
		case MsgDef.SCROLLING_UN_LOAD_IMG:
			pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
			userAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			pic.setImageResource(R.drawable.me_preset);
			userAvatar.setImageResource(R.drawable.me_preset);
			break;
		case MsgDef.UN_SCROLL_LOAD_IMG:
			ajaxImage(pic, imgPath);
			ajaxCornerImage(userAvatar, userAvatarPAth, 40);
			break;
		}
	}

	/**
	 * 停止播放音频
	 */
	public void stop() {
		// Views are reset even when no player exists yet for this path.
		playAnimation.setVisibility(View.VISIBLE);
		audioLoadProgressBar.setVisibility(View.GONE);
		MediaUtil stopMedialUtil = TApi.getInstance().getUtilHomePages().get(audioPath);
		if (stopMedialUtil != null) {
			// Uses the static animation of the last row played, not necessarily this row's.
			stopMedialUtil.stopVoice(animationDrawable);
			playAnimation.setImageResource(R.drawable.ic_play3);
		}
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// On a hidden window the audio stops, and detail rows also drop their player and item
		// view.
		if(View.GONE == visibility){
			stop();
			if(isDetail){
				clear();
			}
		}
	}

	private void clear() {
		// Removes this path's player from the shared map; a later play creates a new one.
		TApi.getInstance().getUtilHomePages().remove(audioPath);
		// The player is gone, so the next play elsewhere has nothing of this item's to stop.
		if (audioPath != null && audioPath.equals(prevAudioPath)) {
			prevAudioPath = null;
		}
		itemView = null;
	}
}
