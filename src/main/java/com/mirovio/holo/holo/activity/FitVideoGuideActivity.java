/*
 * Plays a bundled guide video full screen, then opens CameraActivity marked with SOURCE_FIT_GUIDE.
 * The start button shows a frame of the video until it is tapped; tapping starts playback and
 * reveals the skip control. Video completion, the skip tap and the back key all route through
 * goToCamera, which finishes this activity.
 */
package com.mirovio.holo.holo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.camera.CameraActivity;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.umeng.analytics.MobclickAgent;

public class FitVideoGuideActivity extends BaseActivity {

	private VideoView videoView;
	private ImageView startButton;
	private ImageView skipView;

	private void initViews() {
		startButton = (ImageView) findViewById(R.id.iv_fit_video_guide_start);
		skipView = (ImageView) findViewById(R.id.iv_fit_video_guide_jumped);
		videoView = (VideoView) findViewById(R.id.vv_fit_video_guide_main);
		setupVideo();
		bindListeners();
	}

	private void bindListeners() {
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startButton.setVisibility(View.GONE);
				skipView.setVisibility(View.VISIBLE);
				videoView.start();
			}
		});

		skipView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				videoView.stopPlayback();
				goToCamera();
			}
		});
	}

	private void setupVideo() {
		// Sizes the view to the screen width and height reported by HoloUtils so the video covers
		// the display.
		videoView.setLayoutParams(new RelativeLayout.LayoutParams(HoloUtils.getScreenWidth(this),
				(int) HoloUtils.getScreenMetrics(this).height));

		// The android.resource URI points at the raw resource holo_fit_guide in this package.
		String path = "android.resource://" + getPackageName() + "/" + R.raw.holo_fit_guide;
		if (path != null) {
			Uri uri = Uri.parse(path);

			//使用MediaController来控制视频的播放
			MediaController mediaController = new MediaController(this);
			// The controller is attached but hidden, so no playback controls appear.
			mediaController.setVisibility(View.GONE);
			videoView.setMediaController(mediaController);
			videoView.setVideoURI(uri);

			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.stop();
					goToCamera();
				}
			});

			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(this, uri);
				// getFrameAtTime takes microseconds, so 1000000 picks a frame near one second in,
				// which then serves as the start button's image.
				Bitmap capture = retriever.getFrameAtTime(1000000);
				startButton.setBackground(new BitmapDrawable(getResources(),capture));
			} finally {
				try {
					// Releasing in finally frees the retriever even when setDataSource or frame
					// capture throws.
					retriever.release();
				} catch (Exception e) {
					// Nothing more to do if the retriever cannot be released.
				}
			}
		}
	}

	private void goToCamera() {
		Intent intent = new Intent();
		intent.putExtra(AppConstants.EXTRA_CAMERA_SOURCE, AppConstants.SOURCE_FIT_GUIDE);
		intent.setClass(this, CameraActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.anim_from_left_in, R.anim.anim_from_right_out);
		// Finishing removes the guide from the back stack, so pressing back in the camera does not
		// return here.
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		goToCamera();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On KitKat and above the status and navigation bars turn translucent so the video can
		// extend beneath them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		setContentView(R.layout.activity_fit_video_guide);
		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}


}
