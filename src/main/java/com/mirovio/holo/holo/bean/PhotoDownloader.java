/*
 * Fetches one photo named by an object key, either from a local directory or from object storage.
 * loadPhoto checks the given directory: if the file is there it decodes it into a Photo. Otherwise
 * it marks a download as pending and calls load. load checks the preference photo directory and
 * either starts an asynchronous download or posts message 0 to the caller's Handler. A finished
 * download is written under the preference photo directory and announced with message 2, and every
 * completion path of the callback clears the downloading flag.
 */
package com.mirovio.holo.holo.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.OssPathParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PhotoDownloader { // 从OSS下载照片的加载器
    private Photo photo = null;
    private String directory;
    private boolean downloading = false;
    private Context context;
    private Handler handler;
    private String objectKey;
    private String ossDirectory;
    private OSS ossClient = null;
    /**
     * The callback reads context, handler and objectKey when it fires rather than when the request
     * was made, so changing them mid-download changes where the file goes and who is told.
     */
    private OSSCompletedCallback downloadCallback = new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
        @Override
        public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
            if (clientException != null) {
                clientException.printStackTrace();
                HoloUtils.showToast(context, "网络异常，稍后重试");
            }

            if (serviceException != null) {
                HoloUtils.showToast(context, "服务器繁忙，稍后重试");
            }
            downloading = false;
        }

        @Override
        public void onSuccess(GetObjectRequest request, GetObjectResult result) {
            try {
                SharedPreferences preferences = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
                String avatarPath = preferences.getString(AppConstants.KEY_PHOTO_DIR, null);
                // Written to the preference photo directory under index 2 of the parsed key, which
                // need not be the directory passed to loadPhoto.
                OutputStream outputStream = new FileOutputStream(new File(avatarPath + "/" + OssPathParser.parsePath(objectKey)[2]));
                InputStream inputStream = result.getObjectContent();
                try {
                    byte[] buffer = new byte[2048];
                    int i = 0;
                    while ((i = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, i);
                    }
                } finally {
                    // Closes both streams whether or not the copy finished.
                    outputStream.close();
                    inputStream.close();
                }
                // what = 2 signals a completed download, while load uses what = 0 for a file
                // already present in the preference directory.
                Message message = new Message();
                message.what = 2;
                handler.sendMessage(message);
                downloading = false;
            } catch (Exception e) {
                e.printStackTrace();
                downloading = false;
            }
        }
    };
    public Photo getPhoto() {
        return photo;
    }

    private void startDownload() {
        // Each download builds a new client; bucket and key come from indexes 0 and 1 of the
        // parsed object key.
        OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");
        GetObjectRequest getObjectRequest = new GetObjectRequest(OssPathParser.parsePath(objectKey)[0],OssPathParser.parsePath(objectKey)[1]);
        ossClient = new OSSClient(context, "http://oss-cn-beijing.aliyuncs.com/", credentialProvider);
        ossClient.asyncGetObject(getObjectRequest, downloadCallback);
    }

    /**
     * Public entry that does not check the downloading flag itself; loadPhoto sets the flag before
     * calling it.
     */
    public void load(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        String avatarPath = preferences.getString(AppConstants.KEY_PHOTO_DIR, null);

        // Checks the preference photo directory, not the directory argument of loadPhoto.
        if (!HoloUtils.hasFileInDir(avatarPath, OssPathParser.parsePath(objectKey)[2])) {
            startDownload();
        } else {
            Message message = new Message();
            message.what = 0;
            handler.sendMessage(message);
        }
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public void loadPhoto(String directory, Context context, Handler handler) {
        this.context = context;
        this.handler = handler;

        // An empty or null directory or object key returns without touching photo or posting any
        // message.
        if (directory == null || directory.isEmpty()) {
            return;
        }
        if (objectKey == null || objectKey.isEmpty()) {
            return;
        }

        if (!HoloUtils.hasFileInDir(directory, OssPathParser.parsePath(objectKey)[2])) {// 判断照片有没有加载过
            if (downloading == true) {
                return;
            }
            downloading = true;
            load(context, handler);
        } else {
            // Each cache hit builds a fresh Photo and decodes its bitmap synchronously on the
            // calling thread.
            photo = new Photo();
            photo.setDisplayName(OssPathParser.parsePath(objectKey)[2]);
            photo.setPath(directory);
            photo.setBitmap(HoloUtils.loadBitmapFromDir(photo.getPath(), photo.getDisplayName()));
            // A file that fails to decode is deleted, so the next loadPhoto call downloads it
            // again; photo still holds the Photo with a null bitmap.
            if (photo.getBitmap() == null) {
                HoloUtils.deleteRecursively(photo.getPath() + "/" + photo.getDisplayName());
                getPhoto();
            }
        }
    }

    public String getDirectory() {
        return directory;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    public String getOssDirectory() {
        return ossDirectory;
    }

    public void setOssDirectory(String ossDirectory) {
        this.ossDirectory = ossDirectory;
    }
}
