/*
 * Runs the first step of password recovery: it checks that a phone number is known to the server,
 * asks the server to text a code, and then sends that code back for checking. Button clicks post
 * messages to a main-thread Handler, whose callback starts a ServerRequestTask. The string passed
 * to execute picks which branch of onPostExecute reads the reply, and an accepted existence check
 * chains a second task that requests the SMS and starts a one-minute countdown. The phoneNumber
 * field, set when the get-code button passes validation, is reused for the code check and for the
 * result handed back. A correct code opens ForgetPasswordActivity2 with request code 700, and an
 * OK result from it closes this screen too, returning the phone number.
 */
package com.mirovio.holo.holo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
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

import org.json.JSONObject;

public class ForgetPasswordActivity1 extends BaseActivity implements OnClickListener {

	private EditText phoneInput,codeInput;
	private Button getCodeButton,nextButton;
	private ImageView backButton;
	private CodeCountDownTimer timer;
	private User user;
	private Handler handler;
	/**
	 * Set from the phone field only on a get-code click that passes validatePhone. The code check
	 * and onActivityResult read it, so a number typed later without pressing get-code again is not
	 * the one sent.
	 */
	private String phoneNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forget_password1);
		initView();
		initListener();
		//实例化倒计时，每秒更新，初始化一分钟
		timer=new CodeCountDownTimer(1*60*1000, 1*1000);
		// Created here on the UI thread, so it posts to the main looper and RequestMessageHandler
		// runs there, where starting an AsyncTask is allowed.
		handler= new Handler(new RequestMessageHandler());
	}
	/**
	 * 控件初始化
	 */
	private void initView() {
		phoneInput = (EditText) findViewById(R.id.et_forget1_input_phone);
		codeInput = (EditText) findViewById(R.id.et_forget1_input_code);
		backButton = (ImageView) findViewById(R.id.iv_forget1_getNumber_back);
		getCodeButton = (Button) findViewById(R.id.bt_forget1_getCode);
		nextButton = (Button) findViewById(R.id.bt_forget1_nextStep);
	}
	/**
	 * 添加监听
	 */
	private void initListener() {
		// Each field gets its own watcher, but each watcher reads both fields, so typing in either
		// one re-evaluates the next button.
		phoneInput.addTextChangedListener(new PhoneCodeWatcher());
		codeInput.addTextChangedListener(new PhoneCodeWatcher());
		backButton.setOnClickListener(this);
		getCodeButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		// Only its mobile is ever set, on a successful code check, before it is passed to
		// ForgetPasswordActivity2.
		user = new User();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_forget1_getNumber_back:
			finish();
			break;
		case R.id.bt_forget1_getCode:
			phoneNumber=phoneInput.getText().toString();
			// A number that fails validation shows a toast and stops here. Otherwise the number
			// travels to the handler as the message's obj.
			if (validatePhone(phoneNumber)) {
				Message message=handler.obtainMessage(1,phoneNumber);
				message.sendToTarget();
			}
			break;
		case R.id.bt_forget1_nextStep:
			// There is no length check here, because the watcher enables this button only when
			// both fields have their full lengths. The handler pairs this code with the stored
			// phoneNumber, not with the current phone field.
			Message message2=handler.obtainMessage(2,codeInput.getText().toString());
			message2.sendToTarget();
			break;
		}
	}
	
	/**
	 * 判断手机号
	 */
	private boolean validatePhone(String phone) {
		// Null, or any length other than PHONE_LENGTH, fails. Digits and format are not checked.
		if (phone == null||phone.length()!=AppConstants.PHONE_LENGTH) {
			Toast.makeText(this, getString(R.string.input_number_right), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	/**
	 * 子类实现handleMessage（）接口回掉
	 *
	 */
	private class RequestMessageHandler implements Callback{
		/**
		 * Each message gets its own map, so a request still running never shares its
		 * parameters with a later one.
		 */
		Map<String,String> params = new HashMap<String,String>();
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				params = new HashMap<String,String>();
				params.put("mobile", (String) msg.obj);
				// The tag "isExist" routes the reply to the first branch of onPostExecute.
				new ServerRequestTask(params, AppConstants.CHECK_EXIST_PATH, "POST").execute("isExist");
				break;

			case 2:
				params = new HashMap<String,String>();
				params.put("Mobile", phoneNumber);
				params.put("Code", (String) msg.obj);
				// Uses the same sms path as the code request, but with PUT and the code. The reply
				// is handled under the "next" tag.
				new ServerRequestTask(params, "sms", "PUT").execute("next");
				break;
			}
			return false;
		}
		
	}
	
	/**
	 * 子类实现doInBackground（）接口回掉
	 *
	 */
	private class ServerRequestTask extends AsyncTask<String, Void, String>  {

		/**
		 * There is one map per request. onPostExecute reassigns it only to build the follow-up SMS
		 * request.
		 */
		private Map<String, String> params;
		private String action=null;
		private String tag = null;
		private String method = null;
		
		public ServerRequestTask(Map<String, String> params,String action,String method){
			this.params=params;
			this.action=action;
			this.method=method;
		}
		@Override
		protected String doInBackground(String... params) {
			// The varargs params here shadow the field. The routing tag comes from them, while the
			// request body comes from this.params, and onPostExecute on the UI thread reads the
			// tag.
			tag = params[0];
			//返回字符串
			return ApiClient.readResponseBody(ApiClient.request(ForgetPasswordActivity1.this, 
					AppConstants.BASE_URL+action,method,"utf-8",this.params));
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Any decode or JSON failure is printed and a short message is shown to the user.
			try {
				String temp=ResponseDecoder.decode(result);
				//检测当前手机号是否注册
				if("isExist".equals(tag)){
					JSONObject json= new JSONObject(temp);
					// Code is read as a double and compared exactly with 5.1 and 5.2. Any other
					// number ends silently, and a non-numeric Code throws into the catch below.
					if(json.getDouble("Code")==5.1){
						//验证码
						params = new HashMap<String,String>();
						// Chains a second task from this callback. Its reply comes back to this
						// same method under the "getCode" tag.
						params.put("Mobile", phoneNumber);
						//请求服务器生成验证码
						new ServerRequestTask(params, "sms", "POST").execute("getCode");
						//倒计时
						getCodeButton.setEnabled(false);
						getCodeButton.setBackgroundColor(Color.GRAY);
						// The countdown starts as soon as the SMS request is sent, not when it is
						// answered. The button stays disabled until CodeCountDownTimer.onFinish
						// re-enables it.
						timer.start();
					}else if(json.getDouble("Code")==5.2){
						Toast.makeText(ForgetPasswordActivity1.this, getString(R.string.number_not_exist),
								Toast.LENGTH_SHORT).show();
					}
				}else if("getCode".equals(tag)){
					// Here and under "next", Code is read as a string and only "1" counts as
					// success. A failed SMS request shows nothing.
					if("1".equals(HoloJsonParser.getJsonString(temp, "Code"))){
						Toast.makeText(ForgetPasswordActivity1.this, ForgetPasswordActivity1.this.getString(R.string.message_has_sent), Toast.LENGTH_SHORT).show();
					}
				}else if("next".equals(tag)){
					if("1".equals(HoloJsonParser.getJsonString(temp, "Code"))){
						user.setMobile(phoneNumber);
						Intent intent=new Intent(ForgetPasswordActivity1.this, ForgetPasswordActivity2.class);
						intent.putExtra("userInfo",user);
						// 700 is the request code onActivityResult waits for.
						startActivityForResult(intent,700);
					}else {
						// Any Code other than "1", not only a wrong code, lands here.
						Toast.makeText(ForgetPasswordActivity1.this, "验证码错误", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(ForgetPasswordActivity1.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		}

	}
	/**监听重置密码界面的返回值
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from step two closes this screen. Backing out of step two returns here
		// with the form still filled.
		if (requestCode==700&&resultCode==RESULT_OK) {
			Intent intent=new Intent();
			//返回手机号
			intent.putExtra(AppConstants.RESULT_PHONE_KEY, phoneNumber);
			// Passes back phoneNumber, the number the code was checked against, to whatever
			// started this screen.
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	/**
	 * 子类实现afterTextChanged（）接口回掉
	 *
	 */
	private class PhoneCodeWatcher extends SimpleTextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
			// Both fields must match their lengths exactly. For example, a phone number one digit
			// short keeps the button disabled even with a full code.
			boolean isFinish=phoneInput.getText().toString().length() == AppConstants.PHONE_LENGTH
					&&codeInput.getText().toString().length()==AppConstants.CODE_LENGTH;
			//改变按键的可用状态
			nextButton.setEnabled(isFinish);
			//改变按键颜色
			if (isFinish) {
				nextButton.setTextColor(getResources().getColor(R.color.button_text_color_click));
			}else {
				nextButton.setTextColor(getResources().getColor(R.color.button_text_color_unClick));
			}
			
		}
		
	}
	/**
	 * 倒计时
	 *
	 */
	private class CodeCountDownTimer extends CountDownTimer{

		public CodeCountDownTimer(long millisInFuture, long countDownInterval){
			// Built with 60,000 ms and a 1,000 ms interval, so it ticks about once a second for a
			// minute.
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
			//验证码获取可用
			getCodeButton.setText("重新发送");
			// Restores the button so that a new code can be requested.
			getCodeButton.setEnabled(true);
			getCodeButton.setBackgroundResource(R.color.bt_getCode_bg);
		}
		/**
		 * Shows whole seconds left by integer division. For example, 42,700 ms remaining shows "42
		 * s".
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			//倒计时
			getCodeButton.setText(millisUntilFinished/1000+" s");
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
	/**
	 * 点击别处关闭键盘
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		//获取系统管理器
		InputMethodManager manager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Activity.onTouchEvent only receives touches that no view consumed, so taps on empty
		// space hide the keyboard.
		if (null!=manager) {
			//关闭软键盘
			manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
		return super.onTouchEvent(event);
	}
}
