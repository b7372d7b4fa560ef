/*
 * Splash screen that shows an advert image, whose path comes from the "advertisePicturePath"
 * extra, under a countdown badge and then opens MainActivity. Before the views are set up,
 * initDialog reads the advert config (.txt JSON arrays in a directory stored in shared
 * preferences) to learn the advert's link, title and share text. Tapping the layout opens
 * FlashScreenJumpActivity with those values and the image path, tapping the badge skips straight
 * to MainActivity, and without an image path MainActivity opens at once. The countdown starts on
 * the first window focus change and jumps to MainActivity when it shows 1.
 */
package com.mirovio.holo.holo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlashScrenActivity extends BaseActivity {
    private SplashCountDown splashTimer;
    private TextView timerText;
    private ImageView splashImage;
    private int secondsLeft;
    private RelativeLayout rootLayout;
    private String picturePath = null;
    /**
     * Directory read from preferences under ADVERT_DIR_KEY; when it is null no config is read and
     * the link fields stay null.
     */
    private String advertDir;
    /**
     * Makes only the first focus change start the countdown.
     */
    private boolean firstFocus = true;

    private String resource;
    private String jumpUrl;
    private String shareTitle;
    private String shareContent;

    // Reads the advert config (.txt JSON files) and picks the entry for location "1"
    private void initDialog() {
        File mDirFile;
        if (advertDir == null) {
            return;
        }
        mDirFile = new File(advertDir);
        File[] files = mDirFile.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }
        // Every .txt file is scanned, and the break only leaves the inner loop, so a later file's
        // Location "1" entry overwrites an earlier one's.
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i].getName();
            if (fileName.indexOf(".") < 0) {
                continue;
            }
            // The extension starts at the first dot, so "ad.v2.txt" gives ".v2.txt" and is
            // skipped.
            String fileType = fileName.substring(fileName.indexOf("."));
            if (".txt".equals(fileType)) {
                String jsonPath = advertDir + "/" + files[i].getName();
                String jsonString = HoloUtils.readFileToString(jsonPath);
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject obj = (JSONObject) jsonArray.get(j);
                        String location = obj.getString("Location");
                        if ("1".equals(location)) {
                            String newResource = obj.getString("Resource");
                            String newJumpUrl = obj.getString("Url");
                            // optString returns an empty string when the key is missing, so title
                            // and share text are optional.
                            String newShareTitle = obj.optString("ShareTitle");
                            String newShareContent = obj.optString("ShareContent");
                            resource = newResource;
                            jumpUrl = newJumpUrl;
                            shareTitle = newShareTitle;
                            shareContent = newShareContent;
                            break;
                        }
                    }
                } catch (JSONException e) {
                    // A missing Location, Resource or Url aborts this file; the fields keep their
                    // earlier values.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Updates the badge image once per second and leaves for MainActivity on the tick that shows
     * 1.
     */
    private class SplashCountDown extends CountDownTimer {

        public SplashCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left by integer division: 4999 ms gives 4; values outside 1 to 5
            // change nothing.
            secondsLeft = (int) (millisUntilFinished / 1000);
            switch (secondsLeft) {
                case 5:
                    timerText.setBackgroundResource(R.mipmap.app_pass_icon5);
                    break;
                case 4:
                    timerText.setBackgroundResource(R.mipmap.app_pass_icon4);
                    break;
                case 3:
                    timerText.setBackgroundResource(R.mipmap.app_pass_icon3);
                    break;
                case 2:
                    timerText.setBackgroundResource(R.mipmap.app_pass_icon2);
                    break;
                case 1:
                    timerText.setBackgroundResource(R.mipmap.app_pass_icon1);
                    // The jump happens on the one-second tick, so onFinish has nothing left to do.
                    jumpToMain();
                    break;
            }
        }

        @Override
        public void onFinish() {
        }
    }

    private void initViews() {
        // Six seconds in one-second steps.
        splashTimer = new SplashCountDown(6000, 1000);
        timerText = (TextView) findViewById(R.id.tv_flash_screen_timer);
        splashImage = (ImageView) findViewById(R.id.iv_FlashScreen_main);
        if (picturePath != null) {
            BitmapFactory.decodeFile(picturePath);
            splashImage.setImageBitmap(BitmapFactory.decodeFile(picturePath));
            // The whole layout opens the advert page, while the badge skips to MainActivity.
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    jumpToDetail();
                }
            });
            timerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    splashTimer.cancel();
                    jumpToMain();
                }
            });
        } else {
            jumpToMain();
        }
    }

    /**
     * Cancels the countdown so no later tick also opens MainActivity, then passes "From" so back
     * in the jump screen leads to MainActivity, and the image path so the shown image is the one
     * shared.
     */
    private void jumpToDetail() {
        splashTimer.cancel();
        Intent detailIntent = new Intent();
        detailIntent.setClass(this, FlashScreenJumpActivity.class);
        detailIntent.putExtra("From", "FlashScreenActivity");
        detailIntent.putExtra("url", jumpUrl);
        detailIntent.putExtra("title", shareTitle);
        detailIntent.putExtra("ShareContent", shareContent);
        detailIntent.putExtra("ShareBitmapName", picturePath);
        startActivity(detailIntent);
        finish();
    }

    private void jumpToMain() {
        splashTimer.cancel();
        Intent mainIntent = new Intent();
        mainIntent.setClass(this, MainActivity.class);
        // Clears fullscreen before leaving so MainActivity is not shown fullscreen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        startActivity(mainIntent);
        finish();
        // The fade is applied after finish so it covers the switch to MainActivity.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        jumpToMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // From KitKat on, status and navigation bars are made translucent so the image can fill
        // the screen behind them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        picturePath = getIntent().getStringExtra("advertisePicturePath");
        setContentView(R.layout.activity_flash_scren);
        SharedPreferences preferences = getSharedPreferences(AppConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        advertDir = preferences.getString(AppConstants.ADVERT_DIR_KEY, null);
        rootLayout = (RelativeLayout) findViewById(R.id.activity_flash_scren);
        // initDialog runs before initViews so the link fields are filled before any tap can use
        // them.
        initDialog();
        initViews();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (firstFocus) {
            splashTimer.start();
        }
        firstFocus = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
