/*
 * Lets the user review the chosen images in a grid, add more from the camera or the album, record
 * a voice clip by pressing and holding, and go on to publishing. selectedDataList holds the image
 * paths. While it has fewer than five entries it ends with a "camera_default" placeholder, which
 * the grid shows as an add tile. Tapping that tile shows a three-button panel. The camera result
 * replaces the placeholder in place, and the album result (request code 8) replaces the whole
 * list. The confirm button needs both a recording and at least one image, then passes the audio
 * path and image list on to PublishMulPicActivity.
 */
package com.melnoro.tonghua.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.adapter.GridSelectImageAdapter;
import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.FileUtil;
import com.melnoro.tonghua.util.ImageCacheUtil;
import com.melnoro.tonghua.util.UICore;

import java.io.File;
import java.util.ArrayList;

/**
 * 选择好图片之后的显示浏览图片的界面
 */

public class SelectedPicBrowerActivity extends BaseActivity implements ToptitleView.OnTitleViewClickListenr, View.OnClickListener, View.OnTouchListener {
    /**
     * Request codes 0 to 7 are used as grid positions: the camera is started with the
     * placeholder's index as its request code, so onActivityResult knows which slot to fill.
     */
    public static final int PUBLISH0 = 0;
    public static final int PUBLISH1 = 1;
    public static final int PUBLISH2 = 2;
    public static final int PUBLISH3 = 3;
    public static final int PUBLISH4 = 4;
    public static final int PUBLISH5 = 5;
    public static final int PUBLISH6 = 6;
    public static final int PUBLISH7 = 7;

    /**
     * Base name of the recorded clip; UpRecordCallback joins it to FileUtil.VOICE_PATH with an
     * ".amr" extension.
     */
    public static final String VOICE_FILE_NAME = "voice";    //待发布的音频文件
    private static int         MAX_SIZE        = 400;
    private ToptitleView       mTopTitle;
    private ImageView          recordImg;
    private RelativeLayout     recordImgContainer;
    private LinearLayout       upBtnSelect;
    private Button             upCamBtn;
    private Button             upPicBtn;
    private Button             canBtn;
    private GridView           gridView;
    /**
     * Image paths, plus the "camera_default" placeholder at the end while there are fewer than
     * five entries. The grid adapter is always rebuilt from this list.
     */
    private ArrayList<String>  selectedDataList = new ArrayList<String>();

    /**
     * Static, so it is shared by all instances of this activity and keeps its value after this
     * screen closes. It is null until a recording has finished, and onRightBtnClick will not
     * publish while it is null.
     */
    public static String       audioPath;
    /**
     * Index of the placeholder tile that was last tapped; it becomes the camera request code.
     */
    private int pos;

    private UpRecordCallback callBack;
    private GridSelectImageAdapter gridImageAdapter;

    private String TAG = "SelectedPicBrowerActivity";
    /**
     * Path the camera is asked to write to. It is kept between starting the camera and
     * onActivityResult, then cleared once it has been stored in the list.
     */
    private String imgPath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpViews();
    }

    /**
     * 初始化控件
     */
    private void setUpViews() {
        setContentView(R.layout.up_multi_pic_view);

        mTopTitle = (ToptitleView) findViewById(R.id.up_multi_pic_top_title);
        mTopTitle.setLeftMenuResource(R.drawable.ic_back_selector);
        mTopTitle.setRightMenuResource(R.drawable.ic_enter_selector);
        mTopTitle.setTopTilteImage(R.drawable.select_up);
        mTopTitle.setOnTitleViewClickListener(this);

        recordImg = (ImageView) findViewById(R.id.up_page_record_btn);
        recordImgContainer = (RelativeLayout) findViewById(R.id.record_btn_container);

        upBtnSelect = (LinearLayout) findViewById(R.id.up_btn_select_container);        //3个操作按钮的LinearLayout

        upCamBtn = (Button) findViewById(R.id.up_camera_btn);
        upPicBtn = (Button) findViewById(R.id.up_pic_btn);
        canBtn = (Button) findViewById(R.id.up_cancel_btn);

        //录音部分     按住录音

        callBack = new UpRecordCallback();
        recordImg.setOnTouchListener(this);
        // Both the record image and its container get the press-and-hold listener, so pressing
        // either one starts and stops recording.
        recordImgContainer.setOnTouchListener(this);

        upCamBtn.setOnClickListener(this);
        upPicBtn.setOnClickListener(this);
        canBtn.setOnClickListener(this);
        ajaxData();

    }

    private void ajaxData() {
        Intent intent = getIntent();
        // Needs a "dataList" extra in the starting intent; without any extras, getExtras() returns
        // null and this line throws.
        selectedDataList = (ArrayList<String>) intent.getExtras().getSerializable("dataList");
        System.out.println(" selectedDataList size === " + selectedDataList.size());
        System.out.println("  seleted " + selectedDataList);
        gridView = (GridView) findViewById(R.id.select_pic_grid);
        // Shows the add tile only while there are fewer than five entries. For example, four
        // images give five tiles, the last being the placeholder, while five images give no add
        // tile.
        if (selectedDataList.size() < 5) {
            selectedDataList.add("camera_default");
        }
        gridImageAdapter = new GridSelectImageAdapter(this, selectedDataList);
        gridView.setAdapter(gridImageAdapter);

        initListener();
    }

    private void initListener() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the last tile opens the panel, and only when it is the placeholder; tapping
                // a real image does nothing. Its index is saved so the camera result can fill that
                // slot.
                if (position == selectedDataList.size() - 1 && selectedDataList.get(position).contains("camera_default")) {
                    upBtnSelect.setVisibility(View.VISIBLE);
                    pos = position;
                }

            }
        });
    }

    private int getMaxSize() {
        if(UICore.getInstance().isWifiNetwrok(this)) {
            MAX_SIZE = 600;
        } else {
            MAX_SIZE = 400;
        }
        Log.e("critical value", MAX_SIZE + "");
        return MAX_SIZE;
    }

    @Override
    public void onLeftBtnClck() {
        Intent intent = new Intent(this, AlbumActivity.class);
        Bundle bundle = new Bundle();
        // Hands the album a filtered copy without the placeholder, as the add tile's album button
        // does; it is started for result code 8 so its answer replaces the list.
        bundle.putStringArrayList("dataList", getIntentArrayList(selectedDataList));
        bundle.putString("Activity", "SelectedPicBrowerActivity");
        intent.putExtras(bundle);
        startActivityForResult(intent, 8);

    }

    @Override
    public void onRightBtnClick() {
        if (audioPath != null) {
            // The filtered copy leaves the grid's list with its placeholder; an empty copy means
            // no image was chosen.
            ArrayList<String> dataList = getIntentArrayList(selectedDataList);
            if (dataList.size() <= 0) {
                UICore.getInstance().showToast(this, "请先选择图片");
            } else {
                Intent intent = new Intent(this, PublishMulPicActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("audioPath", audioPath);
                bundle.putStringArrayList("dataList", dataList);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        } else {
            UICore.getInstance().showToast(this, "请先录音");
        }

    }

    /**
     * 点击监听事件
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.up_camera_btn:
                // Builds a unique file name under ImageCacheUtil.DCIM_PATH from the current time
                // in milliseconds, so each photo gets its own path.
                imgPath = ImageCacheUtil.DCIM_PATH + "publish" + System.currentTimeMillis() + ".png";
                openCamera(imgPath, pos);
                upBtnSelect.setVisibility(View.GONE);
                break;
            case R.id.up_pic_btn:
                Intent intent = new Intent(SelectedPicBrowerActivity.this, AlbumActivity.class);
                Bundle bundle = new Bundle();
                // Sends a filtered copy without the placeholder, so the album gets real paths only
                // while selectedDataList itself keeps its placeholder.
                bundle.putStringArrayList("dataList", getIntentArrayList(selectedDataList));
                bundle.putString("Activity", "SelectedPicBrowerActivity");
                intent.putExtras(bundle);
                startActivityForResult(intent, 8);
                upBtnSelect.setVisibility(View.GONE);
                break;
            case R.id.up_cancel_btn:
                upBtnSelect.setVisibility(View.GONE);
                break;
        }

    }

    
   /** 
    * 按住录音，松开停止录音
    */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Pressing down starts recording through TApi, with callBack to be notified when
                // it ends.
                TApi.getInstance().record(callBack, this);
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger stops the recording; callBack's onAfterRecord then sets
                // audioPath.
                TApi.getInstance().stopRecord(0 ,callBack);
                break;
        }
        // Returning false leaves the touch event unconsumed, so the view's own touch handling
        // still runs.
        return false;
    }

    private ArrayList<String> getIntentArrayList(ArrayList<String> dataList) {
        ArrayList<String> tDataList = new ArrayList<String>();
        for(String s : dataList) {
            // Drops any entry containing "default", which includes the "camera_default"
            // placeholder; the list passed in is not changed.
            if(!s.contains("default")) {
                tDataList.add(s);
            }
        }
        return tDataList;
    }

    private void openCamera(String picName, int reqCode) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes its full image to the file at picName, so the result intent is not
        // read for the picture; imgPath is used instead.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picName)));
        startActivityForResult(cameraIntent, reqCode);
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        switch (reqCode) {
            case PUBLISH0:
            case PUBLISH1:
            case PUBLISH2:
            case PUBLISH3:
            case PUBLISH4:
            case PUBLISH5:
            case PUBLISH6:
            case PUBLISH7:
                if (resCode == RESULT_OK) {
                    // Replaces the tapped placeholder at index reqCode with the new photo path.
                    // For example, with three images plus the placeholder at index 3, the photo
                    // takes index 3. The size is then 4, which is under 5, so a new placeholder is
                    // appended.
                    selectedDataList.set(reqCode, imgPath);
                    if (selectedDataList.size() < 5) {
                        selectedDataList.add("camera_default");
                    }
                    imgPath = null;
                    // A new adapter is built on the updated list and set on the grid so it shows
                    // the new entries.
                    gridImageAdapter = new GridSelectImageAdapter(this, selectedDataList);
                    gridView.setAdapter(gridImageAdapter);
                }

                break;
            case 8:
                if (resCode == RESULT_OK) {

                    ArrayList<String> tDataList;
                    // The album sends back the full chosen list; a missing list leaves the current
                    // selection as it is.
                    tDataList = (ArrayList) data.getExtras().getSerializable("dataList");
                    System.out.println("tDataList == " + tDataList);
                    if (tDataList != null) {
                        // The returned list has no placeholder, so one is added while it holds
                        // fewer than five images, before it replaces selectedDataList.
                        if (tDataList.size() < 5) {
                            tDataList.add("camera_default");
                        }
                        selectedDataList.clear();
                        selectedDataList.addAll(tDataList);
                        gridImageAdapter = new GridSelectImageAdapter(this, selectedDataList);
                        gridView.setAdapter(gridImageAdapter);
                    }

                }
                break;

            default:
                break;
        }
        super.onActivityResult(reqCode, resCode, data);
    }

    /**
     * 声音控制
     */
    private class UpRecordCallback implements TApi.RecordCallback {

        @Override
        public void onAfterRecord(double recordTime) {
            // Only the path is set here; the recordTime argument is not used, and each new
            // recording gets this same file path.
            audioPath = FileUtil.VOICE_PATH + VOICE_FILE_NAME + ".amr";
        }
        
    }
    
}
