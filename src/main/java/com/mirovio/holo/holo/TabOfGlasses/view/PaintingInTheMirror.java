/*
 * Builds a bottom panel of painting thumbnails grouped into tabs, kept as one shared instance per
 * live Activity. Construction waits until TabDataLoader has items, then initViews lays out a tab
 * row above a three-column grid. Checking a tab refills paintList with a "none" entry followed by
 * that tab's items and refreshes PaintAdapter. The adapter draws each item from its own bitmap or
 * from an LruCache filled from files under a stored path, and items report finished loads back
 * through the handler. Grid clicks move the selection mark and notify the static paintListener;
 * the buttons call actionListener or open the camera or album screens.
 */
package com.mirovio.holo.holo.TabOfGlasses.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.TabOfGlasses.model.TabDataLoader;
import com.mirovio.holo.holo.album.AlbumActivity;
import com.mirovio.holo.holo.album.util.MediaScanner;
import com.mirovio.holo.holo.bean.GlassesMirrorModel;
import com.mirovio.holo.holo.bean.MirrorImages;
import com.mirovio.holo.holo.camera.CameraActivity;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.OssPathParser;
import com.mirovio.holo.holo.helper.callback.BooleanCallback;
import com.mirovio.holo.holo.helper.callback.ProgressBitmapCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Must be built with an Activity context, because getInstance, initState and the click handler all
 * cast the context to Activity.
 */
public class PaintingInTheMirror extends RelativeLayout {
	
   private Context context;
   private GridView gridView;
   private HorizontalScrollView tabScroll;
   private RadioGroup tabGroup;
   /**
    * Grid contents for the current tab; after a tab is checked, index 0 holds the "none"
    * placeholder and the rest come from TabDataLoader.
    */
   private List<MirrorImages> paintList;
   private PaintAdapter adapter;
   private ImageView exitButton,confirmButton;
   private RelativeLayout filterLayout,bottomLayout,containerLayout,buttonLayout;
   private ScrollListener scrollListener;
   private CheckedChangeListener checkedListener;
   private ClickListener clickListener;
   private ItemClickListener itemClickListener;
   private ImageView photoButton,albumButton,lineImage;
   private RelativeLayout.LayoutParams containerParams,bottomParams,filterParams;
   private BooleanCallback actionListener;
   private int screenWidth;
   /**
    * Computed once in initState; while true, the album button shows a toast instead of opening the
    * album.
    */
   private boolean albumEmpty = false;
   /**
    * Index of the checked tab, found in the tab listener by subtracting the radio id base
    * 16110920; initViews checks tab 0 first.
    */
   private int tabIndex = 0;
   /**
    * Last clicked grid item, set before selectItem runs and returned by getSelectedModel.
    */
   MirrorImages selectedModel;
   /**
    * Reused for every analytics report and cleared before each one, so keys from an earlier event
    * are not sent again.
    */
   private HashMap<String, String> eventParams = new HashMap<String, String>();
   /**
    * Thumbnails loaded from disk, keyed by the file name taken from each item's URL.
    */
   private LruCache<String, Bitmap> bitmapCache;
   /**
    * Keeps the context of the getInstance call that built it; later calls get a new panel once
    * that Activity is finishing.
    */
   private static PaintingInTheMirror instance = null;
   /**
    * Static, so it is shared by every panel instance and stays set after getInstance replaces the
    * panel.
    */
   public static ProgressBitmapCallback paintListener;
   /**
    * -1 means nothing is selected yet; together with selectedTab it records where the visible
    * selection mark is, so selectItem can clear it.
    */
   private int selectedPosition = -1;
   private int selectedTab = -1;
   /**
    * First visible grid position recorded by the scroll listener when it last refreshed.
    */
   int lastFirstVisible = 0;
   /**
    * Given to each MirrorImages item in getView and refreshVisibleItems; a no-argument Handler
    * runs its messages on the thread that built the panel.
    */
   public Handler handler = new Handler()
   {
       //消息处理
       Bundle b;
       public void handleMessage(android.os.Message msg)
       {
           switch (msg.what)  {
               // an item finished loading its image
               case 4369:
                   b = msg.getData();
                   String name = (String) b.get("name");
                   // indexOfPaint returns -1 for an unknown name. Subtracting the first visible
                   // position turns the list index into a child index, e.g. index 7 with first
                   // visible 6 gives child 1; getChildAt returns null outside the visible rows,
                   // and bindView ignores null.
                   int index = indexOfPaint(name);
                   adapter.bindView(gridView.getChildAt(index - gridView.getFirstVisiblePosition()), index);
                   break;
               default:
                   break;
           }
       }
   };

   private PaintingInTheMirror(Context context) {
      super(context);
      this.context = context;
      screenWidth = HoloUtils.getScreenWidth(context);
      scrollListener = new ScrollListener();
      checkedListener = new CheckedChangeListener();
      clickListener=new ClickListener();
      itemClickListener=new ItemClickListener();

      // Budget in kilobytes, one eighth of the maximum heap; e.g. a 256 MB heap gives 262144 / 8 =
      // 32768 KB.
      final int bitmapCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
      bitmapCache = new LruCache<String, Bitmap>(bitmapCacheSize) {
           @Override
          protected int sizeOf(String key, Bitmap value) {
               // Counts entries in kilobytes to match the budget; a 300x300 ARGB_8888 bitmap is
               // 360000 bytes, or 351 KB.
               return value.getByteCount() / 1024;
          }
      };

      // initState must run before the views exist, because the album button relies on albumEmpty
      // and the tab listener clears paintList.
      initState();

      // When the loader has no tabs yet, view building waits for its data callback, so the panel
      // stays empty until the data arrives.
      if (!TabDataLoader.getInstance(context).hasItems()) {
         TabDataLoader.setListener(new TabDataLoader.DataListener() {
             @Override
              public void onDataLoaded() {
                  initViews();
             }
          });
      } else initViews();

   }

   private Bitmap getCachedBitmap(String key) {
       return bitmapCache.get(key);
   }

   public static PaintingInTheMirror getInstance(Context context) {
      // A panel whose Activity is finishing is dropped and rebuilt with the new context; any other
      // call returns the existing panel and ignores the context passed in.
      if (instance == null || ((Activity) instance.context).isFinishing()) {
         instance = new PaintingInTheMirror(context);
      }
      return instance;
   }

   private void initState() {
       // A null result from scanFolders is treated as having no photos.
       albumEmpty = MediaScanner.scanFolders((Activity) context) == null;
      paintList = new ArrayList<MirrorImages>();
   }

   private void selectItem(int p, View v) {

       // A first selection, or one in another tab, clears the flags of the previously selected
       // tab's items through setSelectedFilterCurrentData. Otherwise only the old item in this tab
       // is unmarked; e.g. picking 3 then 5 resets item 3 and hides its mark if its row is
       // visible.
       if (selectedTab != tabIndex || selectedTab == -1) {
          setSelectedFilterCurrentData();
       } else if (selectedPosition != p && selectedPosition != -1) {
             // Converts the old list position to a child index; getChildAt gives null when that
             // row is scrolled off, and setSelectedMark skips null.
             int selectedItem = selectedPosition - gridView.getFirstVisiblePosition();
            paintList.get(selectedPosition).setIndex(0);
            adapter.setSelectedMark(gridView.getChildAt(selectedItem), false);
       }

       // position 0 is the "no paint" entry and is never marked
       if (p != 0) {
         paintList.get(p).setIndex(1);
         if (v != null) adapter.setSelectedMark(v, true);
       }

      // Recorded even for position 0, so a later switch to another tab finds selectedPosition 0
      // and skips the reset.
      selectedTab = tabIndex;
      selectedPosition = p;

   }

   /**
    * Fills the strip above the grid: exit on the left, confirm on the right, and a scrollable tab
    * row across the middle 70% of the screen width.
    */
   private void buildTopLayout(RelativeLayout parent) {

      exitButton = new ImageView(context);
      confirmButton = new ImageView(context);
      photoButton = new ImageView(context);
      albumButton = new ImageView(context);
      // These fixed ids are the values ClickListener switches on.
      exitButton.setId(161017012);
      exitButton.setImageResource(R.mipmap.shidai_page_operation_paint_exit);
      LayoutParams params = new LayoutParams(-2, -2);
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      params.addRule(RelativeLayout.CENTER_VERTICAL);
       // Side padding is 2/50 of the screen width, e.g. 43 px on a 1080 px screen.
       exitButton.setPadding(screenWidth * 2 / 50, 0, 0, 0);
       exitButton.setLayoutParams(params);
       exitButton.setOnClickListener(clickListener);
       parent.addView(exitButton);

      confirmButton.setId(161017013);
      confirmButton.setImageResource(R.mipmap.shidai_page_operation_paint_determine);
      LayoutParams params1 = new LayoutParams(-2, -2);
      params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params1.addRule(RelativeLayout.CENTER_VERTICAL);
       confirmButton.setPadding(0, 0, screenWidth * 2 / 50, 0);
       confirmButton.setLayoutParams(params1);
       confirmButton.setOnClickListener(clickListener);
       parent.addView(confirmButton);

      tabScroll = new HorizontalScrollView(context);
      LayoutParams params2 = new LayoutParams(HoloUtils.getScreenWidth(context) * 7 / 10, LayoutParams.WRAP_CONTENT);
      params2.addRule(RelativeLayout.CENTER_IN_PARENT);
       tabScroll.setHorizontalScrollBarEnabled(false);
       tabScroll.setLayoutParams(params2);

      tabGroup = new RadioGroup(context);
      tabGroup.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, HoloUtils.dpToPx(context, 45)));
       tabGroup.setOnCheckedChangeListener(checkedListener);
       tabGroup.setOrientation(RadioGroup.HORIZONTAL);
       tabGroup.setGravity(Gravity.CENTER_VERTICAL);

      // One radio button per loader item. Its id is 16110920 plus its index, so the tab listener
      // can recover the index by subtraction; e.g. id 16110922 is tab 2.
      int size = TabDataLoader.getInstance(context).getItems().size();
      for (int i = 0; i < size; i++)
      {
         RadioButton radioButton = new RadioButton(context);
          radioButton.setLayoutParams(new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, HoloUtils.dpToPx(context, 30)));
          radioButton.setId(16110920 + i);
          radioButton.setText(TabDataLoader.getInstance(context).getItemName(i));
          radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
          radioButton.setTextColor(context.getResources().getColor(R.color.textView_color_2a));
          radioButton.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_rg_tab));
          // A transparent button drawable hides the radio circle, leaving only the text on the
          // bg_rg_tab background.
          radioButton.setButtonDrawable(android.R.color.transparent);
          radioButton.setPadding(HoloUtils.dpToPx(context, 12), 0, HoloUtils.dpToPx(context, 12), 0);
          tabGroup.addView(radioButton);
      }

      tabScroll.addView(tabGroup);
      parent.addView(tabScroll);

   }

    private void cacheBitmap(String key, Bitmap bitmap) {
        // LruCache throws on null keys or values, so a failed load is not cached, and loadBitmap
        // retries it next time.
        if (key == null || bitmap == null) return;
        // Keeps the first bitmap stored under a key and ignores later ones.
        if (getCachedBitmap(key) == null)
            bitmapCache.put(key, bitmap);
    }

    /**
     * Linear search by display name; the first match wins and -1 means none. The name must not be
     * null.
     */
    private int indexOfPaint(String name) {
        for (int i = 0; i < paintList.size(); i++) {
            String tem = paintList.get(i).getDisplayName();
            if (name.equals(tem))
                return i;
        }
        return - 1;
    }

    private void initViews() {

        filterLayout = new RelativeLayout(context);
        bottomLayout = new RelativeLayout(context);
        containerLayout = new RelativeLayout(context);
        buttonLayout = new RelativeLayout(context);

        // Heights come from the screen width: container 2/5, tab strip 3/20, bottom area 1/4. On a
        // 1080 px screen that is 432 = 162 + 270, so the strip and bottom area exactly fill the
        // container.
        containerParams = new LayoutParams(-1, screenWidth * 2 / 5);
        filterParams = new LayoutParams(-1, screenWidth * 3 / 20);
        bottomParams = new LayoutParams(-1, screenWidth / 4);

        containerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        containerLayout.setLayoutParams(containerParams);
        containerLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_main_color_gray));

        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLayout.setId(16101702);
        bottomLayout.setLayoutParams(bottomParams);
        // buildBottomLayout creates gridView, which the adapter is attached to below.
        buildBottomLayout(bottomLayout);
        containerLayout.addView(bottomLayout);

        filterLayout.setId(16101701);
        // The tab strip sits above the bottom area through that area's id 16101702.
        filterParams.addRule(RelativeLayout.ABOVE, 16101702);
        filterLayout.setLayoutParams(filterParams);
        filterLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_main_color_while));
        buildTopLayout(filterLayout);
        containerLayout.addView(filterLayout);

        addView(containerLayout);

      // The adapter must be set before a tab is checked. The check fires the tab listener, which
      // fills paintList and calls notifyDataSetChanged on the adapter.
      adapter = new PaintAdapter(context);
      gridView.setAdapter(adapter);
      tabGroup.check(tabIndex + 16110920);

    }

   private void buildBottomLayout(RelativeLayout parent) {

      // The left quarter holds the buttons stacked from the bottom up: album, a divider line above
      // it, and the photo button above the line, chained by ABOVE rules on their ids.
      LayoutParams params = new LayoutParams(HoloUtils.getScreenWidth(context) / 4, screenWidth * 3 / 10);
       params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
       params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
       buttonLayout.setPadding(screenWidth * 2 / 50, 0, 0, screenWidth * 2 / 50);
       buttonLayout.setLayoutParams(params);
       buttonLayout.setId(16101706);

      LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
       params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      albumButton = new ImageView(context);
      albumButton.setId(161017011);
      albumButton.setImageResource(R.drawable.iv_mirror_album);
      albumButton.setLayoutParams(params1);
      albumButton.setOnClickListener(clickListener);
      buttonLayout.addView(albumButton);

      lineImage = new ImageView(context);
      LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
       params2.addRule(RelativeLayout.ABOVE, 161017011);
       lineImage.setPadding(0, HoloUtils.dpToPx(context, 10), 0, HoloUtils.dpToPx(context, 10));
       lineImage.setLayoutParams(params2);
       lineImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.shidai_page_paint_line));
       lineImage.setId(161017014);
       buttonLayout.addView(lineImage);

      photoButton = new ImageView(context);
      LayoutParams params3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
      params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
      params3.addRule(RelativeLayout.ABOVE, 161017014);
      photoButton.setId(161017010);
      photoButton.setImageResource(R.drawable.iv_mirror_photo);
      photoButton.setLayoutParams(params3);
       photoButton.setOnClickListener(clickListener);
       buttonLayout.addView(photoButton);

       parent.addView(buttonLayout);

      gridView = new GridView(context);
      gridView.setOnItemClickListener(itemClickListener);
      gridView.setOnScrollListener(scrollListener);
      // Three columns across the other three quarters of the width, e.g. 810 px beside the 270 px
      // button column on a 1080 px screen.
      gridView.setNumColumns(3);
       gridView.setHorizontalSpacing(HoloUtils.dpToPx(context, 2));
       gridView.setVerticalSpacing(HoloUtils.dpToPx(context, 2));
      LayoutParams params4 = new LayoutParams(HoloUtils.getScreenWidth(context) * 3 / 4, screenWidth * 3 / 10);
       params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
       params4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
       params4.addRule(RelativeLayout.ALIGN_RIGHT, 16101706);
       gridView.setPadding(HoloUtils.dpToPx(context, 1), HoloUtils.dpToPx(context, 1), HoloUtils.dpToPx(context, 1), HoloUtils.dpToPx(context, 1));
       gridView.setLayoutParams(params4);
       parent.addView(gridView);

   }
   /**
    * Reattaches the handler to each visible item and rebinds those whose ensureLoaded is true. It
    * passes the list position to getChildAt, which matches the child index because the scroll
    * listener calls this only when the first visible position is 0.
    */
   private void refreshVisibleItems() {
       int start = gridView.getFirstVisiblePosition();
       int end = gridView.getLastVisiblePosition();

       for (int i = start; i <= end; i++) {
          MirrorImages model = paintList.get(i);
          paintList.get(i).setHandler(handler);
           if (model.ensureLoaded())
               adapter.bindView(gridView.getChildAt(i), i);
       }
   }

    /**
     * Keyed by the bucket name alone. On a miss it loads the file from storagePath and caches it;
     * a null result is returned as is and is not cached.
     */
    public Bitmap loadBitmap(String storagePath, String bucket) {
        Bitmap bitmap = getCachedBitmap(bucket);
        if (bitmap == null) {
            bitmap = HoloUtils.loadBitmapFromDir(storagePath, bucket);
            cacheBitmap(bucket, bitmap);
        }
        return bitmap;
    }

    /**
     * Forwards a bitmap to the shared static paintListener if one is set; otherwise does nothing.
     */
    public void dispatchBitmap(Bitmap src) {
        if (paintListener != null) {
            paintListener.onBitmap(src);
        }
    }

   /**
    * Sets the static field, so the listener is replaced for every instance.
    */
   public void setPaintListener(ProgressBitmapCallback listener) {
        paintListener = listener;
   }

   public void setActionListener(BooleanCallback listener) {
      actionListener = listener;
   }

   public MirrorImages getSelectedModel() {
      return selectedModel;
   }

   /**
    * Sets the selection flag to 0 on every item of the tab recorded in selectedTab, read from
    * TabDataLoader rather than from paintList. Returns early when nothing was selected, or when
    * the selection was the "none" entry at position 0, which never gets a flag.
    */
   public void setSelectedFilterCurrentData() {

       if (selectedTab == -1 || selectedPosition == 0)
          return;

      GlassesMirrorModel model = TabDataLoader.getInstance(context).getItems().get(selectedTab);
      List<MirrorImages> itemModelList = model.getMirrorModels();
      if (itemModelList.size() == 0 || itemModelList == null) return;

      for (int j = 0; j < itemModelList.size(); j++) {
         itemModelList.get(j).setIndex(0);
      }

   }

   private class ScrollListener implements AbsListView.OnScrollListener {

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {

          switch (scrollState) {
              case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                   // When the grid is idle and has items, it refreshes only if the first visible
                   // position differs from lastFirstVisible and is 0. Every other path falls into
                   // the TOUCH_SCROLL case and breaks with no effect.
                   if (gridView.getCount() == 0) {
                     break;
                  } else
                   {
                      int firstVisibleItem = gridView.getFirstVisiblePosition();
                      if (lastFirstVisible != firstVisibleItem) {
                          if (firstVisibleItem == 0) {
                            lastFirstVisible = gridView.getFirstVisiblePosition();
                              refreshVisibleItems();
                              break;
                         }
                     }
                   }
              case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                   break;
              case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                   break;
          }

      }

      @Override
       public void onScroll(AbsListView view, int firstVisibleItem,
                                  int visibleItemCount, int totalItemCount)
       {

      }

   }

   private class PaintAdapter extends BaseAdapter {

       private Context context;
       private String storagePath;

       public PaintAdapter(Context context) {
           this.context = context;
           SharedPreferences sharedPreferences = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
           // storagePath stays null if the preference was never saved, and is passed to loadBitmap
           // as it is.
           storagePath = sharedPreferences.getString(AppConstants.KEY_STORAGE_PATH, null);
       }

       private void bindItem(ViewHolder holder, int position) {
          final MirrorImages model = paintList.get(position);
          // ensureLoaded chooses between the thumbnail and the spinner. Unloaded rows show the
          // progress bar with an empty image until the handler or a scroll refresh rebinds them.
          if (model.ensureLoaded()) {
             holder.progressBar.setVisibility(View.GONE);
            // model.bitmap is set from a resource for the "none" entry. Other items are read from
            // disk, using the third segment from OssPathParser.splitPath of their URL as both file
            // name and cache key.
            if (model.bitmap != null) {
                holder.thumbView.setImageBitmap(model.bitmap);
            } else {
                final String localpath = OssPathParser.splitPath(model.getUrl())[2];
                Bitmap bitmap = loadBitmap(storagePath, localpath);
                holder.thumbView.setImageBitmap(bitmap);
            }

         } else {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.thumbView.setImageBitmap(null);
         }

      }

      /**
       * Rebinds a row already on screen; a null view, such as a row scrolled off, is ignored.
       */
      public void bindView(View view, int position) {
          if (view == null) return;
         ViewHolder holder = (ViewHolder) view.getTag();
         bindItem(holder, position);
      }

      /**
       * Shows or hides the check mark on a row without changing the item's index flag; callers
       * update the flag themselves.
       */
      public void setSelectedMark(View view, boolean check) {
          if (view == null) return;
         ViewHolder holder = (ViewHolder) view.getTag();
         int visibility = check ? VISIBLE : GONE;
         holder.selectedMark.setVisibility(visibility);
      }

      @Override
      public int getCount() {
         return paintList == null ? 0 : paintList.size();
      }

      @Override
      public Object getItem(int position) {
         return paintList.get(position);
      }

      @Override
      public long getItemId(int position) {
         return position;
      }

      /**
       * Recycles rows through the ViewHolder kept in the tag. Sets the check mark from the item's
       * index flag (1 means selected), attaches the handler so the item can report its load, then
       * binds the image.
       */
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         ViewHolder holder = null;
          if (convertView == null) {
             holder = new ViewHolder();
             convertView = LayoutInflater.from(context).inflate(R.layout.item_mirror_list, null);
             holder.thumbView = (ImageView) convertView.findViewById(R.id.iv_item_mirror_glasses);
             holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_item_mirror_list);
             holder.selectedMark = (ImageView) convertView.findViewById(R.id.iv_item_mirror_list_selected);
             convertView.setTag(holder);
         } else {
             holder = (ViewHolder) convertView.getTag();
         }
          if (holder != null) {
              if (paintList.get(position).getIndex() == 1)
                   holder.selectedMark.setVisibility(VISIBLE);
              else
                   holder.selectedMark.setVisibility(GONE);
          }
          paintList.get(position).setHandler(handler);
          bindItem(holder, position);
          return convertView;

      }

   }

   private class ItemClickListener implements AdapterView.OnItemClickListener {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
                             long id) {

         selectedModel = paintList.get(position);
         // Only items without a bitmap are reported. The paint name is the URL text after the last
         // slash, e.g. "a/b/c.png" gives "c.png", or the whole URL when there is no slash.
         if (!selectedModel.hasBitmap()) {
            String displayName = selectedModel.getUrl();
             eventParams.clear();
             eventParams.put("paintName", displayName.substring(displayName.lastIndexOf("/") + 1));
             HoloUtils.reportUmengEvent(context, "paint_clicked", eventParams);
         }

         if (paintListener != null) {
             // onProgress receives the tab index, not the item position.
             paintListener.onProgress(tabIndex);
         }

          selectItem(position, view);

      }

   }

   private class ViewHolder {
      private ImageView thumbView;
      private ProgressBar progressBar;
      private ImageView selectedMark;
   }

   private class ClickListener implements View.OnClickListener {

      @Override
      public void onClick(View v) {

         Class<?> activity = null;
         Intent intent = new Intent();

         // Switches on the fixed ids set in buildTopLayout and buildBottomLayout. Exit and confirm
         // go to actionListener as false and true; photo and album only choose an Activity class,
         // which is started after the switch.
         switch (v.getId()) {

             case 161017012:
                   if (actionListener != null)
                         actionListener.onToggle(false);
                  break;
             case 161017013:
                   if (actionListener != null)
                         actionListener.onToggle(true);
                  break;
             case 161017010:
                  intent.putExtra(AppConstants.EXTRA_CAMERA_FROM, AppConstants.FROM_MIRROR_PAINT);
                  activity = CameraActivity.class;
                  break;
             case 161017011:
                  // When no photos were found at construction, a toast is shown and activity stays
                  // null, so nothing starts; the album case then falls through to the default
                  // break.
                  if (!albumEmpty) {
                       intent.putExtra(AppConstants.EXTRA_ALBUM_FROM, AppConstants.FROM_MIRROR_PAINT);
                        activity = AlbumActivity.class;
                   } else {
                       Toast.makeText(context, "您还没有照片，快用Holo拍照，留住每一个瞬间的你吧！",
                              Toast.LENGTH_LONG).show();
                   }
               default:
                   break;
           }

          // The slide-up transition needs the context cast to Activity.
          if (activity != null) {
               intent.setClass(context, activity);
               context.startActivity(intent);
               ((Activity) context).overridePendingTransition(
                        R.anim.anim_bottom_2_top, R.anim.activity_stay);
          }

      }

   }

   private class CheckedChangeListener implements
         RadioGroup.OnCheckedChangeListener {

      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {

         // The checked id is read again from the group, and the base 16110920 is subtracted to
         // give the tab index.
         checkedId = tabGroup.getCheckedRadioButtonId();
         tabIndex = checkedId - 16110920;
         // paintList is rebuilt from scratch: a new "none" placeholder with a resource image at
         // index 0, then the tab's items. Grid positions are therefore one higher than positions
         // in getItemDetails.
         paintList.clear();
         MirrorImages model = new MirrorImages(context);
         model.bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.shidai_paint_none_pic);
         paintList.add(model);
         paintList.addAll(TabDataLoader.getInstance(context).getItemDetails(tabIndex));
          eventParams.clear();
          eventParams.put("label", TabDataLoader.getInstance(context).getItemName(tabIndex));
          HoloUtils.reportUmengEvent(context, "mirrodLabel_clicked", eventParams);
          // Refreshes the grid; each row reads its selection flag from its item in getView.
          adapter.notifyDataSetChanged();
      }
   }

}
