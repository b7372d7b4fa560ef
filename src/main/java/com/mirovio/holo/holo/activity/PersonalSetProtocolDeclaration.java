/*
 * Shows one of two bundled text documents under a matching title, chosen by the "protocalType"
 * intent extra. onCreate sets the title from the extra, then initDialog opens the matching asset
 * file, reads it as UTF-8 and puts the text into the content view.
 */
package com.mirovio.holo.holo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirovio.holo.holo.R;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;

/**
 * 服务协议和声明
 * 
 */
public class PersonalSetProtocolDeclaration extends BaseActivity {

	/** 返回按钮 */
	private ImageView ivBack;
	/** 服务协议和声明	*/
	private TextView  tvTitle;
	/** 内容区域 */
	private TextView tvContent;
	/**
	 * Holds either "protocalTypeDeclaration" or "protocalTypeUser" from the launching intent.
	 * PersonalSettingActivity sends the declaration value.
	 */
	private String protocalType;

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
	 * 读取协议文本内容
	 */
	private String initDialog() {
		String str = null;
		try {
			InputStream assetsinput = null;
			if ("protocalTypeDeclaration".equals(protocalType))//服务协议和声明
				assetsinput = getResources().getAssets().open("protocol_and_declaration.txt");
				else if ("protocalTypeUser".equals(protocalType))
					assetsinput = getResources().getAssets().open("protocol_user.txt");
			// The asset is read into one buffer sized by available() and decoded as UTF-8. An
			// IOException is only logged, and the method then returns null.
			byte[] buffer = new byte[assetsinput.available()];
			assetsinput.read(buffer);
			assetsinput.close();
			str = new String(buffer,"utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_set_protocol_declaration);
		ivBack = (ImageView) this.findViewById(R.id.iv_personal_setting_protocol_declaration_back);//返回
		tvTitle = (TextView) this.findViewById(R.id.tv_personal_setting_protocol_declaration_title);//服务协议和声明title
		tvContent = (TextView) this.findViewById(R.id.tv_personal_setting_protocol_declaration_content);
		// 返回按钮
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Intent intent = getIntent();
		// protocalType must be set before initDialog runs, because initDialog uses it to choose
		// which asset file to open.
		this.protocalType = intent.getStringExtra("protocalType");
		if ("protocalTypeDeclaration".equals(protocalType))
			tvTitle.setText(R.string.protocol_declaration);
		else if ("protocalTypeUser".equals(protocalType))
			tvTitle.setText(R.string.protocol_user);
		
		tvContent.setText(initDialog());
		

	}
}
