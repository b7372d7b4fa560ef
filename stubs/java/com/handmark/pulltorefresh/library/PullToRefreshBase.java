/*
 * Stand-in for PullToRefresh's PullToRefreshBase (a widget library that isn't served): a vertical
 * LinearLayout of a header label, the refreshable view and a footer label. Dragging down past the
 * threshold while the view is at its top (or up while at its end) and letting go starts a refresh,
 * as does setRefreshing(); the refresh listener is then called, and onRefreshComplete ends it.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        /**
         * This stub has only these three modes; the library's Mode also has DISABLED and
         * MANUAL_REFRESH_ONLY.
         */
        PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean showsStart() {
            return this != PULL_FROM_END;
        }

        boolean showsEnd() {
            return this != PULL_FROM_START;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** The labels of one end: what it shows while pulled, past the threshold, and refreshing. */
    private static class Labels implements ILoadingLayout {
        final TextView view;
        /**
         * These defaults are fixed English text in this stub, whereas the library reads its labels
         * from its string resources.
         */
        CharSequence pull = "Pull to refresh";
        CharSequence release = "Release to refresh";
        CharSequence refreshing = "Loading...";

        Labels(Context context) {
            view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            view.setPadding(0, pad, 0, pad);
            view.setVisibility(View.GONE);
        }

        @Override
        public void setPullLabel(CharSequence label) {
            pull = label;
        }

        @Override
        public void setRefreshingLabel(CharSequence label) {
            refreshing = label;
        }

        @Override
        public void setReleaseLabel(CharSequence label) {
            release = label;
        }

        void show(CharSequence label) {
            view.setText(label);
            view.setVisibility(View.VISIBLE);
        }
    }

    private final T refreshableView;
    private final Labels header;
    private final Labels footer;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> listener;
    private boolean refreshing;
    private boolean showIndicator = true;
    private float downY = Float.NaN;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        header = new Labels(context);
        footer = new Labels(context);
        refreshableView = createRefreshableView(context, attrs);
        addView(header.view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(footer.view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the refreshable view shows its first content at its top edge. */
    protected abstract boolean isReadyForPullStart();

    /** Whether the refreshable view shows its last content at its bottom edge. */
    protected abstract boolean isReadyForPullEnd();

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** The stand-in draws no indicator arrows; the setting is only kept. */
    public void setShowIndicator(boolean showIndicator) {
        this.showIndicator = showIndicator;
    }

    public ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
        return new ILoadingLayout() {
            @Override
            public void setPullLabel(CharSequence label) {
                if (includeStart) header.setPullLabel(label);
                if (includeEnd) footer.setPullLabel(label);
            }

            @Override
            public void setRefreshingLabel(CharSequence label) {
                if (includeStart) header.setRefreshingLabel(label);
                if (includeEnd) footer.setRefreshingLabel(label);
            }

            @Override
            public void setReleaseLabel(CharSequence label) {
                if (includeStart) header.setReleaseLabel(label);
                if (includeEnd) footer.setReleaseLabel(label);
            }
        };
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    /** Starts a refresh from the start (top) end, as a pull down does. */
    public void setRefreshing() {
        startRefresh(true);
    }

    /**
     * This stub only hides the labels at once, whereas the library scrolls its header or footer
     * back out of view.
     */
    public void onRefreshComplete() {
        refreshing = false;
        header.view.setVisibility(View.GONE);
        footer.view.setVisibility(View.GONE);
    }

    private void startRefresh(boolean fromStart) {
        if (refreshing) {
            return;
        }
        refreshing = true;
        (fromStart ? header : footer).show(fromStart ? header.refreshing : footer.refreshing);
        (fromStart ? footer : header).view.setVisibility(View.GONE);
        if (listener != null) {
            if (fromStart) {
                listener.onPullDownToRefresh(this);
            } else {
                listener.onPullUpToRefresh(this);
            }
        }
    }

    private int threshold() {
        return (int) (64 * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A pull here only shows a text label and never moves the content, unlike the library,
        // which drags its header or footer into view as the finger moves.
        if (!refreshing && isEnabled()) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dy = ev.getY() - downY;
                    if (dy > 0 && mode.showsStart() && isReadyForPullStart()) {
                        header.show(dy > threshold() ? header.release : header.pull);
                    } else if (dy < 0 && mode.showsEnd() && isReadyForPullEnd()) {
                        footer.show(-dy > threshold() ? footer.release : footer.pull);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    float pulled = ev.getY() - downY;
                    header.view.setVisibility(View.GONE);
                    footer.view.setVisibility(View.GONE);
                    if (pulled > threshold() && mode.showsStart() && isReadyForPullStart()) {
                        startRefresh(true);
                    } else if (-pulled > threshold() && mode.showsEnd() && isReadyForPullEnd()) {
                        startRefresh(false);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    header.view.setVisibility(View.GONE);
                    footer.view.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
