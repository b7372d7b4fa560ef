/*
 * Shows a three-column grid of glasses entries, each drawing a GL model, under a row of category
 * tabs and a filter button, and reports the chosen entry and the panel height to outside code.
 * Tabs come from the GlassesModelManager categories. Checking a tab loads that category through
 * FileListLoader, whose callback rebuilds the static glassesList with a fixed first entry, prunes
 * it against the current filter ids and posts message 8740. The 8740 handler attaches itself to
 * every entry, refreshes the grid and finishes any pending select-by-id, while messages 8738, 8739
 * and 8742 update single cells. Arrow and expand-bar clicks move the panel among three layouts
 * kept in pageState, and each move reports the new height to callbackHandler once layout
 * completes.
 */
package com.mirovio.holo.holo.TabOfGlasses.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirovio.holo.holo.Logger;
import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.TabOfGlasses.model.GlassesModelManager;
import com.mirovio.holo.holo.bean.FileListLoader;
import com.mirovio.holo.holo.bean.GlassResourceManager;
import com.mirovio.holo.holo.bean.GlassesSearchModel;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.callback.BeanCallback;
import com.mirovio.holo.holo.view.NDKGLSurface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Only getInstance creates this view. The constructor builds the whole view tree at once, and the
 * static fields below are shared through the single instance.
 */
public class TabOfGlassesView extends RelativeLayout {

    /**
     * These three listeners are made once in the constructor, before initData runs, because the
     * init methods attach them to the buttons, tabs and grid they create.
     */
    private ClickListener clickListener;
    private ItemClickListener  itemListener;
    private CheckedChangeListener checkedListener;

    /**
     * Holds 1101 while the full-screen layout shows, 1102 for the normal layout and 1103 while the
     * grid is hidden; only the show methods below write it, and the click listeners branch on it.
     */
    public static int pageState = 1102; //默认普通页面
    /**
     * Equals the checked radio button id minus 160110715, and stays -1 until a tab has been
     * checked.
     */
    public static int selectedTabIndex = -1; //当前筛选的tab下标
    /**
     * Indexes glassesList, where position 0 is the fixed entry from
     * GlassResourceManager.getInstance; it is reset to -1 whenever another tab is checked.
     */
    public static int selectedGlassIndex = -1; //当前眼镜的下标
    private Context context;
    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static TabOfGlassesView instance = null;// 单例


    private RelativeLayout headerBar; //左右箭头和展开、收起按钮的容器
    private RelativeLayout expandBar; //展开、收起的按钮
    private ImageView collapseIcon; //展开、收起的icon
    private RelativeLayout leftArrow, rightArrow; //左右翻动箭头
    private RelativeLayout.LayoutParams leftArrowParams, rightArrowParams;
    private RelativeLayout.LayoutParams leftArrowIconParams, rightArrowIconParams;
    /**
     * Whenever the tab load callback, applySearchFilter or resetFilter rebuilds this list, they
     * put GlassResourceManager.getInstance(context) first and the category's entries after it. The
     * adapter reads the list directly, so the grid shows a change only after notifyDataSetChanged.
     */
    public static List<GlassResourceManager> glassesList = null;//眼镜列表数据
    private GridView glassGrid;
    /**
     * getInstance overwrites this on every call, even when it returns the existing view; it
     * receives messages 1758, 359, 360 and 2267 from this class.
     */
    private static Handler callbackHandler;
    private ImageView chooseButton;
    private RadioGroup tabGroup; //tab的容器radioGroup
    private HorizontalScrollView tabScroll;
    private GlassAdapter adapter = null;
    /**
     * An empty list means no filter is active, and removeUnmatchedGlasses then keeps every entry.
     */
    private List<String> filteredGlassIds = null; //筛选条件匹配的眼镜id
    private TextView divider;//分隔
    private RelativeLayout gridContainer; //眼镜列表容器
    private RelativeLayout contentPanel; //顶部tab和下方的grid列表的容器
    private RelativeLayout filterBar; //筛选按钮和tab容器
    private RelativeLayout.LayoutParams contentParams, gridPanelParams;
    private RelativeLayout.LayoutParams fullGridParams,tabTopParams, listTopParams,tabBottomParams;
    private RelativeLayout.LayoutParams bottomBarParams, gridParams, dividerParams, tabParams;
    private RelativeLayout.LayoutParams bottomPanelParams,filterBarParams;
    private int screenWidth;
    /**
     * Derived once in initData as five twelfths of the screen width; it is the grid height in the
     * normal layout.
     */
    private static int gridHeight;
    /**
     * The category whose entries fill glassesList; the load callback reads this field at the
     * moment it runs.
     */
    public static FileListLoader currentCategory;
    private  BeanCallback selectionListener;
    /**
     * Reused for each event report and cleared before it is filled again.
     */
    private HashMap eventParams = new HashMap();//事件统计参数
    /**
     * previousSelectedIndex and pendingFilterIndex record the glass and tab of the last
     * updateSelection call, so the next call can clear the old mark; applySearchFilter puts both
     * back to -1.
     */
    private int previousSelectedIndex= -1 ;//上一次点击的眼镜
    private int pendingFilterIndex = -1 ;//上一次点击时所在的tab
    /**
     * Set by selectGlassById. buildFilterTabs uses it to check the tab holding that glass, and the
     * 8740 handler selects the glass and then sets it to an empty string.
     */
    private String pendingGlassId;
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that builds this
     * view. Every grid update it makes runs on that thread.
     */
    private Handler messageHandler = new Handler() {
        // Reused for each message's bundle; it is only read inside the same branch that fills it.
        Bundle data;

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if(msg.what == 8738) //眼镜模型就绪
            {
                data = msg.getData();
                String glassId = data.getString("glassID");
                // The id is looked up again because glassesList may have been rebuilt or filtered
                // after the message was sent; an unknown id gives -1 and skips the cell update.
                int index = indexOfGlass(glassId);
                if (index >= 0 && index < glassesList.size()) {
                    if (glassGrid.getAdapter().getItem(index).getClass()==glassesList.get(index).getClass())
                    {
                        // Grid children are numbered from the first visible position. For example,
                        // index 7 with position 3 first on screen is child 4. An off-screen index
                        // gives a null child, which loadGlassModel ignores.
                        int position = index - glassGrid.getFirstVisiblePosition();
                        View convertView = glassGrid.getChildAt(position);
                        adapter.loadGlassModel(convertView, index);
                    }
                }
                // The listener is told only when the ready glass is still the selected one and is
                // not the fixed first entry.
                if (index == selectedGlassIndex && index > 0 &&
                        index < glassesList.size()) {
                    notifySelected(glassesList.get(index));
                }
            } else if(msg.what == 8739) //眼镜模型加载出错
            {
                data = msg.getData();
                String glassId = data.getString("glassID");
                int index = indexOfGlass(glassId);
                if (index >= 0 && index < glassesList.size()) {
                    if (glassGrid.getAdapter().getItem(index).getClass()==glassesList.get(index).getClass())
                    {
                        int position = index - glassGrid.getFirstVisiblePosition();
                        View convertView = glassGrid.getChildAt(position);
                        // Only the cell's icons change on error; the entry and the current
                        // selection stay as they are.
                        adapter.showErrorState(convertView);
                    }
                }
            } else if(msg.what == 8740) //眼镜列表已加载
            {
                // Every entry of the freshly built list gets this handler attached before the grid
                // is redrawn.
                for(int i=0; i< glassesList.size(); i++)
                {
                    if (messageHandler != null){
                        glassesList.get(i).setMessageHandler(messageHandler);
                    }
                }

                adapter.notifyDataSetChanged();
                // Finishes a select-by-id once the new list is in place. The null view passed to
                // selectGlass means no spinner is shown for it, and the id is cleared afterwards,
                // so later 8740 messages do not select it again.
                if( pendingGlassId!= null && pendingGlassId.length()>0){
                    int index = indexOfGlass(pendingGlassId);
                    if (index >= 0) {
                        selectedGlassIndex = index;
                        glassGrid.setSelection(index);
                        selectGlass(index, null);
                    }
                    pendingGlassId = "";
                }
                // Each rebuilt list reports one event whose label is the current category's
                // directory.
                eventParams.clear();
                eventParams.put("label", currentCategory.getDirectory());
                HoloUtils.reportUmengEvent(context,"glassesLabel_clicked",eventParams);

            } else if(msg.what == 8741)
            {
                TabOfGlassesView.this.refreshVisibleItems();
            } else if(msg.what == 8742) //将眼镜模型绑定到列表项
            {
                // arg1 carries the list position and obj carries the cell's GL view, as set by
                // loadGlassModel. A position past the end, after the list has shrunk, is dropped.
                int position = msg.arg1;
                if (position >= glassesList.size()) {
                    return;
                }
                GlassResourceManager glassesWindowManager = glassesList.get(position);
                NDKGLSurface glassView = (NDKGLSurface) msg.obj;
                if (null != glassView)
                {
                    adapter.bindGlassModel(glassView, glassesWindowManager);
                }

            }
         }
    };
    private boolean  initialized= false;
    int selectFromSearch = 0; //为1时表示按眼镜id选中，需要重新标记选中项
    /**
     * The handler is stored before the instance check, so the latest caller's handler receives all
     * callbacks. The context is used only on the first call.
     */
    public static TabOfGlassesView getInstance(Context context,Handler handler) {
        callbackHandler = handler;
        if (instance == null) {
            instance = new TabOfGlassesView(context);
        }
        return instance;
    }

    /**
     * initData must run after the listeners exist, because the layout it builds attaches them.
     */
    private TabOfGlassesView(Context context) {
        super(context);
        this.context = context;
        clickListener = new ClickListener();
        itemListener = new ItemClickListener();
        checkedListener = new CheckedChangeListener();
        initData();
    }


    /**
     * Builds the grid inside the given container at gridHeight, with id 16092805; showNormalLayout
     * and showFullscreenLayout swap its layout params later.
     */
    private void initGrid(RelativeLayout tope) {
        fullGridParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        gridParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,gridHeight);
        glassGrid = new GridView(this.context);
        glassGrid.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_main_color_gray));
        glassGrid.setOnItemClickListener(itemListener);
        glassGrid.setId(16092805);
        glassGrid.setNumColumns(3);
        glassGrid.setHorizontalSpacing(HoloUtils.dpToPx(context,5));
        // The vertical spacing is in raw pixels, while the horizontal spacing above goes through
        // dpToPx.
        glassGrid.setVerticalSpacing(10);
        glassGrid.setLayoutParams(gridParams);
        adapter = new GlassAdapter(context);
        glassGrid.setAdapter(adapter);
        tope.addView(glassGrid);
        glassGrid.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // While the grid is dragged or flinging, every tab button is disabled, and they are
        // enabled again at idle, so the list cannot be switched mid-scroll.
        glassGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView arg0, int state) {
                //滚动时禁用顶部的tab按钮
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    //SCROLL_STATE_IDLE是当屏幕停止滚动时为0；
                    for (int i = 0; i < tabGroup.getChildCount(); i++) {
                        tabGroup.getChildAt(i).setEnabled(true);
                    }

                } else if (state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    //SCROLL_STATE_TOUCH_SCROLL是当用户在以触屏方式拖动列表时为1；
                    for (int i = 0; i < tabGroup.getChildCount(); i++) {
                        tabGroup.getChildAt(i).setEnabled(false);
                    }

                } else if (state == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    //SCROLL_STATE_FLING是以较大的速度拖动列表后离开屏幕，列表会滑动一段距离后停止，在停止之间的状态为2；
                    for (int i = 0; i < tabGroup.getChildCount(); i++) {
                        tabGroup.getChildAt(i).setEnabled(false);
                    }

                }
            }
        });
    }


    /**
     * 滤镜点击监听
     */
    private class CheckedChangeListener implements  RadioGroup.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The tab index comes from the button id offset; for example, id 160110717 gives index
            // 2. Resetting selectedGlassIndex stops an old selection from carrying into the new
            // tab's list.
            int index = tabGroup.getCheckedRadioButtonId() - 160110715;
            if (index != selectedTabIndex) {
                selectedTabIndex = index;
                selectedGlassIndex = -1;
                selectTab(selectedTabIndex);
            }
        }
    }

    /**
     * 绑定item的点击监听事件,小框
     */
    private class ItemClickListener implements  GridView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap in the full-screen layout first returns to the normal layout and then handles
            // the tap.
            if (pageState == 1101) {
                pageState = 1102;
                showNormalLayout();
            }
            onGridItemClick(position,view);
        }
    }

    /**
     * 绑定view的点击监听事件
     */
    private class ClickListener implements OnClickListener {
        /**
         * Each id below is one that initFilterBar or initArrows gave to a clickable view; any
         * other id is ignored.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The filter button does nothing here beyond passing message 1758 on, and only
                // when a handler has been set.
                case 16092801: //筛选按钮
                    if (callbackHandler != null) {
                        callbackHandler.sendEmptyMessage(1758);
                    }
                    break;
                case 16110415: //左箭头
                    // The left arrow goes from normal to full screen, or from the hidden-grid
                    // state back to normal; in full screen it does nothing. Each move registers a
                    // one-shot listener that reports the new height after layout.
                    switch (pageState) {
                        case 1102:
                            TabOfGlassesView.this.showFullscreenLayout();//全屏显示
                            TabOfGlassesView.this.listenLayoutChange();
                            break;
                        case 1103:
                            TabOfGlassesView.this.showGridState();
                            TabOfGlassesView.this.listenLayoutChange();
                            break;
                        default:
                            break;
                    }
                    break;
                case 16110416: //右箭头
                    // The right arrow goes from full screen to normal, or from normal to the
                    // hidden-grid state.
                    switch (pageState) {
                        case 1101:
                            TabOfGlassesView.this.showNormalLayout();
                            TabOfGlassesView.this.listenLayoutChange();
                            break;
                        case 1102:
                            TabOfGlassesView.this.showExpandedState(); //隐藏grid显示
                            TabOfGlassesView.this.listenLayoutChange();
                            break;
                        default:
                            break;
                    }
                    break;
                case 16110417: //展开、收起按钮
                    // The expand bar returns to the grid from either full screen or the
                    // hidden-grid state; it is visible only in those two states.
                    if (pageState == 1101) {
                        TabOfGlassesView.this.showNormalLayout(); //返回grid显示
                        TabOfGlassesView.this.listenLayoutChange();
                        break;
                    }
                    if (pageState == 1103) {
                        TabOfGlassesView.this.showGridState();
                        TabOfGlassesView.this.listenLayoutChange();
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
    * 滤镜列表item的点击事件
     * @param index 第index个眼镜
     * @param view 被点击的item view
    */
    private void onGridItemClick(int index,View view){
        //再次点击已选中的眼镜（非第一个选项）时只重绘
        if (index != 0 && index == selectedGlassIndex) {
            // Tapping the glass that is already selected, other than the first entry, only asks
            // its GL view to redraw; the listener is not told again.
            GlassAdapter.ViewHolder holder = (GlassAdapter.ViewHolder)view.getTag();
            holder.glassView.requestRedraw();
        } else {
            //保存当前的眼镜
            selectedGlassIndex = index;
            // The index is stored before this range check, so an out-of-range tap still leaves
            // selectedGlassIndex changed.
            if (glassesList.size() <= selectedGlassIndex) {
                Logger.info("GlassError", "onItemClick: index is out of range");
                return;
            }
            //更新选中区域
            updateSelection(index, view);
            // An entry with status 1 is switched to 0 and started while its cell shows the
            // spinner, and the listener is notified later by the 8738 handler if it is still
            // selected. Any other status notifies the listener at once.
            if (glassesList.get(selectedGlassIndex).getStatus() == 1)
            {
                glassesList.get(selectedGlassIndex).updateStatus(0);
                adapter.showLoadingState(view);
                glassesList.get(selectedGlassIndex).tryStart();
            } else {
                notifySelected(glassesList.get(index));
            }

        }
    }
    /**
     * Builds the filter button and the scrollable tab row inside the filter bar. Their height is a
     * tenth of the screen width; for example, 1080 px gives 108 px.
     */
    private void initFilterBar(RelativeLayout tope) {
        RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,screenWidth/10 );
        blp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        blp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        blp.setMargins(HoloUtils.dpToPx(context,8), 0,HoloUtils.dpToPx(context,8),0);//筛选按钮左右边距
        chooseButton = new ImageView(context);
        chooseButton.setOnClickListener(clickListener);
        chooseButton.setImageResource(R.mipmap.shidai_page_operation_choose);//  筛选图标
        //按钮左右内间距
        chooseButton.setPadding(HoloUtils.dpToPx(context,8), 0,HoloUtils.dpToPx(context,8),0);
        chooseButton.setId(16092801);
        chooseButton.setLayoutParams(blp);
        tope.addView(chooseButton);

        tabScroll = new HorizontalScrollView(context);
        tabScroll.setLayoutParams(new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        tabScroll.setHorizontalScrollBarEnabled(false);//不显示水平滚动条
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        // The tab scroller sits right of the filter button through the button's id; these params
        // replace the ones set first.
        params.addRule(RelativeLayout.RIGHT_OF, 16092801);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        tabGroup = new RadioGroup(context);
        tabGroup.setOnCheckedChangeListener(checkedListener);
        tabGroup.setId(16092802);
        tabGroup.setOrientation(LinearLayout.HORIZONTAL);
        tabScroll.setLayoutParams(params);
        tabScroll.addView(tabGroup);
        tope.addView(tabScroll);
    }

    /**
     * The selected mark is stored on the entry as retry count 1, which getView reads back, so the
     * mark survives cell recycling. Within the same tab, only the previous glass is unmarked.
     * After a tab change, every entry of the previous tab's category is unmarked, unless the
     * previous pick was the first entry.
     */
    private void updateSelection(int index, View view) {
        if (pendingFilterIndex == selectedTabIndex && pendingFilterIndex != -1) {
            //同一个tab内，取消上一次选中眼镜的标记
            if (previousSelectedIndex != selectedGlassIndex &&
                    previousSelectedIndex != -1) {
                // The previous cell may be off screen and give null. Its count is still cleared,
                // so getView hides the mark when the cell is bound again.
                int position = previousSelectedIndex - glassGrid.getFirstVisiblePosition();
                View convertView = glassGrid.getChildAt(position);
                glassesList.get(previousSelectedIndex).setRetryCount(0);
                adapter.setSelectedMark(convertView, false);
            }
        } else if (pendingFilterIndex != -1 && previousSelectedIndex != 0){
            //不同tab时重置上一个tab的选中标记
            setSelectedFilterCurrentData(pendingFilterIndex);
        }

        // The fixed first entry is never marked; a null view sets only the stored flag.
        if (index != 0) {
            glassesList.get(index).setRetryCount(1);
            if (view != null) {
                adapter.setSelectedMark(view, true);
            }
        }
        // Recorded for the next call, which compares against these values.
        pendingFilterIndex = selectedTabIndex;
        previousSelectedIndex = selectedGlassIndex;
    }

    /**
     * Fills the strip given as tope with a full-width expand bar, hidden at first, and two arrow
     * areas. Each arrow area is nine twentieths of the screen wide; for example, 1080 px gives 486
     * px each and leaves 108 px free in the middle. The whole strip is set GONE at the end.
     */
    private void initArrows(RelativeLayout tope)
    {
        //添加点击收缩的图标
        expandBar = new RelativeLayout(context);
        expandBar.setId(16110417);
        expandBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,HoloUtils.dpToPx(context,17)));
        expandBar.setOnClickListener(clickListener);
        collapseIcon = new ImageView(context);
        RelativeLayout.LayoutParams eParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        eParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        collapseIcon.setLayoutParams(eParams);
        expandBar.addView(collapseIcon);
        expandBar.setVisibility(GONE);
        tope.addView(expandBar);

        leftArrow = new RelativeLayout(context);
        leftArrow.setOnClickListener(clickListener);

        leftArrow.setId(16110415);
        leftArrowParams = new RelativeLayout.LayoutParams( HoloUtils.getScreenWidth(context)*9/20,HoloUtils.dpToPx(context,17));
        leftArrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftArrow.setLayoutParams(leftArrowParams);

        ImageView leftArrowIcon = new ImageView(context);
        Bitmap transparent = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.shidai_page_direction);
        leftArrowIcon.setImageBitmap(transparent); //设置展开图片，
        leftArrowIconParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT,HoloUtils.dpToPx(context,17));
        leftArrowIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        leftArrowIconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        leftArrowIcon.setLayoutParams(leftArrowIconParams);
        leftArrow.addView(leftArrowIcon);
        tope.addView(leftArrow);

        rightArrow = new RelativeLayout(context);
        rightArrow.setOnClickListener(clickListener);

        rightArrow.setId(16110416);
        rightArrowParams = new RelativeLayout.LayoutParams( HoloUtils.getScreenWidth(context)*9/20,HoloUtils.dpToPx(context,17));
        rightArrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightArrow.setLayoutParams(rightArrowParams);
        ImageView rightArrowIcon = new ImageView(context);
        Bitmap frameImage = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.shidai_page_direction);
        // The right arrow reuses the left arrow's image turned 180 degrees.
        rightArrowIcon.setImageBitmap(HoloUtils.rotateBitmap(frameImage,180)); //设置展开图片，
        rightArrowIconParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT,HoloUtils.dpToPx(context,17));
        rightArrowIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rightArrowIconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        rightArrowIcon.setLayoutParams(rightArrowIconParams);
        rightArrow.addView(rightArrowIcon);
        tope.addView(rightArrow);
        tope.setVisibility(GONE);

    }
    /**
     * The lists, category and sizes must be set before initLayout, because initGrid reads
     * gridHeight.
     */
    private void initData() {

        filteredGlassIds = new ArrayList<String>();
        glassesList = new ArrayList<GlassResourceManager>();
        currentCategory = new FileListLoader(context);
        screenWidth = HoloUtils.getScreenWidth(context);
        // For example, a 720 px wide screen gives a 300 px grid.
        gridHeight = screenWidth*5/12;//grid高度为屏幕宽度的5/12
        initLayout();
    }

    /**
     * 设置2D-底部显示的布局界面
     */
    private void initLayout(){
        // Children of contentPanel are placed by id rules, so the order of the addView calls does
        // not set their stacking. The grid container sits at the bottom, the filter bar above it,
        // and the divider and header strip above the filter bar. The extra params made here are
        // kept as fields so the show methods can swap them in.
        bottomBarParams = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);//底部对齐
        contentParams = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentPanel = new RelativeLayout(context);
        contentPanel.setId(16092806);
        contentPanel.setLayoutParams(bottomBarParams);

        //TabOfGlasses模块的top容器模块
        headerBar = new RelativeLayout(context);
        headerBar.setId(16110413);
        tabParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,  HoloUtils.dpToPx(context,17));
        // The rule names the filter bar's id before that view is added; RelativeLayout resolves
        // ids when it lays out, so this works.
        tabParams.addRule(RelativeLayout.ABOVE,16092807);
        tabParams.setMargins(0, 0, 0, HoloUtils.dpToPx(context,1));//适当留出缝隙优化显示
        tabTopParams = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT,  HoloUtils.dpToPx(context,17));
        tabTopParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tabTopParams.setMargins(0, 0, 0, HoloUtils.dpToPx(context,1));//适当留出缝隙优化显示

        tabBottomParams = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT,  HoloUtils.dpToPx(context,17));
        tabBottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        headerBar.setLayoutParams(tabParams);
        initArrows(headerBar);//初始化左右翻动和扩展收起的图标
        //设置背景
        headerBar.setBackground(ContextCompat.getDrawable(context, R.color.bg_main_color_while));
        contentPanel.addView(headerBar);

        gridContainer =  new RelativeLayout(context);
        gridContainer.setBackgroundColor(ContextCompat.getColor(context,R.color.bg_main_color_e9  ));
        bottomPanelParams = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomPanelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        gridPanelParams = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        gridPanelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Used only in full screen, where the grid fills the space from below the filter bar to
        // the bottom.
        gridPanelParams.addRule(RelativeLayout.BELOW,16092807);//在筛选滚动条下方
        gridContainer.setLayoutParams(bottomPanelParams);
        gridContainer.setId(16092808);
        initGrid(gridContainer);
        contentPanel.addView(gridContainer);
        addView(contentPanel);

        filterBar = new RelativeLayout(context);
        filterBar.setId(16092807);
        filterBarParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,  screenWidth/10);
        filterBarParams.addRule(RelativeLayout.ABOVE, 16092808);
        listTopParams = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT,  HoloUtils.dpToPx(context,45));
        // Used only in full screen: the filter bar, 45 dp tall, sits below the header strip.
        listTopParams.addRule(RelativeLayout.BELOW,16110413);


        filterBar.setLayoutParams(filterBarParams);
        //加入选择和筛选对应的tab
        initFilterBar(filterBar);//初始化筛选框和筛选tab
        //设置背景
        filterBar.setBackground(ContextCompat.getDrawable(context, R.color.bg_main_color_while));
        contentPanel.addView(filterBar);

        //分隔线
        divider = new TextView(context);
        // A 2 px line above the filter bar; getViewHeight counts these 2 px.
        dividerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2);
        dividerParams.addRule(RelativeLayout.ABOVE, 16092807);
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.gray));
        contentPanel.addView(divider);
    }

    /**
     * 刷新可见区域：可见的眼镜启动成功后加载模型
     */
    public void refreshVisibleItems() {
        // For each visible position whose entry's tryStart returns true, the model is bound
        // through loadGlassModel and message 8742. The positions come from the adapter, whose
        // count is the list size.
        int first = glassGrid.getFirstVisiblePosition();
        int last = glassGrid.getLastVisiblePosition();
        for (int i = first; i <= last; i++) {
            int position = i - first;
            View convertView = glassGrid.getChildAt(position);
            if(glassesList.get(i).tryStart()) {
                adapter.loadGlassModel(convertView, i);
            }
        }
    }

    /**
     * 设置2D-普通模式，尺寸为普通
     */
    private void showGridState(){
        // Returns from the hidden-grid state: the grid and filter bar come back and the header
        // strip is put back above the filter bar. The grid container params are left alone,
        // because the hidden-grid state never changed them.
        pageState = 1102;
        glassGrid.setVisibility(VISIBLE);//处于普通和合并模式显示
        filterBar.setVisibility(VISIBLE);
        contentPanel.removeView(headerBar);
        expandBar.setVisibility(GONE);
        rightArrow.setVisibility(VISIBLE);
        leftArrow.setVisibility(VISIBLE);
        headerBar.setLayoutParams(tabParams);
        contentPanel.addView(headerBar);

    }

    /**
     * 设置2D-合并模式，隐藏grid
     */
    private void showExpandedState(){
        // Hides the grid and filter bar and moves the header strip to the bottom of the panel,
        // where the expand bar with its unturned icon replaces the arrows.
        pageState = 1103;
        glassGrid.setVisibility(GONE);
        filterBar.setVisibility(GONE);
        contentPanel.removeView(headerBar);
        //展开前隐藏
        leftArrow.setVisibility(GONE);
        rightArrow.setVisibility(GONE);
        expandBar.setVisibility(VISIBLE);
        Bitmap frameImage = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.shidai_page_direction);
        collapseIcon.setImageBitmap(frameImage);
        headerBar.setLayoutParams(tabBottomParams);
        contentPanel.addView(headerBar);

    }

    /**
     * 普通界面
     */
    private void showNormalLayout(){
        // Sends message 360 and then rebuilds the panel from scratch, restoring the normal params
        // on each piece.
        pageState = 1102;
        if( callbackHandler != null){
            callbackHandler.sendEmptyMessage(360);
        }
        // A view can have only one parent, so the panel and the grid container are emptied before
        // the same children are added again; Android throws otherwise.
        contentPanel.removeAllViews();//清空布局
        contentPanel.setLayoutParams(bottomBarParams);
        filterBar.setLayoutParams(filterBarParams);
        contentPanel.addView(filterBar);
        headerBar.setLayoutParams(tabParams); //恢复到原始布局位置
        expandBar.setVisibility(GONE);//不可见
        leftArrow.setVisibility(VISIBLE);
        rightArrow.setVisibility(VISIBLE);
        contentPanel.addView(headerBar);
        gridContainer.removeAllViews();
        gridContainer.setLayoutParams(bottomPanelParams);//设置为普通位置
        glassGrid.setLayoutParams(gridParams);
        gridContainer.addView(glassGrid);
        contentPanel.addView(gridContainer);

    }

    /**
     * 全屏界面
     */
    private void showFullscreenLayout(){
        // Sends message 359 and then rebuilds the panel to fill its parent: header strip at the
        // top, the 45 dp filter bar under it, and the grid filling the rest. The expand icon here
        // is the image turned 180 degrees.
        pageState = 1101;
        if( callbackHandler != null){
            callbackHandler.sendEmptyMessage(359);
        }
        contentPanel.removeAllViews();//清空布局
        contentPanel.setLayoutParams(contentParams); //设置布局到顶部
        headerBar.setLayoutParams(tabTopParams); //移到顶部
        leftArrow.setVisibility(GONE);
        rightArrow.setVisibility(GONE);
        expandBar.setVisibility(VISIBLE);//可见
        Bitmap frameImage = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.shidai_page_direction);
        frameImage = HoloUtils.rotateBitmap(frameImage,180);
        collapseIcon.setImageBitmap(frameImage);
        contentPanel.addView(headerBar);
        filterBar.setLayoutParams(listTopParams);
        contentPanel.addView(filterBar);

        gridContainer.removeAllViews();
        gridContainer.setLayoutParams(gridPanelParams);//设置为全屏
        glassGrid.setLayoutParams(fullGridParams);
        gridContainer.addView(glassGrid);
        contentPanel.addView(gridContainer);

    }

    /**
     * adapter刷新
     */
    private void refreshAdapter() {
        // The 8740 message is handled on a later loop turn, after the pruning, and its handler
        // calls notifyDataSetChanged again on the final list.
        adapter.notifyDataSetChanged();
        removeUnmatchedGlasses();
        messageHandler.sendEmptyMessage(8740);
    }
    /**
     * 将与筛选条件不匹配的眼镜删除（保留第一个选项）
     */
    private void removeUnmatchedGlasses() {
        // Starts at 1 to keep the fixed first entry, and steps back after each removal so the
        // entry that shifted into slot i is checked too. For example, [F, a, b, c] with the id set
        // {c} removes a, then b, and leaves [F, c].
        if (filteredGlassIds.size() != 0) {
            for (int i = 1; i < glassesList.size(); i++) {
                String name = glassesList.get(i).getGlassId();
                if (filteredGlassIds.indexOf(name) < 0) {
                    //移除下标为i的眼镜
                    glassesList.remove(i);
                    i--;
                }
            }
        }
    }
    /**
     * Clears the selected flag on every entry of the category at index; the index must be valid
     * for getModels or the get call throws.
     */
    private void setSelectedFilterCurrentData(int index) {
        //当前tab的眼镜集合，清除选中标记
        List<GlassResourceManager> current = GlassesModelManager.getInstance(context).getModels()
                .get(index).getGlassesList();
        for (int i = 0; i < current.size(); i++) {
            current.get(i).setRetryCount(0);
        }
    }

    /**
     * 根据分类生成筛选tab
     */
    void buildFilterTabs() {
        // Rebuilds the tab row with one button per category. Checking a button fires
        // onCheckedChanged, which loads that tab.
        initialized = true;
        tabGroup.removeAllViews();
        List<FileListLoader> models = GlassesModelManager.getInstance(context).getModels();
        int size = models.size();
        boolean found = false;
        for (int i = 0; i < size; i++) {
            RadioButton button = new RadioButton(context);
            button.setLayoutParams(new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, HoloUtils.dpToPx(context, 30)));
            String tabName = GlassesModelManager.getInstance(context).getModelName(i);
            // The id offset must match the subtraction in CheckedChangeListener and the check call
            // in selectTab.
            button.setId(160110715 + i);
            button.setText(tabName);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            button.setTextColor(ContextCompat.getColor(context, R.color.textView_color_2a));
            // The transparent drawable hides the radio circle, so only the text and background
            // show.
            button.setButtonDrawable(android.R.color.transparent);
            button.setGravity(Gravity.CENTER_VERTICAL);
            button.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_rg_tab));
            button.setPadding(HoloUtils.dpToPx(context, 24), 0, HoloUtils.dpToPx(context, 24), 0);
            tabGroup.addView(button);
            // While a glass id is pending, only the first tab holding it is checked, and continue
            // skips the default. If no tab holds it, no tab is checked here. Without a pending id,
            // the first tab is checked.
            if (!found) {
                //有待选中的眼镜时，选中包含它的tab
                if (pendingGlassId != null && pendingGlassId.length() > 0) {
                    List<GlassResourceManager> glasses = models.get(i).getGlassesList();
                    for (int j = 0; j < glasses.size(); j++) {
                        if (pendingGlassId.equals(glasses.get(j).getGlassId())) {
                            button.setChecked(true);
                            found = true;
                            break;
                        }
                    }
                    continue;
                }
                if (i == 0) {
                    button.setChecked(true);
                }
            }
        }
    }

    /**
     * 切换到第tabIndex个tab并加载其眼镜列表
     */
    void selectTab(int tabIndex) {
        // The load callback reads the currentCategory field when it runs, not the category chosen
        // here, so a tab picked before loading ends decides what the list holds.
        tabGroup.check(160110715 + tabIndex);
        selectedTabIndex = tabIndex;
        List<FileListLoader> models = GlassesModelManager.getInstance(context).getModels();
        if (selectedTabIndex >= 0 && selectedTabIndex < models.size()) {
            currentCategory = models.get(selectedTabIndex);
            if (currentCategory != null) {
                FileListLoader.setCallback(new FileListLoader.LoadCallback() {
                    @Override
                    public void onLoaded() {
                        glassesList.clear();
                        glassesList.add(GlassResourceManager.getInstance(context));
                        glassesList.addAll(currentCategory.getGlassesList());
                        removeUnmatchedGlasses();
                        messageHandler.sendEmptyMessage(8740);
                    }
                });
                currentCategory.load(1);
            }
        }
        // The manager is told of the index even when it was out of range and nothing was loaded.
        GlassesModelManager.getInstance(context).selectModel(selectedTabIndex);
    }

    /**
     * Selects the entry at index. The first entry and out-of-range indexes are only logged. After
     * a search-driven select, the grid is refreshed and the mark is set once, and then the flag is
     * reset.
     */
    void selectGlass(int index, View view) {
        selectedGlassIndex = index;
        if (glassesList.size() > selectedGlassIndex && selectedGlassIndex > 0) {
            if (glassesList.get(selectedGlassIndex).getStatus() == 1) {
                if (view != null) {
                    adapter.showLoadingState(view);
                }
                glassesList.get(selectedGlassIndex).tryStart();
            }
            if (selectFromSearch == 1) {
                selectFromSearch = 0;
                adapter.notifyDataSetChanged();
                updateSelection(index, glassGrid.getChildAt(index));
            }
            notifySelected(glassesList.get(index));
        } else {
            Logger.info("GlassError", "onItemClick: index is out of range");
        }
    }

    /**
     * For any pick other than the first entry, a passed glass with an empty zip file name is
     * replaced by the entry at selectedGlassIndex; the first entry is passed through as given.
     * Nothing is sent while no listener is set.
     */
    void notifySelected(GlassResourceManager glass) {
        if (selectionListener != null) {
            if (selectedGlassIndex != 0) {
                GlassResourceManager selected = "".equals(glass.getZipFileName()) ? glassesList.get(selectedGlassIndex) : glass;
                selectionListener.onBean(selected);
            } else if (selectedGlassIndex == 0) {
                selectionListener.onBean(glass);
            }
        }
    }

    /**
     * Receives every glass chosen by tap, by id, by search or at random.
     */
    public void setSelectionListener(BeanCallback selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * 按眼镜id选中眼镜，找不到时切换到第一个tab
     */
    public void selectGlassById(String glassId) {
        // An empty id does nothing, and a null id throws on isEmpty. Each category is searched for
        // the id. A match in the current tab just posts 8740 to run the pending select, while a
        // match elsewhere loads that tab first.
        if (!glassId.isEmpty()) {
            selectFromSearch = 1;
            this.pendingGlassId = glassId;
            List<FileListLoader> models = GlassesModelManager.getInstance(context).getModels();
            boolean found = false;
            for (int i = 0; i < models.size(); i++) {
                List<GlassResourceManager> glasses = models.get(i).getGlassesList();
                for (int j = 0; j < glasses.size(); j++) {
                    if (!glassId.equals(glasses.get(j).getGlassId())) {
                        continue;
                    }
                    if (selectedTabIndex == i) {
                        messageHandler.sendEmptyMessage(8740);
                    } else {
                        selectTab(i);
                    }
                    // The scroll goes to j + 1 because grid position 0 is the fixed entry; for
                    // example, the fifth glass, j 4, goes to position 5. The delay gives the load
                    // a chance to finish first.
                    final int position = j;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            glassGrid.setSelection(position + 1);
                        }
                    }, 500L);
                    found = true;
                    // This break leaves only the inner loop, so later categories are still
                    // searched.
                    break;
                }
            }
            // When no category holds the id, the first tab is loaded; the pending id stays set
            // until the 8740 handler clears it.
            if (!found) {
                selectTab(0);
            }
        }
    }

    /**
     * 按筛选条件（品牌、性别、功能、框架、分类）过滤眼镜
     */
    public void applySearchFilter(List<GlassesSearchModel> list) {
        // Marks left from the previous tab are cleared first, and the stored picks are forgotten,
        // so updateSelection starts fresh.
        if (previousSelectedIndex != -1 && pendingFilterIndex != -1) {
            setSelectedFilterCurrentData(pendingFilterIndex);
            previousSelectedIndex = -1;
            pendingFilterIndex = -1;
        }
        filteredGlassIds.clear();
        List<String> brands = new ArrayList<>();
        List<String> genders = new ArrayList<>();
        List<String> functions = new ArrayList<>();
        List<String> frames = new ArrayList<>();
        List<String> categories = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // Each filter group goes by its name into one of five lists, and names that match no
            // case are ignored. Every entry of a group is copied as it is, except in the gender
            // case, which turns three known names into the codes 1, 2 and 3 and drops any other
            // name.
            switch (list.get(i).getName()) {
                case "\u54c1\u724c": //品牌
                    for (int j = 0; j < list.get(i).getListType().size(); j++) {
                        brands.add(list.get(i).getListType().get(j).getFilterName());
                    }
                    break;
                case "\u6027\u522b": //性别：女性为1，男性为2，通用为3
                    for (int j = 0; j < list.get(i).getListType().size(); j++) {
                        if ("\u5973\u6027"
                                .equals(list.get(i).getListType().get(j).getFilterName())) {
                            genders.add("1");
                        } else if ("\u7537\u6027"
                                .equals(list.get(i).getListType().get(j).getFilterName())) {
                            genders.add("2");
                        } else if ("\u901a\u7528"
                                .equals(list.get(i).getListType().get(j).getFilterName())) {
                            genders.add("3");
                        }
                    }
                    break;
                case "\u529f\u80fd": //功能
                    for (int j = 0; j < list.get(i).getListType().size(); j++) {
                        functions.add(list.get(i).getListType().get(j).getFilterName());
                    }
                    break;
                case "\u6846\u67b6": //框架
                    for (int j = 0; j < list.get(i).getListType().size(); j++) {
                        frames.add(list.get(i).getListType().get(j).getFilterName());
                    }
                    break;
                case "\u5206\u7c7b": //分类
                    for (int j = 0; j < list.get(i).getListType().size(); j++) {
                        categories.add(list.get(i).getListType().get(j).getFilterName());
                    }
                    break;
                default:
                    break;
            }
        }
        List<FileListLoader> models = GlassesModelManager.getInstance(context).getModels();
        if (models.size() != 0) {
            for (int i = 0; i < models.size(); i++) {
                if (models.get(i).getGlassesList().size() != 0) {
                    for (int j = 0; j < models.get(i).getGlassesList().size(); j++) {
                        // A glass passes when every non-empty list holds its matching field:
                        // brands against getPageId, categories against getObjectKey, functions
                        // against getCategory, frames against getRemark and genders against
                        // getLabel. For example, with only brands set, only glasses whose
                        // getPageId is in brands pass.
                        GlassResourceManager glass = models.get(i).getGlassesList().get(j);
                        //未设置的条件视为全部匹配
                        if ((brands.contains(glass.getPageId()) || brands.size() == 0)
                                && (categories.contains(glass.getObjectKey()) || categories.size() == 0)
                                && (functions.contains(glass.getCategory()) || functions.size() == 0)
                                && (frames.contains(glass.getRemark()) || frames.size() == 0)
                                && (genders.contains(glass.getLabel()) || genders.size() == 0)) {
                            filteredGlassIds.add(glass.getGlassId());
                        }
                    }
                }
            }
            // Only the current tab's list is rebuilt; refreshAdapter then prunes it to the matched
            // ids and posts 8740.
            if (selectedTabIndex >= 0 && selectedTabIndex < models.size() && models.get(selectedTabIndex) != null) {
                glassesList.clear();
                glassesList.add(GlassResourceManager.getInstance(context));
                glassesList.addAll(models.get(selectedTabIndex).getGlassesList());
                refreshAdapter();
            }
        }
    }

    /**
     * A linear search that returns the first matching position; a null list, a null or empty id,
     * or no match gives -1.
     */
    int indexOfGlass(String glassId) {
        if (glassesList != null && glassId != null && glassId.length() > 0) {
            for (int index = 0; index < glassesList.size(); index++) {
                if (glassId.equals(glassesList.get(index).getGlassId())) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * 在第一个分类中随机选中一副眼镜
     */
    public void selectRandomGlass() {
        // Picks a glass from the first category at a random index in [0, count), where count is
        // parsed from that category's getFileName. For example, count 12 and random 0.5 give index
        // 6. A non-numeric value makes parseInt throw, and the index must be below the size of
        // that category's list.
        int size = GlassesModelManager.getInstance(context).getModels().size();
        if (size != 0) {
            int index;
            if ((int) (size * Math.random()) >= 0) {
                String count = GlassesModelManager.getInstance(context).getModels().get(0).getFileName();
                double random = Math.random();
                index = (int) (Integer.parseInt(count) * random);
            } else {
                index = 0;
            }
            selectGlassById(GlassesModelManager.getInstance(context).getModels()
                    .get(0).getGlassesList().get(index).getGlassId());
            final int position = index;
            // The same delayed scroll to index + 1 that selectGlassById already posts.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    glassGrid.setSelection(position + 1);
                }
            }, 500L);
        }
    }

    /**
     * 通知外部当前视图高度
     */
    void notifyHeight() {
        // Sends message 2267 with the computed height under "height". There is no null check here,
        // so callbackHandler must be set before this runs, including from onVisibilityChanged.
        Message message = new Message();
        message.what = 2267;
        Bundle bundle = new Bundle();
        bundle.putInt("height", getViewHeight());
        message.setData(bundle);
        callbackHandler.sendMessage(message);
    }

    /**
     * 布局完成后通知一次高度
     */
    void listenLayoutChange() {
        // The listener removes itself after the first global layout, so each layout change reports
        // the height once; without a handler, nothing is registered.
        if (callbackHandler != null) {
            contentPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    notifyHeight();
                    contentPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
    }

    /**
     * Rebuilds the list from the current category with no filter. No notifyDataSetChanged is
     * issued here.
     */
    public void resetFilter() {
        filteredGlassIds.clear();
        glassesList.clear();
        glassesList.add(GlassResourceManager.getInstance(context));
        // A category with a null list leaves only the fixed first entry.
        if (currentCategory.getGlassesList() != null) {
            glassesList.addAll(currentCategory.getGlassesList());
        }
        removeUnmatchedGlasses();
    }

    public void refreshTabs() {
        // Tabs are built only after the manager reports its data ready; otherwise the row is left
        // as it was.
        if (GlassesModelManager.getInstance(context).dataReady) {
            buildFilterTabs();
        }
    }

    /**
     * Turns off the GL view of each visible cell that has a holder, and then rebinds the grid, so
     * getView sets the models again.
     */
    public void deactivateVisibleItems() {
        int first = glassGrid.getFirstVisiblePosition();
        for (int i = first; i <= glassGrid.getLastVisiblePosition(); i++) {
            View child = glassGrid.getChildAt(i - first);
            if (child != null && child.getTag() != null) {
                ((GlassAdapter.ViewHolder) child.getTag()).glassView.setActive(false);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public int getViewHeight() {
        // Computed, not measured: the grid height plus the filter bar height plus the 2 px
        // divider. For example, 1080 px wide gives 450 + 108 + 2 = 560; the header strip's 17 dp
        // is not counted.
        return (int) (HoloUtils.getScreenWidth(context) * 5.0F / 12.0F + screenWidth / 10 + 2.0F);
    }

    /**
     * Android calls this when the visibility of this view or any ancestor changes, so each such
     * change reports the height.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        notifyHeight();
    }

    /**
     * Reads glassesList directly, so its count and items always match the current list, and
     * position is the item id.
     */
    private class GlassAdapter extends BaseAdapter {
        private Context context;

        public GlassAdapter(Context context) {
            this.context = context;
        }

        /**
         * Swaps the cell's spinner for the error icon; a null view, from an off-screen cell, is
         * ignored.
         */
        public void showErrorState(View view) {
            if (view != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.progressBar.setVisibility(GONE);
                holder.errorIcon.setVisibility(VISIBLE);
            }
        }

        /**
         * Binding is not done here: message 8742 carries the position and GL view to
         * messageHandler, which checks the position against the list again before binding.
         */
        public void loadGlassModel(View view, int position) {
            if (view != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.progressBar.setVisibility(GONE);
                if (holder.glassView != null && glassesList.size() > position) {
                    Message message = new Message();
                    message.what = 8742;
                    message.arg1 = position;
                    message.obj = holder.glassView;
                    messageHandler.sendMessage(message);
                }
            }
        }

        /**
         * The view must be an NDKGLSurface, or the cast throws.
         */
        public void bindGlassModel(View view, GlassResourceManager glass) {
            ((NDKGLSurface) view).setGlassModel(glass);
        }

        /**
         * Changes only the icon; the lasting mark is the entry's retry count, which callers set.
         */
        public void setSelectedMark(View view, boolean selected) {
            if (view != null) {
                ((ViewHolder) view.getTag()).selectedIcon.setVisibility(selected ? VISIBLE : GONE);
            }
        }

        /**
         * The reverse of showErrorState: the spinner is shown and the error icon is hidden.
         */
        public void showLoadingState(View view) {
            if (view != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.progressBar.setVisibility(VISIBLE);
                holder.errorIcon.setVisibility(GONE);
            }
        }

        @Override
        public int getCount() {
            return glassesList.size();
        }

        @Override
        public Object getItem(int position) {
            return glassesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a cell once and keeps its child views in a tag holder for reuse. Each bind
            // shows the mark from retry count 1 and hides the error icon. It then either posts the
            // entry's model with no spinner when tryStart returns true, or posts a null model with
            // the spinner, so a recycled cell never keeps the previous glass.
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(this.context).inflate(R.layout.item_glasses_list, null);
                holder.glassView = (NDKGLSurface) convertView.findViewById(R.id.iv_item_glasses_list);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_item_glasses_list);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_item_glasses_list);
                holder.selectedIcon = (ImageView) convertView.findViewById(R.id.iv_item_glasses_list_selected);
                holder.errorIcon = (ImageView) convertView.findViewById(R.id.iv_item_glasses_list_error);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (holder != null) {
                if (glassesList.get(position).getRetryCount() == 1) {
                    holder.selectedIcon.setVisibility(VISIBLE);
                } else {
                    holder.selectedIcon.setVisibility(GONE);
                }
                holder.errorIcon.setVisibility(GONE);
                holder.nameText.setText(glassesList.get(position).getUserName());
                final NDKGLSurface glassView = holder.glassView;
                // The posted runnables read glassesList when they run, not when they are posted.
                if (glassesList.get(position).tryStart()) {
                    holder.progressBar.setVisibility(GONE);
                    glassView.post(new Runnable() {
                        @Override
                        public void run() {
                            glassView.setGlassModel(glassesList.get(position));
                        }
                    });
                } else {
                    holder.progressBar.setVisibility(VISIBLE);
                    glassView.post(new Runnable() {
                        @Override
                        public void run() {
                            glassView.setGlassModel(null);
                        }
                    });
                }
                holder.position = position;
            }
            return convertView;
        }

        /**
         * Caches the cell's child views, found once at inflate time, so rebinding skips
         * findViewById.
         */
        private class ViewHolder {
            private NDKGLSurface glassView;
            private ImageView errorIcon;
            private ImageView selectedIcon;
            private TextView nameText;
            private ProgressBar progressBar;
            private int position = -1;
        }
    }
}
