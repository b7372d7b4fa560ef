/*
 * Stand-in for SlidingMenu (a widget library that isn't served): a FrameLayout that takes over an
 * activity's content (attachToActivity) and keeps a menu view behind it. toggle() opens the menu by
 * sliding the content aside, leaving behindOffset pixels of it in view, and closes it again; with
 * touch mode FULLSCREEN a horizontal swipe over the content does the same.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    private final FrameLayout behind;
    private final FrameLayout above;
    private int touchModeAbove = TOUCHMODE_FULLSCREEN;
    private int behindOffset;
    private float fadeDegree;
    private boolean open;
    private OnOpenListener openListener;
    private float downX;
    private float downY;
    private boolean swiped;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        behind.setVisibility(View.INVISIBLE);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Only the menu on the left is made. */
    public void setMode(int mode) {
    }

    /** Moves the activity's content into this view and puts this view in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            above.addView(child);
        }
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** How far the menu fades while it slides; the stand-in doesn't animate, so it is only kept. */
    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    /** How much of the content stays in view while the menu is open. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        LayoutParams lp = (LayoutParams) behind.getLayoutParams();
        lp.rightMargin = behindOffset;
        behind.setLayoutParams(lp);
    }

    public void setMenu(int layoutResId) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void toggle() {
        if (open) {
            showContent();
        } else {
            showMenu();
        }
    }

    public boolean isMenuShowing() {
        return open;
    }

    public void showMenu() {
        if (open) {
            return;
        }
        open = true;
        behind.setVisibility(View.VISIBLE);
        above.setTranslationX(getWidth() - behindOffset);
        if (openListener != null) {
            openListener.onOpen();
        }
    }

    public void showContent() {
        if (!open) {
            return;
        }
        open = false;
        behind.setVisibility(View.INVISIBLE);
        above.setTranslationX(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchModeAbove != TOUCHMODE_FULLSCREEN) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            swiped = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - downX;
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 4;
            // A clear sideways swipe: to the right opens, to the left closes.
            if (Math.abs(dx) > slop && Math.abs(dx) > 2 * Math.abs(ev.getY() - downY)
                    && (dx > 0) != open) {
                toggle();
                swiped = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The rest of a swipe that toggled the menu is taken here.
        return swiped;
    }
}
