/*
 * Shows one timeline item above a paged comment list, and lets the user add text or hold-to-record
 * voice comments and share the item. On Wi-Fi, ajaxData fetches the item from the "href" extra and
 * fills the header. It then reads the item's comment link, and ajaxComment loads the first page.
 * Off Wi-Fi an "item" JSON extra, when given, is rendered instead, and no comments are fetched.
 * Further pages follow each response's "next" link: ajaxNext appends them into jsonArrays, and an
 * empty page clears hasMore so onLoadMore shows the end footer.
 */
package com.melnoro.tonghua.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.baidu.mobstat.StatService;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.adapter.CommentAdapter;
import com.melnoro.tonghua.adapter.PhotoMenuAdapter;
import com.melnoro.tonghua.framework.ImMsgDispatch;
import com.melnoro.tonghua.framework.MsgDef;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.Contant;
import com.melnoro.tonghua.util.FileUtil;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.UICore;
import com.melnoro.tonghua.view.DelMenuDialog;
import com.melnoro.tonghua.view.TimelineDetailHeaderView;
import com.melnoro.tonghua.view.XListView;
import com.melnoro.tonghua.view.XListViewFooter;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimelineDetailItemActivity extends WakeUpActivity implements XListView.IXListViewListener,
		View.OnTouchListener, PlatformActionListener, ToptitleView.OnTitleViewClickListenr, View.OnClickListener,
		AdapterView.OnItemLongClickListener {

	private static final String TAG = "TimelineDetailItemActivity";
	public static final String VOICE_FILE_NAME = "voice";
	private XListView commentList;
	private CommentAdapter commentAdapter;
	private TimelineDetailHeaderView headerView;
	/**
	 * Every loaded comment. ajaxComment replaces this array with the first page, ajaxNext extends
	 * it in place, and the adapter is handed this same array after each change.
	 */
	private JSONArray jsonArrays;
	private ToptitleView titleView;
	// 详情按钮
	private TextView detailBtn;
	private RelativeLayout detailBtnContainer;
	/**
	 * Taken from the header after the item loads, or from the item's "comment" field in ajaxDataAfterComment,
	 * and passed to the adapter before the first page is set.
	 */
	private int commentCount;
	private ProgressBar loadProgressBar;
	private SendCommentCallback callback;
	/**
	 * The item's "comment" link. It is used for the first comment page, for text comments and for
	 * voice uploads. It is set when ajaxData or ajaxDataAfterComment completes, or off Wi-Fi from the "item"
	 * extra.
	 */
	private String commentUrl;
	/**
	 * The "next" link of the most recently loaded page, requested by ajaxNext.
	 */
	private String nextUrl;
	/**
	 * Starts true so the first pull-up calls ajaxNext. It turns false once a page comes back with
	 * no comments, and a first page with comments sets it back to true.
	 */
	private boolean hasMore = true;
	boolean canscoll = false;
	private LinearLayout voiceCommentContainer, textCommentContainer;
	private ImageButton voiceLeftIcon, textLeftIcon;
	private EditText commentTextEdit;
	private TextView sendCommentTextView;
	private InputMethodManager imm;
	private PhotoMenuAdapter delAdapter;
	private JSONObject commentJsonObj;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpViews();
	}

	private void setUpViews() {
		setContentView(R.layout.timeline_detail_item_view);
		// delMenuItems is created by its field initializer when the activity is constructed, so it
		// already exists here; its single entry feeds delAdapter.
		delMenuItems.add("删除评论");
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		delAdapter = new PhotoMenuAdapter(this, delMenuItems);
		titleView = (ToptitleView) findViewById(R.id.detail_top_title);
		titleView.setLeftMenuResource(R.drawable.ic_back_selector);
		titleView.setRightMenuResource(R.drawable.ic_share_selector);
		titleView.hideTopTilteImage();
		titleView.setOnTitleViewClickListener(this);
		commentList = (XListView) findViewById(R.id.detail_comment_list);
		detailBtn = (TextView) findViewById(R.id.detail_btn);
		detailBtnContainer = (RelativeLayout) findViewById(R.id.detail_btn_container);
		headerView = new TimelineDetailHeaderView(this);

		// The header is added before setAdapter because older ListView versions reject
		// addHeaderView once an adapter is set.
		commentList.addHeaderView(headerView, null, true);
		commentAdapter = new CommentAdapter(this, headerView);
		commentList.setAdapter(commentAdapter);

		loadProgressBar = (ProgressBar) findViewById(R.id.comment_load_progressbar);

		voiceCommentContainer = (LinearLayout) findViewById(R.id.voice_comment_container);
		textCommentContainer = (LinearLayout) findViewById(R.id.text_comment_container);

		voiceLeftIcon = (ImageButton) findViewById(R.id.voice_left_icon);
		textLeftIcon = (ImageButton) findViewById(R.id.text_left_icon);
		commentTextEdit = (EditText) findViewById(R.id.comment_text_edit);

		// Any keystroke while logged out, or while the token state flag is set, hides the keyboard
		// and redirects to login.
		commentTextEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (TApi.getInstance().isNotLogin() || UICore.getInstance().isTokenState()) {
					hideInput();
					goToLoginActivityinVisit();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		voiceLeftIcon.setOnClickListener(this);
		textLeftIcon.setOnClickListener(this);

		sendCommentTextView = (TextView) findViewById(R.id.send_comment_textview);
		sendCommentTextView.setOnClickListener(this);

		commentList.setXListViewListener(this);
		// Only pull-up loading is enabled, which matches the empty onRefresh.
		commentList.setPullRefreshEnable(false);
		commentList.setPullLoadEnable(true);
		commentList.setOnItemLongClickListener(this);

		// Both the button and its container send touches to onTouch, so pressing anywhere on the
		// container records.
		detailBtn.setOnTouchListener(this);
		detailBtnContainer.setOnTouchListener(this);

		callback = new SendCommentCallback();

		TApplication.getInstance().getUIMsgHandler().registerObserver(dispatcher);

		// Off Wi-Fi, with an "item" extra, the header gets a null href and the list is never loaded;
		// commentUrl comes from the item's own links, so comments can still be sent. A caller that
		// passes only the "href" gets the item fetched as on Wi-Fi.
		if (UICore.getInstance().isWifiNetwrok(this) || !getIntent().hasExtra("item")) {
			ajaxData();
		} else {
			String itemStr = getIntent().getStringExtra("item");
			JSONObject item = JSONUtil.createJSONObject(itemStr);
			headerView.ajaxData(item, null);
			commentUrl = JSONUtil.getHrefByRel(JSONUtil.getJsonArray(item, "links"), "comment");
		}
	}

	/**
	 * Called by TApi after a recording finishes. voiceTime is ignored: every upload reads the same
	 * fixed path, voice.amr under FileUtil.VOICE_PATH, and posts it to commentUrl.
	 */
	private class SendCommentCallback implements TApi.RecordCallback {
		@Override
		public void onAfterRecord(double voiceTime) {
			StatService.onEvent(TimelineDetailItemActivity.this, "comment", "pass", 1);
			MobclickAgent.onEvent(TimelineDetailItemActivity.this, "comment");
			String audioPath = FileUtil.VOICE_PATH + VOICE_FILE_NAME + ".amr";
			TApi.getInstance().uploadFile(TimelineDetailItemActivity.this, null, audioPath, commentUrl);
		}
	}

	/**
	 * Loads the first comment page. A null response changes nothing, so the progress bar stays
	 * visible and the list keeps its layout visibility.
	 */
	private void ajaxComment(String commentUrl) {

		aq.ajax(commentUrl, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object != null) {
					commentList.setVisibility(View.VISIBLE);
					loadProgressBar.setVisibility(View.GONE);
					jsonArrays = JSONUtil.getJsonArray(object, "comments");
					// With zero comments, hasMore becomes false first, so the onLoadMore call only
					// sets the "no more" footer instead of requesting another page.
					if (jsonArrays == null || jsonArrays.length() <= 0) {
						hasMore = false;
						onLoadMore();
					} else {
						// A reloaded first page (after a new comment) pages again after an earlier end.
						hasMore = true;
						commentList.getFooterView().setState(XListViewFooter.STATE_RESET, "");
					}
					JSONArray links = JSONUtil.getJsonArray(object, "links");
					nextUrl = JSONUtil.getHrefByRel(links, "next");
					commentAdapter.setCommentCount(commentCount);
					commentAdapter.setData(jsonArrays);
					onLoadFinish();
				}
			}
		}.cookie("token", UICore.getInstance().getToken()));
	}

	private void onLoadFinish() {
		commentList.stopRefresh();
		commentList.stopLoadMore();
	}

	/**
	 * Depends on jsonArrays already holding the first page, because each later page is appended
	 * into it with JSONUtil.append before the adapter is refreshed.
	 */
	public void ajaxNext() {

		aq.ajax(nextUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object != null) {
					JSONArray currentArrays = JSONUtil.getJsonArray(object, "comments");
					// The end of the list is detected the same way as in ajaxComment: an empty or
					// absent "comments" array stops further paging.
					if (currentArrays == null || currentArrays.length() <= 0) {
						hasMore = false;
						onLoadMore();
					}
					JSONArray links = JSONUtil.getJsonArray(object, "links");
					nextUrl = JSONUtil.getHrefByRel(links, "next");
					JSONUtil.append(jsonArrays, currentArrays);
					commentAdapter.setData(jsonArrays);
					onLoadFinish();
				} else {
					// A failed request ends the loading, so the footer can be pulled again.
					onLoadFinish();
				}
			}
		}.cookie("token", UICore.getInstance().getToken()));
	}

	/**
	 * The order matters here: the header must parse the response before getCommentCount is read,
	 * and commentUrl must be set before ajaxComment uses it.
	 */
	public void ajaxData() {
		final String href = getIntent().getStringExtra("href");
		aq.ajax(href, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {

				JSONArray links = JSONUtil.getJsonArray(object, "links");
				headerView.ajaxData(object, href);
				commentCount = headerView.getCommentCount();
				commentUrl = JSONUtil.getHrefByRel(links, "comment");
				ajaxComment(commentUrl);
			}

		}.cookie("token", UICore.getInstance().getToken()));
	}

	/**
	 * Re-fetches the item without rebuilding the header. The count is read straight from the
	 * "comment" field, the object is handed to TApi.handleMessage, and the first comment page is
	 * reloaded, which replaces jsonArrays and resets hasMore.
	 */
	public void ajaxDataAfterComment() {
		final String href = getIntent().getStringExtra("href");
		aq.ajax(href, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				JSONArray links = JSONUtil.getJsonArray(object, "links");
				commentCount = JSONUtil.getInt(object, "comment");
				TApi.getInstance().handleMessage(MsgDef.HOME_PAGE_LIST_ITEM_COMMENT_COUNT_CHANGED, object);
				commentUrl = JSONUtil.getHrefByRel(links, "comment");
				ajaxComment(commentUrl);
			}
		}.cookie("token", UICore.getInstance().getToken()));
	}

	@Override
	public void onRefresh() {
	}

	/**
	 * Called by XListView on pull-up, and also internally when a page comes back empty. In that
	 * case footer state 3 with the end text is shown.
	 */
	@Override
	public void onLoadMore() {
		// A page without a "next" link is the last one.
		if (hasMore && nextUrl != null) {
			ajaxNext();
		} else {
			commentList.getFooterView().setState(XListViewFooter.STATE_NO_MORE, "没有更多评论数据");
			onLoadFinish();
		}
	}

	/**
	 * Always returns false, so the touched view's own handling still runs. A logged-out user is
	 * redirected before any recording starts.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (TApi.getInstance().isNotLogin() || UICore.getInstance().isTokenState()) {
			goToLoginActivityinVisit();
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			StatService.onEvent(this, "voice_comment", "pass", 1);
			MobclickAgent.onEvent(this, "voice_comment");

			detailBtnContainer.setBackgroundResource(R.drawable.send_comment_bg_press);
			detailBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_voice_press, 0, 0, 0);
			detailBtn.setTextColor(Color.WHITE);
			// Stops the header's playback before recording starts.
			headerView.stop();

			TApi.getInstance().record(callback, this); // 开始录音

			break;
		case MotionEvent.ACTION_UP:
			detailBtnContainer.setBackgroundResource(R.drawable.send_comment_bg_nor);
			detailBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_voice_nor, 0, 0, 0);
			detailBtn.setTextColor(getResources().getColor(R.color.detail_btn));
			// Stopping with the callback is what leads to onAfterRecord and the upload.
			TApi.getInstance().stopRecord(0.0, callback);
			break;
		}
		return false;
	}

	@Override
	public void onLeftBtnClck() {

		// The keyboard is hidden before finishing.
		imm.hideSoftInputFromWindow(commentTextEdit.getWindowToken(), 0);
		finish();

	}

	@Override
	public void onRightBtnClick() {
		// Math.random() is below 1, so the index always lies in [0, length-1]. For example, with 4
		// strings, 0.6 × 4 = 2.4, which truncates to index 2.
		int position = (int) (Math.random() * Contant.shareStrs.length);
		String str = Contant.shareStrs[position];

		ArrayList<String> filePaths = new ArrayList<String>();
		ArrayList<String> urlStrings = new ArrayList<String>();
		List<JSONObject> itemImgSources = new ArrayList<JSONObject>();

		// Every source keeps its index in both lists; one without a cached file has a null path,
		// so only its URL is shared.
		itemImgSources = headerView.getListJsonObjects();
		for (int i = 0; i < itemImgSources.size(); i++) {
			String url = JSONUtil.getString(itemImgSources.get(i), "src");
			File file = aq.getCachedFile(url);
			String filePathString = null;
			if (file != null) {
				filePathString = file.getPath();
			}
			filePaths.add(filePathString);
			urlStrings.add(url);
		}

		Platform sina = ShareSDK.getPlatform(this, "SinaWeibo");
		sina.SSOSetting(true);
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.logo_icon, getString(R.string.app_name));
		String shareText = FileUtil.convertStringToDeplace(str, headerView.getItemId(), headerView.getItemId(),
				"分享@童说童画网");
		oks.setText(shareText);
		oks.setCallback(this);
		oks.setTitle("童说童画：做有声的儿童绘本");
		// An "item" type shares the header's single image from the cache (only its URL while it is
		// not cached). Any other type shares the image at the header's current position.
		if (headerView.getItemType().equals("item")) {
			File file = AQUtility.getExistedCacheByUrl(AQUtility.getCacheDir(this), headerView.getImagePath());
			oks.setImagePath(file == null ? null : file.getAbsolutePath());
			oks.setImageUrl(headerView.getImagePath());
		} else {
			oks.setImagePath(filePaths.get(headerView.getPosiion()));
			oks.setImageUrl(urlStrings.get(headerView.getPosiion()));
		}

		oks.setUrl("http://www.picturebook.example/index.php/Index-post-id-" + headerView.getItemId());
		oks.show(this); // 启动分享
	}

	/**
	 * Request 0 takes publish.png from FileUtil.getPublishFile(). Request 1 takes the URI returned
	 * in data. Either one opens PublishActivity only on RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				File file = new File(FileUtil.getPublishFile(), "publish.png");
				Uri uri = Uri.fromFile(file);
				goToPublishActivity(uri);
			}
			break;
		case 1:
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				goToPublishActivity(uri);
			}
			break;
		}
	}

	private void goToPublishActivity(Uri uri) {
		Intent intent = new Intent(TimelineDetailItemActivity.this, PublishActivity.class);
		intent.setData(uri);
		startActivity(intent);
	}

	/**
	 * Leaves the message bus, stops header playback and ends the "itemusetime" key-value event,
	 * keyed by the item id.
	 */
	@Override
	protected void onDestroy() {
		TApi.getInstance().getUiMsgHandler().unRegisterObserver(dispatcher);
		super.onDestroy();
		headerView.stop();
		MobclickAgent.onKVEventEnd(this, "itemusetime", headerView.getItemId() + "");
	}

	/**
	 * Handles messages from the application's UI handler. COMMENT_SUCCESS re-fetches through ajaxDataAfterComment,
	 * hides the keyboard, clears the text box and selects list position 2. WEIBO_MSG shows the
	 * share-success toast. It always returns null.
	 */
	private ImMsgDispatch dispatcher = new ImMsgDispatch() {
		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			case MsgDef.COMMENT_SUCCESS: {
				ajaxDataAfterComment();
				imm.hideSoftInputFromWindow(commentTextEdit.getWindowToken(), 0);
				commentTextEdit.setText("");
				// 评论之后列表滚到评论区域
				commentList.setSelection(2);
				
			}
				break;
			case MsgDef.WEIBO_MSG:
				UICore.getInstance().showToast(TimelineDetailItemActivity.this, "分享成功");
				break;

			default:
				break;
			}
			return null;
		}
	};

	/**
	 * voice_left_icon switches to text entry and opens the keyboard. text_left_icon switches back
	 * to the voice bar.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.voice_left_icon:
			StatService.onEvent(this, "text_comment", "pass", 1);
			MobclickAgent.onEvent(this, "text_comment");
			voiceCommentContainer.setVisibility(View.GONE);
			textCommentContainer.setVisibility(View.VISIBLE);
			showInput();
			break;
		case R.id.text_left_icon:
			voiceCommentContainer.setVisibility(View.VISIBLE);
			textCommentContainer.setVisibility(View.GONE);
			hideInput();
			break;
		case R.id.send_comment_textview:
			sendTextComment(commentTextEdit.getText().toString());
			break;

		default:
			break;
		}
	}

	/**
	 * Logged-out users get the login redirect instead of the keyboard. Otherwise the edit box
	 * takes focus, and the keyboard is forced open.
	 */
	private void showInput() {
		if (TApi.getInstance().isNotLogin() || UICore.getInstance().isTokenState()) {
			hideInput();
			goToLoginActivityinVisit();
		}else {
			commentTextEdit.setFocusable(true);
			commentTextEdit.requestFocus();

			imm.showSoftInput(commentTextEdit, InputMethodManager.SHOW_FORCED);
		}
		
	}

	private void hideInput() {
		commentTextEdit.clearFocus();
		imm.hideSoftInputFromWindow(commentTextEdit.getWindowToken(), 0);
	}

	/**
	 * Whitespace-only input is rejected by the trim check, but the untrimmed text is what gets
	 * sent to commentUrl.
	 */
	private void sendTextComment(String commentContent) {
		if (TextUtils.isEmpty(commentContent.trim())) {
			UICore.getInstance().showToast(this, "评论内容不能为空");
		} else {
			UICore.getInstance().showToast(this, "正在发送评论");
			TApi.getInstance().sendComment(commentUrl, commentContent);
		}

	}

	private List<String> delMenuItems = new ArrayList<String>();

	/**
	 * Returns false, so long presses are not consumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}

	/**
	 * The local dialog and the commentJsonObj parameter shadow the fields with the same names. The
	 * dialog gets delAdapter and the comment object.
	 */
	public void showDelMenu(Activity activity, JSONObject commentJsonObj) {
		DelMenuDialog dialog = new DelMenuDialog(activity, R.style.photoDialogTheme, delAdapter, commentJsonObj);
		dialog.show();
	}

	/**
	 * 是否可删除
	 */
	private boolean canDel(int delFlag) {
		// delFlag==1 可删
		return delFlag == 1;
	}

	/**
	 * 禁用子控件
	 */
	public void disableSubControl(ViewGroup viewGroup) {
		// Walks depth-first and disables every descendant, groups and leaves alike, but never the
		// viewGroup passed in.
		int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = viewGroup.getChildAt(i);
			if (v instanceof ViewGroup) {
				v.setEnabled(false);
				v.setClickable(false);
				disableSubControl((ViewGroup) v);
			} else {
				v.setEnabled(false);
				v.setClickable(false);
			}
		}
	}

	@Override
	public void onCancel(Platform arg0, int arg1) {

	}

	/**
	 * Success is posted with what WEIBO_MSG and the platform as obj, the same code the dispatcher answers
	 * with a success toast.
	 */
	@Override
	public void onComplete(Platform platform, int arg1, HashMap<String, Object> arg2) {
		Message msg = new Message();
		msg.what = MsgDef.WEIBO_MSG;
		msg.obj = platform;
		TApi.getInstance().getUiMsgHandler().sendMessage(msg);
	}

	/**
	 * Share errors, like cancellations, produce no feedback.
	 */
	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2) {

	}
}
