/*
 * Shows the user's score history as a paged list. The first page comes from the URL passed in the
 * "record" extra. Later pages follow the "next" link of the page before, and each one's records
 * are appended to one shared JSONArray that is pushed whole into the adapter. hasMore and nextUrl
 * carry the paging state between ajaxData, ajaxNext and onLoadMore. Once an empty page is seen,
 * or a pull-up follows a page without a next link, the footer shows a no-more-data message.
 */
package com.melnoro.tonghua.activity;

import android.os.Bundle;
import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.adapter.ScoreSelfPageListAdapter;
import com.melnoro.tonghua.callback.AjaxCallBackWithToken;
import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.framework.MsgDef;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.UICore;
import com.melnoro.tonghua.view.ScoreSlefHeaderView;
import com.melnoro.tonghua.view.XListView;
import com.melnoro.tonghua.view.XListViewFooter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoreSelfActivity extends BaseActivity implements ToptitleView.OnTitleViewClickListenr, XListView.IXListViewListener {

    private ToptitleView mTopTitle;
    private ScoreSelfPageListAdapter adapter;

    private ScoreSlefHeaderView headerView;
    private XListView   scoreSlefListView;
    /**
     * Holds every record loaded so far. The first page sets it and later pages are appended into
     * it, so the adapter is always given the full list.
     */
    private JSONArray   jsonArray;
    private String		recordUrl;
    /**
     * The "next" link from the newest page; ajaxNext overwrites it with each response.
     */
    private String      nextUrl;
    /**
     * Starts true and only ever goes false, when a page comes back with no records or no next
     * link. After that, onLoadMore only shows the end-of-list footer.
     */
    private boolean   hasMore = true;
    private String    TAG = "ScoreSelfActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupView();

    }

    /**
     * 初始化页面数据 和 控件
     */
    private void setupView() {
        setContentView(R.layout.score_self_page);

        // The first page URL comes from ScoreActivity under the key "record".
        recordUrl = getIntent().getStringExtra("record");

        mTopTitle = (ToptitleView) findViewById(R.id.score_self_page_top_title);
        mTopTitle.hideRightMenu();
        mTopTitle.setLeftMenuResource(R.drawable.ic_back_selector);
        mTopTitle.setTopTilteImage(R.drawable.score_self_page_title_image);
        mTopTitle.setOnTitleViewClickListener(this);

        scoreSlefListView = (XListView) findViewById(R.id.score_self_page_list);

        adapter			 = new ScoreSelfPageListAdapter(this);
        headerView = new ScoreSlefHeaderView(this);
        // The header view is added before setAdapter.
        scoreSlefListView.addHeaderView(headerView);
        // Both pull directions are on; pull-up calls onLoadMore through the listener set on the
        // next line.
        scoreSlefListView.setPullLoadEnable(true);
        scoreSlefListView.setPullRefreshEnable(true);
        scoreSlefListView.setXListViewListener(this);
        scoreSlefListView.setAdapter(adapter);

        ajaxData();
    }

    private void ajaxData() {

        // Uses the token-aware callback for the first page, which lets the callback check UICore's
        // token state after super.callback runs.
        aq.ajax(recordUrl, JSONObject.class, new AjaxCallBackWithToken<JSONObject>() {

            @Override
            public void callback(String url, JSONObject object , AjaxStatus status) {
                super.callback(url, object, status);
                // When UICore reports this token state, the response is not parsed and
                // TApi.handleMessage(TOKEN_IS_DUED, null) is called instead.
                if(UICore.getInstance().isTokenState()) {
                    TApi.getInstance().handleMessage(MsgDef.TOKEN_IS_DUED, null);
                } else {
                    JSONArray links = JSONUtil.getJsonArray(object, "links");
                    nextUrl = JSONUtil.getHrefByRel(links, "next");
                    hasMore = nextUrl != null;
                    Log.i(TAG, "nextUrl = " + nextUrl);

                    jsonArray = JSONUtil.getJsonArray(object, "records");
                    // An empty first page means there is no history. hasMore is cleared before
                    // calling onLoadMore, so that call takes the footer branch and does not make
                    // another request.
                    if(jsonArray != null && jsonArray.length() > 0) {
                        adapter.setData(jsonArray);
                    } else {
                        hasMore = false;
                        onLoadMore();
                    }

                }

            }
        }.cookie("token", UICore.getInstance().getToken()));

    }

    @Override
    public void onLeftBtnClck() {
        openActivity(ScoreActivity.class);
    }

    @Override
    public void onRightBtnClick() {

    }

    @Override
    public void onRefresh() {

    }

    /**
     * Called by the list on pull-up and also from this class once hasMore turns false. Because
     * hasMore is cleared before those calls, the else branch runs and this does not recurse.
     */
    @Override
    public void onLoadMore() {
        if(hasMore){
            ajaxNext();
        }else{
            // Tells the footer that the list has ended, using the footer's state code and a
            // no-more-data message.
            scoreSlefListView.getFooterView().setState(XListViewFooter.STATE_NO_MORE,"没有更多积分数据");
            onLoadFinish();
        }
    }

    private void ajaxNext() {
        // This request uses a plain AjaxCallback with the same token cookie, so no token-state
        // check is made for later pages.
        aq.ajax(nextUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject object, AjaxStatus status) {
                Log.i(TAG, "url == " + url);
                Log.i(TAG, "object = " + object);
                if(object != null) {
                    JSONArray currentArrays = JSONUtil.getJsonArray(object, "records");
                    JSONArray links = JSONUtil.getJsonArrays(object, "links");
                    // Reads the next link before the records are checked, so an empty last page
                    // still replaces nextUrl; a page without one is the last.
                    nextUrl = JSONUtil.getHrefByRel(links, "next");
                    hasMore = nextUrl != null;
                    if(currentArrays != null && currentArrays.length() > 0) {
                        // Appends this page into the shared jsonArray, then resets the adapter
                        // with the whole array. For example, 10 records already loaded plus a page
                        // of 10 gives the adapter 20.
                        JSONUtil.append(jsonArray, currentArrays);
                        Log.i(TAG, "currentArrays = " + currentArrays.length());
                        Log.i(TAG, "jsonArray = " + jsonArray.length());
                        adapter.setData(jsonArray);
                        onLoadFinish();
                    } else {
                        // An empty page ends paging: the flag is cleared and onLoadMore then shows
                        // the end-of-list footer and stops the indicators.
                        hasMore = false;
                        onLoadMore();
                    }
                } else {
                    // A failed page stops the indicator, so a new pull-up asks for it again.
                    UICore.getInstance().showToast(ScoreSelfActivity.this, "你的网络不给力!");
                    onLoadFinish();
                }
            }
        }.cookie("token",UICore.getInstance().getToken()));

    }

    /**
     * Stops both the refresh and load-more indicators, because one pull-up can leave either of
     * them running.
     */
    private void onLoadFinish() {
        scoreSlefListView.stopRefresh();
        scoreSlefListView.stopLoadMore();
    }

}
