/*
 * Lets the user change a nickname with a compare-then-confirm flow. Leaving with an edited name
 * opens the shared dialog, and saving an edited name sends it to the server. onCreate caches the
 * current user's mobile number and nickname. onClick puts the field's text into newNickName, and
 * UpdateNickNameTask reads it after the PUT returns to copy it into the current user and the
 * preferences on Code 1. Both onClick and the task use the inherited dialog and progressDialog.
 */
package com.mirovio.holo.holo.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class ModifyNickNameActivity extends BaseActivity implements View.OnClickListener {

	/**返回图标*/
	private ImageView     backButton        ;
	/**昵称输入框*/
	private EditText      nickNameEdit      ;
	/**保存按钮*/
	private TextView      saveButton        ;
	
	/**保存之前的昵称*/
	private String        nickName          ;
	/**编辑框中的昵称*/
	private String        newNickName       ;
	/**手机号码*/
	private String        mobile            ;
	/**放弃修改和继续编辑的两个文本*/
	private TextView      giveUpText,            cancelText                  ;
	
	/**初始化Dialog*/
	private void initDialog()
	{
		// The ids belong to the dialog's own views, so dialog must already exist when onCreate
		// calls this.
		giveUpText = ((TextView)dialog.findViewById(R.id.tv_delete_comment_delete_dialog));
		giveUpText.setText("放弃修改");
		cancelText = ((TextView)dialog.findViewById(R.id.tv_cancel_comment_delete_dialog));
		giveUpText.setOnClickListener(this);
		cancelText.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
	
		switch(v.getId())
		{
			case R.id.personal_center_iv_modify_nickName_back:
				newNickName = nickNameEdit.getText().toString();
				// Any difference from the saved name opens the confirm dialog. When nickName is
				// null this equals is always false, so even an untouched field counts as changed.
				if(!newNickName.equals(nickName))
				{
					dialog.show();
				}
				else
				{
					//退出界面
					finish();
					overridePendingTransition(R.anim.anim_from_left_in,R.anim.anim_from_right_out);
				}
				break;
			case R.id.personal_center_tv_save_modify_nickName:
				//保存修改
				newNickName = nickNameEdit.getText().toString();
				// There is no empty check here, so clearing the field and saving sends Info =
				// "NickName-".
				if(!newNickName.equals(nickName))
				{
					//将修改的昵称信息发送到服务器，提交成功则在本地个保存一份
					//1.组装参数
					Map<String, String> params = new HashMap<String, String>();
					params.put("UserNumber", mobile);
					params.put("Info", "NickName"+"-"+newNickName);
					//显示加载圈圈
					progressDialog = LoadingDialog.showWithText(ModifyNickNameActivity.this, "正在修改用户信息", R.style.CustomProgressDialog);
					//2.异步请求
					new UpdateNickNameTask(params, AppConstants.USER_INFO_PATH, ModifyNickNameActivity.this).execute(new Void[0]);
				}
				else
				{
					//退出界面
					finish();
					overridePendingTransition(R.anim.anim_from_left_in,R.anim.anim_from_right_out);
				}
				break;
			// Closes the dialog and leaves the screen without saving.
			case R.id.tv_delete_comment_delete_dialog://放弃
				dialog.cancel();
				//退出当前界面
				finish();
				overridePendingTransition(R.anim.anim_from_left_in,R.anim.anim_from_right_out);
				break;
			case R.id.tv_cancel_comment_delete_dialog://继续编辑
				dialog.cancel();
				break;
			// Any other id just closes the dialog.
			default:
				dialog.cancel();
				break;
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏界面的titlebar
		Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_modify_nick_name);
		//初始化对话框
		initDialog();
		//初始化按钮
		backButton   = (ImageView) findViewById(R.id.personal_center_iv_modify_nickName_back);
		nickNameEdit = (EditText)  findViewById(R.id.personal_center_et_modify_nickName);
		saveButton   = (TextView)  findViewById(R.id.personal_center_tv_save_modify_nickName);
		//获取用户的手机号码和昵称
		mobile   = WaoApplication.currentUser.getMobile();
		nickName = WaoApplication.currentUser.getNickName();
		//设置监听响应
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		// The field is filled only when a nickname exists, and the cursor then moves to its end.
		if(nickName != null)
		{
			nickNameEdit.setText(nickName);
			nickNameEdit.setSelection(nickNameEdit.getText().length());
		}
		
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
	
	/**
	 * 异步请求类
	 */
	public class UpdateNickNameTask extends AsyncTask{

		private Map<String, String> params;
		
		private String url = null;
		
		private Context context;
		

		public UpdateNickNameTask(Map<String, String> params, String url,
				Context context) {
			this.params = params;
			this.url = url;
			this.context = context;
		}
		
		/** 发送请求 */
		protected String sendRequest(Void... params) {
			// 获取返回来的密文字符串
			ApiClient.ApiResponse response = ApiClient.request(context, AppConstants.SERVER_URL+ url, "PUT", "utf-8", this.params);
			// Runs on the background thread. The body string returned here becomes onPostExecute's
			// result.
			return ApiClient.readResponseBody(response);
		}
		
		/** 处理返回数据 */
		protected void handleResponse(String str) {
			try {
				// A null body is reported as a network failure. Unless an exception is thrown
				// first, the spinner closes, RESULT_OK is set and the screen finishes,
				// whatever Code the server returned.
				if(str != null){
					// 解码
					JSONObject json = new JSONObject(ResponseDecoder.decode(str));
					//返回1表示修改成功，否则失败
					if (json.getInt("Code") == 1) {
						//----用户修改成功，再将用户修改后的昵称保存到全局变量和本地
						//1.保存到全局变量中
						WaoApplication.currentUser.setNickName(newNickName);
						//2.保存到本地文件中
						HoloUtils.putPreferenceValue(ModifyNickNameActivity.this, AppConstants.PREF_TYPE_STRING, AppConstants.USER_PREFS, AppConstants.KEY_NICK_NAME, newNickName, false,0, 0L);
						Toast.makeText(ModifyNickNameActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ModifyNickNameActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(ModifyNickNameActivity.this, "修改失败,请检查网络", Toast.LENGTH_SHORT).show();
				}
				progressDialog.cancel();
				//返回结果码
				ModifyNickNameActivity.this.setResult(RESULT_OK);
				//销毁当前的acitivity
				ModifyNickNameActivity.this.finish();
				ModifyNickNameActivity.this.overridePendingTransition(R.anim.anim_from_left_in,R.anim.anim_from_right_out);
			} catch (Exception e) {
				// Exceptions thrown before the cancel step close the loading dialog, show a
				// failure toast and leave the screen open for another try.
				e.printStackTrace();
				progressDialog.cancel();
				Toast.makeText(ModifyNickNameActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
			}
		}

		
		@Override
		protected Object doInBackground(Object[] params) {
			// execute(new Void[0]) supplies a Void array, so this cast holds under the raw
			// AsyncTask type.
			return this.sendRequest((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread, which handleResponse needs for its toasts, dialog and finish
			// calls.
			this.handleResponse((String) result);
		}

	}


}
