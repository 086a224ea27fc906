/*
 * Collects device, display, network and app facts once in init, then posts them as JSON, together
 * with the caller's values, from a new thread in sendStatistics. A lazily created singleton holds
 * these facts. A boolean in the activity's preferences limits sending to the first run: init reads
 * it with a default of true and then writes false, so later runs send nothing. init must come
 * before sendStatistics, because until then the send flag is false and every call returns at once.
 */
package com.dalralor.statistics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.dalralor.network.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class DalralorMobileSdk {
	/**
	 * Preference key for the send flag; it is missing on first run, which counts as true.
	 */
	private final String KEY_DALRALOR_SDK_SEND = "KEY_DALRALOR_SDK_SEND";
	/**
	 * Codes sent as the network field; unknown means there is no connected network.
	 */
	private final int NETWORKTYPE_UNKNOWN = -1;
	private final int NETWORKTYPE_2G = 0;
	private final int NETWORKTYPE_3G = 1;
	private final int NETWORKTYPE_WIFI = 2;

	private DisplayMetrics mDisplayMetrics;
	private String mVersionName;
	private TelephonyManager mTelephonyManager;
	private int mNetworkType;
	private String mPackageName;
	/**
	 * Copied from preferences in init and kept for the session, so every send in the first run
	 * goes out even though the stored value is already false.
	 */
	private boolean mShouldSendStatistics;

	private static DalralorMobileSdk instance;

	public static DalralorMobileSdk getInstance() {
		if (instance == null) {
			instance = new DalralorMobileSdk();
		}

		return instance;
	}

	public void init(Activity activity) {
		mDisplayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(mDisplayMetrics);

		try {
			PackageManager manager = activity.getPackageManager();
			PackageInfo info = manager.getPackageInfo(activity.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			mVersionName = info.versionName;
		} catch (Exception e) {
		}

		mTelephonyManager = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Runs after mTelephonyManager is set, because the mobile branch of getNetWorkType reads
		// it; the network type is captured once here and not refreshed.
		mNetworkType = getNetWorkType(activity);

		mPackageName = activity.getPackageName();
		mShouldSendStatistics = activity.getPreferences(
				Context.MODE_PRIVATE).getBoolean(KEY_DALRALOR_SDK_SEND, true);
		if (mShouldSendStatistics) {
			SharedPreferences.Editor edit = activity.getPreferences(Context.MODE_PRIVATE)
					.edit();
			edit.putBoolean(KEY_DALRALOR_SDK_SEND, false);
			edit.commit();
		}
	}

	private boolean getShouldSendStatistics() {
		return mShouldSendStatistics;
	}

	public void sendStatistics(final int statisticsType,
			final String serverId, final String uid, final String customInfo) {
		if (!getShouldSendStatistics()) {
			return;
		}
		// The request runs off the calling thread, and a JSON error only prints its trace, so
		// callers learn nothing of the outcome.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpRequest.sendPostRequest(
							"https://stats.example/equipment.php",
							createStatisticsInfo(statisticsType, customInfo,
									serverId, uid).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private JSONObject createStatisticsInfo(final int statisticsType,
			final String customInfo, final String serverId, final String uid)
			throws JSONException {
		JSONObject androidInfo = new JSONObject();

		androidInfo.put("sdk", android.os.Build.VERSION.SDK_INT);
		androidInfo.put("release", android.os.Build.VERSION.RELEASE);
		androidInfo.put("cpu1", android.os.Build.CPU_ABI);
		androidInfo.put("device", android.os.Build.DEVICE);
		androidInfo.put("manufacturer", android.os.Build.MANUFACTURER);
		androidInfo.put("width", String.valueOf(mDisplayMetrics.widthPixels));
		androidInfo.put("height",
				String.valueOf(mDisplayMetrics.heightPixels));
		androidInfo.put("deviceId", mTelephonyManager.getDeviceId());
		androidInfo.put("network", String.valueOf(mNetworkType));
		androidInfo.put("simOperator",
				mTelephonyManager.getSimOperator());

		// Caller values follow the device facts; stype, ext, sid and uid come from the
		// sendStatistics arguments.
		androidInfo.put("stype", statisticsType);
		androidInfo.put("ext", customInfo);
		androidInfo.put("sid", serverId);
		androidInfo.put("uid", uid);
		androidInfo.put("vname", mVersionName);
		androidInfo.put("packname", mPackageName);
		return androidInfo;
	}

	/**
	 * Reads the network type from mTelephonyManager, not from context, which it does not use.
	 */
	private boolean isFastMobileNetwork(Context context) {
		// 只有这些3G类型算作快速网络
		switch (mTelephonyManager.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return true;

		default:
			return false;
		}
	}

	public int getNetWorkType(Context context) {
		// Starts at 2G, so a connected network that is neither Wi-Fi nor mobile also reports 0;
		// only an absent or unconnected active network gives -1.
		int netWorkType = NETWORKTYPE_2G;

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
				netWorkType = NETWORKTYPE_WIFI;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

				// 获取网络连接的类型
				if (isFastMobileNetwork(context)) {
					netWorkType = NETWORKTYPE_3G;
				} else {
					netWorkType = NETWORKTYPE_2G;
				}
			}
		} else {
			netWorkType = NETWORKTYPE_UNKNOWN;
		}
		return netWorkType;
	}
}
