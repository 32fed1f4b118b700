package com.melnoro.tonghua.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.activity.UserActivity;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.util.DateUtil;
import com.melnoro.tonghua.util.DensityUtil;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.MediaUtil;
import com.melnoro.tonghua.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders one comment row: avatar, nickname, VIP crown, time, and either a text body or a
 * voice-clip play bar. ajaxData fills everything from one comment JSON object and uses refer_type
 * to choose between text and audio. Tapping the avatar or name opens UserActivity with the owner
 * link. Tapping the play area plays the clip through a MediaUtil that is cached in the TApi
 * comment map under the voice URL. The static prevVoiceUrl and prevCommentPlay are shared by every
 * row, so starting one clip stops the one started before it and restores its icon.
 */
public class CommentItemView extends BaseView implements View.OnClickListener {
	/**
	 * Added to the scaled audio-bar width before the result is passed to DensityUtil.px2dip.
	 */
	private static final int MIN_WIDTH = 120;

	private TextView commentUserName;

	private ImageView commentUserAvatar;

	private TextView commentPublishTime;

	private TextView commentText;

	private String voiceUrl;

	private TextView mAudioTimeLength;

	private ImageView commentPlay;

	private MediaUtil prevMediaUtil;

	/**
	 * Static, so it is shared by all rows: the play icon of the row that most recently started a
	 * clip.
	 */
	private static ImageView prevCommentPlay;

	/**
	 * Static URL of the most recently started clip, used as the key into the TApi comment map.
	 */
	private static String prevVoiceUrl;

	private MediaUtil commentMediaUtil;

	private int screenWidth;

	private RelativeLayout mCommentPlayContainer;

	/**
	 * Set only by the two-argument constructor; the play branch of onClick calls methods on it.
	 */
	private TimelineDetailHeaderView headerView;

	public CommentItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	public CommentItemView(Context context,
			TimelineDetailHeaderView timelineDetailHeaderView) {
		super(context);
		this.headerView = timelineDetailHeaderView;
		setupViews();
	}

	public CommentItemView(Context context) {
		super(context);
		setupViews();
	}


	private ImageView vipIcon;// 是否是VIP
	private TextView coln;// 列

	
	// |<-- user_info -->|<-- content -->|<--audio_icon-->|
	// | vipIcon |<-- user_name -->|
	// 其中isVip显示： 若usertype == 1则显示， 若usertype == 0则隐藏.
	@SuppressWarnings("deprecation")
	private void setupViews() {
		setContentView(R.layout.comment_item_view);
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidthPixel = dm.widthPixels;
		float density = dm.density;
		vipIcon = (ImageView)findViewById(R.id.ic_vip);
		coln = (TextView)findViewById(R.id.coln);
		// Screen pixel width multiplied by density; for example, 720 px at density 2.0 gives 1440.
		screenWidth = (int) (screenWidthPixel * density);
		commentUserAvatar = (ImageView) findViewById(R.id.comment_user_avatar);
		commentUserName = (TextView) findViewById(R.id.comment_user_name);
		mAudioTimeLength = (TextView) findViewById(R.id.audio_time_length);
		mCommentPlayContainer = (RelativeLayout) findViewById(R.id.comment_play_container);
		commentPlay = (ImageView) findViewById(R.id.commnet_play);
		commentPublishTime = (TextView) findViewById(R.id.comment_publishtime);
		commentText = (TextView) findViewById(R.id.comment_content);

		mCommentPlayContainer.setOnClickListener(this);
		commentPlay.setOnClickListener(this);
		commentUserAvatar.setOnClickListener(this);
		commentUserName.setOnClickListener(this);
	}

	/**
	 * 用户是否为VIP
	 * 用户类型user_type 字段，1 为VIP用户，0为非VIP用户
	 */
	private int userType;
	/**
	 * @Title: ajaxData
	 * @Description: 异步获取数据
	 * @param jsonObj
	 * @return void
	 */
	public void ajaxData(JSONObject jsonObj) {

		JSONObject dataObj = JSONUtil.getJsonObject(jsonObj, "data");
		// 说说类型（文字或音频）
		String referType = JSONUtil.getString(jsonObj, "refer_type");
		// user_type is read from the top-level object, not from "data", and decides whether the
		// crown is shown.
		userType = JSONUtil.getInt(jsonObj, "user_type");
		//根据用户类型决定是否显示皇冠图标
		vipIcon.setVisibility(isVip(userType)?View.VISIBLE:View.GONE);
		JSONArray links = JSONUtil.getJsonArray(jsonObj, "links");
		// The "owner" link's href is kept for gotoUserPage.
		userPageUrl = JSONUtil.getHrefByRel(links, "owner");
		// 语音路径
		voiceUrl = JSONUtil.getString(dataObj, "src");
		// 设置评论文本或语音
		setCommentContent(referType, jsonObj, dataObj);

		ajaxImage(commentUserAvatar, JSONUtil.getString(jsonObj, "user_portrait"));// 加载头像
		commentUserName.setText(JSONUtil.getString(jsonObj, "user_nick"));// 用户昵称（用户名）
		commentPublishTime.setText(DateUtil.parseTimeStamp(JSONUtil.getLong(
				jsonObj, "ins_timestamp")));
		
		// Runs after the content is set and makes only the matching widget visible.
		setCommentContentViewType(referType);

	}
	/**
	 *@Title: isVip
	 *@Description: 用户类型status:0对应原来普通用户，status:1对应原来VIP用户
	 *@param userType(0:普通用户，1:VIP用户)
	 *@return true:VIP用户 ,false: 普通用户
	 */
	private boolean isVip(int userType) {
		return userType == 1;
	}

	/**
	 * @Title: isVoiceType
	 * @Description: 判断评论是否是语音类型
	 * @param referType
	 * @return boolean
	 */
	private boolean isVoiceType(String referType){
		return (!TextUtils.isEmpty(referType)) && referType.equals("audio");
	}

	/**
	 * @Title: setCommentContent
	 * @Description: 设置评论描述文字或者语音区域
	 * @param referType
	 * @param jsonObj
	 * @param dataObj
	 * @return void
	 */
	private void setCommentContent(String referType, JSONObject jsonObj,
			JSONObject dataObj) {
		if (isVoiceType(referType)) {
			int audioLen = JSONUtil.getInt(dataObj, "audio_len");
			mAudioTimeLength.setText(audioLen + "''");
			ViewGroup.LayoutParams params = mCommentPlayContainer
					.getLayoutParams();
			// The clip length is scaled against 120 seconds. For example, a 6-second clip with
			// screenWidth 1440 gives 1440*0.05*2 = 144, plus 120 = 264, which then goes through
			// px2dip.
			float ratio = audioLen / 120.0f;
			params.width = DensityUtil.px2dip((int) (screenWidth
					* ratio * 2) + MIN_WIDTH);
			// Caps the bar so long clips stop growing at 180.
			if (params.width >= 180) {
				params.width = 180;
			}
			mCommentPlayContainer.setLayoutParams(params);
		} else {
			//动态设置评论文本宽度
			int len = commentPublishTime.getLeft() - coln.getLeft();
			ViewGroup.LayoutParams params = commentText.getLayoutParams();
			params.width = len;
			commentText.setLayoutParams(params);
			commentText.setText(JSONUtil.getString(jsonObj, "data"));	
		}
	}
	//根据评论类型设置评论视图类型
	private void setCommentContentViewType(String referType){
		//若是语音类型则显示mCommentPlayContainer，隐藏commentText
		if (isVoiceType(referType)) {
			mCommentPlayContainer.setVisibility(View.VISIBLE);
			commentText.setVisibility(View.GONE);
		} else {
			//若是文字类型则显示commentText，隐藏mCommentPlayContainer
			mCommentPlayContainer.setVisibility(View.GONE);
			commentText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Avatar and name open the user page; the play container and the play icon share the
		// playback branch.
		switch (v.getId()) {
		case R.id.comment_user_avatar:
		case R.id.comment_user_name:
			gotoUserPage();
		break;
		case R.id.comment_play_container:
		case R.id.commnet_play:
			// The header view is given this row and told to stop before this clip starts, and only
			// then does the icon switch to the stop image.
			headerView.setItemView(this);
			headerView.stop();
			commentPlay.setImageResource(R.drawable.ic_stop_comment);
			// Runs only when a different clip was started earlier: its cached player is stopped
			// and its icon restored. Tapping the same row again skips this step.
			if (StringUtil.isNotEmpty(prevVoiceUrl)
					&& !prevVoiceUrl.equals(voiceUrl)) {
				prevMediaUtil = TApi.getInstance().getUtilComments()
						.get(prevVoiceUrl);
				prevMediaUtil.stopVoice(null);
				prevCommentPlay.setImageResource(R.drawable.ic_playing_comment);
			}
			commentMediaUtil = TApi.getInstance().getUtilComments()
					.get(voiceUrl);
			// Reuses the cached player for this URL or creates one. The put stores it so stop()
			// and later taps can find it.
			if (null == commentMediaUtil) {
				commentMediaUtil = new MediaUtil();
			}
			TApi.getInstance().getUtilComments()
					.put(voiceUrl, commentMediaUtil);
			// Records this row as the current one before playback begins, so the next tap
			// elsewhere can stop it.
			prevVoiceUrl=voiceUrl;
			prevCommentPlay=commentPlay;
			// The reset callback puts back the play icon on this row.
			commentMediaUtil.playVoice(voiceUrl, null,
					new MediaUtil.ResetImageSourceCallback() {
						@Override
						public void reset() {
							commentPlay
									.setImageResource(R.drawable.ic_playing_comment);
						}
						@Override
						public void playAnimation() {}
						@Override
						public void beforePlay() {
						}
					}, null);
			break;
		default:
			break;
		}
	}

	private String userPageUrl;

	/**
	 * @Title: gotoUserPage
	 * @Description: 跳转到用户界面
	 * @return void
	 */
	private void gotoUserPage() {
		Intent intent = new Intent(mContext, UserActivity.class);
		intent.putExtra("userPageUrl", userPageUrl);
		mActivity.startActivity(intent);
	}

	/**
	 * Acts only if a player for this URL is in the map; otherwise the icon is left unchanged.
	 */
	public void stop() {
		MediaUtil stopMedialUtil = TApi.getInstance().getUtilComments()
				.get(voiceUrl);
		if (null != stopMedialUtil) {
			stopMedialUtil.stopVoice(null);
			commentPlay.setImageResource(R.drawable.ic_playing_comment);
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// The view leaving the window stops its audio and drops its player; with it gone, the
		// next play has nothing of this row's to stop.
		if (View.GONE == visibility) {
			stop();
			TApi.getInstance().getUtilComments().remove(voiceUrl);
			if (voiceUrl != null && voiceUrl.equals(prevVoiceUrl)) {
				prevVoiceUrl = null;
			}
		}
	}
}
