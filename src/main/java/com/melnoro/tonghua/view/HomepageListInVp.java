/*
 * Builds the home page: a ViewPager under a title bar, a strip of four tab buttons built in code,
 * and a banner for retrying a failed book publish. Tab clicks move the pager, and onPageSelected
 * swaps the pressed and normal images using mOldPos. The position of each indicator child, each
 * entry of mImgFontList and each entry of the two id arrays all match the page index. The dispatch
 * observer, registered during setup, handles publish results and an expired token. On success it
 * stores the response in successObject, which the confirm dialog later reads to find the new
 * item's link.
 */
package com.melnoro.tonghua.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.activity.LoginActivity;
import com.melnoro.tonghua.activity.PublishSelectActivity;
import com.melnoro.tonghua.activity.TimelineDetailItemActivity;
import com.melnoro.tonghua.adapter.ListViewPageViewAdapter;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.framework.ImMsgDispatch;
import com.melnoro.tonghua.framework.MsgDef;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.ui.FlipperLayout;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.DensityUtil;
import com.melnoro.tonghua.util.ImageCacheUtil;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.UICore;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HomepageListInVp extends BaseView implements ToptitleView.OnTitleViewClickListenr, ViewPager.OnPageChangeListener, View.OnClickListener{
	
	/**
	 * Must equal the length of both drawable id arrays, because initIndicator and onPageSelected
	 * index them by tab position.
	 */
	private final int INDICATOR_NUM = 4;
	private static final String TAG = "HomepageListInVp";
	private ViewPager mViewPager;
	private LinearLayout mIndicator;
	private HorizontalScrollView mHorSv;
	private ToptitleView mTopTitle;
	private int mWidth;
	private int mHeight;
	/**
	 * Starts at 0, which matches initIndicator drawing tab 0 as pressed.
	 */
	private int mOldPos;
	private FlipperLayout.OnOpenListener mOpenListener;
	/**
	 * Filled by initIndicator in tab order, so entry i is the label image inside indicator child
	 * i.
	 */
	private List<ImageView> mImgFontList = new ArrayList<ImageView>();
	private int[] mImgFontNormalIds = new int[]{R.drawable.new_normal,R.drawable.story_normal,R.drawable.pic_book_normal,R.drawable.topic_list_normal};
	private int[] mImgFontPressIds = new int[]{R.drawable.new_press,R.drawable.story_press,R.drawable.pic_book_press,R.drawable.topic_list_press};
	
	private ListViewPageViewAdapter mAdapter;
	private ImageView mPublishImg;
	
	/**
	 * Static, so every instance shares it, and getMaxSize overwrites it on each call.
	 */
	private static int MAX_SIZE = 400;
	/**
	 * Set by dispatch when a publish succeeds; read only when the user confirms the "view it"
	 * dialog.
	 */
	private JSONObject successObject;
	private ImageView mUpLoad;
	private ImageView mUpClose;
	private RelativeLayout mPublishLayout;
	private ProgressDialog dialog;
	/**
	 * Built once, when the class is initialised, from the index URL returned by
	 * TApplication.getIndexUrl().
	 */
	private final static String PUBLISH_BOOK_URL = TApplication.getIndexUrl() +"/item_book/new";
	
	public HomepageListInVp(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}
	
	public HomepageListInVp(Context context) {
		super(context);
		setUpViews();
	}

	/**
	 * The FlipperLayout argument is not stored; the open listener comes from setOnOpenListener
	 * instead.
	 */
	public HomepageListInVp(Context context, FlipperLayout mRoot) {
		super(context);
		setUpViews();
	}

	@SuppressWarnings("deprecation")
	private void setUpViews() {
		setContentView(R.layout.homepage_list_in_vp);
		
		// Each tab gets a quarter of the screen width, with integer division dropping the
		// remainder; for example, 1081 / 4 gives 270.
		mWidth = DensityUtil.getScreenWidth()/INDICATOR_NUM;
		mHeight = DensityUtil.px2dip(60);
		mTopTitle = (ToptitleView)findViewById(R.id.homepage_top_title);
		mTopTitle.setOnTitleViewClickListener(this);
		mAdapter = new ListViewPageViewAdapter(mActivity);
		mViewPager = (ViewPager)findViewById(R.id.homepage_viewpager);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);
		mHorSv = (HorizontalScrollView)findViewById(R.id.indicatorContainer);
		
		mPublishImg = (ImageView)findViewById(R.id.publish_first_img);
		mPublishLayout = (RelativeLayout)findViewById(R.id.homepage_publish_barner);
		mUpLoad = (ImageView)findViewById(R.id.up_reload);
		mUpClose = (ImageView)findViewById(R.id.up_flags);
		mUpLoad.setOnClickListener(this);
		mUpClose.setOnClickListener(this);
		Log.e(TAG,""+UICore.getInstance().getPublishFlags());
		// The retry banner is shown only while the publish flag is false and the device is online.
		// Closing the banner or starting a new publish sets the flag to true.
		if(UICore.getInstance().getPublishFlags() != true && UICore.getInstance().isNetworkConnected(mActivity)){
			mPublishLayout.setVisibility(View.VISIBLE);
			afterPublishFail(mPublishImg);
		}
		
		mIndicator = (LinearLayout)findViewById(R.id.indicator);
		initIndicator();
		
		UICore.getInstance().registerObserver(dispatch);
		// The observer lives as long as the activity: another page taking this one's place keeps it.
		unRegisterObserverOnDestroy(dispatch);
	}
	
	/**
	 * 发布失败后显示待重新上传的图片
	 */
	private void afterPublishFail(ImageView img ){
		
        // The pending paths are stored as one '|'-separated string whose element 0 is skipped. At
        // least two elements are required, because element 1 is read directly. For example,
        // "a|/x.jpg|/y.jpg" previews /x.jpg.
        String [] filePaths = UICore.getInstance().getFilePaths().split("\\|");
        ArrayList<String> dataList = new ArrayList<String>();
        for (int i = 1; i < filePaths.length; i++) {
			dataList.add(filePaths[i]);
		}
        File file = new File(filePaths[1]);
        Uri uri = Uri.fromFile(file);
        // The preview is decoded at a size limited by getMaxSize, its orientation is corrected,
        // and a copy is saved as publish.png.
        setBitmapByData(uri, img, "publish.png");
	}
	
	/**
	 * Every message type returns null, and message types not listed here are ignored.
	 */
	public ImMsgDispatch dispatch = new ImMsgDispatch() {
		
		@Override
		public Bundle handleImMsg(Message msg) {
			
			switch (msg.what) {
			// PUBLISH_SUCCESS and PUBLISH_BOOK_SUCCESS are handled the same way: the posted
			// JSONObject is kept so the "view it" dialog can read its "links".
			case MsgDef.PUBLISH_SUCCESS: // publish succeeded
				successObject = (JSONObject) msg.obj;
				openLookDalog();
				break;
			// TOKEN_IS_DUED opens the login screen and finishes the hosting activity, so this view goes
			// away with it.
			case MsgDef.TOKEN_IS_DUED: // token invalid, log in again
				Intent intent = new Intent(mActivity,LoginActivity.class);
				mActivity.startActivity(intent);
				mActivity.finish();
				break;
			case MsgDef.PUBLISH_BOOK_SUCCESS: // publish succeeded
				successObject = (JSONObject) msg.obj;
				openLookDalog();
				break;
				
			// PUBLISH_BOOK_FAIL shows the retry banner again with the first pending image, matching what
			// setUpViews does at startup.
			case MsgDef.PUBLISH_BOOK_FAIL: // publish failed
				Log.e(TAG, "PUBLISH_BOOK_FAIL msg "+ UICore.getInstance().getPublishFlags());
				mPublishLayout.setVisibility(View.VISIBLE);
				afterPublishFail(mPublishImg);
				break;
			}
			return null;
		}
	};
	
	/**
	 * The first three tabs get a 2-pixel divider aligned right, so their label image is mWidth - 2
	 * wide. The fourth tab has no divider, and its label fills the cell. Each cell's tag holds its
	 * index, which the click listener later passes to the pager.
	 */
	private void initIndicator(){
		for(int i=0; i<INDICATOR_NUM; i++){
			
			/** 前三个页签（有分隔线） */
			if(i < INDICATOR_NUM-1){
				RelativeLayout rl = new RelativeLayout(mActivity);
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(mWidth, ViewGroup.LayoutParams.MATCH_PARENT);
				rl.setLayoutParams(flp);
				rl.setTag(i);
				
				ImageView imgFont = new ImageView(mActivity);
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mWidth-2, ViewGroup.LayoutParams.MATCH_PARENT);
				imgFont.setLayoutParams(rlp);
				mImgFontList.add(imgFont);
				
				rl.addView(imgFont);
				ImageView divil = new ImageView(mActivity);
				RelativeLayout.LayoutParams divRLP = new RelativeLayout.LayoutParams(2, ViewGroup.LayoutParams.WRAP_CONTENT);
				divRLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				divRLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				divil.setLayoutParams(divRLP);
				divil.setImageResource(R.drawable.indicator_divil);
				
				rl.addView(divil);
				if(i == 0){/** 选中*/
					imgFont.setImageResource(mImgFontPressIds[i]);
					rl.setBackgroundResource(R.drawable.indicator_press);
				}else{/** 未选中*/
					imgFont.setImageResource(mImgFontNormalIds[i]);
					rl.setBackgroundResource(R.drawable.indicator_normal);
				}
				
				mIndicator.addView(rl);
			}else{/**第四个页签*/
				 
				RelativeLayout rl = new RelativeLayout(mActivity);
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(mWidth, ViewGroup.LayoutParams.MATCH_PARENT);
				rl.setLayoutParams(flp);
				rl.setTag(i);
				
				ImageView imgFont = new ImageView(mActivity);
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				imgFont.setLayoutParams(rlp);
				mImgFontList.add(imgFont);
				
				rl.addView(imgFont);
				
				/** 未选中 */
				imgFont.setImageResource(mImgFontNormalIds[i]);				
				rl.setBackgroundResource(R.drawable.indicator_normal);
				
				mIndicator.addView(rl);
			}
		}
		
		// Listeners are attached in a second pass, after all cells exist. setCurrentItem then
		// triggers onPageSelected, which redraws the highlight.
		for(int i=0; i<INDICATOR_NUM; i++){
			
			RelativeLayout rl =  (RelativeLayout) mIndicator.getChildAt(i);
			rl.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem((Integer) v.getTag());
				}
			});
		}
	}

	/**
	 * Returns the path from ImageCacheUtil.saveFile, passing it whether the current network is
	 * Wi-Fi.
	 */
	private String setBitmapByData(Uri uri, ImageView whichView, String imageName){
		whichView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Bitmap bitmap = decodeUri2Bitmap(uri);	
		String path = ImageCacheUtil.getPathByUri(mActivity, uri);
        bitmap = ImageCacheUtil.autoFixOrientation(bitmap,whichView,null,path);
		return ImageCacheUtil.saveFile(bitmap, ImageCacheUtil.PUBLISH_PATH, imageName,UICore.getInstance().isWifiNetwrok(mActivity));
	}
	/**
	 * 转化Bitmap大小
	 */
	public Bitmap decodeUri2Bitmap(Uri uri){
		// The size limit is read fresh on each decode, so it follows the current network type.
		return ImageCacheUtil.getResizedImage(null, null, uri, getMaxSize(), false, 0);
	}
	/**
	 * 获取默认最大值
	 */
	public int getMaxSize(){
		if(UICore.getInstance().isWifiNetwrok(mActivity)){
			MAX_SIZE = 600;
		}else{
			MAX_SIZE = 400;
		}
		Log.e("critical value", ""+MAX_SIZE);
		return MAX_SIZE;
		}
	
	/**
	 * Until this is called, the title bar's left button does nothing.
	 */
	public void setOnOpenListener(FlipperLayout.OnOpenListener openListener){
		mOpenListener = openListener;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int pos) {
		
		// The new tab is set to pressed before the old one is reset, and mOldPos is updated only
		// after both lines run.
		mIndicator.getChildAt(pos).setBackgroundResource(R.drawable.indicator_press);
		mIndicator.getChildAt(mOldPos).setBackgroundResource(R.drawable.indicator_normal);
		
		mImgFontList.get(pos).setImageResource(mImgFontPressIds[pos]);
		mImgFontList.get(mOldPos).setImageResource(mImgFontNormalIds[mOldPos]);
		
		mOldPos = pos;
		
		// Changing page stops any item that is playing and clears the shared reference, so the
		// next page starts silent.
		if(TApi.currPlayItemView != null){
			TApi.currPlayItemView.stop();
			TApi.currPlayItemView = null;
		}
			
			
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.up_flags:
			// Setting the flag keeps the banner hidden when this view is next set up, as well as
			// now.
			UICore.getInstance().setPublishFlags(true);
			mPublishLayout.setVisibility(View.GONE);
			break;
		case R.id.up_reload:
			String bookDesc = UICore.getInstance().getBookDesc();

			// Retries with the same path list as afterPublishFail, skipping element 0. The banner
			// is hidden before the result arrives, and PUBLISH_BOOK_FAIL shows it again on failure.
			String [] filePaths = UICore.getInstance().getFilePaths().split("\\|");
			ArrayList<String> dataList = new ArrayList<String>();
			for (int i = 1; i < filePaths.length; i++) {
				dataList.add(filePaths[i]);
				Log.i(TAG, filePaths[i]);
			}
			// Retries the upload with the stored book description to the book publish URL.
			TApi.getInstance().uploadMulFile(mActivity, dataList, bookDesc, PUBLISH_BOOK_URL);
			mPublishLayout.setVisibility(View.GONE);
			break;
		}	
	}
	@Override
	public void onLeftBtnClck() {
		if(mOpenListener != null){
			mOpenListener.open();
		}
	}
	
	@Override
	public void onRightBtnClick() {
		StatService.onEvent(mActivity, "camera", "pass", 1); 
		MobclickAgent.onEvent(mActivity, "camera");
		// A visitor, or a session whose token state is set, is sent to login instead of
		// publishing.
		if( (TApi.getInstance().isNotLogin()) || UICore.getInstance().isTokenState()){
			goToLoginActivityinVisit();
		}else{
			// Marking the flag before publishing hides any earlier retry banner the next time this
			// view is set up.
			UICore.getInstance().setPublishFlags(true);
			
			Intent intent = new Intent(mActivity,PublishSelectActivity.class);
			mActivity.startActivity(intent);
		}
		
	}
	/**
	 * On confirm, it opens the published item and then dismisses; on cancel, it only dismisses.
	 */
	private void openLookDalog() {  
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);    
	    builder.setMessage("发布成功,是否查看");
	    builder.setTitle("提示");    
	    builder.setPositiveButton(R.string.quit_dialog_ok, new DialogInterface.OnClickListener() {
	        @Override    
	        public void onClick(DialogInterface dialog, int which) {    
	        	gotoTimelineDetailItemActivity();
	            dialog.dismiss();    
	        }    
	    });    
	    builder.setNegativeButton(R.string.quit_dialog_cancel, 
	    new DialogInterface.OnClickListener() {    
	        @Override    
	        public void onClick(DialogInterface dialog, int which) {    
	            dialog.dismiss();           
	        }    
	    });    

	    builder.create().show();
	}
	/**
	 * Takes the href of the "links" entry whose rel is "item" in successObject, which dispatch
	 * must already have set.
	 */
	public void gotoTimelineDetailItemActivity(){
		String href = JSONUtil.getHrefByRel(JSONUtil.getJsonArrays(successObject, "links"), "item");
		Intent intent = new Intent(mContext,TimelineDetailItemActivity.class);
		intent.putExtra("href", href);
		mActivity.startActivity(intent);
		
	}
}
