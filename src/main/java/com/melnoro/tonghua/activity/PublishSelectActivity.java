/*
 * Lets the user pick a publish mode (one picture or several) and then a source (camera or
 * gallery). Tapping single_pic or multi_pic stores the mode in sinBtnPress or mutBtnPress and
 * shows the button row. The camera and gallery buttons act on that mode, then clear both flags and
 * hide the row again. Single mode uses request code 0 (camera writing to a fixed publish.png) or 1
 * (gallery pick), and both lead to PublishActivity with the image URI. Multi mode either captures
 * to a timestamped file under request code 3, which opens SelectedPicBrowerActivity, or goes
 * straight to AlbumActivity.
 */
package com.melnoro.tonghua.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.FileUtil;
import com.melnoro.tonghua.util.ImageCacheUtil;
import com.melnoro.tonghua.util.UICore;

import java.io.File;
import java.util.ArrayList;

public class PublishSelectActivity extends BaseActivity implements ToptitleView.OnTitleViewClickListenr,View.OnClickListener{
	/**
	 * MIME wildcard that matches any image type for the gallery intents.
	 */
	private static final String IMAGE_TYPE = "image/*";
	private ImageView sigImg,mulImg;
	private Button camBtn,picBtn,canBtn;
    private ToptitleView mTopTitle;
    /**
     * Path of the latest multi-mode camera capture; gotoAlbumActivity also puts it in the list it
     * sends when it is set.
     */
    private String imgPath;
    /**
     * Mode flags: onClick sets at most one to true, and when both are false the camera and gallery
     * buttons only hide the row.
     */
    private boolean sinBtnPress = false;
    private LinearLayout btnSet;
    private boolean mutBtnPress = false;
    
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {super.onCreate(savedInstanceState);setUpViews();}
	
	private void setUpViews() {
		setContentView(R.layout.publish_pic_select_view);
		mTopTitle = (ToptitleView)findViewById(R.id.publish_pic_select_top_title);
		mTopTitle.hideRightMenu();
		mTopTitle.setLeftMenuResource(R.drawable.ic_back_selector);
		mTopTitle.setTopTilteImage(R.drawable.publish_select_text_title);
		mTopTitle.setOnTitleViewClickListener(this);
		
		btnSet =  (LinearLayout) findViewById(R.id.btn_select_container);
		sigImg = (ImageView)findViewById(R.id.single_pic);
		mulImg = (ImageView)findViewById(R.id.multi_pic);
		camBtn = (Button) findViewById(R.id.camera_btn);//拍照
		picBtn = (Button) findViewById(R.id.pic_btn);//从相册提取
		canBtn = (Button)findViewById(R.id.cancel_btn); //取消
		sigImg.setOnClickListener(this);
		mulImg.setOnClickListener(this);
		canBtn.setOnClickListener(this);
		camBtn.setOnClickListener(this);
		picBtn.setOnClickListener(this);

	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onLeftBtnClck() {
		// Back opens MainActivity instead of finishing this screen.
		openActivity(MainActivity.class);
	}

	@Override
	public void onRightBtnClick() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.single_pic:
			sinBtnPress = true;
			mutBtnPress = false;
			btnSet.setVisibility(View.VISIBLE);
			break;
		case R.id.multi_pic:
			sinBtnPress = false;
			mutBtnPress = true;
			btnSet.setVisibility(View.VISIBLE);
			break;
		case R.id.camera_btn:
			// The two checks are separate ifs, but because selecting a mode sets only one flag, at
			// most one branch runs.
			if(sinBtnPress){
				System.out.println("sinBtnPress ");
				openCamera();
			}
			if (mutBtnPress) {
				// The millisecond timestamp gives each multi-mode capture its own name,
				// publish<millis>.png under DCIM_PATH.
				imgPath = ImageCacheUtil.DCIM_PATH + "publish"
						+ System.currentTimeMillis() + ".png";
				openCamera(imgPath, 3);
			}
			// Resetting here means a second tap on camera or gallery without choosing a mode again
			// does nothing.
			sinBtnPress = false;
			mutBtnPress = false;
			btnSet.setVisibility(View.GONE);
			break;
		case R.id.pic_btn:
			if(sinBtnPress){
				openPhotosNormal();
			}
			if (mutBtnPress) {
				gotoAlbumActivity();
			}
			sinBtnPress = false;
			mutBtnPress = false;
			btnSet.setVisibility(View.GONE);
			break;
		case R.id.cancel_btn:
			btnSet.setVisibility(View.GONE);
			break;
		// A click on any other registered view also collapses the row.
		default: btnSet.setVisibility(View.GONE); break;
		}
	}
	
	
	private void gotoAlbumActivity() {
		// Holds imgPath when one exists; the "Activity" extra names this screen as the caller, and
		// no result is awaited.
		ArrayList<String> dataList = new ArrayList<String>();
		if (imgPath != null) {
			dataList.add(imgPath);
		}
		Intent intent = new Intent(this, AlbumActivity.class);
		Bundle b = new Bundle();
		b.putStringArrayList("dataList", dataList);
		b.putString("Activity", "PublishSelectActivity");
		intent.putExtras(b);
		startActivity(intent);
	}
	
	//拍照
	private void openCamera() {
		// The camera writes the full image to publish.png in the publish folder; request code 0
		// tells onActivityResult to read that same file.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(FileUtil.getPublishFile(), "publish.png")));
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Like openCamera() but lets the caller pick the request code; onActivityResult only handles
	 * 0, 1 and 3.
	 */
	private void openCamera(int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(FileUtil.getPublishFile(), "publish.png")));
		startActivityForResult(intent, requestCode);
	}
	
	private void openCamera(String path,int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, 
				Uri.fromFile(new File(path)));
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Dispatches on the request code; results other than RESULT_OK, and unknown codes, are
	 * ignored.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri uri;
		switch (requestCode) {
		case 0:
			
			if (resultCode == RESULT_OK) {
				// The URI is rebuilt from the same path given as EXTRA_OUTPUT rather than read
				// from data.
				File file = new File(FileUtil.getPublishFile(), "publish.png");
				uri = Uri.fromFile(file);
				goToPublishActivity(uri);
			}
			break;
		case 1:
			if (resultCode == RESULT_OK) {
				// A gallery pick returns the chosen image's URI in the result intent.
				uri = data.getData();
				goToPublishActivity(uri);
			}
			break;
		case 3:
			if (resultCode == RESULT_OK) {
				ArrayList<String> dataList = new ArrayList<String>();
				// imgPath was set just before the multi-mode camera launch; if it is null, a toast
				// is shown and nothing opens.
				if (imgPath != null) {
					dataList.add(imgPath);
				}
				if (dataList.size() == 0) {
					UICore.getInstance().showToast(this,getResources().getString(R.string.open_camera));
					return;
				}
				Intent intent = new Intent(this, SelectedPicBrowerActivity.class);
				Bundle b = new Bundle();
				b.putStringArrayList("dataList", dataList);
				intent.putExtras(b);
				startActivity(intent);
			}
			break;
		}
	}
	
	private void goToPublishActivity(Uri uri){
		Intent intent = new Intent(this, PublishActivity.class);
		intent.setData(uri);
		startActivity(intent);
	}
	
	private boolean openPhotosBrowser() {
		// The flag is inverted: false means the chooser started, true means no app could handle
		// it. It uses request code 1, the same as openPhotosNormal.
		boolean retFlag = true;
		Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
		getAlbum.setType(IMAGE_TYPE);
		Intent wrapperIntent = Intent.createChooser(getAlbum, null);
		try {
			startActivityForResult(wrapperIntent, 1);
			retFlag = false;
		} catch (ActivityNotFoundException e) {
			retFlag = true;
		}
		return retFlag;
	}

	private boolean openPhotosNormal() {
		boolean retFlag = true;
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		// Picks from the external media store's images, with results going to request code 1.
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,IMAGE_TYPE);
		try {
			startActivityForResult(intent, 1);
			retFlag = false;
		} catch (ActivityNotFoundException e) {
			retFlag = true;
		}
		return retFlag;
	}
}
