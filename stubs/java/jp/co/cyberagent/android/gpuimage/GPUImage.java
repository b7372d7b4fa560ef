/*
 * Stand-in for GPUImage (a GL renderer that can't run here). Nothing is drawn: the camera's preview
 * frames are passed on to the app's frame callback, and getBitmapWithFilterApplied hands back the
 * bitmap it was given.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

public class GPUImage {
    private Bitmap image;

    public GPUImage(Context context) {
    }

    public void setGLSurfaceView(GLSurfaceView view) {
    }

    /**
     * Starts the camera's preview and hands each preview frame to callback. Rotation and flips are
     * what the GL renderer would apply when drawing, which doesn't run here.
     */
    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical,
            GPUImageRenderer.PreviewFrameCallback callback) {
        if (camera == null) {
            return;
        }
        camera.setPreviewCallback(new GPUImageRenderer(callback));
        camera.startPreview();
    }

    public void setFilter(GPUImageFilter filter) {
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public Bitmap getBitmapWithFilterApplied() {
        return image;
    }
}
