/*
 * Keeps one shared list of glasses groups that is parsed from a JSON file in a per-user data
 * directory, and keeps that file in step with a server. reload runs a background task that first
 * shows the last cached file if the list is empty, then asks the API for a storage path. The file
 * at that path is read from disk if present, or else fetched from object storage into a temporary
 * file and renamed. Parsing and list updates go through loadItems on the main thread, which then
 * notifies the static listener. getInstance must be called first, because it sets the context and
 * data directory that every other method reads.
 */
package com.mirovio.holo.holo.TabOfGlasses.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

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
import com.mirovio.holo.holo.bean.GlassesMirrorModel;
import com.mirovio.holo.holo.bean.MirrorImages;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.OssPathParser;
import com.mirovio.holo.holo.helper.ResponseDecoder;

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

public class TabDataLoader {
    private static TabDataLoader instance;
    /**
     * Static and replaced on each getInstance call, so the most recent caller's context is used
     * for toasts, parsing and the storage client.
     */
    private static Context context;
    /**
     * Re-read from shared preferences under the token key on each getInstance call; it is null
     * when no value is stored.
     */
    private static String dataDir = null;
    private OSSCompletedCallback getCallback;
    /**
     * Static, so one listener is shared by every caller and is notified after each successful
     * loadItems.
     */
    public static DataListener listener = null;
    private List<GlassesMirrorModel> items;
    /**
     * Name of the file whose contents are in items; loadItems skips a file with this name, so
     * loading the same file twice neither reparses nor notifies.
     */
    private String currentKey = "";
    private OSSAsyncTask ossTask;
    private OSSCredentialProvider credentials = new OSSPlainTextAKSKCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");
    private OSS ossClient = null;

    private TabDataLoader() {
        items = new ArrayList<GlassesMirrorModel>();
    }

    public static TabDataLoader getInstance(Context ctx) {
        context = ctx;
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, android.content.Context.MODE_PRIVATE);
        dataDir = prefs.getString(AppConstants.TOKEN_KEY, null);

        if (instance == null) {
            instance = new TabDataLoader();
        }
        return instance;
    }

    public interface DataListener {
        void onDataLoaded();
    }

    public static void setListener(DataListener dataListener) {
        listener = dataListener;
    }

    /**
     * Does nothing unless the name differs from currentKey and the file exists in dir. Each group
     * with a description gets its image list parsed from that description, then the list is
     * replaced and the listener is called. A missing file leaves items and currentKey unchanged.
     */
    private void loadItems(String dir, String filename) {
        if (!currentKey.equals(filename) && HoloUtils.hasFileInDir(dir, filename)) {
            currentKey = filename;
            String json = HoloUtils.readFileToString(dir + "/" + filename);
            List<GlassesMirrorModel> tmpItems = HoloJsonParser.parseImageGroups(json);
            for (int i = 0; i < tmpItems.size(); i++) {
                if (tmpItems.get(i).getDescription() != null) {
                    tmpItems.get(i).setMirrorModels(HoloJsonParser.parseBannerList(context, tmpItems.get(i).getDescription()));
                }
            }
            setItems(tmpItems);
            if (listener != null)
                listener.onDataLoaded();
        }
    }

    /**
     * Clears and refills in place rather than assigning a new list, so a list already returned by
     * getItems sees the new contents; a null list leaves items empty.
     */
    private void setItems(List<GlassesMirrorModel> list) {
        items.clear();
        if (list != null)
            items.addAll(list);
    }

    public List<GlassesMirrorModel> getItems() {
        return items;
    }

    /**
     * Returns null for an index outside 0 to size minus 1 or for a null entry; for example, with 3
     * items, index 3 gives null.
     */
    public List<MirrorImages> getItemDetails(int index) {
        if (index < 0 || index >= items.size() || items.get(index) == null) {
            return null;
        }
        return items.get(index).getMirrorModels();
    }

    /**
     * The key is split into parts: parts 0 and 1 become the request's bucket and object key, and
     * part 2 becomes the local file name. A new client and callback are built on each call.
     */
    public void downloadData(final String key) {
        ossClient = new OSSClient(context, "http://oss-cn-beijing.aliyuncs.com/", credentials);
        getCallback = new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // Failures only show a toast; items stay as they were and no new download is
                // started from here.
                if (clientExcepion != null) {
                    clientExcepion.printStackTrace();
                    HoloUtils.showToast(context, "网络异常，稍候重试");
                }
                if (serviceException != null) {
                    HoloUtils.showToast(context, "服务器繁忙，稍候重试");
                }
            }

            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                try {
                    // The stream is copied in 2048-byte chunks into a file named after part 2 of
                    // the key plus a .tmp suffix.
                    final String filename = OssPathParser.split(key)[2];
                    File tmpFile = new File(dataDir + "/" + filename + ".tmp");
                    OutputStream outputstream = new FileOutputStream(tmpFile);
                    InputStream inputstream = result.getObjectContent();
                    try {
                        byte[] buffer = new byte[2048];
                        int count = 0;
                        while ((count = inputstream.read(buffer)) != -1) {
                            outputstream.write(buffer, 0, count);
                        }
                    } finally {
                        outputstream.close();
                        inputstream.close();
                    }
                    // Renamed only when complete, so a cut-off download is never taken for the data.
                    tmpFile.renameTo(new File(dataDir + "/" + filename));

                    // data.txt holds the name of the downloaded file, so the next reload with an
                    // empty list can show it before the server answers.
                    File timeFile = new File(dataDir, "data.txt"); // 记录最近下载的数据文件名
                    timeFile.deleteOnExit();
                    try {
                        // createNewFile returns false when data.txt already exists, and in that
                        // case nothing is written here.
                        if (timeFile.createNewFile()) { // 创建文件成功:创建文件成功后写入内容到文件尾
                            RandomAccessFile raf = new RandomAccessFile(timeFile,
                                    "rwd");
                            raf.seek(timeFile.length());
                            raf.write(filename.getBytes()); // 将字节写入文件
                            raf.close(); // 关闭随机访问文件流
                        }
                    } catch (IOException e) {
                    }

                    // The items list is read by the UI, so it is refilled on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loadItems(dataDir, filename);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        GetObjectRequest getRequest = new GetObjectRequest(OssPathParser.split(key)[0], OssPathParser.split(key)[1]);
        ossTask = ossClient.asyncGetObject(getRequest, getCallback);
    }

    public String getItemName(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.get(index).getName();
    }

    public boolean hasItems() {
        return items.size() > 0;
    }


    /**
     * Each call starts a new task; onPostExecute calls it again when the server gives no path.
     */
    public void reload() {
        new LoadDataTask().execute();
    }

    private class LoadDataTask extends AsyncTask<Void, Void, String> {
        String result = null;

        @Override
        protected String doInBackground(Void... params) {
            // Only runs while nothing is loaded: the stored name is read one byte at a time as
            // characters and posted to loadItems on the main thread.
            if (items.size() == 0) {
                File fromFile = new File(dataDir, "data.txt");
                if (fromFile.exists()) {
                    StringBuffer sbB = new StringBuffer();
                    try {
                        FileInputStream input = new FileInputStream(fromFile);
                        int content = 0;
                        while ((content = input.read()) != -1) {
                            sbB.append((char) content);
                        }
                        input.close();
                        final String cachedName = sbB.toString();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadItems(dataDir, cachedName);
                            }
                        });
                    } catch (IOException ioe) {
                    }
                }
            }
            Map<String, String> params2 = new HashMap<>();
            // The request is a GET with UserNumber set to 0.
            params2.put("UserNumber", "0");
            ApiClient.ApiResponse response = ApiClient.request(context, AppConstants.API_HOST + AppConstants.API_PATH_DATA_SOURCE,
                    "GET", params2);
            try {
                String body = ApiClient.readResponseBody(response);
                result = ResponseDecoder.decode(body);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The storage path is the Value field inside the Content object of the decoded body;
            // if reading or decoding threw, result is still null here.
            result = HoloJsonParser.getJsonString(result, "Content");
            result = HoloJsonParser.getJsonString(result, "Value");
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Without a value a new load starts 5 s later, until the server returns one.
            if (result == null || result.length() == 0) {
                // new Handler() binds to the thread that runs onPostExecute, which is the main
                // thread, so reload is called there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reload();
                    }
                }, 5000);
            } else {
                // Part 2 of the path is the file name: a file already on disk is parsed directly,
                // while a missing one is downloaded first, and downloadData then calls loadItems.
                String filename = OssPathParser.split(result)[2];
                if (HoloUtils.hasFileInDir(dataDir, filename)) {
                    loadItems(dataDir, filename);
                } else {
                    downloadData(result);
                }
            }
        }
    }
}
