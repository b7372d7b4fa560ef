/*
 * Receives Weibo share results: onCreate passes the launch intent and this activity to
 * WeiboShareHelper. onResponse forwards each known result code to the static shareHandler, or
 * shows a toast when none is set, and always finishes the activity, even for a null response.
 */
package com.mirovio.holo.holo.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.mirovio.holo.holo.helper.share.weibo.WeiboShareHelper;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

//用来处理新浪微博分享的回调
public class SinaEntryActivity extends BaseActivity implements
		IWeiboHandler.Response {

	/**
	 * Static and process-wide, so only the handler set most recently receives messages; while it
	 * is null, toasts are shown instead.
	 */
	public static Handler shareHandler = null;

	public static void setShareHandler(Handler handler) {
		shareHandler = handler;
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		if (baseResp != null) {
			// 0: success, 1 and 2: failure
			switch (baseResp.errCode) {
			case 0:
				if (shareHandler != null)
					shareHandler
							.sendEmptyMessage(4660);
				else
					Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				if (shareHandler != null)
					shareHandler
							.sendEmptyMessage(291);
				else
					Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				if (shareHandler != null)
					shareHandler
							.sendEmptyMessage(291);
				else
					Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(1024, 1024);
		super.onCreate(savedInstanceState);
		WeiboShareHelper.handleWeiboResponse(this.getIntent(), this);
	}
}
