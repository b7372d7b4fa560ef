/*
 * Robolectric tests that launch the main activity through AppDriver and drive its mall tab against
 * the seeded server: the mall rows, offline retry, search, filter, the shop, topic and recommend
 * lists, product web pages, favourites, try-on taps and the links handled inside the web screen.
 * Each test starts from a fresh launch, and the expected counts, prices and ids come from the seed
 * data. The helpers at the end share one pattern: scroll a ListView to a position, idle the main
 * looper so the row is laid out, then read child views. Waits go through AppDriver.waitUntil,
 * because images and server replies arrive after the triggering call returns.
 */
package com.mirovio.holo.holo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mirovio.holo.holo.AppDriver;
import com.mirovio.holo.holo.HoloFaceLib;
import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.camera.CameraActivity;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.view.TryChooseDialog;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The mall jobs from the launcher: the mall tab (banners, glasses groups, shops), search, filter,
 * shop/topic/recommend lists, product pages, favourites, try-on entries and the web pages' links,
 * against the replacement server. Seed: stubs/data (mall-1.txt, banner-1.txt, four glasses).
 */
@RunWith(RobolectricTestRunner.class)
public class MallJobsTest {

    /**
     * Runs before every test so that no face model left by an earlier test is present.
     */
    @Before
    public void noFaceModel() {
        HoloFaceLib.clearModels();
    }

    @Test
    public void mallShowsTurningBannersGroupsAndShopsFromTheConfig() {
        MainActivity main = AppDriver.launch();
        ListView mall = main.findViewById(R.id.lv_wa_o_homepage);
        // Five rows once the config has loaded: banner (0), recommended-shop gallery (1), two
        // glasses groups (2 and 3) and the shop row (4).
        AppDriver.waitUntil("the mall", () -> mall.getAdapter().getCount() == 5);
        // The width helper returns -1 until a BitmapDrawable is set, so a width of 300 means the
        // poster image has actually loaded.
        AppDriver.waitUntil("the group poster", () -> width(row(mall, 2), R.id.iv_mall_shopping_item) == 300);

        AppDriver.waitUntil("the banner pictures", () -> width((ImageView) bannerPages(mall).getChildAt(0)) == 300);
        assertEquals(View.VISIBLE, row(mall, 0).findViewById(R.id.bannerview_banner_shopping).getVisibility());

        ViewPager gallery = row(mall, 1).findViewById(R.id.gallery_shopping_item);
        // The gallery page counts as loaded once it has a child and that child's
        // iv_icon_gallery_fragment view has gone to GONE.
        AppDriver.waitUntil("the recommended shop's cover", () -> gallery.getChildCount() > 0
                && gallery.getChildAt(0).findViewById(R.id.iv_icon_gallery_fragment).getVisibility() == View.GONE);

        View summer = row(mall, 2);
        assertEquals("¥199.00", text(summer, R.id.tv_price_glasses1_mall_shopping_item));
        assertEquals("¥259.00", text(summer, R.id.tv_price_glasses2_mall_shopping_item));
        assertEquals(96, width(summer, R.id.iv_glasses1_mall_shopping_item));
        // The summer group has only two glasses, so its third slot is kept in the layout but
        // hidden.
        assertEquals(View.INVISIBLE, summer.findViewById(R.id.ll_glasses3_mall_shopping_item).getVisibility());
        assertEquals("¥329.00", text(row(mall, 3), R.id.tv_price_glasses1_mall_shopping_item));
        AppDriver.waitUntil("the shop's image", () -> width(row(mall, 4), R.id.iv_shop_normal_1_shopping_item) == 120);
        assertEquals(View.VISIBLE, row(mall, 4).findViewById(R.id.rl_shop_normal_shopping_item).getVisibility());
    }

    @Test
    public void offlineMallShowsNoNetworkAndRetriesWhenBackOnline() {
        // If the property is unset, the server's own port is used as the default, so the finally
        // block always leaves http.proxyPort pointing at the server.
        String port = System.getProperty("http.proxyPort", String.valueOf(AppDriver.server().getPort()));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The saved NetworkInfo is put back at the retry step; until then the app sees a
        // disconnected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        // Port 1 makes any request issued during launch fail, so the offline state cannot be
        // masked by a real reply.
        System.setProperty("http.proxyPort", "1");
        MainActivity main;
        try {
            main = AppDriver.launch();
            AppDriver.settle(500);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        View noNetwork = main.findViewById(R.id.unconnect_wa_o_fragment);
        ListView mall = main.findViewById(R.id.lv_wa_o_homepage);
        assertEquals(View.VISIBLE, noNetwork.getVisibility());
        assertEquals(View.GONE, mall.getVisibility());
        // While offline the adapter holds two rows, against five once the groups arrive.
        assertEquals(2, mall.getAdapter().getCount());
        // A tap while still disconnected only shows a toast and leaves the no-network view in
        // place.
        noNetwork.performClick();
        assertEquals("请联网后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, noNetwork.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // With the network restored, the same tap hides the view and reloads the mall.
        noNetwork.performClick();
        assertEquals(View.GONE, noNetwork.getVisibility());
        AppDriver.waitUntil("the mall's groups", () -> mall.getAdapter().getCount() == 5);
        assertEquals(View.VISIBLE, mall.getVisibility());
    }

    @Test
    public void searchListsTheServersGlassesAndRefusesAnEmptyKeyword() {
        MainActivity main = AppDriver.launch();
        EditText search = main.findViewById(R.id.edt_search_glasses_wao_fragment);
        // An empty field is rejected with a toast, and nextIntent returns null because no screen
        // was started.
        search.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("搜索内容不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(AppDriver.nextIntent(main));

        search.setText("太阳镜");
        search.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Activity list = AppDriver.follow(main);
        assertEquals("太阳镜", ((EditText) list.findViewById(R.id.et_condition_shopping_list)).getText().toString());
        // In the seed data this keyword matches exactly two glasses, 199.00 and 259.00, in that
        // order.
        assertPrices(list, "199.00", "259.00");
        AppDriver.waitUntil("the glasses' picture", () -> width(listRow(list, 0), R.id.iv_glasses_shopping_item) == 96);
    }

    @Test
    public void filterOptionsFromTheServerListTheMatchingGlasses() {
        MainActivity main = AppDriver.launch();
        main.findViewById(R.id.tv_wao_fragment_filter).performClick();
        Activity filter = AppDriver.follow(main);
        ListView options = filter.findViewById(R.id.lv_search_glasses);
        // The adapter can still be null while the filter groups are loading, so that is checked
        // before the count.
        AppDriver.waitUntil("the filter groups", () -> options.getAdapter() != null && options.getAdapter().getCount() == 5);
        // Idling lets the ListView lay out its children before getChildAt is used.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("分类", text(options.getChildAt(0), R.id.tv_item_search_glasses_name));

        // Clicking a group drills into its options: the title becomes the group's name and option
        // 1 is 近视镜.
        shadowOf(options).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("分类", ((TextView) filter.findViewById(R.id.tv_search_glasses_title)).getText().toString());
        assertEquals("近视镜", text(options.getChildAt(1), R.id.tv_item_search_glasses_name));
        shadowOf(options).performItemClick(1);
        // Back returns to the group list, and the chosen option now shows in group 0's choose1
        // column.
        filter.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("近视镜", text(options.getChildAt(0), R.id.tv_item_search_glasses_choose1));

        filter.findViewById(R.id.tv_search_glasses_sure).performClick();
        // Confirming starts the list and finishes the filter; 近视镜 gives the same two prices as
        // searching for it later.
        Activity list = AppDriver.follow(filter);
        assertTrue(filter.isFinishing());
        assertPrices(list, "329.00", "159.00");
    }

    @Test
    public void shopTopicAndRecommendListsShowTheirGlassesUnderTheirHeader() {
        MainActivity main = AppDriver.launch();
        ListView mall = main.findViewById(R.id.lv_wa_o_homepage);
        AppDriver.waitUntil("the mall", () -> mall.getAdapter().getCount() == 5);

        ViewPager gallery = row(mall, 1).findViewById(R.id.gallery_shopping_item);
        // The first gallery page's image opens that shop's list.
        gallery.getChildAt(0).findViewById(R.id.rriv_gallery_fragment).performClick();
        Activity shop = AppDriver.follow(main);
        assertEquals("Holo 旗舰店", text(shop, R.id.tv_title_titlebar_shopping));
        assertPrices(shop, "199.00", "329.00");
        // Row 0 carries both the shop's header text and the first glasses' price, as the two
        // checks on it show.
        View header = listRow(shop, 0);
        assertEquals("Holo 旗舰店，正品眼镜", text(header, R.id.tv_header_shopping_item));
        // The row is fetched again inside the condition so each poll reads the view currently at
        // that position, not one captured before scrolling.
        AppDriver.waitUntil("the shop's header image", () -> width(listRow(shop, 0), R.id.iv_header_shopping_item) == 120);

        row(mall, 2).findViewById(R.id.iv_mall_shopping_item).performClick();
        Activity topic = AppDriver.follow(main);
        assertEquals("夏日新品", text(topic, R.id.tv_title_titlebar_shopping));
        assertPrices(topic, "199.00", "259.00");

        // row returns null until the scrolled row has been laid out, so this waits for it before
        // clicking.
        AppDriver.waitUntil("the shop row", () -> row(mall, 4) != null);
        row(mall, 4).findViewById(R.id.iv_shop_normal_1_shopping_item).performClick();
        Activity normal = AppDriver.follow(main);
        assertEquals("Mirovio 眼镜店", text(normal, R.id.tv_title_titlebar_shopping));
        assertPrices(normal, "259.00", "159.00");
    }

    @Test
    public void productImagesAndPlainBannersOpenTheProductPage() {
        MainActivity main = AppDriver.launch();
        ListView mall = main.findViewById(R.id.lv_wa_o_homepage);
        AppDriver.waitUntil("the mall", () -> mall.getAdapter().getCount() == 5);
        // The second glasses of row 3 is id 1004, the same page the list's buy button opens below.
        row(mall, 3).findViewById(R.id.iv_glasses2_mall_shopping_item).performClick();
        Activity page = web(main);
        assertEquals("商品详情", text(page, R.id.tv_flash_screen_title));
        assertEquals("http://site.example/glasses/1004", loaded(page));
        // Back finishes the web screen without starting another one.
        page.findViewById(R.id.iv_flash_screen_back).performClick();
        assertTrue(page.isFinishing());
        assertNull(AppDriver.nextIntent(page));

        ConvenientBanner<?> banner = row(mall, 0).findViewById(R.id.bannerview_banner_shopping);
        // The first banner page opens the try-on chooser (see the try-on test); after four seconds
        // of looper time the tapped page is one that loads the site root instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AppDriver.tap(banner.getChildAt(0), 10, 10);
        assertEquals("http://site.example/", loaded(web(main)));

        EditText search = main.findViewById(R.id.edt_search_glasses_wao_fragment);
        search.setText("近视镜");
        search.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Activity list = AppDriver.follow(main);
        assertPrices(list, "329.00", "159.00");
        // Row 1 of the 近视镜 results is glasses 1004.
        listRow(list, 1).findViewById(R.id.iv_buy_shopping_item).performClick();
        assertEquals("http://site.example/glasses/1004", loaded(web(list)));
    }

    @Test
    public void likeTogglesTheFavouriteOnTheServerOrAsksToLogIn() {
        Activity list = searchFrom(AppDriver.launch(), "猫眼");
        // Without a login the tap starts LoginActivity and tells it which screen asked.
        listRow(list, 0).findViewById(R.id.ll_like_shopping_item).performClick();
        Intent login = AppDriver.nextIntent(list);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("ShoppingListActivity", login.getStringExtra("fromActivity"));

        MainActivity main = AppDriver.logIn("13800000001", "holo1234");
        list = searchFrom(main, "猫眼");
        // Icons are compared by the resource id their drawable was created from.
        assertEquals(R.mipmap.shop_list_icon_like_nor, likeIcon(listRow(list, 0)));
        listRow(list, 0).findViewById(R.id.ll_like_shopping_item).performClick();
        // list is reassigned later, so the lambda needs an effectively final copy.
        final Activity screen = list;
        AppDriver.waitUntil("the favourite", () -> "1".equals(text(listRow(screen, 0), R.id.tv_like_shopping_item)));
        assertEquals(R.mipmap.shop_list_icon_like_hig, likeIcon(listRow(list, 0)));

        // what the server stored, as a new search shows it
        list = searchFrom(main, "猫眼");
        assertEquals("1", text(listRow(list, 0), R.id.tv_like_shopping_item));
        assertEquals(R.mipmap.shop_list_icon_like_hig, likeIcon(listRow(list, 0)));
        listRow(list, 0).findViewById(R.id.ll_like_shopping_item).performClick();
        final Activity again = list;
        AppDriver.waitUntil("the favourite removed", () -> likeIcon(listRow(again, 0)) == R.mipmap.shop_list_icon_like_nor);
        assertEquals("0", text(listRow(again, 0), R.id.tv_like_shopping_item));
        // A further search confirms that the removal was stored as well.
        assertEquals("0", text(listRow(searchFrom(main, "猫眼"), 0), R.id.tv_like_shopping_item));
    }

    @Test
    public void tryOnFromBadgeBannerAndListKeepsTheGlassForTheFaceChooser() {
        MainActivity main = AppDriver.launch();
        ListView mall = main.findViewById(R.id.lv_wa_o_homepage);
        AppDriver.waitUntil("the mall", () -> mall.getAdapter().getCount() == 5);
        WaoApplication app = (WaoApplication) main.getApplication();

        // The try-on badge stores the glass id in the application's sessionKey and shows the
        // chooser; 1002 is the second glasses of the summer group.
        row(mall, 2).findViewById(R.id.iv_shidai_glasses2_mall_shopping_item).performClick();
        assertChooser("1002", app);
        ConvenientBanner<?> banner = row(mall, 0).findViewById(R.id.bannerview_banner_shopping);
        // Tapped without advancing time, the banner is still on its first page, whose try-on opens
        // the chooser for 1001 and starts no screen.
        AppDriver.tap(banner.getChildAt(0), 10, 10);
        assertChooser("1001", app);
        assertNull(AppDriver.nextIntent(main));

        Activity list = searchFrom(main, "近视镜");
        listRow(list, 1).findViewById(R.id.iv_shidai_shopping_item).performClick();
        assertChooser("1004", app);
    }

    @Test
    public void webLinksStartTryOnOpenSharesAndShowNotices() {
        MainActivity main = AppDriver.launch();
        ListView mall = main.findViewById(R.id.lv_wa_o_homepage);
        AppDriver.waitUntil("the mall", () -> mall.getAdapter().getCount() == 5);
        row(mall, 2).findViewById(R.id.iv_glasses1_mall_shopping_item).performClick();
        final Activity page = web(main);
        WebView view = page.findViewById(R.id.wb_flash_screen_jump_web);
        WebViewClient links = shadowOf(view).getWebViewClient();

        // paint=1 is answered with a toast rather than a page load.
        links.shouldOverrideUrlLoading(view, "http://site.example/h5?paint=1");
        assertEquals("试戴功能未开通", ShadowToast.getTextOfLatestToast());
        // A detail link is loaded into the same WebView, so it becomes the last loaded URL.
        links.shouldOverrideUrlLoading(view, "http://site.example/h5?detail=7");
        assertEquals("http://site.example/h5?detail=7", loaded(page));
        // fit=<id> opens the chooser for that glass, as the badge does.
        links.shouldOverrideUrlLoading(view, "http://site.example/h5?fit=1003");
        assertChooser("1003", (WaoApplication) page.getApplication());
        // the chooser asks for the camera; granting it opens the camera
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        links.shouldOverrideUrlLoading(view, "http://site.example/h5?fit=1003");
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_dialog_build_mode_photo).performClick();
        // Robolectric records the permission request as a started intent with this action, which
        // nextIntent consumes.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, AppDriver.nextIntent(page).getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The result is delivered by hand, since the grant alone does not call back into the
        // activity.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent camera = AppDriver.nextIntent(page);
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(AppConstants.MODE_SHOT_SINGLE, camera.getStringExtra(AppConstants.KEY_SHOT_MODE));

        // The share button opens a dialog; it is dismissed so later getLatestDialog calls see only
        // new dialogs.
        page.findViewById(R.id.iv_flash_screen_share).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // a share the server doesn't know opens nothing
        links.shouldOverrideUrlLoading(view, "http://site.example/h5?shareId=999");
        // Gives the server's reply time to arrive before confirming that nothing was started and
        // the page stayed open.
        AppDriver.settle(1000);
        assertNull(AppDriver.nextIntent(page));
        assertFalse(page.isFinishing());

        // parameters after the share's id are not part of it
        links.shouldOverrideUrlLoading(view, "http://site.example/h5?shareId=1&from=h5");
        // Waiting uses peek so the intent stays queued for nextIntent; nextIntent then consumes
        // it, so the wait below needs a new start.
        AppDriver.waitUntil("the share's details", () -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals("1", AppDriver.nextIntent(page).getStringExtra("shareId"));

        links.shouldOverrideUrlLoading(view, "http://site.example/h5?shareId=1");
        AppDriver.waitUntil("the share's details", () -> shadowOf(page).peekNextStartedActivity() != null);
        // A plain share link starts ShareDetailsActivity and finishes the web screen.
        assertTrue(page.isFinishing());
        Activity details = AppDriver.follow(page);
        assertEquals(ShareDetailsActivity.class, details.getClass());
        AppDriver.settle(300);
        // The share text may sit in any view, so the whole decor tree is searched.
        assertTrue(textShown(details.getWindow().getDecorView(), "#夏日墨镜# 新买的墨镜"));
    }

    // ---- steps ----

    /** The mall list's row at a position, scrolled into view. */
    private static View row(ListView list, int position) {
        // setSelection scrolls, and idling lays out the rows; the child index is relative to the
        // first visible row, e.g. position 4 with row 2 first visible gives child 2. The result is
        // null if that row is not yet laid out.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A glasses list's row, scrolled into view. */
    private static View listRow(Activity list, int position) {
        // PullToRefreshListView wraps the ListView that holds the rows, so row works on
        // getRefreshableView.
        return row(((PullToRefreshListView) list.findViewById(R.id.ptrlv_shopping_list)).getRefreshableView(), position);
    }

    /** Waits for a glasses list's rows and checks their prices, in order. */
    private static void assertPrices(Activity list, String... prices) {
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.ptrlv_shopping_list)).getRefreshableView();
        // Waits for at least as many rows as prices, then requires exactly that many, so an extra
        // row fails the test.
        AppDriver.waitUntil("the glasses", () -> rows.getAdapter() != null && rows.getAdapter().getCount() >= prices.length);
        assertEquals(prices.length, rows.getAdapter().getCount());
        for (int i = 0; i < prices.length; i++) {
            assertEquals(prices[i], text(listRow(list, i), R.id.tv_price_shopping_item));
        }
    }

    /**
     * Searches with a keyword and waits for at least one result row, without checking prices; the
     * list screen is returned.
     */
    private static Activity searchFrom(MainActivity main, String keyword) {
        EditText search = main.findViewById(R.id.edt_search_glasses_wao_fragment);
        search.setText(keyword);
        search.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Activity list = AppDriver.follow(main);
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.ptrlv_shopping_list)).getRefreshableView();
        AppDriver.waitUntil("the glasses", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        return list;
    }

    /** Follows to the web screen and lets its delayed set-up run. */
    private static Activity web(Activity from) {
        // Fails unless the followed screen is the web screen; the 100 ms idle lets its delayed
        // set-up run before the WebView is read.
        Activity page = AppDriver.follow(from);
        assertTrue(page instanceof FlashScreenJumpActivity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return page;
    }

    private static String loaded(Activity page) {
        // The last URL the WebView's shadow recorded, whether from the initial load or from a link
        // handled in shouldOverrideUrlLoading.
        return shadowOf((WebView) page.findViewById(R.id.wb_flash_screen_jump_web)).getLastLoadedUrl();
    }

    private static void assertChooser(String glassId, WaoApplication app) {
        // Checks that the newest dialog is a showing TryChooseDialog and that the application
        // holds the expected glass id, then dismisses it so the next check cannot pass on this
        // same dialog.
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof TryChooseDialog);
        assertTrue(chooser.isShowing());
        assertEquals(glassId, app.sessionKey);
        chooser.dismiss();
    }

    /**
     * Overload for a view looked up anywhere in a screen; the one below looks inside a single row.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ViewPager bannerPages(ListView mall) {
        // The ConvenientBanner's first child is cast to the ViewPager that holds the banner pages.
        return (ViewPager) ((ConvenientBanner<?>) row(mall, 0).findViewById(R.id.bannerview_banner_shopping)).getChildAt(0);
    }

    private static int width(View row, int id) {
        return width((ImageView) row.findViewById(id));
    }

    /** Width of the bitmap an image view shows, -1 for none. */
    private static int width(ImageView image) {
        // Placeholders that are not BitmapDrawables give -1, so a match on a positive width means
        // a downloaded bitmap is in place.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : -1;
    }

    private static int likeIcon(View row) {
        // The resource id the shown drawable was created from, compared against the two like
        // mipmaps.
        return shadowOf(((ImageView) row.findViewById(R.id.iv_like_shopping_item)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Depth-first search for a TextView whose text contains the given string; it returns true at
     * the first match and false if none is found.
     */
    private static boolean textShown(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (textShown(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
