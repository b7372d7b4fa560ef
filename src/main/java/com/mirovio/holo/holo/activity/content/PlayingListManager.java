/*
 * Keeps the playing screen's label list and, for each label, a page-by-page list of content cards,
 * plus a separate share feed for the label whose number is "-1". Labels and contents are first
 * read from files in the app's private playing directory. They are then refreshed from the server
 * by LabelFetchTask and by one fetch thread per load request. labels and contentsByLabel are
 * parallel lists indexed by label position, and contentsByLabel must be sized by readCachedLabels
 * or by a label refresh before getContents or a content fetch touches a position. Fetch threads
 * merge new items into the in-memory lists, rewrite the label's cache file on page "1", and send
 * what 1 with the position and label number; a label refresh sends what 0, and loadContents skips
 * any position that loadingFlags marks as busy.
 */
package com.mirovio.holo.holo.activity.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.bean.PlayingLabelBean;
import com.mirovio.holo.holo.bean.PlayingShareBean;
import com.mirovio.holo.holo.bean.PlayingShareWrapper;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.ConfFileReader;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.ResponseDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class maintains the playing labels and their contents, provides data for display and fetches new data
 * from the server.
 */
public class PlayingListManager {

    /** There is one-one relationship between contents and labels */

    private Context context;

    /**
     * Indexes here match those of contentsByLabel; a position given to loadContents or getContents
     * is an index into this list.
     */
    private ArrayList<PlayingLabelBean> labels;
    /**
     * On a page-"1" fetch an entry is replaced by a new list and the old one is cleared, so lists
     * obtained earlier from getContents become empty.
     */
    private List<List<PlayingShareWrapper>> contentsByLabel;

    /**
     * Holds the share feed for the "-1" label only, apart from contentsByLabel; ShareFetchThread
     * either replaces it or extends it.
     */
    private List<PlayingShareBean> shares;

    private Handler handler;

    /**
     * Maps a label position to whether a fetch thread is running for it; every read and write
     * happens while synchronized on the map, because the fetch threads clear entries off the main
     * thread.
     */
    private HashMap<Integer, Boolean> loadingFlags;

    public PlayingListManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;

        this.labels = new ArrayList<>();
        this.contentsByLabel = new ArrayList<>();
        this.shares = new ArrayList<>();

        this.loadingFlags = new HashMap<>();
    }

    /**
     * A position that has never been loaded has no entry and counts as not loading.
     */
    private boolean isLoading(final int postion) {
        boolean loading = false;

        synchronized (loadingFlags) {
            if (loadingFlags.size() != 0 && loadingFlags.containsKey(postion)) {
                loading = loadingFlags.get(postion);
            }
        }

        return loading;
    }

    public ArrayList<PlayingLabelBean> getLabels() {
        return labels;
    }

    /**
     * Return the list of contents by a given position of label.
     */
    public List<PlayingShareWrapper> getContents(int position) {
        // Throws IndexOutOfBoundsException unless contentsByLabel has been sized to cover the
        // position; the entry is null if a fetch for an empty label parsed nothing.
        return contentsByLabel.get(position);
    }

    public List<PlayingShareWrapper> readCachedContents(String label) {
        List<PlayingShareWrapper> contentCards = new ArrayList<>();

        // getDir creates the private directory when it is absent, so the path is usable even on
        // first run.
        String playingDirectory = context.getDir(AppConstants.PLAYING_DIR, Context.MODE_PRIVATE).getAbsolutePath();

        if (label != null && !label.isEmpty()) {
            // A label with no cache file gets an empty one created and yields an empty list; a
            // null or empty label also yields an empty list, and the result is never null.
            if (!HoloUtils.hasFileInDir(playingDirectory, label)) {
                HoloUtils.createFileIfAbsent(playingDirectory, label);
            } else {
                String contentJson = ConfFileReader.readFile(playingDirectory + "/" + label);
                List<PlayingShareWrapper> contents = HoloJsonParser.parseShareCards(contentJson);

                if (contents != null && !contents.isEmpty())
                    contentCards.addAll(contents);
            }
        }

        return contentCards;
    }

    /**
     * Loads the share feed used by the "-1" label, with the POST parameters built in advance by
     * loadContents.
     */
    private class ShareFetchThread extends Thread {
        private int position;
        private String mode;

        private Map params;

        private String shareUrl;

        public ShareFetchThread(int pos, String pageModel, Map para) {
            shareUrl = AppConstants.BASE_URL + "share/?sns";

            position = pos;
            mode = pageModel;
            params = para;
        }

        @Override
        public void run() {
            String response = null;
            ApiClient.ApiResponse apiResponse = ApiClient.request(context, shareUrl, "POST", params);
            try {
                response = ResponseDecoder.decode(ApiClient.readResponseBody(apiResponse));
            } catch (Exception e) {
                e.printStackTrace();
            }

            String content = HoloJsonParser.getJsonString(response, "Content");

            Message area = null;

            String shareList = HoloJsonParser.getJsonString(content, "Shares");

            String contentPath;
            // Without a Shares value nothing in memory or on disk changes, but the what 1 message
            // below is still sent.
            if (shareList != null) {
                contentPath = context.getDir(AppConstants.PLAYING_DIR, Context.MODE_PRIVATE).getAbsolutePath() + "/" + labels.get(position).getName();

                //To remove duplicate during updating
                List<PlayingShareBean> shareBeanRes = HoloJsonParser.parsePlayingShares(shareList);
                // Each fetched share whose ID is already held copies its praised state and praise
                // count onto the held share and is then dropped; i-- rechecks the index shifted by
                // the removal. Example: held [A, B] and fetched [C, A] leave fetched [C], with A's
                // praise data updated.
                if (shares != null && shares.size() != 0 && shareBeanRes != null && shareBeanRes.size() != 0) {
                    for (int i = 0; i < shareBeanRes.size(); i++) {
                        for (int j = 0; j < shares.size() && shareBeanRes.size() != i; j++) {
                            if (shareBeanRes.get(i).getID().equals(shares.get(j).getID())) {
                                shares.get(j).setPraised(shareBeanRes.get(i).getPraised());//更新之前
                                shares.get(j).setPraiseCount(shareBeanRes.get(i).getPraiseCount());//更新之前
                                shareBeanRes.remove(i);
                                i--;
                                break;
                            }
                        }
                    }
                }

                // Page "1" is a refresh from the top: the raw Shares JSON becomes the label's
                // cache file, and the new shares are placed ahead of the held ones, giving [C, A,
                // B] in the example above.
                if ("1".equals(mode)) {
                    HoloUtils.deleteRecursively(contentPath);

                    HoloUtils.createFileIfAbsent(context.getDir(AppConstants.PLAYING_DIR, Context.MODE_PRIVATE).getAbsolutePath(), labels.get(position).getName());
                    HoloUtils.writeStringToFile(contentPath, shareList);
                    // The held items are copied into the new list before clear runs, and clear
                    // then empties the old list object that getShares may have handed out.
                    shareBeanRes.addAll(shares);
                    shares.clear();
                    shares = shareBeanRes;
                } else {
                    // Later pages append at the end, so held [A, B] plus fetched [C] give [A, B,
                    // C].
                    if (shareBeanRes != null)
                        shares.addAll(shareBeanRes);
                }


            }

            // Sent even when the request or the parsing failed, so the UI always hears back for
            // this position.
            area = new Message();
            area.what = 1;

            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            bundle.putString("labelno", labels.get(position).getLabelNo());
            area.setData(bundle);

            handler.sendMessage(area);

            synchronized (loadingFlags) {
                // Cleared only after the message is queued, which frees the position for the next
                // loadContents call.
                loadingFlags.put(position, false);
            }
        }
    }

    /**
     * A thread class that fetches new contents for one label.
     */
    private class ContentFetchThread extends Thread {
        private String contentUrl;
        private int position;
        private final String mode;

        /**
         * num is sent as the uid parameter, pageModel is the page index and the page size is fixed
         * at 10. Example: label number 7, page 2 and an empty uid give
         * "Content/?label=7&pi=2&ps=10&uid=" after BASE_URL.
         */
        public ContentFetchThread(int pos, String pageModel, String num) {
            this.contentUrl = AppConstants.BASE_URL + "Content/?label=" + labels.get(pos).getLabelNo()
                    + "&pi=" + pageModel + "&ps=10" + "&uid=" + num;

            this.position = pos;
            this.mode = pageModel;
        }

        @Override
        public void run() {
            String response = null;
            ApiClient.ApiResponse apiResponse = ApiClient.get(context, contentUrl);
            try {
                response = ResponseDecoder.decode(ApiClient.readResponseBody(apiResponse));
            } catch (Exception e) {
                e.printStackTrace();
            }

            Message area = null;

            String jsonString = HoloJsonParser.getJsonString(response, "Content");
            String contents = HoloJsonParser.getJsonString(jsonString, "Contents");

            String contentPath;
            if (contents != null) {
                contentPath = context.getDir(AppConstants.PLAYING_DIR, Context.MODE_PRIVATE).getAbsolutePath() + "/" + labels.get(position).getName();

                List<PlayingShareWrapper> shareWrappers = HoloJsonParser.parseShareCards(contents);


                // A label with no held cards takes the parsed list as it is, which may be null;
                // the cache file is not rewritten in this branch.
                if (contentsByLabel.get(position) == null || contentsByLabel.get(position).size() == 0) {
                    contentsByLabel.set(position, shareWrappers);
                } else {
                    if (contentsByLabel.get(position).size() != 0 && shareWrappers != null && shareWrappers.size() != 0) {
                        // Merge by card code: a fetched card is dropped when a held card has the
                        // same code and, for codes "1" and "2", the same share id. Code "1" also
                        // copies the praise state onto the held card, and code "3" is dropped
                        // whenever any held card has code "3". Setting j to the size ends the
                        // inner loop after a removal.
                        for (int i = 0; i < shareWrappers.size() && contentsByLabel.get(position).size() != 0; i++) {

                            for (int j = 0; j < contentsByLabel.get(position).size(); j++) {
                                if (shareWrappers != null && shareWrappers.size() != i && shareWrappers.get(i).getCode().equals(contentsByLabel.get(position).get(j).getCode())) {
                                    switch (shareWrappers.get(i).getCode()) {
                                        case "1":
                                            if (shareWrappers.get(i).getShareData().getId().equals(contentsByLabel.get(position).get(j).getShareData().getId())) {
                                                contentsByLabel.get(position).get(j).getShareData().setPraised(shareWrappers.get(i).getShareData().getPraised());
                                                contentsByLabel.get(position).get(j).getShareData().setPraiseCount(shareWrappers.get(i).getShareData().getPraiseCount());
                                                shareWrappers.remove(i);
                                                i--;
                                                j = contentsByLabel.get(position).size();
                                            }
                                            break;
                                        case "2":
                                            if (shareWrappers.get(i).getShareData().getId().equals(contentsByLabel.get(position).get(j).getShareData().getId())) {
                                                shareWrappers.remove(i);
                                                i--;
                                                j = contentsByLabel.get(position).size();
                                            }
                                            break;
                                        case "3":
                                            shareWrappers.remove(i);
                                            i--;
                                            j = contentsByLabel.get(position).size();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }

                    // Page "1" rewrites the cache file with the raw Contents JSON, puts the
                    // remaining new cards ahead of the held ones, and then clears the old list.
                    if ("1".equals(mode)) {

                        HoloUtils.deleteRecursively(contentPath);

                        HoloUtils.createFileIfAbsent(context.getDir(AppConstants.PLAYING_DIR, Context.MODE_PRIVATE).getAbsolutePath(), labels.get(position).getName());
                        HoloUtils.writeStringToFile(contentPath, contents);
                        if (shareWrappers != null)
                            shareWrappers.addAll(contentsByLabel.get(position));
                        contentsByLabel.get(position).clear();
                        contentsByLabel.set(position, shareWrappers);
                    } else {
                        // Later pages append the remaining new cards after the held ones.
                        if (shareWrappers != null)
                            contentsByLabel.get(position).addAll(shareWrappers);
                    }
                }
            }

            // Inform the main thread that the contents of this label have been retrieved.
            area = new Message();
            area.what = 1;

            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            bundle.putString("labelno", labels.get(position).getLabelNo());
            area.setData(bundle);

            handler.sendMessage(area);

            synchronized (loadingFlags) {
                loadingFlags.put(position, false);
            }
        }
    }

    /**
     * Loads a page of contents for the label at the given position, unless a load for it is already running.
     */
    public void loadContents(final int position, String pageModel, String num) {
        // A busy position is answered at once with the same what 1 message a finished fetch sends,
        // so the caller's refresh state still ends.
        if (isLoading(position)) {
            // don't start if there is running loading thread
            // tell main thread that this label has already been retrieved.
            Message area = new Message();
            area.what = 1;

            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            bundle.putString("labelno", labels.get(position).getLabelNo());
            area.setData(bundle);

            handler.sendMessage(area);
        } else {
            synchronized (loadingFlags) {
                loadingFlags.put(position, true);
            }

            String userId;

            // Signed-out users get an empty user id, which is still sent with the request.
            SharedPreferences preferences = context.getSharedPreferences(AppConstants.USER_PREFS, Context.MODE_PRIVATE);
            if (preferences.getBoolean(AppConstants.IS_LOGGED_IN, false)) {
                userId = WaoApplication.currentUser.getMobile();
            } else {
                userId = "";
            }

            // Reloading from the cache also resets contentsByLabel to one empty list per label; if
            // the labels file is missing, labels stays empty and the get below throws.
            if (labels == null || labels.size() == 0) {
                labels = readCachedLabels();
            }

            // Label number "-1" selects the share feed instead of the content endpoint, and there
            // num is sent as ShareId; regular labels receive the user id as uid and ignore num.
            if (!labels.get(position).getLabelNo().equals("-1")) {
                ContentFetchThread contentFetchThread = new ContentFetchThread(position, pageModel, userId);
                contentFetchThread.start();
            } else {
                Map params = new HashMap();
                params.put("PageIndex", pageModel);
                params.put("PageSize", "10");
                params.put("UserNumber", userId);
                params.put("Query", "1");
                // Type is "1" for the first page and "2" for any later page.
                params.put("Type", "1".equals(pageModel) ? "1" : "2");
                params.put("ShareId", num);
                ShareFetchThread shareFetchThread = new ShareFetchThread(position, pageModel, params);
                shareFetchThread.start();
            }
        }
    }

    /**
     * Returns a new list without assigning the labels field, and loadContents stores the result
     * itself. When the labels file is missing, it is created empty and contentsByLabel is left
     * unchanged.
     */
    public ArrayList<PlayingLabelBean> readCachedLabels() {

        ArrayList<PlayingLabelBean> labels = new ArrayList<>();

        String playingDirectory = context.getDir(AppConstants.PLAYING_DIR, Context.MODE_PRIVATE).getAbsolutePath();
        String labelFileName = AppConstants.PLAYING_LABELS_FILE;

        if (!HoloUtils.hasFileInDir(playingDirectory, labelFileName)) {
            HoloUtils.createFileIfAbsent(playingDirectory, labelFileName);
        } else {
            List<PlayingLabelBean> labelMaps = HoloJsonParser.parseLabels(ConfFileReader.readFile(playingDirectory + "/" + labelFileName));
            if (labelMaps != null && !labelMaps.isEmpty()) {
                labels.addAll(labelMaps);
            }

            // Resized here so that every parsed label has a matching empty content list at the
            // same index.
            contentsByLabel.clear();
            for (int i = 0; i < labels.size(); i++) {
                contentsByLabel.add(new ArrayList<PlayingShareWrapper>());
            }
        }

        return labels;
    }


    /**
     * Uses the same cache lookup as readCachedContents, but parses the file into PlayingShareBean
     * items, the form ShareFetchThread stores.
     */
    public List<PlayingShareBean> readCachedShares(String label) {
        List<PlayingShareBean> contentCards = new ArrayList<>();

        String playingDirectory = context.getDir(AppConstants.PLAYING_DIR, Context.MODE_PRIVATE).getAbsolutePath();

        if (label != null && !label.isEmpty()) {
            if (!HoloUtils.hasFileInDir(playingDirectory, label)) {
                HoloUtils.createFileIfAbsent(playingDirectory, label);
            } else {
                String contentJson = ConfFileReader.readFile(playingDirectory + "/" + label);
                List<PlayingShareBean> contents = HoloJsonParser.parsePlayingShares(contentJson);

                if (contents != null && !contents.isEmpty())
                    contentCards.addAll(contents);
            }
        }

        return contentCards;
    }

    /**
     * Fetches the label list from the server and caches it locally.
     */
    private class LabelFetchTask extends AsyncTask<Void, Void, Void> {
        private String labelsUrl;

        public LabelFetchTask() {
            this.labelsUrl = AppConstants.BASE_URL + AppConstants.PLAYING_LABELS_PATH;
        }

        protected Void fetchLabels(Void... params) {
            String response = null;
            ApiClient.ApiResponse apiResponse = ApiClient.get(context, labelsUrl);
            try {
                response = ResponseDecoder.decode(ApiClient.readResponseBody(apiResponse));
            } catch (Exception e) {
                e.printStackTrace();
            }

            String jsonString = HoloJsonParser.getJsonString(response, "Content");


            String labelsJsonString = HoloJsonParser.getJsonString(jsonString, "Labels");
            String localFilePath = context.getDir(AppConstants.PLAYING_DIR, Context.MODE_PRIVATE).getAbsolutePath() + "/" + AppConstants.PLAYING_LABELS_FILE;
            String labelContent = ConfFileReader.readFile(localFilePath);
            if (labelsJsonString != null && !labelsJsonString.isEmpty()) {
                // The cache file is rewritten only when the fetched Labels JSON differs from what
                // is stored, so an unchanged label set causes no disk write.
                if (!labelContent.equals(labelsJsonString)) {
                    HoloUtils.deleteRecursively(localFilePath);
                    HoloUtils.createFileIfAbsent(context.getDir(AppConstants.PLAYING_DIR, Context.MODE_PRIVATE).getAbsolutePath(), AppConstants.PLAYING_LABELS_FILE);
                    HoloUtils.writeStringToFile(localFilePath, labelsJsonString);
                }
            }

            // Parsing happens on the worker thread, while the shared lists are touched only inside
            // the posted runnable.
            final List<PlayingLabelBean> labelList = HoloJsonParser.parseLabels(labelsJsonString);
            if (labelList != null && !labelList.isEmpty()) {
                // The UI reads these lists, so they are replaced on the main thread, before
                // message 0 arrives there.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        labels.clear();
                        labels.addAll(labelList);
                        // A successful refresh drops the held contents of every label, including
                        // labels whose number did not change.
                        contentsByLabel.clear();
                        for (int i = 0; i < labels.size(); i++) {
                            contentsByLabel.add(new ArrayList<PlayingShareWrapper>());
                        }
                    }
                });
            }

            // Sent whether or not the fetch succeeded, so the caller always learns that the
            // refresh ended.
            Message area = new Message();
            area.what = 0;
            handler.sendMessage(area);

            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return fetchLabels(params);
        }
    }

    /**
     * Each call starts a new task, and nothing prevents two refreshes from overlapping.
     */
    public void refreshLabels() {
        LabelFetchTask labelFetchTask = new LabelFetchTask();
        labelFetchTask.execute();
    }

    /**
     * Returns the live list; a page-"1" share fetch swaps in a new list and empties this one, so
     * callers should fetch it again after each what 1 message.
     */
    public List<PlayingShareBean> getShares() {
        return shares;
    }


}
