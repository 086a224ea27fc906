/*
 * Holds process-wide static state: the logged-in uid, the server id and the current activity, and
 * derives package details from that activity. setCurrentActivity must run before getVersionCode,
 * getPackageName or SdkProxy.init. setUid reports each new uid together with the server id stored
 * at that moment, so setServerId has to come first for the pair to match.
 */
package com.dalralor.mhsj;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

// Global data
public class GameInfo {
	static void setUid(String uid) {
		mUid = uid;
		SdkProxy.getInstance().onLoginToGame(mServerId, mUid);
	}
	static void setServerId(int id) {
		mServerId = id;
	}
	static void setCurrentActivity(Activity activity) {
		mCurrentActivity = activity;
	}
	
	public static String getUid() {
		return mUid;
	}
	public static int GetServerId() {
		return mServerId;
	}
	public static Activity getCurrentActivity()  {
		return mCurrentActivity;
	}
	/**
	 * Any failure, including no activity set yet, is printed and yields 0.
	 */
	public static int getVersionCode() {
		int versionCode = 0;
		try {
			PackageManager pm = mCurrentActivity.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(
					mCurrentActivity.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			versionCode = pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public static String getPackageName() {
		return mCurrentActivity.getPackageName();
	}

	// User data
	private static String mUid = "";
	private static int mServerId = 0;

	// Global data
	private static Activity mCurrentActivity = null;
}
