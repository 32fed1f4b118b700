/*
 * Shows a paged list of timeline items for one tag, loaded as JSON with a token cookie. ajax
 * fetches the first page from tagUrl and stores the first and next links in fields and in
 * TongHuaUtil's static fields. Pull-to-refresh runs ajaxPrevious from the first link, and
 * load-more runs ajaxNext from the next link; each takes fresh links from its response. jsonArrays
 * holds the items given to the adapter, and item clicks read their hrefs from it. hasMore decides
 * whether onLoadMore fetches another page or marks the footer as having no more. A registered
 * message observer reloads after a delete and adds a newly published item.
 */
package com.melnoro.tonghua.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.baidu.mobstat.StatService;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.activity.MainActivity;
import com.melnoro.tonghua.activity.TimelineDetailItemActivity;
import com.melnoro.tonghua.adapter.PhotoMenuAdapter;
import com.melnoro.tonghua.adapter.TagPageAdapter;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.framework.ImMsgDispatch;
import com.melnoro.tonghua.framework.MsgDef;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.ui.FlipperLayout;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.Tlog;
import com.melnoro.tonghua.util.TongHuaUtil;
import com.melnoro.tonghua.util.UICore;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own title-bar, list refresh and load-more, scroll and item-click listener, so the
 * callbacks below are driven by the list and title view.
 */
public class TagPageView extends BaseView implements ToptitleView.OnTitleViewClickListenr,
        XListView.IXListViewListener, AbsListView.OnScrollListener, View.OnClickListener,
        AdapterView.OnItemClickListener {
    private static final String TAG = "TagPageView";

    public static final int OPEN_CAMERA = 0;
    public static final int PHOTO_PICK = 1;

    private ToptitleView mToptitleView;
    private FlipperLayout.OnOpenListener mOpenListener;

    private TagPageAdapter tagPageAdapter;
    private XListView timelineList;
    /**
     * Items last passed to the adapter; it stays null until the first response sets it, and
     * onItemClick reads hrefs from it.
     */
    private JSONArray jsonArrays;

    /**
     * Paging links come from the "links" array of the latest response; when a field is empty,
     * ajaxPrevious and ajaxNext fall back to the static copies in TongHuaUtil that ajax last
     * wrote.
     */
    private String firstTagUrl;
    private String nextTagUrl;
    private String tagUrl;
    private String tagNameStr;
    private PhotoMenuAdapter photoAdapter;
    private List<String> menuItems;
    /**
     * Starts true. It becomes false when a page comes back empty, or when a non-empty page has no
     * next link; onRefresh sets it true again.
     */
    private boolean hasMore = true;
    private ProgressBar loadBar;

    /**
     * Each constructor creates menuItems before calling setUpViews, which adds the two menu
     * entries to it; the first two constructors leave tagUrl and tagNameStr unset.
     */
    public TagPageView(Context context) {
        super(context);
        menuItems = new ArrayList<String>();
        setUpViews();
    }

    public TagPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        menuItems = new ArrayList<String>();
        setUpViews();
    }

    public TagPageView(Context context, String tagUrl) {
        super(context);
        this.tagUrl = tagUrl;
        menuItems = new ArrayList<String>();
        setUpViews();
    }

    public TagPageView(Context context, String tagUrl, String tagNameStr) {
        super(context);
        this.tagUrl = tagUrl;
        this.tagNameStr = tagNameStr;
        menuItems = new ArrayList<String>();
        setUpViews();
    }

    /**
     * Inflates the layout, builds the photo menu adapter from the two entries, and sets the title
     * with a back icon and no right menu. It then wires the list and starts the first request.
     */
    private void setUpViews() {
        setContentView(R.layout.tag_page_view);
        menuItems.add("拍照");
        menuItems.add("本地相册");
        photoAdapter = new PhotoMenuAdapter(mActivity, menuItems);
        mToptitleView = (ToptitleView) findViewById(R.id.tagpage_top_title);

        mToptitleView.hideTopTilteImage();
        mToptitleView.setLeftMenuResource(R.drawable.ic_back_selector);
        mToptitleView.hideRightMenu();
        mToptitleView.setTopTitle(tagNameStr);
        mToptitleView.setOnTitleViewClickListener(this);

        timelineList = (XListView) findViewById(R.id.tagpage_list);

        // The list stays hidden behind the progress bar until ajax's first page has come.
        timelineList.setVisibility(View.GONE);
        loadBar = (ProgressBar) findViewById(R.id.tagpage_load_progressbar);
        loadBar.setVisibility(View.VISIBLE);

        timelineList.setPullLoadEnable(true);
        timelineList.setPullRefreshEnable(true);
        timelineList.setXListViewListener(this);
        timelineList.setOnItemClickListener(this);
        tagPageAdapter = new TagPageAdapter(mContext);
        timelineList.setAdapter(tagPageAdapter);
        ajax();
        // The observer is registered after the first request, so PUBLISH_SUCCESS and
        // DELETE_ITEM_SUCCESS can reach this view from then on.
        UICore.getInstance().registerObserver(dispatch);
        // The observer lives as long as the activity: another page taking this one's place keeps it.
        unRegisterObserverOnDestroy(dispatch);
    }

    public void setOnOpenListener(FlipperLayout.OnOpenListener openListener) {
        mOpenListener = openListener;
    }

    @Override
    public void onLeftBtnClck() {
        // 返回
        Intent intent = new Intent(mContext, MainActivity.class);
        // The back button opens MainActivity with a plain Intent; the current activity is not
        // finished here.
        mActivity.startActivity(intent);
    }

    /**
     * Builds a new PhotoMenuDialog with the shared photoAdapter on each call, so the dialog lists
     * the two entries added in setUpViews.
     */
    public void showPhotoMenu(Activity activity) {
        PhotoMenuDialog dialog = new PhotoMenuDialog(activity, R.style.photoDialogTheme, photoAdapter);
        dialog.show();
    }

    @Override
    public void onRightBtnClick() {
        // Both analytics services record the camera event before the login check; a visitor who is
        // not logged in is sent to login instead of the photo menu.
        StatService.onEvent(mActivity, "camera", "pass", 1);
        MobclickAgent.onEvent(mActivity, "camera");
        if (TApi.getInstance().isNotLogin()) {
            goToLoginActivityinVisit();
        } else {
            showPhotoMenu(mActivity);
        }
    }

    /**
     * Refetches from the first link. The response's items are passed to JSONUtil.append together
     * with the current jsonArrays, then shown and kept as jsonArrays. If the page has no items,
     * onLoadMore runs, and since onRefresh has just set hasMore to true, it goes on to ajaxNext
     * with the next link from this response.
     */
    private void ajaxPrevious() {
        if (TextUtils.isEmpty(firstTagUrl)) {
            firstTagUrl = TongHuaUtil.firstTagUrl;
        }
        mAq.ajax(firstTagUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
                JSONArray links = JSONUtil.getJsonArrays(object, "links");
                firstTagUrl = JSONUtil.getHrefByRel(links, "first");
                nextTagUrl = JSONUtil.getHrefByRel(links, "next");
                JSONArray arrays = JSONUtil.getJsonArrays(object, "items");
                if (arrays == null || arrays.length() <= 0) {
                    onLoadMore();
                    return;
                }
                JSONUtil.append(arrays, jsonArrays);
                tagPageAdapter.setData(arrays);
                jsonArrays = arrays;
                // A page without a next link is the last one.
                hasMore = !TextUtils.isEmpty(nextTagUrl);
                onLoadFinish();
            }
        }.cookie("token", UICore.getInstance().getToken()));
    }

    /**
     * Loads the first page from tagUrl. This is the only request that writes its links to
     * TongHuaUtil, and the only one that swaps the progress bar for the list, on both the empty
     * and the filled path.
     */
    public void ajax() {
        mAq.ajax(tagUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
                jsonArrays = JSONUtil.getJsonArray(object, "items");
                JSONArray links = JSONUtil.getJsonArrays(object, "links");
                firstTagUrl = JSONUtil.getHrefByRel(links, "first");
                TongHuaUtil.firstTagUrl = firstTagUrl;
                nextTagUrl = JSONUtil.getHrefByRel(links, "next");
                TongHuaUtil.nextTagUrl = nextTagUrl;
                // With no items on the first page, paging stops and onLoadMore only closes the
                // loading state. The empty (or failed) list then replaces the progress bar.
                if (jsonArrays == null || jsonArrays.length() <= 0) {
                    hasMore = false;
                    onLoadMore();
                    loadBar.setVisibility(View.GONE);
                    timelineList.setVisibility(View.VISIBLE);
                    return;
                }
                tagPageAdapter.setData(jsonArrays);
                // A reload (DELETE_ITEM_SUCCESS) pages again after an earlier end, as far as the
                // next links go.
                hasMore = !TextUtils.isEmpty(nextTagUrl);
                // Resetting the footer clears a STATE_NO_MORE left over from an earlier end of
                // paging.
                timelineList.getFooterView().setState(XListViewFooter.STATE_RESET, "");
                onLoadFinish();
                loadBar.setVisibility(View.GONE);
                timelineList.setVisibility(View.VISIBLE);
            }
        }.cookie("token", UICore.getInstance().getToken()));
    }

    /**
     * Loads the page at the next link. On an empty page, hasMore goes false and onLoadMore then
     * only marks the footer STATE_NO_MORE and stops the indicators. For example, with pages A
     * (next B), B (next C) and C (no next link), after C hasMore is false, so the next pull-up
     * shows no-more without a request.
     */
    public void ajaxNext() {
        if (TextUtils.isEmpty(nextTagUrl)) {
            nextTagUrl = TongHuaUtil.nextTagUrl;
        }
        mAq.ajax(nextTagUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
                JSONArray links = JSONUtil.getJsonArrays(object, "links");
                nextTagUrl = JSONUtil.getHrefByRel(links, "next");
                // firstTagUrl is also overwritten from each next page's links, so a later refresh
                // starts from whatever first link that page reported.
                firstTagUrl = JSONUtil.getHrefByRel(links, "first");
                JSONArray arrays = JSONUtil.getJsonArrays(object, "items");
                if (arrays == null || arrays.length() <= 0) {
                    hasMore = false;
                    onLoadMore();
                    return;
                }
                // The adapter is then given jsonArrays itself, not just the new page, so clicks
                // and the shown rows read the same array.
                JSONUtil.append(jsonArrays, arrays);

                int i = 0;
                if (i < jsonArrays.length()) {
                    JSONObject obj = JSONUtil.getJsonObjByIndex(jsonArrays, i);
                    System.out.println("item id = " + obj);
                }
                tagPageAdapter.setData(jsonArrays);
                // A page without a next link is the last one.
                hasMore = !TextUtils.isEmpty(nextTagUrl);
                onLoadFinish();
            }
        }.cookie("token", UICore.getInstance().getToken()));
    }

    /**
     * Stops both the header refresh and the footer load-more indicators, whichever is running, and
     * stamps the header with the current time in 24-hour form, e.g. 14:05:09, using the default
     * locale.
     */
    public void onLoadFinish() {

        timelineList.stopRefresh();
        timelineList.stopLoadMore();
        DateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String time = sdf.format(new Date());
        timelineList.setRefreshTime(time);

    }

    /**
     * Re-enables paging and clears the footer before refetching, so an earlier end of paging does
     * not block load-more after a refresh.
     */
    @Override
    public void onRefresh() {
        hasMore = true;
        timelineList.getFooterView().setState(XListViewFooter.STATE_RESET, "");
        ajaxPrevious();
    }

    /**
     * Called by the list on pull-up and by the callbacks on an empty page. With hasMore false it
     * makes no request and only shows the no-more footer, which is how empty responses end the
     * loading state.
     */
    @Override
    public void onLoadMore() {
        if (hasMore) {
            ajaxNext();
            return;
        }
        timelineList.getFooterView().setState(XListViewFooter.STATE_NO_MORE, "");
        onLoadFinish();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Runs on every scroll callback; onScrollStateChanged clears the flag once the list goes
        // idle.
        tagPageAdapter.setScrolling(true);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            tagPageAdapter.setScrolling(false);
            // Only child views currently attached are visited, so a row scrolled in later is
            // handled the next time the list goes idle.
            int viewCount = view.getChildCount();
            for (int i = 0; i < viewCount; i++) {
                View childView = view.getChildAt(i);
                if (childView instanceof HomePageListItem) {
                    HomePageListItem itemView = (HomePageListItem) childView;
                    // The tag marks a child whose images were already requested, so
                    // loadImageWay(UN_SCROLL_LOAD_IMG) runs once per child view rather than on every
                    // idle.
                    if (itemView.getTag() == null) {
                        itemView.loadImageWay(MsgDef.UN_SCROLL_LOAD_IMG);
                        itemView.setTag("tag");
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            default:
                break;
        }
    }

    /**
     * The observer registered in setUpViews. It returns null for every message and acts only on
     * the two codes below.
     */
    private ImMsgDispatch dispatch = new ImMsgDispatch() {

        @Override
        public Bundle handleImMsg(Message msg) {
            switch (msg.what) {
                // DELETE_ITEM_SUCCESS reloads from tagUrl, which replaces jsonArrays and both
                // paging links.
                case MsgDef.DELETE_ITEM_SUCCESS:
                    ajax();
                    break;
                case MsgDef.PUBLISH_SUCCESS:
                    // msg.obj is cast to JSONObject, so PUBLISH_SUCCESS must carry the published
                    // item as a JSONObject. The result of JSONUtil.appendTop replaces jsonArrays,
                    // and the list jumps to the top.
                    JSONObject obj = (JSONObject) msg.obj;
                    jsonArrays = JSONUtil.appendTop(obj, jsonArrays);
                    tagPageAdapter.setData(jsonArrays);
                    Tlog.info(TAG, "" + obj);
                    timelineList.setSelection(0);
                    break;
                default:
                    break;
            }
            return null;
        }
    };

    /**
     * Shows the header's refreshing state and jumps to the top; it does nothing while timelineList
     * is null, and timelineList is only set in setUpViews.
     */
    public void scrollToRefresh() {
        if (timelineList != null) {
            timelineList.showHeaderRefreshing();
            timelineList.setSelection(0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StatService.onEvent(mActivity, "go_detail", "pass", 1);
        MobclickAgent.onEvent(mActivity, "go_detail");
        Intent intent = new Intent(mContext, TimelineDetailItemActivity.class);
        // Hrefs are rebuilt from all of jsonArrays on every click. For example, a tap on the first
        // item arrives as position 1 and opens hrefs.get(0).
        ArrayList<String> hrefs = getHrefs(jsonArrays);
        // position is offset by one for the list header
        intent.putExtra("href", hrefs.get(position - 1));
        mActivity.startActivity(intent);
    }

    /**
     * Collects the href of each item's "item" link in array order, one entry per item, so an index
     * here matches the same index in jsonArrays.
     */
    private ArrayList<String> getHrefs(JSONArray jsonArray) {
        ArrayList<String> hrefs = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = JSONUtil.getJsonObjByIndex(jsonArray, i);
            JSONArray links = JSONUtil.getJsonArrays(obj, "links");
            String href = JSONUtil.getHrefByRel(links, "item");
            hrefs.add(href);
        }
        return hrefs;
    }
}
