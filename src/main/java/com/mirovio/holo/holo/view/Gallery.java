/*
 * A ViewPager that pages itself forward on a timer and loops by jumping from padding pages at each
 * end to their matching middle pages. A background thread sleeps for the interval and then
 * messages handler, which advances one page from currentPage on the view's thread. The page
 * listener updates currentPage, so manual swipes also shift where the next step lands.
 * startAutoScroll starts the thread; detaching interrupts it and marks it for restart, and
 * attaching starts a fresh one.
 */
package com.mirovio.holo.holo.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class Gallery extends ViewPager {
    private final Context context;
    private int currentPage;
    /**
     * Replaced with a new Thread whenever scrolling restarts, because a Thread can be started only
     * once.
     */
    private Thread autoScrollThread;
    private Runnable autoScrollRunnable;
    /**
     * Set only when a detach stops a running thread, so that attaching again restarts scrolling.
     */
    private boolean resumeAutoScroll;
    private long interval;

    public Gallery(Context context) {
        this(context,null);
    }

    public Gallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        addOnPageChangeListener(new PageChangeListener());
        // The loop exits when the thread is interrupted, which happens when the view is detached.
        // interval is read before each sleep.
        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                while (true){
                    try {
                        // sleep is static and pauses the thread running this loop.
                        autoScrollThread.sleep(interval);
                        handler.sendEmptyMessage(0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        };
        // Created here but not started; startAutoScroll starts it.
        autoScrollThread = new Thread(autoScrollRunnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (resumeAutoScroll) {
            resumeAutoScroll = false;
            autoScrollThread = new Thread(autoScrollRunnable);
            autoScrollThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (autoScrollThread.isAlive()) {
            resumeAutoScroll = true;
            autoScrollThread.interrupt();
        }
        // Drops a page step that was queued before the detach.
        handler.removeMessages(0);
        super.onDetachedFromWindow();
    }

    /**
     * Built when the view is constructed, so it handles messages on that thread's looper; each
     * message moves one page past currentPage.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try {
                setCurrentItem(++currentPage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void startAutoScroll(long interval){
        this.interval = interval;
        if (!autoScrollThread.isAlive()){
            // Page 2 is the first page after the two leading loop pages.
            setCurrentItem(2);
            resumeAutoScroll = false;
            // Only a thread still in the NEW state can be started, so any other state gets a fresh
            // thread.
            if (autoScrollThread.getState() != Thread.State.NEW) {
                autoScrollThread = new Thread(autoScrollRunnable);
            }
            autoScrollThread.start();
        }
    }

    public void startAutoScrollDefault(){
        this.interval = 5000;
        startAutoScroll(interval);
    }

    public boolean isAutoScrolling() {
        return autoScrollThread.isAlive();
    }

    private class PageChangeListener implements OnPageChangeListener{
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(final int position) {
            currentPage = position;

            // 首尾各两页用于循环，跳到对应的中间页
            if (position == 0 || position == 1){
                // The jump is posted through a new Handler and runs 50 ms later, instead of
                // calling setCurrentItem from inside this callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // With getCount() at 10, position 0 jumps to 6 and position 1 jumps to 7, without
                        // animation.
                        setCurrentItem(getAdapter().getCount() - 4 + position, false);
                    }
                }, 50);
            }else if (position == getAdapter().getCount() - 1 || position == getAdapter().getCount() - 2){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // With getCount() at 10, position 9 jumps to 3 and position 8 jumps to 2.
                        setCurrentItem(position - getAdapter().getCount() +4, false);
                    }
                }, 50);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }
    }
}
