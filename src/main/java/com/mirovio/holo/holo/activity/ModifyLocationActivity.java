/*
 * Lets the user set a location in two ways: by scrolling three linked province, city and district
 * wheels, or from an address that LocationServiceHelper pushes. Both ways write into one edit
 * field. The wheels draw on provinces, cityMap and districtMap, which initProvinceData fills, and
 * each scroll rebuilds the lower wheels and the combined position text. Saving sends the field's
 * text with UpdateLocationTask. Only a Code 1 answer copies it into the current user and the
 * preferences and closes the screen with RESULT_OK. The address listener is set through a static
 * call on LocationServiceHelper, so onDestroy clears it.
 */
package com.mirovio.holo.holo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.LocationServiceHelper;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.helper.callback.StringCallback;
import com.mirovio.holo.holo.view.wheel.widget.OnWheelChangedListener;
import com.mirovio.holo.holo.view.wheel.widget.WheelView;
import com.mirovio.holo.holo.view.wheel.widget.adapters.ArrayWheelAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Extends the wheel package's BaseActivity, which supplies the region arrays, the maps and the
 * selected fields used below. It listens both to clicks and to scrolling on all three wheels.
 */
public class ModifyLocationActivity extends com.mirovio.holo.holo.view.wheel.widget.BaseActivity implements View.OnClickListener, OnWheelChangedListener {

	/**省的controller*/
	private WheelView      provinceWheel  ;
	/**市的controller*/
	private WheelView      cityWheel      ;
	/**区的controller*/
	private WheelView      districtWheel  ;
	/**地址选择区*/
	private LinearLayout   chooseAddressLayout;
	/**编辑框*/
	private EditText       positionEdit   ;
	/**返回图标*/
	private ImageView      backButton     ;
	/**修改完后保存*/
	private TextView 	   saveButton     ;
	/**手机号码*/
	private String         mobile         ;
	/**用户位置*/
	private String         position       ;
	/**为true时地址选择框隐藏*/
	private boolean        chooseAddressShown = true  ;

	/**
	* 开启定位服务
	*/
	private void startLocationService(){
		// Starts the service each time the screen is created, then registers the callback. An
		// address that arrives later replaces the field's text, including any wheel choice made in
		// the meantime.
		Intent intent = new Intent();
		intent.setClass(this, LocationServiceHelper.class);
		this.startService(intent);
		//定位结果显示在编辑框中
		LocationServiceHelper.setAddressListener(new StringCallback() {

			@Override
			public void onResult(String result) {
				positionEdit.setText(result);
			}
			
		});
	}
	
	/**
	 * 查找wheelviews
	 */
	private void findWheelViews(){
		//获取三个wheel
		provinceWheel   = (WheelView) findViewById(R.id.id_province);
	    cityWheel       = (WheelView) findViewById(R.id.id_city);
	    districtWheel   = (WheelView)findViewById(R.id.id_district);
	}
	
	/**
	 * 配置wheel listener
	 */
	private void setWheelListeners(){
		// All three wheels share this activity as their listener, so onChanged tells them apart by
		// comparing references.
		provinceWheel.addChangingListener(this);
		cityWheel.addChangingListener(this);
		districtWheel.addChangingListener(this);
	}
	
	/**
	 * 初始化wheelviews
	 */
	private void setupWheels(){
		// The data has to be loaded before the province adapter is built from provinces.
		initProvinceData();
		provinceWheel.setViewAdapter(new ArrayWheelAdapter<String>(this, provinces));
	    //每个wheel显示7个
	    provinceWheel.setVisibleItems(7);
	    cityWheel.setVisibleItems(7);
	    districtWheel.setVisibleItems(7);
	    // Fills the city wheel for the first province, and through it the district wheel, so
	    // selectedProvince, selectedCity and selectedDistrict all hold values before any scroll.
	    updateCityWheel();
	    updateDistrictWheel();
	}
	
	/**
	 * 更新district列表
	 */
	private void updateDistrictWheel(){
		//获取面板状态填充文本信息
		int index = cityWheel.getCurrentItem();
		// Reads the city from cityMap, not from the adapter. For example, a province with cities
		// {A, B} and city index 1 gives B.
		selectedCity = cityMap.get(selectedProvince)[index];
		String[] districts = districtMap.get(selectedCity);
		// A city with no districts gets one blank entry so the wheel and selectedDistrict stay
		// usable. The position text then ends with a trailing space.
		if (districts == null) {
			districts = new String[] {""};
		}
		districtWheel.setViewAdapter(new ArrayWheelAdapter<String>(this, districts));
		// Whenever the city changes, the district wheel goes back to its first entry.
		districtWheel.setCurrentItem(0);
		selectedDistrict = districts[0];
	}
	
	/**
	 * 更新city列表
	 */
	private void updateCityWheel(){
		 int index = provinceWheel.getCurrentItem();
		 // The province index picks the key into cityMap.
		 selectedProvince = provinces[index];
		    
		 String[] cities = cityMap.get(selectedProvince);
		 if (cities == null) {
			 cities = new String[] { "" };
		 }

		 cityWheel.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
		 // The city wheel is always reset to 0, so a new province shows its first city and that
		 // city's first district.
		 cityWheel.setCurrentItem(0);
		    
		 updateDistrictWheel();
	 }
	
	/**
	 * wheel滚动变化时更新选中的地址
	 */
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// Each level refreshes only the levels below it. A province scroll rebuilds city and
		// district, a city scroll rebuilds district, and a district scroll just takes
		// districtMap.get(selectedCity)[newValue].
		if (wheel == provinceWheel) {
			updateCityWheel();
		} else if (wheel == cityWheel) {
			updateDistrictWheel();
		} else if (wheel == districtWheel) {
			selectedDistrict = districtMap.get(selectedCity)[newValue];
		}
		//获取改变后的位置
		positionEdit.setText("");
		position = selectedProvince+" "+selectedCity+" "+selectedDistrict;
		positionEdit.setText(position);
	}
	
	
	@Override
	public void onClick(View v) {
		String location;
		switch(v.getId())
		{
			case R.id.personal_center_iv_modify_location_back:
				// Back closes the screen at once, with no confirmation or slide animation, and any
				// unsaved edit is lost.
				finish();
				break;
			case R.id.personal_center_tv_save_modify_location:
				location = positionEdit.getText().toString();
				// Empty text does nothing: no request is sent and the screen stays open.
				if(location != null && !"".equals(location))
				{
					//提交的位置即保存到本地的位置
					position = location;
					//进行提交
					//1.放入请求参数
					Map<String, String> params = new HashMap<String, String>();
					params.put("UserNumber", mobile);
					// For example, "P C D" is sent as Info = "Position-P C D". This screen uses a
					// literal path instead of the path constant that the other editors use.
					params.put("Info", "Position"+"-"+location);
					//进行异步的修改请求
					new UpdateLocationTask(params, "user/?info", ModifyLocationActivity.this).execute(new Void[0]);
				}
				break;
			case R.id.personal_center_et_modify_location:
				//切换地址选择框的显示与隐藏
				chooseAddressShown = !chooseAddressShown;
				chooseAddressLayout.setVisibility(chooseAddressShown?View.GONE:View.VISIBLE);
				break;
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏界面的titlebar
		Window window = getWindow();
		// requestFeature has to come before setContentView, just as on the other editors.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_modify_location);
		//查找wheel控件
		findWheelViews();
		//设置wheel listener
		setWheelListeners();
		//设置wheel的个性参数
		setupWheels();
		//初始化界面
		positionEdit          = (EditText)   findViewById(R.id.personal_center_et_modify_location);
		backButton            = (ImageView)  findViewById(R.id.personal_center_iv_modify_location_back);
		saveButton            = (TextView)   findViewById(R.id.personal_center_tv_save_modify_location);
		chooseAddressLayout   = (LinearLayout) findViewById(R.id.ll_modify_chooseAddress);
		//设置点击监听
		positionEdit.setOnClickListener(this);
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		// Applies the starting state so the chooser begins hidden, matching chooseAddressShown =
		// true.
		chooseAddressLayout.setVisibility(chooseAddressShown?View.GONE:View.VISIBLE);
		//从应用中获取用户的位置信息
		position = WaoApplication.currentUser.getPosition();
		//获取用户的手机号码
		mobile = WaoApplication.currentUser.getMobile();
		//开启地址获取服务
		startLocationService();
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
		// Clears the static listener before teardown so a late address does not reach the field of
		// a destroyed screen.
		LocationServiceHelper.setAddressListener(null);
		super.onDestroy();
	}
	
	/**
	 * 异步请求类
	 */
	public class UpdateLocationTask extends AsyncTask{

		private Map<String, String> params;
		
		private String url = null;
		
		private Context context;
		

		public UpdateLocationTask(Map<String, String> params, String url,
				Context context) {
			this.params = params;
			this.url = url;
			this.context = context;
		}
		
		/** 发送请求 */
		protected String sendRequest(Void... params) {
			// 获取返回来的密文字符串
			ApiClient.ApiResponse response = ApiClient.request(context, AppConstants.SERVER_URL+ url, "PUT", "utf-8", this.params);
			// The body string becomes onPostExecute's result and is decoded on the UI thread.
			return ApiClient.readResponseBody(response);
		}
		
		/** 处理返回数据 */
		protected void handleResponse(String str) {
			// Only Code 1 stores the position and closes the screen. Any other code leaves the
			// screen open and shows no message; an exception shows a failure message.
			super.onPostExecute(str);
			try {
				// 解码
				JSONObject json = new JSONObject(ResponseDecoder.decode(str));
				// Writes the decoded reply to standard output.
				System.out.println("****获取回来的字符串--modifyUserInfo****"+json.toString());
				//返回1表示修改成功
				if (json.getInt("Code") == 1) {
					Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
					//将修改后的信息保存到全局变量中
					WaoApplication.currentUser.setPosition(position);
					//将修改后的信息保存到本地文件中
					HoloUtils.putPreferenceValue(
							ModifyLocationActivity.this, 
							AppConstants.PREF_TYPE_STRING, 
							AppConstants.USER_PREFS, 
							AppConstants.KEY_POSITION, 
							position, 
							false, 
							0, 
							0L
					);
					//返回结果码
					ModifyLocationActivity.this.setResult(RESULT_OK);
					//销毁当前的acitivity
					ModifyLocationActivity.this.finish();
				}
			} catch (Exception e) {
				// Decoding errors, parse errors and replies without Code end here. This screen has
				// no loading dialog, so only a toast is shown and the screen stays open.
				e.printStackTrace();
				Toast.makeText(context, "修改失败", Toast.LENGTH_SHORT).show();
			}
			
		}

		
		@Override
		protected Object doInBackground(Object[]  params) {
			// The Void array from execute makes this cast hold under the raw AsyncTask type.
			return this.sendRequest((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object  result) {
			// Runs on the UI thread, so the toasts and finish call in handleResponse are allowed.
			this.handleResponse((String) result);
		}

	}
}
