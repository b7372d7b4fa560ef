/*
 * Common parent for the app's activities. Each one builds a bottom-anchored, full-width dialog in
 * onCreate. It then either joins ActivityStack or, when the application has no current activity,
 * hands off to WaoApplication.restartToSplash instead. Removal from ActivityStack happens in both
 * finish() and onDestroy(), so one activity can be removed twice. A restored instance reloads the
 * stored user when the in-memory user has an empty id.
 */
package com.mirovio.holo.holo.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.view.LoadingDialog;

/**
 * Base for the app's activities: sets up a shared bottom sheet dialog and registers each activity
 * with ActivityStack, which finish() or destroy undoes.
 */
public class BaseActivity  extends FragmentActivity {
	/**
	 * Subclasses can set this to false to skip the restart-to-splash check in onCreate; it has to
	 * be set before super.onCreate runs.
	 */
	protected boolean initOnCreate = true;

	public Dialog dialog;
	public LoadingDialog progressDialog;

	/**
	 * Zero decor padding plus a MATCH_PARENT width lets the sheet span the screen from edge to
	 * edge at the bottom.
	 */
	private void initDialog() {
		dialog = new Dialog(this, R.style.dialog_share);
		dialog.setContentView(R.layout.dialog_comment_delete);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.ActionSheetDialogAnimation);
		View view = window.getDecorView();
		view.setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
	}

	@Override
	public void finish() {
		super.finish();
		ActivityStack.getInstance();
		ActivityStack.removeActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initDialog();
		// When this check sends the activity to the splash screen, the activity is not added to
		// ActivityStack.
		if (initOnCreate && ((WaoApplication) getApplication()).currentActivity == null) {
			((WaoApplication) getApplication()).restartToSplash(this);
		} else {
			ActivityStack.getInstance();
			ActivityStack.addActivity(this);
		}
	}

	@Override
	protected void onDestroy() {
		ActivityStack.getInstance();
		ActivityStack.removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Refills WaoApplication.currentUser from stored data when the restored process holds a
		// user with an empty id.
		if (WaoApplication.currentUser.getId().length() == 0) {
			WaoApplication.currentUser = HoloUtils.loadUser(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
