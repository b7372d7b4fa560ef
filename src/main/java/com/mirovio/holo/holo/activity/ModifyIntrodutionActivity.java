/*
 * Lets the user edit a profile introduction, and asks through the shared dialog before throwing
 * away unsaved changes. onCreate loads the current user's mobile number and description into
 * fields. onClick compares the edit text with description to decide whether to close the screen,
 * ask for confirmation or save. Saving starts UpdateIntroductionTask, which sends a PUT in the
 * background and then, on the UI thread, copies the new text into the current user and the
 * preferences when the server answers Code 1. The dialog and progressDialog fields are inherited,
 * and dialog must already exist when initDialog runs.
 */
package com.mirovio.holo.holo.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This activity is the click listener for its own buttons and also for the two texts of the
 * confirm dialog, so onClick switches on view ids from both layouts.
 */
public class ModifyIntrodutionActivity extends BaseActivity implements View.OnClickListener {

	/**个人介绍的返回按钮*/
	private ImageView     backButton;
	/**保存按钮*/
	private TextView      saveButton;
	/**个人介绍编辑框*/
	private EditText      introEdit;
	
	/**剩余字数提示*/
	private TextView      wordCountText;
	/**个人简介*/
	private String 		  description;
	
	/**手机号码*/
	private String mobile;
	/**放弃修改和继续编辑的两个文本*/
	private TextView      giveUpText,            cancelText                  ;
	
	/**初始化Dialog*/
	private void initDialog()
	{
		// Looks the ids up on dialog, not on the activity, because the two texts live in the
		// dialog's own views. onCreate calls this right after setContentView.
		giveUpText = ((TextView)dialog.findViewById(R.id.tv_delete_comment_delete_dialog));
		// The dialog's first text gets a new label for this screen. Both texts send their clicks
		// back to onClick below.
		giveUpText.setText("放弃修改");
		cancelText = ((TextView)dialog.findViewById(R.id.tv_cancel_comment_delete_dialog));
		giveUpText.setOnClickListener(this);
		cancelText.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		String introduction;
		
		switch(v.getId())
		{
			case R.id.personal_center_iv_modify_introdution_back:
				//获取输入框里的内容进行比较，查看用户是否做了更改
				introduction = introEdit.getText().toString();
				// An unchanged introduction closes the screen at once. Any edit, even clearing the
				// field, opens the confirm dialog instead.
				if(description.equals(introduction))
				{
					//退出界面
					finish();
					overridePendingTransition(R.anim.anim_from_left_in,R.anim.anim_from_right_out);
				}
				else
				{
					dialog.show();
				}
				break;
			case R.id.personal_center_tv_save_modify_introdution:
				introduction = introEdit.getText().toString();
				// Only non-empty text that differs from description is sent. An empty field or
				// unchanged text just closes the screen, so clearing the field and tapping save
				// leaves the old introduction in place.
				if(introduction != null && !"".equals(introduction) && !description.equals(introduction))
				{
					//进行提交
					//1.显示加载圈圈
					progressDialog = LoadingDialog.showWithText(ModifyIntrodutionActivity.this, "正在修改用户信息", R.style.CustomProgressDialog);
					//2.提交数据
					//1.放入请求参数
					Map<String, String> params = new HashMap<String, String>();
					// description is replaced before the server answers so that handleResponse can
					// store it on Code 1. From this point the back button compares against the
					// text that was sent.
					description = introEdit.getText().toString();
					params.put("UserNumber", mobile);
					// The server gets a name and a value joined by a hyphen. For example, the text
					// "hi" becomes Info = "Introduction-hi".
					params.put("Info", "Introduction"+"-"+description);
					//进行异步的修改请求
					new UpdateIntroductionTask(params, AppConstants.USER_INFO_PATH, ModifyIntrodutionActivity.this).execute(new Void[0]);
				}
				else
				{
					finish();
					overridePendingTransition(R.anim.anim_from_left_in,R.anim.anim_from_right_out);
				}
				break;
			// Closes the dialog first, then leaves the screen with the same slide animation that
			// every exit here uses.
			case R.id.tv_delete_comment_delete_dialog://放弃修改个人介绍界面
				dialog.cancel();
				//退出当前界面
				finish();
				overridePendingTransition(R.anim.anim_from_left_in,R.anim.anim_from_right_out);
				break;
			case R.id.tv_cancel_comment_delete_dialog://继续编辑个人介绍
				dialog.cancel();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏界面的titlebar
		Window window = getWindow();
		// requestFeature has to run before setContentView, because Android refuses window features
		// once content has been added.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_modify_introdution);
		//初始化对话框
		initDialog();
		//初始化控件
		backButton      = (ImageView) findViewById(R.id.personal_center_iv_modify_introdution_back);
		saveButton      = (TextView) findViewById(R.id.personal_center_tv_save_modify_introdution);
		introEdit       = (EditText) findViewById(R.id.personal_center_et_modify_introdution);
		wordCountText = (TextView) findViewById(R.id.tv_left_text_modify_introduction);
		//从应用中获取用户的手机号码
		mobile      = WaoApplication.currentUser.getMobile();
		//从应用中获取用户的介绍信息，并显示在EditText中
		description = WaoApplication.currentUser.getDescription();
		// The field starts with the stored introduction and the cursor moves to its end. This text
		// is the baseline that onClick compares against.
		introEdit.setText(description);
		introEdit.setSelection(introEdit.getText().length());
		introEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable arg0) {
				//显示剩余的字符数（以30个字计）
				//剩余不足10个字时才显示
				int word_count = 30-arg0.length();
				// Counts against a budget of 30 characters and shows the remainder only when it is
				// below 10. For example, 25 characters show 5, 15 characters show nothing, and 32
				// characters show -2, since the length is not capped here.
				if(word_count<10){
					wordCountText.setText(""+word_count);
				}else{
					wordCountText.setText("");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}	
		});
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Umeng analytics times page sessions from paired onResume and onPause calls made in each
		// activity.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	/**
	 * 异步请求类
	 */
	public class UpdateIntroductionTask extends AsyncTask{

		private Map<String, String> params;
		
		private String url = null;
		
		private Context context;
		

		public UpdateIntroductionTask(Map<String, String> params, String url,
				Context context) {
			this.params = params;
			this.url = url;
			this.context = context;
		}
		
		/** 发送请求 */
		protected String sendRequest(Void... params) {
			// 获取返回来的密文字符串
			ApiClient.ApiResponse response = ApiClient.request(context, AppConstants.SERVER_URL+ url, "PUT", "utf-8", this.params);
			// Runs on the background thread. The body string returned here becomes the result
			// passed to onPostExecute.
			return ApiClient.readResponseBody(response);
		}
		
		/** 处理返回数据 */
		protected void handleResponse(String str) {
			// Calls AsyncTask's own onPostExecute, not the override below, so it does not loop
			// back into handleResponse.
			super.onPostExecute(str);
			try {
				// A null body is reported as a network failure. On every path that gets past
				// decoding, the spinner is closed, RESULT_OK is set and the screen
				// finishes, whatever Code the server returned.
				if(str != null){
					// 解码
					JSONObject json = new JSONObject(ResponseDecoder.decode(str));
					//返回1表示修改成功，否则失败
					if (json.getInt("Code") == 1) {
						//----用户修改成功，再将用户修改后的个人介绍保存到全局变量和本地
						//1.保存到全局变量中
						WaoApplication.currentUser.setDescription(description);
						//2.保存到本地文件中
						HoloUtils.putPreferenceValue(ModifyIntrodutionActivity.this, AppConstants.PREF_TYPE_STRING, AppConstants.USER_PREFS, AppConstants.KEY_DESCRIPTION, description, false,0, 0L);
						Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, "修改失败", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(context, "修改失败,请检查网络", Toast.LENGTH_SHORT).show();
				}
				progressDialog.cancel();
				//返回结果码
				ModifyIntrodutionActivity.this.setResult(RESULT_OK);
				//销毁当前的acitivity
				ModifyIntrodutionActivity.this.finish();
				ModifyIntrodutionActivity.this.overridePendingTransition(R.anim.anim_from_left_in,R.anim.anim_from_right_out);
			} catch (Exception e) {
				// An exception thrown before the cancel step, such as unparseable JSON or a
				// missing Code key, closes the loading dialog and reports failure; the screen stays open.
				e.printStackTrace();
				progressDialog.cancel();
				Toast.makeText(context, "修改失败", Toast.LENGTH_SHORT).show();
			}
		}

		
		@Override
		protected Object doInBackground(Object[] params) {
			// execute(new Void[0]) passes a Void array, so this cast holds. The raw AsyncTask type
			// leaves the parameters and the result typed as Object.
			return this.sendRequest((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread, which is why handleResponse can show toasts, close dialogs
			// and call finish.
			this.handleResponse((String) result);
		}

	}
}
