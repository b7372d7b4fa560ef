/*
 * Stand-in for ConvenientBanner's Holder (a banner widget library that isn't served): the page
 * holder as the app writes it (UpdateUI), which is the CBPageHolder the in-tree adapter calls.
 */
package com.bigkoo.convenientbanner.holder;

import android.content.Context;

public interface Holder<T> extends CBPageHolder<T> {
    void UpdateUI(Context context, int position, T data);

    @Override
    default void updateUI(Context context, int position, T data) {
        UpdateUI(context, position, data);
    }
}
