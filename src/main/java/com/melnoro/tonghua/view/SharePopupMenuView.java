/*
 * Popup menu view with three buttons: take a photo, pick an existing image, or cancel. Its owner
 * passes in the PopupWindow that shows it, and optionally a background window, through
 * enableCancelBtn. A click on any of the three buttons then dismisses those windows; the photo and
 * pick buttons first launch their intent. Both intents are started through mActivity with
 * startActivityForResult, so results come back to that activity under PHOTO_CAMERA or PHOTO_PICK.
 */
package com.melnoro.tonghua.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.util.ImageCacheUtil;

import java.io.File;

public class SharePopupMenuView extends BaseView {
    public static final int PHOTO_CAMERA = 1;
    public static final int PHOTO_PICK = 2;
    /**
     * The cancel button gets its click listener only in enableCancelBtn; until then tapping it
     * does nothing here.
     */
    private Button mPhotoButton, mNativeButton, mCancelButton;
    private PopupWindow mPopupWindow,mBgPopupWindow;
    private final static String IMAGE_TYPE = "image/*";

    public SharePopupMenuView(Context context) {
        super(context);
        setupViews();
    }

    public SharePopupMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    private void setupViews() {
        setContentView(R.layout.nav_share_popup_menu);
        mPhotoButton = (Button) findViewById(R.id.popup_menu_photo_button);
        mNativeButton = (Button) findViewById(R.id.popup_menu_native_button);
        mCancelButton = (Button) findViewById(R.id.popup_menu_cancel_button);

        mPhotoButton.setOnClickListener(this);
        mNativeButton.setOnClickListener(this);
    }
    
    /**
     * Must run before any button is clicked, because every onClick case dismisses mPopupWindow.
     * This form leaves mBgPopupWindow as it was, which is null unless the two-argument form set it
     * earlier.
     */
    public void enableCancelBtn(PopupWindow window){
    	mPopupWindow = window;
    	mCancelButton.setOnClickListener(this);
    }
    public void enableCancelBtn(PopupWindow bgPopupWindow,PopupWindow mainWindow){
    	mPopupWindow = mainWindow;
    	mBgPopupWindow = bgPopupWindow;
    	mCancelButton.setOnClickListener(this);
    }

    public void onClick(View v) {
        int viewId = v.getId();

        // BaseView's own click handling runs first, for every button, before the switch picks the
        // action.
        super.onClick(v);
        switch (viewId) {
            case R.id.popup_menu_photo_button:
                openCamera();
                mPopupWindow.dismiss();
                if(mBgPopupWindow != null){
                	mBgPopupWindow.dismiss();
                }
                break;
            case R.id.popup_menu_native_button:
                openPhotos();
                mPopupWindow.dismiss();
                if(mBgPopupWindow != null){
                	mBgPopupWindow.dismiss();
                }
                break;
            case R.id.popup_menu_cancel_button:
            	mPopupWindow.dismiss();
            	if(mBgPopupWindow != null){
                	mBgPopupWindow.dismiss();
                }
            	break;
            default:
                break;
        }
    }

    private void openCamera() {
        // EXTRA_OUTPUT asks the camera app to write the full photo to publish.png in the publish
        // directory.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(ImageCacheUtil.getPublishFile(), "publish.png")));
        mActivity.startActivityForResult(intent, PHOTO_CAMERA);
    }

    // Each step returns true when it failed, so the next fallback is tried.
    private void openPhotos() {
    	// Short-circuit trace: if the gallery pick starts, openPhotosNormal returns false and
    	// nothing else runs. If no gallery app exists, it returns true, so openPhotosBrowser shows
    	// a toast and starts the chooser. Only if that also fails does openPhotosFinal show its
    	// toast.
    	if (openPhotosNormal() && openPhotosBrowser() && openPhotosFinal()) { 
    	}
    }

    /**
     * Returns false once the pick activity starts. It returns true only when no activity handles
     * ACTION_PICK on external images. Request code 2 differs from StoryPageView.PHOTO_PICK, which
     * is 1.
     */
    private boolean openPhotosNormal() {
        Intent intent = new Intent(Intent.ACTION_PICK,null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_TYPE);
        try {
        	mActivity.startActivityForResult(intent, PHOTO_PICK);
        } catch (ActivityNotFoundException e) {
        	return true;
        }
        return false;
    }

    private boolean openPhotosBrowser() {
    	Toast.makeText(mContext, "没有相册软件，运行文件浏览器", 1500).show();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(IMAGE_TYPE); 
        // Wraps the GET_CONTENT intent in a system chooser with no title. It uses the same
        // PHOTO_PICK code as the gallery path, so the result looks the same to the activity.
        Intent wrapperIntent = Intent.createChooser(intent, null);
        try {
        	mActivity.startActivityForResult(wrapperIntent, PHOTO_PICK);
        } catch (ActivityNotFoundException e) {
        	return true;
        }
        return false;
    }
    /**
     * End of the chain: it only shows a toast and returns false, so the && in openPhotos stops
     * here.
     */
    private boolean openPhotosFinal() {
    	Toast.makeText(mContext, "您的系统没有文件浏览器或则相册支持,请安装！", 1500).show();
        return false;
    }
}
