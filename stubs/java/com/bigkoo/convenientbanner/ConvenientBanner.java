/*
 * Stand-in for ConvenientBanner (a banner widget library that isn't served): a FrameLayout holding
 * a CBLoopViewPager over the in-tree LoopPagerAdapter, with a row of indicator dots driven by the
 * in-tree IndicatorPageListener. Pages turn by swiping and, after startTurning, on a timer.
 */
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bigkoo.convenientbanner.adapter.LoopPagerAdapter;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.listener.IndicatorPageListener;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.bigkoo.convenientbanner.view.CBLoopViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * A FrameLayout that stacks a looping pager with a bottom-centred row of indicator dots,
 * re-indexing page events to data positions before they reach the dots, and moving one page
 * forward per timer tick; unlike the library's banner, which pauses turning while a finger is down
 * and resumes on release, this stub never handles touches, so once startTurning runs, the timer
 * keeps advancing pages even mid-swipe.
 */
public class ConvenientBanner<T> extends FrameLayout {
    private final CBLoopViewPager viewPager;
    private final LinearLayout indicatorLayout;
    private LoopPagerAdapter<T> adapter;
    private IndicatorPageListener indicatorListener;
    private long turningTime;
    private boolean turning;

    private final Runnable turnTask = new Runnable() {
        @Override
        public void run() {
            if (turning && adapter != null && adapter.getDataSize() > 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                postDelayed(this, turningTime);
            }
        }
    };

    public ConvenientBanner(Context context) {
        this(context, null);
    }

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new CBLoopViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorLayout = new LinearLayout(context);
        indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
        int margin = (int) (8 * getResources().getDisplayMetrics().density);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = margin;
        addView(indicatorLayout, lp);
        // The indicator listener is told data indexes, not the looping pager's page numbers.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (indicatorListener != null) {
                    indicatorListener.onPageSelected(adapter.getRealPosition(position));
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (indicatorListener != null) {
                    indicatorListener.onPageScrolled(adapter.getRealPosition(position), offset,
                            offsetPixels);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (indicatorListener != null) {
                    indicatorListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    public ConvenientBanner setPages(CBViewHolderCreator holderCreator, List<T> datas) {
        adapter = new LoopPagerAdapter<T>(holderCreator, datas);
        adapter.setViewPager(viewPager);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(viewPager.getFristItem(), false);
        indicatorLayout.removeAllViews();
        indicatorListener = null;
        return this;
    }

    /** ids[0]: the dot of a page not shown, ids[1]: the dot of the page shown. */
    public ConvenientBanner setPageIndicator(int[] ids) {
        indicatorLayout.removeAllViews();
        ArrayList<ImageView> dots = new ArrayList<>();
        int size = adapter == null ? 0 : adapter.getDataSize();
        int pad = (int) (4 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < size; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setPadding(pad, 0, pad, 0);
            dot.setImageResource(ids[0]);
            dots.add(dot);
            indicatorLayout.addView(dot);
        }
        indicatorListener = new IndicatorPageListener(dots, ids);
        if (size > 0) {
            indicatorListener.onPageSelected(adapter.getRealPosition(viewPager.getCurrentItem()));
        }
        return this;
    }

    public ConvenientBanner setOnItemClickListener(OnItemClickListener listener) {
        viewPager.setOnItemClickListener(listener);
        return this;
    }

    /** Turns to the next page every turningTime milliseconds while the banner is shown. */
    public ConvenientBanner startTurning(long turningTime) {
        this.turningTime = turningTime;
        turning = true;
        removeCallbacks(turnTask);
        postDelayed(turnTask, turningTime);
        return this;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(turnTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (turning) {
            startTurning(turningTime);
        }
    }
}
