package com.mirovio.holo.holo.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the web hosts of the sign-in services (QQ, Weibo, WeChat), which can't be had here;
 * part of HoloServer, routed by host. WeChat's OAuth host: oauth2/access_token exchanges the code
 * that WeChat handed to the app for a token of that WeChat user (here the code names the user:
 * open id "wx-" + code), and userinfo gives that user's profile for the token. The avatar host
 * answers the stand-in users' avatar addresses with one plain placeholder picture.
 */
class SignIn {
	static final String WEIXIN_HOST = "api.weixin.qq.com";
	static final String AVATAR_HOST = "signin-avatars.example";

	/** access token to open id */
	private final Map<String, String> tokens = new HashMap<String, String>();
	private byte[] avatar;

	void handle(HttpExchange ex, String host, String path) throws Exception {
		if (host.equals(AVATAR_HOST)) {
			HoloServer.send(ex, 200, avatar(), "image/png");
			return;
		}
		Map<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&"))
			if (pair.indexOf('=') > 0)
				q.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		JSONObject reply = new JSONObject();
		synchronized (tokens) {
			String code = q.get("code");
			String openId = tokens.get(q.get("access_token"));
			if (path.equals("/sns/oauth2/access_token") && code != null && !code.isEmpty()) {
				String token = "token-" + code;
				tokens.put(token, "wx-" + code);
				reply.put("access_token", token).put("expires_in", 7200).put("refresh_token", "refresh-" + code)
						.put("openid", "wx-" + code).put("scope", "snsapi_userinfo");
			} else if (path.equals("/sns/userinfo") && openId != null && openId.equals(q.get("openid"))) {
				reply.put("openid", openId).put("nickname", "微信用户" + openId.substring(Math.max(3, openId.length() - 4)))
						.put("sex", 1).put("province", "").put("city", "").put("country", "")
						.put("headimgurl", "http://" + AVATAR_HOST + "/weixin/" + openId + ".png");
			} else {
				reply.put("errcode", 40029).put("errmsg", "invalid code or token");
			}
		}
		HoloServer.send(ex, 200, reply.toString().getBytes("UTF-8"), "application/json; charset=utf-8");
	}

	private synchronized byte[] avatar() throws Exception {
		if (avatar == null) {
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 64; y++)
				for (int x = 0; x < 64; x++)
					image.setRGB(x, y, new Color(0x4a, 0x90, 0xd9).getRGB());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			avatar = out.toByteArray();
		}
		return avatar;
	}
}
