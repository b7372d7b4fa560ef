/*
 * Settings screen that opens the cache-clearing, about and protocol screens and handles logout.
 * initDialog registers each row and button with the single onClick, which builds a fresh Intent
 * for the chosen target. Logout clears the login flag in preferences, then finishes with RESULT_OK
 * and a logout marker so the activity that started this one can act on it.
 */
package com.mirovio.holo.holo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.umeng.analytics.MobclickAgent;

public class PersonalSettingActivity extends BaseActivity implements
		View.OnClickListener {
	/** 清除缓存 */
	private RelativeLayout rlDeleteCache;
	/** 关于holo */
	private RelativeLayout rlAboutHolo;
	/** 协议和声明 */
	private RelativeLayout rlDeclaration;
	/** 返回按钮 */
	private ImageView ivBack;
	/** 退出按钮 */
	private Button btnLogout;
	@Override
	protected void onResume() {
		super.onResume();
	    MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * 初始化控件
	 */
	private void initDialog() {
		rlDeleteCache = (RelativeLayout) this
				.findViewById(R.id.rl_personal_setting_delete_cache); // 清除缓存
		rlAboutHolo = (RelativeLayout) this
				.findViewById(R.id.rl_personal_setting_about_holo); // 关于holo
		rlDeclaration = (RelativeLayout) this
				.findViewById(R.id.rl_personal_setting_protocol_declaration); // 服务协议与声明
		ivBack = (ImageView) this.findViewById(R.id.iv_personal_setting_back); // 返回按钮
		btnLogout = (Button) this.findViewById(R.id.bt_setting_loginout); // 退出按钮
		rlDeleteCache.setOnClickListener(this);
		rlAboutHolo.setOnClickListener(this);
		rlDeclaration.setOnClickListener(this);
		ivBack.setOnClickListener(this);
		btnLogout.setOnClickListener(this);
	}	
	@Override
	public void onClick(View v) {
		// A new Intent is built for each click. Only the protocol branch adds the "protocalType"
		// extra, which PersonalSetProtocolDeclaration reads to choose its title and text.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.iv_personal_setting_back:// 点击返回按钮
			finish();
			break;
		case R.id.rl_personal_setting_new_message_alert:
			intent.setClass(this, PersonalSetMessageAlert.class);
			startActivity(intent);
			break;
		case R.id.rl_personal_setting_delete_cache:	//清除缓存
			intent.setClass(this, PersonalSetDeleteCache.class);
			startActivity(intent);
			break;
		case R.id.rl_personal_setting_about_holo:	//关于holo
			intent.setClass(this, PersonalSetAboutHolo.class);
			startActivity(intent);			
			break;
		case R.id.rl_personal_setting_protocol_declaration:  //协议和声明				
			intent.putExtra("protocalType", "protocalTypeDeclaration");
			intent.setClass(this, PersonalSetProtocolDeclaration.class);
			startActivity(intent);						
			break;
		case R.id.bt_setting_loginout: // 退出
			SharedPreferences sPreferences = getSharedPreferences(
					AppConstants.LOGIN_PREFS_NAME, Context.MODE_PRIVATE);
			// Only a logged-in user is logged out. Otherwise the tap does nothing and the screen
			// stays open.
			Boolean b = sPreferences.getBoolean(AppConstants.KEY_IS_LOGIN, false);
			if (b) {
				// Stores false under KEY_IS_LOGIN in the same login preferences file read just
				// above.
				HoloUtils.putPreferenceValue(this, AppConstants.PREF_TYPE_BOOLEAN,
						AppConstants.LOGIN_PREFS_NAME, AppConstants.KEY_IS_LOGIN,
						null, false, 0, 0L);
				// The caller receives RESULT_KEY set to RESULT_LOGOUT in its onActivityResult.
				intent.putExtra(AppConstants.RESULT_KEY, AppConstants.RESULT_LOGOUT);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, or Android throws an
		// exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_personal_setting);
		initDialog();
	}
	
}
