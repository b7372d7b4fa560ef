/*
 * Pages a ViewPager through the root views of GalleryFragment objects held in a list, rather than
 * through fragment transactions. Each page object is the view itself. instantiateItem adds it to
 * the pager, destroyItem removes it, and isViewFromObject matches by identity. addFragment grows
 * the page count.
 */
package com.mirovio.holo.holo.activity.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.mirovio.holo.holo.activity.fragment.GalleryFragment;

import java.util.ArrayList;
import java.util.List;

public class GalleryPagerAdapter extends PagerAdapter{

    private final Context context;

    private List<GalleryFragment> fragments;

    public GalleryPagerAdapter(Context context, FragmentManager fm){
        this.context = context;
        this.fragments = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Any exception while adding the view is swallowed. The root view is still returned as the
        // page key.
        try {
            ((ViewPager) container).addView(fragments.get(position).getRootView());
        } catch (Exception e) {
        }

        // The same view instance is returned, so the identity check in isViewFromObject recognises
        // it.
        return fragments.get(position).getRootView();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(fragments.get(position).getRootView());
    }

    public void addFragment(com.mirovio.holo.holo.activity.fragment.GalleryFragment f) {
        // Null fragments are ignored. A non-null one is appended and the pager is notified.
        if (f != null) {
            fragments.add(f);
            notifyDataSetChanged();
        }
    }
}
