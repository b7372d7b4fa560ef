/*
 * Lets the user pick a photo from the device's image folders and opens it for display after
 * handing it to HoloFaceLib as a recording frame. onCreate reads the source extra, wires the views
 * and starts loadTask, which scans folders off the UI thread. bindPhotos then fills the grid from
 * the all-images folder and wires folder and photo taps. The folder list is inflated and animated
 * lazily on first use. The static lastBitmap keeps the chosen photo after this screen finishes.
 */
package com.mirovio.holo.holo.album;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirovio.holo.holo.HoloFaceLib;
import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.activity.ShowPictureActivity;
import com.mirovio.holo.holo.activity.SourceActivityBase;
import com.mirovio.holo.holo.album.adapter.FolderListAdapter;
import com.mirovio.holo.holo.album.adapter.PhotoGridAdapter;
import com.mirovio.holo.holo.album.util.AlbumUtils;
import com.mirovio.holo.holo.album.util.ImageLoader;
import com.mirovio.holo.holo.album.util.MediaScanner;
import com.mirovio.holo.holo.bean.Photo;
import com.mirovio.holo.holo.bean.PhotoFloder;
import com.mirovio.holo.holo.camera.CameraActivity;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * 
 * 相册页面
 * 
 */
public class AlbumActivity extends SourceActivityBase {
	private GridView photoGridView;
	private TextView photoCountView;
	private TextView folderNameView;
	private LoadingDialog progressDialog;
	/**
	 * Tracks whether the folder list is on screen; toggleFolderList flips it as soon as an
	 * animation starts, not when it ends.
	 */
	boolean folderVisible = false;
	/**
	 * Set once the folder stub has been inflated and its listeners and animators prepared, so that
	 * setup happens only on the first showFolderList call.
	 */
	boolean folderStubInflated = false;
	private ListView folderListView;
	private PhotoGridAdapter photoAdapter;
	private String source;
	/**
	 * Static so the picked photo outlives this activity and can be read through getLastBitmap
	 * after the screen finishes; it stays null until startRecordingFrom receives a decoded bitmap.
	 */
	private static Bitmap lastBitmap;
	private String topic;
	/**
	 * The only list the grid adapter holds; a folder tap clears and refills it in place rather
	 * than building a new adapter.
	 */
	private List<Photo> photoList = new ArrayList<Photo>();
	/**
	 * Written on the background thread in doInBackground and read on the UI thread in bindPhotos;
	 * null means the scan returned nothing.
	 */
	private Map<String, PhotoFloder> folderMap;
	
	/**
	 * Starts a new HoloFaceLib recording before any frame is added. A decoded bitmap is stored in
	 * lastBitmap, copied into an OpenCV Mat, channel-swapped and passed by native address. A null
	 * bitmap still starts the recording but adds no frame.
	 */
	private void startRecordingFrom(Bitmap bitmap) {
		HoloFaceLib.startNewRecording(false, 0);
		if (bitmap != null) {
			lastBitmap = bitmap;
			Mat faceImage = new Mat();
			Utils.bitmapToMat(lastBitmap, faceImage);
			// color conversion code 4: swap RGB/BGR channel order
			Imgproc.cvtColor(faceImage, faceImage, 4);
			long matAddr = faceImage.getNativeObjAddr();
			HoloFaceLib.addRecordingFrame(matAddr, true, false);
		}
	}

	/**
	 * Executed once from onCreate; the dialog shown in onPreExecute is dismissed in bindPhotos
	 * when the scan returns.
	 */
	private AsyncTask loadTask = new AsyncTask() {
		@Override
		protected void onPreExecute() {
			progressDialog = LoadingDialog.showWithText(AlbumActivity.this, "正在导入相册...",
					R.style.CustomProgressDialog);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			folderMap = MediaScanner.scanFolders(
					AlbumActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			bindPhotos();
		}

	};

	/**
	 * Created empty here and filled by prepareAnimations on the first folder-list display, so the
	 * show and hide transitions exist only after that point.
	 */
	AnimatorSet showAnimator = new AnimatorSet();
	AnimatorSet hideAnimator = new AnimatorSet();

	/**
	 * Slides the folder list by the screen height minus three action-bar heights while the dim
	 * layer fades to 0.7 alpha, both linear over 300 ms. With a 1920-pixel screen and a 168-pixel
	 * action bar, the list moves from 1416 pixels down to 0. It must run after folderListView is
	 * assigned, because the animators bind to that view when they are created.
	 */
	private void prepareAnimations(View dimLayout) {
		TypedValue tv = new TypedValue();
		int actionBarHeight = 0;
		if (getTheme()
				.resolveAttribute(android.R.attr.actionBarSize, tv, true))
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
					getResources().getDisplayMetrics());
		int heightPixels = AlbumUtils.getScreenHeight(this);
		int animateDistance = heightPixels - actionBarHeight * 3;
		ObjectAnimator alphaInAnimator = ObjectAnimator.ofFloat(dimLayout,
				"alpha", 0f, 0.7f);
		ObjectAnimator alphaOutAnimator = ObjectAnimator.ofFloat(dimLayout,
				"alpha", 0.7f, 0f);
		ObjectAnimator headerInAnimator = ObjectAnimator.ofFloat(folderListView,
				"translationY", animateDistance, 0f);
		ObjectAnimator headerOutAnimator = ObjectAnimator.ofFloat(
				folderListView, "translationY", 0f, animateDistance);
		LinearInterpolator animInterpolator = new LinearInterpolator();
		showAnimator.play(headerInAnimator).with(alphaInAnimator);
		showAnimator.setDuration(300);
		showAnimator.setInterpolator(animInterpolator);
		hideAnimator.play(headerOutAnimator).with(alphaOutAnimator);
		hideAnimator.setDuration(300);
		hideAnimator.setInterpolator(animInterpolator);
	}

	/**
	 * The first call inflates the stub, binds the adapter and listeners and builds the animators,
	 * then toggles. Later calls only toggle, and the folders passed on the first call stay bound
	 * to the adapter.
	 */
	private void showFolderList(final List<PhotoFloder> folders) {
		if (!folderStubInflated) {
			ViewStub stub = (ViewStub) findViewById(R.id.floder_stub);
			stub.inflate();
			View dimLayout = findViewById(R.id.dim_layout);
			folderListView = (ListView) findViewById(R.id.listview_floder);
			FolderListAdapter folderAdapter = new FolderListAdapter(this,
					folders);
			folderListView.setAdapter(folderAdapter);
			final FolderListAdapter fAdapter = folderAdapter;
			folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int index, long arg3) {
					// Clears every folder's flag and then marks the tapped one, so only one row
					// shows as selected; index goes straight into folders, the same list given to
					// the adapter.
					for(PhotoFloder folder: folders)
						folder.setIsSelected(false);
					PhotoFloder selectedFloder = folders.get(index);
					selectedFloder.setIsSelected(true);
					fAdapter.notifyDataSetChanged();
					photoList.clear();
					photoList.addAll(selectedFloder.getPhotoList());
					// Setting the adapter again makes the grid redraw from the refilled photoList.
					photoGridView.setAdapter(photoAdapter);
					photoCountView.setText(AlbumUtils.formatString(
							getApplicationContext(), R.string.photos_num,
							photoList.size()));
					folderNameView.setText(selectedFloder.getName());
					toggleFolderList();
				}
			});
			// Touches on the dim layer close the list while it is visible and pass through
			// otherwise.
			dimLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					if (folderVisible) {
						toggleFolderList();
						return true;
					} else {
						return false;
					}
				}
			});
			prepareAnimations(dimLayout);
			folderStubInflated = true;
		}
		toggleFolderList();
	}
	
	

	public static Bitmap getLastBitmap() {
		if(lastBitmap == null) return null;
		return lastBitmap;
	}

	private void initViews() {
		photoGridView = (GridView) findViewById(R.id.photo_gridview);
		photoCountView = (TextView) findViewById(R.id.photo_num);
		folderNameView = (TextView) findViewById(R.id.floder_name);
		RelativeLayout tabbar = (RelativeLayout) findViewById(R.id.bottom_tab_bar);
		// Consumes every touch on the bottom bar so none reaches the views beneath it.
		tabbar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});

		ImageView backBtn = (ImageView) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prepareLeave();
				releaseOnLeave();
				// For the "BuildModel" and "Mirror" sources the screen just closes with a downward
				// exit; any other source reopens CameraActivity with the same source value.
				if("BuildModel".equals(source) || "Mirror".equals(source)) {
					finish();
					overridePendingTransition(R.anim.activity_stay, R.anim.anim_top_2_bottom);
				}else {
					Intent intent = new Intent();
					intent.putExtra(AppConstants.EXTRA_CAMERA_SOURCE,
							source);
					intent.setClass(AlbumActivity.this, CameraActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.anim_from_left_in, R.anim.anim_from_right_out);
					finish();
				}
			}
		});

	}
	
	private void bindPhotos() {
		progressDialog.dismiss();
		// no photos at all: the grid stays empty
		if (folderMap == null) {
			return;
		}
		// The entry keyed by the all-images name holds every photo and seeds the initial grid.
		final PhotoFloder all = folderMap.get("所有图片");
		photoList.addAll(all.getPhotoList());
		photoCountView.setText(AlbumUtils.formatString(getApplicationContext(),
				R.string.photos_num, photoList.size()));
		photoAdapter = new PhotoGridAdapter(getApplicationContext(),
				photoList);
		photoGridView.setAdapter(photoAdapter);
		final Set<String> floderKeySet = folderMap.keySet();
		final List<PhotoFloder> folders = new ArrayList<PhotoFloder>();
		// Puts the all-images folder first and marks it selected; the rest follow in the map's key
		// iteration order.
		for (String key : floderKeySet) {
			if ("所有图片".equals(key)) {
				PhotoFloder floder = folderMap.get(key);
				floder.setIsSelected(true);
				folders.add(0, floder);
			} else
				folders.add(folderMap.get(key));
		}
		folderNameView.setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.KITKAT)
			@Override
			public void onClick(View view) {
				showFolderList(folders);
			}
		});
		photoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long value) {
				// Disabling the grid stops further taps from starting a second decode or
				// navigation; onRestart enables it again.
				photoGridView.setEnabled(false);
				photoGridView.setClickable(false);
				prepareLeave();
				releaseOnLeave();
				Photo p = photoAdapter.getPhoto(index);
				if(p.getPath() == null)
					return;

				// decodeFile returns null for an unreadable file; startRecordingFrom then adds no
				// frame, but ShowPictureActivity still opens.
				Bitmap bitmap = BitmapFactory.decodeFile(p.getPath());
				startRecordingFrom(bitmap);
				Intent intent = new Intent(AlbumActivity.this,
						ShowPictureActivity.class);
				intent.putExtra(AppConstants.EXTRA_PICTURE_SOURCE, source);
				// The topic is forwarded only for this source, the one case in which onCreate read
				// it.
				if(source.equals("submitShareWithTopic")) {
					intent.putExtra("topic", topic);
				}
				intent.putExtra(AppConstants.EXTRA_PICTURE_ORIGIN, AppConstants.ORIGIN_ALBUM);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.anim_from_right_in,
						R.anim.anim_from_left_out);
			}
		});
	}

	/**
	 * Flips the flag and plays the matching animator; a call during a running animation starts the
	 * opposite one.
	 */
	private void toggleFolderList() {
		if (folderVisible) {
			hideAnimator.start();
			folderVisible = false;
		} else {
			showAnimator.start();
			folderVisible = true;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on both down and up, so goBack runs once per press, on release, and the
		// default back handling never runs.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			goBack();
			return true;
		}else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	public void goBack() {
		
		if("BuildModel".equals(source) || "Mirror".equals(source)) {
			overridePendingTransition(0, R.anim.anim_top_2_bottom);
		}else {
			Intent intent = new Intent();
			intent.putExtra(AppConstants.EXTRA_CAMERA_SOURCE,
					source);
			intent.setClass(AlbumActivity.this, CameraActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_from_right_in, R.anim.anim_from_left_out);
		}
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Finishes only for this exact pair of request and result codes with no returned data,
		// then reports -1 as its own result.
		if(requestCode == -1 && resultCode == 560 && data == null) {
			finish();
			setResult(-1);
		}
	}
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		setContentView(R.layout.activity_album);
		HoloUtils.scanCameraDir(this);
		// The source extra decides where back navigation goes and which extras the picked photo
		// carries.
		source = getIntent().getStringExtra(AppConstants.EXTRA_ALBUM_SOURCE);
		if(source.equals("submitShareWithTopic")) {
			topic = getIntent().getStringExtra("topic");
		}
		
		initViews();
		// Without an SD card the scan never starts, so no dialog appears and the grid stays empty.
		if (!AlbumUtils.hasSdCard()) {
			Toast.makeText(AlbumActivity.this,
					"No SD card!", Toast.LENGTH_SHORT).show();
		} else {
			HoloFaceLib.setClip(0, 0);
			
			loadTask.execute();
			
		}
	}

	/**
	 * The thumbnails in memory are dropped before the picked photo is decoded in full.
	 */
	@Override
	protected void releaseOnLeave() {
		ImageLoader.getInstance().clearMemory();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog exists only once loadTask has started; dismissing it here covers a destroy
		// during the scan.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Undoes the disabling done by the grid click when the user returns to this activity.
		photoGridView.setEnabled(true);
		photoGridView.setClickable(true);
	}
}
