/*
 * Shows a full-screen, swipeable welcome guide of three fragments in a fixed order. initDialog
 * builds the fragment list and a FragmentPagerAdapter over that same list. initViewPager must run
 * after it, because it attaches the adapter and selects the first page. The page-change callbacks
 * required by the implemented interface are empty.
 */
package com.mirovio.holo.holo.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.activity.fragment.HoloWelcomeFragment1;
import com.mirovio.holo.holo.activity.fragment.HoloWelcomeFragment2;
import com.mirovio.holo.holo.activity.fragment.HoloWelcomeFragment3;

import java.util.ArrayList;

public class HoloWelcomeGuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	
	private ViewPager viewPager;
	private GuidePagerAdapter adapter;
	private ArrayList<Fragment> fragments;
	/**
	 * Index of the page shown first; 0 is HoloWelcomeFragment1.
	 */
	private int currentPage = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before setContentView so the guide opens without the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
		setContentView(R.layout.activity_holo_welcome_guide);
		//初始化适配器
		initDialog();
		initViewPager();
	}
	
	private void initDialog(){
		fragments = new ArrayList<Fragment>();
		// The adapter keeps this same list object, so fragments added after this line still appear
		// as pages.
		adapter = new GuidePagerAdapter(getSupportFragmentManager(), fragments);
		fragments.add(new HoloWelcomeFragment1());
		fragments.add(new HoloWelcomeFragment2());
		// The order of adding is the page order: positions 0, 1 and 2.
		fragments.add(new HoloWelcomeFragment3());
	}
	
	private void initViewPager(){
		viewPager = (ViewPager) findViewById(R.id.vp_holo_welcome_guide);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(currentPage);
	}
	/**
	 * ViewPager适配器
	 */
	public class GuidePagerAdapter extends FragmentPagerAdapter {
		
		/**
		 * This initial empty list is replaced by the constructor argument.
		 */
		private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		
		public GuidePagerAdapter(FragmentManager fm,ArrayList<Fragment> fragments){
			super(fm);
			this.fragments = fragments;
		}
		@Override
		public android.support.v4.app.Fragment getItem(int position) {
			// Positions run from 0 to getCount() minus one, so 0 to 2 with three fragments.
			return fragments.get(position);
		}
		@Override
		public int getCount() {
			return fragments.size();
		}
	}
	
	@Override
	public void onPageSelected(int position) {}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	
	@Override
	public void onPageScrollStateChanged(int state) {}
	
}
