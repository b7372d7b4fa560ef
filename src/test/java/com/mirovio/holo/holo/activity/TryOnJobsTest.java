package com.mirovio.holo.holo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;

import com.mirovio.holo.holo.AppDriver;
import com.mirovio.holo.holo.HoloFaceLib;
import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.camera.CameraActivity;
import com.mirovio.holo.holo.view.TryChooseDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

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
    public void selfie() {
        MainActivity main = AppDriver.launch();
        main.findViewById(R.id.rb_try).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TryChooseDialog);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.iv_dialog_build_mode_photo).performClick();
        Activity camera = AppDriver.follow(main);
        assertTrue(camera instanceof CameraActivity);
        Camera device = camera(camera);
        Camera.Size size = device.getParameters().getPreviewSize();
        shadowOf(device).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        camera.findViewById(R.id.ib_camera_shutter).performClick();
        pass(1500);
        Activity picture = AppDriver.follow(camera);
        System.out.println("picture " + picture + " " + ((android.widget.ImageView) picture.findViewById(R.id.iv_show_picture_photo)).getDrawable());
        picture.findViewById(R.id.show_picture_iv_choose_picture).performClick();
        pass(1000);
        AppDriver.waitUntil("the model", () -> shadowOf(picture).peekNextStartedActivity() != null);
        Activity fit = AppDriver.follow(picture);
        pass(1000);
        System.out.println("fit " + fit + " " + fit.isFinishing() + " models " + HoloFaceLib.numberOfModels());
        render(fit);
        System.out.println("progress " + fit.findViewById(R.id.fit_view_progrss).getVisibility());
        AppDriver.settle(3000);
        pass(2000);
        render(fit);
        android.widget.TextView pay = fit.findViewById(R.id.iv_fit_pay_entrance);
        System.out.println("pay " + pay.getVisibility() + " " + pay.getText());
    }

    static void pass(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try { Thread.sleep(5); } catch (InterruptedException e) { }
        }
    }

    private static final java.util.Set<Object> created = new java.util.HashSet<>();

    /** Draws one frame of the try-on's GL view as its GL host thread does once its surface is there. */
    static void render(Activity fit) {
        final com.mirovio.holo.holo.view.NDKGLSurface surface = find(fit.getWindow().getDecorView(), com.mirovio.holo.holo.view.NDKGLSurface.class);
        final com.mirovio.holo.holo.view.GLTextureView.Renderer renderer;
        try {
            java.lang.reflect.Field f = com.mirovio.holo.holo.view.GLTextureView.class.getDeclaredField("renderer");
            f.setAccessible(true);
            renderer = (com.mirovio.holo.holo.view.GLTextureView.Renderer) f.get(surface);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        final javax.microedition.khronos.opengles.GL10 gl = (javax.microedition.khronos.opengles.GL10) java.lang.reflect.Proxy.newProxyInstance(
                TryOnJobsTest.class.getClassLoader(), new Class<?>[] {javax.microedition.khronos.opengles.GL10.class}, (p, m, a) -> null);
        final boolean first = created.add(surface);
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        final int w = Math.max(surface.getWidth(), 320), h = Math.max(surface.getHeight(), 480);
        surface.queueEvent(() -> {
            try {
                if (first) {
                    renderer.onSurfaceCreated(gl, null);
                    renderer.onSurfaceChanged(gl, w, h);
                }
                renderer.onDrawFrame(gl);
            } finally {
                done.countDown();
            }
        });
        try {
            assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        AppDriver.settle(50);
    }

    static <T> T find(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    static Camera camera(Activity cameraScreen) {
        try {
            java.lang.reflect.Field f = CameraActivity.class.getDeclaredField("cameraController");
            f.setAccessible(true);
            Object controller = f.get(cameraScreen);
            java.lang.reflect.Field c = controller.getClass().getDeclaredField("camera");
            c.setAccessible(true);
            return (Camera) c.get(controller);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
