/*
 * Runs the glasses try-on screen. A native GL surface (NDKGLSurface) renders the face model with
 * the selected frame. A glasses tab picks the frame, and a mirror panel edits a picture-in-picture
 * image through HoloFaceLib. The static starters decide whether to open this activity or show a
 * TryChooseDialog. For sharing, one model image produces a single watermarked snapshot that goes
 * to ShareHelper. Several images are uploaded one by one through uploadImages, posted to the
 * server, and shared as a page link. Progress feedback goes through MessageHandler codes, which
 * show or cancel the loading dialog and set the busy flag.
 */
package com.mirovio.holo.holo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.mirovio.holo.holo.HoloFaceLib;
import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.TabOfGlasses.view.PaintingInTheMirror;
import com.mirovio.holo.holo.TabOfGlasses.view.TabOfGlassesView;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.bean.GlassResourceManager;
import com.mirovio.holo.holo.bean.GlassesSearchModel;
import com.mirovio.holo.holo.bean.MirrorImages;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.OssPathParser;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.helper.TextHelper;
import com.mirovio.holo.holo.helper.callback.BeanCallback;
import com.mirovio.holo.holo.helper.callback.BooleanCallback;
import com.mirovio.holo.holo.helper.callback.CompleteCallback;
import com.mirovio.holo.holo.helper.callback.ProgressBitmapCallback;
import com.mirovio.holo.holo.helper.share.ShareHelper;
import com.mirovio.holo.holo.helper.share.SocialConfig;
import com.mirovio.holo.holo.view.FiltrateView;
import com.mirovio.holo.holo.view.LoadingDialog;
import com.mirovio.holo.holo.view.NDKGLSurface;
import com.mirovio.holo.holo.view.ThirdShareFullScreen;
import com.mirovio.holo.holo.view.TryChooseDialog;
import com.mirovio.holo.holo.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * Handles clicks for every button on the screen in one onClick dispatcher. Also acts as the
 * NDKGLSurface.ReadyListener; initViews assigns this instance to glSurface.readyListener.
 */
public class FitActivity extends SourceActivityBase implements
        View.OnClickListener, NDKGLSurface.ReadyListener {

    /**
     * Stores sessionKey on the application so applyPendingGlass can select that glass once
     * rendering is ready. When numberOfModels() is above zero, or checkCurrentModel accepts the
     * model directory, it starts FitActivity and returns null. Otherwise it shows a
     * TryChooseDialog and returns it, so the caller can keep a handle on the dialog.
     */
    public static TryChooseDialog startFit(String sessionKey, Context context,
            Activity activity) {
        ((WaoApplication) activity.getApplication()).sessionKey = sessionKey;
        if (HoloFaceLib.numberOfModels() > 0 || HoloFaceLib.checkCurrentModel(HoloUtils.getModelDir(context))) {
            Intent i = new Intent(activity, FitActivity.class);
            context.startActivity(i);

            // The new screen slides up from the bottom while the caller stays put; onBackPressed
            // and the back button play the reverse pair.
            activity.overridePendingTransition(R.anim.anim_bottom_2_top,
                    R.anim.activity_stay);

            return null;
        } else if (HoloFaceLib.numberOfModels() <= 0
                && !HoloFaceLib.checkCurrentModel(HoloUtils.getModelDir(context))) {

            TryChooseDialog dialog = new TryChooseDialog(context);

            dialog.show();

            return dialog;
        } else {
            Intent intent = new Intent(activity, ShowPictureActivity.class);
            intent.putExtra(AppConstants.EXTRA_PICTURE_SOURCE, AppConstants.PICTURE_FOR_FIT);
            intent.putExtra(AppConstants.EXTRA_PICTURE_TARGET, AppConstants.PICTURE_FOR_FIT);
            context.startActivity(intent);
            activity.overridePendingTransition(R.anim.anim_bottom_2_top,
                    R.anim.activity_stay);
        }
        return null;
    }

    /**
     * Works like startFit, but fromAlbum true skips the model check entirely and goes straight to
     * a TryChooseDialog built with the given width and height. The retake button uses this form
     * with 1024 by 1024 and an empty session key.
     */
    public static TryChooseDialog startFitWithSize(String sessionKey,
            Context context, Activity activity, int width, int height, boolean fromAlbum) {
        ((WaoApplication) activity.getApplication()).sessionKey = sessionKey;
        if (!fromAlbum) {
            if (HoloFaceLib.numberOfModels() > 0 || HoloFaceLib.checkCurrentModel(HoloUtils.getModelDir(context))) {
                Intent i = new Intent(activity, FitActivity.class);
                context.startActivity(i);

                activity.overridePendingTransition(R.anim.anim_bottom_2_top,
                        R.anim.activity_stay);
                return null;
            }
            if (HoloFaceLib.numberOfModels() > 0 || HoloFaceLib.checkCurrentModel(HoloUtils.getModelDir(context))) {
                Intent intent = new Intent(activity, ShowPictureActivity.class);
                intent.putExtra(AppConstants.EXTRA_PICTURE_SOURCE, AppConstants.PICTURE_FOR_FIT);
                intent.putExtra(AppConstants.EXTRA_PICTURE_TARGET, AppConstants.PICTURE_FOR_FIT);
                context.startActivity(intent);
                activity.overridePendingTransition(R.anim.anim_bottom_2_top,
                        R.anim.activity_stay);
                return null;
            }
        }
        // Reached when fromAlbum is true, or when neither model check succeeded; the dialog is
        // shown before it is returned.
        TryChooseDialog dialog = new TryChooseDialog(context, width, height);
        dialog.show();
        return dialog;
    }

    /**
     * Caps the width at 720 px while keeping the aspect ratio, then stamps the raw maskimage
     * resource on the result with HoloUtils.addWatermark. A 1080x1920 snapshot gets scale 0.6667
     * and becomes 720x1280, while a 600 px wide image keeps its size. A null image is returned as
     * null with no watermark.
     */
    private Bitmap scaleAndMask(Bitmap image) {
        if (image != null) {
            int width = image.getWidth();
            float scale = 720.0f / (float) width;

            // Only shrinks. A scale of 1 or more means the image is already 720 px wide or
            // narrower.
            if (scale < 1.0f) {
                int scaleWidth = (int) ((float) width * scale);
                int scaleHeight = (int) ((float) image.getHeight() * scale);
                image = Bitmap.createScaledBitmap(image, scaleWidth, scaleHeight, false);
            }

            // The decoded resource is copied into a mutable ARGB_8888 bitmap before it is handed
            // to addWatermark.
            Bitmap mask = BitmapFactory.decodeResource(getResources(), R.raw.maskimage).
                    copy(Bitmap.Config.ARGB_8888, true);
            image = HoloUtils.addWatermark(image, mask);
        }
        return image;
    }

    /**
     * Render height passed to HoloFaceLib.setViewHeight. It is static, so the value measured by
     * uiHandler message 2267 is reused by later instances as viewHeightOverride, by the
     * application callback, and by animateMirror. It stays 0 until the first measurement.
     */
    private static int previewOffset = 0;
    private ThirdShareFullScreen thirdShareView;
    private RelativeLayout modelContainer;
    private RelativeLayout modelContainer1;
    private RelativeLayout shareMaskLayout;
    private RelativeLayout sendSquareLayout = null;
    private ViewStub sendSquareStub;
    private RelativeLayout medalLayout;
    private RelativeLayout filtrateContainer;
    private ImageView medalImage;
    private ImageView shareFriendCircleButton;
    private ImageView shareWeixinButton;
    private ImageView shareQqZoneButton;
    private ImageView shareQqButton;
    private ImageView shareWeiboButton;
    private ImageView savePictureButton;
    private ImageView retakeButton;
    private ImageView shareButton;
    private ImageView backButton;
    private ImageView mirrorEntrance;
    private TextView payEntrance;
    private ImageView sendSquareButton;
    private TextView medalText;
    private TextView shareTitleText;
    private EditText contentEditText;
    private ImageView topicSelectionButton;
    /**
     * Topic chosen in TopicSelectActivity and written into the post text as #topic#. Null or empty
     * means no topic. Only one topic is allowed per post, and it is cleared after a successful
     * square post.
     */
    private String topic = null;
    private String contentText;
    private InputMethodManager inputMethodManager;
    private String modelDescription;
    /**
     * True while the post-to-square panel is open. The social share and save buttons return early
     * while it is set.
     */
    private boolean sendSquareShowing = false;
    /**
     * Refreshed from HoloFaceLib.numberOfModelImages() on every click. A value of 1 means a single
     * direct snapshot share; more means every image is uploaded before sharing.
     */
    private int imageCount;
    private int shareCounter = 0;
    private HashMap<String, String> eventParams = new HashMap<String, String>();
    /**
     * Names the platform that ShareContentTask.onPostExecute shares the returned link to. It is
     * set by the multi-image branch of each social button.
     */
    private String shareTarget;
    /**
     * Bitmap of the uploaded frontal image, at the index from indexOfFrontalImage. ShareSquareTask
     * derives Scale from it, and the link-share branches use it as the thumbnail.
     */
    private Bitmap frontBitmap;
    private FiltrateView filtrateView;
    private int imageIndex = 0;
    private Map<String, String> shareParams = new HashMap<String, String>();
    private ShareHelper shareHelper;
    private LoadingDialog progressDialog = null;
    /**
     * Receives the numeric status codes that drive the loading dialog, the filter panel and share
     * completion; see MessageHandler.
     */
    private MessageHandler messageHandler = new MessageHandler();
    private List<GlassesSearchModel> filterConditions;
    /**
     * Object names of the uploaded images in upload order, joined with ';' when sent to the
     * server. It is cleared before each upload run starts at index 0.
     */
    private List<String> imageUrls;
    /**
     * Set while a save or share dialog is up. onRestart only auto-dismisses the dialog when this
     * is false.
     */
    private boolean busy = false;
    /**
     * Makes renderHandler run the initial glass selection only on the first 1755 message of this
     * instance.
     */
    boolean needsInit = true;
    private TabOfGlassesView glassesTab;
    private PaintingInTheMirror paintingMirror;
    private String glassId = null;
    /**
     * Set by the retake button so that onRestart selects a random glass for the new photo;
     * onRestart clears it afterwards.
     */
    private boolean retakingPhoto = false;
    /**
     * Product page URL for the selected glass, taken from the bean's subtitle in onGlassSelected
     * and opened by the pay entrance.
     */
    private String productUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Sends the user back to the splash screen when the application has no current activity,
        // there is no intent, or no face model is loaded. The early return skips all view and
        // surface setup.
        if (((WaoApplication)getApplication()).currentActivity == null || getIntent() == null || HoloFaceLib.numberOfModels() == 0) {
            ((WaoApplication)getApplication()).restartToSplash(this);
            return;
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_fit);

        isKeyboardShown();
        // Resize mode shrinks the window when the soft keyboard opens. isKeyboardShown relies on
        // that hidden height to decide whether the keyboard is up.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        imageUrls = new ArrayList<String>();
        // initViews creates glSurface and modelContainer. initTabsAndMirror adds views to
        // modelContainer and its callbacks use glSurface, so the two must run in this order.
        initViews();
        initTabsAndMirror();

        markReady();

        NDKGLSurface.resetAllViews();

        ((WaoApplication)getApplication()).setCallback(new WaoApplication.Callback() {
            @Override
            public void onEvent() {
                // Application event: shows the progress bar and forces the surface and HoloFaceLib
                // to reload the models. It then reapplies the measured previewOffset when
                // positive, redraws, and refreshes the visible glasses tab items. renderHandler
                // hides the bar again on message 1755.
                ProgressBar pb = (ProgressBar) findViewById(R.id.fit_view_progrss);
                if (pb != null) pb.setVisibility(View.VISIBLE);
                glSurface.setNeedUpdate(true);
                glSurface.updateModelNow();
                HoloFaceLib.updateAllModel();
                if (previewOffset > 0) {
                    HoloFaceLib.setViewHeight(glSurface.getID(), previewOffset);
                }
                refreshRender();
                if (glassesTab != null) {
                    glassesTab.refreshVisibleItems();
                }
            }
        });
    }

    /**
     * Compares the content view's bottom with the visible window frame. A gap larger than 100 dp
     * counts as the keyboard being shown. At density 3, a 400 px gap beats the 300 px threshold
     * and returns true, while a 200 px gap returns false.
     */
    private boolean isKeyboardShown() {
        View rootView = getWindow().getDecorView().
                findViewById(android.R.id.content);
        //r will be populated with the coordinates of your view that area still visible.
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        //the keyboard is shown when the hidden part is taller than 100dp
        DisplayMetrics metrics = rootView.getResources().getDisplayMetrics();
        int diff = rootView.getBottom() - r.bottom;
        return diff > 100.0f * metrics.density;
    }

    /**
     * Looks up and wires the screen's views, builds the filter view, and creates the GL surface
     * inside modelContainer1. The mirror and pay entrances start hidden until onGlassSelected
     * picks a real glass.
     */
    private void initViews() {
        thirdShareView = (ThirdShareFullScreen) findViewById(R.id.tsfs_fit_share);
        thirdShareView.setVisibility(View.GONE);
        // initShareViews reads child views exposed by thirdShareView, so thirdShareView must be
        // assigned first.
        initShareViews();
        filtrateContainer = (RelativeLayout) findViewById(R.id.rl_fit_add_filtrate);
        filtrateView = new FiltrateView(this);
        filterConditions = new ArrayList<GlassesSearchModel>();
        // messageHandler is the handler whose codes 5669 and 5670 close the filter panel; 5670
        // also applies filtrateView's current conditions to the glasses tab.
        filtrateView.setHandler(messageHandler);
        filtrateView.setData();
        medalLayout = (RelativeLayout) findViewById(R.id.rl_fit_draw_medal);
        medalImage = (ImageView) findViewById(R.id.iv_fit_model_show);
        mirrorEntrance = (ImageView) findViewById(R.id.iv_fit_mirror_entrance);
        mirrorEntrance.setVisibility(View.GONE);
        payEntrance = (TextView) findViewById(R.id.iv_fit_pay_entrance);
        payEntrance.setVisibility(View.GONE);
        retakeButton = (ImageView) findViewById(R.id.iv_titlebar_try_retake);
        backButton = (ImageView) findViewById(R.id.iv_titlebar_try_back);
        shareButton = (ImageView) findViewById(R.id.iv_titlebar_try_share);
        modelContainer = (RelativeLayout) findViewById(R.id.rl_fit_show_model);
        //初始化GLSurface并添加到容器
        glSurface = new NDKGLSurface(this, renderHandler);
        glSurface.setBackgroundColor(Color.argb(0xff, 0xff, 0xff, 0xff));
        glSurface.readyListener = this;
        // Carries over the static previewOffset measured by an earlier instance; it is 0 if none
        // has been measured yet.
        glSurface.viewHeightOverride = previewOffset;
        //按屏幕尺寸设置GLSurfaceView的上边距
        modelContainer1 = (RelativeLayout) findViewById(R.id.rl_fit_show_model1);
        org.opencv.core.Size screenSize = HoloUtils.getScreenMetrics(getApplicationContext());
        ViewGroup.MarginLayoutParams margin =
                (ViewGroup.MarginLayoutParams)modelContainer1.getLayoutParams();
        // The top margin is the height minus 1.6613 times the width, truncated to an int. With 1920 and
        // 1080 it is 1920 - 1794.2, giving 125 px.
        margin.setMargins(0, (int) (screenSize.height - screenSize.width * 1.6613), 0, 0);
        // The margin object is modified in place, then set back and relaid out so the new top
        // offset takes effect.
        modelContainer1.setLayoutParams(margin);
        modelContainer1.requestLayout();
        //添加到容器
        modelContainer1.addView(glSurface);
        observeLayout();
        medalLayout.setOnClickListener(this);
        medalLayout.setVisibility(View.GONE);
        ProgressBar bar = (ProgressBar) findViewById(R.id.fit_view_progrss);
        // bringToFront reorders the bar within its parent so it draws above its siblings,
        // including the surface added above.
        bar.bringToFront();
        mirrorEntrance.setOnClickListener(this);
        payEntrance.setOnClickListener(this);
        retakeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        RelativeLayout layoutBar = (RelativeLayout) findViewById(R.id.rl_try_titleBar);
        // The title bar is raised the same way so it stays on top of the render area.
        layoutBar.bringToFront();
    }

    private void observeLayout() {
        final ViewTreeObserver observer = modelContainer1.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int surfaceH = glSurface.getHeight();
                int containerH = modelContainer1.getHeight();
                System.out.print(""+surfaceH+containerH);
            }
        });
    }

    /**
     * Takes the buttons and texts that thirdShareView exposes as fields and routes all their
     * clicks to onClick. thirdShareView itself is made visible, but shareMaskLayout, the actual
     * share sheet, stays hidden until the share button shows it.
     */
    private void initShareViews() {
        thirdShareView.setVisibility(View.VISIBLE);
        shareMaskLayout = thirdShareView.shareLayout;
        shareMaskLayout.setVisibility(View.GONE);
        shareTitleText = thirdShareView.squareText;
        shareFriendCircleButton = thirdShareView.friendCircle;
        shareWeixinButton = thirdShareView.weixin;
        shareQqZoneButton = thirdShareView.qqZone;
        shareWeiboButton = thirdShareView.weibo;
        shareQqButton = thirdShareView.qq;
        savePictureButton = thirdShareView.savePicture;
        medalText = thirdShareView.loginMedalText;
        shareMaskLayout.setOnClickListener(this);
        shareTitleText.setOnClickListener(this);
        shareFriendCircleButton.setOnClickListener(this);
        shareWeixinButton.setOnClickListener(this);
        shareQqZoneButton.setOnClickListener(this);
        shareQqButton.setOnClickListener(this);
        shareWeiboButton.setOnClickListener(this);
        savePictureButton.setOnClickListener(this);
        // init UI and data
        shareHelper = new ShareHelper(this);
        // initMedalText reads medalText, so it must run after that field is assigned.
        initMedalText();
    }

    /**
     * Inflates the post-to-square panel from its ViewStub on first use. A ViewStub can only be
     * inflated once, which is why onClick calls this only while sendSquareLayout is still null.
     */
    private void initSendSquareView() {
        sendSquareStub = (ViewStub)findViewById(R.id.vs_fit_send_content_to_square);
        View root = sendSquareStub.inflate();
        sendSquareLayout = (RelativeLayout)root.findViewById(R.id.rl_fit_send_content_to_square);
        contentEditText = (EditText)root.findViewById(R.id.et_fit_input_content);
        // Edit box sized from the screen width: two-thirds wide and 8/15 tall. On a 1080 px wide
        // screen that gives 720 by 576 px.
        contentEditText.setLayoutParams(new RelativeLayout.LayoutParams(HoloUtils.getScreenWidth(this)*2/3,
                HoloUtils.getScreenWidth(this)*8/15));
        topicSelectionButton = (ImageView)root.findViewById(R.id.fit_top_selection);
        sendSquareButton = (ImageView)root.findViewById(R.id.iv_fit_send_content_to_square);
        sendSquareButton.setOnClickListener(this);
        topicSelectionButton.setOnClickListener(this);
        // Taps on the panel background fall to onClick's default branch. That branch hides the
        // keyboard first and closes the panel on a later tap.
        sendSquareLayout.setOnClickListener(this);
        initTopicWatcher();
        //将标题栏前置显示
        RelativeLayout layoutBar = (RelativeLayout) findViewById(R.id.rl_try_titleBar);
        layoutBar.bringToFront();
    }

    /**
     * Treats #topic# in the post text as one token. Typing a single '#' with no topic opens the
     * picker, and deleting the closing '#' removes the whole tag. The tag is coloured orange with
     * topicSpan.
     */
    private void initTopicWatcher() {
        contentEditText.addTextChangedListener(new TextWatcher() {
            public String lastText;
            public boolean deleteTopic;
            public boolean deleteHash;
            public int hashStart;
            ForegroundColorSpan topicSpan = new ForegroundColorSpan(ContextCompat.getColor(FitActivity.this, R.color.bg_main_color_orange));

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Flags a tag deletion when the edit removes text (after == 0) starting exactly at
                // the closing '#'. For topic "sun" in "#sun#", indexOf is 0, so 0 + 3 + 1 = 4,
                // which is the closing '#'. A missing tag gives -1 + length + 1, which matches
                // start only by coincidence.
                if (topic!= null && topic.length() != 0) {
                    if (after == 0 && s.toString().
                            indexOf("#" + topic + "#") + topic.length() + 1 == start) {
                        deleteTopic = true;
                    } else {
                        deleteTopic = false;
                    }
                } else {
                    deleteTopic = false;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Copy of the text after the change; afterTextChanged uses it to locate the tag,
                // because the Editable may already have been modified.
                lastText = s.toString();
                // A single typed '#' with no topic yet opens the picker under request 1209 and
                // remembers its position so afterTextChanged can drop it. onActivityResult then
                // appends the full #topic#. With a topic already set, '#' stays as plain text.
                if (count == 1) {
                    if (s.charAt(start) == '#') {
                        if (topic != null && topic.length() != 0) {
                            deleteHash = false;
                        } else {
                            deleteHash = true;
                            hashStart = start;
                            Intent intent = new Intent(FitActivity.this, TopicSelectActivity.class);
                            startActivityForResult(intent, 1209);
                        }
                    } else {
                        deleteHash = false;
                    }
                } else {
                    deleteHash = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removes the lone '#' that opened the picker, so only the appended #topic#
                // remains.
                if (deleteHash) {
                    s.delete(hashStart, hashStart + 1);
                }
                if (deleteTopic) {
                    // The edit already removed the closing '#', so this deletes from the opening
                    // '#' through the topic. Deleting index 7 of "hi #sun#" leaves "hi #sun";
                    // indexOf("#sun") is 3, and the range 3 to 7 leaves "hi ". The topic then
                    // becomes empty, so a new one can be picked.
                    s.delete(lastText.indexOf("#" + topic), lastText.indexOf("#" + topic) + topic.length() + 1);
                    topic = "";
                }
                // The span covers the tag plus both '#' characters, topic length plus 2: "#sun#"
                // starting at 3 is coloured from 3 to 8. Once the tag is gone, or no topic is set,
                // the span is removed.
                if (topic != null && topic.length() != 0 && lastText.indexOf("#" + topic + "#") != -1) {
                    s.setSpan(topicSpan, lastText.indexOf("#" + topic + "#"),
                            lastText.indexOf("#" + topic + "#") + topic.length() + 2,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                } else {
                    s.removeSpan(topicSpan);
                }
            }
        });

        // Tapping the box focuses it and asks the input method to show the soft keyboard.
        contentEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentEditText.requestFocus();
                inputMethodManager.showSoftInput(contentEditText, 0);
            }
        });
    }

    /**
     * Attaches the glasses tab and the painting mirror, both obtained through getInstance, to
     * modelContainer. Each is first removed from any previous parent, because a view can have only
     * one parent. Then the selection, toggle and paint callbacks are wired.
     */
    private void initTabsAndMirror() {
        glassesTab = TabOfGlassesView.getInstance(this, uiHandler);
        ViewGroup parentView = (ViewGroup) glassesTab.getParent();
        if (parentView != null) {
            parentView.removeView(glassesTab);
        }
        modelContainer.addView(glassesTab);
        // Picking a glass in the tab goes to onGlassSelected, which applies it to the surface and
        // updates the entrances.
        glassesTab.setSelectionListener(new BeanCallback() {
            @Override
            public void onBean(GlassResourceManager bean) {
                onGlassSelected(bean);
            }
        });

        paintingMirror = PaintingInTheMirror.getInstance(this);
        parentView = (ViewGroup) paintingMirror.getParent();
        if (parentView != null) {
            parentView.removeView(paintingMirror);
        }
        modelContainer.addView(paintingMirror);
        // The mirror stays hidden until the mirror entrance button animates it in.
        paintingMirror.setVisibility(View.GONE);
        // The mirror's toggle closes the editor; its boolean is passed to animateMirror as the
        // save flag for finishEditingPIP.
        paintingMirror.setActionListener(new BooleanCallback() {
            @Override
            public void onToggle(boolean event) {
                animateMirror(event);
            }
        });
        paintingMirror.setPaintListener(new ProgressBitmapCallback() {
            @Override
            public void onProgress(int progress) {
                // When the selected mirror model has no in-memory bitmap and both of its files
                // decode, the left and right images go to setPIPImage. If no model is selected,
                // the model has a bitmap, or a file fails to decode, one empty Mat is passed for
                // both sides. A redraw follows in either case.
                MirrorImages mirror = paintingMirror.getSelectedModel();
                if (mirror != null && !mirror.hasBitmap()) {
                    String leftPath = mirror.getLeftLocalPath();
                    String rightPath = mirror.getRightLocalPath();
                    Bitmap left = BitmapFactory.decodeFile(leftPath);
                    Bitmap right = BitmapFactory.decodeFile(rightPath);
                    if (left != null && right != null) {
                        Mat m1 = new Mat(), m2 = new Mat();
                        Utils.bitmapToMat(left, m1);
                        Utils.bitmapToMat(right, m2);
                        if (!m1.empty() && !m2.empty()) {
                            HoloFaceLib.setPIPImage(m1.getNativeObjAddr(), m2.getNativeObjAddr(), glSurface.getID());
                            refreshRender();
                        }
                        // The native Mats and decoded bitmaps are released right after the call.
                        m1.release();
                        m2.release();
                        left.recycle();
                        right.recycle();
                    } else {
                        Mat m = new Mat();
                        HoloFaceLib.setPIPImage(m.getNativeObjAddr(), m.getNativeObjAddr(), glSurface.getID());
                        refreshRender();
                    }
                } else {
                    Mat m = new Mat();
                    HoloFaceLib.setPIPImage(m.getNativeObjAddr(), m.getNativeObjAddr(), glSurface.getID());
                    refreshRender();
                }
            }

            @Override
            public void onBitmap(Bitmap bitmap) {
                // Uses the painted bitmap for both sides. copyTo makes m2 a separate deep copy, so
                // two distinct native addresses are passed. A null or empty bitmap sends nothing
                // and does not redraw.
                Mat m1 = new Mat();
                if (bitmap != null) {
                    Utils.bitmapToMat(bitmap, m1);
                }
                if (!m1.empty()) {
                    Mat m2 = new Mat();
                    m1.copyTo(m2);
                    HoloFaceLib.setPIPImage(m1.getNativeObjAddr(), m2.getNativeObjAddr(), glSurface.getID());
                    refreshRender();
                    m1.release();
                    m2.release();
                }
            }
        });
    }

    /**
     * Signed-out users see an underlined, clickable login hint. Signed-in users get the medal text
     * in white, and it is disabled. onActivityResult runs this again after a login with request
     * 851.
     */
    private void initMedalText() {
        SharedPreferences share = getSharedPreferences(AppConstants.USER_PREFS, Context.MODE_PRIVATE);
        boolean signedIn = share.getBoolean(AppConstants.KEY_LOGGED_IN, false);
        if (!signedIn) {
            // setFlags replaces every paint flag with underline alone, so anti-aliasing has to be
            // turned back on in the next line.
            medalText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            medalText.getPaint().setAntiAlias(true);
            medalText.setOnClickListener(this);
            medalText.setEnabled(true);
        } else {
            medalText.setText(getResources().getText(R.string.shara_third_get_medal));
            medalText.getPaint().setFlags(0);
            medalText.setTextColor(ContextCompat.getColor(this, R.color.bg_main_color_while));
            medalText.setEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        // While the mirror editor is open, back closes it without saving instead of leaving the
        // screen.
        if (pipEditing) {
            animateMirror(false);
            return;
        }
        paintingMirror.setSelectedFilterCurrentData();
        initLayout();
        finish();
        // Exit animation is the reverse of the entry used by startFit.
        overridePendingTransition(R.anim.activity_stay, R.anim.anim_top_2_bottom);
    }

    /**
     * Single dispatcher for every clickable view registered with this. imageCount is reread first,
     * so the share branches use the current number of model images.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        this.imageCount = HoloFaceLib.numberOfModelImages();
        intent = new Intent();
        switch (view.getId()) {
            //back
            case R.id.iv_titlebar_try_back:
                // The back button stores the mirror's current filter data and resets the tab
                // filter before closing. This differs from the system back key, which calls
                // initLayout instead.
                paintingMirror.setSelectedFilterCurrentData();
                glassesTab.resetFilter();
                finish();
                overridePendingTransition(R.anim.activity_stay,
                        R.anim.anim_top_2_bottom);
                break;

            //retry
            case R.id.iv_titlebar_try_retake:
                // Read by onRestart to pick a random glass when this screen returns; finish clears
                // debugMode again.
                retakingPhoto = true;
                HoloUtils.reportUmengEvent(this, "try_take_new_pic", null);
                ((WaoApplication)getApplication()).debugMode = true;
                // fromAlbum true makes startFitWithSize show a 1024 by 1024 TryChooseDialog
                // without checking models, and the empty key means no pending glass.
                FitActivity.startFitWithSize("", this, this, 1024, 1024, true);
                break;

            //share
            case R.id.iv_titlebar_try_share:
                // Shows the share sheet. Its buttons act only while the post-to-square panel is
                // closed.
                shareMaskLayout.setVisibility(View.VISIBLE);
                eventParams.clear();
                HoloUtils.reportUmengEvent(this, "try_share_clicked", null);
                break;

            //paint
            case R.id.iv_fit_mirror_entrance:
                // Two-stage transition. The glasses tab slides down by its own height over 500 ms.
                // When that ends, the tab and title bar are hidden and the mirror slides up from
                // below over 400 ms. Only after the mirror lands is a snapshot taken and PIP
                // editing started.
                mirrorEntrance.setVisibility(View.GONE);
                payEntrance.setVisibility(View.GONE);
                Animation animation = new TranslateAnimation(0, 0, 0, glassesTab.getHeight());
                animation.setDuration(500);
                animation.setFillAfter(false);
                animation.setFillEnabled(false);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Animation mirrorAnimation = new TranslateAnimation(0, 0, paintingMirror.getHeight(), 0);
                        mirrorAnimation.setDuration(400);
                        mirrorAnimation.setFillAfter(true);
                        mirrorAnimation.setFillEnabled(true);

                        final int offset = glassesTab.getHeight() - paintingMirror.getHeight();

                        mirrorAnimation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Posted to the surface so the snapshot request is made after the
                                // animation frame. startEditPIP and pipEditing are set only when
                                // the snapshot completes; onBackPressed depends on pipEditing to
                                // close the editor.
                                glSurface.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        glSurface.requestSnapshot(new CompleteCallback() {
                                            @Override
                                            public void onComplete() {
                                                HoloFaceLib.startEditPIP(glSurface.getID());
                                                pipEditing = true;
                                                glSurface.requestRedraw();
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        glassesTab.setVisibility(View.GONE);
                        mirrorEntrance.setVisibility(View.GONE);
                        payEntrance.setVisibility(View.GONE);
                        RelativeLayout layoutBar = (RelativeLayout) findViewById(R.id.rl_try_titleBar);
                        layoutBar.setVisibility(View.GONE);
                        paintingMirror.setVisibility(View.VISIBLE);
                        paintingMirror.bringToFront();
                        paintingMirror.startAnimation(mirrorAnimation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                glassesTab.startAnimation(animation);
                eventParams.clear();
                HoloUtils.reportUmengEvent(this, "try_paint_clicked", null);
                break;

            //pay
            case R.id.iv_fit_pay_entrance:
                // Opens the product page that onGlassSelected stored for the current glass.
                intent = new Intent(this, ShowWebActivity.class);
                intent.putExtra("url", productUrl);
                intent.putExtra("title", "商品详情");
                startActivity(intent);
                eventParams.clear();
                eventParams.put("from", "试戴");
                HoloUtils.reportUmengEvent(this, "goods_buy_from", eventParams);
                break;

            //send to square
            case R.id.iv_fit_send_content_to_square:
                // Empty text only shows a hint toast. Otherwise message 5641 shows the dialog,
                // clears and hides the panel, and then all images are uploaded for the square
                // post.
                contentText = contentEditText.getText().toString();
                if ("".equals(contentText) || contentText == null) {
                    Toast.makeText(this, "随便说点什么吧", Toast.LENGTH_SHORT).show();
                } else {
                    this.messageHandler.sendEmptyMessage(5641);
                    startSquareShare();
                }
                break;

            //topic choose
            case R.id.fit_top_selection:
                // Only one topic per post; a second pick is refused with a toast.
                if (topic != null && topic.length() != 0) {
                    Toast.makeText(this, "只能发布一个话题", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent2 = new Intent(this, TopicSelectActivity.class);
                    startActivityForResult(intent2, 1209);
                }
                break;

            case R.id.tv_fit_send_to_holo_square:
                // Signed-in users get the post panel, inflated on first use. Others go to login
                // under request 851, whose OK result reruns initMedalText.
                SharedPreferences share = getSharedPreferences(AppConstants.USER_PREFS, Context.MODE_PRIVATE);
                boolean signedIn = share.getBoolean(AppConstants.KEY_LOGGED_IN, false);
                if (signedIn) {
                    if (sendSquareLayout == null) {
                        initSendSquareView();
                    }
                    sendSquareLayout.setVisibility(View.VISIBLE);
                    sendSquareShowing = true;
                } else {
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    loginIntent.putExtra("fromActivity", "FitActivity");
                    startActivityForResult(loginIntent, 851);
                }
                break;

            // The login hint hides the share sheet before opening login under the same request
            // code 851.
            case R.id.tv_fit_login_can_get_medal:
                shareMaskLayout.setVisibility(View.GONE);
                Intent intentLogin = new Intent(this, LoginActivity.class);
                startActivityForResult(intentLogin, 851);
                break;

            //weChatCircle
            case R.id.iv_fit_shara_friend_circle:
                // Each social button follows the same pattern. It shows the sharing dialog (5668),
                // then records the share with ShareStatTask if the user has a mobile number;
                // Target is 1 here, and Type is 1 for one image or 2 for several. Finally it
                // shares one snapshot directly or uploads every image and shares a link.
                if (sendSquareShowing) return;
                this.messageHandler.sendEmptyMessage(5668);
                if (imageCount == 1) {
                    if (WaoApplication.currentUser.getMobile() != null) {
                        shareParams.clear();
                        shareParams.put("UserNumber", WaoApplication.currentUser.getMobile());
                        shareParams.put("Target", "1");
                        shareParams.put("Type", "1");
                        // A copy of shareParams is passed because the field is cleared and
                        // refilled on the next click while the task may still be reading it.
                        new ShareStatTask().execute(new HashMap<String, String>(shareParams));
                    }
                    // Single-image path; passes 0 as the shareImage type, where the chat button
                    // passes 1.
                    shareImage(0, SocialConfig.weixinShareImageKey, null);
                } else {
                    if (WaoApplication.currentUser.getMobile() != null) {
                        shareParams.clear();
                        shareParams.put("UserNumber", WaoApplication.currentUser.getMobile());
                        shareParams.put("Target", "1");
                        shareParams.put("Type", "2");
                        new ShareStatTask().execute(new HashMap<String, String>(shareParams));
                    }
                    // Multi-image path: ShareContentTask reads shareTarget once the last upload
                    // succeeds. Uploads always restart at index 0 with an empty name list.
                    this.shareTarget = "ShareFriendCircle";
                    shareCounter = 0;
                    imageUrls.clear();
                    uploadImages(0, "third");
                }
                break;

            // Same flow as the friend-circle button, with Target 2, shareImage type 1 and
            // shareTarget "ShareWeChat".
            case R.id.iv_fit_shara_weixin:
                if (sendSquareShowing) return;
                messageHandler.sendEmptyMessage(5668);
                if (imageCount == 1) {
                    if (WaoApplication.currentUser.getMobile() != null) {
                        shareParams.clear();
                        shareParams.put("UserNumber", WaoApplication.currentUser.getMobile());
                        shareParams.put("Target", "2");
                        shareParams.put("Type", "1");
                        new ShareStatTask().execute(new HashMap<String, String>(shareParams));
                    }
                    shareImage(1, SocialConfig.weixinShareImageKey, null);
                } else {
                    if (WaoApplication.currentUser.getMobile() != null) {
                        shareParams.clear();
                        shareParams.put("UserNumber", WaoApplication.currentUser.getMobile());
                        shareParams.put("Target", "2");
                        shareParams.put("Type", "2");
                        new ShareStatTask().execute(new HashMap<String, String>(shareParams));
                    }
                    shareTarget = "ShareWeChat";
                    shareCounter = 0;
                    imageUrls.clear();
                    uploadImages(0, "third");
                }
                break;

            // Same flow with Target 4. The single image goes through shareToQqZone, and the link
            // share uses shareTarget "QQzone".
            case R.id.iv_fit_shara_qq_zone:
                if (sendSquareShowing) return;
                messageHandler.sendEmptyMessage(5668);
                if (imageCount == 1) {
                    if (WaoApplication.currentUser.getMobile() != null) {
                        shareParams.clear();
                        shareParams.put("UserNumber", WaoApplication.currentUser.getMobile());
                        shareParams.put("Target", "4");
                        shareParams.put("Type", "1");
                        new ShareStatTask().execute(new HashMap<String, String>(shareParams));
                    }
                    shareToQqZone("http://share.example", SocialConfig.qqShareImageKey, null);
                } else {
                    if (WaoApplication.currentUser.getMobile() != null) {
                        shareParams.clear();
                        shareParams.put("UserNumber", WaoApplication.currentUser.getMobile());
                        shareParams.put("Target", "4");
                        shareParams.put("Type", "2");
                        new ShareStatTask().execute(new HashMap<String, String>(shareParams));
                    }
                    shareTarget = "QQzone";
                    shareCounter = 0;
                    imageUrls.clear();
                    uploadImages(0, "third");
                }
                break;

            // Same flow with Target 3. The single image goes through shareToWeibo, and the link
            // share uses shareTarget "Sina".
            case R.id.iv_fit_shara_weibo:
                if (sendSquareShowing) return;
                messageHandler.sendEmptyMessage(5668);
                if (imageCount == 1) {
                    if (WaoApplication.currentUser.getMobile() != null) {
                        shareParams.clear();
                        shareParams.put("UserNumber", WaoApplication.currentUser.getMobile());
                        shareParams.put("Target", "3");
                        shareParams.put("Type", "1");
                        new ShareStatTask().execute(new HashMap<String, String>(shareParams));
                    }
                    shareToWeibo(SocialConfig.weiboShareImageKey, null);
                } else {
                    if (WaoApplication.currentUser.getMobile() != null) {
                        shareParams.clear();
                        shareParams.put("UserNumber", WaoApplication.currentUser.getMobile());
                        shareParams.put("Target", "3");
                        shareParams.put("Type", "2");
                        new ShareStatTask().execute(new HashMap<String, String>(shareParams));
                    }
                    shareTarget = "Sina";
                    shareCounter = 0;
                    imageUrls.clear();
                    uploadImages(0, "third");
                }
                break;

            // Same flow with Target 5. The single image goes through shareToQq, and the link share
            // uses shareTarget "QQ".
            case R.id.iv_fit_shara_QQ:
                if (sendSquareShowing) return;
                messageHandler.sendEmptyMessage(5668);
                if (imageCount == 1) {
                    if (WaoApplication.currentUser.getMobile() != null) {
                        shareParams.clear();
                        shareParams.put("UserNumber", WaoApplication.currentUser.getMobile());
                        shareParams.put("Target", "5");
                        shareParams.put("Type", "1");
                        new ShareStatTask().execute(new HashMap<String, String>(shareParams));
                    }
                    shareToQq("http://share.example", SocialConfig.qqShareImageKey, null);
                } else {
                    if (WaoApplication.currentUser.getMobile() != null) {
                        shareParams.clear();
                        shareParams.put("UserNumber", WaoApplication.currentUser.getMobile());
                        shareParams.put("Target", "5");
                        shareParams.put("Type", "2");
                        new ShareStatTask().execute(new HashMap<String, String>(shareParams));
                    }
                    shareTarget = "QQ";
                    shareCounter = 0;
                    imageUrls.clear();
                    uploadImages(0, "third");
                }
                break;

            case R.id.iv_fit_shara_save_picture:
                if (sendSquareShowing) return;
                // Message 5666 shows the "saving" dialog and sets busy before the snapshot is
                // requested.
                messageHandler.sendEmptyMessage(5666);
                glSurface.requestSnapshot(new NDKGLSurface.SnapshotListener() {
                    @Override
                    public void onSnapshot(Bitmap bm) {
                        Bitmap mask = BitmapFactory.decodeResource(getResources(), R.raw.maskimage).
                                copy(Bitmap.Config.ARGB_8888, true);
                        // The snapshot is watermarked and the result reuses the mask variable. A
                        // non-null gallery path sends 5657, which shows a saved message and closes
                        // the dialog after one second. A null path sends 5667, which only closes
                        // it.
                        mask = HoloUtils.addWatermark(bm, mask);
                        String storePath = HoloUtils.saveBitmapToGallery(mask, getApplicationContext());
                        if (storePath != null)
                            messageHandler.sendEmptyMessage(5657);
                        else
                            messageHandler.sendEmptyMessage(5667);
                    }
                });
                break;

            default:
                // Background taps work in layers. On the post panel, the first tap hides a visible
                // keyboard and a tap with the keyboard down closes the panel. Otherwise a tap
                // closes the share sheet, or the share sheet and the medal overlay.
                if (sendSquareLayout != null && sendSquareLayout.getVisibility() == View.VISIBLE) {
                    if (isKeyboardShown()) {
                        inputMethodManager.hideSoftInputFromWindow(sendSquareButton.getWindowToken(),0);
                    } else{
                        sendSquareLayout.setVisibility(View.GONE);
                        sendSquareShowing = false;
                    }
                } else if (shareMaskLayout.getVisibility() == View.VISIBLE) {
                    shareMaskLayout.setVisibility(View.GONE);
                } else {
                    shareMaskLayout.setVisibility(View.GONE);
                    medalLayout.setVisibility(View.GONE);
                }
                break;
        }

        if (false) {
            intent.setClass(this, null);
            startActivity(intent);
            overridePendingTransition(R.anim.anim_bottom_2_top,
                    R.anim.activity_stay);
        }
    }

    /**
     * Disabled while the filter panel is open (uiHandler 1758) and enabled again by messageHandler
     * 5669 or 5670.
     */
    private void setBottomButtonsEnabled(boolean enabled) {
        backButton.setEnabled(enabled);
        retakeButton.setEnabled(enabled);
        shareButton.setEnabled(enabled);
        mirrorEntrance.setEnabled(enabled);
        payEntrance.setEnabled(enabled);
    }

    /**
     * Paired with setBottomButtonsEnabled so the tab and mirror ignore input while filtering.
     */
    private void setMirrorEnabled(boolean enabled) {
        glassesTab.setEnabled(enabled);
        paintingMirror.setEnabled(enabled);
    }

    /**
     * True from the end of the mirror-open sequence until finishEditingPIP runs; onBackPressed
     * checks it.
     */
    private boolean pipEditing = false;

    /**
     * Reverse of the mirror entrance. The mirror slides down over 400 ms, then the tab, entrances
     * and title bar reappear and the tab slides up over 800 ms. Only when that ends does
     * finishEditingPIP run with save. The view height is then restored to previewOffset,
     * pipEditing is cleared, and the surface redraws.
     */
    private void animateMirror(final boolean save) {
        Animation animation = new TranslateAnimation(0, 0, 0, paintingMirror.getHeight());
        animation.setDuration(400);
        animation.setFillAfter(false);
        animation.setFillEnabled(false);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation mirrorAnimation = new TranslateAnimation(0, 0, glassesTab.getHeight(), 0);
                mirrorAnimation.setDuration(800);
                mirrorAnimation.setFillAfter(true);
                mirrorAnimation.setFillEnabled(true);

                mirrorAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Posted to the surface so the native calls and the flag reset come after
                        // the tab animation has finished.
                        glSurface.post(new Runnable() {
                            @Override
                            public void run() {
                                HoloFaceLib.finishEditingPIP(save, glSurface.getID());
                                HoloFaceLib.setViewHeight(glSurface.getID(), previewOffset);
                                pipEditing = false;
                                refreshRender();
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                paintingMirror.setVisibility(View.GONE);
                mirrorEntrance.setVisibility(View.VISIBLE);
                payEntrance.setVisibility(View.VISIBLE);
                RelativeLayout layoutBar = (RelativeLayout) findViewById(R.id.rl_try_titleBar);
                layoutBar.setVisibility(View.VISIBLE);
                glassesTab.setVisibility(View.VISIBLE);
                glassesTab.bringToFront();
                glassesTab.startAnimation(mirrorAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        paintingMirror.startAnimation(animation);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Posts the ';'-joined uploaded image names to the share-content endpoint. On a non-empty
     * result, it builds the page link from SHARE_PAGE_URL plus Content.Value and shares it to the
     * platform named by shareTarget.
     */
    private class ShareContentTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String localImages = new String();
            for (int i = 0; i < imageUrls.size(); i++) {
                localImages += imageUrls.get(i) + ";";
            }
            // Drops the trailing ';': names a and b give "a;b". An empty imageUrls would make
            // substring(0, -1) throw, so the task is only started after at least one upload has
            // succeeded.
            String localImagesUrl = localImages.substring(0, localImages.length() - 1);
            Map parameters = new HashMap();
            if (WaoApplication.currentUser.getMobile() != null) {
                parameters.put("UserNumber", WaoApplication.currentUser.getMobile());
            }
            parameters.put("Source", "1");
            parameters.put("TryonImg", localImagesUrl);
            String result = null;
            ApiClient.ApiResponse response = ApiClient.request(FitActivity.this,
                    AppConstants.SERVER_URL + AppConstants.SHARE_CONTENT_PATH, "POST", parameters);
            try {
                String jsonResponse = ApiClient.readResponseBody(response);
                // A request or decode exception leaves result null, which onPostExecute reports as
                // a failed share.
                result = ResponseDecoder.decode(jsonResponse);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A null or empty result shows the failure toast. The sharing dialog is closed later
            // by the share helpers, not here.
            if ("".equals(s) || s == null) {
                Toast.makeText(FitActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
            } else {
                String content = HoloJsonParser.getJsonString(s, "Content");
                String shareUrl = HoloJsonParser.getJsonString(content, "Value");
                // shareTarget was set by the button that started the uploads; a value outside
                // these five cases shares nothing.
                switch (shareTarget) {
                    case "ShareFriendCircle":
                        shareImage(0, SocialConfig.weixinShareHtmlKey, AppConstants.SHARE_PAGE_URL + shareUrl);
                        break;
                    case "ShareWeChat":
                        shareImage(1, SocialConfig.weixinShareHtmlKey, AppConstants.SHARE_PAGE_URL + shareUrl);
                        break;
                    case "QQzone":
                        shareToQqZone("http://share.example", SocialConfig.qqShareHtmlKey, AppConstants.SHARE_PAGE_URL + shareUrl);
                        break;
                    case "QQ":
                        shareToQq("http://share.example", SocialConfig.qqShareHtmlKey, AppConstants.SHARE_PAGE_URL + shareUrl);
                        break;
                    case "Sina":
                        shareToWeibo(SocialConfig.weiboShareHtmlKey, AppConstants.SHARE_PAGE_URL + shareUrl);
                        break;
                }
            }
        }
    }

    /**
     * Uploads the model images one at a time by recursion. For each index it sets the texture,
     * takes a snapshot, encodes JPEG and uploads, and each success starts the next index until
     * imageCount is reached. With imageCount 3 the chain is 0, 1, 2, then ShareContentTask for
     * "third" or ShareSquareTask for "square". A null snapshot or an upload failure sends 5683 and
     * stops the chain.
     */
    private void uploadImages(final int index, final String shareTo) {
        // Switches the rendered image before the snapshot, so each snapshot shows the image at
        // index.
        HoloFaceLib.setCurrentTextureIndex(index, glSurface.getID());
        glSurface.requestSnapshot(new NDKGLSurface.SnapshotListener() {
            @Override
            public void onSnapshot(Bitmap bm) {
                if (bm == null) {
                    messageHandler.sendEmptyMessage(5683);
                    return;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 95. The same bytes are uploaded, and for the frontal image they
                // are decoded again into frontBitmap.
                bm.compress(Bitmap.CompressFormat.JPEG, 95, baos);
                final byte[] imageData = baos.toByteArray();
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Bitmap uploadBm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                String imagePath = ResponseDecoder.createImageName(uploadBm, null) + ".png";
                String imagePathBackUp = ResponseDecoder.createImageName(uploadBm, null) + ".png";
                // The name is recorded before the upload completes. Because each upload starts
                // only after the previous one succeeds, list order matches image index.
                imageUrls.add(imagePathBackUp);
                OssPathParser.uploadBytes(FitActivity.this, "wao-share-images", imagePathBackUp,
                        imageData, new com.alibaba.sdk.android.oss.callback.OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException,
                                       ServiceException serviceException) {
                        // The failure message is sent only when the SDK supplies a client or
                        // service exception.
                        if (clientException != null || serviceException != null) {
                            messageHandler.sendEmptyMessage(5683);
                        }
                    }

                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        // frontBitmap is kept only for the frontal image; ShareSquareTask and the
                        // link-share branches read it later.
                        int indexOfFrontImage = HoloFaceLib.indexOfFrontalImage();
                        if (index == indexOfFrontImage) {
                            frontBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        }
                        imageIndex = index + 1;
                        if (imageIndex < imageCount) {
                            uploadImages(imageIndex, shareTo);
                        } else if ("third".equals(shareTo)){
                           new ShareContentTask().execute();
                        } else if ("square".equals(shareTo)) {
                            // Converts the names to an array for getLastModelPreviewDescription.
                            // Its result becomes the Model field of the square post.
                            String[] images = new String[imageUrls.size()];
                            for (int i = 0; i < imageUrls.size(); i ++) {
                                images[i] = imageUrls.get(i);
                            }
                            modelDescription = HoloFaceLib.getLastModelPreviewDescription(images);
                            new ShareSquareTask().execute();
                        }
                    }
                });
            }
        });
    }

    /**
     * Clears the names from any earlier run so the square post lists only this run's uploads.
     */
    private void startSquareShare() {
        this.imageUrls.clear();
        uploadImages(0, "square");
    }

    /**
     * Posts the uploaded names, the post text, topic, glass id, aspect ratio and model description
     * to the square endpoint. The fields are added only when the user has a mobile number. A 200
     * response is decoded; any other status gives null.
     */
    private class ShareSquareTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String localImages = new String();
            for (int i = 0; i < imageUrls.size(); i++) {
                localImages = localImages + imageUrls.get(i) + ";";
            }
            String localImagesUrl = localImages.substring(0, localImages.length() - 1);
            // Height over width of the frontal image, as text: a 720x1280 image gives "1.7777778".
            // This needs frontBitmap, which is set when the frontal index uploads.
            String scale = ((float)frontBitmap.getHeight()) / ((float)frontBitmap.getWidth()) + "";
            // Type is "2" for a single image and "1" for several, the reverse of the Type that
            // ShareStatTask sends.
            String type = (imageCount == 1 ? "2" : "1");
            Map parameter = new HashMap();
            if (WaoApplication.currentUser.getMobile() != null) {
                if (topic != null && topic.length() != 0) {
                    parameter.put("ShareTopics", "#" + topic + "#");
                }
                if (glassId != null) {
                    parameter.put("Product", glassId);
                }
                parameter.put("UserNumber", WaoApplication.currentUser.getMobile());
                parameter.put("Content", contentText);
                parameter.put("Source", "1");
                parameter.put("Type", type);
                parameter.put("Scale", scale);
                parameter.put("Model", modelDescription);
                parameter.put("TryonImg", localImagesUrl);
                // Resource is the uploaded name at the frontal index. This relies on imageUrls
                // being in index order.
                parameter.put("Resource", imageUrls.get(HoloFaceLib.indexOfFrontalImage()));
                parameter.put("PlatForm", "Android");
            }
            ApiClient.ApiResponse response = ApiClient.request(FitActivity.this,
                    AppConstants.SERVER_URL + AppConstants.SQUARE_SHARE_PATH, "POST", parameter);
            if (response.getStatusCode() == 200) {
                try {
                    return ResponseDecoder.decode(ApiClient.readResponseBody(response));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // On success the topic is cleared so the next post starts without one, and 5667 closes
            // the dialog.
            if (s != null && !s.isEmpty()) {
                topic = null;
                messageHandler.sendEmptyMessage(5667);
                Toast.makeText(FitActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(FitActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only cancel closes the sharing dialog here; completion and errors leave it to other paths.
     */
    WeiboAuthListener weiboAuthListener = new WeiboAuthListener() {
        @Override
        public void onWeiboException(WeiboException e) {
        }

        @Override
        public void onComplete(Bundle bundle) {
        }

        @Override
        public void onCancel() {
            messageHandler.sendEmptyMessage(5667);

        }
    };

    /**
     * Every outcome closes the sharing dialog. Completion also requests a medal draw when a glass
     * is selected. onActivityResult forwards unrecognised request codes here.
     */
    IUiListener tencentListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            messageHandler.sendEmptyMessage(5667);
            if (glassId != null) {
                requestDrawMedal();
            }
        }

        @Override
        public void onError(UiError error) {
            messageHandler.sendEmptyMessage(5667);
        }

        @Override
        public void onCancel() {
            messageHandler.sendEmptyMessage(5667);
        }
    };

    private void onGlassSelected(GlassResourceManager bean) {
        // When tryStart returns false the selection is ignored entirely.
        if (!bean.tryStart()) {
            return;
        }
        initLayout();
        // An empty glass id is stored as null. That turns off the medal draw and the Product field
        // of square posts.
        glassId = bean.getGlassId();
        if (glassId.length() == 0) {
            glassId = null;
        }
        // Only a real glass shows the mirror and pay entrances. The product URL comes from
        // getSubtitle, and the price text from getVersion through TextHelper.formatMoney.
        if (bean.getGlassId().length() > 0) {
            mirrorEntrance.setVisibility(View.VISIBLE);
            payEntrance.setVisibility(View.VISIBLE);
            productUrl = bean.getSubtitle();
            payEntrance.setText("¥"+ TextHelper.formatMoney(bean.getVersion()));
            payEntrance.setTextColor(ContextCompat.getColor(this, R.color.textView_color_orange));
        } else {
            mirrorEntrance.setVisibility(View.GONE);
            payEntrance.setVisibility(View.GONE);
        }
        glSurface.setGlassModel(bean);
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                glSurface.requestRedraw();
            }
        }, 1500);
        // The analytics event carries the glass id, which may be null for an empty id.
        eventParams.clear();
        eventParams.put("GlassId", glassId);
        HoloUtils.reportUmengEvent(this, "try_selectglasses", eventParams);
    }

    /**
     * Image mode snapshots the surface and shares the watermarked snapshot. Link mode shares the
     * page URL in image, with the watermarked frontBitmap as thumbnail. Both close the dialog
     * before the hand-off. false selects the variant that shareToQqZone calls with true.
     */
    private void shareToQq(final String yingYongBao, String type, final String image) {
        if (type.equals(SocialConfig.qqShareImageKey)) {
            glSurface.requestSnapshot(new NDKGLSurface.SnapshotListener() {
                @Override
                public void onSnapshot(Bitmap bm) {
                    messageHandler.sendEmptyMessage(5667);
                    final Bitmap maskedBitmap = scaleAndMask(bm);
                    // runOnUiThread makes the share call run on the main thread whatever thread
                    // delivered the snapshot.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!shareHelper.shareToQQ(getString(R.string.shara_to_qq_title),
                                    getString(R.string.shara_to_qq_content), yingYongBao, maskedBitmap, tencentListener,
                                    false, SocialConfig.qqShareImageKey)) {
                            }
                        }
                    });
                }
            });
        } else {
            final Bitmap bm = scaleAndMask(frontBitmap);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageHandler.sendEmptyMessage(5667);
                    if (!shareHelper.shareToQQ(getString(R.string.shara_to_qq_title),
                            getString(R.string.shara_to_qq_content), image, bm, tencentListener,
                            false, SocialConfig.qqShareHtmlKey)) {
                        messageHandler.sendEmptyMessage(5667);
                    }
                }
            });
        }
    }

    /**
     * Same two modes as shareToQq with the flag set to true. In link mode the share call runs
     * directly, and the dialog is not closed by this method.
     */
    private void shareToQqZone(final String yingYongBao, String type, final String image) {
        if (type.equals(SocialConfig.qqShareImageKey)) {
            glSurface.requestSnapshot(new NDKGLSurface.SnapshotListener() {
                @Override
                public void onSnapshot(Bitmap bm) {
                    messageHandler.sendEmptyMessage(5667);
                    final Bitmap maskedBitmap = scaleAndMask(bm);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shareHelper.shareToQQ(getString(R.string.shara_to_qq_title),
                                    getString(R.string.shara_to_qq_content), yingYongBao, maskedBitmap, tencentListener,
                                    true, SocialConfig.qqShareImageKey);
                        }
                    });
                }
            });
        } else {
            Bitmap bm = scaleAndMask(frontBitmap);
            shareHelper.shareToQQ(getString(R.string.shara_to_qq_title),
                    getString(R.string.shara_to_qq_content), image, bm, tencentListener,
                    true, SocialConfig.qqShareHtmlKey);
        }
    }

    /**
     * Image mode shares a watermarked snapshot, and only a non-null snapshot goes on to close the
     * dialog and share. Link mode shares the page URL with the watermarked frontBitmap. Both
     * register messageHandler with SinaEntryActivity, so messages from there reach this screen.
     */
    private void shareToWeibo(String type, final String image) {
        if (type.equals(SocialConfig.weiboShareImageKey)) {
            glSurface.requestSnapshot(new NDKGLSurface.SnapshotListener() {
                @Override
                public void onSnapshot(Bitmap bm) {
                    if (bm != null) {
                        messageHandler.sendEmptyMessage(5667);
                        final Bitmap maskedBitmap = scaleAndMask(bm);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                shareHelper.shareToWeibo(SocialConfig.weiboShareImageKey,
                                        maskedBitmap, null, getString(R.string.shara_to_qq_title),
                                        getString(R.string.shara_to_qq_content), weiboAuthListener);
                                SinaEntryActivity.setShareHandler(messageHandler);
                            }
                        });
                    }
                }
            });
        } else {
            final Bitmap bm = scaleAndMask(frontBitmap);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageHandler.sendEmptyMessage(5667);
                    shareHelper.shareToWeibo(SocialConfig.weiboShareHtmlKey, bm, image,
                            getString(R.string.shara_to_qq_title),
                            getString(R.string.shara_to_qq_content), weiboAuthListener);
                    SinaEntryActivity.setShareHandler(messageHandler);
                }
            });
        }
    }

    /**
     * Chat shares. type is passed through to shareToWeChat (0 from the friend-circle button, 1
     * from the chat button). A WXEntryActivity callback is registered so that a "WXShareSuccess"
     * event requests a medal draw when a glass is selected.
     */
    private void shareImage(final int type, final String shareType, final String image) {
        if (shareType.equals(SocialConfig.weixinShareImageKey)) {
            glSurface.requestSnapshot(new NDKGLSurface.SnapshotListener() {
                @Override
                public void onSnapshot(Bitmap bm) {
                    messageHandler.sendEmptyMessage(5667);
                    final Bitmap maskedBitmap = scaleAndMask(bm);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!shareHelper.shareToWeChat(type, shareType, maskedBitmap, null, null, null)) {
                            }
                        }
                    });
                    WXEntryActivity.setShareCallback(new WXEntryActivity.ShareCallback() {
                        @Override
                        public void onResult(String event) {
                            if ("WXShareSuccess".equals(event) && glassId != null) {
                                requestDrawMedal();
                            }
                        }
                    });
                }
            });

        } else {
            messageHandler.sendEmptyMessage(5667);
            final Bitmap bm = scaleAndMask(frontBitmap);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!shareHelper.shareToWeChat(type, SocialConfig.weixinShareHtmlKey, bm, image,
                            getString(R.string.shara_to_qq_title), getString(R.string.shara_to_qq_content))) {
                    }
                }
            });
            WXEntryActivity.setShareCallback(new WXEntryActivity.ShareCallback() {
                @Override
                public void onResult(String event) {
                    if ("WXShareSuccess".equals(event) && glassId != null) {
                        requestDrawMedal();
                    }
                }
            });
        }
    }

    /**
     * Records a share with the server using the copied params map; the decoded or raw reply is
     * returned but not acted on.
     */
    private class ShareStatTask extends AsyncTask<Map, Void, String> {
        Map params = new HashMap();

        @Override
        protected String doInBackground(Map... params) {
            // Replaces the field with the map passed to execute, which each button builds as a
            // fresh copy.
            this.params = params[0];

            String result = null;
            ApiClient.ApiResponse response = ApiClient.request(FitActivity.this,
                    AppConstants.SERVER_URL + AppConstants.SHARE_RECORD_PATH, "POST", this.params);
            if (response.getContent() != null) {
                String jsonResponse = ApiClient.readResponseBody(response);
                result = jsonResponse;
                try {
                    result = ResponseDecoder.decode(jsonResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

    }

    /**
     * Runs one of two requests chosen by action. "getGlasses" fetches the selected glass and reads
     * its Medals array. "drawGetMedal" posts params to the draw endpoint and shows the result in
     * medalLayout. Null or empty params keep the empty default map, and an empty map stops
     * drawGetMedal from sending.
     */
    private class MedalTask extends AsyncTask<Void, Void, String> {
        private Map<String, String> params = new HashMap<String, String>();
        private String action;

        public MedalTask(Map<String, String> params, String action) {
            this.action = action;
            if (params != null && params.size() != 0) {
                this.params = params;
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            // Default response for an unmatched action or empty params; its content length decides
            // whether decoding is attempted.
            ApiClient.ApiResponse response = new ApiClient.ApiResponse();
            if ("getGlasses".equals(action)) {
                response = ApiClient.get(FitActivity.this,
                        AppConstants.SERVER_URL + AppConstants.GLASSES_PATH + glassId);
            } else if ("drawGetMedal".equals(action) && this.params.size() != 0) {
                response = ApiClient.request(FitActivity.this,
                        AppConstants.SERVER_URL + AppConstants.DRAW_MEDAL_PATH, "POST", this.params);
            }

            if (response.getContentLength() != 0L) {
                try{
                    result = ResponseDecoder.decode(ApiClient.readResponseBody(response));
                }catch (Exception e){
                    // Decode failures are reported with a toast on the main thread, because
                    // doInBackground runs off it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FitActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null) {
                String content = HoloJsonParser.getJsonString(s, "Content");
                String medalType = null;
                if ("getGlasses".equals(action)) {
                    String medals = HoloJsonParser.getJsonString(content, "Medals");
                    try {
                        JSONArray array = new JSONArray(medals);
                        // Only the first element of the Medals array is read.
                        medals = array.getString(0);
                        String gold = HoloJsonParser.getJsonString(medals, "FirstMedal");
                        String silver = HoloJsonParser.getJsonString(medals, "SecondMedal");
                        String bronze = HoloJsonParser.getJsonString(medals, "ThirdMedal");

                        if ("1".equals(gold)) {

                        }  else if ("1".equals(silver)) {

                        }  else if ("1".equals(bronze)) {

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("drawGetMedal".equals(action)) {
                    // WinnerType 0 shows the no-medal image, 1 shows a won medal chosen by
                    // MedalType, and 2 shows the full image. Any other value leaves the overlay
                    // hidden.
                    String status = HoloJsonParser.getJsonString(content, "WinnerType");
                    switch (status) {
                        case "0" :
                            medalLayout.setVisibility(View.VISIBLE);
                            medalImage.setBackgroundResource(R.mipmap.app_medal_none);
                            break;
                        case "1" :
                            //获得徽章
                            medalLayout.setVisibility(View.VISIBLE);
                            medalType = HoloJsonParser.getJsonString(content, "MedalType");
                            // MedalType "1", "2" and "3" map to 0, 1 and 2. An unknown value keeps
                            // -1, so the overlay appears with no new image and no count change.
                            int type = -1;
                            switch (medalType) {
                                case "1" :
                                    type = 0;
                                    break;
                                case "2" :
                                    type = 1;
                                    break;
                                case "3" :
                                    type = 2;
                                    break;
                            }
                            switch (type) {
                                case 0:
                                    medalImage.setBackgroundResource(R.mipmap.app_medal_get1);
                                    // The in-memory count and the stored preference are
                                    // incremented together so they stay equal. A gold count of 4
                                    // becomes 5 in both.
                                    WaoApplication.currentUser.setGoldNumber(WaoApplication.currentUser.getGoldNumber() + 1);
                                    HoloUtils.putPreferenceValue(FitActivity.this, AppConstants.KEY_USER_INFO, AppConstants.USER_INFO_PREFS, AppConstants.KEY_GOLD_NUMBER,
                                            WaoApplication.currentUser.getGoldNumber() + "", false, 0, 0L);
                                    break;
                                case 1:
                                    medalImage.setBackgroundResource(R.mipmap.app_medal_get2);
                                    WaoApplication.currentUser.setSilverNumber(WaoApplication.currentUser.getSilverNumber() + 1);
                                    HoloUtils.putPreferenceValue(FitActivity.this, AppConstants.KEY_USER_INFO, AppConstants.USER_INFO_PREFS, AppConstants.KEY_SILVER_NUMBER,
                                            WaoApplication.currentUser.getSilverNumber() + "", false, 0, 0L);
                                    break;
                                case 2:
                                    medalImage.setBackgroundResource(R.mipmap.app_medal_get3);
                                    WaoApplication.currentUser.setBronzeNumber(WaoApplication.currentUser.getBronzeNumber() + 1);
                                    HoloUtils.putPreferenceValue(FitActivity.this, AppConstants.KEY_USER_INFO, AppConstants.USER_INFO_PREFS, AppConstants.KEY_BRONZE_NUMBER,
                                            WaoApplication.currentUser.getBronzeNumber() + "", false, 0, 0L);
                                    break;
                            }
                            break;
                        case "2" :
                            medalLayout.setVisibility(View.VISIBLE);
                            medalImage.setBackgroundResource(R.mipmap.app_medal_full);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles UI status codes on the main thread. 5666 and 5668 open the saving or sharing dialog
     * and set busy. 5657 and 5667 close it. 5669 and 5670 close the filter panel. 5641 starts a
     * square post, 5683 reports an upload failure, and 4660 closes the dialog and draws a medal.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Save succeeded: the dialog text changes, then the dialog closes and busy clears
            // after 1000 ms.
            if (msg.what == 5657) {
                progressDialog.setLoadingText("图片已经保存");
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.cancel();
                        busy = false;
                    }
                }, 1000);
            } else if (msg.what == 5666) {
                busy = true;
                progressDialog = LoadingDialog.showWithText(FitActivity.this, "正在保存...",
                        R.style.CustomProgressDialog);
            } else if (msg.what == 5667) {
                // Closes whatever dialog is open; without one, busy is left unchanged.
                if (progressDialog != null) {
                    progressDialog.cancel();
                    busy = false;
                }
            } else if (msg.what == 5668) {
                busy = true;
                progressDialog = LoadingDialog.showWithText(FitActivity.this, "正在分享...",
                        R.style.CustomProgressDialog);
            }  else if (msg.what == 5669) {
                // Filter panel closed without applying anything.
                setBottomButtonsEnabled(true);
                setMirrorEnabled(true);
                filtrateContainer.setVisibility(View.GONE);
            } else if (msg.what == 5670) {
                setBottomButtonsEnabled(true);
                setMirrorEnabled(true);
                filtrateContainer.setVisibility(View.GONE);
                // The list is refilled from the filter view, so the tab always receives the full
                // current set rather than additions.
                filterConditions.clear();
                filterConditions.addAll(filtrateView.getCurrentFilterCondition());
                glassesTab.applySearchFilter(filterConditions);
            } else if (msg.what == 5641) {
                // Start of a square post. Shows the dialog, logs single or multi-image share,
                // clears the text and hides the panel. The topic survives until the post succeeds.
                busy = true;
                progressDialog = LoadingDialog.showWithText(FitActivity.this, "正在分享...",
                        R.style.CustomProgressDialog);
                eventParams.clear();
                if (imageCount == 1) {
                    eventParams.put("type", "singleImageShare");
                    HoloUtils.reportUmengEvent(FitActivity.this, "sharetoapp", eventParams);
                } else {
                    eventParams.put("type", "multiImageShare");
                    HoloUtils.reportUmengEvent(FitActivity.this, "sharetoapp", eventParams);
                }
                contentEditText.setText("");
                sendSquareLayout.setVisibility(View.GONE);
                sendSquareShowing = false;
            } else if (msg.what == 5683) {
                // Upload failure: closes any dialog, clears busy, and tells the user to check the
                // network.
                if (progressDialog != null) {
                    progressDialog.cancel();
                    busy = false;
                }
                Toast.makeText(FitActivity.this, "上传失败，请检查网络", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 4660) {
                    // Closes the dialog through 5667 and requests a medal draw when a glass is
                    // selected.
                    messageHandler.sendEmptyMessage(5667);
                    if (glassId != null) {
                        requestDrawMedal();
                    }
            } else if (msg.what == 291) {

            }
        }
    }

    /**
     * Only signed-in users trigger the draw; it posts the user's mobile and glassId through
     * MedalTask with action "drawGetMedal".
     */
    private void requestDrawMedal() {
        SharedPreferences share = getSharedPreferences(AppConstants.USER_PREFS, Context.MODE_PRIVATE);
        Boolean signed = share.getBoolean(AppConstants.KEY_LOGGED_IN, false);
        if (signed) {
            Map<String, String> parameter = new HashMap<String, String>();
            parameter.put("UserNumber", WaoApplication.currentUser.getMobile());
            parameter.put("GlassId", glassId);
            MedalTask medalTask = new MedalTask(parameter, "drawGetMedal");
            medalTask.execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. 1209 appends the chosen #topic#, and 851 refreshes the medal
        // text after login. Any other code is forwarded to the Tencent SDK with tencentListener.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1209:
                    if (data != null) {
                        this.topic = data.getStringExtra("topic");
                        // The append inserts several characters at once, so the watcher's
                        // single-'#' check does not fire. afterTextChanged then highlights the
                        // tag.
                        contentEditText.append("#" + topic + "#");
                    }
                    break;
                case 851:
                    initMedalText();
                    break;
                default:
                    Tencent tencent = SocialConfig.tencent;
                    tencent.onActivityResultData(requestCode, resultCode, data, tencentListener);
                    break;
            }
        }
    }

    @Override
    public void finish() {
        ((WaoApplication)getApplication()).debugMode = false;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // glSurface is null when onCreate returned early to the splash screen.
        if (glSurface != null) {
            glSurface.destroyView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes GL rendering, then asks HoloFaceLib to update the model for this surface's id.
        glSurface.onResume();

        HoloFaceLib.updateModel(glSurface.getID());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Closes a leftover dialog on return from another app unless a save or share is marked
        // busy.
        if (!busy) {
            messageHandler.sendEmptyMessage(5667);
        }
        // After a retake, posts a random glass selection to the tab's message queue and clears the
        // flag there.
        if (glassesTab != null && retakingPhoto) {
            glassesTab.post(new Runnable() {
                @Override
                public void run() {
                    glassesTab.selectRandomGlass();
                    retakingPhoto = false;
                }
            });
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onGlReady() {
    }

    boolean ready = true;
    /**
     * Message 1755 hides the progress bar. It shows the overlay picture when the model does not
     * have exactly one image. On the first 1755 of this instance it makes the initial glass
     * selection; glassesTab.refreshTabs runs only once per process because firstLoad is static.
     */
    Handler renderHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case 1755:
                {
                    ProgressBar bar = (ProgressBar) findViewById(R.id.fit_view_progrss);
                    bar.setVisibility(View.GONE);
                    if (HoloFaceLib.numberOfModelImages() != 1) {
                        showOverlayImage(R.mipmap.shi_h5_picture);
                    }
                    if (needsInit) {
                        if (firstLoad) {
                            glassesTab.refreshTabs();
                        }
                        firstLoad = false;
                        needsInit = false;
                        applyPendingGlass();
                    }
                }
                break;
            }
        }
    };

    private void markReady() {
        ready = true;
    }

    /**
     * Static, so the tab refresh in renderHandler happens once per process rather than once per
     * screen.
     */
    private static boolean firstLoad = true;

    /**
     * Adds a full-screen image to the FrameLayout that contains rl_fit_parent_layout. Tapping the
     * image plays the scale animation and removes it when the animation ends. Nothing is added if
     * that layout is missing, its parent is not a FrameLayout, or resId is 0.
     */
    public void showOverlayImage(int resId) {
        final Animation scaleAnimatiion = AnimationUtils.loadAnimation(this, R.anim.anim_scale_change_big);
        View view = getWindow().getDecorView().findViewById(R.id.rl_fit_parent_layout);
        if (view == null) return;

        ViewParent parent = view.getParent();
        if (!(parent instanceof FrameLayout)) return;

        final FrameLayout container = (FrameLayout)parent;

        if (resId != 0) {
            final ImageView imageView = new ImageView(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
                    (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setLayoutParams(params);
            imageView.setImageResource(resId);
            scaleAnimatiion.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    container.removeView(imageView);
                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageView.startAnimation(scaleAnimatiion);
                }
            });

            container.addView(imageView);
        }
    }

    private boolean isEditingImages = false;

    /**
     * Selects the glass whose id came in as startFit's sessionKey, then empties the key so later
     * calls pick at random. An empty key picks a random glass straight away.
     */
    public void applyPendingGlass() {
        WaoApplication app = (WaoApplication)getApplication();
        if (!app.sessionKey.isEmpty()) {
            glassesTab.selectGlassById(app.sessionKey);
            app.sessionKey = "";
        } else {
            glassesTab.selectRandomGlass();
        }
    }

    /**
     * Passed to TabOfGlassesView.getInstance. 1757 closes the screen, 1758 opens the filter panel
     * with the other controls disabled, and 2267 recomputes the render height.
     */
    private Handler uiHandler = new Handler() {
        Bundle bundle;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1757:
                    finish();
                    break;
                case 1758: // open the filter view
                    setBottomButtonsEnabled(false);
                    setMirrorEnabled(false);
                    filtrateContainer.setVisibility(View.VISIBLE);
                    // A view can have only one parent, so filtrateView is added only the first
                    // time the panel opens.
                    if (filtrateView.getParent() == null) {
                        filtrateContainer.addView(filtrateView);
                    }
                    break;
                case 2267: // fit the render height to the space above the glasses tab
                    bundle = msg.getData();
                    int contentHeight = glassesTab.getViewHeight();
                    // The render height is the surface height minus the tab content height: 1600
                    // minus 500 gives 1100. The static result is reused by later instances. A
                    // redraw happens only when setViewHeight returns true.
                    previewOffset = glSurface.getHeight() - contentHeight;
                    if (HoloFaceLib.setViewHeight(glSurface.getID(), previewOffset)) {
                        refreshRender();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Queues the redraw through View.post on glSurface, which runs it on the main thread. That
     * makes it usable from callbacks that arrive on other threads.
     */
    private void refreshRender() {
        glSurface.post(new Runnable() {
            @Override
            public void run() {
                glSurface.requestRedraw();
            }
        });
    }

    /**
     * Created in initViews. It stays null when onCreate redirected to the splash screen, which
     * onDestroy checks for.
     */
    private NDKGLSurface glSurface;
}
