/*
 * Supplies one pager page per PlayingLabelBean. A label whose number is "-1" shows the shared
 * square fragment, and every other label shows the normal fragment at its index. setLabels creates
 * fragments, resets the lists and binds each fragment to its label name and callback, in that
 * order. It must run before getItem, updateShares or updateItems, which dereference those
 * fragments. Loaders later push data in through updateShares or updateItems, which also stop the
 * pull-to-refresh indicator.
 */
package com.mirovio.holo.holo.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;

import com.mirovio.holo.holo.Logger;
import com.mirovio.holo.holo.activity.Callbacks;
import com.mirovio.holo.holo.activity.fragment.PlayingNormalFragment;
import com.mirovio.holo.holo.activity.fragment.PlayingSquareFragment;
import com.mirovio.holo.holo.bean.PlayingLabelBean;
import com.mirovio.holo.holo.bean.PlayingShareBean;
import com.mirovio.holo.holo.bean.PlayingShareWrapper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

public class PlayingPagerAdapter extends FragmentStatePagerAdapter {

    private PlayingSquareFragment squareFragment;
    /**
     * Indexed in step with labels. It grows as labels grow and is never shrunk.
     */
    private List<PlayingNormalFragment> normalFragments;

    private List<List<PlayingShareWrapper>> commentLists;
    private List<PlayingShareBean> shareBeans;

    private LayoutInflater inflater;

    private Context context;
    private Activity activity;
    private List<PlayingLabelBean> labels;
    /**
     * Passed to fragments at bind time. setListener also pushes it to fragments that already
     * exist.
     */
    Callbacks.StringCallback listener;

    public PlayingPagerAdapter(Activity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
        this.context = activity;
        inflater = LayoutInflater.from(context);
        labels = new ArrayList<>();
        normalFragments = new ArrayList<>();
    }

    /**
     * Reuses existing fragments and creates only the missing ones. Example: with 3 existing
     * fragments and 5 labels, fragments 3 and 4 are created. A normal fragment is also made for
     * the "-1" label's index, even though getItem returns the square fragment there.
     */
    private void createFragments() {
        if (squareFragment == null) {
            squareFragment = PlayingSquareFragment.newInstance(activity);
        }
        for (int i = normalFragments.size(); i < labels.size(); i++) {
            PlayingNormalFragment normalFragment = PlayingNormalFragment.newInstance(activity);
            normalFragments.add(normalFragment);
        }
    }

    /**
     * Both lists are recreated on every setLabels, with one empty comment list per label.
     */
    private void initLists() {
        commentLists = new ArrayList<>();
        shareBeans = new ArrayList<>();

        for (int i = 0; i < labels.size(); i++) {
            commentLists.add(new ArrayList<PlayingShareWrapper>());
        }
    }

    /**
     * The "-1" label binds both the square fragment and the normal fragment at its index. Each
     * gets the label name and the listener current at this moment, which is null if setListener
     * has not been called yet.
     */
    private void bindFragments() {
        for (int i=0; i<labels.size(); i++) {
            if ("-1".equals(labels.get(i).getLabelNo())) {
                squareFragment.setCallbackAndFilter(listener, labels.get(i).getName());
            }

            normalFragments.get(i).setCallbackAndFilter(listener, labels.get(i).getName());
        }
    }


    @Override
    public int getCount() {
        if (labels == null || labels.size() == 0) {
            return 0;
        } else {
            return labels.size();
        }
    }

    @Override
    public Fragment getItem(int i) {
        return "-1".equals(labels.get(i).getLabelNo()) ? squareFragment : normalFragments.get(i);
    }

    /**
     * finishRefresh runs even when shareBeans is null, so a failed load still stops the refresh
     * indicator.
     */
    public void updateShares(List<PlayingShareBean> shareBeans) {
        squareFragment.finishRefresh();
        if (shareBeans != null) {
            squareFragment.setShares(shareBeans);
        }
        notifyDataSetChanged();
    }

    /**
     * index must be below the number of normal fragments created by setLabels.
     */
    public void updateItems(int index, List<PlayingShareWrapper> itemWrapperList) {
        normalFragments.get(index).finishRefresh();
        if (itemWrapperList != null) {
            normalFragments.get(index).setItems(itemWrapperList);
        }
        notifyDataSetChanged();
    }

    public void setListener(Callbacks.StringCallback listener) {
        this.listener = listener;
        if (normalFragments != null) {
            for (int i=0; i<normalFragments.size(); i++) {
                normalFragments.get(i).setItemCallback(listener);
            }
        }

        if (squareFragment != null) {
            squareFragment.setItemCallback(listener);
        }
    }

    /**
     * Listener i goes to the normal fragment at index i and, for the "-1" label, also to the
     * square fragment. Example: with 4 labels and 3 listeners, label 3 gets none and an error is
     * logged.
     */
    public void setRefreshListeners(List<PullToRefreshBase.OnRefreshListener2> listeners) {
        if (listeners == null || listeners.size() == 0) {
            return;
        }

        for (int i = 0; i < labels.size(); i++) {
            if (i < listeners.size()) {
                normalFragments.get(i).setRefreshListener(listeners.get(i));
                if ("-1".equals(labels.get(i).getLabelNo())) {
                    squareFragment.setRefreshListener(listeners.get(i));
                }
            } else {
                Logger.error("adapter ", "setListViewRefreshListeners: ",
                        new Throwable("数组越界"));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A null list is ignored, and the previous labels and fragments stay in place.
     */
    public void setLabels(List<PlayingLabelBean> labels) {
        if (labels != null) {
            this.labels = labels;
            createFragments();
            initLists();
            bindFragments();
            notifyDataSetChanged();
        }
    }
}
