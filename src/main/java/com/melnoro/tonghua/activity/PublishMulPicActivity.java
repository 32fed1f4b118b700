/*
 * Screen for publishing several pictures with one voice recording and a text description. The
 * image paths and the audio path come in the intent extras; they are shown in a grid and passed on
 * to the picture browser when an item is tapped. The play button shows a full-screen animated
 * dialog while MediaUtil plays the audio, and closes it when playback resets. The right title
 * button builds the upload list and a '|'-joined path string, stores the description and the path
 * string in UICore, hands the list to TApi.uploadMulFile and returns to MainActivity.
 */
package com.melnoro.tonghua.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.adapter.GridImageAdapter;
import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.FileUtil;
import com.melnoro.tonghua.util.MediaUtil;
import com.melnoro.tonghua.util.UICore;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 多图上传界面
 * 
 * 
 */
public class PublishMulPicActivity extends BaseActivity implements View.OnClickListener,ToptitleView.OnTitleViewClickListenr {

	private ToptitleView mTopTitle;
	private String audioPath; // 语音的本地路径
	private GridView gridView;
	private GridImageAdapter gridImageAdapter;
	private static String TAG = "PublishMulPicActivity";
	/**
	 * Paths of the chosen pictures; replaced by the 'dataList' extra in ajaxData and sent on in
	 * every intent this screen starts.
	 */
	private ArrayList<String> selectedDataList = new ArrayList<String>();
	private EditText editText;
	private InputMethodManager imm;
	private Button playBtn;
	private MediaUtil mediaUtil;
	private AnimationDrawable animationDrawable;
	private ImageView dialogImg;
	private Dialog dialog;
	/**
	 * static final, so the index URL is read once, when the class loads.
	 */
	private static final String PUBLISH_BOOK_URL = TApplication.getIndexUrl() + "/item_book/new";
	/**
	 * Guards onRightBtnClick for three seconds after a tap; see the rule there.
	 */
	private boolean isRightBtnGuarded = false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpViews();
	}

	private void setUpViews() {
		setContentView(R.layout.publish_multi_pic_view);
		mTopTitle = (ToptitleView) findViewById(R.id.publish_multi_pic_top_title);
		mTopTitle.setLeftMenuResource(R.drawable.ic_back_selector);
		mTopTitle.setRightMenuResource(R.drawable.ic_enter_selector);
		mTopTitle.setTopTilteImage(R.drawable.publish_mul_text);
		mTopTitle.setOnTitleViewClickListener(this);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		editText = (EditText) findViewById(R.id.edit_book_desc);
		playBtn = (Button) findViewById(R.id.publish_mul_play_btn);
		mediaUtil = new MediaUtil();
		playBtn.setOnClickListener(this);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == KeyEvent.KEYCODE_BACK) {
					hideInput();
				}
				return false;
			}
		});

		ajaxData();
	}

	private void ajaxData() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Expects the extras to be present, with a serializable list under 'dataList'; 'audioPath'
		// may be missing, which leaves audioPath null.
		selectedDataList = (ArrayList<String>) bundle.getSerializable("dataList");
		audioPath = bundle.getString("audioPath");
		gridView = (GridView) findViewById(R.id.select_pic_grid);
		//数据初始化
		gridImageAdapter = new GridImageAdapter(this, selectedDataList);
		gridView.setAdapter(gridImageAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 隐藏软键盘
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				// Opens PublishPicBrowerActivity with the whole selection, not with the tapped
				// position.
				Intent intent = new Intent(PublishMulPicActivity.this, PublishPicBrowerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("dataList",selectedDataList);
				intent.putExtras(bundle);
		        startActivity(intent);
			}
		});
	}

	private void hideInput() {
		editText.clearFocus();
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.publish_mul_play_btn:
			if(TextUtils.isEmpty(audioPath)){
				UICore.getInstance().showToast(this, "请先录音");
			}else {
			showVoiceDialog(this);
			// The null drawable means MediaUtil drives no animation here; the dialog shown just
			// before runs its own animation, and reset() closes the dialog when playback ends.
			mediaUtil.playVoice(audioPath, null, new MediaUtil.ResetImageSourceCallback(){

				@Override
				public void beforePlay() {
				}

				@Override
				public void playAnimation() {
				}

				@Override
				public void reset() {
					closeDialog();
				}
			}, null);
			}
			break;
		}
	}

	@Override
	public void onLeftBtnClck() {
		// Goes back to SelectedPicBrowerActivity carrying audioPath and the selection so that
		// screen can restore them, then finishes this one.
		Intent intent = new Intent(this, SelectedPicBrowerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("audioPath", audioPath);
		bundle.putStringArrayList("dataList", selectedDataList); 
	    intent.putExtras(bundle); 
	    startActivity(intent);
	    finish();
	}

	@Override
	public void onRightBtnClick() {
		Log.i(TAG, "uploadMulFile");

		// A tap while the flag is set only clears it, so a second tap within three seconds does
		// nothing instead of starting another upload. Otherwise the flag is set, a timer clears it
		// after 3000 ms, and the upload runs.
		if(isRightBtnGuarded){
	        isRightBtnGuarded = false;
		} else {
			isRightBtnGuarded = true;
			Timer timer = new Timer();
			timer.schedule(new TimerTask(){
				
				@Override
				public void run() {
					isRightBtnGuarded = false;
				}
				
			}, 3000);
			
			if (audioPath != null) {
				ArrayList<String> dataList = new ArrayList<String>();
				// 去掉相机 默认的
				for (int i = 0; i < selectedDataList.size(); i++) {
					// Entries whose path contains 'camera_default' are removed, and the adapter is
					// then given the trimmed list.
					if (selectedDataList.get(i).contains("camera_default"))
						selectedDataList.remove(i);
				}
				//重置数据
				gridImageAdapter.setData(selectedDataList);
				dataList.clear(); 
				dataList.addAll(selectedDataList);
				// The audio file goes last, after all the images, so the last entry is always
				// audioPath.
				dataList.add(audioPath);
				
				// Starts with a leading '|' and joins the entries with '|', with none at the end.
				// Example: two entries whose converted names are a.jpg and v.amr give '|' +
				// PUBLISH_PATH + 'a.jpg|' + PUBLISH_PATH + 'v.amr'.
				String filePaths = "|";
				for (int i = 0; i < dataList.size(); i++) {
					String name = FileUtil.convertUrlToFileName(dataList.get(i));
					Log.i(TAG, name);
					if(i < dataList.size() -1){
						filePaths = filePaths + FileUtil.PUBLISH_PATH + name + "|";
					} else {
						filePaths = filePaths + FileUtil.PUBLISH_PATH + name ;
					}
				}
				Log.i(TAG, "filePaths == "+ filePaths);
				
				String bookDesc = editText.getText().toString();
				// The description and the path string are stored in UICore before the upload is
				// queued; the upload itself gets the raw dataList.
				UICore.getInstance().setBookDesc(bookDesc);	
				UICore.getInstance().setFilePaths(filePaths);
				TApi.getInstance().uploadMulFile(null, dataList, bookDesc, PUBLISH_BOOK_URL);
				UICore.getInstance().showToast(this, "正在后台发布");
			}else {
				UICore.getInstance().showToast(this, "请先录音");
			}
			// Returns to MainActivity whether or not audio was present.
			openActivity(MainActivity.class);
		}
	}

	public void showVoiceDialog(Activity activity) {
		dialog = new Dialog(activity, R.style.DialogStyle);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				dialogImg.setImageResource(R.drawable.publish_play_animation);
				animationDrawable = (AnimationDrawable)dialogImg.getDrawable();
				animationDrawable.start();
				
			}
		});
		// Android requires the no-title feature to be requested before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//设置dialog全屏
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.voice_dialog);
		// dialogImg is looked up before show(), so it is already set when onShow starts the
		// animation.
		dialogImg = (ImageView)dialog.findViewById(R.id.dialog_img);
		dialog.show();
	}
	
	
	
	public void closeDialog(){
		if (dialog != null && dialog.isShowing()){
			// Only runs while the dialog is showing, so onShow has already set animationDrawable;
			// the image is cleared before the dialog is dismissed.
			animationDrawable.stop();
			dialogImg.setImageDrawable(null);
			dialog.dismiss();
		}
	}
	
	

}
