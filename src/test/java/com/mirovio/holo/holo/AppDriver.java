package com.mirovio.holo.holo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mirovio.holo.holo.activity.HoloWelcomeGuideActivity;
import com.mirovio.holo.holo.activity.MainActivity;
import com.mirovio.holo.holo.activity.SplashActivity;
import com.mirovio.holo.holo.server.HoloServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app in tests as a phone would: one replacement server for the whole run (its proxy
 * setting sends the app's hosts there), screens started from the intents the app itself fires,
 * and the main looper run while the app's background tasks and threads finish.
 */
public final class AppDriver {
    private static HoloServer server;
    private static final StringBuilder passed = new StringBuilder();

    private AppDriver() {
    }

    public static synchronized HoloServer server() {
        if (server == null) {
            try {
                server = HoloServer.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Runs the main looper until the condition holds, giving background work time; fails after 20 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    /** A finger's tap at (x, y) of the view. */
    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets background work run for a while, running the main looper meanwhile. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            pause(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the given time pass on the main looper's clock, in 50 ms steps, so that animations and
     * delayed posts run; background work gets a little real time at each step.
     */
    public static void elapse(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            pause(5);
        }
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        server();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static <T extends Activity> T start(Class<T> screen) {
        return start(screen, null);
    }

    /**
     * Lets the main looper's clock run, as a phone's does, until the screen opens another (up to
     * 20 s of that clock); then starts that one.
     */
    public static Activity next(Activity from) {
        for (int i = 0; i < 400 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            elapse(50);
        }
        return follow(from);
    }

    /** The intent that the screen fired last, or null. */
    public static Intent nextIntent(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /** Starts the screen that the given one fired last, with that intent. */
    public static Activity follow(Activity from) {
        Intent intent = nextIntent(from);
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " opened no screen");
        }
        return startIntent(intent);
    }

    /**
     * Launches the app from the launcher and follows its screens until MainActivity shows, paging
     * through the welcome guide on a version's first run as a user does.
     */
    public static MainActivity launch() {
        Activity screen = start(SplashActivity.class);
        passed.setLength(0);
        for (int i = 0; i < 6 && !(screen instanceof MainActivity); i++) {
            final Activity current = screen;
            passed.append(current.getClass().getSimpleName()).append(" -> ");
            if (current instanceof HoloWelcomeGuideActivity) {
                ViewPager pages = current.findViewById(R.id.vp_holo_welcome_guide);
                pages.setCurrentItem(2);
                settle(100);
                current.findViewById(R.id.bt_fragment_welcome3_entry).performClick();
            }
            final Intent[] next = new Intent[1];
            waitUntil("a screen after " + current.getClass().getSimpleName(), () -> (next[0] = nextIntent(current)) != null);
            screen = startIntent(next[0]);
        }
        passed.append(screen.getClass().getSimpleName());
        return (MainActivity) screen;
    }

    /** Opens LoginActivity from the side menu's login row (shown while logged out), as a user does. */
    public static Activity openLogin(MainActivity main) {
        main.findViewById(R.id.rl_sliding_menu_userInfo).performClick();
        return follow(main);
    }

    /**
     * Launches the app and logs in as a user does: the side menu's login row opens LoginActivity,
     * phone and password are typed, "登录" pressed; waits until the screen closes and hands its
     * result back to MainActivity. Seeded users: stubs/data/api.json (e.g. 13800000001 / holo1234).
     */
    public static MainActivity logIn(String phone, String password) {
        MainActivity main = launch();
        Activity login = openLogin(main);
        ((TextView) login.findViewById(R.id.et_login_input_number)).setText(phone);
        ((TextView) login.findViewById(R.id.et_login_input_password)).setText(password);
        login.findViewById(R.id.bt_login).performClick();
        waitUntil("the login screen to close", login::isFinishing);
        returnResult(main, login);
        return main;
    }

    /** Hands the result of a screen that finished back to the screen that started it for a result. */
    public static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Draws the screen once, as the phone does for each frame (the host draws nothing by itself). */
    public static void drawFrame(Activity screen) {
        android.view.View root = screen.getWindow().getDecorView();
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(root.getWidth(), 1),
                Math.max(root.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service that the app asked for last, as the system does: created, then its start command. */
    @SuppressWarnings("unchecked")
    public static void runService() {
        java.util.List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        if (started.isEmpty()) {
            throw new AssertionError("no service was started");
        }
        Intent intent = started.get(started.size() - 1);
        try {
            Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The phone that the camera and album jobs need: a back and a front camera, storage mounted,
     * media that plays (500 ms), camera and storage permissions granted, and a media store with no
     * photos yet (see photo).
     */
    public static void phone() {
        MediaStoreImages.photos.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * A photo (one colour; PNG for a .png name, else JPEG) in a folder of the phone's storage,
     * listed by the media store as the camera app leaves it.
     */
    public static File photo(String folder, String name, int width, int height) throws IOException {
        File file = new File(new File(Environment.getExternalStorageDirectory(), folder), name);
        file.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(230, 190, 160));
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaStoreImages.photos.add(new Object[] { file.getPath(), name, name.replaceFirst("\\.\\w+$", ""), width, height });
        return file;
    }

    /** The camera of a CameraActivity delivers one preview frame (NV21, its preview size). */
    public static void frame(Activity cameraScreen) {
        Camera device = ReflectionHelpers.getField(ReflectionHelpers.getField(cameraScreen, "cameraController"), "camera");
        Camera.Size size = device.getParameters().getPreviewSize();
        shadowOf(device).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        settle(20);
    }

    /** The phone's media store of images: the photos that photo() left, newest first. */
    public static class MediaStoreImages extends ContentProvider {
        /** rows of path, name, title, width, height */
        static final List<Object[]> photos = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.TITLE, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT });
            for (int i = photos.size() - 1; i >= 0; i--) {
                cursor.addRow(photos.get(i));
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/*";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The screens that the last launch passed, in order. */
    public static String passedScreens() {
        return passed.toString();
    }

    @SuppressWarnings("unchecked")
    private static Activity startIntent(Intent intent) {
        try {
            return start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
