/*
 * Runs the second step of password recovery: it takes a new password twice, checks it, and sends
 * it encrypted to the server with the phone number passed in from ForgetPasswordActivity1. The
 * phone number, read from the "userInfo" User extra, goes into the shared params map once in
 * initView. Each accepted submit then adds NewPassword to the same map before PasswordUpdateTask
 * sends the whole map with PUT. A watcher enables the submit button from the field lengths alone,
 * while the click handler applies the stricter checks. On a reply Code of "1" it returns RESULT_OK
 * with the phone number and finishes, which lets step one close as well.
 */
package com.mirovio.holo.holo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.view.SimpleTextWatcher;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class ForgetPasswordActivity2 extends BaseActivity implements OnClickListener {

	private EditText passwordInput,repeatInput;
	private Button submitButton;
	private ImageView backButton;
	/**
	 * Shared by every submit. Mobile is set once, NewPassword is overwritten on each accepted
	 * click, and PasswordUpdateTask reads the map from its background thread.
	 */
	private Map<String, String> params = new HashMap<String,String>();
	private String passwordPattern;
	private User user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forget_password2);
		//控件初始化
		initView();
		//添加监听
		initListener();
	}

	/**
	 * 控件初始化
	 */
	private void initView() {
		passwordInput = (EditText) findViewById(R.id.et_forget2_input_new_password);
		repeatInput = (EditText) findViewById(R.id.et_forget2_input_repassword);
		backButton = (ImageView) findViewById(R.id.iv_forget2_password_back);
		submitButton = (Button) findViewById(R.id.bt_forget2_nextStep);
		user = new User();
		//getIntent()意图接受本地(type:serializable) 
		user = (User)getIntent().getSerializableExtra("userInfo");
		// The starting intent must carry a User under "userInfo", and ForgetPasswordActivity1
		// sends one with only the mobile set. Without that extra, user is null and this line
		// throws.
		params.put("Mobile", user.getMobile());
	}
	/**
	 * 添加监听
	 */
	private void initListener() {
		backButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		// Each watcher re-checks both fields, so editing either one updates the submit button.
		passwordInput.addTextChangedListener(new PasswordWatcher());
		repeatInput.addTextChangedListener(new PasswordWatcher());
		//用正则表达判断中文
		passwordPattern="^[^\\u4e00-\\u9fa5]{0,}$";
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_forget2_password_back:
			finish();
			break;
		
		case R.id.bt_forget2_nextStep:
			String password=passwordInput.getText().toString();
			//判断是否为中文
			boolean ismatch=password.matches(passwordPattern);
			if(!ismatch){
				Toast.makeText(ForgetPasswordActivity2.this, "请不要输入中文", Toast.LENGTH_SHORT).show();
				return;
			}
			//验证密码合理
			String repassword=repeatInput.getText().toString();
			//加密
			if (validatePasswords(password, repassword)) {
				try {
					// Only the encrypted form is sent. It has to be in the map before the task
					// starts, since doInBackground reads this map.
					params.put("NewPassword", ResponseDecoder.encrypt(password));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The query string is part of the path appended to BASE_URL, and the shared map is
				// the request body.
				new PasswordUpdateTask("user/?password").execute();
			}
			
			break;
		}
	}

	/**
	 * 判断密码强度
	 */
	private boolean validatePasswords(String password, String repassword) {
		// Length is counted after trimming, so "  abcdef" (8 characters, 6 after trimming) is
		// rejected. The untrimmed text is what gets encrypted.
		if ("".equals(password.trim())||password.trim().length()<7) {
			Toast.makeText(this, "密码长度不能小于7位", Toast.LENGTH_LONG).show();
			return false;
		}
		// The repeat is not trimmed. When it is too short, the first field is cleared rather than
		// the repeat.
		if ("".equals(repassword)||repassword.length()<7) {
			Toast.makeText(this, "密码长度不能小于7位", Toast.LENGTH_LONG).show();
			passwordInput.setText("");
			return false;
		}
		// The password is compared with the repeat as entered.
		if (!password.equals(repassword)) {
			Toast.makeText(this, "两次密码不一致", Toast.LENGTH_LONG).show();
			// A mismatch such as "abcdefg" against "abcdefh" clears only the repeat field.
			repeatInput.setText("");
			return false;
		}
		return true;
	}
	
	/**
	 * 子类实现doInBackground（）接口
	 *
	 */
	private class PasswordUpdateTask extends AsyncTask<Void, Void, String>  {

		private String path=null;
		
		public PasswordUpdateTask(String path){
			this.path=path;
		}
		@Override
		protected String doInBackground(Void... params) {
			//返回字符串
			return ApiClient.readResponseBody(ApiClient.request(ForgetPasswordActivity2.this, 
					AppConstants.BASE_URL+path,"PUT","utf-8",ForgetPasswordActivity2.this.params));
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				String temp=ResponseDecoder.decode(result);
				System.out.println("*****temp******" + temp.toString());
				// Only Code "1" counts. Any other Code leaves the screen open with no message, and
				// exceptions are only printed.
				if ("1".equals(HoloJsonParser.getJsonString(temp, "Code"))) {
					Toast.makeText(ForgetPasswordActivity2.this, "密码修改成功", Toast.LENGTH_SHORT).show();
					Intent resultIntent = new Intent();
					resultIntent.putExtra(AppConstants.RESULT_PHONE_KEY, user.getMobile());
					// ForgetPasswordActivity1 closes on this RESULT_OK and passes the phone number
					// on to its own caller.
					setResult(RESULT_OK, resultIntent);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * 子类实现afterTextChanged（）
	 *
	 */
	private class PasswordWatcher extends SimpleTextWatcher{
		@Override
		public void afterTextChanged(Editable s) {
			// Enables on lengths alone: both must be longer than PASSWORD_MIN_LENGTH and equal to
			// each other. Contents are compared only on click.
			boolean isActive=passwordInput.getText().toString().length()>AppConstants.PASSWORD_MIN_LENGTH&&
						repeatInput.getText().toString().length()>AppConstants.PASSWORD_MIN_LENGTH&&
						passwordInput.getText().toString().length()==repeatInput.getText().toString().length();
			submitButton.setEnabled(isActive);
			if (isActive) {
				submitButton.setTextColor(ForgetPasswordActivity2.this.getResources().getColor(R.color.button_text_color_click));
			}else {
				submitButton.setTextColor(ForgetPasswordActivity2.this.getResources().getColor(R.color.button_text_color_unClick));
			}
		}
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Reports the pause to the Umeng analytics agent, paired with the onResume call below.
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	//点击别处关闭键盘
	@Override
	public boolean onTouchEvent(MotionEvent event){
		//获取系统管理器
		InputMethodManager manager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard for touches that no child view consumed.
		if (null!=manager) {
			//关闭软键盘
			manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
		return super.onTouchEvent(event);
	}
}
