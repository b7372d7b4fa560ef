/*
 * Shows a camera frame, album picture or stored model image and, depending on the mode extra,
 * builds a face model, uploads an avatar, hands the picture to the mirror view or passes it on to
 * share submission. initViews loads photoBitmap from the native last frame, the native model's
 * frontal image or AlbumActivity, and onClick dispatches the choose button by mode. ModelBuildTask
 * runs the build, which starts either after the title bar slides out or automatically in
 * MODE_BUILD_MODEL; modelBuildStarted and modelFromMat then change how back is handled. Avatar
 * upload chains an untyped AsyncTask, which uploads two JPEG sizes, with AvatarUploadTask, which
 * reports the file name to the server.
 */
package com.mirovio.holo.holo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirovio.holo.holo.HoloFaceLib;
import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.TabOfGlasses.view.PaintingInTheMirror;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.album.AlbumActivity;
import com.mirovio.holo.holo.camera.CameraActivity;
import com.mirovio.holo.holo.camera.filter.BeautyFilter;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.OssPathParser;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.view.LoadingDialog;
import com.mirovio.holo.holo.view.clipview.ClipImageLayout;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ShowPictureActivity extends SourceActivityBase
		implements View.OnClickListener {

	/**
	 * Reused for every BeautyFilter pass over bitmaps converted from native Mats.
	 */
	private GPUImage gpuImage;
	private ImageView backButton, chooseButton, photoImageView, scanDownAnimView;
	private RelativeLayout buildModelLayout;
	private ClipImageLayout clipImageLayout;
	/**
	 * mode picks the branch in initViews and onClick. origin, compared with "fromCamera" and
	 * "fromAlbum", picks where back and failed builds return. avatarFileName is set by
	 * uploadAvatar and read by both upload tasks.
	 */
	private String mode, origin, topic, avatarFileName;
	//build model related field
	private ProgressBar progressBar;
	private Animation buildAnimation;
	/**
	 * modelBuildStarted is set on the worker thread when ModelBuildTask begins, and it stops
	 * onBackPressed from navigating. modelFromMat marks the automatic build from the stored model,
	 * during which back is ignored.
	 */
	private boolean fromAlbum = false, modelBuildStarted, modelFromMat = false;
	
	private Intent launchIntent;
	/**
	 * The picture being acted on. uploadAvatar swaps it for the 200 by 200 sampled copy, which
	 * AvatarUploadTask then saves and passes to the current user.
	 */
	private Bitmap photoBitmap;
	private LoadingDialog loadingDialog;
	/**
	 * Kept only so cancelBuildTask can cancel it; reassigned every time a build starts.
	 */
	private ModelBuildTask buildTask;
	/**
	 * Runs on the worker thread. It uploads the large copy as name_large.png and, only on a "200"
	 * result, uploads the small copy as avatarFileName, returning that second call's result; any
	 * other first result returns null. Both names share the prefix that encodeBitmapName builds
	 * from the full photo, so the name must be computed before photoBitmap is overwritten.
	 */
	private String uploadAvatar(Context context){
		String avatarUrl = null;
		String name = ResponseDecoder.encodeBitmapName(photoBitmap,null);
		avatarFileName = name + ".png";
		ByteArrayOutputStream largeJpeg = new ByteArrayOutputStream();
		// Sampled from the full photo before photoBitmap is shrunk below, so the large upload
		// keeps the higher resolution.
		Bitmap largeBitmap = HoloUtils.decodeSampledBitmap(photoBitmap, 800,
				800, 100);
		largeBitmap.compress(Bitmap.CompressFormat.JPEG, 95, largeJpeg); // (0 - 100)
		String fileUrl = name + "_large.png";
		if ("200"
				.equals(OssPathParser.uploadBytes(context,
						"wao-user-avators", fileUrl,
						largeJpeg.toByteArray()))) {
			// 上传图像
			ByteArrayOutputStream smallJpeg = new ByteArrayOutputStream();

			photoBitmap = HoloUtils.decodeSampledBitmap(photoBitmap, 200,
					200, 100);
			photoBitmap.compress(Bitmap.CompressFormat.JPEG, 95,
					smallJpeg); // (0
			// -
			// 100)
			avatarUrl = OssPathParser
					.uploadBytes(context,
							"wao-user-avators",
							avatarFileName,
							smallJpeg.toByteArray());
			// Reached only on the large upload's success path; an IOException here shows a toast,
			// but avatarUrl is still returned.
			try {
				largeBitmap.recycle();
				largeJpeg.close();
				smallJpeg.close();
			} catch (IOException e1) {
				Toast.makeText(context, "上传失败",Toast.LENGTH_SHORT).show();
			}
		}
		
		return avatarUrl;
	}
	/**
	 * The text change is posted to the view, so it runs on the UI thread after the current
	 * message; a later call replaces the earlier text.
	 */
	private void showTip(final String v){
		final TextView t = (TextView)findViewById(R.id.tv_show_picture_tip);
		t.post(new Runnable(){

			@Override
			public void run() {
				t.setVisibility(View.VISIBLE);
				t.setText(v);
			}
			
		});
	}
	/**
	 * Needs the layout from setContentView. mode must be non-null because equals is called on it,
	 * and origin must be non-null outside the MODE_BUILD_MODEL branch. topic is read only for the
	 * topic share mode.
	 */
	private void initViews() {
		gpuImage = new GPUImage(this);
		
		backButton = (ImageView) findViewById(R.id.show_picture_iv_back);
		chooseButton = (ImageView) findViewById(R.id.show_picture_iv_choose_picture);

		photoImageView = (ImageView) findViewById(R.id.iv_show_picture_photo);
		
		buildAnimation = AnimationUtils.loadAnimation(this,
				R.anim.anim_building_model);
		
		buildModelLayout = (RelativeLayout)findViewById(R.id.rl_show_picture_build_model);
		scanDownAnimView = (ImageView)findViewById(R.id.iv_show_picture_finish_model_scan_down_anim);
		progressBar = (ProgressBar) findViewById(R.id.pb_show_picture_finish_model_anim);
		
		clipImageLayout = (ClipImageLayout) findViewById(R.id.cil_show_picture_photo);

		backButton.setOnClickListener(this);
		chooseButton.setOnClickListener(this);

		launchIntent = getIntent();
		mode = launchIntent.getStringExtra(AppConstants.MODE_EXTRA);

		if (mode.equals("submitShareWithTopic"))
			topic = launchIntent.getStringExtra("topic");
		origin = launchIntent.getStringExtra(AppConstants.ORIGIN_EXTRA);
		// This branch hides the title bar and starts a build without a tap, showing the model's
		// stored frontal image rather than the last camera frame.
		if(mode.equals(AppConstants.MODE_BUILD_MODEL)){
			RelativeLayout l = (RelativeLayout)findViewById(R.id.rl_show_picture_title_bar);
			l.setVisibility(View.GONE);
			resetAnimations();
			photoImageView.post(new Runnable(){

				@Override
				public void run() {
					// The Mat is only a container for the native call; the bitmap size is taken
					// from its cols and rows after that call.
					Mat mat = new Mat(10,10,org.opencv.core.CvType.CV_8UC3);
					HoloFaceLib.getImageFromModel(mat.getNativeObjAddr(), HoloFaceLib.indexOfFrontalImage());
					// When mat.empty() is true nothing is shown and no build is started from here.
					if(!mat.empty()){
						Imgproc.cvtColor(mat, mat, 4);
						Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
						Utils.matToBitmap(mat, bitmap);
						gpuImage.setImage(bitmap);
						gpuImage.setFilter(new BeautyFilter());
						bitmap = gpuImage.getBitmapWithFilterApplied();
						photoImageView.setImageBitmap(bitmap);
						buildModelLayout.setVisibility(View.VISIBLE);
						photoImageView.postDelayed(new Runnable(){

							@Override
							public void run() {
								showTip("正在打开上一次使用的照片...");
								scanDownAnimView.startAnimation(buildAnimation);
								(buildTask = new ModelBuildTask()).execute();
							}
							
						}, 200);
						// Set synchronously, before the runnable above fires 200 ms later, so
						// ModelBuildTask sees true and takes its short path; from here on,
						// onBackPressed ignores back.
						modelFromMat = true;
					}
				}
				
			});
			
		} else {
			showTip("正在扫描，请稍候...");
			fromAlbum = origin.equals("fromAlbum");
			switch (mode) {

			case "Mirror":
				// Declared final, so every branch must assign it. It stays null for any other
				// origin or when mat.empty() is true.
				final Bitmap b;
				if ("fromCamera".equals(origin)) {
					Mat mat = new Mat(10, 10, org.opencv.core.CvType.CV_8UC3);
					HoloFaceLib.getLastMat(mat.getNativeObjAddr());
					
					if (!mat.empty()) {
						Imgproc.cvtColor(mat, mat, 4);
						
						Bitmap bitmap = Bitmap.createBitmap(mat.cols(),
								mat.rows(), Bitmap.Config.ARGB_8888);
						Utils.matToBitmap(mat, bitmap);
						b = bitmap;
					} else
						b = null;
				} else if ("fromAlbum".equals(origin))
					b = AlbumActivity.getLastBitmap();
				else
					b = null;
				photoBitmap = b;
				photoImageView.setImageBitmap(b);

				break;
			// From the camera, the crop is a square as wide as the frame: for a 720 by 1280 frame
			// at 3 px per dp, that is rows 150 to 869. createBitmap throws if the frame is shorter
			// than its width plus that offset. From the album, the picture goes into the clip
			// view, and the crop is taken when the choose button is tapped.
			case "ModifyAvatar":
				if ("fromCamera".equals(origin)) {
					Mat mat = new Mat(10, 10, org.opencv.core.CvType.CV_8UC3);
					HoloFaceLib.getLastMat(mat.getNativeObjAddr());
					if (!mat.empty()) {
						Imgproc.cvtColor(mat, mat, 4);
						Bitmap bitmap = Bitmap.createBitmap(mat.cols(),
								mat.rows(), Bitmap.Config.ARGB_8888);
						Utils.matToBitmap(mat, bitmap);
						// crop a square starting 50dp below the top

						photoBitmap = Bitmap
								.createBitmap(
										bitmap,
										0,
										HoloUtils
												.dpToPx(
														this,
														50.0F),
										bitmap.getWidth(),
										bitmap.getWidth());
					}
					// If mat.empty() was true, photoBitmap is still null and the view is cleared.
					photoImageView.setImageBitmap(photoBitmap);
				} else if ("fromAlbum".equals(origin)) {
					photoBitmap = AlbumActivity
							.getLastBitmap();
					clipImageLayout.setVisibility(View.VISIBLE);
					clipImageLayout.setmZoomImageView(photoBitmap);
				}
				break;
			// Both share modes show the album picture unchanged.
			case "submitShare":
			case "submitShareWithTopic":
				photoBitmap = AlbumActivity
						.getLastBitmap();
				photoImageView.setImageBitmap(photoBitmap);
				break;
			// Only previews the beautified last frame; the build waits for the choose button,
			// which first slides the title bar out.
			case "BuildModel":
				Mat mat = new Mat(10, 10, org.opencv.core.CvType.CV_8UC3);
				HoloFaceLib.getLastMat(mat.getNativeObjAddr());
				if(!mat.empty()){
					Imgproc.cvtColor(mat, mat, 4);
					
					Bitmap b0000 = Bitmap.createBitmap(mat.cols(),
							mat.rows(), Bitmap.Config.ARGB_8888);
					Utils.matToBitmap(mat, b0000);
					gpuImage.setImage(b0000);
					gpuImage.setFilter(new BeautyFilter());
					b0000 = gpuImage.getBitmapWithFilterApplied();
					photoImageView.setImageBitmap(b0000);
				}
				break;
			}
		}
	}
	
	private void startBuildAnimation() {
		buildModelLayout.setVisibility(View.VISIBLE);
		scanDownAnimView.startAnimation(buildAnimation);
	}


	/**
	 * Slides the title bar left by its own width over 400 ms and keeps it there; the scan
	 * animation and ModelBuildTask start only when the slide ends. If the bar is not found,
	 * nothing starts and the buttons stay disabled.
	 */
	void slideOutTitleBar() {
		final RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_show_picture_title_bar);
		if (rl != null) {

			Animation a = new TranslateAnimation(0, -rl.getWidth(), 0, 0);
			a.setDuration(400);
			a.setFillAfter(true);
			a.setFillEnabled(true);
			a.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					startBuildAnimation();
					(buildTask = new ModelBuildTask()).execute();
				}
			});
			rl.startAnimation(a);
		}
	}

	/**
	 * Never calls super, so back never closes the screen by default. With modelFromMat set, it
	 * does nothing. Otherwise it cancels any build; if doInBackground had already begun, it stays,
	 * else it opens the album or camera screen of origin, passing the camera entry extra on, and
	 * finishes.
	 */
	@Override
	public void onBackPressed() {
		if(!modelFromMat){
			cancelBuildTask();
			resetAnimations();
			if (modelBuildStarted)
				return;
			Intent intent = new Intent();
			if("fromAlbum".equals(origin)){
				intent.putExtra(AppConstants.ALBUM_MODE_EXTRA, mode);
				intent.setClass(this, AlbumActivity.class);
			}	
			else {
				intent.putExtra(AppConstants.CAMERA_ENTRY_EXTRA, getIntent().getStringExtra(AppConstants.CAMERA_ENTRY_KEY));
				intent.setClass(this, CameraActivity.class);
			}
			startActivity(intent);
			overridePendingTransition(R.anim.anim_from_right_out,
					R.anim.anim_from_left_in);
			finish();
		}
	}

	
	@Override
	public void onClick(View v) {
		// Every click, the choose button included, first cancels any build and stops the scan
		// animation.
		cancelBuildTask();
		resetAnimations();
		switch (v.getId()) {

		case R.id.show_picture_iv_back:
			Intent intent = new Intent();
			if("fromAlbum".equals(origin)){
				intent.putExtra(AppConstants.ALBUM_MODE_EXTRA, mode);
				intent.setClass(this, AlbumActivity.class);
				// Leaves fullscreen before returning to the album; the camera path keeps the
				// fullscreen flag set in onCreate.
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}
			else {
				intent.putExtra(AppConstants.CAMERA_ENTRY_EXTRA, getIntent().getStringExtra(AppConstants.CAMERA_ENTRY_KEY));
				intent.setClass(this, CameraActivity.class);
			}
			startActivity(intent);
			overridePendingTransition(R.anim.anim_from_left_in,
					R.anim.anim_from_right_out);
			finish();
			break;

		case R.id.show_picture_iv_choose_picture:
			switch(mode){
			case "BuildModel":
				// Disabled so a second tap cannot start a second slide and build.
				setButtonsEnabled(false);
				slideOutTitleBar();
				break;
			case "submitShare":
			case "submitShareWithTopic":
				Intent i = new Intent(this, ShareSubmitActivity.class);
				i.putExtra("from", AppConstants.SUBMIT_SOURCE);
				i.putExtra("entry", mode);
				if (mode.equals("submitShareWithTopic"))
					i.putExtra("topic", topic);
				startActivity(i);
				finish();
				break;
			case "ModifyAvatar":
				// The dialog is cancelled on every exit: no network, a failed large upload, or
				// either outcome of AvatarUploadTask.
				loadingDialog = LoadingDialog.showWithText(this, "正在上传...", R.style.CustomProgressDialog);
				// For an album picture, the clip view's crop replaces the full picture; a camera
				// picture was already cropped in initViews.
				if(clipImageLayout.getVisibility() == View.VISIBLE)
					photoBitmap = clipImageLayout.getClipBitmap();
				if(ApiClient.isNetworkAvailable(this)){
					// Untyped task; doInBackground and onPostExecute forward to the typed helpers
					// below. "200" starts AvatarUploadTask. Anything else (null when the large upload
					// failed) closes the dialog and finishes with RESULT_OK.
					new AsyncTask(){

						protected String uploadAvatarInBackground(
								Void... params) {
							return uploadAvatar(ShowPictureActivity.this);
						}
						
						protected void onAvatarUploaded(String result) {
							super.onPostExecute(result);
							if ("200"
									.equals(result)) {
								Map<String, String> m = new HashMap<>();
								// The server learns the new file as "Avator-" plus avatarFileName,
								// keyed by the current user's mobile number.
								m.put("UserNumber",
										WaoApplication.currentUser
												.getMobile());
								m.put("Info",
										"Avator-"
												+ avatarFileName);
								AvatarUploadTask avatarTask = new AvatarUploadTask(
										m,
										AppConstants.UPDATE_AVATAR_PATH, ShowPictureActivity.this);
								avatarTask.execute();
							} else {
								loadingDialog.cancel();// cancel
								// the
								// modify
								// loading
								// process
								// dialog!!!.

								setResult(RESULT_OK, new Intent());
								finish();
							}
						}
						@Override
						protected Object doInBackground(
								Object[] params) {
							return uploadAvatarInBackground((Void[]) params);
						}
						
						@Override
						protected void onPostExecute(
								Object result) {
							onAvatarUploaded((String) result);
						}
						
					}.execute(new Void[0]);
				} else{
					loadingDialog.cancel();
					Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
				}
				break;
			case "Mirror":
				// photoBitmap may be null when no frame or album picture was available; it is
				// passed on as is.
				PaintingInTheMirror.getInstance(this).dispatchBitmap(photoBitmap);
				finish();
				this.overridePendingTransition(
						R.anim.activity_stay,
						R.anim.anim_top_2_bottom);
				break;
			}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window flags are set before setContentView, and initViews needs the inflated layout.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 设置屏幕长亮
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_show_picture);

		initViews();
	}

	@Override
	protected void onPause() {
		// Paired with onResume so Umeng analytics can time this screen.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();

	}

	/**
	 * Sends the params as a PUT to BASE_URL plus urlPath. If the decoded JSON has Code 1, it saves
	 * photoBitmap as a PNG named avatarFileName, stores that name in preferences, updates the
	 * current user's name and bitmap, flags ModifyUserInfoActivity and finishes with RESULT_OK.
	 * Any other code shows a failure toast and keeps the screen open; an exception, such as
	 * unparseable JSON, only closes the dialog.
	 */
	private class AvatarUploadTask extends
			AsyncTask<Void, Integer, String> {
		private Context context;
		private Map<String, String> params;
		
		private String urlPath = null;

		public AvatarUploadTask(Map<String, String> params,
				String urlPath, Context context) {
			this.params = params;
			this.urlPath = urlPath;
			this.context = context;

		}

		@Override
		protected String doInBackground(Void... args) {

			return ApiClient.readResponseBody(ApiClient.request(context, AppConstants.BASE_URL + urlPath,
					"PUT", "utf-8", params));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				String rep = ResponseDecoder.decodeResponse(result);
				JSONObject res = new JSONObject(rep);
				if (res.getInt("Code") == 1) {
					HoloUtils
							.saveBitmapPngToDir(context,
									avatarFileName,
									photoBitmap);
					
					HoloUtils
								.putPreferenceValue(
										context,
										AppConstants.PREF_KEY_AVATAR,
										AppConstants.PREF_FILE_NAME,
										AppConstants.PREF_KEY_AVATAR_FILE,
										avatarFileName,
										false,
										0,
										0L);
					WaoApplication.currentUser.setAvator(avatarFileName);
					WaoApplication.currentUser.setBitmap(Bitmap.createBitmap(
							photoBitmap, 0, 0,
							photoBitmap.getWidth(),
							photoBitmap.getHeight()));					
					loadingDialog.cancel();
					Toast.makeText(context, "修改成功",
							Toast.LENGTH_SHORT).show();
					ModifyUserInfoActivity.avatarUpdated=true;
					
					setResult(RESULT_OK, new Intent());
					finish();
				} else {
					loadingDialog.cancel();
					Toast.makeText(context, "上传失败",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				loadingDialog.cancel();
				e.printStackTrace();
			}
		}

	}
	/**
	 * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a cancelled build never
	 * navigates; modelBuildStarted stays true if doInBackground had begun.
	 */
	@Override
	protected void cancelBuildTask() {
		if (buildTask != null)
			buildTask.cancel(true);
	}

	/**
	 * Stops the scan animation, as a finished build does.
	 */
	@Override
	protected void resetAnimations() {
		buildAnimation.cancel();
		scanDownAnimView.clearAnimation();
	}

	private void setButtonsEnabled(boolean f){
		backButton.setEnabled(f);
		chooseButton.setEnabled(f);
	}

	private class ModelBuildTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			modelBuildStarted = true;
			boolean result;
			if(modelFromMat){
				if(!HoloFaceLib.GPUModelCreated())
					HoloFaceLib.beautyModel();
				return true;
			}
			result = HoloFaceLib.buildModelFromRecording();

			if (result) {
				HoloFaceLib.saveCurrentModel(HoloUtils
						.getModelDir(ShowPictureActivity.this.getApplicationContext()));
				HoloFaceLib.beautyModel();
				if(((WaoApplication)getApplication()).debugMode)
					HoloFaceLib.putModelIntoGPU();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				buildAnimation.cancel();
				showTip("正在准备试戴，请稍候...");
				scanDownAnimView.clearAnimation();
				buildAnimation.setAnimationListener(null);
				scanDownAnimView.setAnimation(null);
				ViewGroup vp = (ViewGroup)scanDownAnimView.getParent();
				if(vp != null)
					vp.removeView(scanDownAnimView);
				final WaoApplication app = (WaoApplication)getApplication();
				HoloUtils.startActivityWithFlags(ShowPictureActivity.this,
						FitActivity.class, true);
				ShowPictureActivity.this.finish();
				ShowPictureActivity.this.overridePendingTransition(
						R.anim.anim_from_right_in,
						R.anim.anim_from_left_out);
				new Handler().postDelayed(new Runnable(){

					@Override
					public void run() {
						app.fireEvent();
					}
					
				}, 500);
				app.debugMode=false;
			} else {
				Toast.makeText(ShowPictureActivity.this, "未检测到人脸",
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				if("fromAlbum".equals(origin)){
					intent.putExtra(AppConstants.ALBUM_MODE_EXTRA, mode);
					intent.setClass(ShowPictureActivity.this, AlbumActivity.class);
				}
				else {
					intent.putExtra(AppConstants.CAMERA_ENTRY_EXTRA, getIntent().getStringExtra(AppConstants.CAMERA_ENTRY_KEY));
					intent.setClass(ShowPictureActivity.this, CameraActivity.class);
				}
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.anim_from_right_out,
						R.anim.anim_from_left_in);
			}

		}
	}
}
