/*
 * Lets the current user post a picture with text and at most one topic tag. The picture is the
 * last OpenCV frame from HoloFaceLib when the screen is opened from the camera, or the album's
 * last bitmap when opened from the album. A topic passed in the intent is written into the text as
 * "#topic#". A text watcher keeps that tag highlighted, removes it whole when its closing '#' is
 * deleted, and opens the topic picker when a lone '#' is typed with no topic set. Submitting
 * uploads the image through OssPathParser, then posts the text and file name to the share endpoint
 * on a background task.
 */
package com.mirovio.holo.holo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.mirovio.holo.holo.HoloFaceLib;
import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.album.AlbumActivity;
import com.mirovio.holo.holo.camera.CameraActivity;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.OssPathParser;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ShareSubmitActivity extends BaseActivity {
    private ImageView exitButton;
    private ImageView rephotographButton;
    private ImageView submitButton;
    private ImageView pictureView;
    private EditText contentEdit;
    private ImageView topicButton;

    /**
     * Picture to post; it stays null when the source gives none, and the upload task then reports
     * failure.
     */
    private Bitmap shareBitmap;
    /**
     * Chosen topic without its surrounding '#', or null or empty when there is none; the picker
     * result, the text watcher and the upload all read and write it.
     */
    private String topic;
    private String userNumber;

    private LoadingDialog uploadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_submit);
        // initDialog reads the intent and sets shareBitmap, which findViews then puts on screen;
        // the topic tag is appended only once the edit box exists.
        initDialog();
        findViews();
        initListeners();

        if (topic != null && !topic.isEmpty()) {
            contentEdit.append("#" + topic + "#");
        }
    }

    private void findViews() {
        exitButton = (ImageView) findViewById(R.id.iv_exit_share_submit_playing);
        rephotographButton = (ImageView) findViewById(R.id.iv_rephotograph_share_submit_playing);
        submitButton = (ImageView) findViewById(R.id.iv_submit_share_submit_playing);
        pictureView = (ImageView) findViewById(R.id.iv_show_picture_share_submit_playing);
        pictureView.setImageBitmap(shareBitmap);
        contentEdit = (EditText) findViewById(R.id.edt_content_share_submit_playing);
        topicButton = (ImageView) findViewById(R.id.iv_topic_share_submit_playing);
    }

    private void initDialog() {
        Intent intent = getIntent();
        String from = intent.getStringExtra("from");
        if (from.equals(AppConstants.FROM_CAMERA)) {
            // A 10x10 Mat is created and its native address is handed to HoloFaceLib.getLastMat to
            // be filled; if it comes back empty, shareBitmap stays unset.
            Mat cvSrc = new Mat(10, 10, org.opencv.core.CvType.CV_8UC3);
            HoloFaceLib.getLastMat(cvSrc.getNativeObjAddr());
            if (!cvSrc.empty()) {
                // The Mat is colour-converted in place, then copied into a new ARGB_8888 bitmap of
                // the same width and height.
                Imgproc.cvtColor(cvSrc, cvSrc, 4);
                Bitmap dst = Bitmap.createBitmap(cvSrc.cols(), cvSrc.rows(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(cvSrc, dst);
                shareBitmap = dst;
            }
        } else if (from.equals(AppConstants.FROM_ALBUM)) {
            shareBitmap = AlbumActivity.getLastBitmap();
        }
        if (intent.getStringExtra("entry").equals("submitShareWithTopic")) {
            topic = intent.getStringExtra("topic");
            // Strips the first and last characters, so "#travel#" becomes "travel".
            topic = topic.substring(1, topic.length()-1);
        }
        WaoApplication wao = (WaoApplication) getApplication();
        userNumber = WaoApplication.currentUser.getMobile();
    }

    private void initListeners() {
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        rephotographButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShareSubmitActivity.this, CameraActivity.class);
                intent.putExtra(AppConstants.EXTRA_ENTRY, "submitShare");
                startActivity(intent);
                finish();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ApiClient.isNetworkAvailable(ShareSubmitActivity.this)) {
                    Toast.makeText(ShareSubmitActivity.this, "当前无网络，无法发送分享", Toast.LENGTH_SHORT).show();
                } else {
                    // Empty text is refused. Otherwise submit is disabled until the task finishes,
                    // so another tap cannot start a second upload.
                    if (!contentEdit.getText().toString().isEmpty()) {
                        uploadingDialog = LoadingDialog.showWithText(ShareSubmitActivity.this, "正在上传...", R.style.CustomProgressDialog);
                        new ShareUploadTask(ShareSubmitActivity.this).execute();
                        submitButton.setClickable(false);
                    } else {
                        Toast.makeText(ShareSubmitActivity.this, "说点什么吧，内容不能为空", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        contentEdit.addTextChangedListener(new TextWatcher() {
            // One span object is reused, so each setSpan moves the highlight rather than adding
            // another.
            ForegroundColorSpan topicSpan = new ForegroundColorSpan(ContextCompat.getColor(ShareSubmitActivity.this, R.color.textView_color_orange3));
            // Flags set in the two earlier callbacks and acted on in afterTextChanged, the only
            // callback here that edits the Editable.
            public boolean deleteTopic;
            public boolean deleteHash;
            public String previousText;

            @Override
            public void afterTextChanged(Editable editable) {
                if (deleteHash) {
                    // Removes the first '#' in the text; the picker result later appends a
                    // complete tag instead.
                    editable.delete(previousText.indexOf("#"), previousText.indexOf("#")+ 1);
                }
                if (deleteTopic) {
                    // Deletes what is left of the tag after its closing '#' was removed. With
                    // "#sun# hi" and topic "sun", the four characters "#sun" at index 0 go,
                    // leaving " hi", and the topic is cleared.
                    editable.delete(previousText.indexOf("#" + topic), previousText.indexOf("#" + topic) + topic.length() + 1);
                    topic = "";
                }
                // The highlight spans the topic length plus two characters, so both '#' are
                // included.
                if (topic != null && topic.length() != 0 && (previousText.indexOf("#" + topic + "#") != -1)) {
                    int topicStart = previousText.indexOf("#" + topic + "#");
                    editable.setSpan(topicSpan, topicStart, topicStart + topic.length() + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                } else {
                    editable.removeSpan(topicSpan);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                if (topic != null && topic.length() != 0) {
                    // A deletion (after == 0) whose start is the closing '#' of "#topic#" marks
                    // the tag for whole removal; for "#sun#" at index 0 that '#' sits at 0 + 3 + 1
                    // = 4.
                    if (after == 0 &&
                            charSequence.toString().indexOf("#" + topic + "#") != -1 &&
                            (charSequence.toString().indexOf("#" + topic + "#") + topic.length() + 1 == start )) {
                        deleteTopic = true;
                    } else {
                        deleteTopic = false;
                    }
                } else {
                    deleteTopic = false;
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // previousText holds the text after this change, and afterTextChanged computes its
                // indexes from it.
                previousText = charSequence.toString();
                // Only a single inserted '#' counts; pasted text that contains '#' does not open
                // the picker.
                if (count == 1 && charSequence.charAt(start) == '#') {
                    if (topic == null || topic.length() == 0) {
                        deleteHash = true;
                        Intent intent = new Intent(ShareSubmitActivity.this, TopicSelectActivity.class);
                        startActivityForResult(intent, 0x1201);
                    } else {
                        deleteHash = false;
                    }
                } else {
                    deleteHash = false;
                }
            }
        });
        topicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A post may carry one topic only, so the picker opens only while none is set.
                if (topic != null && topic.length() != 0) {
                    Toast.makeText(ShareSubmitActivity.this, "只能发布一个话题", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(ShareSubmitActivity.this, TopicSelectActivity.class);
                    startActivityForResult(intent, 0x1201);
                }
            }
        });
    }

    /**
     * Uploads the picture, then posts the share; the uploaded flag decides the outcome shown in
     * onPostExecute.
     */
    private class ShareUploadTask extends AsyncTask<Void, Void, Void> {
        private final String uploadUrl;
        private final String content;
        private final Context context;
        private boolean uploaded;

        public ShareUploadTask(Context context) {
            this.context = context;
            this.uploadUrl = AppConstants.BASE_URL + "Share/?share";
            // The text is read here, on the UI thread where the task is created, before
            // doInBackground runs on a worker thread.
            this.content = contentEdit.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (shareBitmap == null) {
                return null;
            }
            // The picture is downsampled, compressed to JPEG at quality 100 and decoded back, so
            // ResponseDecoder.hashBitmap hashes the compressed pixels; the file name is that hash
            // plus ".png".
            Bitmap bitmap = HoloUtils.decodeSampledBitmap(shareBitmap, 720, 65535, 300);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            String imageMd5 = null;
            String filename = null;
            Bitmap bitmap2 = BitmapFactory.decodeByteArray(outputStream.toByteArray(), 0, outputStream.size());
            imageMd5 = ResponseDecoder.hashBitmap(bitmap2, null);
            filename = imageMd5 + ".png";
            // The upload counts only when OssPathParser.upload returns the string "200"; otherwise
            // the share is never posted.
            uploaded = "200".equals(OssPathParser.upload(ShareSubmitActivity.this, "wao-share-images", filename, outputStream.toByteArray()));
            if (!uploaded) {
                return null;
            }

            Map<String, String> param = new HashMap<String, String>();
            param.put("UserNumber", userNumber);
            param.put("Content", content);
            param.put("Source", "3");
            param.put("ShareTopics", (topic == null || topic.isEmpty()) ? "" : "#" + topic + "#");
            // Height over width as a float string: a picture 1280 high and 720 wide gives
            // "1.7777778".
            param.put("Scale", "" + (float) shareBitmap.getHeight() / shareBitmap.getWidth());
            param.put("Resource", filename);

            ApiClient.ApiResponse response = ApiClient.request(context, uploadUrl, "POST", param );
            String queryResult = null;
            // Failures while reading or parsing the response are caught and printed; the post
            // counts as uploaded only when the picture and a readable answer both arrived.
            try {
                queryResult = ApiClient.readResponseBody(response);
                uploaded = uploaded && !ResponseDecoder.parseResult(queryResult).isEmpty();
            } catch (Exception e) {
                uploaded = false;
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // The dialog is dismissed on either outcome. A failure re-enables submit so the user
            // can retry, and success closes the screen.
            if (uploadingDialog != null) {
                uploadingDialog.dismiss();
            }
            if (!uploaded) {
                Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_SHORT).show();
                submitButton.setClickable(true);
                return;
            }
            Toast.makeText(getApplicationContext(), "上传成功", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Same request code as both picker launches; a cancelled pick leaves the text and
            // topic unchanged.
            case 0x1201:
                if (resultCode == Activity.RESULT_OK) {
                    topic = data.getStringExtra("topic");
                    contentEdit.append("#" + topic + "#");
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the page resume to the Umeng analytics agent; onPause reports the matching
        // pause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
