/*
 * Starts third-party sign-in for Weibo, QQ and WeChat, using the ids and scope inherited from
 * SocialConfig. Each method builds its SDK client and stores it in the inherited shared fields,
 * then hands off to the SDK. Weibo and QQ report back through the listener passed in, while the
 * WeChat method only sends an auth request and returns.
 */
package com.mirovio.holo.holo.helper.share;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.mirovio.holo.holo.activity.WeiboTokenStore;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class LoginHelper extends SocialConfig {

	private Context context;

	/**
	 * The context is cast to Activity by the Weibo and QQ logins, so it must be one for those
	 * calls.
	 */
	public LoginHelper(Context context) {
		this.context = context;
	}

	/**
	 * 微博授权
	 */
	public void loginWithWeibo(com.sina.weibo.sdk.auth.WeiboAuthListener listener) {
		weiboAuthInfo = new com.sina.weibo.sdk.auth.AuthInfo(context, weiboAppKey,
				weiboRedirectUrl, weiboScope);
		weiboTokenStore = WeiboTokenStore.readToken(context);
		// The handler goes into a static field, so a later Weibo login replaces the one every
		// SocialConfig subclass sees.
		weiboSsoHandler = new SsoHandler((Activity) context, weiboAuthInfo);
		weiboSsoHandler.authorize(listener);
	}

	/**
	 * QQ授权
	 */
	public void loginWithQQ(com.tencent.tauth.IUiListener listener) {
		tencent = com.tencent.tauth.Tencent.createInstance(qqAppId, context);
		// The QQ login request is sent only when no session is valid yet.
		if (!tencent.isSessionValid()) {
			tencent.login((Activity) context, "all", listener);
		}
	}

	/**
	 * 微信授权
	 */
	public void loginWithWeChat() {

		// wxApi has to be assigned here first, because isWeChatInstalled reads it.
		wxApi = WXAPIFactory.createWXAPI(context, wxAppId, true);

		if (!isWeChatInstalled()) {
			Toast.makeText(context, "请先安装客户端", Toast.LENGTH_SHORT).show();
		} else {
			wxApi.registerApp(wxAppId);

			wxAuthRequest = new SendAuth.Req();
			wxAuthRequest.scope = "snsapi_userinfo";
			wxAuthRequest.state = "wechat_sdk_demo_test";
			wxApi.sendReq(wxAuthRequest);
		}
	}

	public boolean isWeChatInstalled() {
		return wxApi.isWXAppInstalled();
	}

}
