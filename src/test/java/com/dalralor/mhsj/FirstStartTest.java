/*
 * Drives MainActivity's start under Robolectric against a local update server: network check,
 * version check, resource check, download, unpacking and the hand-off to GameActivity. setUp
 * resets the recorded native package calls. It publishes version 10 with a three-entry zip and a
 * 2048-byte meta.xml, and readies storage, wifi and permissions. Each test then changes the
 * server's files or the device before starting. Assertions read the screen text, the resource
 * directory and the md5 kept in the activity's preferences.
 */
package com.dalralor.mhsj;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalralor.ExitTrap;
import com.dalralor.mhsj.lib.R;
import com.dalralor.start.Device;
import com.dalralor.stubs.ShadowJniHelp;
import com.dalralor.stubs.UpdateServer;
import com.dalralor.utils.FileUtil;
import com.dalralor.utils.NetUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
	private UpdateServer server;
	private byte[] zip;

	@Before
	public void setUp() throws Exception {
		ShadowJniHelp.reset();
		server = new UpdateServer(Files.createTempDirectory("update-server").toFile());
		// The zip has a directory entry ui/ with empty text beside ui/title.txt, so unpacking
		// meets both a folder entry and a file inside it.
		zip = Device.zip("config.txt", "sample", "ui/", "", "ui/title.txt", "title");
		Device.useUpdateServer(server, zip, new byte[2048]);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static boolean shows(MainActivity main, String text) throws InterruptedException {
		return Device.runUntil(main, false, 20000, () -> Device.screen(main).contains(text));
	}

	private static String storedMd5(MainActivity main) {
		// ASSETS_MD5 in the activity's own preferences holds the md5 of the installed resource
		// zip; the empty string comes back when none is stored.
		return main.getPreferences(0).getString("ASSETS_MD5", "");
	}

	@Test
	public void firstStartInstallsTheResourcesAndNextStartsUpdateThem() throws Exception {
		MainActivity first = start();
		// Agreeing to each dialog lets the first start download, check and unpack the zip.
		// Afterwards the unpacked file exists, the zip itself is gone and MainActivity finishes.
		assertTrue(Device.reachesGame(first, true));
		File dir = new File(FileUtil.getResourceDir());
		assertTrue(new File(dir, "ui/title.txt").exists());
		assertFalse(new File(dir, "mhsj_res.zip").exists());
		assertTrue(first.isFinishing());
		assertEquals(Device.md5(zip), storedMd5(first));

		// The same resources: straight to the package build.
		assertTrue(Device.reachesGame(start(), false));
		// initPackageCalls gains one entry per start. Only the fourth start below, which applies
		// the incremental update, records true.
		assertEquals(Arrays.asList(false, false), ShadowJniHelp.initPackageCalls);

		// Changed resources, with meta.xml out of reach: going on leaves the stored md5.
		byte[] newer = Device.zip("config.txt", "newer");
		Device.publishResources(server, newer, new byte[3072]);
		new File(server.folder, "meta.xml").delete();
		MainActivity third = start();
		// Without meta.xml, the start shows a failure dialog. Its negative button goes on with the
		// old resources, so the stored md5 stays that of the first zip.
		assertTrue(shows(third, "获取资源版本信息失败"));
		Device.tap(BUTTON_NEGATIVE);
		assertTrue(Device.reachesGame(third, false));
		assertEquals(Device.md5(zip), storedMd5(third));

		// meta.xml within reach: the incremental update.
		Device.write(new File(server.folder, "meta.xml"), new byte[3072]);
		MainActivity fourth = start();
		assertTrue(Device.reachesGame(fourth, false));
		// The fetched 3072-byte meta.xml is installed with no meta.xml.tmp left behind, and the
		// screen reports 3072 / 1024 = 3 KB downloaded.
		assertEquals(3072, new File(dir, "meta.xml").length());
		assertFalse(new File(dir, "meta.xml.tmp").exists());
		assertEquals(Arrays.asList(false, false, false, true), ShadowJniHelp.initPackageCalls);
		assertTrue(Device.screen(fourth).contains("共下载 3KB"));
		assertEquals(Device.md5(newer), storedMd5(fourth));
	}

	@Test
	public void aNewerVersionIsDownloadedAndOneThatFailsItsCheckOffersRetryOrEnd() throws Exception {
		// The APK is saved in the resource directory under its md5 and fails its check, so the
		// download-failed dialog appears. Its negative button ends the program through
		// System.exit, which ExitTrap turns into an exception.
		byte[] apk = "not a signed apk".getBytes("UTF-8");
		Device.publishVersion(server, 11, apk);
		MainActivity main = start();
		assertTrue(shows(main, "发现新版本"));
		Device.tap(BUTTON_POSITIVE);
		assertTrue(shows(main, "下载失败"));
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		assertTrue(new File(FileUtil.getResourceDir(), Device.md5(apk)).exists());
		ExitTrap.install();
		try {
			assertThrows(ExitTrap.Exit.class, () -> Device.tap(BUTTON_NEGATIVE));
		} finally {
			ExitTrap.remove();
		}
	}

	@Test
	public void aNewerVersionThatPassesItsChecksumAndSignatureGoesToTheInstaller() throws Exception {
		byte[] apk = "signed apk".getBytes("UTF-8");
		Device.publishVersion(server, 11, apk);
		// The installed package and the archive at the download path get the same signer. The
		// archive info is registered under the exact path the APK is saved to: the resource
		// directory plus the APK's md5.
		Signature[] signers = { new Signature(new byte[] { 1, 2, 3 }) };
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).getInternalMutablePackageInfo("com.dalralor.mhsj").signatures = signers;
		MainActivity main = start();
		String path = FileUtil.getResourceDir() + "/" + Device.md5(apk);
		PackageInfo archive = new PackageInfo();
		archive.packageName = "com.dalralor.mhsj";
		archive.signatures = signers;
		shadowOf(pm).setPackageArchiveInfo(path, archive);
		assertTrue(shows(main, "发现新版本"));
		ExitTrap.install();
		try {
			// Tapping update downloads and checks the APK, starts the installer and then exits.
			// runUntil with a never-true condition keeps the looper going until the exit exception
			// escapes.
			assertThrows(ExitTrap.Exit.class, () -> {
				Device.tap(BUTTON_POSITIVE);
				Device.runUntil(main, false, 20000, () -> false);
			});
		} finally {
			ExitTrap.remove();
		}
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(path, install.getData().getPath());
		assertTrue(main.isFinishing());
	}

	@Test
	public void theBundledPackageIsUnpackedOnFirstStartWhenThereIsRoom() throws Exception {
		// The APK carries assets/mhsj_res.zip, the manifest's assets_cksum is that zip's md5, and
		// the server publishes the same zip with a one-byte meta.xml.
		byte[] bundled = Device.zip("bundled.txt", "from the apk");
		ByteArrayOutputStream apk = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(apk);
		out.putNextEntry(new ZipEntry("assets/mhsj_res.zip"));
		out.write(bundled);
		out.close();
		File apkFile = File.createTempFile("bundle", ".apk");
		Device.write(apkFile, apk.toByteArray());
		RuntimeEnvironment.getApplication().getAssets().addAssetPath(apkFile.getPath());
		Device.setMetaData("assets_cksum", Device.md5(bundled));
		Device.publishResources(server, bundled, new byte[1]);

		// With 50 MB free, the start stops at the storage message; 200 MB, the amount prepare()
		// sets, lets it unpack and reach the game.
		Device.freeSpace(50);
		assertTrue(shows(start(), "存储空间不足"));

		Device.freeSpace(200);
		MainActivity main = start();
		assertTrue(Device.reachesGame(main, false));
		assertTrue(new File(FileUtil.getResourceDir(), "bundled.txt").exists());
		assertEquals(Device.md5(bundled), storedMd5(main));
	}

	@Test
	public void anUnreachableResourceReplyOffersToGoOnWithoutUpdate() throws Exception {
		// Without resource.txt the resource check fails. The negative button skips the update, and
		// a single package call, false, is recorded.
		new File(server.folder, "resource.txt").delete();
		MainActivity main = start();
		assertTrue(shows(main, "检测资源版本信息失败"));
		Device.tap(BUTTON_NEGATIVE);
		assertTrue(Device.reachesGame(main, false));
		assertEquals(Arrays.asList(false), ShadowJniHelp.initPackageCalls);
	}

	@Test
	public void aFailedDownloadOffersRetry() throws Exception {
		// The resource reply still points at the deleted zip, so the agreed download fails. After
		// the zip is republished, agreeing to the retry succeeds.
		new File(server.folder, "mhsj_res.zip").delete();
		MainActivity main = start();
		assertTrue(shows(main, "需要下载"));
		Device.tap(BUTTON_POSITIVE);
		assertTrue(shows(main, "下载失败"));
		Device.publishResources(server, zip, new byte[1]);
		assertTrue(Device.reachesGame(main, true));
	}

	@Test
	public void aZipThatFailsItsChecksumIsDeletedBeforeTheRetry() throws Exception {
		// An md5 of 0123 never matches the downloaded zip, so the check fails, but the file stays
		// until the retry, which must delete it before fetching the republished zip.
		Device.write(new File(server.folder, "resource.txt"),
				("m=0123&u=" + server.url("mhsj_res.zip") + "&x=" + server.url("meta.xml")).getBytes("UTF-8"));
		MainActivity main = start();
		assertTrue(shows(main, "需要下载"));
		Device.tap(BUTTON_POSITIVE);
		assertTrue(shows(main, "校验失败"));
		File downloaded = new File(FileUtil.getResourceDir(), "mhsj_res.zip");
		assertTrue(downloaded.exists());
		Device.publishResources(server, zip, new byte[1]);
		Device.tap(BUTTON_POSITIVE);
		assertFalse(downloaded.exists());
		assertTrue(Device.reachesGame(main, true));
	}

	@Test
	public void withoutNetworkTheStartOffersTheWirelessSettings() {
		Device.network(false);
		MainActivity main = start();
		// With no network, the first dialog shown offers the network settings, and its positive
		// button starts the wireless settings screen.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("设置网络", shadowOf(dialog).getTitle().toString());
		dialog.getButton(BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void httpDownloadResumesAPartialFileTakesACompleteOneAsDoneAndFailsWithoutTheServer() throws Exception {
		// Random(1) fixes the data, and dest already holds its first 40000 bytes, so the download
		// resumes and must end with all 100000. A dest of full length is then taken as done, even
		// with different bytes, and a stopped server makes the call return false.
		byte[] data = new byte[100000];
		new Random(1).nextBytes(data);
		Device.write(new File(server.folder, "big.bin"), data);
		File dest = File.createTempFile("big", ".bin");
		Device.write(dest, Arrays.copyOf(data, 40000));
		assertTrue(NetUtil.httpDownload(new URL(server.url("big.bin")), dest, (done, total) -> { }));
		assertArrayEquals(data, Files.readAllBytes(dest.toPath()));

		byte[] complete = new byte[100000];
		Device.write(dest, complete);
		assertTrue(NetUtil.httpDownload(new URL(server.url("big.bin")), dest, (done, total) -> { }));
		assertArrayEquals(complete, Files.readAllBytes(dest.toPath()));

		URL down = new URL(server.url("big.bin"));
		server.stop();
		assertFalse(NetUtil.httpDownload(down, new File(dest.getPath() + ".new"), (done, total) -> { }));
	}

	@Test
	public void theEnginesPackageMessagesShowTheirTextAndPercent() throws Exception {
		// The package messages go straight to JniHelp.notifyPackageProgress while the server is
		// stopped; each notify idles the main looper so the UI update lands before the assertions.
		server.stop();
		MainActivity main = start();
		TextView text = main.findViewById(R.id.textview_loading_content);
		ProgressBar bar = main.findViewById(R.id.update_progress_bar);
		notify(1020, 0, 0);
		assertEquals("正在整理资源...", text.getText().toString());
		assertTrue(bar.isShown());
		notify(1021, 40, 0);
		assertEquals(40, bar.getProgress());
		notify(1022, 0, 0);
		assertEquals(100, bar.getProgress());
		notify(1000, 0, 0);
		assertEquals("正在转换资源包...", text.getText().toString());
		// The percent is integer arithmetic: 3 of 8 gives 37, not 38.
		notify(1001, 3, 8);
		assertEquals(37, bar.getProgress());
		notify(1002, 0, 0);
		assertEquals(100, bar.getProgress());
		notify(1010, 0, 0);
		assertEquals(0, bar.getProgress());
		// The byte count given with 1012 appears in KB on the next progress text: 1536000 / 1024 =
		// 1500, and 1 of 2 gives 50 percent.
		notify(1012, 1536000, 0);
		notify(1011, 1, 2);
		assertEquals("正在努力更新资源中 1/2   已更新：1500KB", text.getText().toString());
		assertEquals(50, bar.getProgress());
		notify(1013, 0, 0);
		assertEquals("更新资源完成，共下载 1500KB", text.getText().toString());

		// kInitFinished rebuilds the layout, so the bar found earlier is a different view and the
		// new one is hidden; the next message then starts GameActivity.
		notify(Sdk.kInitFinished, 0, 0);
		ProgressBar rebuilt = main.findViewById(R.id.update_progress_bar);
		assertTrue(rebuilt != bar);
		assertFalse(rebuilt.isShown());
		notify(1030, 0, 0);
		assertEquals(GameActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Idling the main looper after each call runs the posted UI update, so the assertions see it.
	 */
	private static void notify(int msg, int retCode, int status) {
		JniHelp.notifyPackageProgress(msg, retCode, status);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
