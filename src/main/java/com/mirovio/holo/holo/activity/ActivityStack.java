package com.mirovio.holo.holo.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities that are open in this process, so that all of them can be closed at once (the
 * crash handler does this before it ends the process).
 */
public class ActivityStack {

	private static ActivityStack instance;
	private static final List<Activity> activities = new ArrayList<Activity>();

	private ActivityStack() {
	}

	public static synchronized ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
		}
		return instance;
	}

	public static synchronized void addActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public static synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Finishes every open activity. A copy is walked, because finish() removes the activity from
	 * the list.
	 */
	public static void finishAllActivities() {
		List<Activity> open;
		synchronized (ActivityStack.class) {
			open = new ArrayList<Activity>(activities);
		}
		for (Activity activity : open) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	public static synchronized void clear() {
		activities.clear();
	}
}
