/*
 * Stand-in for PullToRefresh's ILoadingLayout (a widget library that isn't served): the labels a
 * refresh header or footer shows.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
    void setPullLabel(CharSequence label);

    void setRefreshingLabel(CharSequence label);

    void setReleaseLabel(CharSequence label);
}
