/*
 * Hosts the native game library in a Cocos2d-x activity and bridges in-app billing. onCreate
 * initializes the billing library and builds one shared callback. doBilling passes that callback
 * on each purchase, and the callback forwards results to native code on the GL thread. The static
 * instance is set in the constructor, so doBilling and onExit rely on an activity having been
 * created. The back key is swallowed on press and opens a quit confirmation on release.
 */
package com.dalralor.mhsj;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.cmgame.billing.api.GameInterface;

import com.dalralor.mhsj.lib.JniInterface;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GameActivity extends Cocos2dxActivity {
	static {
		System.loadLibrary("game");
	}

	public static GameActivity instance = null;
	private static GameInterface.IPayCallback payCallback = null;

	public GameActivity() {
		instance = this;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GameInterface.initializeApp(this, "迷乱之城", "迷乱之城", "400-00000000");

		// 对象实现用于计费回调的接口IPayCallback
		payCallback = new GameInterface.IPayCallback() {
			@Override
			public void onResult(final int resultCode, final String billingIndex, final Object arg2) {
				// Only result code 1 counts as success; every other code reaches native code as a
				// failure.
				final boolean isSuccess = resultCode == 1;
				// Queued onto the GL render thread so the native callback runs there rather than
				// on the billing callback's thread.
				Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						JniInterface.onBillingRst(isSuccess, billingIndex, null);
					}
				});
			}
		};
	}

	@Override
	public boolean onKeyDown(final int pKeyCode, final KeyEvent pEvent) {
		// Consuming the press keeps default back handling from finishing the activity before
		// onKeyUp shows the dialog.
		if (pKeyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return false;
		}
	}

	public static void doBilling(final boolean isSMS, final boolean isSilent, final String billingIndex, final String cpParam) {
		if (instance != null) {
			// Does nothing until the constructor has set instance.
			GameInterface.doBilling(instance, false, isSilent, billingIndex, null, payCallback);
		}
	}

	public static void onExit() {
		GameInterface.exit(instance);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
			builder.setMessage("确定退出游戏？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					GameActivity.this.finish();
					// Ends the whole process as well as the activity, so native state does not
					// outlive the dialog choice.
					System.exit(0);
				}
			}).setNegativeButton("取消", null).show();
			return true;
		}
		return false;
	}
}
