/*
 * Shows one row of a user's timeline as two side-by-side entries, each with an image, action text,
 * publish time and dot. ajaxData reads both JSON entries and stores each side's image size, delete
 * flag and links. Once the images signal they can be fitted, onAutoFitReady sizes them by the
 * stored height-to-width ratio. A tap plays the shared scale animation and then opens that side's
 * detail page. A long press on a deletable entry passes its delete link to the host page's bottom
 * button bar.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.activity.MainActivity;
import com.melnoro.tonghua.activity.TimelineDetailItemActivity;
import com.melnoro.tonghua.activity.UserActivity;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.util.DateUtil;
import com.melnoro.tonghua.util.DensityUtil;
import com.melnoro.tonghua.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserPageItemView extends BaseView implements FitImageView.OnAutoFitReadyListener, View.OnClickListener,View.OnLongClickListener{
	private static final String TAG = "UserPageItemView";
	private FitImageView imgLeft;
	private FitImageView imgRight;
	private ImageView dotLeft;
	private ImageView dotRight;
	private TextView actionLeft;
	private TextView publishTimeLeft;
	private TextView publishTimeRight;
	private TextView actionRight;
	private ImageView diverLine;
	private String detailHrefLeft;
	private String detailHrefRight;
	/**
	 * Height divided by width of each side's image, computed in onAutoFitReady and passed along
	 * when a tap opens the detail page.
	 */
	private float radioLeft;
	private float radioRight;
	private int widthLeft;
	private int heightLeft;
	private int widthRight;
	private int heightRight;
	/**
	 * Each side's link with rel "del", handed to the host page on a long press.
	 */
	private String delLeft;
	private String delRight;
	/**
	 * Each entry's can_del value; only 1 lets a long press offer deletion (see canDel).
	 */
	private int canDelLeft;
	private int canDelRight;

	public UserPageItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}

	public UserPageItemView(Context context) {
		super(context);
		setUpViews();
	}

	
	/**
	 * Both images send fit, click and long-click events to this one view, so the handlers tell the
	 * sides apart by view id.
	 */
	private void setUpViews() {
		setContentView(R.layout.user_page_item_view);

		imgLeft = (FitImageView) findViewById(R.id.user_dynamic_img_left);
		imgLeft.setOnAutoFitReadyListener(this);
		imgLeft.setOnClickListener(this);
		imgLeft.setOnLongClickListener(this);
		dotLeft = (ImageView) findViewById(R.id.img_left);
		dotRight = (ImageView) findViewById(R.id.img_right);
		actionLeft = (TextView) findViewById(R.id.action_left);
		publishTimeLeft = (TextView) findViewById(R.id.action_publishtime_left);
		imgRight = (FitImageView) findViewById(R.id.user_dynamic_img_right);
		imgRight.setOnAutoFitReadyListener(this);
		imgRight.setOnClickListener(this);
		imgRight.setOnLongClickListener(this);
		actionRight = (TextView) findViewById(R.id.action_right);
		publishTimeRight = (TextView) findViewById(R.id.action_publishtime_right);
		diverLine = (ImageView) findViewById(R.id.diver_line);
	}

	/**
	 * Both sides go through the same steps. item.image gives src, width and height, and the entry
	 * itself gives can_del, action, ins_timestamp and links. Sizes are stored here so that
	 * onAutoFitReady can fit the images later.
	 */
	public void ajaxData(JSONObject objLeft, JSONObject objRight) {
		JSONObject itemLeft = JSONUtil.getJsonObject(objLeft, "item");
		canDelLeft = JSONUtil.getInt(objLeft, "can_del");
		JSONObject imgLeftObj = JSONUtil.getJsonObject(itemLeft, "image");
		String imgSrcLeft = JSONUtil.getString(imgLeftObj, "src");
		widthLeft = JSONUtil.getInt(imgLeftObj, "width");
		heightLeft = JSONUtil.getInt(imgLeftObj, "height");

		JSONObject itemRight = JSONUtil.getJsonObject(objRight, "item");
		canDelRight = JSONUtil.getInt(objRight, "can_del");
		JSONObject imgRightObj = JSONUtil.getJsonObject(itemRight, "image");
		String imgSrcRight = JSONUtil.getString(imgRightObj, "src");
		widthRight = JSONUtil.getInt(imgRightObj, "width");
		heightRight = JSONUtil.getInt(imgRightObj, "height");
		ajaxImage(imgLeft, imgSrcLeft);
		ajaxImage(imgRight, imgSrcRight);
		
		actionLeft.setText(JSONUtil.getString(objLeft, "action"));
		actionRight.setText(JSONUtil.getString(objRight, "action"));
		long timestampLeft = JSONUtil.getLong(objLeft, "ins_timestamp");
		if(objLeft == null){
			publishTimeLeft.setVisibility(View.GONE);
			dotLeft.setVisibility(View.GONE);
		}
		// A zero timestamp leaves the time text and dot as the layout has them; a non-zero one is
		// formatted and the dot shown.
		if(timestampLeft != 0){
			publishTimeLeft.setText(DateUtil.parseTimeStamp(timestampLeft));
			dotLeft.setVisibility(View.VISIBLE);
		}
		
		long timestampRight = JSONUtil.getLong(objRight, "ins_timestamp");
		
		if(objRight == null){
			publishTimeRight.setVisibility(View.GONE);
			dotRight.setVisibility(View.GONE);
		}
		//修改分隔线的高度
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) diverLine.getLayoutParams();
		params.height = DensityUtil.getScreenHeightDip();
		if(timestampRight != 0){
			publishTimeRight.setText(DateUtil.parseTimeStamp(timestampRight));
			dotRight.setVisibility(View.VISIBLE);
		}

		// The rel "item" link is the detail URL used on a tap; the rel "del" link is the delete
		// URL used on a long press.
		JSONArray linksLeft = JSONUtil.getJsonArray(objLeft, "links");
		detailHrefLeft = JSONUtil.getHrefByRel(linksLeft, "item");
		delLeft = JSONUtil.getHrefByRel(linksLeft, "del");
		
		JSONArray linksRight = JSONUtil.getJsonArray(objRight, "links");
		detailHrefRight = JSONUtil.getHrefByRel(linksRight, "item");
		delRight = JSONUtil.getHrefByRel(linksRight, "del");

	}

	@Override
	public void onAutoFitReady() {
		// Float division: for example, height 600 over width 400 gives 1.5. A width of 0 gives
		// Infinity, or NaN when the height is also 0.
		radioLeft = (float) heightLeft / (float) widthLeft;
		imgLeft.fitImage(radioLeft);
	
		radioRight = (float) heightRight / (float) widthRight;
		imgRight.fitImage(radioRight);
	}

	@Override
	public void onClick(final View v) {
		
		// Each tap replaces the listener with one that captures this tap's view. Navigation
		// therefore waits until the animation ends and follows the last image tapped.
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) {
				switch (v.getId()) {
				case R.id.user_dynamic_img_left:
					gotoDetail(detailHrefLeft,radioLeft);
					break;
				case R.id.user_dynamic_img_right:
					gotoDetail(detailHrefRight,radioRight);
					break;
	
				default:
					break;
				}
			}
		});
		v.startAnimation(scaleAnimation);

	}
	/**
	 * Starts TimelineDetailItemActivity from the host activity with the entry URL under the key
	 * "href".
	 */
	private void gotoDetail (String href,float radio){
		Intent intent = new Intent(mContext, TimelineDetailItemActivity.class);
		intent.putExtra("href",href);
		mActivity.startActivity(intent);
	}
	private boolean canDel(int delFlag){
		return delFlag == 1;
	}
	@Override
	public boolean onLongClick(View v) {
		// Any host other than MainActivity is cast to UserActivity; both kinds of host receive the
		// side's delete link through showBottomButton.
		switch (v.getId()) {
		case R.id.user_dynamic_img_left:
			Log.i(TAG, "((MainActivity)mActivity).getUserPage().showBottomButton(delLeft);");
			if(canDel(canDelLeft)){
				if(mActivity instanceof MainActivity){
					Log.i(TAG, "((MainActivity)mActivity).getUserPage().showBottomButton(delLeft);");
					((MainActivity)mActivity).getUserPage().showBottomButton(delLeft);
				}else{
					 ((UserActivity)mActivity).showBottomButton(delLeft);
				}
			}

			break;
		case R.id.user_dynamic_img_right:
			Log.i(TAG, "((MainActivity)mActivity).getUserPage().showBottomButton(delRight);");
			if(canDel(canDelRight)){
				if(mActivity instanceof MainActivity){
					((MainActivity)mActivity).getUserPage().showBottomButton(delRight);
				}else{
					 ((UserActivity)mActivity).showBottomButton(delRight);
				}
			}
			
			break;
		default:
			break;
		}
		// Returning true consumes the long press, so Android does not also deliver a click and no
		// detail page opens.
		return true;
	}
	
	
	
	@Override
	public void ajaxImage(final ImageView imageview,String url){
		// AQuery arguments turn on memory and file caching, set a target width of 200 px so large
		// images are downsampled, and use today_default_pic as the fallback. Overriding callback
		// replaces AQuery's own image setting, so the bitmap is set here by hand.
		mAq.id(imageview).image(url, true, true, 200, R.drawable.today_default_pic,new BitmapAjaxCallback(){
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
				iv.setImageBitmap(bm);
			}
		});
	}
	

}
