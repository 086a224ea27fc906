package com.dalralor.logger;

import android.util.Log;

/**
 * Debug logging to android.util.Log, tagged with the simple name of the class that logs.
 */
public class Logger {
	private final String mTag;

	private Logger(String tag) {
		mTag = tag;
	}

	public static Logger getLogger(Class<?> clz) {
		return new Logger(clz.getSimpleName());
	}

	public void debug(String message) {
		Log.d(mTag, message);
	}
}
