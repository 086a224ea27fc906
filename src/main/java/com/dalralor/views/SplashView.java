/*
 * startSplash shows the view, then after two seconds hides it with GONE and calls the listener,
 * which may be null.
 */
package com.dalralor.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The splash image over the start screen, shown for a short while and then hidden.
 */
public class SplashView extends ImageView {
	private static final long kSplashMillis = 2000;

	public interface SplashListener {
		void onSplashFinished();
	}

	public SplashView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageBackground(Drawable drawable) {
		setBackground(drawable);
	}

	public void startSplash(final SplashListener listener) {
		setVisibility(VISIBLE);
		// postDelayed queues the task on the UI thread, so the listener is called there later,
		// never from inside startSplash.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				setVisibility(GONE);
				if (listener != null) {
					listener.onSplashFinished();
				}
			}
		}, kSplashMillis);
	}
}
