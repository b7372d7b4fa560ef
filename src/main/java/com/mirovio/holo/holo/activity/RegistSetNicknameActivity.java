/*
 * Collects the nickname, gender and address for a new account, then posts the registration.
 * onCreate builds a three-level province/city/district wheel picker, and each change writes a
 * space-joined address into the address field. A location service may overwrite that field with
 * its own result. Text watchers and the protocol checkbox call updateButtonState, so the finish
 * button is enabled only when there is a nickname, an address and a checked agreement. Finish
 * fills the User received from the previous screen, builds the request map and runs RegisterTask,
 * whose decrypted response decides whether to finish with RESULT_OK and an Intent.
 */
package com.mirovio.holo.holo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.mirovio.holo.holo.Logger;
import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.bean.User;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.LocationServiceHelper;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.helper.callback.StringCallback;
import com.mirovio.holo.holo.view.SimpleTextWatcher;
import com.mirovio.holo.holo.view.wheel.widget.BaseActivity;
import com.mirovio.holo.holo.view.wheel.widget.OnWheelChangedListener;
import com.mirovio.holo.holo.view.wheel.widget.WheelView;
import com.mirovio.holo.holo.view.wheel.widget.adapters.ArrayWheelAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegistSetNicknameActivity extends BaseActivity implements View.OnClickListener, OnWheelChangedListener{

	private EditText usernameInput;
	private RadioGroup genderGroup;
	private EditText addressInput;
	private Button finishButton;
	private ImageView backButton;
	private CheckBox protocolCheckBox;
	private LinearLayout addressLayout;		//三级联动布局
	private User user;
	private Map<String, String> requestParams;
	private WheelView provinceWheel;
	private WheelView cityWheel;
	private WheelView districtWheel;
	/**
	 * Starts true so the first click on the address field shows the picker; onClick flips it after
	 * each use, so clicks alternate between showing and hiding.
	 */
	private boolean showAddressPicker = true;       //判断三级联动布局的显示隐藏
	

	/* 按钮及输入框点击监听，完成时添加用户信息到userInfo */
	@Override
	public void onClick(View v) {
		
		// A fresh map per click, so keys from an earlier attempt never carry over into the next
		// request.
		requestParams = new HashMap<String, String>();
		switch (v.getId()) {
		case R.id.iv_regist_setNick_back:	//返回按钮
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.et_regist_nickname_address:	//所在地输入框
			addressLayout.setVisibility(showAddressPicker ? View.VISIBLE : View.GONE);
			showAddressPicker = showAddressPicker ? false : true;		//联动菜单消失、显示之间切换
			
			addressInput.setText("");	
			// Joins the three current selections with single spaces, e.g. P, C and D give "P C D";
			// an empty district leaves a trailing space, "P C ".
			addressInput.setText(selectedProvince+" "+selectedCity+" "+selectedDistrict);
			break;
		case R.id.bt_finish:			//完成按钮
			if(ApiClient.isNetworkAvailable(this)){
				String userNickname=usernameInput.getText().toString();
		    	int gender;
		    	// Female maps to 1; any other state, including no button checked, maps to 2.
		    	if(genderGroup.getCheckedRadioButtonId() == R.id.regist_rb_female){		//获取性别
		    		gender=1;
		    	}else{
		    		gender=2;
		    	}
				String address = addressInput.getText().toString();
				user.setNickName(userNickname);
				user.setGender(gender);
				user.setPosition(address);
				
				requestParams.put("Mobile", user.getMobile());
				try {
					// If encryption throws, the Password key is simply absent and the request is
					// still sent without it.
					requestParams.put("Password",   ResponseDecoder.encryptDes(user.getPassword()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				requestParams.put("Gender", user.getGender()+"");
				requestParams.put("AccountType", "1");
				requestParams.put("NickName", user.getNickName());
				requestParams.put("Position", user.getPosition());
				// 日志中不输出密码
				Map<String, String> logParams = new HashMap<String, String>(requestParams);
				logParams.remove("Password");
				Logger.info("TAG", "用户注册的Map--->" + logParams.toString());
				// The task keeps this map; the next click builds a new one rather than changing
				// it.
				new RegisterTask(requestParams,AppConstants.userApiPrefix,"POST").execute();
			}else{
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
		requestWindowFeature(Window.FEATURE_NO_TITLE);								//去掉标题
		setContentView(R.layout.activity_regist_nickname);
		/* 初始化联动菜单 */
		findViews();
		setWheelListener();
		setUpViews();
		initViews();
		
		backButton.setOnClickListener(this);
		finishButton.setOnClickListener(this);
		usernameInput.addTextChangedListener(new InputWatcher());
		addressInput.addTextChangedListener(new InputWatcher());
		addressInput.setOnClickListener(this);
		
		
		// The service's address callback may replace whatever the wheels wrote into the address
		// field.
		startLocationService();		//打开定位以获取当前位置的地址
		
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

	@Override
	protected void onDestroy() {
		// Clears the static listener so the location callback can no longer write into this
		// activity's views after it is destroyed.
		LocationServiceHelper.setAddressListener(null);
		super.onDestroy();
	}



	/**
	 * 开启定位服务
	 */
	private void startLocationService() {
		Intent intent = new Intent();
		intent.setClass(this, LocationServiceHelper.class);
		startService(intent);
		// Setting the text fires InputWatcher, so a located address can help enable the finish
		// button.
		LocationServiceHelper.setAddressListener(new StringCallback() {
			@Override
			public void onResult(String result) {
				addressInput.setText(result);
			}
		});
	}





	/**
	 * 初始化控件
	 */
	private void initViews() {
		user = new User();
		usernameInput = (EditText) findViewById(R.id.et_regist_input_username);
		addressInput = (EditText) findViewById(R.id.et_regist_nickname_address);
		genderGroup = (RadioGroup) findViewById(R.id.regist_rg_sex);
		finishButton = (Button) findViewById(R.id.bt_finish);
		backButton = (ImageView) findViewById(R.id.iv_regist_setNick_back);
		addressLayout = (LinearLayout) findViewById(R.id.ll_regist_chooseAddress);
		
		//取的上个界面传过来的user对象
		user = (User) getIntent().getSerializableExtra("userInfo");
		/* 同意协议checkBox */
		protocolCheckBox = (CheckBox) findViewById(R.id.chk_regist_user_protocol);
		// Without a LinkMovementMethod the ClickableSpan below would not receive taps.
		protocolCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
		
		SpannableStringBuilder style = new SpannableStringBuilder("我已阅读并同意《示例公司用户协议》");
		// The span runs from the index of 《 to one past the index of 》, so both brackets and the
		// title between them are clickable; the end index is exclusive, hence the +1.
		style.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(RegistSetNicknameActivity.this,PersonalSetProtocolDeclaration.class);
				intent.putExtra("protocalType", "protocalTypeUser");
				startActivity(intent);
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
				// Only the color is set and super is not called, so the span skips the default
				// link color and underline.
				ds.setColor(ContextCompat.getColor(RegistSetNicknameActivity.this, R.color.textView_color_orange3));
			};
		}, "我已阅读并同意《示例公司用户协议》".indexOf("《"),
				"我已阅读并同意《示例公司用户协议》".lastIndexOf("》") + 1,
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		protocolCheckBox.setText(style);
		protocolCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking or unchecking re-evaluates the same conditions as the text
						// watchers.
						updateButtonState();
					}
				});
		addressInput.setOnClickListener(this);
		
	}
	
	/**
	 *  内部类
	 */
	private class InputWatcher extends SimpleTextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			updateButtonState();
		}
	}
	
	/* 输入是否满足条件 */
	private void updateButtonState() {
		
		
		boolean canfinish = false;
		// Only emptiness is tested, so a nickname made of spaces counts as filled.
		if (!"".equals(usernameInput.getText().toString())
				&& !"".equals(addressInput.getText().toString()))
			canfinish = true;
		else
			canfinish = false;

		/* 协议是否选中 */
		boolean isSelected = protocolCheckBox.isChecked();
		
		/* 完成按钮是否可用 */
		if (canfinish && isSelected) {
			finishButton.setEnabled(true);
			finishButton.setTextColor(getResources().getColor(
					R.color.button_text_color_click));
		} else {
			finishButton.setEnabled(false);
			finishButton.setTextColor(getResources().getColor(
					R.color.button_text_color_unClick));
		}
	}
	
	/**
	 * 异步提交数据
	 */
	private  class RegisterTask extends AsyncTask<Void , Void, String> {
		
		private Map<String, String> params;
		private String action = null;
		private String method = null;
		
		public RegisterTask(Map<String, String> params,String action, String method) {
			this.params = params;
			this.action = action;
			this.method = method;
		}
		
		@Override
		protected String doInBackground(Void... arg) {
			// Runs off the UI thread; the full URL is the server base plus the action, here the
			// user API prefix.
			String result = ApiClient.readResponseBody(ApiClient.request(RegistSetNicknameActivity.this, AppConstants.serverBaseUrl + action, method, "utf-8",
					params));
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				String decResult;
				// Any exception here, such as a null body, failed decryption, bad JSON or a
				// missing Code key, falls to the catch and shows the same failure toast.
				decResult = ResponseDecoder.decryptDes(result);
				Logger.info("TAG", "从网络获取数据解密之后----->"+decResult);
				JSONObject jsonObj = new JSONObject(decResult);
				int resultCode = jsonObj.getInt("Code");
				if (resultCode == 1) {
					Toast.makeText(RegistSetNicknameActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					// Passing a non-null Intent matters: the password screen forwards the result
					// and finishes only when data is not null.
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Toast.makeText(RegistSetNicknameActivity.this, "注册失败，请稍后重试", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(RegistSetNicknameActivity.this, "注册失败，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/* 找到控件 */
	private void findViews(){
		provinceWheel = (WheelView) findViewById(R.id.id_province);
		cityWheel = (WheelView) findViewById(R.id.id_city);
		districtWheel = (WheelView) findViewById(R.id.id_district);
	}
	
	/* 添加省、市、区的内容改变监听 */
	private void setWheelListener(){
		provinceWheel.addChangingListener(this);
		cityWheel.addChangingListener(this);
		districtWheel.addChangingListener(this);
	}
	
	/* 绑定adapter */
	private void setUpViews(){
		initProvinceData();
		// initProvinceData must run first, since provinces backs this adapter and updateCityWheel
		// indexes into it.
		provinceWheel.setViewAdapter(new ArrayWheelAdapter<String>(this,provinces));
		provinceWheel.setVisibleItems(7);
		cityWheel.setVisibleItems(7);
		districtWheel.setVisibleItems(7);
		
		// Fills the city and district wheels for the current province and sets selectedProvince,
		// selectedCity and selectedDistrict, which the address click later joins.
		updateCityWheel();
		updateDistrictWheel();
	}
	
	/* 更新区 */
	private void updateDistrictWheel() {
		// Relies on selectedProvince being current and on the city wheel's index, so it must run
		// after updateCityWheel has set both.
		selectedCity = cityMap.get(selectedProvince)[cityWheel.getCurrentItem()];

		String districts[] = districtMap.get(selectedCity);
		if(districts == null){
			// A one-entry empty list keeps index 0 valid, so selectedDistrict becomes an empty
			// string for cities without districts.
			districts = new String[]{""};
		}
		districtWheel.setViewAdapter(new ArrayWheelAdapter<String>(this, districts));
		// Resetting to the first district keeps the stored selection aligned with what the wheel
		// shows.
		districtWheel.setCurrentItem(0);
		selectedDistrict = districts[0];
	}



	/* 更新市 */
	private void updateCityWheel() {
		int localProvince = provinceWheel.getCurrentItem();
		selectedProvince = provinces[localProvince];
		String[] citylist = cityMap.get(selectedProvince);
		if(citylist == null ){
			citylist = new String[]{""};
		}
		cityWheel.setViewAdapter(new ArrayWheelAdapter<String>(this, citylist));
		// Any province change resets the city to the first entry before the district wheel is
		// rebuilt from it.
		cityWheel.setCurrentItem(0);
		updateDistrictWheel();
	}



	/* 当联动菜单内容改变时的响应 */
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// Changes cascade downward: province rebuilds city and district, city rebuilds district,
		// and district only updates its own selection.
		if(wheel == provinceWheel){
			updateCityWheel();
		}else if(wheel == cityWheel){
			updateDistrictWheel();
		}else if(wheel == districtWheel){
			selectedDistrict =	districtMap.get(selectedCity)[newValue];
		}
		addressInput.setText("");	
		// Every wheel move rewrites the address field, which also re-runs InputWatcher.
		addressInput.setText(selectedProvince+" "+selectedCity+" "+selectedDistrict);
	}
	
	

	/* 控制上拉界面点击空白时键盘消失 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity's onTouchEvent receives only touches that no child view consumed, so this
		// hides the keyboard for taps on blank areas.
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null) {
			manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
		return super.onTouchEvent(event);
	}
	
	
}
