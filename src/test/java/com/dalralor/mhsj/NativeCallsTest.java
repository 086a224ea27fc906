/*
 * Drives JniHelp's entry points under Robolectric and checks where they lead: to a channel SDK
 * named in meta-data, to GameInfo, to the audio recorder and player, and to FileUtil's path, XML,
 * digest, unzip and asset helpers. Native callbacks land in ShadowJniHelp's static lists, which
 * the tests read. Delayed work runs only when idle advances the paused main looper.
 */
package com.dalralor.mhsj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.dalralor.start.Device;
import com.dalralor.stubs.ShadowJniHelp;
import com.dalralor.utils.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NativeCallsTest {
	/** A channel SDK that records what reaches it. */
	public static class RecordingSdk extends DefaultSdk {
		/**
		 * Static because the test only names this class in meta-data and never holds the instance
		 * that receives the calls; setUp clears it before each test.
		 */
		static final List<String> calls = new ArrayList<String>();

		@Override public void login(Handler notifyHandler) { calls.add("login"); }
		@Override public void charge() { calls.add("charge"); }
		@Override public boolean hasUserCenter() { return true; }
		@Override public void openUserCenter() { calls.add("openUserCenter"); }
		@Override public boolean canBackToLogin() { return true; }
		@Override public void prepareForRelogin() { calls.add("prepareForRelogin"); }
		@Override public void onLoginToGame(int serverId, String uid) { calls.add("onLoginToGame " + serverId + " " + uid); }
	}

	@Before
	public void setUp() {
		// Both keep their records in static lists, which would otherwise still hold entries from
		// earlier tests.
		ShadowJniHelp.reset();
		RecordingSdk.calls.clear();
		Device.prepare();
	}

	/**
	 * Under Robolectric the main looper is paused, so a task posted with a delay runs only when
	 * this moves the looper's clock past its time.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void theChannelSdkAndTheAccountServeTheNativeGame() {
		Device.setMetaData("sdk_interface_class", RecordingSdk.class.getName());
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, JniHelp.hasGameCenter());
		assertEquals(1, JniHelp.canBackToLogin());
		JniHelp.doCharge();
		JniHelp.openGameCenter();
		JniHelp.doBackToLogin();
		JniHelp.setServerId(7);
		JniHelp.setAccount("u42");
		assertEquals(7, GameInfo.GetServerId());
		assertEquals("u42", GameInfo.getUid());
		assertEquals(10, JniHelp.getVersionCode());

		// login is expected to reach the SDK one second later: nothing after 999 ms, then the call
		// at 1000 ms, last in the list after the calls made directly above.
		SdkProxy.getInstance().login(new Handler(Looper.getMainLooper()));
		idle(999);
		assertFalse(RecordingSdk.calls.contains("login"));
		idle(1);
		assertEquals(Arrays.asList("charge", "openUserCenter", "prepareForRelogin", "onLoginToGame 7 u42", "login"),
				RecordingSdk.calls);
	}

	@Test
	public void recordingAndPlayingReportTheirStatesToTheNativeGame() throws Exception {
		File clip = File.createTempFile("clip", ".3gp");
		// Registered as 500 ms long with no preparation delay, so a play of this clip ends once
		// the looper passes 500 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
		JniHelp.startRecord(File.createTempFile("voice", ".3gp").getPath());
		JniHelp.startRecord(File.createTempFile("other", ".3gp").getPath());
		// Only clip 2 and the missing file are expected to report: clip 1 is asked for during a
		// recording, and clip 3 while clip 2 still plays.
		JniHelp.playRecord(clip.getPath(), 1);
		JniHelp.stopRecord();
		JniHelp.playRecord(clip.getPath(), 2);
		JniHelp.playRecord(clip.getPath(), 3);
		// This passes clip 2's 500 ms, which adds its "1:2" after the "0:2" from its start.
		idle(600);
		JniHelp.playRecord(clip.getPath() + ".missing", 4);
		assertEquals(Arrays.asList("0:2", "1:2", "2:4"), ShadowJniHelp.playStates);
	}

	/** A recorder whose output file cannot be written: prepare fails, and start then throws as on a device. */
	@Implements(MediaRecorder.class)
	public static class UnwritableRecorder {
		@Implementation
		protected void prepare() throws IOException {
			throw new IOException("cannot write the output file");
		}

		@Implementation
		protected void start() {
			throw new IllegalStateException("not prepared");
		}
	}

	@Test
	@Config(shadows = UnwritableRecorder.class)
	public void aRecordingThatCannotBePreparedIsDroppedWithoutThrowing() {
		// There is no assertion, so the test passes only if neither call lets an exception escape.
		JniHelp.startRecord("/no/such/folder/voice.3gp");
		JniHelp.stopRecord();
	}

	@Test
	public void theFileCallsWorkInTheResourceDirectory() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String dir = FileUtil.getResourceDir();
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/com.dalralor.mhsj/files")
				.getAbsolutePath(), dir);
		assertEquals(dir + "/mhsj.mpkg", FileUtil.getPkgPath());
		// Before mhsj.mpkg exists the descriptor is null; once two bytes are written it must be
		// valid.
		assertNull(FileUtil.getPkgFd());
		Device.write(new File(FileUtil.getPkgPath()), new byte[] { 1, 2 });
		assertTrue(FileUtil.getPkgFd().valid());

		// An item here has seven attributes. Two such items must pass, while an item with only
		// six, an empty meta, or a DOCTYPE declaring an entity must each fail.
		String item = "<item a='1' b='2' c='3' d='4' e='5' f='6' g='7'/>";
		assertTrue(xmlIsValid("<meta>" + item + item + "</meta>"));
		assertFalse(xmlIsValid("<meta>" + item + "<item a='1' b='2' c='3' d='4' e='5' f='6'/></meta>"));
		assertFalse(xmlIsValid("<meta></meta>"));
		assertFalse(xmlIsValid("<!DOCTYPE meta [<!ENTITY x 'y'>]><meta>" + item + "</meta>"));

		byte[] data = "some package bytes".getBytes("UTF-8");
		File file = new File(dir, "data.bin");
		Device.write(file, data);
		// An array, because a lambda can change captured state only through an effectively final
		// reference.
		long[] last = new long[2];
		assertEquals(Device.md5(data), FileUtil.md5DigestOf(file.getPath(), (done, total) -> {
			last[0] = done;
			last[1] = total;
		}));
		// Compared as strings since assertEquals on two arrays checks identity, not contents. The
		// 18 bytes must end with a last report of 18 done of 18.
		assertEquals(Arrays.toString(new long[] { data.length, data.length }), Arrays.toString(last));
		assertEquals("", FileUtil.md5DigestOf(dir + "/missing.bin", null));

		File into = new File(dir, "unzip");
		into.mkdirs();
		// Resolved from dir/unzip, "../outside.txt" would land at dir/outside.txt, which must not
		// be written. inside.txt and sub/nested.txt, whose folder does not exist beforehand, must
		// be.
		assertTrue(FileUtil.unzipStreamTo(new ByteArrayInputStream(Device.zip("../outside.txt", "x", "inside.txt", "y",
				"sub/nested.txt", "z")), into.getPath(), null));
		assertTrue(FileUtil.isFileExist(into.getPath() + "/inside.txt"));
		assertTrue(FileUtil.isFileExist(into.getPath() + "/sub/nested.txt"));
		assertFalse(FileUtil.isFileExist(dir + "/outside.txt"));
		FileUtil.deleteFile(into.getPath() + "/inside.txt");
		assertFalse(FileUtil.isFileExist(into.getPath() + "/inside.txt"));

		assertTrue(FileUtil.isAssetsFileExist(main.getAssets(), "splash.png"));
		assertFalse(FileUtil.isAssetsFileExist(main.getAssets(), "missing.png"));
	}

	private static boolean xmlIsValid(String xml) throws Exception {
		File file = File.createTempFile("meta", ".xml");
		Device.write(file, xml.getBytes("UTF-8"));
		return FileUtil.checkXmlIsValid(file.getPath());
	}
}
