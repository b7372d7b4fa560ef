/*
 * Fragment that shows PlayingShareWrapper entries in a pull-to-refresh list that can be pulled at
 * both ends. When there is no network and nothing to show, it swaps the list for a no-connection
 * layout. newInstance calls init, which builds the adapter before any view exists, so the owner
 * can set callbacks, a refresh listener and items early; onCreateView then attaches whatever was
 * stored. The owner handles the refresh events and calls finishRefresh when its load ends.
 */
package com.mirovio.holo.holo.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.activity.Callbacks;
import com.mirovio.holo.holo.activity.adapter.PlayingListAdapter;
import com.mirovio.holo.holo.bean.PlayingShareWrapper;
import com.mirovio.holo.holo.helper.ApiClient;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class PlayingNormalFragment extends Fragment {
    private View view;
    private PullToRefreshListView listView;
    private PullToRefreshBase.OnRefreshListener2 refreshListener;
    private PlayingListAdapter adapter;
    private List<PlayingShareWrapper> items;
    private Context context;
    private Activity activity;
    private RelativeLayout unconnectLayout;

    public static PlayingNormalFragment newInstance(Activity activity) {
        PlayingNormalFragment fragment = new PlayingNormalFragment();
        // init must run before setItemCallback, setCallbackAndFilter or setItems, because all
        // three use the adapter it creates.
        fragment.init(activity);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_playing, container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.ptrlv_playing_fragment);
        // BOTH enables pull-down at the top and pull-up at the bottom, and the two callbacks of
        // OnRefreshListener2 tell them apart.
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        // The (true, false) proxy targets only the top header, (false, true) only the bottom
        // footer, and (true, true) both of them.
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新数据");
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载数据");
        listView.getLoadingLayoutProxy(true, true).setRefreshingLabel("加载中");
        listView.getLoadingLayoutProxy(true, true).setReleaseLabel("松手加载数据");
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setShowIndicator(false);
        // Attaches the adapter and any listener stored before the view existed, since those fields
        // outlive the view.
        if (adapter != null ) {
            listView.setAdapter(adapter);
        }
        if (refreshListener != null) {
            listView.setOnRefreshListener(refreshListener);
        }
        unconnectLayout = (RelativeLayout) view.findViewById(R.id.unconnect_playing_fragment);
        return view;
    }

    public void finishRefresh() {
        // Hides the refresh indicator, using the listView created in onCreateView.
        this.listView.onRefreshComplete();
    }

    public void setItemCallback(Callbacks.StringCallback callback) {
        adapter.tagListener = callback;
    }

    public void setCallbackAndFilter(Callbacks.StringCallback callback, String label) {
        adapter.tagListener = callback;
        adapter.setLabel(label);
    }

    public void setRefreshListener(PullToRefreshBase.OnRefreshListener2 listener) {
        this.refreshListener = listener;
        // When the view already exists the listener is applied now; otherwise onCreateView applies
        // the stored one later.
        if (listView != null)
            listView.setOnRefreshListener(listener);
    }

    public void setItems(List<PlayingShareWrapper> items) {
        // The placeholder appears only when all three hold: the incoming list is null or empty,
        // there is no network, and the adapter has no rows. For example, offline with an empty
        // list but 5 rows already shown, the check fails and the empty list is passed on to the
        // adapter.
        if ((items == null || items.size() == 0) && !ApiClient.isNetworkAvailable(context) && (adapter == null || adapter.getCount() ==0)) {
            unconnectLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            return;
        }
        this.items = items;
        adapter.setItems(items);
        if (listView != null) {
            unconnectLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    public void init(Activity activity) {
        this.activity = activity;
        this.context = activity;
        items = new ArrayList<PlayingShareWrapper>();
        // Dereferences WaoApplication.currentUser, so a user must be set before the fragment is
        // created.
        adapter = new PlayingListAdapter(this.activity, WaoApplication.currentUser.getMobile());
    }

    @Override
    public void onResume() {
        super.onResume();
        // With network the list always shows; offline, the placeholder replaces it only when the
        // adapter has no rows.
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
