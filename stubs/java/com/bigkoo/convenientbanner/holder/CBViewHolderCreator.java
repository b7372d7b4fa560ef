/*
 * Stand-in for ConvenientBanner's CBViewHolderCreator (a banner widget library that isn't served):
 * the holder factory as the app writes it (createHolder), which is the CBPageHolderCreator the
 * in-tree adapter calls.
 */
package com.bigkoo.convenientbanner.holder;

public interface CBViewHolderCreator<H> extends CBPageHolderCreator {
    H createHolder();

    @Override
    default Object create() {
        return createHolder();
    }
}
