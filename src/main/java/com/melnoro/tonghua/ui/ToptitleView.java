package com.melnoro.tonghua.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnoro.tonghua.R;

/**
 * 顶部标题栏: a left and a right image button with a title image or text in the centre.
 * By default the left button opens the side menu, the right one is the camera, and the centre
 * shows the title image.
 */
public class ToptitleView extends RelativeLayout implements View.OnClickListener {

	private ImageView leftBtn;
	private ImageView rightBtn;
	private ImageView titleImage;
	private TextView titleText;
	private OnTitleViewClickListenr mListener;

	public interface OnTitleViewClickListenr {
		void onLeftBtnClck();

		void onRightBtnClick();
	}

	public ToptitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.top_title_view, this, true);
		leftBtn = (ImageView) findViewById(R.id.user_flip);
		rightBtn = (ImageView) findViewById(R.id.take_photo);
		titleImage = (ImageView) findViewById(R.id.title_image);
		titleText = (TextView) findViewById(R.id.title_text);
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
	}

	public void setOnTitleViewClickListener(OnTitleViewClickListenr listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (mListener == null) {
			return;
		}
		if (v == leftBtn) {
			mListener.onLeftBtnClck();
		} else if (v == rightBtn) {
			mListener.onRightBtnClick();
		}
	}

	public void setLeftMenuResource(int resId) {
		leftBtn.setImageResource(resId);
		leftBtn.setVisibility(View.VISIBLE);
	}

	public void setRightMenuResource(int resId) {
		rightBtn.setImageResource(resId);
		rightBtn.setVisibility(View.VISIBLE);
	}

	public void hideRightMenu() {
		rightBtn.setVisibility(View.GONE);
	}

	public void setTopTilteImage(int resId) {
		titleImage.setImageResource(resId);
		titleImage.setVisibility(View.VISIBLE);
	}

	public void hideTopTilteImage() {
		titleImage.setVisibility(View.GONE);
	}

	public void setTopTitle(String title) {
		titleText.setText(title);
		titleText.setVisibility(View.VISIBLE);
	}

	/** Hides the centre image and text; setTopTitle shows the text again. */
	public void hideCentMenu() {
		titleImage.setVisibility(View.GONE);
		titleText.setVisibility(View.GONE);
	}
}
