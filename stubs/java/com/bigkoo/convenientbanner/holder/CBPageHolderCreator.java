/*
 * Stand-in for ConvenientBanner's page-holder factory (a banner widget library that isn't served):
 * the in-tree LoopPagerAdapter asks it for a CBPageHolder per page.
 */
package com.bigkoo.convenientbanner.holder;

public interface CBPageHolderCreator {
    Object create();
}
