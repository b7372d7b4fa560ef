/*
 * Shows a live camera preview in a GLSurfaceView and streams its frames to the native HoloFaceLib
 * recorder, with tap-to-focus drawn over the preview. The surface lifecycle drives it:
 * surfaceCreated opens the camera and starts a recording, surfaceChanged stops the preview, sets
 * orientation, parameters, layout and picture size, then restarts it with a PreviewFrameCallback,
 * and surfaceDestroyed releases the camera. The camera handle and facing mode are static, so every
 * instance and PictureTakenCallback share them. A tap is mapped into the camera's -1000..1000
 * focus space to set focus and metering areas, and a square is drawn until autofocus reports back.
 */
package com.mirovio.holo.holo.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.mirovio.holo.holo.HoloFaceLib;
import com.mirovio.holo.holo.Logger;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.callback.BitmapReadyCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

@SuppressWarnings({"deprecation", "FieldCanBeLocal"})
public class CameraPreview extends GLSurfaceView {

    private int cameraId;

    // 各种尺寸
    private Camera.Size bestPreviewSize;
    private Camera.Size previewSize;
    private Camera.Size pictureSize;
    private List<Camera.Size> supportedPreviewSizes;

    // Static and reused by openCamera for each camera index, so it holds the info of the last
    // index it checked.
    private static Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private static int cameraCount = 0;

    // 逻辑调用者的Context
    Activity activity;
    // 拍照完成后，通过回调把bitmap传给调用者
    public BitmapReadyCallback bitmapCallback;

    // 点击对焦的位置
    private int focusX;
    private int focusY;
    // Set by a qualifying tap and cleared by the autofocus callback; onDraw draws the focus square
    // only while it is true.
    private boolean focusRectVisible;

    private int viewHeight;
    private Paint focusPaint;
    private Point screenSize;

    // Maps camera driver coordinates to view pixels; its inverse takes a tap back into driver
    // coordinates.
    private Matrix focusMatrix;
    private Matrix focusInverseMatrix;
    private SurfaceHolder surfaceHolder;

    // Counts every preview frame; when mirrorFrames is true only even-numbered frames are
    // processed.
    private int frameCount;
    private boolean mirrorFrames;
    private boolean busy;
    // True while a posted frame runnable is running; new frames are not posted while it is set.
    boolean processing;
    // Blocks tap focus while set; PictureTakenCallback clears it once the picture is delivered.
    boolean capturing;
    Handler handler;

    // Shared with PictureTakenCallback; null until openCamera succeeds and again after
    // surfaceDestroyed.
    static Camera camera;
    // 手机前后摄像头的方向，1为后置，其他为前置
    static int facingMode = 0;

    //获取相机最适合的尺寸
    private Camera.Size chooseBestSize(List<Camera.Size> sizes, int screenWidth, int screenHeight) {
        if (sizes == null){
            return null;
        }
        Camera.Size bestSize = null;
        // Callers pass the screen's height as screenWidth and its width as screenHeight, because
        // camera sizes are landscape while the view is portrait; a 1080x1920 screen gives a ratio
        // of 1920/1080 = 1.78.
        double screenRatio = (double) screenWidth / screenHeight;
        ArrayList<Camera.Size> temp = new ArrayList<>();

        //获取比例接近且高度差最小的尺寸
        double minRatioDiff = Double.MAX_VALUE;
        for (Camera.Size s : sizes) {
            double cameraRatio = (double) s.width / s.height;
            // Sizes whose aspect ratio is more than 0.1 away from the screen's are skipped in this
            // pass.
            if (Math.abs(cameraRatio - screenRatio) > 0.1) {
                continue;
            }
            // Only a strictly closer height replaces the current pick, so among sizes with equal
            // height the first one listed wins.
            if (Math.abs(s.height - screenHeight) < minRatioDiff) {
                temp.clear();
                temp.add(s);
                bestSize = s;
                minRatioDiff = Math.abs(s.height - screenHeight);
            } else {
                if (Math.abs(s.height - screenHeight) == minRatioDiff) {
                }
            }
        }
        //如果没有匹配到，取差距最小的尺寸
        if (bestSize == null) {
            // No size was within the ratio tolerance, so the pick is the size whose height is
            // closest to the target, whatever its ratio.
            double minHeightDiff = Double.MAX_VALUE;
            for (Camera.Size s : sizes) {
                if (Math.abs(s.height - screenHeight) < minHeightDiff) {
                    bestSize = s;
                    minHeightDiff = Math.abs(s.height - screenHeight);
                }
            }
        } else {
            int bestIndex = 0;
            for (int i = 1; i < temp.size(); i++) {
                if (Math.abs(Math.min(temp.get(i).width, temp.get(i).height) - 720) <
                        Math.abs(Math.min(temp.get(bestIndex).width, temp.get(i).height) - 720)) {
                    bestIndex = i;
                }
            }
            bestSize = temp.get(bestIndex);
        }

        //预览的尺寸需要重新缩放到<= 720
        float scale = (float) 720/ Math.min(bestSize.width, bestSize.height);
        if (scale < 1) {
            Camera.Size scaled = null;
            for (Camera.Size s : sizes) {
                // The cross-multiplication tests exact aspect equality without floating point;
                // among matches with a short side of at most 720 the widest wins, and if none
                // match the earlier pick stays.
                if (Math.min(s.width, s.height) <= 720 && s.width * bestSize.height == s.height * bestSize.width
                        && (scaled == null || s.width > scaled.width)) {
                    scaled = s;
                }
            }
            if (scaled != null) {
                bestSize = scaled;
            }
        }
        return bestSize;
    }

    //获取相机焦点
    private ArrayList<Camera.Area> buildFocusAreas(float x, float y) {
        float[] points = new float[2];
        points[0] = x;
        points[1] = y;

        // Builds the driver-to-view mapping: mirror for the front camera, rotate 90 degrees into
        // portrait, scale 2000 driver units to the view size, then move the origin to the view
        // centre.
        focusMatrix.reset();
        focusMatrix.postScale(facingMode == 1 ? 1 : -1, 1);
        focusMatrix.postRotate(90);

        focusMatrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
        focusMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);

        if (!focusMatrix.invert(focusInverseMatrix)) {
        }

        // The inverse takes the tap into driver space; on a 1080x1920 view a tap at (540, 960)
        // maps to (0, 0), giving the area -50..50 on both axes.
        focusInverseMatrix.mapPoints(points);

        x = points[0];
        y = points[1];

        Rect rect = new Rect();
        rect.left = (int) x - 50;
        rect.right = (int) x + 50;
        rect.top = (int) y - 50;
        rect.bottom = (int) y + 50;

        // A square that crosses an edge is shifted back inside the -1000..1000 range while keeping
        // its 100-unit size.
        if (rect.left < -1000) {
            rect.left = -1000;
            rect.right = rect.left + 100;
        } else if (rect.right > 1000) {
            rect.right = 1000;
            rect.left = rect.right - 100;
        }

        if (rect.top < -1000) {
            rect.top = -1000;
            rect.bottom = rect.top + 100;
        } else if (rect.bottom > 1000) {
            rect.bottom = 1000;
            rect.top = rect.bottom - 100;
        }

        ArrayList<Camera.Area> focusAreas = new ArrayList<>();
        // Camera.Area only exists from API 14; older devices get an empty list.
        if (Build.VERSION.SDK_INT >= 14) {
            // 1000 is the highest weight an area can have.
            focusAreas.add(new Camera.Area(rect, 1000));
        }
        return focusAreas;
    }

    //把view的尺寸设为屏幕尺寸
    private void applyScreenSize(Camera.Size size) {
        // Uses screenSize as filled in by configureParameters, so configureParameters has to run
        // first, as applyPreviewLayout does.
        ViewGroup.LayoutParams params = getLayoutParams();

        params.height = screenSize.y;
        params.width = screenSize.x;

        setLayoutParams(params);
    }

    private class PreviewFrameCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(final byte[] data, Camera paramCamera) {
            // With mirrorFrames true, frames 0, 2, 4 and so on are posted; with it false every
            // frame is, and in both cases only while no frame is being processed.
            if ((frameCount % 2 == 0 || !mirrorFrames) && !processing) {
                handler.post(new Runnable() {
                    public void run() {
                        processing = true;

                        int w = previewSize.width;
                        // The default NV21 preview buffer is width*height*1.5 bytes, the luma
                        // plane followed by interleaved chroma, so a 1280x720 preview fills a
                        // 1080-row by 1280-column single-channel Mat.
                        int h = (int) (previewSize.height * 1.5F);

                        Mat mat = new Mat(h, w, CvType.CV_8UC1);
                        mat.put(0, 0, data);

                        // Only the native address of the Mat is passed, and the Mat is released
                        // right after the call returns.
                        HoloFaceLib.addRecordingFrame(mat.getNativeObjAddr(), !mirrorFrames, true);
                        mat.release();
                        processing = false;
                    }
                });
            }
            paramCamera.addCallbackBuffer(data);
            frameCount = frameCount + 1;
        }
    }

    private void triggerAutoFocus() {
        if (camera != null) {
            Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
                public void onAutoFocus(boolean success, Camera camera) {
                    // The square is hidden once focusing finishes, whether or not it succeeded.
                    focusRectVisible = false;
                    invalidate();
                }
            };
            camera.autoFocus(autoFocusCallback);
        }
    }

    private boolean startCameraPreview() {
        try {
            if (camera == null) {
                openCamera();
            }

            // Only attaches the callback and display; the preview itself is started in
            // surfaceChanged.
            camera.setPreviewCallback(new PreviewFrameCallback());
            camera.setPreviewDisplay(surfaceHolder);
            return true;
        }
        catch (IOException exception) {
            // An IOException from setPreviewDisplay returns false without a dialog.
            exception.printStackTrace();
        } catch(Exception e) {
            // Any other failure, such as Camera.open throwing when access is denied or no camera
            // with the wanted facing exists, asks the user to grant camera permission and finishes
            // the activity once they confirm.
            new AlertDialog.Builder(activity)
                    .setTitle("Holo")
                    .setMessage("亲，Holo需要调用摄像头，请去设置页面把摄像头访问权限打开吧！")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            activity.finish();
                        }
                    })
                    .show();
            return false;
        }
        return false;
    }

    private void setDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        // The display is always turned 90 degrees for portrait, whatever the camera info says.
        int rot = 90;

        camera.setDisplayOrientation(rot);
    }

    private void applyPreviewLayout() {
        // configureParameters comes first because it fills screenSize, which applyScreenSize
        // reads.
        configureParameters();
        applyScreenSize(previewSize);
    }

    private void configurePictureSize() {
        Camera.Parameters params = camera.getParameters();

        Camera.Size size = chooseBestSize(params.getSupportedPictureSizes(), screenSize.y, screenSize.x);
        if (size == null) {
            return;
        }

        pictureSize = size;

        params.setPictureSize(pictureSize.width, pictureSize.height);
        // openCamera opens the front camera when facingMode is anything other than 1, so this
        // rotation applies only to the front camera.
        if (facingMode == 0) {
            params.set("rotation", 180);
        }
        camera.setParameters(params);
        // Runs after setParameters and re-reads the parameters from the camera, so the picture
        // size just set is kept.
        configureParameters();
    }

    private void configureParameters() {
        if (camera == null)
            return;

        Camera.Parameters params = camera.getParameters();

        params.setRecordingHint(true);
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

        List<String> sceneModes = params.getSupportedSceneModes();
        // Scene and focus modes are set only when the driver lists them as supported.
        for (int i = 0; sceneModes != null && i < sceneModes.size(); i++) {
            if (sceneModes.get(i).equals(Camera.Parameters.SCENE_MODE_AUTO)) {
                params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                break;
            }
        }

        List<String> focusModes = params.getSupportedFocusModes();
        for (int i = 0; i < focusModes.size(); i++) {
            if (focusModes.get(i).equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                break;
            }
        }

        boolean rateSet = false;

        // A fixed 30-30 fps range is preferred; otherwise the older single frame-rate setting is
        // used when 30 is listed.
        List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
        for (int i = 0; i < fpsRanges.size(); i++) {
            int[] range = fpsRanges.get(i);
            if (range.length == 2 && range[0] == range[1] && range[0] == 30) {
                params.setPreviewFpsRange(30, 30);
                rateSet = true;
                break;
            }
        }

        if (!rateSet) {
            List<Integer> frameRates = params.getSupportedPreviewFrameRates();

            if (frameRates.contains(30)) {
                params.setPreviewFrameRate(30);
            }
        }

        supportedPreviewSizes = params.getSupportedPreviewSizes();
        if (!supportedPreviewSizes.isEmpty()) {
            bestPreviewSize = supportedPreviewSizes.get(0);
            for (Camera.Size s : supportedPreviewSizes) {
                if (s.width * s.height > bestPreviewSize.width * bestPreviewSize.height)
                    bestPreviewSize = s;
            }
            // screenSize is refreshed here on every call; configurePictureSize and applyScreenSize
            // read it afterwards.
            screenSize = HoloUtils.getRealScreenSize(getContext());
            bestPreviewSize = chooseBestSize(supportedPreviewSizes, screenSize.y, screenSize.x);
            previewSize = bestPreviewSize;
            params.setPreviewSize(previewSize.width, previewSize.height);
            camera.setParameters(params);
        }
    }

    private void openCamera() {
        cameraCount = Camera.getNumberOfCameras();

        // Opens the first camera whose facing matches facingMode; if none matches, camera stays
        // null and the call below throws, which startCameraPreview catches.
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (facingMode == 1) {
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    camera = Camera.open(camIdx);
                    break;
                }
            } else {
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    camera = Camera.open(camIdx);
                    break;
                }
            }
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // The result depends only on facingMode and is passed to HoloFaceLib.startNewRecording in
    // surfaceCreated.
    int getPhotoAction() {
        if (facingMode == 0) {
            return 7;
        }
        return 5;
    }

    public CameraPreview(Activity activity) {
        super(activity);
        this.activity = activity;
        surfaceHolder = getHolder();
        // Bound to the looper of the thread that builds the view; every preview frame is processed
        // on that thread.
        handler = new Handler();
        focusPaint = new Paint();
        focusMatrix = new Matrix();
        focusInverseMatrix = new Matrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        if (camera != null) {
            focusPaint.setColor(Color.argb(150, 100, 200, 200));
            focusPaint.setStyle(Paint.Style.STROKE);
            if (focusRectVisible) {
                // The drawn square is 200 pixels on each side in view space, independent of the
                // 100-unit driver area.
                canvas.drawRect(focusX - 100, focusY - 100, focusX + 100, focusY + 100, focusPaint);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // Size comes only from the measure specs and the suggested minimum, not from the preview
        // size.
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthSpec), resolveSize(getSuggestedMinimumHeight(), heightSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reacts only to a single-finger ACTION_UP (action 1) while no capture is running and a
        // camera is open.
        if (event.getPointerCount() == 1 && event.getAction() == 1 && !capturing && !busy && camera != null) {
            // Restarts the preview in case a capture stopped it.
            camera.startPreview();
            camera.cancelAutoFocus();

            Camera.Parameters params = camera.getParameters();
            String focusMode = params.getFocusMode();
            // Focus areas are only set when the API level supports them, the driver accepts at
            // least one area, and the current focus mode uses areas.
            if (Build.VERSION.SDK_INT >= 14 && params.getMaxNumFocusAreas() != 0 && focusMode != null && (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO) || focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))) {
                float x = event.getX();
                float y = event.getY();

                focusRectVisible = true;
                focusX = (int) x;
                focusY = (int) y;

                invalidate();
                ArrayList<Camera.Area> foc = buildFocusAreas(event.getX(), event.getY());
                params.setFocusAreas(foc);
                if (params.getMaxNumMeteringAreas() != 0) {
                    params.setMeteringAreas(foc);
                }
                camera.setParameters(params);
                // Re-reads the parameters from the camera, so the focus and metering areas just
                // set are kept.
                configureParameters();
            }
            // Autofocus runs even when no focus area could be set.
            triggerAutoFocus();
        }
        // Every touch is consumed, including the ones ignored above.
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder sHolder, int format, int wid, int hig) {
        if (surfaceHolder.getSurface() == null || camera == null || camera == null) {
            return;
        }

        //找出短边最接近720的拍照尺寸
        List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
        int bestIndex = 0;
        for (int i = 1; i < sizes.size(); i++) {
            if (Math.abs(Math.min(sizes.get(i).width, sizes.get(i).height) - 720) < Math.abs(Math.min(sizes.get(bestIndex).width, sizes.get(bestIndex).height) - 720)) {
                bestIndex = i;
            }
        }

        try {
            // The preview has to be stopped before its size and orientation change below.
            camera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Order matters: orientation, then preview parameters and layout (which fill screenSize),
        // then picture size, and only then the callback and a fresh preview.
        setDisplayOrientation();

        applyPreviewLayout();
        configurePictureSize();

        camera.setPreviewCallback(new PreviewFrameCallback());
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder sHolder) {
        if (startCameraPreview()) {
            // Drawing is enabled here so onDraw can paint the focus square.
            setWillNotDraw(false);
        }
        // The recording is started even if the camera failed to open.
        HoloFaceLib.startNewRecording(false, getPhotoAction());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(camera != null) {
            // The callback is cleared before release so no frame arrives for a released camera;
            // nulling the static handle makes the next surfaceCreated reopen it.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    //设置返回bitmap的回调
    public void setCallBackBitmap(BitmapReadyCallback callBackBitmap){
        this.bitmapCallback = callBackBitmap;
    }

    //设置拍摄时候的的焦距
    public void setCameraZoom(int level) {
        try {
            Camera.Parameters params = camera.getParameters();

            // Smooth zoom moves to the level in the background; otherwise the zoom is set at once.
            // Any exception, including one from a null camera, is caught and printed.
            if (camera != null && params.isZoomSupported()) {

                //判断相机是否支持智能变焦
                if (params.isSmoothZoomSupported()) {
                    camera.startSmoothZoom(level);
                    Logger.debug("VideoCameraActivity", "支持智能变焦");
                } else {
                    Logger.debug("VideoCameraActivity", "不支持智能变焦");
                    params.setZoom(level);
                    camera.setParameters(params);

                    configureParameters();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
