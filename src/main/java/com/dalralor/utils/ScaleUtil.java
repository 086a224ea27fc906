/*
 * Keeps one lazily created instance that records the default display's pixel width and height when
 * init is given an activity; until init runs, both sizes are zero.
 */
package com.dalralor.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Holds the screen size that init records from an activity.
 */
public class ScaleUtil {
	private static ScaleUtil instance;
	private int mScreenWidth;
	private int mScreenHeight;

	public static ScaleUtil getInstance() {
		if (instance == null) {
			instance = new ScaleUtil();
		}
		return instance;
	}

	public void init(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;
	}
}
