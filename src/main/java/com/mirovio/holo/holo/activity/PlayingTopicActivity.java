/*
 * Shows one topic's shared posts in a pull-to-refresh list with the topic's image and text as a
 * header, paged in tens from a POST endpoint. onCreate reads the topic title and user id from the
 * intent, then starts the first load if the network is up. Each load runs LoadShareTask, which
 * appends parsed shares to the shared list in onPostExecute and, when an image URL came back,
 * starts ImageLoadThread to fetch the header bitmap. Pull-down resets paging and clears the list.
 * Pull-up asks for the next page after the last loaded share's ID.
 */
package com.mirovio.holo.holo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.activity.adapter.PlayingShareAdapter;
import com.mirovio.holo.holo.bean.PlayingShareBean;
import com.mirovio.holo.holo.camera.CameraActivity;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.view.LoadingDialog;
import com.mirovio.holo.holo.view.TryChooseDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayingTopicActivity extends BaseActivity implements Callbacks.StringCallback{

    private ImageView backButton;
    private ImageView publishButton;
    private TextView titleText;
    private ImageView topicImageView;
    private TextView topicTextView;
    private PullToRefreshListView listView;
    private PlayingShareAdapter adapter;
    /**
     * Accumulates every page loaded since the last pull-down; the adapter is handed this same list
     * after each load.
     */
    private List<PlayingShareBean> shares;
    /**
     * 1-based page counter; page 1 also selects request Type "1", later pages Type "2".
     */
    private int pageIndex = 1;
    private String userId;
    /**
     * ID of the last share already shown, sent as the paging cursor; null for a fresh first page.
     */
    private String shareId;
    private String title;
    private String topicImageUrl;
    private String topicContent;
    private RelativeLayout unconnectLayout;
    private LoadingDialog loadingDialog;
    private TextView tipsText;
    /**
     * Set by onResult and used later by onRequestPermissionsResult, so a permission result only
     * acts after onResult has stored a helper.
     */
    TryChooseDialog permissionHelper;
    /**
     * Reused only for the analytics event in initDialog; loadData builds its own local map of the
     * same name.
     */
    private HashMap<String, String> params = new HashMap<String, String>();

    /**
     * Only the first requested permission is checked; an empty grantResults counts as not
     * granted.
     */
    private boolean isGranted(int[] grantResults){
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResult(String data){
        // The adapter reports back through this callback because initViews sets it as
        // productListener. The helper returned by startFit is kept so a later permission grant can
        // resume its camera or album action.
        permissionHelper = FitActivity.startFit(data, PlayingTopicActivity.this, this);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 resumes the multi-image camera, 2 the single-image one and 3 the album.
        // A denial does nothing.
        if (requestCode == 1) {
            if(isGranted(grantResults))
                permissionHelper.openMultiCamera();
        } else if(requestCode == 2){
            if(isGranted(grantResults))
                permissionHelper.openSingleCamera();
        } else if(requestCode == 3){
            if(isGranted(grantResults)){
                permissionHelper.openAlbum();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playing_topic);
        // Must run before initViews, which puts the title read here into the header and passes
        // userId to the adapter.
        initDialog();
        initViews();
        initListeners();

        // The list stays hidden until a load returns at least one share. Without network only the
        // unconnected layout shows and no request is made.
        listView.setVisibility(View.GONE);
        if(!ApiClient.isNetworkAvailable(this)){
            unconnectLayout.setVisibility(View.VISIBLE);
        } else {
            loadingDialog = LoadingDialog.showWithText(PlayingTopicActivity.this, "加载中...", R.style.CustomProgressDialog);
            loadingDialog.setCancelable(true);
            loadData();
        }
    }

    private void initDialog(){
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        userId = intent.getStringExtra("userId");
        shares = new ArrayList<PlayingShareBean>();
        params.clear();
        // Sends a "lookover_topic" analytics event tagged with the topic title.
        params.put("topic", title);
        HoloUtils.reportUmengEvent(this, "lookover_topic", params);
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_back_topic_playing);
        titleText = (TextView) findViewById(R.id.tv_title_topic_playing);
        titleText.setText(title);
        publishButton = (ImageView) findViewById(R.id.iv_publish_topic_playing);
        topicImageView = (ImageView) findViewById(R.id.iv_topic_playing);
        topicTextView = (TextView) findViewById(R.id.tv_topic_playing);
        listView = (PullToRefreshListView) findViewById(R.id.ptrlv_topic_playing);
        // BOTH turns on pull-down (onPullDownToRefresh) and pull-up (onPullUpToRefresh) for the
        // same list.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新数据");
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载数据");
        listView.getLoadingLayoutProxy(true, true).setRefreshingLabel("加载中");
        listView.getLoadingLayoutProxy(true, true).setReleaseLabel("松手加载数据");
        adapter = new PlayingShareAdapter(PlayingTopicActivity.this, userId);
        adapter.productListener = this;
        adapter.setOpenTopic(false);
        listView.setAdapter(adapter);
        unconnectLayout = (RelativeLayout) findViewById(R.id.unconnect_topic_playing);
    }

    private void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login state comes from the KEY_IS_LOGIN flag in shared preferences and
                // defaults to not logged in.
                SharedPreferences pref = PlayingTopicActivity.this
                        .getSharedPreferences(AppConstants.PREF_NAME,
                                Context.MODE_PRIVATE);
                boolean isLogin = pref.getBoolean(AppConstants.KEY_IS_LOGIN, false);
                if (isLogin) {
                    Intent intent = new Intent(PlayingTopicActivity.this, CameraActivity.class);
                    // A logged-in user goes to the camera with the topic attached. Anyone else is
                    // sent to login, tagged with this activity's name.
                    intent.putExtra(AppConstants.EXTRA_ACTION, "submitShareWithTopic");
                    intent.putExtra("topic", title);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(PlayingTopicActivity.this,
                            LoginActivity.class);
                    intent.putExtra("fromActivity", "PlayingTopicActivity");
                    startActivity(intent);
                }
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                // 刷新最新
                pageIndex = 1;
                shareId = null;
                // Clearing the list here lets onPostExecute's addAll rebuild it from the first
                // page instead of appending duplicates.
                shares.clear();
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                // 查看历史
                pageIndex++;
                // Uses the newest-loaded, last item as the cursor. With 10 shares loaded,
                // pageIndex becomes 2 and ShareId is the 10th share's ID.
                shareId = shares.get(shares.size() -1).getID();
                loadData();
            }
        });
    }

    private void loadData() {
        Map<String, String> params = new HashMap<>();
        params.put("PageIndex", pageIndex + "");
        params.put("PageSize", "10");
        params.put("UserNumber", userId);
        params.put("Query", "1");
        // Example: a pull-down sends PageIndex 1, Type 1 and a null ShareId; the first pull-up
        // sends PageIndex 2, Type 2 and the last share's ID.
        params.put("Type", pageIndex == 1 ? "1" : "2");
        params.put("ShareId", shareId);
        params.put("Topic", title);
        new LoadShareTask(PlayingTopicActivity.this).execute(params);
    }

    private class LoadShareTask extends AsyncTask<Map<String, String>, Void, Void> {
        private Context context;
        private String url;
        private List<PlayingShareBean> loadedShares;

        public LoadShareTask(Context context) {
            this.context = context;
            url = AppConstants.BASE_URL + "share/?sns";
        }

        @Override
        protected Void doInBackground(Map<String, String>... params) {
            // Runs off the main thread; the response is decoded here and the "Content" object is
            // picked apart in the steps below.
            ApiClient.ApiResponse response = ApiClient.request(context, url, "POST", params[0]);
            String json = null;
            try {
                // If reading or decoding throws, json stays null and is still passed to the parser
                // below, so the outcome then depends on how HoloJsonParser handles null.
                json = ResponseDecoder.decode(ApiClient.readResponseBody(response));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // These activity fields are written on the background thread and read in onPostExecute
            // after this method returns.
            topicImageUrl = HoloJsonParser.getJsonString(
                    HoloJsonParser.getJsonString(json, "Content"), "TopicImage");
            topicContent = HoloJsonParser.getJsonString(
                    HoloJsonParser.getJsonString(json, "Content"), "TopicContent");
            String sharesJson = HoloJsonParser.getJsonString(
                    HoloJsonParser.getJsonString(json, "Content"), "Shares");
            List<PlayingShareBean> tmpList = HoloJsonParser.parsePlayingShares(sharesJson);
            loadedShares = tmpList;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Closes the dialog opened in onCreate after every load, including loads started by
            // pulling.
            loadingDialog.cancel();
            if (loadedShares != null) {
                // A null parse result adds nothing, so a failed page leaves already loaded shares
                // in place.
                shares.addAll(loadedShares);
            }
            // With nothing loaded at all, the unconnected layout is reused with its tips text
            // replaced by an empty-result message.
            if (shares != null && shares.size() > 0) {
                unconnectLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                adapter.setShareList(shares);
                listView.onRefreshComplete();
            } else {
                listView.setVisibility(View.GONE);
                unconnectLayout.setVisibility(View.VISIBLE);
                tipsText = (TextView) unconnectLayout
                        .findViewById(R.id.tv_tips_link_network_failed);
                tipsText.setText("这里什么都没有");
            }
            if (topicImageUrl != null && !topicImageUrl.isEmpty()) {
                // The bitmap is fetched on its own thread so the network call stays off the main
                // thread.
                new ImageLoadThread().start();
            }
            if (topicContent != null && !topicContent.isEmpty()) {
                adapter.setHeaderText(topicContent);
            }
        }
    }

    private class ImageLoadThread extends Thread{
        private final Activity activity = PlayingTopicActivity.this;
        /**
         * Captures the URL when the thread is created, so a later load overwriting topicImageUrl
         * does not change which image this thread fetches.
         */
        private final String imageUrl = topicImageUrl;
        private Bitmap bitmap;

        @Override
        public void run(){
            bitmap = HoloUtils.loadBitmapFromUrl(imageUrl);
            updateView();
        }

        public void updateView() {
            // Views may only be touched on the main thread, so the downloaded bitmap is posted
            // there before the adapter gets it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setHeaderBitmap(bitmap);
                }
            });
        }
    }
}
