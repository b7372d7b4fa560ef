/*
 * A fixed-size filter panel that loads filter groups as JSON, lets the user tick options inside
 * each group and hands the ticked ones to a Handler. It has two modes: main mode lists the groups,
 * and tapping one switches to detail mode, which lists that group's options. Both the adapter and
 * the click handlers read the shared mode, selectedIndex, filterGroups and currentItems, and every
 * change of mode is followed by notifyDataSetChanged. Selections live only in each option's flag
 * (1 = chosen). Confirm copies the flagged options into currentFilter and then messages the
 * Handler, so setData and setHandler must be called before the panel is used.
 */
package com.mirovio.holo.holo.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.bean.GlassesSearchFilterModel;
import com.mirovio.holo.holo.bean.GlassesSearchModel;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.ResponseDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the click listener for the back, clear, confirm and reset buttons, which onClick
 * tells apart by view id.
 */
public class FiltrateView extends RelativeLayout implements View.OnClickListener{
    private Context context;
    /**整体布局*/
    private RelativeLayout container;
    private RelativeLayout.LayoutParams containerParams;
    /**模块：标题、列表、底部按钮*/
    private RelativeLayout.LayoutParams headerParams,footerParams,listParams;
    private RelativeLayout header, listContainer,footer;
    /**列表*/
    private ListView listView;
    /**列表*/
    private FiltrateAdapter adapter;
    /**列表点击事件*/
    private ItemClickListener itemClickListener;
    /**标题*/
    private TextView titleView;
    /**返回*/
    private ImageView backButton, clearButton;
    /**Button*/
    private Button confirmButton,resetButton;
    /**更新视图的数据*/
    private Handler handler;
    /** 判断选中的状态，用于前进&返回*/
    private int MODE_MAIN = 16112723, MODE_DETAIL = 16112724,mode;

    /**过滤条件*/
    private List<GlassesSearchModel> filterGroups ;
    /**当前过滤条件*/
    private List<GlassesSearchModel> currentFilter;
    /**当前Item列表*/
    private List<GlassesSearchFilterModel> currentItems;
    /**
     * Index into filterGroups of the group opened in detail mode; detail rows and toggleCheck read
     * and write flags through it.
     */
    private int selectedIndex = 0;

    /**
     * Both stay 0 until initContainer computes them, and the header, footer and list size
     * themselves from viewWidth.
     */
    int viewWidth=0,viewHeight=0;
    public FiltrateView(Context context) {
        super(context);
        this.context = context;
        // Starts in main mode, so the list first shows groups.
        mode = MODE_MAIN;
        this.currentFilter = new ArrayList<>();
        this.filterGroups = new ArrayList<>();
        this.currentItems = new ArrayList<>();
        // The lists are created before initViews because the adapter attached there reads their
        // sizes.
        initViews();
    }

    /**
     * 初始化数据
     */
    public void setData() {
        // An AsyncTask runs only once, so each call makes a new task, and each finished load
        // appends its groups to filterGroups.
        LoadFilterTask filterTask = new LoadFilterTask();
        filterTask.execute();
    }

    public void setHandler(Handler handler) {
        // A null argument is ignored and the earlier handler is kept; the clear and confirm
        // buttons send through this handler, so it must be set before they are tapped.
        if (handler != null) {
            this.handler = handler;
        }
    }


    private void initViews() {
        container = new RelativeLayout(context);
        // initContainer has to run before the other init methods because it computes viewWidth;
        // run later, their widths and margins would be built from 0.
        initContainer();
        header = new RelativeLayout(context);
        initHeader();
        footer = new RelativeLayout(context);
        initFooter();
        listContainer = new RelativeLayout(context);
        initListView();

        container.addView(header);
        container.addView(listContainer);
        container.addView(footer);
        addView(container);
    }

    private void initListView() {
        // 16112720 is the header's id, so the list sits directly under the header.
        listParams = new LayoutParams(viewWidth, LayoutParams.WRAP_CONTENT);
        listParams.addRule(RelativeLayout.BELOW, 16112720);
        listContainer.setLayoutParams(listParams);
        // Leaves 60 dp under the list for the footer, which is aligned to the bottom of the same
        // container.
        listContainer.setPadding(0, 0, 0, HoloUtils.dpToPx(context, 60));
        listView = new ListView(context);
        listView.setDividerHeight(0);

        itemClickListener = new ItemClickListener();
        adapter = new FiltrateAdapter();

        listView.setId(16112724);
        listView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listContainer.addView(listView);
    }


    private void initFooter(){
        footer = new RelativeLayout(context);
        footer.setId(16112721);
        footerParams = new LayoutParams(viewWidth, LayoutParams.WRAP_CONTENT);
        // Products are taken before division to keep integer precision; with viewWidth 950 the
        // side margins are 111 px and the bottom margin 63 px.
        footerParams.setMargins(viewWidth  * 111/950, 0, viewWidth  * 111 / 950, viewWidth  * 63 / 950);
        footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footer.setLayoutParams(footerParams);
        confirmButton = new Button(context);
        confirmButton.setId(16112722);
        // At viewWidth 950 each button is 325 by 87 px; confirm is pinned left and reset right,
        // leaving a 78 px gap between them.
        LayoutParams confirmButtonParams = new LayoutParams(viewWidth * 325/950, viewWidth * 87/950);
        confirmButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        confirmButton.setLayoutParams(confirmButtonParams);
        confirmButton.setBackgroundResource(R.mipmap.shi_tabbar_choose_determine_icon);
        confirmButton.setOnClickListener(this);
        resetButton = new Button(context);
        resetButton.setId(16112723);
        resetButton.setOnClickListener(this);
        LayoutParams resetButtonParams = new LayoutParams(viewWidth * 325/950, viewWidth * 87/950);
        resetButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        resetButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        resetButton.setLayoutParams(resetButtonParams);
        resetButton.setBackgroundResource(R.mipmap.shi_tabbar_choose_reset_icon);

        footer.addView(confirmButton);
        footer.addView(resetButton);
    }

    private void initHeader() {
        // The list's BELOW rule refers to this id.
        header.setId(16112720);
        headerParams = new LayoutParams(viewWidth, HoloUtils.dpToPx(context, 45));
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        header.setLayoutParams(headerParams);

        titleView = new TextView(context);
        LayoutParams titleParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleView.setLayoutParams(titleParams);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.textView_color_2a));
        // The back button sets the same title again when it leaves detail mode.
        titleView.setText("筛选");

        backButton = new ImageView(context);
        backButton.setId(16112713);
        backButton.setBackgroundResource(R.mipmap.shi_tabbar_talk_back_icon);
        LayoutParams backParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backParams.setMargins(HoloUtils.dpToPx(context, 20), HoloUtils.dpToPx(context, 12), 0, 0);
        backButton.setLayoutParams(backParams);
        backButton.setOnClickListener(this);
        // Hidden until a group is opened; only detail mode shows it.
        backButton.setVisibility(GONE);

        clearButton = new ImageView(context);
        LayoutParams clearButtonParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        clearButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        clearButtonParams.setMargins(0, HoloUtils.dpToPx(context, 12), HoloUtils.dpToPx(context, 20), 0);
        clearButton.setId(16112714);
        clearButton.setLayoutParams(clearButtonParams);
        clearButton.setBackgroundResource(R.mipmap.shi_tabbar_talk_off_icon);
        clearButton.setOnClickListener(this);

        // A 1-pixel-high view at the header's bottom edge serves as a divider line.
        TextView line = new TextView(context);
        line.setBackgroundColor(ContextCompat.getColor(context, R.color.textView_color_2a));
        LayoutParams lineParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        lineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        line.setLayoutParams(lineParams);

        header.addView(titleView);
        header.addView(backButton);
        header.addView(clearButton);
        header.addView(line);
    }

    private void initContainer() {
        // Example: a 1080 px wide screen gives viewWidth 1080*95/108 = 950 and viewHeight
        // 950*1183/950 = 1183, keeping a 950:1183 panel.
        viewWidth = HoloUtils.getScreenWidth(context)* 95/108;
        viewHeight = viewWidth * 1183/950;
        containerParams = new LayoutParams(
                viewWidth,
                viewHeight);
        container.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_main_color_gray));
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.setLayoutParams(containerParams);
        container.setBackgroundResource(R.drawable.round);
    }


    /**
     * Loads the filter JSON off the main thread, from the cache file if there is one or else from
     * the server, and parses it into groups on the main thread.
     */
    public class LoadFilterTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // jsonString stays null when there is no cache file and the response is empty or
            // unreadable; onPostExecute then adds nothing.
            String cacheDir, content, jsonString = null;
            SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
            cacheDir = prefs.getString(AppConstants.KEY_CACHE_DIR, null);

            File file = new File(cacheDir + "/glassesFilter.txt");
            // On a cache hit the file is read and no request is made.
            if (cacheDir != null && file.exists()) {
                jsonString = HoloUtils.readFileToString(file.getAbsolutePath());

            } else {
                ApiClient.ApiResponse response = ApiClient.get(context, AppConstants.BASE_URL + AppConstants.FILTER_PATH);
                if (response.getContentLength() != 0) {
                    content = ApiClient.readResponseBody(response);
                    if (content != null) {
                        // The raw body is kept first, so if decoding or extracting the "Content"
                        // field throws, the raw body is returned instead and the cache file is not
                        // written.
                        jsonString = content;
                        try {
                            jsonString = HoloJsonParser.getJsonString(ResponseDecoder.decode(content), "Content");
                            // Later loads find this file and skip the network.
                            HoloUtils.writeStringToFile(file.getAbsolutePath(), jsonString);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return jsonString;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                // onPostExecute runs on the main thread, the same thread the adapter reads
                // filterGroups on; new groups are appended to any already there.
                filterGroups.addAll(HoloJsonParser.parseSearchFilters(result));
                adapter.notifyDataSetChanged();
            }
        }
    }

    //列表点击事件
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In main mode a tap opens the tapped group.
            if (mode == MODE_MAIN){//进入详情
                selectedIndex = position;
                mode = MODE_DETAIL;
                // In detail mode getCount and the row names come from currentItems, so it is
                // pointed at the chosen group's options before the refresh.
                currentItems = filterGroups.get(position).getListType();
                titleView.setText(filterGroups.get(position).getName());
                adapter.notifyDataSetChanged();
                backButton.setVisibility(VISIBLE);
                // The footer is hidden while inside a group; the back button shows it again.
                footer.setVisibility(GONE);
            }else if (mode == MODE_DETAIL){//选择过滤条件
                // In detail mode a tap flips the tapped option's check.
                adapter.toggleCheck(view,position);
            }

        }
    }

    private class ViewHolder {
        private ImageView typeIcon; /**分类*/
        private TextView nameView,choose1View,choose2View;/**条目名字*/
        private ImageView conditionIcon;

        /**
         * Copies the flag of the row last bound to this holder; toggleCheck decides which way to
         * flip from this value.
         */
        private int checkState = 0;
    }

    private class FiltrateAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count follows the mode: the number of groups in main mode, the number of
            // options in the open group in detail mode.
            if (mode == MODE_MAIN)
                return filterGroups.size();
            else
                return currentItems.size();
        }

        @Override
        public Object getItem(int i) {
            // Rows read filterGroups or currentItems directly by position, so nothing is returned
            // here.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;

            // A new row is inflated only when no recycled view is offered; its holder is kept in
            // the tag, where toggleCheck also finds it.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_filtrate_list, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_item_filtrate_list_name);
                holder.conditionIcon = (ImageView) convertView.findViewById(R.id.iv_item_filtrate_list_condition);
                holder.typeIcon = (ImageView) convertView.findViewById(R.id.iv_item_filtrate_list_type);
                holder.choose1View = (TextView) convertView.findViewById(R.id.tv_item_filtrate_choose1);
                holder.choose2View = (TextView) convertView.findViewById(R.id.tv_item_filtrate_choose2);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (mode == MODE_MAIN) {
                holder.nameView.setText(filterGroups.get(position).getName());

                holder.conditionIcon.setVisibility(GONE);
                holder.typeIcon.setVisibility(VISIBLE);

                // Both name labels are hidden first because a recycled row may still show them;
                // showSelectedNames fills only hidden labels.
                holder.choose1View.setVisibility(GONE);
                holder.choose2View.setVisibility(GONE);
                showSelectedNames(holder, position);

                // Clears the group's first flagged option; for example flags [0,1,1] become
                // [0,0,1].
                holder.choose1View.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (int i = 0; i < filterGroups.get(position).getListType().size(); i++) {
                            if (filterGroups.get(position).getListType().get(i).getFlag() == 1) {
                                filterGroups.get(position).getListType().get(i).setFlag(0);
                                break;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });

                holder.choose2View.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clears the second flagged option: the first flagged one only sets
                        // isFirst, and the next flagged one is cleared. For example flags
                        // [1,0,1,1] become [1,0,0,1].
                        boolean isFirst = false;
                        for (int i = 0; i < filterGroups.get(position).getListType().size(); i++) {
                            if(isFirst && filterGroups.get(position).getListType().get(i).getFlag() == 1){
                                filterGroups.get(position).getListType().get(i).setFlag(0);
                                break;
                            }else if (filterGroups.get(position).getListType().get(i).getFlag() == 1) {
                                isFirst = true;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });

            }

            else if (mode == MODE_DETAIL) {
                holder.nameView.setText(currentItems.get(position).getFilterName());
                holder.conditionIcon.setVisibility(VISIBLE);
                holder.typeIcon.setVisibility(GONE);

                holder.choose1View.setVisibility(GONE);
                holder.choose2View.setVisibility(GONE);

                // The check icon and checkState are set from the option's flag in the group at
                // selectedIndex.
                if (filterGroups.get(selectedIndex).getListType().get(position).getFlag() == 1) {
                    holder.checkState= 1;
                    holder.conditionIcon.setImageResource(R.mipmap.app_general_hook_press);
                } else {
                    holder.conditionIcon.setImageResource(R.mipmap.app_general_hook);
                    holder.checkState= 0;
                }
            }

            return convertView;
        }

        /**
         * Shows at most two chosen names per group, in list order; with flags [1,1,1] the first
         * two names appear and the third is not shown.
         */
        private void showSelectedNames(ViewHolder holder,int position) {
            for (int j = 0; j < filterGroups.get(position).getListType().size(); j++) {
                if (filterGroups.get(position).getListType().get(j).getFlag() == 1) {
                    if (holder.choose1View.getVisibility() == GONE) {
                        holder.choose1View.setVisibility(VISIBLE);
                        holder.choose1View.setText(filterGroups.get(position).getListType().get(j).getFilterName());
                    } else if (holder.choose2View.getVisibility() == GONE) {
                        holder.choose2View.setVisibility(VISIBLE);
                        holder.choose2View.setText(filterGroups.get(position).getListType().get(j).getFilterName());
                    }
                }
            }
        }

        /**
         * Flips the tapped row's holder state, the option's flag and its icon in place, with no
         * adapter refresh.
         */
        public void toggleCheck(View checkBox, int position) {
            if (checkBox != null) {
                ViewHolder holder = (ViewHolder) checkBox.getTag();
                if (mode == MODE_DETAIL) {
                    if (holder.checkState == 0) {
                        holder.checkState= 1;
                        filterGroups.get(selectedIndex).getListType().get(position).setFlag(1);
                        holder.conditionIcon.setImageResource(R.mipmap.app_general_hook_press);

                    } else if (holder.checkState == 1) {
                        holder.checkState= 0;
                        holder.conditionIcon.setImageResource(R.mipmap.app_general_hook);
                        filterGroups.get(selectedIndex).getListType().get(position).setFlag(0);
                    }
                }
            }
        }
    }

    /**
     * Returns the field itself, which collectFilterCondition clears and refills on every confirm,
     * so a caller keeping the list sees later changes.
     */
    public List<GlassesSearchModel> getCurrentFilterCondition() {
        return currentFilter;
    }

    /**收集当前选中的过滤条件*/
    private void collectFilterCondition() {
        // Cleared first so that pressing confirm again does not add the same groups twice.
        this.clearFilterCondition();
        for (int i = 0; i < filterGroups.size(); i++) {
            List<GlassesSearchFilterModel> currentFilterItem = new ArrayList<GlassesSearchFilterModel>();
            GlassesSearchModel model = new GlassesSearchModel();
            // The group's full option list is set first so the loop below can scan it through the
            // model; it is swapped for the filtered list only when something is flagged.
            model.setListType(filterGroups.get(i).getListType());
            model.setName(filterGroups.get(i).getName());
            for (int j = 0; j < model.getListType().size(); j++) {
                if (model.getListType().get(j).getFlag() == 1) {
                    currentFilterItem.add(model.getListType().get(j));
                }
            }
            // Groups with nothing flagged are left out; for example a group whose options have
            // flags [1,0,1] is added with just its first and third options.
            if (currentFilterItem.size()!=0){
                model.setListType(currentFilterItem);
                currentFilter.add(model);
            }
        }
    }


    /**清除收集当前选中的过滤条件*/
    private void clearFilterCondition(){
        this.currentFilter.clear();
    };

    /**清空选择*/
    private void resetFlags(){
        // Sets every flag in every group to 0; it leaves currentFilter as it is.
        for (int i = 0 ; i< filterGroups.size();i++){
            for (int j = 0 ; j < filterGroups.get(i).getListType().size();j++){
                if (filterGroups.get(i).getListType().get(j).getFlag() == 1){
                    filterGroups.get(i).getListType().get(j).setFlag(0);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case 16112713: // 返回
                // Back returns to the group list and restores the main-mode header and footer.
                mode = MODE_MAIN;
                adapter.notifyDataSetChanged();
                backButton.setVisibility(GONE);
                titleView.setText("筛选");
                footer.setVisibility(VISIBLE);
                break;
            case 16112714: // 清空并关闭
                // Clear drops every selection, refreshes the rows and sends message 5669 to the
                // handler.
                resetFlags();
                adapter.notifyDataSetChanged();
                handler.sendEmptyMessage(5669);
                break;
            case 16112723: // 重置
                // Reset only drops the selections; currentFilter keeps its old contents until the
                // next confirm.
                resetFlags();
                adapter.notifyDataSetChanged();
                break;
            case 16112722: // 确定
                // Collection runs before the message so that a receiver of 5670 can read the new
                // list through getCurrentFilterCondition.
                collectFilterCondition();
                handler.sendEmptyMessage(5670);
                break;
        }
    }
}
