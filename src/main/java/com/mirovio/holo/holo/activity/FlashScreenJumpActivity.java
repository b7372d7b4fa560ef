/*
 * Shows an H5 page whose url, title, share text and share image path arrive as intent extras,
 * inside a WebView inflated from a ViewStub, with a back button and a bottom share sheet for
 * WeChat moments and friends, QQ zone and friends, and Weibo. View setup is posted 50 ms after
 * onCreate, and initWebView must run before initDialog because initDialog wires listeners onto
 * views and the dialog that initWebView creates. Every link the page follows goes through
 * shouldOverrideUrlLoading, which turns query keys such as "shareId" or "fit" into native screens
 * and loads other links in the same WebView. When opened from the splash screen, leaving goes to
 * MainActivity instead of only finishing.
 */
package com.mirovio.holo.holo.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.helper.ShareData;
import com.mirovio.holo.holo.helper.share.ShareHelper;
import com.mirovio.holo.holo.helper.share.SocialConfig;
import com.mirovio.holo.holo.view.TryChooseDialog;
import com.mirovio.holo.holo.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class FlashScreenJumpActivity extends BaseActivity {
    private ViewStub webViewStub;
    private WebView webView;
    private ImageView backButton;
    private ImageView shareButton;
    private TextView titleText;
    /**
     * Id taken from a "?fit=" link and handed to FitActivity.startFit.
     */
    private String fitId;
    /**
     * Returned by FitActivity.startFit; onRequestPermissionsResult calls into it, so it stays null
     * until a fit link has been followed.
     */
    private TryChooseDialog chooseDialog;
    /**
     * Value of the "From" extra; "FlashScreenActivity" makes both back paths open MainActivity
     * instead of only finishing.
     */
    private String fromActivity;


    /**
     * Created in initWebView, so it is null until the delayed setup has run; onStart checks for
     * that.
     */
    private Dialog shareDialog;
    private ImageView friendCircleButton;
    private ImageView wechatButton;
    private ImageView qqZoneButton;
    private ImageView qqButton;
    private ImageView weiboButton;


    private String url = null;
    private String title = null;
    private String shareContent = null;
    /**
     * File path of the share image; it is copied to bitmapPath and decoded in onCreate.
     */
    private String shareBitmapName = null;
    private String bitmapPath = null;
    /**
     * Decoded share image; every share button does nothing while it is null, which happens when no
     * "ShareBitmapName" extra was given or the file could not be decoded.
     */
    private Bitmap shareBitmap;
    private ShareHelper shareHelper;

    /**
     * Wires the back and share buttons and the five share targets inside shareDialog; it needs
     * backButton, shareButton and shareDialog, which initWebView assigns, so it must run after it.
     */
    private void initDialog() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened from the splash screen, back goes to MainActivity through jumpToMain;
                // otherwise the activity finishes with a fade.
                if ("FlashScreenActivity".equals(fromActivity)) {
                    jumpToMain();
                } else {
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                }

            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.show();
            }
        });
        //各分享dialog点击监听
        {
            // 微信朋友圈分享
            friendCircleButton = (ImageView) shareDialog.findViewById(R.id.iv_friend_circle_share_dialog);
            friendCircleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (shareBitmap != null) {
                        reportShareClicked();
                        shareDialog.cancel();
                        // The WeChat thumbnail is the share image scaled to a tenth in each
                        // dimension, with the int cast truncating: a 1080x1920 image becomes
                        // 108x192.
                        Bitmap shareThumb = Bitmap.createScaledBitmap(shareBitmap, (int) (shareBitmap.getWidth() * 0.1),
                                (int) (shareBitmap.getHeight() * 0.1), true);
                        // The first argument is 0 here and 1 in the friends handler; the two
                        // WeChat handlers differ only in that value.
                        shareHelper.shareToWeChat(0, SocialConfig.weixinShareHtmlKey, shareThumb, url, title, shareContent);
                        // The callback is static on WXEntryActivity and is set after the share
                        // call, replacing any earlier one; on "WXShareSuccess" it cancels the
                        // dialog again.
                        WXEntryActivity.setShareCallback(new WXEntryActivity.ShareCallback() {
                            @Override
                            public void onResult(String resultCode) {
                                if ("WXShareSuccess".equals(resultCode)) {
                                    shareDialog.cancel();
                                }
                            }
                        });

                    }
                }
            });
            // 微信好友分享
            wechatButton = (ImageView) shareDialog.findViewById(R.id.iv_wechat_share_dialog);
            wechatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (shareBitmap != null) {
                        reportShareClicked();
                        shareDialog.cancel();
                        Bitmap shareThumb = Bitmap.createScaledBitmap(shareBitmap, (int) (shareBitmap.getWidth() * 0.1),
                                (int) (shareBitmap.getHeight() * 0.1), true);
                        shareHelper.shareToWeChat(1, SocialConfig.weixinShareHtmlKey, shareThumb, url, title, shareContent);
                        WXEntryActivity.setShareCallback(new WXEntryActivity.ShareCallback() {
                            @Override
                            public void onResult(String resultCode) {
                                if ("WXShareSuccess".equals(resultCode)) {
                                    shareDialog.cancel();
                                }
                            }
                        });
                    }
                }
            });
            // qq分享
            {
                // One listener serves both QQ buttons and also receives the results forwarded in
                // onActivityResult; each outcome just cancels the dialog.
                qqShareListener = new IUiListener() {
                    @Override
                    public void onComplete(Object o) {
                        shareDialog.cancel();
                    }

                    @Override
                    public void onError(UiError uiError) {
                        shareDialog.cancel();
                    }

                    @Override
                    public void onCancel() {
                        shareDialog.cancel();
                    }
                };
                //qq空间
                qqZoneButton = (ImageView) shareDialog.findViewById(R.id.iv_qq_zone_share_dialog);
                qqZoneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (shareBitmap != null) {
                            reportShareClicked();
                            shareDialog.cancel();
                            // The boolean is true for QQ zone here and false for QQ friends below;
                            // otherwise the two calls are the same.
                            shareHelper.shareToQQ(title, shareContent, url, shareBitmap, qqShareListener, true, SocialConfig.qqShareHtmlKey);
                        }

                    }
                });
                //qq好友
                qqButton = (ImageView) shareDialog.findViewById(R.id.iv_qq_share_dialog);
                qqButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (shareBitmap != null) {
                            reportShareClicked();
                            shareDialog.cancel();
                            shareHelper.shareToQQ(title, shareContent, url, shareBitmap, qqShareListener, false, SocialConfig.qqShareHtmlKey);
                        }
                    }
                });
            }
            // 微博分享
            weiboButton = (ImageView) shareDialog.findViewById(R.id.iv_weibo_share_dialog);
            weiboButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (shareBitmap != null) {
                        reportShareClicked();
                        shareDialog.cancel();
                        // Weibo outcomes are received but not acted on; the dialog was already
                        // cancelled above.
                        shareHelper.shareToWeibo("weibo_shara_html", shareBitmap, url, title, shareContent, new WeiboAuthListener() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onWeiboException(WeiboException e) {

                            }

                            @Override
                            public void onComplete(Bundle bundle) {
                            }
                        });
                    }
                }
            });
        }

    }

    /**
     * Inflates the stub, finds the header views, loads the url, installs the chrome and view
     * clients, applies settings and builds the share dialog.
     */
    private void initWebView() {
        webViewStub = (ViewStub) findViewById(R.id.vs_flash_screen_web);
        webViewStub.inflate();
        webView = (WebView) findViewById(R.id.wb_flash_screen_jump_web);
        backButton = (ImageView) findViewById(R.id.iv_flash_screen_back);
        shareButton = (ImageView) findViewById(R.id.iv_flash_screen_share);
        if (fromActivity != null) {
        }
        titleText = (TextView) findViewById(R.id.tv_flash_screen_title);
        titleText.setText(title);
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress reports go to the activity title through setTitle, not to titleText:
                // 100 gives the finished text, any other value the loading text.
                if (newProgress == 100) {
                    setTitle("加载完成");
                } else {
                    setTitle("加载中");
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Taobao and Tmall app links are swallowed
                if (url.startsWith("tmall://") || url.startsWith("taobao://")) {
                    return true;
                }
                if (url == null) {
                    return true;
                }
                // Links with no '?', no '=', or the first '=' before the first '?' are plain pages
                // and load directly.
                if (url.indexOf("?") == -1 || url.indexOf("=") == -1 || url.indexOf("?") > url.indexOf("=")) {
                    view.loadUrl(url);
                } else {
                    // The key is the text between the first '?' and the first '=':
                    // "page?fit=12&x=1" gives "fit".
                    String type = url.substring(url.indexOf("?") + 1, url.indexOf("="));
                    switch (type) {
                        case "paint":
                            // A "paint" link only shows a toast saying try-on is unavailable; the
                            // page stays.
                            Toast.makeText(FlashScreenJumpActivity.this, "试戴功能未开通", Toast.LENGTH_SHORT).show();
                            break;
                        // A "vote" link is dropped: nothing loads and nothing opens.
                        case "vote":
                            break;
                        case "detail":
                            view.loadUrl(url);
                            break;
                        case "shareId":
                            // The id is the text after the first '=', up to any later
                            // parameters: "?shareId=42&a=b" gives "42".
                            String shareIdPart = url.substring(url.indexOf("=") + 1);
                            final String shareId = shareIdPart.indexOf("&") == -1 ? shareIdPart : shareIdPart.substring(0, shareIdPart.indexOf("&"));
                            // ShareDetailsActivity shows ShareData.playingShare, so the share is
                            // fetched by its id first, and the detail opens once it has arrived.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The request and parsing run on this worker thread, and only
                                    // the activity start is posted back to the UI thread.
                                    Map<String, String> params = new HashMap<>();
                                    params.put("UserNumber", WaoApplication.currentUser.getId());
                                    params.put("ShareId", shareId);
                                    ApiClient.ApiResponse response = ApiClient.request(FlashScreenJumpActivity.this, AppConstants.SERVER_URL + AppConstants.SHARE_DETAIL_PATH, "POST", params);
                                    try {
                                        // The body is decoded, its "Content" field taken and
                                        // parsed into the playing share; any exception shows the
                                        // failure toast and leaves this page open.
                                        ShareData.playingShare = HoloJsonParser.parsePlayingShare(HoloJsonParser.getJsonString(ResponseDecoder.decode(ApiClient.readResponseBody(response)), "Content"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        showShareLoadFailed();
                                        return;
                                    }
                                    // A parse that yields null is treated like a failed request.
                                    if (ShareData.playingShare == null) {
                                        showShareLoadFailed();
                                        return;
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                            // The detail opens with willComment false, and this activity finishes
                            // so back from the detail does not return here.
                            Intent shareIntent = new Intent(FlashScreenJumpActivity.this, ShareDetailsActivity.class);
                            shareIntent.putExtra("shareId", shareId);
                            shareIntent.putExtra("willComment",false);
                            startActivity(shareIntent);
                            finish();
                                        }
                                    });
                                }
                            }).start();
                            break;
                        case "fit":
                            // The id is the text after the first '=' up to any '&':
                            // "page?fit=12&x=1" gives "12".
                            fitId = url.substring(url.indexOf("=") + 1).split("&")[0];
                            // The returned dialog is kept so the permission result can resume the
                            // camera or album choice.
                            chooseDialog = FitActivity.startFit(fitId, FlashScreenJumpActivity.this, FlashScreenJumpActivity.this);
                            break;
                        // Keys not listed above load as normal pages.
                        default:
                            view.loadUrl(url);
                            break;
                    }
                }
                return true;
            }
        });

        // Wide viewport with overview mode scales the page to the screen width; JavaScript,
        // geolocation and DOM storage are turned on for the H5 page.
        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true); // 关键点
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.requestFocus();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);


        // The share sheet sits at the bottom, spans the full width with no decor padding, and uses
        // the action-sheet animation.
        shareDialog = new Dialog(this, R.style.dialog_share);
        shareDialog.setContentView(R.layout.dialog_share_playing);

        Window window = shareDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.ActionSheetDialogAnimation);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);


    }

    /**
     * Used both by reportShareClicked, which clears it first, and by onResume, which adds "Path"
     * to it.
     */
    private HashMap<String, String> eventParams = new HashMap<>();

    /**
     * Clearing first keeps the "Path" entry from onResume out of share events, so each
     * "thirdshareclicked" event carries only resource "h5".
     */
    private void reportShareClicked() {
        eventParams.clear();
        eventParams.put("resource", "h5");
        HoloUtils.reportUmengEvent(this, "thirdshareclicked", eventParams);
    }

    /**
     * Posts the toast to the UI thread because it is called from the share-detail worker thread.
     */
    private void showShareLoadFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(FlashScreenJumpActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Assigned in initDialog, so it is null until the delayed setup has run.
     */
    IUiListener qqShareListener;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the activity result to the Tencent SDK, which reports the QQ share outcome to
        // qqShareListener.
        SocialConfig.tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted first permission continues: code 1 opens the multi-shot camera, 2 the
        // single camera, 3 the album; a denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1) {
                chooseDialog.openMultiCamera();
            } else if (requestCode == 2) {
                chooseDialog.openSingleCamera();
            } else if (requestCode == 3) {
                chooseDialog.openAlbum();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if ("FlashScreenActivity".equals(fromActivity)) {
            jumpToMain();
        } else {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    }

    /**
     * Starts MainActivity with a fade-in/fade-out animation bundle and finishes this activity.
     */
    private void jumpToMain() {
        Intent mainIntent = new Intent();
        mainIntent.setClass(this, MainActivity.class);
        ActivityOptionsCompat compat = ActivityOptionsCompat.
                makeCustomAnimation(this,android.R.anim.fade_in, android.R.anim.fade_out);
        startActivity(mainIntent,compat.toBundle());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash_screen_jump);
        fromActivity = getIntent().getStringExtra("From");
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        shareContent = getIntent().getStringExtra("ShareContent");
        shareBitmapName = getIntent().getStringExtra("ShareBitmapName");
        if (shareBitmapName != null) {
            bitmapPath = shareBitmapName;
            shareBitmap = BitmapFactory.decodeFile(bitmapPath);
        }
        shareHelper = new ShareHelper(this);
        // Setup is posted 50 ms later on this thread's Handler; until it runs, the web view,
        // buttons and shareDialog are still null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initWebView();
                initDialog();
            }
        }, 50);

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
        // Each resume with a url reports "advert_clicked" with the url as "Path", so returning
        // from another screen reports it again.
        if (url != null) {
            eventParams.put("Path", url);
            HoloUtils.reportUmengEvent(this, "advert_clicked", eventParams);

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Closes the share sheet whenever the activity starts again, such as after returning from
        // a share app; before setup the dialog is null.
        if (shareDialog != null) {
            shareDialog.cancel();
        }
    }

}
