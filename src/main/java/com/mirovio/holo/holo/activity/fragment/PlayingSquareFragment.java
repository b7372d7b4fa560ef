/*
 * Fragment that lists PlayingShareBean shares in a pull-to-refresh list that can be pulled at both
 * ends, falling back to a no-connection layout when offline with nothing loaded. init, called from
 * newInstance, builds the adapter first, so callbacks, the topic filter, the refresh listener and
 * shares can be set before the view exists. The inflated view is kept in a field and reused when
 * the fragment's view is recreated, so the list and its adapter binding carry over. The owner
 * handles refresh events and calls finishRefresh when loading ends.
 */
package com.mirovio.holo.holo.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.activity.Callbacks;
import com.mirovio.holo.holo.activity.adapter.PlayingShareAdapter;
import com.mirovio.holo.holo.bean.PlayingShareBean;
import com.mirovio.holo.holo.helper.ApiClient;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class PlayingSquareFragment extends Fragment {
    private View view;
    private PullToRefreshListView listView;
    private PullToRefreshBase.OnRefreshListener2 refreshListener;
    private PlayingShareAdapter adapter;
    private List<PlayingShareBean> shares;
    private Activity activity;
    private Activity context;
    private RelativeLayout unconnectLayout;

    public static PlayingSquareFragment newInstance(Activity activity) {
        PlayingSquareFragment fragment = new PlayingSquareFragment();
        fragment.init(activity);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates the view. Later calls reuse the cached view, which must first be
        // detached from its old parent, because a view can have only one parent and adding it
        // again would throw.
        if (view == null) {
            createView(inflater, container);
        } else {
            if (view != null) {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
            }
        }
        return view;
    }

    public void finishRefresh() {
        // Does nothing when the view has not been created yet.
        if(listView != null) {
            this.listView.onRefreshComplete();
        }
    }

    public void createView(LayoutInflater inflater, ViewGroup container) {
        view = inflater.inflate(R.layout.fragment_playing, container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.ptrlv_playing_fragment);
        // BOTH enables pull-down at the top and pull-up at the bottom, reported through the two
        // callbacks of OnRefreshListener2.
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新数据");
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载数据");
        listView.getLoadingLayoutProxy(true, true).setRefreshingLabel("加载中");
        listView.getLoadingLayoutProxy(true, true).setReleaseLabel("松手加载数据");
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setShowIndicator(false);
        // Applies the adapter and any listener stored before the view was built.
        if (adapter != null ) {
            listView.setAdapter(adapter);
        }
        if (refreshListener != null) {
            listView.setOnRefreshListener(refreshListener);
        }
        unconnectLayout = (RelativeLayout) view.findViewById(R.id.unconnect_playing_fragment);
    }

    public void setItemCallback(Callbacks.StringCallback callback) {
        adapter.productListener = callback;
    }

    public void setCallbackAndFilter(Callbacks.StringCallback callback, String label) {
        adapter.productListener = callback;
        // Sets the callback and the topic on the adapter together; the adapter must already exist
        // from init.
        adapter.setTopic(label);
    }

    public void setRefreshListener(PullToRefreshBase.OnRefreshListener2 listener) {
        this.refreshListener = listener;
        // Applied at once when the view exists; otherwise createView picks up the stored listener.
        if (listView != null)
            listView.setOnRefreshListener(listener);
    }

    public void setShares(List<PlayingShareBean> shares2) {
        // The placeholder shows only if the new list is null or empty, the device is offline and
        // the adapter holds no rows. Otherwise the list replaces the adapter's data.
        if ((shares2 == null || shares2.size() == 0) && !ApiClient.isNetworkAvailable(context) && (adapter == null || adapter.getCount() == 0)) {
            unconnectLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            return;
        }

        shares = shares2;
        adapter.setShareList(shares2);
        // When the view was never created, the visibility switch is skipped and only the data is
        // updated.
        if (unconnectLayout != null) {
            unconnectLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    public void init(Activity activity) {
        this.activity = activity;
        this.context = activity;
        shares = new ArrayList<PlayingShareBean>();
        // Dereferences WaoApplication.currentUser, so a user must be set before newInstance.
        adapter = new PlayingShareAdapter(this.activity, WaoApplication.currentUser.getMobile());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Online, the list always shows; offline, it is hidden only when the adapter is empty, so
        // cached rows stay visible.
        if (!ApiClient.isNetworkAvailable(context)) {
            if (adapter == null || adapter.getCount() == 0) {
                unconnectLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                unconnectLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        } else {
            unconnectLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }
}
