package com.dalralor.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.dalralor.mhsj.lib.R;

/**
 * Shows image1 to image5 in turn, over and over, while the resources load.
 */
public class ImagesPlayView extends ImageView {
	private static final int kFrameMillis = 3000;
	private final AnimationDrawable mAnimation = new AnimationDrawable();

	public ImagesPlayView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_XY);
		int[] images = { R.drawable.image1, R.drawable.image2, R.drawable.image3,
				R.drawable.image4, R.drawable.image5 };
		for (int image : images) {
			mAnimation.addFrame(context.getResources().getDrawable(image), kFrameMillis);
		}
		mAnimation.setOneShot(false);
		setImageDrawable(mAnimation);
	}

	public void startAnimation() {
		// A running cycle goes on: a second call does not start another.
		if (!mAnimation.isRunning()) {
			mAnimation.start();
		}
	}
}
