/*
 * Shows one "today" cover picture from a JSON entry, loaded at screen width with rounded corners
 * and a default picture until it arrives. ajaxData also stores the entry's type, topic image URL,
 * topic page URL and "link" value through setters, so callers can read them back with the getters.
 * ajaxData must run before the getters return anything.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.util.DensityUtil;
import com.melnoro.tonghua.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class TodayImgListItem extends BaseView implements FitImageView.OnAutoFitReadyListener {

    private ImageView mImag;

    /**
     * Cover width and height from the JSON "cover" object.
     */
    private int mWidth;

    private String todayImageUrl;

    private int mHeight;

    private String baiduUrlORTongHuaUrl;

    private String topicImageUrl;

    private String topicPageUrl;

    private String topicType;

    public TodayImgListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpViews();
    }

    public TodayImgListItem(Context context) {
        super(context);
        setUpViews();
    }

    private void setUpViews() {
        setContentView(R.layout.today_img_list);
        mImag = (ImageView) findViewById(R.id.today_topic__img);

    }

    /**
     * Parses the entry, stores its URLs and type, then starts loading the cover image.
     */
    public void ajaxData(JSONObject object) {
        String type = JSONUtil.getString(object, "type");
        this.setTopicType(type);
        JSONObject coverObject = JSONUtil.getJsonObject(object, "cover");
        todayImageUrl = JSONUtil.getString(coverObject, "src");
        mWidth = JSONUtil.getInt(coverObject, "width");
        mHeight = JSONUtil.getInt(coverObject, "height");
        JSONObject image = JSONUtil.getJsonObject(object, "image");
        // These locals shadow the fields with the same names, so the setters are what actually
        // store the values.
        String topicImageUrl = JSONUtil.getString(image, "src");
        this.setTopicImageUrl(topicImageUrl);
        JSONArray links = JSONUtil.getJsonArray(object, "links");
        // 获取跳转路径
        String topicPageUrl = JSONUtil.getHrefByRel(links, "topic");
        this.setTopicPageUrl(topicPageUrl);
        // 获取跳转baidu路径或者TongHua路径
        String baiduUrlORTongHuaUrl = JSONUtil.getString(object, "link");
        this.setBaiduUrlORTongHuaUrl(baiduUrlORTongHuaUrl);

        loadImg(mImag, todayImageUrl);
    }

    /**
     * Requests the image from AQuery with the memory cache off and the file cache on, downsampled
     * to the screen width, with today_default_pic as the fallback. The custom callback replaces
     * the default image setting. It rounds the bitmap with cornerBitmap (argument 15) and then
     * puts it on the view.
     */
    private void loadImg(ImageView imageView, String imagePath) {
        int screenWidth = DensityUtil.getScreenWidth();
        BitmapAjaxCallback roundedCornerCallback = new BitmapAjaxCallback() {
            @Override
            protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                Bitmap rounded = TodayImgListItem.cornerBitmap(bm, 15);
                iv.setImageBitmap(rounded);
            }
        };
        AQuery aq = mAq.id(imageView);
        aq.image(imagePath, false, true, screenWidth, R.drawable.today_default_pic,
                roundedCornerCallback);
    }

    /**
     * Empty, so a fit-ready event has no effect on this view.
     */
    @Override
    public void onAutoFitReady() {

    }

    public String getTopicImageUrl() {
        return topicImageUrl;
    }

    public void setTopicImageUrl(String topicImageUrl) {
        this.topicImageUrl = topicImageUrl;
    }

    public String getTopicPageUrl() {
        return topicPageUrl;
    }

    public void setTopicPageUrl(String topicPageUrl) {
        this.topicPageUrl = topicPageUrl;
    }

    public String getBaiduUrlORTongHuaUrl() {
        return baiduUrlORTongHuaUrl;
    }

    public void setBaiduUrlORTongHuaUrl(String baiduUrlORTongHuaUrl) {
        this.baiduUrlORTongHuaUrl = baiduUrlORTongHuaUrl;
    }

    public String getTopicType() {
        return topicType;
    }

    public void setTopicType(String topicType) {
        this.topicType = topicType;
    }
}
