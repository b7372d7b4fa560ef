package com.mirovio.holo.holo.helper.share.weibo;

import android.content.Intent;

import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.helper.share.SocialConfig;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

public class WeiboShareHelper {

	/**
	 * Hands the weibo share result carried by intent to handler. The share API of the last
	 * shareToWeibo is used, or a new one when the process has restarted since.
	 */
	public static boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
		IWeiboShareAPI shareApi = SocialConfig.weiboShareApi;
		if (shareApi == null) {
			shareApi = WeiboShareSDK.createWeiboAPI(WaoApplication.getAppContext(), new SocialConfig().weiboAppKey);
			shareApi.registerApp();
			SocialConfig.weiboShareApi = shareApi;
		}
		return shareApi.handleWeiboResponse(intent, handler);
	}
}
