/*
 * Takes a password twice, checks it, and hands the User on to the nickname screen. PasswordWatcher
 * enables the next button only while both fields are longer than the minimum and of equal length.
 * The click then checks the network, rejects characters in the pattern's range and runs
 * validatePasswords. On success the password is stored on the User received in the Intent, and
 * RegistSetNicknameActivity starts for a result, which onActivityResult forwards back only when it
 * carries data.
 */
package com.mirovio.holo.holo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.bean.User;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.view.SimpleTextWatcher;
import com.umeng.analytics.MobclickAgent;

public class RegistSetPasswordActivity extends BaseActivity implements View.OnClickListener{
	private EditText passwordInput;
	private EditText repasswordInput;
	private ImageView backButton;
	private Button nextButton;

	private User user;
	
	/**
	 * Set in onCreate; it matches only strings with no character from U+4E00 to U+9FA5, and it
	 * also matches the empty string because of {0,}.
	 */
	private  String passwordPattern;
	
	/* 使用内部类来控制按钮状态 */
	private class PasswordWatcher extends SimpleTextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			boolean canSubmit = false;
			// Only lengths are compared here, so "abcdefg" and "abcdefh" enable the button;
			// validatePasswords compares the contents on click.
			if (passwordInput.getText().toString().length() > AppConstants.PASSWORD_MIN_LENGTH 
					&& repasswordInput.getText().toString().length() > AppConstants.PASSWORD_MIN_LENGTH
					&& passwordInput.getText().toString().length() == repasswordInput
							.getText().toString().length())
				canSubmit = true;
			else
				canSubmit = false;
			nextButton.setEnabled(canSubmit);
			
			if (canSubmit)
				nextButton.setTextColor(ContextCompat.getColor(
						RegistSetPasswordActivity.this,
						R.color.button_text_color_click));
			else
				nextButton.setTextColor(ContextCompat.getColor(
						RegistSetPasswordActivity.this,
						R.color.button_text_color_unClick));
		}
	}
	
	/* 检测密码长度及两次密码是否一致 */
	private boolean validatePasswords(String password,String rePassword){
		boolean isEqual = false;
		// The first field is trimmed before its length check; the second is not.
		if("".equals(password.trim()) || password.trim().length() < 7){
			Toast.makeText(this, "密码长度不能小于7位", Toast.LENGTH_LONG).show();
		}else if("".equals(rePassword) || rePassword.length() < 7){
			Toast.makeText(this, "密码长度不能小于7位", Toast.LENGTH_LONG).show();
			// A short confirmation clears the first field, while a mismatch clears the
			// confirmation; either clear re-runs PasswordWatcher and disables the button.
			passwordInput.setText("");
		}else if(!password.equals(rePassword)){
			Toast.makeText(this, "两次密码不一致", Toast.LENGTH_LONG).show();
			repasswordInput.setText("");
		}else{
			isEqual = true;
		}
		return isEqual;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The nickname screen's success passes a non-null Intent and is forwarded with RESULT_OK;
		// its back button sets no data, so this screen stays open.
		if (requestCode == 751 && data != null) {
			setResult(RESULT_OK, data);
			finish();
		}
	}


	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.iv_regist_password_back:			//返回按钮
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.bt_password_nextStep:				//完成密码填写，注册前往昵称注册界面
			boolean isNetworkAvailable = ApiClient.isNetworkAvailable(this);
			if (isNetworkAvailable) {
				String password = passwordInput.getText().toString();
				if (!password.matches(passwordPattern)) {
					Toast.makeText(this, "请不要输入中文", Toast.LENGTH_SHORT).show();
				} else {
					boolean isEqual = validatePasswords(password, repasswordInput.getText().toString());
					if (isEqual) {
						user.setPassword(password);
						intent.setClass(this, RegistSetNicknameActivity.class);
						intent.putExtra("userInfo", user);
						// The request code must match the one checked in onActivityResult.
						startActivityForResult(intent, 751);
					}

				}
			} else {
				Toast.makeText(this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);				//去掉标题
		setContentView(R.layout.activity_regist_password);
		
		passwordInput = (EditText) findViewById(R.id.et_regist_input_password);
		repasswordInput = (EditText) findViewById(R.id.et_regist_input_repassword);
		backButton = (ImageView) findViewById(R.id.iv_regist_password_back);
		nextButton = (Button) findViewById(R.id.bt_password_nextStep);
		
		user = (User) getIntent().getSerializableExtra("userInfo");
		backButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		
		passwordInput.addTextChangedListener(new PasswordWatcher());
		repasswordInput.addTextChangedListener(new PasswordWatcher());
		
		passwordPattern = "^[^\\u4e00-\\u9fa5]{0,}$";
		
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
	
	

	/* 控制上拉界面点击空白时键盘消失 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null) {
			manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
		return super.onTouchEvent(event);
	}
	
}
