/*
 * Stand-in for ConvenientBanner's page holder (a banner widget library that isn't served): makes and
 * fills the view of one banner page. Used by the in-tree LoopPagerAdapter.
 */
package com.bigkoo.convenientbanner.holder;

import android.content.Context;
import android.view.View;

public interface CBPageHolder<T> {
    View createView(Context context);

    void updateUI(Context context, int position, T data);
}
