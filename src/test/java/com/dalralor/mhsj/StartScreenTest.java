/*
 * Checks the first screen MainActivity shows and what it passes on, in a test that names no
 * channel SDK class. The splash image and start text must show with no progress. The server list
 * URL must reach both SdkProxy and the native stub.
 */
package com.dalralor.mhsj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dalralor.mhsj.lib.R;
import com.dalralor.start.Device;
import com.dalralor.stubs.ShadowJniHelp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
	@Test
	public void mainActivityShowsTheStartScreenAndHandsTheServerListToTheGame() {
		Device.prepare();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		String screen = Device.screen(activity);
		assertTrue(screen, screen.contains("image: SplashView"));
		assertTrue(screen, screen.contains("游戏启动中"));
		// Progress must be hidden at this point: there is no progress line in the screen dump, and
		// the bar is GONE.
		assertFalse(screen, screen.contains("progress:"));
		assertEquals(View.GONE, activity.findViewById(R.id.update_progress_bar).getVisibility());
		assertEquals("http://update.example/server_list.xml", SdkProxy.getInstance().getServerListUrl());
		assertEquals("http://update.example/server_list.xml", ShadowJniHelp.serverListUrl);
		assertEquals(0, JniHelp.hasGameCenter());
		assertEquals(0, JniHelp.canBackToLogin());
		assertTrue(ShadowJniHelp.resourcePath.endsWith("/Android/data/com.dalralor.mhsj/files/"));
	}
}
