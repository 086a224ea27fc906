/*
 * Abstract contract that each platform integration implements. SdkProxy instantiates one subclass
 * by class name and forwards calls to it. Results return as Handler messages, where what is a code
 * in the 10000 or 20000 range and arg1 carries a sub-code. Sub-codes reuse 0, 1 and 2, so they
 * only mean something alongside their what value.
 */
package com.dalralor.mhsj;

import android.os.Handler;

public abstract class Sdk {
	// Initialization Sub Messages
	public static final int kCheckVersion  = 10000;
	public static final int kInitFinished  = 10001;
	
	// Version update sub messages
	public static final int kVersionUpToDate = 0;
	public static final int kNewVersionAvailable = 1;
	
	// Login sub messages
	public static final int kLoginComplete = 20000;
	public static final int kLoginSucceed = 0;
	public static final int kLoginFailed = 1;
	public static final int kLoginCanceled = 2;

    // abstract methods
	public abstract boolean init(Handler notifyHandler);
	public abstract void onDestroy();
	/**
	 * When true, SdkProxy.checkVersion delegates to checkVersion; otherwise it runs its own HTTP
	 * check against getVersionUpdateUrl.
	 */
	public abstract boolean hasVersionUpdate();
	public abstract String getVersionUpdateUrl();
	public abstract String getResourceUrl();
	public abstract void checkVersion(Handler notifyHandler);
	public abstract void login(Handler notifyHandler);
	public abstract void charge();
	public abstract boolean hasUserCenter();
	public abstract void openUserCenter();
	public abstract boolean canBackToLogin();
	public abstract void prepareForRelogin();
	public abstract String getServerListUrl();
	/**
	 * Optional hook with an empty default, reached from GameInfo.setUid through SdkProxy.
	 */
	public void onLoginToGame(int serverId, String uid){
	}
}
