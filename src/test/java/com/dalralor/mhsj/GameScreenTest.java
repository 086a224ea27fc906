/*
 * Checks GameActivity's services to the native game through SdkHelper: billing results, music
 * state, running code on the UI thread, exit, and the back-key exit dialogs of both activities.
 * setUp clears the recorded billing results and makes the billing SDK answer unpaid. Each test
 * builds a fresh GameActivity.
 */
package com.dalralor.mhsj;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import cn.cmgame.billing.api.GameInterface;

import com.dalralor.ExitTrap;
import com.dalralor.mhsj.lib.SdkHelper;
import com.dalralor.start.Device;
import com.dalralor.stubs.ShadowJniInterface;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	@Before
	public void setUp() {
		ShadowJniInterface.reset();
		GameInterface.answerPaidForTest(false);
	}

	private static GameActivity startGame() {
		return Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	@Test
	public void billingResultsReachTheNativeGameOnceAGameExists() throws Exception {
		// A billing call made while no GameActivity exists is not recorded, so only 001 and 002
		// arrive. 002 is answered paid once answerPaidForTest(true) is set.
		GameActivity.instance = null;
		SdkHelper.doBilling(true, false, "000", "");

		GameActivity game = startGame();
		assertSame(game, GameActivity.instance);
		assertSame(game.findViewById(android.R.id.content), Cocos2dxGLSurfaceView.getInstance().getParent());
		SdkHelper.doBilling(true, false, "001", "");
		assertTrue(Device.runUntil(game, false, 5000, () -> ShadowJniInterface.billingResults.size() == 1));
		GameInterface.answerPaidForTest(true);
		SdkHelper.doBilling(true, false, "002", "");
		assertTrue(Device.runUntil(game, false, 5000, () -> ShadowJniInterface.billingResults.size() == 2));
		assertEquals(Arrays.asList("001:false", "002:true"), ShadowJniInterface.billingResults);
	}

	@Test
	public void exitMusicAndTheUiThreadServeTheNativeGame() throws Exception {
		GameActivity game = startGame();
		assertTrue(SdkHelper.isMusicEnable());
		AtomicBoolean ran = new AtomicBoolean();
		// On the main thread runOnUiThread runs the task at once. From another thread it is
		// posted, so it has not run until the main looper idles, and then it runs on the main
		// looper.
		SdkHelper.runOnUiThread(() -> ran.set(true));
		assertTrue(ran.get());

		AtomicBoolean posted = new AtomicBoolean();
		Thread other = new Thread(() -> SdkHelper.runOnUiThread(() -> posted.set(Looper.myLooper() == Looper.getMainLooper())));
		other.start();
		other.join();
		assertFalse(posted.get());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(posted.get());

		SdkHelper.onExit();
		assertTrue(game.isFinishing());
	}

	@Test
	public void theBackKeyAsksBeforeLeaving() {
		GameActivity game = startGame();
		// Key down alone opens nothing; the confirm dialog appears on key up, and its negative
		// button keeps the game open.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(Device.dialog() == null);
		assertTrue(game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(Device.screen(game).contains("确定退出游戏？"));
		Device.tap(BUTTON_NEGATIVE);
		assertFalse(game.isFinishing());

		// MainActivity needs the prepared device to start. Unlike the game, it asks on key down,
		// and its positive button finishes it and calls System.exit.
		Device.prepare();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(Device.screen(main).contains(main.getString(com.dalralor.mhsj.lib.R.string.exit_game)));
		ExitTrap.install();
		try {
			assertThrows(ExitTrap.Exit.class, () -> Device.tap(BUTTON_POSITIVE));
		} finally {
			ExitTrap.remove();
		}
		assertTrue(main.isFinishing());
	}
}
