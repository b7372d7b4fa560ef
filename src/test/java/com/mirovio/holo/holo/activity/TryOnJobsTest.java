package com.mirovio.holo.holo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mirovio.holo.holo.AppDriver;
import com.mirovio.holo.holo.HoloFaceLib;
import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.camera.CameraActivity;
import com.mirovio.holo.holo.view.GLTextureView;
import com.mirovio.holo.holo.view.NDKGLSurface;
import com.mirovio.holo.holo.view.TryChooseDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The try-on jobs from the launcher: getting a face model (guided head turn, selfie, album), the
 * try-on screen with its glasses, filter, mirror, buy, save, share, medals and square posts.
 * The phone has a back and a front camera; its GL host is played by render(), which calls the
 * try-on view's renderer on the view's GL thread as the host does once a surface exists.
 */
@RunWith(RobolectricTestRunner.class)
public class TryOnJobsTest {

    @Before
    public void phone() {
        HoloFaceLib.clearModels();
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

    @Test
    public void tryButtonOpensTheChooserWithoutAModelAndTheTryOnWithOne() {
        MainActivity main = AppDriver.launch();
        main.findViewById(R.id.rb_try).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof TryChooseDialog);
        assertTrue(chooser.isShowing());
        assertEquals(null, AppDriver.nextIntent(main));

        chooser.findViewById(R.id.iv_dialog_build_mode_photo).performClick();
        Activity camera = AppDriver.follow(main);
        frame(camera);
        camera.findViewById(R.id.ib_camera_shutter).performClick();
        next(camera).findViewById(R.id.show_picture_iv_choose_picture).performClick();
        Activity fit = next(camera);
        fit.finish();

        main.findViewById(R.id.rb_try).performClick();
        assertTrue(AppDriver.follow(main) instanceof FitActivity);
    }

    @Test
    public void selfieBuildsTheFaceModelForTheTryOn() {
        Activity camera = chooseSource(AppDriver.launch(), R.id.iv_dialog_build_mode_photo);
        assertEquals(View.GONE, camera.findViewById(R.id.camera_full_view_layout).getVisibility());
        frame(camera);
        camera.findViewById(R.id.ib_camera_shutter).performClick();
        Activity picture = next(camera);
        assertTrue(picture instanceof ShowPictureActivity);
        assertNotNull(((ImageView) picture.findViewById(R.id.iv_show_picture_photo)).getDrawable());

        picture.findViewById(R.id.show_picture_iv_choose_picture).performClick();
        Activity fit = next(picture);
        assertTrue(fit instanceof FitActivity);
        assertEquals(1, HoloFaceLib.numberOfModels());
        assertEquals(1, HoloFaceLib.numberOfModelImages());
        assertTrue(HoloFaceLib.checkCurrentModel(com.mirovio.holo.holo.helper.HoloUtils.getModelDir(fit)));
        AppDriver.elapse(600);
        assertEquals(View.VISIBLE, fit.findViewById(R.id.fit_view_progrss).getVisibility());
        render(fit);
        assertEquals(View.GONE, fit.findViewById(R.id.fit_view_progrss).getVisibility());
    }

    @Test
    public void aPhotoWithoutAFaceBuildsNoModel() {
        Activity camera = chooseSource(AppDriver.launch(), R.id.iv_dialog_build_mode_photo);
        camera.findViewById(R.id.ib_camera_shutter).performClick();
        Activity picture = next(camera);
        picture.findViewById(R.id.show_picture_iv_choose_picture).performClick();
        Activity back = next(picture);
        assertEquals("未检测到人脸", ShadowToast.getTextOfLatestToast());
        assertTrue(back instanceof CameraActivity);
        assertEquals("TakePhoto", back.getIntent().getStringExtra("entry"));
        assertEquals(0, HoloFaceLib.numberOfModels());
    }

    @Test
    public void guidedHeadTurnRecordsTheFrames() {
        Activity camera = chooseSource(AppDriver.launch(), R.id.iv_dialog_build_mode_fullView);
        TextView guide = camera.findViewById(R.id.tv_camera_full_view_title_text);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_full_view_layout).getVisibility());
        camera.findViewById(R.id.ib_camera_shutter).performClick();
        StringBuilder said = new StringBuilder();
        System.out.println("GUIDE scale " + android.animation.ValueAnimator.getDurationScale() + " " + guide.getText());
        for (int k = 0; k < 30; k++) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)); System.out.println("GUIDE k " + k + " " + guide.getText() + " " + android.os.SystemClock.uptimeMillis() + " " + camera.findViewById(R.id.iv_camera_full_view_scroll_point).getX()); }
        for (int i = 0; i < 40 && shadowOf(camera).peekNextStartedActivity() == null; i++) {
            frame(camera);
            AppDriver.elapse(250);
            System.out.println("GUIDE " + i + " " + guide.getText() + " " + android.os.SystemClock.uptimeMillis() + " " + shadowOf(camera).peekNextStartedActivity());
            if (said.indexOf(guide.getText().toString()) < 0) {
                said.append(guide.getText()).append('|');
            }
        }
        assertTrue(said.toString(), said.toString().contains("匀速向左转动头部|好，现在匀速向右转动头部|匀速转回起始位置|"));
        Activity picture = next(camera);
        assertEquals("FullView", picture.getIntent().getStringExtra("from"));
        picture.findViewById(R.id.show_picture_iv_choose_picture).performClick();
        assertTrue(next(picture) instanceof FitActivity);
        assertEquals(5, HoloFaceLib.numberOfModelImages());
    }

    @Test
    public void fitVideoGuideLeadsBackToTheCamera() {
        Activity camera = chooseSource(AppDriver.launch(), R.id.iv_dialog_build_mode_fullView);
        camera.findViewById(R.id.iv_title_camera_tip).performClick();
        Activity guide = AppDriver.follow(camera);
        assertTrue(guide instanceof FitVideoGuideActivity);
        assertTrue(camera.isFinishing());
        guide.findViewById(R.id.iv_fit_video_guide_start).performClick();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.iv_fit_video_guide_jumped).getVisibility());
        guide.findViewById(R.id.iv_fit_video_guide_jumped).performClick();
        Activity again = AppDriver.follow(guide);
        assertTrue(again instanceof CameraActivity);
        assertEquals(View.VISIBLE, again.findViewById(R.id.camera_full_view_layout).getVisibility());
    }

    @Test
    public void glassesFromTheTabGridAreSetOnTheModel() {
        FitActivity fit = tryOn();
        TextView price = fit.findViewById(R.id.iv_fit_pay_entrance);
        assertEquals(View.VISIBLE, price.getVisibility());
        RadioButton optical = fit.findViewById(160110715 + 1);
        assertEquals("近视镜", optical.getText().toString());
        optical.performClick();
        GridView grid = fit.findViewById(16092805);
        AppDriver.waitUntil("the optical glasses", () -> grid.getCount() == 3);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        AppDriver.waitUntil("glasses 1004 on the model", () -> "¥159.00".equals(price.getText().toString()));
        AppDriver.settle(200);
        assertTrue(HoloFaceLib.isGlassModelValid("1004"));
        assertEquals(View.VISIBLE, fit.findViewById(R.id.iv_fit_mirror_entrance).getVisibility());
    }

    // ---- the routes a user takes ----

    /** Opens the chooser from the main screen's try button and picks a source. */
    private static Activity chooseSource(MainActivity main, int sourceIcon) {
        main.findViewById(R.id.rb_try).performClick();
        ShadowDialog.getLatestDialog().findViewById(sourceIcon).performClick();
        return AppDriver.follow(main);
    }

    /** From the launcher to the try-on screen with a one-selfie face model, drawn once, glasses on. */
    private static FitActivity tryOn() {
        Activity camera = chooseSource(AppDriver.launch(), R.id.iv_dialog_build_mode_photo);
        frame(camera);
        camera.findViewById(R.id.ib_camera_shutter).performClick();
        Activity picture = next(camera);
        picture.findViewById(R.id.show_picture_iv_choose_picture).performClick();
        FitActivity fit = (FitActivity) next(picture);
        AppDriver.elapse(600);
        render(fit);
        TextView price = fit.findViewById(R.id.iv_fit_pay_entrance);
        AppDriver.waitUntil("glasses on the model", () -> price.getVisibility() == View.VISIBLE);
        return fit;
    }

    /** Lets the clock run until the screen opens another, then starts that one. */
    private static Activity next(Activity from) {
        for (int i = 0; i < 400 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            AppDriver.elapse(50);
        }
        return AppDriver.follow(from);
    }

    /** The camera delivers one preview frame (NV21, its preview size) to the screen. */
    private static void frame(Activity cameraScreen) {
        Camera device = (Camera) field(field(cameraScreen, CameraActivity.class, "cameraController"), null, "camera");
        Camera.Size size = device.getParameters().getPreviewSize();
        shadowOf(device).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        AppDriver.settle(20);
    }

    private static final java.util.Set<Object> surfaces = new java.util.HashSet<>();

    /**
     * Draws a frame of the try-on's GL view as its GL host does: on the view's GL thread, the
     * renderer's surface callbacks once, then onDrawFrame. The GL functions do nothing.
     */
    private static void render(Activity fit) {
        NDKGLSurface surface = find(fit.getWindow().getDecorView(), NDKGLSurface.class);
        GLTextureView.Renderer renderer = (GLTextureView.Renderer) field(surface, GLTextureView.class, "renderer");
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> null);
        boolean first = surfaces.add(surface);
        int width = Math.max(surface.getWidth(), 320);
        int height = Math.max(surface.getHeight(), 480);
        CountDownLatch drawn = new CountDownLatch(1);
        surface.queueEvent(() -> {
            try {
                if (first) {
                    renderer.onSurfaceCreated(gl, null);
                    renderer.onSurfaceChanged(gl, width, height);
                }
                renderer.onDrawFrame(gl);
            } finally {
                drawn.countDown();
            }
        });
        try {
            assertTrue(drawn.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        AppDriver.settle(50);
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Object field(Object owner, Class<?> type, String name) {
        try {
            Field f = (type == null ? owner.getClass() : type).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
