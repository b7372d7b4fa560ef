/*
 * Fetches a list of glasses from the server for a shop, a category or a keyword search, and
 * reports progress to the caller through a Handler. loadGlasses builds the POST parameters and
 * starts a GlassesFetchThread. That thread posts them to the search or filter endpoint, unwraps
 * the Content and Glasses JSON fields, and stores the parsed list in the outer glasses field. The
 * handler gets what 1 once that list is stored, what 2 once every glass has reported its photo as
 * opened, and what 0 if decoding or parsing throws. Callers should read getGlasses after message
 * 1, because the field is replaced by a new list rather than filled in place.
 */
package com.mirovio.holo.holo.activity.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.bean.GlassResourceManager;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.helper.callback.CompleteCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class loads glass resource manager list from server according to category/shop/search keywords.
 */
public class GlassesLoader {

    /**
     * Every send uses this without a null check, so the constructor must be given a real handler.
     */
    private Handler handler = null;
    /**
     * Starts empty and is replaced whole by each successful fetch; it is never cleared or appended
     * to.
     */
    private List<GlassResourceManager> glasses;

    public GlassesLoader(Handler handler) {
        this.handler = handler;
        this.glasses = new ArrayList<>();
    }

    public List<GlassResourceManager> getGlasses() {
        return glasses;
    }

    /**
     * This is an inner class, so assigning the fetched list reaches the enclosing loader's glasses
     * field.
     */
    public class GlassesFetchThread extends Thread {

        private final String url;
        private final Map params;
        /**
         * Counts the photo callbacks for the current batch and is reset to 0 when it reaches the
         * list size, so message 2 fires once per batch.
         */
        private int finishedCount = 0;
        private final Context context;

        /**
         * The flag only picks the endpoint: true uses the search path and false the filter path;
         * the Filter format itself is chosen by loadGlasses.
         */
        public GlassesFetchThread(Context context, boolean hasSearchKeyword, Map params) {
            this.context = context;
            this.params = params;
            if (hasSearchKeyword) {
                url = AppConstants.BASE_URL + AppConstants.GLASSES_SEARCH_PATH;
            } else {
                url = AppConstants.BASE_URL + AppConstants.GLASSES_FILTER_PATH;
            }
        }

        @Override
        public void run() {
            // With null params nothing is requested and no message is sent; loadGlasses always
            // passes a map.
            if (params != null) {
                ApiClient.ApiResponse apiResponse = ApiClient.request(context, url, "POST", params);
                String response = ApiClient.readResponseBody(apiResponse);

                try {
                    // The whole response is decoded first and only its Content field is kept;
                    // Glasses is then read from inside that.
                    String decodedString = HoloJsonParser.getJsonString(ResponseDecoder.decode(response), "Content");

                    String glassesArray = HoloJsonParser.getJsonString(decodedString, "Glasses");

                    //Get new glasses from JSON
                    final List<GlassResourceManager> fetchedGlasses = HoloJsonParser.parseGlassBriefs(context, glassesArray);
                    glasses = fetchedGlasses;

                    Message msg = new Message();
                    msg.what = 1;
                    // Sent before any photo is loaded, so the list can already be shown while the
                    // photos are still pending.
                    handler.sendMessage(msg);

                    // Load the photos in the background; message 2 tells the main thread when all are done.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SharedPreferences preferences = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
                            String sign = preferences.getString(AppConstants.KEY_SIGN, null);
                            // A null or empty result starts no photo loads, so no message 2
                            // follows it.
                            if (fetchedGlasses != null && fetchedGlasses.size() != 0) {
                                for (int i = 0; i < fetchedGlasses.size(); i++) {
                                    fetchedGlasses.get(i).openPhotoWithCallback(sign, context, new CompleteCallback() {
                                        @Override
                                        public void onComplete() {
                                            finishedCount++;

                                            // Example: with 3 glasses, the third callback brings
                                            // the count to 3, sends message 2 and resets the count
                                            // to 0.
                                            if (finishedCount >= fetchedGlasses.size()) {
                                                finishedCount = 0;

                                                //tell main thread
                                                Message msg = new Message();
                                                msg.what = 2;
                                                handler.sendMessage(msg);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }).start();

                } catch (Exception e) {
                    e.printStackTrace();

                    //inform client of data refreshing
                    Message msg = new Message();
                    // Reports what 0 for any exception thrown while decoding, parsing or starting
                    // the photo thread; failures inside the photo thread itself are not caught
                    // here.
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            }

        }
    }


    /**
     * Builds the request parameters and starts the glasses fetch thread for the query.
     */
    public void loadGlasses(Context context, boolean isSearch, boolean isShop, String searchKeyword, int category) {

        List<GlassResourceManager> glasses = new ArrayList<>();

        SharedPreferences preferences = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        String sign = preferences.getString(AppConstants.KEY_SIGN, null);
        Map params = new HashMap();
        if (!isSearch) {
            if (isShop) {
                // Example: category 2 and keyword "abc" give Filter "page:2-shopabc", because the
                // keyword is appended with no separator.
                params.put("Filter", "page:" + category + "-shop" + searchKeyword);
            } else {
                params.put("Filter", "page:" + category + "-category" + searchKeyword);
            }
        } else {
            // Search queries drop the page prefix, so category 3 and keyword "red" give "3-red".
            params.put("Filter", category + "-" + searchKeyword);
        }

        // WaoApplication.currentUser must be set before this call, or this line throws before any
        // thread starts.
        params.put("UserNumber", WaoApplication.currentUser.getMobile());

        GlassesFetchThread thread = new GlassesFetchThread(context, isSearch, params);
        thread.start();
    }

}
