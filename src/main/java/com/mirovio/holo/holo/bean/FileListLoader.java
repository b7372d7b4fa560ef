/*
 * Loads a glasses resource list at most once per instance and parses it into GlassResourceManager
 * entries. The first load call reads a cached list file from the directory stored in shared
 * preferences, or downloads it from object storage when absent. The listener in the static
 * callback field is told through onLoaded after a successful read or download, and later load
 * calls notify it at once without reloading. setObjectKey must be called before load, because the
 * local file name comes from the parsed object key. Because the callback is static, setting it
 * affects every loader.
 */
package com.mirovio.holo.holo.bean;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.OssPathParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class FileListLoader {
    /**
     * Static, so one listener is shared by all FileListLoader instances and the last setCallback
     * call wins.
     */
    public static LoadCallback callback;
    private OSSCompletedCallback downloadCallback;
    private List<GlassResourceManager> glassesList = null;
    private Context context;
    /**
     * Set on the first load call and not cleared anywhere in this class, so each instance fetches
     * at most once.
     */
    private boolean started = false;
    private String directory;
    private String fileName;
    private String ossPath;
    private String objectKey;


    public FileListLoader(Context context) {
        this.context = context;
    }

    public static void setCallback(LoadCallback callback) {
        FileListLoader.callback = callback;
    }

    public String getDirectory() {
        return directory;
    }

    public void load(int actionFlag) {
        // A repeat call skips all work and just reports onLoaded, even while the first download is
        // still in flight.
        if (started == true) {
            if (callback != null) {
                callback.onLoaded();
            }
            return;
        } else {
            started = true;
        }

        // The list directory comes from preferences, not from the directory field; getString
        // returns null when the key was never stored.
        SharedPreferences resourceManager = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        final String dir = resourceManager.getString(AppConstants.KEY_LIST_DIR, null);
        // Index 2 of the parsed object key is the local file name, used both for the cache check
        // and as the download target.
        final String localFileName = OssPathParser.parsePath(objectKey)[2];

        if (HoloUtils.hasFileInDir(dir, localFileName)) {//列表文件存在
            String fileString = HoloUtils.readFileToString(dir + "/" + localFileName);
            // When the read yields null, glassesList keeps its previous value but the callback
            // below still fires.
            if (fileString != null) {
                glassesList = HoloJsonParser.parseGlassListFromObject(context, fileString);
            }
            if (callback != null) { // 通知回调
                callback.onLoaded();
            }
        } else {//列表文件不存在
            downloadCallback = new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    // Failures only show a toast; onLoaded is not called on this path.
                    if (clientException != null) {
                        clientException.printStackTrace();
                        HoloUtils.showToast(context, "网络异常，稍候重试");
                    }
                    if (serviceException != null) {
                        HoloUtils.showToast(context, "服务器繁忙，稍候重试");
                    }
                }

                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    try {
                        // The body is streamed to a .tmp sibling first, so the final name only
                        // appears once the whole body has been written.
                        File tmpFile = new File(dir + "/" + localFileName + ".tmp");
                        OutputStream outputStream = null;
                        InputStream inputStream = null;
                        try {
                            outputStream = new FileOutputStream(tmpFile); // 本地文件
                            inputStream = result.getObjectContent();
                            // Copies in 2048-byte chunks until read returns -1 at end of stream.
                            byte[] buffer = new byte[2048];
                            int i = 0;
                            while ((i = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, i);
                            }
                            outputStream.flush();
                        } finally {
                            // Both streams are closed even if copying throws; the exception then
                            // skips the rename and reaches the outer catch.
                            HoloUtils.closeQuietly(outputStream);
                            HoloUtils.closeQuietly(inputStream);
                        }
                        // If the rename fails, the temp file is removed and the IOException lands
                        // in the outer catch, which only logs it.
                        if (!tmpFile.renameTo(new File(dir + "/" + localFileName))) {
                            tmpFile.delete();
                            throw new IOException("rename failed");
                        }
                        // 读取下载的列表文件并解析为模型
                        String fileString = HoloUtils.readFileToString(dir + "/" + localFileName);
                        setGlassesList(HoloJsonParser.parseGlassListFromObject(context, fileString));
                        if (callback != null) { // 通知回调
                            callback.onLoaded();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // The request runs asynchronously, so load returns before the file exists and
            // glassesList is only usable after onLoaded.
            OssPathParser.downloadObject(context, objectKey, downloadCallback);
        }
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public void setGlassesList(List<GlassResourceManager> glassesList) {
        this.glassesList = glassesList;

    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<GlassResourceManager> getGlassesList() {
        return glassesList;
    }

    public void setOssPath(String ossPath) {
        this.ossPath = ossPath;
    }


    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    public interface LoadCallback {

        void onLoaded();
    }
}
