/*
 * Shows a strip of topic labels above a pager of content pages and keeps the two in step.
 * onCreateView creates a PlayingListManager that reports back through handler: message 0 brings a
 * new label list, and message 1 brings the contents of one page. Labels are first read from cache
 * and turned into radio buttons by refreshLabels, then requested from the network; loadPage shows
 * cached items for a page on its first visit or when offline, and asks the manager for fresh items
 * when online. A label whose number is "-1" marks the share page, which uses shareList instead of
 * pageItems and gets an add button for posting. pageItems, refreshCounts and pageLoaded are
 * indexed by label position.
 */
package com.mirovio.holo.holo.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.activity.Callbacks;
import com.mirovio.holo.holo.activity.FlashScreenJumpActivity;
import com.mirovio.holo.holo.activity.LoginActivity;
import com.mirovio.holo.holo.activity.adapter.PlayingPagerAdapter;
import com.mirovio.holo.holo.activity.content.PlayingListManager;
import com.mirovio.holo.holo.bean.PlayingLabelBean;
import com.mirovio.holo.holo.bean.PlayingShareBean;
import com.mirovio.holo.holo.bean.PlayingShareWrapper;
import com.mirovio.holo.holo.camera.CameraActivity;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.ShareData;
import com.mirovio.holo.holo.helper.callback.CompleteCallback;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment extends Fragment implements View.OnClickListener {
	   
	private View rootView;
	
	private ImageView entranceIcon;
	private RadioGroup typeRadioGroup;
	private ViewPager contentPager;
	private PlayingListManager dataManager;
	private PlayingPagerAdapter pagerAdapter;
	private HorizontalScrollView labelScroll;
	/**
	 * Listener forwarded to the pager adapter; setCallback may run before or after the adapter
	 * exists.
	 */
	Callbacks.StringCallback pageCallback;
	private String shareDirectory;
	
	private List<PlayingShareBean> shareList;
	
	private ArrayList<PlayingLabelBean> labels;
	private List<List<PlayingShareWrapper>> pageItems;
	/**
	 * Per label, the batch number sent with the next load: 1 after a pull down, and one more on
	 * each pull up.
	 */
	private List<Integer> refreshCounts;
	private List<RadioButton> radioButtons;
	
	/**
	 * Half the screen width in pixels, the point a checked label is scrolled toward.
	 */
	private int halfWidth;
	private HashMap<String, String> topicParams = new HashMap<String, String>();
	
	/**
	 * true means the page has not been loaded since the labels were last rebuilt, so loadPage
	 * shows its cache first.
	 */
	private List<Boolean> pageLoaded = new ArrayList<Boolean>();
	private RelativeLayout unconnectLayout;
	
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Messages that arrive after the fragment is detached are dropped.
			if (getActivity() != null) {
				if (message.what == 0) {
					// 标签更新
					if (dataManager.getLabels().size() != 0) {
						// Only a non-empty list from the manager replaces the labels, so an empty
						// network result keeps those read from cache.
						labels.clear();
						labels = new ArrayList<PlayingLabelBean>(dataManager.getLabels());
						refreshLabels();
					}
					if (labels != null) {
						pagerAdapter.setLabels(labels);
						// Each pass appends one refresh count and one empty item list, and
						// loadPage(0) and initRefreshers also run once per pass.
						for (int i = 0; i < labels.size(); i++) {
							refreshCounts.add(1);
							pageItems.add(new ArrayList<PlayingShareWrapper>());
							loadPage(0);
							initRefreshers(labels.size());
						}
					}
				} else if (message.what == 1) {
					// 页面内容更新
					Bundle data = message.getData();
					// The sender puts the page position and its label number in the bundle; "-1"
					// routes the result to the share list.
					int position = data.getInt("position");
					if (data.getString("labelno").equals("-1")) {
						shareList = dataManager.getShares();
						pagerAdapter.updateShares(shareList);
					} else {
						List<PlayingShareWrapper> list = dataManager.getContents(position);
						// set needs position to be below the size of pageItems, which the slots
						// added for message 0 provide.
						pageItems.set(position, list);
						pagerAdapter.updateItems(position, pageItems.get(position));
					}
				} else if (message.what == 2) {
				}
			}
		}
	};
	
	/** 
	 * 无网络且无缓存标签时显示重连提示
	 **/
	private void updateOfflineState() {
		boolean isNetworkAvailable = ApiClient.isNetworkAvailable(getActivity());
		// 检查是否有缓存的label值
		int hasCached = dataManager.readCachedLabels().size() == 0 ? 0 : 1;
		// The reconnect layout replaces the label strip and the pager only when there is neither a
		// network nor any cached label.
		if (!isNetworkAvailable && hasCached == 0) {
			labelScroll.setVisibility(View.GONE);
			contentPager.setVisibility(View.GONE);
			unconnectLayout = (RelativeLayout)rootView.findViewById(R.id.unconnect_playing);
			unconnectLayout.setVisibility(View.VISIBLE);
			unconnectLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(ApiClient.isNetworkAvailable(getActivity())){ //网络可用重新加载
						// Reloads the labels and restores the strip and pager; otherwise the
						// layout stays and a toast asks the user to connect.
						dataManager.refreshLabels();
						unconnectLayout.setVisibility(View.GONE);
						labelScroll.setVisibility(View.VISIBLE);
						contentPager.setVisibility(View.VISIBLE);
						
					}else{ 
						Toast.makeText(getActivity(), "请联网后重试", Toast.LENGTH_SHORT).show();
					} 
				}
			});
		}
	}
	
	private void initData() {
		refreshCounts = new ArrayList<Integer>(); 
		labels = new ArrayList<PlayingLabelBean>();
		pageItems = new ArrayList<List<PlayingShareWrapper>>();
		shareList = new ArrayList<PlayingShareBean>();
		
		radioButtons = new ArrayList<RadioButton>();
		// Cached labels build the buttons at once, so the strip is not empty while the network
		// request runs.
		labels = dataManager.readCachedLabels();//先从缓存中读
		refreshLabels();
		dataManager.refreshLabels();//重新从网络读
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		// For example, a 1080 pixel wide display gives 540.
		halfWidth = (display.getWidth()/2);	
	}

	private void initViews() {
		entranceIcon = (ImageView) rootView.findViewById(R.id.iv_play_fragment_game_entrance);
		entranceIcon.setOnClickListener(this);
		labelScroll = (HorizontalScrollView) rootView.findViewById(R.id.hsv_label_playing);
		typeRadioGroup = (RadioGroup) rootView.findViewById(R.id.rg_type_playing);
		contentPager = (ViewPager) rootView.findViewById(R.id.vp_content_playing);
		pagerAdapter = new PlayingPagerAdapter(getActivity(), getChildFragmentManager());
		pagerAdapter.setListener(pageCallback);
		contentPager.setAdapter(pagerAdapter);
		// When isVisible() returns false the touch is consumed and the pager does not move. When it
		// returns true the touch passes on to the pager.
		contentPager.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				isVisible();
				if (isVisible()){
					return false;
				}else{
					return true;
				}
			}
		});
		
	}

	private void initListeners() {
		// Stored in a shared static field, so other code can send the pager back to its first page
		// and reload it.
		ShareData.primaryPanel = new CompleteCallback(){
			@Override
			public void onComplete() {
				contentPager.setCurrentItem(0);
				loadPage(0);
			}
		};
		
		contentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int selected) {
				// The share page, label "-1", turns the entrance icon into an add button that
				// opens the camera for a logged in user and the login screen otherwise.
				if("-1".equals(labels.get(selected).getLabelNo())){
					entranceIcon.setImageResource(R.mipmap.app_navigation_add);
					entranceIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SharedPreferences userPref = getActivity().getSharedPreferences(AppConstants.PREFS_USER, Context.MODE_PRIVATE);
							boolean loginState = userPref.getBoolean(AppConstants.KEY_LOGIN_STATE, false);
							if (loginState){
								HoloUtils.reportUmengEvent(getActivity(), "sendshare_clicked", null);
								Intent intent = new Intent(getActivity(),CameraActivity.class);
								intent.putExtra(AppConstants.EXTRA_CAMERA_ACTION, "submitShare");
								startActivity(intent);
								getActivity().overridePendingTransition(R.anim.anim_bottom_2_top, R.anim.activity_stay);
							}else{
								Intent intent = new Intent(getActivity(),LoginActivity.class);
								intent.putExtra("fromActivity", "PlayingFragment");
								getActivity().startActivity(intent);
							}
						}
					});
				}else{
					// Other pages clear the icon and its listener, which also drops the game entry
					// listener set in initViews.
					entranceIcon.setImageBitmap(null);
					entranceIcon.setOnClickListener(null);
				}
				loadPage(selected);
			}

			@Override
			public void onPageScrolled(int selected, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				System.out.print(""+state);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_my, null);
		dataManager = new PlayingListManager(getActivity(), handler);
		shareDirectory = getActivity().getSharedPreferences(AppConstants.PREFS_SETTINGS, Context.MODE_PRIVATE).getString(AppConstants.KEY_SHARE_DIR, null);
		initViews();
		// initViews must run before initData, because refreshLabels there adds buttons to the
		// radio group that initViews finds.
		initData(); 
		initListeners();
		updateOfflineState();
		return rootView;
	}

	public void refreshLabels() {
		if (labels == null || labels.size() == 0) {
            return;
        }
		// Every page is marked unvisited again, so the next loadPage for it shows its cache first.
		pageLoaded.clear();
		for (int i = 0; i < labels.size(); i++) {
			pageLoaded.add(true);
			// Existing buttons are reused by index and only relabelled; their listeners keep the
			// same index.
			if (i < typeRadioGroup.getChildCount()) {
				RadioButton their = (RadioButton)typeRadioGroup.getChildAt(i);
				their.setText(labels.get(i).getName());
				radioButtons.set(i, their);
				continue;
			}else{
				final RadioButton radioButton = new RadioButton(getActivity());
				android.widget.RadioGroup.LayoutParams params = new android.widget.RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.MATCH_PARENT);
				// 20 dp to each side and 7 px above and below.
				params.setMargins(HoloUtils.dpToPx(getActivity(), 20), 7, HoloUtils.dpToPx(getActivity(), 20), 7);
				radioButton.setLayoutParams(params);
				radioButton.setText(labels.get(i).getName());
				// An empty drawable hides the radio circle, leaving the text on the selector
				// background.
				radioButton.setButtonDrawable(new BitmapDrawable(getActivity().getResources(),(Bitmap) null));
				radioButton.setTextColor(getResources().getColorStateList(R.color.rbtn_font));
				radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				radioButton.setBackgroundResource(R.drawable.rg_selector);
				//设置监听器
				final int index = i;
				radioButton.setOnClickListener(new View.OnClickListener(){//点击监听器，切换页面
					@Override
					public void onClick(View v) {
						contentPager.setCurrentItem(index);
					}
				});
				radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {//选中监听器，友盟数据统计
						if(isChecked){
							// Scrolls so the button's left edge lands at the middle of the screen:
							// with scroll 300, left 900 and half width 540, x is 600 and the strip
							// moves 60 pixels.
							int scrollX = labelScroll.getScrollX();
							int x = radioButton.getLeft() - scrollX;
							labelScroll.smoothScrollBy(x - halfWidth, 0);
							String text = (String) radioButton.getText();
							// The shared map is cleared each time so only the current topic is
							// reported.
							topicParams.clear();
							topicParams.put("topic", text);
							HoloUtils.reportUmengEvent(getActivity(), "homepage_topic", topicParams);
						}
					}
				});
				typeRadioGroup.addView(radioButton, i);
				radioButtons.add(i, radioButton);
			}
		}
		//标签减少时相应去除
		for (int i = labels.size(); i < typeRadioGroup.getChildCount(); i++) {
			// Removing a child shifts the later ones down, so i is stepped back to check the same
			// index again; with 5 children and 3 labels, index 3 is removed twice.
			RadioButton their = (RadioButton)typeRadioGroup.getChildAt(i);
			their.setOnClickListener(null);
			their.setOnCheckedChangeListener(null);
			typeRadioGroup.removeViewAt(i);
			radioButtons.remove(i);
			i--;
		}
	}

	public void loadPage(final int selected) {
		// Checking the page's button keeps the label strip in step with the pager, and also fires
		// the scroll and report in that button's checked listener.
		typeRadioGroup.check(radioButtons.get(selected).getId());
		//首次进入或无网络时，延时加载缓存
		if(pageLoaded.get(selected) || !ApiClient.isNetworkAvailable(getActivity())){
			pageLoaded.set(selected, false);
			updateOfflineState();
			// After 200 ms the cached shares or contents for the label's name are pushed to the
			// adapter; null cached contents leave the page as it is.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if("-1".equals(labels.get(selected).getLabelNo())){
						shareList = dataManager.readCachedShares(labels.get(selected).getName());
						pagerAdapter.updateShares(shareList);
					}else{
						//先加载cachedItems到pageItems
						List<PlayingShareWrapper> cachedItems  = dataManager.readCachedContents(labels.get(selected).getName());
						if(cachedItems!= null){
							pageItems.set(selected, cachedItems);
							pagerAdapter.updateItems(selected, pageItems.get(selected));
						}
					}
				}
			}, 200);
		}
		//立即刷新
		if(ApiClient.isNetworkAvailable(getActivity())){
			// lastID is the ID of the last loaded share, or null when none are loaded, and is sent
			// with the batch number for every page.
			String lastID = shareList == null || shareList.size() == 0 ? null : shareList.get(shareList.size() - 1).getID();
			dataManager.loadContents(selected, refreshCounts.get(selected).toString(), lastID);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	/**
	 * Stores the listener for initViews and passes it straight on when the adapter already exists.
	 */
	public void setCallback(Callbacks.StringCallback callback) {
		pageCallback = callback;
		if (pagerAdapter != null) {
			pagerAdapter.setListener(callback);
		}
	}
	
	public void initRefreshers(int labelSize) {
        setupRefreshers(labelSize);
	}
	
	/**
	 * Builds one refresh listener per label. A pull down resets the page to batch 1 and reloads it. A pull up
	 * moves on to the next batch.
	 */
	public void setupRefreshers(int labelSize){
		List<PullToRefreshBase.OnRefreshListener2> listeners = new ArrayList<PullToRefreshBase.OnRefreshListener2>();
		for (int i = 0; i < labelSize; i++) {
			final int index = i;
			PullToRefreshBase.OnRefreshListener2 listener = new PullToRefreshBase.OnRefreshListener2(){
				@Override
				public void onPullDownToRefresh(PullToRefreshBase pullDown) {
					refreshCounts.set(index, 1); // 刷新第一批
					if(!"-1".equals(labels.get(index).getLabelNo())){
						// With no list for the page yet, an empty update is shown after a short
						// delay; otherwise the list is cleared and reloaded.
						if (pageItems.size() <= index || pageItems.get(index) == null) { 
								loadPageDelayed(index);
						}else{
							pageItems.get(index).clear();
							loadPage(index);
						}
					}else{
						// The share page is handled the same way through shareList.
						if (shareList == null) {
							loadPageDelayed(index);
						}else{
							shareList.clear();
							loadPage(index);
						}
					}
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase pullUp) {
					//记录刷新次数
					refreshCounts.set(index, refreshCounts.get(index) + 1);
					loadPage(index);
				}
			};
			listeners.add(listener);
		}
		pagerAdapter.setRefreshListeners(listeners);
	}

	/**
	 * 延时以空数据更新页面
	 */
	private void loadPageDelayed(final int index) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if("-1".equals(labels.get(index).getLabelNo())){
					pagerAdapter.updateShares(null);
				}else{
					pagerAdapter.updateItems(index, null);
				}
			}
		}, 100);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_play_fragment_game_entrance:
				// The entry config is read off the main thread by LoadGameEntryTask.
				new LoadGameEntryTask().execute(new Void[0]);
				break;
			default:
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * 从分享目录的 .txt 配置中读取入口信息并跳转
	 */
	private class LoadGameEntryTask extends AsyncTask<Void, Void, String> {
		/**
		 * Filled from the first entry whose Location is "1"; onPostExecute starts the jump screen
		 * only when resource was found.
		 */
		private String resource;
		private String url;
		private String shareTitle;
		private String shareContent;
		private String shareBitmapName;

		@Override
		protected String doInBackground(Void... params) {
			String result;
			if (shareDirectory == null) {
				result = null;
			} else {
				File[] files = new File(shareDirectory).listFiles();
				if (files != null && files.length > 0) {
					for (int i = 0; i < files.length; i++) {
						String name = files[i].getName();
						// The suffix is taken from the first dot, so "a.txt" matches but "a.b.txt"
						// does not.
						int dotIndex = name.indexOf(".");
						if (dotIndex >= 0 && ".txt".equals(name.substring(dotIndex))) {
							String content = HoloUtils.readFileToString(shareDirectory + "/" + name);
							try {
								JSONArray array = new JSONArray(content);
								for (int j = 0; j < array.length(); j++) {
									// An entry that lacks Location throws JSONException, which
									// skips the rest of that file; break ends only the inner loop,
									// so a later file can overwrite the fields.
									JSONObject object = (JSONObject) array.get(j);
									if ("1".equals(object.getString("Location"))) {
										resource = object.getString("Resource");
										url = object.getString("Url");
										shareTitle = object.optString("ShareTitle");
										shareContent = object.optString("ShareContent");
										// Keeps the part after the last slash: "img/banner.png"
										// gives "banner.png".
										shareBitmapName = resource.substring(resource.lastIndexOf("/") + 1);
										break;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// The result is the bitmap name, which is null if nothing matched.
				result = shareBitmapName;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (resource != null) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), FlashScreenJumpActivity.class);
				intent.putExtra("From", "MyFragment");
				intent.putExtra("url", url);
				intent.putExtra("title", shareTitle);
				intent.putExtra("ShareContent", shareContent);
				intent.putExtra("ShareBitmapName", shareBitmapName);
				startActivity(intent);
			}
		}
	}

}
