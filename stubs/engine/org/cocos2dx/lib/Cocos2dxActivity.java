/*
 * Stand-in for the Cocos2d-x engine's Java side (not rebuilt here): an activity that shows the
 * engine's surface view, so that GameActivity runs without the engine.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new Cocos2dxGLSurfaceView(this));
	}
}
