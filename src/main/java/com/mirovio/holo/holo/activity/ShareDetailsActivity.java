/*
 * Shows one share and its comment thread in a pull-to-refresh list, and lets the user comment,
 * reply to a comment, delete their own comment or share, or report someone else's share. onCreate
 * takes the share from the static ShareData.playingShare and the user from
 * WaoApplication.currentUser, builds the adapter and views, wires listeners and dialogs, and then
 * starts loadShare. Four AsyncTask inner classes send one parameter map through ApiClient, decode
 * the body with ResponseDecoder, read fields with HoloJsonParser, and update the adapter, dialogs
 * and toasts on the UI thread. The shareDeleted flag, once set by LoadShareTask, makes every click
 * and refresh handler show a toast instead of acting. commentIndex, replyToNumber and replyText
 * carry the tapped comment from the list click to the delete sheet or the next send.
 */
package com.mirovio.holo.holo.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.activity.adapter.SharePlayingAdapter;
import com.mirovio.holo.holo.activity.Callbacks.StringCallback;
import com.mirovio.holo.holo.bean.DetailInfo;
import com.mirovio.holo.holo.bean.PlayingShareBean;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.helper.ShareData;
import com.mirovio.holo.holo.helper.callback.TextCallback;
import com.mirovio.holo.holo.helper.share.ShareHelper;
import com.mirovio.holo.holo.view.ReportDialog;
import com.mirovio.holo.holo.view.TryChooseDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands itself to the adapter as productListener and to FitActivity.startFit as the
 * StringCallback. onResult keeps the TryChooseDialog that startFit returns, and the permission
 * results are later routed into that dialog.
 */
public class ShareDetailsActivity extends SearchGlassesActivity implements StringCallback {

    /**
     * Sends a PUT to the comment path and returns the decoded "Code" field. onPostExecute ignores
     * that code: it always closes the delete sheet and reloads the comments.
     */
    private class DeleteCommentTask extends AsyncTask<Map<String, String>, Integer, String> {

        private final Context context;
        private final String url;

        public DeleteCommentTask(Context c) {
            context = c;
            url = AppConstants.SERVER_URL + AppConstants.COMMENT_PATH;
        }

        @Override
        protected String doInBackground(Map<String, String>... maps) {
            // Only the first map is read; every caller here passes exactly one.
            ApiClient.ApiResponse response = ApiClient.request(context, url, "PUT", maps[0]);
            String encodedContent = null;
            try {
                // If reading or decoding throws, encodedContent stays null and that null is what
                // goes to getJsonString below.
                encodedContent = ResponseDecoder.decode(ApiClient.readResponseBody(response));
            } catch (Exception e) {
                e.printStackTrace();
            }

            String code = HoloJsonParser.getJsonString(encodedContent, "Code");

            return code;
        }

        @Override
        protected void onPostExecute(String code) {
            super.onPostExecute(code);
            // The sheet is closed and the list reloaded whatever the server answered, with the
            // same true argument that pull-down refresh uses.
            deleteCommentDialog.cancel();
            adapter.reloadComments(true);
        }
    }

    /**
     * Sends a PUT to the share endpoint and judges success only by whether a non-empty body came
     * back; no Code field is checked.
     */
    private class DeleteShareTask extends AsyncTask<Map<String, String>, Integer, Boolean> {

        private final Context context;
        private final String url;

        public DeleteShareTask(Context c) {
            context = c;
            url = AppConstants.SERVER_URL + "share/?share";
        }

        @Override
        protected Boolean doInBackground(Map<String, String>... maps) {

            ApiClient.ApiResponse response = ApiClient.request(context, url, "PUT", maps[0]);
            String encodedContent = null;
            try {
                encodedContent = ResponseDecoder.decode(ApiClient.readResponseBody(response));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An exception while reading or decoding leaves encodedContent null, so it counts as a
            // failure just like an empty body.
            if (encodedContent == null || encodedContent.isEmpty()) {
                return false;
            } else {
                return true;
            }

        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Notifies secondaryPanel and finishes the screen whatever the result, the same two
            // steps the back button and onBackPressed take.
            if (ShareData.secondaryPanel != null) {
                ShareData.secondaryPanel.onComplete();
            }
            finish();
            if (success == null) {
                Toast.makeText(context, "数据异常请检查网络", Toast.LENGTH_SHORT).show();
            } else if (success) {
                Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
            }
            deleteShareDialog.cancel();

        }

    }

    /**
     * POSTs UserNumber and ShareId to the detail path. It returns false only for Code "4.1".
     * Otherwise it parses Content into the share field, and that field stays null if any step of
     * the try throws.
     */
    private class LoadShareTask extends AsyncTask<Map<String, String>, Integer, Boolean> {

        private Context context;
        private String url;
        private PlayingShareBean share;

        public LoadShareTask(Context c) {
            context = c;
            url = AppConstants.SERVER_URL + AppConstants.SHARE_DETAIL_PATH;
        }

        @Override
        protected Boolean doInBackground(Map<String, String>... maps) {
            ApiClient.ApiResponse response = ApiClient.request(context, url, "POST", maps[0]);
            try {
                String encodedContent = ResponseDecoder.decode(ApiClient.readResponseBody(response));

                String code = HoloJsonParser.getJsonString(encodedContent, "Code");
                // "4.1" is the one code that onPostExecute turns into shareDeleted; any exception
                // in this block skips to return true with share still null.
                if ("4.1".equals(code)) {
                    return false;
                } else {
                    String jsonContent = HoloJsonParser.getJsonString(encodedContent, "Content");
                    share = HoloJsonParser.parsePlayingShare(jsonContent);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean shareExist) {
            super.onPostExecute(shareExist);
            // Locks the adapter and sets shareDeleted. Nothing in this class sets the flag back,
            // so the screen stays in the deleted state until it is closed.
            if (!shareExist) {
                shareDeleted = true;
                adapter.setLocked(shareDeleted);
            } else {
                if (share == null) {
                    Toast.makeText(context, "数据异常请检查网络", Toast.LENGTH_SHORT).show();
                } else {
                    // Level and medal counts are pushed only when the Intent's "from" extra equals
                    // "square"; for any other origin the adapter keeps what it already shows.
                    if ("square".equals(fromActivity)) {
                        adapter.setLevelAndMedals(share.getScoreInt(), share.getGoldCount(), share.getSilverCount(), share.getCopperCount());
                    }
                }
                //重新绑定.
                adapter.refreshShare(share);
            }
        }

    }

    /**
     * POSTs the comment map to the comment path and returns the decoded "Code" field for
     * onPostExecute to branch on.
     */
    private class PostCommentTask extends AsyncTask<Map<String, String>, Integer, String> {

        private final Context context;
        private final String url;

        public PostCommentTask(Context c) {
            context = c;
            url = AppConstants.SERVER_URL + AppConstants.COMMENT_PATH;
        }

        @Override
        protected String doInBackground(Map<String, String>... maps) {
            ApiClient.ApiResponse response = ApiClient.request(context, url, "POST", maps[0]);
            String encodedContent = null;
            try {
                encodedContent = ResponseDecoder.decode(ApiClient.readResponseBody(response));
            } catch (Exception e) {
                e.printStackTrace();
            }

            String code = HoloJsonParser.getJsonString(encodedContent, "Code");

            return code;
        }

        @Override
        protected void onPostExecute(String code) {
            super.onPostExecute(code);
            // A null code gives the network toast. Only "7.3" gives the success toast, and any
            // other code gives the failure toast. Both non-null branches empty the input and drop
            // its focus.
            if (code == null) {
                Toast.makeText(context, "数据异常请检查网络", Toast.LENGTH_SHORT).show();
            } else if (code.equals("7.3")) {
                Toast.makeText(context, "评论成功", Toast.LENGTH_SHORT).show();
                commentInput.setText("");
                commentInput.clearFocus();
            } else {
                Toast.makeText(context, "评论失败", Toast.LENGTH_SHORT).show();
                commentInput.setText("");
                commentInput.clearFocus();
            }
            // Runs after every outcome, including a null code, so the list always reloads after a
            // send.
            adapter.reloadComments(true);
        }

    }

    /**
     * REQUEST_CAMERA leads to the multi-image camera, REQUEST_STORAGE to the single one and
     * PERMISSION_CAMERA to the album.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_STORAGE = 2;
    private static final int PERMISSION_CAMERA = 3;
    private ImageView backButton;
    /**
     * Read from the static ShareData.playingShare in initData. The caller must set it before
     * starting this screen, because initData dereferences it at once.
     */
    private PlayingShareBean shareBean;
    private PullToRefreshListView listView;
    private TextView reportButton;
    private List<DetailInfo> details;
    private LinearLayout commentLayout;
    private EditText commentInput;
    private ImageView sendButton;
    private SharePlayingAdapter adapter;
    /**
     * A copy of shareBean's id, sent as ShareId by loadShare.
     */
    private String shareId;
    /**
     * Compared with the share owner's id to choose delete or report, and with each comment's
     * getCode value to choose delete or reply. Re-read from WaoApplication.currentUser before each
     * send.
     */
    private String currentUserId = new String();
    /**
     * From the "willComment" extra, default false. When true, initViews focuses the input and
     * toggles the soft keyboard as soon as the screen opens.
     */
    private boolean willComment;
    /**
     * The "from" extra, null when it is absent. Only the value "square" changes behaviour, in
     * LoadShareTask.
     */
    private String fromActivity;
    /**
     * The "@" + name + ": " text of the comment being replied to. It is only shown as the input
     * hint; the text that is sent comes from the input itself.
     */
    private String replyText;
    /**
     * Sent as ToNumber with each comment. It starts null, takes the tapped comment's getCode
     * value, becomes null again after a send and "" after CLEAR_COMMENT_FOCUS.
     */
    private String replyToNumber;
    private TextCallback dialogPanelCallback;
    /**
     * Adapter position minus one of the user's own tapped comment, or -1 if none has been tapped.
     * The delete sheet sends nothing while it is -1.
     */
    private int commentIndex = -1;
    private Dialog deleteCommentDialog;
    private RelativeLayout networkFailedLayout;
    private TextView networkFailedText;
    private Dialog deleteShareDialog;
    private ShareHelper shareHelper;
    private boolean shareDeleted = false;
    /**
     * One map reused for every Umeng event. It is cleared before each use so report keys don't
     * leak into comment events.
     */
    private HashMap<String, String> eventParams = new HashMap<>();
    private String mobile;
    private boolean openTopic;
    private String loadTime;

    /**
     * Set only by onResult. onRequestPermissionsResult calls into it without a check, so onResult
     * must have run before any permission result arrives.
     */
    TryChooseDialog chooseDialog;

    private static final int CLEAR_COMMENT_FOCUS = 0;
    /**
     * Created on the UI thread and given to the adapter in initViews, so the adapter can post
     * CLEAR_COMMENT_FOCUS. That message drops any reply target and hint, then focuses the input
     * for a new top-level comment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CLEAR_COMMENT_FOCUS:
                    replyText = "";
                    replyToNumber = "";
                    commentInput.setHint("");
                    commentInput.requestFocus();
                    InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // toggleSoftInput flips the keyboard's state, so it opens the keyboard only if
                    // it was hidden.
                    m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only the first result is checked. An empty array, which Android delivers when the request is
     * interrupted, counts as denied.
     */
    private boolean isGranted(int[] grantResults) {
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Needs ShareData.playingShare and WaoApplication.currentUser to be non-null. The
     * missing-extra defaults are willComment false, openTopic true and from null.
     */
    private void initData() {
        shareBean = ShareData.playingShare;
        shareId = shareBean.getID();
        mobile = WaoApplication.currentUser.getMobile();

        Intent intent = getIntent();
        willComment = intent.getBooleanExtra("willComment", false);
        fromActivity = intent.getStringExtra("from");
        openTopic = intent.getBooleanExtra("openTopic", true);

        WaoApplication application = (WaoApplication) getApplication();
        currentUserId = WaoApplication.currentUser.getId();

        details = new ArrayList<>();

        replyText = "";

        // DateFormat.format accepts a Number and reads it as epoch milliseconds, so the long from
        // currentTimeMillis needs no Date wrapper.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        loadTime = sdf.format(System.currentTimeMillis());

    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_back_details_share_playing);
        reportButton = (TextView) findViewById(R.id.tv_report_details_share_playing);

        listView = (PullToRefreshListView) findViewById(R.id.ptrlv_share_playing);

        // BOTH enables pulling from either end. In bindListeners, pull-down reloads comments and
        // the share, and pull-up only calls reloadComments(false).
        listView.setMode(Mode.BOTH);
        // In getLoadingLayoutProxy(start, end), (true, false) sets the header label, (false, true)
        // the footer label and (true, true) both.
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新数据");// 下拉刷新
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载数据");// 上拉刷新
        listView.getLoadingLayoutProxy(true, true).setRefreshingLabel("加载中");// 正在加载
        listView.getLoadingLayoutProxy(true, true).setReleaseLabel("松手加载数据");// 释放开始加载

        // The adapter must be bound before the list shows it. setShare needs shareBean and
        // currentUserId from initData, which is why initData runs first.
        adapter = new SharePlayingAdapter(this, handler);
        adapter.productListener = this;
        adapter.setShare(shareBean, currentUserId, shareDeleted, openTopic);
        listView.getRefreshableView().setAdapter(adapter);

        commentLayout = (LinearLayout) findViewById(R.id.comment_share_playing);
        commentInput = (EditText) commentLayout.findViewById(R.id.edt_comment_playing);
        sendButton = (ImageView) commentLayout.findViewById(R.id.iv_send_comment_playing);
        // Opening with willComment lands the user in the input with the keyboard toggled on.
        if (willComment) {
            commentInput.requestFocus();
            InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }

        networkFailedLayout = (RelativeLayout) findViewById(R.id.unconnect_share_playing);
        networkFailedText = (TextView) networkFailedLayout.findViewById(R.id.tv_tips_link_network_failed);

    }

    /**
     * Runs after bindListeners in onCreate. That order works because the click handlers read the
     * dialog fields only when clicked.
     */
    private void initDialogs() {
        initDeleteCommentDialog();
        initDeleteShareDialog();
    }

    /**
     * Also creates shareHelper. Zero decor padding, a MATCH_PARENT width and BOTTOM gravity turn
     * the dialog into a full-width sheet along the bottom edge.
     */
    private void initDeleteCommentDialog() {
        shareHelper = new ShareHelper(this);
        deleteCommentDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        Window window = deleteCommentDialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        // 设置布局
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_comment_delete, null);
        TextView deleteComment = (TextView) view.findViewById(R.id.tv_delete_comment_delete_dialog);
        deleteComment.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // With no tapped comment, or an index past the adapter's count, the sheet just
                // closes and no request is made.
                if (commentIndex == -1 || commentIndex > adapter.getCount() - 1) {
                    deleteCommentDialog.cancel();
                    return;
                }
                Map<String, String> param = new HashMap<>();
                param.put("ShareId", shareBean.getID());
                // getComment takes a list position, where the header is 0, so adding one maps back
                // to the tapped row. For example, tapping row 3 stored 2, and getComment(3) is
                // read here. The value sent as CommentId is that comment's getImage.
                param.put("CommentId", adapter.getComment(commentIndex + 1).getImage());

                DeleteCommentTask deleteComment = new DeleteCommentTask(ShareDetailsActivity.this);
                // The sheet stays open until DeleteCommentTask.onPostExecute cancels it.
                deleteComment.execute(param);
            }
        });
        TextView cancel = (TextView) view.findViewById(R.id.tv_cancel_comment_delete_dialog);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                deleteCommentDialog.cancel();
            }
        });
        deleteCommentDialog.setContentView(view);
        deleteCommentDialog.getWindow().setGravity(Gravity.BOTTOM);
    }


    /**
     * Uses the same layout and view ids as the comment sheet, so the two sheets look the same.
     * Unlike the comment sheet, it checks the network before it starts a task.
     */
    private void initDeleteShareDialog() {
        deleteShareDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        Window window = deleteShareDialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        // 设置布局
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_comment_delete, null);
        TextView deleteShare = (TextView) view.findViewById(R.id.tv_delete_comment_delete_dialog);
        deleteShare.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (ApiClient.isNetworkAvailable(ShareDetailsActivity.this)) {

                    Map<String, String> param = new HashMap<>();
                    param.put("ShareId", shareBean.getID());
                    // Only the owner's header button opens this sheet, so the owner id sent here
                    // is the current user's id.
                    param.put("UserNumber", shareBean.getUserId());

                    DeleteShareTask deleteShare = new DeleteShareTask(ShareDetailsActivity.this);
                    deleteShare.execute(param);
                } else {
                    Toast.makeText(ShareDetailsActivity.this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                    // When offline, only a toast is shown and the sheet closed; the share stays as
                    // it is.
                    deleteShareDialog.cancel();
                }
            }
        });
        TextView cancel = (TextView) view.findViewById(R.id.tv_cancel_comment_delete_dialog);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                deleteShareDialog.cancel();
            }
        });
        deleteShareDialog.setContentView(view);
        deleteShareDialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Wires every click, send, refresh and list-tap handler. Each one checks shareDeleted before
     * it does any work.
     */
    private void bindListeners() {

        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (ShareData.secondaryPanel != null) {
                    ShareData.secondaryPanel.onComplete();
                }
                finish();
            }
        });

        // The owner of the share gets a "删除" label and the delete sheet. Anyone else gets the
        // report dialog plus a "user_report" Umeng event. getUserId must not be null here.
        if (shareBean.getUserId().equals(currentUserId)) {
            reportButton.setText("删除");
            reportButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (shareDeleted) {
                        showDeletedToast();
                    } else {
                        deleteShareDialog.show();
                    }
                }
            });
        } else {
            reportButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (shareDeleted) {
                        showDeletedToast();
                    } else {

                        ReportDialog report = new ReportDialog(ShareDetailsActivity.this, shareBean.getID());
                        report.show();

                        eventParams.clear();
                        eventParams.put("userNumber", WaoApplication.currentUser.getMobile());
                        HoloUtils.reportUmengEvent(ShareDetailsActivity.this, "user_report", eventParams);
                    }

                }
            });
        }

        sendButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (shareDeleted) {
                    showDeletedToast();
                } else {

                    // Login is read from KEY_IS_LOGIN in USER_PREFS, default false. A user who is
                    // not logged in goes to LoginActivity and the input is left as it is.
                    SharedPreferences userMobilePref = getSharedPreferences(AppConstants.USER_PREFS, MODE_PRIVATE);

                    boolean isLogined = userMobilePref.getBoolean(AppConstants.KEY_IS_LOGIN, false);
                    if (!isLogined) {
                        Intent loginIntent = new Intent(ShareDetailsActivity.this, LoginActivity.class);
                        loginIntent.putExtra("fromActivity", "ShareDetailsActivity");
                        startActivity(loginIntent);
                    } else {
                        String content = commentInput.getText().toString();
                        // Only a zero-length input is rejected; text made only of spaces is still
                        // sent.
                        if (content.isEmpty()) {
                            Toast.makeText(ShareDetailsActivity.this, "评论不能为空", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ShareDetailsActivity.this, "评论正在发送", Toast.LENGTH_SHORT).show();
                            // The input is cleared and the keyboard hidden before the request is
                            // made, so the text is not kept if the server rejects it.
                            commentInput.setText("");
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

                            eventParams.clear();
                            eventParams.put("userId", WaoApplication.currentUser.getMobile());
                            // Shares without topics are reported under a fixed fallback topic
                            // value.
                            if (shareBean.getShareTopics() != null) {
                                eventParams.put("topic", shareBean.getShareTopics());
                            } else {
                                eventParams.put("topic", "无话题");
                            }
                            HoloUtils.reportUmengEvent(ShareDetailsActivity.this, "user_share_comment", eventParams);

                            WaoApplication application = (WaoApplication) getApplication();
                            // Read again here so that a login finished after initData is used as
                            // UserNumber.
                            currentUserId = WaoApplication.currentUser.getId();
                            // Without network no task starts, the text is put back in the input
                            // and a network toast is shown.
                            if (ApiClient.isNetworkAvailable(ShareDetailsActivity.this)) {
                                Map<String, String> param = new HashMap<>();
                                param.put("ShareId", shareBean.getID());
                                param.put("UserNumber", currentUserId);
                                // Holds the tapped comment's getCode value when replying;
                                // otherwise it is null or "".
                                param.put("ToNumber", replyToNumber);
                                param.put("Content", content);
                                // The reply state is cleared before the task starts, so the next
                                // comment is top-level unless another row is tapped.
                                replyText = "";
                                replyToNumber = null;
                                commentInput.setHint("");

                                PostCommentTask postComment = new PostCommentTask(ShareDetailsActivity.this);
                                postComment.execute(param);
                            } else {
                                Toast.makeText(ShareDetailsActivity.this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                                commentInput.setText(content);
                            }
                        }
                    }
                }
            }

        });

        // Both directions first check shareDeleted, then the network, then whether
        // adapter.sharedBitmap exists. Each early exit ends the spinner 200 ms later through a new
        // main-thread Handler.
        listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {


            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                if (shareDeleted) {
                    showDeletedToast();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    }, 200);
                    return;
                }

                if (!(ApiClient.isNetworkAvailable(ShareDetailsActivity.this))) {
                    Toast.makeText(ShareDetailsActivity.this, "数据异常请检查网络", Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    }, 200);
                } else {

                    // Refresh is refused until the adapter has its sharedBitmap.
                    if (adapter.sharedBitmap == null) {
                        Toast.makeText(ShareDetailsActivity.this, "请等待图片加载完成", Toast.LENGTH_SHORT).show();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                listView.onRefreshComplete();
                            }
                        }, 200);
                    } else {
                        // Installs a fresh listener on each refresh, so the spinner stops when the
                        // adapter reports that loading is done.
                        adapter.setLoadListener(new SharePlayingAdapter.DataLoadListener() {
                            @Override
                            public void onLoadFinished() {
                                listView.onRefreshComplete();
                            }
                        });
                        adapter.reloadComments(true);
                        // Pull-down also reloads the share itself; pull-up below reloads only
                        // comments.
                        loadShare();
                    }
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                if (shareDeleted) {
                    showDeletedToast();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    }, 200);
                    return;
                }
                if (!(ApiClient.isNetworkAvailable(ShareDetailsActivity.this))) {
                    Toast.makeText(ShareDetailsActivity.this, "数据异常请检查网络", Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    }, 200);
                } else {
                    if (adapter.sharedBitmap == null) {
                        Toast.makeText(ShareDetailsActivity.this, "请等待图片加载完成", Toast.LENGTH_SHORT).show();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                listView.onRefreshComplete();
                            }
                        }, 200);
                    } else {
                        adapter.setLoadListener(new SharePlayingAdapter.DataLoadListener() {
                            @Override
                            public void onLoadFinished() {
                                listView.onRefreshComplete();
                            }
                        });
                        adapter.reloadComments(false);
                    }
                }
            }
        });

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position 0 is the share header, comments start at 1
                if (position == 0) {
                    return;
                }
                if (shareDeleted) {
                    showDeletedToast();
                } else {
                    // A comment whose getCode equals currentUserId opens the delete sheet and
                    // stores position minus one. Any other comment becomes the reply target: its
                    // getCode goes to replyToNumber and "@" plus its getColor value plus ": " goes
                    // into the hint.
                    if (currentUserId.equals(adapter.getComment(position).getCode())) {
                        commentIndex = position - 1;
                        deleteCommentDialog.show();
                    } else {
                        replyToNumber = adapter.getComment(position).getCode();
                        replyText = "@" + adapter.getComment(position).getColor() + ": ";
                        commentInput.requestFocus();
                        commentInput.setHint("回复: " + replyText);
                        InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                }
            }
        });

        // Published through the static ShareData.dialogPanel and also kept in a field, so
        // onDestroy and onResume can tell whether the static still points at this instance. onText
        // passes the string to FitActivity.startFit and drops the returned dialog.
        ShareData.dialogPanel = dialogPanelCallback = new TextCallback() {

            @Override
            public void onText(String s) {
                FitActivity.startFit(s, ShareDetailsActivity.this, ShareDetailsActivity.this);
            }
        };

    }

    private void showDeletedToast() {
        Toast.makeText(ShareDetailsActivity.this, "该分享已经被删除", Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps the returned TryChooseDialog, because onRequestPermissionsResult later calls the
     * camera or album opener on it.
     */
    @Override
    public void onResult(String result) {
        chooseDialog = FitActivity.startFit(result, ShareDetailsActivity.this, this);
    }

    /**
     * When online, starts LoadShareTask with the user and share ids; when offline, it only shows a
     * toast. Called from onCreate and from pull-down refresh.
     */
    public void loadShare() {
        if (ApiClient.isNetworkAvailable(ShareDetailsActivity.this)) {
            Map<String, String> param = new HashMap<>();
            param.put("UserNumber", currentUserId);
            param.put("ShareId", shareId);

            LoadShareTask task = new LoadShareTask(this);
            task.execute(param);
        } else {
            Toast.makeText(this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Passes every result straight to the superclass; nothing is handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Notifies secondaryPanel and finishes, the same steps as the back button, instead of calling
     * super.
     */
    @Override
    public void onBackPressed() {
        if (ShareData.secondaryPanel != null) {
            ShareData.secondaryPanel.onComplete();
        }
        finish();
    }

    /**
     * loadShare runs last so that the adapter that LoadShareTask.onPostExecute updates already
     * exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_details);

        initData();
        initViews();
        bindListeners();
        initDialogs();
        loadShare();
    }

    /**
     * Paired with MobclickAgent.onResume in onResume for Umeng session tracking.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Clears the static only if it still holds this instance's callback, so a newer screen's
        // callback is left in place.
        if (ShareData.dialogPanel == dialogPanelCallback) {
            ShareData.dialogPanel = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            if (isGranted(grantResults)) {
                chooseDialog.openMultiCamera();
            }
        } else if (requestCode == REQUEST_STORAGE) {
            if (isGranted(grantResults)) {
                chooseDialog.openSingleCamera();
            }
        } else if(requestCode == PERMISSION_CAMERA){
            if (isGranted(grantResults)) {
                chooseDialog.openAlbum();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The praise button is made clickable again on every resume.
        adapter.setPraiseButtonClickable(true);
        // A details screen opened on top and since closed has cleared the callback.
        ShareData.dialogPanel = dialogPanelCallback;
        MobclickAgent.onResume(this);
    }
}
