/*
 * Lists the people who praised a share, in pages of 20 fetched from the server by a date cursor.
 * onCreate reads the share id and time from the intent, builds the pull-to-refresh list, registers
 * the listeners, then loads the first page if the network is up. Each PraiseLoadTask fixes its URL
 * from shareId and lastShareTime when it is created. It then fetches and parses a page on a
 * background thread, increments pageCount, appends the results to praises and passes the list to
 * PraiseAdapter. Pull-down resets the list, counter and cursor, and pull-up fetches only after a
 * full page.
 */
package com.mirovio.holo.holo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.activity.adapter.PraiseAdapter;
import com.mirovio.holo.holo.bean.DetailInfo;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 点赞列表视图
 * 
 */
public class PlayingPraiseListActivity extends BaseActivity {
	/** 分享的ID */
	private String shareId;
	/** 点赞分享时间 */
	private String shareTime;
	/** 最后加载数据的时间 */
	private String lastShareTime;
	// 头部
	/** 返回按钮 */
	private ImageView ivBack;

	/** 所有赞的人 */
	private List<DetailInfo> praises;
	/** 点赞列表头像 */
	private PullToRefreshListView mListPraise;
	/** 点赞信息适配器 */
	private PraiseAdapter praiseAdapter;
	/** 网络连接失败的拖曳时部件 */
	private RelativeLayout emptyLayout;
	private TextView tvlinkNetFal;
	/** 页面加载次数 */
	private int pageCount = 0;

	/** 获得参数的函数 */
	private void initDialog() {
		// Filled by addAll on the UI thread after each task completes and read by the adapter.
		praises = new ArrayList<DetailInfo>();
		Intent intent = getIntent();
		shareId = intent.getStringExtra("shareId");
		shareTime = intent.getStringExtra("shareTime");
		// The cursor starts at the share time, and pull-down restores it to this value.
		lastShareTime = shareTime;
		
	}

	private void initListView() {
		// 头部
		ivBack = (ImageView) this.findViewById(R.id.iv_back_praise_playing);
		// 头像列表区域
		mListPraise = (PullToRefreshListView) this
				.findViewById(R.id.ptrlv_praise_playing);

		// BOTH enables pull-down (reload from the start) and pull-up (next page), handled by the
		// OnRefreshListener2 below.
		mListPraise.setMode(PullToRefreshBase.Mode.BOTH);// 上拉下拉刷新模式
		mListPraise.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新数据");
		mListPraise.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载数据");
		mListPraise.getLoadingLayoutProxy(true, true).setRefreshingLabel(
				"加载中");
		mListPraise.getLoadingLayoutProxy(true, true).setReleaseLabel(
				"松手加载数据");
		praiseAdapter = new PraiseAdapter(this);
		mListPraise.setAdapter(praiseAdapter);

		emptyLayout = (RelativeLayout) this.findViewById(R.id.unconnect_praise_list_playing);

	}

	/**
	 * 头像区域的监控事件
	 */
	private void initListeners() {
		// 返回区域触发的事件
		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mListPraise.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Clearing the list and resetting pageCount together keeps the full-page check in
				// onPullUpToRefresh valid: praises.size() must equal pageCount*20.
				praises.clear();
				pageCount = 0;
				lastShareTime = shareTime;
				PraiseLoadTask task = new PraiseLoadTask(PlayingPraiseListActivity.this);
				task.execute();
				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pages hold 20 items, so a full multiple means more may exist. After 2 loads, 40
				// items fetch again, while 37 stop here. The last item's praise time becomes the
				// next date cursor.
				if (praises.size() == pageCount*20) {
					lastShareTime = praises.get(praises.size() - 1).getRemarkName();
					PraiseLoadTask task = new PraiseLoadTask(PlayingPraiseListActivity.this);
					task.execute();
				} else {
					// No further page is expected, so the pull indicator is simply dismissed.
					mListPraise.onRefreshComplete();
				}
			}
		});
		mListPraise.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});

	}

	private class PraiseLoadTask extends AsyncTask<Void, Void, Void> {
		private final Context context;
		private final String url;
		private List<DetailInfo> loaded;

		/**
		 * The URL is built once here, so lastShareTime must already hold the right cursor when the
		 * task is created, as both refresh handlers ensure.
		 */
		public PraiseLoadTask(Context context) {
			this.context = context;
			StringBuilder sb = new StringBuilder();
			sb.append(AppConstants.BASE_URL)
					.append("Share/?praiseId=")
					.append(shareId)
					.append("&date=")
					.append(lastShareTime)
					.append("&count=").append(20);
			String str = sb.toString();
			url = str;
		}

		private Void fetchPraises(Void... params) {
			// A decode failure is only logged, and substance then stays null when it is passed to
			// the JSON helpers.
			ApiClient.Response response = ApiClient.get(this.context, this.url);
			String substance = null;
			try {
				substance = ResponseDecoder.decode(ApiClient.readResponseBody(response));
			} catch (Exception e) {

				e.printStackTrace();
			}
			String content = HoloJsonParser.getJsonString(substance,
					"Content");

			String praisesJson = HoloJsonParser.getJsonString(content, "Praises");
			// 解析JSON
			loaded = HoloJsonParser.parsePraises(praisesJson);

			// Incremented even when the page is empty or fails to parse, so such a load still
			// advances pageCount.
			pageCount++;
			return null;
		}
		protected void showPraises(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so praises is changed only on that thread, matching the clear
			// in onPullDownToRefresh.
			if (loaded != null)
				praises.addAll(loaded);
			// If the list is still empty after this load, the list view is hidden and the empty
			// layout shows a no-praises message.
			if (praises.size() == 0) {
				mListPraise.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
				tvlinkNetFal = (TextView) emptyLayout.findViewById(R.id.tv_tips_link_network_failed);
				tvlinkNetFal.setText("还没有人点过赞哦");
			}
			// The pull indicator is dismissed whatever the load returned.
			mListPraise.onRefreshComplete();
			praiseAdapter.setItems(praises);
		}
		@Override
		protected Void doInBackground(Void... params) {
			return fetchPraises();
		}

		@Override
		protected void onPostExecute(Void result) {
			showPraises(result);
		}

	}

	
	/**
	 * 加载点赞数据
	 */
	private void loadPraises() {
		// Without a network no task starts, and the empty layout appears with the text its layout
		// already holds.
		if (ApiClient.isNetworkAvailable(PlayingPraiseListActivity.this)) {
			PraiseLoadTask task = new PraiseLoadTask(this);
			task.execute();
		} else {
			mListPraise.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	    MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playing_praise_list);

		// The order matters: initDialog sets shareId and lastShareTime, which the task URL uses,
		// and initListView creates the views that loadPraises may hide.
		initDialog();
		initListView();
		initListeners();
		loadPraises();
	}
}
