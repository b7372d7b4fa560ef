package com.mirovio.holo.holo.camera.device;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

/**
 * The device's cameras through android.hardware.Camera: how many there are, what each one is, how
 * its picture must be turned for the screen, and opening one. Cameras are named by their id.
 */
public class CameraProvider {

    public CameraProvider(Context context) {
    }

    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    public Camera openCamera(int cameraId) {
        return Camera.open(cameraId);
    }

    /**
     * Copies the camera's facing (1 is the front camera) and sensor orientation into result.
     */
    public void getCameraInfo(int cameraId, CameraResult result) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        result.facing = info.facing;
        result.orientation = info.orientation;
    }

    /**
     * The clockwise turn in degrees that makes the camera's picture upright on the activity's
     * screen. The front camera's picture is mirrored, so its turn is counted the other way.
     */
    public int getDisplayOrientation(Activity activity, int cameraId) {
        CameraResult result = new CameraResult();
        getCameraInfo(cameraId, result);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        if (result.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (result.orientation + degrees) % 360) % 360;
        }
        return (result.orientation - degrees + 360) % 360;
    }

    /**
     * What getCameraInfo tells about one camera.
     */
    public static class CameraResult {
        public int facing;
        public int orientation;
    }
}
