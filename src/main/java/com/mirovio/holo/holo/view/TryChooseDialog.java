/*
 * Full-screen chooser with three entry points: multi-shot camera, single-shot camera and album.
 * Each icon first cancels the dialog. Then, on API 23 and above, it checks a runtime permission
 * and, if missing, asks the host Activity for it with request code 1, 2 or 3 and stops. Otherwise
 * it calls the matching open method. Those methods set a mode extra, record a "try_shotclicked"
 * event through the shared eventParams map, and start the target Activity with a slide-up
 * transition. The host context must be an Activity because it is cast for permission requests and
 * transitions.
 */
package com.mirovio.holo.holo.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.album.AlbumActivity;
import com.mirovio.holo.holo.album.util.MediaScanner;
import com.mirovio.holo.holo.camera.CameraActivity;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;

import java.util.HashMap;

/**
 * 
 * 试一试 的模式选择对话框
 *
 */
public class TryChooseDialog extends Dialog{
	
	private Context hostContext;
	private RelativeLayout modeLayout;
	
	private ImageView fullViewIcon, photoIcon, albumIcon;
	/**
	 * Reused by every open method and cleared first each time, so each event carries exactly one
	 * "type" entry.
	 */
	private HashMap<String, String> eventParams = new HashMap<String, String>();
	/**
	 * Must be assigned before initViews runs, because initViews configures this window.
	 */
	private Window dialogWindow;
	public TryChooseDialog(Context context) {
		this(context,R.style.dialog_try_choose);

	}

	/**
	 * Order matters: setContentView before initViews so findViewById finds the icons, and
	 * initViews before setClickListeners because listeners attach to the icon fields.
	 */
	public TryChooseDialog(Context context,int theme) {
		super(context,theme);
		
		hostContext = context;
		setContentView(R.layout.dialog_try_choose);
		
		dialogWindow=getWindow();
		
		initViews();
		setClickListeners();
	}
	
	public TryChooseDialog(Context context, int flags, int flagsMask) {
		this(context,R.style.dialog_try_choose, flags, flagsMask);
	}
	
	public  TryChooseDialog(Context context, int theme, int flags, int flagsMask) {
		super(context, theme);
		// Window flags are applied before the content is set.
		getWindow().setFlags(flags, flagsMask);
		hostContext = context;
		setContentView(R.layout.dialog_try_choose);
		
		dialogWindow=getWindow();
		
		initViews();
		setClickListeners();
	}
	private void setClickListeners(){
		// The root layout fills the dialog, so a tap that lands outside the icons reaches it and
		// closes the chooser.
		modeLayout=(RelativeLayout) findViewById(R.id.rl_dialog_build_mode);
		modeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				cancel();
			}
		});
		
		fullViewIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// The dialog is cancelled before the permission check, so it closes even when the
				// permission request path returns early.
				dismissSelf();
				 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(hostContext, android.Manifest.permission.CAMERA);
				        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
				            // Request code 1 marks the multi-shot choice; nothing is opened here
				            // after the request.
				            ActivityCompat.requestPermissions((Activity) hostContext, new String[]{Manifest.permission.CAMERA}, 1);
				            return;
				        }
				    }
					openMultiCamera();
			}
		});
		
		photoIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				dismissSelf();
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(hostContext, android.Manifest.permission.CAMERA);
				        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
				            // Request code 2 marks the single-shot choice.
				            ActivityCompat.requestPermissions((Activity) hostContext, new String[]{Manifest.permission.CAMERA}, 2);
				            return;
				        }
				    }
					openSingleCamera();
			}
		});
		
		albumIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				dismissSelf();
				 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				        // Only WRITE_EXTERNAL_STORAGE is checked, though the request below also
				        // lists MOUNT_UNMOUNT_FILESYSTEMS, with request code 3.
				        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(hostContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
				        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
				            ActivityCompat.requestPermissions((Activity) hostContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS}, 3);
				            return;
				        }
				    }
					openAlbum();
			}
		});
	}
	private void 	initViews(){
		fullViewIcon=(ImageView) findViewById(R.id.iv_dialog_build_mode_fullView);
		photoIcon=(ImageView) findViewById(R.id.iv_dialog_build_mode_photo);
		albumIcon=(ImageView) findViewById(R.id.iv_dialog_build_mode_album);
		
		// Centered, with no decor padding, a custom animation and MATCH_PARENT in both dimensions
		// so the dialog covers the whole screen.
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.getDecorView().setPadding(0,0,0,0);
		dialogWindow.setWindowAnimations(R.style.dialog_try_choose_anim);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialogWindow.setAttributes(lp);

	}
	
	public void openAlbum() {
		// A null scan result means no photos: a long toast is shown and no Activity starts. Only
		// null is tested, not an empty result.
		if (MediaScanner.scanFolders((Activity)hostContext) == null) {
			Toast.makeText(hostContext, "您还没有照片，快用Holo拍照保存，留住每一个瞬间的你吧！", Toast.LENGTH_LONG).show();

		} else {
			Intent intent = new Intent();
			// Album opened in MODE_ALBUM_TRY; the event type is "albumImageTry".
			intent.putExtra(AppConstants.KEY_ALBUM_MODE, AppConstants.MODE_ALBUM_TRY);
			eventParams.clear();
			eventParams.put("type", "albumImageTry");
			HoloUtils.reportUmengEvent(hostContext, "try_shotclicked", eventParams);
			if (AlbumActivity.class != null) {
				intent.setClass(hostContext, AlbumActivity.class);
				hostContext.startActivity(intent);
				((Activity) hostContext).overridePendingTransition(R.anim.anim_bottom_2_top, R.anim.activity_stay);
			}
		}
	}
	
	/**
	 * Same flow as openMultiCamera, but with MODE_SHOT_SINGLE and the event type "singleImageTry".
	 */
	public void openSingleCamera() {
		Intent intent = new Intent();
		intent.putExtra(AppConstants.KEY_SHOT_MODE, AppConstants.MODE_SHOT_SINGLE);
		eventParams.clear();
		eventParams.put("type", "singleImageTry");
		HoloUtils.reportUmengEvent(hostContext, "try_shotclicked", eventParams);
		if (CameraActivity.class != null) {
			intent.setClass(hostContext, CameraActivity.class);
			hostContext.startActivity(intent);
			((Activity) hostContext).overridePendingTransition(R.anim.anim_bottom_2_top, R.anim.activity_stay);
		}
	}
	
	public void openMultiCamera() {
		Intent intent = new Intent();
		intent.putExtra(AppConstants.KEY_SHOT_MODE, AppConstants.MODE_SHOT_MULTI);
		eventParams.clear();
		// The event type is sent exactly as spelled here.
		eventParams.put("type", "mutiImageTry");
		HoloUtils.reportUmengEvent(hostContext, "try_shotclicked", eventParams);
		if (CameraActivity.class != null) {
			intent.setClass(hostContext, CameraActivity.class);
			hostContext.startActivity(intent);
			((Activity) hostContext).overridePendingTransition(R.anim.anim_bottom_2_top, R.anim.activity_stay);
		}
	}
	
	/**
	 * Uses cancel, so any cancel listener runs as well.
	 */
	public void dismissSelf(){
		this.cancel();
	}
}
