package com.melnoro.tonghua.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.adapter.PhotoMenuAdapter;
import com.melnoro.tonghua.util.FileUtil;

import java.io.File;

/**
 * Picture source menu: item 0 "拍照" opens the camera (request 0, the picture written to
 * publish.png in the publish folder), item 1 "本地相册" the gallery (request 1). The result goes
 * to the given activity's onActivityResult. A last "取消" row, a tap outside or back closes it.
 */
public class PhotoMenuDialog extends Dialog implements AdapterView.OnItemClickListener {

	private static final int OPEN_CAMERA = 0;
	private static final int PHOTO_PICK = 1;

	private Activity activity;
	private PhotoMenuAdapter adapter;

	public PhotoMenuDialog(Activity activity, int theme, PhotoMenuAdapter adapter) {
		super(activity, theme);
		this.activity = activity;
		this.adapter = adapter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_menu_dialog);
		setCanceledOnTouchOutside(true);
		ListView menuList = (ListView) findViewById(R.id.menu_list);
		MenuItemView cancelItem = new MenuItemView(activity);
		cancelItem.setData("取消");
		menuList.addFooterView(cancelItem);
		menuList.setAdapter(adapter);
		menuList.setOnItemClickListener(this);
		// Width is 70% of the screen, as in DelMenuDialog.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		int width = getContext().getResources().getDisplayMetrics().widthPixels;
		params.width = (int) (width * 0.7);
		getWindow().setAttributes(params);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent;
		switch (position) {
		case OPEN_CAMERA:
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(FileUtil.getPublishFile(), "publish.png")));
			activity.startActivityForResult(intent, OPEN_CAMERA);
			break;
		case PHOTO_PICK:
			intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			activity.startActivityForResult(intent, PHOTO_PICK);
			break;
		}
		dismiss();
	}
}
