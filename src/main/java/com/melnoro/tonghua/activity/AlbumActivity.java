package com.melnoro.tonghua.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.UICore;

import java.io.File;
import java.util.ArrayList;

/**
 * 相册多选: shows the device's pictures and lets the user choose up to five. The "dataList" extra
 * holds the paths already chosen, which start ticked; the "Activity" extra names the caller.
 * SelectedPicBrowerActivity gets the chosen list back as the result of its request 8;
 * PublishSelectActivity awaits no result, so SelectedPicBrowerActivity is opened with the list.
 */
public class AlbumActivity extends BaseActivity implements ToptitleView.OnTitleViewClickListenr, View.OnClickListener, AdapterView.OnItemClickListener {
	private static final int MAX_COUNT = 5; // 最多选择的图片数
	private ToptitleView mTitleView;
	private GridView mGridView;
	private Button mOkButton;
	private AlbumAdapter mAdapter;
	/**
	 * Paths of the pictures shown in the grid.
	 */
	private ArrayList<String> imageList = new ArrayList<String>();
	/**
	 * Chosen paths, in the order they were chosen.
	 */
	private ArrayList<String> dataList;
	private String fromActivity;
	private int thumbWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setUpViews();
	}

	private void setUpViews() {
		setContentView(R.layout.activity_album);

		mTitleView = (ToptitleView) findViewById(R.id.album_page_top_title);
		mTitleView.setLeftMenuResource(R.drawable.ic_back_selector);
		mTitleView.hideRightMenu();
		mTitleView.hideCentMenu();
		mTitleView.setTopTitle("相册");
		mTitleView.setOnTitleViewClickListener(this);

		mOkButton = (Button) findViewById(R.id.ok_button);
		mOkButton.setOnClickListener(this);

		Bundle bundle = getIntent().getExtras();
		dataList = bundle.getStringArrayList("dataList");
		fromActivity = bundle.getString("Activity");

		loadImages();
		thumbWidth = getResources().getDisplayMetrics().widthPixels / 3;
		mGridView = (GridView) findViewById(R.id.myGrid);
		mAdapter = new AlbumAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		updateOkButton();
	}

	/**
	 * 查询系统图片库, newest first
	 */
	private void loadImages() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				imageList.add(cursor.getString(0));
			}
			cursor.close();
		}
		// A chosen picture the media store does not list yet (a photo just taken) is shown first,
		// so it can still be unticked.
		for (String path : dataList) {
			if (!imageList.contains(path)) {
				imageList.add(0, path);
			}
		}
	}

	private void updateOkButton() {
		mOkButton.setText("完成(" + dataList.size() + "/" + MAX_COUNT + ")");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String path = imageList.get(position);
		if (dataList.contains(path)) {
			dataList.remove(path);
		} else if (dataList.size() >= MAX_COUNT) {
			UICore.getInstance().showToast(this, "最多只能选择" + MAX_COUNT + "张图片");
			return;
		} else {
			dataList.add(path);
		}
		mAdapter.notifyDataSetChanged();
		updateOkButton();
	}

	/**
	 * 完成: hands the chosen list on
	 */
	@Override
	public void onClick(View v) {
		if ("SelectedPicBrowerActivity".equals(fromActivity)) {
			Intent intent = new Intent();
			intent.putExtra("dataList", dataList);
			setResult(RESULT_OK, intent);
		} else {
			Intent intent = new Intent(this, SelectedPicBrowerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("dataList", dataList);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onLeftBtnClck() {
		finish();
	}

	@Override
	public void onRightBtnClick() {

	}

	private class AlbumAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.select_imageview, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.image_view);
			ImageView choose = (ImageView) convertView.findViewById(R.id.img_choose);
			String path = imageList.get(position);
			aq.id(image).image(new File(path), thumbWidth);
			choose.setImageResource(dataList.contains(path) ? R.drawable.pic_choose_press : R.drawable.pic_choose_nor);
			return convertView;
		}
	}
}
