/*
 * Stand-in for ConvenientBanner's OnItemClickListener (a banner widget library that isn't served):
 * told the data index of a tapped banner page.
 */
package com.bigkoo.convenientbanner.listener;

public interface OnItemClickListener {
    void onItemClick(int position);
}
