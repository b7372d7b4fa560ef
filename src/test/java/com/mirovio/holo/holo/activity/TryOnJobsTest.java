/*
 * Walks the app's try-on features under Robolectric. It covers building a face model from a
 * selfie, a guided head turn or an album photo, then glasses, filters, the mirror, buying, saving,
 * sharing, medal draws and square posts. Before each test, newProcess() empties the native face
 * models and resets the try-on's static singletons and fields, and then AppDriver.phone() sets up
 * the device. The helpers chooseSource, tryOn and build chain the usual route: try button, camera,
 * picture, then a FitActivity with glasses on. render() queues the renderer's callbacks on the
 * view's GL thread and waits for them, and the shared surfaces set makes sure each view gets its
 * surface callbacks on its first render only.
 */
package com.mirovio.holo.holo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mirovio.holo.holo.AppDriver;
import com.mirovio.holo.holo.HoloFaceLib;
import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.TabOfGlasses.model.GlassesModelManager;
import com.mirovio.holo.holo.TabOfGlasses.model.TabDataLoader;
import com.mirovio.holo.holo.TabOfGlasses.view.PaintingInTheMirror;
import com.mirovio.holo.holo.TabOfGlasses.view.TabOfGlassesView;
import com.mirovio.holo.holo.bean.GlassResourceManager;
import com.mirovio.holo.holo.bean.MirrorImages;
import com.mirovio.holo.holo.bean.PhotoFloder;
import com.mirovio.holo.holo.camera.CameraActivity;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.server.Api;
import com.mirovio.holo.holo.view.GLTextureView;
import com.mirovio.holo.holo.view.NDKGLSurface;
import com.mirovio.holo.holo.view.TryChooseDialog;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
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
        // The process state is reset first, so the device setup that follows meets empty
        // singletons.
        newProcess();
        AppDriver.phone();
    }

    @Test
    public void tryButtonOpensTheChooserWithoutAModelAndTheTryOnWithOne() {
        // Camera permission starts denied, so the first selfie pick must go through the runtime
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = AppDriver.launch();
        main.findViewById(R.id.rb_try).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof TryChooseDialog);
        assertTrue(chooser.isShowing());
        // With no face model yet, the try button opens only the chooser and starts no screen.
        assertEquals(null, AppDriver.nextIntent(main));

        chooser.findViewById(R.id.iv_dialog_build_mode_photo).performClick();
        assertTrue(!chooser.isShowing());
        // Robolectric records a runtime permission request as an Intent with
        // ACTION_REQUEST_PERMISSIONS.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, AppDriver.nextIntent(main).getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant goes back through onRequestPermissionsResult with the same request code, and
        // that call is what opens the camera.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Activity camera = AppDriver.follow(main);
        assertEquals("TakePhoto", camera.getIntent().getStringExtra("entry"));
        // A preview frame is sent before the shutter; aPhotoWithoutAFaceBuildsNoModel shows that a
        // shutter press without one gives a picture with no face.
        AppDriver.frame(camera);
        camera.findViewById(R.id.ib_camera_shutter).performClick();
        AppDriver.next(camera).findViewById(R.id.show_picture_iv_choose_picture).performClick();
        Activity fit = AppDriver.next(camera);
        // Finishing the first try-on leaves its face model behind, so the next press of the try
        // button opens FitActivity directly, without the chooser.
        fit.finish();

        main.findViewById(R.id.rb_try).performClick();
        Activity again = AppDriver.follow(main);
        assertTrue(again instanceof FitActivity);
        // the mirror panel of a try-on opened after the first one closed belongs to the new screen
        assertSame(again, find(again.getWindow().getDecorView(), PaintingInTheMirror.class).getContext());

        ListView mall = main.findViewById(R.id.lv_wa_o_homepage);
        // The mall has five rows once loaded. Row 2 is scrolled into view and addressed as a child
        // index relative to the first visible position; for example, if position 1 is first
        // visible, row 2 is child 1.
        AppDriver.waitUntil("the mall", () -> mall.getAdapter().getCount() == 5);
        mall.setSelection(2);
        AppDriver.settle(50);
        mall.getChildAt(2 - mall.getFirstVisiblePosition()).findViewById(R.id.iv_shidai_glasses2_mall_shopping_item).performClick();
        Activity tryOn = AppDriver.follow(main);
        // One render lets the try-on put the mall's glasses on the model; the wait then matches
        // the price label to the glasses named in its message.
        render(tryOn);
        TextView price = tryOn.findViewById(R.id.iv_fit_pay_entrance);
        AppDriver.waitUntil("glasses 1002 on the model", () -> "¥259.00".equals(price.getText().toString()));
    }

    @Test
    public void glassesAndMirrorListsNotPublishedYetAreAskedForEveryFiveSeconds() throws Exception {
        Api api = AppDriver.server().getApi();
        AtomicInteger asked = new AtomicInteger();
        // Each toString call counts as one ask for the unpublished list, and the empty string it
        // returns is what the app reads back.
        Object unpublished = new Object() {
            @Override
            public String toString() {
                asked.incrementAndGet();
                return "";
            }
        };
        Object glasses = api.setConfig("glasses", unpublished);
        Object mirror = api.setConfig("mirror", unpublished);
        try {
            AppDriver.launch();
            // At start each of the two lists is asked once, two asks in all; another second of
            // settling must add none.
            AppDriver.waitUntil("the first asks", () -> asked.get() >= 2);
            AppDriver.settle(1000);
            assertEquals(2, asked.get());
            // After 5000 ms each list is asked once more, four asks in all, and no extra ask may
            // come in the 500 ms after.
            AppDriver.elapse(5000);
            AppDriver.waitUntil("the second asks", () -> asked.get() == 4);
            AppDriver.settle(500);
            assertEquals(4, asked.get());

            api.setConfig("glasses", glasses);
            // The glasses get their real value back and the mirror points at a file the server
            // lacks, so the next poll loads the glasses but fails the mirror download.
            api.setConfig("mirror", "wao-mirror/missing.json");
            AppDriver.elapse(5000);
            GlassesModelManager models = GlassesModelManager.getInstance(RuntimeEnvironment.getApplication());
            // dataReady on the GlassesModelManager singleton turns true once the glasses list is
            // loaded.
            AppDriver.waitUntil("the glasses list", () -> models.dataReady);
            // the mirror list that can't be downloaded says so, from the download's own thread
            AppDriver.waitUntil("the download's toast", () -> "服务器繁忙，稍候重试".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Both configs go back to their former values for later tests, whatever happened
            // above.
            api.setConfig("glasses", glasses);
            api.setConfig("mirror", mirror);
        }
    }

    @Test
    public void selfieBuildsTheFaceModelForTheTryOn() {
        Activity camera = chooseSource(AppDriver.launch(), R.id.iv_dialog_build_mode_photo);
        // The selfie route hides the head-turn layout, which the full-view route shows.
        assertEquals(View.GONE, camera.findViewById(R.id.camera_full_view_layout).getVisibility());
        AppDriver.frame(camera);
        camera.findViewById(R.id.ib_camera_shutter).performClick();
        Activity picture = AppDriver.next(camera);
        assertTrue(picture instanceof ShowPictureActivity);
        assertNotNull(((ImageView) picture.findViewById(R.id.iv_show_picture_photo)).getDrawable());

        picture.findViewById(R.id.show_picture_iv_choose_picture).performClick();
        Activity fit = AppDriver.next(picture);
        assertTrue(fit instanceof FitActivity);
        // One selfie gives one model with one image, and the model directory the try-on reads is
        // the library's current model.
        assertEquals(1, HoloFaceLib.numberOfModels());
        assertEquals(1, HoloFaceLib.numberOfModelImages());
        assertTrue(HoloFaceLib.checkCurrentModel(HoloUtils.getModelDir(fit)));
        View progress = fit.findViewById(R.id.fit_view_progrss);
        // The progress view follows drawing: it is hidden right after a render, shown again after
        // 600 ms without a frame, and hidden again on the next render.
        render(fit);
        assertEquals(View.GONE, progress.getVisibility());
        AppDriver.elapse(600);
        assertEquals(View.VISIBLE, progress.getVisibility());
        render(fit);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void aPhotoWithoutAFaceBuildsNoModel() {
        // Here the shutter is pressed with no frame sent first, so the picture has no face;
        // choosing it toasts, builds no model and returns to the camera in TakePhoto entry.
        Activity camera = chooseSource(AppDriver.launch(), R.id.iv_dialog_build_mode_photo);
        camera.findViewById(R.id.ib_camera_shutter).performClick();
        Activity picture = AppDriver.next(camera);
        picture.findViewById(R.id.show_picture_iv_choose_picture).performClick();
        Activity back = AppDriver.next(picture);
        assertEquals("未检测到人脸", ShadowToast.getTextOfLatestToast());
        assertTrue(back instanceof CameraActivity);
        assertEquals("TakePhoto", back.getIntent().getStringExtra("entry"));
        assertEquals(0, HoloFaceLib.numberOfModels());
    }

    @Test
    public void selfieCameraPausedWithoutStoppingStillTakesThePicture() {
        MainActivity main = AppDriver.launch();
        main.findViewById(R.id.rb_try).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_dialog_build_mode_photo).performClick();
        // The camera is built through Robolectric directly, so that the test can drive its
        // lifecycle by hand.
        var screen = org.robolectric.Robolectric.buildActivity(CameraActivity.class, AppDriver.nextIntent(main)).setup();
        // as a dialog or a permission prompt over the camera does
        screen.pause().resume();
        Activity camera = screen.get();
        AppDriver.frame(camera);
        camera.findViewById(R.id.ib_camera_shutter).performClick();
        assertTrue(AppDriver.next(camera) instanceof ShowPictureActivity);
    }

    @Test
    public void cameraRestoredInANewProcessGoesToTheSplash() {
        // Only the fake server is set up; no launch runs, as if the process had been killed.
        AppDriver.server();
        // the system brings the camera screen back after the app's process was killed
        var screen = org.robolectric.Robolectric.buildActivity(CameraActivity.class, new Intent().putExtra("entry", "TakePhoto")).create();
        assertTrue(screen.get().isFinishing());
        assertEquals(SplashActivity.class.getName(), AppDriver.nextIntent(screen.get()).getComponent().getClassName());
        screen.destroy();
    }

    @Test
    public void tryOnRestoredWithoutAFaceModelGoesToTheSplash() {
        AppDriver.server();
        // the system brings the try-on back after the app's process, and its face model, were gone
        var screen = org.robolectric.Robolectric.buildActivity(FitActivity.class, new Intent()).create();
        assertTrue(screen.get().isFinishing());
        assertEquals(SplashActivity.class.getName(), AppDriver.nextIntent(screen.get()).getComponent().getClassName());
        screen.destroy();
    }

    @Test
    public void guidedHeadTurnRecordsTheFrames() {
        // The full-view source shows the head-turn layout, and headTurn returns the guide's three
        // prompts in the order they appeared.
        Activity camera = chooseSource(AppDriver.launch(), R.id.iv_dialog_build_mode_fullView);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_full_view_layout).getVisibility());
        assertEquals("匀速向左转动头部|好，现在匀速向右转动头部|匀速转回起始位置|", headTurn(camera));
        Activity picture = AppDriver.follow(camera);
        assertEquals("FullView", picture.getIntent().getStringExtra("from"));
        picture.findViewById(R.id.show_picture_iv_choose_picture).performClick();
        assertTrue(AppDriver.next(picture) instanceof FitActivity);
        // The head turn gives the model five images, where a single selfie gives one.
        assertEquals(5, HoloFaceLib.numberOfModelImages());
    }

    @Test
    public void fitVideoGuideLeadsBackToTheCamera() {
        Activity camera = chooseSource(AppDriver.launch(), R.id.iv_dialog_build_mode_fullView);
        // The title tip opens the video guide and finishes the camera; the guide's skip button,
        // shown after start, opens the camera again in full-view mode.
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
        // The tabs and grid are looked up by numeric ids rather than resource ids; the optical
        // tab's id is one more than the sunglasses tab's id.
        RadioButton optical = fit.findViewById(160110715 + 1);
        assertEquals("近视镜", optical.getText().toString());
        optical.performClick();
        GridView grid = fit.findViewById(16092805);
        AppDriver.waitUntil("the optical glasses", () -> grid.getCount() == 3);
        // Position 2 is the third optical pair; the wait matches the price to the glasses named in
        // its message.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        AppDriver.waitUntil("glasses 1004 on the model", () -> "¥159.00".equals(price.getText().toString()));
        // The model directory stored in the preferences holds each pair's unpacked model and
        // texture in folders named by its id.
        String unpacked = fit.getSharedPreferences(AppConstants.PREFS_NAME, 0).getString(AppConstants.KEY_MODEL_DIR, null);
        assertTrue(new File(unpacked, "1004-model/1004.obj").isFile());
        assertTrue(new File(unpacked, "1004-texture/texture.png").isFile());
        assertEquals(View.VISIBLE, fit.findViewById(R.id.iv_fit_mirror_entrance).getVisibility());
    }

    @Test
    public void albumPhotoFromAFolderGoesToThePicture() throws Exception {
        // Two photos in two folders: the album starts by showing both. The folder rows have no
        // fixed order, so the Beach row is found by name at row 1, or else taken to be row 2.
        AppDriver.photo(Environment.DIRECTORY_DCIM + "/Camera", "selfie.png", 64, 80);
        AppDriver.photo(Environment.DIRECTORY_PICTURES + "/Beach", "beach.png", 48, 80);
        Activity album = chooseSource(AppDriver.launch(), R.id.iv_dialog_build_mode_album);
        AppDriver.waitUntil("the photos", () -> ((GridView) album.findViewById(R.id.photo_gridview)).getCount() == 2);
        assertEquals("2张", ((TextView) album.findViewById(R.id.photo_num)).getText().toString());
        album.findViewById(R.id.floder_name).performClick();
        ListView folders = album.findViewById(R.id.listview_floder);
        // 400 ms lets the folder list open and lay out its rows before a child row is clicked.
        AppDriver.elapse(400);
        int beachRow = "Beach".equals(((PhotoFloder) folders.getAdapter().getItem(1)).getName()) ? 1 : 2;
        folders.performItemClick(folders.getChildAt(beachRow), beachRow, beachRow);
        assertEquals("Beach", ((TextView) album.findViewById(R.id.floder_name)).getText().toString());
        assertEquals("1张", ((TextView) album.findViewById(R.id.photo_num)).getText().toString());
        GridView grid = album.findViewById(R.id.photo_gridview);
        AppDriver.elapse(100);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Activity picture = AppDriver.follow(album);
        assertEquals("fromAlbum", picture.getIntent().getStringExtra("from"));
        // A width of 48 shows that the Beach photo was opened, not the 64-pixel-wide selfie.
        assertEquals(48, ((BitmapDrawable) ((ImageView) picture.findViewById(R.id.iv_show_picture_photo)).getDrawable()).getBitmap().getWidth());
        picture.findViewById(R.id.show_picture_iv_choose_picture).performClick();
        assertTrue(AppDriver.next(picture) instanceof FitActivity);
    }

    @Test
    public void albumWithoutPhotosSaysSo() {
        MainActivity main = AppDriver.launch();
        main.findViewById(R.id.rb_try).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_dialog_build_mode_album).performClick();
        // With no photos, the album choice only toasts and starts no screen.
        assertEquals("您还没有照片，快用Holo拍照保存，留住每一个瞬间的你吧！", ShadowToast.getTextOfLatestToast());
        assertEquals(null, AppDriver.nextIntent(main));
    }

    @Test
    public void filterKeepsTheMatchingGlasses() {
        FitActivity fit = tryOn();
        ((RadioButton) fit.findViewById(160110715)).performClick();
        GridView grid = fit.findViewById(16092805);
        AppDriver.waitUntil("the sunglasses", () -> grid.getCount() == 3);
        // This id opens the filter panel, as the visibility check below confirms.
        fit.findViewById(16092801).performClick();
        AppDriver.settle(50);
        assertEquals(View.VISIBLE, fit.findViewById(R.id.rl_fit_add_filtrate).getVisibility());
        ListView conditions = fit.findViewById(16112724);
        // Five rows are the filter groups. row() finds rows by their visible text, so a group is
        // opened and its values are then picked from the same list.
        AppDriver.waitUntil("the filter groups", () -> conditions.getCount() == 5);
        int brand = row(conditions, "品牌");
        conditions.performItemClick(conditions.getChildAt(brand), brand, brand);
        AppDriver.settle(50);
        int mirovio = row(conditions, "Mirovio");
        conditions.performItemClick(conditions.getChildAt(mirovio), mirovio, mirovio);
        // These two clicks end the filter: the panel is hidden, and the sunglasses grid narrows to
        // two, with 1002 in the second cell.
        fit.findViewById(16112713).performClick();
        fit.findViewById(16112722).performClick();
        AppDriver.settle(200);
        assertEquals(View.GONE, fit.findViewById(R.id.rl_fit_add_filtrate).getVisibility());
        assertEquals(2, grid.getCount());
        assertEquals("1002", ((GlassResourceManager) grid.getItemAtPosition(1)).getGlassId());

        // women's or unisex: both sunglasses, one optical; a sunglass picked, then the optical tab filtered again
        fit.findViewById(16092801).performClick();
        AppDriver.settle(50);
        fit.findViewById(16112723).performClick();
        int gender = row(conditions, "性别");
        conditions.performItemClick(conditions.getChildAt(gender), gender, gender);
        AppDriver.settle(50);
        // Both gender values are picked, so glasses matching either one stay, which gives all
        // three sunglasses.
        for (String name : new String[] {"女性", "通用"}) {
            int r = row(conditions, name);
            conditions.performItemClick(conditions.getChildAt(r), r, r);
        }
        fit.findViewById(16112713).performClick();
        fit.findViewById(16112722).performClick();
        AppDriver.settle(200);
        assertEquals(3, grid.getCount());
        // A sunglass is put on before switching tabs; the optical tab then shows two pairs, and
        // confirming the filter there leaves 1004 in the second cell.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        ((RadioButton) fit.findViewById(160110715 + 1)).performClick();
        AppDriver.waitUntil("the unisex optical glasses", () -> grid.getCount() == 2);
        fit.findViewById(16092801).performClick();
        AppDriver.settle(50);
        fit.findViewById(16112722).performClick();
        AppDriver.settle(200);
        assertEquals("1004", ((GlassResourceManager) grid.getItemAtPosition(1)).getGlassId());
    }

    @Test
    public void retakeBuildsANewModelAndPutsGlassesOnIt() {
        FitActivity fit = tryOn();
        // Retake opens the same chooser from the try-on screen.
        fit.findViewById(R.id.iv_titlebar_try_retake).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof TryChooseDialog);
        chooser.findViewById(R.id.iv_dialog_build_mode_photo).performClick();
        Activity camera = AppDriver.follow(fit);
        AppDriver.frame(camera);
        AppDriver.frame(camera);
        camera.findViewById(R.id.ib_camera_shutter).performClick();
        Activity picture = AppDriver.next(camera);
        picture.findViewById(R.id.show_picture_iv_choose_picture).performClick();
        Activity again = AppDriver.next(picture);
        assertTrue(again instanceof FitActivity);
        // The new model holds two images and a GPU model; after 600 ms and a render, glasses show
        // on it, as build() expects.
        assertTrue(HoloFaceLib.GPUModelCreated());
        assertEquals(2, HoloFaceLib.numberOfModelImages());
        AppDriver.elapse(600);
        render(again);
        TextView price = again.findViewById(R.id.iv_fit_pay_entrance);
        AppDriver.waitUntil("glasses on the new model", () -> price.getVisibility() == View.VISIBLE);
        assertTrue(price.getText().toString().startsWith("¥"));
    }

    @Test
    public void mirrorPaintsAPresetAPhotoAndAnAlbumPicture() throws Exception {
        // One album photo must exist for the mirror's album choice later in this test.
        AppDriver.photo(Environment.DIRECTORY_DCIM + "/Camera", "selfie.png", 64, 80);
        FitActivity fit = tryOn();
        fit.findViewById(R.id.iv_fit_mirror_entrance).performClick();
        // 1000 ms lets the mirror panel open before the render draws it.
        AppDriver.elapse(1000);
        render(fit);
        View mirror = find(fit.getWindow().getDecorView(), PaintingInTheMirror.class);
        assertEquals(View.VISIBLE, mirror.getVisibility());
        // The preset tab has a numeric id. Its second picture is clicked only after the grid holds
        // two cells and that cell's image has loaded; the selection then holds left and right
        // images that decode.
        RadioButton sea = fit.findViewById(16110920);
        assertEquals("海边", sea.getText().toString());
        GridView paints = (GridView) find(mirror, GridView.class);
        AppDriver.waitUntil("the sea picture", () -> paints.getCount() == 2 && paints.getChildAt(1) != null
                && ((ImageView) paints.getChildAt(1).findViewById(R.id.iv_item_mirror_glasses)).getDrawable() != null);
        paints.performItemClick(paints.getChildAt(1), 1, 1);
        MirrorImages painted = ((PaintingInTheMirror) mirror).getSelectedModel();
        assertNotNull(BitmapFactory.decodeFile(painted.getLeftLocalPath()));
        assertNotNull(BitmapFactory.decodeFile(painted.getRightLocalPath()));
        assertEquals(View.VISIBLE, paints.getChildAt(1).findViewById(R.id.iv_item_mirror_list_selected).getVisibility());

        // The mirror's photo button opens the camera with entry "Mirror"; choosing the picture
        // finishes the picture screen instead of opening another try-on.
        mirror.findViewById(161017010).performClick();
        Activity camera = AppDriver.follow(fit);
        assertEquals("Mirror", camera.getIntent().getStringExtra("entry"));
        AppDriver.frame(camera);
        camera.findViewById(R.id.ib_camera_shutter).performClick();
        Activity picture = AppDriver.next(camera);
        assertNotNull(((ImageView) picture.findViewById(R.id.iv_show_picture_photo)).getDrawable());
        picture.findViewById(R.id.show_picture_iv_choose_picture).performClick();
        assertTrue(picture.isFinishing());

        // The mirror's album button passes mode "Mirror" on to the picture screen, which also just
        // finishes on choose.
        mirror.findViewById(161017011).performClick();
        Activity album = AppDriver.follow(fit);
        GridView photos = album.findViewById(R.id.photo_gridview);
        AppDriver.waitUntil("the photo", () -> photos.getCount() == 1);
        AppDriver.elapse(100);
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        picture = AppDriver.follow(album);
        assertEquals("Mirror", picture.getIntent().getStringExtra("mode"));
        picture.findViewById(R.id.show_picture_iv_choose_picture).performClick();
        assertTrue(picture.isFinishing());

        // The close button hides the panel once 1500 ms have passed, and the mirror entry shows
        // again.
        mirror.findViewById(161017013).performClick();
        AppDriver.elapse(1500);
        assertEquals(View.GONE, mirror.getVisibility());
        assertEquals(View.VISIBLE, fit.findViewById(R.id.iv_fit_mirror_entrance).getVisibility());
    }

    @Test
    public void mirrorAlbumWithoutPhotosSaysSo() {
        FitActivity fit = tryOn();
        fit.findViewById(R.id.iv_fit_mirror_entrance).performClick();
        AppDriver.elapse(1000);
        View mirror = find(fit.getWindow().getDecorView(), PaintingInTheMirror.class);
        // With no photos, the mirror's album button only toasts and starts no screen.
        mirror.findViewById(161017011).performClick();
        assertEquals("您还没有照片，快用Holo拍照，留住每一个瞬间的你吧！", ShadowToast.getTextOfLatestToast());
        assertEquals(null, AppDriver.nextIntent(fit));
    }

    @Test
    public void buyOpensTheProductPage() {
        FitActivity fit = tryOn();
        fit.findViewById(R.id.iv_fit_pay_entrance).performClick();
        Activity web = AppDriver.follow(fit);
        AppDriver.elapse(100);
        assertTrue(web instanceof ShowWebActivity);
        assertEquals("商品详情", ((TextView) web.findViewById(R.id.tv_flash_screen_title)).getText().toString());
        // The product id is read back from the shown price: 199.00 means 1001, any other price is
        // taken as 1002, and the page URL ends with that id.
        String id = ((TextView) fit.findViewById(R.id.iv_fit_pay_entrance)).getText().toString().equals("¥199.00") ? "1001" : "1002";
        assertEquals("http://site.example/glasses/" + id,
                shadowOf((WebView) web.findViewById(R.id.wb_flash_screen_jump_web)).getLastLoadedUrl());
    }

    @Test
    public void savePutsTheWatermarkedPictureInTheCameraFolder() {
        FitActivity fit = tryOn();
        fit.findViewById(R.id.iv_titlebar_try_share).performClick();
        fit.findViewById(R.id.iv_fit_shara_save_picture).performClick();
        // settle lets the saving dialog appear; the picture is taken on the next render, after
        // which the dialog says it has saved.
        AppDriver.settle(50);
        Dialog saving = ShadowDialog.getLatestDialog();
        assertEquals("正在保存...", ((TextView) saving.findViewById(R.id.custom_dialog_tv_load)).getText().toString());
        render(fit);
        assertEquals("图片已经保存", ((TextView) saving.findViewById(R.id.custom_dialog_tv_load)).getText().toString());
        // Exactly one file must be in DCIM/Camera, and it must be named holo-image-… and decode as
        // a picture.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("holo-image-"));
        assertNotNull(BitmapFactory.decodeFile(saved[0].getPath()));
        // 1100 ms lets the dialog close itself.
        AppDriver.elapse(1100);
        assertTrue(!saving.isShowing());
    }

    @Test
    public void shareSendsThePictureToEachApp() throws Exception {
        // qqInstalled makes that package visible to the package manager; the other messaging
        // target has no app installed, and its share ends with a toast instead.
        qqInstalled();
        FitActivity fit = tryOn(AppDriver.logIn(ME, "holo0005"));
        // The count taken before lets the five new records be read by index after it.
        int before = AppDriver.server().getApi().getRecords("record").size();
        int[] targets = {R.id.iv_fit_shara_friend_circle, R.id.iv_fit_shara_weixin, R.id.iv_fit_shara_qq_zone,
                R.id.iv_fit_shara_weibo, R.id.iv_fit_shara_QQ};
        for (int target : targets) {
            fit.findViewById(R.id.iv_titlebar_try_share).performClick();
            fit.findViewById(target).performClick();
            AppDriver.settle(50);
            Dialog sharing = ShadowDialog.getLatestDialog();
            assertEquals("正在分享...", ((TextView) sharing.findViewById(R.id.custom_dialog_tv_load)).getText().toString());
            // Each share waits on a render, because the picture comes from a drawn frame, and then
            // waits for its dialog to close.
            render(fit);
            AppDriver.waitUntil("the share to end", () -> !sharing.isShowing());
            if (target == R.id.iv_fit_shara_weixin) {
                assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
            }
        }
        List<JSONObject> records = AppDriver.server().getApi().getRecords("record");
        assertEquals(before + 5, records.size());
        for (int i = 0; i < 5; i++) {
            JSONObject record = records.get(before + i);
            assertEquals(ME, record.getString("UserNumber"));
            // Target follows the button order in targets, mapped to 1, 2, 4, 3 and 5, so the third
            // button (index 2) records 4 and the fourth records 3.
            assertEquals(String.valueOf(new int[] {1, 2, 4, 3, 5}[i]), record.getString("Target"));
            assertEquals("1", record.getString("Type"));
        }
    }

    @Test
    public void shareOfSeveralViewsUploadsThemAndSendsALink() throws Exception {
        qqInstalled();
        Activity camera = chooseSource(AppDriver.launch(), R.id.iv_dialog_build_mode_fullView);
        headTurn(camera);
        // A head-turn model has five views, and sharing it uploads them all.
        FitActivity fit = build(AppDriver.follow(camera));
        int pages = AppDriver.server().getApi().getRecords("page").size();
        fit.findViewById(R.id.iv_titlebar_try_share).performClick();
        fit.findViewById(R.id.iv_fit_shara_qq_zone).performClick();
        AppDriver.settle(50);
        Dialog sharing = ShadowDialog.getLatestDialog();
        // Up to 100 rounds of a render plus 50 ms of settling, about 5 s, give the five uploads
        // time to finish before the dialog closes.
        for (int i = 0; i < 100 && sharing.isShowing(); i++) {
            render(fit);
            AppDriver.settle(50);
        }
        assertTrue(!sharing.isShowing());
        List<JSONObject> records = AppDriver.server().getApi().getRecords("page");
        assertEquals(pages + 1, records.size());
        // TryonImg joins the uploaded names with semicolons: five names, each stored in the
        // share-images bucket.
        String[] views = records.get(pages).getString("TryonImg").split(";");
        assertEquals(5, views.length);
        for (String view : views) {
            assertNotNull(view, AppDriver.server().getObject("wao-share-images", view));
        }
    }

    @Test
    public void sharingWithGlassesDrawsAMedalForMyMedals() throws Exception {
        MainActivity main = AppDriver.launch();
        FitActivity fit = tryOn(main);
        fit.findViewById(R.id.iv_titlebar_try_share).performClick();
        TextView medalText = fit.findViewById(R.id.tv_fit_login_can_get_medal);
        // Before login the medal hint can be tapped and opens login; after login its text changes
        // and it is disabled.
        assertEquals("登录后分享可参与抽取勋章", medalText.getText().toString());
        medalText.performClick();
        Activity login = AppDriver.follow(fit);
        ((TextView) login.findViewById(R.id.et_login_input_number)).setText(ME);
        ((TextView) login.findViewById(R.id.et_login_input_password)).setText("holo0005");
        login.findViewById(R.id.bt_login).performClick();
        AppDriver.waitUntil("the login", login::isFinishing);
        // returnResult passes the login's result to the try-on, which updates the hint.
        AppDriver.returnResult(fit, login);
        assertEquals("分享即可参与抽取勋章", medalText.getText().toString());
        assertTrue(!medalText.isEnabled());

        fit.findViewById(R.id.iv_titlebar_try_share).performClick();
        JSONObject before = AppDriver.server().getApi().getUser(ME);
        fit.findViewById(R.id.iv_fit_shara_weibo).performClick();
        render(fit);
        // SinaEntryActivity is started with error code 0, a successful share; it finishes at once,
        // and the try-on then shows the medal draw.
        Intent shared = new Intent().putExtra(IWeiboShareAPI.EXTRA_ERR_CODE, 0);
        assertTrue(AppDriver.start(SinaEntryActivity.class, shared).isFinishing());
        View medal = fit.findViewById(R.id.rl_fit_draw_medal);
        AppDriver.waitUntil("the medal draw", () -> medal.getVisibility() == View.VISIBLE);
        JSONObject after = AppDriver.server().getApi().getUser(ME);
        int shown = shadowOf(fit.findViewById(R.id.iv_fit_model_show).getBackground()).getCreatedFromResId();
        String[] kinds = {"Gold", "Silver", "Bronze"};
        int[] images = {R.mipmap.app_medal_get1, R.mipmap.app_medal_get2, R.mipmap.app_medal_get3};
        // won stays -1 if no count rose, and then the none image is expected. Otherwise the image
        // for the kind whose count rose is expected; for example, Silver going up by one expects
        // app_medal_get2.
        int won = -1;
        for (int i = 0; i < 3; i++) {
            if (after.getInt(kinds[i]) > before.getInt(kinds[i])) {
                won = i;
            }
        }
        assertEquals(won < 0 ? R.mipmap.app_medal_none : images[won], shown);
        SharedPreferences stored = fit.getSharedPreferences(AppConstants.USER_INFO_PREFS, 0);
        // The counts stored on the phone must equal the server's counts after the draw.
        assertEquals(after.getString("Gold"), stored.getString(AppConstants.KEY_GOLD_NUMBER, null));
        assertEquals(after.getString("Silver"), stored.getString(AppConstants.KEY_SILVER_NUMBER, null));
        assertEquals(after.getString("Bronze"), stored.getString(AppConstants.KEY_BRONZE_NUMBER, null));
        // The first tap on the medal view closes the share panel, and the second hides the medal
        // view itself.
        medal.performClick();
        assertEquals(View.GONE, fit.findViewById(R.id.rl_fit_shara).getVisibility());
        medal.performClick();
        assertEquals(View.GONE, medal.getVisibility());
        fit.finish();

        // My medals, opened from the side menu, shows the same server counts.
        main.findViewById(R.id.rl_sliding_menu_user_info_medal_list).performClick();
        Activity medals = AppDriver.follow(main);
        assertTrue(medals instanceof MyMedalActivity);
        assertEquals(after.getString("Gold"), ((TextView) medals.findViewById(R.id.tv_my_medal_gold_number)).getText().toString());
        assertEquals(after.getString("Silver"), ((TextView) medals.findViewById(R.id.tv_my_medal_silver_number)).getText().toString());
        assertEquals(after.getString("Bronze"), ((TextView) medals.findViewById(R.id.tv_my_medal_bronze_number)).getText().toString());
    }

    @Test
    public void squarePostCarriesTextTopicAndViews() throws Exception {
        FitActivity fit = tryOn(AppDriver.logIn(ME, "holo0005"));
        fit.findViewById(R.id.iv_titlebar_try_share).performClick();
        fit.findViewById(R.id.tv_fit_send_to_holo_square).performClick();
        assertEquals(View.VISIBLE, fit.findViewById(R.id.rl_fit_send_content_to_square).getVisibility());
        // touch sends the tap through the window, so whatever lies over the send button gets it;
        // with empty text the post is refused with a toast.
        touch(fit, fit.findViewById(R.id.iv_fit_send_content_to_square));
        assertEquals("随便说点什么吧", ShadowToast.getTextOfLatestToast());

        TextView content = fit.findViewById(R.id.et_fit_input_content);
        content.setText("新眼镜");
        fit.findViewById(R.id.fit_top_selection).performClick();
        // The picked topic is appended to the text between # marks, and a second topic is refused
        // with a toast.
        String topic = pickTheFirstTopic(fit);
        assertEquals("新眼镜#" + topic + "#", content.getText().toString());
        fit.findViewById(R.id.fit_top_selection).performClick();
        assertEquals("只能发布一个话题", ShadowToast.getTextOfLatestToast());

        // The glasses id is read from the price in the same way as in the buy test.
        String glass = ((TextView) fit.findViewById(R.id.iv_fit_pay_entrance)).getText().toString().equals("¥199.00") ? "1001" : "1002";
        int shares = AppDriver.server().getApi().getShares(ME).size();
        touch(fit, fit.findViewById(R.id.iv_fit_send_content_to_square));
        // Up to 100 rounds of a render plus 50 ms of settling wait for the success toast.
        for (int i = 0; i < 100 && !"分享成功".equals(ShadowToast.getTextOfLatestToast()); i++) {
            render(fit);
            AppDriver.settle(50);
        }
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        List<JSONObject> all = AppDriver.server().getApi().getShares(ME);
        assertEquals(shares + 1, all.size());
        JSONObject post = all.get(all.size() - 1);
        assertEquals(ME, post.getString("UserId"));
        assertEquals("新眼镜#" + topic + "#", post.getString("Content"));
        // The post keeps the full text, the topic alone between # marks, the product id and an
        // uploaded image, and the send panel closes.
        assertEquals("#" + topic + "#", post.getString("ShareTopics"));
        assertEquals(glass, post.getString("ProductId"));
        assertNotNull(AppDriver.server().getObject("wao-share-images", post.getString("Resource")));
        assertEquals(View.GONE, fit.findViewById(R.id.rl_fit_send_content_to_square).getVisibility());
    }

    /** Picks the first topic on the topic screen that the try-on screen has just opened; returns its word. */
    private static String pickTheFirstTopic(FitActivity fit) {
        // Reads the first row's word with its # marks removed, clicks that row, and passes the
        // choice back through returnResult.
        Activity topics = AppDriver.follow(fit);
        ListView list = topics.findViewById(R.id.lv_topic_topic_select);
        AppDriver.waitUntil("the topics", () -> list.getChildCount() > 0);
        String topic = ((TextView) list.getChildAt(0).findViewById(R.id.tv_topic_topic_select)).getText().toString().replace("#", "");
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppDriver.returnResult(fit, topics);
        return topic;
    }

    @Test
    public void squareTextKeepsItsOwnHashAndTheTopicWord() {
        FitActivity fit = tryOn(AppDriver.logIn(ME, "holo0005"));
        fit.findViewById(R.id.iv_titlebar_try_share).performClick();
        fit.findViewById(R.id.tv_fit_send_to_holo_square).performClick();
        EditText content = fit.findViewById(R.id.et_fit_input_content);
        // The text keeps its own # and the appended #, and the topic goes after them, so topic X
        // gives #1号眼镜#X#. A topic word typed at the start stays plain text, with no marks added.
        content.setText("#1号眼镜");
        content.append("#");
        String topic = pickTheFirstTopic(fit);
        assertEquals("#1号眼镜#" + topic + "#", content.getText().toString());
        content.getText().insert(0, topic);
        assertEquals(topic + "#1号眼镜#" + topic + "#", content.getText().toString());
    }

    // ---- the routes a user takes ----

    private static final String ME = "13800000005";

    /** The phone has the QQ app. */
    private static void qqInstalled() {
        // A PackageInfo with a matching ApplicationInfo is enough for the shadow package manager
        // to list the package as installed.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        qq.applicationInfo = new ApplicationInfo();
        qq.applicationInfo.packageName = qq.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
    }

    /** A tap at the view's middle sent through the window, so that whatever lies on top there gets it. */
    private static void touch(Activity screen, View target) {
        // Settles first so the layout is final, then taps the view's center in window coordinates;
        // for example, a 100x40 view at (20, 600) is tapped at (70, 620).
        AppDriver.settle(50);
        int[] at = new int[2];
        target.getLocationInWindow(at);
        AppDriver.tap(screen.getWindow().getDecorView(), at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f);
    }

    private static int row(ListView list, String text) {
        // Searches only the rows currently laid out, so the row must be on screen; a text with no
        // row fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_item_filtrate_list_name);
            if (text.equals(name.getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Opens the chooser from the main screen's try button and picks a source. */
    private static Activity chooseSource(MainActivity main, int sourceIcon) {
        main.findViewById(R.id.rb_try).performClick();
        // The chooser is a dialog, so its icon is found through the latest dialog rather than
        // through the main screen.
        ShadowDialog.getLatestDialog().findViewById(sourceIcon).performClick();
        return AppDriver.follow(main);
    }

    /** From the launcher to the try-on screen with a one-selfie face model, drawn once, glasses on. */
    private static FitActivity tryOn() {
        return tryOn(AppDriver.launch());
    }

    private static FitActivity tryOn(MainActivity main) {
        Activity camera = chooseSource(main, R.id.iv_dialog_build_mode_photo);
        // One frame before the shutter, so the picture has a face to build the model from.
        AppDriver.frame(camera);
        camera.findViewById(R.id.ib_camera_shutter).performClick();
        return build(AppDriver.next(camera));
    }

    /** Chooses the picture, which builds the face model, and waits for glasses on the try-on. */
    private static FitActivity build(Activity picture) {
        picture.findViewById(R.id.show_picture_iv_choose_picture).performClick();
        FitActivity fit = (FitActivity) AppDriver.next(picture);
        // 600 ms, then one render, then a wait for the price label to show; each route that builds
        // a model ends here.
        AppDriver.elapse(600);
        render(fit);
        TextView price = fit.findViewById(R.id.iv_fit_pay_entrance);
        AppDriver.waitUntil("glasses on the model", () -> price.getVisibility() == View.VISIBLE);
        return fit;
    }

    /**
     * Records a guided head turn: the shutter starts it, and the camera sends a frame every 200 ms
     * while the guide's animations take their time. Returns what the guide said, in order.
     */
    private static String headTurn(Activity camera) {
        TextView guide = camera.findViewById(R.id.tv_camera_full_view_title_text);
        // The choreographer is paused so that animations don't run on their own. Each round sends
        // one frame and 200 ms, for at most 60 rounds (12 s), until the camera starts the next
        // screen.
        ShadowChoreographer.setPaused(true);
        camera.findViewById(R.id.ib_camera_shutter).performClick();
        StringBuilder said = new StringBuilder();
        for (int i = 0; i < 60 && shadowOf(camera).peekNextStartedActivity() == null; i++) {
            AppDriver.frame(camera);
            AppDriver.elapse(200);
            // A prompt is added the first time it is seen, followed by |, so a prompt shown over
            // many rounds appears once.
            if (said.indexOf(guide.getText() + "|") < 0) {
                said.append(guide.getText()).append('|');
            }
        }
        // The choreographer is unpaused so later steps animate normally.
        ShadowChoreographer.setPaused(false);
        return said.toString();
    }

    /**
     * Holds the GL views that have already had their surface callbacks; View does not override
     * equals, so the set compares views by identity.
     */
    private static final Set<Object> surfaces = new HashSet<>();

    /**
     * Draws a frame of the try-on's GL view as its GL host does: on the view's GL thread, the
     * renderer's surface callbacks once, then onDrawFrame. The GL functions do nothing.
     */
    private static void render(Activity fit) {
        NDKGLSurface surface = find(fit.getWindow().getDecorView(), NDKGLSurface.class);
        // The renderer is held in GLTextureView's private field and is read by reflection.
        GLTextureView.Renderer renderer = (GLTextureView.Renderer) field(surface, GLTextureView.class, "renderer");
        // A proxy GL10 that returns null for every call, so GL calls draw nothing.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> null);
        // add returns true only the first time for a view, so the surface callbacks run once per
        // view; newProcess clears the set between tests.
        boolean first = surfaces.add(surface);
        // Views here may have no size, so each side is at least 320 by 480: a 0x0 view gets
        // 320x480, while a 720x1280 view keeps its own size.
        int width = Math.max(surface.getWidth(), 320);
        int height = Math.max(surface.getHeight(), 480);
        CountDownLatch drawn = new CountDownLatch(1);
        // queueEvent runs the block on the view's GL thread; the latch counts down in finally, so
        // the wait ends even if the renderer throws.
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
            // A frame that isn't drawn within 10 s fails the test.
            assertTrue(drawn.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // settle lets the main-thread work posted by the frame run.
        AppDriver.settle(50);
    }

    /**
     * Depth-first search: returns the view itself if it matches, otherwise the first match among
     * its children in order, or null when nothing matches.
     */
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

    /**
     * Each test runs the app as a new process does: the try-on's singletons and the face model
     * (process state kept by native-lib) start empty.
     */
    private static void newProcess() {
        // Clears the face models kept by the native library, and clears surfaces so that each view
        // gets its surface callbacks again.
        HoloFaceLib.clearModels();
        surfaces.clear();
        for (Class<?> singleton : new Class<?>[] {TabOfGlassesView.class, PaintingInTheMirror.class,
                GlassesModelManager.class, TabDataLoader.class, GlassResourceManager.class}) {
            // Nulls each class's static instance field, so the next use builds a new one.
            setStatic(singleton, "instance", null);
        }
        // FitActivity's static fields and TabOfGlassesView's static page and selection fields go
        // back to their start values.
        setStatic(FitActivity.class, "firstLoad", true);
        setStatic(FitActivity.class, "previewOffset", 0);
        TabOfGlassesView.pageState = 1102;
        TabOfGlassesView.selectedTabIndex = -1;
        TabOfGlassesView.selectedGlassIndex = -1;
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            // A null owner in set works only for static fields; any reflection failure fails the
            // test.
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object owner, Class<?> type, String name) {
        try {
            // type names the declaring class when the field sits in a superclass, as render does
            // with GLTextureView; null means the owner's own class.
            Field f = (type == null ? owner.getClass() : type).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
