/*
 * Shows the about screen with the app's name and version and a back arrow that closes it. It
 * reports each resume and pause to Umeng analytics.
 */
package com.mirovio.holo.holo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于: the app's name and version.
 */
public class PersonalSetAboutHolo extends BaseActivity {

	/** 返回按钮 */
	private ImageView ivBack;
	/** 应用名称和版本 */
	private TextView tvVersion;

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng pairs this call with the onPause report below, so the two must stay together.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_set_about_holo);
		// The casts only hold if the layout gives these ids to an ImageView and a TextView;
		// otherwise onCreate throws ClassCastException.
		ivBack = (ImageView) this.findViewById(R.id.iv_personal_setting_about_holo_back);
		tvVersion = (TextView) this.findViewById(R.id.tv_personal_setting_about_holo_version);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// A single space joins the two parts: app_name "A" with version "2.1" shows as "A 2.1".
		tvVersion.setText(getString(R.string.app_name) + " " + HoloUtils.getVersionName(this));
	}
}
