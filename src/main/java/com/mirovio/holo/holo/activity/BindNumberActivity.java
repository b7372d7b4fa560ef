/*
 * Binds a phone number to the user passed in the "BindUserInfo" extra and registers that user.
 * Tapping get-code first checks whether the number exists, then requests an SMS code and starts a
 * 60-second countdown. Tapping next verifies the code, and on success the same ApiRequestTask
 * chain registers the user. Registration then downloads the avatar and uploads a large and a small
 * copy; BindSubmitTask reports the new avatar name, saves it locally and finishes with RESULT_OK.
 * The step string passed to execute() decides what each onPostExecute does next, and all tasks
 * share the outer params map and progressDialog.
 */
package com.mirovio.holo.holo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.bean.User;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.OssPathParser;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.view.LoadingDialog;
import com.mirovio.holo.holo.view.SimpleTextWatcher;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BindNumberActivity
		extends BaseActivity
		implements View.OnClickListener {

	private EditText phoneInput;
	private EditText codeInput;
	private Button getCodeButton;
	private Button nextButton;
	private ImageView backView;

	private String mobile;
	private String verifyCode;

	/**
	 * Built in onCreate for 60 s with one-second ticks; the get-code button stays disabled until
	 * it finishes.
	 */
	private CodeCountDownTimer countDownTimer;
	private User userInfo;

	/**
	 * Holds the downloaded avatar, later replaced by its 200x200 sample, which is what gets saved
	 * locally.
	 */
	private Bitmap avatorBitmap;
	private String avatorFileName;

	/**
	 * Shared request parameters. Each ApiRequestTask constructor repoints this field and copies
	 * it, so clearing and refilling it for the next step does not change a request that was
	 * already created.
	 */
	private Map<String, String> params = new HashMap<>();

	private class CodeCountDownTimer extends CountDownTimer {
		public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Re-enabling here lets the user request another code once the countdown ends.
			getCodeButton.setText("重新发送");
			getCodeButton.setEnabled(true);
			getCodeButton.setBackgroundResource(R.color.bt_getCode_bg);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division floors the value: with 59999 ms left it shows "59 s".
			getCodeButton.setText(millisUntilFinished / 1000 + " s");
		}

	}

	private class PhoneCodeWatcher extends SimpleTextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// Next is enabled only when both fields have exactly AppConstants.PHONE_LENGTH and
			// CODE_LENGTH characters; any other length, including a longer one, disables it.
			boolean enable = phoneInput.getText().toString().length() == AppConstants.PHONE_LENGTH &&
					codeInput.getText().toString().length() == AppConstants.CODE_LENGTH;
			nextButton.setEnabled(enable);
			if (enable) {
				nextButton.setTextColor(getResources().getColor(R.color.button_text_color_click));
			} else {
				nextButton.setTextColor(getResources().getColor(R.color.button_text_color_unClick));
			}
		}
	}

	/**
	 * The string passed to execute() picks the branch in onPostExecute. The constructor replaces
	 * the activity's shared params map, and the request sends a copy of that map taken when the
	 * task is created.
	 */
	private class ApiRequestTask extends AsyncTask<String, Void, String> {
		private String path;
		private String step;
		private String method;
		private Map<String, String> requestParams;

		public ApiRequestTask(Map<String, String> params, String path, String method) {
			BindNumberActivity.this.params = params;
			this.requestParams = new HashMap<>(params);
			this.path = path;
			this.method = method;
		}

		@Override
		protected String doInBackground(String... step) {
			// The step stored here is read by onPostExecute, which runs on the main thread after
			// doInBackground returns.
			this.step = step[0];
			return ApiClient.readResponseBody(
					ApiClient.request(BindNumberActivity.this,
					 AppConstants.SERVER_URL + path, method, "utf-8", requestParams));
		}

		@Override
		protected void onPostExecute(String jsonString) {
			super.onPostExecute(jsonString);
			try {
				// Decoding sits inside the try, so any exception from decoding or JSON parsing
				// lands in the catch, which only closes the loading dialog.
				jsonString = ResponseDecoder.decode(jsonString);
				if ("isExist".equals(step)) {
					// Code 5.2 is the result that lets a code be sent: the button is disabled, the
					// countdown starts and a getCode request carrying only Mobile follows. Code
					// 5.1 shows a toast, and any other code does nothing.
					if (new JSONObject(jsonString).getDouble("Code") == 5.2) {
						getCodeButton.setEnabled(false);
						getCodeButton.setBackgroundColor(0xff888888);
						countDownTimer.start();
						params.clear();
						params.put("Mobile", mobile);
						new ApiRequestTask(params, AppConstants.VERIFY_CODE_PATH, "POST").execute("getCode");
					} else if ("5.1".equals(HoloJsonParser.getJsonString(jsonString, "Code"))) {
						Toast.makeText(BindNumberActivity.this, "该账号已经存在", Toast.LENGTH_SHORT).show();
					}
				} else if ("getCode".equals(step)) {
					if ("1".equals(HoloJsonParser.getJsonString(jsonString, "Code"))) {
						Toast.makeText(BindNumberActivity.this, "短信已发送,请注意查收", Toast.LENGTH_SHORT).show();
					}
				} else if ("next".equals(step)) {
					// A verified code triggers registration with the profile fields of the
					// intent's User; its mobile was set when get-code was tapped.
					if ("1".equals(HoloJsonParser.getJsonString(jsonString, "Code"))) {
						params.clear();
						params.put("Mobile", userInfo.getMobile());
						params.put("Gender", userInfo.getGender() + "");
						params.put("AccountType", userInfo.getAccountType() + "");
						params.put("NickName", userInfo.getNickName());
						params.put("Avator", userInfo.getAvator());
						params.put("Position", userInfo.getPosition());
						params.put("UniqueNo", userInfo.getUnique());
						new ApiRequestTask(params, AppConstants.REGISTER_PATH, "POST").execute("register");
					} else {
						Toast.makeText(BindNumberActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
					}
				} else if ("register".equals(step)) {
					if ("1".equals(HoloJsonParser.getJsonString(jsonString, "Code"))) {
						// The server's user replaces userInfo, is stored, and is reloaded into
						// WaoApplication.currentUser before the avatar work starts.
						userInfo = HoloJsonParser.parseUser(jsonString);
						HoloUtils.saveUser(BindNumberActivity.this, userInfo);
						WaoApplication.currentUser = HoloUtils.loadUser(BindNumberActivity.this);
						if (progressDialog != null) {
							progressDialog.cancel();
						}
						// This dialog stays open through the download, both uploads and
						// BindSubmitTask; each failure branch below cancels it.
						progressDialog = LoadingDialog.showWithText(BindNumberActivity.this,
								"正在上传头像...", R.style.CustomProgressDialog);
						if (ApiClient.isNetworkAvailable(BindNumberActivity.this)) {
							new AvatorDownloadTask().execute(userInfo.getAvator());
						} else {
							progressDialog.cancel();
							Toast.makeText(BindNumberActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
						}

					}
				}
			} catch (Exception e) {
				if (progressDialog != null) {
					progressDialog.cancel();
				}
			}
		}
	}

	/**
	 * Fetches the registered user's avatar URL in the background; a null bitmap closes the dialog
	 * and ends the chain.
	 */
	private class AvatorDownloadTask extends AsyncTask<String, Void, Bitmap> {
		Bitmap bitmap = null;
		@Override
		protected Bitmap doInBackground(String... strings) {
			bitmap = HoloUtils.loadBitmapFromUrl(strings[0]);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			if (bitmap != null) {
				avatorBitmap = bitmap;
				if (ApiClient.isNetworkAvailable(BindNumberActivity.this)) {
					uploadAvator(BindNumberActivity.this);
				} else {
					progressDialog.cancel();
					Toast.makeText(BindNumberActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
				}
			} else {
				progressDialog.cancel();
			}
		}

	}

	/**
	 * Called from AvatorDownloadTask.onPostExecute on the main thread. It uploads two JPEG copies
	 * under "wao-user-avators": first mPath + "_large.png" from an 800x800 sample, then
	 * avatorFileName from a 200x200 sample. Only a "200" status from the first upload starts the
	 * second, and only a second "200" submits the name.
	 */
	private void uploadAvator(Context activityThis) {
		ByteArrayOutputStream largeBos;
		String mPathAvator = "wao-user-avators";
		String mPath = ResponseDecoder.bitmapToFileName(avatorBitmap, null) + ".png";
		// The small copy is stored and reported under this name, mPath plus another ".png", which
		// is distinct from the large copy's name.
		avatorFileName = mPath + ".png";
		ByteArrayOutputStream smallBos = new ByteArrayOutputStream();
		Bitmap cutbitmap = avatorBitmap;
		cutbitmap = HoloUtils.decodeSampledBitmap(cutbitmap, 800, 800, 100);
		largeBos = new ByteArrayOutputStream();
		cutbitmap.compress(Bitmap.CompressFormat.JPEG, 95, largeBos);

		// upload the large version first, then the small one
		String statusPath = OssPathParser.upload(activityThis, mPathAvator, mPath + "_large.png",
				largeBos.toByteArray());

		if ("200".equals(statusPath)) {
			smallBos = new ByteArrayOutputStream();
			// avatorBitmap now becomes the small sample, which BindSubmitTask later writes to
			// local storage.
			avatorBitmap = HoloUtils.decodeSampledBitmap(avatorBitmap, 200, 200, 100);
			avatorBitmap.compress(Bitmap.CompressFormat.JPEG, 95, smallBos);
			statusPath = OssPathParser.upload(activityThis, mPathAvator, avatorFileName,
					smallBos.toByteArray());
			try {
				if ("200".equals(statusPath)) {
					cutbitmap.recycle();
					largeBos.close();
					smallBos.close();
					Map<String, String> localParams = new HashMap<String, String>();
					localParams.put("UserNumber", userInfo.getMobile());
					// Tells the server the new avatar as an "Avator-" prefixed file name for this
					// mobile.
					localParams.put("Info", "Avator-" + avatorFileName);
					if (ApiClient.isNetworkAvailable(BindNumberActivity.this)) {
						new BindSubmitTask(localParams, AppConstants.UPDATE_INFO_PATH, activityThis).execute();
					} else {
						progressDialog.cancel();
						Toast.makeText(BindNumberActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
					}
				} else {
					progressDialog.cancel();
				}
			} catch (IOException e) {
				progressDialog.cancel();
				Toast.makeText(BindNumberActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		} else {
			progressDialog.cancel();
		}
	}

	/**
	 * Sends a PUT to the update-info path with the given params and ends the avatar chain.
	 */
	private class BindSubmitTask extends AsyncTask<Void, Void, String> {
		private String path = null;
		private Map<String, String> params;
		private Context context;

		public BindSubmitTask(Map<String, String> params, String path, Context context) {
			this.params = params;
			this.path = path;
			this.context = context;
		}

		@Override
		protected String doInBackground(Void... args) {
			return ApiClient.readResponseBody(ApiClient.request(context,
					AppConstants.SERVER_URL + path, "PUT", "utf-8", params));

		}

		@Override
		protected void onPostExecute(String jsonString) {
			super.onPostExecute(jsonString);
			// Cancelled first so the dialog closes whether the response is null, fails to parse or
			// carries a Code other than 1.
			progressDialog.cancel();
			if (jsonString != null) {
				try {
					jsonString = ResponseDecoder.decode(jsonString);
					JSONObject jsondata = new JSONObject(jsonString);
					int Code = jsondata.getInt("Code");
					// Only Code 1 saves the small avatar as a PNG, stores its name in preferences
					// and on the current user, and finishes with RESULT_OK; other codes leave the
					// activity open.
					if (Code == 1) {
						HoloUtils.saveBitmapPngToDir(context, avatorFileName,
								avatorBitmap);
						HoloUtils.putPreferenceValue(context, AppConstants.PREF_TYPE,
								AppConstants.PREF_FILE, AppConstants.PREF_KEY_AVATOR, avatorFileName, false, 0, 0L);
						WaoApplication.currentUser.setAvator(avatorFileName);
						setResult(RESULT_OK, new Intent());
						BindNumberActivity.this.finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Checks only for null and an exact length, showing a toast on failure; the characters
	 * themselves are not checked.
	 */
	private boolean isValidPhone(String phone) {
		if (phone == null || phone.length() != AppConstants.PHONE_LENGTH) {
			Toast.makeText(this, "请正确输入手机号", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_bind_getCode:
				mobile = phoneInput.getText().toString();
				// The mobile is stored on userInfo before validation, and registration later sends
				// whatever was last entered here.
				userInfo.setMobile(mobile);
				if (isValidPhone(mobile)) {
					if (ApiClient.isNetworkAvailable(this)) {
						params.put("mobile", mobile);
						new ApiRequestTask(params, AppConstants.USER_EXIST_PATH, "POST").execute("isExist");
					} else {
						Toast.makeText(this, "无网络连接，请检查网络", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.bt_bind_nextStep:
				params.clear();
				verifyCode = codeInput.getText().toString();
				// Sends the mobile captured at the last get-code tap, not the current field
				// content.
				params.put("Mobile", mobile);
				params.put("Code", verifyCode);
				new ApiRequestTask(params, AppConstants.VERIFY_CODE_PATH, "PUT").execute("next");
				break;
			case R.id.iv_bind_number_back:
				setResult(Activity.RESULT_OK);
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_number);

		userInfo = new User();
		// The new User is replaced by the intent extra; registration takes its profile fields from
		// this object.
		userInfo = (User) getIntent().getSerializableExtra("BindUserInfo");

		countDownTimer = new CodeCountDownTimer(60000, 1000);
		phoneInput = (EditText) findViewById(R.id.et_bind_input_phone);
		codeInput = (EditText) findViewById(R.id.et_bind_input_code);
		getCodeButton = (Button) findViewById(R.id.bt_bind_getCode);
		nextButton = (Button) findViewById(R.id.bt_bind_nextStep);
		backView = (ImageView) findViewById(R.id.iv_bind_number_back);
		getCodeButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		backView.setOnClickListener(this);
		phoneInput.addTextChangedListener(new PhoneCodeWatcher());
		codeInput.addTextChangedListener(new PhoneCodeWatcher());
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
		super.onDestroy();
		// Cancelling stops ticks that would otherwise keep updating getCodeButton after the
		// activity is destroyed.
		countDownTimer.cancel();
	}
}
