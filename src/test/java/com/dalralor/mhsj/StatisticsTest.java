package com.dalralor.mhsj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dalralor.start.Device;
import com.dalralor.stubs.StatisticsServer;
import com.dalralor.stubs.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	private StatisticsServer statistics;
	private UpdateServer server;

	@Before
	public void setUp() throws Exception {
		statistics = new StatisticsServer();
		statistics.useAsProxy();
		server = new UpdateServer(Files.createTempDirectory("update-server").toFile());
		Device.useUpdateServer(server, Device.zip("config.txt", "sample"), new byte[1]);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		statistics.stop();
	}

	private List<JSONObject> received(String path) throws Exception {
		List<JSONObject> bodies = new ArrayList<JSONObject>();
		// Copied first because the server's threads may add to the list during the loop, and a
		// synchronized list is not locked for iteration. Under "/equipment.php", a post
		// "/equipment.php {...}" yields the JSON after the space.
		for (String post : new ArrayList<String>(statistics.received)) {
			if (post.startsWith(path + " ")) {
				bodies.add(new JSONObject(post.substring(path.length() + 1)));
			}
		}
		return bodies;
	}

	@Test
	public void onlyTheFirstStartAfterInstallSendsStatistics() throws Exception {
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Device.reachesGame(first, true));
		assertTrue(Device.runUntil(first, false, 5000, () -> statistics.received.size() == 3));
		// Indexed by stype, which the loop expects to be 1 to 3, so slot 0 stays empty.
		JSONObject[] byType = new JSONObject[4];
		for (JSONObject body : received("/equipment.php")) {
			byType[body.getInt("stype")] = body;
			assertEquals("com.dalralor.mhsj", body.getString("packname"));
			assertEquals("1.0.10", body.getString("vname"));
			assertEquals("0", body.getString("sid"));
		}
		assertEquals("", byType[1].getString("ext"));
		assertTrue(byType[2] != null);
		assertTrue(byType[3].getString("ext").matches("\\d+"));

		JniHelp.setServerId(7);
		JniHelp.setAccount("u42");
		assertTrue(Device.runUntil(first, false, 5000, () -> statistics.received.size() == 4));
		JSONObject login = received("/equipment.php").get(3);
		assertEquals(5, login.getInt("stype"));
		assertEquals("7", login.getString("sid"));
		assertEquals("u42", login.getString("uid"));

		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Device.reachesGame(second, false));
		// No condition can wait for a post that must not come, so the test sleeps and then checks
		// that the count is still 4.
		Thread.sleep(500);
		assertEquals(4, statistics.received.size());
	}

	@Test
	public void aStartOnWifiSendsTheCrashReportsThatTheServerTakes() throws Exception {
		File report = new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.dalralor.mhsj/files/crash/crash-1.txt");
		Device.write(report, "native crash at 0x1".getBytes("UTF-8"));
		// With the server stopped, its tunnel port is closed, so the report cannot be sent and
		// must remain.
		statistics.stop();
		Robolectric.buildActivity(MainActivity.class).setup();
		Thread.sleep(1000);
		assertTrue(report.exists());

		// A new server has its own tunnel port and certificate, so useAsProxy must run again to
		// point HTTPS at them.
		statistics = new StatisticsServer();
		statistics.useAsProxy();
		MainActivity up = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Device.runUntil(up, false, 5000, () -> !report.exists()));
		String post = statistics.received.stream().filter(p -> p.startsWith("/crash.php ")).findFirst().get();
		// The body is form-encoded, so the spaces in the report arrive as '+'.
		assertTrue(post, post.contains("packname=com.dalralor.mhsj&vname=1.0.10&report=native+crash+at+0x1"));
	}
}
