/*
 * Stand-in for the Cocos2d-x engine's GL surface view (not rebuilt here): it draws nothing, and
 * queueEvent runs each event in order on one thread of its own, as the engine's GL thread would.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxGLSurfaceView extends View {
	private static Cocos2dxGLSurfaceView sInstance;
	private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor();

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		sInstance = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() {
		return sInstance;
	}

	public void queueEvent(Runnable runnable) {
		sGLThread.execute(runnable);
	}
}
