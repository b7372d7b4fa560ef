package com.mirovio.holo.holo.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens that take or show the source picture of a try-on (album, photo, fitting).
 * Like BaseActivity it registers each activity with ActivityStack, which finish() or destroy undoes, but it
 * does no restart check: those screens check for themselves. The hooks do nothing here; a screen
 * overrides those that it needs.
 */
public abstract class SourceActivityBase extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance();
		ActivityStack.addActivity(this);
	}

	@Override
	public void finish() {
		super.finish();
		ActivityStack.getInstance();
		ActivityStack.removeActivity(this);
	}

	@Override
	protected void onDestroy() {
		ActivityStack.getInstance();
		ActivityStack.removeActivity(this);
		super.onDestroy();
	}

	/** Puts the screen's transient layout back before it changes or closes. */
	protected void initLayout() {
	}

	/** Stops what the screen is doing before it is left. */
	protected void prepareLeave() {
	}

	/** Frees what the screen holds before it is left. */
	protected void releaseOnLeave() {
	}

	/** Cancels a running build of the face model. */
	protected void cancelBuildTask() {
	}

	/** Stops the screen's running animations. */
	protected void resetAnimations() {
	}
}
