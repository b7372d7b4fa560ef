/*
 * Handles a taken picture: decodes the JPEG, downsamples it so its longest side stays near 2048,
 * narrows it to at most 720 wide, rotates it 90 degrees, mirrors it for the front camera, then
 * clears the preview's capturing flag and hands the bitmap to its bitmapCallback. cameraPreview
 * and its bitmapCallback must be set before the picture arrives.
 */
package com.mirovio.holo.holo.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;

class PictureTakenCallback implements Camera.PictureCallback {

    CameraPreview cameraPreview;

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        CameraPreview.camera.stopPreview();

        final int maxTextureSize = 2048;

        //压缩图片，返回满足尺寸的bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first decode reads only the bounds so the sample size can be chosen before any
        // pixels are loaded.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int width = options.outWidth;
        int height = options.outHeight;
        int scaleW = width;
        int scaleH = height;
        int scale = Math.max(width, height);
        // Example: a 4160x3120 JPEG gives ceil(4160/2048) = 3, so the decoder is asked to sample
        // every third pixel.
        options.inSampleSize = (maxTextureSize < scale) ? (int) Math.ceil((double) scale / maxTextureSize) : 1;
        options.inJustDecodeBounds = false;

        Bitmap scalePic = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        scaleW = scalePic.getWidth();
        scaleH = scalePic.getHeight();

        //将宽度缩放到720
        float scaleSizeFactor = (float) 720 / scaleW;
        // Example: a bitmap 1040 wide gives a factor of 0.69, so it becomes 720 wide with its
        // height scaled by the same factor.
        if (scaleSizeFactor < 1 ) {
            scaleW = 720;
            scaleH = (int) ((float) scaleH * scaleSizeFactor);

            //800 * 600   720 * 540
            scalePic = Bitmap.createScaledBitmap(scalePic, scaleW, scaleH, true);
        }

        //旋转图片
        //前置图片要求翻转
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        // facingMode 1 is the back camera, so every other mode is mirrored.
        if (CameraPreview.facingMode != 1) {
            matrix.postScale(-1, 1); //镜像水平翻转
        }

        Bitmap bitmap = Bitmap.createBitmap(scalePic, 0, 0, scaleW, scaleH, matrix, true);
        scalePic.recycle();

        cameraPreview.capturing = false;
        //bitmap传回调用的Activity中显示
        cameraPreview.bitmapCallback.onBitmapReady(bitmap);
        CameraPreview.camera.stopPreview();
    }
}
