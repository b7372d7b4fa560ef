/*
 * Drives the playing feed end to end through Robolectric. Each test opens MainActivity through
 * AppDriver, taps and drags its views, and lets the main looper run. It then checks both what the
 * screens show and what the server API recorded. The helpers under the steps marker do the shared
 * work: openFeed or openFeedLoggedIn sets the main field; page, list and row find and scroll rows
 * inside the view pager's fragments; pullDown and pullUp fake the pull-to-refresh gestures;
 * postShare and praiseAs change the server directly, as another phone would. Server data persists
 * between tests, so counts are taken before an action and compared after, and many lookups go by
 * share ID rather than by a fixed position.
 */
package com.mirovio.holo.holo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mirovio.holo.holo.AppDriver;
import com.mirovio.holo.holo.HoloFaceLib;
import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.activity.adapter.SharePlayingAdapter;
import com.mirovio.holo.holo.album.AlbumActivity;
import com.mirovio.holo.holo.bean.PlayingShareBean;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.helper.share.SocialConfig;
import com.mirovio.holo.holo.view.ScaleImageView;
import com.mirovio.holo.holo.view.TryChooseDialog;
import com.mirovio.holo.holo.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The playing feed (MainActivity's second tab) and publishing, run as a user does against the
 * replacement server. The server lives for the whole run, so checks compare with what it held
 * before.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {
    /**
     * The account the logged-in tests use. AppDriver.logIn and the login-screen helper both sign
     * in with it, and the server lookups in praises and latestComment ask for shares with it.
     */
    private static final String ME = "13800000001";
    /**
     * Typed as is on the login screen and passed as is to AppDriver.logIn.
     */
    private static final String PASSWORD = "holo1234";

    /**
     * The MainActivity of the current test. Each openFeed or openFeedLoggedIn call replaces it,
     * and list, page and details all read from it, so after a second openFeed in one test every
     * later lookup sees the new activity.
     */
    private MainActivity main;

    /**
     * Posts ten shares from another user, so the square's first page of ten rows opens with the
     * last one posted on top. A pull up must bring the row count up to live, and a pull down must
     * cut it back to the first page's ten.
     */
    @Test
    public void browseTheFeedByLabelPagingAndRefreshing() throws Exception {
        // more shares than one page of the square
        for (int i = 0; i < 10; i++) {
            // Posted through the API before the app opens, so the square's first fetch already
            // includes all ten.
            postShare("13800000002", "page share " + i);
        }
        // Counted after posting and before opening: every share the server holds, which the second
        // page is expected to complete.
        int live = AppDriver.server().getApi().getShares("").size();
        openFeed();
        RadioGroup tabs = main.findViewById(R.id.rg_type_playing);
        // Two label tabs; the next two checks read their texts in order.
        assertEquals(2, tabs.getChildCount());
        assertEquals("广场", ((RadioButton) tabs.getChildAt(0)).getText().toString());
        assertEquals("精选", ((RadioButton) tabs.getChildAt(1)).getText().toString());

        ListView square = page(0);
        // The newest share, the loop's last post, is row 0 of the first page.
        assertEquals(10, square.getAdapter().getCount());
        assertEquals("page share 9", text(row(square, 0), R.id.tv_content_share_playing));
        pullUp(square);
        AppDriver.waitUntil("the square's next page", () -> square.getAdapter().getCount() == live);
        // a pull down goes back to the first page
        pullDown(square);
        AppDriver.waitUntil("the square's first page", () -> square.getAdapter().getCount() == 10);
        assertEquals("page share 9", text(row(square, 0), R.id.tv_content_share_playing));

        // Selecting the second tab loads that label's feed into the second pager page.
        tabs.getChildAt(1).performClick();
        ListView chosen = page(1);
        // a banner card, a topic card and the label's two shares
        AppDriver.waitUntil("the label's cards", () -> chosen.getAdapter().getCount() == 4);
        // Row 2 is the first of the label's two shares, coming after the two cards.
        assertEquals("#夏日墨镜# 新买的墨镜", text(row(chosen, 2), R.id.tv_content_share_playing));
        // Two refreshes in a row followed by a settle. The card count and the tab count must stay
        // as they were, so a refresh replaces the rows and labels rather than adding to them.
        pullDown(chosen);
        pullDown(chosen);
        AppDriver.settle(500);
        assertEquals(4, chosen.getAdapter().getCount());
        assertEquals(2, tabs.getChildCount());

        // the next start shows the cached labels, then the server's
        openFeed();
        // A new MainActivity, so the radio group is looked up again; the old tabs variable still
        // points into the previous activity.
        RadioGroup again = main.findViewById(R.id.rg_type_playing);
        AppDriver.settle(500);
        // After the settle, the labels shown are still two, with the same second label.
        assertEquals(2, again.getChildCount());
        assertEquals("精选", ((RadioButton) again.getChildAt(1)).getText().toString());
        again.getChildAt(1).performClick();
        ListView chosenAgain = page(1);
        AppDriver.waitUntil("the label's cards", () -> chosenAgain.getAdapter().getCount() == 4);
    }

    /**
     * Opens the label tab with no network and expects that page's offline view. Once the network
     * is back, leaving the tab and selecting it again must load the cards and swap the offline
     * view for the list.
     */
    @Test
    public void aLabelOpenedOfflineShowsItsCardsOnceTheNetworkIsBack() throws Exception {
        openFeed();
        RadioGroup tabs = main.findViewById(R.id.rg_type_playing);
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The live network info is kept, so it can be put back later.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A disconnected Wi-Fi network becomes the active one, so the app sees itself offline.
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, false, android.net.NetworkInfo.State.DISCONNECTED));
        tabs.getChildAt(1).performClick();
        AppDriver.elapse(500);
        // The second pager fragment's root view. It is kept and checked again after reconnecting,
        // so the very same views must change state.
        View chosen = ((FragmentStatePagerAdapter) ((ViewPager) main.findViewById(R.id.vp_content_playing)).getAdapter()).getItem(1).getView();
        assertEquals(View.VISIBLE, chosen.findViewById(R.id.unconnect_playing_fragment).getVisibility());

        // Restores the saved info; clicking tab 0 and then tab 1 selects the label again, so its
        // page loads anew.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        tabs.getChildAt(0).performClick();
        tabs.getChildAt(1).performClick();
        AppDriver.waitUntil("the label's cards", () -> list(1).getAdapter().getCount() > 0);
        assertEquals(View.VISIBLE, chosen.findViewById(R.id.ptrlv_playing_fragment).getVisibility());
        assertEquals(View.GONE, chosen.findViewById(R.id.unconnect_playing_fragment).getVisibility());
    }

    /**
     * A praise while logged out must open LoginActivity with the fromActivity extra. After signing
     * in there, the test checks a praise and its undo in three places: the square, the label feed
     * and the details header. Each is checked against the server's PraiseCount.
     */
    @Test
    public void praiseAndUnpraiseAShareLoggedOutGoesToLogin() throws Exception {
        openFeed();
        ListView square = page(0);
        row(square, 0).findViewById(R.id.rl_praise_share_playing).performClick();
        // The activity the app asked to start after the praise click, read from main's recorded
        // starts.
        Intent login = AppDriver.nextIntent(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("PlayingFragment", login.getStringExtra("fromActivity"));
        // Starts the login screen with the very intent the app sent, so it gets the same extras.
        logIn(login);

        // in the square
        String id = ((PlayingShareBean) square.getAdapter().getItem(0)).getID();
        togglePraise(id, () -> row(square, 0));

        // in the label's feed: the share with id 2
        ((RadioGroup) main.findViewById(R.id.rg_type_playing)).getChildAt(1).performClick();
        ListView chosen = page(1);
        AppDriver.waitUntil("the label's cards", () -> chosen.getAdapter().getCount() == 4);
        // Row 3 is the label's second share, after the banner card, the topic card and the first
        // share; its ID is 2.
        togglePraise("2", () -> row(chosen, 3));

        // in the details, where the praisers' row takes my avatar
        ShareDetailsActivity details = details("1");
        View header = row(detailsList(details), 0);
        LinearLayout praisers = header.findViewById(R.id.ll_praise_user_share_playing);
        // The praisers row holds one child per praise the server counts. For example, with 3
        // praises it shows 3 children, 4 after the praise and 3 again after the undo.
        AppDriver.waitUntil("the praisers", () -> praisers.getChildCount() == praises("1"));
        int before = praises("1");
        header.findViewById(R.id.rl_praise_share_playing).performClick();
        AppDriver.waitUntil("the praise", () -> praisers.getChildCount() == before + 1);
        assertEquals(before + 1, praises("1"));
        // The label joins the new count with a fixed suffix, so a count of 4 reads as 4 followed
        // by that suffix.
        assertEquals((before + 1) + "人觉得很赞", text(header, R.id.btn_praise_share_playing));
        header.findViewById(R.id.rl_praise_share_playing).performClick();
        AppDriver.waitUntil("the praise taken back", () -> praisers.getChildCount() == before);
        assertEquals(before, praises("1"));
        assertEquals(before + "人觉得很赞", text(header, R.id.btn_praise_share_playing));
    }

    /**
     * Opens share 1's details while logged out and checks the header's nickname, its text and the
     * suffix of the praise label. It then checks that the picture loads into both the header and
     * SharePlayingAdapter.sharedBitmap, and that the comment rows below the header end with the
     * expected comment.
     */
    @Test
    public void openAShareWithItsPictureTextPraisesAndComments() throws Exception {
        openFeed();
        ShareDetailsActivity details = details("1");
        ListView list = detailsList(details);
        View header = row(list, 0);
        assertEquals("林夕", text(header, R.id.tv_nickname_share_playing));
        assertEquals("#夏日墨镜# 新买的墨镜", text(header, R.id.tv_content2_share_playing));
        assertTrue(text(header, R.id.btn_praise_share_playing).endsWith("人觉得很赞"));
        // Both conditions at once: the header's drawable has become a BitmapDrawable, and the
        // adapter's static bitmap is set.
        AppDriver.waitUntil("the picture", () -> ((ImageView) header.findViewById(R.id.riv_resource_share_playing)).getDrawable() instanceof BitmapDrawable
                && SharePlayingAdapter.sharedBitmap != null);
        // Row 0 is the header, so more than one row means at least one comment.
        AppDriver.waitUntil("the comments", () -> list.getAdapter().getCount() > 1);
        assertEquals("好看！", text(row(list, list.getAdapter().getCount() - 1), R.id.tv_content_comment_share_playing));
    }

    @Test
    public void commentReplyAndDeleteMyComment() throws Exception {
        openFeedLoggedIn();
        ShareDetailsActivity details = details("1");
        ListView list = detailsList(details);
        AppDriver.waitUntil("the comments", () -> list.getAdapter().getCount() > 1);
        EditText input = details.findViewById(R.id.edt_comment_playing);
        // Sending while the input is still empty is answered with a toast.
        details.findViewById(R.id.iv_send_comment_playing).performClick();
        assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());

        // Rows before sending, header included; each later wait compares with this count.
        int count = list.getAdapter().getCount();
        input.setText("谢谢大家");
        details.findViewById(R.id.iv_send_comment_playing).performClick();
        AppDriver.waitUntil("the comment", () -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        AppDriver.waitUntil("the comment listed", () -> list.getAdapter().getCount() == count + 1);
        // The new comment appears at row 1, right under the header, so the list shows the newest
        // comment first.
        assertEquals("谢谢大家", text(row(list, 1), R.id.tv_content_comment_share_playing));

        // a reply to the other user's comment, the last row
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(row(list, last), last, last);
        assertEquals("回复: @阿杰: ", input.getHint().toString());
        input.setText("是吗");
        details.findViewById(R.id.iv_send_comment_playing).performClick();
        AppDriver.waitUntil("the reply listed", () -> list.getAdapter().getCount() == count + 2);
        // latestComment reads index 0 of the share's Comments array, so the server also keeps the
        // newest first; the reply's ToUserId is the other user's number.
        JSONObject reply = latestComment("1");
        assertEquals("是吗", reply.getString("Content"));
        assertEquals("13800000002", reply.getString("ToUserId"));
        // The row shows the target-name prefix, then two spaces, then the typed words.
        assertEquals("@阿杰:  是吗", text(row(list, 1), R.id.tv_content_comment_share_playing));

        // my own comment offers to delete it
        list.performItemClick(row(list, 1), 1, 1);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_delete_comment_delete_dialog).performClick();
        AppDriver.waitUntil("the comment deleted", () -> list.getAdapter().getCount() == count + 1);
        assertEquals("谢谢大家", latestComment("1").getString("Content"));

        // a plain comment after the reply is no reply
        input.setText("好的");
        details.findViewById(R.id.iv_send_comment_playing).performClick();
        AppDriver.waitUntil("the comment listed", () -> list.getAdapter().getCount() == count + 2);
        // The plain comment after the reply must not carry the old reply target; the server stores
        // ToUserId as 0.
        assertEquals("0", latestComment("1").getString("ToUserId"));
    }

    @Test
    public void deleteMyShare() throws Exception {
        openFeedLoggedIn();
        // Posted as ME straight to the server, so the square shows it only after a pull down.
        String id = postShare(ME, "要删除的分享");
        ListView square = page(0);
        pullDown(square);
        AppDriver.waitUntil("my share in the square", () -> position(square, id) >= 0);
        ShareDetailsActivity details = details(id);
        // For a share posted as ME, this view carries the delete label.
        TextView delete = details.findViewById(R.id.tv_report_details_share_playing);
        assertEquals("删除", delete.getText().toString());
        delete.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete_comment_delete_dialog).performClick();
        // The details screen finishes once the delete succeeds.
        AppDriver.waitUntil("the share deleted", details::isFinishing);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // praises returns -1 when the server no longer lists the ID.
        assertEquals(-1, praises(id));
        pullDown(square);
        AppDriver.waitUntil("the square without it", () -> position(square, id) < 0);
    }

    @Test
    public void reportAShare() throws Exception {
        openFeedLoggedIn();
        // Records persist between tests, so the count before is kept and the new record is read at
        // that index.
        int before = AppDriver.server().getApi().getRecords("report").size();
        ShareDetailsActivity details = details("2");
        details.findViewById(R.id.tv_report_details_share_playing).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_guanggao_report_dialog).performClick();
        AppDriver.waitUntil("the report", () -> "举报成功，我们会尽快处理".equals(ShadowToast.getTextOfLatestToast()));
        List<JSONObject> reports = AppDriver.server().getApi().getRecords("report");
        assertEquals(before + 1, reports.size());
        assertEquals("3", reports.get(before).getString("Type"));
        assertEquals("2", reports.get(before).getString("ID"));
        assertEquals(ME, reports.get(before).getString("AppId"));
    }

    /**
     * Makes 21 other users praise a new share, then opens its praisers list. The first page has 20
     * rows; a pull up adds the 21st alone, and a pull down reloads only the first page.
     */
    @Test
    public void seeWhoPraisedPageByPage() throws Exception {
        // a share that 21 users praised, one more than a page
        String id = postShare("13800000002", "大家觉得怎样");
        for (int i = 0; i < 21; i++) {
            // Eleven-digit numbers from 13900000000 to 13900000020. praiseAs names each user from
            // the digits after the ninth, so i = 5 gives a number ending in 05 and a nickname
            // ending in 05.
            praiseAs(String.format("139000000%02d", i), id);
        }
        openFeed();
        ShareDetailsActivity details = details(id);
        // The praise label in the header, not the praise control, is what opens the praisers list.
        row(detailsList(details), 0).findViewById(R.id.btn_praise_share_playing).performClick();
        Activity praisers = AppDriver.follow(details);
        assertEquals(PlayingPraiseListActivity.class, praisers.getClass());
        ListView list = ((PullToRefreshListView) praisers.findViewById(R.id.ptrlv_praise_playing)).getRefreshableView();
        // The check allows for the list having no adapter yet before its first fetch.
        AppDriver.waitUntil("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
        assertEquals("用户00", text(row(list, 0), R.id.tv_nickname_praise_playing));
        pullUp(list);
        AppDriver.waitUntil("the next page", () -> list.getAdapter().getCount() == 21);
        // The pull up's page brings only the 21st praiser, at row 20.
        assertEquals("用户20", text(row(list, 20), R.id.tv_nickname_praise_playing));
        pullDown(list);
        AppDriver.waitUntil("the first page again", () -> list.getAdapter().getCount() == 20);
        assertEquals("用户00", text(row(list, 0), R.id.tv_nickname_praise_playing));
    }

    /** a user registered on the server praises the share, as their phone does */
    private static void praiseAs(String mobile, String shareId) throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // One map is reused, and each step adds the fields the next endpoint needs, so the
        // register call sends Mobile, Code, Password and NickName together.
        Map<String, String> params = new HashMap<>();
        params.put("Mobile", mobile);
        ApiClient.request(app, AppConstants.BASE_URL + AppConstants.REGIST_PATH, "POST", params);
        // The code the server issued for the number after the first request, which the PUT then
        // sends back.
        params.put("Code", AppDriver.server().getApi().getCode(mobile));
        ApiClient.request(app, AppConstants.BASE_URL + AppConstants.REGIST_PATH, "PUT", params);
        // The password is built from the number, so each user's differs, and it goes through
        // ResponseDecoder.encode before it is sent.
        params.put("Password", ResponseDecoder.encode("pass" + mobile));
        // substring(9) keeps the last two digits of an eleven-digit number; for example,
        // 13900000017 gives 17.
        params.put("NickName", "用户" + mobile.substring(9));
        ApiClient.request(app, AppConstants.BASE_URL + AppConstants.REGISTER_PATH, "POST", params);
        // Cleared before the praise call, so that request carries only UserNumber and ShareId.
        params.clear();
        params.put("UserNumber", mobile);
        params.put("ShareId", shareId);
        ApiClient.request(app, AppConstants.BASE_URL + AppConstants.PRAISE_PATH, "POST", params);
    }

    /**
     * Opens share 4's picture in ShareResourceActivity. A double tap must zoom in and a second one
     * back out, and a swipe must show the next view, which the same double tap zooms to the same
     * matrix. A long press must then save the picture to DCIM/Camera.
     */
    @Test
    public void viewAPictureFullScreenZoomSwitchAndSave() throws Exception {
        openFeed();
        ShareDetailsActivity details = details("4");
        // The header's picture must be in the adapter's static bitmap before the viewer is opened
        // from it.
        AppDriver.waitUntil("the picture", () -> SharePlayingAdapter.sharedBitmap != null);
        row(detailsList(details), 0).findViewById(R.id.riv_resource_share_playing).performClick();
        Activity viewer = AppDriver.follow(details);
        assertEquals(ShareResourceActivity.class, viewer.getClass());
        ScaleImageView image = viewer.findViewById(R.id.siv_res_share_resource);
        // Lays out and draws the viewer, so the image view has a size before any touch.
        AppDriver.drawFrame(viewer);
        AppDriver.elapse(400);
        // both views of the share loaded, the tip shown
        AppDriver.waitUntil("the views", () -> viewer.findViewById(R.id.iv_tip_resource_share).getVisibility() == View.VISIBLE);
        // The first view's bitmap, compared by identity after the swipe.
        Bitmap first = ((BitmapDrawable) image.getDrawable()).getBitmap();

        // a double tap zooms in, another zooms out
        float fit = scale(image);
        // Two taps in a row count as a double tap; the elapse lets the zoom run before the scale
        // is read.
        AppDriver.tap(image, 100, 100);
        AppDriver.tap(image, 100, 100);
        AppDriver.elapse(400);
        assertTrue(scale(image) > fit);
        // A copy, so later changes to the view's matrix leave the saved zoom as it was.
        Matrix zoomed = new Matrix(image.getImageMatrix());
        AppDriver.tap(image, 100, 100);
        AppDriver.tap(image, 100, 100);
        AppDriver.elapse(400);
        // Back to the fit scale, within 0.01.
        assertEquals(fit, scale(image), 0.01f);

        // a drag to the right shows the next view
        long t = SystemClock.uptimeMillis();
        // Down at x 10, then move and up at x 150, ten ms apart: a 140-pixel drag to the right.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150, 100, 0));
        AppDriver.elapse(400);
        // A different bitmap instance means the next view is shown.
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap() != first);
        // the same double tap zooms the next view as it zoomed the first
        AppDriver.tap(image, 100, 100);
        AppDriver.tap(image, 100, 100);
        AppDriver.elapse(400);
        assertEquals(zoomed, image.getImageMatrix());

        // a long press offers to save it
        t = SystemClock.uptimeMillis();
        // Down, then 1000 ms of looper time with no move, then up: held long enough to count as a
        // long press.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        AppDriver.elapse(1000);
        image.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_save_save_dialog).performClick();
        AppDriver.waitUntil("the picture saved", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // File.length returns 0 for a missing file, so this checks that the saved file exists and
        // is not empty.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/1s4a.png").length() > 0);
    }

    /**
     * Shares share 2 through every button of the share dialog. The first two buttons first get an
     * install toast each while their apps are missing. Once matching packages are installed, the
     * first pair must start the messaging package and show success on its answer, and the second
     * pair must write a new temp picture. A failed answer to SinaEntryActivity must show the
     * failure toast.
     */
    @Test
    public void shareSomeonesShareToWeChatMomentsQqQzoneAndWeibo() throws Exception {
        openFeed();
        ListView square = page(0);
        String id = "2";
        // Each pass fetches one more page of the square, until share 2 is in the adapter.
        while (position(square, id) < 0) {
            nextPage(square);
        }
        // Scrolls the row into view, so its picture is loaded; the wait then finds it in
        // MainActivity.bitmapCache by its file name.
        row(square, position(square, id));
        AppDriver.waitUntil("the row's picture", () -> MainActivity.bitmapCache.get("s2.png") != null);
        row(square, position(square, id)).findViewById(R.id.rl_share_share_playing).performClick();
        AppDriver.waitUntil("the share dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();

        // No package with these names is installed yet, so each button is answered by a toast.
        dialog.findViewById(R.id.iv_wechat_share_dialog).performClick();
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.iv_qq_share_dialog).performClick();
        assertEquals("您还未安装QQ客户端", ShadowToast.getTextOfLatestToast());

        // with both apps on the phone
        install("com.tencent.mm", new Signature((String) field(Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE")));
        install("com.tencent.mobileqq", new Signature("00"));
        for (int button : new int[] {R.id.iv_wechat_share_dialog, R.id.iv_friend_circle_share_dialog}) {
            // Reset, so the toast read after the answer can only come from this round.
            ShadowToast.reset();
            dialog.findViewById(button).performClick();
            // The click starts an activity in the installed package, which the application shadow
            // records.
            Intent toWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
            // Opens WXEntryActivity with an ERR_OK response, which must end in the success toast.
            answerFromWeChat(BaseResp.ErrCode.ERR_OK);
            assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        }
        // The app's cache dir, where the picture handed over is written.
        File cache = new File(HoloUtils.prepareHoloCacheDir(main));
        for (int button : new int[] {R.id.iv_qq_share_dialog, R.id.iv_qq_zone_share_dialog}) {
            ShadowToast.reset();
            AppDriver.elapse(100);
            // The dir's entries before the click, to tell a new file from old ones.
            List<String> before = java.util.Arrays.asList(cache.list());
            dialog.findViewById(button).performClick();
            AppDriver.settle(100);
            // the picture handed to QQ, under a new name
            assertNull(ShadowToast.getTextOfLatestToast());
            // The first listed entry must be a new file ending in _tmp.png.
            assertTrue(cache.list()[0].endsWith("_tmp.png") && !before.contains(cache.list()[0]));
        }
        dialog.findViewById(R.id.iv_weibo_share_dialog).performClick();
        AppDriver.waitUntil("Weibo's answer", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        // Weibo's own answer to a failed share
        ShadowToast.reset();
        // SinaEntryActivity started directly, with error code 1 in the SDK's extra, must show the
        // failure toast and finish.
        Activity sina = AppDriver.start(SinaEntryActivity.class, new Intent().putExtra(IWeiboShareAPI.EXTRA_ERR_CODE, 1));
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        assertTrue(sina.isFinishing());
    }

    /**
     * Deletes the row picture's file from the on-disk image cache once the picture is in memory.
     * It then checks that the share dialog still opens for that row.
     */
    @Test
    public void shareAShareWhosePictureIsNoLongerInTheImageCache() throws Exception {
        openFeed();
        ListView square = page(0);
        while (position(square, "1") < 0) {
            nextPage(square);
        }
        row(square, position(square, "1"));
        AppDriver.waitUntil("the row's picture", () -> MainActivity.bitmapCache.get("s1.png") != null);
        // gone from the image cache on disk; the row still shows it from memory
        new File(main.getDir(AppConstants.CACHE_DIR_NAME, android.content.Context.MODE_PRIVATE), "s1.png").delete();
        row(square, position(square, "1")).findViewById(R.id.rl_share_share_playing).performClick();
        AppDriver.waitUntil("the share dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Opens share 3's details, then a second share's details over it through its topic page, and
     * backs out of both. The first header's picture must then open a viewer showing the first
     * header's own bitmap instance.
     */
    @Test
    public void aShareOpenedThroughAnotherSharesTopicLeavesThatShareItsPicture() throws Exception {
        openFeed();
        ShareDetailsActivity first = details("3");
        AppDriver.settle(1000);
        View header = row(detailsList(first), 0);
        TextView text = header.findViewById(R.id.tv_content2_share_playing);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        Activity topic = AppDriver.follow(first);
        ListView shares = ((PullToRefreshListView) topic.findViewById(R.id.ptrlv_topic_playing)).getRefreshableView();
        AppDriver.waitUntil("the topic's shares", () -> shares.getAdapter().getCount() > 0 && position(shares, "4") >= 0);
        // a second share's details over the first's, then back to the first
        row(shares, position(shares, "4")).performClick();
        Activity second = AppDriver.follow(topic);
        AppDriver.settle(1000);
        // Backing out of both screens leaves the first details screen on top again.
        second.onBackPressed();
        topic.onBackPressed();
        header.findViewById(R.id.riv_resource_share_playing).performClick();
        ImageView shown = AppDriver.follow(first).findViewById(R.id.siv_res_share_resource);
        // The header's own bitmap, read after returning. The assertion needs it to be the very
        // instance the viewer shows, and its message describes a failure.
        Bitmap own = ((BitmapDrawable) ((ImageView) header.findViewById(R.id.riv_resource_share_playing)).getDrawable()).getBitmap();
        assertTrue("the viewer shows the other share's picture", ((BitmapDrawable) shown.getDrawable()).getBitmap() == own);
    }

    /**
     * With no face model stored, each try-on control must store a session key in the application
     * object and show TryChooseDialog. The controls are the label feed's row, the square's row for
     * share 4, and the picture viewer of that share; the viewer also finishes.
     */
    @Test
    public void tryOnTheGlassesOfAShare() throws Exception {
        // no face model on the phone yet: the try-on asks how to take one
        HoloFaceLib.clearModels();
        openFeed();
        WaoApplication app = (WaoApplication) main.getApplication();
        // a share of the chosen label
        RadioGroup tabs = main.findViewById(R.id.rg_type_playing);
        tabs.getChildAt(1).performClick();
        ListView chosen = page(1);
        AppDriver.waitUntil("the label's cards", () -> chosen.getAdapter().getCount() == 4);
        // Row 3 is the label feed's second share.
        row(chosen, 3).findViewById(R.id.rl_shidai_share_playing).performClick();
        assertEquals("1001", app.sessionKey);
        assertTrue(ShadowDialog.getLatestDialog() instanceof TryChooseDialog);

        // a share of the square, then the same share's picture full screen
        ShareDetailsActivity details = details("4");
        // The square list behind the details screen, looked up through main; share 4's row there
        // sets its own key.
        ListView square = list(0);
        row(square, position(square, "4")).findViewById(R.id.rl_shidai_share_playing).performClick();
        assertEquals("1003", app.sessionKey);
        ShadowDialog.getLatestDialog().dismiss();
        // Cleared, so the check below proves the viewer set the key itself.
        app.sessionKey = null;
        AppDriver.waitUntil("the picture", () -> SharePlayingAdapter.sharedBitmap != null);
        row(detailsList(details), 0).findViewById(R.id.riv_resource_share_playing).performClick();
        Activity viewer = AppDriver.follow(details);
        viewer.findViewById(R.id.iv_shidai_resource_share).performClick();
        assertEquals("1003", app.sessionKey);
        assertTrue(ShadowDialog.getLatestDialog() instanceof TryChooseDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(viewer.isFinishing());
    }

    /**
     * Opens the topic page from share 1's text and checks that every share listed carries that
     * topic. It publishes through the topic page's camera and submit screens and expects the post
     * first on that page. Finally a try-on from the page must ask for storage before opening the
     * album.
     */
    @Test
    public void aTopicPageShowsItsSharesAndTakesAPostFromTheCamera() throws Exception {
        AppDriver.phone();
        openFeedLoggedIn();
        ListView square = page(0);
        while (position(square, "1") < 0) {
            nextPage(square);
        }
        TextView text = row(square, position(square, "1")).findViewById(R.id.tv_content_share_playing);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        Activity topic = AppDriver.follow(main);
        assertEquals(PlayingTopicActivity.class, topic.getClass());
        assertEquals("#夏日墨镜#", ((TextView) topic.findViewById(R.id.tv_title_topic_playing)).getText().toString());
        ListView shares = ((PullToRefreshListView) topic.findViewById(R.id.ptrlv_topic_playing)).getRefreshableView();
        // Row 0 must show the topic header, and it must be visible.
        AppDriver.waitUntil("the topic's shares", () -> shares.getAdapter().getCount() > 0
                && row(shares, 0).findViewById(R.id.ll_header_topic_playing).getVisibility() == View.VISIBLE);
        assertEquals("晒出你的夏日墨镜", text(row(shares, 0), R.id.tv_header_topic_playing));
        for (int i = 0; i < shares.getAdapter().getCount(); i++) {
            // Every listed share has the topic among its ShareTopics.
            assertTrue(((PlayingShareBean) shares.getAdapter().getItem(i)).getShareTopics().contains("夏日墨镜"));
        }
        int count = shares.getAdapter().getCount();

        topic.findViewById(R.id.iv_publish_topic_playing).performClick();
        Activity camera = AppDriver.follow(topic);
        // The camera opened from a topic page gets the topic submit mode.
        assertEquals("submitShareWithTopic", camera.getIntent().getStringExtra(AppConstants.EXTRA_MODE));
        AppDriver.frame(camera);
        camera.findViewById(R.id.ib_camera_shutter).performClick();
        Activity submit = AppDriver.next(camera);
        EditText content = submit.findViewById(R.id.edt_content_share_submit_playing);
        // The submit text starts out as the topic in its hash marks.
        assertEquals("#夏日墨镜#", content.getText().toString());
        content.append("海边");
        // the topic's words typed ahead of it, then taken out again
        content.getText().insert(0, "夏日墨镜");
        // Removes the four characters just inserted at the start, so the text is again the topic
        // followed by the appended words, as send expects.
        content.getText().delete(0, 4);
        int before = AppDriver.server().getApi().getShares("").size();
        // send checks the server's newest share: its content with the topic, and the topic alone
        // in ShareTopics.
        JSONObject posted = send(submit, before, "#夏日墨镜#海边", "#夏日墨镜#");
        pullDown(shares);
        AppDriver.waitUntil("the post on the topic page", () -> shares.getAdapter().getCount() == count + 1);
        // After a pull down the topic page lists the new post first.
        assertEquals(posted.getString("ID"), ((PlayingShareBean) shares.getAdapter().getItem(0)).getID());

        // a try-on from the topic's share with no face model: the album, once storage is allowed
        HoloFaceLib.clearModels();
        // A photo in DCIM/Camera, so the album has something to list.
        AppDriver.photo(Environment.DIRECTORY_DCIM + "/Camera", "face.jpg", 300, 400);
        // Storage permission is denied first, so choosing the album makes the topic screen request
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(shares, position(shares, "1")).findViewById(R.id.rl_shidai_share_playing).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_dialog_build_mode_album).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, AppDriver.nextIntent(topic).getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric records the request; its code and permissions are handed back with a granted
        // result, as the system would do once the user allows it.
        ShadowActivity.PermissionsRequest asked = shadowOf(topic).getLastRequestedPermission();
        topic.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Once the permission is granted, the album opens.
        assertEquals(AlbumActivity.class.getName(), AppDriver.nextIntent(topic).getComponent().getClassName());
    }

    @Test
    public void theEntranceIconOpensTheEventPage() throws Exception {
        AppDriver.launch();
        // the second start fetches the start-up texts, the event among them
        openFeed();
        // The share dir the app saved in settings, where the event texts are written.
        String dir = RuntimeEnvironment.getApplication().getSharedPreferences(AppConstants.PREFS_SETTINGS, 0).getString(AppConstants.KEY_SHARE_DIR, null);
        AppDriver.waitUntil("the event texts", () -> new File(dir, "ads1.txt").isFile());
        main.findViewById(R.id.iv_play_fragment_game_entrance).performClick();
        // Waits until an activity start has been recorded for main.
        AppDriver.waitUntil("the event page", () -> shadowOf(main).peekNextStartedActivity() != null);
        Activity page = AppDriver.follow(main);
        assertEquals(FlashScreenJumpActivity.class, page.getClass());
        assertEquals("MyFragment", page.getIntent().getStringExtra("From"));
        assertEquals("试戴新品", page.getIntent().getStringExtra("title"));
        // Lets the event page run for 100 ms on the main looper before reading the URL its WebView
        // last loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("http://site.example/", shadowOf((android.webkit.WebView) page.findViewById(R.id.wb_flash_screen_jump_web)).getLastLoadedUrl());
    }

    /**
     * Publishes as ME from the square. The album picture comes through the camera, album and
     * picture screens, and a new topic is created from the topic screen. A first send with the
     * proxy pointed at port 1 must fail and leave the screen usable, and the second send must
     * succeed and put the post first in the square.
     */
    @Test
    public void publishFromTheSquareWithAnAlbumPictureAndANewTopic() throws Exception {
        AppDriver.phone();
        AppDriver.photo(Environment.DIRECTORY_DCIM + "/Camera", "glasses.jpg", 300, 400);
        openFeedLoggedIn();
        ViewPager pages = main.findViewById(R.id.vp_content_playing);
        pages.setCurrentItem(1);
        pages.setCurrentItem(0);
        main.findViewById(R.id.iv_play_fragment_game_entrance).performClick();
        Activity camera = AppDriver.follow(main);
        // From the square, the camera gets the plain submit mode.
        assertEquals("submitShare", camera.getIntent().getStringExtra(AppConstants.EXTRA_MODE));
        camera.findViewById(R.id.iv_camera_album).performClick();
        Activity album = AppDriver.follow(camera);
        GridView grid = album.findViewById(R.id.photo_gridview);
        AppDriver.waitUntil("the album's photos", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // A fresh row view from the adapter is passed to performItemClick for position 0, the
        // first photo.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Activity picture = AppDriver.follow(album);
        picture.findViewById(R.id.show_picture_iv_choose_picture).performClick();
        Activity submit = AppDriver.follow(picture);
        assertTrue(submit instanceof ShareSubmitActivity);

        submit.findViewById(R.id.iv_submit_share_submit_playing).performClick();
        assertEquals("说点什么吧，内容不能为空", ShadowToast.getTextOfLatestToast());

        // "#" opens the topics; a new one is created
        EditText content = submit.findViewById(R.id.edt_content_share_submit_playing);
        // Typing a hash mark opens the topic screen and takes the mark out of the text, which is
        // then empty.
        content.append("#");
        Activity topics = AppDriver.follow(submit);
        assertEquals("", content.getText().toString());
        ListView list = topics.findViewById(R.id.lv_topic_topic_select);
        AppDriver.waitUntil("the topics", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        ((EditText) topics.findViewById(R.id.edt_select_topic_select)).setText("周末出游");
        // A title with no match makes row 0 the new-topic row, which is recognised by its count
        // label.
        AppDriver.waitUntil("the new topic row", () -> list.getAdapter().getCount() > 0 && "新话题讨论".equals(text(row(list, 0), R.id.tv_count_topic_select)));
        assertEquals("#周末出游#", text(row(list, 0), R.id.tv_topic_topic_select));
        list.performItemClick(row(list, 0), 0, 0);
        assertTrue(topics.isFinishing());
        AppDriver.waitUntil("the topic created", () -> topicTitles().contains("周末出游"));
        // Hands the topic screen's result to the submit screen, which puts the chosen topic into
        // the text.
        AppDriver.returnResult(submit, topics);
        assertEquals("#周末出游#", content.getText().toString());
        submit.findViewById(R.id.iv_topic_share_submit_playing).performClick();
        // With a topic already in the text, the topic control answers with a toast.
        assertEquals("只能发布一个话题", ShadowToast.getTextOfLatestToast());

        content.append("新眼镜");
        int before = AppDriver.server().getApi().getShares("").size();
        // with the server out of reach the post fails and the screen stays
        String port = System.getProperty("http.proxyPort");
        // Port 1 for the HTTP proxy makes the app's upload requests fail.
        System.setProperty("http.proxyPort", "1");
        try {
            submit.findViewById(R.id.iv_submit_share_submit_playing).performClick();
            AppDriver.waitUntil("the failed upload", () -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // After the failure the screen stays open, no dialog shows, the submit control can be
        // pressed again and the server has gained no share.
        assertFalse(submit.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(submit.findViewById(R.id.iv_submit_share_submit_playing).isClickable());
        assertEquals(before, AppDriver.server().getApi().getShares("").size());
        // The second attempt with the same content goes through.
        JSONObject posted = send(submit, before, "#周末出游#新眼镜", "#周末出游#");
        assertEquals(ME, posted.getString("UserId"));
        String id = posted.getString("ID");
        ListView square = list(0);
        pullDown(square);
        // Position 0 after the pull down, since the square lists the newest share first.
        AppDriver.waitUntil("the post in the square", () -> position(square, id) == 0);
    }

    // ---- steps ----

    /** Sends the post from its screen; the server's newest share is then this one, with its picture. */
    private static JSONObject send(Activity submit, int before, String content, String topics) throws Exception {
        submit.findViewById(R.id.iv_submit_share_submit_playing).performClick();
        // The submit screen finishes once the upload succeeds, and the toast is read after that.
        AppDriver.waitUntil("the upload", submit::isFinishing);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        List<JSONObject> shares = AppDriver.server().getApi().getShares("");
        assertEquals(before + 1, shares.size());
        // The newest share is the last one the server API returns.
        JSONObject posted = shares.get(shares.size() - 1);
        assertEquals(content, posted.getString("Content"));
        assertEquals(topics, posted.getString("ShareTopics"));
        // The image store must hold an object under the share's Resource key.
        assertNotNull(AppDriver.server().getObject("wao-share-images", posted.getString("Resource")));
        return posted;
    }

    private static List<String> topicTitles() {
        // Collects every topic's Title from the server. Any error becomes an AssertionError, which
        // needs no throws clause, so the publish test's wait condition can call this.
        List<String> titles = new java.util.ArrayList<>();
        try {
            for (JSONObject t : AppDriver.server().getApi().getTopics()) {
                titles.add(t.getString("Title"));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return titles;
    }

    private void openFeedLoggedIn() {
        main = AppDriver.logIn(ME, PASSWORD);
        showFeed();
    }

    private void openFeed() {
        main = AppDriver.launch();
        showFeed();
    }

    private void showFeed() {
        // Clicks that button, then waits until the first pager page's list exists, has an adapter
        // and has rows; list returns null until the pager and that page's view are there.
        main.findViewById(R.id.rb_my).performClick();
        AppDriver.waitUntil("the square's shares", () -> {
            ListView list = list(0);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
    }

    /** praises the share in its row, then takes the praise back */
    private static void togglePraise(String id, java.util.function.Supplier<View> row) {
        // before is the server's count. The row's label must show before + 1 after the praise,
        // then after the undo the count again, or the word label when the count is 0. For example,
        // 3 goes to 4 and back to 3, and 0 goes to 1 and back to the word. row is a Supplier, so
        // each read finds the row view afresh.
        int before = praises(id);
        row.get().findViewById(R.id.rl_praise_share_playing).performClick();
        AppDriver.waitUntil("the praise", () -> String.valueOf(before + 1).equals(text(row.get(), R.id.tv_praise_share_playing)));
        assertEquals(before + 1, praises(id));
        row.get().findViewById(R.id.rl_praise_share_playing).performClick();
        AppDriver.waitUntil("the praise taken back", () -> (before == 0 ? "赞" : String.valueOf(before)).equals(text(row.get(), R.id.tv_praise_share_playing)));
        assertEquals(before, praises(id));
    }

    /** logs in on the login screen that the app opened */
    private void logIn(Intent login) {
        // Starts LoginActivity with the intent the app sent; the wait ends when the screen
        // finishes after signing in.
        Activity screen = AppDriver.start(LoginActivity.class, login);
        ((EditText) screen.findViewById(R.id.et_login_input_number)).setText(ME);
        ((EditText) screen.findViewById(R.id.et_login_input_password)).setText(PASSWORD);
        screen.findViewById(R.id.bt_login).performClick();
        AppDriver.waitUntil("the login", screen::isFinishing);
        AppDriver.settle(300);
    }

    /** opens the details of a share from its row in the square */
    private ShareDetailsActivity details(String id) {
        // Pages the square forward until the share is loaded, clicks its row and returns the
        // started ShareDetailsActivity; the cast fails if the click started anything else.
        ListView square = page(0);
        AppDriver.settle(300);
        while (position(square, id) < 0) {
            nextPage(square);
        }
        row(square, position(square, id)).performClick();
        ShareDetailsActivity details = (ShareDetailsActivity) AppDriver.follow(main);
        AppDriver.settle(300);
        return details;
    }

    private static ListView detailsList(Activity details) {
        // The ListView inside the details screen's pull-to-refresh wrapper; row 0 is the share
        // header, and the comments follow.
        return ((PullToRefreshListView) details.findViewById(R.id.ptrlv_share_playing)).getRefreshableView();
    }

    private static int position(ListView list, String id) {
        // A linear scan of the adapter by share ID, returning -1 when the ID is absent. Every item
        // is cast to PlayingShareBean, so it suits lists of shares only.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((PlayingShareBean) list.getAdapter().getItem(i)).getID().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** publishes a share on the server as another phone would */
    private static String postShare(String user, String content) throws Exception {
        // Posts as the given user with a fixed picture and scale, then returns the ID of the
        // server's last share, taken as the one just posted.
        Map<String, String> share = new HashMap<>();
        share.put("UserNumber", user);
        share.put("Content", content);
        share.put("Source", "3");
        share.put("Resource", "s2.png");
        share.put("Scale", "1.0");
        AppDriver.server();
        ApiClient.request(RuntimeEnvironment.getApplication(), AppConstants.BASE_URL + "Share/?share", "POST", share);
        List<JSONObject> shares = AppDriver.server().getApi().getShares("");
        return shares.get(shares.size() - 1).getString("ID");
    }

    private static JSONObject latestComment(String shareId) throws Exception {
        // Finds the share among those the server API returns for ME and takes Comments index 0,
        // the newest; returns null when the ID is not listed.
        for (JSONObject s : AppDriver.server().getApi().getShares(ME)) {
            if (s.getString("ID").equals(shareId)) {
                return s.getJSONArray("Comments").getJSONObject(0);
            }
        }
        return null;
    }

    private ListView list(int index) {
        ViewPager pager = main.findViewById(R.id.vp_content_playing);
        // null when the pager has no adapter or fewer than index + 1 pages; also null below when
        // the page's view is not created yet, which is why callers wait on it.
        if (pager.getAdapter() == null || pager.getAdapter().getCount() <= index) {
            return null;
        }
        View root = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index).getView();
        return root == null ? null : ((PullToRefreshListView) root.findViewById(R.id.ptrlv_playing_fragment)).getRefreshableView();
    }

    /** the list of a page, once it shows the server's rows and then the cached ones, 200 ms on */
    private ListView page(int index) {
        ((ViewPager) main.findViewById(R.id.vp_content_playing)).setCurrentItem(index);
        AppDriver.waitUntil("page " + index, () -> list(index) != null && list(index).getAdapter().getCount() > 0);
        // Runs the main looper for 300 ms, longer than the 200 ms after which the cached rows
        // follow the server's, so the returned list has settled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return list(index);
    }

    /** the row at position, scrolled into view */
    private static View row(ListView list, int position) {
        // setSelection scrolls the position into view and the idle lets layout run. The child
        // index is the position minus the first visible one; for example, position 12 with 9 first
        // visible is child 3.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int praises(String shareId) {
        try {
            // PraiseCount of the share in the server's list for ME, or -1 when it is not listed,
            // which deleteMyShare uses to see that a share is gone. Errors become AssertionError,
            // so wait conditions can call it.
            for (JSONObject s : AppDriver.server().getApi().getShares(ME)) {
                if (s.getString("ID").equals(shareId)) {
                    return s.getInt("PraiseCount");
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return -1;
    }

    private static void install(String packageName, Signature signature) {
        // Registers a package with that name and one signature with the shadow PackageManager, so
        // the app finds it installed.
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.signatures = new Signature[] {signature};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    private static Object field(Class<?> type, String name) throws Exception {
        // Reads a static field by reflection, private ones included; get(null) needs the field to
        // be static.
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** WeChat's answer to a share, as WeChat opens the app's WXEntryActivity with it */
    private static void answerFromWeChat(int errCode) {
        // The response is written into a Bundle by toBundle and sent with the token, content, SDK
        // version, package and checksum extras; WXEntryActivity must finish after handling it.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        String content = "weixin://sendresp?appid=" + SocialConfig.wxAppId;
        Intent intent = new Intent().putExtras(answer)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra(ConstantsAPI.CONTENT, content).putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
                .putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
                .putExtra(ConstantsAPI.CHECK_SUM, com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
        assertTrue(AppDriver.start(WXEntryActivity.class, intent).isFinishing());
    }

    private void nextPage(ListView list) {
        // Pulls up and waits until the adapter holds more rows than it did before the pull.
        int count = list.getAdapter().getCount();
        pullUp(list);
        AppDriver.waitUntil("the next page", () -> list.getAdapter().getCount() > count);
    }

    private static float scale(ScaleImageView image) {
        // getValues fills nine entries; MSCALE_X is the horizontal scale, for example 2.0 after a
        // twofold zoom.
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** pulls as a user does, who takes longer than the app's last fetch thread takes to end */
    private static void pullDown(ListView list) {
        // The settle first lets any fetch from an earlier gesture end. The list is then put at its
        // top, and its parent view gets a downward drag from y 1 to 400.
        AppDriver.settle(100);
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        drag((View) list.getParent(), 1, 400);
    }

    private static void pullUp(ListView list) {
        AppDriver.settle(100);
        // Selects the last row, then scrolls one list height at a time, at most 20 times, while
        // the list can still scroll down, so its end is reached. The drag on the parent then goes
        // up, from y 400 to 1.
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (int i = 0; i < 20 && list.canScrollList(1); i++) {
            list.scrollListBy(list.getHeight());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        drag((View) list.getParent(), 400, 1);
    }

    private static void drag(View view, float fromY, float toY) {
        // Down, one move at the midpoint and up, 10 ms apart, all at x 10; for example, from 400
        // to 1 the move is at 200.5. The final idle lets the parent react.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, toY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
