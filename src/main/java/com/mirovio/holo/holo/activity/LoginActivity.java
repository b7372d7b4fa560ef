/*
 * Drives the login screen: a mobile-and-password login plus QQ, Weibo and WeChat logins, all of
 * which end in the same chain of server requests run by LoginRequestTask. Every request carries an
 * action tag, and onPostExecute picks the next step from that tag. The phone path goes existence
 * check, then login, then score fetch. The social paths gather a profile from the SDK, send a
 * third-party login, and then either fetch the score or open BindNumberActivity. State is shared
 * through the static loginParams map, loginUser, WaoApplication.currentUser and loadingDialog,
 * which onClick shows before each flow so any callback can cancel it.
 */
package com.mirovio.holo.holo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.bean.User;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.helper.ShareData;
import com.mirovio.holo.holo.helper.callback.UserCallback;
import com.mirovio.holo.holo.helper.share.LoginHelper;
import com.mirovio.holo.holo.helper.share.SocialConfig;
import com.mirovio.holo.holo.view.LoadingDialog;
import com.mirovio.holo.holo.view.SimpleTextWatcher;
import com.mirovio.holo.holo.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private EditText mobileEditText;
	private EditText passwordEditText;
	private TextView registerText, forgetPasswordText;
	private Button loginButton;
	private ImageView backButton;
	/**
	 * These four action strings tag each LoginRequestTask through execute(), and onPostExecute
	 * compares them with the stored action to decide which response branch runs.
	 */
	private String existCheckAction = "isExist";
	private String loginAction = "isLogin";
	private String thirdLoginAction = "isThirdLogin";
	private String userScoreAction = "getUserScore";
	/**
	 * Static, so its entries outlive this activity instance and carry over between attempts; it is
	 * emptied only where onPostExecute calls params.clear() on it, so keys put by one flow can
	 * still be present when another flow sends it.
	 */
	private static Map<String, String> loginParams = new HashMap<>();

	/**
	 * Read from the "fromActivity" intent extra; after a successful score fetch it decides whether
	 * ShareData.LoginFlowNavigator.onLoginSuccess() is called.
	 */
	private String fromActivityName;

	private String mobile;

	private String password;

	private InputMethodManager inputMethodManager;

	/**
	 * Profile being built by whichever login flow is running; the QQ and Weibo listeners fill it
	 * field by field before the third-party request, and a successful server login replaces it
	 * with the parsed user.
	 */
	private User loginUser;

	private FrameLayout qqLoginLayout;

	private FrameLayout weiboLoginLayout;

	private FrameLayout weixinLoginLayout;

	private LoginHelper thirdPartyLoginHelper;

	private LoadingDialog loadingDialog;

	/**
	 * qqLoginListener is also handed to the Tencent SDK in onActivityResult; it is created in
	 * initDialog when a QQ login starts.
	 */
	public QqLoginListener qqLoginListener;
	public QqUserInfoListener qqUserInfoListener;
	public String qqOpenId;

	private WeiboUserInfoListener weiboUserInfoListener;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		this.initViews();
	}

	/**
	 * 初始化画面
	 */
	@SuppressWarnings("deprecation")
	private void initViews() {
		fromActivityName = getIntent().getStringExtra("fromActivity");
		backButton = (ImageView) findViewById(R.id.iv_login_back);
		mobileEditText = (EditText) this.findViewById(R.id.et_login_input_number);
		passwordEditText = (EditText) this.findViewById(R.id.et_login_input_password);
		registerText = (TextView) this.findViewById(R.id.tv_login_to_register);
		forgetPasswordText = (TextView) findViewById(R.id.tv_login_forget_password);
		loginButton = (Button) this.findViewById(R.id.bt_login);
		qqLoginLayout = (FrameLayout) findViewById(R.id.fl_login_qq);
		weiboLoginLayout = (FrameLayout) findViewById(R.id.fl_login_weibo);
		weixinLoginLayout = ((FrameLayout) findViewById(R.id.fl_login_weixin));

		backButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		registerText.setOnClickListener(this);
		forgetPasswordText.setOnClickListener(this);

		qqLoginLayout.setOnClickListener(this);
		weiboLoginLayout.setOnClickListener(this);
		weixinLoginLayout.setOnClickListener(this);

		mobileEditText.addTextChangedListener(new LoginInputWatcher());
		passwordEditText.addTextChangedListener(new LoginInputWatcher());

		loginUser = new User();
		thirdPartyLoginHelper = new LoginHelper(LoginActivity.this);

		// Prefills the phone field with the current user's mobile when the screen opens.
		mobileEditText.setText(WaoApplication.currentUser.getMobile());
	}

	/**
	 * Starts the QQ login; both listeners are created before the SDK call because
	 * QqLoginListener.onComplete passes qqUserInfoListener on to the user info request.
	 */
	public void initDialog() {
		qqLoginListener = new QqLoginListener();
		qqUserInfoListener = new QqUserInfoListener();
		thirdPartyLoginHelper.loginWithQQ(qqLoginListener);
	}

	/**
	 * The user-info listener is created before authorization because WeiboLoginListener.onComplete
	 * passes it to the user info request.
	 */
	public void startWeiboLogin() {
		weiboUserInfoListener = new WeiboUserInfoListener();
		thirdPartyLoginHelper.loginWithWeibo(new WeiboLoginListener());
	}

	/**
	 * Launches the WeChat login and cancels the dialog at once when WeChat is not installed; the
	 * user arrives later through the callback registered with WXEntryActivity.
	 */
	public void startWeixinLogin() {
		thirdPartyLoginHelper.loginWithWeChat();
		if (!thirdPartyLoginHelper.isWeChatInstalled()) {
			loadingDialog.cancel();
		}
		WXEntryActivity.setLoginCallback(new UserCallback() {

			@Override
			public void onUser(User user) {
				// A null user only closes the dialog; otherwise the user becomes current and its
				// fields go into loginParams for the third-party login request.
				if (user == null) {
					loadingDialog.cancel();
					return;
				}
				WaoApplication.currentUser = user;
				loginUser = user;// 存起来该用户信息
				loginParams.put("UniqueNo", user.getUnique());
				loginParams.put("Gender", "" + user.getGender());
				loginParams.put("AccountType", "" + user.getAccountType());
				loginParams.put("NickName", user.getNickName());
				loginParams.put("Position", user.getPosition());
				new LoginRequestTask(loginParams, AppConstants.THIRD_LOGIN_PATH).execute(thirdLoginAction);
			}
		});
	}

	/**
	 * Handles the QQ authorization result: stores openid and token in
	 * SocialConfig.TencentSessionStore, then asks the Tencent UserInfo API for the profile, whose
	 * answer goes to qqUserInfoListener; cancel and error only close the dialog.
	 */
	public class QqLoginListener implements IUiListener {

		@Override
		public void onCancel() {
			loadingDialog.cancel();
		}

		@Override
		public void onError(UiError e) {
			loadingDialog.cancel();
		}

		@Override
		public void onComplete(Object response) {

			try {
				String token = ((JSONObject) response).getString("access_token");
				String expires = ((JSONObject) response).getString("expires_in");
				qqOpenId = ((JSONObject) response).getString("openid");

				loginUser.setUnique(qqOpenId);
				SocialConfig.TencentSessionStore.setOpenId(loginUser.getUnique());
				SocialConfig.TencentSessionStore.setAccessToken(token, expires);
				com.tencent.connect.auth.QQToken info = SocialConfig.TencentSessionStore.getQQToken();
				new com.tencent.connect.UserInfo(LoginActivity.this, info).getUserInfo(qqUserInfoListener);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public class QqUserInfoListener implements IUiListener {

		@Override
		public void onCancel() {
			loadingDialog.cancel();
		}

		@Override
		public void onError(UiError e) {
			loadingDialog.cancel();
		}

		@Override
		public void onComplete(Object response) {
			// A null profile returns without cancelling the dialog or sending a request.
			if (response == null) {
				return;
			}
			try {
				JSONObject jsonResponse = (JSONObject) response;
				loginUser.setNickName(jsonResponse.getString("nickname"));
				// "男" maps to 2 and any other value to 1, the same 2-male, 1-female codes used by
				// the Weibo listener and ModifyGenderActivity.
				loginUser.setGender("男".equals(jsonResponse.getString("gender")) ? 2 : 1);
				loginUser.setPosition(jsonResponse.getString("province") + " " + jsonResponse.getString("city"));
				// QQ logins send account type 4 and Weibo logins 3; the WeChat path takes the type
				// from the user it receives.
				loginUser.setAccountType(4);
				loginUser.setAvator(jsonResponse.getString("figureurl_qq_2"));

				// Only UniqueNo and AccountType are written here, so Gender, NickName and Position
				// are whatever the static map already holds; the full profile travels in loginUser
				// to BindNumberActivity if the server asks for a number binding.
				loginParams.put("UniqueNo", loginUser.getUnique());
				loginParams.put("AccountType", "" + loginUser.getAccountType());
				new LoginRequestTask(loginParams, AppConstants.THIRD_LOGIN_PATH).execute(thirdLoginAction);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses the Weibo token from the bundle into the helper; a valid session is saved and used to
	 * fetch the user by uid, with the reply going to weiboUserInfoListener, while an invalid
	 * session, a cancel or an exception closes the dialog.
	 */
	private class WeiboLoginListener implements WeiboAuthListener {

		@Override
		public void onCancel() {
			loadingDialog.cancel();
		}

		@Override
		public void onComplete(Bundle values) {
			thirdPartyLoginHelper.weiboAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (thirdPartyLoginHelper.weiboAccessToken.isSessionValid()) {
				WeiboTokenStore.saveToken(LoginActivity.this, thirdPartyLoginHelper.weiboAccessToken);

				new WeiboUsersApi(LoginActivity.this, thirdPartyLoginHelper.weiboAppKey, thirdPartyLoginHelper.weiboAccessToken)
						.requestUserInfo(Long.valueOf(thirdPartyLoginHelper.weiboAccessToken.getUid()), weiboUserInfoListener);

			} else {
				loadingDialog.cancel();
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			loadingDialog.cancel();
		}

	}

	public class WeiboUserInfoListener implements RequestListener {
		@Override
		public void onComplete(String response) {
			// Unlike the QQ path, this sets WaoApplication.currentUser to loginUser before the
			// server answers, and it sends the full set of profile fields.
			try {
				JSONObject jsonResponse = new JSONObject(response);
				loginUser.setAccountType(3);
				loginUser.setUnique(jsonResponse.getString("idstr"));
				loginUser.setNickName(jsonResponse.getString("name"));
				loginUser.setPosition(jsonResponse.getString("location"));
				loginUser.setAvator(jsonResponse.getString("avatar_hd"));
				// male is 2 and female is 1, as in the QQ login and the gender editor
				loginUser.setGender(jsonResponse.getString("gender").equals("m") ? 2 : 1);
				loginUser.setDescription(jsonResponse.getString("description"));
				WaoApplication.currentUser = loginUser;

				loginParams.put("UniqueNo", loginUser.getUnique());
				loginParams.put("Gender", "" + loginUser.getGender());
				loginParams.put("AccountType", "" + loginUser.getAccountType());
				loginParams.put("NickName", loginUser.getNickName());
				loginParams.put("Position", loginUser.getPosition());
				// The action text is the same as thirdLoginAction, so onPostExecute takes the
				// third-party branch for this reply.
				new LoginRequestTask(loginParams, "user/?external").execute("isThirdLogin");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onWeiboException(WeiboException arg0) {
			loadingDialog.cancel();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the Tencent SDK with the QQ listener first; the pair 10100 and
		// 11101 additionally goes through handleResultData.
		Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
		if (requestCode == 10100) {
			if (resultCode == 11101) {
				Tencent.handleResultData(data, qqLoginListener);

			}
		}
		super.onActivityResult(requestCode, resultCode, data);

		// Results reach the Weibo SSO handler only when SocialConfig holds one.
		if (SocialConfig.weiboSsoHandler != null) {
			SocialConfig.weiboSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		switch (requestCode) {
		// 1000 returns from BindNumberActivity; null data closes the dialog, otherwise the score
		// is fetched with the current user's mobile, which completes the login as in the other
		// flows.
		case 1000:
			if (data == null) {
				loadingDialog.cancel();
				break;
			}
			setResult(RESULT_OK);
			Map<String, String> params = new HashMap<>();
			params.put("UserNumber", WaoApplication.currentUser.getMobile());
			new LoginRequestTask(params, AppConstants.USER_SCORE_PATH).execute(userScoreAction);
			break;
		// 699 and 698 come back from registration and password reset and only copy the returned
		// mobile into the phone field.
		case 699:
			if (data == null) {
				break;
			}
			mobileEditText.setText(data.getStringExtra(AppConstants.EXTRA_MOBILE));
			break;
		case 698:
			if (data == null) {
				break;
			}
			mobileEditText.setText(data.getStringExtra(AppConstants.EXTRA_MOBILE));
			break;
		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The phone login first checks that the number exists; the password is kept in a field and
		// only encoded and sent once that check succeeds.
		case R.id.bt_login:
			mobile = mobileEditText.getText().toString();
			password = passwordEditText.getText().toString();
			loginParams.put("mobile", mobile);
			// Each login button shows a fresh dialog and stores it in loadingDialog, which the
			// later callbacks and the task cancel.
			loadingDialog = LoadingDialog.showWithText(this, "登录中,请稍后...", R.style.CustomProgressDialog);

			new LoginRequestTask(loginParams, AppConstants.CHECK_USER_PATH).execute(existCheckAction);
			break;
		case R.id.tv_login_to_register:
			startActivityForResult(new Intent(this, RegistGetCodeActivity.class), 699);
			break;
		case R.id.iv_login_back:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.tv_login_forget_password:
			startActivityForResult(new Intent(this, ForgetPasswordActivity1.class), 698);
			break;
		case R.id.fl_login_qq:
			loadingDialog = LoadingDialog.showWithText(this, "登录中,请稍后...", R.style.CustomProgressDialog);
			initDialog();
			break;
		case R.id.fl_login_weibo:
			loadingDialog = LoadingDialog.showWithText(this, "登录中,请稍后...", R.style.CustomProgressDialog);
			startWeiboLogin();
			break;
		case R.id.fl_login_weixin:
			loadingDialog = LoadingDialog.showWithText(this, "登录中,请稍后...", R.style.CustomProgressDialog);
			startWeixinLogin();
			break;
		default:
			break;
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

	/**
	 * Posts params to BASE_URL plus apiPath off the main thread and dispatches the reply on the
	 * action passed to execute(); a successful step starts the next task with the same params map.
	 */
	private class LoginRequestTask extends AsyncTask<String, Void, String> {

		private Map<String, String> params;
		private String apiPath = null;
		private String action = null;

		public LoginRequestTask(Map<String, String> params, String apiPath) {// 构造方法参数
			this.params = params;
			this.apiPath = apiPath;
		}

		@Override
		protected String doInBackground(String... param) {
			action = param[0];// 获取请求动作
			String body = null;
			ApiClient.ApiResponse apiResponse = ApiClient.request(LoginActivity.this, AppConstants.BASE_URL + apiPath, "POST", "utf-8", params);
			// Any status other than 200 yields a null body, which onPostExecute reports as a
			// failed login.
			if (apiResponse.getResponseCode() == 200) {
				body = ApiClient.readResponseBody(apiResponse);
			}
			return body;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
				loadingDialog.cancel();
				return;
			}
			try {
				// Replies are decoded with ResponseDecoder before JSON parsing; a parse failure or
				// missing key drops into the final catch, which toasts, closes the dialog and
				// finishes the activity.
				String decodeData = ResponseDecoder.decode(result);
				JSONObject jsonResponse = new JSONObject(decodeData);
				if (existCheckAction.equals(action)) {
					// The existence check answers with decimal codes: 5.1 starts the login with
					// Mobile and the encoded Password, 5.2 shows the register hint, and any other
					// code starts nothing.
					if (jsonResponse.getDouble("Code") == 5.1) {// 查看用户是否存在成功
						String decodePwd = ResponseDecoder.encode(password);
						params.clear();
						params.put("Mobile", mobile);
						params.put("Password", decodePwd);
						System.out.println("===用户存在===");
						new LoginRequestTask(params, AppConstants.LOGIN_PATH).execute(loginAction);
					} else if (jsonResponse.getDouble("Code") == 5.2) {
						Toast.makeText(LoginActivity.this, "该用户不存在，请先注册", Toast.LENGTH_SHORT).show();
					}
					// cancel runs on every outcome of the check, including the one that has just
					// started the login request.
					loadingDialog.cancel();
				} else if (loginAction.equals(action)) {
					// Code 1 parses the user, makes it current and asks for the score using the
					// typed mobile; any other code is shown as a wrong password.
					if (jsonResponse.getInt("Code") == 1) {
						loginUser = HoloJsonParser.parseUser(decodeData);
						WaoApplication.currentUser = loginUser;
						params.clear();
						params.put("UserNumber", mobile);
						new LoginRequestTask(params, AppConstants.USER_SCORE_PATH).execute(userScoreAction);
					} else {
						Toast.makeText(LoginActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
						loadingDialog.cancel();
					}
				} else if (thirdLoginAction.equals(action)) {
					// Code 1 makes the returned user current and fetches the score by its mobile;
					// a Code string of "6.10" sends loginUser to BindNumberActivity under request
					// 1000, handled in onActivityResult; other codes neither continue nor cancel
					// the dialog.
					if (jsonResponse.getInt("Code") == 1) {// 第三方登录数据库中存在用户
						loginUser = HoloJsonParser.parseUser(decodeData);
						WaoApplication.currentUser = loginUser;
						params.clear();
						params.put("UserNumber", loginUser.getMobile());
						new LoginRequestTask(params, AppConstants.USER_SCORE_PATH).execute(userScoreAction);
					} else if ("6.10".equals(HoloJsonParser.getJsonString(decodeData, "Code"))) {
						Intent bindNumberIntent = new Intent(LoginActivity.this, BindNumberActivity.class);
						bindNumberIntent.putExtra("BindUserInfo", loginUser);
						startActivityForResult(bindNumberIntent, 1000);
					}
				} else if (userScoreAction.equals(action)) {
					// Score and medal counts are read from the Content string; Integer.valueOf
					// throws on a missing or non-numeric value, which the catch turns into a
					// failed login.
					String content = jsonResponse.getString("Content");
					String score = HoloJsonParser.getJsonString(content, "Score");
					WaoApplication.currentUser.setScore(Integer.valueOf(score));
					String goldNumber = HoloJsonParser.getJsonString(content, "Gold");
					WaoApplication.currentUser.setGoldNumber(Integer.valueOf(goldNumber));
					String silverNumber = HoloJsonParser.getJsonString(content, "Silver");
					WaoApplication.currentUser.setSilverNumber(Integer.valueOf(silverNumber));
					String bronzeNumber = HoloJsonParser.getJsonString(content, "Bronze");
					WaoApplication.currentUser.setBronzeNumber(Integer.valueOf(bronzeNumber));
					// The user is saved and the boolean login flag in LOGIN_PREFS is set to true
					// before the screen closes.
					HoloUtils.saveUser(LoginActivity.this, WaoApplication.currentUser);
					HoloUtils.putPreferenceValue(LoginActivity.this, AppConstants.TYPE_BOOLEAN, AppConstants.LOGIN_PREFS, AppConstants.KEY_IS_LOGIN, null, true, 0, 0L);
					loadingDialog.cancel();
					setResult(RESULT_OK);
					int finishTo = -1;
					// Only "PlayingFragment" (finishTo 0) triggers onLoginSuccess; the other names
					// get codes 1 to 3 that no case acts on, and every path ends with finish().
					switch (fromActivityName) {
					case "PlayingFragment":
						finishTo = 0;
						break;
					case "ShareDetailsActivity":
						finishTo = 1;
						break;
					case "FitActivity":
						finishTo = 2;
						break;
					case "PlayingTopicActivity":
						finishTo = 3;
						break;
					default:
						break;
					}
					switch (finishTo) {
					case 0:
						ShareData.LoginFlowNavigator.onLoginSuccess();
						break;
					default:
						break;
					}
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
				loadingDialog.cancel();
				finish();
			}
		}

	}

	private class LoginInputWatcher extends SimpleTextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			// The button is enabled only when the mobile has exactly MOBILE_LENGTH characters and
			// the password is strictly longer than PASSWORD_MIN_LENGTH, so a password of exactly
			// the minimum length keeps it disabled.
			boolean isEnable = mobileEditText.getText().length() == AppConstants.MOBILE_LENGTH && passwordEditText.getText().length() > AppConstants.PASSWORD_MIN_LENGTH;
			loginButton.setEnabled(isEnable);
			if (isEnable) {
				loginButton.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.button_text_color_click));
			} else {
				loginButton.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.button_text_color_unClick));
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity rather than a child view hide the soft keyboard.
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
		return super.onTouchEvent(event);
	}

}
