/*
 * Sends content to Weibo, WeChat and QQ or QZone from an Activity context, building a platform
 * message from a bitmap, a link, a title and a description. Each method first lets a config file
 * at conf/share under the app data directory override the title and the text. It then sets up the
 * platform client in the shared SocialConfig fields, sends the request and logs a "third_share"
 * analytics event tagged with the target. The WeChat and QQ methods return false when they stop
 * early and true once the request has been handed to the SDK.
 */
package com.mirovio.holo.holo.helper.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.mirovio.holo.holo.activity.WeiboTokenStore;
import com.mirovio.holo.holo.helper.AppChecker;
import com.mirovio.holo.holo.helper.ConfFileReader;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ShareHelper extends SocialConfig {
	/**
	 * Must be an Activity for the share calls, which cast it when sending.
	 */
	private Context context;

	public ShareHelper(Context context) {
        this.context = context;
	}

	/**
	 * 分享新浪微博
	 * @param type
	 */
	public void shareToWeibo(String type, Bitmap bitmap, String url, String preTitle, String preText, com.sina.weibo.sdk.auth.WeiboAuthListener listener) {

		String title = preTitle;
		String text = preText;

		// When the config file resolves, its toFriendTitle and CinemaText values replace the
		// caller's title and text, but only if non-null and non-empty. Otherwise the arguments
		// stand. The same rule is repeated in the WeChat and QQ methods.
		String confPath = ConfFileReader.resolve(context.getApplicationInfo().dataDir + "/conf/share");
		if (confPath != null) {
			String content = ConfFileReader.readContent(confPath);

			String newTitle = HoloJsonParser.getJsonString(content, "toFriendTitle");
			String newText = HoloJsonParser.getJsonString(content, "CinemaText");

			if (null != newTitle && !newTitle.isEmpty()) {
				title = newTitle;
			}

			if (null != newText && !newText.isEmpty()) {
				text = newText;
			}

		}

		// Stored in a static field, so each Weibo share replaces the API instance shared by all
		// helpers.
		weiboShareApi = WeiboShareSDK.createWeiboAPI(context, weiboAppKey);
		// 初始化微博的分享SDK
		weiboShareApi.registerApp();
		com.sina.weibo.sdk.api.WeiboMultiMessage weiboMessage = new com.sina.weibo.sdk.api.WeiboMultiMessage();
		// Width is fixed at 300 and height keeps the aspect ratio. For example, a 1200x800 bitmap
		// gives 800/1200 = 0.667, times 300, so the thumbnail is 300x200. The float cast keeps the
		// ratio from truncating to 0.
		int height = (int) (((float) bitmap.getHeight() / bitmap.getWidth()) * 300);
		Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 300, height, true);
		// The image key attaches the full bitmap plus the thumbnail, and the html key attaches a
		// webpage card with the link. Any other type leaves the message without content.
		switch (type) {
		case "weibo_shara_image":
			ImageObject imageObject = new ImageObject();

			imageObject.setImageObject(bitmap);
			imageObject.setThumbImage(thumb);

			weiboMessage.imageObject = imageObject;
			break;
		case "weibo_shara_html":
			WebpageObject webBasePagePaste = new WebpageObject();
			// Each webpage object gets a fresh GUID as its identifier.
			webBasePagePaste.identify = Utility.generateGUID();
			webBasePagePaste.title = title;
			webBasePagePaste.description = text;
			webBasePagePaste.setThumbImage(thumb);
			webBasePagePaste.actionUrl = url;

			weiboMessage.mediaObject = webBasePagePaste;
			break;
		default:
			break;
		}

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;
		// 授权
		weiboAuthInfo = new com.sina.weibo.sdk.auth.AuthInfo(context, weiboAppKey,
				weiboRedirectUrl, weiboScope);
		// The saved token is passed along when one exists; otherwise an empty string is sent.
		weiboTokenStore = WeiboTokenStore.readToken(context);
		String token = "";
		if (weiboTokenStore != null) {
			token = weiboTokenStore.getToken();
		}

		weiboShareApi.sendRequest((Activity) context, request,
				weiboAuthInfo, token, listener);
		
		// The event is logged whenever the request is sent and does not depend on what the
		// listener later reports.
		HashMap<String, String> map = new HashMap<>();
        map.put("type", "WeiBoShare");
        MobclickAgent.onEvent(context, "third_share", map);
	}
	
	

	/**
	 * 分享到微信
	 * @param shareType 0 分享到朋友圈，其他值分享给好友
	 * @param type
	 */
	public boolean shareToWeChat(int shareType, String type, Bitmap bitmap, String webpageUrl, String preTitle, String preDescription) {
		String title = preTitle;
		String description = preDescription;

		// A null bitmap skips everything, with no toast and no request, and returns false.
		if (bitmap != null) {
			String confPath = ConfFileReader.resolve(context.getApplicationInfo().dataDir + "/conf/share");
			if (confPath != null) {
				String content = ConfFileReader.readContent(confPath);

				String newTitle = HoloJsonParser.getJsonString(content, "toFriendTitle");
				String newDescription = HoloJsonParser.getJsonString(content, "CinemaText");

				if (null != newTitle && !newTitle.isEmpty()) {
					title = newTitle;
				}

				if (null != newDescription && !newDescription.isEmpty()) {
					description = newDescription;
				}

			}

			// When WeChat is missing, the user sees a toast and nothing is registered or sent.
			wxApi = WXAPIFactory.createWXAPI(context, wxAppId);
			if (!wxApi.isWXAppInstalled()) {
				Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
				return false;
			}
			wxApi.registerApp(wxAppId);

			// Same 300-wide, aspect-preserving thumbnail as the Weibo share.
			int height = (int) (((float) bitmap.getHeight() / bitmap.getWidth()) * 300);
			Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 300, height, true);
			// 限制缩略图大小不超过 30K
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (thumb != null) {
				thumb.compress(Bitmap.CompressFormat.JPEG, 95, baos);
			}
			int i = 100;
			// Size is in whole KB, rounded down. For example, 31743 bytes gives 30 and passes,
			// while 31744 gives 31 and triggers the loop. The first attempt uses quality 95. If
			// that is too large, the loop restarts at quality 100 and drops by 5 on each pass
			// until the result is at most 30.
			int size = baos.toByteArray().length / 1024;
			while (size > 30) {
				// The buffer has to be cleared, or each pass would append to the previous bytes
				// and the size would only grow.
				baos.reset();
				thumb.compress(Bitmap.CompressFormat.JPEG, i, baos);// 这里压缩i%，把压缩后的数据存放到baos中
				i -= 5;
				size = baos.toByteArray().length / 1024;
			}

			WXMediaMessage msg = null;
			switch (type) {
			case "weixin_shara_image":

				// The transaction id is "img" or "webpage" plus the current time, kept in the
				// static wxTransaction field.
				wxTransaction = "img" + String.valueOf(System.currentTimeMillis());

				WXImageObject imageObj = new WXImageObject(bitmap);

				msg = new WXMediaMessage();
				msg.mediaObject = imageObj;
				break;
			case "weixin_shara_html":

				wxTransaction = "webpage" + String.valueOf(System.currentTimeMillis());

				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = webpageUrl;
				msg = new WXMediaMessage(webpage);
				msg.title = title;
				msg.description = description;
				break;
			default:
				break;
			}

			// Both message kinds carry the thumbnail bytes from the last compression pass.
			msg.thumbData = baos.toByteArray();

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = wxTransaction;
			req.message = msg;
			// 1 为朋友圈，0 为好友会话
			req.scene = shareType == 0 ? 1 : 0;
			wxApi.sendReq(req);
			
			HashMap<String, String> map = new HashMap<>();
			// The analytics label follows the scene, so shareType 0 logs the friend-circle event
			// and any other value logs the plain share.
			if (req.scene == 1) {
	            map.put("type", "WeiXinFriendCircle");
			} else {
				map.put("type", "WeiXinShare");
			}
	        MobclickAgent.onEvent(context, "third_share", map);
			// True means the request was sent, not that the user finished sharing.
			return true;
		}
		return false;
	}

	/**
	 * 分享到QQ
	 */
	public boolean shareToQQ(String preTitle, String preDescription, String url, Bitmap bitmap,
			com.tencent.tauth.IUiListener listener, boolean shareToQZone, String type) {
		String title = preTitle;
		String description = preDescription;

		// Same conf/share override of the title and the description as in the other share methods.
		String confPath = ConfFileReader.resolve(context.getApplicationInfo().dataDir + "/conf/share");
		if (confPath != null) {
			String content = ConfFileReader.readContent(confPath);

			String newTitle = HoloJsonParser.getJsonString(content, "toFriendTitle");
			String newDescription = HoloJsonParser.getJsonString(content, "CinemaText");

			if (null != newTitle && !newTitle.isEmpty()) {
				title = newTitle;
			}

			if (null != newDescription && !newDescription.isEmpty()) {
				description = newDescription;
			}

		}

		// The QQ package is checked before the Tencent instance is created. If it is missing, the
		// method returns false without touching the shared tencent field.
		if (!AppChecker.isPackageInstalled(context, "com.tencent.mobileqq")) {
			Toast.makeText(context, "您还未安装QQ客户端", Toast.LENGTH_SHORT).show();
			return false;
		}
		// This replaces the static tencent instance, so TencentSessionStore afterwards works on
		// this one.
		tencent = com.tencent.tauth.Tencent.createInstance(qqAppId, context);

		// The bitmap is written to a timestamped PNG in the cache directory, and every branch
		// below refers to that local file path.
		String imgPath = HoloUtils.prepareHoloCacheDir(context) + "/"  + System.currentTimeMillis() + "_tmp.png";
		HoloUtils.saveBitmapToFile(bitmap, imgPath);

		Bundle params = new Bundle();
		if (shareToQZone) {

			// The constant is compared against type, so a null or unknown type falls into the
			// webpage branch. The image branch sets req_type 5 and the webpage branch sets
			// req_type 1.
			if (qqShareImageKey.equals(type)) {

				params.putInt("req_type", 5);
				params.putString("title", title);

				params.putString("summary", description);
				params.putString("appName", "Holo");
				params.putInt("cflag", 1);
				params.putString("imageLocalUrl", imgPath);
				// 图片分享走QQ分享接口
				shareToQZone = false;
			} else {

				params.putInt("req_type", 1);
				params.putString("title", title);
				params.putString("summary", description);
				params.putString("targetUrl", url);
				// The QZone webpage share passes the image as a list of paths and sets no appName.
				// The QQ webpage share below passes a single path string and does set appName.
				ArrayList<String> imgPaths = new ArrayList<String>();
				imgPaths.add(imgPath);
	
				params.putStringArrayList("imageUrl", imgPaths);
			}

		} else {

			if (qqShareImageKey.equals(type)) {

				params.putInt("req_type", 5);
				params.putString("title", title);
				params.putString("summary", description);
				params.putString("appName", "Holo");
				params.putString("imageLocalUrl", imgPath);
			} else {

				params.putInt("req_type", 1);
				params.putString("title", title);
				params.putString("summary", description);
				params.putString("appName", "Holo");
				params.putString("targetUrl", url);
				params.putString("imageUrl", imgPath);

			}

		}

		// QZone shares first and logs the event afterwards. QQ logs the event first and then
		// shares.
		if (shareToQZone) {
			tencent.shareToQzone((Activity) context, params, listener);
			
			HashMap<String, String> map = new HashMap<>();
            map.put("type", "QQ_Qzone");
            MobclickAgent.onEvent(context, "third_share", map);
		} else {
			HashMap<String, String> map = new HashMap<>();
            map.put("type", "QQ");
            MobclickAgent.onEvent(context, "third_share", map);
            
			tencent.shareToQQ((Activity) context, params, listener);
		}
		// Returns true once the request is handed to the SDK, whichever target was chosen.
		return true;
	}

}
