/*
 * Shows a searchable list of topics and returns the one the user taps as the "topic" string extra
 * with RESULT_OK, or RESULT_CANCELED from the cancel button. LoadTopicsTask fills the shared
 * topics list from the server and installs TopicAdapter. After that, each keystroke starts a
 * SearchTopicTask that rewrites the same list in place and refreshes the adapter. When the typed
 * text matches no returned name exactly, the search inserts a synthetic entry with category "-1".
 * Tapping that entry also fires CreateTopicTask before the activity finishes. The topicsLoaded
 * flag tells the adapter whether the rows come from the initial load or from a search.
 */
package com.mirovio.holo.holo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.bean.ProductInfo;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicSelectActivity extends BaseActivity {

    private EditText searchEdit;
    private TextView cancelView;
    private ListView topicList;
    private RelativeLayout noNetworkView;

    /**
     * Shared by all tasks and the adapter. LoadTopicsTask assigns it, SearchTopicTask clears and
     * refills it, and TopicAdapter reads it for every row.
     */
    private List<ProductInfo> topics;
    private TopicAdapter topicAdapter;
    private Map<String, Bitmap> bitmapCache;
    /**
     * True only after the initial load has been shown. A search resets it to false, which hides
     * the hot icons.
     */
    private boolean topicsLoaded;

    /*        Initialization        */

    private void initDialog() {
        searchEdit = (EditText) findViewById(R.id.edt_select_topic_select);
        cancelView = (TextView) findViewById(R.id.tv_cancel_topic_select);
        topicList = (ListView) findViewById(R.id.lv_topic_topic_select);
        noNetworkView = (RelativeLayout) findViewById(R.id.unconnect_topic_select);
    }

    /**
     * The load runs in the background. Until it finishes, topicList has no adapter, so the list
     * stays empty.
     */
    private void loadTopics() {
        bitmapCache = new HashMap<>();
        new LoadTopicsTask(this).execute();
    }

    private void setListeners() {

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        topicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // When the tapped row is the synthetic "-1" entry, its name and brand both hold the
            // typed keyword and are posted as the new topic's title and description. The result is
            // returned immediately without waiting for that request to finish.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // 调用一次 创建话题 接口
                if (topics.get(i).getCategory().equals("-1")) {
                    Map<String, String> params = new HashMap<>();
                    params.put("Title", topics.get(i).getName());
                    params.put("Description", topics.get(i).getBrand());
                    new CreateTopicTask(TopicSelectActivity.this).execute(params);
                }
                Intent intent = new Intent();
                intent.putExtra("topic", topics.get(i).getName());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Every text change starts a new search, including clearing the box to an empty
                // string. In that case containsKeyword adds no synthetic entry and the list shows
                // the plain server results.
                String keyword = charSequence.toString();
                new SearchTopicTask(TopicSelectActivity.this, keyword).execute();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_select);
        // Views must be looked up before setListeners attaches handlers to them.
        initDialog();
        loadTopics();
        setListeners();

        // The load task has already been started at this point. This check only swaps the list for
        // the no-network view.
        if (!ApiClient.isNetworkAvailable(TopicSelectActivity.this)) {
            topicList.setVisibility(View.GONE);
            noNetworkView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /*       Tasks         */
    private class LoadTopicsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Holds the activity so ApiClient can use it from the background thread.
         */
        private Context context;
        private String url;

        public LoadTopicsTask(Context context) {
            this.context = context;
            this.url = AppConstants.baseUrl + "share/?topicKey";
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // If reading or decoding the response throws, the exception is printed and parsing
            // continues with a null string. The list then holds whatever parseShareTopics returns
            // for that input.
            ApiClient.ApiResponse response = ApiClient.get(context, url);
            String jsonString = null;
            try {
                jsonString = ResponseDecoder.decode(ApiClient.readResponseBody(response));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The topics array sits two levels deep: first the "Content" object, then its "Topics"
            // field.
            String content = HoloJsonParser.getJsonString(jsonString, "Content");
            String strTopic = HoloJsonParser.getJsonString(content, "Topics");

            // The list is assigned on the background thread. The adapter is created only
            // afterwards in onPostExecute, so the list view never reads it before this point.
            topics = HoloJsonParser.parseShareTopics(strTopic);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            topicAdapter = new TopicAdapter(context);
            topicList.setAdapter(topicAdapter);
            topicsLoaded = true;
        }
    }

    private class SearchTopicTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private String keyword, url;
        private List<ProductInfo> searchResult;
        public SearchTopicTask(Context context, String keyword) {
            this.context = context;
            // Uri.encode escapes the keyword so spaces or non-ASCII text stay inside a single
            // query value.
            this.url = AppConstants.baseUrl + "share/?topickey=" + Uri.encode(keyword);
            this.keyword = keyword;
            // This runs in the constructor, on the UI thread inside onTextChanged, so hot icons
            // disappear as soon as the user starts typing, before any results arrive.
            topicsLoaded = false;
        }

        /**
         * Returns true when no synthetic entry is needed. That is the case when the keyword is
         * null or empty, or when some result's name equals the keyword exactly, which is
         * case-sensitive. Example: keyword "cats" with result names "cat" and "cats" gives true.
         * With only "cat" it gives false, and "cats" is offered as a new topic.
         */
        private boolean containsKeyword(List<ProductInfo> searchResult) {
            boolean contains = false;
            if (keyword == null || keyword.isEmpty()) {
                contains = true;
            } else if (searchResult != null && searchResult.size() != 0) {
                for(int i=0; i<searchResult.size(); i++) {
                    if (keyword.equals(searchResult.get(i).getName())) {
                        return true;
                    }
                }
            }

            return contains;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient.ApiResponse response = ApiClient.get(context, url);
            String jsonString = null;
            try {
                jsonString = ResponseDecoder.decode(ApiClient.readResponseBody(response));
            } catch (Exception e) {
                e.printStackTrace();
            }
            String content = HoloJsonParser.getJsonString(jsonString, "Content");
            String strTopic = HoloJsonParser.getJsonString(content, "Topics");

            searchResult = HoloJsonParser.parseShareTopics(strTopic);
            return null;
        }

        /**
         * Clearing and refilling in place keeps the list object that TopicAdapter reads. The
         * synthetic entry goes first, so it appears at position 0, above the server results.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // filled here, on the UI thread: the list view checks its adapter's count as it lays out
            // 添加"发起话题"
            if (topics == null) {
                topics = new ArrayList<>();
            }
            topics.clear();
            if (!containsKeyword(searchResult)) {
                ProductInfo productInfo = new ProductInfo();
                productInfo.setName(keyword);
                productInfo.setBrand(keyword);
                productInfo.setCategory("-1");  // 无数据分类类别不可能是 -1

                topics.add(productInfo);
            }

            if (searchResult != null) {
                topics.addAll(searchResult);
            }
            topicAdapter.refresh();
        }
    }


    /**
     * Fire-and-forget: the decoded response is discarded, and failures are only printed.
     */
    private class CreateTopicTask extends AsyncTask<Map, Void, Void> {

        private Context context;
        private String url;

        public CreateTopicTask(Context context) {
            this.context = context;
            this.url = AppConstants.baseUrl + "share/?newTopic";
        }

        @Override
        protected Void doInBackground(Map... params) {
            ApiClient.ApiResponse response = ApiClient.request(context, url, "POST", params[0]);
            try {
                ResponseDecoder.decode(ApiClient.readResponseBody(response));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /*            View Adapter              */

    private class TopicAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;

        public TopicAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Reports 0 until the first load or search has produced a list.
            return topics == null ? 0 : topics.size();
        }

        @Override
        public Object getItem(int i) {
            return topics.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Rows are recycled through the ViewHolder in the tag, so every field is set on each call.
         * This includes explicitly hiding the hot icon, so a reused row does not keep an earlier
         * row's state.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_topic_topic_select, null);

                holder.icon = (ImageView) view.findViewById(R.id.iv_head_topic_select);
                holder.titleView = (TextView) view.findViewById(R.id.tv_topic_topic_select);
                holder.countView = (TextView) view.findViewById(R.id.tv_count_topic_select);
                holder.hotIcon = (ImageView) view.findViewById(R.id.iv_hot_topic_select);

                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            holder.titleView.setText("#" + topics.get(i).getName() + "#");

            // The synthetic entry shows a fixed new-topic label. Real topics show their category
            // value followed by the discussion suffix.
            if (topics.get(i).getCategory().equals("-1")) {
                holder.countView.setText("新话题讨论");
            } else {
                holder.countView.setText(topics.get(i).getCategory() + "讨论");
            }
            // Only the first three rows of the initial load get the hot icon. Search results never
            // do, because topicsLoaded is false for them.
            if (i < 3 && topicsLoaded) {
                holder.hotIcon.setVisibility(View.VISIBLE);
            } else {
                holder.hotIcon.setVisibility(View.GONE);
            }

            return view;
        }

        private class ViewHolder {
            ImageView icon;
            TextView titleView;
            TextView countView;
            ImageView hotIcon;
        }
    }
}
