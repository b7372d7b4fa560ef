/*
 * Holds the glasses categories as a process-wide singleton. reloadModels runs a background task
 * that first restores the list from the file name cached in data.txt. It then asks the server for
 * the current list URL and records the file's name in data.txt. On the main thread, the task
 * either loads the local copy or downloads it to a .tmp file, renames it, and loads it.
 * loadModelFolder replaces the shared models list, sets dataReady and notifies the listener, so
 * the list is changed only on the main thread.
 */
package com.mirovio.holo.holo.TabOfGlasses.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.mirovio.holo.holo.Logger;
import com.mirovio.holo.holo.bean.FileListLoader;
import com.mirovio.holo.holo.bean.GlassResourceManager;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.OssPathParser;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.helper.callback.CancelCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlassesModelManager {
    /**
     * Created on the first call to getInstance.
     */
    private static GlassesModelManager instance;
    private CancelCallback listener;
    private List<FileListLoader> models;
    private String currentFolder;
    private int selectedIndex;
    public boolean dataReady;

    /**
     * Static and replaced on every getInstance call by the latest caller's context. The sync task
     * and loadModelFolder both use it.
     */
    private static Context appContext;

    private GlassesModelManager() {
        dataReady = false;
        currentFolder = "";
        // -1 means that no model has been selected yet.
        selectedIndex = -1;
        models = new ArrayList<>();
    }

    public static GlassesModelManager getInstance(Context parentContext) {
        appContext = parentContext;
        if (instance == null) {
            instance = new GlassesModelManager();
        }
        return instance;
    }

    private void loadModelFolder(String localDir, String folderName) {
        // Loading the same folder twice is a no-op. currentFolder changes only when the file
        // exists locally. Runs on the main thread only.
        if (currentFolder.equals(folderName)) return;
        if (HoloUtils.hasFileInDir(localDir, folderName)) {
            currentFolder = folderName;
            new ArrayList<FileListLoader>();
            // Parses the text of localDir/folderName into one loader per category.
            List<FileListLoader> holder = HoloJsonParser.parseGlassCategories(appContext,
                    HoloUtils.readFileToString(new File(localDir + "/" + folderName).getAbsolutePath()));
            // Clears and refills the same list, so a reference taken earlier from getModels sees
            // the new contents.
            models.clear();
            models.addAll(holder);
            for (int i = 0; i < models.size(); i++) {
                // Each model gets load(0) here, while selectModel later calls load(1) for the
                // chosen model only.
                models.get(i).load(0);
            }
            dataReady = true;
            if (listener != null)
                listener.onCancel();
        }
    }

    /**
     * Returns null for an index outside the list, including -1.
     */
    public String getModelName(int index) {
        if (index < 0 || index >= models.size())
            return null;
        return models.get(index).getDirectory();
    }

    public List<FileListLoader> getModels() {
        return models;
    }


    /**
     * Calls reset on every glass in every category; an empty list does nothing.
     */
    public void releaseTextures() {
        if (models.size() > 0) {
            for (int i = 0; i < models.size(); i++) {
                for (int j = 0; j < models.get(i).getGlassesList().size(); j++) {
                    GlassResourceManager glass = models.get(i).getGlassesList().get(j);
                    glass.reset();
                }
            }
        }
    }

    public void selectModel(int index) {
        // selectedIndex is stored before the range check. Example: with 3 models, selectModel(5)
        // stores 5 and returns, and a second selectModel(5) returns at the first check.
        if (index == selectedIndex) return;
        selectedIndex = index;
        if (index < 0 || index >= models.size())
            return;
        FileListLoader model = models.get(index);

        models.get(index).load(1);
    }

    public void reloadModels() {
        // Each call starts a new task, so several syncs can run at once.
        new ModelSyncTask().execute();
    }


    private class ModelSyncTask extends AsyncTask<Void, Boolean, Void> {
        /**
         * These fields are filled in doInBackground and then read in onPostExecute and in the
         * download callbacks.
         */
        OSSCompletedCallback downloadTask;
        String localDir = null;
        String fileName = null;
        String url = null;

        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences sharePref = appContext.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
            // localDir is null when the preference is missing. new File(null, "data.txt") then
            // resolves to a relative path.
            localDir = sharePref.getString(AppConstants.KEY_MODEL_DIR, null);
            // The cache is read only while the list is still empty.
            if (models.size() == 0) {
                // data.txt 中保存上次下载的模型文件名
                File file = new File(localDir, "data.txt");
                if (file.exists()) {
                    StringBuffer strbuf = new StringBuffer();
                    FileInputStream fs;
                    // Reads one byte at a time and casts each to a char, so only single-byte names
                    // come back unchanged. An IOException is ignored, and the request below still
                    // runs.
                    try {
                        fs = new FileInputStream(file);
                        int b;
                        while ((b = fs.read()) != -1) {
                            strbuf.append((char) b);
                        }
                        fs.close();
                        // The models list is read by the UI, so it is refilled on the main thread.
                        final String cachedFolder = strbuf.toString();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadModelFolder(localDir, cachedFolder);
                            }
                        });
                    } catch (IOException E) {
                    }
                }
            }

            Map<String, String> reqParams = new HashMap<>();
            reqParams.put("UserNumber", "0");
            ApiClient.ApiResponse response = ApiClient.request(appContext, AppConstants.BASE_URL + AppConstants.GLASSES_DATA_URL_PATH, "POST", reqParams);
            String r = null;
            try
            {
                // Any exception leaves r null. url then stays null, and onPostExecute schedules a
                // retry.
                r = ResponseDecoder.decode(ApiClient.readResponseBody(response));
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            if (r != null && r.length() > 0) {
                // Takes the Content value from the response and then its Value, which holds the
                // list URL.
                r = HoloJsonParser.getJsonString(r, "Content");
                r = HoloJsonParser.getJsonString(r, "Value");
                Logger.debug("url",r);
                this.url = r;
                // The file name is the text after the last slash, so "a/b/list.json" gives
                // "list.json".
                fileName = this.url.substring(url.lastIndexOf("/") + 1, url.length());
                File file = new File(localDir, "data.txt");
                // deleteOnExit registers the file for removal when the VM exits. createNewFile
                // returns false when data.txt already exists, and its content is then left as it
                // is.
                file.deleteOnExit();
                try {
                    if (file.createNewFile()) {
                        RandomAccessFile raf = new RandomAccessFile(file, "rwd");
                        // The file was just created empty, so writing starts at offset 0; "rwd"
                        // mode writes the content synchronously to the device.
                        raf.seek(file.length());
                        byte[] buf = fileName.getBytes();
                        raf.write(buf);
                        raf.close();
                    }
                } catch (IOException E) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Without a URL a new sync task starts 5 s later, until the server returns one.
            if (url == null || url.length() == 0) {
                // new Handler() binds to the current thread's looper; onPostExecute runs on the
                // main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadModels();
                    }
                }, 5000);
                return;
            }
            // If the file named by the server already exists locally, it is loaded without a
            // download.
            if (HoloUtils.hasFileInDir(localDir, fileName)) {
                loadModelFolder(localDir, fileName);
            } else {
                downloadTask = new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                    @Override
                    public void onSuccess(GetObjectRequest getObjectRequest, GetObjectResult getObjectResult) {
                        try {
                            // Copies the object in 2048-byte chunks into the .tmp file, and both
                            // streams are closed even when a read or write throws.
                            File output = new File(localDir + "/" + fileName + ".tmp");
                            OutputStream out = new FileOutputStream(output);
                            InputStream input = getObjectResult.getObjectContent();
                            byte[] buf = new byte[2048];
                            try {
                                while (true) {
                                    int length = input.read(buf);
                                    if (length == -1) break;
                                    out.write(buf, 0, length);
                                }
                            } finally {
                                out.close();
                                input.close();
                            }
                            // Renamed only when complete, so a cut-off download is never taken for the list.
                            output.renameTo(new File(localDir + "/" + fileName));
                            // Loading is posted to the main thread, where loadModelFolder changes
                            // the models list.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    loadModelFolder(localDir, fileName);
                                }
                            });
                        } catch (Exception E) {
                            // A failed copy is only printed, with no retry and no toast.
                            E.printStackTrace();
                        }
                    }

                    // Client and service errors each show their own toast, so both can appear for
                    // one failure, and no retry is scheduled.
                    @Override
                    public void onFailure(GetObjectRequest getObjectRequest, ClientException clientException, ServiceException serviceException) {
                        // 请求异常
                        if (clientException != null) {
                            // 本地异常如网络异常等
                            clientException.printStackTrace();
                            HoloUtils.showToast(appContext, "网络异常，稍候重试");
                        }
                        if (serviceException != null) {


                            HoloUtils.showToast(appContext, "服务器繁忙，稍候重试");
                        }
                    }
                };
                // The result arrives later through downloadTask's onSuccess or onFailure.
                OssPathParser.downloadObject(appContext, url, downloadTask);
            }

        }
    }
}
