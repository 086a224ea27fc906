/*
 * Static entry points for native game code. Some forward to the SdkProxy singleton and GameInfo,
 * some are native callbacks into the game library, and the rest record and play voice clips.
 * Package progress is posted to a Handler that setNotifyHandler must install beforehand. Recording
 * and playback share two flags: nothing plays while a recording runs, and only one playback runs
 * at a time. Playback outcomes go back through nativeOnPlayStateChanged with the caller's id.
 */
package com.dalralor.mhsj;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.dalralor.logger.Logger;
import com.dalralor.statistics.DalralorMobileSdk;

public class JniHelp {
	private static final Logger logger = Logger.getLogger(JniHelp.class);
	private static Handler mNotifyHandler;
	
	public static void doCharge() {
		SdkProxy.getInstance().charge();
	}
	public static int hasGameCenter() {
		// Boolean answers are returned as 1 or 0 rather than as boolean.
		return SdkProxy.getInstance().hasUserCenter() ? 1 : 0;
	}
	public static void openGameCenter() {
		SdkProxy.getInstance().openUserCenter();
	}
	public static int canBackToLogin() {
		return SdkProxy.getInstance().canBackToLogin() ? 1 : 0;
	}
	public static void doBackToLogin() {
		SdkProxy.getInstance().prepareForRelogin();
	}
	public static void setServerId(int id) {
		GameInfo.setServerId(id);
	}
	
	public static native long nativeGetFileOffsetAndSize(String filename);
	
	public static native void nativeInitPackage(boolean incrementalUpdate);
	public static native void nativeSetServerId(int zoneId);
	public static native void nativeOnLowMemory();
	public static native void nativeSetServerListURL(String url);
	public static native void nativeLoginSucceed1(int code, String uid);
	public static native void nativeLoginSucceed2(int code, String uid, String username);
	public static native void nativeLoginSucceed3(int code, String channel, String uid, String username);
	public static native void nativeLoginSucceed4(int code, String uid, String username, String token, String rmb);
	public static native void nativeSetExternalResourcePath(String path);
	public static native void nativeSetResMode(int mode);
	public static native void nativeOnPlayStateChanged(int state, int index);

	static void setNotifyHandler(Handler handler) {
		mNotifyHandler = handler;
	}
	/**
	 * The three ints travel as what, arg1 and arg2 of one Message; mNotifyHandler must already be
	 * set.
	 */
	public static void notifyPackageProgress(int msg, int retCode, int status) {
		Message notifyMsg = mNotifyHandler.obtainMessage();
		notifyMsg.what = msg;
		notifyMsg.arg1 = retCode;
		notifyMsg.arg2 = status;
		mNotifyHandler.sendMessage(notifyMsg);
	}
	
	// Audio Record
	static final int STATE_BEGIN  = 0;
	static final int STATE_END    = 1;
	static final int STATE_FAILED = 2;
	private static MediaRecorder	mRecorder = null;
	private static boolean			mIsPlaying   = false;
	private static boolean			mIsRecording = false;
	
	/**
	 * A call while already recording is ignored. A failed prepare leaves no recorder and
	 * mIsRecording false, so a later stopRecord returns early.
	 */
	public static void startRecord(String fileName) {
		if (mIsRecording) {
			return;
		}
		
		logger.debug("start record file :" + fileName);
		
		// A fresh recorder per call, taking the microphone and writing AMR narrowband audio in a
		// 3GPP container to the given path.
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		logger.debug("fileName :" + fileName);
		mRecorder.setOutputFile(fileName);

		try {
			mRecorder.prepare();
			logger.debug("initMedia prepare recorder");
			
		} catch (Exception e) {
			e.printStackTrace();
			// start would throw on a recorder that is not prepared.
			mRecorder.release();
			mRecorder = null;
			return;
		}
		
		mRecorder.start();
		mIsRecording = true;
	}
	public static void stopRecord() {
		logger.debug("stop Record");
		if (!mIsRecording) {
			return;
		}
		
		// Cleared before stop so the flag resets even if stop throws; the finally block releases
		// the recorder in both cases.
		mIsRecording = false;
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			mRecorder.release();
			mRecorder = null;
		}		
	}
	/**
	 * Returns without any state callback while recording or already playing.
	 */
	public static void playRecord(String fileName, final int id) {
		if (mIsRecording) {
			return;
		}
		if (mIsPlaying) {
			return;
		}
		
		logger.debug("play file " + fileName);
		
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(fileName);
			player.prepare();
			player.start();
			
			// STATE_BEGIN is reported only after start succeeds; a failure in setDataSource,
			// prepare or start reports STATE_FAILED instead.
			nativeOnPlayStateChanged(STATE_BEGIN, id);
		} catch (Exception e) {
			e.printStackTrace();
			nativeOnPlayStateChanged(STATE_FAILED, id);
			// Playback never completes, so don't leave the playing flag set
			player.release();
			return;
		}
		
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				logger.debug("play complete");
				
				mp.release();
				// Clearing the flag here is what lets the next playRecord call proceed.
				mIsPlaying = false;
				
				nativeOnPlayStateChanged(STATE_END, id);
			}
		});
		
		mIsPlaying = true;
	}
	/**
	 * Stores the uid, which also tells the SDK about the login, then sends a statistics record
	 * with code 5, the current server id and the uid.
	 */
	public static void setAccount(String account) {
		GameInfo.setUid(account);
		DalralorMobileSdk.getInstance().sendStatistics(5, String.valueOf(GameInfo.GetServerId()), GameInfo.getUid(), "");
	}
	public static int getVersionCode() {
		return GameInfo.getVersionCode();
	}
}
