/*
 * Drives the app's start-up and shell screens end to end under Robolectric, against the fake
 * server that AppDriver provides. Each test starts from either AppDriver.launch() or launchOnce().
 * launchOnce() runs the splash and returns the Intent the splash fires next, without starting that
 * screen. The tests then check views, shared preferences, files under the app's data directory,
 * and server records. Tests that change server config through Api.setConfig keep the value it
 * returns and put it back in a finally block, so later tests see the default. Exits and crashes go
 * through exitRefused, which installs a JVM-wide security manager only for the length of one step.
 */
package com.mirovio.holo.holo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mirovio.holo.holo.AppDriver;
import com.mirovio.holo.holo.CrashHandler;
import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.server.Api;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start-up and shell jobs: launch, welcome guide, launch ad, update offer, exit, side menu, crash log, screen stack. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * The Robolectric application context; every preference and data-directory lookup in these
     * tests goes through it.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The app's own preferences file, where start-up stores its id, token, model paths and
     * first-launch flag; reading it is how the tests see what start-up did.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences(AppConstants.PREFS_APP, Context.MODE_PRIVATE);
    }

    /** Starts the launcher screen and waits for the screen it opens next. */
    private static Intent launchOnce() {
        final Activity splash = AppDriver.start(SplashActivity.class);
        // A one-slot array, because the lambda below can't assign a local; waitUntil polls
        // nextIntent until the splash has fired something, and the hit is kept in the slot.
        final Intent[] next = new Intent[1];
        AppDriver.waitUntil("the screen after the splash", () -> (next[0] = AppDriver.nextIntent(splash)) != null);
        // The splash must hand off and finish rather than stay under the next screen; the returned
        // Intent is not started, so each caller decides whether to start it.
        assertTrue(splash.isFinishing());
        return next[0];
    }

    @Test
    public void launchPreparesTheDeviceThenOpensTheMallAndTheFeed() throws Exception {
        // launch() walks every screen from the splash onward, and passedScreens records the route;
        // on a first start that route goes through the welcome guide.
        MainActivity main = AppDriver.launch();
        assertEquals("SplashActivity -> HoloWelcomeGuideActivity -> MainActivity", AppDriver.passedScreens());

        // device registered and signed in at the server, token valid for long
        assertTrue(prefs().getString(AppConstants.KEY_APP_ID, "").startsWith("A"));
        assertNotNull(prefs().getString(AppConstants.KEY_TOKEN, null));
        // The expiry must lie more than 1000 * 60 * 1000 ms ahead of now, that is 60,000,000 ms or
        // about 16.7 hours, so a token that expires within a day still passes but a short-lived
        // one fails.
        assertTrue(prefs().getLong(AppConstants.KEY_TOKEN_EXPIRE, 0) > System.currentTimeMillis() + 1000L * 60 * 1000);
        // model files copied for the native face library, first-run flag cleared
        assertTrue(new File(prefs().getString(AppConstants.KEY_CASCADE_DIR, ""), "haarcascade_frontalface_alt2.xml").isFile());
        assertTrue(new File(prefs().getString(AppConstants.KEY_SMM3D_PATH, "")).isFile());
        // The key carries the version name "1.0" as a prefix, so the flag is kept per version; the
        // default of true means a missing key would fail here, so the flag must have been written
        // false.
        assertFalse(prefs().getBoolean("1.0" + AppConstants.KEY_FIRST_LAUNCH, true));
        // start-up config fetched, decoded, and the share texts it names fetched
        String data = app().getApplicationInfo().dataDir;
        // The share texts come from a later fetch and are waited for; the decoded config file is
        // asserted only after that wait, so by then it must already exist.
        AppDriver.waitUntil("the share texts", () -> new File(data, "conf/share/share-1.txt").isFile());
        assertTrue(new File(data, "conf/3b70b0237c5e54355e6931c8aa09eeea.txt").isFile());

        // mall tab: banner and goods rows from the server
        final ListView mall = main.findViewById(R.id.lv_wa_o_homepage);
        // A count above two waits for rows from the server; settle(300) then lets the list lay
        // out, so that child 0, the banner row, exists before it is read.
        AppDriver.waitUntil("the mall's goods", () -> mall.getAdapter().getCount() > 2);
        AppDriver.settle(300);
        assertEquals(View.VISIBLE, mall.getChildAt(0).findViewById(R.id.bannerview_banner_shopping).getVisibility());
        // playing tab: the server's labels as tabs
        final RadioGroup labels = main.findViewById(R.id.rg_type_playing);
        // Exactly two tabs, in the fake server's order; the text checks below also fix which label
        // comes first.
        AppDriver.waitUntil("the feed's labels", () -> labels.getChildCount() == 2);
        assertEquals("广场", ((TextView) labels.getChildAt(0)).getText().toString());
        assertEquals("精选", ((TextView) labels.getChildAt(1)).getText().toString());

        // a later start of this version goes straight to the main screen
        Intent next = launchOnce();
        // After the full first run has cleared this version's first-launch flag, the splash skips
        // the guide.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void welcomeGuideShowsThreePagesThenTheMainScreen() {
        Intent next = launchOnce();
        assertEquals(HoloWelcomeGuideActivity.class.getName(), next.getComponent().getClassName());
        // The guide is started with the splash's own Intent, so it gets the same extras that a
        // real start would give it.
        HoloWelcomeGuideActivity guide = AppDriver.start(HoloWelcomeGuideActivity.class, next);
        ViewPager pages = guide.findViewById(R.id.vp_holo_welcome_guide);
        assertEquals(3, pages.getAdapter().getCount());
        // The pager moves one page at a time, to page 1 and then to the last page, 2; idle runs
        // the posted page-change work, so the third page's views exist before they are looked up.
        pages.setCurrentItem(1);
        pages.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        View entry = guide.findViewById(R.id.bt_fragment_welcome3_entry);
        // the entry button fades in after 2.5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertEquals(View.VISIBLE, entry.getVisibility());
        // The entry click both finishes the guide and fires the main-screen Intent, and both are
        // checked.
        entry.performClick();
        assertTrue(guide.isFinishing());
        assertEquals(MainActivity.class.getName(), AppDriver.nextIntent(guide).getComponent().getClassName());
    }

    @Test
    public void launchAdCountsDownOrIsSkippedToTheMainScreenAndATapOpensItsPage() throws Exception {
        Api api = AppDriver.server().getApi();
        // setConfig returns the value it replaced; it is kept in former so that the finally block
        // can restore it for later tests.
        Object former = api.setConfig("advert", "http://wao-config.oss-cn-beijing.aliyuncs.com/ads1.txt");
        try {
            // The first start is the full first run through the guide, and its result is not used.
            launchOnce();
            // the second start fetches the ad that the server names; the third shows it
            assertEquals(MainActivity.class.getName(), launchOnce().getComponent().getClassName());
            final String adDir = prefs().getString(AppConstants.KEY_AD_CACHE_DIR, null);
            // The third start can only show the ad once ad1.png is on disk, so the test waits for
            // the file first.
            AppDriver.waitUntil("the ad picture", () -> new File(adDir, "ad1.png").isFile());
            Intent ad = launchOnce();
            assertEquals(FlashScrenActivity.class.getName(), ad.getComponent().getClassName());

            FlashScrenActivity screen = AppDriver.start(FlashScrenActivity.class, ad);
            // The countdown is timed from this focus call: after 4 s of looper time the screen is
            // still open, and after 2 s more (6 s in all) it has finished, which bounds the
            // countdown between those two times.
            screen.onWindowFocusChanged(true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertFalse(screen.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(screen.isFinishing());
            assertEquals(MainActivity.class.getName(), AppDriver.nextIntent(screen).getComponent().getClassName());

            screen = AppDriver.start(FlashScrenActivity.class, ad);
            // A tap on the timer text skips the rest of the countdown and goes straight to the
            // main screen.
            screen.findViewById(R.id.tv_flash_screen_timer).performClick();
            assertEquals(MainActivity.class.getName(), AppDriver.nextIntent(screen).getComponent().getClassName());

            screen = AppDriver.start(FlashScrenActivity.class, ad);
            // A tap anywhere on the screen's root opens the ad's page instead; follow starts
            // whichever activity the screen fired.
            screen.findViewById(R.id.activity_flash_scren).performClick();
            Activity page = AppDriver.follow(screen);
            assertTrue(page instanceof FlashScreenJumpActivity);
            // 100 ms of looper time lets the web view's posted load run before its last loaded URL
            // is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals("http://site.example/", shadowOf((android.webkit.WebView) page.findViewById(R.id.wb_flash_screen_jump_web)).getLastLoadedUrl());
            // the page shares its picture, and back goes on to the main screen
            page.findViewById(R.id.iv_flash_screen_share).performClick();
            Dialog share = ShadowDialog.getLatestDialog();
            assertTrue(share.isShowing());
            // Choosing a share target in the dialog also closes the dialog.
            share.findViewById(R.id.iv_qq_share_dialog).performClick();
            assertFalse(share.isShowing());
            page.findViewById(R.id.iv_flash_screen_back).performClick();
            // Back on the ad page does not return to the ad screen; it goes on to MainActivity and
            // finishes the page.
            assertEquals(MainActivity.class.getName(), AppDriver.nextIntent(page).getComponent().getClassName());
            assertTrue(page.isFinishing());
        } finally {
            // Restores the former advert config, even when an assertion above failed.
            api.setConfig("advert", former);
        }
    }

    @Test
    public void updateOfferOpensTheDownloadOrIsPutOff() throws Exception {
        Api api = AppDriver.server().getApi();
        String apk = "http://wao-config.oss-cn-beijing.aliyuncs.com/holo-1.1.apk";
        // A served Value of 1.1 differs from the installed versionName 1.0 (checked in the
        // crash-log test), and the update dialog shows TipContent as its message.
        Object former = api.setConfig("version", new JSONObject().put("Value", "1.1").put("DownLoadPath", apk).put("TipContent", "新版本：试戴更快"));
        try {
            MainActivity main = AppDriver.launch();
            AppDriver.waitUntil("the update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Holo", shadowOf(offer).getTitle().toString());
            assertEquals("新版本：试戴更快", shadowOf(offer).getMessage().toString());
            // The download choice sits on the negative button and "later" on the positive one, so
            // the test presses each button by its role.
            assertEquals("立即下载", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(offer.isShowing());
            // The download goes out as an ACTION_VIEW Intent on the apk URL, left to whatever app
            // handles it.
            Intent download = AppDriver.nextIntent(main);
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals(apk, download.getDataString());

            // the next start of the process offers it again; "later" only closes it
            ((WaoApplication) main.getApplication()).enabled = true;
            // Setting the application's enabled flag back to true and starting MainActivity again
            // plays a new start of the process; the offer shows once more.
            MainActivity again = AppDriver.start(MainActivity.class);
            // The wait compares against the first dialog object, because getLatestAlertDialog
            // keeps returning that one until a newer dialog is built.
            AppDriver.waitUntil("the second offer", () -> ShadowAlertDialog.getLatestAlertDialog() != offer);
            AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("以后再说", second.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(second.isShowing());
            // A null next Intent shows that "later" opened nothing and only closed the dialog.
            assertNull(AppDriver.nextIntent(again));
        } finally {
            api.setConfig("version", former);
        }
    }

    @Test
    public void doubleBackLeavesTheApp() {
        final MainActivity main = AppDriver.launch();
        // a menu opened and closed again by its icon leaves back to the exit
        View entrance = main.findViewById(R.id.iv_play_fragment_sliding_entrance);
        entrance.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        entrance.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first back press only shows the "press again" toast and keeps the screen. The second
        // runs inside exitRefused: the app asks for System.exit(0), the exit is refused and
        // reported as 0, and the screen is already marked finishing.
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        assertEquals(Integer.valueOf(0), exitRefused(main::onBackPressed));
        assertTrue(main.isFinishing());
    }

    @Test
    public void sideMenuShowsTheLoginEntryOrTheUserSummary() throws Exception {
        MainActivity main = AppDriver.launch();
        View entrance = main.findViewById(R.id.iv_play_fragment_sliding_entrance);
        TextView notLoggedIn = main.findViewById(R.id.tv_sliding_menu_not_login);
        entrance.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no signed-in user, the menu shows the login hint and keeps the sign-out button
        // hidden.
        assertTrue(notLoggedIn.isShown());
        assertFalse(main.findViewById(R.id.bt_sliding_menu_loginout).isShown());
        // back closes the menu first
        main.onBackPressed();
        assertFalse(notLoggedIn.isShown());
        assertFalse(main.isFinishing());

        entrance.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // openLogin starts the login screen from the open menu; the number and password must match
        // a user that the fake server knows.
        final Activity login = AppDriver.openLogin(main);
        ((EditText) login.findViewById(R.id.et_login_input_number)).setText("13800000001");
        ((EditText) login.findViewById(R.id.et_login_input_password)).setText("holo1234");
        login.findViewById(R.id.bt_login).performClick();
        // The login screen finishes once the server accepts the credentials; returnResult then
        // passes its result to main, which fills in the menu.
        AppDriver.waitUntil("the login", login::isFinishing);
        AppDriver.returnResult(main, login);
        assertUserSummary(main);

        // a new start of the app restores the saved user
        MainActivity restarted = AppDriver.start(MainActivity.class, launchOnce());
        restarted.findViewById(R.id.iv_play_fragment_sliding_entrance).performClick();
        assertUserSummary(restarted);
    }

    /**
     * Checks the signed-in menu field by field against the server's record for that user: name,
     * location, a level image, bronze count, score, the sign-out button and the avatar.
     */
    private static void assertUserSummary(final MainActivity main) throws Exception {
        assertEquals(View.GONE, main.findViewById(R.id.tv_sliding_menu_not_login).getVisibility());
        assertEquals("林夕", ((TextView) main.findViewById(R.id.tv_sliding_menu_username)).getText().toString());
        assertEquals("北京 北京 朝阳区", ((TextView) main.findViewById(R.id.tv_sliding_menu_location)).getText().toString());
        assertNotNull(((ImageView) main.findViewById(R.id.iv_sliding_menu_user_info_level)).getDrawable());
        assertEquals("2", ((TextView) main.findViewById(R.id.tv_sliding_menu_user_info_bronze_medal_number)).getText().toString());
        // The score is compared through the app-wide currentUser with the server's own Score
        // field, so the check follows whatever value the fake server holds.
        assertEquals(AppDriver.server().getApi().getUser("13800000001").getString("Score"), String.valueOf(WaoApplication.currentUser.getScore()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_sliding_menu_loginout).getVisibility());
        final ImageView avatar = main.findViewById(R.id.iv_sliding_menu_hv);
        // The avatar arrives later, so the test waits until the drawable holds a bitmap.
        AppDriver.waitUntil("the avatar", () -> ((BitmapDrawable) avatar.getDrawable()).getBitmap() != null);
        // the user's picture from the server, at its size; its pixels aren't compared: on this
        // host the app's Drawable.createFromStream gives a blank bitmap of the picture's size
        byte[] served = AppDriver.server().getObject("wao-user-avators", AppDriver.server().getApi().getUser("13800000001").getString("Avator"));
        // The stored bytes are decoded for their size only; the shown bitmap must have the same
        // width and height, for example both 96x96.
        Bitmap seed = BitmapFactory.decodeByteArray(served, 0, served.length);
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        assertEquals(seed.getWidth() + "x" + seed.getHeight(), shown.getWidth() + "x" + shown.getHeight());
    }

    @Test
    public void crashIsWrittenToTheLogAndClosesTheScreens() throws Exception {
        final MainActivity main = AppDriver.launch();
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // During launch the app installs CrashHandler's single instance as the JVM default
        // handler.
        assertSame(CrashHandler.getInstance(), handler);
        final Throwable crash = new IllegalStateException("crash in the test", new ArithmeticException("its cause"));
        // Calling the handler directly on the test thread makes it write the log, toast, close the
        // screens and ask for exit 0, which is refused.
        assertEquals(Integer.valueOf(0), exitRefused(() -> handler.uncaughtException(Thread.currentThread(), crash)));
        // a crash on a worker thread (no looper there) is handled the same way
        final MainActivity again = AppDriver.start(MainActivity.class);
        // The toast count before the worker crash lets the test check that the crash added exactly
        // one toast.
        final int toasts = ShadowToast.shownToastCount();
        // The throw is uncaught on a plain thread, so it reaches the default handler there. The
        // refused exit throws on the worker, but checkExit has already recorded 0, so exitRefused
        // still returns it; join waits at most 10 s.
        final Thread worker = new Thread(() -> {
            throw new IllegalStateException("crash on a worker thread");
        });
        assertEquals(Integer.valueOf(0), exitRefused(() -> {
            worker.start();
            try {
                worker.join(10000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }));

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "holo_crash");
        // The crash folder must resolve under java.io.tmpdir, so the test's external storage lies
        // inside the temporary directory.
        assertTrue(dir.getCanonicalPath().startsWith(new File(System.getProperty("java.io.tmpdir")).getCanonicalPath()));
        String log = null;
        String workerLog = null;
        // Both crashes write into the same folder, so the logs are told apart by their text. The
        // main-thread log's name is holo_crash-, then four digits, five dash-separated two-digit
        // groups, and a dash with a number.
        for (File file : dir.listFiles()) {
            String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            if (text.contains("IllegalStateException: crash in the test")) {
                assertTrue(file.getName().matches("holo_crash-\\d{4}(-\\d\\d){5}-\\d+\\.log"));
                log = text;
            }
            if (text.contains("IllegalStateException: crash on a worker thread")) {
                workerLog = text;
            }
        }
        // The log holds the version line and the cause's message, not only the top exception.
        assertTrue(log.contains("versionName=1.0\n"));
        assertTrue(log.contains("ArithmeticException: its cause"));
        assertEquals(" 对不起，Holo遇到些问题，即将重启", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertNotNull(workerLog);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(again.isFinishing());
    }

    @Test
    public void activityStackKeepsTheOpenScreens() throws Exception {
        MainActivity main = AppDriver.launch();
        assertTrue(openScreens().contains(main));
        main.findViewById(R.id.iv_play_fragment_sliding_entrance).performClick();
        Activity login = AppDriver.openLogin(main);
        assertTrue(openScreens().contains(login));
        login.findViewById(R.id.iv_login_back).performClick();
        assertTrue(login.isFinishing());
        assertFalse(openScreens().contains(login));
        assertTrue(openScreens().contains(main));
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<Activity> openScreens() throws Exception {
        // ActivityStack's private static list is read by reflection; get(null) works because the
        // field is static, and it returns the list itself, so each call sees the current contents.
        java.lang.reflect.Field field = ActivityStack.class.getDeclaredField("activities");
        field.setAccessible(true);
        return (java.util.List<Activity>) field.get(null);
    }

    /** Runs the step with System.exit refused (it would end the test JVM); the status it asked for, or null. */
    private static Integer exitRefused(Runnable step) {
        // A one-slot array, so that the anonymous manager can store the exit code it sees.
        final Integer[] status = new Integer[1];
        SecurityManager former = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // checkPermission allows everything, so that nothing but exit is refused while this
            // manager is installed.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                // The code is stored before the throw, so the caller can tell a refused exit apart
                // from any other SecurityException.
                status[0] = code;
                throw new SecurityException("exit refused in the test");
            }
        });
        try {
            step.run();
        } catch (SecurityException e) {
            // A SecurityException with no exit recorded did not come from checkExit, so it is
            // rethrown and fails the test.
            if (status[0] == null) {
                throw e;
            }
        } finally {
            // The former manager is put back even when the step throws something else.
            System.setSecurityManager(former);
        }
        // Null means the step never asked to exit.
        return status[0];
    }
}
