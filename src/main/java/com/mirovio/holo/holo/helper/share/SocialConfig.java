/*
 * Holds the app ids, share-type keys and SDK client handles that LoginHelper and ShareHelper
 * inherit and fill in. The Tencent instance, Weibo share API, SSO handler, WeChat transaction and
 * WeChat app id are static, so every helper instance sees the last value any of them set. The
 * WeChat app id and secret stay unset until useFirstWeChatApp or useSecondWeChatApp runs.
 * TencentSessionStore then reads and writes the QQ session through the shared Tencent instance.
 */
package com.mirovio.holo.holo.helper.share;

import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class SocialConfig {
	/**
	 * qq 分享入口实例
	 */
	public static com.tencent.tauth.Tencent tencent;
	/**
	 * qq appid
	 */
	public String qqAppId = "YOUR_QQ_APP_ID";
	/**
	 * qq 分享网页
	 */
	public static String qqShareHtmlKey = "qq_shara_html";
	/**
	 * qq分享图片
	 */
	public static String qqShareImageKey = "qq_shara_image";

	/**
	 * 微博API的appkey
	 */
	public String weiboAppKey = "YOUR_WEIBO_APP_KEY";
	/**
	 * 微博分享网页
	 */
	public static String weiboShareHtmlKey = "weibo_shara_html";
	/**
	 * 微博分享图片
	 */
	public static String weiboShareImageKey = "weibo_shara_image";

	/**
	 * Rebuilt on every Weibo share.
	 */
	public static IWeiboShareAPI weiboShareApi;

	public String weiboRedirectUrl = "https://api.weibo.com/oauth2/default.html";
	public String weiboScope = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog," + "invitation_write";
	/**
	 * 授权信息
	 */
	public com.sina.weibo.sdk.auth.AuthInfo weiboAuthInfo;
	/**
	 * Filled from WeiboTokenStore by both the Weibo login and the Weibo share. The share sends
	 * this token along with its request.
	 */
	public com.sina.weibo.sdk.auth.Oauth2AccessToken weiboTokenStore;
	/**
	 * The token of the last weibo login.
	 */
	public com.sina.weibo.sdk.auth.Oauth2AccessToken weiboAccessToken;
	public static SsoHandler weiboSsoHandler;

	/**
	 * IWXAPI 是第三方app和微信通信的openapi接口
	 */
	public IWXAPI wxApi;

	/**
	 * 微信授权请求
	 */
	public SendAuth.Req wxAuthRequest;
	/**
	 * 微信转发 标识符
	 */
	public static String wxTransaction;

	/**
	 * 分享图片
	 */
	public static String weixinShareImageKey = "weixin_shara_image";
	/**
	 * 分享html link 标识
	 */
	public static String weixinShareHtmlKey = "weixin_shara_html";

	/**
	 * 微信appid
	 */
	public static String wxAppId;
	/**
	 * 微信appSecret
	 */
	public static String wxAppSecret;

	/**
	 * 使用第一组微信appid
	 */
	public static void useFirstWeChatApp() {
		// One of these two setters must run before any WeChat login or share, because both read
		// wxAppId to create the API. Switching sets affects all later calls from every instance.
		wxAppId = "YOUR_WECHAT_APP_ID";
		wxAppSecret = "YOUR_WECHAT_APP_SECRET";
	}

	/**
	 * 使用第二组微信appid
	 */
	public static void useSecondWeChatApp() {
		wxAppId = "YOUR_SECOND_WECHAT_APP_ID";
		wxAppSecret = "YOUR_SECOND_WECHAT_APP_SECRET";
	}

	/**
	 * The QQ session of the Tencent instance made by the last QQ login or share.
	 */
	public static class TencentSessionStore {

		public static void setOpenId(String openId) {
			// The static tencent field must already have been created by a QQ login or QQ share
			// before any of these methods is called.
			tencent.setOpenId(openId);
		}

		public static void setAccessToken(String token, String expiresIn) {
			tencent.setAccessToken(token, expiresIn);
		}

		public static QQToken getQQToken() {
			return tencent.getQQToken();
		}
	}

}
