/*
 * Static bridge that forwards billing and exit requests to GameActivity, reads the music setting
 * from GameInterface, and runs tasks on the main thread.
 */
package com.dalralor.mhsj.lib;

import android.os.Handler;
import android.os.Looper;

import cn.cmgame.billing.api.GameInterface;

import com.dalralor.mhsj.GameActivity;

public class SdkHelper
{

	public SdkHelper()
	{
	}

	public static void doBilling(boolean bSmsBilling, boolean bRepeated,
			String strOrderInfo, String strBillingIndex)
	{
		GameActivity.doBilling(bSmsBilling, bRepeated, strOrderInfo,
				strBillingIndex);

	}

	public static void onExit()
	{
		GameActivity.onExit();
	}

	public static boolean isMusicEnable()
	{
		return GameInterface.isMusicEnabled();
	}

	public static void runOnUiThread(Runnable runnable)
	{
		Looper mainLooper = Looper.getMainLooper();

		// Runs the task inline when already on the main thread, so it finishes before this
		// returns; otherwise the task is queued and runs later.
		if (Looper.myLooper() == mainLooper)
			runnable.run();
		else
		{
			
			Handler mainHandler = new Handler(mainLooper);
			mainHandler.post(runnable);
		}

	}

}
