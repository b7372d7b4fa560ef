/*
 * Shows the current user's avatar, nickname, medal counts and an introduction read from the
 * bundled asset medal_text.txt. onCreate binds the views in initDialog and then fills them in
 * loadUserInfo, which also wires the back button to finish the screen.
 */
package com.mirovio.holo.holo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.view.RoundedRectangleImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * 我的勋章界面
 */
public class MyMedalActivity extends BaseActivity {
    private ImageView backButton; // 返回按钮
    private RoundedRectangleImageView avatarView; // 用户头像
    private TextView nameText; // 昵称
    private TextView introText; // 介绍
    private TextView goldText; // 金牌数量
    private TextView silverText; // 银牌数量
    private TextView bronzeText; // 铜牌数量

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_medal);
        initDialog();
        loadUserInfo();
    }

    private void initDialog() {
        avatarView = (RoundedRectangleImageView) findViewById(R.id.iv_my_medal_user_hv);
        backButton = (ImageView) findViewById(R.id.iv_my_medal_titleBar_back);
        nameText = (TextView) findViewById(R.id.tv_my_medal_user_name);
        introText = (TextView) findViewById(R.id.tv_my_medal_points_introduction_text);
        goldText = (TextView) findViewById(R.id.tv_my_medal_gold_number);
        silverText = (TextView) findViewById(R.id.tv_my_medal_silver_number);
        bronzeText = (TextView) findViewById(R.id.tv_my_medal_bronze_number);
    }

    /**
     * 加载用户信息
     */
    private void loadUserInfo() {
        // Without a cached bitmap, the layout's default avatar and background stay. With one, the
        // background is cleared so that only the bitmap shows.
        if (WaoApplication.currentUser.getBitmap() != null) {
            avatarView.setBackground(null);
            avatarView.setImageBitmap(WaoApplication.currentUser.getBitmap());
        }
        nameText.setText(WaoApplication.currentUser.getNickName());
        loadIntroText();
        showMedalCounts();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyMedalActivity.this.finish();
            }
        });
    }

    private void loadIntroText() {
        StringBuffer sb = new StringBuffer();
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(getResources().getAssets().open("medal_text.txt"));

            BufferedReader br = new BufferedReader(isr);
            String mimeTypeLine = null;

            // Each line, including the last, gets a "\n", so a two-line file "a", "b" yields
            // "a\nb\n".
            while ((mimeTypeLine = br.readLine()) != null) {
                sb.append(mimeTypeLine + "\n");
            }

            introText.setText(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void showMedalCounts() {
        // Appending "" turns the int into a String so setText treats it as text. setText(int)
        // would look the number up as a string resource ID.
        goldText.setText(WaoApplication.currentUser.getGoldNumber() + "");
        silverText.setText(WaoApplication.currentUser.getSilverNumber() + "");
        bronzeText.setText(WaoApplication.currentUser.getBronzeNumber() + "");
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
