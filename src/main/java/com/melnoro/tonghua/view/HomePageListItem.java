/*
 * Shows one timeline entry (a picture or book cover, the owner's avatar and nick, counts and an
 * audio clip) bound from a JSON object, and handles taps on it. ajaxData fills the fields and
 * views, taps start audio playback, send a love vote, or open the detail, user or zoom screens.
 * Playback goes through MediaUtil players kept in a map on TApi keyed by audio url, while static
 * fields remember the last row that played so another row can stop it. Rows talk to each other
 * through the shared UI handler: a vote or comment change on the detail page is broadcast and
 * applied by the row whose position matches TongHuaUtil.position.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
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
import com.melnoro.tonghua.activity.TimelineDetailItemActivity;
import com.melnoro.tonghua.activity.UserActivity;
import com.melnoro.tonghua.callback.AjaxCallBackWithToken;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.framework.ImMsgDispatch;
import com.melnoro.tonghua.framework.MsgDef;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.util.DateUtil;
import com.melnoro.tonghua.util.DensityUtil;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.MediaUtil;
import com.melnoro.tonghua.util.StringUtil;
import com.melnoro.tonghua.util.THStatUtil;
import com.melnoro.tonghua.util.TongHuaUtil;
import com.melnoro.tonghua.util.UICore;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePageListItem extends BaseView implements FitImageView.OnAutoFitReadyListener, View.OnClickListener{
	
	
	private FitImageView pic;
	private TextView name;
	private TextView publishTime;
	private TextView commentCount;
	private FrameLayout audioBtn;
	private FrameLayout bookBtn;
	private TextView goodBtn; 
	public FrameLayout guessBtn;
	private ImageView userAvatar;
	private TextView age;
	private String type;
	private String href;
	private String audioPath;
	private ImageView playAnimation;
	private ImageView vipIcon;
	private ProgressBar audioLoadProgressBar;
	private LinearLayout userInfoContainer;
	private RelativeLayout tagsNameContainer;
	private FrameLayout homePageListItemContainer;
	private RelativeLayout commentCountContainer;
	private int itemId;
	private MediaUtil mediaUtil;
	private MediaUtil prevMediaUtil;
	private int picWidth;
	private int picHeight;
	private String imgPath;
	private Bitmap picBitmap;
	/**
	 * The bound item; up() and the dispatcher write the new love, had_loved and comment values
	 * into it, so rebinding the same object keeps them.
	 */
	private JSONObject itemJsonObject;
	private AnimationDrawable animationDrawable;
	private CommentItemView itemView;
	/**
	 * These four static fields are shared by every row and describe the row that last started
	 * playback; resetWhenClickOtherPlayButton reads them to stop that row's audio and reset its
	 * icons.
	 */
	private static AnimationDrawable prevAnimationDrawable;
	private static ImageView prevPlayAnimation;
	private static String prevAudioPath;
	private static ProgressBar prevProgressBar;

	private int screenWidth;
	private String upUrl;
	private String shareUrl;
	private String userPageUrl; 
	private String nick;
	private String userAvatarPAth;
	/**
	 * Set only by the JSONArray overload of ajaxData; rows bound through the JSONObject overload
	 * keep 0. The dispatcher compares it with TongHuaUtil.position.
	 */
	private int position;
	private ArrayList<String> tagNamelList;
	private String tagNameStr;
	private String tagUrl;
	private ArrayList<String> tagUrlList;
	/**
	 * Must be set before setUpViews runs, because setUpViews reads it to decide whether the
	 * picture is clickable.
	 */
	private boolean isDetail=false;
	
	/**
	 * The comment view stopped by stopOtherThatIsPlaying before this row plays; clear() drops it.
	 */
	public void setItemView(CommentItemView itemView) {
		this.itemView = itemView;
	}

	/**
	 * The flag is stored before setUpViews, so a detail row gets the picture click listener. The
	 * AttributeSet constructor leaves it false.
	 */
	public HomePageListItem(Context context,boolean isDetail) {
		super(context);
		this.isDetail=isDetail;
		setUpViews();
	}

	public HomePageListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}
	
	private void setUpViews() {
		this.setContentView(R.layout.home_page_list_item);
		screenWidth=mActivity.getWindowManager().getDefaultDisplay().getWidth();	//get the real screen width
		tagNamelList=new ArrayList<String>();
		tagUrlList=new ArrayList<String>();
		
		pic = (FitImageView) findViewById(R.id.timeline_pic);
		
		vipIcon=(ImageView)findViewById(R.id.ic_vip);
		userAvatar = (ImageView) findViewById(R.id.user_avatar);
		
		name = (TextView) findViewById(R.id.name);
		age=(TextView)findViewById(R.id.age);
		publishTime = (TextView)findViewById(R.id.publish_time);
		audioBtn = (FrameLayout) findViewById(R.id.audio_btn);
		goodBtn  = (TextView) findViewById(R.id.good);
		commentCount = (TextView) findViewById(R.id.comment_count);
		playAnimation = (ImageView)findViewById(R.id.play_animation);
		
		audioLoadProgressBar=(ProgressBar)findViewById(R.id.audio_load_progressbar);
	
	    userInfoContainer=(LinearLayout)findViewById(R.id.user_info_container);

		
		guessBtn=(FrameLayout)findViewById(R.id.guess_btn);
		
		homePageListItemContainer=(FrameLayout)findViewById(R.id.home_page_list_item_containter);
		bookBtn=(FrameLayout)findViewById(R.id.home_page_book_btn);
		commentCountContainer=(RelativeLayout)findViewById(R.id.homepage_comment_count_container);
		commentCountContainer.setOnClickListener(this);
		commentCount.setOnClickListener(this);
		userInfoContainer.setOnClickListener(this);
		playAnimation.setOnClickListener(this);
		audioBtn.setOnClickListener(this);
		goodBtn.setOnClickListener(this);
		userAvatar.setOnClickListener(this);
		// Only on the detail page does tapping the picture open ScaleImageViewActivity.
		if(isDetail){
		    pic.postInvalidate();
            pic.setOnClickListener(this);
		}	
		TApi.getInstance().getUiMsgHandler().registerObserver(dispatcher);
		// A row that leaves its window (its list or screen is gone) stops hearing the messages.
		registerObserverWhileAttached(dispatcher);
	}

	/**
	 * Called by FitImageView when it can size itself; the ratio is height over width, e.g. a
	 * 600×900 image gives 1.5. The listener is removed so it fits only once per bind, and ajaxData
	 * sets it again.
	 */
	@Override
	public void onAutoFitReady() {
		// here ,i calculate the ratio, then ,fitimage
		pic.fitImage((float)this.picHeight/this.picWidth);
		pic.removeOnAutoFitReadyListener();
		
	}
	
	
	/**
	 * The branch on type picks the image source: "item" reads the image object, and any other type
	 * shows the book tag and reads the first entry of book_image. That branch leaves the picture
	 * alone when book_image is missing. tagUrl is not used here.
	 */
	public void ajaxData(JSONObject data,String tagUrl){
		
		itemJsonObject = data;
		vipIcon.setVisibility(JSONUtil.getInt(data, "user_type")==1?View.VISIBLE:View.GONE);
		pic.setOnAutoFitReadyListener(this);

		href = JSONUtil.getHrefByRel(JSONUtil.getJsonArrays(data, "links"), "item");
        audioPath = JSONUtil.getString(JSONUtil.getJsonObject(data, "audio"), "src");
        type = JSONUtil.getString(data, "type");
		if(type.equals("item")){
		    bookBtn.setVisibility(View.GONE);
		    JSONObject imgPathObj = JSONUtil.getJsonObject(data, "image");
            picWidth = JSONUtil.getInt(imgPathObj, "width");
            picHeight = JSONUtil.getInt(imgPathObj, "height");
            pic.postInvalidate();
            imgPath = JSONUtil.getString(imgPathObj, "src");
            setImgPath(imgPath);
            loadImage(pic,imgPath);
		}else{
			//book "type"
			bookBtn.setVisibility(View.VISIBLE);
			bookBtn.setBackgroundResource(R.drawable.book_tag);
			JSONArray imgPathArray = JSONUtil.getJsonArrays(data, "book_image");
			
			if(imgPathArray != null) {
				JSONObject imgPathObj = JSONUtil.getJsonObjByIndex(imgPathArray, 0);
				picHeight = JSONUtil.getInt(imgPathObj, "height");
				picWidth = JSONUtil.getInt(imgPathObj, "width");
				pic.postInvalidate();
				imgPath = JSONUtil.getString(imgPathObj, "src");
				setImgPath(imgPath);
				loadImage(pic,imgPath);
			}
			
		}

        userAvatarPAth = JSONUtil.getString(data, "user_portrait");
		loadImage(userAvatar,userAvatarPAth);
		itemId = JSONUtil.getInt(data, "_id");
		nick = JSONUtil.getString(data, "user_nick");
		name.setText(nick);
		// The count is shown with a fixed text suffix, e.g. 5 becomes "5条评论".
		commentCount.setText(JSONUtil.getInt(data, "comment") + "条评论");
		publishTime.setText(DateUtil.parseTimeStamp(JSONUtil.getLong(data, "ins_timestamp")));
		goodBtn.setText(""+JSONUtil.getInt(data, "love"));
		// Colour and enabled state are reset on every bind because the row may be reused after an
		// earlier loved item disabled the button.
		goodBtn.setTextColor(0xffdcdcdc);
		goodBtn.setEnabled(true);
		JSONArray linksHref = JSONUtil.getJsonArray(data, "links");
		shareUrl = JSONUtil.getHrefByRel(linksHref, "share");
		upUrl = JSONUtil.getHrefByRel(linksHref, "love");
		userPageUrl = JSONUtil.getHrefByRel(linksHref, "owner");	
		//guess button
		if(JSONUtil.getInt(data, "guess")!=0){
			guessBtn.setVisibility(View.VISIBLE);
		}else{
			guessBtn.setVisibility(View.GONE);
		}
		
		if(hadLoved(JSONUtil.getInt(data, "had_loved"))){
			afterClickUp();
		}else{
			goodBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_good_unclick,0,0);   
		}
		//keep animation drawable although slide show out windows
		if(TApi.currPlayUrl != null) {
			if(!TApi.currPlayUrl.equals(audioPath)) {			
				if(animationDrawable!=null) {
					animationDrawable.stop();
					audioLoadProgressBar.setVisibility(View.GONE);
					playAnimation.setVisibility(View.VISIBLE);
					playAnimation.setImageResource(R.drawable.ic_play3);
				}
			}else {
				mediaUtil=TApi.getInstance().getUtilHomePages().get(audioPath);
				if(mediaUtil!=null&&mediaUtil.getMediaPlayState()){
					Log.i("HomePageListItem", "currPlayItem()"+TApi.currPlayItem);
					playAnimation.setImageResource(R.drawable.play_animation);
					animationDrawable = (AnimationDrawable) playAnimation.getDrawable();
					animationDrawable.start();
				}
			}
		}
	}
	
	private boolean hadLoved(int isFavor){
		return isFavor==1?true:false;
	}
	
	/**
	 * Uses AQuery with the memory cache off and the file cache on, downsampling to the screen
	 * width and falling back to homepage_default_pic. One callback serves both the picture and the
	 * avatar.
	 */
	private void loadImage(ImageView imageview, String url) {
		mAq.id(imageview).image( url, false, true,DensityUtil.getScreenWidth(), R.drawable.homepage_default_pic,
				new BitmapAjaxCallback() {

			@Override
			protected void callback(String url, ImageView iv, Bitmap bm,
					AjaxStatus status) {
				
				// Only the picture's bitmap is kept; the avatar shares this callback.
				if(iv == pic) {
					picBitmap = bm;
				}
				
				iv.setImageBitmap(bm);
			}

		});
	}
	
    /**
     * Recycles the picture's bitmap delivered by loadImage; a recycled bitmap must not be drawn
     * again.
     */
    public void recycleBitmap(){
        if(picBitmap!=null&&!picBitmap.isRecycled()){
            picBitmap.recycle();
            picBitmap = null;
            System.gc();
        }
    }

//	切换播放不同的语音
	private void resetWhenClickOtherPlayButton(Map<String, MediaUtil> mediaUtilMap) {
		// Acts only when an earlier row played a different url. Its player is stopped with its own
		// drawable and its icon and progress bar are reset. Tapping the same clip again skips
		// this.
		if(StringUtil.isNotEmpty(prevAudioPath)&&!prevAudioPath.equals(audioPath)){
			prevMediaUtil=mediaUtilMap.get(prevAudioPath);
			prevMediaUtil.stopVoice(prevAnimationDrawable);	//stop		
			prevPlayAnimation.setImageResource(R.drawable.ic_play3);
			prevProgressBar.setVisibility(View.GONE);
			prevPlayAnimation.setVisibility(View.VISIBLE);
		}	
	}
	
	/**
	 * Puts the vote button in its loved look and disables it so it can't vote twice. ajaxData's
	 * reset enables it again.
	 */
	private void afterClickUp(){
		goodBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.good, 0, 0);   
		goodBtn.setTextColor(getResources().getColor(R.color.good_text));
		goodBtn.setEnabled(false);
	}
	
	/**
	 * The order matters: the previous-row statics are read by resetWhenClickOtherPlayButton before
	 * they are overwritten with this row's views. The TApi globals record this row as current, so
	 * rebinding in ajaxData can keep or stop its animation.
	 */
	private void playChildVoice() {
		playAnimation.setImageResource(R.drawable.play_animation);
		animationDrawable = (AnimationDrawable)playAnimation.getDrawable();
		Map<String, MediaUtil> mediaUtilMap = TApi.getInstance().getUtilHomePages();
        TApi.currPlayItem = position;
        TApi.currPlayUrl = audioPath;
        TApi.currPlayItemView = this;
		resetWhenClickOtherPlayButton(mediaUtilMap);
		mediaUtil = TApi.getInstance().getUtilHomePages().get(audioPath);
	    // One MediaUtil is created lazily per url and reused for later plays of the same clip.
	    if (mediaUtil == null) {
	    	mediaUtil = new MediaUtil();
	    	mediaUtilMap.put(audioPath, mediaUtil);
	    } 
	    prevAudioPath=audioPath;
	    prevAnimationDrawable=animationDrawable;	    
	    prevPlayAnimation=playAnimation;
	    prevProgressBar=audioLoadProgressBar;  
		if(audioPath != null) {
	    	// Callbacks drive the icons: beforePlay shows the progress bar while the clip loads,
	    	// playAnimation swaps back to the animated icon, and reset restores the play icon.
	    	mediaUtil.playVoice(audioPath, animationDrawable, new MediaUtil.ResetImageSourceCallback() {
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
	
	private void stopOtherThatIsPlaying() {
		if(itemView != null) {
			itemView.stop();
		}
	}
	
	/**
	 * Sends the share request with the login token cookie; the response is not used beyond the
	 * base callback.
	 */
	private void share() {
		mAq.ajax(shareUrl, JSONObject.class, new AjaxCallback<JSONObject>(){

			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {

				super.callback(url, object, status);
				
			}
			
		}
		.cookie("token",  UICore.getInstance().getToken()));
	}
	private void up() {
		mAq.ajax(upUrl, JSONObject.class, new AjaxCallBackWithToken<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				super.callback(url, object, status);
				// A true token state after the request means the vote did not go through, so the
				// button is re-enabled; a failed request (no answer) changes nothing; otherwise the
				// returned love count is shown and written back into the bound JSON so a rebind
				// keeps the loved state.
				if(UICore.getInstance().isTokenState()){
					goodBtn.setEnabled(true);
				}else if(object != null) {
					UICore.getInstance().showToast(mContext, mContext.getString(R.string.toast_text_up));
					goodBtn.setText(String.valueOf(JSONUtil.getInt(object, "love")));
					try {
						itemJsonObject.put("had_loved", 1);
						itemJsonObject.put("love", JSONUtil.getInt(object, "love"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					afterClickUp();
					if(mActivity instanceof TimelineDetailItemActivity) {
						// On the detail page, HOME_PAGE_LIST_ITEM_CHANGED with the answer tells the list row for the
						// same position to show the new state.
						TApi.getInstance().handleMessage(MsgDef.HOME_PAGE_LIST_ITEM_CHANGED, object);
					}
				}
				
			}
		}
			.cookie("token",  UICore.getInstance().getToken()));
	}

	/**
	 * Handles taps from the listeners set in setUpViews; several ids share a branch, e.g. the
	 * avatar and the user info block both open the user page.
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.timeline_pic:
			
			Bundle bun=new Bundle();
			bun.putString("href", href);
			openActivity(ScaleImageViewActivity.class, bun);
			break;
		case R.id.user_info_container:
		case R.id.user_avatar:{
			gotoUserPage();
			break;
		}
		case R.id.good:
			
			StatService.onEvent(mActivity, "share", "pass",1); 
			MobclickAgent.onEvent(mActivity, "share");
			// A visitor who isn't logged in, or whose token state is set, goes to login instead of
			// voting. Otherwise the vote and share requests are both sent.
			if(TApi.getInstance().isNotLogin() ||UICore.getInstance().isTokenState()){
				goToLoginActivityinVisit();
			} else {	//can be GOOD
					
				THStatUtil.getInstance(mContext).onEvent("share",TApplication.statUrl);
				up();
				share();
			}
			break;
		case R.id.audio_btn :
		case R.id.play_animation : 
		    StatService.onEvent(mActivity, "play_voice", "pass",1);
		    MobclickAgent.onEvent(mActivity, "play_voice");
			THStatUtil.getInstance(mContext).onEvent("play",TApplication.statUrl);
			// The comment view is stopped before this row starts, so two clips don't play at once.
			stopOtherThatIsPlaying();
			playChildVoice();
			break;
		case R.id.homepage_comment_count_container:
		case R.id.comment_count:
			 
			// The detail page opens only when UICore.isWifiNetwrok returns true; otherwise the tap
			// does nothing.
			if(UICore.getInstance().isWifiNetwrok(mActivity)) {
				HashMap<String,String> map=new HashMap<String,String>();
				map.put("type", type); 
				map.put("itemId", itemId + "");
				MobclickAgent.onEvent(mActivity, "itemclick", map);
				// Records which row opened the detail page so HOME_PAGE_LIST_ITEM_CHANGED and
				// HOME_PAGE_LIST_ITEM_COMMENT_COUNT_CHANGED can find it later.
				TongHuaUtil.position=position;
				Intent intent = new Intent(mContext,
						TimelineDetailItemActivity.class);
				intent.putExtra("href", href);
				mActivity.startActivity(intent);
			}
			
			break;

		default:
			break;
		}
		
	}

	private void gotoUserPage() {

		Intent intent = new Intent(mContext,UserActivity.class);
		intent.putExtra("userPageUrl", userPageUrl);
		mActivity.startActivity(intent);
		
	}

	/**
	 * SCROLLING_UN_LOAD_IMG shows the preset placeholder in place of both images; UN_SCROLL_LOAD_IMG
	 * reloads the picture and avatar from the stored urls. Other values change nothing.
	 */
	public void loadImageWay(int what) {
		
		switch (what) {
		case MsgDef.SCROLLING_UN_LOAD_IMG:
			
			pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
			userAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			pic.setImageResource(R.drawable.me_preset);
			userAvatar.setImageResource(R.drawable.me_preset);
			break;
			
		case MsgDef.UN_SCROLL_LOAD_IMG:
			
			loadImage(pic, imgPath);
			loadImage(userAvatar, userAvatarPAth);
			break;

		default:
			break;
		}
	}

	/**
	 * Stops the player for this row's url and restores the play icon. When no player exists for
	 * the url, only the icon visibility and progress bar are reset.
	 */
	public void stop() {
		playAnimation.setVisibility(View.VISIBLE);
		audioLoadProgressBar.setVisibility(View.GONE);
		MediaUtil stopMedialUtil=TApi.getInstance().getUtilHomePages().get(audioPath);
		if(stopMedialUtil!=null){
			stopMedialUtil.stopVoice(animationDrawable);
			playAnimation.setImageResource(R.drawable.ic_play3);
		}
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// Only GONE stops playback; INVISIBLE leaves it running. A detail row also drops its
		// player, since its page is going away.
		if(View.GONE == visibility) {
			stop();
			if(isDetail){
				clear();
			}
		}
	}

    /**
     * Removing the map entry means a later play of this url makes a new MediaUtil.
     */
    private void clear() {
        TApi.getInstance().getUtilHomePages().remove(audioPath);
        // The player is gone, so the next play elsewhere has nothing of this row's to stop.
        if(audioPath != null && audioPath.equals(prevAudioPath)) {
            prevAudioPath = null;
        }
        itemView = null;
    }
	
	/**
	 * The picture url last bound, which loadImageWay uses to reload.
	 */
	public String getImgPath() {
		return imgPath;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	/**
	 * Null until the picture callback delivers a bitmap, and again after recycleBitmap.
	 */
	public Bitmap getBitmap() {
		return picBitmap;
	}
	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}
	
	public int getItemId() {
		return itemId;
	}
	
	public String getAudioPath() {
		return audioPath;
	}
	/**
	 * overload ajaxData: binds the item at the given position of the array
	 * @param jsonArray
	 * @param position
	 * @param tagUrl
	 */
	public void ajaxData(JSONArray jsonArray, int position,String tagUrl){
		this.position=position;
		JSONObject data= JSONUtil.getJsonObjByIndex(jsonArray, position);
		ajaxData(data,tagUrl);
	}

	/**
	 * Observer registered in setUpViews (and again on attach) on the shared UI handler, until the row
	 * is detached from its window; every bound row receives each message and filters by its list
	 * position.
	 */
	private ImMsgDispatch dispatcher = new ImMsgDispatch() {

        public Bundle handleImMsg(Message msg) {
            switch (msg.what) {
            case MsgDef.HOME_PAGE_LIST_ITEM_CHANGED:
            {
                JSONObject data = (JSONObject) msg.obj;
                //用来处在不同位置相同结构但是数据不同的区分
                if(position == TongHuaUtil.position) {
                    goodBtn.setText(String.valueOf(JSONUtil.getInt(data, "love")));
                    try {
                        itemJsonObject.put("had_loved", 1);
                        itemJsonObject.put("love", JSONUtil.getInt(data, "love"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    afterClickUp();    
                } 
            }
            break;
            case MsgDef.HOME_PAGE_LIST_ITEM_COMMENT_COUNT_CHANGED:
            {
                JSONObject data = (JSONObject) msg.obj;
                // Same position filter as above; the new comment count goes into the view and the
                // bound JSON.
                if(position == TongHuaUtil.position) {
                    int commentCountNumber = JSONUtil.getInt(data, "comment");
                    commentCount.setText(commentCountNumber + "条评论");
                    try {
                        itemJsonObject.put("comment", commentCountNumber);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The item sent along tells whether the user has loved it.
                    if(hadLoved(JSONUtil.getInt(data, "had_loved"))) {
                        afterClickUp();
                    }
                }
            }
            break;
            default:
                break;
            }
            // Returns no reply bundle for any message.
            return null;
        }
	};
	
	/**
	 * Returns this row's play icon view, not the picture.
	 */
	public ImageView getImageView() {
		return playAnimation;
	}

	
	/**
	 * Static: gives the animation of whichever row played last, not this row's.
	 */
	public static AnimationDrawable getAnimationDrawable() {
		return prevAnimationDrawable;
	}
	
	public String getType() {
		return type;
	}
	
    /**
     * Downloads the url as a file through AQuery and only logs its length or an error; no view
     * changes.
     */
    public void loadAudioFile(String audioUrl) {

        mAq.ajax(audioUrl, File.class, new AjaxCallback<File>() {
    
            @Override
            public void callback(String url, File file, AjaxStatus status) {
    
                super.callback(url, file, status);
                if(file!=null){
                    Log.i("HomePageListItem", "File:"+file.length()+":"+file);
                }else{
                    Log.i("HomePageListItem", "file error");
                }
                
            }
        });
    }

    
    
}
