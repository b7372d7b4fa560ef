/*
 * Home mall screen: a ListView whose adapter shows glasses categories, banners and two shop lists,
 * plus a search box, a filter link and a button that messages the host activity. onCreateView
 * reads the user and session keys, creates a HomeContentLoader bound to this fragment's handler,
 * takes its current data and asks it to refresh, then builds the adapter and listeners. Messages
 * on that handler either fill in lists that are still null (what 1) or restart photo loads and
 * re-push categories and banners (what 2). With neither network nor a stored session, a
 * tap-to-retry no-connection layout replaces the list.
 */
package com.mirovio.holo.holo.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.activity.Callbacks;
import com.mirovio.holo.holo.activity.MainActivity;
import com.mirovio.holo.holo.activity.SearchGlassesActivity;
import com.mirovio.holo.holo.activity.ShoppingListActivity;
import com.mirovio.holo.holo.activity.adapter.MallShoppingAdapter;
import com.mirovio.holo.holo.activity.content.HomeContentLoader;
import com.mirovio.holo.holo.bean.LensInfo;
import com.mirovio.holo.holo.bean.PhotoDownloader;
import com.mirovio.holo.holo.bean.PhotoDownloader2;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.ConfFileReader;
import com.mirovio.holo.holo.helper.HoloUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WaoFragment extends Fragment {
    private ImageView slidingEntrance;
    private Handler mainHandler;
    private EditText searchEdit;
    private ListView listView;
    private RelativeLayout unconnectLayout;
    /**
     * Each instance has its own adapter, and each initViews replaces it.
     */
    private MallShoppingAdapter adapter;
    /**
     * Recreated on every onCreateView and always bound to the handler below.
     */
    private HomeContentLoader dataManager;
    private List<PhotoDownloader> items = null;
    private List<LensInfo> recommendItems = null;
    private List<PhotoDownloader2> categories = null;
    private List<LensInfo> normalItems = null;
    private String userKey, sessionKey;
    private View rootView;
    private TextView filterView;
    /**
     * Set through setCallback and handed to each new adapter in initViews, so it only takes effect
     * for views created after it is set.
     */
    Callbacks.StringCallback callback = null;

    private HashMap<String, String> searchParams = new HashMap<String, String>();
    /**
     * Passed to the loader and to every openPhoto and loadPhoto call, so their messages arrive
     * here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Only a list that is still null is fetched, so data already present is never
                // replaced by this message.
                if (categories == null) {
                    categories = dataManager.getGlasses();
                    adapter.setGoods(categories);
                    // If the loader still has no glasses, it is asked to refresh so a later
                    // message can retry. Otherwise every item of every category gets openPhoto;
                    // for example, 2 categories of 3 items start 6 calls.
                    if (categories == null) {
                        dataManager.refreshGlasses();
                    } else {
                        for (int i = 0; i < categories.size(); i++) {
                            for (int j = 0; j < categories.get(i).getItemList().size(); j++) {
                                categories.get(i).getItemList().get(j).openPhoto(userKey, getActivity(), handler);
                            }
                        }
                    }
                }

                if (items == null) {
                    items = dataManager.getBanners();
                    adapter.setBanners(items);
                }

                if (recommendItems == null) {
                    recommendItems = dataManager.getCategoryItems("ShopRecommend");
                    adapter.setShopList(recommendItems, "ShopRecommend");
                }

                if (normalItems == null) {
                    normalItems = dataManager.getCategoryItems("ShopNormal");
                    adapter.setShopList(normalItems, "ShopNormal");
                }
            } else if (msg.what == 2) {
                // Each category reloads its own photo and reopens its items' photos, all with
                // userKey; the banners below use sessionKey instead.
                if (categories != null) {
                    for (int i = 0; i < categories.size(); i++) {
                        categories.get(i).loadPhoto(userKey, getActivity(), handler);
                        for (int j = 0; j < categories.get(i).getItemList().size(); j++) {
                            categories.get(i).getItemList().get(j).openPhoto(userKey, getActivity(), handler);
                        }
                    }
                }

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).loadPhoto(sessionKey, getActivity(), handler);
                    }
                    // This sits inside the banner check, so categories are re-pushed only when
                    // banners exist.
                    adapter.setGoods(categories);
                    adapter.setBanners(items);
                }
            }
        }
    };

    private void initOfflineView(){
        boolean isConnect = ApiClient.isNetworkAvailable(getActivity());
        boolean isLogin;
        // A non-empty value stored under the session key counts as logged in; a null or empty
        // value counts as logged out.
        String session = ConfFileReader.read(sessionKey);
        if (session != null && !session.isEmpty()) {
            isLogin = true;
        } else {
            isLogin = false;
        }

        // The placeholder is shown only when offline and logged out, and unconnectLayout is looked
        // up only on this path.
        if (!isConnect && !isLogin) {
            listView.setVisibility(View.GONE);
            unconnectLayout = (RelativeLayout) rootView.findViewById(R.id.unconnect_wa_o_fragment);
            unconnectLayout.setVisibility(View.VISIBLE);
            unconnectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // A tap retries only when the network is back. It requests fresh banners and
                    // glasses, whose results come back through handler, and shows the list again.
                    if (ApiClient.isNetworkAvailable(getActivity())) {
                        dataManager.refreshBanners();
                        dataManager.refreshGlasses();
                        listView.setVisibility(View.VISIBLE);
                        unconnectLayout.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(getActivity(), "请联网后重试", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void loadCachedData() {
        SharedPreferences settings = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Activity.MODE_PRIVATE);
        // Both keys are null when nothing has been stored.
        this.userKey = settings.getString(AppConstants.KEY_USER, null);
        this.sessionKey = settings.getString(AppConstants.KEY_SESSION, null);

        items = new ArrayList<PhotoDownloader>();
        recommendItems = new ArrayList<LensInfo>();
        categories = new ArrayList<PhotoDownloader2>();
        normalItems = new ArrayList<LensInfo>();
        // The lists take whatever the loader holds now, which may be null; message 1 later fills
        // any that are still null.
        items = this.dataManager.getBanners();
        recommendItems = this.dataManager.getCategoryItems("ShopRecommend");
        categories = this.dataManager.getGlasses();
        normalItems = dataManager.getCategoryItems("ShopNormal");
        // Refreshes start only after the current values are read, so the screen first shows what
        // the loader already had.
        dataManager.refreshBanners();
        dataManager.refreshGlasses();
    }

    private void initViews(View rootView) {
        this.slidingEntrance = (ImageView) rootView.findViewById(R.id.iv_play_fragment_sliding_entrance);
        this.searchEdit = (EditText) rootView.findViewById(R.id.edt_search_glasses_wao_fragment);
        this.listView = (ListView) rootView.findViewById(R.id.lv_wa_o_homepage);

        // A new adapter is built on every view creation and fed the lists loadCachedData just
        // read.
        adapter = new MallShoppingAdapter(getActivity(), getFragmentManager());
        adapter.listener = callback;
        adapter.setGoods(categories);
        adapter.setBanners(items);
        adapter.setShopList(recommendItems, "ShopRecommend");
        adapter.setShopList(normalItems, "ShopNormal");
        listView.setAdapter(adapter);

        filterView = (TextView) rootView.findViewById(R.id.tv_wao_fragment_filter);
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchGlassesActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated once and reused. It is detached from any old parent because a
        // view can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_wa_o, null);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        // Order matters here. The loader must exist before loadCachedData, the loaded lists must
        // exist before initViews builds the adapter, and initOfflineView needs the listView that
        // initViews finds.
        this.dataManager = new HomeContentLoader(getActivity(), handler);
        loadCachedData();
        initViews(rootView);
        bindListeners();
        initOfflineView();
        return rootView;
    }

    public void bindListeners() {
        slidingEntrance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mainHandler is only set in onAttach when the host is MainActivity.
                mainHandler.sendEmptyMessage(5665);
            }
        });
        this.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the enter key's down event, with event checked for null, or to an
                // actionId equal to KEYCODE_BACK.
                if (actionId == KeyEvent.KEYCODE_BACK || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                        event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Non-empty text is reported as a search event and opens ShoppingListActivity
                    // with the text as filter, and returning true consumes the action. Empty text
                    // shows a toast and falls through to return false.
                    if (!v.getText().toString().isEmpty()) {
                        String filter = v.getText().toString();
                        //Report event
                        searchParams.clear();
                        searchParams.put("key", filter);
                        HoloUtils.reportUmengEvent(getActivity(), "mall_search_goods", searchParams);
                        Intent shoppingList = new Intent(getActivity(), ShoppingListActivity.class);
                        shoppingList.putExtra("isFilter", true);
                        shoppingList.putExtra("isShop", false);
                        shoppingList.putExtra("filter", filter);
                        startActivity(shoppingList);
                        return true;
                    } else {
                        Toast.makeText(getActivity(), "搜索内容不能为空", Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            // Only a MainActivity host provides messageHandler; with any other host the field
            // stays unset.
            this.mainHandler = ((MainActivity) activity).messageHandler;
        }
    }

    public void setCallback(Callbacks.StringCallback callback) {
        this.callback = callback;
    }
}
