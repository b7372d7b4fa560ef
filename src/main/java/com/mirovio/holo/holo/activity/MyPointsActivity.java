/*
 * Shows the current user's points, level and progress toward the next level, first from the cached
 * user and then from the server. onCreate starts ScorePollTask, binds the views and calls
 * updateLevel with the cached score. When the task returns, onScoreFetched replaces score and
 * calls updateLevel again. It then writes the new score back to currentUser and to the user
 * preferences.
 */
package com.mirovio.holo.holo.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.LevelHelper;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.view.RoundedRectangleImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的积分界面
 **/
public class MyPointsActivity extends BaseActivity {
    private ImageView backButton; // 返回按钮
    private ImageView currentLevelIcon; // 个人积分当前等级图标
    private RoundedRectangleImageView avatarView; // 用户头像
    private ProgressBar levelProgress; // 个人积等级进度条
    private TextView nameText; // 昵称
    private TextView pointsText; // 积分
    private TextView nowLevelText; // 当前等级
    private TextView nextLevelText; // 下一等级
    private TextView nowLevelExperienceText; // 当前等级需要的经验
    private TextView nextLevelExperienceText; // 下一等级需要的经验

    /**
     * The points on display. They start as the cached value and are replaced by the fetched one;
     * level is always derived from them in updateLevel.
     */
    int score;
    int level;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting the task before setContentView does no harm: onPostExecute runs on the main
        // thread only after onCreate returns, and by then the views exist.
        new ScorePollTask().execute();

        setContentView(R.layout.activity_my_points);
        score = WaoApplication.currentUser.getScore();
        initDialog();

        updateLevel();
    }

    private void initDialog() {
        backButton = (ImageView) findViewById(R.id.iv_my_points_titleBar_back);
        currentLevelIcon = (ImageView) findViewById(R.id.iv_my_points_user_current_level);
        avatarView = (RoundedRectangleImageView) findViewById(R.id.iv_my_points_user_hv);
        levelProgress = (ProgressBar) findViewById(R.id.pb_my_point_user_level);
        nameText = (TextView) findViewById(R.id.tv_my_points_user_name);
        pointsText = (TextView) findViewById(R.id.tv_my_points_points_number);
        nowLevelText = (TextView) findViewById(R.id.tv_my_points_now_level);
        nextLevelText = (TextView) findViewById(R.id.tv_my_points_next_level);
        nowLevelExperienceText = (TextView) findViewById(R.id.tv_my_points_now_level_left_experience_number);
        nextLevelExperienceText = (TextView) findViewById(R.id.tv_my_points_next_level_right_experience_number);

        loadAvatar();
        nameText.setText(WaoApplication.currentUser.getNickName());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPointsActivity.this.finish();
            }
        });
    }

    private void updateLevel() {

        level = LevelHelper.getLevelForValue(score);

        pointsText.setText("" + score);
        nowLevelText.setText("" + level);
        // The addition runs before the string concatenation, so level 3 shows "4".
        nextLevelText.setText(level + 1 + "");
        nowLevelExperienceText.setText(LevelHelper.getLevelThreshold(level) + "");
        nextLevelExperienceText.setText(LevelHelper.getLevelThreshold(level + 1) + "");
        currentLevelIcon.setImageBitmap(LevelHelper.getLevelBitmap(this, level));
        // The fraction of the span between the two level thresholds, scaled to 0–100. For example,
        // thresholds 100 and 300 with score 150 give 50 / 200 * 100 = 25. The float cast stops
        // integer division from truncating the fraction to 0.
        int progress = (int) ((float) (score - LevelHelper.getLevelThreshold(level)) / (LevelHelper.getLevelThreshold(level + 1) - LevelHelper.getLevelThreshold(level)) * 100.0F);
        levelProgress.setProgress(progress);

    }

    private void loadAvatar() {
        Bitmap bitmap = WaoApplication.currentUser.getBitmap();
        // Falls back to the avatar file in the preferences' upload directory. If that also yields
        // null, the layout's image stays.
        if (bitmap == null) {
            SharedPreferences sp = getSharedPreferences(AppConstants.PREFS_NAME, Activity.MODE_PRIVATE);
            String uploadPath = sp.getString(AppConstants.KEY_UPLOAD_PATH, null);
            bitmap = HoloUtils.loadBitmapFromDir(uploadPath, WaoApplication.currentUser.getAvator());
        }

        if (bitmap != null) {
            avatarView.setImageBitmap(bitmap);
        }
    }



    private class ScorePollTask extends AsyncTask<Void, Void, String> {
        /**
         * Holds the single UserNumber parameter and is created for each task instance.
         */
        private Map<String, String> requestParams = new HashMap<String, String>();

        @Override
        protected String doInBackground(Void... params){
            return fetchScore(params);
        }

        private String fetchScore(Void[] params){
            String uploadJson = null;
            // Without a mobile number no request is made and null is returned, so the cached score
            // stays on screen.
            if (WaoApplication.currentUser.getMobile() != null){
                requestParams.put("UserNumber", WaoApplication.currentUser.getMobile());
                ApiClient client = new ApiClient();
                ApiClient.ApiResponse response = client.request(MyPointsActivity.this, AppConstants.SERVER_URL + AppConstants.URL_GET_SCORE, "POST", requestParams);

                // A null content or a decode failure also leaves the result null.
                if (response.getContent() != null){
                    String json = client.readResponseBody(response);
                    try {
                        uploadJson = ResponseDecoder.decode(json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return uploadJson;
        }

        @Override
        protected void onPostExecute(String scoreJson){
            onScoreFetched(scoreJson);
        }

        protected void onScoreFetched(String scoreJson){
            super.onPostExecute(scoreJson);
            if (scoreJson != null) {
                try {
                    JSONObject jsonObject = new JSONObject(scoreJson);
                    // The score sits inside the "Content" string field, which is parsed again to
                    // read "Score".
                    String scoreJsonStr = jsonObject.getString("Content");
                    String score = HoloJsonParser.getJsonString(scoreJsonStr, "Score");
                    // Integer.valueOf throws NumberFormatException for a missing or non-numeric
                    // score. That exception is caught before any field, view or preference
                    // changes.
                    MyPointsActivity.this.score = Integer.valueOf(score);
                    updateLevel();
                    // The new score is kept in memory and saved under KEY_SCORE, so the next
                    // onCreate starts from it.
                    WaoApplication.currentUser.setScore(Integer.valueOf(score));
                    HoloUtils.putPreferenceValue(MyPointsActivity.this, AppConstants.PREF_SECTION_USER, AppConstants.USER_PREFS_NAME, AppConstants.KEY_SCORE, score, false, 0, 0L);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPause for Umeng session analytics.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
