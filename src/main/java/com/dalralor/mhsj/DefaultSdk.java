/*
 * Reads three server URLs from the application's manifest meta-data in init and hands them out
 * through the getters. The version check and login answer at once by posting a fixed result to the
 * caller's handler. init must run before the URL getters, which return null until it has.
 */
package com.dalralor.mhsj;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * The Sdk of a build with no channel SDK. Its URLs come from the manifest meta-data, the version
 * check is SdkProxy's own, and login always succeeds.
 */
public class DefaultSdk extends Sdk {
	private String mVersionUpdateUrl;
	private String mResourceUrl;
	private String mServerListUrl;

	@Override
	public boolean init(Handler notifyHandler) {
		try {
			// If the package cannot be found, the exception is printed and the URLs stay null, yet
			// init still reports success.
			ApplicationInfo info = GameInfo.getCurrentActivity().getPackageManager().getApplicationInfo(
					GameInfo.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			mVersionUpdateUrl = metaData.getString("version_update_url");
			mResourceUrl = metaData.getString("resource_url");
			mServerListUrl = metaData.getString("server_list_url");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public boolean hasVersionUpdate() {
		return false;
	}

	@Override
	public String getVersionUpdateUrl() {
		return mVersionUpdateUrl;
	}

	@Override
	public String getResourceUrl() {
		return mResourceUrl;
	}

	@Override
	public void checkVersion(Handler notifyHandler) {
		notify(notifyHandler, kCheckVersion, kVersionUpToDate);
	}

	@Override
	public void login(Handler notifyHandler) {
		notify(notifyHandler, kLoginComplete, kLoginSucceed);
	}

	@Override
	public void charge() {
	}

	@Override
	public boolean hasUserCenter() {
		return false;
	}

	@Override
	public void openUserCenter() {
	}

	@Override
	public boolean canBackToLogin() {
		return false;
	}

	@Override
	public void prepareForRelogin() {
	}

	@Override
	public String getServerListUrl() {
		return mServerListUrl;
	}

	/**
	 * Puts the event in what and its result in arg1, then queues the message, so the handler reads
	 * it later on its own looper, not inside this call.
	 */
	private static void notify(Handler notifyHandler, int what, int result) {
		Message msg = notifyHandler.obtainMessage();
		msg.what = what;
		msg.arg1 = result;
		notifyHandler.sendMessage(msg);
	}
}
