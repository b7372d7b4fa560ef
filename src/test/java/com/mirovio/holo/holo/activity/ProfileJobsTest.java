/*
 * Drives the side menu's profile, points, medal, deposit, cache, feedback and about screens
 * through their views, the way a user taps them. Each result is then checked twice: once against
 * the server's records, read fresh through user() or getRecords, and once against what the screens
 * display. A click starts a screen, and AppDriver.follow hands the test that started activity.
 * returnResult sends a result back before the calling screen is read. The main field carries the
 * activity from launch or login into the helpers, so openDeposit and prefs need a test to have set
 * it first. Where an action changes stored values, the assertions compare against values read
 * before the action.
 */
package com.mirovio.holo.holo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mirovio.holo.holo.AppDriver;
import com.mirovio.holo.holo.HoloFaceLib;
import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.camera.CameraActivity;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.view.wheel.widget.WheelView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The profile and personal screens of the side menu, run as a user runs them against the
 * replacement server. The server lives for the whole run, so checks compare with what it holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /** the seeded user whose profile these jobs change (stubs/data/api.json) */
    private static final String ME = "13800000004";
    /**
     * Used with ME for every logIn in this class. The deposit-refusal test logs in as a different
     * seeded user.
     */
    private static final String PASSWORD = "holo0004";

    /**
     * Set by each test through launch, logIn or openProfile. openDeposit, prefs and the menu
     * bitmap check all read it, so it must be assigned before they run.
     */
    private MainActivity main;

    @Test
    public void editTheAvatarFromTheAlbumOrTheCamera() throws Exception {
        AppDriver.phone();
        // Places the photo that the album is expected to list. The grid wait below requires a
        // count of exactly one, so this must be the only photo in that folder.
        AppDriver.photo(Environment.DIRECTORY_DCIM + "/Camera", "me.jpg", 300, 400);

        Activity info = openProfile();
        // The small change icon's click is only checked for the screen it targets. The camera that
        // is actually followed is opened through the avatar row.
        info.findViewById(R.id.iv_personal_center_modify_changehv).performClick();
        assertEquals(CameraActivity.class.getName(), AppDriver.nextIntent(info).getComponent().getClassName());
        info.findViewById(R.id.rl_personal_center_modify_hv).performClick();
        Activity camera = AppDriver.follow(info);
        camera.findViewById(R.id.iv_camera_album).performClick();
        Activity album = AppDriver.follow(camera);
        GridView grid = album.findViewById(R.id.photo_gridview);
        // The adapter may not be set yet, so the wait checks it for null before counting items.
        AppDriver.waitUntil("the album's photos", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Activity picture = AppDriver.follow(album);
        assertEquals(View.VISIBLE, picture.findViewById(R.id.cil_show_picture_photo).getVisibility());
        picture.findViewById(R.id.show_picture_iv_choose_picture).performClick();
        // The preview screen closing is the signal that the upload call has returned, so the toast
        // and the server objects are checked only after it.
        AppDriver.waitUntil("the avatar uploaded", picture::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

        // The server's Avator field names the stored object. Both that name and a _large variant
        // of it must exist in the avatar bucket.
        String avatar = user().getString("Avator");
        assertEquals(WaoApplication.currentUser.getAvator(), avatar);
        assertNotNull(AppDriver.server().getObject("wao-user-avators", avatar));
        assertNotNull(AppDriver.server().getObject("wao-user-avators", avatar.replace(".png", "_large.png")));
        // The current user's bitmap is taken before the result goes back to the profile. It is
        // then compared pixel for pixel with the profile's image view.
        Bitmap shown = WaoApplication.currentUser.getBitmap();
        AppDriver.returnResult(info, camera);
        assertTrue(shown.sameAs(((BitmapDrawable) ((ImageView) info.findViewById(R.id.iv_personal_center_modify_hv)).getDrawable()).getBitmap()));

        // the same with the camera's shutter
        info.findViewById(R.id.rl_personal_center_modify_hv).performClick();
        camera = AppDriver.follow(info);
        // Gives the camera a frame to capture before the shutter is pressed.
        AppDriver.frame(camera);
        camera.findViewById(R.id.ib_camera_shutter).performClick();
        Activity taken = AppDriver.next(camera);
        taken.findViewById(R.id.show_picture_iv_choose_picture).performClick();
        AppDriver.waitUntil("the camera's avatar uploaded", taken::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertNotNull(AppDriver.server().getObject("wao-user-avators", user().getString("Avator")));
        // A second upload must store under a new object name, not reuse the first one.
        assertFalse(avatar.equals(user().getString("Avator")));
        shown = WaoApplication.currentUser.getBitmap();
        AppDriver.returnResult(info, camera);
        // Backing out of the profile and returning its result to main lets the side menu's avatar
        // be checked against the same bitmap.
        info.findViewById(R.id.iv_personal_center_modify_back).performClick();
        AppDriver.returnResult(main, info);
        assertTrue(shown.sameAs(((BitmapDrawable) ((ImageView) main.findViewById(R.id.iv_sliding_menu_hv)).getDrawable()).getBitmap()));
    }

    @Test
    public void editTheNicknameAndDiscardAChange() throws Exception {
        Activity info = openProfile();
        info.findViewById(R.id.rl_personal_center_modify_nickname).performClick();
        Activity edit = AppDriver.follow(info);
        EditText name = edit.findViewById(R.id.personal_center_et_modify_nickName);
        assertEquals(user().getString("NickName"), name.getText().toString());
        name.setText("没想好");
        edit.findViewById(R.id.personal_center_iv_modify_nickName_back).performClick();
        // Backing out with an edited name raises a discard prompt instead of closing. Confirming
        // it closes the editor with nothing saved.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("放弃修改", text(prompt.findViewById(R.id.tv_delete_comment_delete_dialog)));
        prompt.findViewById(R.id.tv_delete_comment_delete_dialog).performClick();
        assertTrue(edit.isFinishing());

        info.findViewById(R.id.rl_personal_center_modify_nickname).performClick();
        edit = AppDriver.follow(info);
        // A suffix from nanoTime modulo 1000 makes the new name likely to differ from whatever
        // earlier tests left on the server.
        String nickname = "青柠" + System.nanoTime() % 1000;
        ((EditText) edit.findViewById(R.id.personal_center_et_modify_nickName)).setText(nickname);
        edit.findViewById(R.id.personal_center_tv_save_modify_nickName).performClick();
        AppDriver.waitUntil("the nickname saved", edit::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(nickname, user().getString("NickName"));
        // The saved name must reach both the server record and the local user preferences read
        // through prefs().
        assertEquals(nickname, prefs().getString(AppConstants.KEY_NICK_NAME, null));
        AppDriver.returnResult(info, edit);
        assertEquals(nickname, text(info.findViewById(R.id.tv_personal_center_modify_nickname)));
    }

    @Test
    @Config(shadows = ProfileJobsTest.AddressBook.class)
    public void editGenderLocationAndIntroduction() throws Exception {
        Activity info = openProfile();
        // Flips the stored gender. With "1" stored, the male button is checked, and the server is
        // then expected to hold "2" and the row to show 男. Any other value checks female and
        // expects "1" and 女.
        String gender = user().getString("Gender");
        info.findViewById(R.id.rl_personal_center_modify_gender).performClick();
        Activity edit = AppDriver.follow(info);
        ((RadioGroup) edit.findViewById(R.id.modify_rg_sex)).check("1".equals(gender) ? R.id.modify_rb_male : R.id.modify_rb_female);
        edit.findViewById(R.id.personal_center_tv_save_modify_gender).performClick();
        AppDriver.waitUntil("the gender saved", edit::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1".equals(gender) ? "2" : "1", user().getString("Gender"));
        AppDriver.returnResult(info, edit);
        assertEquals("1".equals(gender) ? "男" : "女", text(info.findViewById(R.id.tv_personal_center_modify_gender)));

        // A GPS fix with the current time is planted as the last known location. AddressBook turns
        // any coordinates into the same address, so the exact latitude and longitude do not affect
        // the result.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.98);
        here.setLongitude(116.31);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        info.findViewById(R.id.rl_personal_center_modify_address).performClick();
        edit = AppDriver.follow(info);
        // Runs the service the edit screen started, so the located address can reach the field.
        AppDriver.runService();
        EditText place = edit.findViewById(R.id.personal_center_et_modify_location);
        // The expected text is the shadow's admin area, locality and sub-locality, joined with
        // single spaces.
        AppDriver.waitUntil("the located address", () -> "北京市 北京市 海淀区".equals(place.getText().toString()));
        // Tapping the filled field must show the address wheels.
        place.performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ll_modify_chooseAddress).getVisibility());
        ((WheelView) edit.findViewById(R.id.id_province)).setCurrentItem(1);
        ((WheelView) edit.findViewById(R.id.id_district)).setCurrentItem(1);
        assertEquals("上海市 上海市 徐汇区", place.getText().toString());
        edit.findViewById(R.id.personal_center_tv_save_modify_location).performClick();
        AppDriver.waitUntil("the position saved", edit::isFinishing);
        // The wheel choice, not the located address, is what must reach the server's Position.
        assertEquals("上海市 上海市 徐汇区", user().getString("Position"));
        AppDriver.returnResult(info, edit);
        assertEquals("上海市 上海市 徐汇区", text(info.findViewById(R.id.tv_personal_center_modify_address)));

        info.findViewById(R.id.rl_personal_center_modify_describe).performClick();
        edit = AppDriver.follow(info);
        EditText intro = edit.findViewById(R.id.personal_center_et_modify_introdution);
        // Twenty-three characters are typed and the remaining-count label is expected to read 7.
        // With the five-character text below, the label is expected to be empty.
        intro.setText("一二三四五六七八九十一二三四五六七八九十一二三");
        assertEquals("7", text(edit.findViewById(R.id.tv_left_text_modify_introduction)));
        intro.setText("戴眼镜的人");
        assertEquals("", text(edit.findViewById(R.id.tv_left_text_modify_introduction)));
        edit.findViewById(R.id.personal_center_tv_save_modify_introdution).performClick();
        AppDriver.waitUntil("the introduction saved", edit::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("戴眼镜的人", user().getString("Introduction"));
        AppDriver.returnResult(info, edit);
        assertEquals("戴眼镜的人", text(info.findViewById(R.id.tv_personal_center_modify_describe)));
    }

    @Test
    public void readTheDeclaration() {
        main = AppDriver.launch();
        main.findViewById(R.id.rl_sliding_menu_protocol_declaration_temp).performClick();
        Activity page = AppDriver.follow(main);
        // The title comes from the string resource. The content is only required to be non-empty.
        assertEquals(main.getString(R.string.protocol_declaration), text(page.findViewById(R.id.tv_personal_setting_protocol_declaration_title)));
        String declaration = text(page.findViewById(R.id.tv_personal_setting_protocol_declaration_content));
        assertFalse(declaration.isEmpty());
    }

    @Test
    public void viewAndSaveMyLargeAvatar() {
        main = AppDriver.logIn(ME, PASSWORD);
        ImageView avatar = main.findViewById(R.id.iv_sliding_menu_hv);
        // Waits for the menu's small avatar to hold a bitmap before clicking it, then waits
        // separately for the viewer activity to be started.
        AppDriver.waitUntil("the small avatar", () -> ((BitmapDrawable) avatar.getDrawable()).getBitmap() != null);
        avatar.performClick();
        AppDriver.waitUntil("the large avatar", () -> shadowOf(main).peekNextStartedActivity() != null);
        Activity viewer = AppDriver.follow(main);
        String large = WaoApplication.currentUser.getLargeAvatar();
        // The viewer receives the large avatar's name as its resource extra. The same name is used
        // for the saved file checked at the end.
        assertEquals(large, viewer.getIntent().getStringExtra("resource"));
        ImageView picture = viewer.findViewById(R.id.siv_res_share_resource);
        assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
        // A frame is drawn and the looper idled so the picture is laid out. A down event with no
        // matching up is then sent at (50, 50) and another second idled: a held press that is
        // expected to bring up the save dialog.
        AppDriver.drawFrame(viewer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog save = ShadowDialog.getLatestDialog();
        assertTrue(save.isShowing());
        save.findViewById(R.id.tv_save_save_dialog).performClick();
        AppDriver.waitUntil("the saved avatar", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // Saving must write a non-empty file under DCIM/Camera named after the large avatar
        // resource.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + large).length() > 0);
    }

    @Test
    public void pointsAndLevelFromTheServer() throws Exception {
        main = AppDriver.logIn(ME, PASSWORD);
        assertEquals("120", user().getString("Score"));
        // points earned since the login: the score cached then is older than the server's
        WaoApplication.currentUser.setScore(0);
        main.findViewById(R.id.iv_sliding_menu_user_info_level).performClick();
        Activity page = AppDriver.follow(main);
        AppDriver.waitUntil("the server's score", () -> "120".equals(text(page.findViewById(R.id.tv_my_points_points_number))));
        // Level 2 spans 100 to 300 points. The expected progress of 10 matches (120 − 100) / (300
        // − 100) = 10%.
        assertEquals("2", text(page.findViewById(R.id.tv_my_points_now_level)));
        assertEquals("3", text(page.findViewById(R.id.tv_my_points_next_level)));
        assertEquals("100", text(page.findViewById(R.id.tv_my_points_now_level_left_experience_number)));
        assertEquals("300", text(page.findViewById(R.id.tv_my_points_next_level_right_experience_number)));
        assertEquals(10, ((ProgressBar) page.findViewById(R.id.pb_my_point_user_level)).getProgress());
        assertEquals(user().getString("NickName"), text(page.findViewById(R.id.tv_my_points_user_name)));
    }

    @Test
    public void myMedals() throws Exception {
        main = AppDriver.logIn(ME, PASSWORD);
        // Read once before the page opens. The page's three medal counts must equal the server's
        // strings exactly.
        JSONObject me = user();
        main.findViewById(R.id.rl_sliding_menu_user_info_medal_list).performClick();
        Activity page = AppDriver.follow(main);
        assertEquals(me.getString("Gold"), text(page.findViewById(R.id.tv_my_medal_gold_number)));
        assertEquals(me.getString("Silver"), text(page.findViewById(R.id.tv_my_medal_silver_number)));
        assertEquals(me.getString("Bronze"), text(page.findViewById(R.id.tv_my_medal_bronze_number)));
        // The introduction text is only checked for ending with a line break.
        assertTrue(text(page.findViewById(R.id.tv_my_medal_points_introduction_text)).endsWith("\n"));
    }

    @Test
    public void exchangeAMedalWithdrawAndShareThePage() throws Exception {
        main = AppDriver.logIn(ME, PASSWORD);
        // The server record is read before any exchange, so later checks are relative to its
        // counts at this point.
        JSONObject before = user();
        Activity page = openDeposit();
        // Waiting for the bronze count to match keeps the exchange click from landing on a page
        // whose counts have not loaded.
        AppDriver.waitUntil("the medal counts", () -> text(page.findViewById(R.id.tv_personal_center_deposit_remain_bronze_number)).equals(bronze(before)));
        page.findViewById(R.id.iv_personal_center_deposit_exchange_bronze_medal).performClick();
        AppDriver.waitUntil("the reward", () -> "恭喜您，获得了1.0元".equals(message()));
        // The amount is compared as a number with a 0.001 tolerance rather than as text. One
        // bronze medal is expected to add 1.0.
        float amount = Float.parseFloat(before.getString("Amount")) + 1;
        assertEquals(amount, Float.parseFloat(text(page.findViewById(R.id.tv_personal_center_deposit_reward_plate_money))), 0.001);
        assertEquals(String.valueOf(Integer.parseInt(bronze(before)) - 1), user().getString("Bronze"));
        assertEquals(String.valueOf(Integer.parseInt(bronze(before)) - 1), text(page.findViewById(R.id.tv_personal_center_deposit_remain_bronze_number)));

        // mkdirs makes sure DCIM exists. The check after saving expects exactly one file in its
        // Camera folder, so that folder has to hold nothing else in this test.
        File gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        gallery.mkdirs();
        // Withdrawal records are counted first so that exactly one new record can be required
        // after the tap. Amount must then read 0.00.
        int withdrawals = AppDriver.server().getApi().getRecords("withdrawal").size();
        page.findViewById(R.id.tv_personal_center_deposit_back_to_weixin).performClick();
        // Waits for a dialog containing the QR view. The server's new record and zeroed amount are
        // checked only after it appears.
        AppDriver.waitUntil("the QR image", () -> ShadowDialog.getLatestDialog().findViewById(R.id.iv_deposit_show_qv) != null);
        Dialog qr = ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) qr.findViewById(R.id.iv_deposit_show_qv)).getDrawable());
        assertEquals(withdrawals + 1, AppDriver.server().getApi().getRecords("withdrawal").size());
        assertEquals("0.00", user().getString("Amount"));
        qr.findViewById(R.id.tv_deposit_show_qv_save).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new File(gallery, "Camera").list().length);

        // Sharing picks the weibo icon in the share dialog and waits for the success toast.
        page.findViewById(R.id.iv_personal_center_deposit_shara).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        share.findViewById(R.id.iv_weibo_share_dialog).performClick();
        AppDriver.waitUntil("the share", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void exchangeTwoMedalsOneRightAfterTheOther() throws Exception {
        main = AppDriver.logIn(ME, PASSWORD);
        JSONObject before = user();
        Activity page = openDeposit();
        AppDriver.waitUntil("the medal counts", () -> text(page.findViewById(R.id.tv_personal_center_deposit_remain_bronze_number)).equals(bronze(before)));
        // The two exchanges are clicked back to back with no wait between them. The wait then
        // requires two shown alert dialogs whose messages begin with 恭喜您, one per reward.
        page.findViewById(R.id.iv_personal_center_deposit_exchange_gold_medal).performClick();
        page.findViewById(R.id.iv_personal_center_deposit_exchange_bronze_medal).performClick();
        AppDriver.waitUntil("both rewards", () -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith("恭喜您")).count() == 2);
        // Gold must drop by one on the server and on the page, and bronze by one on the page. This
        // shows neither reply's count overwrote the other's.
        JSONObject after = user();
        assertEquals(String.valueOf(before.getInt("Gold") - 1), after.getString("Gold"));
        assertEquals(after.getString("Gold"), text(page.findViewById(R.id.tv_personal_center_deposit_remain_gold_number)));
        assertEquals(String.valueOf(Integer.parseInt(bronze(before)) - 1), text(page.findViewById(R.id.tv_personal_center_deposit_remain_bronze_number)));
    }

    @Test
    public void depositRefusesAMissingMedalAndASmallAmount() throws Exception {
        // A different seeded user, one for whom the expected messages report too few gold medals
        // and an amount under the withdrawal minimum.
        main = AppDriver.logIn("13800000002", "holo5678");
        Activity page = openDeposit();
        // Lets pending work run before the clicks. The refusals are then read straight after each
        // click, with no wait.
        AppDriver.settle(300);
        page.findViewById(R.id.iv_personal_center_deposit_exchange_gold_medal).performClick();
        assertEquals("对不起，你的奖牌数不足", message());
        // The first alert is dismissed before the withdrawal is tried, so message() returns the
        // second refusal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        page.findViewById(R.id.tv_personal_center_deposit_back_to_weixin).performClick();
        assertEquals("对不起，提现金额小于10元，无法提现", message());
    }

    @Test
    public void clearTheTickedCaches() throws Exception {
        main = AppDriver.launch();
        // Cache folders are read from the path preferences. The glasses folder gets a 1536-byte
        // texture inside a 1001 subfolder, and the other-data folder gets a 100-byte note.
        String glasses = main.getSharedPreferences(AppConstants.PATH_PREFS_NAME, 0).getString(AppConstants.KEY_GLASSES_PATH, null);
        String other = main.getSharedPreferences(AppConstants.PATH_PREFS_NAME, 0).getString(AppConstants.KEY_OTHER_DATA_PATH, null);
        write(new File(glasses, "1001/texture.png"), 1536);
        write(new File(other, "note.txt"), 100);
        // a face model built by an earlier try-on
        HoloFaceLib.startNewRecording(false, 0);
        // One 8×8 three-channel frame is recorded. Building must succeed so that a model exists
        // for the clear to remove.
        HoloFaceLib.addRecordingFrame(new Mat(8, 8, CvType.CV_8UC3).getNativeObjAddr(), true, true);
        assertTrue(HoloFaceLib.buildModelFromRecording());

        main.findViewById(R.id.rl_sliding_menu_delete_cache_temp).performClick();
        Activity page = AppDriver.follow(main);
        // The glasses size only has to be non-zero. The other folder must show exactly the 100
        // bytes written, formatted with two decimals and B.
        assertFalse("（0.00B）".equals(text(page.findViewById(R.id.tv_personal_setting_delete_cache_glasses_memory))));
        assertEquals("（100.00B）", text(page.findViewById(R.id.tv_personal_setting_delete_cache_other_memory)));
        page.findViewById(R.id.rl_personal_setting_delete_cache_clean).performClick();
        // With nothing ticked, clean refuses with a toast instead of asking for confirmation.
        assertEquals("请选择要清除的数据", ShadowToast.getTextOfLatestToast());

        // Both rows are ticked, and clean then raises a confirmation alert before anything is
        // deleted.
        page.findViewById(R.id.rl_personal_setting_delete_cache_glasses_data).performClick();
        page.findViewById(R.id.rl_personal_setting_delete_cache_other_data).performClick();
        page.findViewById(R.id.rl_personal_setting_delete_cache_clean).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定清除选中的缓存项？", message());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work posted by the confirmation runs before the toast and
        // sizes are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("清除缓存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("（0.00B）", text(page.findViewById(R.id.tv_personal_setting_delete_cache_glasses_memory)));
        assertEquals("（0.00B）", text(page.findViewById(R.id.tv_personal_setting_delete_cache_other_memory)));
        // The glasses subfolder must be gone, the other-data folder must still exist as a
        // directory, and the face model count must be zero.
        assertFalse(new File(glasses, "1001").exists());
        assertTrue(new File(other).isDirectory());
        assertEquals(0, HoloFaceLib.numberOfModels());
    }

    @Test
    public void sendFeedbackAndRefuseAnEmptyOne() {
        main = AppDriver.launch();
        main.findViewById(R.id.rl_sliding_menu_suggestion_holo_temp).performClick();
        Activity page = AppDriver.follow(main);
        // Sending empty text is refused with a toast, and no suggestion record is expected from
        // it.
        page.findViewById(R.id.tv_personal_suggestion_send).performClick();
        assertEquals("哎呦，未输入意见", ShadowToast.getTextOfLatestToast());
        // The count taken before the valid send is also the index at which the new record is
        // expected.
        int before = AppDriver.server().getApi().getRecords("suggestion").size();
        ((EditText) page.findViewById(R.id.et_personal_suggestion)).setText("希望多一些圆框");
        page.findViewById(R.id.tv_personal_suggestion_send).performClick();
        AppDriver.waitUntil("the feedback sent", page::isFinishing);
        assertEquals("发送成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
        List<JSONObject> kept = AppDriver.server().getApi().getRecords("suggestion");
        assertEquals(before + 1, kept.size());
        assertEquals("希望多一些圆框", kept.get(before).optString("Content"));
    }

    @Test
    public void aboutShowsTheAppsNameAndVersion() {
        main = AppDriver.launch();
        main.findViewById(R.id.rl_sliding_menu_about_holo_temp).performClick();
        Activity page = AppDriver.follow(main);
        String shown = text(page.findViewById(R.id.tv_personal_setting_about_holo_version));
        // The version line must start with the app name and a space, and must hold more than the
        // name, so a blank version fails.
        assertTrue(shown, shown.startsWith(main.getString(R.string.app_name) + " "));
        assertFalse(shown.trim().equals(main.getString(R.string.app_name)));
    }

    /** The phone's geocoder: one address for any place. */
    @Implements(Geocoder.class)
    public static class AddressBook {
        /**
         * Ignores the coordinates and maxResults and returns a one-element list. Every lookup in a
         * test using this shadow therefore yields the same three place names.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setAdminArea("北京市");
            address.setLocality("北京市");
            address.setSubLocality("海淀区");
            return Collections.singletonList(address);
        }
    }

    // ---- steps ----

    /** logs in, then opens the menu's "modify info" row */
    private Activity openProfile() {
        // Assigns main as a side effect, so tests that open the profile need no separate login.
        main = AppDriver.logIn(ME, PASSWORD);
        main.findViewById(R.id.rl_sliding_menu_modify_userInfo_entrance).performClick();
        return AppDriver.follow(main);
    }

    /**
     * Needs main to already hold a logged-in activity; it does not log in by itself.
     */
    private Activity openDeposit() {
        main.findViewById(R.id.rl_sliding_menu_deposit_temp).performClick();
        return AppDriver.follow(main);
    }

    /**
     * optString does not throw when Bronze is missing, unlike the getString calls used elsewhere.
     */
    private static String bronze(JSONObject user) {
        return user.optString("Bronze");
    }

    /**
     * Creates any missing parent folders, then writes the given number of zero bytes. Only the
     * file's size matters to the cache screen.
     */
    private static void write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    /**
     * Returns null when no alert dialog has been shown, so waits can poll it before one appears.
     * String.valueOf turns a null message into the text "null".
     */
    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Reads the seeded user's record from the server on every call, so values taken before and
     * after an action can be compared.
     */
    private static JSONObject user() throws Exception {
        return AppDriver.server().getApi().getUser(ME);
    }

    /**
     * Reads through main, so it can only be called after main is set.
     */
    private android.content.SharedPreferences prefs() {
        return main.getSharedPreferences(AppConstants.PREFS_USER, 0);
    }

    /**
     * Casts to TextView, so passing any other kind of view throws ClassCastException.
     */
    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }
}
