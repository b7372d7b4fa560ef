/*
 * Fetches resources for one glass from OSS object storage into a local cache directory, and
 * reports readiness through Android Handler messages. tryStart calls startDownloads, which
 * requests the zip and file objects that are not yet cached; their callbacks unpack each one into
 * a folder named after the file without its extension. When both are present, updateReady posts a
 * ready message; a failure goes through updateStatus, which posts an error message and deletes the
 * cached outputs. A separate path opens the photo named by photoKey, downloading it if needed,
 * then notifies a Handler or a CompleteCallback. Set the object paths and photoKey before calling
 * tryStart or openPhoto.
 */
package com.mirovio.holo.holo.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.mirovio.holo.holo.Logger;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.OssPathParser;
import com.mirovio.holo.holo.helper.callback.CompleteCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GlassResourceManager {
    /**
     * Lazily created shared instance used by getInstance.
     */
    static GlassResourceManager instance;
    String zipFileName;
    String fileName;
    String modelFileName;
    /**
     * Lets tryStart take its cached-resources shortcut once; getInstance clears it right away.
     */
    boolean firstRun = true;
    /**
     * Root for all cached downloads, read from shared preferences in the constructor.
     */
    String cacheDir = null;
    /**
     * 0 means no error and 1 means a download or unpack failed; while it is 1, tryStart refuses to
     * start.
     */
    private int errorCode = 0;
    private int retryCount = 0;
    private Context context;

    private String glassId = "", userKey = "", objectKey = "", sessionId = "", userName = "", photoKey = "", modelKey = "",
            pageId = "", title = "", deviceName = "", deviceModel = "",
            zipKey = "", mediaKey = "", zipObjectPath = "", fileObjectPath = "", version = "", author = "", source = "", description = "",
            extra = "", thumbnailUrl = "", coverUrl = "", shareUrl = "", category = "", label = "", remark = "", subtitle = "";

    private OSS ossClient = null;
    private OSSCredentialProvider credentials;
    /**
     * Each in-flight request; the callbacks set the field back to null so startDownloads can issue
     * that request again.
     */
    private OSSAsyncTask zipTask, fileTask, modelTask;
    /**
     * zipReady and fileReady mean each archive or its unpacked folder exists in the cache.
     * connected means the resources were reported ready. pending means downloads were started and
     * have not yet resolved.
     */
    private boolean fileReady = false, zipReady = false, modelReady = false, connected = false, pending = false;
    private Handler messageHandler;
    private Handler resultHandler;
    private Photo currentPhoto;
    /**
     * Set while a photo download is running so openPhoto does not start a second one; every photo
     * callback path clears it.
     */
    private boolean loading = false;

    /**
     * The cache directory preference must already be stored, because a null path makes the File
     * constructor throw.
     */
    public GlassResourceManager(Context context) {
        this.context = context;
        credentials = new OSSPlainTextAKSKCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");
        ossClient = new OSSClient(this.context, "http://oss-cn-beijing.aliyuncs.com/", credentials);

        SharedPreferences sharedPref = this.context.getSharedPreferences(
                AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        this.cacheDir = sharedPref.getString(AppConstants.CACHE_DIR_KEY, null);
        File dir = new File(this.cacheDir);
        // Creates the cache root and any missing parents so later FileOutputStreams under it can
        // open.
        if (!dir.exists()) dir.mkdirs();
    }

    /**
     * Removes a cached download by its file name. If the file is gone, it removes the folder it
     * was unpacked into instead. Names that would resolve outside cacheDir are ignored.
     */
    private void deleteCachedFile(String path) {
        if (!staysInCacheDir(path)) return;
        File file = new File(cacheDir, path);
        if (file.exists())
            file.delete();
        else {
            // For example "pack.zip" gives pos 4 and the folder "pack". A leading-dot name such as
            // ".zip" gives pos 0 and is skipped.
            int pos = path.lastIndexOf(".");
            if (pos > 0) {
                String folder = path.substring(0, pos);
                File dir = new File(cacheDir, folder);
                HoloUtils.deleteRecursively(dir.getAbsolutePath());
            }
        }
    }

    /**
     * Returns true only when name, resolved against base, lands strictly below base. The base
     * itself does not count, so an empty name resolves to the base and is rejected.
     */
    private static boolean isInsideDir(String base, String name) {
        if (base == null || name == null) return false;
        try {
            // Canonical paths collapse ".." and symbolic links, so "../x" under "/cache" becomes
            // "/x" and fails the prefix test.
            File dir = new File(base).getCanonicalFile();
            String target = new File(dir, name).getCanonicalPath();
            // The trailing separator stops "/cache2/a" from matching the base "/cache".
            String prefix = dir.getPath().endsWith(File.separator) ? dir.getPath() : dir.getPath() + File.separator;
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    private boolean staysInCacheDir(String name) {
        if (!isInsideDir(cacheDir, name)) return false;
        int pos = name.lastIndexOf(".");
        // Also checks the extension-less folder that unpacking writes to. "pack.zip" checks both
        // "pack.zip" and "pack", while a name with no dot checks only itself.
        return pos < 0 || isInsideDir(cacheDir, name.substring(0, pos));
    }

    private OSS fallbackClient = null;
    private CompleteCallback readyCallback;


    /**
     * Download callback for loadPhotoWithCallback. It writes the photo into the current photo's
     * folder, then invokes readyCallback.
     */
    private OSSCompletedCallback<GetObjectRequest, GetObjectResult> fallbackCallback = new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
        @Override
        public void onFailure(GetObjectRequest request, ClientException exception, ServiceException error) {
            // Client-side failures and service failures each show their own toast.
            if (exception != null) {
                exception.printStackTrace();
                HoloUtils.showToast(context, "网络异常，稍后重试");
            }

            if (error != null)
                HoloUtils.showToast(context, "服务器繁忙，稍后重试");

            loading = false;
        }

        @Override
        public void onSuccess(GetObjectRequest request, GetObjectResult result) {
            // The photo's local name comes from the third element of the parsed photoKey and must
            // resolve inside the photo folder.
            if (!isInsideDir(currentPhoto.getPath(), OssPathParser.parse(photoKey)[2])) {
                loading = false;
                return;
            }
            try {
                File file = new File(currentPhoto.getPath() + "/" + OssPathParser.parse(photoKey)[2]);
                OutputStream outputStream = new FileOutputStream(file);
                InputStream inputStream = result.getObjectContent();
                byte buffer[] = new byte[2048];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                // Reached only after the streams are written and closed; if an exception is
                // thrown, the callback is not invoked.
                readyCallback.onComplete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            loading = false;
        }
    };

    /**
     * Download callback for loadPhoto. It writes the file the same way as fallbackCallback, but
     * signals completion by sending what 2 to resultHandler.
     */
    private OSSCompletedCallback<GetObjectRequest, GetObjectResult> loadPhotoCallback = new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
        @Override
        public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
            if (clientException != null) {
                clientException.printStackTrace();
                HoloUtils.showToast(context, "网络异常，稍后重试");
            }

            if (serviceException != null) {
                HoloUtils.showToast(context, "服务器繁忙，稍后重试");
            }

            loading = false;
        }

        @Override
        public void onSuccess(GetObjectRequest request, GetObjectResult result) {
            if (!isInsideDir(currentPhoto.getPath(), OssPathParser.parse(photoKey)[2])) {
                loading = false;
                return;
            }
            try {
                File file = new File(currentPhoto.getPath() + "/" + OssPathParser.parse(photoKey)[2]);
                OutputStream outputStream = new FileOutputStream(file);
                InputStream inputStream = result.getObjectContent();
                byte buffer[] = new byte[2048];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();

                // Same code that loadPhoto sends when the photo is already on disk, so the
                // receiver handles both cases alike.
                Message msg = new Message();
                msg.what = 2;
                resultHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            loading = false;
        }
    };

    /**
     * Handles the zip object. It saves it under zipFileName, unpacks it beside itself, deletes the
     * archive, then marks zipReady.
     */
    private OSSCompletedCallback<GetObjectRequest, GetObjectResult> zipCallback = new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
        @Override
        public void onFailure(GetObjectRequest request,
                              ClientException clientException, ServiceException serviceException) {

            // Sets status 1, which also posts the error message and clears the ready flags.
            updateStatus(1);
            if (clientException != null) {
                // Client exception
                clientException.printStackTrace();
            }

            if (serviceException != null) {
                // Service exception
                serviceException.printStackTrace();
            }

            // Clearing the task lets a later startDownloads request the zip again.
            zipTask = null;
        }

        @Override
        public void onSuccess(GetObjectRequest request, GetObjectResult result) {
            // The archive and its unpack folder must both resolve inside cacheDir before anything
            // is written.
            if (!staysInCacheDir(zipFileName)) {
                updateStatus(1);
                zipTask = null;
                return;
            }
            try {
                File file = new File(cacheDir, zipFileName);
                OutputStream outputStream = new FileOutputStream(file);
                InputStream inputStream = result.getObjectContent();
                byte buffer[] = new byte[2048];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();

                // Kept false while unpacking so the half-extracted folder is not treated as ready.
                zipReady = false;
                // Unpacks into the name without its extension, for example "pack.zip" into "pack".
                // This matches what setZipObjectPath and deleteCachedFile look for.
                HoloUtils.unzipWithFallback(cacheDir + "/" + zipFileName,
                        cacheDir + "/" + zipFileName.substring(0, zipFileName.lastIndexOf(".")));
                HoloUtils.deleteRecursively(cacheDir + "/" + zipFileName);
                // Setting this flag and reading fileReady happen under the same lock that
                // fileCallback uses. The callback that finishes second therefore sees the other's
                // flag and is the only one to call updateReady.
                synchronized (GlassResourceManager.this) {
                    zipReady = true;

                    if (fileReady) updateReady(true);
                }
            } catch (Exception e) {
                e.printStackTrace();

                // Any write or unpack error reports status 1 and logs the user name, the page id
                // and the message.
                updateStatus(1);
                Logger.info("Zip", userName + "," + getPageId() + " " + e.getMessage());

                // Removes both the partial archive and any partial unpack folder, so
                // setZipObjectPath will not later find a folder and treat it as ready.
                HoloUtils.deleteRecursively(cacheDir + "/" + zipFileName);
                HoloUtils.deleteRecursively(cacheDir + "/" + zipFileName.substring(0, zipFileName.lastIndexOf(".")));
            }
            zipTask = null;
        }
    };

    /**
     * Handles the file object the same way zipCallback handles the zip, using fileName and
     * fileReady.
     */
    private OSSCompletedCallback<GetObjectRequest, GetObjectResult> fileCallback = new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
        @Override
        public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
            updateStatus(1);
            if (clientException != null) {
                // Client exception
                clientException.printStackTrace();
            }
            fileTask = null;
        }

        @Override
        public void onSuccess(GetObjectRequest request, GetObjectResult result) {
            // Rejects a name whose file or unpack folder would resolve outside cacheDir.
            if (!staysInCacheDir(fileName)) {
                updateStatus(1);
                fileTask = null;
                return;
            }
            try {
                File file = new File(cacheDir, fileName);
                OutputStream outputStream = new FileOutputStream(file);
                InputStream inputStream = result.getObjectContent();
                byte buffer[] = new byte[2048];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();

                // The unpacked folder takes the file name without its extension.
                HoloUtils.unzipWithFallback(cacheDir + "/" + fileName,
                        cacheDir + "/" + fileName.substring(0, fileName.lastIndexOf(".")));
                HoloUtils.deleteRecursively(cacheDir + "/" + fileName);

                // Mirrors zipCallback: whichever of the two completes last calls updateReady.
                synchronized (GlassResourceManager.this) {
                    fileReady = true;

                    if (zipReady) updateReady(true);
                }
            } catch (Exception e) {
                e.printStackTrace();

                updateStatus(1);
                Logger.info("Zip", userName + "," + getPageId() + " " + e.getMessage());

                // Cleans up the partial file and folder after a failure.
                HoloUtils.deleteRecursively(cacheDir + "/" + fileName);
                HoloUtils.deleteRecursively(cacheDir + "/" + fileName.substring(0, fileName.lastIndexOf(".")));
            }
            // Clearing the task lets startDownloads retry the file.
            fileTask = null;
        }
    };

    /**
     * Saves the object named by modelKey straight into cacheDir without unpacking it. It marks
     * modelReady and reports ready once the zip and the file are also present.
     */
    private OSSCompletedCallback<GetObjectRequest, GetObjectResult> modelCallback = new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
        @Override
        public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
            updateStatus(1);
            if (clientException != null) {
                // Client exception
                clientException.printStackTrace();
            }

            if (serviceException != null) {
                serviceException.printStackTrace();
            }
            modelTask = null;
        }

        @Override
        public void onSuccess(GetObjectRequest request, GetObjectResult result) {
            // The third element of the parsed modelKey is the local file name.
            String destCachePath = cacheDir + "/" + OssPathParser.parse(modelKey)[2];
            if (!isInsideDir(cacheDir, OssPathParser.parse(modelKey)[2])) {
                updateStatus(1);
                modelTask = null;
                return;
            }
            try {
                File file = new File(destCachePath);
                OutputStream outputStream = new FileOutputStream(file);
                InputStream inputStream = result.getObjectContent();
                byte buffer[] = new byte[2048];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();

                modelReady = true;

                if (zipReady && fileReady)
                    updateReady(true);
            } catch (Exception e) {
                e.printStackTrace();

                updateStatus(1);
                // Deletes the partly written model so setModelKey does not find it and report it
                // as cached.
                HoloUtils.deleteRecursively(destCachePath);
            }
            modelTask = null;
        }
    };

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Creates the shared instance on first use and marks it connected. It also clears firstRun, so
     * tryStart on this instance skips its cached-resources shortcut.
     */
    public static GlassResourceManager getInstance(Context context) {
        if (instance == null) {
            instance = new GlassResourceManager(context);
            instance.connected = true;
            instance.firstRun = false;
            instance.userName = "无";
        }
        return instance;
    }

    /**
     * Requests the object at photoKey, using the first two parsed parts as bucket and key, and
     * routes the result to loadPhotoCallback.
     */
    private void downloadModel() {
        OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(
                "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");
        GetObjectRequest loadRequest = new GetObjectRequest(
                OssPathParser.parse(photoKey)[0], OssPathParser.parse(photoKey)[1]);
        // Replaces ossClient, so startDownloads uses this client from then on.
        ossClient = new OSSClient(context, "http://oss-cn-beijing.aliyuncs.com/", credentialProvider);
        ossClient.asyncGetObject(loadRequest, loadPhotoCallback);
    }

    /**
     * Acts only when connected changes. On becoming connected it clears errorCode and posts what
     * 8738 with the glass id under "glassID". A change to false is silent.
     */
    private void updateReady(boolean status) {
        if (connected != status) {
            connected = status;
            if (connected) {
                errorCode = 0;
                if (getMessageHandler() != null) {
                    Message msg = new Message();
                    msg.what = 8738;
                    Bundle bundle = new Bundle();
                    bundle.putString("glassID", getGlassId());
                    msg.setData(bundle);
                    messageHandler.sendMessage(msg);
                }
            }
        }
        // Clears pending on every call, even when connected did not change.
        pending = false;
    }

    /**
     * Like downloadModel, but uses its own client and fallbackCallback, leaving ossClient
     * untouched.
     */
    private void downloadFallback() {
        OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(
                "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");
        GetObjectRequest loadRequest = new GetObjectRequest(
                OssPathParser.parse(photoKey)[0], OssPathParser.parse(photoKey)[1]);
        // Kept in a field so the client stays referenced while the request runs.
        fallbackClient = new OSSClient(context, "http://oss-cn-beijing.aliyuncs.com/", credentialProvider);
        fallbackClient.asyncGetObject(loadRequest, fallbackCallback);
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Expects currentPhoto to be set, which openPhoto does. It sends what 2 at once if the photo
     * file is already in its folder; otherwise it downloads it.
     */
    public void loadPhoto(Context context, Handler resultHandler) {
        this.context = context;
        this.resultHandler = resultHandler;

        String fileName = OssPathParser.parse(photoKey)[2];
        // Checks the photo's own folder, not cacheDir.
        boolean ready = HoloUtils.hasFileInDir(currentPhoto.getPath(), fileName);
        if (!ready)
            downloadModel();
        else {
            Message msg = new Message();
            msg.what = 2;
            resultHandler.sendMessage(msg);
        }
    }

    /**
     * Callback version of loadPhoto. It calls back at once when the file is present; otherwise it
     * fetches through downloadFallback.
     */
    public void loadPhotoWithCallback(Context context, CompleteCallback callback) {
        this.context = context;
        this.readyCallback = callback;

        String fileName = OssPathParser.parse(photoKey)[2];
        boolean ready = HoloUtils.hasFileInDir(currentPhoto.getPath(), fileName);
        if (!ready)
            downloadFallback();
        else {
            this.readyCallback.onComplete();
        }
    }

    /**
     * A null handler leaves the current one in place.
     */
    public void setMessageHandler(Handler handler) {
        if (handler != null) messageHandler = handler;
    }

    public void setPhoto(Photo photo) {
        this.currentPhoto = photo;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Does nothing unless folder and photoKey are both non-empty. A missing photo starts one
     * download, ignored if another is already running. A present photo is decoded into
     * currentPhoto's bitmap; this branch sends no message.
     */
    public void openPhoto(String folder, Context ctx, Handler resultHandler) {
        if (folder != null && !folder.isEmpty() && photoKey != null && !photoKey.isEmpty()) {
            boolean loaded = HoloUtils.hasFileInDir(folder, OssPathParser.parse(photoKey)[2]);
            if (!loaded) {
                // A call that arrives while a download is running is dropped.
                if (!loading) {
                    loading = true;
                    currentPhoto = new Photo();
                    currentPhoto.setDisplayName(OssPathParser.parse(photoKey)[2]);
                    currentPhoto.setPath(folder);
                    loadPhoto(ctx, resultHandler);
                }
            } else {
                currentPhoto = new Photo();
                currentPhoto.setDisplayName(OssPathParser.parse(photoKey)[2]);
                currentPhoto.setPath(folder);
                currentPhoto.setBitmap(HoloUtils.loadBitmapFromDir(currentPhoto.getPath(),
                        currentPhoto.getDisplayName()));

                // An unreadable file is deleted, and the recursive call then normally sees it
                // missing and downloads it again.
                if (currentPhoto.getBitmap() == null
                        && isInsideDir(currentPhoto.getPath(), currentPhoto.getDisplayName())) {
                    HoloUtils.deleteRecursively(currentPhoto.getPath() + "/" + currentPhoto.getDisplayName());
                    openPhoto(folder, ctx, resultHandler);
                }
            }
        }
    }

    /**
     * Same as openPhoto, but also calls the callback when the cached photo decodes. When the
     * download branch runs, the callback comes from fallbackCallback instead.
     */
    public void openPhotoWithCallback(String folder, Context ctx, CompleteCallback callback) {
        if (folder != null && !folder.isEmpty() && photoKey != null && !photoKey.isEmpty()) {
            boolean loaded = HoloUtils.hasFileInDir(folder, OssPathParser.parse(photoKey)[2]);
            if (!loaded) {
                if (!loading) {
                    loading = true;
                    currentPhoto = new Photo();
                    currentPhoto.setDisplayName(OssPathParser.parse(photoKey)[2]);
                    currentPhoto.setPath(folder);
                    loadPhotoWithCallback(ctx, callback);
                }
            } else {
                currentPhoto = new Photo();
                currentPhoto.setDisplayName(OssPathParser.parse(photoKey)[2]);
                currentPhoto.setPath(folder);
                currentPhoto.setBitmap(HoloUtils.loadBitmapFromDir(currentPhoto.getPath(),
                        currentPhoto.getDisplayName()));

                // A failed decode deletes the file and retries, so the callback is not invoked on
                // this pass.
                if (currentPhoto.getBitmap() == null
                        && isInsideDir(currentPhoto.getPath(), currentPhoto.getDisplayName())) {
                    HoloUtils.deleteRecursively(currentPhoto.getPath() + "/" + currentPhoto.getDisplayName());
                    openPhotoWithCallback(folder, ctx, callback);
                } else if (callback != null) callback.onComplete();
            }
        }
    }

    public String getObjectKey() {
        return objectKey;
    }

    /**
     * Acts only when the status changes. A positive status posts what 8739 with the glass id,
     * marks the manager disconnected, deletes the cached outputs of whichever parts were ready,
     * and clears both ready flags. A change to 0 only records the value.
     */
    public void updateStatus(int status) {
        if (errorCode != status) {
            errorCode = status;
            if (errorCode > 0 && messageHandler != null) {
                Message msg = new Message();
                msg.what = 8739;
                Bundle bundle = new Bundle();
                bundle.putString("glassID", getGlassId());
                msg.setData(bundle);
                messageHandler.sendMessage(msg);
                connected = false;
                if (fileReady)
                    deleteCachedFile(fileName);
                if (zipReady)
                    deleteCachedFile(zipFileName);
                zipReady = false;
                fileReady = false;
            }
        }

        // Clears pending on every call, so a failure ends the pending state.
        pending = false;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getGlassId() {
        return glassId;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    public String getUserName() {
        return userName;
    }

    public void setGlassId(String glassId) {
        this.glassId = glassId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    /**
     * Returns the local name from the third parsed part, or "" when the path does not parse into
     * exactly three parts.
     */
    public String getFileName() {
        String[] words = OssPathParser.parse(fileObjectPath);
        return words.length == 3 ? words[2] : "";
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getZipFileName() {
        String[] words = OssPathParser.parse(zipObjectPath);
        return words.length == 3 ? words[2] : "";
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getVersion() {
        return version;
    }

    public void setPhotoKey(String photoKey) {
        this.photoKey = photoKey;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Acts only on a changed key. It recomputes the model's local name and whether that file
     * already sits in cacheDir.
     */
    public void setModelKey(String modelKey) {
        if (!this.modelKey.equals(modelKey)) {
            this.modelKey = modelKey;
            modelFileName = OssPathParser.parse(this.modelKey)[2];
            modelReady = HoloUtils.hasFileInDir(cacheDir, modelFileName);
        }
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getCategory() {
        return category;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLabel() {
        return label;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getRemark() {
        return remark;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public Handler getMessageHandler() {
        return messageHandler;
    }

    public void setZipKey(String zipKey) {
        this.zipKey = zipKey;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setMediaKey(String mediaKey) {
        this.mediaKey = mediaKey;
    }

    /**
     * 0 means no error and 1 means a failure was reported through updateStatus.
     */
    public int getStatus() {
        return errorCode;
    }

    /**
     * Recomputes the local name only when the path changes, then checks the cache for the archive
     * or its unpack folder. For example "pack.zip" checks "pack.zip", then "pack".
     */
    public void setZipObjectPath(String zipObjectPath) {
        if (!this.zipObjectPath.equals(zipObjectPath)) {
            this.zipObjectPath = zipObjectPath;
            zipFileName = OssPathParser.parse(this.zipObjectPath)[2];
            zipReady = HoloUtils.hasFileInDir(cacheDir, zipFileName);
            if (!zipReady) {
                // the archive may already have been unpacked into a folder without extension
                int pos = zipFileName.lastIndexOf(".");
                if (pos > 0) {
                    String folder = zipFileName.substring(0, pos);
                    zipReady = HoloUtils.hasFileInDir(cacheDir, folder);
                }
            }
        }
    }

    /**
     * Returns the manager to its idle, not-ready state without posting a message.
     */
    public void reset() {
        // Must run before pending is cleared, because cancelDownloads cancels only while pending
        // is set.
        cancelDownloads();
        fileReady = false;
        zipReady = false;
        modelReady = false;
        pending = false;
        // Clears connected silently, then updateStatus(0) clears any error without a message, so a
        // later tryStart can start again.
        updateReady(false);
        updateStatus(0);
        setRetryCount(0);
    }

    /**
     * Same rule as setZipObjectPath: the file counts as cached if either the file or its
     * extension-less folder exists.
     */
    public void setFileObjectPath(String fileObjectPath) {
        if (!this.fileObjectPath.equals(fileObjectPath)) {
            this.fileObjectPath = fileObjectPath;
            fileName = OssPathParser.parse(this.fileObjectPath)[2];
            fileReady = HoloUtils.hasFileInDir(cacheDir, fileName);
            if (!fileReady) {
                int pos = fileName.lastIndexOf(".");
                if (pos > 0) {
                    String folder = fileName.substring(0, pos);
                    fileReady = HoloUtils.hasFileInDir(cacheDir, folder);
                }
            }
        }
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Ready means the zip and the file are both cached; the model is not checked. If either is
     * missing, updateReady(false) also clears connected and pending.
     */
    public boolean isReady() {
        if (!(fileReady && zipReady)) {
            updateReady(false);
            return false;
        } else {
            return true;
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Returns false and does nothing while an error is set or downloads are pending. Otherwise it
     * reports ready from the cache on the first run, starts downloads when not connected, or
     * returns true when already connected.
     */
    public boolean tryStart() {
        boolean status = false;

        if (getStatus() != 1 && !pending) {
            // When firstRun is set but the cache is incomplete, isReady has already cleared
            // connected, so the next branch starts the downloads.
            if (firstRun && isReady()) {
                updateReady(true);
                status = true;
                firstRun = false;
            } else if (!connected) {
                pending = true;
                firstRun = false;
                // Cleared directly, without updateStatus, so no message is posted.
                errorCode = 0;
                startDownloads();
            } else
                status = connected;
        }
        return status;
    }

    /**
     * Cancels in-flight requests only while pending is true.
     */
    public void cancelDownloads() {
        if (!pending == false) {
            if (zipTask != null) zipTask.cancel();
            if (fileTask != null) fileTask.cancel();
            if (modelTask != null) modelTask.cancel();
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Requests only parts that are not cached and have no request already running. The model is
     * not requested here.
     */
    public void startDownloads() {
        if (!zipReady) {
            // A non-null task means a request is still running; its callback nulls the field when
            // it ends.
            if (zipTask == null) {
                GetObjectRequest loadRequestZip = new GetObjectRequest(
                        OssPathParser.parse(zipObjectPath)[0], OssPathParser.parse(zipObjectPath)[1]);
                zipTask = ossClient.asyncGetObject(loadRequestZip, zipCallback);
            }
        }
        // The file part is handled independently, so both requests can run at once.
        if (!fileReady) {
            if (fileTask == null) {
                GetObjectRequest loadRequestFile = new GetObjectRequest(
                        OssPathParser.parse(fileObjectPath)[0], OssPathParser.parse(fileObjectPath)[1]);
                fileTask = ossClient.asyncGetObject(loadRequestFile, fileCallback);
            }
        }
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public Photo getPhoto() {
        return currentPhoto;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
