/*
 * Decodes a local image file into a bitmap capped at a network-dependent size, 600 on Wi-Fi and
 * 400 otherwise, and hands it with the FitImageView to FileUtil.autoFixOrientation. getMaxSize
 * picks the cap on each call and stores it in MAX_SIZE. decodeUri2Bitmap and setBitmapByData use
 * the same cap through ImageCacheUtil; setBitmapByData also corrects orientation and saves the
 * result under the publish path.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.util.FileUtil;
import com.melnoro.tonghua.util.ImageCacheUtil;
import com.melnoro.tonghua.util.UICore;

import java.io.File;

public class PublishScaleImageView extends BaseView implements
		FitImageView.OnAutoFitReadyListener {

	private LinearLayout publishScaleBtnContainer;
	private FitImageView pic;
	/** 最大切图的范围 */
	private int MAX_SIZE = 400;
	/** 图片的宽 */
	private int picWidth;
	/** 图片的高 */
	private int picHeight;

	public PublishScaleImageView(Context context) {
		super(context);
		setContentView(R.layout.publish_scale_image_view);
		setupView();
	}

	public PublishScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContentView(R.layout.publish_scale_image_view);
		setupView();
	}

	private void setupView() {
		pic = (FitImageView) findViewById(R.id.publish_scale_img);
		pic.setOnAutoFitReadyListener(this);
		pic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});
	}

	public void ajax(String path) {
		File file = new File(path);
		Uri uri = Uri.fromFile(file);
		BitmapFactory.Options info = new BitmapFactory.Options();
		// With this flag set, the decode only fills info with the image's dimensions and returns
		// no pixels.
		info.inJustDecodeBounds = true;
		FileUtil.decode(null, null, uri, info);
		Bitmap bm = FileUtil.getResizedImage(null, null, uri, getMaxSize(),
				false, 0);
		FileUtil.autoFixOrientation(bm, pic, uri, path);
	}

	/**
	 * 通过网络的不同GetMaxSize
	 * 
	 * @return 切图最大的size
	 */
	public int getMaxSize() {
		// 不同的网络状态使用不同录制的图片
		if (UICore.getInstance().isWifiNetwrok(mActivity)) {
			MAX_SIZE = 600;
		} else {
			MAX_SIZE = 400;
		}
		Log.e("critical value", "" + MAX_SIZE);
		return MAX_SIZE;
	}

	/**
	 * 通过Uri的bitmap数据来设置view中的图片
	 * 
	 * @param uri
	 *            源文件路径
	 * @param whichView
	 *            ImageView-图片。
	 * @return 生成文件的文件名
	 */
	private String setBitmapByData(Uri uri, ImageView whichView, String imageName) {
		// Decodes with the same size cap and corrects orientation from the file path found for the
		// uri. It then saves the bitmap and returns the saved file's name, also passing the Wi-Fi
		// state to saveFile.
		whichView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// 获取图片的bitmap，指定尺寸
		Bitmap bitmap = decodeUri2Bitmap(uri);
		// 获取uri的文件路径
		String originalPath = ImageCacheUtil.getPathByUri(mActivity, uri);
		// 根据uri的源文件路径对文件做出相应的旋转
		bitmap = ImageCacheUtil.autoFixOrientation(bitmap, whichView, null,
				originalPath);
		// 生成文件，并返回文件名，以便上传
		return ImageCacheUtil.saveFile(bitmap,
				ImageCacheUtil.PUBLISH_PATH, imageName, UICore.getInstance()
						.isWifiNetwrok(mActivity));
	}

	/**
	 * 采用ImageCacheUtil的工具类来处理图片的解码等事务
	 * 
	 * @param uri
	 *            图片的uri
	 * @return bitmap对象
	 */
	public Bitmap decodeUri2Bitmap(Uri uri) {
		return ImageCacheUtil.getResizedImage(null, null, uri,
				getMaxSize(), false, 0);
	}

	@Override
	public void onAutoFitReady() {

	}

}
