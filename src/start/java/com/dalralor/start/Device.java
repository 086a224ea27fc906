package com.dalralor.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalralor.stubs.UpdateServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The device that the start and the tests run the program on, under Robolectric: storage,
 * network and permissions, the update server's replies, and what the screen shows.
 */
public final class Device {
	private static String sLastScreen = "";

	/** External storage mounted with room to spare, wifi on and the permissions granted. */
	public static void prepare() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		freeSpace(200);
		network(true);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static void freeSpace(int megabytes) {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2 * 256 * megabytes,
				256 * megabytes, 256 * megabytes);
	}

	public static void network(boolean wifiOn) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOn ? wifi : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setActiveNetworkInfo(wifiOn ? wifi : null);
	}

	/**
	 * Prepares the device against the update server, which publishes the installed version and
	 * the given resources.
	 */
	public static void useUpdateServer(UpdateServer server, byte[] zip, byte[] metaXml) throws Exception {
		prepare();
		pointUrlsAt(server);
		publishVersion(server, 10, "the installed version".getBytes("UTF-8"));
		publishResources(server, zip, metaXml);
	}

	/** Points the manifest URLs that DefaultSdk reads at the update server. */
	public static void pointUrlsAt(UpdateServer server) {
		setMetaData("version_update_url", server.url("version.txt"));
		setMetaData("resource_url", server.url("resource.txt"));
		setMetaData("server_list_url", server.url("server_list.xml"));
	}

	/** Sets a value of the manifest's application meta-data, as an installed build would carry it. */
	public static void setMetaData(String key, String value) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString(key, value);
	}

	/** Publishes an APK and the version reply "v=...&u=...&m=...". */
	public static void publishVersion(UpdateServer server, int versionCode, byte[] apk) throws Exception {
		write(new File(server.folder, "update.apk"), apk);
		write(new File(server.folder, "version.txt"), ("v=" + versionCode + "&u=" + server.url("update.apk")
				+ "&m=" + md5(apk) + "\n").getBytes("UTF-8"));
	}

	/** Publishes the resource zip, meta.xml and the resource reply "m=...&u=...&x=...". */
	public static void publishResources(UpdateServer server, byte[] zip, byte[] metaXml) throws Exception {
		write(new File(server.folder, "mhsj_res.zip"), zip);
		write(new File(server.folder, "meta.xml"), metaXml);
		write(new File(server.folder, "resource.txt"), ("m=" + md5(zip) + "&u=" + server.url("mhsj_res.zip")
				+ "&x=" + server.url("meta.xml") + "\n").getBytes("UTF-8"));
	}

	/** A zip of the given entries: a name, then its text, and so on. */
	public static byte[] zip(String... nameThenText) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < nameThenText.length; i += 2) {
			zip.putNextEntry(new ZipEntry(nameThenText[i]));
			zip.write(nameThenText[i + 1].getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	public static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	public static void write(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	/** The dialog on screen, or null. */
	public static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	/** Taps a button of the dialog on screen and lets the tap run. */
	public static void tap(int whichButton) {
		Button button = dialog().getButton(whichButton);
		System.out.println("tap: " + button.getText());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the start until MainActivity starts another activity; true if that is GameActivity. */
	public static boolean reachesGame(Activity main, boolean agree) throws InterruptedException {
		return runUntil(main, agree, 20000, () -> shadowOf(main).peekNextStartedActivity() != null)
				&& shadowOf(main).getNextStartedActivity().getComponent().getClassName()
						.equals("com.dalralor.mhsj.GameActivity");
	}

	/**
	 * Runs the main thread until done answers true, printing the screen whenever it changes and,
	 * with agree, tapping the positive button of each dialog as an agreeing user would.
	 */
	public static boolean runUntil(Activity activity, boolean agree, long timeoutMillis, BooleanSupplier done)
			throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			// The device's clock moves with the real one, so delayed work (the splash) runs too.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			printScreen(activity);
			if (done.getAsBoolean()) {
				return true;
			}
			AlertDialog dialog = dialog();
			if (agree && dialog != null && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null
					&& dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE) {
				tap(AlertDialog.BUTTON_POSITIVE);
			}
			Thread.sleep(10);
		}
		return false;
	}

	/** Prints the screen when it differs from the last print. */
	public static void printScreen(Activity activity) {
		String screen = screen(activity);
		if (!screen.equals(sLastScreen)) {
			sLastScreen = screen;
			System.out.print("screen of " + activity.getClass().getSimpleName() + ":\n" + screen);
		}
	}

	/** The texts, images, progress, latest toast and dialog on screen, a line each. */
	public static String screen(Activity activity) {
		StringBuilder screen = new StringBuilder();
		describe(activity.getWindow().getDecorView(), screen);
		if (ShadowToast.getLatestToast() != null) {
			screen.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		AlertDialog dialog = dialog();
		if (dialog != null) {
			screen.append("  dialog:\n");
			describe(dialog.getWindow().getDecorView(), screen);
		}
		return screen.toString();
	}

	private static void describe(View view, StringBuilder screen) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			screen.append("    text: ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
			screen.append("    progress: ").append(((ProgressBar) view).getProgress()).append("%\n");
		} else if (view instanceof ImageView && (((ImageView) view).getDrawable() != null || view.getBackground() != null)) {
			screen.append("    image: ").append(view.getClass().getSimpleName()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), screen);
			}
		}
	}
}
