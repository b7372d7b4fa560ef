/*
 * Shows a two-level filter screen for glasses. First a list of categories, then the options of one
 * category, which the user can tick or untick. In onCreate the lists start empty, the views are
 * wired, and a background task loads the filter JSON from a cached file or from the server. The
 * parsed categories fill the list. The shared level field decides what FilterAdapter draws and
 * what a tap, back press or back-arrow click does. Each option's selected state lives in its flag
 * (1 = ticked) inside the category models. Confirming turns every ticked option name into a
 * space-separated string and opens ShoppingListActivity with it.
 */
package com.mirovio.holo.holo.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.bean.GlassesSearchFilterModel;
import com.mirovio.holo.holo.bean.GlassesSearchModel;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.helper.ShareData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchGlassesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set on the ListView only after the filters have been parsed, so the list stays empty until
     * loading finishes.
     */
    private FilterAdapter adapter;
    private TextView titleView;
    private ListView listView;
    private TextView resetView, sureView;
    private LinearLayout bottomLayout;
    private ImageView backImage;

    /**
     * Each category owns its option list; option flags in these lists are the only persistent
     * record of what is ticked.
     */
    private List<GlassesSearchModel> categories; //镜框大分类
    private List<String> selectedNames; //选择过的筛选名称
    /**
     * Points at the same list object as the tapped category's getListType(), so reading flags
     * through either reference gives the same values.
     */
    private List<GlassesSearchFilterModel> currentOptions; //点击大分类后的当前list
    private List<GlassesSearchFilterModel> unusedFilters;

    /**
     * The two level values only need to differ from each other and from the initial 0; every
     * branch compares level against them.
     */
    public final int LEVEL_CATEGORY = 12010029;
    public final int LEVEL_OPTION  = 12010030;
    private int level = 0; //判断是否进入option选项界面
    /**
     * Indexes categories; it stays valid for option-level drawing and toggling until another
     * category is tapped.
     */
    private int selectedPosition = 0;//点击的大分类Level的标记
    private HashMap<String, String> trackParams = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_glasses);
        // Must be set before the adapter is used, because getCount and getView return nothing
        // useful while level is still 0.
        level = LEVEL_CATEGORY;
        unusedFilters = new ArrayList<>();
        selectedNames = new ArrayList<>();
        categories = new ArrayList<>();
        currentOptions = new ArrayList<>();
        initDialog();
        loadFilters(); //加载筛选条件
    }

    private void initDialog() {
        adapter = new FilterAdapter();
        titleView = (TextView) findViewById(R.id.tv_search_glasses_title);
        backImage = (ImageView) findViewById(R.id.iv_search_glasses_back);
        listView = (ListView) findViewById(R.id.lv_search_glasses);
        sureView = (TextView) findViewById(R.id.tv_search_glasses_sure);
        resetView = (TextView) findViewById(R.id.tv_search_glasses_reset);
        bottomLayout = (LinearLayout) findViewById(R.id.ll_search_glasses_bottom);

        backImage.setOnClickListener(this);
        sureView.setOnClickListener(this);
        resetView.setOnClickListener(this);
        // The same listener serves both levels, and it branches on level at the moment of the tap.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //点击大分类
                if (level == LEVEL_CATEGORY) {
                    selectedPosition = position;
                    // Switching level before notifyDataSetChanged makes getCount return the option
                    // count and getView draw check marks instead of category rows.
                    level = LEVEL_OPTION;
                    currentOptions = categories.get(position).getListType();
                    titleView.setText(categories.get(position).getName());
                    // The reset/confirm bar is hidden while options are shown; back navigation
                    // makes it visible again.
                    bottomLayout.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                } else if (level == LEVEL_OPTION) {
                    //点击大分类后的具体选项
                    adapter.toggleOption(view, position);
                }
            }
        });
    }

    private void loadFilters() {
        new LoadFilterTask().execute();
    }


    public class LoadFilterTask extends AsyncTask<Void, String, String> {
        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            // The cache directory comes from preferences; the filter JSON is stored in it under a
            // fixed file name.
            SharedPreferences preferences = getSharedPreferences(AppConstants.PREFS_NAME, Activity.MODE_PRIVATE);
            String path = preferences.getString(AppConstants.KEY_CACHE_PATH, null);
            File file = new File(path + "/glassesFilter.txt");
            // path is tested first, so a missing preference always falls through to the network
            // request, even though the File was built from the string "null".
            if (path == null || !file.exists()) {
                ApiClient.ApiResponse response = ApiClient.get(SearchGlassesActivity.this, AppConstants.BASE_URL + AppConstants.GLASSES_FILTER_URL);
                // A zero content length leaves result null, and showFilters then does nothing, so
                // the list stays empty.
                if (response.getContentLength() != 0) {
                    String json = ApiClient.readString(response);
                    if (json != null) {
                        try {
                            // On success only the decoded "Content" field is returned and written
                            // to the cache file, so later launches read that same form from disk.
                            String filterResult = HoloJsonParser.getJsonString(ResponseDecoder.decode(json), "Content");
                            result = filterResult;
                            try {
                                // A failed cache write is only logged; the freshly fetched result
                                // is still returned and shown.
                                HoloUtils.writeStringToFile(file.getAbsolutePath(), filterResult);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            // If decoding or extraction throws, the raw response text is handed to
                            // the parser instead.
                            result = json;
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                result = HoloUtils.readFileToString(file.getAbsolutePath());
            }
            return result;
        }

        protected void showFilters(final String result) {
            // Called from onPostExecute on the UI thread; the null check means a failed load adds
            // no categories.
            super.onPostExecute(result);
            if (null != result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // addAll appends, so categories holds one copy of the parsed list per
                        // completed task.
                        categories.addAll(HoloJsonParser.parseSearchFilters(result));
                        listView.setAdapter(adapter);
                    }
                });
            }
        }

        @Override
        protected void onPostExecute(String s) {
            showFilters(s);
        }
    }

     private class FilterAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Row count follows the current level: categories at the top level, the chosen
            // category's options otherwise.
            if (level == LEVEL_CATEGORY) {
                return categories.size();
            } else
                return currentOptions.size();
        }

        @Override
        public Object getItem(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Rows are recycled, so every branch below resets the visibility of each child view it
            // uses.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(SearchGlassesActivity.this).inflate(R.layout.item_search_glasses, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_item_search_glasses_name);
                holder.checkView = (ImageView) convertView.findViewById(R.id.iv_item_search_glasses_condition);
                holder.chooseView1 = (TextView) convertView.findViewById(R.id.tv_item_search_glasses_choose1);
                holder.chooseView2 = (TextView) convertView.findViewById(R.id.tv_item_search_glasses_choose2);
                holder.typeView = (ImageView) convertView.findViewById(R.id.iv_item_search_glasses_type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // At category level a row shows the category name and up to two labels with its ticked
            // option names.
            if (level == LEVEL_CATEGORY) {
                holder.nameView.setText(categories.get(position).getName());
                holder.typeView.setVisibility(View.VISIBLE);
                holder.checkView.setVisibility(View.GONE);
                // Both labels are hidden before updateChooseLabels runs because that method treats
                // GONE as a free slot; a recycled row would otherwise keep stale labels.
                holder.chooseView1.setVisibility(View.GONE);
                holder.chooseView2.setVisibility(View.GONE);
                updateChooseLabels(holder, position);

                // chooseView1 shows the first ticked option, so clearing the first flag found
                // removes that label; the redraw then moves any later ticked option up into it.
                holder.chooseView1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (int i = 0; i < categories.get(position).getListType().size(); i++) {
                            if (categories.get(position).getListType().get(i).getFlag() == 1) {
                                categories.get(position).getListType().get(i).setFlag(0);
                                break;
                            }
                        }
                        notifyDataSetChanged();
                    }
                });

                holder.chooseView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isFound marks that the first ticked option has been passed, so the
                        // second ticked option is the one cleared. Example: flags 0,1,0,1,1 clear
                        // index 3, which is the option shown in chooseView2.
                        boolean isFound = false;
                        for (int i = 0; i < categories.get(position).getListType().size(); i++) {
                            if (isFound && categories.get(position).getListType().get(i).getFlag() == 1) {
                                categories.get(position).getListType().get(i).setFlag(0);
                                break;
                            }
                            if (categories.get(position).getListType().get(i).getFlag() == 1)
                                isFound = true;
                        }
                        notifyDataSetChanged();
                    }
                });
            } else if (level == LEVEL_OPTION) {
                holder.nameView.setText(currentOptions.get(position).getFilterName());
                holder.checkView.setVisibility(View.VISIBLE);
                holder.chooseView1.setVisibility(View.GONE);
                holder.chooseView2.setVisibility(View.GONE);
                holder.typeView.setVisibility(View.GONE);
                // The flag is read through categories at selectedPosition, the same list as
                // currentOptions, and it is mirrored into holder.checked so toggleOption can flip
                // it from the tapped row alone.
                if (categories.get(selectedPosition).getListType().get(position).getFlag() == 1) {
                    holder.checked = 1;
                    holder.checkView.setImageResource(R.mipmap.app_general_hook_press);
                } else {
                    holder.checkView.setImageResource(R.mipmap.app_general_hook);
                    holder.checked = 0;
                }
            }

            return convertView;
        }

        /**
         * Fills labels in flag order and ignores a third or later ticked option. Example: ticked
         * options at indexes 0, 2 and 3 show names 0 and 2, and 3 is not shown.
         */
        private void updateChooseLabels(final ViewHolder holder, final int position) {
            for (int i = 0; i < categories.get(position).getListType().size(); i++) {
                if (categories.get(position).getListType().get(i).getFlag() == 1) {
                    if (holder.chooseView1.getVisibility() == View.GONE) {
                        holder.chooseView1.setVisibility(View.VISIBLE);
                        holder.chooseView1.setText(categories.get(position).getListType().get(i).getFilterName());
                    } else if (holder.chooseView2.getVisibility() == View.GONE) {
                        holder.chooseView2.setVisibility(View.VISIBLE);
                        holder.chooseView2.setText(categories.get(position).getListType().get(i).getFilterName());
                    }
                }
            }
        }


        /**
         * Updates the model flag, holder.checked and the icon directly on the tapped row, with no
         * adapter refresh. view is the row the ListView passes, whose tag is the ViewHolder set in
         * getView.
         */
        public void toggleOption(View view, int position) {
            if (view != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                if (level == LEVEL_OPTION) {
                    if (holder.checked == 0) {
                        holder.checked = 1;
                        categories.get(selectedPosition).getListType().get(position).setFlag(1);
                        holder.checkView.setImageResource(R.mipmap.app_general_hook_press);
                    } else if (holder.checked == 1) {
                        holder.checked = 0;
                        holder.checkView.setImageResource(R.mipmap.app_general_hook);
                        categories.get(selectedPosition).getListType().get(position).setFlag(0);
                    }
                }
            }
        }

    }

    /**
     * One per inflated row view, stored as its tag; checked is 0 or 1 and only has meaning at
     * option level.
     */
    private class ViewHolder {
        private TextView nameView;
        private ImageView checkView;
        private TextView chooseView1, chooseView2;
        private ImageView typeView;
        /**
         * Starts at 0 and is overwritten in getView on every option-level bind.
         */
        private int checked = 0;
    }

    /**
     * Clears every ticked flag across all categories; the caller must refresh the adapter for the
     * labels and check marks to update.
     */
    private void resetSelections() {
        selectedNames.clear();
        for (int i = 0; i < categories.size(); i++) {
            for (int j = 0; j < categories.get(i).getListType().size(); j++) {
                if (categories.get(i).getListType().get(j).getFlag() == 1) {
                    categories.get(i).getListType().get(j).setFlag(0);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the category list closes the screen; back from an option list only returns to
        // the category list.
        if (level == LEVEL_CATEGORY) {
            finish();
            super.onBackPressed();
        } else if (level == LEVEL_OPTION) {
            level = LEVEL_CATEGORY;
            // Restores the category-level title; the bottom bar shown here is the one hidden when
            // a category was tapped.
            titleView.setText("筛选");
            bottomLayout.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        // The back arrow behaves like onBackPressed, while confirm and reset act on the
        // selections.
        switch (view.getId()) {
            case R.id.iv_search_glasses_back:
                if (level == LEVEL_CATEGORY) {
                    finish();
                } else if (level == LEVEL_OPTION) {
                    level = LEVEL_CATEGORY;
                    titleView.setText("筛选");
                    bottomLayout.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.tv_search_glasses_sure:
                //点击确定，跳转到商品列表，传递筛选条件
                if (ShareData.tertiaryPanel != null) {
                    ShareData.tertiaryPanel.onComplete();
                }
                // Reports one label event for every category, ticked or not, and adds each ticked
                // option name to selectedNames in category and option order.
                for (int i = 0; i < categories.size(); i++) {
                    GlassesSearchModel glassesSearchModel = categories.get(i);
                    // The same map is reused, so it is cleared before each report to send only a
                    // single "key" entry.
                    trackParams.clear();
                    trackParams.put("key", glassesSearchModel.getName());
                    HoloUtils.reportUmengEvent(this, "goods_screen_label", trackParams);
                    for (int j = 0; j < glassesSearchModel.getListType().size(); j++) {
                        if (glassesSearchModel.getListType().get(j).getFlag() == 1) {
                            selectedNames.add(glassesSearchModel.getListType().get(j).getFilterName());
                        }
                    }
                }
                StringBuffer stringBuffer = new StringBuffer();
                // Each name is followed by one space. Example: ticked "A" and "B" give "A B " with
                // a trailing space, and no ticks give an empty string.
                for (int i = 0; i < selectedNames.size(); i++) {
                    stringBuffer.append(selectedNames.get(i)+" ");
                    trackParams.clear();
                    trackParams.put("key", selectedNames.get(i));
                    HoloUtils.reportUmengEvent(this, "goods_screen_info", trackParams);
                }
                String filterStr = stringBuffer.toString();
                Intent intent = new Intent(SearchGlassesActivity.this, ShoppingListActivity.class);
                // The result list is told this launch is a filter search and not a shop listing;
                // the joined names go in "filter".
                intent.putExtra("isFilter", true);
                intent.putExtra("isShop", false);
                intent.putExtra("filter", filterStr);
                startActivity(intent);
                // The filter screen closes after handing off, so returning from the result list
                // does not land back here.
                finish();
                break;
            case R.id.tv_search_glasses_reset:
                // Only clears the selections; the level stays unchanged and the adapter refresh
                // below redraws the rows without labels or check marks.
                resetSelections();
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }




}
