/*
 * Loads the platform SDK named in the app's meta-data and forwards calls to it, adding a built-in
 * self-update path. init reads the class name, builds it through its no-argument constructor and
 * stores the proxy as the singleton, so getInstance returns null until init has run. When the SDK
 * has no update check of its own, defaultCheckVersion fetches a version text and asks the user. It
 * then downloads the APK with a progress dialog, verifies its MD5 and signing certificates, and
 * installs it. Outcomes that do not end the process are sent as kCheckVersion messages on the
 * given Handler.
 */
package com.dalralor.mhsj;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalralor.mhsj.lib.R;
import com.dalralor.utils.FileUtil;
import com.dalralor.utils.NetUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class SdkProxy
{
	private Sdk mImpl;
	private static SdkProxy sInstance;
	public static SdkProxy getInstance() {
		return sInstance;
	}
	
	/**
	 * Needs GameInfo's current activity; if the package lookup fails, the process exits with
	 * status 1.
	 */
	public static void init(Handler notifyHandler) {
        ApplicationInfo appInfo = null;  
        try {  
        	appInfo = GameInfo.getCurrentActivity().getPackageManager().
        			getApplicationInfo(GameInfo.getCurrentActivity().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {  
        	e.printStackTrace();
        	System.exit(1);
        }  
        // The class name comes from the application meta-data key sdk_interface_class.
        String sdkClass = appInfo.metaData.getString("sdk_interface_class");
        
        sInstance = new SdkProxy();
        sInstance.initWith(sdkClass, notifyHandler);
	}
	
	/**
	 * A failure in class lookup, construction, the cast to Sdk or the SDK's own init returns
	 * false; mImpl stays set when only init fails or throws.
	 */
	public boolean initWith(String sdkClass, Handler notifyHandler) {
		boolean rst;
		try {
			Class<?> clz = Class.forName(sdkClass);
			Constructor<?> constructor = clz.getConstructor();
			mImpl = (Sdk)constructor.newInstance();
			rst = mImpl.init(notifyHandler);
		} catch (Exception e) {
			rst = false;
			e.printStackTrace();
		}

		return rst;
	}
	
	public void onDestroy() {
		mImpl.onDestroy();
	}
	
	public void checkVersion(final Handler notifyHandler) {
		if (mImpl.hasVersionUpdate()) {
			mImpl.checkVersion(notifyHandler);
		} else
			defaultCheckVersion(mImpl.getVersionUpdateUrl(), notifyHandler);
	}
	
	public void login(final Handler notifyHandler) {
        Log.d("mhsj", "call login");
		// Runs the SDK login one second later on the handler's thread instead of immediately.
		notifyHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mImpl.login(notifyHandler);
			}
		}, 1000); // delay 1000ms
	}
	
	public void charge() {
		mImpl.charge();
	}
	
	public boolean hasUserCenter() {
		return mImpl.hasUserCenter();
	}
	
	public void openUserCenter() {
		mImpl.openUserCenter();
	}
	
	public String getResourceUrl() {
		return mImpl.getResourceUrl();
	}
	
	public boolean canBackToLogin() {
		return mImpl.canBackToLogin();
	}
	
	public void prepareForRelogin() {
		mImpl.prepareForRelogin();
	}
	
	public String getServerListUrl() {
		return mImpl.getServerListUrl();
	}
	public void onLoginToGame(int serverId, String uid) {
		mImpl.onLoginToGame(serverId, uid);
	}
	
	/**
	 * Expects at least three '&'-separated key=value fields: version, then download URL, then
	 * checksum. For "v=12&u=U&m=abc" with installed version 11, abc is downloaded. With installed
	 * 12, it reports up to date. A null result, fewer than three fields or a version that is not a
	 * number also counts as up to date.
	 */
	private void defaultCheckVersion(final String url, final Handler notifyHandler) {
		NetUtil.asyncHttpGet(url, new NetUtil.HttpGetResultListener() {
			@Override
			public void onResult(String result) {
				// Every reply path sends this kCheckVersion message except the update path, which
				// passes the handler on to downloadApk.
				Message msg = notifyHandler.obtainMessage();
				msg.what = Sdk.kCheckVersion;
				if (result == null) {
					msg.arg1 = Sdk.kVersionUpToDate;
					notifyHandler.sendMessage(msg);
				} else {
					String[] splits = result.split("&");
					if (splits.length < 3) {
						msg.arg1 = Sdk.kVersionUpToDate;
						notifyHandler.sendMessage(msg);
					} else {
						// Only the text after the first '=' is used. A first field without '=' or
						// a number counts as up to date, as a short reply does.
						int imgVersion = 0;
						try {
							String version = splits[0].split("=")[1];
							imgVersion = Integer.parseInt(version);
						} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
							e.printStackTrace();
						}
						// A failed lookup gives 0 here, so any positive image version then leads
						// to a download offer.
						int currentVersion = GameInfo.getVersionCode();
						if (imgVersion <= currentVersion) {
							msg.arg1 = Sdk.kVersionUpToDate;
							notifyHandler.sendMessage(msg);
						} else {
							final String downloadUrl = splits[1].split("=")[1];
							// Trimmed because, as the last field, it can end with whitespace from
							// the reply; the value later names the file and is compared with its
							// MD5.
							final String cksum = splits[2].split("=")[1].trim();
							downloadApk(downloadUrl, cksum, notifyHandler);
						}
					}
				}
			}
		});
	}
	
	private void downloadApk(final String url, final String md5, final Handler notifyHandler) {
		// Both buttons settle the prompt: confirm starts the download, and cancel reports
		// kNewVersionAvailable so the caller learns an update exists but was declined.
		AlertDialog.Builder builder = new AlertDialog.Builder(GameInfo.getCurrentActivity());
		builder.setTitle(R.string.new_version_title).setMessage(R.string.new_version_msg)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doDownloadApk(url, md5, notifyHandler);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Message msg = notifyHandler.obtainMessage();
						msg.what = Sdk.kCheckVersion;
						msg.arg1 = Sdk.kNewVersionAvailable;
						notifyHandler.sendMessage(msg);
					}
				}).show();
	}

	/**
	 * Protected so a subclass can replace the download; the retry button also calls it again.
	 */
	protected void doDownloadApk(final String url, final String md5, final Handler notifyHandler) {
		new AsyncDownloadApkTask(url, md5, notifyHandler).execute();
	}

	/**
	 * Accepts the file only if it parses as an archive of this same package and its signing
	 * certificate set equals the installed app's. Comparing as sets ignores order, and any
	 * exception counts as a mismatch.
	 */
	private static boolean isSignedAsCurrentPackage(String apkPath) {
		try {
			PackageManager pm = GameInfo.getCurrentActivity().getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !GameInfo.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(GameInfo.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private class AsyncDownloadApkTask extends AsyncTask<Object, Long, Integer> {

		private ProgressDialog mProgressDialog;
		/**
		 * doInBackground returns kFatalError only for a malformed URL.
		 */
		private static final int kOk = 0;
		private static final int kFatalError = 2;
		private static final int kFailed     = 1;
		
		private String mURL;
		private String mCksum;
		private Handler mHandler;
		
		public AsyncDownloadApkTask(final String url, final String md5, final Handler notifyHandler) {
			mURL = url;
			mCksum = md5;
			mHandler = notifyHandler;
		}

		@Override
		protected void onPreExecute() {
			// Not cancelable, with a range of 0 to 100 to match the percentage computed in
			// onProgressUpdate.
			mProgressDialog = new ProgressDialog(GameInfo.getCurrentActivity());  
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mProgressDialog.setTitle(R.string.update_apk);  
	        mProgressDialog.setCancelable(false);
	        mProgressDialog.setIndeterminate(false);
	        mProgressDialog.setMax(100);  
	        mProgressDialog.show();
		}
		
		@Override
		protected Integer doInBackground(Object... args) {
			URL u;
			try {
				u = new URL(mURL);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return kFatalError;
			}
			
			// The file is named after the expected checksum inside the resource directory, so
			// onPostExecute rebuilds the same path from mCksum.
			File toFile = new File(FileUtil.getResourceDir() + "/" + mCksum);
			boolean result = NetUtil.httpDownload(u, toFile, new NetUtil.HttpDownloadProgressListener() {
				@Override
				public void onProgressUpdate(long received, long total) {
					// Called on the background thread; publishProgress hands the pair to
					// onProgressUpdate on the UI thread.
					publishProgress(new Long[] {received, total});
				}
			});
			
			return result ? kOk : kFailed;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
	        // Set a new progress
	        int currentProgress = (int)(progress[0] * 100 / progress[1]);
	        mProgressDialog.setProgress(currentProgress);  
		}

		@Override
		protected void onPostExecute(Integer result) {
			mProgressDialog.dismiss();
			// A malformed URL cannot be retried, so the only button closes the app with status 1.
			if (result == kFatalError) {
				new AlertDialog.Builder(GameInfo.getCurrentActivity())
							   .setMessage(R.string.download_fatal_error)
							   .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int which) {
									   GameInfo.getCurrentActivity().finish();
									   System.exit(1);
								   }
							   })
							   .show();
			} else {
				// Both kOk and kFailed reach this check, so the digest and signature comparison
				// decides whether the file is used.
				String md5 = FileUtil.md5DigestOf(FileUtil.getResourceDir() + "/" + mCksum, null);
				if (!md5.equals(mCksum) || !isSignedAsCurrentPackage(FileUtil.getResourceDir() + "/" + mCksum)) {
					new AlertDialog.Builder(GameInfo.getCurrentActivity())
								   .setMessage(R.string.notify_download_error)
								   .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int which) {
										   // The retry starts a fresh task with the same URL,
										   // checksum and handler.
										   doDownloadApk(mURL, mCksum, mHandler);
									   }
								   })
								   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int which) {
											Message msg = mHandler.obtainMessage();
											msg.what = Sdk.kCheckVersion;
											msg.arg1 = Sdk.kNewVersionAvailable;
											mHandler.sendMessage(msg);
									   }
								   })
								   .show();
				} else {
					// The app finishes and the process exits right after the APK is handed to the
					// installer.
					FileUtil.installApk(FileUtil.getResourceDir() + "/" + mCksum);
					GameInfo.getCurrentActivity().finish();
					System.exit(0);
				}
			}
		}
	}
}
