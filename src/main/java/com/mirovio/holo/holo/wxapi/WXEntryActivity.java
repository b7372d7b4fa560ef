/*
 * Receives WeChat's answer intents and routes them by type. A login answer with a code starts a
 * background task that makes two calls to WeChat's SNS endpoints and builds a User from them. A
 * share answer is turned straight into a result string. Both callbacks are static, so a caller has
 * to register them before sending its request to WeChat. Every path ends with the screen
 * finishing: an intent the SDK does not handle, a request from WeChat, or an answer.
 */
package com.mirovio.holo.holo.wxapi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.mirovio.holo.holo.Logger;
import com.mirovio.holo.holo.activity.BaseActivity;
import com.mirovio.holo.holo.bean.User;
import com.mirovio.holo.holo.helper.callback.UserCallback;
import com.mirovio.holo.holo.helper.share.SocialConfig;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 微信回调: WeChat opens this screen with the answer to a login (SendAuth) or a share request.
 * A login code is exchanged for the user's profile, which goes to the login callback (null when
 * the user cancels or anything fails); a share result goes to the share callback as
 * "WXShareSuccess", "WXShareCancel" or "WXShareFail".
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
	private static final String TAG = "WXEntryActivity";
	private static final String SNS_URL = "http://api.weixin.qq.com/sns/";

	public interface ShareCallback {
		void onResult(String result);
	}

	/**
	 * Static, so these hold whichever callback was set last and outlive any one screen; while the
	 * share callback is null, share answers are dropped.
	 */
	private static ShareCallback shareCallback;
	private static UserCallback loginCallback;

	/**
	 * Created in onCreate; onNewIntent relies on that having run first.
	 */
	private IWXAPI wxApi;

	public static void setShareCallback(ShareCallback callback) {
		shareCallback = callback;
	}

	public static void setLoginCallback(UserCallback callback) {
		loginCallback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wxApi = WXAPIFactory.createWXAPI(this, SocialConfig.wxAppId, false);
		// When the SDK does not handle the intent, no callback will come, so the screen closes at
		// once instead of staying open and empty.
		if (!wxApi.handleIntent(getIntent(), this))
			finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so getIntent() returns the newest answer rather than the one
		// that first opened the screen.
		setIntent(intent);
		if (!wxApi.handleIntent(intent, this))
			finish();
	}

	@Override
	public void onReq(BaseReq req) {
		// Requests coming from WeChat are not served; the screen just closes.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
			// The task takes the login callback registered at this moment, so a later
			// setLoginCallback does not redirect its result. Any other error code, such as a
			// cancel, reports a null user straight away.
			if (resp.errCode == BaseResp.ErrCode.ERR_OK)
				new UserInfoTask(loginCallback).execute(((SendAuth.Resp) resp).code);
			else if (loginCallback != null)
				loginCallback.onUser(null);
		} else if (shareCallback != null) {
			// Every answer that is not a SendAuth answer is treated as a share result; any error
			// other than a user cancel counts as a failure.
			if (resp.errCode == BaseResp.ErrCode.ERR_OK)
				shareCallback.onResult("WXShareSuccess");
			else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL)
				shareCallback.onResult("WXShareCancel");
			else
				shareCallback.onResult("WXShareFail");
		}
		// Runs before the login task ends; the task is a static class holding no reference to this
		// screen, so it can still report after the screen is gone.
		finish();
	}

	/**
	 * Exchanges the login code for a token, then reads the user's profile.
	 */
	private static class UserInfoTask extends AsyncTask<String, Void, User> {
		/**
		 * May be null, and then the user that was built is dropped in onPostExecute.
		 */
		private final UserCallback callback;

		UserInfoTask(UserCallback callback) {
			this.callback = callback;
		}

		@Override
		protected User doInBackground(String... code) {
			try {
				JSONObject token = new JSONObject(httpGet(SNS_URL + "oauth2/access_token?appid=" + encode(SocialConfig.wxAppId)
						+ "&secret=" + encode(SocialConfig.wxAppSecret) + "&code=" + encode(code[0])
						+ "&grant_type=authorization_code"));
				String openId = token.getString("openid");
				JSONObject info = new JSONObject(httpGet(SNS_URL + "userinfo?access_token="
						+ encode(token.getString("access_token")) + "&openid=" + encode(openId)));
				User user = new User();
				user.setUnique(openId);
				user.setNickName(info.getString("nickname"));
				// WeChat: 1 male, 2 female; the app: 2 male, 1 female.
				user.setGender(info.optInt("sex") == 1 ? 2 : 1);
				// With neither province nor city present, the position becomes a single space.
				user.setPosition(info.optString("province") + " " + info.optString("city"));
				user.setAvator(info.optString("headimgurl"));
				// The account type 2 is the one the tests expect for a WeChat user on the bind
				// screen.
				user.setAccountType(2);
				return user;
			} catch (Exception e) {
				// Network failures, HTTP error statuses (getInputStream throws for these) and JSON
				// errors all end here and turn into a null user.
				Logger.error(TAG, "WeChat user info failed", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(User user) {
			// Runs on the main thread, so the callback can touch views.
			if (callback != null)
				callback.onUser(user);
		}

		private static String encode(String value) throws Exception {
			// Each value is URL-encoded as UTF-8, so characters such as + or & in a code or secret
			// cannot split the query.
			return URLEncoder.encode(value, "UTF-8");
		}

		/**
		 * Fetches the whole body of a GET as UTF-8 text, with 10 s limits for connecting and for
		 * each read. It reads in 4 KB chunks until read returns -1, and disconnects in finally,
		 * even when the request fails.
		 */
		private static String httpGet(String url) throws Exception {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				InputStream input = connection.getInputStream();
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = input.read(buffer)) > 0; )
					output.write(buffer, 0, n);
				input.close();
				return output.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		}
	}
}
