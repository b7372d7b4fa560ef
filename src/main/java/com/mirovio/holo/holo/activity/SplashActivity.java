/*
 * Runs the app's startup screen: it prepares private folders, copies bundled model, cascade and
 * shader files, sets up the native face models, refreshes the security token and remote
 * configuration, then opens the welcome guide, an ad screen or the main screen. onCreate starts
 * several branches at once. The token path runs through SecurityIdTask and SecurityInfoTask and
 * ends in initDialog; directory and asset preparation run on worker threads; native setup runs in
 * loadNativeModels, whose completion is the only thing that triggers navigateNext. Paths pass
 * between steps through the PREFS_CONFIG preferences, and copyAssets commits its paths before
 * loadNativeModels reads them back. initDialog may start a chain of ResourceDownloadTask runs that
 * fills the ad cache folder, which navigateNext scans for an image, with the fields cacheDir,
 * needsNetConfig and libraryLoaded shared between the branches.
 */
package com.mirovio.holo.holo.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.Window;
import android.view.WindowManager;

import com.mirovio.holo.holo.HoloFaceLib;
import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.TabOfGlasses.model.GlassesModelManager;
import com.mirovio.holo.holo.TabOfGlasses.model.TabDataLoader;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.bean.User;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.ConfFileReader;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.OssPathParser;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.helper.callback.CompleteCallback;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

public class SplashActivity extends BaseActivity {
    /**
     * True when the stored flag for the current version name is absent or true; because the key is
     * the version name plus KEY_FIRST_LAUNCH, each new version name counts as a first launch and
     * shows the welcome guide again.
     */
    private boolean firstLaunch;
    private SharedPreferences prefs;
    /**
     * Filled by copyAssets (folders returned by copyRawResource, plus file paths built from them)
     * and by prepareDirectories; cacheDir is the ad cache folder that navigateNext and
     * ResourceDownloadTask read and write, reloaded from preferences when empty.
     */
    private String mm3dDir, shapeModelPath, frontFacePath, smm3dPath, profileFacePath, blurVertDir, cacheDir;
    /**
     * Parses the 16-character expiry prefix in SecurityInfoTask, in the device's default time
     * zone.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Set only in onCreate when the stored expiry is far enough away, or after SecurityInfoTask
     * stores a new expiry; requestNetworkConfig does nothing while it is false.
     */
    private boolean needsNetConfig = false;
    /**
     * Gate for navigateNext, set on the main thread only after native model setup finishes, so the
     * next screen never opens before the models are loaded.
     */
    private boolean libraryLoaded = false;

    /**
     * OpenCV loader callback, used by onResume either through the asynchronous manager or called
     * directly when OpenCV is already available.
     */
    private BaseLoaderCallback openCvCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                // onResume runs this every time the activity resumes, so initBeauty can be called
                // more than once.
                case LoaderCallbackInterface.SUCCESS: {
                    HoloFaceLib.initBeauty();
                }
                break;
                // Any other status goes to the base class handling.
                default:
                    super.onManagerConnected(status);
                    break;
            }
        }
    };

    /**
     * Resets the application's current user to an empty User (onCreate may replace it later from a
     * worker thread), opens the config preferences and reads the per-version first-launch flag.
     */
    private void initState() {
        WaoApplication appState = (WaoApplication) this.getApplication();
        appState.currentUser = new User();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        prefs = this.getSharedPreferences(AppConstants.PREFS_CONFIG,
                MODE_PRIVATE);
        SharedPreferences welcomePrefs = this.getSharedPreferences(
                AppConstants.PREFS_APP, MODE_PRIVATE);
        firstLaunch = welcomePrefs.getBoolean(
                HoloUtils.getVersionName(this) + AppConstants.KEY_FIRST_LAUNCH, true);
        // The flag is written as true here; only navigateNext writes false under the same key, so
        // first-launch state is cleared only by a start that reaches navigateNext.
        if (firstLaunch)
            HoloUtils.putPreferenceValue(this, AppConstants.TYPE_BOOLEAN,
                    AppConstants.PREFS_APP, HoloUtils.getVersionName(this) + AppConstants.KEY_FIRST_LAUNCH, null, true, 0,
                    0);
    }

    /**
     * Sets up the native face manager off the main thread from the paths copyAssets stored, then
     * marks the library loaded and moves on to the next screen.
     */
    private void loadNativeModels() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... no_use) {
                // Screen size, passed to the native setup as integer width and height.
                org.opencv.core.Size winScale = HoloUtils.getScreenMetrics(getApplicationContext());
                SharedPreferences prefs = getSharedPreferences(AppConstants.PREFS_CONFIG,
                        MODE_PRIVATE);
                // Every path is read back from PREFS_CONFIG, so copyAssets must have committed
                // them first; a missing key yields null, and for the MM3D directory the string
                // "null/MM3D".
                HoloFaceLib.setupManagerInstance(
                        prefs.getString(AppConstants.KEY_MM3D_DIR,
                                null) + "/MM3D",
                        prefs.getString(AppConstants.KEY_SHAPE_MODEL_PATH,
                                null),
                        prefs.getString(AppConstants.KEY_FRONTAL_FACE_PATH, null), 38,
                        prefs.getString(AppConstants.KEY_PROFILE_FACE_PATH, null),
                        prefs.getString(AppConstants.KEY_SMM3D_PATH, null),
                        (int) winScale.width, (int) winScale.height);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                libraryLoaded = true;
                navigateNext();
            }
        }.execute();
    }

    /**
     * assets资源拷贝
     */
    private void startAssetCopy() {
        SharedPreferences prefs = this.getSharedPreferences(AppConstants.PREFS_CONFIG,
                MODE_PRIVATE);
        // The copy runs only while the preference "cascadePath" is missing; when it exists, this
        // method starts neither the copy nor loadNativeModels.
        if (!prefs.contains("cascadePath")) {

            // Copying many raw files is slow file I/O, so it runs on a plain thread;
            // loadNativeModels is started from that thread at the end of copyAssets.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    copyAssets();

                }
            }).start();
        }
    }

    /**
     * Copies every raw model, cascade and shader file into folders under RESOURCE_ROOT, derives
     * the file paths the native setup needs, commits them to PREFS_CONFIG and only then starts
     * loadNativeModels.
     */
    private void copyAssets() {
        // copyRawResource returns the folder it copied into, not the file; file paths below are
        // built by appending the file name, e.g. cascadePath + "/haarcascade_profileface.xml".
        String cascadePath = HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.haarcascade_frontalface_alt2,
                AppConstants.RESOURCE_ROOT,
                AppConstants.CASCADE_FOLDER,
                "haarcascade_frontalface_alt2.xml");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.haarcascade_profileface,
                AppConstants.RESOURCE_ROOT,
                AppConstants.CASCADE_FOLDER,
                "haarcascade_profileface.xml");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.mm3ddat, AppConstants.RESOURCE_ROOT,
                AppConstants.MM3D_FOLDER,
                "MM3D.dat");
        // mm3dDir keeps the MM3D folder; SMM3D.dat is copied into the same folder, which is why
        // smm3dPath below is built from mm3dDir, and loadNativeModels appends "/MM3D" to it.
        mm3dDir = HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.mm3dini, AppConstants.RESOURCE_ROOT,
                AppConstants.MM3D_FOLDER,
                "MM3D.ini");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.mm3d_tri, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "MM3D_tri.txt");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.smm3d, AppConstants.RESOURCE_ROOT,
                AppConstants.MM3D_FOLDER,
                "SMM3D.dat");

        shapeModelPath = HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.shapemodel, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "shapeModel.txt");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.model_pp0, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "Model_pp0.dat");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.model_pp1, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "Model_pp1.dat");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.model_pp2, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "Model_pp2.dat");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.model_pp3, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "Model_pp3.dat");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.model_pp4, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "Model_pp4.dat");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.mshape_pp0, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "Mshape_pp0.dat");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.mshape_pp1, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "Mshape_pp1.dat");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.mshape_pp2, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "Mshape_pp2.dat");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.mshape_pp3, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "Mshape_pp3.dat");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.mshape_pp4, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "Mshape_pp4.dat");

        // These three paths depend on the folders returned above, so they are built only after the
        // copies that set cascadePath and mm3dDir.
        frontFacePath = cascadePath + "/haarcascade_frontalface_alt2.xml";
        profileFacePath = cascadePath + "/haarcascade_profileface.xml";
        smm3dPath = mm3dDir + "/SMM3D.dat";

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.backgroundfrag,
                AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "background.frag");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.backgroundvert,
                AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "background.vert");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.glassesfrag, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "glasses.frag");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.glassesvert, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "glasses.vert");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.headfrag, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "head.frag");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.headvert, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "head.vert");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.shadowfrag, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "shadow.frag");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.shadowvert, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "shadow.vert");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.filterfrag, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "filter.frag");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.filtervert, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "filter.vert");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.bialterfilter_frag, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "bialter.frag");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.bialterfilter_vert, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "bialter.vert");

        HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.blurfrag, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "blur.frag");

        // The shader folder is stored with a trailing slash, unlike the other folder paths stored
        // here.
        blurVertDir = HoloUtils.copyRawResource(
                this.getApplicationContext(), R.raw.blurvert, AppConstants.RESOURCE_ROOT,
                AppConstants.MODEL_FOLDER,
                "blur.vert") + "/";

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(AppConstants.KEY_FRONTAL_FACE_PATH,
                frontFacePath);
        editor.putString(AppConstants.KEY_MM3D_DIR,
                mm3dDir);
        editor.putString(AppConstants.KEY_CASCADE_DIR,
                cascadePath);
        editor.putString(AppConstants.KEY_PROFILE_FACE_PATH,
                profileFacePath);
        editor.putString(AppConstants.KEY_SHAPE_MODEL_PATH,
                shapeModelPath);
        editor.putString(AppConstants.KEY_SHADER_DIR,
                blurVertDir);
        editor.putString(AppConstants.KEY_SMM3D_PATH, smm3dPath);
        editor.putString(AppConstants.KEY_SHADER_DIR,
                blurVertDir);
        // commit writes synchronously, so the paths are saved before loadNativeModels reads them
        // back in its background task.
        editor.commit();
        loadNativeModels();
    }


    /**
     * app缓存，配置文件，默认save图片等存储目录初始化
     */
    private void prepareDirectories() {
        // getDir creates each private app directory when it is missing and returns it; only the
        // absolute paths are kept here.
        String configDir = this.getDir(AppConstants.DIR_CONFIG,
                MODE_PRIVATE).getAbsolutePath();
        String confShareDir = this.getDir(AppConstants.DIR_CONF_SHARE,
                MODE_PRIVATE).getAbsolutePath();
        String confMD5Dir = this.getDir(AppConstants.DIR_CONF_MD5,
                MODE_PRIVATE).getAbsolutePath();

        String cacheGlassesDir = this.getDir(AppConstants.DIR_GLASSES_CACHE,
                MODE_PRIVATE).getAbsolutePath();
        String thumbCacheDir = this.getDir(AppConstants.DIR_THUMB_CACHE,
                MODE_PRIVATE).getAbsolutePath();

        String savedPicsDir = this.getDir(AppConstants.DIR_SAVED_PICTURES,
                MODE_PRIVATE).getAbsolutePath();
        String appCacheDir = this.getDir(AppConstants.DIR_APP_CACHE,
                MODE_PRIVATE).getAbsolutePath();
        cacheDir = this.getDir(AppConstants.DIR_AD_CACHE,
                MODE_PRIVATE).getAbsolutePath();

        // Subfolder creation runs on a separate thread, concurrently with the commit below.
        new Thread(new Runnable() {
            @Override
            public void run() {

                createCacheDirs();
                createConfigDirs();
                ensureConfDirs();
            }
        }).start();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(AppConstants.DIR_CONFIG, configDir);
        editor.putString(AppConstants.DIR_CONF_SHARE,
                confShareDir);
        editor.putString(AppConstants.DIR_CONF_MD5, confMD5Dir);
        editor.putString(AppConstants.DIR_GLASSES_CACHE,
                cacheGlassesDir);
        editor.putString(AppConstants.KEY_THUMB_CACHE_DIR,
                thumbCacheDir);
        editor.putString(AppConstants.DIR_SAVED_PICTURES,
                savedPicsDir);
        editor.putString(AppConstants.KEY_APP_CACHE_DIR, appCacheDir);
        editor.putString(AppConstants.KEY_AD_CACHE_DIR, cacheDir);
        editor.commit();
    }

    /**
     * Starts the ad download chain with the ad configuration address, only when needsNetConfig was
     * set by onCreate or SecurityInfoTask; the "netRequest" argument selects the first step in
     * ResourceDownloadTask.
     */
    private void requestNetworkConfig() {
        if (needsNetConfig) {
            ResourceDownloadTask downloader = new ResourceDownloadTask(
                    AppConstants.BASE_URL + AppConstants.AD_CONFIG_PATH);
            downloader.execute("netRequest");
        }
    }

    /**
     * Creates the pending and applied folders under the glasses cache and the thumb folder under
     * the thumb cache.
     */
    private void createCacheDirs() {
        SharedPreferences.Editor e = prefs.edit();
        String gCacheBase = this.getDir(AppConstants.DIR_GLASSES_CACHE,
                MODE_PRIVATE).getAbsolutePath();
        File pendingCacheDir = new File(gCacheBase + "/" + AppConstants.PENDING_CACHE_FOLDER);
        String fl = pendingCacheDir.getAbsolutePath();
        File appliedCacheDir = new File(gCacheBase + "/" + AppConstants.APPLIED_CACHE_FOLDER);
        String il = appliedCacheDir.getAbsolutePath();
        // mkdirs returns true only when it created the folder now, so each path is stored only on
        // the run that creates it; if the folder already exists, its key keeps whatever value it
        // had.
        if (pendingCacheDir.mkdirs())
            e.putString(AppConstants.KEY_PENDING_CACHE_DIR, fl);
        if (appliedCacheDir.mkdirs())
            e.putString(AppConstants.KEY_APPLIED_CACHE_DIR, il);

        String tBase = this.getDir(AppConstants.DIR_THUMB_CACHE,
                MODE_PRIVATE).getAbsolutePath();
        File thumbDir = new File(tBase + "/" + AppConstants.THUMB_FOLDER);
        String tl = thumbDir.getAbsolutePath();
        if (thumbDir.mkdirs())
            e.putString(AppConstants.KEY_THUMB_DIR, tl);
        e.commit();
    }

    /**
     * Same pattern for the camera, model and template folders under the saved pictures directory;
     * here the folder constants themselves serve as preference keys.
     */
    private void createConfigDirs() {
        SharedPreferences.Editor e = prefs.edit();
        String savedDir = this.getDir(AppConstants.DIR_SAVED_PICTURES,
                MODE_PRIVATE).getAbsolutePath();
        File cameraDir = new File(savedDir + "/" + AppConstants.CAMERA_FOLDER);
        String cl = cameraDir.getAbsolutePath();
        File modelDir = new File(savedDir + "/" + AppConstants.MODEL_SAVE_FOLDER);
        String ml = modelDir.getAbsolutePath();

        File templateDir = new File(savedDir + "/" + AppConstants.TEMPLATE_FOLDER);
        String tl = templateDir.getAbsolutePath();

        if (cameraDir.mkdirs())
            e.putString(AppConstants.CAMERA_FOLDER, cl);
        if (modelDir.mkdirs())
            e.putString(AppConstants.MODEL_SAVE_FOLDER, ml);
        if (templateDir.mkdirs())
            e.putString(AppConstants.TEMPLATE_FOLDER, tl);

        e.commit();
    }

    /**
     * 计算时间间隔
     */
    private long getRemainingMinutes() {
        // Minutes left until the stored token expiry, truncated toward zero: no stored expiry (0)
        // gives 0, an expiry 90 minutes ahead gives 5,400,000 / 1000 / 60 = 90, and a past expiry
        // gives a negative value; onCreate refreshes the token when this is below 1000.
        long securityExpirationMillis = getSharedPreferences(
                AppConstants.PREFS_APP,
                MODE_PRIVATE).getLong(AppConstants.KEY_TOKEN_EXPIRE, 0);
        long mRemainingMillis = 0;
        if (securityExpirationMillis != 0) {
            Date now = new Date(System.currentTimeMillis());
            mRemainingMillis = securityExpirationMillis - now.getTime();
        }
        return mRemainingMillis / 1000 / 60;
    }

    /**
     * Opens the next screen once native setup is done: the welcome guide on a first launch,
     * otherwise the ad screen if the ad cache holds an image, else the main screen; this activity
     * then finishes with a fade.
     */
    private void navigateNext() {
        // Called from loadNativeModels' onPostExecute after libraryLoaded is set; the check keeps
        // any earlier call from leaving the splash too soon.
        if (!libraryLoaded) return;

        Intent mainIntent = new Intent();
        String adPath = null;

        // The first-launch flag for this version is cleared before the guide opens, so the next
        // start of the same version skips the guide.
        if (firstLaunch) {
            HoloUtils.putPreferenceValue(this, AppConstants.TYPE_BOOLEAN,
                    AppConstants.PREFS_APP, HoloUtils.getVersionName(
                            this) + AppConstants.KEY_FIRST_LAUNCH, null, false, 0,
                    0);
            mainIntent.setClass(this,
                    HoloWelcomeGuideActivity.class);

        } else {
            // cacheDir is empty when prepareDirectories did not run in this start, so the stored
            // ad cache path is used instead.
            if (cacheDir == null || cacheDir.length() == 0) {
                cacheDir = prefs.getString(
                        AppConstants.KEY_AD_CACHE_DIR, null);
            }

            // 查询对应文件夹下的图片
            File adFile = new File(cacheDir);
            // listFiles returns null if the path is not a readable directory, which the check
            // below treats like an empty folder.
            File[] fileArr = adFile.listFiles();

            // 获取广告图片路径
            if (fileArr != null && fileArr.length > 0) {
                for (int i = 0; i < fileArr.length; i++) {
                    // The extension is taken from the last dot: "ad.jpeg" gives ".jpeg"; a name
                    // without a dot gives the whole name (index -1 clamped to 0), which matches
                    // none of the four. The comparison is case-sensitive, so ".PNG" is skipped.
                    String fileExtension = fileArr[i].getName().substring(
                            Math.max(0, fileArr[i].getName().lastIndexOf(".")));
                    if (".jpg".equals(fileExtension)
                            || ".png".equals(fileExtension)
                            || ".bmp".equals(fileExtension)
                            || ".jpeg".equals(fileExtension)) {

                        // Each match overwrites adPath, so with several images the one listed last
                        // is shown; non-image files such as the cached ad list text are ignored.
                        adPath = cacheDir
                                + "/" + fileArr[i].getName();
                    }
                }
            }

            // 判断是否存在图片，存在则跳转到展示图片页面，否则跳转到mainActivity
            if (adPath != null && adPath.length() > 0) {
                mainIntent.putExtra("advertisePicturePath",
                        adPath);
                mainIntent.setClass(this,
                        FlashScrenActivity.class);// 跳转到闪屏展示页面
            } else {
                mainIntent.setClass(this, MainActivity.class);// 跳转到主页
                // Only the main-screen path clears fullscreen on this window before leaving; the
                // ad screen path keeps it.
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        }
        // finish removes the splash from the back stack, and overridePendingTransition is called
        // right after startActivity and finish so the fade applies to this switch.
        startActivity(mainIntent);
        finish();
        overridePendingTransition(R.anim.anim_fade_in,
                R.anim.anim_fade_out);
    }

    /**
     * Requests an AppID from the security endpoint with a signed POST of mode, local IP and device
     * id, stores it and continues with SecurityInfoTask to get a token.
     */
    private class SecurityIdTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... arg0) {
            Map<String, String> params = new HashMap<>();
            params.put("Mode", "1");
            params.put("Ip",
                    HoloUtils.getLocalIpAddress());
            params.put("SeriNO",
                    HoloUtils.getDeviceId(SplashActivity.this));
            return ApiClient
                    .postWithSign(AppConstants.BASE_URL
                            + "security/", params);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // If the request returned null, neither SecurityInfoTask nor initDialog is started
            // from this method.
            if (response != null) {
                try {
                    // The body is decoded first, then the AppID is read from the nested "Content"
                    // object; any parse error turns the response into null and takes the branch
                    // below.
                    response = ResponseDecoder.decode(response);
                    response = HoloJsonParser.getJsonString(
                            HoloJsonParser.getJsonString(response, "Content"), "AppID");
                } catch (Exception e) {
                    e.printStackTrace();
                    response = null;
                }
                // Without an AppID nothing is stored, and the start goes on without a token.
                if (response == null || response.isEmpty()) {
                    initDialog();
                    return;
                }
                // The AppID goes to PREFS_APP under KEY_APP_ID, which fetchSecurityInfo checks on
                // later starts to skip this request.
                HoloUtils.putPreferenceValue(SplashActivity.this,
                        AppConstants.TYPE_STRING,
                        AppConstants.PREFS_APP,
                        AppConstants.KEY_APP_ID, response, false, 0, 0);
                // 获取token
                SecurityInfoTask securityTask = new SecurityInfoTask();
                securityTask.execute();
            }
        }
    }

    /**
     * Reloads tab data and glasses models, starts the ad chain on non-first launches, and always
     * fetches the remote configuration; it is reached from onCreate, SecurityIdTask and
     * SecurityInfoTask.
     */
    void initDialog() {
        TabDataLoader.getInstance(getApplicationContext()).reload();
        GlassesModelManager.getInstance(getApplicationContext()).reloadModels();
        // On a first launch the ad chain is skipped, since navigateNext then opens the welcome
        // guide rather than the ad screen.
        if (!firstLaunch) {
            cacheDir = prefs.getString(AppConstants.KEY_AD_CACHE_DIR,
                    null);
            requestNetworkConfig();
        }
        loadRemoteConfig();
    }

    /**
     * Fetches a token with a signed GET, stores it and its expiry, and then calls initDialog
     * whether or not any step succeeded.
     */
    private class SecurityInfoTask extends AsyncTask<Void, Void, ApiClient.ApiResponse> {

        @Override
        protected ApiClient.ApiResponse doInBackground(Void... params) {
            return (ApiClient
                    .getWithSign(
                            AppConstants.BASE_URL
                                    + "security/", SplashActivity.this));
        }

        @Override
        protected void onPostExecute(ApiClient.ApiResponse response) {
            super.onPostExecute(response);
            String str = ApiClient.readResponseBody(response);
            if (str != null && str.length() != 0) {
                try {
                    str = ResponseDecoder.decode(str);
                    String token = HoloJsonParser.parseToken(str);
                    // The token is stored only when parseToken finds one.
                    if (token != null) {
                        HoloUtils.putPreferenceValue(getApplicationContext(),
                                AppConstants.TYPE_STRING,
                                AppConstants.PREFS_APP, AppConstants.KEY_TOKEN,
                                token, false, 0, 0);
                    }
                    // The expiry is read from the decoded token itself under "expire_in".
                    str = HoloJsonParser.getJsonString(ResponseDecoder.decode(token), "expire_in");
                    if (str != null) {
                        // 16 is the length of "yyyy-MM-dd HH:mm" (10 date characters, 1 space, 5
                        // time characters); a shorter value makes substring throw, and the catch
                        // below then leaves the old expiry and needsNetConfig unchanged.
                        str = str.substring(0, 16);
                        Date exprreTime = dateFormat.parse(str);
                        long milltime = exprreTime.getTime();
                        HoloUtils.putPreferenceValue(getApplicationContext(),
                                AppConstants.TYPE_LONG,
                                AppConstants.PREFS_APP, AppConstants.KEY_TOKEN_EXPIRE, null,
                                false, 0, milltime);
                        // Only a successfully stored expiry enables the ad chain in initDialog.
                        needsNetConfig = true;
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
            // Runs after success, failure or an empty body alike, so startup continues without a
            // new token.
            initDialog();
        }
    }

    /**
     * Chooses the token path: without a stored AppID it first requests one through SecurityIdTask;
     * otherwise it goes straight to SecurityInfoTask. The local named token holds the AppID.
     */
    public void fetchSecurityInfo() {
        String token = getSharedPreferences(AppConstants.PREFS_APP,
                MODE_PRIVATE).getString(AppConstants.KEY_APP_ID, null);
        if (token == null) {
            new SecurityIdTask().execute();
        } else {
            new SecurityInfoTask().execute();
        }
    }

    /**
     * Creates the conf folder and its share subfolder under the app data directory, which
     * loadRemoteConfig and loadTip download into; existing folders are left as they are.
     */
    public void ensureConfDirs() {

        File dir = new File(getApplicationInfo().dataDir + "/conf");
        File shareDir = new File(getApplicationInfo().dataDir + "/conf/share");

        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (!shareDir.exists()) {
            shareDir.mkdirs();
        }

    }

    /**
     * 远程文件下载
     */
    public void loadRemoteConfig() {
        String configURL = "http://config-files.example/1/3b70b0237c5e54355e6931c8aa09eeea.txt";
        final String configDir = getApplicationInfo().dataDir + "/conf";
        // loadTip runs from the completion callback, so it reads the conf folder only after
        // OssPathParser reports this fetch complete.
        OssPathParser.fetch(this, configURL, configDir, true, new CompleteCallback() {
            @Override
            public void onComplete() {
                loadTip();
            }
        });
    }

    /**
     * Reads the downloaded configuration, decodes it, takes its "AppTip" value as a further
     * address and fetches that into conf/share with no completion callback; when the file is
     * missing or empty nothing is fetched.
     */
    public void loadTip() {
        String configData = ConfFileReader.readConfFile(
                getApplicationInfo().dataDir + "/conf");
        if (configData != null && !configData.isEmpty()) {
            String decoded = ConfFileReader.decodeConfString(configData);
            String downloadError = HoloJsonParser.getJsonString(decoded, "AppTip");
            String configDir = getApplicationInfo().dataDir + "/conf/share";
            OssPathParser.fetch(this, downloadError, configDir, false, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so it already holds false while the base class onCreate runs.
        initOnCreate = false;
        super.onCreate(savedInstanceState);
        // When this is not the first activity of its task, it closes at once and none of the
        // startup below runs.
        if (!isTaskRoot()) {
            finish();
        } else {
            // requestWindowFeature has to come before setContentView, which Android requires.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ((WaoApplication) getApplication()).currentActivity = this;
            setContentView(R.layout.activity_splash);
            initState();
            // A token with fewer than 1000 minutes left, an expired one or none at all is
            // refreshed; otherwise the ad chain is enabled and initDialog runs at once.
            if (getRemainingMinutes() < 1000) {
                fetchSecurityInfo();
            } else {
                needsNetConfig = true;
                initDialog();
            }
            // The saved user is loaded off the main thread only when the logged-in flag is set;
            // until it finishes, currentUser is the empty User from initState.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (getSharedPreferences(AppConstants.PREFS_APP, MODE_PRIVATE)
                            .getBoolean(AppConstants.KEY_LOGGED_IN, false)) {
                        WaoApplication appState = (WaoApplication) getApplication();
                        appState.currentUser = HoloUtils.loadUser(SplashActivity.this);
                    }
                }
            }).start();
            // Directory setup runs only when app_cacheModel is missing from the data directory.
            if (!new File(getApplicationInfo().dataDir + "/app_cacheModel").exists()) {
                prepareDirectories();
            }
            // Without app_config the assets are copied and copyAssets starts loadNativeModels
            // itself; with it, native setup starts directly from the stored paths.
            if (!new File(getApplicationInfo().dataDir + "/app_config").exists()) {
                startAssetCopy();
            } else {
                loadNativeModels();
            }
            // 图片内存缓存，占最大内存的1/8
            int maxMemory = (int) Runtime.getRuntime().maxMemory();
            // Both the limit and sizeOf are in bytes, so a 256 MB heap cap gives 268,435,456 / 8 =
            // 33,554,432 bytes; the cache lives in a static field of MainActivity.
            MainActivity.bitmapCache = new LruCache<String, Bitmap>(maxMemory / 8) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }

                @Override
                protected Bitmap create(String key) {
                    // Returning null means a miss is never filled in automatically; callers must
                    // put bitmaps themselves.
                    return null;
                }

                @Override
                protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                    // Removal adds nothing beyond the default handling.
                    super.entryRemoved(evicted, key, oldValue, newValue);
                }
            };
        }
    }

    @Override
    protected void onPause() {
        // An exception from the analytics call or from super.onPause is printed and swallowed.
        try {
            MobclickAgent.onPause(this);
            super.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        try {
            MobclickAgent.onResume(this);
            try {
                // initDebug tries OpenCV bundled with the app; when that fails, initAsync asks the
                // OpenCV Manager for the given version and reports through openCvCallback;
                // otherwise the callback is called directly with SUCCESS. Any exception here is
                // ignored so the resume continues.
                if (!OpenCVLoader.initDebug()) {
                    OpenCVLoader.initAsync("2.4.9", this, openCvCallback);
                } else {
                    openCvCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
                }
            } catch (Exception e) {
                // OpenCV 初始化失败时忽略
            }
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Three-step ad download, selected by the string passed to execute: "netRequest" reads the ad
     * configuration and yields the address of an ad list text, "downloadText" caches that text and
     * yields the image address of the entry whose Location is "1", and "downloadImage" saves the
     * image into cacheDir. Each step starts the next in onResult only when it returned non-null.
     */
    private class ResourceDownloadTask extends AsyncTask<String, Void, String> {
        /**
         * requestUrl holds the step name given to execute, and taskType holds the address given to
         * the constructor.
         */
        private String requestUrl = null;
        private String taskType;

        public ResourceDownloadTask(String url) {
            taskType = url;
        }

        protected String runRequest(String... params) {
            String result = null;
            // Set on the background thread and read later in onResult on the main thread, after
            // doInBackground has returned.
            requestUrl = params[0];
            if ("netRequest".equals(requestUrl)) {
                ApiClient.ApiResponse content = ApiClient
                        .request(SplashActivity.this,
                                taskType, "GET", null);
                if (content.getContent() != null) {
                    String json = ApiClient.readResponseBody(content);
                    if (json != null) {
                        try {
                            result = ResponseDecoder.decode(json);
                            try {
                                // The decoded body's "Content" object holds the address under
                                // "Value"; either parse failure gives null, which stops the chain.
                                return HoloJsonParser.getJsonString(
                                        HoloJsonParser.getJsonString(result, "Content"), "Value");
                            } catch (Exception e) {
                                result = null;
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            result = null;
                            e.printStackTrace();
                        }
                    }
                }
            } else if ("downloadText".equals(requestUrl)) {
                ApiClient.ApiResponse content = ApiClient
                        .request(SplashActivity.this,
                                taskType, "GET", null);
                String json = ApiClient.readResponseBody(content);
                String url = null;
                try {
                    // The list is a JSON array; the first object whose "Location" is "1" supplies
                    // the image address in "Resource", and a parse error or no match returns null.
                    JSONArray arr = new JSONArray(json);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = (JSONObject) arr.get(i);
                        if ("1".equals(obj.getString("Location"))) {
                            url = obj.getString("Resource");
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The raw text is saved under the last path segment of its address, e.g. an
                // address ending in "/list.txt" is saved as cacheDir + "/list.txt"; onResult later
                // compares this name to decide whether the cache is current.
                if (json != null) {
                    HoloUtils.writeStringToFile(cacheDir + "/"
                            + taskType.substring(taskType.lastIndexOf("/") + 1), json);
                }
                return url;
            } else if ("downloadImage".equals(requestUrl)) {
                ApiClient.ApiResponse content = ApiClient
                        .request(SplashActivity.this,
                                taskType, "GET", null);
                // The bitmap file is named after the last segment of the image address, the file
                // navigateNext later finds by its extension; this step returns the still-null
                // result, so the chain ends here.
                InputStream in = content.getContent();
                try {
                    Bitmap adImage = BitmapFactory.decodeStream(in);
                    HoloUtils.saveBitmapToFile(adImage, cacheDir + "/" +
                            taskType.substring(taskType.lastIndexOf("/") + 1));
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Runs on the main thread with the value runRequest returned.
         */
        protected void onResult(String result) {
            super.onPostExecute(result);
            if (result != null) {
                if ("netRequest".equals(requestUrl)) {

                    // name is the file name the list text would get, so finding it in cacheDir
                    // means this list was already downloaded.
                    String name = result.substring(result.lastIndexOf("/") + 1);
                    File advertisImage = new File(cacheDir);
                    File[] fileArr = advertisImage.listFiles();
                    // 判断文件夹下是否有文件
                    if (fileArr == null || fileArr.length == 0) {
                        ResourceDownloadTask loader = new ResourceDownloadTask(
                                result);
                        loader.execute("downloadText");
                    } else {
                        // 判断是否有最新文件
                        for (int i = 0; i < fileArr.length; i++) {
                            if (name.equals(fileArr[i].getName())) {
                                break;
                            } else {
                                if (i == fileArr.length - 1) {
                                    for (int j = 0; j < fileArr.length; j++) {
                                        fileArr[j].delete();
                                    }
                                    ResourceDownloadTask loader = new ResourceDownloadTask(
                                            result);
                                    loader.execute("downloadText");
                                    break;
                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                } else if ("downloadText".equals(requestUrl)) {
                    // 下载广告页图片
                    ResourceDownloadTask loader = new ResourceDownloadTask(
                            result);
                    loader.execute("downloadImage");
                }
            }
        }

        /**
         * doInBackground and onPostExecute only forward to runRequest and onResult.
         */
        @Override
        protected String doInBackground(String... params) {
            return runRequest(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onResult(result);
        }

    }

}
