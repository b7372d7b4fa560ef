/*
 * Shows the new-message alert screen, whose only control is a back arrow that closes it; each
 * resume and pause is reported to Umeng analytics.
 */
package com.mirovio.holo.holo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.mirovio.holo.holo.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 新消息提醒
 */
public class PersonalSetMessageAlert extends BaseActivity {

	/** 返回按钮 */
	private ImageView ivBack;

	@Override
	protected void onResume() {
		super.onResume();
		// This call and the onPause report below must stay paired for Umeng's page counts.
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
		setContentView(R.layout.activity_personal_set_message_alert);
		// The cast needs an ImageView under this id in the layout, or onCreate throws.
		ivBack = (ImageView) this.findViewById(R.id.iv_personal_setting_message_alert_back);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
