package com.mirovio.holo.holo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mirovio.holo.holo.AppDriver;
import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.bean.PlayingShareBean;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The playing feed (MainActivity's second tab) and publishing, run as a user does against the
 * replacement server. The server lives for the whole run, so checks compare with what it held
 * before.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {
    private static final String ME = "13800000001";
    private static final String PASSWORD = "holo1234";

    private MainActivity main;

    @Test
    public void browseTheFeedByLabelPagingAndRefreshing() throws Exception {
        // more shares than one page of the square
        AppDriver.server();
        for (int i = 0; i < 10; i++) {
            Map<String, String> share = new HashMap<>();
            share.put("UserNumber", "13800000002");
            share.put("Content", "page share " + i);
            share.put("Source", "3");
            share.put("Resource", "s2.png");
            share.put("Scale", "1.0");
            ApiClient.request(RuntimeEnvironment.getApplication(), AppConstants.BASE_URL + "Share/?share", "POST", share);
        }
        int live = AppDriver.server().getApi().getShares("").size();
        openFeed();
        RadioGroup tabs = main.findViewById(R.id.rg_type_playing);
        assertEquals(2, tabs.getChildCount());
        assertEquals("广场", ((RadioButton) tabs.getChildAt(0)).getText().toString());
        assertEquals("精选", ((RadioButton) tabs.getChildAt(1)).getText().toString());

        ListView square = page(0);
        assertEquals(10, square.getAdapter().getCount());
        assertEquals("page share 9", text(row(square, 0), R.id.tv_content_share_playing));
        pullUp(square);
        System.out.println("DBG last " + square.getLastVisiblePosition() + " count " + square.getCount() + " children " + square.getChildCount() + " h " + square.getHeight() + " bottom " + square.getChildAt(square.getChildCount()-1).getBottom());
        AppDriver.settle(2000);
        System.out.println("DBG count " + square.getAdapter().getCount() + " live " + live);
        AppDriver.waitUntil("the square's next page", () -> square.getAdapter().getCount() == live);
        pullDown(square);
        pullDown(square);
        AppDriver.settle(500);
        assertEquals(live, square.getAdapter().getCount());

        tabs.getChildAt(1).performClick();
        ListView chosen = page(1);
        // a banner card, a topic card and the label's two shares
        AppDriver.waitUntil("the label's cards", () -> chosen.getAdapter().getCount() == 4);
        assertEquals("#夏日墨镜# 新买的墨镜", text(row(chosen, 2), R.id.tv_content_share_playing));
        pullDown(chosen);
        pullDown(chosen);
        AppDriver.settle(500);
        assertEquals(4, chosen.getAdapter().getCount());
        assertEquals(2, tabs.getChildCount());
        assertEquals("精选", ((RadioButton) tabs.getChildAt(1)).getText().toString());
    }

    @Test
    public void praiseAndUnpraiseAShareLoggedOutGoesToLogin() throws Exception {
        openFeed();
        ListView square = page(0);
        View first = row(square, 0);
        first.findViewById(R.id.rl_praise_share_playing).performClick();
        Intent login = AppDriver.nextIntent(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        logIn(login);

        String id = shareIdOfRow(square, 0);
        int before = praises(id);
        View praise = row(square, 0).findViewById(R.id.rl_praise_share_playing);
        praise.performClick();
        AppDriver.waitUntil("the praise", () -> praises(id) == before + 1);
        AppDriver.waitUntil("the row's count", () -> String.valueOf(before + 1).equals(text(row(square, 0), R.id.tv_praise_share_playing)));
        row(square, 0).findViewById(R.id.rl_praise_share_playing).performClick();
        AppDriver.waitUntil("the praise taken back", () -> praises(id) == before);
        AppDriver.waitUntil("the row's count", () -> (before == 0 ? "赞" : String.valueOf(before)).equals(text(row(square, 0), R.id.tv_praise_share_playing)));
    }

    // ---- steps ----

    private void openFeed() {
        main = AppDriver.launch();
        main.findViewById(R.id.rb_my).performClick();
        AppDriver.waitUntil("the square's shares", () -> {
            ListView list = list(0);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
    }

    /** logs in on the login screen that the app opened */
    private void logIn(Intent login) {
        Activity screen = AppDriver.start(LoginActivity.class, login);
        ((EditText) screen.findViewById(R.id.et_login_input_number)).setText(ME);
        ((EditText) screen.findViewById(R.id.et_login_input_password)).setText(PASSWORD);
        screen.findViewById(R.id.bt_login).performClick();
        AppDriver.waitUntil("the login", screen::isFinishing);
        AppDriver.settle(300);
    }

    private ListView list(int index) {
        ViewPager pager = main.findViewById(R.id.vp_content_playing);
        if (pager.getAdapter() == null || pager.getAdapter().getCount() <= index) {
            return null;
        }
        View root = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index).getView();
        return root == null ? null : ((PullToRefreshListView) root.findViewById(R.id.ptrlv_playing_fragment)).getRefreshableView();
    }

    private ListView page(int index) {
        ((ViewPager) main.findViewById(R.id.vp_content_playing)).setCurrentItem(index);
        AppDriver.waitUntil("page " + index, () -> list(index) != null && list(index).getAdapter().getCount() > 0);
        return list(index);
    }

    /** the row at position, scrolled into view */
    private static View row(ListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String shareIdOfRow(ListView list, int position) throws Exception {
        return ((PlayingShareBean) list.getAdapter().getItem(position)).getID();
    }

    private static int praises(String shareId) {
        try {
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

    private static void pullDown(ListView list) {
        list.setSelection(0);
        drag((View) list.getParent(), 1, 400);
    }

    private static void pullUp(ListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        list.scrollListBy(list.getHeight() * 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        drag((View) list.getParent(), 400, 1);
    }

    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, toY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
