/*
 * Stand-in for ConvenientBanner's CBLoopViewPager (a banner widget library that isn't served): a
 * real ViewPager over the in-tree LoopPagerAdapter, whose many pages repeat the data. It names the
 * middle pages where looping restarts, and reports a tap on a page to a click listener.
 */
package com.bigkoo.convenientbanner.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.bigkoo.convenientbanner.adapter.LoopPagerAdapter;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;

public class CBLoopViewPager extends ViewPager {
    private OnItemClickListener itemClickListener;
    private float downX;
    private float downY;

    public CBLoopViewPager(Context context) {
        super(context);
    }

    public CBLoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int dataSize() {
        return getAdapter() == null ? 0 : ((LoopPagerAdapter<?>) getAdapter()).getDataSize();
    }

    /** The middle page that shows the first data item. */
    public int getFristItem() {
        int size = dataSize();
        return size == 0 ? 0 : getAdapter().getCount() / size / 2 * size;
    }

    /** The middle page that shows the last data item. */
    public int getLastItem() {
        int size = dataSize();
        return size == 0 ? 0 : getFristItem() + size - 1;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && itemClickListener != null
                && dataSize() > 0) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(ev.getX() - downX) < slop && Math.abs(ev.getY() - downY) < slop) {
                itemClickListener.onItemClick(
                        ((LoopPagerAdapter<?>) getAdapter()).getRealPosition(getCurrentItem()));
            }
        }
        return super.onTouchEvent(ev);
    }
}
