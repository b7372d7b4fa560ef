/*
 * Runs a full-screen camera screen whose behaviour depends on the entry-mode string in the
 * launching intent: avatar, selfie, mirror, share with or without topic, or a guided head-turn
 * recording. onCreate lays out the views, applies the mode, builds the inner CameraController
 * (which opens the camera, chooses sizes and passes each preview frame to HoloFaceLib) and
 * prepares four audio clips. Two curtain image views slide open when the window first gains focus,
 * and slide shut before every exit, which then releases audio and starts the next activity. In the
 * head-turn mode three chained ValueAnimators move an indicator ball along a Bezier arc while the
 * clips play in turn, ending in the preview hand-off.
 */
package com.mirovio.holo.holo.camera;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.mirovio.holo.holo.HoloFaceLib;
import com.mirovio.holo.holo.Logger;
import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.activity.ActivityStack;
import com.mirovio.holo.holo.activity.FitVideoGuideActivity;
import com.mirovio.holo.holo.activity.ShareSubmitActivity;
import com.mirovio.holo.holo.activity.ShowPictureActivity;
import com.mirovio.holo.holo.album.AlbumActivity;
import com.mirovio.holo.holo.album.util.MediaScanner;
import com.mirovio.holo.holo.camera.filter.BeautyFilter;
import com.mirovio.holo.holo.camera.device.CameraProvider;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;

public class CameraActivity extends FragmentActivity implements View.OnClickListener {
    //顶部栏
    private ImageView backButton, flashButton, tipButton, changeWindowButton, changeHeadButton;//关闭 闪光灯 提示 切换窗口 切换镜头
    private ImageView indicatorContainer;

    //预览界面
    private FrameLayout previewContainer;
    private SquaredView squaredView;//预览界面
    private ImageView topSwapHeadView;//预览界面切换头部时候显示

    //视频播放界面
    private VideoView playerView;
    private RelativeLayout videoViewLayout, controlPanel, fullViewLayout, albumLayout;
    private ImageButton shutterButton;//快门
    private ImageView albumButton;//相册
    private LinearLayout.LayoutParams previewLayoutParams;
    private RelativeLayout.LayoutParams controlLayoutParams;
    /**
     * Indexed directly by viewMode, so the icon order must match the cases in updateWindowLayout
     * (0 full, 1 4:3, 2 1:1).
     */
    private int[] windowIcons;
    /**
     * Indexed by flashMode % 3; only the icon changes, since no camera parameter is touched here.
     */
    private int[] flashIcons;
    /**
     * Pixel height of 50dp; it is subtracted from the real screen height for the preview layout
     * and passed to HoloFaceLib.setClip.
     */
    private float controlPanelHeight;
    private int screenWidth;
    /**
     * Incremented without limit on each flash tap; only its remainder modulo 3 is ever read.
     */
    private int flashMode;
    /**
     * Counts window-mode taps; viewMode is derived from it modulo 3, so it starts at 0 whatever
     * viewMode the entry mode set.
     */
    private int windowCounter;

    //全景界面
    private ImageView fullViewHeadView, scrollPointView, turnToLeftView, turnLeftToRightView, turnToBackView;
    private TextView fullViewTitle;
    /**
     * Chained by their listeners: the left turn's end starts the right turn, the right turn's end
     * starts the turn back, and the turn back's end goes to the preview screen.
     */
    private ValueAnimator turnLeftAnimator, turnRightAnimator, turnBackAnimator;
    /**
     * One player per asset clip ("2.mp3" to "5.mp3"); created and prepared in onCreate, started in
     * sequence by the turn animators, and released and nulled by releaseAudio.
     */
    private MediaPlayer clipPlayer2, clipPlayer3, clipPlayer4, clipPlayer5;

    //音频播放
    private SoundPool soundPool;
    /**
     * Keys 1 to 4 map to the ids SoundPool returned when each clip was loaded.
     */
    private HashMap<Integer, Integer>  soundIds;

    //转场动画元素
    private ImageView topCurtain, bottomCurtain;
    /**
     * The two open animations run once on first focus; the two close animations run before every
     * exit, and closeTopAnimation carries the listener that performs the exit.
     */
    private Animation openTopAnimation, openBottomAnimation, closeBottomAnimation, closeTopAnimation;

    /**
     * Read from the intent only in submitShareWithTopic mode and forwarded to the album or share
     * screen.
     */
    private String topic;

    private CameraProvider cameraProvider;
    private CameraController cameraController;
    private GLSurfaceView glSurfaceView;
    private GPUImage gpuImage;

    /**
     * Created in onCreate and enabled in onResume, disabled in onPause, so orientation updates
     * reach HoloFaceLib only while the activity is in the foreground.
     */
    OrientationEventListener orientationListener;
    int orientation;

    final int frameLimit = 300;
    private int viewMode = 0;//0 - 正常   1 - 4:3   2 - 1:1
    private boolean noPhotos = false;//无本地照片
    /**
     * One-shot latch: startOpenAnimation clears it, so the curtains open only on the first focus
     * gain, not on later ones such as after a dialog closes.
     */
    private boolean canStartAnimation = true;
    /**
     * Replaced in onCreate by the intent extra; every switch on it dereferences it, so launchers
     * must supply that extra.
     */
    private String entryMode = new String();

    /**
     * Created as a field on the main thread, so its messages are handled on the main looper;
     * messages are sent around a camera switch to cover the preview while the camera reopens.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                // Sent at the end of every successful startPreview; after 1.5 s it restores the
                // translucent background in square mode or hides the overlay image in the other
                // modes.
                case 0x312:
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(viewMode == 2){
                                squaredView.setBackgroundResource(R.color.bg_mai_color_translate);
                            }else
                                topSwapHeadView.setVisibility(View.INVISIBLE);
                        }
                    }, 1500);
                    break;
                // Sent just before switchCamera, so the cover appears before the old camera is
                // released: a swap background on the square view in mode 2, otherwise the overlay
                // image.
                case 0x313:
                    if(viewMode == 2){
                        squaredView.setBackgroundResource(R.drawable.camera_swap_preview_squrea);
                    }else
                        topSwapHeadView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Set once goToPreview begins its hand-off, so a second call (for example from a cancelled
     * turn-back animator) does not launch the picture screen twice; cleared again when head-turn
     * recording starts.
     */
    boolean exiting = false;

    /**
     * On SUCCESS nothing extra is done; every other status is passed to the base class's handling.
     */
    private BaseLoaderCallback openCVCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                    break;
                default:
                    super.onManagerConnected(status);
                    break;
            }
        }
    };

    /**
     * Only ever set to true, by releaseAudio; after that preparePlayer returns early and the
     * delayed animator steps skip their work.
     */
    boolean stopped = false;

    /**
     * Stops the player only when it is playing, so a null, prepared or already stopped player is
     * left as it is.
     */
    private void stopPlayer(MediaPlayer player) {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
        }
    }
    /**
     * Starts both close animations and attaches the caller's listener to the top one; each exit
     * path supplies its own listener, which replaces any earlier one.
     */
    private void startCurtainAnimation(Animation.AnimationListener listener) {
        topCurtain.startAnimation(closeTopAnimation);
        bottomCurtain.startAnimation(closeBottomAnimation);
        // The animation reports its start on the first drawn frame, after this call returns, so
        // attaching the listener after startAnimation still delivers onAnimationStart.
        closeTopAnimation.setAnimationListener(listener);
    }

    /**
     * 初始化转场挡板
     */
    private void initCurtains(RelativeLayout layout) {
        openTopAnimation = AnimationUtils.loadAnimation(this, R.anim.holo_anim_open_to_top);
        openTopAnimation.setFillEnabled(true);

        openBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.holo_anim_open_to_bottom);
        openBottomAnimation.setFillEnabled(true);

        closeBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.holo_anim_close_fom_bottom);
        closeBottomAnimation.setFillEnabled(true);

        closeTopAnimation = AnimationUtils.loadAnimation(this, R.anim.holo_anim_close_fom_top);
        closeTopAnimation.setFillEnabled(true);

        topCurtain = new ImageView(this);
        // Each curtain covers half the screen height, the top one at the top and the bottom one
        // aligned to the parent's bottom, so together they cover the whole screen.
        topCurtain.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)(HoloUtils.getScreenMetrics(this).height / 2.0)));
        topCurtain.setBackgroundResource(R.mipmap.shi_photo_1);

        bottomCurtain = new ImageView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)(HoloUtils.getScreenMetrics(this).height / 2.0));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomCurtain.setLayoutParams(params);
        bottomCurtain.setBackgroundResource(R.mipmap.shi_photo1_2);

        layout.addView(topCurtain);
        layout.addView(bottomCurtain);
    }
    /**
     * 准备或播放音频
     * @param assetFileName
     * @param player
     * @param prepareOnly true 时重新加载音频文件, false 时直接播放
     */
    private void preparePlayer(String assetFileName, MediaPlayer player, boolean prepareOnly) {
        if (player != null) {
            // A playing player is stopped first in both modes, so calling this again restarts
            // cleanly instead of overlapping.
            if (player.isPlaying()) player.stop();
            // Once releaseAudio has run, nothing is started or loaded again.
            if (stopped) return;
            if (!prepareOnly) {
                player.start();
                return;
            }
            // reset returns the player to its idle state, which setDataSource needs when the
            // player was used before.
            player.reset();
            AssetManager mgr = getAssets();
            try {
                AssetFileDescriptor fileDescriptor = mgr.openFd(assetFileName);
                player.setDataSource(
                        fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                // The descriptor is closed before prepare; setDataSource has already taken the
                // offset and length it needs.
                fileDescriptor.close();
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 启用或禁用按钮
     * @param enable
     */
    private void setControlsEnabled(boolean enable) {
        tipButton.setEnabled(enable);
        backButton.setEnabled(enable);
        changeWindowButton.setEnabled(enable);
        changeHeadButton.setEnabled(enable);
        shutterButton.setEnabled(enable);
    }

    /**
     * 初始化View
     */
    private void initViews() {
        topSwapHeadView = (ImageView) findViewById(R.id.iv_camera_top_swap_head);

        cameraProvider = new CameraProvider(this);
        cameraController = new CameraController();

        gpuImage = new GPUImage(this);
        glSurfaceView = (GLSurfaceView) findViewById(R.id.camera_gl_surfaceView);
        // The GL surface has to be attached before restart, because startPreview hands the opened
        // camera to gpuImage.setUpCamera.
        gpuImage.setGLSurfaceView(glSurfaceView);

        cameraController.restart();

        controlPanel = (RelativeLayout) findViewById(R.id.rl_camera_control_panel);
        previewContainer = (FrameLayout) findViewById(R.id.squared_camera_preview);
        videoViewLayout = (RelativeLayout) findViewById(R.id.rl_camera_video_view);
        fullViewLayout = (RelativeLayout) findViewById(R.id.camera_full_view_layout);
        albumLayout = (RelativeLayout) findViewById(R.id.rl_camera_album);

        squaredView = (SquaredView) findViewById(R.id.squared_image_view);
        backButton = (ImageView) findViewById(R.id.iv_title_camera_back);
        tipButton = (ImageView) findViewById(R.id.iv_title_camera_tip);
        changeWindowButton = (ImageView) findViewById(R.id.iv_title_camera_change_window);
        changeHeadButton = (ImageView) findViewById(R.id.iv_title_camera_change_head);
        flashButton = (ImageView) findViewById(R.id.iv_title_camera_flash);
        albumButton = (ImageView) findViewById(R.id.iv_camera_album);
        shutterButton = (ImageButton) findViewById(R.id.ib_camera_shutter);

        playerView = (VideoView) findViewById(R.id.vv_camera_player);

        fullViewHeadView = (ImageView) findViewById(R.id.iv_camera_full_view_head);
        fullViewTitle = (TextView) findViewById(R.id.tv_camera_full_view_title_text);
        scrollPointView = (ImageView) findViewById(R.id.iv_camera_full_view_scroll_point);
        turnToLeftView = (ImageView) findViewById(R.id.iv_camera_full_view_turn_to_left);
        indicatorContainer = (ImageView) findViewById(R.id.iv_camera_indicator_container);
        turnLeftToRightView = (ImageView) findViewById(R.id.iv_camera_full_view_turn_left_to_right);
        turnToBackView = (ImageView) findViewById(R.id.iv_camera_full_view_turn_to_back);

        // All seven buttons route to onClick, which switches on the view id.
        backButton.setOnClickListener(this);
        tipButton.setOnClickListener(this);
        changeWindowButton.setOnClickListener(this);
        changeHeadButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        albumButton.setOnClickListener(this);
        shutterButton.setOnClickListener(this);
    }

    /**
     * 开启开场动画
     */
    private void startOpenAnimation() {
        if (canStartAnimation) {
            canStartAnimation = !canStartAnimation;
            // Posted to the main looper so the animations start on a later message rather than
            // inside the focus callback.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    bottomCurtain.startAnimation(openBottomAnimation);
                    topCurtain.startAnimation(openTopAnimation);
                    openTopAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            setControlsEnabled(false);
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            setControlsEnabled(true);
                            // If an exit has already begun, the curtains stay visible and no clip
                            // is started, so an exit that overlaps the opening is not undone.
                            if (stopped || exiting) return;
                            topCurtain.setVisibility(View.GONE);
                            bottomCurtain.setVisibility(View.GONE);
                            // In head-turn mode the first instruction clip plays as soon as the
                            // curtains are open.
                            if("FullView".equals(entryMode))
                                preparePlayer("2.mp3", clipPlayer2, false);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
            });
        }
    }
    /**
     * Builds the three head-turn animators; screenWidth must be set first because it is used for
     * their start and end points.
     */
    private void initTurnAnimators() {
        // 向左转头
        turnLeftAnimator = ValueAnimator.ofObject(new BezierEvaluator(screenWidth / 2, 0,"TurnLeft"),
                new PointF(screenWidth / 2, 0),
                new PointF(screenWidth*3/10 ,70));
        // Durations are 2 s left, 4 s right and 2 s back, so a full guided turn takes about 8 s
        // plus two 10 ms gaps.
        turnLeftAnimator.setDuration(2000);

        turnLeftAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Ignored when an exit is already in progress, so a restarted animator does not
                // switch the screen back to the guide layout.
                if (exiting) return;
                // Clearing the background removes the 1 s thumbnail set in initEntryMode, so the
                // now-playing video is visible.
                playerView.setBackground(null);
                fullViewHeadView.setVisibility(View.GONE);//隐藏视频头
                shutterButton.setBackgroundResource(R.mipmap.shi_photo_icon);
                turnToLeftView.setVisibility(View.VISIBLE);//显示左转
                scrollPointView.setVisibility(View.VISIBLE);//显示小球
                fullViewTitle.setText("\u5300\u901f\u5411\u5de6\u8f6c\u52a8\u5934\u90e8");
                stopPlayer(clipPlayer2);
                // Instruction clips are swapped rather than overlapped: the previous player is
                // stopped before the next one starts.
                preparePlayer("3.mp3", clipPlayer3, false);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                //延迟一小段时间后开始向右转头部 第二个动画
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (stopped || exiting) return;
                        turnToLeftView.setVisibility(View.GONE);
                        turnLeftToRightView.setVisibility(View.VISIBLE);//向右转头部
                        stopPlayer(clipPlayer3);
                        preparePlayer("4.mp3", clipPlayer4, false);
                        fullViewTitle.setText("\u597d\uff0c\u73b0\u5728\u5300\u901f\u5411\u53f3\u8f6c\u52a8\u5934\u90e8");
                        turnRightAnimator.start();
                    }
                }, 10);
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        //转动过程中执行
        turnLeftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The ball is placed from the evaluator's computed point on every frame; the same
                // update code is repeated for each of the three animators.
                PointF pa = (PointF) animation.getAnimatedValue();
                scrollPointView.setX(pa.x);
                scrollPointView.setY(pa.y);
            }
        });
        turnLeftAnimator.setTarget(scrollPointView);

        // With screenWidth 1080 the values are (324, 70) to (864, 70); as above, the actual path
        // comes from the evaluator.
        turnRightAnimator = ValueAnimator.ofObject(new BezierEvaluator(screenWidth*3/10, 70,"TurnRight"),
                new PointF(screenWidth*3/10, 70),
                new PointF(screenWidth*8/10, 70));
        turnRightAnimator.setDuration(4000);
        turnRightAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Reached on cancel too; stopped is already true then, so nothing further is
                // scheduled.
                if (stopped) return;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (stopped || exiting) return;
                        turnLeftToRightView.setVisibility(View.GONE);
                        turnToBackView.setVisibility(View.VISIBLE);
                        stopPlayer(clipPlayer4);
                        preparePlayer("5.mp3",clipPlayer5, false);
                        fullViewTitle.setText("\u5300\u901f\u8f6c\u56de\u8d77\u59cb\u4f4d\u7f6e");
                        turnBackAnimator.start();
                    }
                }, 10);
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        turnRightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                PointF pa = (PointF) animation.getAnimatedValue();
                scrollPointView.setX(pa.x);
                scrollPointView.setY(pa.y);
            }
        });
        turnRightAnimator.setTarget(scrollPointView);

        // 转回起始位置
        turnBackAnimator = ValueAnimator.ofObject(new BezierEvaluator(screenWidth*8/10, 70,"TurnBack"),
                new PointF(screenWidth*8/10, 70),
                new PointF(screenWidth/2, 0));
        turnBackAnimator.setDuration(2000);
        turnBackAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }
            @Override
            public void onAnimationEnd(Animator animation) {
                releaseAudio();
                goToPreview();
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        turnBackAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                PointF pa = (PointF) animation.getAnimatedValue();
                scrollPointView.setX(pa.x);
                scrollPointView.setY(pa.y);
            }
        });
        turnBackAnimator.setTarget(scrollPointView);
    }

    /**
     * Sets screen-derived sizes, builds the turn animators, then adjusts the controls for the
     * entry mode; it must follow initViews because it uses the views found there.
     */
    private void initEntryMode() {
        controlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        controlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        controlLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        screenWidth = HoloUtils.getScreenWidth(this);
        // 50dp converted to pixels, e.g. 150 px at density 3.
        controlPanelHeight = HoloUtils.dpToPx(this, 50f);
        // Full real screen height minus the control panel, e.g. 1920 - 150 = 1770 px.
        previewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (HoloUtils.getRealScreenSize(this).y - controlPanelHeight));

        windowIcons = new int[]{R.mipmap.shi_navigation_screen_full, R.mipmap.shi_navigation_screen_4_3, R.mipmap.shi_navigation_screen_1_1};
        flashIcons = new int[]{R.drawable.iv_navigation_flash_close, R.drawable.iv_navigation_flash_open, R.drawable.iv_navigation_flash_auto};

        //初始化旋转动画
        initTurnAnimators();
        // Each case sets viewMode and then calls updateWindowLayout, which reads it; unknown modes
        // keep all default views.
        switch (entryMode) {
            // Avatar mode uses the 1:1 square layout, shows the album shortcut and hides the tip
            // button.
            case "ModifyAvatar"://修改头像
                albumButton.setBackground(null);
                viewMode = 2;
                updateWindowLayout();
                albumLayout.setVisibility(View.VISIBLE);
                tipButton.setVisibility(View.GONE);
                // A null scan result marks the device as having no photos, which later makes the
                // album button show a toast instead of opening the album; otherwise the first
                // photo of the folder stored under the fixed key is decoded as the button image.
                if(MediaScanner.scanFolders(this) == null){
                    noPhotos = true;
                    albumButton.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_launcher));
                }else
                albumButton.setImageDrawable(new BitmapDrawable(
                        getResources(), BitmapFactory.decodeFile(MediaScanner.scanFolders(this)
                        .get("\u6240\u6709\u56fe\u7247").getPhotoList().get(0).getPath())));
                controlPanel.setBackgroundColor(Color.WHITE);
                break;
            case "TakePhoto"://自拍
                viewMode = 0;
                updateWindowLayout();
                // Moves the switch-camera button to the right edge, vertically centred, since the
                // neighbouring title buttons are hidden in this mode.
                changeHeadButton.setLayoutParams(controlLayoutParams);
                tipButton.setVisibility(View.GONE);
                flashButton.setVisibility(View.GONE);
                break;
            // Head-turn mode shows a guide video over the preview, with its first-second frame as
            // a placeholder until recording starts.
            case "FullView"://全景小视频
                viewMode = 0;
                updateWindowLayout();
                changeHeadButton.setLayoutParams(controlLayoutParams);
                changeWindowButton.setVisibility(View.GONE);
                flashButton.setVisibility(View.GONE);

                playerView.setVisibility(View.VISIBLE);
                // Points at a raw resource packaged with the app, so no external file is needed.
                String uri = "android.resource://" + getPackageName() + "/" + R.raw.holo_fit_guide;
                fullViewLayout.setVisibility(View.VISIBLE);
                fullViewHeadView.setVisibility(View.VISIBLE);

                if (uri != null) {
                    Uri video = Uri.parse(uri);
                    MediaController mediaController = new MediaController(this);
                    mediaController.setVisibility(View.GONE);

                    MediaMetadataRetriever retr = new MediaMetadataRetriever();
                    retr.setDataSource(this, video);
                    // getFrameAtTime takes microseconds, so 1000000 is the frame at 1 s.
                    Bitmap thumb = retr.getFrameAtTime(1000000);
                    try {
                        retr.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Drawable temp = new BitmapDrawable(getResources(),thumb);
                    // The frame shows through until the left-turn animator clears the background
                    // when the video starts.
                    playerView.setBackground(temp);

                    playerView.setMediaController(mediaController);
                    playerView.setVideoURI(video);
                    // The video container becomes visible only once the VideoView has prepared the
                    // clip.
                    playerView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            videoViewLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
                break;
            case "Mirror"://镜子
                viewMode = 0;
                updateWindowLayout();
                tipButton.setVisibility(View.GONE);
                changeWindowButton.setVisibility(View.GONE);
                break;
            // Falls through into submitShare after reading the topic, so both share modes share
            // the same layout setup.
            case "submitShareWithTopic":
                topic = getIntent().getStringExtra("topic");
            case "submitShare":
                viewMode = 0;
                updateWindowLayout();
                tipButton.setVisibility(View.GONE);
                albumLayout.setVisibility(View.VISIBLE);
                albumButton.setBackground(null);
                // The first photo becomes the album thumbnail; with no photos the button keeps
                // its image.
                if (MediaScanner.scanFolders(this) != null) {
                    albumButton.setImageDrawable(new BitmapDrawable(
                            getResources(), BitmapFactory.decodeFile(MediaScanner.scanFolders(this)
                            .get("\u6240\u6709\u56fe\u7247").getPhotoList().get(0).getPath())));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the four clips into a four-stream SoundPool with priorities 1 to 4; a single try block
     * means that if one asset fails to open, the clips after it are not loaded.
     */
    private void initSoundPool() {
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundIds = new HashMap<Integer, Integer>();
        try {
            soundIds.put(1, loadSound("2.mp3", 1));
            soundIds.put(2, loadSound("3.mp3", 2));
            soundIds.put(3, loadSound("4.mp3", 3));
            soundIds.put(4, loadSound("5.mp3", 4));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The descriptor is closed in finally, so it is released even when load throws.
     */
    private int loadSound(String assetFileName, int priority) throws IOException {
        AssetFileDescriptor afd = getAssets().openFd(assetFileName);
        try {
            return soundPool.load(afd, priority);
        } finally {
            afd.close();
        }
    }

    /**
     * Example: after four taps flashMode is 4 and 4 % 3 = 1, giving the second icon.
     */
    private void updateFlashIcon() {
        int mode = flashMode % 3;
        flashButton.setImageResource(flashIcons[mode]);
    }

    /**
     * Example: the first tap makes windowCounter 1, so viewMode becomes 1 (4:3) and the 4:3 icon
     * is shown; the third tap returns to 0.
     */
    private void switchWindowMode() {
        windowCounter++;
        viewMode = windowCounter % 3;
        changeWindowButton.setImageResource(windowIcons[viewMode]);
    }

    /**
     * Mode 1 sets the preview height to width × 4/3 (1080 → 1440), mode 2 makes it square (1080 →
     * 1080) with a white control panel, and mode 0 only resets the panel background to
     * transparent.
     */
    private void updateWindowLayout() {
        switch (viewMode) {
            case 0:
                controlPanel.setBackgroundColor(Color.TRANSPARENT);
                break;
            case 1:
                previewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenWidth * 4 / 3);
                squaredView.setLayoutParams(previewLayoutParams);
                controlPanel.setBackgroundColor(Color.TRANSPARENT);
                break;
            case 2:
                previewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenWidth);
                squaredView.setLayoutParams(previewLayoutParams);
                controlPanel.setBackgroundColor(Color.WHITE);
                break;
        }
    }

    /**
     * Stops the guided sequence and frees its players; safe to call repeatedly, since each step
     * checks isRunning or null first.
     */
    private void releaseAudio() {
        stopped = true;
        // Cancelling also fires each animator's onAnimationEnd, which is why those listeners check
        // stopped or exiting.
        if (turnLeftAnimator.isRunning()) {
            turnLeftAnimator.cancel();
        }
        if (turnRightAnimator.isRunning()) {
            turnRightAnimator.cancel();
        }
        if (turnBackAnimator.isRunning()) {
            turnBackAnimator.cancel();
        }
        // Each player is stopped if needed, reset, released and nulled, so later null checks in
        // preparePlayer and stopPlayer skip it.
        if (clipPlayer2 != null) {
            if (clipPlayer2.isPlaying()) {
                clipPlayer2.stop();
            }
            clipPlayer2.reset();
            clipPlayer2.release();
            clipPlayer2 = null;
        }
        if (clipPlayer3 != null) {
            if (clipPlayer3.isPlaying()) {
                clipPlayer3.stop();
            }
            clipPlayer3.reset();
            clipPlayer3.release();
            clipPlayer3 = null;
        }
        if (clipPlayer4 != null) {
            if (clipPlayer4.isPlaying()) {
                clipPlayer4.stop();
            }
            clipPlayer4.reset();
            clipPlayer4.release();
            clipPlayer4 = null;
        }
        if (clipPlayer5 != null) {
            if (clipPlayer5.isPlaying()) {
                clipPlayer5.stop();
            }
            clipPlayer5.reset();
            clipPlayer5.release();
            clipPlayer5 = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            exitActivity();
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    //沉浸状态栏
    public void setupImmersiveWindow() {
        // On API 19 and later the status bar is made translucent and the curtain layout is added
        // to the decor view, above the content; below that level no curtains are created.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // With a navigation bar the layout is sized from the screen metrics, otherwise it
            // fills the parent.
            RelativeLayout curtainsLayout = new RelativeLayout(this);
            if (HoloUtils.hasNavigationBar(this)) {
                curtainsLayout.setLayoutParams(new RelativeLayout.LayoutParams((int) HoloUtils.getScreenMetrics(this).width,
                        (int) HoloUtils.getScreenMetrics(this).height));
            } else{
                curtainsLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
            }
            initCurtains(curtainsLayout);
            // Adding to the decor view lets the curtains cover the status bar area as well as the
            // content.
            ViewGroup rootView = ((ViewGroup) this.getWindow().getDecorView());
            rootView.addView(curtainsLayout);
            rootView.getFocusedChild();

            // The first child of the content frame is the layout inflated by setContentView, so
            // this must run after it; fitting system windows pads it below the translucent status
            // bar.
            final View content = ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
            //预留出系统 View 的空间.
            ((ViewGroup) content).setFitsSystemWindows(true);
            ((ViewGroup) content).setClipToPadding(true);
        }
    }

    /**
     * Closes the curtains and then opens the picture screen for a photo; audio is released as soon
     * as the curtains start closing.
     */
    void goToPreview() {
        startCurtainAnimation(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setControlsEnabled(false);
                // Releasing here cancels any running turn animator, which can call goToPreview
                // again through the turn-back listener; the exiting check below keeps the launch
                // to one.
                releaseAudio();
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                topCurtain.setVisibility(View.VISIBLE);
                bottomCurtain.setVisibility(View.VISIBLE);
                tipButton.setVisibility(View.VISIBLE);
                // The curtains stay visible on every call, but only the first call launches the
                // next screen.
                if(!exiting){
                    exiting = true;
                    // Passes the current window mode and the control-panel height to HoloFaceLib
                    // before the picture screen starts, e.g. mode 2 with 150 px.
                    HoloFaceLib.setClip(viewMode, (int) controlPanelHeight);

                    fullViewLayout.setVisibility(View.GONE);
                    // Waits 300 ms with the curtains closed, then opens the picture screen with
                    // the entry mode as both source and entry, and finishes this one.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(CameraActivity.this, ShowPictureActivity.class);
                            intent.putExtra(AppConstants.EXTRA_FROM,entryMode);
                            intent.putExtra(AppConstants.EXTRA_PICTURE_TYPE, AppConstants.PICTURE_TYPE_PHOTO);
                            intent.putExtra(AppConstants.EXTRA_ENTRY, entryMode);
                            startActivity(intent);
                            finish();
                            //动画效果
                            overridePendingTransition(R.anim.anim_from_right_in, R.anim.anim_from_left_out);
                        }
                    }, 300);
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
    /**
     * Closes the curtains, releases audio and finishes after 300 ms with a slide-down transition;
     * unlike the back button path it leaves the controls enabled while closing.
     */
    public void exitActivity() {
        startCurtainAnimation(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                releaseAudio();
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                topCurtain.setVisibility(View.VISIBLE);
                bottomCurtain.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        overridePendingTransition(R.anim.activity_stay, R.anim.anim_top_2_bottom);
                    }
                }, 300);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches every button; shutter handling depends on entryMode and mostly closes the
        // curtains before moving to the next screen.
        switch (v.getId()) {
            // Same exit as exitActivity, but it disables the controls first and clears full-screen
            // mode before finishing.
            case R.id.iv_title_camera_back:
                startCurtainAnimation(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        setControlsEnabled(false);
                        releaseAudio();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        topCurtain.setVisibility(View.VISIBLE);
                        bottomCurtain.setVisibility(View.VISIBLE);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Forcing non-full-screen before finish keeps the status bar for
                                // the screen that is uncovered next.
                                CameraActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                                finish();
                                overridePendingTransition(R.anim.activity_stay, R.anim.anim_top_2_bottom);
                            }
                        }, 300);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                break;
            // Opens the guide screen right away, without the curtain animation, after stopping
            // audio.
            case R.id.iv_title_camera_tip:
                releaseAudio();
                startActivity(new Intent(this, FitVideoGuideActivity.class));
                finish();
                //动画效果
                overridePendingTransition(R.anim.anim_from_right_in, R.anim.anim_from_left_out);
                break;
            // switchWindowMode sets viewMode and the icon, then updateWindowLayout resizes the
            // preview; the order matters because the second reads viewMode.
            case R.id.iv_title_camera_change_window:
                switchWindowMode();
                updateWindowLayout();
                break;
            case R.id.iv_title_camera_change_head:
            //切换摄像头
                uiHandler.sendEmptyMessage(0x313);
                cameraController.switchCamera();
                break;
            case R.id.iv_title_camera_flash:
                flashMode++;
                updateFlashIcon();
                break;
            case R.id.iv_camera_album:
                // noPhotos is set only in avatar mode, so in the share modes the album always
                // opens.
                if(noPhotos){
                    Toast.makeText(this, "\u60a8\u8fd8\u6ca1\u6709\u7167\u7247\uff0c\u5feb\u7528Holo\u62cd\u7167\uff0c\u7559\u4f4f\u6bcf\u4e00\u4e2a\u77ac\u95f4\u7684\u4f60\u5427\uff01",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Passes the entry mode twice, as album mode and as entry, plus the topic in topic
                // mode, then finishes this activity.
                Intent intent = new Intent(CameraActivity.this, AlbumActivity.class);
                intent.putExtra(AppConstants.EXTRA_ALBUM_MODE, entryMode);
                intent.putExtra(AppConstants.EXTRA_ENTRY, entryMode);
                if(entryMode.equals("submitShareWithTopic"))
                    intent.putExtra("topic", topic);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                startActivityForResult(intent, 500);
                finish();
                break;

            //快门
            case R.id.ib_camera_shutter:
                // Any shutter press hides the tip and window-mode buttons, so the layout can no
                // longer change after capture starts.
                tipButton.setVisibility(View.GONE);
                changeWindowButton.setVisibility(View.GONE);
                // Each branch except head-turn pauses the preview, so the last frame stays on
                // screen, then leaves through the curtains with the entry mode attached.
                switch (entryMode) {
                    // Opens the picture screen as an avatar capture from the camera, after 300 ms
                    // with curtains closed.
                    case "ModifyAvatar"://修改头像
                        cameraController.pausePreview();
                        startCurtainAnimation(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                setControlsEnabled(false);
                                releaseAudio();
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                topCurtain.setVisibility(View.VISIBLE);
                                bottomCurtain.setVisibility(View.VISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(CameraActivity.this, ShowPictureActivity.class);
                                        intent.putExtra(AppConstants.EXTRA_PICTURE_TYPE, AppConstants.PICTURE_TYPE_AVATAR);
                                        intent.putExtra(AppConstants.EXTRA_FROM, AppConstants.FROM_CAMERA);
                                        intent.putExtra(AppConstants.EXTRA_ENTRY, entryMode);
                                        startActivityForResult(intent, 501);
                                        finish();
                                        //动画效果
                                        overridePendingTransition(R.anim.anim_from_right_in, R.anim.anim_from_left_out);
                                    }
                                }, 300);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        break;
                    // Opens the picture screen as an ordinary photo, with the entry mode as the
                    // source.
                    case "TakePhoto"://自拍
                        cameraController.pausePreview();
                        startCurtainAnimation(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                setControlsEnabled(false);
                                releaseAudio();
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                topCurtain.setVisibility(View.VISIBLE);
                                bottomCurtain.setVisibility(View.VISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(CameraActivity.this, ShowPictureActivity.class);
                                        intent.putExtra(AppConstants.EXTRA_PICTURE_TYPE, AppConstants.PICTURE_TYPE_PHOTO);
                                        intent.putExtra(AppConstants.EXTRA_FROM,entryMode);
                                        intent.putExtra(AppConstants.EXTRA_ENTRY, entryMode);
                                        startActivity(intent);
                                        finish();
                                        //动画效果
                                        overridePendingTransition(R.anim.anim_from_right_in, R.anim.anim_from_left_out);
                                    }
                                }, 300);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        break;
                    // The first press starts recording and the guided turn; a second press, or a
                    // missing camera, stops capture and goes to the preview.
                    case "FullView"://全景小视频
                        // toggleRecording returns false both when recording has just been switched
                        // off and when no camera is open; either way capture stops and the
                        // hand-off starts.
                        if(!cameraController.toggleRecording()){
                            cameraController.stopRecordingCapture();
                            goToPreview();
                            return;
                        }
                        // The guide video, the frame capture and the left-turn animator start
                        // together, so the voice clips line up with the video.
                        playerView.start();
                        cameraController.startRecordingCapture();
                        // Cleared so the animator listeners, which return early while exiting is
                        // set, run normally for this new sequence.
                        exiting = false;
                        turnLeftAnimator.start();
                        break;
                    // Unlike the photo modes, the mirror path starts the next screen as soon as
                    // the curtains close, with no 300 ms wait.
                    case "Mirror"://镜子
                        cameraController.pausePreview();
                        startCurtainAnimation(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                setControlsEnabled(false);
                                releaseAudio();
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                topCurtain.setVisibility(View.VISIBLE);
                                bottomCurtain.setVisibility(View.VISIBLE);
                                Intent intent = new Intent(CameraActivity.this, ShowPictureActivity.class);
                                intent.putExtra(AppConstants.EXTRA_PICTURE_TYPE, AppConstants.PICTURE_TYPE_MIRROR);
                                intent.putExtra(AppConstants.EXTRA_FROM, AppConstants.FROM_CAMERA);
                                intent.putExtra(AppConstants.EXTRA_ENTRY, entryMode);
                                startActivityForResult(intent, 501);
                                finish();
                                //动画效果
                                overridePendingTransition(R.anim.anim_from_right_in, R.anim.anim_from_left_out);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        break;
                    // Both share modes open the share-submit screen with plain-string extra keys,
                    // add the topic only in topic mode, and finish without an override transition.
                    case "submitShareWithTopic"://带话题
                    case "submitShare"://随手拍
                        cameraController.pausePreview();
                        startCurtainAnimation(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                setControlsEnabled(false);
                                releaseAudio();
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                topCurtain.setVisibility(View.VISIBLE);
                                bottomCurtain.setVisibility(View.VISIBLE);
                                Intent intent = new Intent(CameraActivity.this, ShareSubmitActivity.class);
                                intent.putExtra("from", AppConstants.FROM_CAMERA);
                                intent.putExtra("entry", entryMode);
                                if(entryMode.equals("submitShareWithTopic"))//有话题
                                    intent.putExtra("topic", topic);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        break;
                }
                break;
        }
    }

    /**
     * Leaves at once for the splash screen when the application has no current activity; otherwise
     * it builds the full screen in a fixed order: window flags, layout, curtains, entry mode,
     * views, mode setup, sounds, orientation listener and players.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On this path none of the fields below are set, which is why onPause, onResume, onStop
        // and onDestroy check for null.
        if (((WaoApplication) getApplication()).currentActivity == null) {
            ((WaoApplication) getApplication()).restartToSplash(CameraActivity.this);
        } else {
            // Registers this instance with the app's activity stack; onDestroy removes it.
            ActivityStack.getInstance();
            ActivityStack.addActivity(CameraActivity.this);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.activity_camera);
            // Must follow setContentView, since it reads the content view's first child.
            setupImmersiveWindow();

            getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            // Read before initViews, because opening the camera there already checks the mode to
            // decide on the beauty filter.
            entryMode = getIntent().getStringExtra(AppConstants.EXTRA_MODE);
            initViews();
            initEntryMode();
            initSoundPool();
            // Forwards every orientation change, in degrees, to HoloFaceLib and keeps the last
            // value in orientation.
            orientationListener = new OrientationEventListener(this) {
                @Override
                public void onOrientationChanged(int degree) {
                    orientation = degree;
                    HoloFaceLib.setOrientation(degree);
                    Logger.verbose("Camera", "" + orientation);
                }
            };
            // The four players are created here but loaded later on a posted runnable; until that
            // runs, a start request would find them unprepared.
            clipPlayer2 = new MediaPlayer();
            // Stopping on completion lets stopPlayer and preparePlayer treat a finished clip the
            // same as a stopped one.
            clipPlayer2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.stop();
                }
            });
            clipPlayer5 = new MediaPlayer();
            clipPlayer5.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.stop();
                }
            });
            clipPlayer3 = new MediaPlayer();
            clipPlayer3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.stop();
                }
            });
            clipPlayer4 = new MediaPlayer();
            clipPlayer4.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.stop();
                }
            });

            // Preparing is posted so the synchronous asset loading runs after onCreate returns,
            // not during layout setup.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    preparePlayer("2.mp3", clipPlayer2, true);
                    preparePlayer("3.mp3", clipPlayer3, true);
                    preparePlayer("4.mp3", clipPlayer4, true);
                    preparePlayer("5.mp3", clipPlayer5, true);
                }
            });
        }
    }

    /**
     * The audio players are released in onStop through releaseAudio, so only the preview views and
     * the SoundPool are freed here.
     */
    @Override
    protected void onDestroy() {
        ActivityStack.removeActivity(this);
        super.onDestroy();
        if (previewContainer != null)
            previewContainer.removeAllViews();
        if (soundPool != null)
            soundPool.release();
    }

    /**
     * Releases the camera on every pause so it is free while the activity is in the background;
     * onResume reopens it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (cameraController != null)
            cameraController.close();
        MobclickAgent.onPause(this);
        if (orientationListener != null)
            orientationListener.disable();
    }

    /**
     * Coming back from the stopped state relaunches this activity with the same intent and
     * finishes the current instance, so a returning user gets a freshly built screen.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Resets the HoloFaceLib clip to the full-screen mode, reopens the camera if onPause released
     * it, and makes sure OpenCV is loaded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        HoloFaceLib.setClip(0, (int) controlPanelHeight);
        // camera is null after close in onPause, so this reopens it with the current facing.
        if (cameraController != null && cameraController.camera == null)
            cameraController.restart();
        // initDebug loads the libraries bundled with the app; only if that fails is the
        // asynchronous load through the OpenCV manager used, and in the other case the callback is
        // invoked directly with SUCCESS.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("2.4.9", this, openCVCallback);
        } else {
            openCVCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
        if (orientationListener != null)
            orientationListener.enable();
    }

    /**
     * Stopping the activity always ends the guided sequence and frees the players.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // turnLeftAnimator is null only when onCreate took the splash path, where releaseAudio
        // would dereference the missing animators.
        if (turnLeftAnimator != null)
            releaseAudio();
    }

    /**
     * Every focus gain calls startOpenAnimation, which runs only the first time.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            startOpenAnimation();
        }
    }

    /**
     * Computes the indicator ball's position on a cubic Bezier arc drawn over indicatorContainer;
     * each direction maps the animator's fraction onto a different part of that arc.
     */
    class BezierEvaluator implements TypeEvaluator {
        private float offsetX = 0f;
        private float offsetY = 0f;
        private String direction;

        public BezierEvaluator(float offsetX, float offsetY, String direction) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.direction = direction;
        }

        /**
         * @param t: 已经经过时间差值器计算后的分数(0-1)
         * @param startValue: 起始点
         * @param endValue: 结束点
         */
        public PointF bezierPoint(float t, PointF startValue, PointF endValue) {
            // The arc's ends are read from the container's current layout on every frame, 1% of
            // the width inside its left edge and 10% inside its right edge, at its vertical
            // centre.
            float left = indicatorContainer.getX() + indicatorContainer.getWidth()*0.01f;

            float y = indicatorContainer.getY()+indicatorContainer.getHeight()/2;

            float h = indicatorContainer.getHeight()*3/4f;
            float right = indicatorContainer.getRight() - indicatorContainer.getWidth()*0.1f;

            // The curve parameter runs from 0 at the left end to 1 at the right end; an unknown
            // direction pins the ball at the left end.
            if("TurnLeft".equals(direction)){
                // Example: fractions 0, 0.5 and 1 give 0.5, 0.25 and 0, moving the ball from the
                // top of the arc to its left end.
                t = (float) ((0.5 - t*0.5));
            }else if("TurnRight".equals(direction)){
            }else if("TurnBack".equals(direction)){
                // Example: fractions 0 and 1 give 1.0 and 0.5, moving the ball from the right end
                // back to the middle; the smaller height makes this arc flatter.
                t = (float) ((0.5 + (1.0 - t)*0.5));
                h = indicatorContainer.getHeight()*2/3f;
            }else{
                t = (0f);
            }

            PointF point = new PointF();
            new PointF().set(offsetX, 0);
            new PointF().set(0, offsetY);

            // Control points sit h beyond each end and h higher, so the curve bulges upward.
            // Example with container x 0, width 1000, height 100 and y 500: left 10, right 900, y
            // 550, h 75; at parameter 0.5, x = (10 + 3·(-65) + 3·975 + 900)/8 = 455 and y =
            // 0.25·550 + 0.75·475 = 493.75.
            PointF P0 = new PointF(left, y);
            PointF P1 = new PointF(left-h, y - h);
            PointF P2 = new PointF(right+h, y - h);
            PointF P3 = new PointF(right, y);

            // 三阶贝塞尔曲线
            point.x = P0.x * (1 - t) * (1 - t) * (1 - t) +3 * P1.x * t * (1 - t) * (1 - t)
                    +3 * P2.x * t * t * (1 - t) +P3.x * t * t * t;
            point.y = P0.y * (1 - t) * (1 - t) * (1 - t) +3 * P1.y * t * (1 - t) * (1 - t)
                    +3 * P2.y * t * t * (1 - t) +P3.y * t * t * t;

            return point;
        }

        /**
         * ValueAnimator passes the interpolated fraction, so the default ease-in/ease-out timing
         * makes the ball speed up and slow down along the arc.
         */
        @Override
        public Object evaluate(float t, Object startValue, Object endValue) {
            return bezierPoint(t, (PointF) startValue, (PointF) endValue);
        }
    }

    /**
     * Owns the camera: opening, size selection, the GPUImage hookup, recording start and stop, and
     * passing preview frames to HoloFaceLib; it holds camera as null whenever the device is
     * released.
     */
    private class CameraController {
        private Camera camera;
        /**
         * Camera index passed to CameraProvider; 1 at start, advanced modulo the camera count on
         * each switch.
         */
        private int cameraFacing = 1;
        private boolean capturing = false;
        private int frameCount = 0;
        private boolean recordingActive = false;
        int previewFrames = 0;
        private Camera.Size previewSize;
        private Camera.Size pictureSize;
        private List<Camera.Size> previewSizes;
        private Camera.Size bestPreviewSize;
        /**
         * Posts frame work to the main looper.
         */
        Handler handler = new Handler(Looper.getMainLooper());
        /**
         * volatile because it is set in the preview callback and cleared by the runnable posted to
         * the main looper; while it is true, new frames are dropped.
         */
        volatile boolean frameBusy = false;
        private Point screenSize = new Point();
        private int screenHeight;

        /**
         * Reads the real screen size used as the target for size selection and begins a
         * non-recording session in HoloFaceLib before any camera is opened.
         */
        public CameraController() {
            screenSize = HoloUtils.getRealScreenSize(CameraActivity.this);
            screenHeight = screenSize.y;
            HoloFaceLib.startNewRecording(false, getRecordingMode());
        }

        /**
         * Returns null only when sizes is null. Example with target 1920×1080 and sizes 1920×1080,
         * 1280×720 and 640×480: 640×480 fails the ratio test, 1920×1080 matches the height
         * exactly, then its short side 1080 exceeds 720 (factor 0.667), so the largest same-ratio
         * size with short side at most 720, 1280×720, is returned.
         */
        private Camera.Size chooseSize(List<Camera.Size> sizes, int width, int height) {
            double targetRatio = (double) width / height;
            if (sizes == null) return null;

            Camera.Size optimalSize = null;
            ArrayList<Camera.Size> candidates = new ArrayList<>();
            double minDiff = Double.MAX_VALUE;

            //先在宽高比接近的尺寸中找高度最接近目标高度的
            for (Camera.Size size : sizes) {
                // Sizes whose width/height ratio differs from the target by more than 0.1 are
                // skipped, e.g. 1.333 against 1.778.
                double ratio = (double) size.width / size.height;
                //宽高比误差在0.1以内
                if (Math.abs(ratio - targetRatio) > 0.1) continue;
                // Strictly smaller differences win, so among equally close heights the first in
                // the list is kept.
                if (Math.abs(size.height - height) < minDiff) {
                    candidates.clear();
                    candidates.add(size);
                    optimalSize = size;
                    minDiff = Math.abs(size.height - height);
                }
            }

            // With no size close in ratio, the size whose height is nearest the target is chosen
            // regardless of shape.
            if (optimalSize == null) {//没有找到合适的分辨率
                minDiff = Double.MAX_VALUE;
                for (Camera.Size size : sizes) {
                    if (Math.abs(size.height - height) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - height);
                    }
                }
            } else {
                //选择短边最接近720的尺寸
                int minIndex = 0;
                for (int i = 1; i < candidates.size(); i++) {
                    int minDimen = Math.min(candidates.get(i).width, candidates.get(i).height);
                    int cachedDimen = Math.min(candidates.get(minIndex).width, candidates.get(i).height);
                    if (Math.abs(minDimen - 720) < Math.abs(cachedDimen - 720)) {
                        minIndex = i;
                    }
                }
                optimalSize = candidates.get(minIndex);
            }
            //短边超过720时按比例缩小
            float zoomFactor = 720f / Math.min(optimalSize.width, optimalSize.height);
            // Only sizes with short side at most 720 and a ratio within 0.1 of the chosen one
            // qualify, and the largest qualifying short side wins; if none qualify, the larger
            // size is kept.
            if (zoomFactor < 1) {
                double optimalRatio = (double) optimalSize.width / optimalSize.height;
                Camera.Size smaller = null;
                for (Camera.Size size : sizes) {
                    int shortSide = Math.min(size.width, size.height);
                    if (shortSide > 720 || Math.abs((double) size.width / size.height - optimalRatio) > 0.1) continue;
                    if (smaller == null || shortSide > Math.min(smaller.width, smaller.height)) smaller = size;
                }
                if (smaller != null) optimalSize = smaller;
            }
            return optimalSize;
        }

        /**
         * Opens the camera, sets preview and picture sizes, hands it to GPUImage with the display
         * rotation and frame callback, then restarts the HoloFaceLib session and schedules the
         * cover to be removed.
         */
        private void startPreview(int cameraFacing) {
            camera = openCameraById(cameraFacing);
            // If opening fails, the method returns without a preview and without sending the
            // cover-removal message, leaving camera null so onResume tries again.
            if (camera == null) return;
            configureCamera();
            int orientation = cameraProvider.getDisplayOrientation(CameraActivity.this, this.cameraFacing);
            CameraProvider.CameraResult result = new CameraProvider.CameraResult();
            cameraProvider.getCameraInfo(this.cameraFacing, result);
            // The image is mirrored horizontally when the provider reports facing value 1.
            boolean flipHorizontal = result.facing == 1;
            gpuImage.setUpCamera(camera, orientation, flipHorizontal, false, new PreviewFrameCallback());
            // The beauty filter is applied only in the selfie and head-turn modes; other modes
            // show the unfiltered preview.
            if("TakePhoto".equals(entryMode) || "FullView".equals(entryMode)){
                //定义一个美化滤镜
                BeautyFilter beautyFilter = new BeautyFilter();
                gpuImage.setFilter(beautyFilter);
            }
            HoloFaceLib.startNewRecording(false, getRecordingMode());
            // Removes the switch-camera cover 1.5 s later, after the new preview is running.
            uiHandler.sendEmptyMessage(0x312);
        }

        private Camera openCameraById(int cameraFacing) {
            Camera camera = null;
            try {
                camera = cameraProvider.openCamera(cameraFacing);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return camera;
        }

        /**
         * Passed to HoloFaceLib with each new session; the value follows the current facing, 7 for
         * index 1 and 5 otherwise.
         */
        private int getRecordingMode() {
            return this.cameraFacing == 1 ? 7 : 5;
        }

        private void configureCamera() {
            configurePreviewSize();
            configurePictureSize();
        }

        /**
         * Reads the supported preview sizes and applies the one chosen by chooseSize; an empty
         * list leaves the camera's current size unchanged.
         */
        private void configurePreviewSize() {
            if (cameraController != null) {
                Camera.Parameters parameters = camera.getParameters();
                previewSizes = parameters.getSupportedPreviewSizes();
                if (!previewSizes.isEmpty()) {
                    bestPreviewSize = previewSizes.get(0);
                    for (Camera.Size size : previewSizes) {
                        if (size.width * size.height > bestPreviewSize.width * bestPreviewSize.height) {
                            bestPreviewSize = size;
                        }
                    }
                    // Width and height are passed as screen height and screen width because camera
                    // sizes are given landscape; a 1080×1920 portrait screen asks for 1920×1080.
                    bestPreviewSize = chooseSize(previewSizes, screenHeight, screenSize.x);
                    previewSize = bestPreviewSize;
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                    camera.setParameters(parameters);
                }
            }
        }

        /**
         * Picks a picture size with the same rule as the preview; if the supported list is null
         * nothing is changed.
         */
        private void configurePictureSize() {
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
            Camera.Size size = chooseSize(sizes, screenSize.y, screenSize.x);
            if (size != null) {
                pictureSize = size;
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
                // For camera index 1 the rotation parameter is set to 180 degrees before the
                // parameters are applied.
                if (cameraFacing == 1) {
                    parameters.set("rotation", 180);
                }
                camera.setParameters(parameters);
            }
        }

        /**
         * The callback is cleared before release so no frame arrives for a released camera;
         * nulling the field lets onResume and toggleRecording detect that it is closed.
         */
        private void releaseCamera() {
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }

        /**
         * Flips the recording flag and returns its new value; when on, a recording session is
         * started and the preview resumed, when off the preview is stopped. Without a camera it
         * returns false and changes nothing.
         */
        public boolean toggleRecording() {
            if (cameraController != null && camera != null) {
                recordingActive = !recordingActive;
                previewFrames = 0;
                if (recordingActive) {
                    HoloFaceLib.startNewRecording(true, getRecordingMode());
                    camera.startPreview();
                } else {
                    camera.stopPreview();
                }
                return recordingActive;
            } else {
                return false;
            }
        }

        /**
         * Resets the frame counter so the every-other-frame skipping starts on a processed frame.
         */
        public void startRecordingCapture(){
            capturing = true;
            frameCount = 0;
        }

        public void stopRecordingCapture(){
            capturing = false;
        }

        /**
         * Reopens the camera with the current facing; used at start-up and by onResume after
         * close.
         */
        public void restart() {
            startPreview(cameraFacing);
        }

        public void close() {
            releaseCamera();
        }

        /**
         * Freezes the preview on its last frame without releasing the camera; used just before
         * leaving through the curtains.
         */
        public void pausePreview() {
            if (camera != null) camera.stopPreview();
        }

        /**
         * The old camera must be released before the next is opened. Example with two cameras:
         * index 1 becomes (1 + 1) % 2 = 0, and the next tap returns to 1.
         */
        public void switchCamera() {
            releaseCamera();
            cameraFacing = (cameraFacing + 1) % cameraProvider.getCameraCount();
            startPreview(cameraFacing);
        }

        private class PreviewFrameCallback implements jp.co.cyberagent.android.gpuimage.GPUImageRenderer.PreviewFrameCallback {
            /**
             * While capturing, frames with an odd counter are skipped, so frames 0, 2, 4 are
             * processed and 1, 3, 5 dropped; when not capturing every frame reaches the busy
             * check.
             */
            @Override
            public void onPreviewFrame(final byte[] data) {
                // 录制时隔帧处理
                if (frameCount % 2 != 0 && capturing) {
                    frameCount++;
                    return;
                }
                frameCount++;
                // At most one frame is in flight; frames arriving while one is being handled are
                // dropped rather than queued.
                if (frameBusy) return;
                frameBusy = true;
                // The frame is handled on the main looper, and the flag is cleared only after
                // HoloFaceLib has taken the frame.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int frameWidth = previewSize.width;
                        // The buffer is read as a 4:2:0 frame of width × height × 1.5 bytes, a
                        // full-size luma plane plus half-size chroma, so a 1280×720 preview
                        // becomes a 1080-row, 1280-column single-channel Mat.
                        int frameHeight = (int) (previewSize.height * 1.5f);
                        Mat mat = new Mat(frameHeight, frameWidth, org.opencv.core.CvType.CV_8UC1);
                        mat.put(0, 0, data);
                        // The second flag is true while not capturing, so HoloFaceLib can tell
                        // plain preview frames from recorded ones; the Mat is released right after
                        // the call returns.
                        HoloFaceLib.addRecordingFrame(mat.getNativeObjAddr(), !capturing, true);
                        mat.release();
                        frameBusy = false;
                    }
                });
            }
        }
    }
}
