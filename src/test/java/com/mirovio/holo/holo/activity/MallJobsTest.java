package com.mirovio.holo.holo.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.mirovio.holo.holo.AppDriver;
import com.mirovio.holo.holo.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MallJobsTest {

    static String bm(ImageView v) {
        Drawable d = v.getDrawable();
        if (d instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            return b == null ? "nullbmp" : b.getWidth() + "x" + b.getHeight();
        }
        return String.valueOf(d);
    }

    static void dump(View v, String indent) {
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        String extra = v instanceof ImageView ? bm((ImageView) v) : v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText().toString() : "";
        System.out.println(indent + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + " " + extra);
        if (v instanceof ViewGroup && !(v instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void browse() {
        ShadowLog.stream = System.out;
        long t = System.currentTimeMillis();
        MainActivity main = AppDriver.launch();
        System.out.println("launch ms " + (System.currentTimeMillis() - t));
        AppDriver.settle(3000);
        ListView list = main.findViewById(R.id.lv_wa_o_homepage);
        System.out.println("count " + list.getAdapter().getCount());
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            list.setSelection(p);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.getChildAt(0);
            System.out.println("=== position " + p + " first=" + list.getFirstVisiblePosition());
            dump(row, "");
        }
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        ConvenientBanner banner = list.getChildAt(0).findViewById(R.id.bannerview_banner_shopping);
        ViewPager vp = (ViewPager) banner.getChildAt(0);
        System.out.println("banner page " + vp.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        System.out.println("banner page " + vp.getCurrentItem());
    }

    static android.widget.ListAdapter rows(Activity a) {
        com.handmark.pulltorefresh.library.PullToRefreshListView l = a.findViewById(R.id.ptrlv_shopping_list);
        return l.getRefreshableView().getAdapter();
    }

    @Test
    public void search() {
        ShadowLog.stream = System.out;
        MainActivity main = AppDriver.launch();
        android.widget.EditText et = main.findViewById(R.id.edt_search_glasses_wao_fragment);
        et.setText("");
        et.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " next " + AppDriver.nextIntent(main));
        et.setText("太阳镜");
        et.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        Activity list = AppDriver.follow(main);
        AppDriver.waitUntil("rows", () -> rows(list).getCount() > 0);
        AppDriver.settle(1000);
        System.out.println("search rows " + rows(list).getCount());
        dump(list.getWindow().getDecorView(), "");
    }

    @Test
    public void filter() {
        ShadowLog.stream = System.out;
        MainActivity main = AppDriver.launch();
        main.findViewById(R.id.tv_wao_fragment_filter).performClick();
        Activity search = AppDriver.follow(main);
        ListView lv = search.findViewById(R.id.lv_search_glasses);
        AppDriver.waitUntil("filters", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        dump(search.getWindow().getDecorView(), "");
        shadowOf(lv).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        dump(lv, "");
        for (int i = 0; i < lv.getChildCount(); i++) dump(lv.getChildAt(i), " ");
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        search.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < lv.getChildCount(); i++) dump(lv.getChildAt(i), " ");
        search.findViewById(R.id.tv_search_glasses_sure).performClick();
        Activity list = AppDriver.follow(search);
        AppDriver.waitUntil("rows", () -> rows(list).getCount() > 0);
        AppDriver.settle(1000);
        System.out.println("filter rows " + rows(list).getCount() + " " + list.getIntent().getStringExtra("filter"));
    }

    static View row(ListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void lists() {
        ShadowLog.stream = System.out;
        MainActivity main = AppDriver.launch();
        AppDriver.settle(1500);
        ListView list = main.findViewById(R.id.lv_wa_o_homepage);
        // poster
        row(list, 2).findViewById(R.id.iv_mall_shopping_item).performClick();
        android.content.Intent in = AppDriver.nextIntent(main);
        System.out.println("poster " + in + " " + in.getExtras());
        // normal shop
        View r4 = row(list, 4);
        dump(r4, "");
        r4.findViewById(R.id.iv_shop_normal_1_shopping_item).performClick();
        in = AppDriver.nextIntent(main);
        System.out.println("shop " + in + " " + in.getExtras());
        // gallery
        View r1 = row(list, 1);
        ViewPager g = r1.findViewById(R.id.gallery_shopping_item);
        System.out.println("gallery item " + g.getCurrentItem() + " children " + g.getChildCount());
        for (int i = 0; i < g.getChildCount(); i++) {
            g.getChildAt(i).findViewById(R.id.rriv_gallery_fragment).performClick();
        }
        Activity shop = AppDriver.follow(main);
        System.out.println("gallery " + shop.getIntent().getExtras());
        AppDriver.waitUntil("rows", () -> rows(shop).getCount() > 0);
        AppDriver.settle(1500);
        ListView lv = ((com.handmark.pulltorefresh.library.PullToRefreshListView) shop.findViewById(R.id.ptrlv_shopping_list)).getRefreshableView();
        dump(shop.getWindow().getDecorView(), "");
        for (int i = 0; i < lv.getChildCount(); i++) dump(lv.getChildAt(i), "  ");
        // web page
        lv.getChildAt(0).findViewById(R.id.iv_glasses_shopping_item).performClick();
        Activity web = AppDriver.follow(shop);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        android.webkit.WebView wv = web.findViewById(R.id.wb_flash_screen_jump_web);
        System.out.println("web " + shadowOf(wv).getLastLoadedUrl() + " title " + ((android.widget.TextView) web.findViewById(R.id.tv_flash_screen_title)).getText());
        // like logged out
        lv.getChildAt(0).findViewById(R.id.ll_like_shopping_item).performClick();
        System.out.println("like -> " + AppDriver.nextIntent(shop));
        // try
        com.mirovio.holo.holo.HoloFaceLib.clearModels();
        lv.getChildAt(0).findViewById(R.id.iv_shidai_shopping_item).performClick();
        System.out.println("try dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " key " + ((com.mirovio.holo.holo.WaoApplication) shop.getApplication()).sessionKey);
    }

    @Test
    public void web() {
        ShadowLog.stream = System.out;
        MainActivity main = AppDriver.launch();
        android.content.Intent in = new android.content.Intent(main, ShowWebActivity.class);
        in.putExtra("url", "http://site.example/glasses/1001");
        in.putExtra("title", "商品详情");
        Activity web = AppDriver.start(ShowWebActivity.class, in);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        android.webkit.WebView wv = web.findViewById(R.id.wb_flash_screen_jump_web);
        android.webkit.WebViewClient c = shadowOf(wv).getWebViewClient();
        c.shouldOverrideUrlLoading(wv, "http://site.example/h5?paint=1");
        System.out.println("paint toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        c.shouldOverrideUrlLoading(wv, "http://site.example/h5?detail=1");
        System.out.println("detail " + shadowOf(wv).getLastLoadedUrl());
        com.mirovio.holo.holo.HoloFaceLib.clearModels();
        c.shouldOverrideUrlLoading(wv, "http://site.example/h5?fit=1002");
        System.out.println("fit dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " key " + ((com.mirovio.holo.holo.WaoApplication) web.getApplication()).sessionKey);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        web.findViewById(R.id.iv_flash_screen_share).performClick();
        System.out.println("share dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " showing " + org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.iv_wechat_share_dialog).performClick();
        System.out.println("after wechat showing " + org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        c.shouldOverrideUrlLoading(wv, "http://site.example/h5?shareId=1");
        System.out.println("finishing " + web.isFinishing());
        Activity det = AppDriver.follow(web);
        AppDriver.settle(1500);
        dump(det.getWindow().getDecorView(), "");
    }
}
