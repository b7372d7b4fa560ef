/*
 * Stand-in for the Weibo SDK's WeiboShareSDK (a share service that can't be had here). Its share API
 * reaches no network and starts no app: a share request answers complete, on the main thread,
 * through the listener it was given, with the authorisation of the Weibo user signed in on this
 * device (auth.DeviceAccount).
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.DeviceAccount;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new ShareApi(context.getApplicationContext());
    }

    private static class ShareApi implements IWeiboShareAPI {
        private final Context context;
        private boolean registered;

        ShareApi(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp() {
            registered = true;
            return true;
        }

        @Override
        public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request,
                AuthInfo authInfo, String token, final WeiboAuthListener listener) {
            if (!registered || request == null || request.multiMessage == null) {
                return false;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onComplete(DeviceAccount.authValues(context));
                    }
                }
            });
            return true;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResponse response = new BaseResponse();
            response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 2);
            handler.onResponse(response);
            return true;
        }
    }
}
