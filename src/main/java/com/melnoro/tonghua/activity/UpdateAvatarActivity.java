/*
 * Lets the user pick an avatar by camera (request 0, reading publish.png in the avatar folder) or
 * gallery (request 1). It then crops the image through the system crop action (request 3) and
 * uploads the result to the URL passed as the "url" extra. startPhotoZoom records the source path
 * in imgPath, which the crop result later needs to name the saved file; the saved instance state
 * keeps it when the activity is recreated while the crop screen is open.
 */
package com.melnoro.tonghua.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.util.FileUtil;
import com.melnoro.tonghua.util.Tlog;

import java.io.File;

public class UpdateAvatarActivity extends BaseActivity{
	private ProgressDialog dialog;
	private String imgPath;
	private String updateAvatarUrl;
	/**
	 * 裁剪后的头像图片
	 */
	public Bitmap photo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		updateAvatarUrl = getIntent().getStringExtra("url");
		Tlog.info(TAG, updateAvatarUrl);
		if (savedInstanceState != null) {
			imgPath = savedInstanceState.getString("imgPath");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("imgPath", imgPath);
	}
	private static final String TAG = "UpdateAvatarActivity";
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:// 拍照结果
			if (resultCode == RESULT_OK) {
				File temp = new File(FileUtil.getAvatarFile(), "publish.png");
				Uri uri = Uri.fromFile(temp);
				startPhotoZoom(uri);
			}
			break;
		case 1:// 图片库结果
			if (resultCode == RESULT_OK) {
				
				Uri uri = data.getData();
				startPhotoZoom(uri);
			}
			break;
		case 3:// trim
			if (data != null) {
				dialog = ProgressDialog.show(this,"更新头像","正在上传头像");
				File file = FileUtil.getAvatarFile();
				// photoName keeps the leading slash: "/sdcard/DCIM/a.jpg" gives "/a.jpg". It must
				// be taken before imgPath is overwritten two lines below.
				String photoName = imgPath.substring(imgPath.lastIndexOf("/"));
				setPicToView(data,photoName);
				// imgPath now names the upload file, for example the avatar folder path followed
				// by "/a.jpg".
				imgPath = file.getAbsolutePath()+photoName;
				Tlog.info(TAG, imgPath);
				TApi.getInstance().uploadAvatar(this, imgPath,updateAvatarUrl,dialog);
			}
			break;

		}
		
	}
	/**
	 * 
	 * @param data
	 * @param photoName 照片名
	 */
	private void setPicToView(Intent data,String photoName) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			// Because startPhotoZoom sets return-data, the crop returns the bitmap in the "data"
			// extra; with no extras nothing is saved.
			photo = extras.getParcelable("data");
			FileUtil.saveFile(FileUtil.AVATAR_PIC_DIR+photoName, photo);
		}
	}

	/**
	 * * 重新调整图片大小功能<br>
	 * 说明 set data and type for the activity's caller 实质是修改intent的data和type<br>
	 * 在Intent中添加输出图片的大小 aspectX Y 表示输出框的宽高比,output X Y 表示输出图像的宽高比,需要注意的是输出图像的大小是指图像的像素数<br>
	 * 在这里我把输出图像的宽高比设为和输出框的宽高比一致以免出现变形<br>
	 * return-data 为true时则直接返回bitmap数据
	 * @param uri
	 */
	private void startPhotoZoom(Uri uri) {
		// The source path is kept for the crop-result branch of onActivityResult, which derives
		// the saved file name from it.
		imgPath = FileUtil.getPathByUri(this, uri);
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// aspectX aspectY出输出框的宽高比
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		
		//切换裁剪页面
		startActivityForResult(intent, 3);
		
	}

}
