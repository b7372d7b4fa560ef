/*
 * Lets the user change their gender with a radio group, using 1 for female and 2 for male, and
 * sends the change to the server. The gender field starts as the current user's value, and back
 * and save compare it with the checked button, closing at once when nothing changed. A back press
 * with a change opens the inherited confirmation dialog, whose give-up button discards the edit.
 * Save shows progress and runs GenderUpdateTask with a PUT of "Gender-<n>"; on success the reply
 * updates WaoApplication.currentUser and the stored gender preference, and the screen then
 * finishes.
 */
package com.mirovio.holo.holo.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioGroup;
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

public class ModifyGenderActivity extends BaseActivity implements View.OnClickListener {
	private ImageView backButton;
	private TextView saveButton;
	private TextView giveUpButton;
	private TextView cancelButton;

	private RadioGroup genderGroup;
	private int gender;
	private String mobile;

	/**
	 * Reuses the inherited dialog's layout ids for its two buttons and relabels one, so dialog
	 * must already be built when onCreate calls this.
	 */
	private void initDialog() {
		giveUpButton = (TextView) dialog.findViewById(R.id.tv_delete_comment_delete_dialog);
		giveUpButton.setText("放弃修改");
		cancelButton = (TextView) dialog.findViewById(R.id.tv_cancel_comment_delete_dialog);
		giveUpButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.personal_center_iv_modify_gender_back:
			// Maps the checked button the same way as onCreate: female is 1, anything else 2.
			if (gender == (genderGroup.getCheckedRadioButtonId() == R.id.modify_rb_female ? 1 : 2)) {
				finish();
				overridePendingTransition(R.anim.anim_from_left_in, R.anim.anim_from_right_out);
			} else {
				dialog.show();
			}
			break;
		case R.id.personal_center_tv_save_modify_gender:
			if (gender == (genderGroup.getCheckedRadioButtonId() == R.id.modify_rb_female ? 1 : 2)) {
				finish();
				overridePendingTransition(R.anim.anim_from_left_in, R.anim.anim_from_right_out);
				break;
			}
			progressDialog = LoadingDialog.showWithText(ModifyGenderActivity.this, "正在修改用户信息", R.style.CustomProgressDialog);
			// gender takes the new value before the request, so onPostExecute writes this value on
			// success; after a failure the field still holds it.
			gender = genderGroup.getCheckedRadioButtonId() == R.id.modify_rb_female ? 1 : 2;
			Map<String, String> params = new HashMap<>();
			params.put("UserNumber", mobile);
			// The server receives field and value as one string, for example "Gender-1" for
			// female.
			params.put("Info", "Gender-" + gender);
			new GenderUpdateTask(params, AppConstants.MODIFY_USER_INFO_PATH, ModifyGenderActivity.this).execute();
			break;
		case R.id.tv_delete_comment_delete_dialog:
			dialog.cancel();
			finish();
			overridePendingTransition(R.anim.anim_from_left_in, R.anim.anim_from_right_out);
			break;
		case R.id.tv_cancel_comment_delete_dialog:
			dialog.cancel();
			break;
		// Clicks from any other view close the confirmation dialog.
		default:
			dialog.cancel();
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_modify_gender);
		initDialog();
		backButton = (ImageView) findViewById(R.id.personal_center_iv_modify_gender_back);
		saveButton = (TextView) findViewById(R.id.personal_center_tv_save_modify_gender);
		genderGroup = (RadioGroup) findViewById(R.id.modify_rg_sex);
		// Any stored value other than 1 checks the male button.
		this.gender = WaoApplication.currentUser.getGender();
		this.mobile = WaoApplication.currentUser.getMobile();
		if (this.gender == 1) {
			genderGroup.check(R.id.modify_rb_female);
		} else {
			genderGroup.check(R.id.modify_rb_male);
		}
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}

	public class GenderUpdateTask extends AsyncTask<Void, Void, String> {
		private Map<String, String> params;
		private String apiPath = null;
		private Context context;

		public GenderUpdateTask(Map<String, String> params, String apiPath, Context context) {
			this.params = params;
			this.apiPath = apiPath;
			this.context = context;
		}

		@Override
		protected String doInBackground(Void... param) {
			// The body is read whatever the status code, unlike the login screen's task.
			ApiClient.ApiResponse response = ApiClient.request(context, AppConstants.BASE_URL + apiPath, "PUT", "utf-8", params);
			return ApiClient.readResponseBody(response);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// A null body and a non-1 code both still finish with RESULT_OK; only an exception
				// keeps the screen open.
				if (result == null) {
					Toast.makeText(context, "修改失败,请检查网络", Toast.LENGTH_SHORT).show();
				} else {
					String decodeData = ResponseDecoder.decode(result);
					JSONObject jsonResponse = new JSONObject(decodeData);
					int code = jsonResponse.getInt("Code");
					if (code == 1) {
						WaoApplication.currentUser.setGender(gender);
						// The new gender is also written as an int under KEY_GENDER in USER_PREFS,
						// alongside the in-memory user.
						HoloUtils.putPreferenceValue(ModifyGenderActivity.this, AppConstants.TYPE_INT, AppConstants.USER_PREFS, AppConstants.KEY_GENDER, null, false, ModifyGenderActivity.this.gender, 0L);
						Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, "修改失败", Toast.LENGTH_SHORT).show();
					}
				}
				progressDialog.cancel();
				ModifyGenderActivity.this.setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.anim_from_left_in, R.anim.anim_from_right_out);
			} catch (Exception e) {
				e.printStackTrace();
				progressDialog.cancel();
				Toast.makeText(context, "修改失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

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
}
