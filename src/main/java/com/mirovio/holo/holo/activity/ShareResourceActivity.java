/*
 * Shows a shared picture that animates in from the bounds given in the intent, and lets the user
 * save it or open a product. When the scale view's transform ends with status 1 and the intent
 * listed two or more records, one thread per record loads that record's image from a private cache
 * or the network into a shared map. The last thread to finish turns touch back on. If no thread
 * had to use the bundled placeholder, it also installs handlers so a horizontal drag swaps between
 * the loaded images. A long press offers to save the current picture under the camera folder,
 * watermarked when records exist.
 */
package com.mirovio.holo.holo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.bean.LocationPoint;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.ImageLoader;
import com.mirovio.holo.holo.helper.ShareData;
import com.mirovio.holo.holo.helper.TextHelper;
import com.mirovio.holo.holo.helper.callback.CompleteCallback;
import com.mirovio.holo.holo.helper.callback.ListenerMarker;
import com.mirovio.holo.holo.helper.callback.RetryCallback;
import com.mirovio.holo.holo.helper.callback.TouchCallback;
import com.mirovio.holo.holo.view.LoadingDialog;
import com.mirovio.holo.holo.view.ScaleImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class ShareResourceActivity extends BaseActivity {
    private String productId;
    private String glassModel;
    private int locationX;
    private int locationY;
    private int width;
    private int height;
    private String resource;
    /**
     * Records parsed from the "model" extra; null or fewer than two entries means no per-record
     * loading and no swiping.
     */
    private List<LocationPoint> resources;
    private Bitmap shareImageBitmap;
    private ScaleImageView scaleImageView;
    private ImageView resourceImageView;
    private ImageView tryOnButton;
    private ProgressBar progressBar;
    private LoadingDialog savingDialog;
    private Bitmap selectedBitmap;
    private String selectedFileName;
    private int currentIndex = 0;
    /**
     * Maps a record name to its sampled bitmap and is filled by ImageLoadTask threads. It is also
     * the lock that keeps each put, the count increment and the completion check together. Records
     * sharing a name overwrite one entry.
     */
    HashMap<String, Bitmap> hashMap;
    /**
     * Number of load threads that have finished, compared with resources.size() to detect the end
     * of loading.
     */
    private int loadedCount = 0;
    private Dialog SaveDialog;
    /**
     * Index and x-coordinate recorded at touch-down; onTouchMove measures the whole drag against
     * these rather than against the previous move event.
     */
    int downIndex = 0;
    int downX = 0;

    /**
     * Cleared by any load thread that had to fall back to the bundled placeholder; while false the
     * swipe handlers are never installed.
     */
    boolean downLoadComplete = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_resource);
        // Extras must be read before findViews, which hands the bitmap and the starting bounds to
        // the scale view.
        getIntentExtras();
        findViews();
        initListeners();
        initSaveDialog();
    }
    private void findViews() {
        scaleImageView = (ScaleImageView) findViewById(R.id.siv_res_share_resource);
        scaleImageView.setImageBitmap(shareImageBitmap);
        scaleImageView.setOriginalInfo(width, height, locationX, locationY);
        scaleImageView.animateIn();
        resourceImageView = (ImageView) findViewById(R.id.iv_res_share_resource);
        progressBar = (ProgressBar) findViewById(R.id.pb_downloading_resource_share);
        tryOnButton = (ImageView) findViewById(R.id.iv_shidai_resource_share);
    }
    private void initListeners() {
        scaleImageView.setOnClickevent(new ListenerMarker(){
        });

        scaleImageView.setOnTransformListener(new ScaleImageView.TransformListener() {
            @Override
            public void onTransformEnd(int status) {
                // Status 1 shrinks the picture to its minimum scale and starts per-record loading;
                // status 2 closes the screen; any other value does nothing.
                if (status == 1) {
                    scaleImageView.zoomOutToMin();
                    initDialog();
                } else if (status == 2){
                    finish();
                }
            }
        });

        scaleImageView.setOnLongClickEvent(new RetryCallback() {
            @Override
            public void onRetry() {
                // Without records the unmodified shared picture is saved. With records, the image
                // now on screen is combined through HoloUtils.addWatermark with a mutable
                // ARGB_8888 copy of the raw mask image.
                selectedBitmap = shareImageBitmap;
                if (resources != null) {
                    Bitmap source = HoloUtils.drawableToBitmap(scaleImageView.getDrawable());
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.raw.maskimage).copy(Bitmap.Config.ARGB_8888, true);
                    selectedBitmap = HoloUtils.addWatermark(source, bitmap);
                }

                // The index prefix keeps files for different records apart: index 2 with resource
                // "look.png" gives "2look.png", while -1 uses the resource name as it is.
                if (selectedIndex != -1) {
                    selectedFileName = "" + selectedIndex + resource;
                } else {
                    selectedFileName = resource;
                }
                SaveDialog.show();
            }
        });

        // The product button appears only for a non-empty productId; tapping it passes the id to
        // ShareData.dialogPanel and closes this screen.
        if (productId!=null && !productId.isEmpty()) {
            tryOnButton.setVisibility(View.VISIBLE);
            tryOnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShareData.dialogPanel.onText(productId);
                    finish();
                }
            });
        }


    }
    private void initDialog() {
        // With fewer than two records there is nothing to swipe between, so selectedIndex becomes
        // -1, which both onTouchMove and the long-press file naming check.
        if (resources!=null && resources.size()>=2) {
            progressBar.setVisibility(View.VISIBLE);
            // Touch and the product button stay off until notifyLoadingComplete sees every
            // record's load thread finished.
            scaleImageView.setTouchable(false);
            ShareResourceActivity.this.tryOnButton.setClickable(false);
            for (int n=0; n<resources.size(); n++) {
                ImageLoadTask task=new ImageLoadTask(ShareResourceActivity.this, n);
                task.start();
                if (resources.get(n).getName().equals(resource)) {
                    // selectedIndex ends at the last record whose name equals the opened resource;
                    // with no match it keeps its earlier value.
                    selectedIndex = n;
                }
            }
        } else {
            selectedIndex = -1;
        }
    }
    /**
     * Position in resources of the image on screen, or -1 when swiping is off.
     */
    private int selectedIndex;

    private void initSaveDialog() {
        // Builds a full-width bottom sheet with save and cancel actions; only the long-press
        // handler shows it, after setting selectedBitmap and selectedFileName.
        SaveDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        Window window = SaveDialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_save_cancel, null);
        TextView save = (TextView) inflate.findViewById(R.id.tv_save_save_dialog);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveDialog.cancel();
                String cameraDir = Environment.getExternalStorageDirectory()+"/DCIM/Camera/";
                // The file name comes from intent data, so it is resolved against the camera
                // folder and rejected unless it stays inside it.
                if (!isInsideDir(cameraDir, selectedFileName)) {
                    Toast.makeText(ShareResourceActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                savingDialog = LoadingDialog.showWithText(ShareResourceActivity.this, "正在保存...", R.style.CustomProgressDialog);
                String aaa = cameraDir + selectedFileName;

                // The save finishes through the callback, which dismisses the progress dialog and
                // posts the success toast to the UI thread.
                ImageLoader.saveBitmap(ShareResourceActivity.this, selectedBitmap, aaa, new CompleteCallback() {
                    @Override
                    public void onComplete() {
                        savingDialog.cancel();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ShareResourceActivity.this, "保存成功", 0).show();
                            }
                        });

                    }
                });

                // Asks the media scanner to index the saved path so the picture shows up in
                // gallery apps.
                MediaScannerConnection.scanFile(ShareResourceActivity.this, new String[] { Environment.getExternalStorageDirectory()+"/DCIM/Camera/" + selectedFileName }, null, null);

            }
        });
        TextView cancel = (TextView) inflate.findViewById(R.id.tv_cancel_save_dialog);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveDialog.cancel();
            }
        });

        SaveDialog.setContentView(inflate);
        SaveDialog.getWindow().setGravity(Gravity.BOTTOM);

    }
    /**
     * Returns true only when dir/name, after canonical resolution, lies strictly below dir. Under
     * "/sdcard/DCIM/Camera", "a.png" passes and "../a.png" resolves outside and fails. An empty
     * name resolves to dir itself, which lacks the trailing separator, so it fails too; null or an
     * IOException also give false.
     */
    private static boolean isInsideDir(String dir, String name) {
        if (name == null) {
            return false;
        }
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    private void getIntentExtras() {
        hashMap = new HashMap<String, Bitmap>();
        Intent intent=getIntent();
        productId=intent.getStringExtra("productId");
        String records=intent.getStringExtra("model");
        resource=intent.getStringExtra("resource");
        glassModel=intent.getStringExtra("glassModel");
        locationX=getIntent().getIntExtra("locationX",0);
        locationY=getIntent().getIntExtra("locationY",0);
        width=getIntent().getIntExtra("width",0);
        height=getIntent().getIntExtra("height",0);
        resources = TextHelper.parseRecords(records);
        // Takes the bitmap handed over through the static ShareData.shareImage and clears that
        // field so it no longer holds the picture.
        shareImageBitmap = ShareData.shareImage;
        ShareData.shareImage = null;
    }
    /**
     * Loads one record's image on its own thread, then reports into the shared map and counter.
     */
    private class ImageLoadTask extends Thread {
        private final String cacheDir;
        private final String imageUrl;
        private final String imageName;
        private final Context context;

        public ImageLoadTask(Context context, int index) {
            this.context = context;
            this.imageName = resources.get(index).getName();
            this.imageUrl = "http://share-images.example/" + imageName;
            // Cached copies live in an app-private directory obtained from getDir, each file named
            // by its record name.
            this.cacheDir = getDir(AppConstants.SHARE_IMAGE_DIR, MODE_PRIVATE).getAbsolutePath();
        }

        /**
         * Runs with the hashMap lock held, right after the counter is raised. Only the thread that
         * brings loadedCount up to the record count sees the condition true, so the UI work is
         * posted once.
         */
        private void notifyLoadingComplete() {
            // Completion is measured by the number of finished load threads, so two records with
            // the same name still count separately.
            if (ShareResourceActivity.this.loadedCount >= ShareResourceActivity.this.resources.size()) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        ShareResourceActivity.this.progressBar.setVisibility(View.GONE);
                        ShareResourceActivity.this.scaleImageView.setTouchable(true);
                        ShareResourceActivity.this.tryOnButton.setClickable(true);

                        final ImageView iv = (ImageView) findViewById(R.id.iv_tip_resource_share);
                        iv.setVisibility(View.VISIBLE);
                        iv.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                iv.setVisibility(View.GONE);
                            }
                        });

                        // A failed download leaves the placeholder in the map and skips installing
                        // the swipe handlers, so dragging does not switch images.
                        if (downLoadComplete) {
                            initLoadComplete();
                        }
                    }
                });


            }
        }

        public void run() {
            // A name that would resolve outside the cache directory is neither read from nor
            // written to the cache, so such a record is always fetched from the network.
            boolean cacheable = isInsideDir(cacheDir, imageName);
            Bitmap loadedResource = cacheable ? HoloUtils.loadBitmapFromDir(cacheDir, imageName) : null;
            Bitmap result;
            if (loadedResource == null) {
                result = HoloUtils.loadBitmapFromUrl(imageUrl);
                if (result == null) {
                    // On download failure the bundled bg_share_res image stands in and the shared
                    // downLoadComplete flag is cleared.
                    result = BitmapFactory.decodeResource(getResources(), R.drawable.bg_share_res);
                    downLoadComplete = false;
                } else if (cacheable) {
                    HoloUtils.saveBitmapToFile(result, cacheDir + "/" + imageName);
                }
            } else {
                result = loadedResource;
            }
            // Every result, whether cached, downloaded or placeholder, goes through
            // HoloUtils.decodeSampledBitmap before it is stored.
            Bitmap sampled = HoloUtils.decodeSampledBitmap(result, 720, 65535, 128);
            synchronized (ShareResourceActivity.this.hashMap) {
                ShareResourceActivity.this.hashMap.put(imageName, sampled);
                ShareResourceActivity.this.loadedCount++;
                notifyLoadingComplete();
            }
        }
    }

    /**
     * Hooks the scale view's two touch callbacks to onTouchDown and onTouchMove; it is called only
     * after all loads finished without a placeholder.
     */
    private void initLoadComplete() {
        //下载完图片之后才初始化点击事件和滑动事件
        scaleImageView.primaryTouchListener = new TouchCallback() {
            public void onTouch(MotionEvent event) {
                onTouchDown(event);
            }
        };

        scaleImageView.secondaryTouchListener = new TouchCallback() {
            public void onTouch(MotionEvent event) {
                onTouchMove(event);
            }
        };
    }
    public boolean onTouchDown(MotionEvent event) {
        downIndex = selectedIndex;
        downX = (int) event.getX();
        return false;
    }
    public boolean onTouchMove(MotionEvent event) {
        if (selectedIndex != -1) {
            int w = HoloUtils.getScreenWidth(this);
            int count = resources.size();
            // per is the drag distance in pixels for one step: a quarter of the screen width split
            // across the records. With width 1080 and 3 records per is 90. A 200 px drag right
            // from index 0 gives round(2.22) = 2, and 400 px gives 4, which is clamped to 2.
            int per = (int) ((w * 0.25f) / count);
            int newIndex= downIndex + Math.round((event.getX() - downX) / per);
            if (newIndex < 0) {
                newIndex = 0;
            }
            if (newIndex >= count) {
                newIndex = count - 1;
            }
            // The bitmap is swapped only when the index actually changes, so small moves within
            // one step do not reload the image.
            if (newIndex >= 0 && newIndex < resources.size() && newIndex != selectedIndex) {
                scaleImageView.setImageBitmap(hashMap.get(resources.get(newIndex).getName()));
            }
            selectedIndex = newIndex;
        }
        return true;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reports the page resume to the Umeng analytics agent; onPause reports the matching
        // pause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
        // When the screen is closing, its exit animation is turned off.
        if(this.isFinishing()){
            overridePendingTransition(0, 0);
        }
    }

}
