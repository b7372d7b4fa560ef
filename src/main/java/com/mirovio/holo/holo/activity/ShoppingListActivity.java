/*
 * Shows a pull-to-refresh list of glasses items that GlassesLoader fetches page by page and
 * reports back through the handler's message codes. Intent extras pick one of two layouts: a
 * search layout with an editable query and a filter button, or a title-bar layout showing the shop
 * name or the filter text. Searching, pulling down and pulling up all call the loader with the
 * current filter and page number, and the results collect in items, which the adapter displays. A
 * string result from the adapter starts a fit dialog, which later permission results then drive.
 */
package com.mirovio.holo.holo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.activity.adapter.ShoppingListAdapter;
import com.mirovio.holo.holo.activity.content.GlassesLoader;
import com.mirovio.holo.holo.bean.GlassResourceManager;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.ShareData;
import com.mirovio.holo.holo.helper.callback.CompleteCallback;
import com.mirovio.holo.holo.view.LoadingDialog;
import com.mirovio.holo.holo.view.TryChooseDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Set as the adapter's itemActionListener in initViews, so the adapter's string results reach
 * onResult.
 */
public class ShoppingListActivity extends BaseActivity implements Callbacks.StringCallback {

    private PullToRefreshListView refreshListView;
    private ImageView backButton;
    private TextView filterView;
    public LoadingDialog loadingDialog;
    private boolean isFilter;
    private EditText searchEdit;
    private boolean isShop;
    private String headerImage;
    private String headerContent;
    /**
     * The list the adapter shows. A search clears it, a pull-down replaces it, and handler message
     * 1 appends each loaded page to it.
     */
    private List<GlassResourceManager> items;
    private ShoppingListAdapter adapter;
    /**
     * One-based page number sent to the loader. Pull-up raises it by one; a search or a pull-down
     * resets it to 1.
     */
    private int page = 1;
    /**
     * Starts as the "filter" extra and is replaced by each non-empty search text.
     */
    private String filter;
    private Context context = this;
    private RelativeLayout unconnectedLayout;
    private String displayName;
    /**
     * Reused for every search report; it is cleared first so it only ever holds the "key" entry.
     */
    private HashMap<String,String> searchParams = new HashMap<>();

    /**
     * Built in onCreate around the handler, which it answers with message codes 0, 1 and 2.
     */
    private GlassesLoader dataLoader;

    /**
     * Only the first entry of grantResults is checked; an empty array counts as not granted.
     */
    private boolean isPermissionGranted(int[] grantResults) {
        // For example, {PERMISSION_GRANTED, PERMISSION_DENIED} gives true, because only index 0 is
        // read.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }

    @Override
    public void onResult(String result) {
        {
            // Kept in dialog2 so that onRequestPermissionsResult can open the camera or album on
            // this dialog.
            dialog2 =  FitActivity.startFit(result, this, this);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes directly without calling super.
        ShoppingListActivity.this.finish();
    }
    private void initViews() {
        if (isFilter) {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.titlebar_shoppinglist);
            rl.setVisibility(View.GONE);
            backButton = (ImageView) findViewById(R.id.iv_back_shopping_list);
            searchEdit = (EditText) findViewById(R.id.et_condition_shopping_list);
            searchEdit.setText(filter);
            searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Accepts the keyboard's send action or a hardware Enter key-down. The event
                    // is null for keyboard actions, so it is checked before use.
                    if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                        InputMethodManager imm2 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if(imm2.isActive()) imm2.toggleSoftInput(0,  InputMethodManager.HIDE_NOT_ALWAYS);
                        if (!v.getText().toString().isEmpty()) {
                            filter = v.getText().toString();
                            searchParams.clear();
                            searchParams.put("key", filter);
                            HoloUtils.reportUmengEvent(ShoppingListActivity.this, "mall_search_goods", searchParams);
                            // Searching restarts paging, so the first page of the new query is
                            // requested.
                            page = 1;
                            dataLoader.loadGlasses(ShoppingListActivity.this, isFilter, isShop, filter, page);
                            // Clearing here means the new query's first page is appended to an
                            // empty list when message 1 arrives.
                            items.clear();
                            adapter.setGoods(items);
                            return true;
                        }
                        Toast.makeText(ShoppingListActivity.this, "搜索内容不能为空", Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            });
            filterView = (TextView) findViewById(R.id.tv_shopping_list_filter);
            filterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaves a callback in shared state that finishes this activity when invoked,
                    // then opens the search screen.
                    ShareData.tertiaryPanel = new CompleteCallback() {
                        @Override
                        public void onComplete() {
                            ShoppingListActivity.this.finish();
                        }
                    };
                    Intent intent = new Intent(ShoppingListActivity.this, SearchGlassesActivity.class);
                            startActivity(intent);

                }
            });
        } else {
            // Without filter mode, the lower search bar is hidden. The title shows displayName for
            // a shop and the filter text otherwise.
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_shopping_list_below);
            rl.setVisibility(View.GONE);
            RelativeLayout rl1 = (RelativeLayout) findViewById(R.id.titlebar_shoppinglist);
            TextView titlebar = (TextView) rl1.findViewById(R.id.tv_title_titlebar_shopping);
            if (isShop) {
                titlebar.setText(displayName);
            } else {
                titlebar.setText(filter);
            }
            backButton = (ImageView) rl1.findViewById(R.id.iv_back_titlebar_shopping);
        }
        refreshListView = (PullToRefreshListView) findViewById(R.id.ptrlv_shopping_list);

        // Both directions are enabled: pulling down runs onPullDownToRefresh and pulling up runs
        // onPullUpToRefresh.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        refreshListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新数据");
        refreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载数据");
        refreshListView.getLoadingLayoutProxy(true, true).setRefreshingLabel("加载中");
        refreshListView.getLoadingLayoutProxy(true, true).setReleaseLabel("松手加载数据");
        ListView actualListView = refreshListView.getRefreshableView();
        adapter = new ShoppingListAdapter(this);
        adapter.itemActionListener = this;
        adapter.setGoods(items);
        adapter.setHeaderTexts(headerImage, headerContent);
        // items is still empty here, because pages only arrive later through the handler.
        adapter.setBitmaps(items);
        actualListView.setAdapter(adapter);
        this.unconnectedLayout = (RelativeLayout) this.findViewById(R.id.unconnect_shopping_list);
    }

    private void initDialog() {
        Intent intent = getIntent();
        isFilter = intent.getBooleanExtra("isFilter", false);
        isShop = intent.getBooleanExtra("isShop", false);
        filter = intent.getStringExtra("filter");
        displayName = intent.getStringExtra("displayName");
        headerImage = intent.getStringExtra("headerImage");
        headerContent = intent.getStringExtra("headerContent");
        // Asks for page 1 as soon as the extras are read. This is why onCreate builds dataLoader
        // before calling this method.
        dataLoader.loadGlasses(this, isFilter, isShop, filter, page);
        items = new ArrayList<GlassResourceManager>();

    }

    private void initListeners() {
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // 下拉刷新数据
                items = new ArrayList<>();
                // A fresh empty list goes to the adapter first, so page 1 replaces the old rows
                // instead of adding to them.
                adapter.setGoods(items);
                page = 1;
                dataLoader.loadGlasses(context, isFilter, isShop, filter, page);

            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // For example, after pages 1 and 2 have loaded, pulling up asks for page 3, and
                // its items are appended after the existing ones.
                page = page + 1;
                dataLoader.loadGlasses(context, isFilter, isShop, filter, page);

            }
        });
        if (isFilter) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

    }
    /**
     * Handles the loader's codes on the thread that created it: 0 shows the offline layout, 1
     * appends a loaded page, 2 loads photos in the background, and 3 refreshes the adapter once
     * those photos are ready.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            // Code 0 hides the list and shows the unconnected layout. It cancels the loading
            // dialog only if one was created.
            if (msg.what == 0) {
                if(loadingDialog != null) loadingDialog.cancel();
                refreshListView.setVisibility(View.GONE);
                unconnectedLayout.setVisibility(View.VISIBLE);
            }
            // Code 1 ends the refresh spinner and appends the loader's current page. A null or
            // empty page leaves the list unchanged.
            if (msg.what == 1) {

                loadingDialog.cancel();
                refreshListView.onRefreshComplete();
                List<GlassResourceManager> glassesList = dataLoader.getGlasses();
                if (glassesList != null && glassesList.size() != 0){
                    items.addAll(glassesList);
                    adapter.setGoods(items);

                }


            } else if(msg.what == 2) {
                // Copies the list so the worker thread walks a fixed set while the UI thread may
                // replace or extend items.
                final List<GlassResourceManager> snapshot = new ArrayList<GlassResourceManager>(items);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences sp = getSharedPreferences(AppConstants.PREFS_NAME,
                                MODE_PRIVATE);
                        // The folder GlassesLoader downloaded the photos into; null when none is saved.
                        String token = sp.getString(AppConstants.KEY_SIGN, null);
                        for(int i = 0; i < snapshot.size(); i ++) {
                            // Runs on the worker thread, once per snapshot item, with no
                            // completion callback.
                            snapshot.get(i).openPhotoWithCallback(token, context, (CompleteCallback) null);
                        }

                        // sendMessage here is the handler's own method, so code 3 is handled back
                        // on the handler's thread after every photo call has returned.
                        Message msg = new Message();
                        msg.what = 3;
                        sendMessage(msg);
                    }
                }).start();
            } else if(msg.what == 3) {
                // Gives the adapter the current items, which may include rows added after the
                // snapshot was taken.
                adapter.setBitmaps(items);
                adapter.setGoods(items);
            }

        }

    };
    /**
     * Set only in onResult. The permission result cases 1 to 3 call methods on it.
     */
    TryChooseDialog dialog2;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_list);
        // The loader needs the handler, and initDialog already calls the loader, so this order
        // must be kept.
        dataLoader = new GlassesLoader(handler);
        initDialog();
        initViews();
        initListeners();
        // With no network, the list is hidden and no loading dialog is shown, although initDialog
        // has already requested page 1.
        if (!ApiClient.isNetworkAvailable(this)) {
            refreshListView.setVisibility(View.GONE);
            unconnectedLayout.setVisibility(View.VISIBLE);
        }else {
            loadingDialog = (LoadingDialog.showWithText(ShoppingListActivity.this,
                    "加载中", R.style.CustomProgressDialog));

            loadingDialog.setCancelable(true);//设置是否可以通过点击Back键取消
        }
    }

    @Override
    protected void onPause() {
        // Pairs with MobclickAgent.onResume in onResume.
        super.onPause();
        // 友盟统计代码
        MobclickAgent.onPause(this);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Code 1 opens the multi-photo camera, 2 the single-photo camera and 3 the album.
        switch(requestCode) {
            case 1: {
                // The permission is checked through the first grant result only, with the same
                // rule in each case.
                if (isPermissionGranted(grantResults))
                    dialog2.openMultiCamera();
                break;
            }
            case 2: {
                if (isPermissionGranted(grantResults))
                    dialog2.openSingleCamera();
                break;
            }
            case 3: {
                if (isPermissionGranted(grantResults))
                    dialog2.openAlbum();
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        // Resumes the Umeng session that onPause pauses.
        super.onResume();
        // 统计时长
        MobclickAgent.onResume(this);

    }

}
