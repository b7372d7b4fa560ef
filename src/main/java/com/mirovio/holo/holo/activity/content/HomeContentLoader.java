/*
 * Supplies the home screen with banner and glasses-group data read from locally cached
 * configuration files, and refreshes those files from the server in the background. The two config
 * paths are read from shared preferences once, in the constructor. Every getter resolves its path
 * to a local file through ConfFileReader before parsing. The getters give items a placeholder
 * bitmap and start their photo loads with the shared handler. The refresh methods run AsyncTasks
 * whose onPostExecute passes the decoded Content.Value JSON to OssPathParser.updateConfig together
 * with the matching path and the handler. Each getter returns null when the local file is missing
 * or parsing yields nothing.
 */
package com.mirovio.holo.holo.activity.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.bean.Photo;
import com.mirovio.holo.holo.bean.PhotoDownloader;
import com.mirovio.holo.holo.bean.PhotoDownloader2;
import com.mirovio.holo.holo.bean.GlassResourceManager;
import com.mirovio.holo.holo.bean.LensInfo;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.ConfFileReader;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.OssPathParser;
import com.mirovio.holo.holo.helper.ResponseDecoder;

import java.util.ArrayList;
import java.util.List;

public class HomeContentLoader {

    /**
     * Read once in the constructor, so a later change to the stored preference is not seen by this
     * instance.
     */
    private String glassesPath;
    private String bannerPath;

    private Context context;
    private Handler handler;

    /**
     * Guards refreshGlasses against overlapping config downloads; it is cleared in onPostExecute,
     * which AsyncTask runs on the main thread.
     */
    private boolean loading;

    public HomeContentLoader(Context context, Handler handler) {
        loading = false;
        this.context = context;
        this.handler = handler;

        SharedPreferences preferences = this.context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        glassesPath = preferences.getString(AppConstants.KEY_GLASSES_CONFIG, null);
        bannerPath = preferences.getString(AppConstants.KEY_BANNER_CONFIG, null);
    }

    /**
     * Has no in-progress guard, so repeated calls start parallel downloads of the banner config.
     */
    public void refreshBanners() {
        BannerConfigTask bannerTask = new BannerConfigTask();
        bannerTask.execute();
    }

    public List<PhotoDownloader> getBanners() {
        List<PhotoDownloader> bannerPhotos = new ArrayList<>();

        String bannerFile = ConfFileReader.getLocalFilePath(bannerPath);
        if (bannerFile == null || bannerFile.isEmpty())
            return null;

        String bannerContent = ConfFileReader.readFile(bannerFile);
        List<PhotoDownloader> pbd = HoloJsonParser.parseResources(bannerContent);

        if (pbd == null || pbd.size() == 0)
            return null;

        for (int i = 0; i < pbd.size(); i++) {
            // Keeps only resources whose OSS directory equals "4"; if none match, an empty list
            // rather than null is returned.
            if ("4".equals(pbd.get(i).getOssDirectory())) {
                bannerPhotos.add(pbd.get(i));
            }
        }

        for (int i = 0; i < bannerPhotos.size(); i++) {
            bannerPhotos.get(i).setPhoto(new Photo());
            // A placeholder bitmap is set before loadPhoto is called with the banner config path
            // and the handler, so the list can be displayed right away.
            bannerPhotos.get(i).getPhoto().setBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_banner2_loading_pic));
            bannerPhotos.get(i).loadPhoto(bannerPath, context, handler);
        }

        return bannerPhotos;
    }

    public List<PhotoDownloader2> getGlasses() {
        String glassesFile = ConfFileReader.getLocalFilePath(glassesPath);
        if (glassesFile == null || glassesFile.isEmpty())
            return null;

        String glassesContent = ConfFileReader.readFile(glassesFile);
        // The object holding the Glasses key is found first, and its Glasses value is then read,
        // so the group parser receives only that value.
        String glasses = HoloJsonParser.findObjectWithKey(glassesContent, "Glasses");

        List<PhotoDownloader2> glassGroups = HoloJsonParser.parseGlassGroups(context, HoloJsonParser.getJsonString(glasses, "Glasses"));
        if (glassGroups == null || glassGroups.size() == 0)
            return null;

        for (int i = 0; i < glassGroups.size(); i++) {
            glassGroups.get(i).setPhoto(new Photo());
            glassGroups.get(i).getPhoto().setBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.shop_glasses_loading_pic));
            glassGroups.get(i).loadPhoto(glassesPath, context, handler);
        }

        // Get glasses icons, used to populate shops item list
        for (int i = 0; i < glassGroups.size(); i++) {
            PhotoDownloader2 group = glassGroups.get(i);
            // Groups without an item list are skipped; each item's icon is opened with the glasses
            // config path and the handler.
            List<GlassResourceManager> items = group.getItemList();
            if (items != null)
                for (int j = 0; j < items.size(); j++) {
                    items.get(j).openPhoto(glassesPath, context, handler);
                }
        }

        return glassGroups;
    }


    public void refreshGlasses() {
        // A call made while a download is running is ignored, and the caller gets no notice of
        // that.
        if (!loading) {
            loading = true;
            GlassesConfigTask glassesTask = new GlassesConfigTask();
            glassesTask.execute();
        }
    }

    public List<LensInfo> getCategoryItems(String category) {
        List<LensInfo> items = new ArrayList<>();

        String glassesFile = ConfFileReader.getLocalFilePath(glassesPath);
        if (glassesFile == null || glassesFile.isEmpty())
            return null;

        String glassesContent = ConfFileReader.readFile(glassesFile);
        // The category string is used directly as the JSON key, both to find the enclosing object
        // and to read its value.
        String glasses = HoloJsonParser.findObjectWithKey(glassesContent, category);

        items = HoloJsonParser.parseShops(HoloJsonParser.getJsonString(glasses, category));

        if (items == null || items.size() == 0)
            return null;

        return items;
    }

    private class BannerConfigTask extends AsyncTask<Void, Void, String> {
        private String url;

        public BannerConfigTask() {
            this.url = AppConstants.BASE_URL + AppConstants.BANNER_CONFIG_PATH;
        }

        protected String fetchResponse(Void... params) {
            // Runs on the AsyncTask worker thread and returns only the raw body; decoding is left
            // to onPostExecute.
            ApiClient.ApiResponse apiResponse = ApiClient.get(context, url);
            return ApiClient.readResponseBody(apiResponse);
        }

        protected void applyResult(String response) {
            super.onPostExecute(response);
            try {
                String decodedString = ResponseDecoder.decode(response);

                String content = HoloJsonParser.getJsonString(decodedString, "Content");
                String json = HoloJsonParser.getJsonString(content, "Value");

                // If decoding or parsing throws, updateConfig is not called and the failure is
                // only printed.
                OssPathParser.updateConfig(context, json, bannerPath, handler);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchResponse(params);
        }

        @Override
        protected void onPostExecute(String response) {
            applyResult(response);
        }
    }


    private class GlassesConfigTask extends AsyncTask<Void, Void, String> {
        private String url;

        public GlassesConfigTask() {
            this.url = AppConstants.BASE_URL + AppConstants.GLASSES_CONFIG_PATH;
        }

        protected String fetchResponse(Void... params) {
            // Runs on the worker thread; the body is decoded later, on the main thread, in
            // applyResult.
            ApiClient.ApiResponse apiResponse = ApiClient.get(context, url);
            return ApiClient.readResponseBody(apiResponse);
        }

        protected void applyResult(String response) {
            super.onPostExecute(response);
            try {
                String decodedString = ResponseDecoder.decode(response);

                String content = HoloJsonParser.getJsonString(decodedString, "Content");
                String json = HoloJsonParser.getJsonString(content, "Value");

                OssPathParser.updateConfig(context, json, glassesPath, handler);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Placed after the try so that the flag is reset even when the response could not be
            // processed; otherwise refreshGlasses would never start another task for this loader.
            loading = false;
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchResponse(params);
        }

        @Override
        protected void onPostExecute(String response) {
            applyResult(response);
        }

    }
}
