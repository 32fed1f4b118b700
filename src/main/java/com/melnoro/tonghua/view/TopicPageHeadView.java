/*
 * Builds a topic header that shows a cover image and a collapsible list of up to four earlier
 * topics, each of which opens TopicActivity when tapped. ajaxData starts two independent loads:
 * the cover image goes through the inherited ajaxImage, and a JSON request fills four text slots
 * and their parallel URL fields from its pre_topics array. onClick reads those fields later, so a
 * slot carries data only after the JSON callback has run. The dialog and network-error hooks never
 * touch the slots.
 */
package com.melnoro.tonghua.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.activity.TopicActivity;
import com.melnoro.tonghua.callback.ITHttpConnectionCallback;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.UICore;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicPageHeadView extends BaseView implements
		ITHttpConnectionCallback, FitImageView.OnAutoFitReadyListener {
	private static final String TAG = "TopicPageHeadView";
	private ProgressDialog dialog;
	private FitImageView topicImage;
	private TextView periodTopic;
	private RelativeLayout perTopicList;
	private TextView perTopic0;
	private TextView perTopic1;
	private TextView perTopic2;
	private TextView perTopic3;
	private FrameLayout topicPageHeader;
	private RelativeLayout perTopicContainer;
	/**
	 * Each slot holds data for pre_topics index 0 to 3, with first to fourth matching perTopic0 to
	 * perTopic3: the topic link, image src and intro_img value. These are sent as the
	 * topicPageUrl, topicImageUrl and baiduUrlORTongHuaUrl extras.
	 */
	private String firstUrl;
	private String secondUrl;
	private String thirthUrl;
	private String fourthUrl;

	private String firstTopicImageUrl;
	private String secondTopicImageUrl;
	private String thirthTopicImageUrl;
	private String fourthTopicImageUrl;

	private String baiduUrlORTongHuaUrl;
	private String firstbaiduUrlORTongHuaUrl;
	private String secondbaiduUrlORTongHuaUrl;
	private String thirthbaiduUrlORTongHuaUrl;
	private String fourthbaiduUrlORTongHuaUrl;

	/**
	 * The flag starts true and each tap on periodTopic flips it. The list is shown while the flag
	 * is false, so the first tap reveals it.
	 */
	private boolean isVisiblePeriodTopic = true;
	/**
	 * These are read only as a height-to-width ratio in onAutoFitReady.
	 */
	private int picWidth;
	private int picHeight;
	private String url;
	
	

	public TopicPageHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}

	public TopicPageHeadView(Context context) {
		super(context);
		setUpViews();
	}

	/**
	 * Both constructors call this once after super. The four slot views route clicks to this
	 * class's onClick, while periodTopic has its own toggle listener.
	 */
	private void setUpViews() {
		setContentView(R.layout.topic_hearder);
		topicImage = (FitImageView) findViewById(R.id.topic_image);
		periodTopic = (TextView) findViewById(R.id.period_topic);
		perTopicList = (RelativeLayout) findViewById(R.id.periodtopic_list);
		perTopic0 = (TextView) findViewById(R.id.period_topic_text0);
		perTopic1 = (TextView) findViewById(R.id.period_topic_text1);
		perTopic2 = (TextView) findViewById(R.id.period_topic_text2);
		perTopic3 = (TextView) findViewById(R.id.period_topic_text3);
		perTopic0.setOnClickListener(this);
		perTopic1.setOnClickListener(this);
		perTopic2.setOnClickListener(this);
		perTopic3.setOnClickListener(this);
		periodTopic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isVisiblePeriodTopic = !isVisiblePeriodTopic;
				if (!isVisiblePeriodTopic) {
					perTopicList.setVisibility(View.VISIBLE);
					periodTopic.setText(getResources().getString(
							R.string.period_topic_p));
				} else {
					perTopicList.setVisibility(View.GONE);
					periodTopic.setText(getResources().getString(
							R.string.period_topic_n));
				}
			}
		});
	}

	/**
	 * The topics request starts before the cover load, and neither waits for the other.
	 */
	public void ajaxData(String coverUrl, String topicPageUrl) {
		url = coverUrl;
		ajaxPerTopicData(topicPageUrl);
		Log.i(TAG, "url ==== " + url);
		ajaxImage(topicImage, url);
	}

	private void ajaxPerTopicData(String topicPageUrl ) {
		// Each index from 0 to 3 is handled alike: the name fills the slot text, and the topic-rel
		// link, image.src and intro_img fill that slot's fields. A null reply or a missing
		// pre_topics array leaves all four slots as they were.
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				super.callback(url, object, status);

				if (object != null) {
					JSONArray perTopic = JSONUtil.getJsonArray(object,
							"pre_topics");
					if (perTopic != null) {
						JSONObject first = JSONUtil.getJsonObjByIndex(perTopic,
								0);
						if (first != null) {
							perTopic0.setText(JSONUtil.getString(first, "name"));
							JSONArray links = JSONUtil.getJsonArrays(first,
									"links");
							firstUrl = JSONUtil
									.getHrefByRel(links, "topic");
							JSONObject image = JSONUtil.getJsonObject(first,
									"image");
							firstTopicImageUrl = JSONUtil
									.getString(image, "src");
							firstbaiduUrlORTongHuaUrl = JSONUtil.getString(
									first, "intro_img");
						} else {
							// Disabled views deliver no clicks, so onClick is not reached for this
							// slot.
							perTopic0.setEnabled(false);
						}
						JSONObject second = JSONUtil.getJsonObjByIndex(
								perTopic, 1);
						if (second != null) {
							perTopic1.setText(JSONUtil.getString(second,
									"name"));
							JSONArray links = JSONUtil.getJsonArrays(second,
									"links");
							secondUrl = JSONUtil.getHrefByRel(links,
									"topic");
							JSONObject image = JSONUtil.getJsonObject(second,
									"image");
							secondTopicImageUrl = JSONUtil
									.getString(image, "src");
							secondbaiduUrlORTongHuaUrl = JSONUtil.getString(
									second, "intro_img");
						} else {
							perTopic1.setEnabled(false);
						}
						JSONObject thirth = JSONUtil.getJsonObjByIndex(perTopic,
								2);
						if (thirth != null) {
							perTopic2
									.setText(JSONUtil.getString(thirth, "name"));
							JSONArray links = JSONUtil.getJsonArrays(thirth,
									"links");
							thirthUrl = JSONUtil.getHrefByRel(links,
									"topic");
							JSONObject image = JSONUtil.getJsonObject(thirth,
									"image");
							thirthTopicImageUrl = JSONUtil
									.getString(image, "src");
							thirthbaiduUrlORTongHuaUrl = JSONUtil.getString(
									thirth, "intro_img");
						} else {
							perTopic2.setEnabled(false);
						}
						JSONObject fourth = JSONUtil.getJsonObjByIndex(
								perTopic, 3);
						if (fourth != null) {
							perTopic3.setText(JSONUtil
									.getString(fourth, "name"));
							JSONArray links = JSONUtil.getJsonArrays(fourth,
									"links");

							fourthUrl = JSONUtil.getHrefByRel(links,
									"topic");
							JSONObject image = JSONUtil.getJsonObject(fourth,
									"image");
							fourthTopicImageUrl = JSONUtil
									.getString(image, "src");
							fourthbaiduUrlORTongHuaUrl = JSONUtil.getString(
									fourth, "intro_img");
						} else {
							perTopic3.setEnabled(false);
						}
					}
				}
			}
		}.cookie("token", UICore.getInstance().getToken());
		// The callback carries the UICore token as a cookie named token, and the reply is parsed
		// as a JSONObject by the inherited mAq.
		mAq.ajax(topicPageUrl, JSONObject.class, cb);
	}

	@Override
	public void onPreExecute() {
		// onPostExecute closes this dialog through the inherited closeDialog.
		dialog = ProgressDialog.show(mContext, "请稍候", "正在加载...");
	}

	@Override
	public void onPostExecute(JSONObject object) {
		closeDialog(dialog);
	}

	@Override
	public void onException(Exception e) {
	}

	@Override
	public void onNetWorkNotConnOrError(String dataUrl) {
		// Falls back to cached JSON for the same URL. On a hit, onPostExecute only closes the
		// dialog; on a miss, a toast is shown.
		JSONObject jsonObj = getDataFromCache(dataUrl);
		if (jsonObj != null) {
			onPostExecute(jsonObj);
		} else {
			UICore.getInstance().showToast(mContext, "你的网络不给力!");
		}
	}

	@Override
	public void onAutoFitReady() {
		// The ratio is computed in floats; for example, picWidth 600 and picHeight 300 give 0.5.
		// The header then unregisters itself from topicImage.
		float currenRadio = (float) picHeight / (float) picWidth;
		topicImage.fitImage(currenRadio);
		topicImage.removeOnAutoFitReadyListener();
	}

	@Override
	public void onClick(View v) {
		// super.onClick runs for every click. Each slot id then maps to its three fields, and any
		// unlisted id does nothing.
		super.onClick(v);
		Intent intent;
		switch (v.getId()) {
		case R.id.period_topic_text0:
			intent = new Intent(mActivity, TopicActivity.class);
			intent.putExtra("topicPageUrl", firstUrl);
			intent.putExtra("topicImageUrl", firstTopicImageUrl);
			intent.putExtra("baiduUrlORTongHuaUrl", firstbaiduUrlORTongHuaUrl);
			mActivity.startActivity(intent);
			break;
		case R.id.period_topic_text1:
			intent = new Intent(mActivity, TopicActivity.class);
			intent.putExtra("topicPageUrl", secondUrl);
			intent.putExtra("topicImageUrl", secondTopicImageUrl);
			intent.putExtra("baiduUrlORTongHuaUrl", secondbaiduUrlORTongHuaUrl);
			mActivity.startActivity(intent);
			break;
		case R.id.period_topic_text2:
			intent = new Intent(mActivity, TopicActivity.class);
			intent.putExtra("topicPageUrl", thirthUrl);
			intent.putExtra("topicImageUrl", thirthTopicImageUrl);
			intent.putExtra("baiduUrlORTongHuaUrl", thirthbaiduUrlORTongHuaUrl);
			mActivity.startActivity(intent);
			break;
		case R.id.period_topic_text3:
			intent = new Intent(mActivity, TopicActivity.class);
			intent.putExtra("topicPageUrl", fourthUrl);
			intent.putExtra("topicImageUrl", fourthTopicImageUrl);
			intent.putExtra("baiduUrlORTongHuaUrl", fourthbaiduUrlORTongHuaUrl);
			mActivity.startActivity(intent);
			break;
		}
	}

}
