/*
 * Stand-in for GPUImage's renderer (a GL renderer that can't run here) in the app's variant, which
 * hands each camera preview frame (NV21 bytes) to a PreviewFrameCallback. Here it draws nothing: it
 * only passes the camera's preview frames on.
 */
package jp.co.cyberagent.android.gpuimage;

import android.hardware.Camera;

public class GPUImageRenderer implements Camera.PreviewCallback {

    public interface PreviewFrameCallback {
        void onPreviewFrame(byte[] data);
    }

    private final PreviewFrameCallback callback;

    public GPUImageRenderer(PreviewFrameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (callback != null) {
            callback.onPreviewFrame(data);
        }
    }
}
