/*
 * Builds the update server's content from the sample config and title files and drives
 * MainActivity by agreeing to its dialogs. It then opens GameActivity and asks for one billing
 * item, printing each screen change on the way. It stops early, without failing, when the game is
 * never reached.
 */
package com.dalralor.start;

import com.dalralor.mhsj.GameActivity;
import com.dalralor.mhsj.MainActivity;
import com.dalralor.mhsj.lib.SdkHelper;
import com.dalralor.stubs.ShadowJniInterface;
import com.dalralor.stubs.StatisticsServer;
import com.dalralor.stubs.UpdateServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the program under Robolectric, as a device with storage, wifi and permissions,
 * against the update-server and statistics-server stand-ins, from MainActivity to the game.
 * Run it with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		StatisticsServer statistics = new StatisticsServer();
		statistics.useAsProxy();
		UpdateServer server = new UpdateServer(Files.createTempDirectory("update-server").toFile());
		File samples = new File("stubs/samples");
		// The zip holds config.txt and title.txt at its root, read from stubs/samples/res, and
		// meta.xml is taken raw from stubs/samples. Both paths are relative to the working
		// directory.
		Device.useUpdateServer(server,
				Device.zip("config.txt", read(new File(samples, "res/config.txt")),
						"title.txt", read(new File(samples, "res/title.txt"))),
				Files.readAllBytes(new File(samples, "meta.xml").toPath()));

		System.out.println("== MainActivity starts");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// reachesGame taps the positive button of each dialog and waits up to 20 seconds for
		// MainActivity to start another activity.
		if (!Device.reachesGame(main, true)) {
			System.out.println("== the game was not reached");
			return;
		}
		System.out.println("== started GameActivity" + (main.isFinishing() ? ", MainActivity finished" : ""));

		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		System.out.println("== the game asks for billing item 001");
		SdkHelper.doBilling(true, false, "001", "");
		// Waits up to five seconds for the billing result to reach the native side. The returned
		// boolean is ignored, so a timeout shows only in the printed output.
		Device.runUntil(game, false, 5000, () -> !ShadowJniInterface.billingResults.isEmpty());
		// Runs the tasks still queued on the main looper before the received statistics are
		// printed.
		ShadowLooper.idleMainLooper();
		System.out.println("== statistics received: " + statistics.received);
		server.stop();
		statistics.stop();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
