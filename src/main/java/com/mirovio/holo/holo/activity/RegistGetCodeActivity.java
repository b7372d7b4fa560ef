/*
 * Runs the first registration step: checking a phone number, having a verification code sent, and
 * checking that code before moving on to password setup. Button clicks post messages to a Handler.
 * Its callback starts RegistRequestTask with an action name: "isExist", "getCode" or "next".
 * onPostExecute branches on that name, and a successful "isExist" chains straight into a "getCode"
 * request and a 60-second resend countdown. A verified code opens RegistSetPasswordActivity. When
 * that screen returns OK, this activity passes the phone number back to its own caller.
 */
package com.mirovio.holo.holo.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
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
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.view.SimpleTextWatcher;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegistGetCodeActivity extends BaseActivity implements View.OnClickListener {
	private Handler handler;
	private ImageView backImage;
	private EditText phoneInput, codeInput;
	private Button getCodeButton,nextButton;
	private String phone;
	private User user;
	private CodeCountDownTimer countDownTimer;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_regist_number);

		phoneInput = (EditText) findViewById(R.id.et_regist_input_phone);
		codeInput = (EditText) findViewById(R.id.et_regist_input_code);
		backImage = (ImageView) findViewById(R.id.iv_regist_getNumber_back);
		getCodeButton = (Button)findViewById(R.id.bt_getCode);
		nextButton = (Button) findViewById(R.id.bt_nextStep);

		codeInput.addTextChangedListener(new CodeTextWatcher());
		backImage.setOnClickListener(this);
		getCodeButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);

		user = new User();
		// 60 000 ms total with a tick every 1 000 ms drives the resend label on the get-code
		// button.
		countDownTimer = new CodeCountDownTimer(60000, 1000);
		// Created on the main thread, so the callback and the tasks it starts run there.
		handler = new Handler(new RegistMessageCallback());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 750 matches the request code used when the password screen is started. The activity
		// finishes whatever that screen returns, but only a RESULT_OK sends the phone number back.
		if (requestCode == 750) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent();
				intent.putExtra(AppConstants.RESULT_MOBILE, phone);
				setResult(RESULT_OK, intent);
			}
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_regist_getNumber_back:
				finish();
				break;
			case R.id.bt_getCode:
				if (!ApiClient.isNetworkAvailable(this)){
					Toast.makeText(this,"\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc",Toast.LENGTH_SHORT).show();
					break;
				}
				// Disabled before validation so repeated taps cannot start parallel checks. Every
				// failure path below and in onPostExecute turns it back on.
				getCodeButton.setEnabled(false);
				phone = phoneInput.getText().toString();
				if (isValidPhone(phone))
					handler.obtainMessage(1, phone).sendToTarget();
				else
					getCodeButton.setEnabled(true);
				break;
			case R.id.bt_nextStep:
				if (!ApiClient.isNetworkAvailable(this)){
					Toast.makeText(this,"\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc",Toast.LENGTH_SHORT).show();
					break;
				}
				// An empty code sends nothing; the next button itself is only enabled at full code
				// length by CodeTextWatcher.
				if (!"".equals(codeInput.getText().toString()))
					handler.obtainMessage(2, codeInput.getText().toString()).sendToTarget();
				break;
		}
	}

	private boolean isValidPhone(String phone) {
		// Only the length is checked against PHONE_LENGTH; the characters themselves are not
		// validated here.
		if (phone == null || phone.length() != AppConstants.PHONE_LENGTH){
			Toast.makeText(this,"请正确输入手机号",Toast.LENGTH_SHORT).show();
			return false;}
		return true;
	}

	private class CodeTextWatcher extends SimpleTextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			// Example: if CODE_LENGTH were 6, typing the sixth digit enables the next button and
			// switches it to the clickable text colour, and deleting one digit reverts both.
			boolean b = codeInput.getText().toString().length() == AppConstants.CODE_LENGTH;
			nextButton.setEnabled(b);
			if (b) {
				nextButton.setTextColor(android.support.v4.content.ContextCompat.getColor(
						RegistGetCodeActivity.this, R.color.button_text_color_click));
			} else {
				nextButton.setTextColor(android.support.v4.content.ContextCompat.getColor(
						RegistGetCodeActivity.this, R.color.button_text_color_unClick));
			}
		}
	}

	private class CodeCountDownTimer extends CountDownTimer{
		public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			getCodeButton.setText("重新发送");
			getCodeButton.setEnabled(true);
			// Re-enables both buttons when the countdown runs out, so the user can request a new
			// code or retry the next step.
			nextButton.setEnabled(true);
			getCodeButton.setBackgroundResource(R.color.bt_getCode_bg);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction: 45 300 ms left shows "45 s".
			getCodeButton.setText(millisUntilFinished / 1000 + " s");
		}
	}

	private class RegistRequestTask extends AsyncTask<String, Void, String> {
		private Map<String, String> params;
		private String path = null;
		private String action = null;
		private String httpMethod = null;

		public RegistRequestTask(Map<String, String> params, String path, String httpMethod) {
            this.params = params;
            this.path = path;
			this.httpMethod = httpMethod;
        }

		@Override
		protected String doInBackground(String... actions) {
			// Stored so onPostExecute, which only receives the raw body, knows which response it
			// is handling.
			action = actions[0];//isExist, getCode, or next
			ApiClient.ApiResponse response = ApiClient.request(RegistGetCodeActivity.this,
					AppConstants.BASE_URL + path, httpMethod, "utf-8", params);
			return ApiClient.readResponseBody(response);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// A null body is treated as a network failure, and the get-code button is re-enabled
			// so the user can retry.
			if (s == null) {
				Toast.makeText(RegistGetCodeActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
				getCodeButton.setEnabled(true);
				return;
			}
			try {
				String str = ResponseDecoder.decode(s);
				if ("isExist".equals(action)) {
					//验证手机号是否已经注册
					JSONObject jsonResponse = new JSONObject(str);
					// Only 5.2 moves on to sending the code. 5.1 shows the number_exist_login
					// message, and any other code just re-enables the button.
					if (jsonResponse.getDouble("Code") == 5.1) {
						Toast.makeText(RegistGetCodeActivity.this,
								getString(R.string.number_exist_login), Toast.LENGTH_SHORT).show();
						getCodeButton.setEnabled(true);
					} else if (jsonResponse.getDouble("Code") == 5.2) {
						// The finished check task's own map is cleared and reused for the code
						// request, with the key "Mobile" instead of "mobile".
						params.clear();
						params.put("Mobile", phone);
						new RegistRequestTask(params, AppConstants.REGIST_PATH, "POST")
								.execute("getCode");
						//开始记时
						getCodeButton.setBackgroundColor(Color.GRAY);
						// The countdown starts as soon as the code request is issued, before its
						// response arrives.
						countDownTimer.start();
					} else {
						getCodeButton.setEnabled(true);
					}
				} else if ("getCode".equals(action)) {
					//发送验证码
					if ("1".equals(HoloJsonParser.getJsonString(str, "Code")))
						Toast.makeText(RegistGetCodeActivity.this,
								getString(R.string.message_has_sent), Toast.LENGTH_SHORT).show();
				} else if ("next".equals(action)) {
					//验证验证码是否正确
					if ("1".equals(HoloJsonParser.getJsonString(str, "Code"))) {
						// The verified phone goes into the User object passed as the "userInfo"
						// extra to the password screen.
						user.setMobile(phone);
						Intent intent = new Intent(
								RegistGetCodeActivity.this, RegistSetPasswordActivity.class);
						intent.putExtra("userInfo", user);
						startActivityForResult(intent, 750);
					} else {
						Toast.makeText(RegistGetCodeActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				// Decode or JSON errors also re-enable the get-code button, so a malformed reply
				// does not leave it stuck.
				getCodeButton.setEnabled(true);
				e.printStackTrace();
			}
		}

    }
	private class RegistMessageCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			// Each message gets a fresh map that the started task owns.
			Map<String, String> params = new HashMap<String, String>();
			switch (msg.what) {
				case 1:
					//验证手机号是否已经注册
					params.put("mobile", (String) msg.obj);
					new RegistRequestTask(params, AppConstants.CHECK_MOBILE_PATH, "POST")
							.execute("isExist");
					break;
				case 2:
					//验证验证码是否正确
					params.put("Mobile", phone);
					params.put("Code", (String) msg.obj);
					// Code verification goes to the same REGIST_PATH as the code request, but with
					// PUT instead of POST.
					new RegistRequestTask(params, AppConstants.REGIST_PATH, "PUT")
							.execute("next");
					break;
			}
			// Returning false also lets the Handler's own handleMessage run after this callback.
			return false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Umeng analytics pause/resume calls keep session tracking in step with the activity's
		// lifecycle.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops pending ticks from updating the buttons after the activity is
		// destroyed.
		countDownTimer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no view consumes reach here and hide the soft keyboard.
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
		}
		return super.onTouchEvent(event);
	}
}
