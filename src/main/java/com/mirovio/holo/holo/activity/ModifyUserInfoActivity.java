/*
 * Shows the current user's profile (nickname, gender, residence, description, avatar) and sends
 * each row tap to a separate editor screen. initDialog binds the views, fills them through
 * fillViews, and registers this activity as the single click listener. onClick starts an editor
 * with request codes 100 to 104, and onActivityResult matches the same codes to refresh only the
 * changed field from WaoApplication.currentUser. The avatar comes from the user's cached bitmap
 * when there is one, otherwise from a file in the upload directory stored in shared preferences.
 * Each refresh and the back button set RESULT_OK, so the caller can reload the profile.
 */
package com.mirovio.holo.holo.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.bean.User;
import com.mirovio.holo.holo.camera.CameraActivity;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.view.RoundedRectangleImageView;
import com.umeng.analytics.MobclickAgent;

/**
 * 个人资料-编辑资料界面
 **/
public class ModifyUserInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so another screen can raise it. onActivityResult checks it before looking at the
     * result code and clears it after refreshing the avatar, so each raised flag triggers one
     * refresh.
     */
    public static boolean avatarUpdated = false;
    private RoundedRectangleImageView avatarView; // 用户头像
    private ImageView changeAvatarButton; // 头像编辑图标
    private ImageView backButton; // 返回按钮
    private TextView nicknameText; // 昵称
    private TextView genderText; // 性别
    private TextView addressText; // 居住地
    private TextView describeText; // 个人描述

    private RelativeLayout nicknameLayout; // 昵称布局
    private RelativeLayout genderLayout; // 性别布局
    private RelativeLayout addressLayout; // 居住地布局
    private RelativeLayout describeLayout; // 个人描述布局
    private RelativeLayout avatarLayout; // 个人头像布局

    /**
     * Captured once in onCreate. onActivityResult reads WaoApplication.currentUser directly, so
     * later edits are read from there rather than through this reference.
     */
    private User user;

    /**
     * Set in onClick just before each startActivityForResult. The parameter with the same name in
     * onActivityResult hides it there.
     */
    private int requestCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_modify_user_info);

        user = WaoApplication.currentUser;
        // Must run after setContentView, because it looks up views in that layout.
        initDialog();
    }

    /**
     * 控件初始化，点击事件监听和控件赋值
     **/
    private void initDialog() {
        avatarView = (RoundedRectangleImageView) findViewById(R.id.iv_personal_center_modify_hv);
        changeAvatarButton = (ImageView) findViewById(R.id.iv_personal_center_modify_changehv);
        backButton = (ImageView) findViewById(R.id.iv_personal_center_modify_back);
        nicknameText = (TextView) findViewById(R.id.tv_personal_center_modify_nickname);
        genderText = (TextView) findViewById(R.id.tv_personal_center_modify_gender);
        addressText = (TextView) findViewById(R.id.tv_personal_center_modify_address);
        describeText = (TextView) findViewById(R.id.tv_personal_center_modify_describe);

        avatarLayout = (RelativeLayout) findViewById(R.id.rl_personal_center_modify_hv);
        nicknameLayout = (RelativeLayout) findViewById(R.id.rl_personal_center_modify_nickname);
        genderLayout = (RelativeLayout) findViewById(R.id.rl_personal_center_modify_gender);
        addressLayout = (RelativeLayout) findViewById(R.id.rl_personal_center_modify_address);
        describeLayout = (RelativeLayout) findViewById(R.id.rl_personal_center_modify_describe);

        fillViews();

        changeAvatarButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        avatarLayout.setOnClickListener(this);
        nicknameLayout.setOnClickListener(this);
        addressLayout.setOnClickListener(this);
        genderLayout.setOnClickListener(this);
        describeLayout.setOnClickListener(this);
    }

    /**
     * 从缓存中读取用户信息赋值给控件
     **/
    private void fillViews() {
        addressText.setText(user.getPosition());
        describeText.setText(user.getDescription());
        // Gender 1 shows "女"; any other value, for example 0 or 2, shows "男".
        genderText.setText(user.getGender() == 1 ? "女" : "男");
        nicknameText.setText(user.getNickName());

        // A cached bitmap is shown at once. Otherwise AvatarLoadTask loads the avatar file named
        // by getAvator off the main thread.
        if (user.getBitmap() != null) {
            avatarView.setImageBitmap(user.getBitmap());
        } else {
            new AvatarLoadTask().execute(user.getAvator());
        }
    }

    /**
     * Reads the avatar file in doInBackground and passes the result to onAvatarLoaded on the main
     * thread, which is the only place the task touches avatarView.
     */
    private class AvatarLoadTask extends AsyncTask<String, Void, Bitmap> {

        Bitmap bitmap = null;

        @Override
        protected Bitmap doInBackground(String... params) {
            bitmap = loadAvatar(params);
            return bitmap;
        }

        private Bitmap loadAvatar(String[] params) {
            // The directory comes from private preferences under KEY_UPLOAD_PATH and is null when
            // it was never stored. params[0] is the file name passed to execute.
            SharedPreferences sp = getSharedPreferences(AppConstants.PREFS_NAME, Activity.MODE_PRIVATE);
            String uploadPath = sp.getString(AppConstants.KEY_UPLOAD_PATH, null);
            bitmap = HoloUtils.loadBitmapFromDir(uploadPath, params[0]);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            onAvatarLoaded(bitmap);
        }

        protected void onAvatarLoaded(Bitmap bitmap) {
            // On failure the view keeps whatever image the layout gave it, and only a log line is
            // printed.
            if (bitmap != null) {
                avatarView.setImageBitmap(bitmap);
            } else {
                System.out.println("*****头像加载失败，检查网路哟****");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs before and regardless of resultCode, so an avatar change flagged elsewhere is shown
        // even if the returning screen was cancelled. The file load here runs on the main thread,
        // unlike the one in fillViews.
        if (avatarUpdated) {
            SharedPreferences sp = getSharedPreferences(AppConstants.PREFS_NAME, Activity.MODE_PRIVATE);
            String uploadPath = sp.getString(AppConstants.KEY_UPLOAD_PATH, null);
            if (WaoApplication.currentUser.getBitmap() == null) {
                avatarView.setImageBitmap(HoloUtils.loadBitmapFromDir(uploadPath, WaoApplication.currentUser.getAvator()));
            } else {
                avatarView.setImageBitmap(WaoApplication.currentUser.getBitmap());
            }

            setResult(RESULT_OK);
            avatarUpdated = false;
        }

        // Each request code matches the one set in onClick: 100 avatar, 101 nickname, 102 gender,
        // 103 residence, 104 description. Only the matching view is refreshed, and its value is
        // read from currentUser rather than from the returned Intent.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    SharedPreferences sp = getSharedPreferences(AppConstants.PREFS_NAME, Activity.MODE_PRIVATE);
                    String uploadPath = sp.getString(AppConstants.KEY_UPLOAD_PATH, null);
                    if (WaoApplication.currentUser.getBitmap() == null) {
                        avatarView.setImageBitmap(HoloUtils.loadBitmapFromDir(uploadPath, WaoApplication.currentUser.getAvator()));
                    } else {
                        avatarView.setImageBitmap(WaoApplication.currentUser.getBitmap());
                    }
                    setResult(RESULT_OK);
                    break;

                case 101:
                    nicknameText.setText(WaoApplication.currentUser.getNickName());
                    setResult(RESULT_OK);
                    break;

                case 102:
                    genderText.setText(WaoApplication.currentUser.getGender() == 1 ? "女" : "男");
                    setResult(RESULT_OK);
                    break;

                case 103:
                    addressText.setText(WaoApplication.currentUser.getPosition());
                    setResult(RESULT_OK);
                    break;

                case 104:
                    describeText.setText(WaoApplication.currentUser.getDescription());
                    setResult(RESULT_OK);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.iv_personal_center_modify_back:
                // Back also reports RESULT_OK, so the caller refreshes even when nothing was
                // edited.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.iv_personal_center_modify_changehv:
            case R.id.rl_personal_center_modify_hv:
                // On Android 6.0 (M) and later the storage permission must be granted at run time.
                // Without it, this tap only asks for camera, storage and mount permissions with
                // request code 2 and does not open the camera.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(ModifyUserInfoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ModifyUserInfoActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS}, 2);
                } else {
                    requestCode = 100;
                    intent.setClass(this, CameraActivity.class);
                    // Puts CameraActivity into avatar mode; its result comes back as request code
                    // 100.
                    intent.putExtra(AppConstants.EXTRA_CAMERA_MODE, AppConstants.CAMERA_MODE_AVATAR);
                    startActivityForResult(intent, requestCode);
                    overridePendingTransition(R.anim.anim_bottom_2_top, R.anim.activity_stay); // 由底部向上
                }
                break;

            case R.id.rl_personal_center_modify_nickname:
                intent.setClass(this, ModifyNickNameActivity.class);
                requestCode = 101;
                startActivityForResult(intent, requestCode);
                break;

            case R.id.rl_personal_center_modify_gender:
                intent.setClass(this, ModifyGenderActivity.class);
                requestCode = 102;
                startActivityForResult(intent, requestCode);
                break;

            case R.id.rl_personal_center_modify_address:
                intent.setClass(this, ModifyLocationActivity.class);
                requestCode = 103;
                startActivityForResult(intent, requestCode);
                break;

            case R.id.rl_personal_center_modify_describe:
                intent.setClass(this, ModifyIntrodutionActivity.class);
                requestCode = 104;
                startActivityForResult(intent, requestCode);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPause to report this screen's sessions to Umeng analytics.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
