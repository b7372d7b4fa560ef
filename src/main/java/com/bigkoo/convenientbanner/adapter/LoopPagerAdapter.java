/*
 * Shows a list of items as pages, building each page view through a holder from the holder
 * creator. When looping is on, it reports 300 times as many pages as there are items and maps each
 * page back to an item by modulo. instantiateItem creates a fresh view for the item and adds it to
 * the container, and destroyItem removes it again. Before each update, startUpdate moves the pager
 * off the first and last page, so setViewPager has to be called before the pager starts updating.
 */
package com.bigkoo.convenientbanner.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bigkoo.convenientbanner.R;
import com.bigkoo.convenientbanner.holder.CBPageHolder;
import com.bigkoo.convenientbanner.holder.CBPageHolderCreator;
import com.bigkoo.convenientbanner.view.CBLoopViewPager;

import java.util.List;

public class LoopPagerAdapter<T> extends PagerAdapter{
	
    protected CBPageHolderCreator holderCreator;
    protected List<T> items;

	/**
	 * 无限轮播时页数相对数据数量的倍数
	 */
	private final int loopMultiplier = 300;
	

    
	private boolean autoLoop = true;
	
	/**
	 * Null until setViewPager runs; startUpdate reads it without a check, so it must be set first.
	 */
	private CBLoopViewPager viewPager;

	
	public LoopPagerAdapter(CBPageHolderCreator holderCreator,List<T> datas)
	{
		this.holderCreator=holderCreator;
        items=datas;

	}
	
	/**
	 * Example: with 3 items, page 7 gives 7 % 3 = 1. With no items it returns 0, which avoids a
	 * division by zero.
	 */
	public int getRealPosition(int position) {
		int realcount = getDataSize();
		return  realcount == 0 ? 0:position % realcount;
	}

	/**
	 * A non-null view reuses the holder stored in its tag. instantiateItem always passes null, so
	 * each page gets a new holder. With null or empty data the view is returned unbound.
	 */
	public View getView(int position, View view, ViewGroup container) {
		CBPageHolder holder;
		if (view == null) {
            holder = (CBPageHolder) holderCreator.create();
			view = holder.createView(container.getContext());
			view.setTag(R.id.cb_item_tag, holder);
		} else {
            holder = (CBPageHolder) view.getTag(R.id.cb_item_tag);
		}
		if(this.items == null || this.items.isEmpty())return view;
		holder.updateUI(container.getContext(), position, this.items.get(position));

		return view;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = getView(getRealPosition(position), null, container);// 获取最近的对应的View.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public void setViewPager(CBLoopViewPager pager) {
		this.viewPager = pager;
	}
	
	/**
	 * 设置是否无限轮播
	 * 
	 * @param autoLoop
	 */
	public void setAutoLoop(boolean autoLoop) {
		this.autoLoop = autoLoop;
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	@Override
	public int getCount() {
		// Example: 4 items give 1200 pages with looping on, and 4 with it off.
		return autoLoop?getDataSize() * loopMultiplier:getDataSize();
	}
	@Override
	public void startUpdate(ViewGroup container) {
		// Page 0 is swapped for the pager's first item and the last page for its last item. An
		// IllegalStateException from the move is swallowed.
		int position = viewPager.getCurrentItem();
		if (position == 0) {
			position = viewPager.getFristItem();
		} else if (position == getCount() - 1) {
			position = viewPager.getLastItem();
		}
		
		try {
			viewPager.setCurrentItem(position, false);
		} catch (IllegalStateException e) {
			// 忽略适配器状态异常
		}
	}

	/**
	 * 返回数据的真实数量
	 * 
	 * @return count
	 */
	public int getDataSize()
    {

        if(items == null)return 0;
        return items.size();
    }
}
