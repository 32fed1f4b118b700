package com.melnoro.tonghua.framework;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.melnoro.tonghua.activity.LoginActivity;
import com.melnoro.tonghua.util.UICore;

import org.json.JSONObject;

/**
 * View基类: a vertical LinearLayout that inflates its own layout and uses the helpers of
 * its host BaseActivity. The context is always the host Activity.
 */
public class BaseView extends LinearLayout implements View.OnClickListener {

	protected Context mContext;
	protected Activity mActivity;
	protected AQuery mAq;
	/** Click feedback: shrinks the tapped view a little and back, then ends. */
	protected Animation scaleAnimation;

	public BaseView(Context context) {
		super(context);
		init(context);
	}

	public BaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		mContext = context;
		mActivity = (Activity) context;
		mAq = new AQuery(context);
		scaleAnimation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(100);
		scaleAnimation.setRepeatCount(1);
		scaleAnimation.setRepeatMode(Animation.REVERSE);
	}

	/** 将布局加载到本View中 */
	protected void setContentView(int layoutResId) {
		LayoutInflater.from(mContext).inflate(layoutResId, this, true);
	}

	@Override
	public void onClick(View v) {

	}

	/** The host activity's image loading: the file cache, no memory cache, default_detail_pic on failure. */
	public void ajaxImage(ImageView imageview, String url) {
		((BaseActivity) mActivity).ajaxImage(imageview, url);
	}

	public void ajaxCornerImage(ImageView imageview, String url, int px) {
		((BaseActivity) mActivity).ajaxCornerImage(imageview, url, px);
	}

	/**
	 * Returns a copy of the bitmap with its corners rounded by radius px, or null for a null
	 * bitmap (a failed load).
	 */
	public static Bitmap cornerBitmap(Bitmap bitmap, int radius) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	protected void goToLoginActivityinVisit() {
		openActivity(LoginActivity.class);
		UICore.getInstance().showToast(mContext, "请先登录!");
	}

	protected void openActivity(Class<? extends Activity> activityClazz) {
		openActivity(activityClazz, null);
	}

	/** Unlike BaseActivity's, the host activity stays open. */
	protected void openActivity(Class<? extends Activity> activityClazz,
			Bundle bundle) {
		Intent intent = new Intent(mActivity, activityClazz);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		mActivity.startActivity(intent);
	}

	protected JSONObject getDataFromCache(String url) {
		return ((BaseActivity) mActivity).getDataFromCache(url);
	}

	protected void closeDialog(ProgressDialog dialog) {
		((BaseActivity) mActivity).closeDialog(dialog);
	}

	/** Keeps the observer on the message bus while this view is attached to a window. */
	protected void registerObserverWhileAttached(final ImMsgDispatch observer) {
		addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				UICore.getInstance().registerObserver(observer);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				UICore.getInstance().unRegisterObserver(observer);
			}
		});
	}

	/**
	 * Takes the observer off the message bus when the host activity's window goes, that is when
	 * the activity is destroyed; another page taking this one's place keeps it.
	 */
	protected void unRegisterObserverOnDestroy(final ImMsgDispatch observer) {
		mActivity.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				UICore.getInstance().unRegisterObserver(observer);
			}
		});
	}
}
