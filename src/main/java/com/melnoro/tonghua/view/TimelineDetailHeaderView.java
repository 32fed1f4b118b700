/*
 * Fills the header of an item detail page from one JSON item: a single fitted picture or a
 * swipeable set of book pages with dot indicators, the author's avatar, name, VIP badge and
 * publish time, a like counter, tag chips and an audio play control. ajaxData must run first,
 * because it stores the URLs and audio path that the click handlers read later. Audio goes through
 * MediaUtil players kept in a map from TApi, keyed by audio path. The static prev* fields remember
 * the player that was started last, across every header instance, so starting one header stops
 * another. Getters expose the item id, type, comment count and selected page to the hosting
 * screen.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.baidu.mobstat.StatService;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.activity.ScaleImageViewActivity;
import com.melnoro.tonghua.activity.TagActivity;
import com.melnoro.tonghua.activity.UserActivity;
import com.melnoro.tonghua.adapter.DetailHeaderViewAdapter;
import com.melnoro.tonghua.callback.AjaxCallBackWithToken;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.framework.MsgDef;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.ui.ItemViewPager;
import com.melnoro.tonghua.util.DateUtil;
import com.melnoro.tonghua.util.DensityUtil;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.MediaUtil;
import com.melnoro.tonghua.util.StringUtil;
import com.melnoro.tonghua.util.THStatUtil;
import com.melnoro.tonghua.util.UICore;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimelineDetailHeaderView extends BaseView
        implements FitImageView.OnAutoFitReadyListener, ViewPager.OnPageChangeListener {

    private int position;

    private int oldPosition;
    
    private String TAG = TimelineDetailHeaderView.class.getSimpleName() ;

    private ItemViewPager viewPager;

    private DetailHeaderViewAdapter adapter;

    private FrameLayout detaitpageListItemContainter;

    private TextView goodBtn;

    private String audioPath;

    private ImageView playAnimation;

    private String userAvatarPAth;

    private TextView age;

    private FrameLayout audioBtn;

    private ImageView userAvatar;

    private MediaUtil mediaUtil;

    private FitImageView pic;

    private ImageView vipIcon;

    private String imgPath;

    private String href;

    private RelativeLayout headerDiver;

    private LinearLayout dotsContainer;

    private String upUrl;

    private ProgressBar audioLoadProgressBar;

    private CommentItemView itemView;

    private LinearLayout userInfoContainer;

    private TextView name;

    private MediaUtil prevMediaUtil;

    /**
     * Progress bar of the header that started audio most recently. It is static so that another
     * instance can hide it when that instance starts playing.
     */
    private static ProgressBar prevProgressBar;

    private String type;

    private int commentCount;

    private int itemId;

    private String shareUrl;

    private String tagUrl;

    private String tagNameStr;

    private String userPageUrl;

    private String nick;

    private TextView publishTime;

    private ArrayList<View> dots;

    private RelativeLayout tagsNameContainer;

    private ArrayList<String> tagNamelList;

    private ArrayList<String> tagUrlList;

    /**
     * Play icon, animation and audio path of the most recently started player. playChildVoice
     * writes them and resetWhenClickOtherPlayButton reads them.
     */
    private static ImageView prevPlayAnimation;

    private static AnimationDrawable prevAnimationDrawable;

    private static String prevAudioPath;

    /**
     * Picture height and width from the JSON "image" object, kept until onAutoFitReady computes
     * the aspect ratio.
     */
    private int picHei;

    private int picWid;

    private List<ImageView> imgs;

    private int currentItem;
    
    /**
     * Index of the focused dot and page. It starts at 0, which matches ajaxData drawing dot 0 as
     * focused.
     */
    private int oldPos;
    
    /**
     * Page entries that ajaxData appends from "book_image" and hands to the pager adapter.
     */
    private List<JSONObject> listJsonObjects;
    
    private AnimationDrawable animationDrawable;

    /**
     * The layout must be set before setUpView, because every findViewById there looks inside it.
     */
    public TimelineDetailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContentView(R.layout.timeline_detail_header_view);
        setUpView();
    }

    public TimelineDetailHeaderView(Context context) {
        super(context);
        setContentView(R.layout.timeline_detail_header_view);
        setUpView();
    }

    /**
     * Binds the layout's child views and registers this view as the click listener for each
     * tappable one. The adapter is created here but is only attached to the pager in ajaxData's
     * multi-page branch.
     */
    private void setUpView() {
    	viewPager = (ItemViewPager) findViewById(R.id.viewPager);
        imgs = new ArrayList<>();
        adapter = new DetailHeaderViewAdapter(getContext());
        viewPager.postInvalidate();
        viewPager.setOnPageChangeListener(this);
        viewPager.setOnClickListener(this);
        pic = (FitImageView) findViewById(R.id.detail_pic);
        pic.setOnClickListener(this);
        pic.setOnAutoFitReadyListener(this);
        listJsonObjects = new ArrayList<>();
        tagNamelList = new ArrayList<String>();
        tagUrlList = new ArrayList<String>();
        vipIcon = (ImageView) findViewById(R.id.detail_page_header_ic_vip);
        userAvatar = (ImageView) findViewById(R.id.detail_page_header_user_avatar);
        name = (TextView) findViewById(R.id.detail_page_header_name);
        age = (TextView) findViewById(R.id.detail_page_header_age);
        publishTime = (TextView) findViewById(R.id.detail_page_header_publish_time);
        audioBtn = (FrameLayout) findViewById(R.id.detail_page_header_audio_btn);
        goodBtn = (TextView) findViewById(R.id.detail_page_header_good);
        playAnimation = (ImageView) findViewById(R.id.detail_page_header_play_animation);
        dotsContainer = (LinearLayout) findViewById(R.id.detail_page_dots_container);
        detaitpageListItemContainter = (FrameLayout) findViewById(R.id.detail_page_list_item_container);
        audioLoadProgressBar = (ProgressBar) findViewById(R.id.detail_page_header_audio_load_progressbar);
        userInfoContainer = (LinearLayout) findViewById(R.id.detail_page_header_user_info_container);
        tagsNameContainer = (RelativeLayout) findViewById(R.id.detail_page_header_tag_container);
        headerDiver = (RelativeLayout) findViewById(R.id.detal_page_header_diver);
        
        tagsNameContainer.setOnClickListener(this);
        userInfoContainer.setOnClickListener(this);
        playAnimation.setOnClickListener(this);
        audioBtn.setOnClickListener(this);
        goodBtn.setOnClickListener(this);
        userAvatar.setOnClickListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Moves the focus from the previous dot to the new one. For example, a swipe from page 0 to
     * page 2 focuses dot 2, resets dot 0 and leaves oldPos at 2.
     */
    @Override
    public void onPageSelected(int pos) {
        dotsContainer.getChildAt(pos).setBackgroundResource(R.drawable.dot_focus);
        dotsContainer.getChildAt(oldPos).setBackgroundResource(R.drawable.dot_normal);
        oldPos = pos;
    }

    /**
     * Reads every display field from the item JSON and builds the picture or pager, the tags and
     * the like state. href is kept for the zoom viewer and also passed to the adapter.
     */
    public void ajaxData(JSONObject object,String href) {
    	this.href = href;
    	int userType = JSONUtil.getInt(object, "user_type");
        // The VIP badge shows only when user_type is 1.
        vipIcon.setVisibility(userType == 1 ? View.VISIBLE : View.GONE);
        adapter.setHref(href);
        JSONObject audioPathObj = JSONUtil.getJsonObject(object, "audio");
        audioPath = JSONUtil.getString(audioPathObj, "src");
        itemId = JSONUtil.getInt(object, "_id");
        type = JSONUtil.getString(object, "type");
        HashMap<String, String> map=new HashMap<String,String>();
    	map.put("type", type);
    	map.put("itemId", ""+itemId);
        // Starts a timed Umeng event, labelled with the item id and carrying the type and id as
        // parameters.
        MobclickAgent.onKVEventBegin(mActivity, "itemusetime", map, ""+itemId);
       	// A single picture is shown when the type is "item" or the device is not on Wi-Fi. So
       	// other types get their book pages only over Wi-Fi and show just their "image" otherwise.
       	if (type.equals("item")||!UICore.getInstance().isWifiNetwrok(mActivity)) {
       		JSONObject imgPathObj = JSONUtil.getJsonObject(object, "image");
            Log.i(TAG, "imgPathObj ==  " + imgPathObj.toString()) ;
            String imgUrl = JSONUtil.getString(imgPathObj, "src");
            picHei  = JSONUtil.getInt(imgPathObj, "height");
            picWid = JSONUtil.getInt(imgPathObj, "width") ;
            // The pager is hidden and the fitted picture is shown instead. It is sized later in
            // onAutoFitReady from picHei and picWid.
            viewPager.setVisibility(View.GONE);
            pic.setVisibility(View.VISIBLE);  
            imgPath = imgUrl;
            ajaxImage(pic, imgUrl);
        } else {
        	// The page container is stretched to the full screen height so the pager fills the
        	// screen.
        	LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) detaitpageListItemContainter.getLayoutParams();
            p.height = DensityUtil.getScreenHeight();
            detaitpageListItemContainter.setLayoutParams(p);
        	viewPager.setAdapter(adapter);
        	JSONArray array = JSONUtil.getJsonArrays(object, "book_image");
            dotsContainer.setVisibility(View.VISIBLE);
            // Each book_image entry becomes one adapter page plus one dot. Only the first dot
            // starts focused, matching the pager's first page and oldPos 0.
            for (int i = 0; i < array.length(); i++) {
            	JSONObject imgJsonObject = JSONUtil.getJsonObjByIndex(array, i);
            	listJsonObjects.add(imgJsonObject);
            	
            	ImageView img = new ImageView(mContext);
            	// addView below swaps these 10x10 params for wrap-content params with 5 px side
            	// margins and a 25 dp bottom margin, converted to pixels.
            	img.setLayoutParams(new FrameLayout.LayoutParams(10, 10));
            	if (i == 0) {
            		img.setBackgroundResource(R.drawable.dot_focus);
            	} else{
            		img.setBackgroundResource(R.drawable.dot_normal);
            	}
            	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    params.leftMargin = 5;
                    params.rightMargin = 5;
                    params.bottomMargin = DensityUtil.dip2px(25);
                    dotsContainer.addView(img, params);
			}
            adapter.setData(listJsonObjects);
		} 
        userAvatarPAth = JSONUtil.getString(object, "user_portrait");
        ajaxCornerImage(userAvatar, userAvatarPAth, 40);
        itemId = JSONUtil.getInt(object, "_id");
        nick = JSONUtil.getString(object, "user_nick");
        name.setText(nick);
        commentCount = JSONUtil.getInt(object, "comment");
        long timeStamp = JSONUtil.getLong(object, "ins_timestamp");
        String time = DateUtil.parseTimeStamp(timeStamp);
        publishTime.setText(time);
        int love = JSONUtil.getInt(object, "love");
        goodBtn.setText(love + "");
        // The like button is enabled here for every item. afterClickUp disables it again further
        // down when the user has already liked the item.
        goodBtn.setEnabled(true);
        // The share, like and author-page URLs are picked out of "links" by their rel value.
        JSONArray linksHref = JSONUtil.getJsonArray(object, "links");
        shareUrl = JSONUtil.getHrefByRel(linksHref, "share");
        upUrl = JSONUtil.getHrefByRel(linksHref, "love");
        userPageUrl  = JSONUtil.getHrefByRel(linksHref, "owner");
        // Tag chips are all right-aligned. Each one is pushed left by a right margin equal to the
        // estimated widths of the chips before it, plus 8 px. The available width shrinks by each
        // estimate.
        int len = 0;
        int screenWidth = DensityUtil.getScreenWidth();
        int rightMargin = 8;
        // Old chips and both lists are cleared first, so that the list indexes line up with this
        // item's tags.
        tagsNameContainer.removeAllViewsInLayout();
        tagNamelList.clear();
        tagUrlList.clear();
        JSONArray tags = JSONUtil.getJsonArray(object, "tags");
        // Either the tag row or the plain divider is shown, never both.
        if (tags.length() > 0) {
            headerDiver.setVisibility(View.GONE);
            tagsNameContainer.setVisibility(View.VISIBLE);
        } else {
            headerDiver.setVisibility(View.VISIBLE);
            tagsNameContainer.setVisibility(View.GONE);
        }
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = JSONUtil.getJsonObjByIndex(tags, i);
            JSONArray tagLinks = JSONUtil.getJsonArray(tag, "links");
            tagUrl = JSONUtil.getHrefByRel(tagLinks, "tag");
            tagNameStr = JSONUtil.getString(tag, "name");
            // The loop stops at the first tag whose name is empty. Every earlier index therefore
            // holds a list entry, so the loop index i equals the list position.
            if (tagNameStr != null && !tagNameStr.equals("")) {
                tagNamelList.add(tagNameStr);
                tagUrlList.add(tagUrl);
                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                TextView tagNameView = new TextView(mContext);
                textParams.addRule(RelativeLayout.CENTER_VERTICAL);
                textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                float textSize = tagNameView.getPaint().getTextSize();
                int textSizeInt = (int) textSize;
                // Estimated width: the name's length, rounded up to even, plus 4, times the text
                // size in px. For example, a 3-character name at 42 px gives (4 + 4) * 42 = 336
                // px.
                int widthInChars = (tagNameStr.length() % 2 == 0 ? tagNameStr.length() : tagNameStr.length() + 1) + 4;
                len = widthInChars * textSizeInt;
                int remainingWidth = screenWidth - len;
                // The first chip that would overflow the remaining width ends the loop. Its name
                // and URL are already in the lists, but no view is added for it.
                if (remainingWidth < 0) {
                    break;
                }
                // The loop index is stored on the chip, and the click handler below uses it to
                // look up the name and URL.
                tagNameView.setTag(i);
                tagNameView.setText("  #" + tagNameStr + "#  ");
                tagNameView.setBackgroundResource(R.drawable.tag_name_bg);
                tagNameView.setTextColor(mContext.getResources().getColor(R.color.tag_name));
                tagNameView.setGravity(Gravity.CENTER);
                tagsNameContainer.addView(tagNameView);
                // 设置距离父控件右边距
                textParams.rightMargin = rightMargin;
                tagNameView.setLayoutParams(textParams);
                screenWidth = remainingWidth;
                // With the 336 px example, the first chip sits 8 px from the right edge and the
                // next one at 344 px.
                rightMargin += len;
            } else {
                break;
            }
        }
        
        // Listeners are attached once all the chips are in place. Each click logs the tag event to
        // three analytics services and then opens the tag page.
        for (int i = 0; i < tagsNameContainer.getChildCount(); i++) {
            final TextView t = (TextView) tagsNameContainer.getChildAt(i);
            t.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    StatService.onEvent(mActivity, "tag", "pass", 1);
                    MobclickAgent.onEvent(mActivity, "tag");
                    THStatUtil.getInstance(mContext).onEvent("tag", TApplication.statUrl);
                    Integer pos = (Integer) v.getTag();
                    tagNameStr = tagNamelList.get(pos);
                    tagUrl = tagUrlList.get(pos);
                    gotoTagPage(tagUrl, tagNameStr);
                }
            });
        }
        
        // A had_loved value of 1 shows the liked icon and colour and locks the button. Any other
        // value shows the unliked icon.
        boolean isLove = hadLoved(JSONUtil.getInt(object, "had_loved"));
        if (isLove)  {
            afterClickUp();
        } else {
            goodBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_good_unclick, 0, 0);
        }
    }
    
    /**
     * Stops the player last started for a different audio path and resets that header's icon and
     * progress bar. When the path is unchanged, or nothing has played yet, it does nothing.
     */
    private void resetWhenClickOtherPlayButton(Map<String, MediaUtil> mediaUtilMap) {
        if (StringUtil.isNotEmpty(prevAudioPath) && (!prevAudioPath.equals(audioPath))) {
            prevMediaUtil = mediaUtilMap.get(prevAudioPath);
            prevMediaUtil.stopVoice(prevAnimationDrawable);
            prevPlayAnimation.setImageResource(R.drawable.ic_play3);
            prevProgressBar.setVisibility(View.GONE);
            prevPlayAnimation.setVisibility(View.VISIBLE);
        }
    }
    
/**
 * Swaps the icon for the play animation, stops any other player, then gets or creates this path's
 * MediaUtil in the shared map. It records this header in the prev* fields before playing. The
 * callbacks show the progress bar before playback, hide it once the animation starts and restore
 * the play icon on reset.
 */
private void playChildVoice() {
        
        playAnimation.setImageResource(R.drawable.play_animation);
        animationDrawable = (AnimationDrawable) playAnimation.getDrawable();
        Map<String, MediaUtil> mediaUtilMap = TApi.getInstance().getUtilHomePages();
        resetWhenClickOtherPlayButton(mediaUtilMap);
        mediaUtil = TApi.getInstance().getUtilHomePages().get(audioPath);
        if (mediaUtil == null) {
            mediaUtil = new MediaUtil() ;
            mediaUtilMap.put(audioPath, mediaUtil);
        }
        // This header is recorded as the latest player before playback starts, so the next play on
        // another header can stop this one.
        prevAudioPath = audioPath;
        prevAnimationDrawable = animationDrawable;
        prevPlayAnimation = playAnimation;
        prevProgressBar = audioLoadProgressBar;
        if (audioPath != null) {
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

    /**
     * Sends the like request to the love link that ajaxData stored, with the login token as the
     * "token" cookie.
     */
    private void up() {
        // In the callback, a true token state re-enables the button. Otherwise, when the like was
        // recorded (an answer came), the success path shows the new love count, broadcasts
        // HOME_PAGE_LIST_ITEM_CHANGED with the response, and locks the button; a failed request
        // changes nothing.
        mAq.ajax(upUrl, JSONObject.class,  new AjaxCallBackWithToken<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject data, AjaxStatus status) {
                                super.callback(url, data, status);
                                boolean tokenState = UICore.getInstance().isTokenState();
                                if (tokenState) {
                                    goodBtn.setEnabled(true);
                                } else if (data != null) {
                                    UICore.getInstance().showToast(mContext, mContext.getString(R.string.toast_text_up));
                                    goodBtn.setText(String.valueOf(JSONUtil.getInt(data, "love")));
                                    TApi.getInstance().handleMessage(MsgDef.HOME_PAGE_LIST_ITEM_CHANGED, data);
                                    afterClickUp();
                                }
                            }
                        }.cookie("token", UICore.getInstance().getToken()));
    }

    /**
     * Sends a request to the share link with the token cookie. Nothing is done with the response.
     */
    private void share() {
        AjaxCallback<JSONObject> withToken = new
        
                AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject data, AjaxStatus status) {
                        super.callback(url, data, status);

                    }
                }.cookie("token", UICore.getInstance().getToken());
        mAq.ajax(shareUrl, JSONObject.class, withToken);
    }

    /**
     * Routes the taps from every view registered in setUpView and ajaxData, except the tag chips,
     * which have their own listeners.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.detail_page_header_user_info_container:
            case R.id.detail_page_header_user_avatar:
                gotoUserPage();
                break;
            case R.id.detail_page_header_good:
                // A like tap logs analytics events under the name "share".
                StatService.onEvent(mActivity, "share", "pass", 1);
                MobclickAgent.onEvent(mActivity, "share");
                // Users who are not logged in, or who are in the token state, are sent to log in,
                // and nothing is requested.
                if (TApi.getInstance().isNotLogin() || UICore.getInstance().isTokenState()) {
                    goToLoginActivityinVisit();
                    break;
                }
                THStatUtil.getInstance(mContext).onEvent("share", TApplication.statUrl);
                // A like request and a share request are both sent on each like tap. The list row
                // hears of the like (HOME_PAGE_LIST_ITEM_CHANGED) from up() once the count is
                // known.
                up();
                share();
                break;
            case R.id.detail_page_header_audio_btn:
            case R.id.detail_page_header_play_animation:
                StatService.onEvent(mActivity, "play_voice", "pass", 1);
                MobclickAgent.onEvent(mActivity, "play_voice");
                THStatUtil.getInstance(mContext).onEvent("play", TApplication.statUrl);
                // Any audio playing in the attached comment item view is stopped before this
                // header's audio starts.
                stopOtherThatIsPlaying();
                playChildVoice();
                break;
            case R.id.detail_pic:
                // Opens the zoom viewer with the href from ajaxData. Before ajaxData has run, a
                // tap does nothing.
                if (href != null) {
                    Intent intent = new Intent(mActivity, ScaleImageViewActivity.class);
                    intent.putExtra("href", href);
                    mActivity.startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    private void gotoTagPage(String tagUrl, String tagNameStr) {
        Intent intent = new Intent(mContext, TagActivity.class);
        intent.putExtra("tagUrl", tagUrl);
        intent.putExtra("tagNameStr", tagNameStr);
        mActivity.startActivity(intent);
    }

    /**
     * Opens the author's page using the "owner" link from ajaxData.
     */
    private void gotoUserPage() {
        Intent intent = new Intent(mContext, UserActivity.class);
        intent.putExtra("userPageUrl", userPageUrl);
        mActivity.startActivity(intent);
    }
    

    private boolean hadLoved(int had_loved) {
        return had_loved == 1;
    }

    /**
     * Shows the liked icon and text colour and disables the button, so a like cannot be sent twice
     * from this view.
     */
    private void afterClickUp() {
        goodBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.good, 0, 0);
        goodBtn.setTextColor(getResources().getColor(R.color.good_text));
        goodBtn.setEnabled(false);
    }

    /**
     * Lets callers stop this header's audio. Whether or not a player exists, it resets the icon
     * and hides the progress bar. It only stops playback when the shared map holds a player for
     * audioPath.
     */
    public void stop() {
        playAnimation.setVisibility(View.VISIBLE);
        audioLoadProgressBar.setVisibility(View.GONE);
        MediaUtil stopMedialUtil = TApi.getInstance().getUtilHomePages().get(audioPath);
        if (stopMedialUtil != null) {
            stopMedialUtil.stopVoice(animationDrawable);
            playAnimation.setImageResource(R.drawable.ic_play3);
        }
    }

    /**
     * Registers the comment item view whose audio must stop before this header plays.
     */
    public void setItemView(CommentItemView itemView) {
        this.itemView = itemView;
    }

    private void stopOtherThatIsPlaying() {
        if (itemView != null) {
            itemView.stop();
        }
    }

    @Override
    public void onAutoFitReady() {
    // 宽高比
       float currenRadio = (float) picHei / picWid;
        pic.fitImage(currenRadio);
        pic.removeOnAutoFitReadyListener();
        
    }

    public int getCommentCount() {
        return commentCount;
    }

    public List<JSONObject> getListJsonObjects() {
    	return listJsonObjects;
    }
    
    public int getItemId() {
        return itemId;
    }
    
    /**
     * Returns the selected pager page that onPageSelected tracks, or 0 before any swipe.
     */
    public int getPosiion() {
    	return oldPos;
    }
    
    public String getItemType() {
        return type;
    }

    public String getImagePath() {
        return imgPath;
    }
    
    public ViewPager getViewPager() {
    	return viewPager;
    }
}
